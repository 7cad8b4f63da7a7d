/*
 * Uploads every locally stored error log that is not yet synced in a single JSON POST, and marks
 * them synced when the server answers 200. The constructor optionally prepares a progress dialog
 * and starts the task. doInBackground turns each LogErros into a JSON object, gathers them in the
 * shared dados array and sends them together under the key logs; onPostExecute only dismisses the
 * dialog. Nothing is sent when there are no logs or when the preliminary makeServiceCall returns
 * null. Unlike the other sync classes shown, it starts no further stage.
 */
package quameza.pdvs_.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.LogHelper;
import quameza.pdvs_.Models.LogErros;
import quameza.pdvs_.R;

public class SincronizarLogs {

    Context ctx;

    //BASE_URL is used for make HTTP calls
    String BASE_URL;
    BaseUrl BU;

    ProgressDialog pDialog;

    boolean transacoesPendentes = false;

    /**
     * Replaced with a new array on each run of doInBackground, and holds only the entries that
     * were built without an exception.
     */
    JSONArray dados;

    public SincronizarLogs(Context ctx, boolean transacoes_pendentes) {
        this.ctx = ctx;
        BU = new BaseUrl(ctx);
        BASE_URL = BU.URL;
        transacoesPendentes = transacoes_pendentes;
        if (transacoesPendentes) {
            pDialog = new ProgressDialog(ctx, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        new sincronizarLogs().execute();
    }

    private class sincronizarLogs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(transacoesPendentes){
                // Showing progress dialog
                pDialog.setMessage("Sincronizando Logs...");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            LogHelper logHelper = new LogHelper(ctx);
            List<LogErros> logsNotSync = logHelper.logsNotSync();
            dados = new JSONArray();
            // Counts entries for the progress log line only; after the loop it equals the list
            // size.
            int i = 0;
            for (LogErros log : logsNotSync) {
                i++;
                try {
                    JSONObject json_send = new JSONObject();
                    json_send.put("data", log.date_log);
                    json_send.put("dispositivo", log.dispositivo);
                    json_send.put("evento", log.evento);
                    // For example, classe A, linha 10, operator_id 3 and erro x give "A - 10 -
                    // Operador: 3 - Erro: x".
                    json_send.put("descricao", log.classe + " - " + log.linha + " - " + "Operador: " + log.operator_id + " - " + "Erro: " + log.erro);
                    json_send.put("tag", log.classe);
                    dados.put(json_send);
                    Log.e("Log: ", json_send.toString() + " " + i + "/" + logsNotSync.size());

                } catch (Exception e) {
                    Log.e("erro", e.toString());
                }
            }
            // With no logs, no network call is made.
            if(dados.length() > 0){

                Util util = new Util(ctx);
                HttpHandler sh = new HttpHandler();
                // The POST goes ahead only if this call on util.url_products returns a non-null
                // string; the returned content is not used otherwise.
                String jsonStr = sh.makeServiceCall(util.url_products);

                if (jsonStr != null) {
                    try {
                        URL url = new URL(BASE_URL+ "app/v0/dispositivo-log");

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type",
                                "application/json;charset=UTF-8");
                        conn.setRequestProperty("Accept",
                                "application/json");
                        conn.setDoOutput(true);

                        JSONObject body = new JSONObject();
                        // The server receives {"logs": [...]} with one element for each
                        // successfully built log.
                        body.put("logs", dados);

                        OutputStream os = conn.getOutputStream();

                        Log.i("JSON LOGS", body.toString());

                        byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);

                        // Reading the response sends the request; for an error status,
                        // getInputStream throws, the catch runs and no log is marked.
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                            StringBuilder response = new StringBuilder();
                            String responseLine = null;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine.trim());
                            }
                            Log.e("Logs Response", response.toString());
                        }

                        Log.e("STATUS - Enviar Logs", String.valueOf(conn.getResponseCode()));
                        Log.e("MSG", conn.getResponseMessage());

                        // Only exactly 200 marks the logs; other success codes leave them for the
                        // next run.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            //marca no Banco de dados
                            for (LogErros log : logsNotSync) {
                                logHelper.updateSync(log._id, 1);
                                Log.e("Atualizando: ", log._id + " - " + i + "/" + logsNotSync.size());
                            }
                        }

                        //TERMINA
                        conn.disconnect();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(transacoesPendentes && pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    /**
     * Per-log, form-encoded Volley version of the upload; it marks one log synced on success and
     * leaves it unchanged on error. Its descricao has no separator after linha, so linha 10 and
     * operator 3 give "... - 10Operador: 3 - ...".
     */
    private void requisitaLog(final LogErros l) {

        RequestQueue queue = Volley.newRequestQueue(ctx.getApplicationContext());
        StringRequest registerRequest = new StringRequest(Request.Method.POST, BASE_URL + "app/v0/dispositivo-log",
                response -> {
                    // atualizar o DB
                    LogHelper logHelper = new LogHelper(ctx);
                    logHelper.updateSync(l._id, 1);
                },
                error -> {
                    String erro = error.getMessage();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("data", l.date_log);
                params.put("dispositivo", l.dispositivo);
                params.put("evento", l.evento);
                params.put("descricao", l.classe + " - "+l.linha+"Operador: "+l.operator_id+" - "+"Erro: "+l.erro);
                return params;
            }
        };
        queue.add(registerRequest);
    }
}
