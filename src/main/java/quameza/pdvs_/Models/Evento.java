/*
 * Holder of one event's settings: ids, title, several int flags, valor_cartao, text details, and
 * ticket and terminal types. toString returns title itself, which may be null.
 */
package quameza.pdvs_.Models;

public class Evento {
    public Integer id;
    public String title;
    public Integer company_id;
    public String uuid;
    public int debito;
    public int dinheiro;
    public int voucher;
    public int credito;
    public Double valor_cartao;
    public int cashless;
    public int cielo;
    public String senha;
    public String image;
    public String date_event;
    public String endereco;
    public String local;
    public int tipo_ticket;
    public int tipo_terminal;

    @Override
    public String toString() {
        return title;
    }
}
