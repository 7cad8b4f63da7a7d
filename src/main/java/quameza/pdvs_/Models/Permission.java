/*
 * Plain row linking an operator_id to an event_id under its own id.
 */
package quameza.pdvs_.Models;

public class Permission {
    public int id;
    public int event_id;
    public int operator_id;
}
