/*
 * Holds one stores row as StoreHelper maps it; toString returns just the title.
 */
package quameza.pdvs_.Models;

public class Store {
    public String table = "stores";
    public int id;
    public String title;
    public String uuid;
    public int company_id;
    public String image;

    @Override
    public String toString() {
        return title;
    }
}
