/*
 * Lists the stores of the company of the session's event through StoresAdapter, in a full-screen
 * list. Each creation first calls ProductHelper.cleanAmount(), before the session is read.
 */
package quameza.pdvs_;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.adapters.StoresAdapter;

public class SelectStoreActivity extends AppCompatActivity {

    /**
     * Static, so one adapter is shared by every instance and is replaced on each onCreate.
     */
    private static StoresAdapter adapter;
    ArrayList<Store> stores;
    ListView  listView;
    List<Store> listStore;
    ProductHelper PH;
    Session session;
    private Evento EVENTO;

    StoreHelper storeHelper = new StoreHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_store);

        PH = new ProductHelper(this);
        // Runs on every onCreate, before the session is read and before the store list is built.
        PH.cleanAmount();

        session = new Session(this);
        EVENTO = session.EVENTO();

        listView = findViewById(R.id.lvStores);
        // Stores are filtered by the company of the session's event, so a session event must exist
        // when this screen opens.
        listStore = storeHelper.storesCompany(EVENTO.company_id);

        // Copies the helper's result element by element into the stores ArrayList that backs the
        // adapter.
        stores = new ArrayList<Store>();
        for(Store s : listStore){
            stores.add(s);
        }

        adapter = new StoresAdapter(stores, this);
        listView.setAdapter(adapter);

    }

}
