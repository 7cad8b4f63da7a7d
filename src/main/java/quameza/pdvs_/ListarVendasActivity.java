/*
 * Full-screen list of recorded sales. onCreate creates the OperationHelper, sets the layout and
 * calls init. init shows the app version, fetches all operations through listarVendas, and hands
 * them to an OperatiosAdapter bound to the ListView.
 */
package quameza.pdvs_;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.adapters.OperatiosAdapter;
import quameza.pdvs_.util.Util;

public class ListarVendasActivity extends AppCompatActivity {

    ListView listaVendas;
    TextView tvVersao;
    OperationHelper oh;
    List<Operation> lista;
    Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags
                (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

         // The helper is created before init, because init calls oh.listarVendas.
         oh = new OperationHelper(this);
        // setContentView must precede init, whose findViewById calls would otherwise return null.
        setContentView(R.layout.activity_listar_vendas);
        util = new Util(this);
        init();
    }


    protected void init()
    {
        tvVersao = findViewById(R.id.tvVersao);
        tvVersao.setText(util.version);
        listaVendas = findViewById(R.id.listaVendas);

        // Sales are loaded only once, at creation,
        // so newer sales appear only after the activity is recreated.
        lista = oh.listarVendas();

        OperatiosAdapter adapter = new OperatiosAdapter(lista, this);
        listaVendas.setAdapter(adapter);

    }
}
