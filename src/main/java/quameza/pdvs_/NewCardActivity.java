/*
 * Collects a CPF and a credit amount for a new NFC card and passes them to the inherited
 * showPagamento, which saves them in the "PREFUSUARIO" preferences and opens payment selection. If
 * the activity is created again while the "newcardnfc" flag is set in those preferences, it
 * refills both fields from the saved values and opens the inherited write dialog at once, so the
 * card can be written after payment. Closing the screen or pressing back clears the flag and both
 * saved values through zerarPrefsCard.
 */
package quameza.pdvs_;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import quameza.pdvs_.util.Util;

public class NewCardActivity extends NfcActivityCard {

    EditText etCpf;
    Button btConfirm,fechar;

    Util U;

    TextView valorcartao;
    TextView credito;

    Session session;
    SharedPreferences prefs;

    boolean newcardnfc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new_card);

        init();

        prefs = getSharedPreferences("PREFUSUARIO",MODE_PRIVATE);
        // The flag is true only after showPagamento has stored a pending card. init runs before
        // this so that the restore below has views to write into.
        newcardnfc = prefs.getBoolean("newcardnfc",false);

        if(newcardnfc){
            etCpf.setText(prefs.getString("nfccpf",""));
            credito.setText(prefs.getString("nfccredito",""));
            showWriteFragment();
        }
    }

    private void init(){

        U     = new Util(this);
        session = new Session(this);

        etCpf = findViewById(R.id.etCpf);
        btConfirm = findViewById(R.id.btConfirm);
        fechar = findViewById(R.id.btFechar);

        valorcartao = findViewById(R.id.valor_cartao);
        credito     = findViewById(R.id.etValorCredito);

        // The card fee comes from the current event in the session, and the credit listener uses
        // the same fee as its lower bound.
        valorcartao.setText("R$ "+Util.converterDoubleString(session.EVENTO().valor_cartao));

        // Confirm starts disabled. Only the credit listener enables it, when the CPF is valid and the
        // field parses to a number above zero and not below the card's fee; otherwise it disables
        // it. The CPF listener can only disable it, never enable it.
        btConfirm.setEnabled(false);

        etCpf.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(U.isCPF(etCpf.getText().toString())){
                            etCpf.setTextColor(Color.GREEN);
                    }else{
                            etCpf.setError("CPF inválido!");
                            btConfirm.setEnabled(false);
                    }

                return false;
            }
        });

        credito.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try{
                    btConfirm.setEnabled(false);
                    if(credito.getText().length() > 0){
                        // If the text is not a plain number (for example "1,5"), parseDouble
                        // throws and the catch leaves the button disabled, because it was disabled
                        // before parsing. Example with a fee of 5.0: "4" keeps it disabled, while
                        // "10" with a valid CPF enables it.
                        double valor = Double.parseDouble(String.valueOf(credito.getText()));
                        if(valor > 0 && valor >= session.EVENTO().valor_cartao && U.isCPF(etCpf.getText().toString())){
                            btConfirm.setEnabled(true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                return false;
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CPFCARD and CREDITO are inherited fields. showPagamento derives the credit line
                // from CREDITO rather than from its argument, so CREDITO must be set before the
                // call.
                CPFCARD =  etCpf.getText().toString();
                CREDITO = Double.parseDouble(String.valueOf(credito.getText()));
                showPagamento(CPFCARD,CREDITO);
            }
        });

        fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zerarPrefsCard();
                finish();
            }
        });

    }

    void zerarPrefsCard(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("newcardnfc",false);
        editor.putString("nfccpf","");
        editor.putString("nfccredito","");
        // commit writes synchronously, so the cleared flag is stored before finish runs.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The preferences are still usable after super.onBackPressed, so clearing them here still
        // takes effect.
        zerarPrefsCard();
    }
}
