/*
 * Reads and writes rows of the impostos table through DatabasHandler, keyed by id. getImposto
 * loads one row into an Imposto. insertData updates title and description when a row with that id
 * already exists, and inserts a new row otherwise.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.Imposto;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;

public class ImpostoHelper {
	private DatabasHandler db;
	private SQLiteDatabase banco;
	Session session;
	Context ctx;
	
	public ImpostoHelper(Context context){
		db = new DatabasHandler(context);
    	session = new Session(context);
	}
	
	/**
	 * The cursor must already be on a row, and only id, title and description are mapped.
	 */
	private Imposto imposto(Cursor c){
		Imposto p = new Imposto();
		p.id = c.getInt(c.getColumnIndex("id"));
		p.title = c.getString(c.getColumnIndex("title"));
		p.description = c.getString(c.getColumnIndex("description"));
		return p;
	}

	/**
	 * Returns a new empty Imposto instead of null when no row matches ID.
	 */
	public Imposto getImposto(int ID){
		
		Imposto model = new Imposto();
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM impostos WHERE id = " + ID + " ;", null);
		if (cursor.moveToFirst()) {
		    model = imposto(cursor);
		}
		cursor.close();
		db.close();
	 	
		return model;
		
	}
	
	/**
	 * Checks with a SELECT whether the id exists before writing. If it does, the UPDATE runs once
	 * for each matching row, binding title and description as parameters, while the id is joined
	 * into the SQL text. Both the writable and the readable handles are closed at the end.
	 */
	public void insertData(Imposto p){
		banco = db.getWritableDatabase();
		ContentValues valores = new ContentValues();
		
		String query;
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM impostos WHERE id = " + p.id + " ;", null);
		if (cursor.moveToFirst()) {
			do{
                        
				query = "UPDATE impostos " + " set " + "title = ? , description = ? " + " " + " WHERE id = " + p.id + " ;";
				banco.execSQL(query, new Object[]{p.title, p.description});
                      
			}while(cursor.moveToNext()); 
		}else{
			valores.put( "id", p.id);
			valores.put("title", p.title);
			valores.put( "description", p.description );


			banco.insert("impostos", null, valores);
		}
		cursor.close();
		db.close();
		banco.close();
	}
}
