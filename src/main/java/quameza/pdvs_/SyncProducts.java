/*
 * Downloads the product list from the server's app/v0/products endpoint and stores each product
 * through ProductHelper, then opens ProductsActivity. The AsyncTask shows a non-cancelable
 * progress dialog and fetches and parses the JSON in the background. Back on the UI thread, it
 * starts ImageHelper for products whose image file is not yet in the app's files directory.
 * Network or parse failures only show a toast, and the screen still moves on to ProductsActivity
 * with whatever was stored.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.db.DB;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.HttpHandler;

public class SyncProducts extends AppCompatActivity {


    private ProgressDialog pDialog;
    /**
     * Holds the products whose image file is missing locally. It is filled in onPostExecute and
     * handed to ImageHelper.
     */
    List<Product> newList = new ArrayList<>();
    /*COLETANDO DADOS DA API*/
    private String url_products;
    /**
     * Holds the products parsed in this run. It is filled on the background thread and read in
     * onPostExecute, which runs after doInBackground returns.
     */
    ArrayList<Product> listaDeProdutos = new ArrayList<>();
    DB db;

    String BASE_URL;
    BaseUrl BU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sync_products);

        BU = new BaseUrl(this);
        BASE_URL = BU.URL;
        // Built in onCreate before the task starts, because doInBackground reads it.
        url_products = BASE_URL + "app/v0/products";

        new getProducts().execute();
    }

    private class getProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Mostrando progress dialog
            pDialog = new ProgressDialog(SyncProducts.this);
            pDialog.setMessage("Carregando produtos...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // Fazendo uma requisição e pegando a resposta
            String jsonStr = sh.makeServiceCall(url_products);

            // A null response is only reported with a toast, and nothing is stored.
            if (jsonStr != null) {
                try {
                    // Expects an object with a "products" array. Each item must carry id, title,
                    // category_id, company_id, image, sku, uuid and price. A missing or mistyped
                    // field throws JSONException and stops the loop, but products inserted before
                    // that point stay stored.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // Pegando o array produtos do JSON
                    JSONArray products = jsonObject.getJSONArray("products");

                    // insere cada produto no cache para uso sem internet
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject item = products.getJSONObject(i);

                        Product p = new Product();
                        p.id = item.getInt("id");
                        p.title = item.getString("title");
                        p.category_id = item.getInt("category_id");
                        p.company_id = item.getInt("company_id");
                        p.image = item.getString("image");
                        p.sku = item.getString("sku");
                        p.uuid = (item.getString("uuid"));
                        p.price = item.getDouble("price");

                        ProductHelper ph = new ProductHelper(SyncProducts.this);
                        // Each product is inserted before it is added to the list, so only stored
                        // products are considered for image download.
                        ph.insertProduct(p);

                        //salva na lista
                        listaDeProdutos.add(p);
                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    // Toasts have to be shown on the UI thread, so doInBackground posts them
                    // through runOnUiThread.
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
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // descartando o diálogo quando finalizado
            if (pDialog.isShowing())
                pDialog.dismiss();

            new ProductHelper(SyncProducts.this).allProducts();

            for (Product p : listaDeProdutos) { //imagens
                // Check if the file exists already.
                if (getApplicationContext().getFileStreamPath(p.image).exists()) {
                    // if exists, don't bother downloading and continue with next one
                    Log.i("file", p.image + " já existe!");
                } else {
                    newList.add(p);
                }
            }
            // ImageHelper is started only when at least one image is missing.
            if (newList.size() > 0) {
                new ImageHelper(SyncProducts.this).execute(newList);
            }

            // Reached after success and after failure alike. finish() removes this screen from the
            // back stack.
            Intent intent = new Intent(SyncProducts.this, ProductsActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
