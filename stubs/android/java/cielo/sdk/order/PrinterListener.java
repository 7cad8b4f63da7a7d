// Stand-in for the Cielo LIO printer SDK (a device): callbacks of one print request.
package cielo.sdk.order;

public interface PrinterListener {
    void onError(Throwable e);

    void onWithoutPaper();

    void onPrintSuccess();
}
