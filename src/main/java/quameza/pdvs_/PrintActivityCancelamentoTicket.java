/*
 * Cancellation slip screen. It shows a looping animation while a worker thread prints the slip on
 * Gertec terminals, then opens SelectActivity, starts the sales sync and finishes. The Gertec
 * printer is created and set up in onCreate before the thread starts. printDataGertec builds each
 * block of the slip, and printMsg applies that block's style to the shared ConfigPrint before
 * printing it. On GetNet terminals the thread only starts the animation, and the screen stays
 * open.
 */
package quameza.pdvs_;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.gertec.gedi.exceptions.GediException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.DateFormat;

import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.SincronizarVendas;
import quameza.pdvs_.util.Util;

/**
 * Cancellation receipt of one ticket, cancelled by ShowSaleActivity before it starts this screen
 * with "idsale" (Sale.id) and "forma". Prints as PrintActivityCancelamentoVenda does for a whole
 * sale, then uploads and returns to SelectActivity.
 */
public class PrintActivityCancelamentoTicket extends AppCompatActivity {
    Sale sale;
    String forma;
    Session session;
    Context ctx;
    Util U;

    private ConfigPrint configPrint = new ConfigPrint();
    private GertecPrinter gertecPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_complete_sale);
        ctx = this;
        U = new Util(this);
        session = new Session(this);
        forma = getIntent().getStringExtra("forma");
        // The id falls back to 0 when the "idsale" extra is missing.
        sale = new SalesHelper(ctx).saleById(getIntent().getIntExtra("idsale", 0));

        gertecPrinter = new GertecPrinter(this, ctx);
        // A failed printer setup is only logged, and printing is still tried later on the worker
        // thread.
        try {
            gertecPrinter.ImpressoraOutput();
            gertecPrinter.ImpressoraInit();
        } catch (GediException e) {
            e.printStackTrace();
            Log.e("erro", "Iniciando printer" + e.getMessage());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Glide has to target the ImageView from the main thread, so the load is posted
                // there from the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = findViewById(R.id.processando);
                        Glide.with(PrintActivityCancelamentoTicket.this).load(R.drawable.processando).placeholder(R.drawable.processando).error(R.drawable.profile_pic).into(new DrawableImageViewTarget(imageView) {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // Only an animated GIF gets the ten-loop limit; any other
                                // drawable, such as the error image, is shown as it is.
                                if (resource instanceof GifDrawable) {
                                    ((GifDrawable) resource).setLoopCount(10);
                                }
                                super.onResourceReady(resource, transition);
                            }
                        });
                    }
                });
                // As in PrintActivityCancelamentoVenda, only Gertec terminals print the receipt,
                // and GetNet terminals stay on this screen.
                if (!U.isGetNet) {
                    // The finally block makes sure navigation, the sync and finish happen even
                    // when printing throws.
                    try {
                        if (U.isGertec) {
                            printDataGertec();
                        }
                    } finally {
                        Intent it = new Intent(ctx, SelectActivity.class);
                        startActivity(it);
                        new SincronizarVendas(ctx, false);
                        // This code runs on the worker thread, so the Toast has to be posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Aguarde Sincronizando...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        try {
                            gertecPrinter.ImpressoraOutput();
                        } catch (GediException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }
            }
        }).start();
    }

    /**
     * Every call sets all the style fields again on the one shared configPrint, so no style
     * carries over from the previous block. The monospace font keeps the space-padded columns from
     * produto and quantidade lined up. Any failure is only logged, so the following blocks still
     * print.
     */
    private void printMsg(String texto, int tamanho, String alinhamento, boolean bold, int pular_linha) {
        try {
            configPrint.setNegrito(bold);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento(alinhamento);
            configPrint.setTamanho(tamanho);
            configPrint.setFonte("MONOSPACE");
            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto(texto);
            gertecPrinter.avancaLinha(pular_linha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void printDataGertec() {
        try {
            // Locale short date plus the locale's default time format, for example "dd/MM/yy
            // HH:mm:ss" on a pt-BR device.
            String mydate = DateFormat.getDateInstance(DateFormat.SHORT).format(new java.util.Date()) + " " + DateFormat.getTimeInstance().format(new java.util.Date());

            gertecPrinter.getStatusImpressora();
            printMsg("COMPROVANTE DE CANCELAMENTO", 30, "CENTER", true, 0);
            printMsg(mydate + "\n--------------------------------\n", 18, "CENTER", false, 10);

            // One ticket is one item of its sale price.
            String item = produto(Util.replaceString(sale.product.title)) + quantidade("x1") + " " + Util.converterDoubleString(sale.price) + "\n";
            // Example: a title of "Agua" gives "Agua" plus 14 spaces, then "x1" plus 4 spaces,
            // then " 5.00", which is 29 characters, inside the 32-dash rule. A title longer than
            // 18 characters is not cut, so it pushes the later columns right.
            printMsg(item, 18, "LEFT", false, 10);
            printMsg("TOTAL: R$" + Util.converterDoubleString(sale.price) + "\n", 20, "LEFT", false, 0);

            String msg = "--------------------------------\n";
            msg += Util.replaceString(session.EVENTO().title) + " \n";
            msg += "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
            msg += "Operador: " + session.OPERADOR().name + "\n";
            msg += "Forma de Pagamento: " + "\n";
            msg += forma + "\n";
            // The trailing blank lines, plus the 11 lines printMsg advances afterwards, feed the
            // finished slip out of the printer.
            msg += "--------------------------------\n\n\n\n\n\n";
            printMsg(msg, 18, "CENTER", false, 11);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the slip whether or not an exception stopped it partway.
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Right-pads with spaces up to 18 characters: "Cerveja" gets 11 spaces. A string of 18 or more
     * characters is returned unchanged.
     */
    private String produto(String p) {
        String chars = "";
        for (int i = p.length(); i < 18; i++) {
            chars += " ";
        }
        return p + chars;
    }

    /**
     * Same padding as produto with a width of 6: "x1" becomes "x1" plus 4 spaces.
     */
    private String quantidade(String p) {
        String chars = "";
        for (int i = p.length(); i < 6; i++) {
            chars += " ";
        }
        return p + chars;
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
