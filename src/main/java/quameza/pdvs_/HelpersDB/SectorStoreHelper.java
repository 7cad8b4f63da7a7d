/*
 * Writes and clears links between sectors and stores in the store_sector table, one sector_id and
 * store_id pair per row, opening and closing the database on each call.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.SectroStore;
import quameza.pdvs_.db.DatabasHandler;

public class SectorStoreHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;

    public SectorStoreHelper(Context ctx){
        db = new DatabasHandler(ctx);
    }

    /**
     * Closes the handler as well as the database after the single insert.
     */
    public void insertdata(SectroStore sectorstore)
    {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("sector_id", sectorstore.sector_id);
        valores.put("store_id", sectorstore.store_id);
        banco.insert("store_sector", null, valores);
        banco.close();
        db.close();
    }

    public void del()
    {
        banco = db.getWritableDatabase();
        // A null where clause removes every link row.
        banco.delete("store_sector", null, null);
        banco.close();
    }

}
