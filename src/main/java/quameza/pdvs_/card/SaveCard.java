/*
 * Sends one card to the server's savecard endpoint and reports whether the server created it.
 * save() wraps the card in a one-element JSON operations array, runs the save task and blocks on
 * get() until the POST finishes, then returns the task's Boolean. The task posts
 * {"operations":[...]} as JSON and counts success only when the first object of the reply has
 * "new" set to true. Every other outcome sets msg, which onPostExecute shows as a Toast.
 */
package quameza.pdvs_.card;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.Listener;
import quameza.pdvs_.Models.Card;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.Util;

public class SaveCard {
    Context ctx;
    Card card;
    Util util;
    String BASE_URL;
    BaseUrl baseUrl;
    JSONArray jsonArray;
    private Listener mListener;

    public SaveCard(Context ctx, Card card){
        this.ctx=ctx;
        this.card=card;

    }

    /**
     * Returns false when building the JSON fails, when the wait is interrupted, when the task
     * throws, or when the task reports failure. It blocks the calling thread until the network
     * call has ended.
     */
    public boolean  save(){
        Boolean saved=false;

        try {
            initClasses();
            // initClasses must run first, because the task reads BASE_URL and jsonArray, which
            // initClasses sets.
            saved= new save().execute().get();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return saved;
    }



    /**
     * Sets BASE_URL from BaseUrl and puts the card's uuid, cpf, event_id and credito into a single
     * object inside an array. These are the same keys that GetCard reads back.
     */
    private void initClasses() throws JSONException {
        util= new Util(ctx);
        baseUrl=new BaseUrl(ctx);
        BASE_URL=baseUrl.URL;
        jsonArray=new JSONArray();
        JSONObject json= new JSONObject();
        json.put("uuid",card.uuid);
        json.put("cpf",card.cpf);
        json.put("event_id",card.event);
        json.put("credito",card.credito);
        jsonArray.put(json);

    }

    private class save extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only on the failure paths and read by onPostExecute.
         */
        String msg="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute, before the request starts.
            Toast.makeText(ctx,"Salvando, aguarde...",Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            /*
            Make a request to url and get response
             */
            Boolean saved=false;
            HttpURLConnection conn = null;

            try {

                URL url = new URL(BASE_URL+"app/v0/savecard");
                conn = (HttpURLConnection) url.openConnection();
                // Set HTTP method to POST
                conn.setRequestMethod("POST") ;
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput (true);

                JSONObject jsonObject= new JSONObject();
                // The body has the form
                // {"operations":[{"uuid":…,"cpf":…,"event_id":…,"credito":…}]}.
                jsonObject.put("operations", jsonArray);


                //POST data
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();



                Log.e("STATUS",String.valueOf(conn.getResponseCode())) ;
                Log.e("MSG" , conn.getResponseMessage());



                // HttpURLConnection keeps the status after the first getResponseCode call, so
                // reading it again does not send a new request.
                if(conn.getResponseCode() ==200){

                    // Let's read the response
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                        sb.append(line);


                    in.close();

                    // The reply must be a JSON array whose first object holds a boolean "new".
                    // True means the card was created, and false means it already existed.
                    JSONArray jar = new JSONArray(sb.toString());
                    JSONObject answer=jar.getJSONObject(0);

                    if(answer.getBoolean("new")){
                        saved=true;
                    }else {
                        msg="Cartão já cadastrado!";
                    }


                }else{

                    // A status other than 200 becomes the message, for example "404: Not Found".
                    msg=String.valueOf(conn.getResponseCode())+": "+conn.getResponseMessage();
                }

                conn.disconnect();

            } catch(Exception e) {
                e.printStackTrace();
                msg="Algo deu errado";

            }

            return saved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                Toast.makeText(ctx,
                        "Cartão Adicionado!", Toast.LENGTH_LONG)
                        .show();
            }else {
                Toast.makeText(ctx,
                        msg, Toast.LENGTH_LONG)
                        .show();
            }




        }

    }



}
