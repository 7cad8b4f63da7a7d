/*
 * Finishes a sale once payment is done: it plays a sound, shows a looping GIF, and on a worker
 * thread stores one Sale per cart product under the shared UUIDVENDA. It then tops up a card when
 * one is given, builds an Operation from the payment extras, and rewrites forma into a printable
 * summary of amounts. Without NFe, print opens the print screen at once. With NFe,
 * EmitirNotaFiscal requests the note first and calls print when it finishes. The worker thread
 * writes forma, idsVenda, operation and numeroNF, and print later reads them to fill the print
 * screen's extras.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

import webMania.NFe;

public class CompleteSaleActivity extends AppCompatActivity {

    /**
     * forma starts as the payment method from the intent and is overwritten with the amount
     * summary once an Operation is built; troco is only ever compared with the literal "troco".
     */
    String forma, troco;
    protected Context context;
    SalesHelper SH;
    Sale sale;
    Util U;
    ArrayList<Product> list;
    ArrayList<Sale> salesList;
    /**
     * Kept as text: it is parsed to a double for single-method payments and sent unchanged as
     * valor_pagamento in the NFe request.
     */
    String VALORTOTAL;
    ProductHelper PH;
    Session session;
    OperationHelper OH;
    MediaPlayer mp;
    String CPF, NUMERO, serie;

    /**
     * Both are set to 0.0 just before the Operation is stored.
     */
    protected Double latitude, longitude;
    NFe nFe;
    ProgressDialog pDialog;
    /**
     * An empty numeroNF is read in onPostExecute as no note number returned, so the sale rows are
     * then left without the NFe update.
     */
    String numeroNF = "", protocolo;
    /**
     * Built only when the first cart product has an id other than 0 or 9999; otherwise the field
     * stays null.
     */
    Operation operation;
    /**
     * Ids of the stored sales in cart order, handed to the print screen as "idsVenda".
     */
    ArrayList<Integer> idsVenda = new ArrayList<>();
    String URL, BASE_URL, UUIDVENDA;
    BaseUrl BU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_complete_sale);
        // Any exception during setup is only logged, so the worker thread below is still started.
        try {
            BU = new BaseUrl(this);
            BASE_URL = BU.URL;
            URL = BASE_URL + "app/v0/savesalenow";
            mp = MediaPlayer.create(CompleteSaleActivity.this, R.raw.cash);
            mp.start();
            session = new Session(this);
            U = new Util(this);
            OH = new OperationHelper(this);
            SH = new SalesHelper(this);

            // Expects the extras "lista", "forma", "VALORTOTAL", "troco" and "UUIDVENDA", and
            // "card_uuid" for a top-up. The customer document comes from the session, not the intent.
            list = (ArrayList<Product>) getIntent().getSerializableExtra("lista");
            forma = getIntent().getStringExtra("forma");
            VALORTOTAL = getIntent().getStringExtra("VALORTOTAL");
            CPF = session.CPFCLIENTE();
            nFe = new NFe(CompleteSaleActivity.this);
            troco = getIntent().getStringExtra("troco");
            UUIDVENDA = getIntent().getStringExtra("UUIDVENDA");
            salesList = new ArrayList<>();
            // The dialog is only built when NFe is on. EmitirNotaFiscal, its only user, is only
            // started under the same condition.
            if (session.getNfe() == 1) {
                pDialog = new ProgressDialog(CompleteSaleActivity.this, R.style.AlertStyle);

            }
            ImageView gifImageView = findViewById(R.id.processando);
            Glide.with(this)
                    .load(R.drawable.processando)
                    .placeholder(R.drawable.processando) // Este é o recurso para exibir como um placeholder até que o GIF esteja pronto
                    .error(R.drawable.profile_pic) // Este é o recurso para exibir em caso de erro
                    .into(new DrawableImageViewTarget(gifImageView) {
                        // The loop count is set before calling super, which puts the drawable into
                        // the ImageView and starts the animation.
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if (resource instanceof GifDrawable) {
                                GifDrawable gifDrawable = (GifDrawable) resource;
                                gifDrawable.setLoopCount(GifDrawable.LOOP_FOREVER); // Defina o loop como infinito
                            }
                            super.onResourceReady(resource, transition);
                        }
                    });
        } catch (Exception e) {
            Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre 78 e 125", getClass().getSimpleName(), false);
        }
        // Runs on its own thread in a fixed order: store the sales, top up the card, build the
        // Operation and summary, then print, store the Operation and start NFe.
        Thread thread = new Thread(() -> {
            try {
                for (Product p : list) {
                    // Each product becomes its own Sale of type 1, and all of them share UUIDVENDA
                    // so they can later be found as one sale.
                    sale = new Sale();
                    sale.price = p.price;
                    sale.product = p;
                    sale.type = 1;
                    sale.payment = forma;
                    sale.store = p.store_id;
                    sale.sector = session.SECTOR().id;
                    sale.venda = UUIDVENDA;
                    // The id returned by insertSale is passed to SALE to read the row back, so
                    // salesList and idsVenda hold the stored records rather than the unsaved
                    // objects.
                    long i = SH.insertSale(sale);
                    Sale s = SH.SALE(i);
                    Log.e("SSUUID", s.uuid);
                    salesList.add(s);
                    idsVenda.add(s.id);
                }
                // Reached only after every product was stored; if any insert throws, the catch
                // skips the top-up.
                creditarCartao();
            } catch (Exception e) {
                Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 134 e 154", getClass().getSimpleName(), false);
            }

            // When the first product's id is 0 or 9999, no Operation or summary is built and forma
            // keeps the raw method name that print sends on.
            if (list.get(0).id != 0 && list.get(0).id != 9999) {
                try {
                    operation = new Operation();
                    operation.uuid = UUIDVENDA;
                    Operador operador = session.OPERADOR();
                    operation.user_id = operador.id;
                    operation.event_id = session.EVENTO().id;
                    // boss maps to tipo_caixa as 1 to "V", 2 to "F" and 3 to "C"; 0 or any other
                    // value leaves tipo_caixa unset.
                    switch (operador.boss) {
                        case 0:
                            break;
                        case 1:
                            operation.tipo_caixa = "V";
                            break;
                        case 2:
                            operation.tipo_caixa = "F";
                            break;
                        case 3:
                            operation.tipo_caixa = "C";
                            break;
                    }

                } catch (Exception e) {
                    Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 169 e 186", getClass().getSimpleName(), false);
                }
                // A single payment method puts the whole VALORTOTAL into its field; for example
                // forma "DEBITO" with "25.50" gives debito 25.5. Double.parseDouble needs a dot
                // decimal, so a comma value throws and is only logged.
                if (forma.equals("DINHEIRO") || forma.equals("CREDITO") || forma.equals("DEBITO") || forma.equals("VOUCHER") || forma.equals("CASHLESS")) {
                    try {
                        switch (forma) {
                            case "CREDITO":
                                operation.credito = Double.parseDouble(String.valueOf(VALORTOTAL));
                                break;
                            case "DINHEIRO":
                                operation.dinheiro = Double.parseDouble(String.valueOf(VALORTOTAL));
                                break;
                            case "DEBITO":
                                operation.debito = Double.parseDouble(String.valueOf(VALORTOTAL));
                                break;
                            case "VOUCHER":
                                operation.voucher = Double.parseDouble(String.valueOf(VALORTOTAL));
                                break;
                            case "CASHLESS":
                                operation.cachless = Double.parseDouble(String.valueOf(VALORTOTAL));
                                break;
                        }
                    } catch (Exception e) {
                        Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 221 e 237", getClass().getSimpleName(), false);
                    }
                } else {
                    // Any other forma is a split payment: the cash received goes to dinheiro, and
                    // the absolute difference goes to the field named by forma2. For example
                    // recebido "30", diferenca "-20" and forma2 "CREDITO" give dinheiro 30 and
                    // credito 20.
                    try {
                        String forma2 = getIntent().getStringExtra("forma2");
                        String diferenca = getIntent().getStringExtra("diferenca");
                        String recebido = getIntent().getStringExtra("recebido");

                        operation.dinheiro = Double.parseDouble(String.valueOf(recebido));
                        switch (forma2) {
                            case "CREDITO":
                                operation.credito = Math.abs(Double.parseDouble(String.valueOf(diferenca)));
                                break;
                            case "VOUCHER":
                                operation.voucher = Math.abs(Double.parseDouble(String.valueOf(diferenca)));
                                break;
                            case "CASHLESS":
                                operation.cachless = Math.abs(Double.parseDouble(String.valueOf(diferenca)));
                                break;
                            case "DEBITO":
                                operation.debito = Math.abs(Double.parseDouble(String.valueOf(diferenca)));
                                break;
                        }
                    } catch (Exception e) {
                        Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 194 e 214", getClass().getSimpleName(), false);
                    }
                }
                try {
                    // The summary lists only fields above zero, in the fixed order DINHEIRO,
                    // DEBITO, CREDITO, VOUCHER, CASHLESS, each entry ending in a newline and a
                    // tab; dinheiro 30 with credito 20 yields two entries, cash first.
                    forma = "";
                    if (operation.dinheiro > 0) {
                        forma += "DINHEIRO: " + Util.converterDoubleString(operation.dinheiro) + "\n\t";
                    }
                    if (operation.debito > 0) {
                        forma += "DEBITO: " + Util.converterDoubleString(operation.debito) + "\n\t";
                    }
                    if (operation.credito > 0) {
                        forma += "CREDITO: " + Util.converterDoubleString(operation.credito) + "\n\t";
                    }
                    if (operation.voucher > 0) {
                        forma += "VOUCHER: " + Util.converterDoubleString(operation.voucher) + "\n\t";
                    }
                    if (operation.cachless > 0) {
                        forma += "CASHLESS: " + Util.converterDoubleString(operation.cachless) + "\n\t";
                    }
                } catch (Exception e) {
                    Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 245 e 262", getClass().getSimpleName(), false);
                }
            }
            // Without NFe the print screen opens now, once forma holds the rebuilt payment summary.
            // With NFe, print runs from onPostExecute after the note has been requested.
            if (session.getNfe() != 1)
                print();
            // The Operation is stored only when troco is not "troco". print passes this same
            // flag on as "troco" or "nao".
            if (!troco.equals("troco")) {
                try {
                    latitude = 0.0;
                    longitude = 0.0;
                    operation.latitude = latitude;
                    operation.longitude = longitude;
                    // Without NFe this insert runs after print has already started the print
                    // screen and called finish, since it stays on this worker thread.
                    OH.insertOperation(operation);
                } catch (Exception e) {
                    Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre a linha 271 e 276", getClass().getSimpleName(), false);
                }
            }
            if (session.getNfe() == 1) {
                // execute is called from this worker thread, so onPreExecute also runs on it
                // rather than on the UI thread.
                new EmitirNotaFiscal().execute();
            }
        });
        thread.start();

    }

    /**
     * Builds the note request from the cart, sends it through nFe, then marks the sale and opens
     * the print screen in onPostExecute.
     */
    private class EmitirNotaFiscal extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute, here the worker thread, so the
            // dialog is shown through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pDialog.setTitle("Gerando Cupom Fiscal");
                    pDialog.setMessage("Aguarde...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Repeats the check made before execute was called, so the JSON is only built while
            // NFe is still on in the session.
            if (session.getNfe() == 1) {
                CompleteSaleActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        pDialog.setMessage("Aguardando Dados...");
                    }
                });
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonPedido = new JSONObject();
                JSONObject jsonCliente = new JSONObject();
                JSONArray produtos = new JSONArray();
                int homolog = nFe.getHomolog();
                // Each product is sent as one unit, so the same product twice in the cart becomes
                // two entries.
                for (Product p : list) {
                    try {
                        JSONObject produto = new JSONObject();
                        produto.put("nome", p.title);
                        produto.put("ncm", p.ncm);
                        produto.put("quantidade", 1);
                        produto.put("unidade", "UN");
                        produto.put("origem", 0);
                        // subtotal and total are the same price rounded to two decimals, since
                        // quantity is always 1.
                        produto.put("subtotal", U.converterDoubleString(U.converterDoubleDoisDecimais(p.price)));
                        produto.put("total", U.converterDoubleString(U.converterDoubleDoisDecimais(p.price)));
                        produto.put("classe_imposto", p.imposto(CompleteSaleActivity.this).title);
                        produtos.put(produto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // A document of exactly 14 characters, the length of a CPF written with dots
                    // and a dash, is sent as cpf; any other length is sent as cnpj.
                    if (CPF.length() == 14)
                        jsonCliente.put("cpf", CPF);
                    else
                        jsonCliente.put("cnpj", CPF);
                    jsonPedido.put("presenca", 1);
                    jsonPedido.put("modalidade_frete", 9);
                    jsonPedido.put("frete", "0.00");
                    jsonPedido.put("desconto", "0.00");
                    jsonPedido.put("pagamento", 0);
                    jsonPedido.put("forma_pagamento", 1);
                    jsonPedido.put("valor_pagamento", VALORTOTAL);
                    jsonObject.put("operacao", 1);
                    jsonObject.put("natureza_operacao", "Venda de produtos");
                    jsonObject.put("modelo", 2);
                    jsonObject.put("finalidade", 1);
                    // ambiente takes its value from nFe.getHomolog, read before the product loop.
                    jsonObject.put("ambiente", homolog);
                    jsonObject.put("pedido", jsonPedido);
                    jsonObject.put("cliente", jsonCliente);
                    jsonObject.put("produtos", produtos);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (session.getNfe() == 1) {
                        // The returned number is kept in numeroNF for onPostExecute and print. The
                        // customer document is cleared from the session only when this call
                        // returns without an IOException, so after a failed call it is kept.
                        numeroNF = nFe.emitirNotaFiscal(jsonObject);
                        Log.e("######################", jsonObject.toString());
                        session.setCpfCliente("");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // This request runs whether or not NFe is on, and its response is not read.
            new HttpHandler().makeServiceCall(U.url_products);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed only while showing, so a dialog that never appeared is not
            // touched.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // A non-empty note number marks every sale row of UUIDVENDA through updateSaleNFe
            // before the print screen opens.
            if (!numeroNF.equals("")) {
                new SalesHelper(CompleteSaleActivity.this).updateSaleNFe(UUIDVENDA);
            }
            print();
        }
    }

    private void print() {
        try {
            Log.e("cielo", "" + U.isCielo);
            PH = new ProductHelper(CompleteSaleActivity.this);
            // cleanAmount is called on a fresh ProductHelper before the print screen is opened.
            PH.cleanAmount();
            Intent it = new Intent(CompleteSaleActivity.this, PrintActivityNonCieloActivity.class);
            it.putIntegerArrayListExtra("idsVenda", idsVenda);
            it.putExtra("uuidVenda", UUIDVENDA);
            it.putExtra("forma", forma);
            it.putExtra("numeroNF", numeroNF);
            it.putExtra("protocolo", protocolo);
            it.putExtra("cpf", CPF);
            it.putExtra("numero", NUMERO);
            it.putExtra("serie", serie);
            // Any troco value other than "troco" is sent on as "nao".
            if (troco.equals("troco")) {
                it.putExtra("troco", "troco");
            } else {
                it.putExtra("troco", "nao");
            }
            startActivity(it);
            // finish removes this screen, so back from the print screen does not return to it.
            finish();
        } catch (Exception e) {
            Util.gravarLog(CompleteSaleActivity.this, e.getMessage(), "Entre linha 302 e 335", getClass().getSimpleName(), true);
        }
    }

    /**
     * A top-up ("card_uuid") raises the card's balance on the server by the CREDITO NFC items of
     * the cart, once its sale is stored.
     */
    private void creditarCartao() {
        // Without a card_uuid extra there is nothing to top up and the method returns at once.
        String uuid = getIntent().getStringExtra("card_uuid");
        if (uuid == null) return;
        double credito = 0;
        // Only products with id -1 count; two such items priced 10 and 15 give valor 25, and the
        // other cart items are ignored.
        for (Product p : list) {
            if (p.id == -1) credito += p.price;
        }
        final double valor = credito;
        // The server calls run on yet another thread that nobody waits for, so print may run
        // before the top-up finishes.
        new Thread(() -> {
            try {
                // Only the first element of the "card" array is read.
                JSONArray card = new JSONObject(new HttpHandler().makeServiceCall(U.url_getcard + "&uuid=" + uuid)).getJSONArray("card");
                // The new balance is the server's current credit plus valor, rounded to two
                // decimals; a credit of 40 with valor 25 is sent as 65.
                double saldo = Util.converterDoubleDoisDecimais(card.getJSONObject(0).getDouble("credito") + valor);
                new HttpHandler().makeServiceCall(U.url_updatecard + "&uuid=" + uuid + "&credito=" + saldo);
            } catch (Exception e) {
                Util.gravarLog(getApplicationContext(), e.getMessage(), "creditarCartao", "CompleteSaleActivity", false);
            }
        }).start();
    }

    /**
     * Left empty so back cannot leave the screen while the sale is being completed.
     */
    @Override
    public void onBackPressed() {

    }

}
