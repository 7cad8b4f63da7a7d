/*
 * Reads and writes rows of the local operators table, turning each row into an Operador through
 * one cursor-mapping function that every SELECT * lookup reuses. Each public method opens the
 * database through the shared handler, runs one query or statement, and closes it before
 * returning, so the methods can be called in any order. The sync column marks rows still to be
 * sent: inserts and updateSectorStore can leave it at 0, operatorsNotSync lists those rows, and
 * updateSync or updateOperators set it to 1. Operators are looked up by id, CPF or PIN, and getID
 * and getNextID work out numeric ids.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.db.DatabasHandler;

public class OperatorsHelper {

    /**
     * Holds the writable database of the most recent write call; each write method reassigns it
     * and closes it, so it carries nothing from one call to the next.
     */
    private SQLiteDatabase banco;
    /**
     * Handler that every method opens the database from; read methods declare a local
     * SQLiteDatabase that is also named db, which is why they reach the handler as this.db.
     */
    private DatabasHandler db;

    public OperatorsHelper(Context context) {
        db = new DatabasHandler(context);
    }

    //FUNÇÃO QUE CONVERTE O CURSOR EM UM OBJETO
    private Operador operador(Cursor cursor) {
        // Reads the current row by column name, so the query must return all fourteen columns used
        // here; the cursor position is not moved.
        Operador operador = new Operador();
        operador.id = cursor.getInt(cursor.getColumnIndex("id"));
        operador.name = cursor.getString(cursor.getColumnIndex("name"));
        operador.cpf = cursor.getString(cursor.getColumnIndex("cpf"));
        operador.cel_phone = cursor.getString(cursor.getColumnIndex("cel_phone"));
        operador.boss = cursor.getInt(cursor.getColumnIndex("boss"));
        operador.picturelocal = cursor.getString(cursor.getColumnIndex("picturelocal"));
        operador.pictureserver = cursor.getString(cursor.getColumnIndex("pictureserver"));
        operador.pin = cursor.getString(cursor.getColumnIndex("pin"));
        operador.sector_id = cursor.getInt(cursor.getColumnIndex("sector_id"));
        operador.store_id = cursor.getInt(cursor.getColumnIndex("store_id"));
        operador.tecnico = cursor.getInt(cursor.getColumnIndex("tecnico"));
        operador.endereco = cursor.getString(cursor.getColumnIndex("endereco"));
        operador.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
        operador.sync = cursor.getInt(cursor.getColumnIndex("sync"));
        return operador;
    }
    /**
     * Returns every operator row in the order the query yields them, or an empty list when the
     * table is empty.
     */
    public List<Operador> allOperators() {
        List<Operador> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM operators ", null);
        if(cursor.moveToFirst()){
            do{
                Operador operador = operador(cursor);
                list.add(operador);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Rows with sync 0 are the ones not yet marked as sent; the list is empty once every row has
     * been flagged.
     */
    public List<Operador> operatorsNotSync(){
        List<Operador> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM operators where sync = 0",null);
        if (cursor.moveToFirst()) {
            do {
                Operador operador = operador(cursor);
                list.add(operador);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }
    /**
     * Marks as synced every row whose CPF equals op.cpf; only the cpf field of op is read, and a
     * CPF with no row changes nothing.
     */
    public void updateOperators(Operador op) {
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("sync", 1);
        banco.update("operators", values, "cpf=?", new String[]{String.valueOf(op.cpf)});
        banco.close();
        db.close();
    }
    /**
     * Sets the same flag as updateOperators but keyed by id; the log line is written even when no
     * row has that id.
     */
    public void updateSync(int ID){
        banco = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("sync",1);
        banco.update("operators",cv,"id="+ID,null);
        banco.close();
        Log.d("Sucesso", "Atualizado operador" + String.valueOf(ID));
    }
    /**
     * Returns every row with this CPF, so an empty list means no operator and more than one entry
     * means the CPF is stored more than once.
     */
    public List<Operador> operatorCPF(String cpf) {
        List<Operador> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE cpf = ? ;", new String[]{String.valueOf(cpf)});
        if(cursor.moveToFirst()){
            do{
                Operador operador = operador(cursor);
                list.add(operador);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }
    /**
     * Keeps the last matching row and returns null when no row has this CPF, unlike operatorID,
     * which returns an empty Operador.
     */
    public Operador operatorCPF2(String cpf) {
        Operador operador = null;
        SQLiteDatabase db = this.db.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE cpf = ? ;", new String[]{String.valueOf(cpf)});
        if(cursor.moveToFirst()){
            do{
                operador = operador(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return operador;
    }
    /**
     * Reads only the pin column of the first matching row; an unknown CPF returns the initial
     * empty string.
     */
    public String operadorPIN(String cpf){
        String PIN = "";
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT pin FROM operators WHERE cpf = ? ;", new String[]{String.valueOf(cpf)});
        if(cursor.moveToFirst()){
            PIN = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return PIN;
    }
    /**
     * Starts from a new Operador, so an id with no row returns an object with default field values
     * rather than null.
     */
    public Operador operatorID(int ID){
        Operador operador = new Operador();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE id = "+ID+" ;", null);
        if(cursor.moveToFirst()){
            do{
                operador = operador(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return operador;
    }
    /**
     * True when at least one row has this id; the row's contents are not read.
     */
    public boolean operatorbyID(int ID){
        boolean verificador = false;
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE id = "+ID+" ;", null);
        if(cursor.moveToFirst()){
            verificador = true;
        }
        cursor.close();
        db.close();
        return verificador;
    }
    /**
     * Makes the same existence check as operatorbyID, keyed by CPF instead of id.
     */
    public boolean operatorbyCPF(String cpf){
        boolean verificador = false;
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE cpf = ? ;", new String[]{String.valueOf(cpf)});
        if(cursor.moveToFirst()){
            verificador = true;
        }
        cursor.close();
        db.close();
        return verificador;
    }
    /**
     * Writes all fourteen columns that the cursor mapping reads, including the id and sync values
     * the caller set, so the caller decides both.
     */
    public void insertOperador( Operador operador){
        banco = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.db.getReadableDatabase();
        cv.put("id", operador.id);
        cv.put("cpf", operador.cpf);
        cv.put("cel_phone",operador.cel_phone);
        cv.put("boss",operador.boss);
        cv.put("name", operador.name);
        cv.put("picturelocal", operador.picturelocal);
        cv.put("pictureserver", operador.pictureserver);
        cv.put("pin", operador.pin);
        cv.put("sector_id",operador.sector_id);
        cv.put("store_id", operador.store_id);
        cv.put("endereco", operador.endereco);
        cv.put("telephone", operador.telephone);
        cv.put("tecnico", operador.tecnico);
        cv.put("sync",operador.sync);
        banco.insert("operators", null, cv);
        db.close();
        banco.close();
    }
    /**
     * Replaces only pictureserver on the row with this id; sync is left as it is.
     */
    public void updatePicture(int ID, String image){
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pictureserver", image);
        banco.update("operators", values, "id="+ID , null);
        banco.close();
        db.close();
    }

    //Funcao para update de pin, onde eh passado o CPF para encontrar o operador
    public void updateOperadorPIN(String pin, String cpf){
        // Sets the pin of every row with this CPF; a CPF with no row changes nothing.
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        banco.update("operators", values, "cpf=?", new String[]{String.valueOf(cpf)});
        banco.close();
        db.close();
    }

    /**
     * Overwrites every column of the row whose id equals operador.id, sync included; if no row has
     * that id nothing is written and no row is inserted.
     */
    public void updateOperador(Operador operador){
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", operador.id);
        values.put("cpf", operador.cpf);
        values.put("cel_phone",operador.cel_phone);
        values.put("boss",operador.boss);
        values.put("name", operador.name);
        values.put("picturelocal", operador.picturelocal);
        values.put("pictureserver", operador.pictureserver);
        values.put("pin", operador.pin);
        values.put("sector_id",operador.sector_id);
        values.put("store_id", operador.store_id);
        values.put("endereco", operador.endereco);
        values.put("telephone", operador.telephone);
        values.put("tecnico", operador.tecnico);
        values.put("sync",operador.sync);
        banco.update("operators", values, "id="+operador.id , null);
        banco.close();
        db.close();
    }
    /**
     * Moves the operator to another sector and store and resets sync to 0, so the row appears
     * again in operatorsNotSync until it is flagged once more.
     */
    public void updateSectorStore(int operador_id, int sector_id, int storeid){
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("sector_id", sector_id);
        values.put("store_id", storeid);
        values.put("sync",0);
        banco.update("operators", values, "id="+operador_id , null);
        banco.close();
        db.close();
    }
    //Função para retornar o operador pelo PIN informado
    public Operador operatorBoss(String pin){
        // When several operators share a PIN the last row returned wins, and no match gives an
        // empty Operador; the boss column is not checked here.
        Operador operador = new Operador();

        SQLiteDatabase db = this.db.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE pin = ?;", new String[]{String.valueOf(pin)});
        if(cursor.moveToFirst()){
            do{
                operador = operador(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return operador;
    }

    //Função para retornar o operador responsável pela assistência técnica
    public Operador operatorTecnico(String pin){
        // Works like operatorBoss, but only rows with tecnico equal to 1 match, so the valid PIN
        // of a non-technician also returns an empty Operador.
        Operador operador = new Operador();

        SQLiteDatabase db = this.db.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM operators WHERE pin = ? AND tecnico = 1 ;", new String[]{String.valueOf(pin)});
        if(cursor.moveToFirst()){
            do{
                operador = operador(cursor);
            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return operador;
    }
    /**
     * MAX always returns exactly one row, so the result is one more than the highest stored id:
     * with ids 3, 7 and 5 it returns 8.
     */
    public int getNextID(){
        int ID = 1;
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(ID) AS ID FROM operators;", null);
        if (cursor.moveToFirst()){
            ID = ID + cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return  ID;
    }
    //Gera o ID a partir dos 9 primeiros dígitos do CPF, ignorando os zeros à esquerda
    public int getID(String cpf){
        int i = 0;
        int ID = 0;
        // cpf must have at least nine characters or substring throws; everything after the ninth
        // character, such as the check digits, is dropped.
        String newcpf = cpf.substring(0,9);
        String id = "";
        // Skips leading zeros, then appends the rest in one step: for 012345678 the zero at index
        // 0 is skipped and 12345678 is kept.
        while (i < newcpf.length()){
            if(newcpf.substring(i , i+1).equals("0")){
                i++;
            }else{
                id = id + newcpf.substring(i, newcpf.length());
                break;
            }
        }
        // If all nine characters are zeros, id stays empty and parseInt throws
        // NumberFormatException, as it also does for any non-digit character left in id.
        ID = Integer.parseInt(id);
        return ID;
    }
    /**
     * Deletes every operator row and leaves the table itself in place.
     */
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("operators", null, null);
        banco.close();
    }
}
