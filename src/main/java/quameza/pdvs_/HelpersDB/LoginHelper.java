/*
 * Records which operator is logged in, using the logged table, and turns that row into a full
 * Operador through OperatorsHelper. insertLogin adds a row, getLoggedOperator reads it, and del
 * clears the table.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.db.DatabasHandler;

public class LoginHelper {
    private DatabasHandler db;
	private SQLiteDatabase banco;
    private Context context;
	
	public LoginHelper(Context ctx){
		db = new DatabasHandler(ctx);
        context = ctx;
	}
	 
	/**
	 * Adds a row without removing earlier ones, so older rows stay until del runs.
	 */
	public void insertLogin(int  operatorId){
		banco = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("operator_id", operatorId);
		values.put("logged", 1);
		banco.insert("logged", null, values);

	}
	
	/**
	 * If several rows exist, each pass of the loop overwrites operador, so the last row read wins.
	 * With no row, it returns a placeholder with id 0 and empty strings, which a caller can test
	 * to find that nobody is logged in.
	 */
	public Operador getLoggedOperator(){
		Operador operador = new Operador();
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM logged ;", null);
		if (cursor.moveToFirst()) {
		    do {
                operador = new OperatorsHelper(context).operatorID(cursor.getInt(cursor.getColumnIndex("operator_id")));
		    } while (cursor.moveToNext());
        } else {
            operador.id = 0;
            operador.name = "";
            operador.cpf = "";
            operador.cel_phone = "";
            operador.boss = 0;
            operador.picturelocal = "";
            operador.pictureserver = "";
        }
		db.close();
        cursor.close();
        return operador;
	}
	
	/**
	 * Deletes every row, after which getLoggedOperator returns the placeholder with id 0.
	 */
	public void del(){
		banco = db.getWritableDatabase();
		banco.delete("logged", null, null);
		
	}
}
