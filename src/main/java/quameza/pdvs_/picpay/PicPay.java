/*
 * Runs a PicPay payment from an Android activity. The constructor builds a JSON payment body and
 * posts it at once, and the QR code image in the reply is shown in a dialog that cannot be
 * dismissed. Once the dialog is up, a chain of status requests polls the payment about every two
 * seconds in rounds of eleven, counted by vezes and tentativas, and tells the activity when the
 * status reads paid. The dialog's Cancelar button posts the same body to a cancellation endpoint.
 * Network calls run in AsyncTask background threads, and view updates from those threads go
 * through runOnUiThread; the dialog views, the QR bitmap and the current polling task are shared
 * fields that the tasks write in turn.
 */
package quameza.pdvs_.picpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import quameza.pdvs_.R;
import quameza.pdvs_.SelectPaymentActivity;

public class PicPay {

    /**
     * Sent as the x-picpay-token header on the payment, cancellation and status requests.
     */
    String x_picpay_token = "YOUR_PICPAY_TOKEN";
    String x_seller_token = "YOUR_SELLER_TOKEN";
    /**
     * Sent as both callbackUrl and returnUrl in the payment body.
     */
    String callBackUrl = "http://google.com";
    // PicPay's host; the system property picpay.host points a run at another one.
    String host = System.getProperty("picpay.host", "https://appws.picpay.com/");
    /**
     * Concatenated once at construction, so host must end with a slash and later changes to host
     * do not reach it; the cancel and status URLs are rebuilt from host on each call.
     */
    String base_url = host + "ecommerce/public/payments";
    Context ctx;
    JSONObject jsonObject;
    String referenceId;
    Double value;
    /**
     * One progress dialog is reused by the payment and cancel tasks, and each onPostExecute
     * dismisses it only if it is showing.
     */
    ProgressDialog pDialog;
    AlertDialog.Builder alert;
    /**
     * Set on the worker thread by the payment task and read in its onPostExecute; it stays null if
     * the request or the decoding fails.
     */
    Bitmap QR;
    /**
     * Created in showQR; the cancel and status tasks assume it has already run.
     */
    TextView info,tvTentativas;
    ProgressBar progressBar;
    /**
     * Holds the most recent status task, so that a poll which sees paid can cancel it and end the
     * chain.
     */
    AsyncTask recolher;
    /**
     * Polls left to schedule in the current round; 10 plus the first poll gives eleven requests
     * per round.
     */
    int vezes = 10;
    /**
     * Round number shown as "n de 3"; at 3 or more, the end-of-round snackbar times out instead of
     * waiting.
     */
    int tentativas = 1;

    /**
     * Must be called on the UI thread, because it starts an AsyncTask. ctx must be an Activity,
     * and a SelectPaymentActivity for the paid callback, since later code casts it to both.
     */
    public PicPay(Context ctx, String referenceId, Double value) {
    this.ctx = ctx;
    this.referenceId = referenceId;
    this.value = value;
    jsonObject = new JSONObject();
        // Created before gerarJson, because the payment task's onPreExecute shows it.
        pDialog = new ProgressDialog(ctx, R.style.AlertStyle);
        gerarJson();

    }

    /**
     * Builds the request body with fixed buyer data and then starts the payment task. If a put
     * throws, the stack trace is printed and the request is still sent with the fields added so
     * far.
     */
    void gerarJson(){
        try {

            jsonObject.put("referenceId",referenceId);
            jsonObject.put("callbackUrl",callBackUrl);
            jsonObject.put("value",value);
            jsonObject.put("returnUrl",callBackUrl);

            JSONObject jsonBuyer = new JSONObject();
            jsonBuyer.put("firstName","TESTE");
            jsonBuyer.put("lastName","teste");
            jsonBuyer.put("email","comprador@example.com");
            jsonBuyer.put("document","000.000.000-00");
            jsonBuyer.put("phone","+55 11 90000-0000");
            jsonObject.put("buyer", jsonBuyer);

        }catch (Exception e){
            e.printStackTrace();
        }
        // AsyncTask.execute must run on the UI thread, and it runs onPreExecute synchronously,
        // before the constructor returns.
        new enviarDados().execute();

    }

    /**
     * Posts the payment and decodes the returned QR code; onPostExecute opens the dialog whether
     * or not an image was decoded.
     */
    private class enviarDados extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setTitle("Processando");
            pDialog.setMessage("Aguarde...");
            pDialog.show();
            Log.e("json",jsonObject.toString());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                URL url = new URL(base_url);
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("POST");
                client.setRequestProperty("Content-Type","application/json");
                client.setRequestProperty ("x-picpay-token", x_picpay_token);
                client.setDoOutput(true);
                client.setDoInput(true);

                // writeBytes keeps only the low eight bits of each char, so the body goes out as
                // one byte per character.
                DataOutputStream data = new DataOutputStream(client.getOutputStream());
                data.writeBytes(jsonObject.toString());
                data.flush();
                data.close();
                Log.e("STATUS - enviar dados",client.getResponseCode()+"");
                Log.e("MSG", client.getResponseMessage());

                // Any other status leaves QR null; the connection caches the response code, so the
                // repeated calls do not resend the request.
                if(client.getResponseCode() == 200){
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // Reads the whole body line by line; the added newlines are only whitespace to
                    // the JSON parser.
                    do {
                        line = bufferedReader.readLine();
                        if(line!=null){
                            stringBuilder.append((line
                                    + "\n"));
                        }else {
                            break;
                        }
                    } while (true);
                    JSONObject resultado  = new JSONObject(stringBuilder.toString());
                    Log.e("base64",resultado.getJSONObject("qrcode").getString("base64"));
                    try {
                        // The inner catch keeps a bad image from aborting the rest. A missing
                        // qrcode object already throws at the log line above, and the outer catch
                        // handles it.
                        QR = base64ToBitmap(resultado.getJSONObject("qrcode").getString("base64"));
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("erro BMP", e.getMessage() );
                    }
                    bufferedReader.close();
                    Log.e("url",resultado.getJSONObject("qrcode").getString("content"));
                }
                client.disconnect();

            }catch (Exception e){
                e.printStackTrace();
                Log.e("exception",e.getMessage() );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Builds the dialog and the info, progressBar and tvTentativas views that the cancel and
            // polling tasks write to.
            showQR(QR);
        }
    }

    /**
     * Started only from the dialog's Cancelar button, so the views it touches exist by then.
     */
    private class cancelar extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The snackbar timeout at the end of a round hides the bar, so a cancel made after
            // that shows it again.
            if(progressBar.getVisibility() == View.INVISIBLE)
                progressBar.setVisibility(View.VISIBLE);

            pDialog.setTitle("CANCELANDO");
            pDialog.setMessage("Aguarde...");
            pDialog.show();
            info.setText("Cancelando...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Posts the same payment body to the cancellation path for this referenceId.
                URL url = new URL(host + "ecommerce/public/"+referenceId+"/cancellations");
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("POST");
                client.setRequestProperty("Content-Type","application/json");
                client.setRequestProperty ("x-picpay-token", x_picpay_token);
                client.setDoOutput(true);
                client.setDoInput(true);

                DataOutputStream data = new DataOutputStream(client.getOutputStream());
                data.writeBytes(jsonObject.toString());
                data.flush();
                data.close();
                Log.e("STATUS - cancelar venda",client.getResponseCode()+"");
                Log.e("MSG", client.getResponseMessage());

                // Only a 200 marks the dialog as cancelled in red; other replies leave the text at
                // Cancelando... and are only logged.
                if(client.getResponseCode() == 200){
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    info.setText("CANCELADO");
                    info.setTextColor(Color.RED);
                    info.setTextSize(25);
                        }
                    });



                }
                client.disconnect();

            }catch (Exception e){
                e.printStackTrace();
                Log.e("exception",e.getMessage() );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Sends one status request; its onPostExecute schedules the next, so polling is a chain of
     * separate tasks rather than a loop.
     */
    private class recolherDados extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            info.setText("Requisitando dados...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                URL url = new URL(host + "ecommerce/public/payments/"+referenceId+"/status");
                Log.e("URL",url.toString());
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("GET");
                client.setRequestProperty ("User-Agent", "Mozilla/5.0");
                client.setRequestProperty("Content-Type","application/json");
                client.setRequestProperty ("x-picpay-token", x_picpay_token);

                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        info.setText("Aguardando resposta...");
                    }
                });
                Log.e("STATUS - enviar dados",client.getResponseCode()+"");
                Log.e("MSG", client.getResponseMessage());

                if(client.getResponseCode() == 200){
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    do {
                        line = in .readLine();
                        if(line!=null){
                            stringBuilder.append((line
                                    + "\n"));
                        }else {
                            break;
                        }
                    } while (true);
                    JSONObject resultado  = new JSONObject(stringBuilder.toString());
                    in .close();
                    Log.e("url",resultado.toString());
                    // getString throws if status is missing; the exception lands in the catch
                    // below, and the poll still counts toward the round.
                    final String status = resultado.getString("status");
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            info.setText(status);
                        }
                    });
                    // Only the exact string paid ends polling; any other status is just displayed
                    // and the chain continues.
                    if(status.equals("paid")){
                        ((SelectPaymentActivity)ctx).showOk("PICPAY");
                        // recolher holds this task once execute has returned. Cancelling it from
                        // inside doInBackground makes AsyncTask call onCancelled instead of
                        // onPostExecute, so no next poll is scheduled.
                        recolher.cancel(true);
                    }
                }
                client.disconnect();

            }catch (Exception e){
                e.printStackTrace();
                Log.e("exception",e.getMessage() );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Shown only briefly; the next poll's onPreExecute replaces it about two seconds
            // later.
            info.setText("Finalizado");
            // polls the payment status again until the attempts run out
            if(vezes > 0) {
                // Example: the first poll ends with vezes at 10, so it drops to 9 and the label
                // reads "Tentativas...9 ... 1 de 3"; the eleventh poll sees 0 and falls through to
                // the snackbar branch.
                vezes--;
                tvTentativas.setText("Tentativas..." + vezes + " ... "+tentativas + " de 3");
                // onPostExecute runs on the UI thread, and the main-looper handler keeps the
                // delayed execute there too, as AsyncTask requires.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    recolher = new recolherDados().execute();
                    }
                }, 2000);
            }else{
                 // tentativas starts at 1, so two retries from the indefinite snackbar below bring
                 // it to 3 and reach this timed one.
                 if(tentativas >=3){
                    // The 3000 is a duration in milliseconds. Retrying resets tentativas to 0, so
                    // later rounds end with the indefinite snackbar until the count is back at 3.
                    Snackbar.make(progressBar,"Sem resposta, clique em \'tentar novamente\' ou aguarde e clique em cancelar ",3000)
                            .setAction("Tentar Novamente", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    vezes = 10;
                                    tentativas = 0;
                                    recolher = new recolherDados().execute();
                                }
                            }).addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Only a timeout gives up; tapping the action dismisses with a
                            // different event, so a retry never shows this message.
                            if(event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT){
                                info.setText("Clique em cancelar. Pagamento Não Efetuado");
                                progressBar.setVisibility(View.INVISIBLE);
                                tvTentativas.setText("...");
                            }
                        }
                    })
                            .show();
                }else {
                    // Stays until its action is tapped; each retry starts a fresh round of eleven
                    // polls and counts one more try.
                    Snackbar.make(progressBar, "Sem resposta", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Tentar Novamente", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    vezes = 10;
                                    tentativas++;
                                    recolher = new recolherDados().execute();

                                }
                            })
                            .show();
                }

            }
        }



    }


    /**
     * Builds the dialog body in the order image, spinner, status text, attempt counter; a null QR
     * leaves the image empty.
     */
    void showQR(Bitmap QR){
        alert = new AlertDialog.Builder(ctx);
        alert.setTitle("Pagamento PicPay");
        ImageView imageView = new ImageView(ctx);
        imageView.setImageBitmap(QR);
        progressBar = new ProgressBar(ctx);
        info = new TextView(ctx);
        info.setText("Aguardando...");
        info.setGravity(4);
        tvTentativas = new TextView(ctx);
        tvTentativas.setTextColor(Color.RED);
        tvTentativas.setTextSize(10);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(4);
        layout.setPadding(10,10,10,10);
        layout.addView(imageView);
        layout.addView(progressBar);
        layout.addView(info);
        layout.addView(tvTentativas);

        alert.setView(layout);
        alert.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new cancelar().execute();
                dialogInterface.dismiss();
            }
        });
        // Back presses and outside taps do not close the dialog, so Cancelar is its only way out.
        alert.setCancelable(false);
        alert.show();
        // Polling starts only after info, progressBar and tvTentativas are created, since every poll
        // writes to them.
        recolher = new recolherDados().execute();
    }

    /**
     * Decodes the text after the first comma, up to any second one, as in a data URI with a
     * prefix. With no comma the index throws, and the caller catches it; BitmapFactory returns
     * null for bytes it cannot decode.
     */
    Bitmap base64ToBitmap(String b64){
        byte[] decodedString = Base64.decode(b64.split(",")[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
