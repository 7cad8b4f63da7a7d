/*
 * Plain holder for an int id, a uuid and a title.
 */
package quameza.pdvs_.Models;

public class Category {
    public int id;
    public String uuid;
    public String title;
}
