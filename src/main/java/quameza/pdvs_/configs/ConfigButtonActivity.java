/*
 * Edits one boolean setting, "arrastar", stored in the PREFUSUARIO shared preferences. bts reads
 * the stored value to set the switch and makes the save button close the screen. The listener
 * attached in onResume writes each switch change to preferences immediately, so the button itself
 * only finishes the activity. Back presses are ignored.
 */
package quameza.pdvs_.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.R;

public class ConfigButtonActivity extends AppCompatActivity {

    Switch swArrastar;
    SharedPreferences prefs;

    Button btSalvar;

    boolean arrastar = false;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_button);
        prefs = getSharedPreferences("PREFUSUARIO", Context.MODE_PRIVATE);

        init();
        // bts sets the switch before onResume attaches the listener, so loading the stored value
        // writes nothing.
        bts();
    }

    @Override public void onBackPressed() {
    }

    void init()
    {
        swArrastar = findViewById(R.id.swArrastar);
        btSalvar = findViewById(R.id.btSalvar);
    }

    @Override
    public void onResume()
    {


        super.onResume();

        // Calling setChecked with the state the switch already has does not fire the listener
        // again. apply saves the value asynchronously.
        swArrastar.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(swArrastar.isChecked()){
                swArrastar.setChecked(true);
                prefs.edit().putBoolean("arrastar", true).apply();
            }else{
                swArrastar.setChecked(false);
                prefs.edit().putBoolean("arrastar", false).apply();
            }
        });
    }

    void bts(){
        arrastar = prefs.getBoolean("arrastar", false);

        if (arrastar){
            swArrastar.setChecked(true);
        }else{
            swArrastar.setChecked(false);}

        btSalvar.setOnClickListener(view -> {
            finish();
        });

    }

}
