/*
 * Lets the operator set up a point-of-sale session before selling: the print ticket type, fixed or
 * mobile cash register mode, sector and store, and whether items are added by tapping or dragging.
 * onCreate opens the "PREFUSUARIO" preferences, then init() reads the operator, event, sector and
 * store from Session and sets each widget to match. bts() then attaches the listeners that write
 * each later change back to Session or to the preferences. init() must run before bts(), so the
 * RadioGroup check() calls made while restoring state do not reach the radio listeners. Changing
 * the store also updates the operator's sector and store in the database, resets the register's
 * sync value and starts SincronizarCaixaInfo.
 */
package quameza.pdvs_;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.Models.TipoTicket;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.SincronizarCaixaInfo;
import quameza.pdvs_.util.Util;

/**
 * The view and helper fields below are assigned in init() and read later by the listeners built in
 * bts() and loadStores().
 */
public class SelectActivity extends NfcActivity{

    Context context;
    RadioGroup rgFixo, rgArrastar;
    Button btCancelar, btContato, btSangria, btTroco;
    TextView data, evento, btFechar;
    ImageView btSetTicket , ico_ncf;
    /**
     * Radio button ids set in init(); the RadioGroup listeners in bts() compare checkedId against
     * fixocheckedId and arrastarcheckedId.
     */
    int volantechecedId, fixocheckedId, clicarcheckedId, arrastarcheckedId;
    BaseUrl BU;
    String BASE_URL;
    Session session;
    Spinner sectorsSpinner, spinnerTipoTicket, storeSpinner;
    LinearLayout layout_topo;
    ImageView sincronizar;
    /**
     * Counts taps on layout_topo and is never reset, so the fourth tap and every tap after it each
     * call util.showNFC.
     */
    int clicks = 0;
    Evento EVENTO;
    Operador OPERADOR;
    EventHelper EH;
    SectorHelper SH;
    /**
     * Private "PREFUSUARIO" preferences; this screen reads and writes only the "arrastar" boolean
     * in them.
     */
    SharedPreferences prefs;
    StoreHelper storeHelper;
    List<Store> listStores;
    List<Sector> sectors;
    Util util;
    TextView tvSelectStore;
    ProSwipeButton proSwipeBtn;
    Button btListarVendas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Assigned before init() runs, because init() reads "arrastar" from it to restore the tap
        // or drag choice.
        prefs = getSharedPreferences("PREFUSUARIO", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        context = this;
        init();
        bts();
    }

    void init(){
        BU = new BaseUrl(this);
        BASE_URL = BU.URL;
        util = new Util(this);
        storeHelper = new StoreHelper(this);
        evento = findViewById(R.id.evento);
        data = findViewById(R.id.dataevento);
        rgFixo = findViewById(R.id.rgFixo);
        rgArrastar = findViewById(R.id.rgArrastar);
        btContato = findViewById(R.id.btContato);
        session = new Session(this);
        // Each visit first saves the operator with boss = 1, and the register-type block further
        // down raises it to 2 when a fixed register was saved. OPERADOR is then read back from the
        // session after that write.
        Operador o = session.OPERADOR();
        o.boss = 1;
        session.setOperator(o);
        OPERADOR = session.OPERADOR();

        layout_topo = findViewById(R.id.layout_topo);
        sincronizar = findViewById(R.id.btSinc);
        SH = new SectorHelper(this);
        sectors = SH.allSectors();
        sectorsSpinner = findViewById(R.id.spinnerSelectSector);
        storeSpinner = findViewById(R.id.spinnerSelectStore);
        // Hidden by default; it is shown only when fixed register mode (tipo caixa 1) is restored
        // or chosen.
        storeSpinner.setVisibility(View.INVISIBLE);
        proSwipeBtn = findViewById(R.id.btConfigurarVendas);

        EH = new EventHelper(this);
        EVENTO = session.EVENTO();

        Log.e("EEVV", (EVENTO.id).toString());

        btListarVendas = findViewById(R.id.btListarVendas);
        btListarVendas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectActivity.this, ListarVendasActivity.class);
                startActivity(intent);
            }
        });

        btSetTicket = findViewById(R.id.btSetLinkPainel);

        spinnerTipoTicket = findViewById(R.id.spinnerEvento);

        // The types are added in id order, so each sits at list position id - 1, which the restore
        // below relies on.
        TipoTicket t1 = new TipoTicket(1, "Ticket Individual");
        TipoTicket t2 = new TipoTicket(2, "Nota Resumida");
        TipoTicket t3 = new TipoTicket(3, "Ticket e Nota");
        TipoTicket t4 = new TipoTicket(4, "Ficha Dupla");

        List<TipoTicket> tipos = new ArrayList<TipoTicket>();
        tipos.add(t1);
        tipos.add(t2);
        tipos.add(t3);
        tipos.add(t4);
        ArrayAdapter<TipoTicket> tipoTicketAdapter = new ArrayAdapter<TipoTicket>(this, android.R.layout.simple_spinner_item, tipos);
        spinnerTipoTicket.setAdapter(tipoTicketAdapter);

        // Restores the saved print type: tipo_ticket 3 selects position 2, "Ticket e Nota". Zero
        // or a negative value leaves the adapter's first item selected.
        if(EVENTO.tipo_ticket > 0) spinnerTipoTicket.setSelection(EVENTO.tipo_ticket-1, true);

        btSetTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Ficha Dupla (id 4) needs a starting ticket number, so it goes through the
                // dialog and is saved only if that dialog confirms; the other types are saved to
                // the event at once.
                TipoTicket tt = (TipoTicket)spinnerTipoTicket.getSelectedItem();
                if(tt.id == 4){
                    ShowDialogFichaDupla(tt);
                }else {
                    EVENTO.tipo_ticket = tt.id;
                    session.setEvent(EVENTO);
                    Log.e("tipo Ticket", tt.id + " : " + tt.tipo);
                    Toast.makeText(SelectActivity.this, "Impressão Alterada para: " + tt.tipo, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Log.e("evento", "" + EVENTO.id);
        // An id of 0 means the session holds no event. date_event is split on '-' and shown in
        // reverse part order, so parts a-b-c display as c/b/a; a value with fewer than three parts
        // throws ArrayIndexOutOfBoundsException.
        if (EVENTO.id != 0) {
            evento.setText(EVENTO.title);
            String[] data2 = EVENTO.date_event.split("-");
            data.setText(data2[2] + "/" + data2[1] + "/" + data2[0]);
        } else {
            evento.setText("NENHUM EVENTO");
            Toast.makeText(this, "Operador não cadastrado neste evento!", Toast.LENGTH_SHORT).show();
        }

        btTroco = findViewById(R.id.btSalvarOperador);
        btFechar = findViewById(R.id.btFechamento);
        btCancelar = findViewById(R.id.btVerificar);
        btSangria = findViewById(R.id.btCaixasAnteriores);
        tvSelectStore = findViewById(R.id.tvSelectStore);

        // Restores the register type saved by the rgFixo listener: 1 is fixed, which shows the
        // store picker and sets boss to 2, and 2 is mobile, which hides it and sets boss to 1. A
        // value of 0 or less only checks mobile, storing no type, and boss stays at the 1 saved
        // above.
        if (session.getTipoCaixa() > 0) {
            Operador o2 = session.OPERADOR();
            if (session.getTipoCaixa() == 1) {
                rgFixo.check(R.id.radio_fixo);
                storeSpinner.setEnabled(true);
                tvSelectStore.setVisibility(View.VISIBLE);
                storeSpinner.setVisibility(View.VISIBLE);
                o2.boss = 2;
            }

            if (session.getTipoCaixa() == 2) {
                rgFixo.check(R.id.radio_volante);
                storeSpinner.setEnabled(false);
                tvSelectStore.setVisibility(View.INVISIBLE);
                storeSpinner.setVisibility(View.INVISIBLE);
                o2.boss = 1;
            }
            session.setOperator(o2);
        } else {
            rgFixo.check(R.id.radio_volante);
        }

        volantechecedId = R.id.radio_volante;
        fixocheckedId = R.id.radio_fixo;
        clicarcheckedId = R.id.radio_clicar;
        arrastarcheckedId = R.id.radio_arrastar;

        // Restores the tap or drag choice; when the key is missing, tap (radio_clicar) is checked.
        if(prefs.getBoolean("arrastar", false)){
            rgArrastar.check(R.id.radio_arrastar);
        }else {
            rgArrastar.check(R.id.radio_clicar);
        }

        session.getTipoCaixa();
        ArrayAdapter<Sector> sectorAdapter = new ArrayAdapter<Sector>(this, android.R.layout.simple_spinner_item, sectors);
        sectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sectorsSpinner.setAdapter(sectorAdapter);

        // Finds the saved sector by id. If several match, the last one wins; if none matches,
        // index stays 0 and the first sector is selected. loadStores() then receives the saved
        // sector object itself.
        if(session.SECTOR() != null) {
            Sector sect = session.SECTOR();
            int index = 0;
            int cont = 0;
            for(Sector s : sectors){
                if (s.id == sect.id){
                    index = cont;
                }
                cont++;
            }
            sectorsSpinner.setSelection(index, true);
            sectorsSpinner.setSelected(true);
            loadStores(sect);
        }
    }

    /**
     * Rebuilds the store spinner for one sector, restores the saved store and attaches a new
     * selection listener. It is called from init() and again on each sector spinner selection, and
     * each call replaces the previous listener.
     */
    void loadStores(final Sector sector){

        storeSpinner.setAdapter(null);
        listStores = storeHelper.storessector(sector.id);
        ArrayAdapter<Store> storeAdapter = new ArrayAdapter<Store>(this, android.R.layout.simple_spinner_item, listStores);
        storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storeSpinner.setAdapter(storeAdapter);
        storeSpinner.setEnabled(true);

        // Same lookup as for sectors: the last id match wins, and no match selects position 0.
        if(session.STORE() != null) {
            Store store = session.STORE();
            int index = 0;
            int cont = 0;
            for (Store s : listStores) {
                if (s.id == store.id) {
                    index = cont;
                }
                cont++;
            }
            storeSpinner.setSelection(index, true);
            // Once a store is restored, SincronizarCaixaInfo starts one second later through a
            // Handler bound to the looper of the thread that called loadStores().
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SincronizarCaixaInfo(context, false);
                }
            }, 1000);
        }

        // sector is final, so this listener keeps the sector it was built for. A selection records
        // the operator's sector and store in the database, resets the current register's sync
        // value to 0 and starts SincronizarCaixaInfo again.
        storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Store s = (Store) ((Spinner) findViewById(R.id.spinnerSelectStore)).getSelectedItem();
                Session session = new Session(SelectActivity.this);
                session.setStore(s);
                new OperatorsHelper(context).updateSectorStore(session.OPERADOR().id, sector.id, s.id);
                new CaixaHelper(context).updateSync(session.CAIXA().uuid, 0);
                new SincronizarCaixaInfo(context, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Asks for the next ticket number before switching to Ficha Dupla. The field takes numeric
     * input and at most four characters, so an accepted value runs from 0 to 9999; for example,
     * "0042" is stored as 42.
     */
    private void ShowDialogFichaDupla(final TipoTicket ticket) {

        final EditText ticketEditText = new EditText(context);
        ticketEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ticketEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ticketEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertStyle)
                .setTitle("Qual o próximo ticket?")
                .setIcon(R.drawable.icon_p)
                .setView(ticketEditText)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String valor_inicial = String.valueOf(ticketEditText.getText());
                                // On OK with empty input, as on Cancel, tipo_ticket and the
                                // starting value stay unchanged. With four digits at most,
                                // parseInt cannot overflow.
                                if (!valor_inicial.equals("")) {
                                    int v = Integer.parseInt(valor_inicial);
                                    session.setValorInicialFichaDupla(v);
                                    EVENTO.tipo_ticket = ticket.id;
                                    session.setEvent(EVENTO);
                                    Log.e("tipo Ticket", ticket.id + " : " + ticket.tipo);
                                    Toast.makeText(SelectActivity.this, "Impressão Alterada para: " + ticket.tipo, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
        dialog.show();

    }

    /**
     * Attaches every click, radio, swipe and spinner listener, and relies on init() having
     * assigned all the views it uses.
     */
    void bts() {

        layout_topo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks++;
                if (clicks >= 4) {
                    util.showNFC(context, "ConfigTecnicoActivity");
                }
            }
        });

        // Syncing needs confirmation: "SIM" opens Sync and finishes this screen, and "NÃO" only
        // closes the dialog.
        sincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(SelectActivity.this, R.style.AlertStyle)
                        .setTitle("TEM CERTEZA QUE QUER SINCRONIZAR?")
                        .setIcon(R.drawable.warning)
                        .setMessage("Você precisa estar conectado ao WIFI!")
                        .setPositiveButton("SIM",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent sinc = new Intent(SelectActivity.this, Sync.class);
                                        startActivity(sinc);
                                        finish();
                                    }
                                })
                        .setNegativeButton("NÃO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
                dialog.show();
            }
        });

        // Hides the sync button when util.isOnline() returns false. The check runs on a separate
        // thread, and the button is changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!util.isOnline()){
                    runOnUiThread(() -> {
                        sincronizar.setEnabled(false);
                        sincronizar.setVisibility(View.INVISIBLE);
                    });
                }
            }
        }).start();

        btCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelarTicket();
            }
        });

        btContato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContato();
            }
        });

        btSangria.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sangria();
            }
        });

        btFechar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFechamento();
            }
        });

        btTroco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                troco();
            }
        });

        // o is read from the session once, when bts() runs and after init() has stored the
        // restored boss value; every later change edits and saves that same object.
        rgFixo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            Operador o = session.OPERADOR();

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same mapping as the restore in init(): fixed saves tipo caixa 1 with boss 2, and
                // any other choice saves 2 with boss 1.
                if (checkedId == fixocheckedId) {
                    storeSpinner.setEnabled(true);
                    tvSelectStore.setVisibility(View.VISIBLE);
                    storeSpinner.setVisibility(View.VISIBLE);
                    o.boss = 2;
                    session.setTipoCaixa(1);
                } else {
                    storeSpinner.setEnabled(false);
                    tvSelectStore.setVisibility(View.INVISIBLE);
                    storeSpinner.setVisibility(View.INVISIBLE);
                    o.boss = 1;
                    session.setTipoCaixa(2);
                }
                session.setOperator(o);
            }
        });

        // Saves the tap or drag choice under "arrastar", true only for radio_arrastar; init()
        // reads it back on the next visit.
        rgArrastar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == arrastarcheckedId) {
                    prefs.edit().putBoolean("arrastar", true).apply();
                } else {
                    prefs.edit().putBoolean("arrastar", false).apply();
                }
            }
        });


        // Waits 500 ms after a confirmed swipe, then shows the success icon and opens
        // ProductsActivity, which also finishes this screen.
        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proSwipeBtn.showResultIcon(true);
                        showProducts();
                    }
                }, 500);

            }
        });

        // Saves the chosen sector and reloads its stores. Because loadStores() restores any store
        // saved in the session and schedules a sync, a sector change can also start
        // SincronizarCaixaInfo.
        sectorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Sector s = (Sector) ((Spinner) findViewById(R.id.spinnerSelectSector)).getSelectedItem();
                Session session = new Session(SelectActivity.this);
                session.setSector(s);
                loadStores(s);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void cancelarTicket() {
        Intent intent = new Intent(SelectActivity.this, ReadQrActivity.class);
        startActivity(intent);
    }

    private void cancelarVenda(){
        Intent intent = new Intent(SelectActivity.this, CancelAndReprintActivity.class);
        startActivity(intent);
    }

    /**
     * Like showProducts(), this finishes the activity, so back does not return here; the sangria,
     * troco, cancel and closing screens leave it on the back stack.
     */
    private void showContato(){
        Intent intent = new Intent(SelectActivity.this, ContatoActivity.class);
        startActivity(intent);
        finish();
    }

    public void showProducts() {
            Intent intent = new Intent(SelectActivity.this, ProductsActivity.class);
            startActivity(intent);
            finish();
    }

    private void sangria(){
        Intent intent = new Intent(SelectActivity.this, ValorSangriaActivity.class);
        startActivity(intent);
    }

    private void troco(){
        Intent intent = new Intent(SelectActivity.this, ValorTrocoActivity.class);
        startActivity(intent);
    }

    /**
     * Passes "origemConfig" = true to FechamentoActivity, and this activity stays on the back
     * stack.
     */
    private void showFechamento(){
        Intent intent = new Intent(SelectActivity.this, FechamentoActivity.class);
        intent.putExtra("origemConfig", true);
        startActivity(intent);
    }

    /**
     * ConfigTecnicoActivity is reached here only through util.showDialogPIN, which receives the
     * prepared intent and false.
     */
    void chefedecaixaboss() {
        Intent boss = new Intent(this, ConfigTecnicoActivity.class);
        util.showDialogPIN(this, boss, false);
    }

    /**
     * Back does nothing, so this screen is left only through actions that start another screen or
     * finish it, such as contact, products or sync.
     */
    @Override
    public void onBackPressed() {
    }

}
