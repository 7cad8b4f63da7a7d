/*
 * Guards the password-change screen with the current super-user password. The typed text is parsed
 * as an integer and looked up with SuperUserHelper.superUser, and a returned record with id 0
 * counts as no match. A parse failure or no match marks the field with an error and clears it. A
 * match opens AlterarSenhaActivity and finishes this screen.
 */
package quameza.pdvs_.configs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.R;
import quameza.pdvs_.configs.Models.SuperUser;
import quameza.pdvs_.configs.helpers.SuperUserHelper;

public class SuperUserActivity extends AppCompatActivity
{
    Button bt;
    EditText et;
    int senha;
    SuperUserHelper sh;

    @Override  protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_user);
        init();
        initBTS();
    }

    private void init()
    {
        bt=findViewById(R.id.btTestarSenha);
        et=findViewById(R.id.senhaSuperUser);
        sh=new SuperUserHelper(this);

    }

    private void initBTS()
    {
        bt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                testarSenha();
            }
        });
    }

    private void testarSenha()
    {
        try {
            senha=Integer.parseInt(String.valueOf(et.getText()));
        } catch (NumberFormatException e) {
            mostrarErro();
            return;
        }
        // superUser must return an object; an id of 0 is how this code recognises a failed lookup.
        SuperUser superUser=sh.superUser(senha);
        if(superUser.id==0){
            mostrarErro();
        }else{
            seguir();
        }
    }

    private void mostrarErro()
    {
        et.setError("Senha incorreta");
        et.setText("");
    }

    private void seguir()
    {
        Intent it =new Intent(this,AlterarSenhaActivity.class);
        startActivity(it);
        // Finishing here means pressing back from AlterarSenhaActivity does not return to this
        // password prompt.
        finish();
    }
}
