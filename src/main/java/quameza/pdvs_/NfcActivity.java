/*
 * Hosts the NFC read and write dialogs and sends each tag found while in the foreground to the
 * dialog that is open. The dialogs report back through the Listener callbacks, which set the
 * isDialogDisplayed flag checked in onNewIntent; showWriteFragment also sets isWrite. onResume
 * registers foreground dispatch for tech, tag and NDEF discovery, which delivers tags back to this
 * activity as new intents, and onPause removes it. In write mode the tag receives either the
 * session boss's PIN, when CPFCARD is empty, or a new Card with a random UUID and zero credit
 * serialized by cardToNFC. Otherwise the tag goes to the read dialog.
 */
package quameza.pdvs_;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

import quameza.pdvs_.Models.Card;

public class NfcActivity extends AppCompatActivity implements Listener {

    private NfcAdapter mNfcAdapter;

    private boolean isDialogDisplayed = false;
    private boolean isWrite = false;

    private NFCWriteFragmentCARD nFCWriteFragmentCARD;

    private NFCWriteFragment mNfcWriteFragment;
    /**
     * The tag uses MainActivity's simple name, so log lines from here appear under that name.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    private NFCReadFragment mNfcReadFragment;
    String open,tela;
    Session session;
    public String CPFCARD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_nfc);

        // Both extras come from the launching intent. When both are null, onNewIntent ignores
        // every tag.
        open = getIntent().getStringExtra("open");
        tela = getIntent().getStringExtra("tela");

        CPFCARD = "";

        session = new Session(getApplicationContext());

        initNFC();

        // An "open" extra of "open" shows the read dialog straight away, using tela as its mode.
        if(open != null && open.equals("open"))
        {
            showReadFragment();
        }

    }

    public void initNFC(){
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    public void showWriteFragment(){

        isWrite = true;

        // An existing dialog found by its tag is reused instead of creating a second one.
        mNfcWriteFragment = (NFCWriteFragment) getFragmentManager().findFragmentByTag(NFCWriteFragment.TAG);
        if (mNfcWriteFragment == null){
            mNfcWriteFragment = NFCWriteFragment.newInstance();
        }

        mNfcWriteFragment.show(getFragmentManager(), NFCWriteFragment.TAG);
    }

    /**
     * With no argument, a new dialog is built with the current tela. A first argument of "credito"
     * or "addcredito" also overwrites tela with that mode.
     */
    public void showReadFragment(String... param) {

        mNfcReadFragment = (NFCReadFragment) getFragmentManager().findFragmentByTag(NFCReadFragment.TAG);
        if (mNfcReadFragment == null){
            if(param.length > 0){
                if(param[0].equals("credito")){
                    tela = "credito";
                    mNfcReadFragment = NFCReadFragment.newInstance(getApplicationContext(),"credito");
                }
                if(param[0].equals("addcredito")){
                    tela = "addcredito";
                    mNfcReadFragment = NFCReadFragment.newInstance(getApplicationContext(),"addcredito");
                }
            }
            else
            mNfcReadFragment = NFCReadFragment.newInstance(getApplicationContext(),tela);
        }

        mNfcReadFragment.show(getFragmentManager(), NFCReadFragment.TAG);

    }

    @Override
    public void onDialogDisplayed() {
        isDialogDisplayed = true;
    }

    @Override
    public void onDialogDismissed() {
        // Dismissal also resets isWrite, so the next dialog is handled as a read dialog unless
        // showWriteFragment runs again.
        isDialogDisplayed = false;
        isWrite = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter discovery=new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef=new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        IntentFilter[] intentFiltersArray = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),discovery, ndef};

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent,  intentFiltersArray, null);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(tela != null || open != null){
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Log.d(TAG, "onNewIntent: "+intent.getAction());
            if(tag != null) {

                // Ndef.get returns null for a tag without NDEF support, and that null is passed on
                // to the dialog unchanged.
                Ndef techTag = Ndef.get(tag);

                if (isDialogDisplayed) {

                    if (isWrite) {

                        // Only one of the two branches runs: this one does not change CPFCARD, and
                        // the next branch runs only when CPFCARD is non-empty.
                        if (CPFCARD.equals(""))
                        {
                            // The boss's PIN from the session is written to the tag as text.
                            String message = String.valueOf(session.BOSS().pin);
                            mNfcWriteFragment = (NFCWriteFragment) getFragmentManager().findFragmentByTag(NFCWriteFragment.TAG);
                            mNfcWriteFragment.onNfcDetected(techTag, message);
                        }

                        if (!CPFCARD.equals(""))
                        {
                            Card card = new Card();
                            // This card's uuid is a random UUID, not the tag's hardware id.
                            card.uuid = String.valueOf(UUID.randomUUID());
                            card.event = session.EVENTO().id;
                            card.credito = 0.0;
                            card.cpf = CPFCARD;
                            // CPFCARD is cleared once used, so the next write falls back to
                            // writing the PIN.
                            CPFCARD = "";

                            Log.e("UUID",card.uuid);

                            try {
                                String message = card.cardToNFC(card);

                                mNfcWriteFragment = (NFCWriteFragment) getFragmentManager().findFragmentByTag(NFCWriteFragment.TAG);
                                mNfcWriteFragment.onNfcDetected(techTag, message);

                                Toast.makeText(getApplicationContext(),"Dados salvos", Toast.LENGTH_SHORT).show();

                                Log.e("DADOS",message);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),"Algo deu errado!", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {

                        mNfcReadFragment = (NFCReadFragment) getFragmentManager().findFragmentByTag(NFCReadFragment.TAG);
                        mNfcReadFragment.onNfcDetected(techTag);
                    }

                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Back always goes to ProductsActivity and closes this screen.
        startActivity(new Intent(this, ProductsActivity.class));
        finish();
    }
}
