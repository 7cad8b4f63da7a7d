// Stand-in for the Gertec GEDI SDK (a device): entry point to the terminal's modules.
package br.com.gertec.gedi.interfaces;

public interface IGEDI {
    IPRNTR getPRNTR();
}
