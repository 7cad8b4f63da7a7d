/*
 * Opens a writable connection through DatabasHandler at construction and exposes it through the
 * public banco field.
 */
package quameza.pdvs_.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DB {
    public SQLiteDatabase banco;
    private DatabasHandler db ;

    public DB(Context context) {
        db = new DatabasHandler(context);
        banco = db.getWritableDatabase();
    }
}
