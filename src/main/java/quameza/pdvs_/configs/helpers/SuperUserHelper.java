/*
 * Keeps the super-user password in the super table. Constructing the helper seeds a row from a
 * string resource when the table is empty, so superUser(int) has a password to match against;
 * update then rewrites that password.
 */
package quameza.pdvs_.configs.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.R;
import quameza.pdvs_.configs.Models.SuperUser;
import quameza.pdvs_.db.DatabasHandler;

public class SuperUserHelper {
    private SQLiteDatabase banco;
    Context ctx;
    private DatabasHandler db ;
    public SuperUserHelper(Context context) {
        ctx = context;
        db = new DatabasHandler(ctx);
        // Runs on every construction, but inserts only when the table has no rows, so repeated
        // constructions add no duplicates.
        if(lista().size() <= 0){
            addSU();
        }
    }
    /**
     * Inserts the default password (R.string.super_user_senha) as an integer into super.
     */
    private void addSU(){
        Log.e("adicionando","superUser");
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        // Integer.parseInt throws NumberFormatException if the resource text is not a whole
        // number, which would abort the constructor.
        valores.put("senha",Integer.parseInt(ctx.getString(R.string.super_user_senha)));
        banco.insert("super",null,valores);
        banco.close();
    }
    private SuperUser su(Cursor c){
        SuperUser su = new SuperUser();
        su.senha = c.getInt(c.getColumnIndex("senha"));
        return  su;
    }
    /**
     * Used only by the constructor to count existing rows.
     */
    private List<SuperUser> lista() {
        List<SuperUser> list = new ArrayList<>();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM super ";
        Cursor cursor = banco.rawQuery( comando,null);
        if (cursor.moveToFirst()) {
            do {
                list.add(su(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        return list;
    }
    // Returns a user with id 0 when no password matches
    public SuperUser superUser(int senha){
        SuperUser user=  new SuperUser();
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM super WHERE senha = "+ senha+" ;";
        Cursor cursor = banco.rawQuery( comando,null);
        // Only the first matching row is read, and su() fills in senha alone, since the table
        // holds just _ID and senha.
        if (cursor.moveToFirst()) {
            user = su(cursor);
        } else {
            user.id = 0;
        }
        cursor.close();
        banco.close();
        this.banco.close();
        return  user;
    }
    public void update(SuperUser su){
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        db.getReadableDatabase();
            // With no WHERE clause every row receives the new password; the quoted value is stored
            // as a number because the column has integer affinity.
            String comando2 = "UPDATE super set senha = '"+su.senha+"' ";
            banco.execSQL(comando2);
        banco.close();
    }
}
