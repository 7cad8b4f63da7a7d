/*
 * Shows a long Toast that adds a JSONException's message to a fixed failure text, using the
 * application context of the given ServerActivity. Because it is a Runnable, it can be passed to
 * runOnUiThread or a Handler from a background thread.
 */
package quameza.pdvs_.configs;

import android.widget.Toast;

import org.json.JSONException;

class ServerErrorRunnable implements Runnable {

    final ServerActivity activity;
    final JSONException exception;

    ServerErrorRunnable(final ServerActivity activity, final JSONException exception) {
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(),
                "Não foi possível obter os dados: "+this.exception.getMessage(), Toast.LENGTH_LONG)
                .show();
    }
}
