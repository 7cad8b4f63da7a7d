/*
 * Keeps card balances in the cards table: it reads cards by UUID, adds or subtracts credit,
 * upserts cards and clears the table. addCredito and removeCredito re-read the stored card before
 * doing the arithmetic, so the math uses the database balance rather than the caller's copy. Both
 * then read the card again and return that fresh copy. Balance messages appear as Toasts through
 * the stored Context.
 */
package quameza.pdvs_.HelpersDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import quameza.pdvs_.Models.Card;
import quameza.pdvs_.db.DatabasHandler;
import quameza.pdvs_.util.Util;

public class CardtHelper {

    private DatabasHandler db;
    private SQLiteDatabase banco;
    Context ctx;
    Util util;
    public CardtHelper(Context contexto) {
        this.db = new DatabasHandler(contexto);
        ctx = contexto;
        util = new Util(contexto);
    }

    /**
     * The title column is read into the cpf field.
     */
    private Card card(Cursor cursor) {
        Card card = new Card();

        card.credito = cursor.getDouble(cursor.getColumnIndex("credito"));
        card.event = cursor.getInt(cursor.getColumnIndex("event"));
        card.cpf = cursor.getString(cursor.getColumnIndex("title"));
        card.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        card.card = cursor.getString(cursor.getColumnIndex("card"));
        return card;
    }

    /**
     * Returns the card whose uuid matches, or a new empty Card if there is none.
     */
    public Card cardByUUID(String UUID) {
        Card card = new Card();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM cards WHERE uuid = ? ;" , new String[]{UUID});
        if(cursor.moveToFirst()){
            card = card(cursor);
            return card;
        }else {
            cursor.close();
            db.close();
            return card;

        }
    }
    /**
     * Writes the stored credito plus valor; for example, 10.0 plus 5.0 stores 15.0. The Toast
     * shows c.credito, which is the balance read before the update (10.0 in that example).
     */
    public Card addCredito(Card cardAt, Double valor){
        Card c = cardByUUID(cardAt.uuid);
        banco = db.getWritableDatabase();
        String update = "UPDATE cards set credito = ? WHERE uuid = ? ;";
        banco.execSQL(update, new Object[]{c.credito + valor, c.uuid});
        Toast.makeText(ctx, "Saldo de R$ " + Util.converterDoubleString(Util.converterDoubleDoisDecimais(c.credito)), Toast.LENGTH_LONG).show();
        return cardByUUID(cardAt.uuid);
    }
    /**
     * Writes the new balance only when it stays strictly above zero. For example, 10.0 minus 4.0
     * stores 6.0, but 10.0 minus 10.0 gives 0, writes nothing and shows the insufficient-balance
     * Toast. Either way the card is read again and returned.
     */
    public Card removeCredito(Card cardAt, Double valor){
        Card c = cardByUUID(cardAt.uuid);
        banco = db.getWritableDatabase();
        Double v = c.credito - valor;
        if(v > 0) {
            String update = "UPDATE cards set credito = ? WHERE uuid = ? ;";
            banco.execSQL(update, new Object[]{v, c.uuid});
        }else {
            Toast.makeText(ctx, "Saldo insuficiente! Saldo de R$ " + Util.converterDoubleString(Util.converterDoubleDoisDecimais(c.credito)), Toast.LENGTH_LONG).show();
        }
        return cardByUUID(cardAt.uuid);
    }


    /**
     * Upserts by uuid. An existing card only has its credito overwritten with card.credito, while
     * title, event and card keep their stored values. Otherwise a full new row is inserted. The
     * do-while repeats the same update once for each matching row.
     */
    public void insertCard(Card card) {
        banco = db.getWritableDatabase();
        ContentValues valores = new ContentValues();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM cards WHERE uuid = ? ;" , new String[]{card.uuid});
        if(cursor.moveToFirst()){
            do{
                String update = "UPDATE cards set credito = ? WHERE uuid = ? ;";
                banco.execSQL(update, new Object[]{card.credito, card.uuid});
            } while (cursor.moveToNext());
        }else {
            valores.put("credito", card.credito);
            valores.put("uuid", card.uuid);
            valores.put("title", card.cpf);
            valores.put("event", card.event);
            valores.put("card", card.card);
            banco.insert("cards", null, valores);
        }
        cursor.close();
        db.close();
        banco.close();
    }

    /**
     * Deletes every row in cards.
     */
    public void del() {
        banco = db.getWritableDatabase();
        banco.delete("cards", null, null);
        banco.close();

    }

}
