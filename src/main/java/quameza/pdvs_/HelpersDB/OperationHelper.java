/*
 * Stores operations, one per uuid, with amounts in dinheiro, credito, debito, voucher and
 * cachless, in the operation table. The status column tracks sync: 0 marks the rows returned by
 * the not-synced queries. insertOperation creates rows with status 0 tied to the session's current
 * caixa, and updateOperation or updateOperationSync change status afterwards. Cancelling sets
 * canceled to 1, puts status back to 0 so the row is picked up again, cancels each linked Sale
 * through SalesHelper and opens the cancellation print screen.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.PrintActivityCancelamentoVenda;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;
import quameza.pdvs_.util.Util;

public class OperationHelper {
	private DatabasHandler db;
	private SQLiteDatabase banco;
	Session session;
	Context ctx;
	
	public OperationHelper(Context context){
		ctx = context;
		db = new DatabasHandler(context);
    	session = new Session(context);
	}
	
	/**
	 * The cursor must already be on a row. The id is read from the _ID column.
	 */
	private Operation operation(Cursor c){
		Operation p = new Operation();
		p.id = c.getInt(c.getColumnIndex("_ID"));
		p.uuid = c.getString(c.getColumnIndex("uuid"));
		p.dinheiro = c.getDouble(c.getColumnIndex("dinheiro"));
		p.credito = c.getDouble(c.getColumnIndex("credito"));
		p.debito = c.getDouble(c.getColumnIndex("debito"));
		p.voucher = c.getDouble(c.getColumnIndex("voucher"));
		p.cachless = c.getDouble(c.getColumnIndex("cachless"));
		p.status = c.getInt(c.getColumnIndex("status"));
		p.event_id = c.getInt(c.getColumnIndex("event_id"));
		p.caixa = c.getString(c.getColumnIndex("caixa"));
		p.canceled = c.getInt(c.getColumnIndex("canceled"));
		p.latitude = c.getDouble(c.getColumnIndex("latitude"));
		p.longitude = c.getDouble(c.getColumnIndex("longitude"));
		p.tipo_caixa = c.getString(c.getColumnIndex("tipo_caixa"));
		p.user_id = c.getInt(c.getColumnIndex("user_id"));
		p.operation_date = c.getString(c.getColumnIndex("operation_date"));
		return p;
	}
	
	/**
	 * status and canceled always start at 0, whatever o holds, and caixa comes from the session's
	 * current CAIXA instead of from o, so a CAIXA must be set in the session before inserting.
	 */
	public void insertOperation(Operation o){
	
		banco = db.getWritableDatabase();
		ContentValues valores = new ContentValues();
		
		valores.put("uuid", o.uuid);
		valores.put("status", 0);
		valores.put("dinheiro", o.dinheiro);
		valores.put("debito", o.debito);
		valores.put("credito", o.credito);
		valores.put("voucher", o.voucher);
		valores.put("cachless", o.cachless);
		valores.put("event_id", o.event_id);
		valores.put("caixa", session.CAIXA().uuid);
		valores.put("canceled", 0);
		valores.put("latitude", o.latitude);
		valores.put("longitude", o.longitude);
		valores.put("tipo_caixa", o.tipo_caixa);
		valores.put("user_id", o.user_id);
		// Needs at least three "/"-separated parts from Util.getDateTime(), or indexing throws.
		// The first three are joined with "-", so "a/b/c" becomes "a-b-c", and any further parts
		// are dropped.
		String[] datetime = Util.getDateTime().split("/"); 
		valores.put("operation_date", datetime[0] + "-" + datetime[1] + "-" + datetime[2]);
				
				
		banco.insert("operation", null, valores);

		banco.close();
	}

	/**
	 * Sets status to 1 on every row with o.uuid, and no other field of o is used.
	 */
	public void updateOperation(Operation o) {
		
		banco = db.getWritableDatabase();
		SQLiteDatabase db = this.db.getReadableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("status", 1);

		String where = "uuid= ?";
		banco.update("operation", values, where, new String[]{String.valueOf(o.uuid)});
		banco.close();
		
	}
	
	/**
	 * The empty where clause updates every row, so all operations go back to status 0 and
	 * operationsNotSync returns all of them again.
	 */
	public void updateOperationsSync() {
		
		banco = db.getWritableDatabase();
		SQLiteDatabase db = this.db.getReadableDatabase();
						
		ContentValues values = new ContentValues();
		values.put("status", 0);

		String where = "";
		banco.update("operation", values, where, null);
		banco.close();
		
	}
	
	/**
	 * Sets status to the given value on the rows matching uuid, so a caller can mark an operation
	 * as synced or pending.
	 */
	public void updateOperationSync(String uuid,int sync) {
		
		banco = db.getWritableDatabase();
		SQLiteDatabase db = this.db.getReadableDatabase();
						
		ContentValues values = new ContentValues();
		values.put("status", sync);

		String where = "uuid = ?";
		banco.update("operation", values, where, new String[]{String.valueOf(uuid)});
		banco.close();
		
	}
	

	/**
	 * Counts the operations for an event by loading every matching row and returning the list
	 * size, which is 0 when none match.
	 */
	public int vendasEvento(int evento) {
		
		List<Operation> list = new ArrayList<Operation>();
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE event_id = "+evento, null);
		if (cursor.moveToFirst()) {
		    do {
		    	list.add(operation(cursor));
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	 
		return list.size();
	}
	
	
	public List<Operation> operationsNotSync() {
		
		List<Operation> list = new ArrayList<Operation>();
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE status = 0", null);
		if (cursor.moveToFirst()) {
		    do {
		    	list.add(operation(cursor));
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	 
		return list;
	}
	
	public List<Operation> allOperations() {
		
		List<Operation> list = new ArrayList<Operation>();
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM operation;", null);
		if (cursor.moveToFirst()) {
		    do {
		    	list.add(operation(cursor));
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	 
		return list;
	}
	
/**
 * Returns the rows for this uuid that still have status 0. The list is empty when the operation is
 * already marked or the uuid is unknown.
 */
public List<Operation> operationsNotSyncbySale(String uuid) {
		
		List<Operation> list = new ArrayList<Operation>();
		
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE status = 0 and uuid = ?;", new String[]{String.valueOf(uuid)});
		if (cursor.moveToFirst()) {
		    do {
		    	list.add(operation(cursor));
		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	 
		return list;
	}

/**
 * Builds a new Session to read the current caixa, then returns that caixa's operations that are
 * not canceled, newest first by descending _ID.
 */
public List<Operation> listarVendas() {
	session = new Session(ctx);
	List<Operation> list = new ArrayList<Operation>();
	
	SQLiteDatabase db = this.db.getReadableDatabase();
	Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE canceled = 0 and caixa = ? ORDER BY _ID DESC", new String[]{String.valueOf(session.CAIXA().uuid)});
	if (cursor.moveToFirst()) {
	    do {
	    	list.add(operation(cursor));
	    } while (cursor.moveToNext());
	}
	cursor.close();
	db.close();
 
	return list;
}

/**
 * Returns every operation, canceled or not and from every caixa, newest first.
 */
public List<Operation> listarVendasTodas() {
	session = new Session(ctx);
	List<Operation> list = new ArrayList<Operation>();
	
	SQLiteDatabase db = this.db.getReadableDatabase();
	Cursor cursor = db.rawQuery("SELECT * FROM operation ORDER BY _ID DESC", null);
	if (cursor.moveToFirst()) {
	    do {
	    	list.add(operation(cursor));
	    } while (cursor.moveToNext());
	}
	cursor.close();
	db.close();
 
	return list;
}

/**
 * Returns only the canceled operations of the given caixa, newest first.
 */
public List<Operation> listarVendasCanceladas(String caixa) {
	
	List<Operation> list = new ArrayList<Operation>();
	
	SQLiteDatabase db = this.db.getReadableDatabase();
	Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE canceled = 1 AND caixa = ? ORDER BY _ID DESC", new String[]{String.valueOf(caixa)});
	if (cursor.moveToFirst()) {
	    do {
	    	list.add(operation(cursor));
	    } while (cursor.moveToNext());
	}
	cursor.close();
	db.close();
 
	return list;
}

/**
 * If several rows share the uuid, the last one read is returned. With no match it returns a new
 * empty Operation instead of null.
 */
public Operation getOperationByUUID(String UUID) {

		Operation model = new Operation();
	
		SQLiteDatabase db = this.db.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM operation WHERE uuid = ?;", new String[]{String.valueOf(UUID)});
		if (cursor.moveToFirst()) {
		    do {
		    	model = operation(cursor);

		    } while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return model;
	}

   /**
    * Cancels every Sale that salesByVendaNotGroup returns for this uuid before marking the
    * operation itself, then opens the print screen. Setting status to 0 puts the cancelled
    * operation back among the not-synced rows.
    */
   public void updateOperationCanceled(Operation o) {
		
		banco = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("canceled", 1);
		values.put("status", 0);
		
		SalesHelper SH = new SalesHelper(ctx);
		
		List<Sale> list = SH.salesByVendaNotGroup(o.uuid);
		
		for(Sale s : list){
			SH.cancelSale(s);
		}
		
		String where = "uuid= ?";
		banco.update("operation", values, where, new String[]{String.valueOf(o.uuid)});
		banco.close();
		imprimirCancelamentoTicket(o.uuid);
    }
	
	/**
	 * Starts PrintActivityCancelamentoVenda from ctx, passing the operation uuid under the "sale"
	 * extra.
	 */
	private void imprimirCancelamentoTicket(String venda){
		Intent i = new Intent(ctx, PrintActivityCancelamentoVenda.class);
		i.putExtra("sale", venda);
		ctx.startActivity(i);
	}

	
}
