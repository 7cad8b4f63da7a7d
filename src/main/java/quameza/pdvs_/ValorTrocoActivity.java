/*
 * Screen for adding change money. After a confirmed swipe and a valid amount, it calls
 * session.EVENTO, builds one "TROCO" product with id 0 and sends it to CompleteSaleActivity under
 * a sale UUID made when the screen opens.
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

public class ValorTrocoActivity extends AppCompatActivity {

    TextView valor;
    Util util;
    ArrayList<Product> list;
    Session session;
    OperatorsHelper operatorsHelper;
    String UUIDVENDA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_valor_troco);
        operatorsHelper = new OperatorsHelper(this);
        util = new Util(this);
        valor = findViewById(R.id.etSangriaValue);
        session = new Session(this);
        list = new ArrayList<Product>();
        // Random per onCreate. The screen finishes after the first valid swipe, so one id goes out
        // per screen instance.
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
                            // A lone decimal separator is no amount either; a decimal comma (the
                            // Portuguese keyboard's) is read as the point below.
                            if (TextUtils.isEmpty(valor.getText()) || String.valueOf(valor.getText()).matches("[.,]")) {
                                valor.setError("Valor é requerido.");
                                proSwipeBtn.showResultIcon(false);
                            } else {
                                // Called only when the input is valid and before the product is
                                // built, so a rejected amount never reaches EVENTO.
                                session.EVENTO();

                                Product prod = new Product();
                                prod.id = 0;
                                prod.title = "TROCO";
                                // For example, "7,25" becomes "7.25" and parses to 7.25 before it
                                // goes through Util.converterDoubleDoisDecimais.
                                prod.price = Util.converterDoubleDoisDecimais(Double.parseDouble(String.valueOf(valor.getText()).replace(",", ".")));
                                prod.amount = 1;
                                prod.category_id = 0;
                                prod.company_id = 0;
                                prod.sku = "000000";
                                list.add(prod);


                                // MediaPlayer.create returns null when it cannot prepare the
                                // sound. That failure, like any other here, is caught and logged,
                                // so the change is still added.
                                try{
                                    MediaPlayer mp = MediaPlayer.create(ValorTrocoActivity.this, R.raw.cash);
                                    mp.start();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                proSwipeBtn.showResultIcon(true);
                                Toast.makeText(ValorTrocoActivity.this, "Troco Adicionado!", Toast.LENGTH_SHORT).show();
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
     * CompleteSaleActivity, then finishes this screen.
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
