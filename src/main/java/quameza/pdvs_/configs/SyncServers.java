/*
 * Keeps the Context passed to its constructor; pDialog starts out null here.
 */
package quameza.pdvs_.configs;

import android.app.ProgressDialog;
import android.content.Context;

public class SyncServers {

    ProgressDialog pDialog;
    Context context;
    public SyncServers (Context context) {
        this.context = context;

    }
}
