/*
 * Prints a cancellation receipt for the sale whose id arrives in the "sale" intent extra, then
 * sends the user back to the sales list. onCreate loads that sale's rows, prepares the built-in
 * printer through gertecPrinter, and starts a worker thread. The thread shows a looping animation
 * on the UI thread, opens a paired Bluetooth printer when U flags neither built-in variant, and
 * prints with printDataGertec when U.isGertec is set. Afterwards it opens ListarVendasActivity,
 * starts a sync, closes any Bluetooth link and finishes. printMsg and printDataGertec share one
 * mutable configPrint, so each print call inherits whatever style the previous call left. The
 * imprimir task repeats the same sequence as an AsyncTask.
 */
package quameza.pdvs_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Connection;
import quameza.pdvs_.util.SincronizarVendas;
import quameza.pdvs_.util.Util;

public class PrintActivityCancelamentoVenda extends AppCompatActivity{
    /**
     * Set by openBluetoothPrinter, polled by the listener thread from beginListenData, and closed
     * in disconnectBT.
     */
    InputStream inputStream;
    /**
     * True only when the current event's tipo_ticket equals 1.
     */
    boolean imprimirTicket;
    private imprimir im;
    OutputStream outputStream;
    SalesHelper sales;
    StoreHelper sh;
    ImageHelper ih;
    Operation dataModel;
    /**
     * Sale identifier from the launching intent. It selects the rows loaded into vendas and the
     * cancelled items printed by printDataGertec.
     */
    String sale;
    Session session;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;
    Context ctx;
    /**
     * Its isGetNet and isGertec flags choose between the built-in printer, the Bluetooth path, and
     * no printing at all.
     */
    Util U;
    /**
     * Static, so every instance shares it; openBluetoothPrinter sets it to 1 after a successful
     * connect.
     */
    public static  int CONNECTED;


    private IGEDI iGedi = null;
    private IPRNTR iPrint = null;

    //Variável log de vendas Gertec
    List<Sale> vendas = new ArrayList<>();


    /**
     * Written from other threads and read by the listener loop, so volatile makes a stop request
     * visible to that loop.
     */
    volatile boolean stopWorker;
    Thread thread;
    /**
     * Collects the bytes of one incoming line until a newline arrives; readBufferPosition is the
     * next free index.
     */
    byte[] readBuffer;
    int readBufferPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            setContentView(R.layout.activity_complete_sale);
            sale = getIntent().getStringExtra("sale");
            ctx = this;
            U = new Util(PrintActivityCancelamentoVenda.this);
            session = new Session(PrintActivityCancelamentoVenda.this);
            sh = new StoreHelper(PrintActivityCancelamentoVenda.this);
            ih = new ImageHelper(PrintActivityCancelamentoVenda.this);

            imprimirTicket = false;
            if(session.EVENTO().tipo_ticket == 1){
                imprimirTicket = true;
            }
            sales = new SalesHelper(ctx);
            // If this returns an empty list, vendas.get(0) in printDataGertec throws; its catch
            // logs the error and the finish sequence still runs.
            vendas = sales.salesByVendaComprovante(sale);
        gertecPrinter = new GertecPrinter(this,ctx);

        // Printer setup failures are only logged, and the activity continues to the print step.
        try {
            gertecPrinter.ImpressoraOutput();
            gertecPrinter.ImpressoraInit();

        } catch (GediException e) {
            e.printStackTrace();
            Log.e("erro","Iniciando printer"+e.getMessage());
        }
        // Bluetooth connect and printing block, so they run off the UI thread; view work is posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
                @Override
                public void run() {
                    PrintActivityCancelamentoVenda.this.runOnUiThread
                            (new Runnable() {
                                @Override
                                public void run() {
                                    ImageView imageView = findViewById(R.id.processando);
                                    // Glide must be driven from the main thread, hence the
                                    // runOnUiThread wrapper. The GIF loop count of 10 stops the
                                    // animation after ten repetitions instead of looping forever.
                                    Glide.with(PrintActivityCancelamentoVenda.this).load(R.drawable.processando).placeholder(R.drawable.processando).error(R.drawable.profile_pic).into(new DrawableImageViewTarget(imageView) {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            if (resource instanceof GifDrawable) {
                                                ((GifDrawable) resource).setLoopCount(10);
                                            }
                                            super.onResourceReady(resource, transition);

                                        }
                                    });
                                }
                            });
                    try {
                        // Bluetooth is used only when neither built-in flag is set. If no matching
                        // device was found, openBluetoothPrinter swallows its own error and
                        // bluetoothSocket stays null, so the next line throws; that exception is
                        // caught here so the flow still reaches the finish steps.
                        if(!U.isGetNet && !U.isGertec) {
                            FindBluetoothDevice();
                            openBluetoothPrinter();
                            outputStream = bluetoothSocket.getOutputStream();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When isGetNet is true nothing below runs, so the screen neither navigates
                    // nor finishes from this thread.
                    if(!U.isGetNet) {
                        try {

                            // Only the isGertec case prints. On the Bluetooth path the connection
                            // is opened here and later closed, with nothing sent to it.
                            if(U.isGertec) {
                                printDataGertec(vendas);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {

                            // This runs whether or not printing threw. The toast is posted to the
                            // UI thread because this code is on the worker thread.
                            Intent it = new Intent(ctx, ListarVendasActivity.class);
                            startActivity(it);
                            new SincronizarVendas(ctx, false);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(ctx, "Aguarde Sincronizando...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // outputStream is non-null only when the Bluetooth path connected, so
                            // the built-in path skips disconnectBT.
                            if (outputStream != null) {
                                try {
                                    disconnectBT();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                    gertecPrinter.ImpressoraOutput();
                            } catch (GediException e) {
                                e.printStackTrace();
                            }

                            // finish removes this screen from the back stack, so leaving the list
                            // does not return to the print screen.
                            if(!U.isGetNet)
                            finish();
                        }
                    }
                }
            }).start();



    }
    /**
     * Prints one block of text with the given size, alignment and bold flag, then feeds
     * pular_linha lines. It overwrites fields of the shared configPrint, so the next caller starts
     * from these settings. Errors are logged, and ImpressoraOutput is always called at the end.
     */
    private void printMsg(String texto, int tamanho,String alinhamento,boolean bold,int pular_linha) {

        configPrint.setItalico(false);
        configPrint.setNegrito(bold);
        configPrint.setTamanho(tamanho);
        configPrint.setFonte("MONOSPACE");

        gertecPrinter.setConfigImpressao(configPrint);

        try {
            configPrint.setNegrito(bold);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento(alinhamento);
            configPrint.setTamanho(tamanho);
            gertecPrinter.setConfigImpressao(configPrint);


            gertecPrinter.imprimeTexto(texto);

            gertecPrinter.avancaLinha(pular_linha);

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps the current thread for ms milliseconds. If interrupted it returns early and re-sets
     * the interrupt flag so callers can still detect it.
     */
    public static void wait(int ms){
        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex){
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds the receipt in order: title, timestamp, one line per cancelled product, the total,
     * then event, sector, operator and payment. Any exception, including one from an empty vendas,
     * is logged, and ImpressoraOutput still runs in finally.
     */
    void printDataGertec(List<Sale> vendas) throws IOException {
        try {
            String msg;
            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(18);
            configPrint.setAlinhamento("CENTER");
            gertecPrinter.setConfigImpressao(configPrint);

            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            // Short date plus the default time format, both in the device locale, so the printed
            // text varies with the system language.
            String mydate = dateFormat.format(new java.util.Date())+" "+DateFormat.getTimeInstance().format(new java.util.Date());

            gertecPrinter.getStatusImpressora();
            printMsg("COMPROVANTE DE CANCELAMENTO",30,"CENTER",true,0);
            printMsg(mydate+"\n--------------------------------\n",18,"CENTER",false,10);

            String lista_produtos ="";

            SalesHelper salesHelper = new SalesHelper(ctx);
            List<Sale> compra = new ArrayList<>();
            // Cancelled rows are looked up by the first row's store and sector, the session's cash
            // register (CAIXA) and this sale id.
            compra = salesHelper.salesCaixaCanceladosVenda(vendas.get(0).store,vendas.get(0).sector,session.CAIXA(),this.sale);

            double total = 0;
            for (Sale c : compra) {
                // Each product's amount comes from its cancelled quantity, not from the row
                // itself. For example, a price of 12.5 and 3 cancelled units print as x3 with 37.5
                // and add 37.5 to total.
                int quantidadeCancelada = salesHelper.AmountProductsCanceledVenda(c.store,c.sector,c.PRODUTO,session.CAIXA(),c.venda);
                // produto pads the title to 18 characters and quantidade pads the "xN" text to 6,
                // which lines the amounts up in a column when titles are short.
                lista_produtos += produto(Util.replaceString(c.product.title));
                lista_produtos += quantidade("x"+quantidadeCancelada) + " " + Util.converterDoubleString(c.price * quantidadeCancelada) + "\n";
                total += c.price * quantidadeCancelada;
            }

            printMsg(lista_produtos,18,"LEFT",false,10);
            // printMsg left the style at size 18, left-aligned and not bold, so it is set again
            // here to print the total at size 20.
            configPrint.setNegrito(false);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento("LEFT");
            configPrint.setTamanho(20);
            gertecPrinter.setConfigImpressao(configPrint);
            msg = "TOTAL VENDA: R$"+Util.converterDoubleString(total)+"\n";
            gertecPrinter.imprimeTexto(msg);

            // Switches back to centered size 18 for the separator and footer block.
            configPrint.setNegrito(false);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento("CENTER");
            configPrint.setTamanho(18);
            gertecPrinter.setConfigImpressao(configPrint);


            msg = "--------------------------------\n";
            gertecPrinter.imprimeTexto(msg);
            msg = ""+Util.replaceString(session.EVENTO().title) +" \n";
            msg += "Setor: "+Util.replaceString(session.SECTOR().title) + "\n";

            msg += "Operador: "+session.OPERADOR().name + "\n";

            msg += "Forma de Pagamento: " + "\n";
            // Only the first row's payment is printed, so the receipt shows a single payment
            // method for the whole sale.
            msg += vendas.get(0).payment + "\n";
            // The trailing newlines plus avancaLinha(10) and avancaLinha(1) feed the paper past
            // the last printed line.
            msg += "--------------------------------\n\n\n\n\n\n";
            gertecPrinter.setConfigImpressao(configPrint);
            gertecPrinter.imprimeTexto(msg);
            gertecPrinter.avancaLinha(10);
            gertecPrinter.avancaLinha(1);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Right-pads with spaces to 18 characters, for example "Coca" (4 characters) gets 14 spaces.
     * Titles of 18 or more characters make the count zero or negative, so they are returned
     * unchanged and are not truncated.
     */
    private String produto(String p){

        int t = p.length();
        int qnt   = Math.round(18-t);
        String chars = "";
        for(int i=0;i<qnt;i++){
            chars+=" ";
        }

        return p+chars;
    }
    /**
     * Same padding with a width of 6, so "x3" gets 4 spaces. Longer text comes back unchanged.
     */
    private String quantidade(String p){

        int t = p.length();
        int qnt   = Math.round(6-t);
        String chars = "";
        for(int i=0;i<qnt;i++){
            chars+=" ";
        }

        return p+chars;
    }

    /**
     * With this empty, the screen closes only through the finish() calls after printing.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
    /**
     * Sets stopWorker first so the listener loop exits, then closes the output stream, input
     * stream and socket in that order. Exceptions are caught inside, so the first close that
     * throws skips the ones after it and nothing propagates to callers.
     */
    void disconnectBT() throws IOException {
        try {
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If the adapter is off it launches the system enable request but does not wait for the
     * answer, so the bonded-device scan runs immediately. It keeps the first bonded device, in set
     * iteration order, whose name equals one of six fixed printer names. A missing adapter or a
     * null device name throws inside the try and leaves bluetoothDevice unset.
     */
    void FindBluetoothDevice(){
        try{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableAdapter,0);
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if(pairedDevices.size()>0){
                for(BluetoothDevice pairedDev:pairedDevices){
                    if(pairedDev.getName().equals("GL-28")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }
                    if(pairedDev.getName().equals("MPT-II")){
                        bluetoothDevice=pairedDev;
                        break;
                    }
                    if(pairedDev.getName().equals("BT58")){
                        bluetoothDevice=pairedDev;
                        break;
                    }
                    if(pairedDev.getName().equals("InnerPrinter"))
                    {
                        bluetoothDevice=pairedDev;
                        break;
                    }
                    if(pairedDev.getName().equals("IposPrinter"))
                    {
                        bluetoothDevice=pairedDev;
                        break;
                    }
                    if(pairedDev.getName().equals("POS_Printer"))
                    {
                        bluetoothDevice=pairedDev;
                        break;
                    }
                }
            }


        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            final String HM10_ADDRESS = "00:11:22:33:44:55";
            for (BluetoothDevice bt : adapter.getBondedDevices()) {
                if(bt.getAddress().equals(HM10_ADDRESS)) {
                }

            }
        }catch (Exception x){
            x.printStackTrace();
        }
    }
    /**
     * Opens an RFCOMM socket to the chosen device's service record for the fixed UUID; connect()
     * blocks until it succeeds or fails. On success it stores both streams, starts the listener
     * and sets CONNECTED to 1. Any failure, including a null bluetoothDevice, is swallowed and
     * CONNECTED keeps its previous value.
     */
    void openBluetoothPrinter() throws IOException{
        try{

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();



            beginListenData();
            CONNECTED = 1;
        }catch(Exception e){


        }

    }
    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none; the
     * catch below then leaves the listener unstarted.
     */
    void beginListenData(){
        try {
            final Handler handler = new Handler();
            // Byte 10 is the ASCII newline, which marks the end of each incoming line.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            thread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() in a tight loop rather than blocking on read, and stops
                    // once stopWorker is set or the thread is interrupted.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = inputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // A newline turns the bytes gathered so far into an ASCII
                                    // string and resets the position, so the next line starts at
                                    // index 0.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Holds at most 1024 bytes per line, the size allocated
                                        // above.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any read error ends the loop, which also happens after disconnectBT
                            // closes the stream.
                            stopWorker = true;
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One instance shared by printMsg and printDataGertec. It is created at field initialization,
     * so it exists before onCreate runs.
     */
    private ConfigPrint configPrint = new ConfigPrint();

    /**
     * Assigned in onCreate; the print methods and the cleanup code depend on that assignment.
     */
    private GertecPrinter gertecPrinter;

    private GEDI_PRNTR_e_Status status;

    /**
     * Runs the same print sequence as the thread in onCreate. The animation starts in
     * onPreExecute, the connect and print steps run in doInBackground, and navigation and cleanup
     * run in onPostExecute on the UI thread.
     */
    private class imprimir extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView imageView = findViewById(R.id.processando);
            Glide.with(PrintActivityCancelamentoVenda.this).load(R.drawable.processando).placeholder(R.drawable.processando).error(R.drawable.profile_pic).into(new DrawableImageViewTarget(imageView) {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    if (resource instanceof GifDrawable) {
                        ((GifDrawable) resource).setLoopCount(10);
                    }
                    super.onResourceReady(resource, transition);

                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(!U.isGetNet && !U.isGertec) {
                    FindBluetoothDevice();
                    openBluetoothPrinter();
                    outputStream = bluetoothSocket.getOutputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!U.isGetNet) {
                try {

                    if(U.isGertec) {
                        printDataGertec(vendas);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Intent it = new Intent(ctx, ListarVendasActivity.class);
            startActivity(it);
            // Unlike the thread in onCreate, this path starts a sync only when Connection.Check
            // reports connectivity, and otherwise shows a no-internet toast.
            if (Connection.Check(ctx)) {
                new SincronizarVendas(ctx, false);
                Toast.makeText(ctx, "Aguarde Sincronizando...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, "Sem conexão com a Internet...", Toast.LENGTH_SHORT).show();
            }
            if (outputStream != null) {
                try {
                    disconnectBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {

                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }

            if (!U.isGetNet)
                finish();

        }
    }

}
