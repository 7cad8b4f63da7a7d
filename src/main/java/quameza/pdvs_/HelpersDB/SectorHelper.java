/*
 * Reads and writes rows of the sectors table through a DatabasHandler built from the given
 * Context, turning each row into a Sector. Every method opens a database from the handler, runs
 * one query or change, and closes it before returning, so no connection stays open between calls.
 * The three query methods share one mapper that copies the _ID, id, title and company_id columns,
 * while writes go through ContentValues or a whole-table delete.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.db.DatabasHandler;

public class SectorHelper {

    /**
     * Shared handler; every method asks it for a fresh database on each call.
     */
    private DatabasHandler db;
    /**
     * Holds the writable database only for the length of one write call; each write method
     * reassigns it.
     */
    private SQLiteDatabase banco;

    public int id;
    public int company_id;
    public String title;
    public String uuid;
    public String image;

    public SectorHelper(Context ctx){
        db = new DatabasHandler(ctx);
    }

    /**
     * Needs a cursor already positioned on a row; a column absent from the result makes
     * getColumnIndex return -1.
     */
    private Sector sector (Cursor cursor)
    {
        Sector sector = new Sector();
        sector._ID = cursor.getInt(cursor.getColumnIndex("_ID"));
        sector.id = cursor.getInt(cursor.getColumnIndex("id"));
        sector.title = cursor.getString(cursor.getColumnIndex("title"));
        sector.company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
        return sector;
    }

    /**
     * Returns an empty list when the table has no rows; rows come in the order SQLite returns
     * them.
     */
    public List<Sector> allSectors()
    {
        List<Sector> sectors = new ArrayList<>();

        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "sectors "  ,null);
        if(res.moveToFirst()){
            do{
                sectors.add(sector(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return sectors;
    }

    public List<Sector> sectorsCompany(int company_id){
        List<Sector> sectors = new ArrayList<>();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        // company_id is an int, so only its digits enter the SQL, e.g. 5 gives WHERE company_id =
        // 5.
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "sectors " + " WHERE "
                + "company_id" + " = " + company_id + " ;"  ,null);
        if(res.moveToFirst()){
            do{
                sectors.add(sector(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return sectors;
    }

    /**
     * When no row matches, the blank Sector created here is returned (id 0, null title), never
     * null.
     */
    public Sector sectorById(int id){
        Sector sector = new Sector();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "sectors " + " WHERE "
                + "id" + " = " + id + " ;" ,null);
        if(res.moveToFirst()){
            sector = sector(res);
        }
        res.close();
        dbAdm.close();
        return sector;
    }

    /**
     * _ID is not put, so that column takes whatever the table supplies on insert.
     */
    public void insertSector(Sector u)
    {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("id", u.id);
        valores.put("title", u.title);
        valores.put("company_id", u.company_id);
        banco.insert("sectors", null, valores);

        banco.close();

    }

    /**
     * A null where clause deletes every row in sectors.
     */
    public void del()
    {
        banco = db.getWritableDatabase();

        banco.delete("sectors", null, null);
        banco.close();
    }



}
