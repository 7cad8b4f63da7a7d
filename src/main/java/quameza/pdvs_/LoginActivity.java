/*
 * Login screen that takes an 11-character CPF, looks up the operator locally, stores it in
 * GlobalConfigs and the session, and moves on to confirmation. onCreate first starts an update
 * check against the update JSON under BASE_URL, then reads the session. A stored fraud operator
 * diverts to a password dialog, and an open cash register jumps to SelectActivity. A separate link
 * opens the print screen when there are no unsynced sales. When unsynced sales exist and the
 * device is online, it starts a sync instead.
 */
package quameza.pdvs_;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.List;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.SincronizarVendas;
import quameza.pdvs_.util.Util;

public class LoginActivity extends AppCompatActivity {

    List<Operador> lista;
    Operador operator;
    String BASE_URL;
    BaseUrl BU;

    /**
     * Built when the activity object is constructed, before onCreate has run.
     */
    GlobalConfigs GC = new GlobalConfigs(this);
    Session session;


    /**
     * Re-evaluates the swipe button after every edit of the CPF field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // check Fields For Empty Values
            checkFieldsForEmptyValues();
        }
    };

    /**
     * Enables the swipe button only at exactly 11 characters. For example, 11 characters give
     * enabled at alpha 1.0, while 10 or 12 give disabled at alpha 0.2. Length alone is checked, so
     * any 11 characters pass.
     */
    void checkFieldsForEmptyValues() {

        ProSwipeButton proSwipeBtn = findViewById(R.id.awesome_btn);
        EditText cpf = findViewById(R.id.et1);
        String s1 = cpf.getText().toString();


        if (s1.length() == 11)
        {
            proSwipeBtn.setEnabled(true);
            proSwipeBtn.setAlpha(1.0f);
        } else {
            proSwipeBtn.setEnabled(false);
            proSwipeBtn.setAlpha(.2f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);
        BU = new BaseUrl(LoginActivity.this);
        BASE_URL = BU.URL;
        session = new Session(LoginActivity.this);

        Util util = new Util(this);
        TextView btVerificaPOS = findViewById(R.id.btVerificaPOS);
        btVerificaPOS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no unsynced sales this goes straight to printing. Otherwise it tries to
                // sync, and only when util reports a connection.
                if(!existeVendasNaoSincronizadas()){
                    print();
                }
                else{
                    if(util.isOnline()){
                        Context ctx = LoginActivity.this;
                        // The object is not kept after construction, and the toast is shown right
                        // away.
                        new SincronizarVendas(ctx, false);

                        Toast.makeText(ctx,"Aguarde! Sincronizando...",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(LoginActivity.this,"Sem conexão com a Internet...",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        AppUpdater appUpdater = new AppUpdater(this);
        String url = BASE_URL  +"app/update.json";
        // The update check reads the JSON at BASE_URL plus "app/update.json". With
        // Duration.INDEFINITE, its prompt stays until the user acts on it.
        appUpdater.setUpdateFrom(UpdateFrom.JSON) //Tipo de Update
                .setUpdateJSON(url) // json onde armazena a versão
                .setDuration( Duration.INDEFINITE) //Duration longo limite de tempo pra atualizar
                .setButtonUpdate("ATUALIZAR")
                .start();

        //se houve um golpe
        Operador operador = session.GOLPE();
        // A non-null GOLPE result shows the fraud warning and a password dialog that leads to
        // SplashActivity. In this branch the CPF field and the swipe button get no listeners.
        if (operador != null) {
            Toast.makeText(LoginActivity.this, "Foi detectada uma tentativa de fraude por: \n"+  operador .name+"\nNecessário desbloqueio por Chefe de caixa!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, SplashActivity.class);
            util.showDialogPass(this, intent, true);
        } else {

            //verifica se ja tem um caixa aberto
            Caixa caixa = session.CAIXA();
            // An open cash register in the session makes showSelect start SelectActivity and
            // finish this screen.
            if (caixa != null) {
                CaixaHelper caixaHelper = new CaixaHelper(this);
                //valor do caixa no BD
                caixaHelper.getCaixa( session.OPERADOR().id);
                showSelect();

            }

            EditText cpf = findViewById(R.id.et1);
            cpf.addTextChangedListener(mTextWatcher);
            cpf.requestFocus();


            final TextView tv = findViewById(R.id.tvStatus);

            tv.setText("");

            // Called once here, so an empty field starts with the swipe button disabled.
            checkFieldsForEmptyValues();
            final ProSwipeButton proSwipeBtn = findViewById(R.id.awesome_btn);

            proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {

                @Override
                public void onSwipeConfirm() {

                    tv.setText("TENTANDO LOGAR");

                    // The lookup runs 500 ms later, on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OperatorsHelper dh = new OperatorsHelper(LoginActivity.this);
                            lista = dh.operatorCPF(cpf.getText().toString()); //pesquisa operador cpf
                            // No operator with this CPF shows the failure icon and leaves the user
                            // on this screen.
                            if (lista.size() > 0) {
                                //se achou carrega global
                                operator = lista.get(0);
                                // The first match is stored in GlobalConfigs here and in the
                                // session inside showLoginConfirm.
                                GC.setOPERATOR(lista.get(0));
                                showLoginConfirm();
                                proSwipeBtn.showResultIcon(true);
                            } else {
                                proSwipeBtn.showResultIcon(false);


                            }
                            // The status text is cleared whether or not the login succeeded.
                            tv.setText("");

                        }
                    }, 500);
                }
            });

        }

    }

    private void print(){
        Util util = new Util(this);
        // When util.isCielo is true, this method does nothing.
        if(!util.isCielo)
        {
            Intent intent = new Intent(this, PrintActivityVendasNaoSincronizadas.class);
            startActivity(intent);
            finish();

            Log.d("Aqui é o else","teste");
        }
    }

    private boolean existeVendasNaoSincronizadas(){
        // Any count above zero means there are unsynced sales.
        int tamanho = new SalesHelper(this).salesNotSync().size();
        if( tamanho > 0){
          return true;
        }else{
            return false;
        }
    }

    //exibe tela select
    private void showLoginConfirm() {
        // A new Session stores the operator, and the same operator also travels to
        // ConfirmLoginActivity as the "op" extra.
        session = new Session(this);
        session.setOperator(operator);
        Intent intent = new Intent(this, ConfirmLoginActivity.class);
        intent.putExtra("op", operator);
        startActivity(intent);
        finish();
    }


    //exibe a mensagem informando que o caixa anterior não foi fechado
    public void showSelect() {
        Intent intent = new Intent(this, SelectActivity.class);
        startActivity(intent);
        finish();
        // The toast uses the application context, so it still shows after this activity finishes.
        Toast.makeText(getApplicationContext(), "O Caixa anterior não foi fechado.", Toast.LENGTH_LONG).show();
    }
}
