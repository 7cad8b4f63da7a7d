/*
 * Serializable product record; imposto fetches the matching Imposto through ImpostoHelper on
 * demand.
 */
package quameza.pdvs_.Models;

import android.content.Context;

import java.io.Serializable;

import quameza.pdvs_.HelpersDB.ImpostoHelper;

public class Product implements Serializable{
    public int id;
    public String sku;
    public String title;
    public double price;
    public String uuid;
    public int company_id;
    public int store_id;
    public int amount;
    public int category_id;
    public String image;
    public String ncm;
    public int imposto_id;

    public Product() {
    }

    @Override
    public String toString() {
        return title + " R$: " + price;
    }
    /**
     * Builds a new ImpostoHelper from the given Context on each call and asks it for the entry
     * whose id equals imposto_id.
     */
    public Imposto imposto(Context CTX)
    {
        ImpostoHelper h = new ImpostoHelper(CTX);
        return h.getImposto(imposto_id);
    }
}
