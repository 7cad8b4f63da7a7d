/*
 * Keeps one configuration record in nfe_config: consumer key and secret, token and token secret, a
 * homolog flag, razao_social, endereco and cnpj. getConfigs always reads the row with id 1, while
 * insertData updates or inserts a row under the record's own id.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quameza.pdvs_.Models.NFeConfig;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;

public class NFeHelper {
	private DatabasHandler db;
	private SQLiteDatabase banco;
	Session session;
	Context ctx;
	
	public NFeHelper(Context context){
		db = new DatabasHandler(context);
    	session = new Session(context);
	}
	
	private NFeConfig nfeconfig(Cursor c){
		NFeConfig p = new NFeConfig();
		p.id = c.getInt(c.getColumnIndex("id"));
		p.consumer_key = c.getString(c.getColumnIndex("consumer_key"));
		p.consumer_secret = c.getString(c.getColumnIndex("consumer_secret"));
		p.token = c.getString(c.getColumnIndex("token"));
		p.token_secret = c.getString(c.getColumnIndex("token_secret"));
		p.homolog = c.getInt(c.getColumnIndex("homolog"));
		p.razao_social = c.getString(c.getColumnIndex("razao_social"));
		p.endereco = c.getString(c.getColumnIndex("endereco"));
		p.cnpj = c.getString(c.getColumnIndex("cnpj"));
		return p;
	}

	/**
	 * Returns the row as soon as it is found. If no row with id 1 exists, it returns an empty
	 * NFeConfig, so a record saved under any other id is never read here.
	 */
	public NFeConfig getConfigs(){
		
		NFeConfig model = new NFeConfig();
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM nfe_config WHERE id = 1 ;", null);
		if (cursor.moveToFirst()) {
		    return nfeconfig(cursor);
		}
		cursor.close();
		db.close();
	 	
		return model;
		
	}
	
	/**
	 * When the id already exists, only the four credential fields and homolog are updated, so
	 * razao_social, endereco and cnpj are written only when the row is first inserted. homolog and
	 * id are joined into the SQL text as integers, and the four strings are bound as parameters.
	 */
	public void insertData(NFeConfig p){
		banco = db.getWritableDatabase();
		ContentValues valores = new ContentValues();
		
		String query;
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM nfe_config WHERE id = " + p.id + " ;", null);
		if (cursor.moveToFirst()) {
			do{
                        
				query = "UPDATE nfe_config set " + "consumer_key = ? , consumer_secret = ? , token = ? , token_secret = ? , homolog =  " + p.homolog + " WHERE id = " + p.id + " ;";
				banco.execSQL(query, new Object[]{p.consumer_key, p.consumer_secret, p.token, p.token_secret});
                      
			}while(cursor.moveToNext()); 
		}else{
			valores.put( "id", p.id);

			valores.put( "consumer_key", p.consumer_key);
			valores.put( "consumer_secret", p.consumer_secret );
			valores.put( "token", p.token);
			valores.put( "token_secret", p.token_secret);
			valores.put( "homolog", p.homolog);

			valores.put( "razao_social", p.razao_social );
			valores.put( "endereco", p.endereco);
			valores.put( "cnpj", p.cnpj );
			
			
			banco.insert("nfe_config", null, valores);
		}
		cursor.close();
		db.close();
		banco.close();
	}
}
