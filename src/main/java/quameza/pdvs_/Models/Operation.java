/*
 * Serializable record of one operation with an amount for each payment method, a location and its
 * sync state.
 */
package quameza.pdvs_.Models;

import java.io.Serializable;

public class Operation implements Serializable {
    public int id;
    public String uuid;
    public int status;
    public int event_id;
    public int user_id;
    public boolean sync_server;
    public int canceled;
    public String operation_date;
    public String caixa;
    public String tipo_caixa;
    public double dinheiro;
    public double debito;
    public double credito;
    public double voucher;
    public Double longitude;
    public Double latitude;
    public Double cachless;

    /**
     * Starts every amount at 0.0; for the boxed longitude, latitude and cachless this replaces
     * null, so unboxing them on a fresh instance does not throw.
     */
    public Operation() {
        dinheiro = 0.0;
        debito = 0.0;
        credito = 0.0;
        voucher = 0.0;
        longitude = 0.0;
        latitude = 0.0;
        cachless = 0.0;
    }
}
