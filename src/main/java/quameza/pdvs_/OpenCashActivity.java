/*
 * Opens a cash register for the logged-in operator. It shows the operator's name, photo and
 * current event, and on a confirmed swipe checks the boss PIN and validates the typed amount. It
 * then creates a Caixa with status 1, stores it in the session, records the opening amount as a
 * Sale of type 1 and moves on to sector selection. Operator and event come from Session, the event
 * details and boss from EventHelper and OperatorsHelper, and the writes go through CaixaHelper and
 * SalesHelper. If no event is found for the operator, the swipe button is disabled and dimmed.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import in.shadowfax.proswipebutton.ProSwipeButton;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.Util;

public class OpenCashActivity  extends AppCompatActivity {

    /**
     * GlobalConfigs is built during field initialization, before onCreate runs.
     */
    GlobalConfigs GC = new GlobalConfigs(this);
    EditText valor;
    Operador OPERADOR;
    Session session;
    TextView evento;
    TextView data;
    EventHelper EH;
    String BASE_URL;
    BaseUrl BU;
    Util U;

    ProSwipeButton proSwipeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_open_cash);

        U = new Util(this);

        BU = new BaseUrl(this);
        BASE_URL = BU.URL;

        evento = findViewById(R.id.evento);
        data = findViewById(R.id.dataevento);
        session = new Session(this);
        OPERADOR = session.OPERADOR();
        valor = findViewById(R.id.etOpenValue);

        TextView nome = findViewById(R.id.nome);
        nome.setText(OPERADOR.name);

        Button btBack = findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });

        ImageView imagem = findViewById(R.id.profile_image);

        // The photo URL is the base URL, the thumbnails path and the operator's pictureserver;
        // profile_pic is shown while loading and on error.
        Glide.with(this).load(BASE_URL + "images/events/thumbnails/" + OPERADOR.pictureserver)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(100, 100)
                .centerCrop()
                .into(imagem);

        proSwipeBtn = findViewById(R.id.confirmpinsangria);

        EH       = new EventHelper(this);
        // The event is looked up by operator id and the session's event id; an id of 0 means none
        // was found.
        Evento EVENTO = EH.evento(OPERADOR.id,session.EVENTO().id);
        if(EVENTO.id != 0) {
            evento.setText(EVENTO.title);
            data.setText(EVENTO.date_event);

        }
        else{
            evento.setText("NENHUM EVENTO");
            proSwipeBtn.setEnabled(false);
            proSwipeBtn.setAlpha(0.2f);
        }

        proSwipeBtn.setOnSwipeListener( new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {

                final EditText pin = findViewById(R.id.etBossPass);

                // The check runs 500 ms after the swipe, posted on a Handler for the current
                // (main) thread, so the view updates below happen on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        OperatorsHelper OH    = new OperatorsHelper(OpenCashActivity.this);

                        Operador chefe        = OH.operatorBoss(pin.getText().toString());

                        // A null id from operatorBoss means the PIN matched no boss.
                        if(chefe.id != null){
                            // An empty amount (or a lone decimal separator) shows an error and a
                            // failed swipe, and no register is created.
                            if(TextUtils.isEmpty(valor.getText()) || String.valueOf(valor.getText()).matches("[.,]"))
                            {
                                valor.setError( "Valor é requerido." );
                                proSwipeBtn.showResultIcon(false);
                            }

                            else {
                                // The boss is stored in the session only once the amount is valid;
                                // NfcActivity later writes this boss's PIN to tags.
                                session.setBoss(chefe);
                                Caixa NEWCAIXA = new Caixa();
                                NEWCAIXA.boss = chefe.id;
                                NEWCAIXA.operator = session.OPERADOR().id;
                                NEWCAIXA.event_id = session.EVENTO().id;
                                NEWCAIXA.status = 1;
                                CaixaHelper CH = new CaixaHelper(OpenCashActivity.this);

                                // The uuid returned by insertCaixa links the session caixa and the
                                // opening sale.
                                String caixa_uuid = CH.insertCaixa(NEWCAIXA);
                                // insertSale takes the caixa from the session, as the other till openings set it.
                                NEWCAIXA.uuid = caixa_uuid;
                                session.setCaixa(NEWCAIXA);

                                Sale valorAbertura = new Sale();
                                valorAbertura.caixa_uuid = caixa_uuid;
                                valorAbertura.event_id = EVENTO.id;
                                valorAbertura.product = new Product();
                                valorAbertura.product.id = 0;
                                // The typed text is parsed with Double.parseDouble, a decimal comma
                                // read as the dot, and the amount is kept to two decimals.
                                valorAbertura.price = U.converterDoubleDoisDecimais(Double.parseDouble(String.valueOf(valor.getText()).replace(",", ".")));
                                valorAbertura.type = 1;

                                SalesHelper SH = new SalesHelper(OpenCashActivity.this);
                                SH.insertSale(valorAbertura);

                                proSwipeBtn.showResultIcon(true);

                                // showSectors does not finish this activity, so it stays on the
                                // stack with back disabled.
                                showSectors();
                            }

                        }
                        // invalid boss pin: show cross icon
                        else {
                            proSwipeBtn.showResultIcon(false);
                        }
                    }
                }, 500);


            }
        });

    }

    private void showLogin()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish makes login replace this screen instead of stacking on it.
        finish();

    }

    public void showStores()
    {
        // Opens store selection without finishing this screen.
        Intent intent = new Intent(this, SelectStoreActivity.class);
        startActivity(intent);

    }

    public void showSectors()
    {
        Intent intent = new Intent(this, SelectSectorActivity.class);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
