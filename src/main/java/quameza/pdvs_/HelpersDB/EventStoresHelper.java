/*
 * Records event-to-store links in the event_store table, adding one row per insertdata call
 * without checking for duplicates, and del removes all of them.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.EventStore;
import quameza.pdvs_.db.DatabasHandler;

public class EventStoresHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    public EventStoresHelper(Context contexto) {
        this.db = new DatabasHandler(contexto);
    }

    /**
     * Writes the event_id and store_id pair, then closes both the database handle and the
     * DatabasHandler.
     */
    public void insertdata(EventStore eventStore) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("event_id", eventStore.event_id);
        valores.put("store_id", eventStore.store_id);
        banco.insert("event_store", null, valores);
        banco.close();
        db.close();
    }


    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("event_store", null, null);
        banco.close();

    }

}
