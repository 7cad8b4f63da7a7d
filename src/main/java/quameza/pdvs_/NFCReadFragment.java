/*
 * Drives a card-reading dialog with three modes, chosen by the static flags that newInstance sets
 * before the fragment is built: a balance lookup, a top-up lookup, and a supervisor check that
 * unlocks a target screen. The host hands each scanned tag to onNfcDetected, which routes it by
 * mode. The two lookup modes turn the tag id into a decimal string with LerCartaoNfc and idCartao,
 * run getCard off the UI thread and pass the parsed Card to returnCard. Supervisor mode matches
 * the same id against stored operators, then opens the screen named by telaabrir or returns to its
 * origin when refused.
 */
package quameza.pdvs_;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Card;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class NFCReadFragment extends DialogFragment {

    public static final String TAG = "NFCReadFragment";
    /**
     * Static, so the context from the latest onAttach is shared by every instance; getCard, its
     * toasts and the dialogs are all built on it.
     */
    static Context ctx;
    /**
     * The mode flags and telaabrir are static because newInstance writes them before the fragment
     * exists; returnCard and getCard clear the two flags once a lookup ends.
     */
    private static boolean isConsulta = false;
    private static boolean isAddCredito = false;
    MifareClassic mifareClassic;
    AlertDialog alert;
    Util U;
    /**
     * Decimal tag id from idCartao, sent as the uuid query parameter and passed on to
     * ValorCreditoNfcActivity.
     */
    String UUID;
    ProgressDialog pDialog;
    /**
     * Written by getCard on its worker thread and read back in onPostExecute on the UI thread.
     */
    private Card CARD;
    private Listener mListener;
    private TextView mTvMessage;
    private IsoDep isoDep;
    private static String telaabrir;
    ImageView btnTeclado;

    /**
     * Only flag[0] is examined. "credito" selects the balance lookup and "addcredito" the top-up
     * lookup. Any other value, such as "SelectActivity", leaves both flags false, so scans go to
     * the supervisor check. That value is also kept as telaabrir for routing. Both flags are
     * cleared first so an earlier mode never carries over.
     */
    public static NFCReadFragment newInstance(Context context, String... flag) {
        isConsulta = false;
        isAddCredito = false;
        if (flag.length > 0 && flag[0].equals("credito")) {
            isConsulta = true;
        }
        if (flag.length > 0 && flag[0].equals("addcredito")) {
            isAddCredito = true;
        }
        telaabrir = flag[0];
        return new NFCReadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read, container, false);
        if (!isAddCredito || !isConsulta) {
            setCancelable(true);

        }
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mTvMessage = view.findViewById(R.id.tv_message);
        btnTeclado = view.findViewById(R.id.btnTeclado);

        // The keypad button offers a password path through the supervisor check instead of a card.
        btnTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chefedecaixa();
            }
        });
        // Hidden in both lookup modes, where chefedecaixa has no target screen to open.
        if (isConsulta || isAddCredito) {
            btnTeclado.setVisibility(View.GONE);

        }

        // Built here because onAttach has already stored ctx by the time the view is created.
        U = new Util(ctx);


    }

    /**
     * For "Redefinir" it calls showDialogPassPahe. For any other screen it calls showDialogPassNFC
     * with an intent for SelectActivity or ConfigTecnicoActivity, or with null when telaabrir
     * names neither.
     */
    void chefedecaixa() {
        Intent intent = null;
        if (telaabrir.equals("SelectActivity")) {
            intent = new Intent(ctx, SelectActivity.class);
        }
        if (telaabrir.equals("ConfigTecnicoActivity")) {
            intent = new Intent(ctx, ConfigTecnicoActivity.class);

        }
        if (telaabrir.equals("Redefinir")) {
            U.showDialogPassPahe(ctx);

        }
        if (!telaabrir.equals("Redefinir")) {

            U.showDialogPassNFC(ctx, intent, telaabrir);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The host must implement NfcActivity, or the cast throws ClassCastException. The listener
        // is told when the dialog appears here, and when it goes away in onDetach.
        mListener = (NfcActivity) context;
        mListener.onDialogDisplayed();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    /**
     * Called by the host for each scan. A null Ndef only shows an error toast.
     */
    public void onNfcDetected(Ndef ndef) {
        if (ndef != null) {
            if (isConsulta) {
                readFromNFCCONSULTA(ndef);
            } else if (isAddCredito) {
                readFromNFCCREDITO(ndef);
            } else {
                readFromNFC(ndef);
            }
        } else {
            Toast.makeText(getContext(), "ERRO", Toast.LENGTH_SHORT).show();


        }

    }

    /**
     * Cancelling steps back one screen: SelectActivity goes to ProductsActivity,
     * ConfigTecnicoActivity to SelectActivity, and Redefinir to ConfigTecnicoActivity. Any other
     * value starts nothing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Intent intent = null;
        if (telaabrir.equals("SelectActivity")) {
            intent = new Intent(ctx, ProductsActivity.class);
        }
        if (telaabrir.equals("ConfigTecnicoActivity")) {
            intent = new Intent(ctx, SelectActivity.class);

        }
        if (telaabrir.equals("Redefinir")) {
            intent = new Intent(ctx, ConfigTecnicoActivity.class);

        }
        if (intent != null) {
            startActivity(intent);
        }

    }

    private void readFromNFCCONSULTA(Ndef ndef) {
        Tag tag = ndef.getTag();
        Log.e("read", "consulta");
        try {
            // If reading the id throws, the message shows an invalid card and no request is sent.
            // The inner catch keeps an exception from the log call itself from escaping.
            UUID = LerCartaoNfc(tag);
        } catch (Exception ex) {


            try {


                Log.e("UUID exception", UUID);
                mTvMessage.setText("Cartão Inválido");
                return;

            } catch (Exception ignored) {
                return;

            }
        }

        try {
            Log.e("UUID DEC", UUID);
            Log.e("serial", UUID);
            // Runs asynchronously; the result arrives later through returnCard.
            new getCard().execute();
        } catch (Exception ignored) {

        }
    }


    /**
     * Same steps as readFromNFCCONSULTA. The top-up mode only differs in returnCard, where
     * isAddCredito opens the amount screen.
     */
    private void readFromNFCCREDITO(Ndef ndef) {
        Tag tag = ndef.getTag();
        Log.e("read", "credito");
        try {
            UUID = LerCartaoNfc(tag);
        } catch (Exception ex) {


            try {


                Log.e("UUID exception", UUID);
                mTvMessage.setText("Cartão Inválido");
                return;

            } catch (Exception ignored) {
                return;

            }
        }

        try {
            Log.e("UUID DEC", UUID);
            new getCard().execute();
        } catch (Exception ignored) {

        }

    }


    /**
     * In top-up mode it starts ValorCreditoNfcActivity with the uuid and still shows the balance
     * dialog. A null card only logs.
     */
    public void returnCard(Card CARD) {

        this.CARD = CARD;
        if (this.CARD != null) {
            if (isAddCredito) {
                Intent intent = new Intent(ctx, ValorCreditoNfcActivity.class);
                intent.putExtra("uuid", UUID);
                startActivity(intent);
            }
            mTvMessage.setText("Seu crédito R$ " + Util.converterDoubleString(this.CARD.credito));
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Consulta");
            builder.setMessage("R$ " + Util.converterDoubleString(this.CARD.credito));
            builder.setCancelable(true);
            builder.setIcon(R.drawable.cacheless);

            alert = builder.create();
            alert.show();

        } else {
            Log.e("CARTAO", "CARTAO INVALIDO");
        }
        // Clearing both flags means a later scan on this same dialog goes to readFromNFC.
        isAddCredito = false;
        isConsulta = false;

    }

    /**
     * Supervisor check. The first NDEF record is read and logged, the shown text is masked, and
     * the connection is closed before the id is taken from the tag object.
     */
    private void readFromNFC(Ndef ndef) {
        Log.e("read", "read");
        try {
            ndef.connect();
            Log.e("id", " " + Arrays.toString(ndef.getTag().getId()));
            NdefMessage ndefMessage = ndef.getNdefMessage();
            String message = new String(ndefMessage.getRecords()[0].getPayload());
            Log.d(TAG, "readFromNFC: " + message);
            mTvMessage.setText("* * * * * * * * * *");

            ndef.close();
            Context context = getActivity().getApplicationContext();
            Session session = new Session(getActivity().getApplicationContext());

            // Card id in decimal, e.g. id bytes {0x01, 0x02} give "513"; it must equal the
            // operator's pin below.
            String msgBossId = LerCartaoNfc(ndef.getTag());

            OperatorsHelper operatorsHelper = new OperatorsHelper(getActivity().getApplicationContext());

            Intent intent = null;
            Operador BOSS = null;
            // For "Redefinir" the operator is the one whose PIN belongs to U.CPF_PAHE, so only
            // that operator's card passes the pin comparison. Other screens look the operator up
            // by the scanned id.
            if (telaabrir.equals("Redefinir")) {
                String chavepahe = operatorsHelper.operadorPIN(U.CPF_PAHE);
                try {
                    BOSS = operatorsHelper.operatorBoss(chavepahe);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                BOSS = operatorsHelper.operatorBoss(msgBossId);

            }

            // A technician (tecnico == 1) may open any target, while a boss level 3 may open only
            // SelectActivity. Every technician branch returns, so the code after this block runs
            // only for non-technicians.
            if (BOSS.id != null && BOSS.pin.equals(msgBossId)) {
                if (BOSS.tecnico == 1) {
                    setarBoss(BOSS, session);
                    if (telaabrir.equals("SelectActivity")) {
                        intent = new Intent(context, SelectActivity.class);
                    }
                    if (telaabrir.equals("ConfigTecnicoActivity")) {
                        intent = new Intent(context, ConfigTecnicoActivity.class);

                    }
                    // Resets through ConfigTecnicoActivity.zerar instead of opening a screen.
                    if (telaabrir.equals("Redefinir")) {
                        if (BOSS.pin.equals(msgBossId)) {
                            ConfigTecnicoActivity.zerar();
                        } else {
                            Toast.makeText(context, "Sem permissão!", Toast.LENGTH_LONG).show();
                        }
                        return;

                    }
                    if (!telaabrir.equals("Redefinir")) {
                        startActivity(intent);
                        return;
                    }

                } else if (BOSS.boss == 3) {
                    if (telaabrir.equals("SelectActivity")) {
                        intent = new Intent(context, SelectActivity.class);
                        setarBoss(BOSS, session);
                    } else {
                        Toast.makeText(context, "Sem permissão!", Toast.LENGTH_LONG).show();
                        Util.voltarTelaOrigem(telaabrir, null, context);
                        return;
                    }

                }
            } else {
                Toast.makeText(context, "Sem permissão!", Toast.LENGTH_LONG).show();
                Util.voltarTelaOrigem(telaabrir, null, context);
                return;
            }


            // Intent is non-null here only when a level-3 boss asked for SelectActivity. An
            // operator that is neither technician nor level 3 leaves intent null and is refused.
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(context, "Sem permissão!", Toast.LENGTH_LONG).show();
                Util.voltarTelaOrigem(telaabrir, intent, context);
            }
        } catch (Exception e) {
            // Any failure while connecting, reading or looking up the operator is only printed,
            // and the dialog stays open for another scan.
            e.printStackTrace();
        }
    }

    /**
     * Greets the operator, stores it as the session boss and calls LIMPARGOLPE on the session.
     */
    private void setarBoss(Operador BOSS, Session session) {
        Toast.makeText(getActivity().getApplicationContext(), "Bem Vindo " + BOSS.name, Toast.LENGTH_SHORT).show();
        session.setBoss(BOSS);
        session.LIMPARGOLPE();

    }


    /**
     * MifareClassic is tried first and IsoDep only when the tag is not Mifare. Both fields are
     * overwritten on each scan, so idCartao sees the current tag.
     */
    protected String LerCartaoNfc(Tag tag) {
        mifareClassic = MifareClassic.get(tag);
        if (mifareClassic == null) {
            isoDep = IsoDep.get(tag);
        }
        return idCartao();
    }

    /**
     * Returns "" when neither technology is present. Worked example: id {0x04, 0xA1} gives 0xA104
     * = 41220. Masking with 0xFF stops a byte like 0xA1 from sign-extending to -95 and setting the
     * high bits.
     */
    public String idCartao() {
        byte[] data = null;
        if (mifareClassic != null) {
            data = mifareClassic.getTag().getId();
        } else if (isoDep != null) {
            data = isoDep.getTag().getId();
        }
        if (data == null) return "";
        long decimal = 0;

        // tag id bytes read little-endian into a decimal number
        for (int i = data.length - 1; i >= 0; --i) {
            decimal = (decimal << 8) | (data[i] & 0xFF);
        }

        Log.d(TAG, "ID Cartão INT: " + Long.toString(decimal));
        return Long.toString(decimal);
    }

    /**
     * Looks up the card for UUID. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker.
     */
    private class getCard extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ctx);
            pDialog.setMessage("Validando...");
            // Cleared first so a failed request ends in returnCard(null) rather than in an earlier
            // card.
            CARD = null;
            pDialog.setCancelable(false);
            pDialog.show();


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(U.url_getcard + "&uuid=" + UUID);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray card = jsonObj.getJSONArray("card");

                    // When several entries come back, the loop keeps the last one.
                    if (card.length() > 0) {


                        for (int j = 0; j < card.length(); j++) {
                            JSONObject c = card.getJSONObject(j);
                            CARD = new Card();

                            CARD.uuid = c.getString("uuid");
                            CARD.cpf = c.getString("cpf");
                            CARD.event = c.getInt("event_id");
                            CARD.credito = c.getDouble("credito");


                        }


                    } else {
                        // An empty array means an unregistered card. Both modes are cleared, the
                        // dialog closes, and the toast is posted to the UI thread because this
                        // code runs on the worker.
                        CARD = null;
                        isAddCredito = false;
                        isConsulta = false;
                        dismiss();
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, "Cartão não cadastrado!", Toast.LENGTH_LONG).show();

                            }
                        });


                    }

                } catch (final JSONException e) {
                    // A malformed reply or a missing "card" array leaves CARD null.
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "Não foi possível obter os dados. ", Toast.LENGTH_LONG).show();

                        }
                    });

                }
            } else {
                // A null reply from makeServiceCall is reported as unreachable data, and CARD
                // stays null.
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "Não foi possível obter os dados.\n Tente daqui alguns instantes", Toast.LENGTH_LONG).show();

                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }


            // Gets null after any failure, so returnCard and its flag reset run after each lookup.
            returnCard(CARD);


        }

    }


}
