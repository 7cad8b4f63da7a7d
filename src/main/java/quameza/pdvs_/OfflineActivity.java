package quameza.pdvs_;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen named by MainActivity for the offline case. It has no layout of its own.
 */
public class OfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
