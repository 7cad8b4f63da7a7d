/*
 * Lists every locally stored sale operation and, when started with the "online" extra set to true,
 * checks each one against the server to mark whether it is synced. The carregarDados task does the
 * loading. It reads lista from OperationHelper and builds the adapter on a background thread, then
 * attaches the adapter and sets the print button's state in onPostExecute. Other controls restart
 * this screen with or without the server check, or export sales to a file on a worker thread. Four
 * taps on the header run the sales and operations sync updates, and four taps on the logo copy the
 * database file. The loader, the export and the backup all share one ProgressDialog, and each sets
 * its own message before showing it.
 */
package quameza.pdvs_;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.adapters.OperatiosConfigAdapter;
import quameza.pdvs_.util.HttpHandler;
import quameza.pdvs_.util.Util;

public class ListarVendasConfigActivity extends AppCompatActivity {

    ListView listaVendas;
    LinearLayout layout_topo;
    /**
     * Counts taps on the header. It is never reset within an instance, so the fourth tap and every
     * later tap open the confirmation dialog.
     */
    int clicks = 0;
    /**
     * Counts taps on the logo in the same way: the dialog opens from the fourth tap onward.
     */
    int clicksLogo = 0;
    /**
     * Static, so it points to the button of whichever instance ran init most recently.
     */
    public static Button btnImprimir;
    Button btnSincronizar,btnGerarJson;
    List<Operation> lista,novaLista;
    OperationHelper oh;
    ProgressDialog dialog;
    ImageView logo;
    TextView tvVersao;
    Util util;
    /**
     * Copied from the "online" extra. It decides whether the loader queries the server for each
     * row.
     */
    boolean online;

    /**
     * Set to true by the loader as soon as one sale or its operation is not found on the server.
     * Within one instance it only ever goes from false to true. While it is true, the print button
     * is disabled and its click does nothing.
     */
    public boolean existeVendaNaoSincroniza = false;   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        oh = new OperationHelper(this);
        setContentView(R.layout.activity_listar_vendas_config);
        util = new Util(this);
        // Defaults to false when the extra is absent, so a launch without it shows only local data
        // and skips all network calls.
        online = getIntent().getBooleanExtra("online",false);


        dialog = new ProgressDialog(this,R.style.AlertStyle);

        // init must run before bts, because bts attaches listeners to views that init looks up. In
        // the other order the buttons would still be null.
        init();
        bts();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void init() {
        tvVersao = findViewById(R.id.tvVersao);
        tvVersao.setText(util.version);
        logo = findViewById(R.id.imageView10);

        btnSincronizar = findViewById(R.id.btnSincronizar);
        btnGerarJson = findViewById(R.id.btnGerarJson);
        btnImprimir = findViewById(R.id.btnImprimir);
        layout_topo = findViewById(R.id.layout_topo);
        listaVendas = findViewById(R.id.listaVendas);
        // lista is set to an empty list before the loader starts. If listarVendasTodas throws, the
        // online loop then just iterates over nothing.
        lista = new ArrayList<>();
        new carregarDados().execute();
    }

    private void bts() {
        btnSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Restarts the screen with the server check on.
                reiniciar(true);
            }
        });

        btnGerarJson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The spinner is shown here on the UI thread. Each outcome of the worker below
                // dismisses it through runOnUiThread.
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("Gerando Arquivo...");
                dialog.setCancelable(false);
                dialog.show();

               Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Waits one second before generating. An interruption is only logged,
                            // and the export still goes on.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        try {
                            // A false return and a thrown exception both end in the same error
                            // toast.
                            if (util.gerarJsonVendas("",true)) {
                                // getExternalFilesDirs returns one entry per storage volume, and
                                // an entry can be null when its volume is unavailable, hence the
                                // null check.
                                File localsExternos[] = ContextCompat.getExternalFilesDirs(ListarVendasConfigActivity.this, null);
                                ArrayList<File> paths = new ArrayList<>();
                                for (File file : localsExternos) {
                                    if (file != null) {
                                        File fileArray = file.getParentFile().getParentFile().getParentFile().getParentFile();
                                        paths.add(fileArray);
                                    }
                                }

                                String path = "";

                                try{
                                    // Index 1 is the second storage volume. On a device with a
                                    // single volume this access throws, the catch sets path to "",
                                    // and the public Downloads directory is used instead.
                                    path =  localsExternos[1].getPath();
                                }catch (Exception e){
                                    path = "";
                                };

                                File pathh = null;
                                if(path.equals("")){
                                    pathh = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                }
                                Date date = new Date();
                                DateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss") ;
                                final String strDate = dateFormat.format(date);
                                // The reported location is the chosen directory plus a 12-digit
                                // name. The name is two digits each of day, month, year, hour,
                                // minute and second, followed by ".txt". It is used only in the
                                // toast text.
                                final String finalLocal = path.equals("") ? pathh + "/" + strDate + ".txt" : path + "/" + strDate + ".txt";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast appears only if the dialog is still showing
                                        // when this runnable runs.
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();

                                            Toast.makeText(getApplicationContext(), "Arquvo gerado em: " + finalLocal, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();

                                            Toast.makeText(getApplicationContext(), "Erro ao gerar o arquivo!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();

                                        Toast.makeText(getApplicationContext(), "Erro ao gerar o arquivo!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }

                    }
                });

                 thread.start();



            }
        });

        layout_topo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks++;
                if(clicks > 3){
                    new AlertDialog.Builder(ListarVendasConfigActivity.this,R.style.AlertStyle)

                            .setIcon(R.drawable.warning)
                            .setTitle("Update tabela sales e operations")
                            .setMessage("TEM CERTEZA QUE DESEJA \nREALIZAR ESTA OPERAÇÃO?")
                            .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both helper calls run on the UI thread, sales first and then
                                    // operations.
                                    new SalesHelper(ListarVendasConfigActivity.this).updateSalesSync();
                                    new OperationHelper(ListarVendasConfigActivity.this).updateOperationsSync();
                                    Toast.makeText(ListarVendasConfigActivity.this,"Vendas atualizadas realizada com sucesso!",Toast.LENGTH_LONG).show();
                                    // Restarts without the server check, so the list shows only
                                    // what is now stored locally.
                                    reiniciar(false);
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .create()
                            .show();
                }


            }
        });
        //gerar backup do banco

        logo.setOnClickListener(view -> {
            clicksLogo++;
            if(clicksLogo > 3){
                new AlertDialog.Builder(this,R.style.AlertStyle)

                        .setIcon(R.drawable.warning)
                        .setTitle("Deseja gerar um backup do banco de dados?")
                        .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The directories are read on the UI thread before the worker
                                // starts, and the worker lambda captures the array.
                                File localsExternos[] = ContextCompat.getExternalFilesDirs(ListarVendasConfigActivity.this, null);
                                ArrayList<File> paths= new ArrayList<>();
                                for(File file : localsExternos){
                                    if(file != null) {
                                        File f = file.getParentFile().getParentFile().getParentFile().getParentFile();
                                        paths.add(f);
                                    }
                                };


                                Thread thread = new Thread(() -> {

                                    // The worker cannot touch the dialog directly, so it shows the
                                    // dialog through runOnUiThread.
                                    runOnUiThread(() -> {
                                        dialog.setMessage("Fazendo Backup do Banco...");
                                        dialog.setCancelable(false);
                                        dialog.setProgress(0);
                                        dialog.show();
                                    });
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The source is a database file at a fixed path under the
                                        // device data directory.
                                        String path2 = Environment.getDataDirectory() + "/data/quameza.pdvs/databases/COMBR-PDVS_15.db";
                                        InputStream myInput = new FileInputStream(path2);
                                        String nomeArquivo = "banco_bkp.db";
                                        // The copy goes into the app directory on the second
                                        // storage volume. If there is no second volume, the index
                                        // access throws ArrayIndexOutOfBoundsException, which
                                        // reaches the last catch and its memory-card toast.
                                        String outFileName = localsExternos[1].getPath() + "/" + nomeArquivo;
                                        OutputStream myOutput = new FileOutputStream(outFileName);

                                        // Copies in 1024-byte chunks. read returns -1 at end of
                                        // stream, which ends the loop.
                                        byte[] buffer = new byte[1024];
                                        int length;
                                        while ((length = myInput.read(buffer)) > 0) {

                                            myOutput.write(buffer, 0, length);
                                        }

                                        myInput.close();
                                        myOutput.close();

                                    } catch (FileNotFoundException e) {
                                        // A missing source file or an I/O error is only logged. No
                                        // toast is shown, but the dialog is still dismissed below.
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }catch (Exception x){
                                        Log.e("Informação: ", "Provavelmente não há um cartão de memória instalado.");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ListarVendasConfigActivity.this,"Provavelmente não há um cartão de memória instalado",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }


                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }                                   

                                    // Runs after the second 500 ms pause whatever the outcome, so
                                    // the dialog never stays open.
                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                });
                                thread.start();



                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create()
                        .show();
            }





        });


        //btn imprimir
        btnImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the print screen only if the loader found no unsynced row. finish removes
                // this screen from the back stack.
                if(!existeVendaNaoSincroniza){
                    Intent intent = new Intent(ListarVendasConfigActivity.this,PrintActivityVendasNaoSincronizadas.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
    }

    /**
     * online becomes the "online" extra: true re-runs the server check, and false only reloads
     * local data.
     */
    private void reiniciar(boolean online){
        // Starts a fresh instance and finishes this one. Tap counters and existeVendaNaoSincroniza
        // therefore start over.
        Intent intent = new Intent(this, ListarVendasConfigActivity.class);
        intent.putExtra("online",online);
        startActivity(intent);
        finish();
    }

    /**
     * Back always leads to ConfigTecnicoActivity and closes this screen.
     */
    private void voltar() {
        Intent intent = new Intent(this, ConfigTecnicoActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        voltar();
    }

    /**
     * Sends a request for url_saleByUuid plus the uuid. Any exception while parsing the response
     * leaves jSonArray null, and an empty array also returns false. So a failed request counts the
     * sale as not being on the server.
     */
    private boolean existeVenda(String uuid){
        HttpHandler httpHandler = new HttpHandler();
        String url = util.url_saleByUuid+uuid;
        String jsonStr = httpHandler.makeServiceCall(url);
        JSONArray jSonArray = null;
        try {
            jSonArray = new JSONArray(jsonStr);
        }catch (Exception e){

        }
        if (jSonArray == null || jSonArray.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Same as existeVenda, but against url_operationByUuid.
     */
    private boolean existeOperacao(String uuid){

        HttpHandler httpHandler = new HttpHandler();
        String url = util.url_operationByUuid + uuid;
        String jsonStr = httpHandler.makeServiceCall(url);
        JSONArray jSonArray = null;
        try {
            jSonArray = new JSONArray(jsonStr);
        }catch (Exception e){

        }
        if (jSonArray == null || jSonArray.length() == 0) {
            return false;
        }
        return true;
    }

    //Classe para carregar as vendas e verificar se sincronizaram com o servidor.
    private class carregarDados extends AsyncTask<Void, Void, Void> {
        /**
         * Built in doInBackground and attached in onPostExecute, which runs on the UI thread.
         */
        OperatiosConfigAdapter operationAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the spinner is up while data loads.
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Carregando...");
            dialog.setCancelable(false);
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try{
                lista = oh.listarVendasTodas();
            }catch(Exception e){

            }



            if(online){
                // Each row is copied into a new Operation, so sync_server is set on the copies
                // while lista's objects stay as read.
                List<Operation> novaLista = new ArrayList<>();
                // Each row costs up to two sequential HTTP calls, because && skips the operation
                // check when the sale is missing. For example, 50 rows take at most 100 calls, all
                // on this background thread.
                for(Operation l : lista){
                    Operation operation = new Operation();
                    operation.uuid = l.uuid;
                    operation.status = l.status;
                    operation.event_id = l.event_id;
                    operation.tipo_caixa = l.tipo_caixa;
                    operation.id = l.id;
                    operation.cachless = l.cachless;
                    operation.canceled = l.canceled;
                    operation.caixa = l.caixa;
                    operation.operation_date = l.operation_date;
                    operation.voucher = l.voucher;
                    operation.credito = l.credito;
                    operation.debito = l.debito;
                    operation.dinheiro = l.dinheiro;
                    operation.latitude = l.latitude;
                    operation.longitude = l.longitude;
                    operation.user_id = l.user_id;

                    // A row is on the server only when both its sales and its operation are.
                    boolean existeOperacaoServidor = existeVenda(l.uuid) && existeOperacao(l.uuid);
                    
                    if(!existeOperacaoServidor && !existeVendaNaoSincroniza) {
                        existeVendaNaoSincroniza = true;
                    }

                    // Stores the server result per row for the adapter to display.
                    operation.sync_server = existeOperacaoServidor;
                    novaLista.add(operation);
                }

                operationAdapter = new OperatiosConfigAdapter(novaLista,ListarVendasConfigActivity.this,online);
            }else{
                // Offline, the adapter gets lista's rows with their stored fields unchanged.
                operationAdapter = new OperatiosConfigAdapter(lista,ListarVendasConfigActivity.this,online);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            listaVendas.setAdapter(operationAdapter);
            // Any unsynced row disables printing. When the screen is offline and nothing was
            // flagged, the button keeps whatever state the layout gave it.
            if(existeVendaNaoSincroniza){
                btnImprimir.setEnabled(false);
            }else{
                if(online)
                btnImprimir.setEnabled(true);
            }
            // Dismisses the spinner once the list and button state are set.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
