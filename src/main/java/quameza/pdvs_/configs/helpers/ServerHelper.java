/*
 * Reads and writes server entries (address, name and an ativo flag) in the servers table via
 * DatabasHandler, opening a connection in each method and closing it before returning. The private
 * server(Cursor) mapper turns each row into a Server for serverById, serverAtivo and lista. save
 * looks the id up with serverById and then either calls update or inserts a new row. setServer
 * clears ativo on every row before setting it on one, and serverAtivo later searches for that
 * flag.
 */
package quameza.pdvs_.configs.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.db.DatabasHandler;

public class ServerHelper {
    private SQLiteDatabase banco;
    private DatabasHandler db;
    Context ctx;

    public ServerHelper(Context context) {
        db = new DatabasHandler(context);
        ctx = context;
    }

    /**
     * Copies the current row into a new Server by column name; the cursor must already sit on a
     * row, as the callers' moveToFirst/moveToNext loops ensure.
     */
    private Server server(Cursor c){
        Server server = new Server();
        server.id          = c.getInt(    c.getColumnIndex("id"));
        server.server      = c.getString( c.getColumnIndex("server"));
        server.name        = c.getString( c.getColumnIndex("name"));
        server.ativo        = c.getInt( c.getColumnIndex("ativo"));
        return  server;
    }
    public Server serverById(int id) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM servers WHERE id = " + id + " ;";
        Server server = null;
        Cursor cursor = banco.rawQuery( comando,null);
        // Each pass overwrites server, so if several rows share this id the last one visited is
        // returned; with no match the result stays null.
        if (cursor.moveToFirst()) {
            do {
               server = server(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        this.banco.close();
        return server;
    }
    public Server serverAtivo() {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase banco = db.getReadableDatabase();
        // Returns null when no row is flagged active; if several rows carry ativo = 1, for example
        // after saves that set it directly, the last one read is returned.
        String comando = "SELECT * FROM servers WHERE ativo = 1 ;";
        Server server = null;
        Cursor cursor = banco.rawQuery( comando,null);
        if (cursor.moveToFirst()) {
            do {
                server = server(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        this.banco.close();
        return server;
    }
    public List<Server> lista() {
        List<Server> list = new ArrayList<>();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM servers ";
        Cursor cursor = banco.rawQuery( comando,null);
        // An empty table yields an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                list.add(server(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        return list;
    }
    public void delete(Server server){
        banco = db.getWritableDatabase();
        // Filters on the plain id column, not the _ID key, so every row with that id is removed.
        banco.delete("servers","id = " + server.id,null);
        banco.close();
    }
    public void update(Server server){
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM servers WHERE id = "+ server.id+" ;";
        Cursor cursor = banco.rawQuery( comando,null);
        // Nothing is written when no row has this id. Otherwise the bound UPDATE runs once per
        // matching row through the writable connection, and each run rewrites all rows with that
        // id to the same values.
        if (cursor.moveToFirst()) {
            do {
                String comando2 = "UPDATE servers set server = ? , ativo = ? , name = ?  WHERE id = ? ;";
                this.banco.execSQL(comando2, new Object[]{server.server, server.ativo, server.name, server.id});
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        this.banco.close();
    }
    // Marks the given server as the only active one
    public void setServer(Server server){
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase banco = db.getReadableDatabase();
        String comando = "SELECT * FROM servers WHERE id = "+ server.id+" ;";
        Cursor cursor = banco.rawQuery( comando,null);
        // The reset sits inside the loop, so an unknown id leaves every flag as it was. Example:
        // with ids 1 (ativo 1) and 2 (ativo 0), setServer for id 2 sets row 1 to 0, then row 2 to
        // 1.
        if (cursor.moveToFirst()) {
            do {
                String comando2 = "UPDATE servers set ativo = 0  ;";
                this.banco.execSQL(comando2);
                String comando3 = "UPDATE servers set ativo = 1 WHERE id = "+ server.id+" ;";
                this.banco.execSQL(comando3);
            } while (cursor.moveToNext());
        }
        cursor.close();
        banco.close();
        this.banco.close();
    }
    public void save(Server server) {
        // An existing id is updated in place; otherwise a new row is inserted with the caller's
        // id, while _ID is assigned by AUTOINCREMENT.
        if (serverById(server.id) != null) {
            update(server);
        } else {
            banco = db.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("server", server.server);
            values.put("ativo", server.ativo);
            values.put("name", server.name);
            values.put("id", server.id);
            banco.insert("servers", null, values);
            banco.close();
        }

    }
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("servers","",null);
        banco.close();
    }
}
