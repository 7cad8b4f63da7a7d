/*
 * Shows a full-screen list of stored Caixa records with the app version text. onCreate asks for no
 * title bar and full screen before setContentView. initviews then loads all records from
 * CaixaHelper.lista() and sets the version text, and initList binds the records to the list
 * through CaixaAdapter.
 */
package quameza.pdvs_.configs;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;
import quameza.pdvs_.configs.adapters.CaixaAdapter;
import quameza.pdvs_.util.Util;

public class CaixasAnterioresActivity extends AppCompatActivity {


    Session session;
    TextView tvVersao;
    Util util;
    CaixaHelper caixaHelper;
    List<Caixa> lista;
    ListView listView;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set; requesting them
        // afterwards makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caixas_anteriores);

        util=new Util(this);
        initviews();
        // initList depends on initviews having already set listView and lista.
        initList();

    }

    private void initviews()
    {
        session=new Session(this);
        caixaHelper=new CaixaHelper(this);

        listView=findViewById(R.id.list);
        lista=caixaHelper.lista();

        tvVersao=findViewById(R.id.tvVersao);
        tvVersao.setText(util.version);

    }
    private void initList()
    {
        CaixaAdapter caixaAdapter=new CaixaAdapter(lista, this);
        listView.setAdapter(caixaAdapter);

    }
}
