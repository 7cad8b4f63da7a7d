/*
 * Loads and saves rows of the stores table, turning each row into a Store with id, title,
 * company_id, uuid and image. Lookups by company and by id build SQL from ints, the name lookup
 * binds a LIKE pattern, and the sector lookup joins store_sector to stores in Java by scanning.
 * Each method opens its database from the shared DatabasHandler and closes it before returning;
 * insertStore, esvaziaTabela and del write, the rest only read.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Store;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;

public class StoreHelper {
    private DatabasHandler db;
    /**
     * Kept so storessector can build a Session from it.
     */
    private Context CTX;
    private SQLiteDatabase banco;

    public int id;
    public int company_id;
    public String title;
    public String uuid;
    public String image;

    public StoreHelper(Context ctx){
        db = new DatabasHandler(ctx);
        CTX = ctx;
    }

    /**
     * Expects a cursor on a row of stores; all five columns are read.
     */
    private Store store (Cursor cursor)
    {
        Store store = new Store();
        store.id = cursor.getInt(cursor.getColumnIndex("id"));
        store.title = cursor.getString(cursor.getColumnIndex("title"));
        store.company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
        store.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        store.image = cursor.getString(cursor.getColumnIndex("image"));
        return store;
    }

    /**
     * Returns an empty list when stores has no rows.
     */
    public List<Store> allStores(){
        List<Store> stores = new ArrayList<>();

        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "stores "  ,null);
        if(res.moveToFirst()){
            do{
                stores.add(store(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return stores;
    }

    public List<Store> storesCompany(int company_id){
        List<Store> stores = new ArrayList<>();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        // company_id is an int, so only its digits enter the SQL, e.g. 7 gives WHERE company_id =
        // 7.
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "stores " + " WHERE "
                + "company_id" + " = " + company_id + " ;"  ,null);
        if(res.moveToFirst()){
            do{
                stores.add(store(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return stores;
    }

    /**
     * Finds stores linked to the given sector id through store_sector. GROUP BY store_id collapses
     * repeated links, so links (3,10), (3,10), (3,12) for sector 3 yield store ids 10 and 12, and
     * each id is then checked against every row of stores. A stores row is added once for each id
     * it matches, so rows sharing an id all appear; linked ids with no stores row add nothing.
     */
    public List<Store> storessector(int sector){
        List<Store> stores = new ArrayList<>();
        Session session = new Session(CTX);
        int eventi = session.EVENTO().id;
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM store_sector where store_sector.sector_id = " + sector + " GROUP BY store_id;"  ,null);
        // Logs how many distinct store ids the sector has.
        Log.e("lojas", ""+res.getCount());
        if(res.moveToFirst()){
            do{
                // match each linked store_id against the stores table
               Cursor cur = dbAdm.rawQuery("SELECT * from stores ;",null);
                if (cur.moveToFirst())
                {
                    do {
                        if ((res.getInt(res.getColumnIndex("store_id"))) == cur.getInt(cur.getColumnIndex("id")))
                        {
                            stores.add(store(cur));
                        }
                    }while (cur.moveToNext());
                }
                cur.close();

            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        db.close();
        return stores;
    }

    /**
     * Loops over every match, so if several rows share the id the last one wins; with no match the
     * blank Store created here is returned.
     */
    public Store storeById(int id){
        Store store = new Store();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor cursor = dbAdm.rawQuery("SELECT * FROM " + "stores" + " where id = " + id + ";", null);
        if (cursor.moveToFirst())
        {
            do
            {
                store = store(cursor);
            }while (cursor.moveToNext());
        }
        cursor.close();
        dbAdm.close();
        db.close();
        return store;
    }

    /**
     * Removes every "'s" from the name, then finds titles containing the rest through a bound LIKE
     * pattern, which SQLite matches ignoring ASCII case. For example "Beer's Tent" becomes the
     * pattern %Beer Tent%. The last matching row is returned, or a blank Store when none match; an
     * empty name matches every non-null title, and a null name throws at replaceAll.
     */
    public Store storeByname(String name){
        Store store = new Store();
        String option = name;
        option = option.replaceAll("'s","");
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor cursor = dbAdm.rawQuery("SELECT * FROM " + "stores" + " where title like ? ;", new String[]{"%" + option + "%"});
        if (cursor.moveToFirst())
        {
            do
            {
                store = store(cursor);
            }while (cursor.moveToNext());
        }
        cursor.close();
        dbAdm.close();
        db.close();
        return store;
    }

    /**
     * The Store's own id is written, so later lookups by id find this row.
     */
    public void insertStore(Store u){
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("id", u.id);
        valores.put("uuid", u.uuid);
        valores.put("title", u.title);
        valores.put("company_id", u.company_id);
        valores.put("image", u.image);
        banco.insert("stores", null, valores);
        banco.close();
    }

    /**
     * Deletes every row of stores, but only after a query shows at least one row; on an empty
     * table nothing is deleted, which leaves the same result as del.
     */
    public void esvaziaTabela() {
        banco = db.getWritableDatabase();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "stores" + " ;", null);
        if (res.moveToFirst()) {
            banco.delete("stores", null, null);
        }
        dbAdm.close();
        res.close();
        banco.close();
    }

    /**
     * A null where clause deletes every row of stores.
     */
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("stores", null, null);
        banco.close();
    }
}
