/*
 * Stores events with their payment and terminal settings in the events table and reads them back
 * as Evento objects. allEvents lists every event with the newest id first, and eventoById fetches
 * one event. evento(operator_id, event_id) returns the event only when a permissions row links the
 * operator to it. Every lookup starts from an Evento whose id is 0, so a result with id 0 means
 * nothing matched. insertEvento adds rows and del empties the table.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.db.DatabasHandler;

public class EventHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    public EventHelper(Context contexto) {
        this.db = new DatabasHandler(contexto);
    }

    /**
     * Maps an events row to an Evento. valor_cartao is read as a double,
     * while dinheiro through tipo_ticket are read as ints.
     */
    private Evento evento(Cursor cursor) {
        Evento e = new Evento();
        e.id = cursor.getInt(cursor.getColumnIndex("id"));
        e.title = cursor.getString(cursor.getColumnIndex("title"));
        e.company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
        e.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        e.image = cursor.getString(cursor.getColumnIndex("image"));
        e.date_event = cursor.getString(cursor.getColumnIndex("date_event"));
        e.endereco = cursor.getString(cursor.getColumnIndex("endereco"));
        e.local = cursor.getString(cursor.getColumnIndex("local"));
        e.valor_cartao = cursor.getDouble(cursor.getColumnIndex("valor_cartao"));
        e.tipo_terminal = cursor.getInt(cursor.getColumnIndex("tipo_terminal"));
        e.dinheiro = cursor.getInt(cursor.getColumnIndex("dinheiro"));
        e.credito = cursor.getInt(cursor.getColumnIndex("credito"));
        e.debito = cursor.getInt(cursor.getColumnIndex("debito"));
        e.cashless = cursor.getInt(cursor.getColumnIndex("cashless"));
        e.voucher = cursor.getInt(cursor.getColumnIndex("voucher"));
        e.cielo = cursor.getInt(cursor.getColumnIndex("cielo"));
        e.tipo_ticket = cursor.getInt(cursor.getColumnIndex("tipo_ticket"));
        e.senha = cursor.getString(cursor.getColumnIndex("senha"));

        return e;
    }

    /**
     * Returns all events ordered by id descending and logs each title. An empty table gives an
     * empty list.
     */
    public List<Evento> allEvents() {
        List<Evento> eventoList = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM events ORDER BY id DESC", null);
        if (cursor.moveToFirst()) {
            do {
                eventoList.add(evento(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        for (Evento e : eventoList) {
            Log.e("fim", String.valueOf(e.title));
        }
        return eventoList;
    }

    /**
     * If several rows share the id, the loop keeps the last one. If none match, the returned
     * Evento keeps id 0.
     */
    public Evento eventoById(int id) {
        Evento e = new Evento();
        e.id = 0;
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM events WHERE  id = " + id, null);
        if (cursor.moveToFirst()) {
            do {
                e = evento(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return e;
    }

    /**
     * Loads the event for each permissions row matching both ids. Since every match carries the
     * same event_id, the inner query finds at most one row, and the last match wins. Without a
     * permission, or without the event row, id stays 0. For example, operator 3 with no permission
     * for event 9 gets id 0 even though event 9 exists.
     */
    public Evento evento(int operator_id, int event_id) {
        Evento e = new Evento();
        e.id = 0;
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM permissions WHERE operator_id = " + operator_id + " AND event_id = " + event_id, null);
        if (cursor.moveToFirst()) {
            do {
                Cursor c = db.rawQuery("SELECT * FROM events WHERE id = " + cursor.getInt(cursor.getColumnIndex("event_id")) + " ORDER BY date(date_event) ASC LIMIT 1", null);
                if (c.moveToFirst()) {
                    e = evento(c);
                }
                c.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return e;
    }

    /**
     * Writes every Evento field into one new events row, keeping the event's own id instead of
     * letting the database choose one.
     */
    public void insertEvento(Evento evento) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        this.db.getReadableDatabase();
        valores.put("id", evento.id);
        valores.put("uuid", evento.uuid);
        valores.put("title", evento.title);
        valores.put("company_id", evento.company_id);
        valores.put("image", evento.image);
        valores.put("date_event", evento.date_event);
        valores.put("endereco", evento.endereco);
        valores.put("local", evento.local);
        valores.put("valor_cartao", evento.valor_cartao);
        valores.put("tipo_terminal", evento.tipo_terminal);
        valores.put("dinheiro", evento.dinheiro);
        valores.put("credito", evento.credito);
        valores.put("debito", evento.debito);
        valores.put("cashless", evento.cashless);
        valores.put("voucher", evento.voucher);
        valores.put("cielo", evento.cielo);
        valores.put("tipo_ticket", evento.tipo_ticket);
        valores.put("senha", evento.senha);
        banco.insert("events", null, valores);
        banco.close();
    }

    /**
     * Deletes every row in events.
     */
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("events", null, null);
        banco.close();

    }
}
