// Stand-in for the Gertec GEDI printer SDK (a device): picture alignment, same names as Paint.Align.
package br.com.gertec.gedi.enums;

public enum GEDI_PRNTR_e_Alignment {
    LEFT,
    CENTER,
    RIGHT
}
