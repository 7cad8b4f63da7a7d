/*
 * Lists sale operations on a settings screen, each row showing the local id, the date as
 * day/month/year hour:minute, the sum of four payment fields, and a sync icon that is meaningful
 * only when the adapter was built with online true. Tapping the date of a row pending sync asks
 * for confirmation. enviar then, on a new thread, posts each of the operation's sales one per
 * request, marks each accepted sale locally, posts the operation itself, and finally restarts
 * ListarVendasConfigActivity through reiniciar. The file button asks Util.gerarJsonVendas to write
 * the operation's JSON and reports a path in a toast. mContext must be an Activity, since every UI
 * callback casts it to one.
 */
package quameza.pdvs_.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.ListarVendasConfigActivity;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.R;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class OperatiosConfigAdapter extends ArrayAdapter<Operation> implements View.OnClickListener {
    /**
     * Read once from BaseUrl at construction; endpoint paths such as app/v0/operations are
     * appended to it with no separator added.
     */
    String BASE_URL;
    Context mContext;
    Activity activity;
    private List<Operation> dataSet;
    /**
     * Fixed for the adapter's lifetime. When false, no bind ever sets pendingSync, so it stays at
     * its initial 0 and tapping a date never offers a sync.
     */
    boolean online = false;
    /**
     * Holds whichever progress dialog was shown last by either the file action or the sync action;
     * the background code reads this field, not a local copy, when it checks and dismisses the
     * dialog.
     */
    ProgressDialog dialog;
    OperationHelper OH;
    Util util;

    /**
     * The given list becomes the adapter's backing list. The base URL is resolved here, so a later
     * change to it needs a new adapter.
     */
    public OperatiosConfigAdapter(List<Operation> data, Context context, boolean online) {
        super(context, R.layout.adapter_operations_config, data);
        this.dataSet = data;
        this.mContext = context;
        this.OH = new OperationHelper(mContext);
        this.util = new Util(mContext);
        BaseUrl baseUrl = new BaseUrl(mContext);
        this.BASE_URL = baseUrl.URL;
        this.online = online;
    }

    private int lastPosition = -1;

    /**
     * Cached in each row view's tag. pendingSync is 1 when the bound operation is not yet on the
     * server and 0 when it is, so the date listener can read it at click time.
     */
    static class ViewHolder {
        TextView uuid_operation;
        TextView data_operation;
        TextView valor_operation;
        ImageView imgSincronizada;
        int pendingSync;
        ImageView btJsonVenda;

        private ViewHolder() {}
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reuses the holder from a recycled row, or inflates one and stores it. Both listeners are
     * attached again on every call, so they capture this call's dataModel. The date text, total
     * and icon are then rebound.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Operation dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_operations_config, parent, false);
            viewHolder.uuid_operation = convertView.findViewById(R.id.uuid_operation);
            viewHolder.data_operation = convertView.findViewById(R.id.data_operation);
            viewHolder.valor_operation = convertView.findViewById(R.id.valor_operation);
            viewHolder.imgSincronizada = convertView.findViewById(R.id.imgSincronizada);
            viewHolder.btJsonVenda = convertView.findViewById(R.id.btJsonVenda);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // pendingSync is read when the click happens, not when the listener is attached, so it
        // reflects the latest binding of this holder.
        viewHolder.data_operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(viewHolder.pendingSync == 1) {

                    new AlertDialog.Builder(mContext, R.style.AlertStyle)
                            .setIcon(R.drawable.warning)
                            .setMessage("Deseja sincronizar esta venda?")
                            .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface familyDialog, int which) {

                                    // enviar returns at once; the work runs on its own thread and
                                    // ends by restarting the list activity, which redraws the
                                    // icons from the database.
                                    enviar(dataModel.uuid, viewHolder);


                                }
                            })
                            .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .create().show();
                }


            }

        });

        viewHolder.btJsonVenda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The dialog is non-cancelable, so it stays up until one of the three outcomes
                // below dismisses it.
                dialog = new ProgressDialog(mContext, R.style.AlertStyle);
                dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("Gerando Arquivo...");
                dialog.setCancelable(false);
                dialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Generation waits one second after the spinner appears; an interrupt
                            // is only logged and generation still goes ahead.
                            Thread.sleep(1000);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {

                            // A false return and a thrown exception both end in the same error
                            // toast; only true leads to the path message.
                            if (util.gerarJsonVendas(dataModel.uuid, false)) {

                                File externalPaths[] = ContextCompat.getExternalFilesDirs(mContext, null);
                                ArrayList<File> externals = new ArrayList<>();
                                for (File f : externalPaths) {
                                    if (f != null) {
                                        externals.add(f.getParentFile().getParentFile().getParentFile().getParentFile());
                                    }
                                }

                                String local = "";

                                try {

                                    // The second entry of getExternalFilesDirs is a secondary
                                    // storage volume. With a single volume the index throws, and
                                    // with a null entry getPath throws; both are swallowed and
                                    // local stays empty.
                                    local = externalPaths[1].getPath();

                                } catch (Exception ex) {

                                }

                                File android_local = null;

                                // With no secondary volume, the reported path falls back to the
                                // public Downloads directory.
                                if (local.equals("")) {

                                    android_local = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                                }

                                // This code writes nothing to finalLocal, which only feeds the
                                // toast. For uuid abc with no secondary volume, it is the
                                // Downloads path followed by /abc.txt.
                                final String finalLocal = local.equals("") ? android_local + "/" + dataModel.uuid + ".txt" : local + "/" + dataModel.uuid + ".txt";

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the dialog is already gone, neither the dismissal nor
                                        // the toast happens.
                                        if (dialog.isShowing()) {

                                            dialog.dismiss();

                                            Toast.makeText(mContext, "Arquvo gerado em: " + finalLocal, Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });


                            } else {

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {

                                            dialog.dismiss();

                                            Toast.makeText(mContext, "Erro ao gerar o arquivo!", Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });

                            }


                        } catch (Exception e) {

                            // Covers failures in gerarJsonVendas and in the path lookup, including
                            // a null from getParentFile in the loop above.
                            e.printStackTrace();

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {

                                        dialog.dismiss();

                                        Toast.makeText(mContext, "Erro ao gerar o arquivo!", Toast.LENGTH_LONG).show();

                                    }
                                }
                            });

                        }

                    }
                }).start();

            }
        });


        // The total covers cash, credit, debit and voucher only; cachless is left out. For
        // example, 10.0 + 5.5 + 0 + 2.0 gives 17.5, which is then shown after R$.
        Double total = dataModel.dinheiro + dataModel.credito + dataModel.debito + dataModel.voucher;
        // operation_date is expected as yyyy-MM-dd HH:mm...; characters 0 to 9 give the date and
        // 11 to 15 give hour and minutes. A shorter string throws StringIndexOutOfBoundsException.
        String DataHora = dataModel.operation_date.substring(0, 10);
        String Hora = dataModel.operation_date.substring(11, 16);
        // Turning dashes into slashes lets a single split on / handle dates written either way.
        DataHora = DataHora.replaceAll("-", "/");
        String[] DataHoraSplit = DataHora.split("/");

        // Reverses year/month/day into day/month/year, so a value shaped yyyy-MM-dd HH:mm:ss
        // becomes dd/MM/yyyy HH:mm.
        DataHora = DataHoraSplit[2] + "/" + DataHoraSplit[1] + "/" + DataHoraSplit[0] + " " + Hora;

        viewHolder.data_operation.setText(DataHora);

        // Offline rows get the question-mark icon and leave pendingSync as the holder last had it.
        if (online) {
            if (dataModel.sync_server) {
                viewHolder.imgSincronizada.setImageResource(R.drawable.ok);
                viewHolder.pendingSync = 0;
            } else {
                viewHolder.imgSincronizada.setImageResource(R.drawable.notok);
                viewHolder.pendingSync = 1;
            }
        } else {
            viewHolder.imgSincronizada.setImageResource(R.drawable.interrogacao);
        }

        Log.e("data", dataModel.operation_date);
        // The uuid_operation view shows the numeric local id; the uuid is used only for syncing
        // and for the file name.
        viewHolder.uuid_operation.setText(String.valueOf(dataModel.id));
        viewHolder.valor_operation.setText("R$ " + Util.converterDoubleString(total));
        return convertView;
    }

    /**
     * Runs on a new thread: one POST per sale of the operation, then one POST for the operation.
     * Any per-request failure shows a toast and the next step still runs. The finally block
     * dismisses the spinner and restarts the list on every outcome.
     */
    private void enviar(final String uuid, ViewHolder viewHolder){


        // Holds only this operation's object and is sent under the operations key.
        JSONArray jsonArrayOperationsNotSync = new JSONArray();

        dialog = new ProgressDialog(mContext, R.style.AlertStyle);
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Sincronizando...");
        dialog.setCancelable(false);
        dialog.show();

        new Thread(new Runnable() {
            String url = "";
            @Override
            public void run() {

                try {
                    try {

                        // salesByVenda loads the sales stored under this operation's uuid; each
                        // becomes its own request.
                        SalesHelper saleHelper = new SalesHelper(mContext);
                        List<Sale> salesByVenda = saleHelper.salesByVenda(uuid);
                        for (Sale sale : salesByVenda) {

                            // A failure on one sale is logged here, and the loop moves on to the
                            // next sale and then to the operation post.
                            try {

                                // dados is made anew for each sale, so each POST carries
                                // only that sale.
                                JSONArray dados = new JSONArray();
                                JSONObject JO = new JSONObject();
                                JO.put("operator_id", sale.operator_id);
                                JO.put("product_id", sale.PRODUTO);
                                JO.put("price", sale.price);
                                JO.put("event_id", sale.event_id);
                                JO.put("tempo", sale.datetime);
                                JO.put("uuid", sale.uuid);
                                JO.put("sector_id", sale.sector);
                                JO.put("store_id", sale.store);
                                JO.put("caixa_uuid", sale.caixa_uuid);
                                JO.put("status", sale.status);
                                JO.put("venda", sale.venda);
                                dados.put(JO);


                                // The body is {"data":[one sale object]}; a new connection is
                                // opened for each sale.
                                URL object = new URL(BASE_URL+"app/v0/savesalenow");
                                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                                con.setRequestMethod("POST");
                                // Connecting and reading are each limited to 15 seconds; a timeout
                                // throws into the per-sale catch.
                                con.setConnectTimeout(15000);
                                con.setReadTimeout(15000);
                                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                                con.setRequestProperty( "Accept", "application/json");
                                con.setDoOutput(true);
                                con.setDoInput(true);

                                JSONObject jsonParam = new JSONObject();
                                jsonParam.put("data", dados);

                                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                                os.writeBytes(jsonParam.toString());

                                os.flush();
                                os.close();

                                Log.e("STATUS - Enviando Venda", String.valueOf(con.getResponseCode()));
                                Log.e("MSG", con.getResponseMessage());

                                // Success needs both status 200 and the reason phrase exactly OK.
                                // A 200 with any other phrase counts as failure, and the sale is
                                // not marked as sent.
                                if (con.getResponseCode() == HttpURLConnection.HTTP_OK && con.getResponseMessage().equals("OK")) {
                                    SalesHelper salesHelper = new SalesHelper(mContext);
                                    salesHelper.updateSale(sale);
                                    Log.e("Atualizando: ", sale.uuid);
                                } else {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, "Erro ao sincronizar venda!", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // Each sale's connection is closed before the next sale is
                                // processed.
                                con.disconnect();

                            } catch (Exception e) {
                                Log.e("erro", e.toString());
                            }

                        }

                        // FINALIZA VENDA
                        OperationHelper oh = new OperationHelper(mContext);
                        // The operation is reloaded from the database, so the request carries the
                        // stored totals, not the row's dataModel.
                        Operation operation = oh.getOperationByUUID(uuid);

                        try {

                            JSONObject JO = new JSONObject();
                            JO.put("uuid", operation.uuid);
                            JO.put("dinheiro", operation.dinheiro);
                            JO.put("credito", operation.credito);
                            JO.put("debito", operation.debito);
                            JO.put("voucher", operation.voucher);
                            JO.put("cashless", operation.cachless);
                            JO.put("event_id", operation.event_id);
                            JO.put("latitude", operation.latitude);
                            JO.put("longitude", operation.longitude);
                            // JSONObject.put with a null value removes the key, so a null
                            // tipo_caixa is sent as an empty string to keep the key present.
                            if(operation.tipo_caixa == null){
                                JO.put("tipo_caixa","");
                            }else{
                               JO.put("tipo_caixa", operation.tipo_caixa);
                            }
                            JO.put("user_id", operation.user_id);

                            jsonArrayOperationsNotSync.put(JO);

                            URL operationObject = new URL(BASE_URL+"app/v0/operations");
                            HttpURLConnection operationCon = (HttpURLConnection) operationObject.openConnection();
                            operationCon.setRequestMethod("POST");
                            operationCon.setConnectTimeout(15000);
                            operationCon.setReadTimeout(15000);
                            operationCon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                            operationCon.setRequestProperty( "Accept", "application/json");
                            operationCon.setDoOutput(true);
                            operationCon.setDoInput(true);


                            // The body is {"operations":[this operation]}, the same array shape
                            // the endpoint accepts for several operations.
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("operations", jsonArrayOperationsNotSync);

                            DataOutputStream os = new DataOutputStream(operationCon.getOutputStream());
                            os.writeBytes(jsonParam.toString());

                            os.flush();
                            os.close();

                            Log.e("STATUS - Env. Operação", String.valueOf(operationCon.getResponseCode()));
                            Log.e("MSG", operationCon.getResponseMessage());

                            // Uses the same 200-and-OK rule as the sales; only then does
                            // updateOperation record the sync locally.
                            if (operationCon.getResponseCode() == HttpURLConnection.HTTP_OK && operationCon.getResponseMessage().equals("OK")) {
                                Log.e("Atualizando OPERATION: ", operation.uuid);
                                oh.updateOperation(operation);
                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, "Erro ao sincronizar operação da venda!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            operationCon.disconnect();

                        } catch (Exception e) {
                            Log.e("erro", e.toString());
                        }

                    } catch (Exception e) {
                        // Reached only by errors outside the two inner try blocks, such as
                        // building a helper, salesByVenda or getOperationByUUID.
                        e.printStackTrace();


                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {

                                    dialog.dismiss();

                                    Toast.makeText(mContext, "Erro ao enviar a venda para o servidor", Toast.LENGTH_LONG).show();

                                }
                            }
                        });

                    }
                } finally {
                    // Runs after every path on the background thread; the restart passes online
                    // true and shows no loading dialog.
                    if (dialog.isShowing()) {

                        dialog.dismiss();

                    }
                    reiniciar(true, false);
                }

            }

        }).start();


    }

    /**
     * Asks for a status number and writes it to both the sales and the operation with this uuid.
     * Any digits up to four are accepted, so a value other than 1 or 0 is stored as typed. After
     * saving, the list restarts with a loading dialog.
     */
    private void ShowDialogSync(final String uuid){

        final EditText taskEditText = new EditText(mContext);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setGravity(Gravity.CENTER);
        // Numeric input of at most four digits keeps parseInt within int range; the largest value
        // is 9999.
        taskEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});

        new AlertDialog.Builder(mContext,R.style.AlertStyle)
                .setTitle("Digite o status que deseja definir")
                .setMessage("1 = Sincronizada\n0 = Não sincronizada")
                .setIcon(R.drawable.icon_p)
                .setView(taskEditText)
                .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String syncValue = String.valueOf(taskEditText.getText());
                        // Empty input closes the dialog and changes nothing.
                        if (!syncValue.equals("")){

                            OperationHelper oh = new OperationHelper(mContext);
                            SalesHelper sh = new SalesHelper(mContext);
                            sh.updateSaleSync(uuid,Integer.parseInt(syncValue));
                            oh.updateOperationSync(uuid,Integer.parseInt(syncValue));
                            Toast.makeText(mContext,"Venda atualizada com sucesso!", Toast.LENGTH_LONG).show();
                            reiniciar(true,true);


                        }



                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Replaces the current screen with a fresh ListarVendasConfigActivity that carries the online
     * extra, then finishes this one. showdialog first shows Util's loading dialog.
     */
    private void reiniciar(boolean online, boolean showdialog){
        if (showdialog) {
            Util.showDialog("Carregando...", mContext);
        }
        Intent i = new Intent(mContext, ListarVendasConfigActivity.class);
        i.putExtra("online",online);
        mContext.startActivity(i);
        ((Activity) mContext).finish();
    }

    /**
     * Looks up an operation on the server by uuid[0]. It returns false only when the response is
     * exactly [] followed by a newline; any other text, including an error body, gives true.
     */
    private class existeOperacao extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... uuid) {
            HttpHandler sh = new HttpHandler();
            // The lookup URL is Util's url_operationByUuid with the uuid appended directly.
            String url_operation = util.url_operationByUuid+uuid[0];
            String res = sh.makeServiceCall(url_operation);
            if(res.equals("[]\n")){
                return false;
            }else{
                return true;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }

    }

    /**
     * Looks up a sale on the server by uuid[0], with the same rule: only an exact [] plus newline
     * response counts as not found.
     */
    private class existeVenda extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... uuid) {
            HttpHandler sh = new HttpHandler();
            // The lookup URL is Util's url_saleByUuid with the uuid appended directly.
            String url_sale = util.url_saleByUuid+uuid[0];
            String res = sh.makeServiceCall(url_sale);
            if(res.equals("[]\n")){
                return false;
            }else{
                return true;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }

    }


}
