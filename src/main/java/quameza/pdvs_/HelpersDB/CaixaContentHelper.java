/*
 * Writes caixa rows and finds an operator's newest open caixa, using a DatabasHandler created from
 * the given Context.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.db.DatabasHandler;

public class CaixaContentHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    public CaixaContentHelper(Context ctx) {
        this.db = new DatabasHandler(ctx);
    }

    /**
     * Stores caixa.event_id in the caixa_id column, plus boss, operator and status, and returns
     * the new rowid, or -1 if the insert fails.
     */
    public long insertCaixaContent(Caixa caixa) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("caixa_id", caixa.event_id);
        valores.put("boss", caixa.boss);
        valores.put("operator" , caixa.operator);
        valores.put("status" , caixa.status );
        return banco.insert("caixa", null, valores);
    }

    /**
     * Returns the id of the highest-id row with status 1 for this operator, or 0 if there is none;
     * open rows 4 and 7 give 7.
     */
    public int getCaixa(int operador){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM caixa  WHERE  status = 1 AND operator = " + operador + " order by id desc limit 1 ;" ,null);
        if(cursor.moveToFirst()){
            return cursor.getInt(cursor.getColumnIndex("id"));
        }else {
            cursor.close();
            db.close();
            return 0;
        }
    }
}
