/*
 * Pushes each operator with unsynced changes to the server, including a base64 profile image when
 * the image exists only locally, and continues the sync chain with SincronizarCaixaInfo.
 * onPreExecute sets the status lines of ProductsActivity and ConfigTecnicoActivity to yellow,
 * which SincronizarContatos later replaces with green or red. doInBackground posts the operators
 * one at a time with blocking HttpURLConnection calls. onPostExecute dismisses the optional dialog
 * and passes the same transacoesPendentes flag to the next stage. An operator is marked synced
 * only after the reply parses and contains a picture field.
 */
package quameza.pdvs_.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import quameza.pdvs_.ConfigTecnicoActivity;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.ProductsActivity;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class SincronizarOperadores {

    Context ctx;

    //BASE_URL is used for make HTTP calls
    String BASE_URL;
    BaseUrl BU;

    ProgressDialog pDialog;

    OperatorsHelper op;
    /**
     * Set by doInBackground to the operators read at the start of the run.
     */
    List<Operador> operadorNotSync;

    boolean transacoesPendentes = false;

    Session session;
    Util util;

    public SincronizarOperadores(Context ctx, boolean transacoes_pendentes) {
        this.ctx = ctx;
        op = new OperatorsHelper(ctx);
        BU = new BaseUrl(ctx);
        BASE_URL = BU.URL;
        session = new Session(ctx);
        util = new Util(ctx);
        transacoesPendentes = transacoes_pendentes;
        if (transacoesPendentes) {
            pDialog = new ProgressDialog(ctx, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        new sincronizarOperadores().execute();
    }

    private class sincronizarOperadores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(transacoesPendentes){
                // Showing progress dialog
                pDialog.setMessage("Sincronizando Operadores...");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();
            }

            // Runs even when there is no dialog, so a sync without a dialog still shows the
            // in-progress colour.
            ProductsActivity.lineYellow();
            ConfigTecnicoActivity.lineYellow();
        }

        @Override
        protected Void doInBackground(Void... args) {

            operadorNotSync = op.operatorsNotSync();

            for (Operador operador : operadorNotSync) {
                // Blocking call; the next operator starts only when this one has finished or
                // failed.
                requisitaOperador(operador);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(transacoesPendentes && pDialog.isShowing())
                pDialog.dismiss();
            // Starts the next stage however many operators failed.
            new SincronizarCaixaInfo(ctx, transacoesPendentes);
        }
    }

    /**
     * Builds the operator JSON, sends it and stores the picture value from the reply. Any
     * exception is caught and printed, which leaves the operator unsynced for a later run.
     */
    private void requisitaOperador(final Operador operador){
        try {
            //Requisição via JsonObject
            Bitmap decodedByte;
            String encodedImage = null;
            String encodedImage_send = null;
            String imagePath = operador.picturelocal;
            if (operador.picturelocal != null) {//Existe imagem para enviar
                if (operador.pictureserver == null || operador.pictureserver.equals("")) {//Não queremos enviar uma Imagem que ja exista no Servidor
                    decodedByte = BitmapFactory.decodeFile(imagePath);
                    // If conversion throws, encodedImage_send stays null and the request still
                    // goes out, without the image.
                    try {
                        encodedImage = Util.convert(decodedByte);
                        encodedImage_send = "data:image/png;base64, " + encodedImage;
                    } catch (Exception e) {
                        Log.w("Exception: ", "Fulano: util.convert(profile)");
                    }
                }
            }
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("id", String.valueOf(operador.id));
            jsonParam.put("name", Util.replaceString(operador.name));
            // pin is always sent as an empty string.
            jsonParam.put("pin", "");
            jsonParam.put("cpf", operador.cpf);
            jsonParam.put("address", operador.endereco);
            jsonParam.put("cel_phone", operador.cel_phone);
            // If the session event or its id is null, this throws, so nothing is sent for this
            // operator.
            jsonParam.put("event_id", session.EVENTO().id.toString());
            if (operador.picturelocal != null) {//Existe imagem para enviar
                if (operador.pictureserver == null || operador.pictureserver.equals("")) {//Não queremos enviar uma Imagem que ja exista no Servidor
                    // When encodedImage_send is null, org.json's put removes the key, so no file
                    // field is sent.
                    jsonParam.put("file", encodedImage_send);
                }
            }

            String dados = jsonParam.toString();

            String urlString = BASE_URL+"app/v0/operadorEdit?TOKEN="+ctx.getString(R.string.api_token);
            URL url;
            HttpURLConnection urlConnection = null;
            url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            // The declared length must match the UTF-8 bytes the writer sends; on Android,
            // getBytes also encodes as UTF-8, so the two agree.
            urlConnection.setFixedLengthStreamingMode(dados.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            //send the POST out
            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(dados);
            Log.d("Dados", "Dados = "+dados);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            int respostaStatus = urlConnection.getResponseCode();
            if(respostaStatus == HttpURLConnection.HTTP_OK){
                Log.d("Retorno: ", "200 OK");
            }

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            StringBuilder result = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            in.close();

            String curInputLine = result.toString();

            JSONObject jsonObj = new JSONObject(curInputLine);
            // getString throws if the reply has no picture field, which skips both updates below;
            // the picture is stored before the sync flag is set.
            String picture = jsonObj.getString("picture");
            //atualizar o DB
            op.updatePicture(operador.id, picture);
            //marca na tabela que foi sincronizado com sucesso!
            op.updateSync(operador.id);

            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the current time as year/month/day and 24-hour hour:minute:second, zero-padded, in
     * the default time zone.
     */
    private String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
}
