/*
 * Looks up a card by uuid on the server in the background and shows its credit in a dialog. The
 * constructor stores the context, uuid and amount, builds Util and an NFC read fragment for that
 * amount, and immediately starts the getCard task, so creating the object sends the request.
 * doInBackground parses the "card" array of the reply into CARD and reports failures with a Toast
 * posted to the main thread. onPostExecute shows the credit only when CARD is set.
 */
package quameza.pdvs_.card;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.Models.Card;
import quameza.pdvs_.NFCReadFragmentCard;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class GetCard {


    Context ctx;
    String UUID;
    private NFCReadFragmentCard readFragment;
    Double VALOR=0.0;
    Card CARD;
    Util util;
    private ProgressDialog pDialog;


    /**
     * AsyncTask.execute is called here, so the object has to be created on the main thread.
     */
    public GetCard(Context ctx, String uuid, Double valor){
        this.ctx=ctx;
        this.UUID=uuid;
        this.VALOR=valor;
        init();
        new getCard().execute();
    }

    private void init(){
        util = new Util(ctx);
        readFragment= NFCReadFragmentCard.newInstance(VALOR);
    }


    private class getCard extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            /*
            Make a request to url and get response
             */
            String jsonStr = sh.makeServiceCall(util.url_getcard+"&uuid="+UUID);



            if (jsonStr != null) {
                try {



                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray cards = jsonObj.getJSONArray("card");

                    // With several entries, each pass of the loop replaces CARD, so the last entry
                    // wins. An empty array sets CARD to null.
                    if(cards.length()>0){

                        for (int i = 0; i < cards.length(); i++) {
                            JSONObject cd = cards.getJSONObject(i);
                            CARD=new Card();
                            CARD.uuid=cd.getString("uuid");
                            CARD.cpf=cd.getString("cpf");
                            CARD.event=cd.getInt("event_id");
                            CARD.credito=cd.getDouble("credito");
                        }

                    }else {
                        CARD=null;
                    }

                } catch (final JSONException e) {
                    Log.e("Erro", "Json parsing error: " + e.getMessage());
                    // doInBackground runs on a worker thread, so the Toast is posted to the main
                    // Looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                    Toast.makeText(ctx,
                            "Não foi possível obter os dados. ", Toast.LENGTH_LONG)
                            .show();
                        }
                    });
                }

            } else {
                Log.e("Erro", "Não foi possível obter os dados.Tente daqui alguns instantes.");
                // A null reply from makeServiceCall means no data arrived. The message is shown
                // the same way, through the main Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                Toast.makeText(ctx,
                        "Não foi possível obter os dados.\n Tente daqui alguns instantes", Toast.LENGTH_LONG)
                        .show();
                    }
                });
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // CARD is null when no card was found. The dialog is then skipped.
            if (CARD == null) return;
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
            // The credit goes through converterDoubleDoisDecimais and then converterDoubleString
            // before it is appended to the "Credito R$ " prefix.
            alertDialog.setMessage("Credito R$ "+ Util.converterDoubleString(Util.converterDoubleDoisDecimais(CARD.credito)));

            alertDialog.show();



        }

    }

}
