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

    private Store category (Cursor cursor)
    {
        Store category = new Store();
        category.id = cursor.getInt(cursor.getColumnIndex("id"));
        category.title = cursor.getString(cursor.getColumnIndex("title"));
        category.company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
        category.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        category.image = cursor.getString(cursor.getColumnIndex("image"));
        return category;
    }

    public List<Store> allStores(){
        List<Store> categories = new ArrayList<>();

        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "stores "  ,null);
        if(res.moveToFirst()){
            do{
                categories.add(category(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return categories;
    }

    public List<Store> storesCompany(int company_id){
        List<Store> categories = new ArrayList<>();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM " + "stores " + " WHERE "
                + "company_id" + " = " + company_id + " ;"  ,null);
        if(res.moveToFirst()){
            do{
                categories.add(category(res));
            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        return categories;
    }

    public List<Store> storessector(int id){
        List<Store> categories = new ArrayList<>();
        Session session = new Session(CTX);
        int sector = id;
        int eventi = session.EVENTO().id;
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor res = dbAdm.rawQuery("SELECT * FROM store_sector where store_sector.sector_id = " + sector + " GROUP BY store_id;"  ,null);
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
                            categories.add(category(cur));
                        }
                    }while (cur.moveToNext());
                }
                cur.close();

            }while(res.moveToNext());
        }
        res.close();
        dbAdm.close();
        db.close();
        return categories;
    }

    public Store storeById(int id){
        Store Category = new Store();
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor resculsul = dbAdm.rawQuery("SELECT * FROM " + "stores" + " where id = " + id + ";", null);
        if (resculsul.moveToFirst())
        {
            do
            {
                Category = category(resculsul);
            }while (resculsul.moveToNext());
        }
        resculsul.close();
        dbAdm.close();
        db.close();
        return Category;
    }

    public Store storeByname(String name){
        Store Category = new Store();
        String option = name;
        option = option.replaceAll("'s","");
        SQLiteDatabase dbAdm = db.getReadableDatabase();
        Cursor resculsul = dbAdm.rawQuery("SELECT * FROM " + "stores" + " where title like ? ;", new String[]{"%" + option + "%"});
        if (resculsul.moveToFirst())
        {
            do
            {
                Category = category(resculsul);
            }while (resculsul.moveToNext());
        }
        resculsul.close();
        dbAdm.close();
        db.close();
        return Category;
    }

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

    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("stores", null, null);
        banco.close();
    }
}
