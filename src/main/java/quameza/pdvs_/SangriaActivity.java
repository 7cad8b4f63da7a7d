/*
 * Guards access to the sangria flow with a boss PIN. Confirming the swipe button waits 500 ms and
 * then looks up a boss operator by the typed PIN. A match with a non-empty field stores that
 * operator as boss in the session and opens `ValorSangriaActivity`. Any other case shows the
 * failure icon and stays on this screen.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.shadowfax.proswipebutton.ProSwipeButton;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.util.Util;

public class SangriaActivity extends AppCompatActivity {

    OperatorsHelper OH;
    Util U;

    Session session;

    String PIN;
    TextView etPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sangria);


        OH = new OperatorsHelper(this);
        U = new Util(this);
        etPin = findViewById(R.id.etBossPassSangria);
        session = new Session(this);

        final ProSwipeButton proSwipeBtn = findViewById(R.id.confirmpinsangria);

        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {

            @Override
            public void onSwipeConfirm() {

                // The no-argument `Handler` posts to the looper of the calling thread, here the UI
                // thread, so the check runs there about 500 ms after the swipe.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The field is left empty (PIN is read from it just below), so an empty
                        // PIN that matches an operator is refused by the isEmpty check below.
                        if (TextUtils.isEmpty(etPin.getText())) {
                            PIN = "0000";
                        }

                        PIN = etPin.getText().toString();
                        // A returned `Operador` whose `id` is null is treated as no matching boss.
                        Operador operador = OH.operatorBoss(PIN);

                        if(operador.id != null){
                            if(!TextUtils.isEmpty(etPin.getText())){
                                // The boss is stored in the session before `ValorSangriaActivity`
                                // starts. `finish` then drops this screen, so back does not return
                                // to PIN entry.
                                session.setBoss(operador);
                                proSwipeBtn.showResultIcon(true);
                                Intent intent = new Intent(SangriaActivity.this, ValorSangriaActivity.class);
                                startActivity(intent);
                                finish();

                            }else{
                                etPin.setError("Valor é requerido.");
                                proSwipeBtn.showResultIcon(false);
                            }

                        }else{
                            proSwipeBtn.showResultIcon(false);

                        }

                    }
                }, 500);
            }


        });
    }
}
