/*
 * Plain holder tying a Double value and an int type to a caixa_id, with a creation Date.
 */
package quameza.pdvs_.Models;

import java.util.Date;

public class CaixaContent {
    public int caixa_id;
    public Double value;
    public int type;
    public Date created;
}
