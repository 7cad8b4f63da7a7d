/*
 * Manages the local products table and reads the product_store link table, turning rows into
 * Product objects through one shared cursor mapper. Lookups return lists or single products; the
 * single lookups keep the last matching row and fall back to an empty Product. Stock amounts are
 * changed either by reading the current amount and writing a new one, or by overwriting it
 * directly, while inserts never set amount. Each method opens the database from the shared handler
 * and closes it before returning.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.Models.Product;
import quameza.pdvs_.db.DatabasHandler;

public class ProductHelper {
    /**
     * Holds the writable database of the latest write call; each write method reassigns it and
     * closes it.
     */
    private SQLiteDatabase banco;
    private DatabasHandler db;

    public ProductHelper(Context context) {
        db = new DatabasHandler(context);
    }
    private Product product(Cursor c){
        // Reads twelve columns by name, so every query passed in must include all of them.
        Product p = new Product();
        p.id =  c.getInt(c.getColumnIndex("id"));
        p.title = c.getString(c.getColumnIndex("title"));
        p.category_id = c.getInt(c.getColumnIndex("category_id"));
        p.company_id = c.getInt(c.getColumnIndex("company_id"));
        p.image = c.getString(c.getColumnIndex("image"));
        p.sku = c.getString(c.getColumnIndex("sku"));
        p.uuid = c.getString(c.getColumnIndex("uuid"));
        p.price = c.getDouble(c.getColumnIndex("price"));
        p.store_id = c.getInt(c.getColumnIndex("store_id"));
        p.amount = c.getInt(c.getColumnIndex("amount"));
        p.ncm = c.getString(c.getColumnIndex("ncm"));
        p.imposto_id = c.getInt(c.getColumnIndex("imposto_id"));
        return  p;
    }

    /**
     * Returns every product row, or an empty list for an empty table.
     */
    public List<Product> allProducts() {
        List<Product> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products ", null);
        if(cursor.moveToFirst()){
            do{
                Product p = product(cursor);
                list.add(p);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Walks the product_store links for this store and loads each linked product with a second
     * query: a link whose product row is missing adds nothing, and a product linked twice appears
     * twice.
     */
    public List<Product> storeProducts(int store_id){
        List<Product> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from product_store where store_id = "+ store_id +" ;", null);
        if(cursor.moveToFirst()){
            do {
                Cursor c = db.rawQuery("SELECT * FROM products WHERE id = "+cursor.getInt(cursor.getColumnIndex("product_id"))+" ;", null);
                if(c.moveToFirst()) {
                    do {
                        Product p = product(c);
                        list.add(p);
                    } while (c.moveToNext());
                }
                c.close();
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Filters on the store_id column of products itself rather than the link table, so it finds
     * only products whose own store_id was set, for example by setProductStore or
     * retornaLojasDoProduto.
     */
    public List<Product> listaProdutosDaLoja(int store_id){
        List<Product> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from products where store_id = "+ store_id +" ;", null);
        if(cursor.moveToFirst()){
            do {
                Product p = product(cursor);
                list.add(p);
            }while(cursor.moveToNext());
        }
        db.close();
        return list;
    }
    /**
     * Sets p.store_id to each linked store in turn and inserts p once per link, so p is changed in
     * place and ends up holding the last store's id; a product with no links is neither changed
     * nor inserted.
     */
    public void retornaLojasDoProduto(Product p){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM product_store WHERE product_id = "+ p.id +" ;", null);
        if(cursor.moveToFirst()){
            do{
                p.store_id = cursor.getInt(cursor.getColumnIndex("store_id"));
                insertProduct(p);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Rows come sorted by amount, highest first, and the loop keeps the last one, so if several
     * rows share this id the one with the lowest amount is returned; no row gives an empty
     * Product.
     */
    public Product PRODUTO(int ID){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ORDER BY amount desc;", null);
        Product product  = new Product();
        if(cursor.moveToFirst()){
            do{
                product = product(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return product;
    }

    /**
     * Does the same lookup without ordering and keeps whichever matching row comes last.
     */
    public Product PRODUTOBY_ID(int ID){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ;", null);
        Product product  = new Product();
        if(cursor.moveToFirst()){
            do{
                product = product(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return product;
    }

    /**
     * Only product.id is read from the argument; an empty Product is returned when that product
     * has no link to store_id.
     */
    public Product productStore(Product product,int store_id){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products as p JOIN product_store as ps ON p.id = ps.product_id WHERE p.id = "+product.id+" AND ps.store_id = "+store_id+"  ;", null);
        Product prod  = new Product();
        if(cursor.moveToFirst()){
            do{
                prod = product(cursor);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return prod;
    }

    /**
     * Reads the stored amount and writes it back plus one, so 4 becomes 5; an unknown id changes
     * nothing.
     */
    public void addAmount(int ID){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ;", null);
        banco = this.db.getWritableDatabase();
        String update="";
        if(cursor.moveToFirst()){
            do{
                int amount = cursor.getInt(cursor.getColumnIndex("amount"));
                update = "UPDATE products SET amount = "+(amount+1)+" WHERE id = "+ID+" ;";
                banco.execSQL(update);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        banco.close();
    }

    /**
     * Adds valor to the stored amount, so 4 with valor 3 becomes 7; a negative valor lowers it.
     */
    public void addAmountvarious(int ID, int valor){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ;", null);
        banco = this.db.getWritableDatabase();
        String update="";
        if(cursor.moveToFirst()){
            do{
                int amount = cursor.getInt(cursor.getColumnIndex("amount"));
                update = "UPDATE products SET amount = "+(amount+valor)+" WHERE id = "+ID+" ;";
                banco.execSQL(update);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        banco.close();
    }

    /**
     * Overwrites the amount without reading it first.
     */
    public void setAmount(int ID, int valor){
        SQLiteDatabase db = this.db.getReadableDatabase();
        banco = this.db.getWritableDatabase();
            String update = "UPDATE products SET amount = "+valor+" WHERE id = "+ID+" ;";
            banco.execSQL(update);
        banco.close();
    }

    /**
     * Subtracts one with no lower bound, so an amount of 0 becomes -1.
     */
    public void decreaseAmount(int ID){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ;", null);
        banco = this.db.getWritableDatabase();
        String update="";
        if(cursor.moveToFirst()){
            do{
                int amount = cursor.getInt(cursor.getColumnIndex("amount"));
                update = "UPDATE products SET amount = "+(amount-1)+" WHERE id = "+ID+" ;";
                banco.execSQL(update);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        banco.close();
    }

    /**
     * Sets amount to 0 on every product, the same effect as cleanAmount.
     */
    public void zerarQuantidades(){
        banco = this.db.getWritableDatabase();
        banco.execSQL("UPDATE products SET amount = 0 ;");
        banco.close();
    }

    /**
     * Writes the store id only after the query confirms that the product row exists.
     */
    public void setProductStore(int ID, int storeID){
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM products WHERE id = "+ID+" ;", null);
        banco = this.db.getWritableDatabase();
        String update="";
        if(cursor.moveToFirst()){
            do{
                update = "UPDATE products SET store_id = "+storeID+" WHERE id = "+ID+" ;";
                banco.execSQL(update);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        banco.close();
    }

    public void cleanAmount(){
        SQLiteDatabase db = this.db.getReadableDatabase();
        banco = this.db.getWritableDatabase();
        String update = "UPDATE products SET amount = 0 ;";
        banco.execSQL(update);
        db.close();
        banco.close();
    }
    /**
     * Zeroes the amount of the one product whose id is p.id.
     */
    public void cleanAmountProduct(Product p){
        SQLiteDatabase db = this.db.getReadableDatabase();
        banco = this.db.getWritableDatabase();
        String update = "UPDATE products SET amount = 0 where id = "+p.id+" ;";
        banco.execSQL(update);
        db.close();
        banco.close();
    }

    /**
     * Writes eleven columns but not amount, so a new row's amount is the table default until one
     * of the amount methods changes it.
     */
    public void insertProduct(Product p){
        banco = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Log.e("SALVOU", p.title);
        cv.put("id", p.id);
        cv.put("uuid", p.uuid);
        cv.put("sku", p.sku);
        cv.put("title", p.title);
        cv.put("image", p.image);
        cv.put("price", p.price);
        cv.put("company_id", p.company_id);
        cv.put("store_id", p.store_id);
        cv.put("category_id", p.category_id);
        cv.put("ncm", p.ncm);
        cv.put("imposto_id", p.imposto_id);
        banco.insert("products", null, cv);
        banco.close();
    }

    /**
     * Deletes every row of the products table.
     */
    public void del(){
        Log.e("APAGAR", "PRODUTOS");
        banco = db.getWritableDatabase();
        banco.delete("products", null, null);
        banco.close();
    }

}
