/*
 * Collects a subject, a WhatsApp number and a message, and stores them as a Contato tagged with
 * the session's event, sector and store and the device serial number. init binds the views and
 * shows the event header, and bts then attaches the phone mask and the send handler. Enviar checks
 * that every field is filled, writes the record with sync 0, constructs SincronizarContatos, and
 * returns to SelectActivity.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.HelpersDB.ContatoHelper;
import quameza.pdvs_.Models.Contato;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.SincronizarContatos;
import quameza.pdvs_.util.Util;

public class ContatoActivity extends AppCompatActivity {

    SharedPreferences prefs;
    Session session;
    String BASE_URL;
    Context ctx;
    EditText edtAssunto, edtWhatsapp, edtMensagem;
    Button btnEnviar;
    ProgressDialog pDialog;
    TextView tvNomeEvento, tvLocalEvento, tvDataEvento, tvVersao;
    Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contato);

        ctx = this;

        BaseUrl baseUrl = new BaseUrl(this);
        BASE_URL = baseUrl.URL;

        pDialog = new ProgressDialog(this, R.style.AlertStyle);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        prefs = getSharedPreferences("PREFUSUARIO", Context.MODE_PRIVATE);
        session = new Session(ctx);
        util = new Util(ctx);
        // init must come before bts, because bts uses edtWhatsapp and btnEnviar, which init
        // assigns. In the reverse order bts would hit null fields.
        init();
        bts();
    }

    void bts() {
        edtWhatsapp.addTextChangedListener(Mask.insert("(##) # ####-####", edtWhatsapp, 11));

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Enviar();
            }
        });
    }

    void Enviar() {
        // Only the length is checked, so a field holding only spaces passes.
        if (edtAssunto.getText().length() != 0 &&
                edtWhatsapp.getText().length() != 0 &&
                edtMensagem.getText().length() != 0) {
            Gravar();
            new SincronizarContatos(ctx, false);
            // voltar runs even when Gravar swallowed an exception, so the screen closes whether or
            // not the insert succeeded.
            voltar();

        } else
            Toast.makeText(ctx, "Necessário preencher todos os dados!", Toast.LENGTH_LONG).show();
    }

    private void Gravar() {

        Contato c = new Contato();

        ContatoHelper contatoHelper = new ContatoHelper(ctx);
        // Any exception while reading the fields or inserting is printed and swallowed. The
        // success toast appears only if insertContato returns, and the finally block clears the
        // fields in both cases.
        try {

            c.assunto = Util.replaceString(edtAssunto.getText().toString());
            c.whatsapp = edtWhatsapp.getText().toString();
            c.mensagem = edtMensagem.getText().toString();
            c.event_id = session.EVENTO().id;
            c.sector_id = session.SECTOR().id;
            c.store_id = session.STORE().id;
            c.serialnumber = Util.getSerialNumber();
            c.sync = 0;

            contatoHelper.insertContato(c);
            Toast.makeText(ctx, "Mensagem enviada com sucesso!", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LimpaCampos();
        }
    }

    private void LimpaCampos() {
        edtAssunto.setText("");
        edtMensagem.setText("");
        edtWhatsapp.setText("");
    }

    public void voltar() {
        Intent i = new Intent(this, SelectActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Uses a fresh Session rather than the field, because init runs before the field is used. The
     * date is reversed the same way, so "9-8-7" becomes "7/8/9".
     */
    private void SetarEvento() {
        Session session = new Session(this);
        tvNomeEvento.setText(session.EVENTO().title);
        tvLocalEvento.setText(session.EVENTO().local);
        String dt = session.EVENTO().date_event;
        String[] v = dt.split("-");
        dt = v[2] + "/" + v[1] + "/" + v[0];
        tvDataEvento.setText(dt);
    }

    void init() {
        tvVersao = findViewById(R.id.tvVersao);
        tvVersao.setText(util.version);
        tvLocalEvento = findViewById(R.id.tvLocalEvento);
        tvDataEvento = findViewById(R.id.tvDataEvento);
        tvNomeEvento = findViewById(R.id.tvNomeEvento);

        edtAssunto = findViewById(R.id.edtAssunto);
        edtWhatsapp = findViewById(R.id.edtWhatsapp);
        edtMensagem = findViewById(R.id.edtMensagem);
        btnEnviar = findViewById(R.id.btnEnviar);

        SetarEvento();
    }

    @Override
    public void onBackPressed() {
        voltar();
    }
}
