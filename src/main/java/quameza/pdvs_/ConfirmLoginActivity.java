/*
 * Shows the logged-in operator and the current event from the Session, and opens a cash register
 * (Caixa) when the operator swipes to confirm. onCreate reads the operator, copies its sector and
 * store from the local helpers into the session, then fills the event header. If the session has
 * no event, the swipe button is disabled. A confirmed swipe waits one second and then calls
 * abrirCaixa. abrirCaixa inserts a Caixa built from the session's boss, operator and event, saves
 * it back into the session, and opens SelectActivity.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.util.BaseUrl;

public class ConfirmLoginActivity extends AppCompatActivity {
    String BASE_URL;
    BaseUrl baseUrl;
    Session session;
    Operador OPERADOR;

    EventHelper eventHelper;
    TextView evento;
    TextView data;
    TextView nameLocal;
    TextView address;
    String UUIDCAIXA = "";
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_confirm_login);

        baseUrl = new BaseUrl(this);
        BASE_URL = baseUrl.URL;

        evento = findViewById(R.id.evento);
        data = findViewById(R.id.dataevento);
        nameLocal = findViewById(R.id.nameLocal);
        address = findViewById(R.id.local);


        session = new Session(this);

        OPERADOR = session.OPERADOR();

        // The sector and store are loaded into the session only when both ids are nonzero. If
        // either is zero, the session keeps whatever sector and store it held before.
        if (OPERADOR.store_id != 0 && OPERADOR.sector_id != 0) {
            Sector setor = new SectorHelper(this).sectorById(OPERADOR.sector_id);
            session.setSector(setor);
            Store store = new StoreHelper(this).storeById(OPERADOR.store_id);
            session.setStore(store);
        }

        TextView nome = findViewById(R.id.nome);
        nome.setText(OPERADOR.name);

        Button btBack = findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showLogin();
            }
        });

        ImageView mDisplayImage = findViewById(R.id.profile_image);
        // The picture URL is BASE_URL plus a fixed thumbnails folder plus the operator's
        // pictureserver name. profile_pic is shown while the image loads and if the load fails,
        // and the image is scaled to 50x50 and center-cropped.
        Glide.with(this).load(BASE_URL + "images/events/thumbnails/" + OPERADOR.pictureserver)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(50, 50)
                .centerCrop()
                .into(mDisplayImage);

        final ProSwipeButton proSwipeBtn = findViewById(R.id.confirmpinsangria);
        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {

                // A Handler created here on the UI thread delays the result icon and the register
                // opening by 1000 ms after the swipe.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proSwipeBtn.showResultIcon(true);
                        abrirCaixa();
                    }
                }, 1000);
            }
        });

        eventHelper = new EventHelper(this);
        Evento e = session.EVENTO();

        // An event id of 0 means the session has no event. In that case the swipe button is
        // disabled and faded to 0.2 alpha, so abrirCaixa cannot be reached from the swipe.
        if (e.id != 0) {
            evento.setText(e.title);
            String dt = e.date_event;
            // date_event is split on "-" and the parts are reversed, so "9-8-7" is shown as
            // "7/8/9". A value with fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] va = dt.split("-");
            dt = va[2] + "/" + va[1] + "/" + va[0];
            data.setText(dt);
            nameLocal.setText(e.local);
            address.setText(e.endereco);
        } else {
            evento.setText("NENHUM EVENTO");
            proSwipeBtn.setEnabled(false);
            proSwipeBtn.setAlpha(0.2f);
        }
    }

    /**
     * finish() removes this screen, so going back from the login screen does not return here.
     */
    private void showLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * Formats the current local time as year/month/day hour:minute:second in 24-hour form.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * The uuid returned by insertCaixa is stored on the Caixa before setCaixa, so the session's
     * register carries its database key. The activity is not finished and stays beneath
     * SelectActivity.
     */
    public void abrirCaixa() {
        Caixa caixa = new Caixa();
        caixa.boss = session.BOSS().id;

        caixa.operator = session.OPERADOR().id;
        caixa.event_id = session.EVENTO().id;
        caixa.status = 1;

        CaixaHelper caixaHelper = new CaixaHelper(this);
        caixa.uuid = caixaHelper.insertCaixa(caixa);
        UUIDCAIXA = caixa.uuid;
        session.setCaixa(caixa);

        Log.e("operador", session.OPERADOR().name);
        Toast.makeText(getApplicationContext(), "Abrindo Caixa " + caixa.uuid, Toast.LENGTH_SHORT).show();
        Toast.makeText(getApplicationContext(), "Bem vindo " + session.OPERADOR().name + "!", Toast.LENGTH_SHORT).show();
        Intent i = new Intent(this, SelectActivity.class);
        startActivity(i);

    }


    /**
     * Leaving the body empty without calling super turns off the back button. The only ways out
     * are btBack and the swipe.
     */
    @Override
    public void onBackPressed() {

    }
}
