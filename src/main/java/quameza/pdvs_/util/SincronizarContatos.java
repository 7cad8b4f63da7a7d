/*
 * Posts each Contato not yet synced to the server and then refreshes the sync status indicators;
 * it is the stage that SincronizarCaixaInfo starts when it finishes. The constructor optionally
 * prepares a progress dialog and starts the task. doInBackground sends the contacts in turn, each
 * with a blocking HttpURLConnection JSON POST. onPostExecute dismisses the dialog, counts the
 * unsynced sales, and sets the status lines of ProductsActivity and ConfigTecnicoActivity green
 * when the count is zero and red otherwise, then clears ProductsActivity.SINCRONIZANDO_VENDAS. A
 * contact is marked synced only after the server's reply parses as a JSON object.
 */
package quameza.pdvs_.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import quameza.pdvs_.ConfigTecnicoActivity;
import quameza.pdvs_.HelpersDB.ContatoHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Contato;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.ProductsActivity;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class SincronizarContatos {

    Context ctx;

    //BASE_URL is used for make HTTP calls
    String BASE_URL;
    BaseUrl BU;

    ProgressDialog pDialog;

    ContatoHelper ch;
    List<Operador> operadorNotSync;

    /**
     * When false, pDialog stays null; each use of pDialog checks this flag first.
     */
    boolean transacoesPendentes = false;

    Session session;
    Util util;

    /**
     * Must be called on the main thread, as AsyncTask.execute requires; the task starts
     * immediately.
     */
    public SincronizarContatos(Context ctx, boolean transacoes_pendentes) {
        this.ctx = ctx;
        ch = new ContatoHelper(ctx);
        BU = new BaseUrl(ctx);
        BASE_URL = BU.URL;
        session = new Session(ctx);
        util = new Util(ctx);
        transacoesPendentes = transacoes_pendentes;
        if (transacoesPendentes) {
            pDialog = new ProgressDialog(ctx, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        new sincronizarContatos().execute();
    }

    private class sincronizarContatos extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(transacoesPendentes){
                // Showing progress dialog
                pDialog.setMessage("Sincronizando Contatos...");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            ContatoHelper contatoHelper = new ContatoHelper(ctx);
            List<Contato> contatoNotSync = contatoHelper.contatosNotSync();

            // Each call blocks until its POST finishes or fails, so contacts go one after another
            // and onPostExecute runs only after all of them have been tried.
            for (Contato contato : contatoNotSync) {
                requisitaContatos(contato);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(transacoesPendentes && pDialog.isShowing())
                pDialog.dismiss();

            // Only sales decide the colour; contacts, Caixas or operators that are still unsynced
            // do not turn the line red.
            SalesHelper salesHelper = new SalesHelper(ctx);
            List<?> salesNotSync = salesHelper.salesNotSync();
            // Zero unsynced sales gives green, and any count above zero gives red.
            if(salesNotSync.size() == 0) {
                //TODOS OS ITENS FORAM SINCRONIZADOS
                ProductsActivity.lineGreen();
                ConfigTecnicoActivity.lineGreen();
            } else {
                ProductsActivity.lineRed();
                ConfigTecnicoActivity.lineRed();
            }
            // Cleared here whatever the outcome of the requests.
            ProductsActivity.SINCRONIZANDO_VENDAS = false;
        }
    }

    /**
     * Form-encoded Volley form of the contact POST that sends only subject, message and phone; it
     * marks the contact synced on a successful response and does nothing on error.
     */
    private void  requisitaContatos_(final Contato contato){

        RequestQueue queue = Volley.newRequestQueue(ctx.getApplicationContext());
        StringRequest registerRequest = new StringRequest(Request.Method.POST, BASE_URL+"app/v0/contato?TOKEN=YOUR_API_TOKEN",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ContatoHelper ch = new ContatoHelper(ctx);
                        ch.updateSync(contato._id);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String erro = error.getMessage();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("assunto", contato.assunto);
                params.put("mensagem", contato.mensagem);
                params.put("telefone", contato.whatsapp);
                return params;
            }
        };
        queue.add(registerRequest);
    }

    /**
     * Builds a JSON body from the contact fields plus an extra array holding one object of session
     * context, then sends it synchronously. Any exception, including a null session value, an
     * error status or a reply that is not a JSON object, is caught and printed, and the contact
     * stays unsynced for a later run.
     */
    private void  requisitaContatos(final Contato contato){
        try {
            //Requisição via JsonObject
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("assunto", String.valueOf(contato.assunto));
            jsonParam.put("mensagem", contato.mensagem);
            jsonParam.put("telefone", contato.whatsapp);
            JSONArray array = new JSONArray();
            JSONObject json_extra = new JSONObject();
            json_extra.put("evenct", session.EVENTO().id+" - "+session.EVENTO().title);
            json_extra.put("operator", session.OPERADOR().id+" - "+session.OPERADOR().name);
            json_extra.put("store", session.STORE().id+" - "+session.STORE().title);
            json_extra.put("sector", session.SECTOR().id+" - "+session.SECTOR().title);
            json_extra.put("serialnumber", contato.serialnumber);
            // The array holds exactly this one object, at index 0.
            array.put(0, json_extra);
            jsonParam.put("extra", array);

            String dados = jsonParam.toString();

            String urlString = BASE_URL+"app/v0/contato?TOKEN=YOUR_API_TOKEN";
            URL url;
            HttpURLConnection urlConnection = null;
            url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            // Fixed-length mode needs the exact byte count, and getBytes uses the platform
            // charset, which is UTF-8 on Android and matches the writer; for example, "ação" is 4
            // characters but 6 bytes, and 6 is the value that must be declared.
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

            // getOutputStream has already opened the connection, so this call does nothing
            // further.
            urlConnection.connect();

            // A 200 is only logged; other success codes still go on to read the body.
            int respostaStatus = urlConnection.getResponseCode();
            if(respostaStatus == HttpURLConnection.HTTP_OK){
                Log.d("Retorno: ", "200 OK");
            }

            // getInputStream throws for an error status code, which jumps to the catch and skips
            // updateSync.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            StringBuilder result = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            in.close();

            String curInputLine = result.toString();

            // Parsing is the only check on the reply: if it is not a JSON object, the exception
            // skips the update below.
            JSONObject jsonObj = new JSONObject(curInputLine);

            //atualizar o DB
                ch.updateSync(contato._id);

            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
