/*
 * Stores product categories in the categories table and lists the categories that have products in
 * a given store. allCategories checks each category against the store's product_store rows joined
 * to products. It uses ProductHelper.PRODUTO to get each product's category_id and so decide
 * membership. insertCategory upserts by numeric id, and del empties the table.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Category;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.db.DatabasHandler;

public class CategorytHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    Context ctx;
    public CategorytHelper(Context contexto) {
        this.db = new DatabasHandler(contexto);
        ctx = contexto;
    }


    private Category category(Cursor cursor) {
        Category category = new Category();
        category.id = cursor.getInt(cursor.getColumnIndex("id"));
        category.title = cursor.getString(cursor.getColumnIndex("title"));
        category.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        return category;
    }

    /**
     * Reruns the store query for each category row and adds the category for every returned
     * product whose category_id equals that category's id. The query groups by
     * products.category_id, so for example a store with products in categories 2 and 5 returns two
     * rows, and each of those categories is added at most once, in categories-table order.
     */
    public List<Category> allCategories(Store s) {
        List<Category> categoryList = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM categories ", null);
        ProductHelper helper = new ProductHelper(ctx);
        if (cursor.moveToFirst()) {
            do {
                Cursor cr = db.rawQuery("select * from product_store as p JOIN products on p.product_id = products.id where p.store_id = " + s.id + "  group by products.category_id;", null);
                if (cr.moveToFirst()) {
                    do {
                        if(helper.PRODUTO(cr.getInt(cr.getColumnIndex("product_id"))).category_id == cursor.getInt(cursor.getColumnIndex("id"))) {
                            categoryList.add(category(cursor));
                        }
                    } while (cr.moveToNext());
                }

                cr.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categoryList;
    }
    /**
     * Returns the category with this id, or a new empty Category if none matches.
     */
    public Category categoryById(int id){
        Category category = new Category();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM categories WHERE id = " + id + " ;" ,null);
        if(cursor.moveToFirst()){
            category = category(cursor);
            cursor.close();
            db.close();
            return category;
        }else {
            cursor.close();
            db.close();
            return category;

        }
    }


    /**
     * Upserts by id. An existing row only has its title replaced, with single quotes doubled so a
     * title like Bar's stays one SQL string literal; its uuid is left as stored. A missing row is
     * inserted with id, uuid and title.
     */
    public void insertCategory(Category category) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM categories WHERE id = " + category.id + " ;" ,null);
        if(cursor.moveToFirst()){
            do{
                String update = "UPDATE categories set title = '" + category.title.replace("'", "''") +  "' ,id =  " + category.id + " WHERE id = " + category.id +" ;";
                banco.execSQL(update);
            } while (cursor.moveToNext());
        }else {
            valores.put("id", category.id);
            valores.put("uuid", category.uuid);
            valores.put("title", category.title);
            banco.insert("categories", null, valores);
        }

        cursor.close();
        db.close();
        banco.close();
    }
    /**
     * Deletes every row in categories.
     */
    public void del() {
        banco = db.getWritableDatabase();
        banco.delete("categories", null, null);
        banco.close();

    }

}
