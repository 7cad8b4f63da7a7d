// Stand-in for the Gertec GEDI printer SDK (a device): printer states. Only OK has the value 0.
package br.com.gertec.gedi.enums;

public enum GEDI_PRNTR_e_Status {
    OK(0),
    OUT_OF_PAPER(1),
    OVERHEAT(2);

    private final int value;

    GEDI_PRNTR_e_Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
