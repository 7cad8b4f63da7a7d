/*
 * Stores error log entries in the log table and tracks which ones have been sent. insertLog always
 * writes new rows with sync 0, logsNotSync returns the rows that still have sync 0, and updateSync
 * sets the flag on one row by its _id. A caller can read the pending list, send it and then mark
 * each entry.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.LogErros;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;

public class LogHelper {
    private DatabasHandler db;
	private SQLiteDatabase banco;
	Session session;
	
	public LogHelper(Context context){
		db = new DatabasHandler(context);
    	session = new Session(context);
	}
	
	/**
	 * SQLite column names ignore case, so "_ID" here and "_id" in updateSync name the same column.
	 */
	private LogErros log(Cursor c){
		LogErros l = new LogErros();
		l._id = c.getInt(c.getColumnIndex("_ID"));
		l.classe = c.getString(c.getColumnIndex("classe"));
		l.date_log = c.getString(c.getColumnIndex("date_log"));
		l.erro = c.getString(c.getColumnIndex("erro"));
		l.evento = c.getString(c.getColumnIndex("evento"));
		l.dispositivo = c.getString(c.getColumnIndex("dispositivo"));
		l.operator_id = c.getInt(c.getColumnIndex("operator_id"));
		l.linha = c.getString(c.getColumnIndex("linha"));
		l.sync = c.getInt(c.getColumnIndex("sync"));
		
		return l;
	}
	
	/**
	 * The row id is left for the database to assign. Whatever sync value l carries is ignored,
	 * because each new entry starts with sync 0.
	 */
	public void insertLog(LogErros l){
		
		banco = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("classe", l.classe);
		values.put("erro", l.erro);
		values.put("evento", l.evento);
		values.put("dispositivo", l.dispositivo);
		values.put("date_log", l.date_log);
		values.put("operator_id", l.operator_id);
		values.put("linha", l.linha);
		values.put("sync", 0);
		
		banco.insert("log", null, values);
	
		banco.close();
		 
	}
	
	/**
	 * Returns an empty list when no entry is pending, and closes the database handle after
	 * reading.
	 */
	public List<LogErros> logsNotSync() {
		List<LogErros> list = new ArrayList<LogErros>();
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM log where sync = 0;", null);
		if (cursor.moveToFirst()) {
		    do {
		    	list.add(log(cursor));
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	 
		return list;
	}
	
/**
 * Changes only the row whose _id equals id, and does nothing when no row matches. The writable
 * handle is closed after each call.
 */
public void updateSync(int id, int sync) {
		
		banco = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("sync",sync);

		String where = "_id= '"+id+"'";
		banco.update("log", values, where, null);
		banco.close();
		
	}

}
