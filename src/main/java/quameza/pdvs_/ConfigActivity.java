/*
 * Shows the configuration menu, whose panels open the server list, the super-user screen, previous
 * cash registers and event selection, or go back to the splash screen. The current event from the
 * session decides which panels are usable: with no events stored, both event selection and moving
 * on are disabled, and with events but none chosen, only moving on is disabled. Moving on to login
 * goes through Util's showDialogPass instead of starting the activity directly. An inner AsyncTask
 * can download the server list, saving each entry through ServerHelper while a horizontal progress
 * dialog counts them.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.configs.CaixasAnterioresActivity;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.ServerActivity;
import quameza.pdvs_.configs.SuperUserActivity;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class ConfigActivity extends AppCompatActivity {
    LinearLayout servidores, superuser, voltar, caixas, eventos, seguir;
    ProgressDialog pDialog;
    TextView nomeEvento;
    Session session;
    Evento evento;
    EventHelper eventHelper;
    Util util;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android refuses window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // The views are looked up first, because initBts and initvars both use them and would fail
        // on null views otherwise.
        initviews();
        initBts();
        initvars();
    }

    protected void initvars(){
        session = new Session(ConfigActivity.this);
        evento = session.EVENTO();
        eventHelper = new EventHelper(this);
        util = new Util(this);
        boolean temEventos;
        // Any stored event enables the event panel; the chosen event from the session then decides
        // whether moving on is allowed.
        temEventos = eventHelper.allEvents().size() > 0;
        if (temEventos) {
            if (evento != null) {
                nomeEvento.setText(evento.title);
            } else {
                nomeEvento.setText("SEM EVENTO DEFINIDO");
                // Events exist but none is chosen, so only moving on is disabled and dimmed to 0.2
                // alpha.
                seguir.setEnabled(false);
                seguir.setAlpha(0.2f);
            }
        } else {
            // With an empty event table, both event selection and moving on are disabled and
            // dimmed.
            this.eventos.setEnabled(false);
            this.eventos.setAlpha(0.2f);
            seguir.setEnabled(false);
            seguir.setAlpha(0.2f);
            nomeEvento.setText("Nenhum evento na base de dados\n Adicione um servidor e clique em voltar para sincronizar os dados");
        }
    }

    protected void initviews(){
        servidores = findViewById(R.id.servidores);
        superuser = findViewById(R.id.superuser);
        voltar = findViewById(R.id.voltar);
        caixas = findViewById(R.id.caixas);
        eventos = findViewById(R.id.eventos);
        seguir = findViewById(R.id.seguir);
        nomeEvento = findViewById(R.id.nomeEvento);
    }

    protected void initBts(){
        servidores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServers();
            }
        });
        superuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuperUser();
            }
        });
        voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltar();
            }
        });
        caixas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaixas();
            }
        });
        eventos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventos();
            }
        });
        seguir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeguir();
            }
        });
    }

    protected void showSeguir(){
        Intent i = new Intent(ConfigActivity.this, LoginActivity.class);
        // The login intent is not started here; it is passed to showDialogPass with the flag true.
        util.showDialogPass(ConfigActivity.this, i, true);
    }

    protected void showEventos(){
        startActivity(new Intent(ConfigActivity.this, SelectEventActivity.class));
        // Event selection and voltar finish this screen, while the server, super-user and
        // cash-register screens keep it on the back stack.
        finish();
    }

    protected void showCaixas(){
        startActivity(new Intent(ConfigActivity.this, CaixasAnterioresActivity.class));
    }

    protected void showServers(){
        Intent i = new Intent(ConfigActivity.this, ServerActivity.class);
        // ServerActivity gets the extra "reload" with the value "_".
        i.putExtra("reload", "_");
        startActivity(i);
    }

    protected void showSuperUser(){
        startActivity(new Intent(ConfigActivity.this, SuperUserActivity.class));
    }

    protected void voltar(){
        startActivity(new Intent(ConfigActivity.this, SplashActivity.class));
        finish();
    }

    /**
     * Downloads the server list and saves each entry, with a horizontal progress dialog counting
     * the saved servers.
     */
    private class getServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ConfigActivity.this, R.style.AlertStyle);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMessage("Carregando Servidores...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall("https://servidores.example/app/v0/servidores?"+util.TOKEN);
            ServerHelper serverHelper = new ServerHelper(ConfigActivity.this);
            // A null response skips parsing and only shows a toast.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray servidores = jsonObj.getJSONArray("servidores");
                    // The maximum equals the number of servers, so the bar reaches full when the
                    // last one is saved.
                    pDialog.setMax(servidores.length());
                    // looping through all servers
                    for (int i = 0; i < servidores.length(); i++) {
                        // Progress is set to i and then raised by 1, so after the third of three
                        // servers the bar reads 3 of 3.
                        pDialog.setProgress(i);
                        pDialog.setSecondaryProgress(i);
                        pDialog.incrementSecondaryProgressBy(1);
                        pDialog.incrementProgressBy(1);

                        JSONObject c = servidores.getJSONObject(i);
                        Server server = new Server();
                        server.server = c.getString("servidor");
                        server.ativo = c.getInt("ativo");
                        server.id = c.getInt("id");

                        // Entries are saved one by one, so a JSON error partway through keeps
                        // those saved before it.
                        serverHelper.save(server);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    // doInBackground runs off the UI thread, so the toast is posted through
                    // runOnUiThread.
                    ConfigActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Não foi possível obter os dados: " + e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                ConfigActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Não foi possível obter os dados.\n Tente daqui alguns instantes",Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if it is still showing.
            if (pDialog.isShowing())
                pDialog.dismiss();
        }

    }
}
