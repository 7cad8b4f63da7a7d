/*
 * Serializable holder for erro, linha, classe, date_log, evento, dispositivo, operator_id and a
 * sync flag.
 */
package quameza.pdvs_.Models;

import java.io.Serializable;

public class LogErros implements Serializable {
    public int _id;
    public String erro;
    public String linha;
    public String classe;
    public String date_log;
    public String evento;
    public String dispositivo;
    public int operator_id;
    public int sync;
}
