/*
 * Adds and clears rows of the product_store table, each one linking a product id to a store id;
 * ProductHelper reads these links to list a store's products and to copy a product per store.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import quameza.pdvs_.Models.ProductStore;
import quameza.pdvs_.db.DatabasHandler;

public class ProductStoreHelper {
    private SQLiteDatabase banco;
    private DatabasHandler db;

    public ProductStoreHelper(Context context) { db = new DatabasHandler(context);    }

    /**
     * Inserts one link per call with no duplicate check here, logs the pair and then closes the
     * database.
     */
    public  void insertdata(ProductStore ps){
        banco = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("product_id",ps.product_id);
        cv.put("store_id",ps.store_id);
        banco.insert("product_store",null,cv);
        Log.e("PRODUCT_STORE", "p: "+ps.product_id+" , s: "+ps.store_id);
        banco.close();
        db.close();
    }
    /**
     * Removes every link row.
     */
    public void del(){
        banco = db.getWritableDatabase();
        banco.delete("product_store",null, null);
        banco.close();
    }

}
