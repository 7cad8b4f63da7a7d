package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import cielo.orders.domain.Credentials;
import cielo.orders.domain.Order;
import cielo.sdk.order.OrderManager;
import cielo.sdk.order.payment.PaymentCode;
import cielo.sdk.order.payment.PaymentListener;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.picpay.PicPay;
import quameza.pdvs_.util.Util;

/**
 * Payment choice for a cart. Offers the forms the session event accepts (and PicPay), optionally
 * splitting the total into cash plus a second form, and ends in CompleteSaleActivity: cash goes
 * through TrocoActivity (change), CASHLESS through the NFC card read (NFCReadFragmentCard calls
 * showOk), PicPay through its QR payment (PicPay calls showOk), the card forms directly, or on a
 * Cielo LIO through its order service. "Emitir NFC-e" asks CompleteSaleActivity for the note.
 * Extras: "lista" (the cart), optional "forma" (preselected form) and "card_uuid" (a cashless card
 * being topped up: passed on to CompleteSaleActivity, which credits it once the sale is stored).
 */
public class SelectPaymentActivity extends NfcActivityCard {
    private ArrayList<Product> lista;
    private String cardUuid;
    private String UUIDVENDA;
    private double total;
    private RadioGroup rgFormas;
    private CheckBox cbDividir;
    private EditText etValorDinheiro;
    /** Cash part of a split payment; null when the whole total goes to one form. */
    private Double recebido;
    private OrderManager orderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment);

        lista = (ArrayList<Product>) getIntent().getSerializableExtra("lista");
        cardUuid = getIntent().getStringExtra("card_uuid");
        UUIDVENDA = String.valueOf(UUID.randomUUID());
        for (Product p : lista) {
            total += p.price;
        }
        total = Util.converterDoubleDoisDecimais(total);
        ((TextView) findViewById(R.id.tvTotalPagar)).setText("R$ " + Util.converterDoubleString(total));

        rgFormas = findViewById(R.id.rgFormas);
        cbDividir = findViewById(R.id.cbDividir);
        etValorDinheiro = findViewById(R.id.etValorDinheiro);

        Evento evento = session.EVENTO();
        mostrar(R.id.rbDinheiro, evento.dinheiro);
        mostrar(R.id.rbCredito, evento.credito);
        mostrar(R.id.rbDebito, evento.debito);
        mostrar(R.id.rbVoucher, evento.voucher);
        mostrar(R.id.rbCashless, evento.cashless);
        cbDividir.setVisibility(evento.dinheiro == 1 ? View.VISIBLE : View.GONE);
        cbDividir.setOnCheckedChangeListener((b, dividir) ->
                etValorDinheiro.setVisibility(dividir ? View.VISIBLE : View.GONE));

        String forma = getIntent().getStringExtra("forma");
        for (int i = 0; i < rgFormas.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rgFormas.getChildAt(i);
            if (rb.getVisibility() == View.VISIBLE && (rgFormas.getCheckedRadioButtonId() == -1 || formaDe(rb.getId()).equals(forma))) {
                rgFormas.check(rb.getId());
            }
        }

        findViewById(R.id.btPagar).setOnClickListener(v -> pagar());
        findViewById(R.id.btVoltar).setOnClickListener(v -> finish());
    }

    private void mostrar(int id, int aceita) {
        findViewById(id).setVisibility(aceita == 1 ? View.VISIBLE : View.GONE);
    }

    private static String formaDe(int id) {
        if (id == R.id.rbDinheiro) return "DINHEIRO";
        if (id == R.id.rbCredito) return "CREDITO";
        if (id == R.id.rbDebito) return "DEBITO";
        if (id == R.id.rbVoucher) return "VOUCHER";
        if (id == R.id.rbCashless) return "CASHLESS";
        if (id == R.id.rbPicPay) return "PICPAY";
        return "";
    }

    private void pagar() {
        String forma = formaDe(rgFormas.getCheckedRadioButtonId());
        session.setNfe(((CheckBox) findViewById(R.id.cbNFe)).isChecked() ? 1 : 0);
        double valor = total;
        recebido = null;
        if (cbDividir.isChecked()) {
            String texto = etValorDinheiro.getText().toString().replace(",", ".");
            double dinheiro = texto.isEmpty() || texto.equals(".") ? 0 : Util.converterDoubleDoisDecimais(Double.parseDouble(texto));
            if (dinheiro <= 0 || dinheiro >= total) {
                etValorDinheiro.setError("O valor em dinheiro deve ser maior que zero e menor que o total.");
                return;
            }
            if (forma.equals("DINHEIRO") || forma.isEmpty()) {
                etValorDinheiro.setError("Escolha a segunda forma de pagamento.");
                return;
            }
            recebido = dinheiro;
            valor = Util.converterDoubleDoisDecimais(total - dinheiro);
        }
        switch (forma) {
            case "DINHEIRO":
                Intent intent = new Intent(this, TrocoActivity.class);
                intent.putExtra("lista", lista);
                intent.putExtra("card_uuid", cardUuid);
                startActivity(intent);
                finish();
                break;
            case "CASHLESS":
                showReadFragment(valor);
                break;
            case "PICPAY":
                new PicPay(this, UUIDVENDA, valor);
                break;
            case "CREDITO":
            case "DEBITO":
            case "VOUCHER":
                if (U.isCielo) pagarCielo(forma, valor);
                else showOk(forma);
                break;
        }
    }

    /** Charges the card part on the Cielo LIO; the sale is stored only once it is approved. */
    private void pagarCielo(final String forma, double valor) {
        if (orderManager == null) orderManager = new OrderManager(new Credentials("YOUR_CLIENT_ID", "YOUR_ACCESS_TOKEN"), this);
        Order order = orderManager.createDraftOrder(UUIDVENDA);
        orderManager.placeOrder(order);
        PaymentCode codigo = forma.equals("CREDITO") ? PaymentCode.CREDITO_AVISTA
                : forma.equals("DEBITO") ? PaymentCode.DEBITO_AVISTA : PaymentCode.VOUCHER_REFEICAO;
        orderManager.checkoutOrder(order.getId(), Math.round(valor * 100), codigo, new PaymentListener() {
            @Override public void onStart() { }
            @Override public void onPayment(Order pago) { showOk(forma); }
            @Override public void onCancel() { Toast.makeText(SelectPaymentActivity.this, "Pagamento cancelado.", Toast.LENGTH_LONG).show(); }
            @Override public void onError(String mensagem) { Toast.makeText(SelectPaymentActivity.this, mensagem, Toast.LENGTH_LONG).show(); }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orderManager != null) orderManager.unbind();
    }

    /**
     * The payment went through: stores the sale. Called by NFCReadFragmentCard ("CASHLESS") and
     * PicPay ("PICPAY") too.
     */
    public void showOk(String forma) {
        // Once the sale went on (PicPay's polls may report "paid" again), it is not stored twice.
        if (isFinishing()) return;
        Intent intent = new Intent(this, CompleteSaleActivity.class);
        intent.putExtra("lista", lista);
        intent.putExtra("card_uuid", cardUuid);
        intent.putExtra("VALORTOTAL", Util.converterDoubleString(total));
        intent.putExtra("troco", "nao");
        intent.putExtra("UUIDVENDA", UUIDVENDA);
        if (recebido != null) {
            // CompleteSaleActivity stores recebido as cash and |diferenca| under forma2.
            intent.putExtra("forma", "DINHEIRO + " + forma);
            intent.putExtra("forma2", forma);
            intent.putExtra("recebido", Util.converterDoubleString(recebido));
            intent.putExtra("diferenca", Util.converterDoubleString(total - recebido));
        } else {
            intent.putExtra("forma", forma);
        }
        startActivity(intent);
        finish();
    }
}
