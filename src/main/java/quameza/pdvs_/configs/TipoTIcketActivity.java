/*
 * Screen for choosing one of four ticket modes with switches, then returning to ConfigActivity.
 * Turning a switch on writes its code (1 to 4) into tipo_ticket of the Evento taken from Session,
 * saves it back with setEvent, and turns the other three off, so the switches act as a group where
 * only one can be on. Only the fourth switch enables the initial-value field. The Salvar button
 * checks that field before leaving. init must run before bts, because the listeners read the views
 * and evento that init assigns.
 */
package quameza.pdvs_.configs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.ConfigActivity;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class TipoTIcketActivity extends AppCompatActivity {

    Switch swTicket,swNota,swAmbos,swFichaDupla;
    Button btSalvar;
    EditText etValorInicial;

    Evento evento;
    Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_ticket);

        init();
        bts();

    }

    void init(){
        session = new Session(this);
        // Every listener changes and saves this one Evento instance, so the last switch turned on
        // decides tipo_ticket.
        evento = session.EVENTO();
        swTicket = findViewById(R.id.swTicket);
        swNota = findViewById(R.id.swNota);
        swAmbos = findViewById(R.id.swAmbos);
        swFichaDupla = findViewById(R.id.swFichaDupla);
        btSalvar = findViewById(R.id.btSalvar);
        etValorInicial = findViewById(R.id.etValorInicial);
        // Starts disabled; only turning swFichaDupla on enables it, and turning any other switch
        // on disables it again.
        etValorInicial.setEnabled(false);
    }

    void bts(){

        swTicket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the switch-on case acts. When another listener turns a switch off in code,
                // this listener runs with isChecked false and does nothing. Example: with swTicket
                // on, turning swNota on stores 2, then swNota's listener turns swTicket off, and
                // swTicket's listener returns without writing.
                if(isChecked){
                    etValorInicial.setEnabled(false);

                    // The mode is stored before the other switches are turned off, and those
                    // switch-off callbacks write nothing, so the stored value stays 1.
                    evento.tipo_ticket = 1;
                    session.setEvent(evento);

                    if(swNota.isChecked()){
                        swNota.setChecked(false);
                    }

                    if(swAmbos.isChecked()){
                        swAmbos.setChecked(false);
                    }

                    if(swFichaDupla.isChecked()){
                        swFichaDupla.setChecked(false);
                    }

                }
            }
        });

        swNota.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    etValorInicial.setEnabled(false);

                    evento.tipo_ticket = 2;
                    session.setEvent(evento);

                    if(swTicket.isChecked()){
                        swTicket.setChecked(false);
                    }

                    if(swAmbos.isChecked()){
                        swAmbos.setChecked(false);
                    }

                    if(swFichaDupla.isChecked()){
                        swFichaDupla.setChecked(false);
                    }
                }
            }
        });

        swAmbos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    etValorInicial.setEnabled(false);
                    evento.tipo_ticket = 3;
                    session.setEvent(evento);

                    if(swNota.isChecked()){
                        swNota.setChecked(false);
                    }

                    if(swTicket.isChecked()){
                        swTicket.setChecked(false);
                    }

                    if(swFichaDupla.isChecked()){
                        swFichaDupla.setChecked(false);
                    }

                }

            }
        });

        swFichaDupla.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    // This is the only mode that takes a starting value, so the field becomes
                    // editable.
                    etValorInicial.setEnabled(true);
                    evento.tipo_ticket = 4;
                    session.setEvent(evento);

                    if(swNota.isChecked()){
                        swNota.setChecked(false);
                    }

                    if(swTicket.isChecked()){
                        swTicket.setChecked(false);
                    }

                    if(swAmbos.isChecked()){
                        swAmbos.setChecked(false);
                    }

                }


            }
        });


        btSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voltar();
            }
        });
    }

    void voltar(){
        // The starting value is required and saved only when swFichaDupla is on; any other mode
        // leaves at once.
        if(swFichaDupla.isChecked()){
            // An empty field shows the error and keeps the user on this screen.
            if(etValorInicial.length() < 1)
                etValorInicial.setError("Obrigatório");
            else {
                // Integer.parseInt throws NumberFormatException for text that is not a whole
                // decimal number, such as "12.5". The value is stored before the screen is
                // replaced.
                session.setValorInicialFichaDupla(Integer.parseInt(etValorInicial.getText().toString()));
                startActivity(new Intent(this, ConfigActivity.class));
                finish();
            }
        }else {
            startActivity(new Intent(this,ConfigActivity.class));
            finish();
        }
    }

    /**
     * The empty body means the back key does nothing, so btSalvar is the only way to leave this
     * screen.
     */
    @Override
    public void onBackPressed() {

    }
}
