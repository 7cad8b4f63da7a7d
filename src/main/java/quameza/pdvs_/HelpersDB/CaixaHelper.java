/*
 * Manages caixa rows through their lifecycle. insertCaixa creates a row keyed by a random UUID and
 * dated from Util.getDateTime, and returns that UUID. getCaixaUUID, FECHARCAIXA and updateSync all
 * find rows by that UUID, while getCaixa finds an operator's newest open row by numeric id.
 * FECHARCAIXA sets status to 0 and sync to 0, so the closed caixa leaves getCaixa's results and
 * shows up in caixasNotSync until updateSync changes its flag.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;
import quameza.pdvs_.util.Util;

public class CaixaHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    Session session;
    public CaixaHelper(Context ctx) {
        this.db = new DatabasHandler(ctx);
        session = new Session(ctx);
    }



    /**
     * Maps the current cursor row to a Caixa. It reads caixa_date into created and leaves the
     * numeric id unread, so callers that need the id use getCaixa.
     */
    private Caixa caixa(Cursor cursor){
        Caixa caixa = new Caixa();
        caixa.event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
        caixa.operator = cursor.getInt(cursor.getColumnIndex("operator"));
        caixa.boss = cursor.getInt(cursor.getColumnIndex("boss"));
        caixa.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        caixa.created = cursor.getString(cursor.getColumnIndex("caixa_date"));
        caixa.closed = cursor.getString(cursor.getColumnIndex("closed"));
        caixa.status = cursor.getInt(cursor.getColumnIndex("status"));
        caixa.sync = cursor.getInt(cursor.getColumnIndex("sync"));
        return caixa;
    }
    /**
     * Returns the generated UUID, which the lookup, close and sync methods take as the row key.
     * The result of the insert is not checked.
     */
    public String insertCaixa(Caixa caixa) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        String uuid = UUID.randomUUID().toString();
        valores.put("uuid", uuid);
        valores.put("event_id", caixa.event_id);
        valores.put("boss", caixa.boss);
        valores.put("operator" , caixa.operator);
        valores.put("status" , caixa.status );
        valores.put("sync" , caixa.sync);
        // Util.getDateTime() is split on "/" and its first three parts are joined with "-", so
        // "a/b/c" is stored as "a-b-c". Anything after a third part is dropped, and fewer than
        // three parts throws ArrayIndexOutOfBoundsException.
        String[] parts = Util.getDateTime().split("/");
        valores.put("caixa_date", parts[0] + "-" + parts[1] + "-" + parts[2]);
        banco.insert("caixa", null, valores);
        banco.close();
        Log.e("inserindo caixa", uuid);
        return uuid;
    }

    /**
     * Returns every caixa row in table order and logs both the cursor count and the list size. An
     * empty table gives an empty list.
     */
    public List<Caixa> lista(){
        List<Caixa> caixaList = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM caixa  ;" ,null);
        Log.e("caixas", "" + cursor.getCount());
        if(cursor.moveToFirst()){
            do {
                Caixa caixa = caixa(cursor);
                caixaList.add(caixa);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.e("caixas", "" + caixaList.size());
        return caixaList;
    }

    /**
     * Returns rows with sync 0. These are rows inserted with sync 0 or closed by FECHARCAIXA, and
     * not yet changed by updateSync.
     */
    public List<Caixa> caixasNotSync() {
        List<Caixa> caixaList = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM caixa where sync = 0;" ,null);
        if(cursor.moveToFirst()){
            do {
                Caixa caixa = caixa(cursor);
                caixaList.add(caixa);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return caixaList;
    }

    /**
     * Uses the same query as CaixaContentHelper.getCaixa: the newest status-1 caixa id for the
     * operator, or 0 if there is none. The cursor and database are closed on both branches.
     */
    public int getCaixa(int operador){
        SQLiteDatabase db = this.db.getReadableDatabase();
        int caixaId = 0;
        Cursor cursor = db.rawQuery("SELECT * FROM caixa  WHERE  status = 1 AND operator = " + operador + " order by id desc limit 1 ;" ,null);
        if(cursor.moveToFirst()){
            caixaId = cursor.getInt(cursor.getColumnIndex("id"));
            cursor.close();
            db.close();
            return caixaId;
        }else {
            cursor.close();
            db.close();
            return caixaId;
        }
    }

    /**
     * Copies uuid, event_id, boss, operator and status from the matching row. If no row matches,
     * the freshly constructed Caixa is returned unchanged.
     */
    public Caixa getCaixaUUID(String uuid){
        Caixa caixa = new Caixa();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM caixa  WHERE uuid = ?  ;" , new String[]{uuid});
        if(cursor.moveToFirst()){
            caixa.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            caixa.event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
            caixa.boss = cursor.getInt(cursor.getColumnIndex("boss"));
            caixa.operator = cursor.getInt(cursor.getColumnIndex("operator"));
            caixa.status = cursor.getInt(cursor.getColumnIndex("status"));

            return caixa;
        }else {
            cursor.close();
            db.close();
            return caixa;

        }
    }

    /**
     * Stamps closed with the date, built the same way as caixa_date. It sets status 0 so getCaixa
     * no longer returns this row, and resets sync to 0 so caixasNotSync lists it again.
     */
    public void FECHARCAIXA(String uuid, Context context){
        new Util(context);
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();

        String[] parts = Util.getDateTime().split("/");
        valores.put("closed", parts[0] + "-" + parts[1] + "-" + parts[2]);
        valores.put("status", 0);
        valores.put("sync", 0);
         banco.update("caixa", valores, "uuid= ?", new String[]{uuid});
     banco.close();

    }

    /**
     * Writes the given sync value to the row with this uuid. If the uuid is unknown, no row
     * changes.
     */
    public void updateSync(String uuid, int sync){
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("sync", sync);
        banco.update("caixa", valores, "uuid= ?", new String[]{uuid});
        banco.close();

    }

}
