/*
 * Holds one sectors row, with _ID and id kept as separate ints; toString shows just the title.
 */
package quameza.pdvs_.Models;

public class Sector {
    public String table = "sectors";
    public int _ID;
    public int id;
    public String title;
    public int company_id;

    @Override
    public String toString() {
        return title;
    }
}
