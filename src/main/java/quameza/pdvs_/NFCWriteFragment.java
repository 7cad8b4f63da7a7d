/*
 * Dialog fragment that writes a string to an NFC tag its host activity hands over. The host must
 * implement Listener. onAttach tells the host the dialog is shown, and onDetach tells it the
 * dialog is gone, so the host knows when a tag should go to onNfcDetected. onNfcDetected passes a
 * usable tag to writeToNfc, which connects, writes a one-record message and always closes.
 * mensagem reports each outcome both in the dialog and as a Toast.
 */
package quameza.pdvs_;

import android.app.DialogFragment;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;

/**
 * "Approach card" dialog that writes a payload to the next tag its host (NfcActivity or
 * NfcActivityCard, through Listener) passes on. The payload
 * goes in a text/plain MIME record, so readers get it back from getRecords()[0].getPayload().
 */
public class NFCWriteFragment extends DialogFragment {

    public static final String TAG = "NFCWriteFragment";
    Context ctx;
    private Listener mListener;
    private TextView mTvMessage;

    public static NFCWriteFragment newInstance() {
        return new NFCWriteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_card, container, false);
        mTvMessage = view.findViewById(R.id.tv_message);
        mTvMessage.setText("Aproxime o cartão para gravar");
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws a ClassCastException when the host does not implement Listener, so only
        // hosts that implement it can show this dialog.
        mListener = (Listener) context;
        mListener.onDialogDisplayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    public void onNfcDetected(Ndef ndef, String messageToWrite) {
        if (ndef != null) {
            writeToNfc(ndef, messageToWrite);
        } else {
            // A null Ndef means the tag offers no NDEF access, so nothing is written and only the
            // failure is reported.
            mensagem("Falha ao gravar: cartão não suporta NDEF");
        }
    }

    private void writeToNfc(Ndef ndef, String message) {
        try {
            ndef.connect();
            NdefRecord record = NdefRecord.createMime("text/plain", message.getBytes(Charset.forName("UTF-8")));
            ndef.writeNdefMessage(new NdefMessage(record));
            mensagem("Gravado com sucesso!");
        } catch (Exception e) {
            Log.e(TAG, "writeToNfc: " + e.getMessage());
            mensagem("Falha ao gravar o cartão!");
        } finally {
            try {
                ndef.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void mensagem(String texto) {
        // mTvMessage is still null before onCreateView has run, and then only the Toast appears.
        if (mTvMessage != null) {
            mTvMessage.setText(texto);
        }
        Toast.makeText(ctx, texto, Toast.LENGTH_SHORT).show();
    }
}
