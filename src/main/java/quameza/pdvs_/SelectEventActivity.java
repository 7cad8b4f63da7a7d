/*
 * Shows all events returned by EventHelper.allEvents() in a full-screen list through
 * EventsAdapter, and ignores the back button.
 */
package quameza.pdvs_;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.adapters.EventsAdapter;

public class SelectEventActivity extends AppCompatActivity {

    /**
     * Static, so one adapter is shared by every instance of this activity and is replaced each
     * time onCreate runs.
     */
    private static EventsAdapter adapter;
    ArrayList<Evento> eventos;
    ListView  listView;
    List<Evento> listEvento;

    /**
     * Created while the instance is constructed, with this as its context, before onCreate runs.
     */
    EventHelper eventHelper = new EventHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_event);

        listView = findViewById(R.id.lvEvents);
        listEvento = eventHelper.allEvents();

        eventos = new ArrayList<Evento>();
        for(Evento e : listEvento){
            eventos.add(e);
        }

        adapter = new EventsAdapter(eventos, this);
        listView.setAdapter(adapter);

    }

    /**
     * Empty, so pressing back does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }



}
