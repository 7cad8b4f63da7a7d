/*
 * Wrapper holding a list of Evento objects.
 */
package quameza.pdvs_.Models;

import java.util.List;

public class Pdvs {
    public List<Evento> eventos;
}
