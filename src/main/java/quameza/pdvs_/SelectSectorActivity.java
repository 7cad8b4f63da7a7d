/*
 * Lists the sectors that belong to the company of the event stored in the session, in a
 * full-screen list through SectorsAdapter. The session must hold an event when this screen opens,
 * since EVENTO.company_id is read directly.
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
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.adapters.SectorsAdapter;

public class SelectSectorActivity extends AppCompatActivity {

    /**
     * Static, so one adapter is shared by every instance and is replaced on each onCreate.
     */
    private static SectorsAdapter adapter;
    ArrayList<Sector> sectors;
    ListView  listView;
    List<Sector> listSector;
    ProductHelper PH;
    Session session;
    private Evento EVENTO;

    SectorHelper sectorHelper = new SectorHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_sector);

        session = new Session(this);
        // The session's event supplies company_id, and only that company's sectors are loaded.
        EVENTO = session.EVENTO();

        listView = findViewById(R.id.lvSectors);
        listSector = sectorHelper.sectorsCompany(EVENTO.company_id);

        // The helper's list is copied element by element into an ArrayList, the type the sectors
        // field holds, before it goes to the adapter.
        sectors = new ArrayList<Sector>();
        for(Sector s : listSector){
            sectors.add(s);
        }

        adapter = new SectorsAdapter(sectors, this);
        listView.setAdapter(adapter);

    }



}
