package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import quameza.pdvs_.Models.Product;
import quameza.pdvs_.util.Util;

/**
 * Cash payment: sums the cart, reads the amount received, shows the change and only enables
 * finishing once the amount covers the total.
 */
public class TrocoActivity extends AppCompatActivity {
    TextView tvValorTotal;
    TextView etValorRecebido;
    TextView tvTroco;
    Double total = 0.0;
    Double troco;
    Button btFinalizar;
    ArrayList<Product> list;
    Util U;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_troco);

        tvValorTotal = findViewById(R.id.tvValorTotal);
        etValorRecebido = findViewById(R.id.etValorRecebido);
        tvTroco = findViewById(R.id.tvValorTroco);
        btFinalizar = findViewById(R.id.btFinalizar);
        btFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go();
            }
        });
        btFinalizar.setEnabled(false);
        btFinalizar.setAlpha(.2f);
        U = new Util(this);

        // The cart has to arrive as a serializable ArrayList in the "lista" extra. total is the
        // sum of prices, kept to two decimals.
        list = (ArrayList<Product>) getIntent().getSerializableExtra("lista");

        for (Product p : list) {
            total = total + p.price;
        }
        total = Util.converterDoubleDoisDecimais(total);
        tvValorTotal.setText(Util.converterDoubleString(Util.converterDoubleDoisDecimais(total)));
        etValorRecebido.setText(Util.converterDoubleString(Util.converterDoubleDoisDecimais(total)));

        // The received field starts equal to the total, so change starts at 0.00 and the button is
        // enabled immediately.
        troco(Util.converterDoubleDoisDecimais(Double.parseDouble(String.valueOf(etValorRecebido.getText()))));

        etValorRecebido.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // a vírgula decimal (teclado em português) vale como ponto
                String texto = String.valueOf(etValorRecebido.getText()).replace(",", ".");
                // campo vazio, ou só o separador, ainda não tem valor para calcular o troco nem
                // para finalizar
                if (texto.isEmpty() || texto.equals(".")) {
                    btFinalizar.setAlpha(.2f);
                    btFinalizar.setEnabled(false);
                    return;
                }
                troco(U.converterDoubleDoisDecimais(Double.parseDouble(texto)));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void troco(Double valor) {

        // Too little received: shows the message and disables finishing, leaving the field as
        // typed so a larger amount can still be entered digit by digit.
        if (valor < total) {
            tvTroco.setText("O valor recebido não pode ser menor que o valor da compra!");
            btFinalizar.setAlpha(.2f);
            btFinalizar.setEnabled(false);
        } else {
            // E.g. total 17.50 and 20.00 received gives 2.50 change, rounded to two decimals for
            // display.
            troco = valor - total;
            Double d = U.converterDoubleDoisDecimais(troco);
            tvTroco.setText("R$: "+U.converterDoubleString(d));
            btFinalizar.setAlpha(1f);
            btFinalizar.setEnabled(true);
        }
    }


    /**
     * Passes the same cart (and a top-up's "card_uuid") on with payment form "DINHEIRO".
     */
    private void go() {
        Intent intent = new Intent(this,CompleteSaleActivity.class);
        intent.putExtra("lista", list);
        intent.putExtra("forma", "DINHEIRO");
        intent.putExtra("card_uuid", getIntent().getStringExtra("card_uuid"));
        intent.putExtra("VALORTOTAL", Util.converterDoubleString(Util.converterDoubleDoisDecimais(total)));
        intent.putExtra("troco", "nao");
        intent.putExtra("UUIDVENDA", String.valueOf(java.util.UUID.randomUUID()));
        startActivity(intent);
        finish();
    }
}
