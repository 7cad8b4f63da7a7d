/*
 * Defines the local SQLite file the helpers share and the schema built in it. SQLiteOpenHelper
 * calls onCreate once, when the file has no schema version yet, and onUpgrade when
 * DATABASE_VERSION is raised above the stored one. Each table has its own _ID primary key and, in
 * many tables, a separate plain id column, which is why the helpers filter on id and why that
 * value is not unique.
 */
package quameza.pdvs_.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabasHandler extends SQLiteOpenHelper {
    /**
     * Renaming the file makes SQLiteOpenHelper open a new, empty file, so onCreate runs again
     * there and earlier data stays in the old file.
     */
    private static final String DATABASE_NAME = "COMBR-PDVS_15.db";
    /**
     * Stored in the file after onCreate; raising it calls onUpgrade, which here leaves the schema
     * untouched.
     */
    private static final int DATABASE_VERSION = 1;
    public DatabasHandler(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("SQL","criando tabelas");
        // All statements share one try, so a failing CREATE stops the rest and is only logged.
        // Because the exception is caught, SQLiteOpenHelper still commits its onCreate transaction
        // and records version 1, so onCreate does not run again for the missing tables.
        try{
            db.execSQL("CREATE TABLE categories ( _ID integer primary key,id INTEGER ,'company_id' INTEGER, 'store_id' INTEGER, title text, uuid text);");
            db.execSQL("CREATE TABLE companies ( _ID integer primary key,id INTEGER ,address text, name text, uuid text)");
            // SQLite ignores the size arguments in type names such as double(5,2); the DOUB in the
            // name gives the column REAL affinity.
            db.execSQL("CREATE TABLE events ( _ID integer primary key, tipo_terminal INTEGER ,id INTEGER ,dinheiro INTEGER ,credito INTEGER ,debito INTEGER ,voucher INTEGER ,cashless INTEGER ,cielo INTEGER , tipo_ticket INTEGER, image text, title text, uuid text, company_id integer, local text, endereco text, date_event date, valor_cartao double(5,2), senha text );");
            db.execSQL("CREATE TABLE operators (_ID integer primary key, id INTEGER , store_id integer, sector_id integer, cel_phone text, telephone text, endereco text, cpf text, name text, boss integer, picturelocal text, pictureserver text, pin text, tecnico integer, sync integer);");
            db.execSQL("CREATE TABLE products (_ID integer primary key AUTOINCREMENT, id INTEGER ,imposto_id integer ,category_id INTEGER, company_id INTEGER, image text, title text, sku text, store_id INTEGER, ncm text,amount INTEGER, uuid text, price DOUBLE(13,2));");
            db.execSQL("CREATE TABLE sectors ( _ID integer primary key,id INTEGER ,company_id INTEGER, title text);");
            db.execSQL("CREATE TABLE stores ( _ID integer primary key,id INTEGER ,company_id INTEGER, image text,  title text, uuid text);");
            // impresso starts at 0 for new sale rows that do not set it.
            db.execSQL("CREATE TABLE sales ( _ID integer primary key AUTOINCREMENT NOT NULL, PRODUTO INTEGER ,id INTEGER, PRODUTO_ID BLOB  ,operator_id INTEGER, store integer, sector, integer,caixa_uuid text, type integer, product_id INTEGER, price DOUBLE(13,2), event_id integer, venda text, uuid text, sale_date date, sync integer, payment text, impresso int DEFAULT 0 ,status int, nfe integer);");
            db.execSQL("CREATE TABLE permissions ( _ID integer primary key ,id INTEGER  ,operator_id INTEGER, event_id INTEGER);");
            db.execSQL("CREATE TABLE caixa ( _ID integer primary key AUTOINCREMENT, id INTEGER, event_id INTEGER,  boss integer, operator integer, uuid text,status integer, caixa_date date, sync integer, created text, closed text);");
            db.execSQL("CREATE TABLE store_sector (_ID integer primary key AUTOINCREMENT, sector_id integer, store_id integer);");
            db.execSQL("CREATE TABLE product_store (_ID integer primary key AUTOINCREMENT, product_id integer, store_id integer);");
            db.execSQL("CREATE TABLE operation ( _ID integer primary key, user_id integer ,tipo_caixa string , canceled integer,caixa string, event_id integer ,uuid text,status integer, dinheiro double(13,2), debito double(13,2), credito double(13,2), voucher double(13,2), cachless double(13,2), operation_date date, latitude double(10,8), longitude double(10,8));");
            db.execSQL("CREATE TABLE event_store (_ID integer primary key AUTOINCREMENT, event_id integer, store_id integer);");
            db.execSQL("CREATE TABLE nfe_config (_ID integer primary key AUTOINCREMENT,id integer, razao_social text, endereco text, cnpj text ,consumer_key string, consumer_secret string, token string, token_secret string, homolog integer);");
            db.execSQL("CREATE TABLE impostos (_ID integer primary key AUTOINCREMENT,id integer, title text, description text);");
            db.execSQL("CREATE TABLE cards (_ID integer primary key AUTOINCREMENT, title text, event integer, credito double(13,2), uuid text, cpf text, card text);");
            // id here is a plain column with no unique constraint, so ServerHelper.save's
            // serverById check is what keeps an id from being inserted twice.
            db.execSQL("CREATE TABLE servers (_ID integer primary key AUTOINCREMENT, id integer ,server text, name text, ativo integer);");
            // Holds only the generated _ID and senha; SuperUserHelper seeds and rewrites this
            // column.
            db.execSQL("CREATE TABLE super (_ID integer primary key AUTOINCREMENT, senha integer);");
            db.execSQL("CREATE TABLE contacts (_ID integer primary key AUTOINCREMENT NOT NULL, assunto text, whatsapp text, mensagem text, event_id integer, sector_id integer, store_id integer, serialnumber text, sync integer);");
            db.execSQL("CREATE TABLE log (_ID integer primary key AUTOINCREMENT, classe text, linha text, erro text, dispositivo text, operator_id integer, evento text, date_log date, sync integer);");
        }catch (SQLException ex){
            Log.e("AQUI","criando tabelas ERRO" + ex.getMessage() );
            ex.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no table is altered or recreated, so a higher DATABASE_VERSION keeps the
        // existing schema and data.
        Log.e("AQUI","criando tabelas ERRO");
    }
}
