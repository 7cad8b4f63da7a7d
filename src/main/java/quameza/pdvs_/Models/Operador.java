/*
 * Serializable record of one operator with contact details, store and sector ids and several int
 * flags; the table field holds "operators".
 */
package quameza.pdvs_.Models;

import java.io.Serializable;

public class Operador implements Serializable {
    public String table = "operators";
    public Integer id;
    public String name;
    public String pin;
    public String cpf;
    public Integer boss;
    public String picturelocal;
    public String pictureserver;
    public String telephone;
    public String cel_phone;
    public String endereco;
    public int store_id;
    public int sector_id;
    public int tecnico;
    public int sync;

    /**
     * Prints most fields but leaves out table, pin, telephone, cel_phone and endereco, so logging
     * an operator never shows its pin.
     */
    @Override
    public String toString() {
        return "id: " + id + " - Nome: " + name + " - CPF: " + cpf + " - BOSS: " + boss + " - Picture Local: " + picturelocal + " - Picture Server: " + pictureserver +
                " - Store ID: " + store_id + " - Sector ID: " +
                sector_id + " - Tecnico: " + tecnico + " - Sync: " + sync;
    }
}
