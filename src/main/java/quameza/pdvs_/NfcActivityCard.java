/*
 * Base activity for issuing NFC cards, extended by NewCardActivity. showPagamento saves the
 * pending CPF and credit to "PREFUSUARIO" and opens SelectPaymentActivity with two line items.
 * When a write dialog later sees a tag, onNewIntent reloads those values and builds a Card whose
 * uuid is the tag's hardware id as a decimal number. It saves the card through SaveCard and writes
 * it to the tag only if the save succeeds, then returns to ProductsActivity either way. onResume
 * and onPause switch foreground dispatch on and off, and the Listener callbacks track whether a
 * dialog is showing; showReadFragment passes VALOR to the read dialog.
 */
package quameza.pdvs_;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import quameza.pdvs_.Models.Card;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.card.SaveCard;
import quameza.pdvs_.util.Util;

public class NfcActivityCard extends AppCompatActivity implements Listener {

    private NfcAdapter mNfcAdapter;

    private boolean isDialogDisplayed = false;
    private boolean isWrite = false;

    Util U;
    private IsoDep isoDep;

    Context ctx;

    private SaveCard saveCard;

    private NFCWriteFragmentCARD mNfcWriteFragment;
    public static final String TAG = MainActivity.class.getSimpleName();
    private NFCReadFragmentCard mNfcReadFragment;
    ArrayList<Product> list;
    Session session;
    public String CPFCARD;
    public Double CREDITO;

    public Double VALOR = 0.0;

    MifareClassic mifareClassic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_nfc);

        try {

            ctx = this;
            U = new Util(this);
            list = new ArrayList<>();

            session = new Session(ctx);

            initNFC();

        } catch (Exception e){
            // An exception during setup is logged through Util.gravarLog instead of crashing; any
            // field not yet assigned stays null.
            Util.gravarLog(this,e.getMessage(),"Entre a linha 54 e 59","NfcActivityCard",false);
        }
    }

    private void initNFC(){
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    public void showWriteFragment(){

        isWrite = true;

        mNfcWriteFragment = (NFCWriteFragmentCARD) getFragmentManager().findFragmentByTag(NFCWriteFragmentCARD.TAG);
        if (mNfcWriteFragment == null){
            mNfcWriteFragment = NFCWriteFragmentCARD.newInstance();
        }

        mNfcWriteFragment.show(getFragmentManager(), NFCWriteFragmentCARD.TAG);
    }

    private void salvarDadosNewCard(String cpf,Double valor){
        SharedPreferences prefs = getSharedPreferences("PREFUSUARIO",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("newcardnfc",true);
        editor.putString("nfccpf",cpf);
        // The credit is stored as Double.toString (for example "25.0"). NewCardActivity shows it
        // back, and onNewIntent parses it with parseDouble.
        editor.putString("nfccredito",valor.toString());
        editor.commit();
    }

    /**
     * Splits the total into the card fee and the remaining credit, reading the CREDITO field
     * rather than valor. Example: with a fee of 5.0 and CREDITO 25.0, the items are CARTAO NFC at
     * 5.0 and CREDITO NFC at 20.0.
     */
    public void showPagamento(String cpf, Double valor){

        salvarDadosNewCard(cpf,valor);

        ArrayList<Product> listtemp = new ArrayList<>();

        Product cartaonfc = new Product();
        // The fee line has id -2 and the credit line id -1, and both carry zero category and
        // company and fixed sku and ncm values.
        cartaonfc.id = -2;
        cartaonfc.title = "CARTAO NFC";
        cartaonfc.price = Util.converterDoubleDoisDecimais(session.EVENTO().valor_cartao);
        cartaonfc.amount = 1;
        cartaonfc.category_id = 0;
        cartaonfc.company_id = 0;
        cartaonfc.sku = "000000";
        cartaonfc.ncm = "000000";

        Product creditonfc = new Product();
        creditonfc.id = -1;
        creditonfc.title = "CREDITO NFC";
        creditonfc.price = Util.converterDoubleDoisDecimais(CREDITO - session.EVENTO().valor_cartao);
        creditonfc.amount = 1;
        creditonfc.category_id = 0;
        creditonfc.company_id = 0;
        creditonfc.sku = "000000";
        creditonfc.ncm = "000000";

        listtemp.add(cartaonfc);
        listtemp.add(creditonfc);

        showOk(listtemp);

    }

    public void showReadFragment(Double valor) {

        // VALOR reaches the dialog only when a new one is created; a dialog found by its tag keeps
        // the value it was built with.
        VALOR = valor;

        mNfcReadFragment = (NFCReadFragmentCard) getFragmentManager().findFragmentByTag(NFCReadFragmentCard.TAG);
        if (mNfcReadFragment == null){
            mNfcReadFragment = NFCReadFragmentCard.newInstance(VALOR);
        }

        mNfcReadFragment.show(getFragmentManager(), NFCReadFragmentCard.TAG);
    }

    @Override
    public void onDialogDisplayed() {
        isDialogDisplayed = true;
    }

    @Override
    public void onDialogDismissed() {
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
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d(TAG, "onNewIntent: "+intent.getAction());
        if(tag != null) {
            Ndef techTag = Ndef.get(tag);

            if (isDialogDisplayed) {
                if (isWrite){

                    SharedPreferences prefs = getSharedPreferences("PREFUSUARIO",MODE_PRIVATE);

                    // The saved values are read only when the flag is set; otherwise CPFCARD and
                    // CREDITO keep their in-memory values. Clearing the flag here stops
                    // NewCardActivity from reopening the write dialog when it is created again.
                    if(prefs.getBoolean("newcardnfc",false)){
                        CPFCARD  = prefs.getString("nfccpf","");
                        CREDITO  = Double.parseDouble(prefs.getString("nfccredito",""));

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("newcardnfc",false).apply();
                        editor.putString("nfccredito","").apply();
                        editor.putString("nfccpf","").apply();

                    }

                    Card card = new Card();
                    card.uuid = LerCartaoNfc(tag);
                    card.event = session.EVENTO().id;
                    // The stored credit uses the same split as showPagamento: 25.0 minus a fee of
                    // 5.0 gives 20.0.
                    card.credito = CREDITO - session.EVENTO().valor_cartao;
                    card.cpf = CPFCARD;
                    CPFCARD = "";

                    Log.e("UUID",card.uuid);

                    try {
                        saveCard = new SaveCard(getApplicationContext(),card);

                        // The tag is written only when SaveCard.save returns true; both outcomes
                        // return to ProductsActivity.
                        if(saveCard.save()){
                            String message = card.cardToNFC(card);
                            mNfcWriteFragment = (NFCWriteFragmentCARD) getFragmentManager().findFragmentByTag(NFCWriteFragmentCARD.TAG);
                            mNfcWriteFragment.onNfcDetected(techTag, message);
                            Toast.makeText(getApplicationContext(),"Dados salvos", Toast.LENGTH_SHORT).show();
                            Log.e("DADOS",message);

                            voltar();
                        }
                        else{
                            voltar();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"Algo deu errado!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    mNfcReadFragment = (NFCReadFragmentCard) getFragmentManager().findFragmentByTag(NFCReadFragmentCard.TAG);
                    mNfcReadFragment.onNfcDetected(techTag);
                }

            }

        }

    }

    /**
     * IsoDep is looked up only when the tag is not MIFARE Classic, and idCartao checks
     * mifareClassic first. A tag that is neither leaves isoDep null here.
     */
    protected String LerCartaoNfc(Tag tag) {

        mifareClassic = MifareClassic.get(tag);

        if (mifareClassic == null)
            isoDep = IsoDep.get(tag);

        return idCartao();

    }

    public String idCartao() {
        byte[] tagId = null;

        if (mifareClassic != null) {
            tagId = mifareClassic.getTag().getId();
        } else if (isoDep != null) {
            tagId = isoDep.getTag().getId();
        }

        // A tag that is neither type gives an empty id, which then becomes the card's uuid.
        if (tagId == null)
            return "";
        // Tag id bytes read as a little-endian unsigned number
        long result = 0;
        // Ids of up to 8 bytes fit; with more, the bytes processed first are shifted out of the
        // long. Example: the bytes {0x04, 0x01} give 0x01, then 0x0104, which is "260".
        for (int i = tagId.length - 1; i >= 0; i--) {
            result <<= 8;
            result |= (tagId[i] & 0xFF);
        }

        Log.d(TAG, "ID Cartão INT: " + Long.toString(result));

        return Long.toString(result);
    }

    private void showOk(ArrayList<Product> listtemp) {
        Intent intent = new Intent(getApplicationContext(),SelectPaymentActivity.class);
        // Payment selection opens with "DINHEIRO" as the forma extra and the two items as the
        // "lista" extra.
        intent.putExtra("forma","DINHEIRO");
        intent.putExtra("lista",listtemp);
        startActivity(intent);
    }

    private void voltar(){
        Intent intent = new Intent(getApplicationContext(),ProductsActivity.class);
        startActivity(intent);
        // finish removes this screen, so back from ProductsActivity does not return here.
        finish();
    }


}
