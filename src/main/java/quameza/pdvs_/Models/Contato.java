/*
 * Holder of a message tied to event, store and sector ids with a sync flag; toString yields only
 * assunto.
 */
package quameza.pdvs_.Models;

public class Contato {
    public Integer _id;
    public Integer event_id;
    public Integer store_id;
    public Integer sector_id;
    public String assunto;
    public String mensagem;
    public String whatsapp;
    public String serialnumber;
    public Integer sync;

    @Override
    public String toString() {
        return assunto;
    }
}
