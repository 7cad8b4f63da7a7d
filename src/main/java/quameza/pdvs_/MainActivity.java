/*
 * Startup screen that constructs a SincronizarVendas with isLogin set to false and writes the
 * "arrastar" flag as true to the private "PREFUSUARIO" preferences.
 */
package quameza.pdvs_;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.util.SincronizarVendas;

public class MainActivity extends AppCompatActivity {

        SharedPreferences prefs;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); //enable full screen
            setContentView(R.layout.activity_main);

            Context ctx = MainActivity.this;
            boolean isLogin = false;
            // The instance is not kept; this activity holds no reference to it.
            new SincronizarVendas(ctx, isLogin);

            prefs = getSharedPreferences("PREFUSUARIO", MODE_PRIVATE);

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putBoolean("arrastar",true).apply();

        }

    /**
     * Each of these three methods opens its screen and finishes this activity, so Back does not
     * return here.
     */
    private void mostrarSync(){

        Intent intent = new Intent(this, Sync.class);

        startActivity(intent);
        finish();
    }

    private void mostrarLoginActivity(){

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void mostrarOfflineActivity(){
        Intent intent = new Intent(this, OfflineActivity.class);
        startActivity(intent);
        finish();

    }

}
