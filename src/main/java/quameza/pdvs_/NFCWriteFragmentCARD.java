package quameza.pdvs_;

/**
 * The write dialog of a new cashless card, hosted by NfcActivityCard: NFCWriteFragment under its
 * own tag.
 */
public class NFCWriteFragmentCARD extends NFCWriteFragment {

    public static final String TAG = "NFCWriteFragmentCARD";

    public static NFCWriteFragmentCARD newInstance() {
        return new NFCWriteFragmentCARD();
    }
}
