/*
 * Shows the latest sale from SalesHelper.lastSale as a list of its products with the payment
 * totals of its operation, and reprints it when the button is pressed. onCreate loads the sale
 * items and stores them, their products and their ids in fields. It also looks up the operation by
 * the first item's uuid. confirmar later reads those same fields: it swaps in a processing screen
 * with an animated GIF, then on a background thread reprints each item, builds a payment text and
 * hands the ids and that text to PrintActivityNonCieloActivity before closing this screen.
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

public class CancelAndReprintActivity extends AppCompatActivity {
    ListView listaCancelar;
    TextView detalhes,uuidVenda,qtdTickets,dinheiro, credito, debito, voucher;
    Button bt;
    Operation operation;
    OperationHelper OH;
    ProductHelper PH;
    SalesHelper SH;
    Util U;
    /**
     * Items of the last sale, filled in onCreate; confirmar reprints each one and also uses their
     * count as the GIF loop count.
     */
    ArrayList<Sale> LIST;
    ArrayList<Product> produtos;

    String forma;
    String TOTAL, FORMA2;
    Double DIFERENCA =0.0, RECEBIDO = 0.0;
    /**
     * Ids of each sale item in list order, passed to the print screen as the idsVenda extra.
     */
    ArrayList<Integer>idsVenda;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set on the window before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_and_reprint_activity);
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
            public void onClick(View v) {
                CancelAndReprintActivity.this.confirmar();
            }
        });

        OH = new OperationHelper(this);
        PH = new ProductHelper(this);
        SH = new SalesHelper(this);
        U = new Util(this);
        // LIST.size() is called right after this line, so lastSale must hand back a non-null list.
        LIST = (ArrayList)SH.lastSale();
        idsVenda = new ArrayList<>();
        // Views are filled only for a non-empty result. The operation is looked up by the uuid of
        // the first item, so all items are taken as one sale. Without a last sale there is no
        // operation to reprint, so the button stays disabled.
        bt.setEnabled(LIST.size()>0);
        if(LIST.size()>0){
            qtdTickets.setText(LIST.size()+" items");
            uuidVenda.setText(LIST.get(0).venda);
            operation = OH.getOperationByUUID(LIST.get(0).venda);
            produtos = new ArrayList<>();
            for( Sale sale : LIST){
                Product product = sale.product;
                Log.e("PRODUTO",product.toString());
                produtos.add(product);
                idsVenda.add(sale.id);
            }
            // The total is the sum of the four payment fields, e.g. 10 cash plus 5.5 debit and
            // nothing else gives 15.5 before converterDoubleString formats it.
            TOTAL = Util.converterDoubleString(operation.dinheiro + operation.debito + operation.credito + operation.voucher);
            detalhes.setText("R$: "+TOTAL);
            // append keeps each view's label text from the layout and adds the amount after it.
            dinheiro.append(" R$: "+operation.dinheiro);
            credito.append(" R$: "+operation.credito);
            debito.append(" R$: "+operation.debito);
            voucher.append(" R$: "+operation.voucher);

            // Each row shows the toString of one Product, in the same order as the sale items.
            ArrayAdapter<Product> array = new ArrayAdapter<Product>(this,
                    android.R.layout.simple_list_item_1,produtos);
            listaCancelar.setAdapter(array);
        }

    }



    private void confirmar(){
        // Replaces the whole layout, so the list and button from onCreate are no longer on screen.
        setContentView(R.layout.activity_complete_sale);
        final ImageView gifImageView = findViewById(R.id.processando);
        Glide.with(this).load(R.drawable.processando).placeholder(R.drawable.processando)
                .error(R.drawable.profile_pic).into(new DrawableImageViewTarget(gifImageView) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // Only a GIF resource gets a loop count, e.g. three sale items make the animation
                // play three times.
                if (resource instanceof GifDrawable) {
                    ((GifDrawable) resource).setLoopCount(LIST.size());
                }
                super.onResourceReady(resource, transition);
            }
        });

        // Reprinting, building the payment text and starting the print screen all happen on this
        // new thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Sale sale : LIST) {
                    SH.reprintSale(sale);
                    sale.status = 2;
                }
                if (operation.dinheiro != 0) forma = "DINHEIRO";
                if (operation.credito != 0) forma = "CREDITO";
                if (operation.debito != 0) forma = "DEBITO";
                if (operation.voucher != 0) forma = "VOUCHER";

                // Only methods with a positive amount are listed, one line each, in cash, debit,
                // credit, voucher order. For example, cash 20 with all other fields 0 gives a
                // single line: DINHEIRO: followed by the amount.
                forma = "";
                if (operation.dinheiro > 0) forma += "DINHEIRO: " + operation.dinheiro + "\n";
                if (operation.debito > 0) forma += "DEBITO: " + operation.debito + "\n";
                if (operation.credito > 0) forma += "CREDITO: " + operation.credito + "\n";
                if (operation.voucher > 0) forma += "VOUCHER: " + operation.voucher + "\n";



                operation.canceled = 1;
                Intent i = new Intent(CancelAndReprintActivity.this, PrintActivityNonCieloActivity.class);
                i.putIntegerArrayListExtra("idsVenda", CancelAndReprintActivity.this.idsVenda);
                i.putExtra("forma", forma);
                // From this screen the change flag is always sent as nao.
                i.putExtra("troco", "nao");
                CancelAndReprintActivity.this.startActivity(i);
                CancelAndReprintActivity.this.finish();



            }
        }).start();

    }
}
