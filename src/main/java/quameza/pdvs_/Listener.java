/*
 * A pair of callbacks for when a dialog is shown and when it is dismissed.
 */
package quameza.pdvs_;

public interface Listener {
    void onDialogDisplayed();

    void onDialogDismissed();
}
