/*
 * Shows one sale, found by the UUID in the "KEY_QR_CODE" extra, and lets the user cancel it.
 * onCreate fills the fields, resolving operator, sector and store names through their helpers. A
 * sale that is already cancelled, or that is not found, disables the cancel button and closes the
 * screen after two seconds. Cancelling marks the sale through SalesHelper, then opens
 * PrintActivityCancelamentoTicket with the sale id and payment form and finishes.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Util;

public class ShowSaleActivity extends AppCompatActivity {

    TextView idSale, produto, valor, operador, setor, loja, forma, data, status;
    String UUID;
    SalesHelper SH;
    ProductHelper PH;
    OperatorsHelper OH;
    SectorHelper SCH;
    StoreHelper STH;
    Sale sale;
    Util util;

    Button btCancela;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_show_sale);

        UUID = getIntent().getStringExtra("KEY_QR_CODE");

        idSale = findViewById(R.id.idSale);
        produto = findViewById(R.id.produto);
        valor = findViewById(R.id.valor);
        operador = findViewById(R.id.operador);
        setor = findViewById(R.id.setor);
        loja = findViewById(R.id.loja);
        forma = findViewById(R.id.forma);
        data = findViewById(R.id.data);
        status = findViewById(R.id.status);

        btCancela = findViewById(R.id.btCancela);
        btCancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancela();
            }
        });

        SH = new SalesHelper(this);
        PH = new ProductHelper(this);
        OH = new OperatorsHelper(this);
        SCH = new SectorHelper(this);
        STH = new StoreHelper(this);

        // A miss is detected by a null uuid on the returned sale, not by a null sale.
        sale = SH.saleByuuid(UUID);
        if (sale.uuid != null) {
            idSale.setText("" + sale.uuid);
            produto.setText(sale.product.title);
            valor.setText(Util.converterDoubleString(sale.price));
            // Each lookup is dereferenced directly, so the operator, sector and store ids on the
            // sale must exist in their tables.
            operador.setText(OH.operatorID(sale.operator_id).name);
            setor.setText(SCH.sectorById(sale.sector).title);
            loja.setText(STH.storeById(sale.store).title);
            forma.setText(sale.payment);
            data.setText(sale.datetime);

            // Status 0 is read as already cancelled. The button is dimmed to 0.2 alpha and
            // disabled, and the screen closes 2000 ms later, after the toast has shown.
            if (sale.status == 0) {
                status.setText("PEDIDO JÁ CANCELADO!");
                btCancela.setEnabled(false);
                btCancela.setAlpha(0.2f);
                Toast.makeText(this, "Pedido " + UUID + " Já cancelado!\nVoltando...", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            } else {
                status.setText("");
            }
        } else {
            btCancela.setEnabled(false);
            btCancela.setAlpha(0.2f);
            Toast.makeText(this, "Pedido " + UUID + " Não encontrado!", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * The button is disabled before anything else, so a second tap can't cancel and print the same
     * sale again.
     */
    private void cancela() {
        btCancela.setEnabled(false);
        btCancela.setAlpha(0.2f);
        Toast.makeText(this, "Pedido " + sale.uuid + " cancelado!", Toast.LENGTH_SHORT).show();
        SH.cancelSale(sale);
        imprimirCancelamentoTicket(sale.id);

    }

    /**
     * The payment form comes from the sale loaded in onCreate. Calling finish() after
     * startActivity drops this screen, so pressing back on the print screen does not return to the
     * cancelled sale.
     */
    private void imprimirCancelamentoTicket(int IDSale) {
        Intent intent = new Intent(this, PrintActivityCancelamentoTicket.class);
        intent.putExtra("idsale", IDSale);
        intent.putExtra("forma", sale.payment);
        startActivity(intent);
        finish();
    }
}
