/*
 * Uploads locally stored, not yet synced cash operations and sales to the server, then hands off
 * to SincronizarOperadores. The constructor reads both pending lists from the database and builds
 * their JSON arrays. It then starts the first AsyncTask, which posts operations and then sales.
 * That task's onPostExecute starts a second task, which posts the same sales array again and
 * parses the product list; its onPostExecute closes the dialog and constructs
 * SincronizarOperadores. Records are marked as synced only after an HTTP 200 whose reason phrase
 * is exactly "OK". A separate Volley path posts cash-register closing data and stores the outcome
 * in preferences.
 */
package quameza.pdvs_.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.ConfigTecnicoActivity;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.ProductsActivity;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class SincronizarVendas {
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Exists only when transacoesPendentes is true. Every use of it is guarded by that same flag.
     */
    ProgressDialog pDialog;
    Context ctx;
    OperationHelper OH;
    List<Operador> operadorNotSync;
    Sale sale;
    OperatorsHelper op;
    SalesHelper SH;
    Session session;
    Util U;
    /**
     * Built in the constructor from operationsNotSync, in the same order, and posted under the
     * "operations" key.
     */
    JSONArray jsonArrayOperationsNotSync;
    /**
     * The same operations are passed to OH.updateOperation after a successful post. Only these
     * loaded objects are marked, so operations added later wait for a new instance.
     */
    List<Operation> operationsNotSync;
    // url to make request
    BaseUrl BU;
    String BASE_URL;
    /**
     * Sale endpoint derived from BASE_URL. Both tasks post to it.
     */
    String urlSaveSale;
    /**
     * One JSON object per pending sale, built in the constructor and posted under the "data" key.
     * A sale whose object fails to build is logged and left out of this array.
     */
    JSONArray dados;
    List<Sale> salesNotSync;
    SharedPreferences prefs;
    /**
     * Chosen by the caller. It decides whether the progress dialog is created, shown and
     * dismissed.
     */
    boolean transacoesPendentes = false;


    /**
     * Envia as operacoes e as vendas pendentes e depois dispara sincronizarVendas
     */
    private class sincronizar extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before the background work. It raises the static
         * ProductsActivity.SINCRONIZANDO_VENDAS flag and calls the static lineYellow hooks of both
         * activities.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProductsActivity.SINCRONIZANDO_VENDAS = true;

            // Showing progress dialog

            if (transacoesPendentes) {
                pDialog.setMessage("Sincronizando Vendas...");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();
            }
            ProductsActivity.lineYellow();
            ConfigTecnicoActivity.lineYellow();

        }

        /**
         * Fetches the product URL first and uses the result only as a gate. A null response skips
         * both posts and logs an error.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating sync handler instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(U.url_products);

            new ProductHelper(ctx);
            if (jsonStr != null) {
                try {
                    HttpURLConnection conn = null;
                    JSONObject Json_send_data = null;
                    DataOutputStream dos;

                    // First request: the operations batch, sent as the JSON body {"operations":
                    // [...]}.
                    URL url = new URL(BASE_URL + "app/v0/operations");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    Json_send_data = new JSONObject();
                    Json_send_data.put("operations", jsonArrayOperationsNotSync);
                    // Opening the output stream sends the request. getResponseCode then blocks
                    // until the server answers.
                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(Json_send_data.toString());
                    dos.flush();
                    dos.close();

                    // Get the Response code and message and log them
                    int responseCode = conn.getResponseCode();
                    String responseMessage = conn.getResponseMessage();
                    Log.e("STATUS", String.valueOf(responseCode));
                    Log.e("MSG", responseMessage);

                    // Both the status code and the reason phrase must match. Otherwise no
                    // operation is updated and the code moves on to the sales post.
                    if (responseCode == HttpURLConnection.HTTP_OK && responseMessage.equals("OK")) {
                        for (Operation OP : operationsNotSync) {
                            Log.e("Atualizando OPERATION: ", OP.uuid);
                            OH.updateOperation(OP);
                        }
                    }

                    conn.disconnect();

                    // Sales are sent only if the operations request did not fail
                    HttpURLConnection salesConn = null;
                    JSONObject salesBody = null;
                    DataOutputStream salesOut;

                    // A non-OK operations response does not stop this step. Only an exception
                    // thrown earlier jumps to the catch and skips the sales post.
                    URL salesUrl = new URL(urlSaveSale);

                    salesConn = (HttpURLConnection) salesUrl.openConnection();
                    salesConn.setRequestMethod("POST");
                    salesConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    salesConn.setRequestProperty("Accept", "application/json");
                    salesConn.setDoOutput(true);
                    salesConn.setDoInput(true);


                    salesBody = new JSONObject();
                    salesBody.put("data", dados);

                    salesOut = new DataOutputStream(salesConn.getOutputStream());
                    salesOut.writeBytes(salesBody.toString());
                    salesOut.flush();
                    salesOut.close();

                    // Get the Response code and message and log them
                    int salesResponseCode = salesConn.getResponseCode();
                    String salesResponseMessage = salesConn.getResponseMessage();
                    Log.e("STATUS - Enviar Vendas", String.valueOf(salesResponseCode));
                    Log.e("MSG", salesResponseMessage);

                    // On success, each loaded sale is passed to updateSale. cont counts them for
                    // the "k/n" progress log, for example 3/10 for the third of ten sales.
                    if (salesResponseCode == HttpURLConnection.HTTP_OK && salesResponseMessage.equals("OK")) {
                        int cont = 0;

                        for (Sale S : salesNotSync) {
                            cont++;
                            SH = new SalesHelper(ctx);
                            SH.updateSale(S);
                            Log.e("Atualizando: ", S.uuid + " - " + String.valueOf(cont) + "/" + salesNotSync.size());
                        }
                    }

                    salesConn.disconnect();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } else {
                Log.e("Erro", "N\u00e3o foi poss\u00edvel obter os dados.Tente daqui alguns instantes.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Started on the UI thread only after this task finishes, so the second task never
            // overlaps the first.
            new sincronizarVendas().execute();
        }

    }

    /**
     * Aqui tratar o envio de todas as vendas em um evento
     */
    private class sincronizarVendas extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches the product URL again as a gate, then re-posts dados to urlSaveSale and parses
         * the product list.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating sync handler instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(U.url_products);

            new ProductHelper(ctx);
            if (jsonStr != null) {
                try {

                    int cont = 0;
                    // The inner try keeps a failed sales post from skipping the product parsing
                    // below. JSON errors from the parsing are caught by the outer handler.
                    try {
                        URL url = new URL(urlSaveSale);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);


                        JSONObject Json_send_data = new JSONObject();
                        Json_send_data.put("data", dados);

                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.writeBytes(Json_send_data.toString());
                        dos.flush();
                        dos.close();

                        // Get the Response code and message and log them
                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();
                        Log.e("STATUS - Enviar Vendas", String.valueOf(responseCode));
                        Log.e("MSG", responseMessage);

                        // Same success rule as the first task: status 200 with reason phrase "OK",
                        // after which each sale in salesNotSync is updated again.
                        if (responseCode == HttpURLConnection.HTTP_OK && responseMessage.equals("OK")) {
                            cont = 0;

                            for (Sale S : salesNotSync) {
                                cont++;
                                SH = new SalesHelper(ctx);
                                SH.updateSale(S);
                                Log.e("Atualizando: ", S.uuid + " - " + String.valueOf(cont) + "/" + salesNotSync.size());
                            }
                        }

                        conn.disconnect();

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Parses the response body fetched at the start of this method. Malformed JSON
                    // or a missing "products" key throws JSONException, which the outer catch
                    // logs.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray products = jsonObj.getJSONArray("products");

                    // looping through all products (parsed only, not stored)
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);


                        // Each Product is filled and then dropped at the end of the iteration. The
                        // loop therefore only checks that every field is present and of the right
                        // type, and the first bad entry stops it.
                        Product P = new Product();

                        P.id = c.getInt("id");
                        P.title = c.getString("title");
                        P.category_id = c.getInt("category_id");
                        P.store_id = c.getInt("store_id");
                        P.company_id = c.getInt("company_id");
                        P.image = c.getString("image");
                        P.sku = c.getString("sku");
                        P.uuid = c.getString("uuid");
                        P.price = c.getDouble("price");
                        P.ncm = c.getString("ncm");
                        P.imposto_id = c.getInt("imposto_id");
                    }
                } catch (JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                }

            } else {
                Log.e("Erro", "N\u00e3o foi poss\u00edvel obter os dados.Tente daqui alguns instantes.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog was created and shown only under this flag, so the check avoids using a
            // null pDialog.
            if (transacoesPendentes) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
            // Last step of the chain. It passes on the same context and flag, and the constructor
            // call alone hands control over.
            new SincronizarOperadores(ctx, transacoesPendentes);

        }

    }

    /**
     * Returns the current local time in the pattern yyyy/MM/dd HH:mm:ss.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    /**
     * Must be called on the main thread, because it creates a ProgressDialog and calls
     * AsyncTask.execute. The database reads and JSON building happen here, on the caller's thread,
     * before the first task starts.
     */
    public SincronizarVendas(Context context, boolean TRANSACOESPENDENTES) {
        Log.e("aqui", "sincronizar vendas!!!!!!");
        ctx = context;
        transacoesPendentes = TRANSACOESPENDENTES;

        OH = new OperationHelper(context);
        op = new OperatorsHelper(ctx);
        SH = new SalesHelper(ctx);
        session = new Session(ctx);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A spinner-style dialog, shown later only if there are pending transactions.
        if (transacoesPendentes) {
            pDialog = new ProgressDialog(ctx, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        BU = new BaseUrl(ctx);

        BASE_URL = BU.URL;
        urlSaveSale = BASE_URL + "app/v0/savesalenow";


        U = new Util(context);
        dados = new JSONArray();
        int cont = 0;

        // Loaded once. The same list drives both the upload payload and the later updateSale
        // calls.
        salesNotSync = SH.salesNotSync();
        for (Sale S : salesNotSync) {
            cont++;
            // org.json put throws for non-finite doubles. This catch then drops only that sale
            // from dados and moves on to the next one.
            try {
                // build JSONObject
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("operator_id", S.operator_id);
                jsonObject.put("product_id", S.PRODUTO);
                jsonObject.put("price", S.price);
                jsonObject.put("event_id", S.event_id);
                jsonObject.put("tempo", S.datetime);
                jsonObject.put("uuid", S.uuid);
                jsonObject.put("sector_id", S.sector);
                jsonObject.put("store_id", S.store);
                jsonObject.put("caixa_uuid", S.caixa_uuid);
                jsonObject.put("status", S.status);
                jsonObject.put("venda", S.venda);

                dados.put(jsonObject);
                Log.e("VENDA", jsonObject.toString() + " " + String.valueOf(cont) + "/" + salesNotSync.size());
            } catch (Exception e) {
                Log.e("erro", e.toString());
            }

        }

        // Loaded after the sales. The loop below only logs each uuid.
        operationsNotSync = OH.operationsNotSync();

        for (Operation operation : operationsNotSync) {
            Log.e("sincronizando", operation.uuid);
        }

        jsonArrayOperationsNotSync = new JSONArray();

        for (Operation operation : operationsNotSync) {
            try {
                // build JSONObject
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uuid", operation.uuid);
                jsonObject.put("dinheiro", operation.dinheiro);
                jsonObject.put("credito", operation.credito);
                jsonObject.put("debito", operation.debito);
                jsonObject.put("voucher", operation.voucher);
                jsonObject.put("cashless", operation.cachless);
                // The event id comes from the current session, not from the operation, so every
                // operation is sent with the session's event.
                jsonObject.put("event_id", session.EVENTO().id);
                jsonObject.put("latitude", operation.latitude);
                jsonObject.put("longitude", operation.longitude);
                // org.json removes a key when it is put with a null value. Sending an empty string
                // keeps the tipo_caixa key present.
                if (operation.tipo_caixa == null) {
                    jsonObject.put("tipo_caixa", "");
                } else {
                    jsonObject.put("tipo_caixa", operation.tipo_caixa);
                }

                jsonObject.put("user_id", operation.user_id);

                jsonArrayOperationsNotSync.put(jsonObject);
            } catch (Exception e) {
                Log.e("erro", e.toString());
            }
            // Logs the whole array after each operation is added.
            Log.e("STRING", jsonArrayOperationsNotSync.toString());
        }
        // Starts the chain described above. Nothing runs over the network until this point.
        new sincronizar().execute();

    }

    /**
     * Records whether cash-register data was delivered. Abertura selects the opening key,
     * otherwise the closing key is set, and apply writes it asynchronously.
     */
    private void DadosCaixaEnviado(boolean Enviado, boolean Abertura) {
        // Replaces the prefs field, which held the default preferences, with the PREFUSUARIO file.
        prefs = ctx.getSharedPreferences(
                "PREFUSUARIO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(Abertura) {
            editor.putBoolean("CaixaInfoAberturaEnviado", Enviado).apply();
        }
        else {
            editor.putBoolean("CaixaInfoFechamentoEnviado", Enviado).apply();
        }
    }

    /**
     * Queues a Volley form POST of closing data. Success stores true and any error stores false
     * under the closing flag.
     */
    private void requisitaCaixaFechamento(String URL, final String DATATIME, String CAIXAUUID) {

        final String UUIDCAIXA = CAIXAUUID;
        StringRequest req1 = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DadosCaixaEnviado(true, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String txtError = error.getMessage();

                        DadosCaixaEnviado(false, false);
                    }
                }) {
            // Volley calls this when it builds the request body, so the operator, event and sector
            // ids are read from the session at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> MyData = new HashMap<String, String>();
                MyData.put("caixa_uuid", UUIDCAIXA);
                MyData.put("fechado_em", DATATIME);
                MyData.put("operador_id", Integer.toString(session.OPERADOR().id));
                MyData.put("event_id", Integer.toString(session.EVENTO().id));
                MyData.put("sector_id", Integer.toString(session.SECTOR().id));

                return MyData;
            }
        };
        // A new request queue is created for each call, using the application context.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        requestQueue.add(req1);
    }

    /**
     * Builds the closing timestamp and queues the request in the background. The Volley call
     * returns immediately, so doInBackground does not wait for the response.
     */
    private class EnviarDadosFechamento extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String DataHora = getDateTime();
            // Splitting "yyyy/MM/dd HH:mm:ss" on "/" gives three parts: yyyy, MM and "dd
            // HH:mm:ss". Rejoining them with "-" gives "yyyy-MM-dd HH:mm:ss".
            String Data[] = DataHora.split("/");
            DataHora = Data[0] + "-" + Data[1] + "-" + Data[2];

            String URL = BASE_URL + "app/v0/caixa-info?TOKEN=YOUR_API_TOKEN";

            requisitaCaixaFechamento(URL, DataHora, session.CAIXA().uuid);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

}
