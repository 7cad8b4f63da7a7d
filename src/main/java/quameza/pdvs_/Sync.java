/*
 * Syncs the point-of-sale reference data from the server into local tables, fetches the thumbnail
 * images that are missing on the device, and then sends the user on. onCreate starts a chain of
 * AsyncTasks in which each onPostExecute starts the next one: taxes, NFe settings, the
 * event-store, product-store and sector-store links, sectors, operators, categories, stores,
 * events, permissions and products. Each step reads one JSON array from its URL and writes each
 * element through its helper. A missing response or a parse error becomes a toast, and the chain
 * goes on to the next step. All steps share the online flag set by the first step, one
 * ProgressDialog, and the url and imageName fields. After products, images are downloaded one at a
 * time in the order products, events, stores, and seguir ends the flow.
 */
package quameza.pdvs_;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.CategorytHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.EventStoresHelper;
import quameza.pdvs_.HelpersDB.ImpostoHelper;
import quameza.pdvs_.HelpersDB.NFeHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.PermissionsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.ProductStoreHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.SectorStoreHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Category;
import quameza.pdvs_.Models.EventStore;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Imposto;
import quameza.pdvs_.Models.NFeConfig;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Permission;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.ProductStore;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.SectroStore;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.db.DB;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

/**
 * Activity that hosts the sync chain. Its fields carry data from step to step, because each
 * AsyncTask is an inner class that reads and writes them directly instead of passing results
 * along.
 */
public class Sync extends NfcActivity {
    /**
     * Products parsed by getProducts. The list is filled in doInBackground and read in that task's
     * onPostExecute to find which product images are not yet on disk.
     */
    ArrayList<Product> listaDeProdutos = new ArrayList<Product>();
    /**
     * Products whose image file is absent. It is passed by reference to
     * executeDownloadImagesProducts and becomes PRODUCTS_LIST, so the download chain empties this
     * same list as it saves each image.
     */
    List<Product> newList= new ArrayList<Product>();
    /**
     * Stores parsed by getStores, in response order. After the event images it becomes the store
     * image queue, and each finished download removes its head.
     */
    private List<Store> STORE_LIST =new ArrayList<Store>();
    private List<Store> NEW_STORE_LIST =new ArrayList<Store>();
    /**
     * Events parsed by getEvents, kept in memory so that its onPostExecute can test each event
     * image against the files directory.
     */
    private List<Evento> listaEventos = new ArrayList<Evento>();
    /**
     * Events whose image file is absent. EVENTS_LIST points at this same list once the event
     * downloads start, so each removal there also shrinks this list.
     */
    private List<Evento> newListEventos = new ArrayList<Evento>();
    /**
     * Queue of product images still to fetch. Index 0 is the image being downloaded, and it is
     * removed only after that image has been saved.
     */
    private List<Product> PRODUCTS_LIST;
    /**
     * Queue of event images still to fetch, with the same head-first, remove-after-save rule as
     * PRODUCTS_LIST.
     */
    private List<Evento> EVENTS_LIST;
    private int LOGIN = 0;
    /**
     * One dialog reused by every step and every download. Each onPreExecute resets its message and
     * progress and shows it, and each onPostExecute dismisses it, so only one step may run at a
     * time.
     */
    private ProgressDialog pDialog;
    /**
     * Set just before each image download starts and read in that download's onPostExecute to
     * build and name the saved file. This pairing holds only because the next download starts
     * after the previous one has saved.
     */
    private String url, imageName;
    String BASE_URL;
    Util U;
    BaseUrl BU;
    Session session;
    int PINPROMOTER;
    DB db;
    /**
     * Assigned only in getImpostos from U.isOnline(). Later steps skip their request when it is
     * false, and seguir picks its toast from it. It is not checked again, so a connection lost in
     * mid-sync still counts as online.
     */
    boolean online;


    /**
     * Sets up the fullscreen layout and the helpers the steps depend on, then starts the sync
     * chain. BASE_URL is read once here and later prefixes every image URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sync);

        U = new Util(this);
        BU =new BaseUrl(this);
        BASE_URL = BU.URL;

        session =new Session(this);
        PINPROMOTER= session.PINPROMOTER();

        db =new DB(this);


        // Horizontal style so that the per-item progress set inside each parsing loop is visible.
        // The maximum is set separately in each step from the length of its array.
        pDialog = new ProgressDialog(this, R.style.AlertStyle);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Runs after U, BASE_URL, session and db are assigned, because the tasks and seguir read
        // them. Every later step is started from the onPostExecute of the one before it.
        new getImpostos().execute();

        TextView versao = findViewById(R.id.version);
        String version= U.version;

        // Shows the app version together with the server base URL, so the screen tells which
        // server this device syncs from.
        versao.setText("Version: " + version + "\n" + BU.URL);
    }

    private void config(){
        Intent intent = new Intent(this, ConfigActivity.class);
        U.showSuperUserPass(this, intent);
    }

    /**
     * First step. It records connectivity for the whole chain and loads the tax list through
     * ImpostoHelper. Unlike most later steps it does not clear its table first, and each parsed
     * element is handed to insertData as it is.
     */
    private class getImpostos extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground. setCancelable(false) keeps the user from
         * dismissing the dialog while the step is in progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Dados Fiscais...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The only assignment of online. When this is false, every later step that checks it
            // skips its network call and only shows and dismisses the dialog.
            online = U.isOnline();
            if(online) {
                HttpHandler sh = new HttpHandler();

                // A null result is handled as "no data" by the else branch below, which shows a
                // retry toast and writes nothing.
                String jsonStr = sh.makeServiceCall(U.url_impostos);

                ImpostoHelper helper = new ImpostoHelper(Sync.this);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray impostos = jsonObj.getJSONArray("impostos");

                        // With 3 elements the maximum is 3. In each pass setProgress(i) followed
                        // by incrementProgressBy(1) leaves the bar at i+1, so it reads 1, 2 and 3
                        // of 3.
                        int tam=impostos.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < impostos.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            // getString and getInt throw JSONException when a key is missing or
                            // has the wrong type. That ends the loop at this element, and the rows
                            // written before it stay in the table.
                            JSONObject e = impostos.getJSONObject(i);
                            Imposto imposto = new Imposto();
                            imposto.title=e.getString("title");
                            imposto.description=e.getString("description");
                            imposto.id = e.getInt("id");
                            helper.insertData(imposto);
                        }

                    } catch (final JSONException e) {
                        // The exception is final so that the Runnable can read its message. The
                        // toast is posted through runOnUiThread because doInBackground runs off
                        // the UI thread.
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    // Reached only when online is true but the call returned null. When offline,
                    // the whole block is skipped and no toast appears.
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns, even if that step skipped its
         * request or caught a parse error. This is why the chain always moves on to the next step.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // The NFe settings come next and reuse the online value set above.
            new getNFeConfigs().execute();
        }

    }

    /**
     * Loads the NFe issuing settings into NFeHelper: key and token fields, the homologation flag
     * and the company identity. The table is not cleared first. No maximum is set, so the bar
     * stays at the zero set in onPreExecute.
     */
    private class getNFeConfigs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same message as getImpostos, so both fiscal steps appear to the user as a single
            // phase.
            pDialog.setMessage("Carregando Dados Fiscais...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Relies on the value from getImpostos. No new connectivity check is made here or in
            // any later step.
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_dados_nfe);

                NFeHelper helper = new NFeHelper(Sync.this);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray nfeConfigs = jsonObj.getJSONArray("nfe_config");

                        for (int i = 0; i < nfeConfigs.length(); i++) {

                            JSONObject e = nfeConfigs.getJSONObject(i);
                            NFeConfig nfe = new NFeConfig();
                            nfe.consumer_key=e.getString("consumer_key");
                            nfe.consumer_secret=e.getString("consumer_secret");
                            nfe.token=e.getString("access_token");
                            nfe.token_secret=e.getString("access_token_secret");
                            // homolog is stored as the integer received and is not interpreted
                            // here.
                            nfe.homolog=e.getInt("homolog");
                            nfe.id = e.getInt("id");
                            nfe.razao_social=e.getString("razao_social");
                            nfe.endereco=e.getString("endereco");
                            nfe.cnpj=e.getString("cnpj");
                            helper.insertData(nfe);
                        }

                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Next come the link tables, starting with event-to-store pairs.
            new getEventStores().execute();
        }

    }


    /**
     * Rebuilds the event-to-store link table from the pairs of event_id and store_id in the
     * "event_store" array.
     */
    private class getEventStores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Dados de Lojas...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_events_store);

                EventStoresHelper helper = new EventStoresHelper(Sync.this);
                // The table is cleared only when the server answered. When parsing fails, it holds
                // only the rows inserted before the failure, until a later sync succeeds.
                if (jsonStr != null) helper.del();


                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray eventStores = jsonObj.getJSONArray("event_store");

                        int tam=eventStores.length();
                        pDialog.setMax(tam);
                        // Pairs are inserted in response order, exactly as received. Duplicates in
                        // the response are passed to insertdata unchanged.
                        for (int i = 0; i < eventStores.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = eventStores.getJSONObject(i);
                            EventStore ps = new EventStore();
                            ps.event_id =e.getInt("event_id");
                            ps.store_id=e.getInt("store_id");

                            helper.insertdata(ps);

                        }

                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Continues with the product-to-store links.
            new getProductsStores().execute();
        }

    }
    /**
     * Rebuilds the product-to-store link table from pairs of product_id and store_id, with the
     * same clear-then-insert rule as the event-store table.
     */
    private class getProductsStores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Dados dos Produtos...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_products_store);

                ProductStoreHelper helper = new ProductStoreHelper(Sync.this);
                // Cleared only when the server answered, so when the request fails the previous
                // links stay in place.
                if (jsonStr != null) helper.del();


                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray productStores = jsonObj.getJSONArray("product_store");

                        int tam=productStores.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < productStores.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = productStores.getJSONObject(i);
                            ProductStore ps = new ProductStore();
                            ps.product_id =e.getInt("product_id");
                            ps.store_id=e.getInt("store_id");

                            helper.insertdata(ps);

                        }

                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Continues with the sector-to-store links.
            new getSectorsStores().execute();
        }

    }

    /**
     * Rebuilds the sector-to-store link table from pairs of sector_id and store_id.
     */
    private class getSectorsStores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Dados das Lojas...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_sectors_stores);

                SectorStoreHelper helper = new SectorStoreHelper(Sync.this);
                if (jsonStr != null) helper.del();


                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // The key is "sectorsstore". If the response uses any other key,
                        // getJSONArray throws right after the table was cleared, and the table
                        // stays empty until a later sync succeeds.
                        JSONArray sectorStores = jsonObj.getJSONArray("sectorsstore");

                        int tam=sectorStores.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < sectorStores.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = sectorStores.getJSONObject(i);
                            SectroStore ss = new SectroStore();
                            ss.sector_id =e.getInt("sector_id");
                            ss.store_id=e.getInt("store_id");

                            helper.insertdata(ss);

                        }

                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Sectors follow; from here on the chain continues with operators, categories, stores,
            // events, permissions and products.
            new getSectors().execute();
        }

    }

    private class testaPin extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Verificando PROMOTER");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            String jsonStr = sh.makeServiceCall(U.url_events+PINPROMOTER);

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.getInt("result")==0){
                    LOGIN = 0;
                }else {
                    LOGIN =1;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            Log.e("LOGIN", " "+ LOGIN);
            if (LOGIN == 0) {
                new AlertDialog.Builder(Sync.this)
                        .setTitle("Promoter não encontrado!")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Sync.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();
            } else {
                new getSectorsStores().execute();
            }
        }
    }

    /**
     * Rebuilds the permission table from entries of id, event_id and operator_id. This step does
     * not read online, so it issues its request in every case.
     */
    private class getPermissions extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Sincronizando Permissões");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            String jsonStr = sh.makeServiceCall(U.url_permissions);

            PermissionsHelper helper = new PermissionsHelper(Sync.this);
            // The table is cleared before the response is checked. A null response or an error on
            // the first element therefore leaves no permission rows.
            helper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray permissoes = jsonObj.getJSONArray("permission");

                    int tam=permissoes.length();
                    pDialog.setMax(tam);
                    for (int i = 0; i < permissoes.length(); i++) {
                        pDialog.setProgress(i);
                        pDialog.setSecondaryProgress(i);
                        pDialog.incrementSecondaryProgressBy(1);
                        pDialog.incrementProgressBy(1);

                        JSONObject e = permissoes.getJSONObject(i);
                        Permission p = new Permission();
                        p.id = e.getInt("id");
                        p.event_id = e.getInt("event_id");
                        p.operator_id = e.getInt("operator_id");

                        helper.insertPermission(p);
                    }

                } catch (final JSONException e) {
                    Log.e("Erro - PERMISSIONS", "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else {
                Log.e("Erro - Permissions", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Products are the last data step. Their onPostExecute decides which image queue to
            // start.
            new getProducts().execute();
        }

    }

    /**
     * Final step of the flow. It reports the sync status, refreshes the session's event from the
     * newly synced table, and opens ProductsActivity when the session holds both an event and a
     * store.
     */
    private void seguir(){
        // The message depends only on the flag set at the start. Individual step failures, already
        // shown as toasts, do not change it.
        if (online) {
            Toast.makeText(getApplicationContext(), "Tudo sincronizado", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getApplicationContext(), "Sem conexão com a internet!", Toast.LENGTH_LONG).show();
        }

        // The session event may still hold values from before this sync. Reloading it by id
        // replaces it with the row that getEvents just wrote.
        Evento s = session.EVENTO();
        if (s != null) {
            int e_id = s.id;
            Evento e = new EventHelper(Sync.this).eventoById(e_id);
            session.setEvent(e);

            // With an event but no store in the session, nothing is started and the user stays on
            // this screen.
            if (session.STORE() != null) {
                Intent intent = new Intent(Sync.this, ProductsActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            // With no event in the session, the ConfigActivity intent is handed to
            // U.showSuperUserPass instead of being started directly.
            Intent intent = new Intent(Sync.this, ConfigActivity.class);
            U.showSuperUserPass(this,intent);
        }
    }

    /**
     * Rebuilds the sector table. Each sector carries id, title and company_id, and uses the same
     * clear-on-response rule as the link tables.
     */
    private class getSectors extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Setores...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_sectors);

                SectorHelper helper =new SectorHelper(Sync.this);
                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray sectors = jsonObj.getJSONArray("sectors");

                        int tam=sectors.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < sectors.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject o = sectors.getJSONObject(i);
                            Sector setor = new Sector();
                            setor.id = o.getInt("id");
                            setor.title = o.getString("title");
                            setor.company_id = o.getInt("company_id");

                            helper.insertSector(setor);

                        }

                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Continues with the operators.
            new getOperators().execute();
        }
    }

    /**
     * Rebuilds the operator table. picturelocal starts empty and sync is set to 1 on every row
     * written here. The image URL from the server is kept in pictureserver.
     */
    private class getOperators extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Dados de Acesso...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_operators);

                OperatorsHelper helper = new OperatorsHelper(Sync.this);

                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray operadores = jsonObj.getJSONArray("operators");

                        int tam=operadores.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < operadores.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject o = operadores.getJSONObject(i);
                            Operador operator = new Operador();
                            operator.id = o.getInt("id");
                            operator.name= o.getString("name");
                            operator.boss=o.getInt("boss");
                            operator.cpf=o.getString("cpf");
                            operator.cel_phone=o.getString("cel_phone");
                            operator.pictureserver=o.getString("picture");
                            operator.picturelocal="";
                            // The pin is copied as the string the server sent, with no conversion.
                            operator.pin=o.getString("pin");
                            operator.store_id=o.getInt("store_id");
                            operator.sector_id =o.getInt("sector_id");
                            operator.tecnico =o.getInt("tecnico");
                            operator.sync=1;


                            // A boss value of 1 from the server is stored as 3, and every other
                            // value is stored unchanged. For example, boss 1 becomes 3 and boss 0
                            // stays 0.
                            if (operator.boss==1){
                                operator.boss=3;
                            }

                            helper.insertOperador(operator);

                        }


                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Continues with the categories.
            new getCategories().execute();
        }

    }

    /**
     * Rebuilds the category table from the id, title and uuid of each entry.
     */
    private class getCategories extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Categorias");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_categories);

                CategorytHelper helper = new CategorytHelper(Sync.this);

                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray categories = jsonObj.getJSONArray("categories");

                        int tam=categories.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < categories.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = categories.getJSONObject(i);
                            Category c = new Category();
                            c.id = e.getInt("id");
                            c.title= e.getString("title");
                            c.uuid=e.getString("uuid");


                            helper.insertCategory(c);

                        }


                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Continues with the stores, whose list also feeds the store image downloads.
            new getStores().execute();
        }

    }

    /**
     * Rebuilds the store table. It also keeps every parsed store in STORE_LIST, the list the store
     * image downloads later work through.
     */
    private class getStores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                pDialog.setMessage("Carregando Lojas");
                pDialog.setCancelable(false);
                pDialog.setProgress(0);
                pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_stores);

                StoreHelper helper = new StoreHelper(Sync.this);

                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray lojas = jsonObj.getJSONArray("stores");

                        StoreHelper storeHelper = new StoreHelper(Sync.this);
                        storeHelper.esvaziaTabela();

                        int tam=lojas.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < lojas.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = lojas.getJSONObject(i);
                            Store l = new Store();
                            l.id = e.getInt("id");
                            l.title= e.getString("title");
                            l.image=e.getString("image");
                            l.company_id=e.getInt("company_id");
                            l.uuid=e.getString("uuid");


                            // Store images are not checked against existing files. Every store in
                            // this list is downloaded again on each sync that reaches the store
                            // queue.
                            STORE_LIST.add(l);
                            helper.insertStore(l);
                            Log.e("store: ", l.id+" - "+l.title);

                        }


                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Events come next. Their onPostExecute prepares the event image queue before
            // permissions are fetched.
            new getEvents().execute();
        }

    }

    /**
     * Rebuilds the event table. Each row combines the event's own fields with a location name and
     * an address built from the nested company object.
     */
    private class getEvents extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Eventos");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_events);

                EventHelper helper = new EventHelper(Sync.this);

                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray events = jsonObj.getJSONArray("events");

                        int tam=events.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < events.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);

                            JSONObject e = events.getJSONObject(i);
                            Evento l = new Evento();
                            l.id = e.getInt("id");
                            l.title= e.getString("title");
                            // image
                            l.image=e.getString("image");

                            l.company_id=e.getInt("company_id");
                            l.uuid=e.getString("uuid");
                            // date_event is kept as the string received; it is not parsed here.
                            l.date_event = e.getString("date_event");
                            //opcoes
                            l.valor_cartao=e.getDouble("valor_cartao");
                            // The terminal and payment option values are copied as integers from
                            // the response. Their meaning is not checked or interpreted in this
                            // step.
                            l.tipo_terminal=e.getInt("tipo_terminal");
                            l.dinheiro = e.getInt("dinheiro");
                            l.credito = e.getInt("credito");
                            l.debito = e.getInt("debito");
                            l.voucher = e.getInt("voucher");
                            l.cashless = e.getInt("cashless");
                            l.cielo = e.getInt("cielo");
                            l.tipo_ticket = e.getInt("tipo_ticket");
                            l.senha = e.getString("senha");

                            // A missing company object, or any of its five keys missing, raises
                            // JSONException and stops the loop at this event.
                            JSONObject c = e.getJSONObject("company");
                            l.local = c.getString("name");
                            // Joins address, neighborhood and city with " - " and appends " | "
                            // and the state. With the values A, B, C and D this gives "A - B - C |
                            // D".
                            l.endereco =c.getString("address")+ " - " +c.getString("neighborhood")+" - " +c.getString("city")+" | "+c.getString("state");


                            helper.insertEvento(l);

                            // Added after the insert, so that onPostExecute can test which event
                            // images are missing. If a later element fails to parse, the events
                            // before it are still listed.
                            listaEventos.add(l);

                        }


                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            for (Evento e : listaEventos){
                //Teste se o arquivo existe
                // getFileStreamPath resolves the bare image name inside the app's files directory,
                // where saveImage writes. Events whose file already exists are kept out of the
                // download list.
                File file = getApplicationContext().getFileStreamPath(e.image);
                if(file.exists() == false) {
                    newListEventos.add(e);
                }else{
                    Log.i("file", ""+e.image+" já existe!");
                }
            }
            // Permissions run after events. The missing-event list is now ready, and it is used
            // once the product images are done.
            new getPermissions().execute();
        }

    }


    /**
     * Rebuilds the product data and collects each parsed product in listaDeProdutos. Its
     * onPostExecute then picks the first image queue to start.
     */
    private class getProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Produtos...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(online) {
                HttpHandler sh = new HttpHandler();

                String jsonStr = sh.makeServiceCall(U.url_products);

                ProductHelper helper = new ProductHelper(Sync.this);

                if (jsonStr != null) helper.del();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONArray produtos = jsonObj.getJSONArray("products");

                        int tam=produtos.length();
                        pDialog.setMax(tam);
                        for (int i = 0; i < produtos.length(); i++) {
                            pDialog.setProgress(i);
                            pDialog.setSecondaryProgress(i);
                            pDialog.incrementSecondaryProgressBy(1);
                            pDialog.incrementProgressBy(1);


                            JSONObject produto = produtos.getJSONObject(i);
                            Product p = new Product();
                            p.id = produto.getInt("id");
                            p.title = produto.getString("title");
                            p.category_id = produto.getInt("category_id");
                            p.store_id = produto.getInt("store_id");
                            p.company_id = produto.getInt("company_id");
                            p.image = produto.getString("image");
                            p.sku = produto.getString("sku");
                            p.uuid = produto.getString("uuid");
                            p.price = produto.getDouble("price");
                            p.ncm = produto.getString("ncm");
                            // imposto id
                            p.imposto_id = produto.getInt("imposto_id");

                            helper.retornaLojasDoProduto(p);

                            // Every product parsed here is queued for the file check, whatever the
                            // helper call above did with it.
                            listaDeProdutos.add(p);



                        }


                    } catch (final JSONException e) {
                        Log.e("Erro", "Json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possível obter os dados: " + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                } else {
                    Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }


            for (Product p : listaDeProdutos){
                //Teste se o arquivo existe
                // Same check as for events. Products, events and stores share one flat directory
                // keyed only by image name, so equal names in different lists refer to one file.
                File file = getApplicationContext().getFileStreamPath(p.image);
                if(file.exists() == false) {
                    newList.add(p);
                }else{
                    Log.i("file", ""+p.image+" já existe!");
                }
            }
            // Offline, listaDeProdutos stayed empty because doInBackground skipped the request, so
            // the flow goes straight to seguir. Online with no missing product images, the event
            // queue starts instead. executeDownloadImagesEvents calls seguir itself if that queue
            // is also empty.
            if(online) {
                if (newList.size() > 0) {
                    executeDownloadImagesProducts(newList);
                } else {
                    executeDownloadImagesEvents(newListEventos);
                }
            }else {
                seguir();
            }
        }

    }

    /**
     * Starts the product image queue with its first entry. The list must not be empty because
     * get(0) is read; getProducts checks the size before it calls this. The list is kept by
     * reference, so later removals also come out of newList.
     */
    private void executeDownloadImagesProducts(List<Product> LIST) {
        this.PRODUCTS_LIST = LIST;
        pDialog.setTitle("imagens de produtos");
        pDialog.setMessage("Baixando... "+ LIST.size() + " imagens restantes...");
        pDialog.setProgress(0);
        pDialog.setCancelable(false);
        pDialog.show();

        // The path is appended to BASE_URL with no separator added. For an image named x.png, the
        // request is BASE_URL + "images/products/thumbnails/x.png" and the file is saved as x.png.
        url = BASE_URL + "images/products/thumbnails/" +PRODUCTS_LIST.get(0).image ;
        imageName = PRODUCTS_LIST.get(0).image;

        new DownloadImageProduct().execute(url);
    }

    /**
     * Writes b as a PNG into the app's private files directory under imageName, replacing any file
     * with that name. The getFileStreamPath checks in getEvents and getProducts look in this same
     * directory. Any exception is logged and swallowed, so the download chain continues.
     */
    public void saveImage(Context context, Bitmap b, String imageName) {
        FileOutputStream foStream;
        try {

            foStream = openFileOutput(imageName, Context.MODE_PRIVATE);
            // For PNG the quality value 90 is ignored because the format is lossless. b is null
            // when the download failed; compress then throws and the catch logs it. By then
            // openFileOutput has already created the file, so it is deleted first, or a later
            // exists() check would treat the image as present.
            if (b == null) deleteFile(imageName);
            b.compress(Bitmap.CompressFormat.PNG, 90, foStream);
            foStream.close();
            Log.e("image", "salvou");
        } catch (Exception e) {
            Log.d("saveImage", "Exception 2, Something went wrong!");
            e.printStackTrace();
        }
    }

    /**
     * Downloads one product image, saves it, then removes the queue head and starts the next
     * download. At most one download is in progress, which keeps imageName matched to its bitmap.
     */
    private class DownloadImageProduct extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        /**
         * Returns null when opening or reading the URL throws, or when BitmapFactory cannot decode
         * the bytes. saveImage receives that null.
         */
        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // imageName still names this image, because the next download is started only below,
            // after this save.
            saveImage(Sync.this,result,imageName);

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Removed only after saving. PRODUCTS_LIST is the same object as newList, so both
            // shrink together.
            PRODUCTS_LIST.remove(0);
            // After the last product image, the event queue starts if any event image is missing;
            // otherwise the flow ends in seguir. Store images are reached only through the event
            // queue.
            if (PRODUCTS_LIST.size()>0){
                downloadNextProductImage(PRODUCTS_LIST);
                Log.e("tamanho", String.valueOf(PRODUCTS_LIST.size()));
            }else if (newListEventos.size()>0){
                executeDownloadImagesEvents(newListEventos);
            }else{

                seguir();
            }
        }
        /**
         * Same setup as executeDownloadImagesProducts, applied to the new head. It is called only
         * when the list still has entries.
         */
        private void downloadNextProductImage(List<Product> LIST) {
            PRODUCTS_LIST = LIST;
            pDialog.setTitle("imagens de produtos");
            pDialog.setMessage("Baixando..." + LIST.size() +" imagens restantes...");
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.show();

            url = BASE_URL + "images/products/thumbnails/" +PRODUCTS_LIST.get(0).image;
            imageName = PRODUCTS_LIST.get(0).image;
            new DownloadImageProduct().execute(url);

        }
    }

    /**
     * Starts the event image queue, or calls seguir when the queue is empty, so callers may pass
     * an empty list.
     */
    private void executeDownloadImagesEvents(List<Evento> events) {
        if (events.size() > 0) {
            this.EVENTS_LIST = events;

            pDialog.setTitle("imagens de eventos");
            pDialog.setMessage("Baixando... "+ events.size() + " imagens restantes...");
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.show();

            // Same URL rule as for products, using the events thumbnail folder. The saved file
            // name is the bare image name.
            url = BASE_URL + "images/events/thumbnails/" + EVENTS_LIST.get(0).image;
            imageName = EVENTS_LIST.get(0).image;

            new DownloadImageEvent().execute(url);
        }else{
            seguir();
        }
    }

    /**
     * Event version of the product download. It uses the same save-then-advance order, and once
     * the last event image is saved it starts the store queue.
     */
    private class DownloadImageEvent extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            saveImage(Sync.this,result,imageName);

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // EVENTS_LIST is newListEventos itself, so this removal also shrinks that list.
            EVENTS_LIST.remove(0);
            if (EVENTS_LIST.size()>0){
                downloadNextEventImage(EVENTS_LIST);
                Log.e("tamanho", String.valueOf(EVENTS_LIST.size()));
            }else{
                // Runs after the last event image. STORE_LIST still holds every store parsed by
                // getStores.
                executeDownloadImagesStores(STORE_LIST);

            }
        }
        /**
         * Same setup as executeDownloadImagesEvents, applied to the new head. It is called only
         * when the list still has entries.
         */
        private void downloadNextEventImage(List<Evento> LIST) {
            EVENTS_LIST = LIST;
            pDialog.setTitle("imagens de eventos");
            pDialog.setMessage("Baixando... "+LIST.size() + " imagens restantes...");
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.show();

            url = BASE_URL + "images/events/thumbnails/" +EVENTS_LIST.get(0).image;
            imageName = EVENTS_LIST.get(0).image;
            new DownloadImageEvent().execute(url);

        }
    }

    /**
     * Starts the store image queue. An empty list goes straight to seguir. setCancelable is not
     * called here, so the false set by earlier steps still applies.
     */
    private void executeDownloadImagesStores(List<Store> LIST) {
        STORE_LIST = LIST;
        if (LIST.size() == 0) {
            seguir();
            return;
        }


        pDialog.setTitle("imagens de lojas");
        pDialog.setMessage("Baixando... " + LIST.size() + " imagens restantes...");
        pDialog.setProgress(0);
        pDialog.show();

        // Same URL rule as for the other queues, using the stores thumbnail folder.
        url = BASE_URL + "images/stores/thumbnails/" + STORE_LIST.get(0).image;
        imageName = STORE_LIST.get(0).image;
        new DownloadImageStore().execute(url);
    }

    /**
     * Store version of the image download. It saves each image, removes the head and starts the
     * next, until the queue empties and the flow ends in seguir.
     */
    private class DownloadImageStore extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            saveImage(Sync.this,result,imageName);

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Removes the saved store. When nothing remains, the branches below end the flow.
            STORE_LIST.remove(0);
            if (STORE_LIST.size()>0){
                downloadNextStoreImage(STORE_LIST);
            }else if(NEW_STORE_LIST.size()>0){
                executeDownloadImagesStores(NEW_STORE_LIST);
            }else{
                seguir();
            }
        }
        /**
         * Same setup as executeDownloadImagesStores for the new head, called only while entries
         * remain.
         */
        private void downloadNextStoreImage(List<Store> LIST) {
            STORE_LIST = LIST;
            pDialog.setTitle("imagens de lojas");
            pDialog.setMessage("Baixando..." +LIST.size() + " imagens restantes...");
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.show();

            url = BASE_URL + "images/stores/thumbnails/" +STORE_LIST.get(0).image;
            imageName = STORE_LIST.get(0).image;
            new DownloadImageStore().execute(url);

        }
    }

    /**
     * Starts getEvents on its own. Its onPostExecute then continues into getPermissions,
     * getProducts and the image queues, exactly as in the full chain.
     */
    public void DownloadEvents(){
        new getEvents().execute();
    }


}
