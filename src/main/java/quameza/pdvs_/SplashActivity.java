/*
 * Startup screen that decides, after a two-second delay, where the app goes next. When Session
 * holds a store, it opens ProductsActivity and sets the "arrastar" flag; otherwise it opens
 * ConfigTecnicoActivity. testConfig records in isServer whether any configured server is active.
 * testOnLine routes an online device by that flag, and an offline device by whether any products
 * are cached.
 */
package quameza.pdvs_;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.util.Util;

public class SplashActivity extends AppCompatActivity {
    LinearLayout linear;
    Util U;
    Session session;
    private AlertDialog alerta;
    private boolean isServer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Everything runs after a 2000 ms splash delay. init must come first because testSession
        // uses session, and testConfig sets isServer.
        // A splash closed (back pressed) or destroyed before the delay ends opens nothing.
        new Handler().postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            init();
            testConfig();
            testSession();
        }, 2000);
    }

    /**
     * Online, it waits 3000 ms on a background thread, then switches to the UI thread to open
     * MainActivity when testConfig found an active server, or ConfigTecnicoActivity otherwise. It
     * relies on isServer already being set. Offline, at least one cached product leads to
     * SelectEventActivity; with none, a blocking alert appears whose button exits the app.
     */
    void testOnLine() {
        //testadno conexão
        if (U.isOnline()) {
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Chamando a próxima Activity, aqui onde sabemos se está online
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isServer) {

                            mostrarMainActivity();
                        } else {

                            mostrarConfigTecnico();
                        }
                    }
                });
            }).start();
        } else {
            if (new ProductHelper(this).allProducts().size() > 0) {
                mostrarSelectEvent();

            } else {

                //Mostrar uma view para falar q está offline/não acessou a internet
                View viewInflated = getLayoutInflater().inflate(R.layout.alerta, null);
                Button bt = viewInflated.findViewById(R.id.bt);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        System.exit(0);
                        alerta.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Houston, we have a problem");
                builder.setView(viewInflated);
                alerta = builder.create();
                alerta.show();
            }
        }
    }

    void testSession() {
        // Only the store decides the route. The event, operator and sector reads just log their
        // stored values.
        session.EVENTO();
        session.OPERADOR();
        Store s = session.STORE();
        session.SECTOR();

        if (s != null) {
            mostrarProductsActivity();
            // "arrastar" is written to the separate "PREFUSUARIO" file, not to the default
            // preferences Session uses, so Session.limpar and ENCERRAR do not clear it.
            SharedPreferences sharedPref = getSharedPreferences("PREFUSUARIO", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("arrastar", true).apply();
            finish();
        } else {
            mostrarConfigTecnico();


        }

    }

    void init() {
        U = new Util(this);
        linear = findViewById(R.id.linear);
        session = new Session(this);
    }

    /**
     * isServer is reset first, so each call reflects only the current server list. One server with
     * ativo == 1 is enough: flags 0, 1, 0 give true, and an empty list gives false.
     */
    private boolean testConfig() {
        isServer = false;
        List<Server> serverList = new ServerHelper(this).lista();

        for (Server server : serverList) {
            if (server.ativo == 1) {
                isServer = true;
            }
        }
        return isServer;
    }

    private void config() {
        Intent intent = new Intent(this, ConfigActivity.class);
        // ConfigActivity opens only through Util's super-user password check.
        U.showSuperUserPass(this, intent);
    }

    private void mostrarMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void mostrarSelectEvent() {
        Intent intent = new Intent(this, SelectEventActivity.class);
        // SelectEventActivity opens through Util's password dialog, not directly.
        U.showDialogPass(this, intent, false);
    }

    private void mostrarProductsActivity() {
        startActivity(new Intent(this, ProductsActivity.class));
        finish();
    }

    private void mostrarConfigTecnico() {
        startActivity(new Intent(this, ConfigTecnicoActivity.class));
        finish();
    }
}
