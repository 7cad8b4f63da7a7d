package quameza.pdvs_.Models;

/**
 * A print type offered in SelectActivity's spinner; the spinner shows toString(), the type name.
 */
public class TipoTicket {
    public int id;
    public String tipo;

    public TipoTicket(int id, String tipo) {
        this.id = id;
        this.tipo = tipo;
    }

    @Override
    public String toString() {
        return tipo;
    }
}
