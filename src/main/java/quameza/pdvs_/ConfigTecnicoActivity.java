/*
 * Sets the device up for sales. The user picks a server, downloads its events and chooses one;
 * baixarDados then pulls that event's data and images before a cash session is opened. Events come
 * from getEvents. baixarDados starts a chain of AsyncTasks in which each onPostExecute launches
 * the next: operators, taxes, NFe settings, event-store, product-store and sector-store links,
 * sectors, categories, stores, permissions and products. Thumbnails then download one at a time,
 * first for products, then for queued events, then for stores. Session, the database helpers and
 * static fields carry state between steps and into static methods such as zerar.
 */
package quameza.pdvs_;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.CategorytHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.EventStoresHelper;
import quameza.pdvs_.HelpersDB.ImpostoHelper;
import quameza.pdvs_.HelpersDB.NFeHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.PermissionsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.ProductStoreHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.SectorStoreHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Category;
import quameza.pdvs_.Models.EventStore;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Imposto;
import quameza.pdvs_.Models.NFeConfig;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Permission;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.ProductStore;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.SectroStore;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.configs.CaixasAnterioresActivity;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.SincronizarLogs;
import quameza.pdvs_.util.Util;

/**
 * Several views and helpers are static so that the static methods zerar, lineYellow, lineGreen and
 * lineRed can reach them without an instance. Each onCreate overwrites them, so they always refer
 * to the most recently created screen.
 */
public class ConfigTecnicoActivity extends AppCompatActivity {

    EditText edtCPFOperador;
    Spinner spinnerEvento;
    ProSwipeButton btConfigurarVendas;
    Button btAddOperador, btCaixasAnteriores, btRedefinir, btVerificar, btEnviarLogs;
    ImageView btSetLinkPainel, btSetEvento;
    CircleImageView profile_image3;
    SharedPreferences prefs;
    /**
     * Horizontal progress dialog used only by getEvents. The download chain started by baixarDados
     * reports through layout_progress, progressBarStatus and tvStatusProgress instead.
     */
    private static ProgressDialog pDialog;
    TextView tvNomeOperador, tvVersao, tvSerial;
    /**
     * cpf and localImage come from intent extras and are null when the extras are absent. A null
     * cpf makes SetarOperador fall back to the session operator, and a null localImage makes
     * ValidaOperador load the server picture.
     */
    String cpf, localImage;
    LinearLayout layout_dados_evento, linear_bottom, layout_topo;
    LinearLayout layout_progress;
    ProgressBar progressBarStatus;
    TextView tvStatusProgress;
    /**
     * Colored strip recolored by the static lineYellow, lineGreen and lineRed methods.
     */
    public static LinearLayout lineconfig;
    Operador operator;
    /**
     * The activity itself, kept statically so the static methods can start activities and then
     * cast it to Activity to finish it.
     */
    private static Context ctx;
    static ServerHelper serverHelper;
    private static Util util;
    /**
     * Filled by getStores with every parsed store. It later drives the store image downloads,
     * which consume it from the head with remove(0).
     */
    private List<Store> STORE_LIST = new ArrayList<>();
    List<Evento> events;
    /**
     * Filled by getProducts. During the product image download PRODUCTS_LIST points at this same
     * list, so removing from one also shrinks the other.
     */
    ArrayList<Product> listaDeProdutos = new ArrayList<>();
    /**
     * listaEventos is filled by getEvents2. newListEventos keeps only the events whose image file
     * is not yet stored locally. When it is non-empty, event thumbnails are fetched between the
     * product and the store images.
     */
    private List<Evento> listaEventos = new ArrayList<>();
    private List<Evento> newListEventos = new ArrayList<>();
    List<Product> newList = new ArrayList<>();
    /**
     * Checked once STORE_LIST runs out. When it is non-empty, its images are downloaded as a
     * second store round before the screen is unlocked.
     */
    private List<Store> NEW_STORE_LIST = new ArrayList<>();
    static EditText edtLinkPainel;
    static Session session;
    TextView tvNomeEvento, tvLocalEvento, tvDataEvento;
    /**
     * Digits passed to operatorCPF2 in AbrirCaixa. The operator found this way becomes the session
     * boss of the new cash session.
     */
    String CPF_PAHE = "12345678909";
    int clicks = 0;

    BaseUrl BU;
    /**
     * Server base URL. It is read in onCreate and read again in getEvents, and every thumbnail URL
     * is this value followed by a relative path and the image name.
     */
    static String BASE_URL;
    /**
     * File name for the image currently being fetched. Only one download is in flight at a time,
     * because each next download starts from the previous onPostExecute. Two chains running at
     * once would mix up the names.
     */
    private String imageName;
    /**
     * Counters of finished images. They only move the progress bar.
     */
    int countImgProduct, countImgStores;
    /**
     * Queues of pending images. Element 0 is always the image being fetched, and it is removed
     * once its file is saved.
     */
    private List<Product> PRODUCTS_LIST;
    private List<Evento> EVENTS_LIST;

    /**
     * UUID of the cash session opened by AbrirCaixa, as returned by insertCaixa.
     */
    String UUIDCAIXA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_config_tecnico);
        cpf = getIntent().getStringExtra("cpf");
        localImage = getIntent().getStringExtra("localImage");

        BU = new BaseUrl(this);
        // ValidarUrleEvento later compares BASE_URL with "" to decide whether the event controls
        // can be used.
        BASE_URL = BU.URL;

        // The horizontal style is what lets setMax and setProgress in getEvents draw a bar instead
        // of a spinner.
        pDialog = new ProgressDialog(this, R.style.AlertStyle);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        prefs = getSharedPreferences("PREFUSUARIO", Context.MODE_PRIVATE);

        // ctx and session are assigned before init, because init and the helpers it creates use
        // them.
        ctx = ConfigTecnicoActivity.this;
        session = new Session(ctx);

        // init must run before bts, since bts attaches listeners to the views init finds. Because
        // the TextWatchers are not attached yet, the CPF set during init fires none of them, which
        // is why SetarOperador calls ValidaOperador directly.
        init();
        bts();

    }

    /**
     * Loads the session operator's picture from the server thumbnail path, cropped to 50x50. The
     * default drawable shows while loading and on error. It needs session.OPERADOR() set, which
     * ValidaOperador does just before calling it.
     */
    private void CarregaFotoOperador() {
        Glide.with(this)
                .load(BASE_URL + "images/events/thumbnails/" + session.OPERADOR().pictureserver)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(50, 50)
                .centerCrop()
                .into(profile_image3);
    }

    /**
     * Same rendering as CarregaFotoOperador, but from the path given in the localImage extra.
     * ValidaOperador prefers this path when it is present.
     */
    private void CarregaFotoOperadorLocal(String localImage) {

        Glide.with(this)
                .load(localImage)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(50, 50)
                .centerCrop()
                .into(profile_image3);
    }

    /**
     * Finds the views and fills in the version, the device serial and the active server name. It
     * then sets the event and operator state, and last locks the operator controls if a cash
     * session is open.
     */
    private void init() {

        serverHelper = new ServerHelper(ctx);
        util = new Util(ctx);

        tvNomeOperador = findViewById(R.id.tvNomeOperador);
        tvNomeOperador.setText("");

        // tvSerial is assigned before getIMEI is called, so if that call throws, the catch can
        // still blank the text.
        try {
            tvSerial = findViewById(R.id.tvSerial);
            tvSerial.setText("DISPOSITIVO: " + Util.getIMEI());
        } catch (Exception e) {
            tvSerial.setText("");
        }

        tvNomeEvento = findViewById(R.id.tvNomeEvento);
        tvLocalEvento = findViewById(R.id.tvLocalEvento);
        tvDataEvento = findViewById(R.id.tvDataEvento);

        linear_bottom = findViewById(R.id.lyt_buttons);


        layout_topo = findViewById(R.id.layout_topo);


        tvVersao = findViewById(R.id.tvVersao);
        tvVersao.setText(util.version);

        layout_progress = findViewById(R.id.layout_progress);
        // Hidden until baixarDados shows it for the download chain.
        layout_progress.setVisibility(LinearLayout.GONE);

        progressBarStatus = findViewById(R.id.progressBarStatus);
        // This max is only a starting value. Every download step replaces it with its own item
        // count, except getNFeConfigs.
        progressBarStatus.setMax(100);

        tvStatusProgress = findViewById(R.id.tvStatusProgress);

        layout_dados_evento = findViewById(R.id.layout_dados_evento);
        lineconfig = findViewById(R.id.lineconfig);
        edtLinkPainel = findViewById(R.id.edtLinkPainel);
        // Shows the active server's name, or nothing when no server is stored. Tapping the field
        // opens the server chooser set up in bts.
        Server server = serverHelper.serverAtivo();
        if (server != null) {
            edtLinkPainel.setText(server.name);
        } else {
            edtLinkPainel.setText("");
        }
        edtCPFOperador = findViewById(R.id.edtCPFOperador);

        btSetLinkPainel = findViewById(R.id.btSetLinkPainel);

        btSetEvento = findViewById(R.id.btSetEvento);
        btConfigurarVendas = findViewById(R.id.btConfigurarVendas);
        btAddOperador = findViewById(R.id.btSalvarOperador);
        btCaixasAnteriores = findViewById(R.id.btCaixasAnteriores);
        btRedefinir = findViewById(R.id.btRedefinir);
        btVerificar = findViewById(R.id.btVerificar);
        btEnviarLogs = findViewById(R.id.btEnviarLogs);
        spinnerEvento = findViewById(R.id.spinnerEvento);

        // Needs the spinner, the event buttons and the event panel found above.
        ValidarUrleEvento();

        // profile_image3 must be found before SetarOperador, because ValidaOperador loads the
        // picture into it.
        profile_image3 = findViewById(R.id.profile_image3);

        SetarOperador();

        // Status 1 is what AbrirCaixa sets on a new cash session. This check runs after
        // ValidarUrleEvento, which may have enabled these controls through HabilitaBotoes(true),
        // so it must stay last to keep them locked.
        if (session.CAIXA() != null) {
            if (session.CAIXA().status == 1) {
                edtCPFOperador.setEnabled(false);
                btAddOperador.setEnabled(false);
            }
        }

    }

    /**
     * A server URL with downloaded events locks the server field. A stored session event then locks
     * the event choice and shows its details. Without a URL, the event controls and action buttons
     * are disabled.
     */
    private void ValidarUrleEvento() {
        if (BASE_URL != "") {
            // Must run first, because it fills the events field that the next two lines read.
            AtribuirSpinnerEventos();
            edtLinkPainel.setEnabled(events.isEmpty());
            btSetLinkPainel.setEnabled(events.isEmpty());

            if (session.EVENTO() != null) {
                spinnerEvento.setEnabled(false);
                btSetEvento.setEnabled(false);
                layout_dados_evento.setVisibility(LinearLayout.VISIBLE);
                SetarEvento();
            } else {
                layout_dados_evento.setVisibility(LinearLayout.GONE);
                // With no stored event the action buttons stay off until an event is chosen and
                // its data is downloaded.
                HabilitaBotoes(false);
            }

        } else {
            HabilitaBotoes(false);
            layout_dados_evento.setVisibility(LinearLayout.GONE);
            spinnerEvento.setEnabled(false);
            btSetEvento.setEnabled(false);
        }
    }

    /**
     * A CPF passed in the intent takes precedence. Otherwise the session operator's CPF is
     * formatted with Util.cpf_formatado before it is put in the field. With neither, the field
     * stays empty.
     */
    private void SetarOperador() {
        if (cpf != null) {
            edtCPFOperador.setText(cpf);
            edtCPFOperador.setSelected(true);
            ValidaOperador();
        } else {
            if (session.OPERADOR() != null) {
                cpf = Util.cpf_formatado(session.OPERADOR().cpf);
                edtCPFOperador.setText(cpf);
                edtCPFOperador.setSelected(true);
                ValidaOperador();
            }
        }
    }

    /**
     * Toggles the add-operator button, the swipe button, the reset button and the CPF field.
     * btVerificar, btCaixasAnteriores and btEnviarLogs are never touched, so they stay usable.
     */
    private void HabilitaBotoes(boolean b) {
        btAddOperador.setEnabled(b);
        btConfigurarVendas.setEnabled(b);
        btRedefinir.setEnabled(b);
        edtCPFOperador.setEnabled(b);
    }

    /**
     * Loads every stored event into the spinner through an ArrayAdapter, which labels each item
     * with Evento.toString(). It then selects the session event and enables the action buttons
     * only when such an event exists.
     */
    private void AtribuirSpinnerEventos() {

        EventHelper eventHelper = new EventHelper(ctx);
        Evento evento = session.EVENTO();

        events = eventHelper.allEvents();

        ArrayAdapter<Evento> adapter = new ArrayAdapter<Evento>(this,
                android.R.layout.simple_spinner_item, events);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerEvento.setAdapter(adapter);
        spinnerEvento.setEnabled(true);

        // Finds the position of the session event. Example: events with ids 7, 9 and 12 and a
        // session id of 9 give index 1. If nothing matches, index stays 0, so the first event is
        // selected.
        int index = 0;
        if (evento != null) {
            int a = 0;
            for (Evento e : events) {
                if (e.id == evento.id) {
                    index = a;
                }
                a++;
            }
            spinnerEvento.setSelection(index, true);
            HabilitaBotoes(true);
        } else {
            // Position -1 means no event is selected. btSetEvento checks for -1 before reading the
            // selection.
            spinnerEvento.setSelection(-1, true);
            HabilitaBotoes(false);
        }

        spinnerEvento.setSelected(true);
    }

    /**
     * Starts the chain at getOperators. Each step's onPostExecute starts the next one, so the
     * steps run one after another and a failed step still hands on to the next.
     */
    private void BaixarDadosEvento() {
        new getOperators().execute();
    }

    private void bts() {

        btSetLinkPainel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is ignored. The field and button are locked while getEvents runs,
                // and getEvents unlocks them again only on failure.
                if (edtLinkPainel.getText().length() > 0) {
                    edtLinkPainel.setEnabled(false);
                    btSetLinkPainel.setEnabled(false);
                    DownloadEvents();
                }
            }
        });

        edtLinkPainel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses a chooser already registered under ChooseServerFragment.TAG, or creates a
                // new one, and then shows it.
                ChooseServerFragment fragment = (ChooseServerFragment) getFragmentManager()
                        .findFragmentByTag(ChooseServerFragment.TAG);

                if (fragment == null) {
                    fragment = ChooseServerFragment.newInstance(ctx);
                }

                fragment.show(getFragmentManager(), ChooseServerFragment.TAG);
            }
        });

        btSetEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the spinner is enabled and an item is selected. It passes the
                // event's upper-cased title and its password to Util's password dialog.
                if (spinnerEvento.isEnabled()) {
                    if (spinnerEvento.getSelectedItemPosition() != -1) {
                        Spinner spinner = findViewById(R.id.spinnerEvento);
                        Evento evento = (Evento) spinner.getSelectedItem();

                        util.showDialogSenhaEvento(ctx, evento.title.toUpperCase(), evento.senha);

                    }
                }
            }
        });

        btAddOperador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the CPF as typed, mask included, to the registration screen. This screen
                // then finishes.
                Intent i = new Intent(ctx, CadastroOperadorActivity.class);
                i.putExtra("cpf", edtCPFOperador.getText().toString());
                startActivity(i);
                finish();
            }
        });

        btCaixasAnteriores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other navigation buttons, this one leaves the screen open underneath.
                ShowCaixas();


            }
        });

        btRedefinir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting goes through the NFC screen, and this screen finishes.
                Redefinir();
            }
        });


        btVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sales listing and finishes this screen.
                Intent i = new Intent(ctx, ListarVendasConfigActivity.class);
                startActivity(i);
                finish();
            }
        });


        btConfigurarVendas.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {

                // Strips the mask so the lookup uses only the digits.
                String cpf = Mask.unmask(edtCPFOperador.getText().toString());

                final OperatorsHelper operatorsHelper = new OperatorsHelper(ConfigTecnicoActivity.this);
                List<Operador> lista = operatorsHelper.operatorCPF(cpf);

                // The swipe succeeds only with a non-empty field and at least one stored operator
                // with that CPF. Otherwise it shows the failure icon.
                if (edtCPFOperador.length() > 0 && lista.size() > 0) {


                    // A non-null session.GOLPE() blocks the sale. The user sees its name and a
                    // password dialog that targets SplashActivity, and the swipe shows the success
                    // icon anyway.
                    Operador op = session.GOLPE();

                    if (op != null) {
                        Toast.makeText(ctx, "Foi detectada uma tentativa de fraude por: \n" + op.name + "\nNecessário desbloqueio por Chefe de caixa!", Toast.LENGTH_LONG).show();

                        Intent i = new Intent(ctx, SplashActivity.class);
                        util.showDialogPass(ctx, i, true);
                        btConfigurarVendas.showResultIcon(true);

                    } else {


                        // An existing cash session is resumed. Store and sector are set from the
                        // operator, and SelectActivity opens with a warning. This relies on
                        // session.OPERADOR() already having been set by ValidaOperador.
                        if (session.CAIXA() != null) {

                            CaixaHelper caixaHelper = new CaixaHelper(ConfigTecnicoActivity.this);
                            caixaHelper.getCaixa(session.OPERADOR().id);
                            SetarLojaeSetor();
                            ShowSelect();
                            btConfigurarVendas.showResultIcon(true);

                        } else {
                            // With no cash session, store and sector are set first, because
                            // AbrirCaixa leaves this screen right after creating the session.
                            SetarLojaeSetor();
                            AbrirCaixa();
                            btConfigurarVendas.showResultIcon(true);
                        }
                    }


                } else {
                    btConfigurarVendas.showResultIcon(false);

                }


            }
        });

        edtCPFOperador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The masked CPF is 14 characters long. Fewer clears the name and the picture, and
                // exactly 14 runs the validation. Example: once the eleventh digit is typed, the
                // mask brings the text to 14 characters and ValidaOperador runs.
                if (edtCPFOperador.getText().length() < 14) {
                    tvNomeOperador.setText("");
                    SetarImagemDefault();

                }
                if (edtCPFOperador.getText().length() == 14) ValidaOperador();

            }
        });

        // Registered after the validating watcher, so both watchers run on every edit.
        edtCPFOperador.addTextChangedListener(Mask.insert("###.###.###-##", edtCPFOperador, 11));


        // The listener does nothing. The selection is read only when btSetEvento is pressed or
        // SetarEvento runs.
        spinnerEvento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        layout_topo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }

        });
        
        // A new SincronizarLogs is built on each tap with this activity and true. Its constructor
        // does the work.
        btEnviarLogs.setOnClickListener(b -> new SincronizarLogs(this, true));

    }

    /**
     * Saves the spinner's event into the session and then runs the whole download chain.
     * SetarEvento makes the event panel visible, so the hide on the next lines must come after it.
     */
    public void baixarDados() {
        HabilitaBotoes(false);
        SetarEvento();
        layout_dados_evento.setVisibility(LinearLayout.GONE);
        layout_progress.setVisibility(LinearLayout.VISIBLE);
        // A fresh Util is built before the chain starts. Every step reads its url_ field from this
        // static instance.
        util = new Util(ctx);
        BaixarDadosEvento();
    }


    /**
     * Sends the user to the NFC screen with the tag "Redefinir".
     */
    private void Redefinir() {
        showNFC(ConfigTecnicoActivity.this, "Redefinir");


    }

    /**
     * The session is rebuilt so it reflects what is stored right now. With an open cash session
     * (status other than 0) the reset is refused. Otherwise the session, the link field and the
     * stored server are cleared and Util.SetarBoss runs. Both branches restart the screen, which
     * needs the static ctx to be a live activity.
     */
    public static void zerar() {
        session = new Session(ctx);
        if (session.CAIXA() != null && session.CAIXA().status != 0) {
            Toast.makeText(ctx, "Não é permitido redefinir se o caixa estiver aberto!.", Toast.LENGTH_LONG).show();
            ReiniciarTela();
        } else {
            session.limpar();

            edtLinkPainel.setText("");
            serverHelper.del();

            util.SetarBoss();
            ReiniciarTela();

        }
    }

    /**
     * Starts NfcActivity with the extras "open" and "tela" set to the given screen name, then
     * finishes the caller. The cast means ctx must be an Activity.
     */
    public void showNFC(Context ctx, String telaabrir) {
        Intent sendIntent = new Intent(ctx, NfcActivity.class);
        sendIntent.putExtra("open", "open");
        sendIntent.putExtra("tela", telaabrir);
        ctx.startActivity(sendIntent);
        ((Activity) ctx).finish();
    }

    /**
     * Starts a fresh copy of this screen and finishes the current one, so onCreate rebuilds
     * everything from the stored state.
     */
    private static void ReiniciarTela() {
        Intent r = new Intent(ctx, ConfigTecnicoActivity.class);
        ctx.startActivity(r);
        ((Activity) ctx).finish();
    }

    public void ShowSelect() {
        Intent i = new Intent(this, SelectActivity.class);
        startActivity(i);
        finish();
        // Uses the application context, so the toast stays visible after finish.
        Toast.makeText(getApplicationContext(), "O Caixa anterior não foi fechado.", Toast.LENGTH_LONG).show();
    }

    /**
     * Needs an item selected in the spinner. With none, e is null and reading its fields throws.
     * The event is stored through a new Session, and its title, place and date are shown.
     */
    private void SetarEvento() {
        Spinner spinner = findViewById(R.id.spinnerEvento);
        Evento e = (Evento) spinner.getSelectedItem();

        new Session(this).setEvent(e);

        tvNomeEvento.setText(e.title);
        tvLocalEvento.setText(e.local);

        // date_event must contain at least three parts separated by "-". They are reversed and
        // joined with "/", so "AAAA-MM-DD" becomes "DD/MM/AAAA". Fewer parts throw
        // ArrayIndexOutOfBoundsException.
        String[] data = e.date_event.split("-");
        String dataformatada = data[2] + "/" + data[1] + "/" + data[0];
        tvDataEvento.setText(dataformatada);

        layout_dados_evento.setVisibility(LinearLayout.VISIBLE);

    }

    /**
     * Store and sector go into the session only when both of the operator's ids are non-zero. If
     * either is 0, the session keeps whatever store and sector it had before.
     */
    private void SetarLojaeSetor() {
        Operador operador = session.OPERADOR();
        Sector sector = new Sector();
        Store store = new Store();

        if (operador.store_id != 0 && operador.sector_id != 0) {

            SectorHelper sectorHelper = new SectorHelper(this);
            sector = sectorHelper.sectorById(operador.sector_id);
            session.setSector(sector);

            StoreHelper storeHelper = new StoreHelper(this);
            store = storeHelper.storeById(operador.store_id);
            session.setStore(store);
        }

    }

    /**
     * Resets the operator picture to the default drawable, with the same crop and size as the real
     * photo.
     */
    private void SetarImagemDefault() {
        Glide.with(this)
                .load(R.drawable.profile_pic)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(50, 50)
                .centerCrop()
                .into(profile_image3);

    }

    /**
     * Text shorter than 11 characters clears the name and picture. Exactly 11 digits once unmasked
     * are checked with Util.isCPF. A valid CPF with a stored operator sets the session operator,
     * photo and name. A valid CPF with no operator shows a dialog. An invalid CPF marks the field
     * with an error. Example: 13 characters holding 10 digits fall into neither check and change
     * nothing.
     */
    private void ValidaOperador() {

        String cpf = edtCPFOperador.getText().toString();
        String cpfmask = Mask.unmask(cpf);

        if (edtCPFOperador.getText().length() < 11) {
            tvNomeOperador.setText("");
            SetarImagemDefault();

        }
        if (cpfmask.length() == 11) {
            if (Util.isCPF(cpfmask)) {

                OperatorsHelper operatorsHelper = new OperatorsHelper(ConfigTecnicoActivity.this);
                List<Operador> lista = operatorsHelper.operatorCPF(cpfmask);

                if (lista.size() > 0) {
                    // When several operators share the CPF, the first one is used. Setting it in
                    // the session here is what the swipe and AbrirCaixa later rely on.
                    operator = lista.get(0);
                    session.setOperator(operator);
                    if (localImage != null) {
                        CarregaFotoOperadorLocal(localImage);
                    } else {
                        CarregaFotoOperador();
                    }

                    tvNomeOperador.setText(operator.name);

                } else {
                    MensagemNaoCadastrado();
                    tvNomeOperador.setText("");
                    SetarImagemDefault();
                    util.closeKeyboard(ctx);

                }
            } else {
                edtCPFOperador.setError("CPF Inválido!");
                tvNomeOperador.setText("");
                SetarImagemDefault();

            }
        }
    }

    /**
     * The dialog only informs; the OK button just closes it.
     */
    private void MensagemNaoCadastrado() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle("Operador não cadastrado!")
                .setIcon(R.drawable.warning)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs the session operator and event already set. It stores the boss found by CPF_PAHE in
     * the session, builds a cash session with status 1 and sync 0, inserts it, keeps its UUID,
     * then opens SelectActivity and finishes.
     */
    public void AbrirCaixa() {

        Caixa caixa = new Caixa();

        String data_formatada = Util.getDateTime();
        // Splits on "/" and rejoins the first three parts with "-", so "a/b/c" becomes "a-b-c".
        // Any parts after the third are dropped, and fewer than three throw.
        String[] vetor = data_formatada.split("/");
        String data_correta = vetor[0] + "-" + vetor[1] + "-" + vetor[2];

        Operador b = new OperatorsHelper(ctx).operatorCPF2(CPF_PAHE);
        session.setBoss(b);

        caixa.boss = session.BOSS().id;
        caixa.operator = session.OPERADOR().id;
        caixa.event_id = session.EVENTO().id;
        caixa.created = data_correta;
        // Status 1 is the open state: init locks the operator controls on it, and zerar refuses to
        // reset while the status is not 0.
        caixa.status = 1;
        // Downloaded operators get sync 1, while this locally created row starts at 0.
        caixa.sync = 0;

        CaixaHelper caixaHelper = new CaixaHelper(ConfigTecnicoActivity.this);
        String uuid = caixaHelper.insertCaixa(caixa);
        caixa.uuid = uuid;
        UUIDCAIXA = caixa.uuid;
        // The UUID is set on caixa before it goes into the session, so the session copy carries
        // it.
        session.setCaixa(caixa);

        Log.e("operador", session.OPERADOR().name);

        Toast.makeText(getApplicationContext(), "Abrindo Caixa " + caixa.uuid, Toast.LENGTH_SHORT).show();
        Toast.makeText(getApplicationContext(), "Bem vindo " + session.OPERADOR().name + "!", Toast.LENGTH_SHORT).show();

        Intent i = new Intent(this, SelectActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Only called from the link button. It fetches the event list for the server just chosen.
     */
    private void DownloadEvents() {
        new ConfigTecnicoActivity.getEvents().execute();

    }

    /**
     * Every download step follows the same pattern. onPreExecute sets the status text and zeroes
     * the bar. doInBackground fetches a util.url_ address, reads one named array from the JSON
     * object and inserts each element. onPostExecute starts the next step whatever the outcome.
     */
    private class getOperators extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Operadores...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url_operator = util.url_operators;

            String jsonStr = sh.makeServiceCall(url_operator);

            final OperatorsHelper operatorsHelper = new OperatorsHelper(ConfigTecnicoActivity.this);

            // The table is emptied only once a response came. A null response keeps the stored
            // operators, and a parse error keeps only the rows inserted before the failing one.
            if (jsonStr != null) operatorsHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray operators = jsonObj.getJSONArray("operators");

                    int qtd = operators.length();
                    // Each pass sets the bar to i and then adds 1, so it shows i+1. With 4
                    // operators the bar reads 1, 2, 3 and 4 of 4. The secondary bar moves the same
                    // way.
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < operators.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = operators.getJSONObject(i);

                        Operador operator = new Operador();
                        operator.id = c.getInt("id");
                        operator.name = c.getString("name");
                        operator.boss = c.getInt("boss");
                        operator.cpf = c.getString("cpf");
                        operator.cel_phone = c.getString("cel_phone");
                        operator.pictureserver = c.getString("picture");
                        operator.pin = c.getString("pin");
                        operator.store_id = c.getInt("store_id");
                        operator.sector_id = c.getInt("sector_id");
                        operator.tecnico = c.getInt("tecnico");
                        // Marks rows that came from the server, unlike the cash session rows
                        // created locally in AbrirCaixa.
                        operator.sync = 1;

                        // Only a boss value of 1 is rewritten, to 3. Example: 0 stays 0 and 2
                        // stays 2.
                        if (operator.boss == 1) {
                            operator.boss = 3;
                        }

                        operatorsHelper.insertOperador(operator);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 915 e 948", getClass().getSimpleName(), false);

                    // doInBackground runs off the main thread, and a Toast must be shown on it, so
                    // the message is posted through runOnUiThread. The later steps do the same.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 965", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            // A null return still reaches onPostExecute, which moves the chain on.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Taxes come next.
            new getImpostos().execute();

        }
    }


    /**
     * Same pattern as getOperators. Here no del() call comes before the inserts.
     */
    private class getImpostos extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados Fiscais...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            String url_impostos = util.url_impostos;
            String jsonStr = sh.makeServiceCall(url_impostos);

            final ImpostoHelper impostoHelper = new ImpostoHelper(ConfigTecnicoActivity.this);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray impostos = jsonObj.getJSONArray("impostos");

                    int qtd = impostos.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < impostos.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = impostos.getJSONObject(i);

                        Imposto imposto = new Imposto();
                        imposto.title = c.getString("title");
                        imposto.description = c.getString("description");
                        imposto.id = c.getInt("id");

                        impostoHelper.insertData(imposto);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1460 e 1480", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1502", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            new getNFeConfigs().execute();

        }
    }

    /**
     * Same pattern as getOperators, but no setMax is called, so the bar keeps the maximum from the
     * tax step. Example: with 5 taxes and 1 NFe setting the bar reads 1 of 5.
     */
    private class getNFeConfigs extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados Fiscais...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            String url_nfe_configs = util.url_dados_nfe;

            String jsonStr = sh.makeServiceCall(url_nfe_configs);
            final NFeHelper fiscalHelper = new NFeHelper(ConfigTecnicoActivity.this);

            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray nfe_config = jsonObj.getJSONArray("nfe_config");

                    for (int i = 0; i < nfe_config.length(); i++) {

                        JSONObject c = nfe_config.getJSONObject(i);
                        NFeConfig configs = new NFeConfig();

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        // The JSON keys access_token and access_token_secret are stored as token
                        // and token_secret. The other fields keep their names.
                        configs.consumer_key = c.getString("consumer_key");
                        configs.consumer_secret = c.getString("consumer_secret");
                        configs.token = c.getString("access_token");
                        configs.token_secret = c.getString("access_token_secret");
                        configs.homolog = c.getInt("homolog");
                        configs.id = c.getInt("id");

                        configs.razao_social = c.getString("razao_social");
                        configs.endereco = c.getString("endereco");
                        configs.cnpj = c.getString("cnpj");

                        fiscalHelper.insertData(configs);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1558 e 1581", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1606", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Event-store links come next.
            new getEventStores().execute();
        }

    }

    /**
     * Same pattern as getOperators. Each row links an event_id to a store_id, and the table is
     * emptied only once a response arrived.
     */
    private class getEventStores extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados das Lojas...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url = util.url_events_store;

            String jsonStr = sh.makeServiceCall(url);
            final EventStoresHelper eventStoresHelper = new EventStoresHelper(ConfigTecnicoActivity.this);

            if (jsonStr != null) eventStoresHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray event_store = jsonObj.getJSONArray("event_store");

                    int qtd = event_store.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < event_store.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = event_store.getJSONObject(i);

                        EventStore eventStore = new EventStore();
                        eventStore.event_id = c.getInt("event_id");
                        eventStore.store_id = c.getInt("store_id");

                        eventStoresHelper.insertdata(eventStore);

                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1659 e 1678", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1700", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();

                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Product-store links come next.
            new getProductsStores().execute();
        }
    }

    /**
     * Same pattern as getOperators. Each row links a product_id to a store_id, and the table is
     * emptied only once a response arrived.
     */
    private class getProductsStores extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados de Produtos...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            String url = util.url_products_store;

            String jsonStr = sh.makeServiceCall(url);
            final ProductStoreHelper productStoreHelper = new ProductStoreHelper(ConfigTecnicoActivity.this);

            if (jsonStr != null) productStoreHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray product_store = jsonObj.getJSONArray("product_store");

                    int qtd = product_store.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < product_store.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = product_store.getJSONObject(i);

                        ProductStore ps = new ProductStore();
                        ps.product_id = c.getInt("product_id");
                        ps.store_id = c.getInt("store_id");

                        productStoreHelper.insertdata(ps);

                    }


                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1753 e 1772", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1794", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();

                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sector-store links come next.
            new getSectorsStores().execute();
        }

    }

    /**
     * Same pattern as getOperators. The array is read under the key "sectorsstore", and each row
     * links a sector_id to a store_id.
     */
    private class getSectorsStores extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados das Lojas e Setores...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url = util.url_sectors_stores;

            String jsonStr = sh.makeServiceCall(url);
            final SectorStoreHelper sectorStoreHelper = new SectorStoreHelper(ConfigTecnicoActivity.this);

            if (jsonStr != null) sectorStoreHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray sectorsstores = jsonObj.getJSONArray("sectorsstore");
                    int qtd = sectorsstores.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < sectorsstores.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = sectorsstores.getJSONObject(i);

                        SectroStore ss = new SectroStore();
                        ss.sector_id = c.getInt("sector_id");
                        ss.store_id = c.getInt("store_id");

                        sectorStoreHelper.insertdata(ss);

                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1847 e 1866", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1885", getClass().getSimpleName(), false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Sectors come next.
            new getSectors().execute();
        }
    }


    /**
     * Same pattern as getOperators, for sectors with id, title and company_id. Unlike the other
     * steps this class is public.
     */
    public class getSectors extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Dados dos Setores...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url = util.url_sectors;

            String jsonStr = sh.makeServiceCall(url);
            final SectorHelper sectorHelper = new SectorHelper(ConfigTecnicoActivity.this);
            if (jsonStr != null) sectorHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray sectors = jsonObj.getJSONArray("sectors");
                    int qtd = sectors.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < sectors.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = sectors.getJSONObject(i);

                        Sector sector = new Sector();
                        sector.id = c.getInt("id");
                        sector.title = c.getString("title");
                        sector.company_id = c.getInt("company_id");

                        sectorHelper.insertSector(sector);

                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1931 e 1951", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1969", getClass().getSimpleName(), false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Categories come next.
            new getCategories().execute();
        }
    }


    /**
     * Same pattern as getOperators, for categories with id, title and uuid.
     */
    private class getCategories extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Categorias...");
            progressBarStatus.setProgress(0);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url = util.url_categories;

            String jsonStr = sh.makeServiceCall(url);

            final CategorytHelper categorytHelper = new CategorytHelper(ConfigTecnicoActivity.this);
            if (jsonStr != null) categorytHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray categories = jsonObj.getJSONArray("categories");

                    int qtd = categories.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < categories.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = categories.getJSONObject(i);

                        Category category = new Category();
                        category.id = c.getInt("id");
                        category.title = c.getString("title");

                        category.uuid = c.getString("uuid");


                        categorytHelper.insertCategory(category);

                    }



                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1013 e 1032", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1055", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stores come next.
            new getStores().execute();


        }
    }

    /**
     * Same pattern as getOperators. Each store is also kept in STORE_LIST, so its thumbnail can be
     * fetched once the product images are done.
     */
    private class getStores extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Lojas...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            String url = util.url_stores;

            String jsonStr = sh.makeServiceCall(url);

            final StoreHelper storeHelper = new StoreHelper(ConfigTecnicoActivity.this);
            if (jsonStr != null) storeHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray stores = jsonObj.getJSONArray("stores");

                    // A second emptying call on a new StoreHelper, made after the array has been
                    // read and before any row is inserted.
                    new StoreHelper(ConfigTecnicoActivity.this).esvaziaTabela();

                    int qtd = stores.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < stores.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = stores.getJSONObject(i);

                        Store store = new Store();
                        store.id = c.getInt("id");
                        store.title = c.getString("title");

                        store.image = c.getString("image");
                        store.company_id = c.getInt("company_id");
                        store.uuid = c.getString("uuid");

                        STORE_LIST.add(store);

                        storeHelper.insertStore(store);

                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1107 e 1135", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 1162", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Permissions come next, and products follow them.
            new getPermissions().execute();

        }

    }

    /**
     * Same pattern as getOperators, for products. Each parsed product is passed to
     * productHelper.retornaLojasDoProduto and queued in listaDeProdutos for its thumbnail.
     */
    private class getProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Produtos...");
            progressBarStatus.setProgress(0);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            String url = util.url_products;
            String jsonStr = sh.makeServiceCall(url);

            ProductHelper productHelper = new ProductHelper(ConfigTecnicoActivity.this);

            // Cleared only once a response came, like the other steps; a failed fetch keeps the
            // stored products.
            if (jsonStr != null) productHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray products = jsonObj.getJSONArray("products");

                    int qtd = products.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < products.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = products.getJSONObject(i);

                        Product p = new Product();
                        p.id = c.getInt("id");
                        p.title = c.getString("title");
                        p.category_id = c.getInt("category_id");
                        p.store_id = c.getInt("store_id");
                        p.company_id = c.getInt("company_id");

                        p.image = c.getString("image");
                        p.sku = c.getString("sku");
                        p.uuid = c.getString("uuid");

                        p.price = c.getDouble("price");
                        p.ncm = c.getString("ncm");
                        p.imposto_id = c.getInt("imposto_id");

                        productHelper.retornaLojasDoProduto(p);

                        listaDeProdutos.add(p);

                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 2020 e 2049", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");

                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 2068", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();

                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Resets the counter and sizes the bar to the number of products, then starts the
            // product thumbnails.
            countImgProduct = 0;
            progressBarStatus.setProgress(countImgProduct);
            progressBarStatus.setMax(listaDeProdutos.size());
            executeDownloadImagesProducts(listaDeProdutos);
        }

    }

    private void executeDownloadImagesProducts(List<Product> list) {
        // An empty list goes on to the event or store images, as the last product image does.
        if (list.isEmpty()) {
            if (newListEventos.size() > 0) executeDownloadImagesEvents(newListEventos);
            else executeDownloadImagesStores(STORE_LIST);
            return;
        }
        try {

            // PRODUCTS_LIST becomes the same list object as the caller's. Removing its head in
            // DownloadImageProduct therefore also removes it from listaDeProdutos.
            PRODUCTS_LIST = list;
            tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");

            // The URL is the base URL, the products thumbnail path and the image name. The file is
            // saved under that same name.
            String url = BASE_URL + "images/products/thumbnails/" + PRODUCTS_LIST.get(0).image;

            imageName = PRODUCTS_LIST.get(0).image;
            new DownloadImageProduct().execute(url);
        } catch (Exception e) {
            Util.gravarLog(this, e.getMessage(), "Entre 2100 e 2108", getClass().getSimpleName(), false);
        }
    }

    /**
     * Fetches the first event thumbnail. Later ones follow from DownloadImageEvent.onPostExecute.
     * An empty list does nothing, but both callers check the size first.
     */
    private void executeDownloadImagesEvents(List<Evento> list) {
        if (list.size() > 0) {
            EVENTS_LIST = list;
            tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");
            progressBarStatus.setProgress(0);

            String url = BASE_URL + "images/events/thumbnails/" + EVENTS_LIST.get(0).image;

            imageName = EVENTS_LIST.get(0).image;
            new DownloadImageEvent().execute(url);
        }
    }

    /**
     * Fetches one product thumbnail. Any failure while opening or decoding gives a null bitmap,
     * and onPostExecute still passes it on, so one bad image does not stop the queue.
     */
    private class DownloadImageProduct extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
                Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 2123 e 2125", getClass().getSimpleName(), false);

            }

            return bitmap;
        }


        @Override
        protected Bitmap doInBackground(String... params) {

            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            saveImage(ConfigTecnicoActivity.this, result, imageName);


            // The head is removed only after the save, because imageName still names this image
            // until the next download sets it.
            PRODUCTS_LIST.remove(0);


            if (PRODUCTS_LIST.size() > 0) {
                downloadNextProductImage(PRODUCTS_LIST);
                Log.e("tamanho", String.valueOf(PRODUCTS_LIST.size()));
            } else {
                // Event images come before store images. The store counter and the bar maximum are
                // reset only on this branch. After the event images the bar keeps its old maximum.
                if (newListEventos.size() > 0) {
                    executeDownloadImagesEvents(newListEventos);
                } else {
                    countImgStores = 0;
                    progressBarStatus.setProgress(countImgStores);
                    progressBarStatus.setMax(STORE_LIST.size());
                    executeDownloadImagesStores(STORE_LIST);
                }
            }

        }

        private void downloadNextProductImage(List<Product> list) {

            PRODUCTS_LIST = list;
            tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");

            if (list.size() > 0) {

                // Counts finished images. With 3 products the bar goes 0 at the first start, then
                // 1, then 2. The last finished image starts no next download, so the bar shows 2 of 3
                // when the chain moves on. The text counts images left including the current one:
                // 3, 2, 1.
                countImgProduct++;
                progressBarStatus.setProgress(countImgProduct);
            }


            String url = BASE_URL + "images/products/thumbnails/" + PRODUCTS_LIST.get(0).image;

            imageName = PRODUCTS_LIST.get(0).image;
            new DownloadImageProduct().execute(url);
        }
    }

    /**
     * Fetches one event thumbnail. Like the product version, a failed download turns into a null
     * bitmap and the queue goes on.
     */
    private class DownloadImageEvent extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
                Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 2215 e 2217", getClass().getSimpleName(), false);

            }

            return bitmap;

            
        }


        @Override
        protected Bitmap doInBackground(String... params) {

            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            saveImage(ConfigTecnicoActivity.this, result, imageName);

            EVENTS_LIST.remove(0);

            if (EVENTS_LIST.size() > 0) {
                downloadNextEventImage(EVENTS_LIST);
                Log.e("tamanho", String.valueOf(EVENTS_LIST.size()));

            } else {
                // After the last event image, the store images follow.
                executeDownloadImagesStores(STORE_LIST);
            }
        }

        /**
         * Event images use no counter: the bar is zeroed for each image, and only the text shows
         * how many are left.
         */
        private void downloadNextEventImage(List<Evento> list) {

            EVENTS_LIST = list;
            tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");

            progressBarStatus.setProgress(0);

            String url = BASE_URL + "images/events/thumbnails/" + EVENTS_LIST.get(0).image;

            imageName = EVENTS_LIST.get(0).image;
            new DownloadImageEvent().execute(url);
        }
    }

    /**
     * It is reached with STORE_LIST or NEW_STORE_LIST after the product or event images. An empty
     * list ends the work started by baixarDados, as the last store image does.
     */
    private void executeDownloadImagesStores(List<Store> list) {
        if (list.isEmpty()) {
            layout_progress.setVisibility(LinearLayout.GONE);
            layout_dados_evento.setVisibility(LinearLayout.VISIBLE);
            btSetEvento.setEnabled(false);
            spinnerEvento.setEnabled(false);
            HabilitaBotoes(true);
            return;
        }
        // When this is called with NEW_STORE_LIST, STORE_LIST becomes that same object. Removing
        // heads then empties NEW_STORE_LIST too, so the check after its last image finds it empty
        // and ends the chain.
        STORE_LIST = list;
        tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");
        progressBarStatus.setProgress(0);

        String url = BASE_URL + "images/stores/thumbnails/" + STORE_LIST.get(0).image;

        imageName = STORE_LIST.get(0).image;
        new DownloadImageStore().execute(url);
    }

    /**
     * Fetches one store thumbnail, with the same null-on-failure behavior as the product version.
     */
    private class DownloadImageStore extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
                e.printStackTrace();
                Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 2290 e 2292", getClass().getSimpleName(), false);

            }

            return bitmap;
        }


        @Override
        protected Bitmap doInBackground(String... params) {

            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            saveImage(ConfigTecnicoActivity.this, result, imageName);

            STORE_LIST.remove(0);

            if (STORE_LIST.size() > 0) {
                downloadNextStoreImage(STORE_LIST);
            } else {
                // A second round runs for NEW_STORE_LIST when it holds entries. Otherwise the
                // panel is hidden, the event choice is locked and the action buttons are enabled,
                // which ends the work of baixarDados.
                if (NEW_STORE_LIST.size() > 0) {
                    executeDownloadImagesStores(NEW_STORE_LIST);
                } else {
                    layout_progress.setVisibility(LinearLayout.GONE);
                    layout_dados_evento.setVisibility(LinearLayout.VISIBLE);
                    btSetEvento.setEnabled(false);
                    spinnerEvento.setEnabled(false);
                    HabilitaBotoes(true);
                }
            }

        }

        private void downloadNextStoreImage(List<Store> list) {

            STORE_LIST = list;
            tvStatusProgress.setText("Baixando... " + list.size() + " imagens restantes...");
            // The bar is zeroed and then set to the counter. With 3 stores it shows 1 before the
            // second image and 2 before the third.
            progressBarStatus.setProgress(0);

            if (list.size() > 0) {
                countImgStores++;
                progressBarStatus.setProgress(countImgStores);
            }

            String url = BASE_URL + "images/stores/thumbnails/" + STORE_LIST.get(0).image;

            imageName = STORE_LIST.get(0).image;
            new DownloadImageStore().execute(url);
        }
    }

    /**
     * openFileOutput writes into the app's private files directory under imageName, and
     * MODE_PRIVATE replaces any file of that name. A name containing a path separator makes it
     * throw, which is caught and logged like other errors. getEvents2 looks for these files in
     * that same directory.
     */
    public void saveImage(Context context, Bitmap b, String imageName) {
        FileOutputStream foStream;
        try {
            foStream = openFileOutput(imageName, Context.MODE_PRIVATE);
            // With PNG the quality argument has no effect, since the format is lossless. A null
            // bitmap throws here and lands in the catch; the file just opened is deleted first, so
            // no file is left for that image.
            if (b == null) deleteFile(imageName);
            b.compress(Bitmap.CompressFormat.PNG, 90, foStream);
            foStream.close();
            Log.e("image", "salvou");
        } catch (Exception e) {
            Log.d("saveImage", "Exception 2, Something went wrong!");
            Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre linha 1420 e 1422", getClass().getSimpleName(), false);
            e.printStackTrace();

        }
    }

    /**
     * Downloads the events of the chosen server into the event table, showing progress in pDialog.
     * It rebuilds the spinner when done and re-enables the link controls on failure.
     */
    private class getEvents extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Carregando Eventos...");
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();

            // util and BASE_URL are read again here. The event URL and all later thumbnail URLs
            // come from these values.
            util = new Util(ctx);
            String url = util.url_events;

            BU = new BaseUrl(ctx);
            BASE_URL = BU.URL;

            String jsonStr = sh.makeServiceCall(url);

            final EventHelper eventHelper = new EventHelper(ConfigTecnicoActivity.this);
            // The table is emptied before the response is checked. A failed fetch therefore leaves
            // no events, and onPostExecute rebuilds the spinner with an empty list.
            eventHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray events = jsonObj.getJSONArray("events");

                    int qtd = events.length();

                    pDialog.setMax(qtd);

                    for (int i = 0; i < events.length(); i++) {

                        pDialog.setProgress(i);
                        pDialog.setSecondaryProgress(i);
                        pDialog.incrementSecondaryProgressBy(1);
                        pDialog.incrementProgressBy(1);

                        JSONObject c = events.getJSONObject(i);

                        Evento evento = new Evento();
                        evento.id = c.getInt("id");
                        evento.title = c.getString("title");

                        evento.image = c.getString("image");
                        evento.company_id = c.getInt("company_id");
                        evento.uuid = c.getString("uuid");
                        evento.date_event = c.getString("date_event");
                        evento.valor_cartao = c.getDouble("valor_cartao");
                        evento.tipo_terminal = c.getInt("tipo_terminal");
                        evento.dinheiro = c.getInt("dinheiro");
                        evento.credito = c.getInt("credito");
                        evento.debito = c.getInt("debito");
                        evento.voucher = c.getInt("voucher");
                        evento.cashless = c.getInt("cashless");
                        evento.cielo = c.getInt("cielo");
                        evento.tipo_ticket = c.getInt("tipo_ticket");
                        evento.senha = c.getString("senha");


                        // Events carry a nested company object. Its name becomes the event's
                        // place, and the address is joined as "address - neighborhood - city |
                        // state".
                        JSONObject company = c.getJSONObject("company");

                        evento.local = company.getString("name");

                        String address = company.getString("address") + " - " + company.getString("neighborhood") + " - " + company.getString("city") + " | " + company.getString("state");

                        evento.endereco = address;


                        eventHelper.insertEvento(evento);
                        Log.e("evento: ", evento.id + " - " + evento.title);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    Util.gravarLog(ConfigTecnicoActivity.this, e.getMessage(), "Entre 798 e 837", getClass().getSimpleName(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            // On failure the link field and button are unlocked again, so another
                            // server or a retry can be tried.
                            edtLinkPainel.setEnabled(true);
                            btSetLinkPainel.setEnabled(true);
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                Util.gravarLog(ConfigTecnicoActivity.this, "Não foi possível obter os dados. JSON null, provavelmente uma falha de conexão.", "Linha 861", getClass().getSimpleName(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                        edtLinkPainel.setEnabled(true);
                        btSetLinkPainel.setEnabled(true);

                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed first. The spinner is then rebuilt from the table, and the
            // event button is enabled so an event can be confirmed with its password.
            if (pDialog.isShowing()) pDialog.dismiss();

            AtribuirSpinnerEventos();
            btSetEvento.setEnabled(true);

        }

    }


    /**
     * Opens the list of earlier cash sessions without finishing this screen.
     */
    protected void ShowCaixas() {

        Intent i = new Intent(this, CaixasAnterioresActivity.class);
        startActivity(i);


    }

    /**
     * Static, so it can be called without an instance. If lineconfig is not set yet, the
     * NullPointerException is caught and nothing changes.
     */
    public static void lineYellow(){
        try {
            lineconfig.setBackgroundColor(Color.parseColor("#FFC107"));
        }catch (Exception e ){

        }

    }
    /**
     * Same behavior as lineYellow, with a different color.
     */
    public static void lineGreen(){
        try {
            lineconfig.setBackgroundColor(Color.parseColor("#30B55C"));

        }catch (Exception e ){

        }

    }

    /**
     * Same behavior as lineYellow, with a different color.
     */
    public static void lineRed(){
        try {
            lineconfig.setBackgroundColor(Color.parseColor("#F51707"));
        }catch (Exception e ){

        }

    }

    /**
     * Empty on purpose: the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * A variant of getEvents that reports on the status bar instead of pDialog. It empties the
     * table only once a response arrived, and it also collects every event in listaEventos. Its
     * onPostExecute queues events without a local image and goes on to getPermissions.
     */
    private class getEvents2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Eventos...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();


            String url = util.url_events;

            String jsonStr = sh.makeServiceCall(url);

            final EventHelper eventHelper = new EventHelper(ConfigTecnicoActivity.this);
            if (jsonStr != null) eventHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray events = jsonObj.getJSONArray("events");

                    int qtd = events.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < events.length(); i++) {

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        JSONObject c = events.getJSONObject(i);

                        Evento evento = new Evento();
                        evento.id = c.getInt("id");
                        evento.title = c.getString("title");

                        evento.image = c.getString("image");
                        evento.company_id = c.getInt("company_id");
                        evento.uuid = c.getString("uuid");
                        evento.date_event = c.getString("date_event");
                        evento.valor_cartao = c.getDouble("valor_cartao");
                        evento.tipo_terminal = c.getInt("tipo_terminal");
                        evento.dinheiro = c.getInt("dinheiro");
                        evento.credito = c.getInt("credito");
                        evento.debito = c.getInt("debito");
                        evento.voucher = c.getInt("voucher");
                        evento.cashless = c.getInt("cashless");
                        evento.cielo = c.getInt("cielo");
                        evento.tipo_ticket = c.getInt("tipo_ticket");

                        JSONObject company = c.getJSONObject("company");

                        evento.local = company.getString("name");

                        String address = company.getString("address") + " - " + company.getString("neighborhood") + " - " + company.getString("city") + " | " + company.getString("state");

                        evento.endereco = address;

                        eventHelper.insertEvento(evento);

                        listaEventos.add(evento);

                    }
                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (Evento e : listaEventos) {

                // getFileStreamPath looks in the same directory that openFileOutput writes to. An
                // image already saved by saveImage therefore counts as existing, and that event is
                // not queued again.
                File file = getApplicationContext().getFileStreamPath(e.image);

                if (file.exists()) {
                    Log.i("file", e.image + " já existe!");
                } else {
                    newListEventos.add(e);
                }

            }
            new getPermissions().execute();
        }

    }

    /**
     * Same pattern as getOperators, for permission rows that link an event_id to an operator_id.
     */
    private class getPermissions extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvStatusProgress.setText("Carregando Permissões...");
            progressBarStatus.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();


            String url = util.url_permissions;

            String jsonStr = sh.makeServiceCall(url);

            final PermissionsHelper permissionsHelper = new PermissionsHelper(ConfigTecnicoActivity.this);
            if (jsonStr != null) permissionsHelper.del();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray permission = jsonObj.getJSONArray("permission");

                    int qtd = permission.length();
                    progressBarStatus.setMax(qtd);

                    for (int i = 0; i < permission.length(); i++) {

                        JSONObject c = permission.getJSONObject(i);

                        progressBarStatus.setProgress(i);
                        progressBarStatus.setSecondaryProgress(i);
                        progressBarStatus.incrementSecondaryProgressBy(1);
                        progressBarStatus.incrementProgressBy(1);

                        Permission p = new Permission();
                        p.id = c.getInt("id");
                        p.event_id = c.getInt("event_id");
                        p.operator_id = c.getInt("operator_id");


                        permissionsHelper.insertPermission(p);


                    }
                } catch (final JSONException e) {
                    Log.e("Erro - PERMISSIONS", "Json parsing error: " + e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter os dados: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e("Erro - Permissions", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Não foi possível obter os dados.\n Tente daqui alguns instantes",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Products are the last data step, and their onPostExecute starts the image downloads.
            new getProducts().execute();
        }

    }

    /**
     * Shows every character of the text as '*' and keeps its length. Example: "abc" is displayed
     * as "***".
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        public class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                return '*'; // Every character is masked
            }

            public int length() {
                return mSource.length(); // Return default
            }

            /**
             * Returns the slice from the original text, so the characters it gives back are not
             * masked.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

}
