/*
 * Manages a local list of server addresses kept by ServerHelper. When the "reload" extra equals
 * "reload", views, buttons and list are bound at once; with any other value, getServer shows a
 * progress dialog and an error toast, then does the same binding in onPostExecute. Saving adds a
 * Server with the typed text and a random id. Editing loads the server whose id is shown in
 * idServer and overwrites its address. Both then call reload, which reads the list again.
 */
package quameza.pdvs_.configs;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Random;

import quameza.pdvs_.R;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.adapters.ServerAdapter;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class ServerActivity extends AppCompatActivity {

    ProgressDialog pDialog;
    Util util;

    /**
     * These fields are static, so they are shared by every instance and hold the views of
     * whichever instance last ran init.
     */
    public static Button btEdit, btSalvar;

    public static EditText editText;

    public static TextView idServer;


    ServerHelper serverHelper;

    ListView list;

    List<Server> lista;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        // getStringExtra returns null when the extra is missing, and calling equals on null
        // throws, so the launching intent must carry "reload".
        if(getIntent().getStringExtra("reload").equals("reload")){
            init();
            initBTS();
            initList();
        }else{
            util = new Util(this);
           new getServer().execute();
        }

    }

    protected void init() {


        btSalvar = findViewById(R.id.btsalvarserver);
        btEdit = findViewById(R.id.btsalvaredit);
        // Edit is hidden again after every init, including each reload.
        btEdit.setVisibility(View.INVISIBLE);
        idServer = findViewById(R.id.idServer);//id para editar

        list = findViewById(R.id.lista);
        serverHelper = new ServerHelper(this);
        lista = serverHelper.lista();
        editText = findViewById(R.id.editText);

    }

    protected void initBTS() {

        btSalvar.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                Server server = new Server();
                server.server = editText.getText().toString();
                // nextInt(999999) gives an id from 0 to 999998.
                server.id = new Random().nextInt(999999);
                serverHelper.save(server);
                reload();
            }
        });


        btEdit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // idServer must hold an integer. Empty or non-numeric text throws
                // NumberFormatException.
                Server s = serverHelper.serverById(Integer.parseInt(idServer.getText()
                        .toString()));

                s.server = editText.getText().toString();

                serverHelper.update(s);
                reload();
            }
        });

    }


    private void initList() {
        ServerAdapter mAdapter = new ServerAdapter(lista, this);
        list.setAdapter(mAdapter);
    }

    /**
     * Runs init again, which re-reads the list from ServerHelper and looks up the views, then
     * attaches the listeners and sets a new adapter.
     */
    public void reload() {
        init();
        initBTS();
        initList();
    }

    class getServer extends AsyncTask<Void, Void, Void> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(ServerActivity.this, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMessage("Carregando Servidores...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();


        }

        @Override protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            ServerHelper sh2 = new ServerHelper(ServerActivity.this);

            Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
            // doInBackground runs on a worker thread, so the Toast is moved to the UI thread.
            ServerActivity.this.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(ServerActivity.this.getApplicationContext(),
                            "Não foi possível obter os dados.\n Tente daqui alguns instantes", Toast.LENGTH_LONG)
                            .show();
                }
            });
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Binding waits until the task ends, so the views are set up only after the dialog has
            // closed.
            init();
            initBTS();
            initList();
        }
    }
}
