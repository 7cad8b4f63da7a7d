/*
 * Lets the user set a new numeric password for the super user. The save button starts disabled and
 * dimmed, and a text watcher on the new-password field enables it once that field holds 4 or more
 * characters. On click, both fields are parsed as integers. A parse failure or a difference
 * between the two numbers shows an error toast; otherwise the number is written through
 * SuperUserHelper.update and the app returns to SplashActivity.
 */
package quameza.pdvs_.configs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.R;
import quameza.pdvs_.SplashActivity;
import quameza.pdvs_.configs.Models.SuperUser;
import quameza.pdvs_.configs.helpers.SuperUserHelper;

public class AlterarSenhaActivity extends AppCompatActivity
{
    EditText senha, confirmSenha;
    Button bt;
    Integer SENHA,CONFIRMSENHA;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);
        init();
        initBT();

    }

    private void init() {
        senha=findViewById(R.id.senhaNova);
        confirmSenha=findViewById(R.id.confirmarSenha);
        bt=findViewById(R.id.btSalvarSenha);
        // The button stays disabled until the watcher sees at least 4 characters.
        bt.setEnabled(false);
        bt.setAlpha(0.2f);
        tamanho();



    }
    private void tamanho(){


        senha.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Only the first field is watched, so the confirm field's length never toggles the
            // button. For example, typing "123" keeps the button disabled, and "1234" enables it.
            public void afterTextChanged(Editable s) {

                if(senha.getText().length()<(4)){
                    senha.setError("A senha precisa ter no mínimo 4 dígitos");
                    bt.setEnabled(false);
                    bt.setAlpha(0.2f);
                }else{
                    bt.setEnabled(true);
                    bt.setAlpha(1);
                }
            }
        });

    }

    private void initBT() {

        Log.e("alterar","ok");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                testar();
            }
        });

    }

    private void testar()
    {
        Log.e("testar","ok");
        try {
            // Because the text is parsed as an Integer, leading zeros drop out: "0123" and "123"
            // give the same value and count as a match. A value above 2147483647 throws, and that
            // is reported through erro.
            SENHA = Integer.parseInt(String.valueOf(senha.getText()));
            CONFIRMSENHA = Integer.parseInt(String.valueOf(confirmSenha.getText()));
        } catch (NumberFormatException e) {
            erro();
            return;
        }

        Log.e("senha","***");
        Log.e("confirmasenha","***");

        // equals on Integer objects compares their values, not their references.
        if(SENHA.equals(CONFIRMSENHA)){

            ok();

        }else{

            erro();

        }

    }

    private void ok()
    {
        Log.e("ok","***");
        Toast.makeText(this,"Senha alterada com sucesso!",Toast.LENGTH_SHORT).show();

        // Only senha is set on the SuperUser passed to update.
        SuperUserHelper user=new SuperUserHelper(this);
        SuperUser superUser = new SuperUser();
        superUser.senha=SENHA;
        user.update(superUser);

        Intent it = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the back stack, CLEAR_TOP finishes every activity above
        // it.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);

    }
    private void erro()
    {
        Log.e("erro","***");
        // erro also handles parse failures, so non-numeric input shows this same mismatch message.
        Toast.makeText(this,"As senhas não coincidem!",Toast.LENGTH_SHORT).show();
    }
}
