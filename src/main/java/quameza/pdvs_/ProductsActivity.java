/*
 * Sales screen where the operator picks products from store tabs and goes on to payment. init
 * wires the tab pager, session data and helpers. It also checks the register for unprinted sales:
 * when there are any, the cart is refilled from them and the pager and finish buttons are hidden
 * until the operator retries printing. onResume picks the swipe or tap finish control from a
 * preference, and both controls lead to showOk, which sends the static productsVendidos list to
 * SelectPaymentActivity. Static views and static colour methods let other code change the status
 * line, total and store logo.
 */
package quameza.pdvs_;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.ui.main.SectionsPagerAdapter;
import quameza.pdvs_.util.SincronizarVendas;
import quameza.pdvs_.util.Util;

 public class ProductsActivity extends NfcActivity {


    /**
     * Static cart shared across the app; init replaces it with an empty list each time this
     * activity is created.
     */
    public static ArrayList<Product> productsVendidos;
    SectionsPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;

    Button btnFinalizarVenda;
    TabLayout tabs;

    SharedPreferences prefs;
    /**
     * Static so that lineYellow, lineGreen and lineRed can reach it without an instance; it stays
     * null until init runs.
     */
    public static LinearLayout line;
    /**
     * Only read here: while true, the back button shows a wait message instead of starting another
     * sync.
     */
    public static boolean SINCRONIZANDO_VENDAS = false;
    Session session;
    Store STORE;
    Context CONTEXT;
    Operador OPERADOR;
    ProductHelper PH;
    SalesHelper SH;
    ImageView nfc;
    ImageHelper im;
    public static TextView TOTAL;
    ImageView trash;
    /**
     * Unprinted sales of the current register, loaded once in init; onResume also checks it to
     * keep the finish controls hidden.
     */
    ArrayList<Sale> notPrint;
    Util U;
    View coordinatorLayout;
    public static ProSwipeButton proSwipeBtn;
    public static ImageView loja;
    boolean arrastar = false;
    /**
     * Payment method handed to the print screen; with several unprinted sales it holds the payment
     * of the last one.
     */
    String FORMA;
    TextView tvSector;
    /**
     * Never reset, so the fourth tap on the store logo opens the NFC screen and so does every tap
     * after it.
     */
    int clicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        prefs = getSharedPreferences("PREFUSUARIO", MODE_PRIVATE);
        init();
        bts();
    }

    void init() {
        tvSector = findViewById(R.id.tvSector);
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        btnFinalizarVenda = findViewById(R.id.btnFinalizarVenda);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        line = findViewById(R.id.line);
        U = new Util(this);
        nfc = findViewById(R.id.nfc);
        im = new ImageHelper(this);
        CONTEXT = this;
        session = new Session(this);
        STORE = session.STORE();
        OPERADOR = session.OPERADOR();
        PH = new ProductHelper(this);
        // Called on every creation of this screen, including the restart done by the trash button.
        PH.cleanAmount();
        trash = findViewById(R.id.trash);
        TOTAL = findViewById(R.id.tvtotal);
        productsVendidos = new ArrayList<>();
        loja = findViewById(R.id.imageStoe);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        proSwipeBtn = findViewById(R.id.finalizarvenda);
        PH = new ProductHelper(this);
        SH = new SalesHelper(this);
        // Unprinted sales of the current register. When there are any, the pager and both finish
        // buttons are hidden, and onResume leaves them so: the way on is "Tentar Novamente".
        notPrint = (ArrayList<Sale>) SH.salesNotPrint(session.CAIXA());
        // Must run after the tabs are attached to the pager and STORE is set, since it reads the
        // selected tab title and the session store.
        setarLogo();
        coordinatorLayout = findViewById(R.id.CoordinatorLayout);
        if (notPrint.size() > 0) {

            viewPager.setVisibility(View.INVISIBLE);
            proSwipeBtn.setVisibility(View.INVISIBLE);
            btnFinalizarVenda.setVisibility(View.INVISIBLE);

            for (Sale s : notPrint) {
                FORMA = s.payment;
                // Puts each unprinted sale's product back into the cart, one entry per sale row.
                productsVendidos.add(s.product);
            }
            Snackbar.make(coordinatorLayout, "Existem " + notPrint.size() + " ticket(s) não impressos", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Tentar Novamente", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Runs on a new thread with a one-second pause before imprimir, which
                            // starts the print screen and finishes this one.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        imprimir();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            thread.start();
                        }
                    }).show();
        }
        if (session.SECTOR() != null) {
            // Appends to the text already in the view, adding " GETNET" when the Util flag is set.
            tvSector.append(session.SECTOR().title);
            if (U.isGetNet) tvSector.append(" GETNET");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a change to the preference made on another screen applies when
        // the operator comes back.
        arrastar = prefs.getBoolean("arrastar", false);
        // With unprinted sales, both finish controls stay hidden as set in init.
        if (notPrint.size() > 0) return;
        if (arrastar) {
            proSwipeBtn.setVisibility(View.VISIBLE);
            btnFinalizarVenda.setVisibility(View.GONE);
        } else {
            proSwipeBtn.setVisibility(View.GONE);
            btnFinalizarVenda.setVisibility(View.VISIBLE);
        }


    }


    void bts() {

        loja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks++;
                if (clicks >= 4) {
                    showNFC();
                }
            }
        });
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts this screen, so init runs again: the cart becomes a new empty list and
                // cleanAmount is called again.
                Intent intent = new Intent(ProductsActivity.this, ProductsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog with three choices; each one opens its screen or read mode and then
                // dismisses the dialog.
                View 	vi = LayoutInflater.from(ProductsActivity.this).inflate(R.layout.nfc_products, null);
                final AlertDialog nfcDialog = new AlertDialog.Builder(ProductsActivity.this).create();
                nfcDialog.setView(vi);
                vi.findViewById(R.id.newCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductsActivity.this, NewCardActivity.class);
                        startActivity(intent);
                        nfcDialog.dismiss();

                    }
                });
                vi.findViewById(R.id.credit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReadFragment("addcredito");
                        nfcDialog.dismiss();
                        
                    }
                });
                vi.findViewById(R.id.consultarcredito).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       showReadFragment("credito");
                        nfcDialog.dismiss();
                        
                    }
                });
                nfcDialog.show();

            }
        });


        btnFinalizarVenda.setOnClickListener(view ->{
           showOk();
        });


        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Only operators with boss equal to 1 get the logo updated on tab change; for
                // others it stays as setarLogo set it.
                if (OPERADOR.boss == 1) {
                    String titulo = tab.getText().toString();
                    StoreHelper store = new StoreHelper(ProductsActivity.this);
                    Store s = store.storeByname(titulo);
                    loja.setImageBitmap(im.loadImageBitmap(ProductsActivity.this, s.image));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {

                // A zero-delay post runs the reset and showOk after the swipe callback returns, on
                // the looper of the thread that created the Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the swipe button to show a failed result, so it can be swiped
                        // again whether or not the cart is empty.
                        proSwipeBtn.showResultIcon(false);
                        showOk();

                    }
                }, 0);

            }
        });


    }


    /**
     * Loads the store by id and sets its image on the static logo view.
     */
    public void setImage(int id_loja) {
        ImageHelper ih = new ImageHelper(this);
        StoreHelper storeHelper = new StoreHelper(this);
        Store store = storeHelper.storeById(id_loja);
        ProductsActivity.loja.setImageBitmap(ih.loadImageBitmap(this, store.image));
    }




    private void showOk() {
        try {
            // An empty cart only shows a message; otherwise the whole list goes as the "lista"
            // extra and this screen stays in the back stack.
            if (productsVendidos.size() != 0) {
                Intent intent = new Intent(ProductsActivity.this, SelectPaymentActivity.class);
                intent.putExtra("lista", productsVendidos);
                startActivity(intent);
            } else {
                Toast.makeText(ProductsActivity.this,
                        "Você precisa selecionar ao menos um produto",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception is written through Util.gravarLog instead of reaching the user.
            Util.gravarLog(this, e.getMessage(), "Entre a linha 293 e 297", getClass().getSimpleName(), false);
        }
    }


    private void setarLogo() {
        try {
            // Uses the first selected tab's title; a null tab or title throws and ends up in the
            // catch below.
            int position = tabs.getSelectedTabPosition();
            TabLayout.Tab tab = tabs.getTabAt(position);
            String titulo = tab.getText().toString();

            // The session store's image is used when the tab title matches that store, or when
            // getTipoCaixa is 1; otherwise the store is looked up by the tab title.
            if (titulo.equals(STORE.title)) {

                loja.setImageBitmap(im.loadImageBitmap(CONTEXT, STORE.image));

            } else {
                if (session.getTipoCaixa() == 1) {
                    loja.setImageBitmap(im.loadImageBitmap(CONTEXT, STORE.image));
                } else {
                    StoreHelper store = new StoreHelper(this);
                    Store s = store.storeByname(titulo);
                    loja.setImageBitmap(im.loadImageBitmap(this, s.image));
                }
            }
        } catch (Exception e) {
            Util.gravarLog(this, e.getMessage(), "Entre a linha 308 e 317", getClass().getSimpleName(), false);
        }
    }

    /**
     * Called from the retry thread, not the UI thread; it opens the non-Cielo print screen and
     * finishes this one.
     */
    private void imprimir() {
        Intent intent = new Intent(ProductsActivity.this, PrintActivityNonCieloActivity.class);
        // "notprint" is set only when unprinted sales exist, and the change flag is always sent as
        // "nao".
        if (notPrint.size() > 0) intent.putExtra("notprint", true);
        intent.putExtra("forma", FORMA);
        intent.putExtra("troco", "nao");
        startActivity(intent);
        finish();
    }



    void showNFC() {
        U.showNFC(this, "SelectActivity");
    }


    /**
     * The colour methods ignore every exception, so a call made while line is still null changes
     * nothing.
     */
    public static void lineYellow() {
        try {
            line.setBackgroundColor(Color.parseColor("#FFC107"));
        } catch (Exception e) {
        }
    }

    public static void lineGreen() {
        try {
            line.setBackgroundColor(Color.parseColor("#30B55C"));
        } catch (Exception e) {
        }
    }

    public static void lineRed() {
        try {
            line.setBackgroundColor(Color.parseColor("#F51707"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed(){
        // super is not called, so back never closes this screen directly; it only starts a sale
        // sync when none is running.
        if (!SINCRONIZANDO_VENDAS) {
            new SincronizarVendas(this,false);
        } else {
            Toast.makeText(this, "Já existe um sincronismo em andamento. Aguarde!", Toast.LENGTH_SHORT).show();
        }
    }


}
