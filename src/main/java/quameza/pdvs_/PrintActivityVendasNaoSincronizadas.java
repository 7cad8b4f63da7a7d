/*
 * Prints a summary slip stating that no transactions are pending, then returns to the technician
 * configuration screen. onCreate initialises the GertecPrinter and starts the imprimir task. The
 * task shows a looping progress GIF and picks a path from the Util flags. With neither isGetNet
 * nor isGertec set, it connects to a paired Bluetooth printer. With only isGertec set, it prints
 * the slip through GertecPrinter. onPostExecute closes any Bluetooth connection, flushes the
 * Gertec buffer, and leaves the screen unless isGetNet is set. The Bluetooth streams, socket and
 * the single mutable configPrint are shared fields, so settings made by one print step carry into
 * the next.
 */
package quameza.pdvs_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.gertec.gedi.exceptions.GediException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Formatter;
import quameza.pdvs_.util.Util;

public class PrintActivityVendasNaoSincronizadas extends AppCompatActivity{

    /**
     * Bluetooth state filled in by FindBluetoothDevice and openBluetoothPrinter and released by
     * disconnectBT; outputStream stays null unless a connection supplied it, which onPostExecute
     * relies on.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice bluetoothDevice;
    BluetoothSocket bluetoothSocket;
    InputStream inputStream;
    OutputStream outputStream;
    Thread thread;
    /**
     * Accumulates bytes from the printer until a newline; readBufferPosition is the next free
     * index and is reset to 0 after each complete line.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because the reader thread polls it while disconnectBT sets it from another thread.
     */
    volatile boolean stopWorker;
    /**
     * Static, so the value is shared by every instance of this activity; it becomes 1 only after a
     * full successful connect and is never reset here.
     */
    public static int CONNECTED = 0;
    Util util;
    SalesHelper salesHelper;
    Session session;
    Formatter formatter;
    String forma;
    StoreHelper storeHelper;
    ImageHelper imageHelper;
    private GertecPrinter gertecPrinter;
    /**
     * One ConfigPrint object is mutated and re-applied before each text block; properties not set
     * again, such as alignment, keep their last value.
     */
    private ConfigPrint configPrint = new ConfigPrint();
    ArrayList<Sale> salesList;
    int NUMERODETICKETSIMPRESSOS=0,NUMERODETICKETS=0;


    /**
     * Runs the printing work off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread, where the views and activity navigation are touched.
     */
    private class imprimir extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            ImageView myImage = findViewById(R.id.processando);

            // Loads the processing animation into the ImageView and falls back to the profile
            // image if loading fails.
            Glide
                    .with(PrintActivityVendasNaoSincronizadas.this)
                    .load(R.drawable.processando)
                    .placeholder(R.drawable.processando)
                    .error(R.drawable.profile_pic)
                    .into(new DrawableImageViewTarget(myImage) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Glide hands back a GifDrawable for animated resources; forcing
                            // LOOP_FOREVER keeps the animation running for the whole print rather
                            // than stopping after the file's own loop count.
                            if (resource instanceof GifDrawable) {
                                ((GifDrawable)resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                            }
                            super.onResourceReady(resource, transition);
                        }
                    });
        }
        @Override
        protected Void doInBackground(Void... voids){
            // Bluetooth path, taken only when neither flag is set; any failure here is caught so
            // the task still reaches onPostExecute.
            try{
                if(!util.isGetNet && !util.isGertec){
                    FindBluetoothDevice();
                    openBluetoothPrinter();
                    outputStream = bluetoothSocket.getOutputStream();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Gertec path, taken only when isGertec is set and isGetNet is not; with isGetNet set,
            // nothing is printed by this task.
            if(!util.isGetNet && util.isGertec){
                try {
                    printData();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A non-null outputStream means a Bluetooth connection got as far as opening its
            // stream, so only then is it torn down.
            if(outputStream != null){

                try {
                    disconnectBT();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            try {
                // Flushes the Gertec buffer on every completion, including the Bluetooth path and
                // the case where printData already flushed.
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();

            }
            // With isGetNet set the activity stays open; otherwise control returns to the
            // configuration screen.
            if(!util.isGetNet){

                voltar();
            }
        }
    }

    /**
     * Right-pads a product name with spaces to an 18-character column: "Agua" (4 chars) gets 14
     * spaces. A name of 18 or more characters gives a max of zero or less, so it is returned
     * unchanged.
     */
    private String produto(String produto) {
        int max = Math.round(18 - produto.length());
        for (int i = 0; i < max; i++) {
            produto += " ";
        }
        return produto;
    }

    /**
     * Same padding for a quantity column 6 characters wide: "12" gets 4 spaces to become "12    ".
     */
    private String quantidade(String qtd) {
        int max = Math.round(6 - qtd.length());
        for (int i = 0; i < max; i++) {
            qtd += " ";
        }
        return qtd;
    }

    /**
     * Encodes Value as a 240x240 QR code and copies each matrix cell into an RGB_565 bitmap as a
     * black or white pixel. If encoding fails, the exception is logged and null is returned.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            int WIDTH=240,HEIGHT=240;
            BitMatrix bitMatrix = writer.encode(Value, BarcodeFormat.QR_CODE,WIDTH,HEIGHT);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x=0; x<width; x++) {
                for (int y=0; y<height; y++)
                {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK: Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();

        }
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this pair stays ahead of the
        // layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_sale);

        session = new Session(this);
        util = new Util(this);
        storeHelper = new StoreHelper(this);
        formatter = new Formatter();
        gertecPrinter = new GertecPrinter(this,this);


        // Printer start-up errors are only logged, and the print task is launched regardless, so
        // later Gertec calls may fail in turn and be caught there.
        try {
            gertecPrinter.ImpressoraOutput();
            gertecPrinter.ImpressoraInit();
        } catch (GediException e) {
            e.printStackTrace();

            Log.e("erro","Iniciando printer"+e.getMessage());
        }

        // Printing starts as soon as the screen is created; there is no user action between
        // opening this activity and the slip being printed.
        new PrintActivityVendasNaoSincronizadas.imprimir().execute();


    }


    void FindBluetoothDevice(){

        try{
            // If Bluetooth is off, the system enable dialog is started, but this method does not
            // wait for the result; it continues immediately with whatever bonded devices the
            // adapter reports.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(!bluetoothAdapter.isEnabled()){
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth,0);

            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0){
                // Takes the first bonded device whose name matches one of the six accepted printer
                // names. When several match, the set's iteration order decides. When none match,
                // bluetoothDevice keeps its previous value.
                for(BluetoothDevice pairedDeviceBT : pairedDevices){

                    if(pairedDeviceBT.getName().equals("GL-28"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                    if(pairedDeviceBT.getName().equals("MPT-II"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                    if(pairedDeviceBT.getName().equals("BT58"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                    if(pairedDeviceBT.getName().equals("InnerPrinter"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                    if(pairedDeviceBT.getName().equals("IposPrinter"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                    if(pairedDeviceBT.getName().equals("POS_Printer"))
                    {
                        bluetoothDevice = pairedDeviceBT;
                        break;

                    }
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            for(BluetoothDevice bt : BluetoothAdapter.getDefaultAdapter().getBondedDevices()){
                if(bt.getAddress().equals("00:11:22:33:44:55"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an RFCOMM socket to the chosen device using a fixed service UUID. It then connects,
     * which blocks, takes both streams and starts the reader thread. Any failure, including a null
     * device, is silently ignored, so callers cannot tell success from failure except through
     * CONNECTED and the stream fields.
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
        }catch(Exception ignored){

        }
    }

    /**
     * Starts a background thread that reads newline-terminated lines from the printer's input
     * stream until stopWorker is set or the thread is interrupted.
     */
    void beginListenData(){
        try{

            final Handler handler = new Handler();

            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            thread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Polls available() in a tight loop rather than blocking in read, so the
                    // stopWorker flag is checked on every pass.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker)
                    {
                        try
                        {
                            int bytesAvailable = inputStream.available();
                            if(bytesAvailable > 0)
                            {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for(int i=0;i<bytesAvailable;i++)
                                {
                                    byte b = packetBytes[i];
                                    // Byte 10 ends a line: the bytes gathered so far are copied
                                    // out and decoded as US-ASCII, and the buffer restarts at 0.
                                    if(b == delimiter)
                                    {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);



                                        String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;



                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {

                                            }
                                        });

                                    }
                                    else
                                    {
                                        // A line longer than the 1024-byte buffer throws inside
                                        // this loop; the catch below then stops the worker.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any read error, including a stream closed by disconnectBT, ends the
                            // reader loop.
                            stopWorker = true;
                        }
                    }
                }
            });
            thread.start();
        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Writes the alignment bytes, then the format bytes, then the payload, so both commands
     * precede the text on the stream. Returns false, after logging, if any write throws.
     */
    public boolean writeWithFormat(byte[] buffer, final byte[] pFormat, final byte[] pAlignment) {

        try {
            outputStream.write(pAlignment);
            outputStream.write(pFormat);
            outputStream.write(buffer, 0, buffer.length);

        } catch (IOException e) {
            Log.e("ERRO",
                    "Exception during write", e);
            return false;
        }
        return true;
    }

    //Print data
    void printData() throws IOException {

        try {
            new Formatter().bold();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Each text block follows the same pattern: set the fields on configPrint, push them
            // with setConfigImpressao, then print; changing configPrint alone does not affect
            // output.
            gertecPrinter.getStatusImpressora();

            configPrint.setItalico(false);
            configPrint.setNegrito(false);
            configPrint.setTamanho(25);
            gertecPrinter.setConfigImpressao(configPrint);
            // Falls back to a fixed message when the session has no event, so the header line is
            // never empty.
            String evento ="NÃO HÁ EVENTO DEFINIDO";
            if(session.EVENTO() != null){
                evento = session.EVENTO().title;

            }

            gertecPrinter.imprimeTexto(evento);
            gertecPrinter.imprimeTexto("\n");

            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(34);
            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto("NAO HA TRANSACOES PENDENTES\n");


            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(18);
            gertecPrinter.setConfigImpressao(configPrint);
            // Header with the current date as dd/MM/yyyy, then a separator and blank lines to feed
            // the paper past the tear bar.
            String msgheader = "\n"+ new SimpleDateFormat("dd/MM/yyyy").format(new Date())+"\n";
            msgheader += "\n";
            msgheader += "\n";
            msgheader += "--------------------------------\n\n\n\n";
            gertecPrinter.imprimeTexto(msgheader);


            // Within this task printData runs only when isGetNet is false, so this flush always
            // happens here; onPostExecute flushes again afterwards.
            if(!util.isGetNet){
                gertecPrinter.ImpressoraOutput();
            }



        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets stopWorker before closing the streams so the reader thread exits its loop. Closes in
     * order output, input, socket; if one close throws, the later ones are skipped and the error
     * is logged.
     */
    void disconnectBT() throws IOException
    {
        try {
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();

        }catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Sends raw bytes to the Bluetooth printer; a write failure is logged and otherwise ignored.
     */
    private void printText(byte[] msg) {
        try{

            outputStream.write(msg);

        }catch(IOException e){
            e.printStackTrace();

        }
    }

    /**
     * Finishing after starting the configuration screen removes this activity from the back stack,
     * so the user cannot return to a completed print.
     */
    public void voltar(){
        startActivity(new Intent(PrintActivityVendasNaoSincronizadas.this,ConfigTecnicoActivity.class));
        finish();
    }


    /**
     * Prints a centered footer of two text lines at sizes 19 and 17, followed by a dotted rule and
     * five line feeds. It leaves configPrint centered and at size 17 for whatever prints next.
     */
    void gertecImprimirLogo() throws Exception {

        configPrint.setTamanho(19);
        gertecPrinter.setConfigImpressao(configPrint);

        gertecPrinter.getStatusImpressora();
        configPrint.setAlinhamento("CENTER");
        gertecPrinter.setConfigImpressao(configPrint);
        gertecPrinter.imprimeTexto("Acme Ticket Systems");

        configPrint.setTamanho(17);
        configPrint.setAlinhamento("CENTER");
        gertecPrinter.setConfigImpressao(configPrint);
        gertecPrinter.imprimeTexto("acme-ticket.example");

        gertecPrinter.imprimeTexto("...............................\n\n\n\n\n");
    }



    /**
     * Left empty so the back button cannot interrupt printing; the screen is left only through
     * voltar.
     */
    @Override
    public void onBackPressed(){

    }

    /**
     * Prints one ticket for a sale. The date-time line is built first and sent later with the
     * detail block. The body runs inside its own try so the buffer is flushed even if a step
     * fails. The footer is printed afterwards, with a final flush in the outer finally.
     */
    void printDataGertec(Product product,Sale sale,String tipo) throws IOException {

        try {
            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(18);
            gertecPrinter.setConfigImpressao(configPrint);

           // Date in the device's short locale format and time in its default format, taken from
           // two separate Date objects.
           String  msg = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())
                    + " "
                    + DateFormat.getTimeInstance().format(new Date())
                    + "\n";

            // Ticket body; the printer buffer is flushed whether or not it succeeds
            try {
                gertecPrinter.getStatusImpressora();
               if(sale.product.id != 9999 && sale.product.id != 0 && sale.product.id != -1 && sale.product.id != -2) {
                   String storeimg = storeHelper.storeById(product.store_id).image;
                   Bitmap logoLoja = imageHelper.loadImageBitmap(PrintActivityVendasNaoSincronizadas.this, storeimg);

                   Bitmap bwBitmap = Bitmap.createBitmap(logoLoja.getWidth(), logoLoja.getHeight(), Bitmap.Config.RGB_565);
                   Canvas canvas = new Canvas(bwBitmap);
                   ColorMatrix colorMatrix = new ColorMatrix();
                   colorMatrix.setSaturation(0);
                   Paint paint = new Paint();
                   paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                   canvas.drawBitmap(logoLoja, 0, 0, paint);

                   // Sales with status 2 get a boxed reprint banner above the separator.
                   if (sale.status == 2) {
                       String msgreimpressao = "****************\n" +
                               " * REIMPRESSAO * \n" +
                               "****************\n";
                       msgreimpressao += "\n";
                       msgreimpressao += "\n";

                       gertecPrinter.imprimeTexto(msgreimpressao);


                   }
                   configPrint.setAlinhamento("CENTER");
                   configPrint.setNegrito(false);
                   gertecPrinter.setConfigImpressao(configPrint);
                   gertecPrinter.imprimeTexto("--------------------------------");

                   configPrint.setAlinhamento("CENTER");
                   gertecPrinter.setConfigImpressao(configPrint);
                   gertecPrinter.imprimeImagemBMP(logoLoja);

                   gertecPrinter.avancaLinha(20);
               }



                gertecPrinter.setConfigImpressao(configPrint);
                // The QR code carries the sale uuid at 250x250 and uses whatever alignment
                // configPrint last held.
                gertecPrinter.imprimeBarCode(sale.uuid, 250, 250, "QR_CODE");


                configPrint.setAlinhamento("CENTER");
                configPrint.setNegrito(true);
                configPrint.setTamanho(30);
                gertecPrinter.setConfigImpressao(configPrint);

                String msg2 = "";

                String replacetitle = Util.replaceString(product.title);
                String moeda = "R$ ";
                // The price is prefixed with "R$ " and printed under the title in bold at size 30.
                String preco = Util.converterDoubleString(product.price);

                msg2 = replacetitle + "\n";
                msg2 += moeda + preco;

                gertecPrinter.imprimeTexto(msg2);

                configPrint.setNegrito(false);
                configPrint.setItalico(false);
                configPrint.setSublinhado(false);
                configPrint.setAlinhamento("CENTER");
                configPrint.setTamanho(18);
                gertecPrinter.setConfigImpressao(configPrint);

                msg = msg + "\n";
                msg = msg + Util.replaceString(session.EVENTO().title) + " \n";
                // The sector, operator, payment and uuid block is printed for every product id
                // except 0 and 9999. It tests product.id, while the logo and signature checks test
                // sale.product.id.
                if(product.id != 0 && product.id != 9999){
                    msg += "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                    msg += "Operador: " + session.OPERADOR().name + "\n";
                    msg += "Forma de Pagamento: \n";
                    msg += forma+"\n";
                    msg += tipo+"\n";
                    msg += "-------------------------------- \n";
                    msg += sale.uuid + "\n";
                    msg += "--------------------------------";

                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto(msg);
                    gertecPrinter.avancaLinha(10);
                }

                String msgass = "";
                // For ids 9999 and 0, two signature lines are added, one for the operator and one
                // for the boss. For other ids msgass stays empty and printing it adds nothing.
                if(sale.product.id == 9999 || sale.product.id == 0){
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "___________________________\n";
                    msgass += "Ass: " + session.OPERADOR().name;
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "___________________________\n";
                    msgass += "Ass: "+session.BOSS().name;
                    msgass += "\n";
                    msgass += "\n";
                    msgass += "\n";
                }

                gertecPrinter.imprimeTexto(msgass);
                gertecPrinter.avancaLinha(1);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Flushes whatever was buffered even when the body threw part way through, so
                    // a partial ticket still comes out.
                    gertecPrinter.ImpressoraOutput();
                } catch (GediException e) {
                    e.printStackTrace();
                }
            }
            salesHelper.updateSalePrint(sale);
            gertecImprimirLogo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();

            }
        }
    }

}
