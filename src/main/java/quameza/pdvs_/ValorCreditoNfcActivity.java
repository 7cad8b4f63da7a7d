/*
 * Screen where the operator picks or types an NFC credit amount. A confirmed swipe turns that
 * amount into a single "CREDITO NFC" product and sends it, together with the card's uuid, to
 * SelectPaymentActivity. A spinner choice is copied into the text field, and the swipe reads only
 * the field, so whatever was last typed or picked is what gets charged.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.util.Util;

public class ValorCreditoNfcActivity extends AppCompatActivity {

    Spinner spinner;
    TextView valor;
    Util util;
    ArrayList<Product> list;
    String forma;
    Session session;
    OperatorsHelper operatorsHelper;
    /**
     * Read from the "uuid" extra that started this screen and passed on unchanged as "card_uuid".
     * It is null if that extra was absent.
     */
    private String cardUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        // Both window calls come before setContentView, which requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        setContentView(R.layout.activity_valor_credito_nfc);
        operatorsHelper = new OperatorsHelper(this);
        util = new Util(this);
        valor = findViewById(R.id.etSangriaValue);
        session = new Session(this);
        list = new ArrayList<Product>();
        spinner = findViewById(R.id.valores);
        cardUuid = getIntent().getStringExtra("uuid");
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every selection overwrites whatever was typed, including the first one the
                // Spinner reports after layout.
                valor.setText(spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }


        });

        final ProSwipeButton proSwipeBtn = findViewById(R.id.confirmValorSangria);
        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // The check is posted to run 500 ms after the swipe on this thread's Looper.
                // Without a BOSS id in the session, the swipe only shows the failure icon.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (session.BOSS().id != null) {
                            if (TextUtils.isEmpty(valor.getText())) {
                                valor.setError("Valor é requerido.");
                                proSwipeBtn.showResultIcon(false);
                            } else {
                                Product prod = new Product();
                                prod.id = -1;
                                prod.title = "CREDITO NFC";
                                // The text must be a plain decimal that uses a point. For example,
                                // "25.50" parses to 25.5, but "25,50" throws
                                // NumberFormatException, which shows "Valor inválido." and returns
                                // without adding anything.
                                try {
                                    prod.price = Util.converterDoubleDoisDecimais(Double.parseDouble(String.valueOf(valor.getText())));
                                } catch (NumberFormatException e) {
                                    valor.setError("Valor inválido.");
                                    proSwipeBtn.showResultIcon(false);
                                    return;
                                }
                                prod.amount = 1;
                                prod.category_id = 0;
                                prod.company_id = 0;
                                prod.sku = "000000";
                                prod.ncm = "000000";
                                // The list travels as a Serializable extra, so Product has to be
                                // serializable for the hand-off to work. It holds one item,
                                // because the screen finishes right after this.
                                list.add(prod);
                                proSwipeBtn.showResultIcon(true);
                                showOk("DINHEIRO");
                            }
                        } else {
                            proSwipeBtn.showResultIcon(false);
                        }

                    }

                }, 500);
            }
        });
    }

    /**
     * Passes the payment form, the list and the card uuid to SelectPaymentActivity, then finishes
     * this screen so that Back does not return to it.
     */
    private void showOk(String forma) {
        Intent intent = new Intent(this, SelectPaymentActivity.class);
        intent.putExtra("forma", forma);
        intent.putExtra("lista", list);
        intent.putExtra("card_uuid", cardUuid);
        startActivity(intent);
        finish();
    }

}
