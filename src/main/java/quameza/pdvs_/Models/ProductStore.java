/*
 * Plain pair linking a product_id to a store_id.
 */
package quameza.pdvs_.Models;

public class ProductStore {
    public int store_id;
    public int product_id;
}
