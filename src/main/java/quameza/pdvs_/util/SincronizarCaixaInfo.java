/*
 * Sends each Caixa not yet marked synced to the server as a form POST, as the middle stage of a
 * sync chain. The constructor builds the helpers and, optionally, a progress dialog, then starts
 * the background task at once. doInBackground reads the unsynced list and queues one Volley
 * request per Caixa, and onPostExecute starts SincronizarContatos. Because the requests are only
 * queued, the next stage can begin before any answer arrives. A Caixa is marked synced only in its
 * success listener, so ones that fail are picked up again on a later run.
 */
package quameza.pdvs_.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class SincronizarCaixaInfo {

    Context ctx;

    //BASE_URL is used for make HTTP calls
    String BASE_URL;
    BaseUrl BU;

    ProgressDialog pDialog;

    OperatorsHelper op;
    List<Operador> operadorNotSync;

    /**
     * When false, pDialog is never created and stays null, so every use of pDialog checks this
     * flag first.
     */
    boolean transacoesPendentes = false;

    Session session;
    Util util;

    /**
     * Must be called on the main thread, since it calls AsyncTask.execute and may show a dialog;
     * constructing the object alone starts the whole sync.
     */
    public SincronizarCaixaInfo(Context ctx, boolean transacoes_pendentes) {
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
        new sincronizarCaixaInfo().execute();
    }

    private class sincronizarCaixaInfo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(transacoesPendentes){
                // Showing progress dialog
                pDialog.setMessage("Sincronizando Caixas...");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            CaixaHelper caixaHelper = new CaixaHelper(ctx);
            List<Caixa> caixaNotSync = caixaHelper.caixasNotSync();

            for (Caixa caixa : caixaNotSync) {

                requisitaCaixa(caixa);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The flag is tested first, so the null pDialog of a run without a dialog is never
            // touched.
            if(transacoesPendentes && pDialog.isShowing())
                pDialog.dismiss();
            // Passes the same flag on, so the chain either shows its dialogs throughout or shows
            // none.
            new SincronizarContatos(ctx, transacoesPendentes);
        }
    }

    private void  requisitaCaixa(final Caixa cx){
        // Each caixa gets its own queue, stopped once its one request is answered, so its
        // dispatcher threads end.
        final RequestQueue queue = Volley.newRequestQueue(ctx.getApplicationContext());
        StringRequest registerRequest = new StringRequest(Request.Method.POST, BASE_URL+"app/v0/caixa-info?TOKEN=YOUR_API_TOKEN",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        CaixaHelper caixaHelper = new CaixaHelper(ctx);
                        // Only a successful response sets the sync flag to 1; an error leaves it
                        // unchanged for the next run.
                        caixaHelper.updateSync(cx.uuid, 1);
                        queue.stop();
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String erro = error.getMessage();
                queue.stop();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("caixa_uuid", cx.uuid);
                // fechado_em is left out while the Caixa is still open, that is, while closed is
                // null.
                if (cx.closed != null) {
                    params.put("fechado_em", cx.closed);
                }
                params.put("aberto_em", cx.created);
                params.put("operador_id", Integer.toString(cx.operator));
                params.put("event_id", Integer.toString(cx.event_id));
                params.put("dispositivo_id", Util.getIMEI()); //++VERIFICAR QUAL SERIA O ID DO DISPOSITIVO!++++++++
                OperatorsHelper opHelper = new OperatorsHelper(ctx);
                int sector_id = opHelper.operatorID(cx.operator).sector_id;
                // The session's sector takes priority, and the operator's own sector is used only
                // when the session has none; for example, session sector 5 and operator sector 2
                // send sector_id 5.
                if (session.SECTOR() != null) {
                    params.put("sector_id", Integer.toString(session.SECTOR().id));
                } else{
                    params.put("sector_id", Integer.toString(sector_id));
                }
                return params;
            }
        };
        queue.add(registerRequest);
    }

}
