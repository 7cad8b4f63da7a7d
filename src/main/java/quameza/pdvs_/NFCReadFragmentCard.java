/*
 * Charges a fixed amount to a scanned card. newInstance stores the amount in the static VALOR.
 * Each scan's tag id becomes a decimal uuid through LerCartaoNfc and idCartao, and getCard fetches
 * the card's balance off the UI thread. returnCard compares the balance with VALOR; when the
 * balance covers the charge, update sends the new balance to the server. A card in the reply marks
 * the sale done, and the host SelectPaymentActivity is told through showOk. The fields CARD,
 * CREDITO and UUID carry state from one step to the next.
 */
package quameza.pdvs_;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.Models.Card;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class NFCReadFragmentCard extends DialogFragment {

    public static final String TAG = "NFCReadFragmentCard";
    /**
     * Static, so it holds the amount from the latest newInstance call for every instance.
     */
    private static Double VALOR;
    Context ctx;
    /**
     * New balance computed in returnCard and sent by update.
     */
    Double CREDITO;
    MifareClassic mifareClassic;
    AlertDialog alert;
    String UUID;
    JSONArray jsonArray;

    Util U;
    private Listener mListener;
    public TextView mTvMessage;
    private IsoDep isoDep;
    private ProgressDialog pDialog;
    private Card CARD;

    public static NFCReadFragmentCard newInstance(Double valor) {
        VALOR = valor;
        return new NFCReadFragmentCard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_card, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mTvMessage = view.findViewById(R.id.tv_message);
        // onAttach runs before onCreateView, so ctx is already set here.
        U = new Util(ctx);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NfcActivityCard, or the cast throws ClassCastException.
        mListener = (NfcActivityCard) context;
        mListener.onDialogDisplayed();
        ctx = context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    public void onNfcDetected(Ndef ndef) {
        if (ndef != null) {

            readFromNFC(ndef);


        } else {
            Toast.makeText(ctx, "ERRO", Toast.LENGTH_SHORT).show();


        }

    }


    /**
     * The balance must be at least VALOR. Example: a balance of 50.0 with VALOR 12.5 gives CREDITO
     * 37.5 and starts update. A balance of 10.0 only shows the insufficient-credit dialog. A null
     * card only logs.
     */
    public void returnCard(Card CARD) {

        this.CARD = CARD;
        if (this.CARD != null) {
            Log.e("VL", " " + VALOR);

            if (this.CARD.credito >= VALOR) {
                mTvMessage.setText("Atualizando...");
                CREDITO = this.CARD.credito - VALOR;
                new update().execute();

            } else {
                mTvMessage.setText("Seu crédito R$ " + this.CARD.credito);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Crédito Insuficiente");
                builder.setMessage("Seu crédito R$ " + this.CARD.credito);
                builder.setCancelable(true);
                builder.setIcon(R.drawable.cacheless);

                alert = builder.create();
                alert.show();
            }


        } else {
            Log.e("CARTAO", "CARTAO INVALIDO");
        }
    }

    /**
     * The host activity must be a SelectPaymentActivity for this cast to work.
     */
    private void compraEfetivada() {
        mTvMessage.setText("Venda Efetivada, Seu credito R$ " + CREDITO);
        ((SelectPaymentActivity) getActivity()).showOk("CASHLESS");

    }


    /**
     * A failed id read shows an invalid card and skips the request. The inner catch keeps a
     * failing log call from escaping.
     */
    private void readFromNFC(Ndef ndef) {
        Tag tag = ndef.getTag();
        try {
            UUID = LerCartaoNfc(tag);

        } catch (Exception ex) {


            try {


                Log.e("UUID exception", UUID);
                mTvMessage.setText("Cartao Invalido");
                return;

            } catch (Exception e) {
                e.printStackTrace();
                return;

            }
        }

        try {
            Log.e("UUID DEC", UUID);

            // Asynchronous; the balance comes back through returnCard.
            new getCard().execute();


        } catch (Exception ex) {

            ex.printStackTrace();
        }


    }






    /**
     * Same tag handling as NFCReadFragment: Mifare first, and IsoDep only otherwise.
     */
    protected String LerCartaoNfc(Tag tag) {
        mifareClassic = MifareClassic.get(tag);
        if (mifareClassic == null) {
            isoDep = IsoDep.get(tag);
        }
        return idCartao();
    }

    /**
     * Little-endian decimal id, e.g. bytes {0x01, 0x02} become "513". Returns "" when neither
     * technology is present.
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
     * Writes CREDITO for UUID to the server and confirms the sale when the reply holds a card.
     */
    private class update extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ctx);
            pDialog.setMessage("Atualizando Cartão...");
            pDialog.setCancelable(false);
            pDialog.show();


            // Built from CARD here, on the UI thread, because doInBackground clears CARD before
            // the request.
            jsonArray = new JSONArray();
            JSONObject p1 = new JSONObject();

            try {
                p1.put("uuid", CARD.uuid);
                p1.put("cpf", CARD.cpf);
                p1.put("event_id", CARD.event);
                p1.put("credito", CREDITO);


            } catch (JSONException e) {
                e.printStackTrace();
            }


            jsonArray.put(p1);


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Cleared so that only a card present in the server's reply leads to compraEfetivada.
            CARD = null;
            // The query carries the new balance, e.g. "&uuid=513&credito=37.5".
            String jsonStr = sh.makeServiceCall(U.url_updatecard + "&uuid=" + UUID + "&credito=" + CREDITO);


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
                        // An empty reply leaves no card, so the sale is not confirmed.
                        CARD = null;


                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "Não foi possível obter os dados. ", Toast.LENGTH_LONG).show();
                        }
                    });


                }
            } else {
                // A null reply from makeServiceCall leaves CARD null and only warns the user.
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

            // Without a returned card the sale is not confirmed, and the message stays on
            // "Atualizando...".
            if (CARD != null) {
                compraEfetivada();
            }

        }

    }

    /**
     * Card lookup as in NFCReadFragment, except that an empty reply shows no toast and leaves CARD
     * null.
     */
    private class getCard extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ctx);
            pDialog.setMessage("Validando...");
            // Cleared first so any failure ends in returnCard(null).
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
                        CARD = null;


                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "Não foi possível obter os dados. ", Toast.LENGTH_LONG).show();
                        }
                    });


                }
            } else {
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


            // Gets null after any failure, which returnCard only logs.
            returnCard(CARD);


        }

    }


}
