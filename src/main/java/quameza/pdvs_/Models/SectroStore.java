/*
 * Plain pair linking a sector_id to a store_id.
 */
package quameza.pdvs_.Models;

public class SectroStore {
    public int sector_id;
    public int store_id;
}
