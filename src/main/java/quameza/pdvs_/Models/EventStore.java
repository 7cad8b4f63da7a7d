/*
 * Plain pair linking a store_id to an event_id.
 */
package quameza.pdvs_.Models;

public class EventStore {
    public int store_id;
    public int event_id;
}
