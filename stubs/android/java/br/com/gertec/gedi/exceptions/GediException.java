// Stand-in for the Gertec GEDI printer SDK (a device): the checked exception its printer calls
// throw. The error code is the printer status value (see GEDI_PRNTR_e_Status) or ERRO_PARAMETRO.
package br.com.gertec.gedi.exceptions;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;

public class GediException extends Exception {

    /** Código usado quando o que se pediu para imprimir é inválido (texto, imagem ou tipo nulos). */
    public static final int ERRO_PARAMETRO = -1;

    private final int errorCode;

    public GediException(int errorCode) {
        super(descricao(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String descricao(int errorCode) {
        for (GEDI_PRNTR_e_Status status : GEDI_PRNTR_e_Status.values()) {
            if (status.getValue() == errorCode) return "GEDI erro " + errorCode + ": " + status.name();
        }
        if (errorCode == ERRO_PARAMETRO) return "GEDI erro " + errorCode + ": parametro invalido";
        return "GEDI erro " + errorCode;
    }
}
