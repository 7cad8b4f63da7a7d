/*
 * Stores permission rows that link an operator id to an event id, turning each row into a
 * Permission through a cursor helper. insertPermission works as an upsert keyed by id,
 * allPermission reads the whole table and del clears it; each call opens and closes the database
 * itself.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Permission;
import quameza.pdvs_.db.DatabasHandler;

public class PermissionsHelper {
    private SQLiteDatabase banco;
    private DatabasHandler db;

    public PermissionsHelper(Context context) {
        db = new DatabasHandler(context);
    }
    private Permission permission(Cursor c){
        // Reads id, operator_id and event_id by name from the current row without moving the
        // cursor.
        Permission p = new Permission();
        p.id = c.getInt(c.getColumnIndex("id"));
        p.operator_id = c.getInt(c.getColumnIndex("operator_id"));
        p.event_id = c.getInt(c.getColumnIndex("event_id"));
        return p;
    }
    /**
     * Returns all permission rows, or an empty list for an empty table.
     */
    public List<Permission> allPermission() {
        List<Permission> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM permissions ", null);
        if(cursor.moveToFirst()){
            do{
                Permission p = permission(cursor);
                list.add(p);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }
    /**
     * Updates the row with p.id if one exists and inserts it otherwise, so saving the same id
     * twice leaves one row holding the latest operator and event ids.
     */
    public void insertPermission(Permission p){
        banco = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.db.getReadableDatabase();
        String update = "";
        Cursor cursor = db.rawQuery("SELECT * FROM permissions WHERE id = "+ p.id +" ;", null);
        if(cursor.moveToFirst()){
            do{
                update = "UPDATE permissions set  id =  "+ p.id  +", event_id = "+p.event_id+" ,operator_id = "+p.operator_id+"  WHERE id = "+p.id+" ;";
                banco.execSQL(update);
            }while(cursor.moveToNext());
        }else {
            cv.put("id", p.id);
            cv.put("operator_id", p.operator_id);
            cv.put("event_id", p.event_id);
            banco.insert("permissions", null, cv);
        }
        cursor.close();
        db.close();
        banco.close();
    }
    /**
     * Removes every permission row.
     */
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("permissions", null, null);
        banco.close();
    }

}
