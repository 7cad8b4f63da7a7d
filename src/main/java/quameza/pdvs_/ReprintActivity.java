/*
 * Reprints a recorded sale identified by the `uuidvenda` intent extra. `onCreate` loads every sale
 * row of that sale. It shows the item count, the sale UUID, the overall total and per-method
 * amounts from the matching `Operation`, and lists the products. `confirmar` swaps to a looping
 * processing animation. On a background thread it then runs `reprintSale` for each row, builds a
 * payment text, and hands the row ids and that text to `PrintActivityNonCieloActivity` before
 * closing. `LIST`, `idsVenda` and `operation` are filled in `onCreate` and read by `confirmar`.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Util;

public class ReprintActivity extends AppCompatActivity {

    TextView uuidVenda;
    TextView qtdTickets;
    ListView listaCancelar;
    TextView detalhes;
    TextView dinheiro;
    TextView credito;
    TextView debito;
    TextView voucher;

    OperationHelper OH;
    ProductHelper PH;
    SalesHelper SH;
    Util U;

    Button bt;

    ArrayList<Product> produtos;
    ArrayList<Sale> LIST;
    ArrayList<Integer> idsVenda;

    Double DIFERENCA = 0.0;
    Double RECEBIDO = 0.0;
    String TOTAL;
    String forma;
    String FORMA2;

    Operation operation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_and_reprint_activity);


        //region WIDGETS/VARS
        uuidVenda = findViewById(R.id.uuidVenda);
        qtdTickets = findViewById(R.id.qtdTickets);
        listaCancelar = findViewById(R.id.listaCancelar);
        detalhes = findViewById(R.id.detalhes);
        dinheiro = findViewById(R.id.dinheiro);
        credito = findViewById(R.id.credito);
        debito = findViewById(R.id.debito);
        voucher = findViewById(R.id.voucher);
        bt = findViewById(R.id.button);

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmar();
            }
        });

        OH = new OperationHelper(this);
        PH = new ProductHelper(this);
        SH = new SalesHelper(this);
        U = new Util(this);
        //#endregion

        //region SETAR DADOS WIDGETS

        Intent intent = getIntent();
        String uuid = intent.getStringExtra("uuidvenda");

        // The cast requires `salesByVendaNotGroup` to return an `ArrayList`; any other `List` type
        // throws `ClassCastException` here.
        LIST = (ArrayList<Sale>) SH.salesByVendaNotGroup(uuid);
        idsVenda = new ArrayList<>();
        // With no rows, operation and produtos stay null, idsVenda stays empty, the widgets keep
        // their layout text and the button is disabled, as there is nothing to reprint.
        bt.setEnabled(LIST.size() > 0);
        if(LIST.size() > 0){
            qtdTickets.setText(LIST.size() +" items");
            uuidVenda.setText(LIST.get(0).venda);
            // The `Operation` is looked up by the `venda` value of the first row, so all rows are
            // taken to belong to that one sale.
            operation = OH.getOperationByUUID(LIST.get(0).venda);


            produtos = new ArrayList<>();
            //Popular divisão por Produto

            for(Sale i : LIST){
                //Set Name Produto

                Product product = i.product;
                Log.e("PRODUTO", product.toString());
                produtos.add(product);
                // `idsVenda` keeps the row ids in `LIST` order; it is the only sale data passed on
                // to the print screen.
                idsVenda.add(i.id);
            }

            // The total is the sum of the four payment fields. For example, dinheiro 20.0 and
            // debito 15.0 with the others at 0 gives 35.0 before formatting.
            TOTAL = Util.converterDoubleString(operation.dinheiro + operation.debito + operation.credito + operation.voucher);
            detalhes.setText("R$: " + TOTAL);
            // `append` adds the amount after whatever label text the layout already holds. The raw
            // `Double` is shown, for example " R$: 20.0", not the formatted value used for the
            // total.
            dinheiro.append(" R$: " + operation.dinheiro);
            credito.append(" R$: " + operation.credito);
            debito.append(" R$: " + operation.debito);
            voucher.append(" R$: " + operation.voucher);

            // `simple_list_item_1` shows each entry's `Product.toString()` as the row text.
            ArrayAdapter<Product> itemsAdapter =new ArrayAdapter<Product>(this, android.R.layout.simple_list_item_1, produtos);
            listaCancelar.setAdapter(itemsAdapter);
        }

        //#endregion


    }

    /**
     * This can only run once `LIST` is non-empty, because the button is disabled otherwise, so
     * `operation` and `LIST` are set by then.
     */
    private void confirmar() {
        setContentView(R.layout.activity_complete_sale);
        ImageView im = findViewById(R.id.processando);
        Glide.with(this)
                .load(R.drawable.processando)
                .placeholder(R.drawable.processando) //load as drawable
                .error(R.drawable.profile_pic)
                .into(new DrawableImageViewTarget(im) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                        // A GIF is set to loop forever so the processing animation keeps playing
                        // until this activity finishes.
                        if (resource instanceof GifDrawable) { // Check if it's gif or not
                            ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER); // Set loop count to Gif
                        }
                        super.onResourceReady(resource, transition);
                    }
                });
        new Thread(new Runnable() {
            @Override
            public void run() {
                    for (Sale s : LIST){
                        SH.reprintSale(s);
                        // `status` is set on the in-memory `Sale` after `reprintSale` has run for
                        // it.
                        s.status = 2;
                    }
                    if(operation.dinheiro != 0.0){
                        forma = "DINHEIRO";
                    }
                    if(operation.credito != 0.0){
                        forma = "CREDITO";
                    }
                    if(operation.debito != 0.0){
                        forma = "DEBITO";
                    }
                    if(operation.voucher != 0.0){
                        forma = "VOUCHER";
                    }

                    // `forma` is rebuilt with one "NAME: amount" line for each positive amount, in
                    // the order dinheiro, debito, credito, voucher. For example, dinheiro 20.0 and
                    // debito 15.0 give "DINHEIRO: 20.0\nDEBITO: 15.0\n".
                    forma = "";
                    if(operation.dinheiro > 0){
                        forma = forma + "DINHEIRO: " + operation.dinheiro + "\n";
                    }
                    if(operation.debito > 0){
                        forma = forma + "DEBITO: " + operation.debito + "\n";
                    }
                    if(operation.credito > 0){
                        forma = forma + "CREDITO: " + operation.credito + "\n";
                    }
                    if(operation.voucher > 0){
                        forma = forma + "VOUCHER: " + operation.voucher + "\n";
                    }

                    operation.canceled = 1;
                    Intent intent = new Intent(ReprintActivity.this, PrintActivityNonCieloActivity.class);
                    intent.putIntegerArrayListExtra("idsVenda", idsVenda);
                    intent.putExtra("forma", forma);
                    // The print screen is told there is no change to handle by passing "nao" as
                    // `troco`.
                    intent.putExtra("troco", "nao");

                    startActivity(intent);

                // `finish` runs after `startActivity`, so going back from the print screen does
                // not return to this reprint screen.
                finish();

            }
        }).start();
    }

}
