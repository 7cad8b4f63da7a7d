// Stand-in for the Gertec GEDI printer SDK (a device): barcode kinds the app prints.
package br.com.gertec.gedi.enums;

public enum GEDI_PRNTR_e_BarCodeType {
    QR_CODE
}
