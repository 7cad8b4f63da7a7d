/*
 * Plain holder for an int id, a title and a description.
 */
package quameza.pdvs_.Models;

public class Imposto {
    public int id;
    public String title;
    public String description;
}
