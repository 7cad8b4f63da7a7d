/*
 * Serializable record holding a uuid, event_id, created and closed strings, status, sync, boss and
 * operator; toString shows only uuid and status.
 */
package quameza.pdvs_.Models;

import java.io.Serializable;

public class Caixa implements Serializable {
    public String uuid;
    public int event_id;
    public String created;
    public String closed;
    public int status;
    public int sync;
    public int boss;
    public int operator;

    @Override
    public String toString() {
        return "Caixa: " + uuid + " - Status: " + status;
    }
}
