/*
 * Screen for recording a cash withdrawal. A confirmed swipe turns the typed amount into one
 * "SANGRIA" product, plays a cash sound and sends it to CompleteSaleActivity under a sale UUID
 * that is made when the screen opens.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;
import java.util.UUID;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.util.Util;

public class ValorSangriaActivity extends AppCompatActivity {

    TextView valor;
    Util util;
    ArrayList<Product> list;
    String forma, UUIDVENDA;
    Session session;
    OperatorsHelper operatorsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_valor_sangria);
        operatorsHelper = new OperatorsHelper(this);
        util = new Util(this);
        valor = findViewById(R.id.etSangriaValue);
        session = new Session(this);
        list = new ArrayList<Product>();
        // Generated once in onCreate, so anything sent from this screen instance carries the same
        // sale id.
        UUIDVENDA = String.valueOf(UUID.randomUUID());

        final ProSwipeButton proSwipeBtn = findViewById(R.id.confirmValorSangria);
        proSwipeBtn.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // Posted to run 500 ms after the swipe on this thread's Looper. Without a BOSS id
                // in the session, only the failure icon is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (session.BOSS().id != null) {
                            // An empty field gets an error mark and a failed swipe, and the list
                            // is not touched.
                            // A lone decimal separator is no amount either; a decimal comma (the
                            // Portuguese keyboard's) is read as the point below.
                            if (TextUtils.isEmpty(valor.getText()) || String.valueOf(valor.getText()).matches("[.,]")) {
                                valor.setError("Valor é requerido.");
                                proSwipeBtn.showResultIcon(false);
                            } else {
                                Product prod = new Product();
                                prod.id = 9999;
                                prod.title = "SANGRIA";
                                // For example, "12,5" becomes "12.5" and parses to 12.5, which
                                // then goes through Util.converterDoubleDoisDecimais. The id 9999
                                // and the title "SANGRIA" set this entry apart in the list sent
                                // on.
                                prod.price = Util.converterDoubleDoisDecimais(Double.parseDouble(String.valueOf(valor.getText()).replace(",", ".")));
                                prod.amount = 1;
                                prod.category_id = 0;
                                prod.company_id = 0;
                                prod.sku = "000000";
                                list.add(prod);


                                // MediaPlayer.create returns null when it cannot prepare the
                                // sound. That failure, like any other here, is caught and logged,
                                // so the withdrawal still completes.
                                try{
                                    MediaPlayer mp = MediaPlayer.create(ValorSangriaActivity.this, R.raw.cash);
                                    mp.start();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                proSwipeBtn.showResultIcon(true);
                                Toast.makeText(ValorSangriaActivity.this, "Sangria realizada!", Toast.LENGTH_SHORT).show();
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
     * Sends the payment form, the one-item list, the literal "troco" marker and the sale UUID to
     * CompleteSaleActivity, then finishes this screen so that Back does not return to it.
     */
    private void showOk(String forma) {
        Intent intent = new Intent(this, CompleteSaleActivity.class);
        intent.putExtra("forma", forma);
        intent.putExtra("lista", list);
        intent.putExtra("troco", "troco");
        intent.putExtra("UUIDVENDA", UUIDVENDA);
        startActivity(intent);
        finish();
    }

}
