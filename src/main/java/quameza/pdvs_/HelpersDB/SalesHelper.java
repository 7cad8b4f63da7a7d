/*
 * Reads and writes the local SQLite "sales" table, plus one sum query over the "operation" table,
 * for the point-of-sale screens. Each public method opens a database from the shared
 * DatabasHandler, runs one query or update, turns each row into a Sale through the private
 * sale(Cursor) mapper, and closes the cursor, the database and the handler before it returns. Rows
 * of one transaction share a venda value, rows of one register share a caixa_uuid, and the PRODUTO
 * column holds the product id. Most queries leave out rows whose PRODUTO is 0 or 9999 and rows
 * whose status is 0. The status, sync, nfe and impresso columns are flags that the update methods
 * below set and the queries filter on.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.Session;
import quameza.pdvs_.db.DatabasHandler;
import quameza.pdvs_.util.Util;

/**
 * Holds no cached rows: each method reads or writes the database afresh, so a caller sees the
 * effect of a write as soon as that method returns.
 */
public class SalesHelper {

    Context ctx;
    /**
     * Shared handler, closed at the end of almost every method and reopened by the next
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabasHandler db;
    /**
     * Writable database for the update methods, reassigned on every write call and closed before
     * that call returns.
     */
    private SQLiteDatabase banco;

    public int id;
    public String uuid;
    public String image;
    public String title;
    public int company_id;

    /**
     * Supplies the event, operator and caixa that insertSale stamps on new rows and that lastSale
     * filters by.
     */
    Session session;
    Util util;

    /**
     * Builds the database handler and the session from the same context, so one helper can be
     * reused for many calls.
     */
    public SalesHelper(Context context) {
        ctx = context;
        db = new DatabasHandler(context);
        session = new Session(ctx);
        util = new Util(ctx);
    }

    /**=============================================================================================
     * criar objeto buscando do cursor
     */
    private Sale sale(Cursor c){
        // The cursor must already sit on a row, and every column read here must be in the result,
        // which is why callers select "*".
        Sale s = new Sale();

        s.id = c.getInt(c.getColumnIndex("_ID"));
        s.operator_id = c.getInt(c.getColumnIndex("operator_id"));
        // product_id holds a serialized Product written by makebyte in insertSale; ler turns it
        // back into an object.
        s.product = s.ler(c.getBlob(c.getColumnIndex("product_id")));
        s.uuid = c.getString(c.getColumnIndex("uuid"));
        s.sync = c.getInt(c.getColumnIndex("sync"));
        s.price = c.getDouble(c.getColumnIndex("price"));
        s.datetime = c.getString(c.getColumnIndex("sale_date"));
        s.event_id = c.getInt(c.getColumnIndex("event_id"));
        s.caixa_uuid = c.getString(c.getColumnIndex("caixa_uuid"));
        s.type = c.getInt(c.getColumnIndex("type"));
        s.payment = c.getString(c.getColumnIndex("payment"));
        s.sector = c.getInt(c.getColumnIndex("sector"));
        s.store = c.getInt(c.getColumnIndex("store"));
        s.status = c.getInt(c.getColumnIndex("status"));

        s.venda = c.getString(c.getColumnIndex("venda"));
        // PRODUTO is a plain copy of product.id, so SQL can filter by product without decoding the
        // blob.
        s.PRODUTO = c.getInt(c.getColumnIndex("PRODUTO"));

        return s;
    }

    /**
     * Returns every row of one venda whatever its status or PRODUTO, so cancelled rows and the
     * special codes are included; an unknown venda gives an empty list.
     */
    public List<Sale> salesByVendaComprovante(String venda) {
        List<Sale> sales = new ArrayList<>();
        String sql = "SELECT " +
                " * FROM sales WHERE venda = ? ;";

        SQLiteDatabase db_ = db.getReadableDatabase();
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda)});

        // moveToFirst returns false on an empty result, so the do/while body never runs on a
        // missing row.
        if (c.moveToFirst()) do {

            Sale s = sale(c);

            sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**=============================================================================================
     * ver Sales que ainda não foram sincronizadas com o painel
     */
    public List<Sale> salesNotSync() {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        // Rows start at sync 0 on insert and return to 0 after cancelSale, reprintSale or
        // updateSalesSync; updateSale and updateSaleSync raise the flag again.
        String sql = "SELECT * FROM sales WHERE sync = 0";
        Cursor c = db_.rawQuery(sql, null);

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * True as soon as any row of the venda has sync 1, even if other rows of the same venda are
     * still 0.
     */
    public boolean saleSync(String venda) {
        SQLiteDatabase db_ = db.getReadableDatabase();

        String sql = "SELECT sync FROM sales WHERE sync = 1 and venda = ? ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda)});

        boolean b = false;
        // The loop only sets the flag, so one matching row is enough.
        if (c.moveToFirst()) do {
            b = true;
        } while (c.moveToNext());

        c.close();
        db_.close();
        db.close();

        return b;
    }

    /**=============================================================================================
     * marcar sale como sincronizada
     */
    public void updateSaleSync(String venda, int codigo) {

        // Writes codigo into sync on every row of the venda at once, so a whole transaction is
        // marked in one update.
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues dados = new ContentValues();


        dados.put("sync", codigo);

        banco.update("sales", dados, "venda = ?", new String[]{String.valueOf(venda)});
        banco.close();
    }
    public void updateSalesSync() {

        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues dados = new ContentValues();


        dados.put("sync", 0);

        // An empty where clause adds no WHERE, so sync is reset to 0 on every row in the table.
        banco.update("sales", dados, "", null);
        banco.close();
        db.close();

    }
    /**=============================================================================================
     * todas as vendas
     */
    public  List<Sale> salesNotSync_TODAS() {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        // No filter at all: every row is returned, whether synced, cancelled or carrying a special
        // PRODUTO code.
        String sql = "SELECT * FROM sales";
        Cursor c = db_.rawQuery(sql, null);

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**=============================================================================================
     * ver Sales
     */
    public List<Sale> salesCaixaGroupSector(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        // GROUP BY sector gives one row per sector for this caixa; the other columns of that Sale
        // come from one row of the group, so only sector is a reliable value for drilling down
        // into salesCaixaGroupStore.
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0 AND PRODUTO != 0 AND PRODUTO != 9999 AND PRODUTO != -1 AND PRODUTO != -2  group by sector ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);
            // Logs each grouped sector row at error level under the "SECTOR" tag.
            Log.e("SECTOR", "adicionado " + s.PRODUTO);
            sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * Reads all non-cancelled rows of the caixa and keeps only those whose PRODUTO is -2; the
     * filter runs in Java, not in SQL.
     */
    public List<Sale> salesCards(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0  ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if(s.PRODUTO == -2) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();

        return sales;
    }

    /**
     * Same scan as salesCards but keeps PRODUTO -1 rows.
     */
    public List<Sale> salesCredits(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0  ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if(s.PRODUTO == -1) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * Same scan but keeps PRODUTO 9999 rows, which most other queries leave out.
     */
    public List<Sale> salesSangrias(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0  ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if(s.PRODUTO == 9999) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

     /**
      * Same scan but keeps PRODUTO 0 rows.
      */
     public List<Sale> salesTrocos(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0  ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if(s.PRODUTO == 0) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * Leaves out PRODUTO 9999 and 0 in Java but keeps -1 and -2, so those rows stay in the caixa
     * list.
     */
    public List<Sale> salesCaixa(Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT * FROM sales WHERE caixa_uuid = ? AND status != 0 ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * Reads the operation table, not sales: five separate SUM queries on the caixa uuid fill the
     * dinheiro, debito, credito, voucher and cachless fields of one Operation.
     */
    public Operation salesPaymentMethod(Caixa c_) {
        Operation op = new Operation();

        // One database handle serves all five queries and is closed only after the last cursor.
        SQLiteDatabase db_ = db.getReadableDatabase();
        String sql = "SELECT SUM(dinheiro) as DINHEIRO FROM operation WHERE  caixa = ?  ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) op.dinheiro = c.getDouble(c.getColumnIndex("DINHEIRO"));
        c.close();

        String sql2 = "SELECT SUM(debito) as DEBITO FROM operation WHERE  caixa = ?  ;";
        Cursor c2 = db_.rawQuery(sql2, new String[]{String.valueOf(c_.uuid)});

        if (c2.moveToFirst()) op.debito = c2.getDouble(c2.getColumnIndex("DEBITO"));
        c2.close();

        String sql3 = "SELECT SUM(credito) as CREDITO FROM operation  WHERE  caixa = ? ;";
        Cursor c3 = db_.rawQuery(sql3, new String[]{String.valueOf(c_.uuid)});

        if (c3.moveToFirst()) op.credito = c3.getDouble(c3.getColumnIndex("CREDITO"));
        c3.close();

        String sql4 = "SELECT SUM(voucher) as VOUCHER FROM operation  WHERE   caixa = ? ;";
        Cursor c4 = db_.rawQuery(sql4, new String[]{String.valueOf(c_.uuid)});

        if (c4.moveToFirst()) op.voucher = c4.getDouble(c4.getColumnIndex("VOUCHER"));
        c4.close();

        String sql5 = "SELECT SUM(cachless) as CASHLESS FROM operation  WHERE   caixa = ? ;";
        Cursor c5 = db_.rawQuery(sql5, new String[]{String.valueOf(c_.uuid)});

        if (c5.moveToFirst()) op.cachless = c5.getDouble(c5.getColumnIndex("CASHLESS"));
        c5.close();

        db_.close();
        db.close();
        return op;
    }

     /**=============================================================================================
     * ver Sales
     */
    public List<Sale> salesCaixaGroupStore(int sector, Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        // sector is concatenated as a number (sector 3 gives "sector = 3") while the caixa uuid is
        // bound. This query has no status filter, so a store shows up even if all its rows are
        // cancelled.
        String sql = "SELECT * FROM sales WHERE sector = "+sector+"  AND caixa_uuid = ? AND PRODUTO != 0 AND PRODUTO != 9999 AND PRODUTO != -1 AND PRODUTO != -2  group by store ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**=============================================================================================
     * ver Sales
     */
    public List<Sale> salesCaixaGroupProduct(int store, int sector, Caixa c_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db_ = db.getReadableDatabase();
        // One row per PRODUTO for a store and sector of the caixa, active rows only; pair each
        // result with AmountProducts for its quantity.
        String sql = "SELECT * FROM sales WHERE store = "+store+" AND status != 0 AND caixa_uuid = ? AND sector = "+sector+"  AND PRODUTO != -1 AND PRODUTO != -2 AND PRODUTO != 0 AND PRODUTO != 9999  group by PRODUTO ;";
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0) sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * Every active item row of the venda, one per inserted row, keeping -1 and -2 but not 0 or
     * 9999.
     */
    public List<Sale> salesByVendaNotGroup(String venda) {
        List<Sale> sales = new ArrayList<>();
        String sql = "SELECT " +
                " * FROM sales WHERE venda = ? AND status != 0   AND PRODUTO != 0 AND PRODUTO != 9999 ;";

        SQLiteDatabase db_ = db.getReadableDatabase();
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * GROUP BY PRODUTO collapses repeated items to one row each; the COUNT(*) column is in the
     * result, but sale() does not read it, so the returned Sale objects carry no quantity.
     */
    public List<Sale> salesByVenda(String venda) {
        List<Sale> sales = new ArrayList<>();
        String sql = "SELECT " +
                " *, COUNT(*) FROM sales WHERE venda = ? AND status != 0   AND PRODUTO != 0 AND PRODUTO != 9999  GROUP BY PRODUTO;";

        SQLiteDatabase db_ = db.getReadableDatabase();
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**
     * True if any active item row of the venda has nfe 1, as set by updateSaleNFe; LIMIT 1 stops
     * after the first match.
     */
    public boolean nfeEmitida(String venda) {
        String sql = "SELECT " +
                " * FROM sales WHERE venda = ? AND status != 0  AND PRODUTO != 0 AND PRODUTO != 9999 and nfe = 1 limit 1;";

        SQLiteDatabase db_ = db.getReadableDatabase();
        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda)});

        boolean b = false;

        if (c.moveToFirst()) do {

            b = true;

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();

        return b;
    }

    /**
     * Active rows of the venda with PRODUTO equal to codigo; codigo 0 or 9999 always gives an
     * empty list because the Java check drops those rows.
     */
    public List<Sale> salesByVendaTotal(String venda, int codigo) {
        List<Sale> sales = new ArrayList<>();
        String sql = "SELECT " +
                " * " +
                " FROM sales WHERE venda = ? AND status != 0 AND PRODUTO = "+codigo+" ;";

        // This local db hides the field, so both the local database and this.db are closed at the
        // end.
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(venda)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db.close();
        this.db.close();
        return sales;
    }

    /**
     * Rows with status 0 set by cancelSale, for the whole caixa, leaving out PRODUTO 9999 and 0.
     */
    public List<Sale> produtosCanceladosDoCaixa(Caixa c_) {
        List<Sale> sales = new ArrayList<>();

        SQLiteDatabase db_ = db.getReadableDatabase();

        String sql = "SELECT * FROM sales WHERE  status = 0 AND caixa_uuid = ?;";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    /**=============================================================================================
     * ver Sales
     */
    public List<Sale> salesCaixaCancelados(int store, int sector, Caixa c_) {
        List<Sale> sales = new ArrayList<>();

        SQLiteDatabase db_ = db.getReadableDatabase();

        // Cancelled rows grouped by PRODUTO for one store and sector; AmountProductsCanceled gives
        // each product's count.
        String sql = "SELECT * FROM sales WHERE store = "+store+" AND status = 0 AND caixa_uuid = ? AND sector = "+sector+" group by PRODUTO ;";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }

    public List<Sale> salesCaixaCanceladosVenda(int store, int sector, Caixa c_, String venda) {
        List<Sale> sales = new ArrayList<>();

        SQLiteDatabase db_ = db.getReadableDatabase();

        // Filters on venda and caixa only; the two bound values go in that order.
        String sql = "SELECT * FROM sales WHERE venda = ? AND status = 0 AND caixa_uuid = ? group by PRODUTO ;";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda), String.valueOf(c_.uuid)});

        if (c.moveToFirst()) do {

            Sale s = sale(c);

            if (s.PRODUTO != 9999 && s.PRODUTO != 0)sales.add(s);

        } while (c.moveToNext());
        c.close();
        db_.close();
        db.close();
        return sales;
    }


    /**=============================================================================================
     * ver Quantidade de Sales em um setor de uma loja_id
     */
    public int AmountProducts(int store, int sector, int PRODUTO, Caixa c_) {

        SQLiteDatabase db_ = db.getReadableDatabase();

        // The quantity is the number of matching active rows, one row per unit sold; three rows of
        // PRODUTO 12 give 3.
        String sql = "SELECT _ID FROM sales WHERE store = "+store+" AND status != 0 AND caixa_uuid = ? AND sector = "+sector+" AND PRODUTO = "+PRODUTO+";";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        int quantity = c.getCount();

        c.close();
        db_.close();
        db.close();
        return quantity;
    }

    /**
     * Same count as AmountProducts but over cancelled rows (status 0).
     */
    public int AmountProductsCanceled(int store, int sector, int PRODUTO, Caixa c_) {

        SQLiteDatabase db_ = db.getReadableDatabase();

        String sql = "SELECT _ID FROM sales WHERE store = "+store+" AND status = 0 AND caixa_uuid = ? AND sector = "+sector+" AND PRODUTO = "+PRODUTO+";";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(c_.uuid)});

        int quantity = c.getCount();

        c.close();
        db_.close();
        db.close();
        return quantity;
    }

    public int AmountProductsCanceledVenda(int store, int sector, int PRODUTO, Caixa c_, String venda) {

        SQLiteDatabase db_ = db.getReadableDatabase();

        // The two placeholders bind venda first, then the caixa uuid, in the order they appear in
        // the SQL.
        String sql = "SELECT _ID FROM sales WHERE venda = ? AND store = "+store+" AND status = 0 AND caixa_uuid = ? AND sector = "+sector+" AND PRODUTO = "+PRODUTO+";";

        Cursor c = db_.rawQuery(sql, new String[]{String.valueOf(venda), String.valueOf(c_.uuid)});

        int quantity = c.getCount();

        c.close();
        db_.close();
        db.close();
        return quantity;
    }

    /**=============================================================================================
     * Listar uma venda completa atravez do ID
     */
    public Sale SALE(long id) {
        SQLiteDatabase db_ = db.getReadableDatabase();
        // The long id is cast to int before it goes into the SQL. With no matching row, the method
        // returns a fresh, empty Sale rather than null.
        String p = "SELECT * FROM sales WHERE _ID = "+((int)id)+";";
        Cursor c = db_.rawQuery(p, null);
        Sale s = new Sale();
        if(c.moveToFirst()){
            do {
                s = sale(c);
            } while (c.moveToNext());
        }
        c.close();
        db_.close();
        db.close();

        return s;
    }

    /**
     * insertSale replaces the provisional uuid right after the insert, so look rows up with the
     * final generated value. With no match an empty Sale is returned.
     */
    public Sale saleByuuid(String uuid) {
        Sale sale = new Sale();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String p = "SELECT * FROM sales WHERE uuid = ?;";
        Cursor c = db_.rawQuery(p, new String[]{String.valueOf(uuid)});
        if(c.moveToFirst()){
            do {

                sale = sale(c);

            } while (c.moveToNext());
        }
        c.close();
        db_.close();
        db.close();

        return sale;
    }

    /**
     * Same lookup as SALE but takes an int, with the same empty-Sale result on a miss.
     */
    public Sale saleById(int id) {
        Sale sale = new Sale();
        SQLiteDatabase db_ = db.getReadableDatabase();
        String p = "SELECT * FROM sales WHERE _ID = "+id+"; ";
        Cursor c = db_.rawQuery(p, null);
        if(c.moveToFirst()){
            do {
                sale = sale(c);
            } while (c.moveToNext());

        }
        c.close();
        db_.close();
        db.close();

        return sale;
    }

    /**=============================================================================================
     * inserir venda no banco local
     */
    public long insertSale(Sale p) {

        // EVENT comes from the helper's own session and goes only into the generated uuid, while
        // event_id is taken from the new Session built below.
        int EVENT = this.session.EVENTO().id;
        // The serial number is stored first as a provisional uuid and then reused as the middle
        // part of the final uuid.
        String modelo = Util.getSerialNumber();

        Session session = new Session(ctx);

        Operador o = session.OPERADOR();
        Evento e = session.EVENTO();

        banco = db.getWritableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("uuid", modelo);
        dados.put("operator_id", o.id);
        dados.put("product_id", p.makebyte(p.product));

        dados.put("price", p.price);
        // New rows start unsynced (0), active (status 1) and without an NF-e (nfe 0); cancelSale,
        // reprintSale and updateSaleNFe change these later.
        dados.put("sync", 0);
        dados.put("event_id", e.id);
        dados.put("type", p.type); // Venda Avulsa ou Comum

        dados.put("payment", p.payment);
        dados.put("sector", p.sector);
        dados.put("store", p.store);
        dados.put("caixa_uuid", session.CAIXA().uuid);
        dados.put("status", 1);

        dados.put("venda", p.venda);

        dados.put("nfe", 0);

        // Copies product.id so the PRODUTO filters used throughout work without reading the blob.
        dados.put("PRODUTO",p.product.id);


        // Joins the first three "/"-separated pieces of Util.getDateTime() with "-", so "a/b/c"
        // becomes "a-b-c"; fewer than three pieces throws ArrayIndexOutOfBoundsException.
        String[] mdata = Util.getDateTime().split("/");
        String datakey = mdata[0]+"-"+mdata[1]+"-"+mdata[2];
        dados.put("sale_date", datakey);

        // insert returns the new _ID, or -1 on failure; in that case -1 is formatted by the first
        // branch, the follow-up update matches no row, and -1 is returned.
        long id = banco.insert("sales", null, dados);
        // num_sale pads the _ID with fewer zeros as it grows, e.g. 7 gives "00007", 42 gives
        // "0042", 123 gives "123" and 1234 gives "1234"; an _ID of 10000 or more is kept whole.
        String num_sale = "";
        if (id < 10) {
            num_sale = String.format("%05d", id);
        }
        if (id >= 10 && id < 100) {
            num_sale = String.format("%04d", id);
        }
        if (id >= 100 && id < 1000) {
            num_sale = String.format("%03d", id);
        }
        if (id >= 1000 && id < 10000) {
            num_sale = String.format("%02d", id);
        }
        if (id >= 10000) {
            num_sale = String.format("%01d", id);
        }

        // Adds a twelve-digit local timestamp (day, month, two-digit year, hours, minutes,
        // seconds) to the uuid.
        SimpleDateFormat curFormater = new SimpleDateFormat("ddMMyyHHmmss");
        Date dateObj = new Date();

        // Final uuid is the event id, the serial number, the padded _ID and the timestamp in that
        // order; with EVENT 5 and _ID 42 it reads "5", the serial, "0042", then the twelve
        // timestamp digits.
        String idGerado_ = "" + EVENT + modelo + num_sale + curFormater.format(dateObj) ;

        ContentValues dados2 = new ContentValues();

        dados2.put("uuid", idGerado_);

        // A second write separate from the insert; until it runs, the row's uuid is just the
        // serial number.
        banco.update("sales", dados2, "_ID=" + id, null);

        banco.close();
        db.close();
        // Returns the SQLite row id, which SALE and saleById accept.
        return id;
    }

    /**
     * Marks one row synced by its _ID; other rows of the same venda keep their own flag.
     */
    public void updateSale(Sale p) {
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("sync", 1);

        banco.update("sales", dados, "_ID=" + p.id, null);
        banco.close();
        db.close();

    }

    /**
     * Sets nfe on every row of the venda, which is what nfeEmitida checks.
     */
    public void updateSaleNFe(String venda) {
        banco = db.getWritableDatabase();
        db.getReadableDatabase();
        ContentValues dados = new ContentValues();



        dados.put("nfe", 1);

        banco.update("sales", dados, "venda = ?", new String[]{String.valueOf(venda)});
        banco.close();
        db.close();

    }

    /**
     * A null where clause deletes every row of the sales table.
     */
    public void del() {
        banco = db.getWritableDatabase();
        banco.delete("sales", null, null);
        banco.close();
        db.close();

    }

    /**
     * Status 0 moves the row out of every "status != 0" query and into the cancelled queries; sync
     * 0 makes salesNotSync return it again.
     */
    public void cancelSale(Sale s) {
        banco = db.getWritableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("status", 0);
        dados.put("sync", 0);

        Log.e("Cancelamento", s.uuid);

        banco.update("sales", dados, "_ID=" + s.id, null);
        banco.close();
        db.close();
    }

    /**
     * Status 2 still passes every "status != 0" filter, so the row keeps counting as active while
     * sync 0 queues it for another sync.
     */
    public void reprintSale(Sale s) {
        banco = db.getWritableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("status", 2);
        dados.put("sync", 0);

        Log.e("Cancelamento", s.uuid);

        banco.update("sales", dados, "_ID=" + s.id, null);
        banco.close();
        db.close();
    }

    /**
     * Rows of the caixa with impresso 0; updateSalePrint and updateSalePrintByVenda set the flag
     * to 1.
     */
    public List<Sale> salesNotPrint(Caixa caixa_) {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();

        String sql = "SELECT * FROM sales WHERE impresso = 0  AND caixa_uuid = ?;";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(caixa_.uuid)});

        if (c.moveToFirst()) {
            do {

                // Decodes the product blob and checks its id rather than the PRODUTO column.
                Product p = new Sale().ler(c.getBlob(c.getColumnIndex("product_id")));

                if (p.id != 9999 && p.id != 0) {
                    sales.add(sale(c));
                }

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        this.db.close();
        return sales;
    }

    public void updateSalePrintByVenda(String venda) {
        banco = db.getWritableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("impresso", 1);

        banco.update("sales", dados, "venda=?", new String[]{String.valueOf(venda)});
        banco.close();
        db.close();
    }

    public void updateSalePrint(Sale s) {
        banco = db.getWritableDatabase();
        ContentValues dados = new ContentValues();

        dados.put("impresso", 1);

        banco.update("sales", dados, "_ID=" + s.id, null);
        banco.close();
        db.close();
    }

    public List<Sale> lastSale() {
        List<Sale> sales = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();

        // Takes the newest (highest _ID) active item row for the current operator and caixa; the
        // operator id is concatenated, the caixa uuid bound.
        String sql = "SELECT * FROM sales WHERE PRODUTO != 9999 AND PRODUTO != 0 and status != 0 and operator_id = "+session.OPERADOR().id+" and caixa_uuid = ? ORDER BY _ID DESC LIMIT 1;";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(session.CAIXA().uuid)});

        if (c.moveToFirst()) {
            do {

                Sale s = sale(c);

                if (s.PRODUTO != 9999 && s.PRODUTO != 0) {
                    Log.e("VENDA", "" + s.venda);

                    String sqlVENDA = "SELECT * FROM sales WHERE venda = ?;";
                    // Second cursor on the same open database, fetching every row of that venda
                    // with no status filter, so cancelled items of the last sale are returned too.
                    Cursor cSale = db.rawQuery(sqlVENDA, new String[]{String.valueOf(s.venda)});
                    if (cSale.moveToFirst()) {
                        do {

                            Sale sale2 = sale(cSale);

                            Product p = sale2.ler(cSale.getBlob(cSale.getColumnIndex("product_id")));

                            // Drops rows whose decoded product id is 9999 or 0, the same codes the
                            // outer query leaves out.
                            if (p.id != 9999 && p.id != 0) {
                                sales.add(sale2);
                            }

                        } while (cSale.moveToNext());
                    }
                    // Closed inside the outer loop so each inner cursor is released before the
                    // outer cursor moves on.
                    cSale.close();
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return sales;
    }

}
