/*
 * Stores contact messages in the contacts table: subject, WhatsApp number and message text, plus
 * the event, sector, store and serial number. It supports a sync cycle. insertContato writes each
 * row with the caller's sync value, and contatosNotSync returns the rows whose sync is 0.
 * updateSync then sets a single row, chosen by its _ID, to sync 1.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Contato;
import quameza.pdvs_.db.DatabasHandler;

public class ContatoHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    public ContatoHelper(Context contexto) {
        this.db = new DatabasHandler(contexto);
    }

    /**
     * Maps a contacts row, including the _ID key that updateSync takes later.
     */
    private Contato contato(Cursor cursor){
        Contato c = new Contato();
        c._id = cursor.getInt(cursor.getColumnIndex("_ID"));
        c.assunto = cursor.getString(cursor.getColumnIndex("assunto"));
        c.whatsapp = cursor.getString(cursor.getColumnIndex("whatsapp"));
        c.mensagem = cursor.getString(cursor.getColumnIndex("mensagem"));
        c.event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
        c.sector_id = cursor.getInt(cursor.getColumnIndex("sector_id"));
        c.store_id = cursor.getInt(cursor.getColumnIndex("store_id"));
        c.serialnumber = cursor.getString(cursor.getColumnIndex("serialnumber"));
        c.sync = cursor.getInt(cursor.getColumnIndex("sync"));
        return c;
    }

    /**
     * Sets sync to 1 on the row whose _ID equals id. The success log is written even when no row
     * matches.
     */
    public void updateSync(int id) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("sync", 1);
        banco.update("contacts", valores, "_ID=" + id, null );
        banco.close();
        Log.d("Sucesso", "Atualizado contact" + String.valueOf(id));
    }

    /**
     * Inserts one row with c.sync as given, so a contact inserted with sync 0 will be listed by
     * contatosNotSync. _ID is not among the values put.
     */
    public void insertContato(Contato c) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase db = this.db.getReadableDatabase();
        valores.put("assunto", c.assunto);
        valores.put("whatsapp", c.whatsapp);
        valores.put("mensagem", c.mensagem);
        valores.put("event_id", c.event_id);
        valores.put("sector_id", c.sector_id);
        valores.put("store_id", c.store_id);
        valores.put("serialnumber", c.serialnumber);
        valores.put("sync", c.sync);
        banco.insert("contacts", null, valores);
        db.close();
        banco.close();
    }
    /**
     * Returns the unsynced contacts in table order, or an empty list when there are none.
     */
    public List<Contato> contatosNotSync() {
        List<Contato> c = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM contacts where sync = 0;", null);
        if (cursor.moveToFirst()) {
            do {
                Contato p  = contato(cursor);
                c.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return c;
    }
}
