/*
 * Prints a cash-register closing report, either through the device's built-in printer API when
 * U.isGertec is set, or as raw bytes over a Bluetooth serial socket. The report lists sales
 * grouped by sector, then store, then product, followed by payment-method totals, cancellations,
 * withdrawals ("sangria"), change ("troco") and signature lines. A worker thread calls
 * FindBluetoothDevice, then openBluetoothPrinter, then one of the print methods, which writes
 * through the shared socket and stream fields. It then closes the Bluetooth connection, calls
 * gertecPrinter.ImpressoraOutput and runs voltar, which ends the session and returns to
 * SplashActivity. The vezes counter makes each print method run a second time, so two copies come
 * out.
 */
package quameza.pdvs_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.PrinterCommands;
import quameza.pdvs_.util.SincronizarVendas;
import quameza.pdvs_.util.Util;

public class PrintFechamentoActivityNonCielo extends AppCompatActivity {


    /**
     * Its isGertec and isGetNet flags decide which print path runs and whether anything is written
     * to the Bluetooth stream.
     */
    Util U;

    private GEDI_PRNTR_e_Status status;

    /**
     * Set by FindBluetoothDevice and openBluetoothPrinter, then read by printData, printText and
     * disconnectBT. They stay null when no listed device is paired or the connection fails.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice bluetoothDevice;
    BluetoothSocket bluetoothSocket;

    /**
     * Null until openBluetoothPrinter connects. On the non-GetNet path, printData writes alignment
     * commands and text straight to outputStream.
     */
    OutputStream outputStream;
    InputStream inputStream;
    /**
     * The reader thread started by beginListenData; it polls inputStream until stopWorker is set.
     */
    Thread thread;

    /**
     * Holds the bytes of the line being received. readBufferPosition is the next free index and
     * goes back to 0 at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;

    /**
     * Volatile because disconnectBT sets it on the printing thread while the reader thread polls
     * it in its loop condition.
     */
    volatile boolean stopWorker;
    ArrayList<Product> list;
    ArrayList<Sale> salesList;

    StoreHelper sh;
    Session session;
    ImageHelper ih;

    /**
     * Read once from the Session in onCreate. The report header, every sales query (through CAIXA)
     * and the signature lines come from these.
     */
    Caixa CAIXA;
    Operador OPERADOR;
    Evento EVENTO;

    /**
     * Copies still to print after the current one. Starting at 1, each print method runs, drops
     * this to 0 and calls itself once more, so the report prints twice.
     */
    int vezes = 1;//para imprimir outra

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_sale);
        sh = new StoreHelper(this);
        ih = new ImageHelper(this);
        session = new Session(this);
        CAIXA = session.CAIXA();
        OPERADOR = session.OPERADOR();
        EVENTO = session.EVENTO();
        U = new Util(this);

        // Created on every device, not only Gertec ones, because the cleanup in finally always
        // calls ImpressoraOutput on it.
        gertecPrinter = new GertecPrinter(PrintFechamentoActivityNonCielo.this, PrintFechamentoActivityNonCielo.this);


        // All connecting and printing runs on this background thread, since connecting and writing
        // block. Only the animation setup is posted back to the UI thread.
        new Thread(new Runnable() {
                                    public void run() {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Shows the looping "processando" animation while
                                                // the report prints. The activity is left by voltar
                                                // once printing ends.
                                                ImageView decorImageView = findViewById(R.id.processando);
                                                Glide.with(PrintFechamentoActivityNonCielo.this).
                                                        load(R.drawable.processando)
                                                        .placeholder(R.drawable.processando)
                                                        .error(R.drawable.profile_pic)
                                                        .into(new DrawableImageViewTarget(decorImageView) {
                                                            @Override
                                                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                                                // A GIF otherwise plays its own loop count. Forcing
                                                                // LOOP_FOREVER keeps it moving however long printing
                                                                // takes.
                                                                if (resource instanceof GifDrawable) {
                                                                    ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                                                                }
                                                                super.onResourceReady(resource, transition);
                                                            }
                                                        });
                                            }
                                        });
                                        // The printer connect blocks, so it runs here and not on
                                        // the UI thread.
                                        try {
                                            // Runs on the Gertec path too. openBluetoothPrinter
                                            // catches every exception itself, so a failed connect
                                            // does not stop execution. It only leaves
                                            // bluetoothSocket, or the streams, null.
                                            FindBluetoothDevice();
                                            openBluetoothPrinter();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        try {

                                            // The Gertec path gets a 500 ms pause before printing,
                                            // which the imprimir task does not. On GetNet devices
                                            // printData builds the text but writes nothing.
                                            if(U.isGertec) {
                                                Thread.sleep(500);
                                                printDataGertec();
                                            }else{
                                                if(!U.isGetNet){
                                                    // Needs a non-null bluetoothSocket. If it is null,
                                                    // the exception lands in the catch below, and
                                                    // finally still runs cleanup and voltar.
                                                    outputStream = bluetoothSocket.getOutputStream();
                                                }

                                                printData();
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally{

                                            try {
                                                // Closes only when openBluetoothPrinter got as far
                                                // as opening both streams. A partly opened
                                                // connection is left as is.
                                                if(bluetoothSocket!=null && bluetoothSocket!=null && outputStream!=null && inputStream!=null) {
                                                    disconnectBT();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }

                                            try {
                                                // Called on every path, whichever printer was used.
                                                gertecPrinter.ImpressoraOutput();
                                            } catch (GediException e) {
                                                e.printStackTrace();
                                            }

                                      // Inside finally, so the activity always leaves, whether
                                      // printing succeeded or threw.
                                      voltar();
                                        }
                                    }
                                }
        ).start();

    }




    /**
     * Right-aligns by padding the left with spaces up to 32 columns, or 8 when the optional first
     * argument is positive. Example: a 14-character string at width 32 gets 18 spaces in front. A
     * string as long as the width or longer gets no padding and comes back unchanged.
     */
    private String right(String string,Integer... tam ){

        int width = 32;

        if(tam.length>0){
            if(tam[0]>0){
                width = 8;
            }
        }

        // The difference is an int, so the rounding changes nothing. A negative value just means
        // the loop below never runs.
        double espacos = Math.round(width-string.length());

        String content = "";

        for(int i = 0; i<espacos; i++){
            content+=" ";
        }

        content+= string;

        return content;

    }

    /**
     * Pads a product title on the right to 18 columns, so the quantity column starts at the same
     * place on each line. Example: "Agua" (4 chars) gets 14 trailing spaces. A title of 18 or more
     * characters is returned unchanged and pushes the rest of its line to the right.
     */
    private String produto(String string){

        double espacos = Math.round(18-string.length());

        for(int i = 0; i<espacos; i++){
            string+=" ";
        }

        return string;



    }

    /**
     * Pads the quantity field on the right to 6 columns. Example: "x3" gets 4 spaces and "x120"
     * gets 2, so the price that follows lines up.
     */
    private String quantidade(String string){

        double espacos = Math.round(6-string.length());

        for(int i = 0; i<espacos; i++){
            string+=" ";
        }

        return string;



    }


    /**
     * Encodes Value as a 200x200 QR code matrix and paints each module with one of the two QR
     * colour resources. Returns null when ZXing rejects the input with IllegalArgumentException. A
     * WriterException is passed to the caller.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    200, 200, null
            );

        } catch (IllegalArgumentException Illegalargumentexception) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Module set in the matrix means the black colour resource; unset means the white
                // one. pixels is laid out row by row, at y * width + x.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.QRCodeBlackColor) : getResources().getColor(R.color.QRCodeWhiteColor);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // The stride of 200 is the width requested from encode, which is the row length this call
        // assumes for the pixels array.
        bitmap.setPixels(pixels, 0, 200, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }



    /**
     * Scans the paired devices and keeps the first whose name equals one of the listed printer or
     * phone names. With no match, bluetoothDevice keeps its old value, which is null on the first
     * run. Any exception, such as a null adapter on hardware without Bluetooth, is logged, and the
     * method returns normally.
     */
    void FindBluetoothDevice() {

        try {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(!bluetoothAdapter.isEnabled()) {
                // Only asks the user to turn Bluetooth on; it does not wait for an answer.
                // getBondedDevices runs right after, while the adapter may still be off.
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, 0);
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0) {
                for(BluetoothDevice pairedDev : pairedDevices) {

                    if (pairedDev.getName().equals("MPT-II")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("GL-28")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("Redmi Note 9")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("Galaxy J7 (2016)")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("BT58")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("InnerPrinter")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }else if (pairedDev.getName().equals("IposPrinter")) {
                        bluetoothDevice = pairedDev;
                        break;
                    }

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Opens an RFCOMM socket to the chosen device and blocks in connect() until it succeeds or
     * fails. Every exception, including a null bluetoothDevice, is swallowed here. Callers can
     * only tell a failure by finding the socket or streams null.
     */
    void openBluetoothPrinter() throws IOException {
        try {


            // The standard Bluetooth Serial Port Profile UUID, which serial receipt printers
            // advertise.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();

            // Started only after both streams are set, because the reader loop calls
            // inputStream.available() at once.
            beginListenData();

        } catch (Exception e) {

        }
    }

    /**
     * Starts a thread that polls the printer's input stream and splits what it receives into
     * newline-terminated ASCII lines. It runs until stopWorker is set, the thread is interrupted,
     * or a read throws.
     */
    void beginListenData() {
        try {
            // Bound to the main Looper, so posted work runs on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());


            // Byte 10 is '\n', the line terminator.
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            thread = new Thread(new Runnable() {
                public void run() {

                    // Busy-polls available() with no sleep between empty checks; the loop ends
                    // only through stopWorker or an interrupt.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {
                            int byteAvailable = inputStream.available();

                            if(byteAvailable > 0) {
                                byte[] readBytes = new byte[byteAvailable];

                                inputStream.read(readBytes);

                                for(int i=0;i<byteAvailable;i++) {

                                    byte tempByte = readBytes[i];
                                    if(tempByte == delimiter) {

                                        // The bytes collected before the newline are copied out
                                        // and decoded as US-ASCII. The position is reset so the
                                        // next line starts at index 0. The newline itself is never
                                        // stored.
                                        byte[] encodedBytes = new byte[readBufferPosition];

                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);

                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {

                                            }
                                        });

                                    }else{
                                        // Incoming bytes pile up here until a newline arrives.
                                        // More than 1024 bytes without a newline throws
                                        // ArrayIndexOutOfBoundsException, which the catch below
                                        // turns into stopWorker = true.
                                        readBuffer[readBufferPosition++] = tempByte;
                                    }
                                }
                            }

                        }catch (Exception e) {
                            // Any read failure, for example after disconnectBT closes the stream,
                            // ends the reader loop.
                            stopWorker = true;
                        }

                    }
                }
            });

            thread.start();

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    private IGEDI iGedi = null;
    private IPRNTR iPrint = null;
    private GertecPrinter gertecPrinter;

    /**
     * One shared config that is changed between report sections. A change takes effect only once
     * it is passed to setConfigImpressao.
     */
    private ConfigPrint configPrint = new ConfigPrint();

    /**
     * Prints the report in three formats: a bold rule at size 20, the title at size 32, then a
     * centred header and a left-aligned body at sizes 20 and 18. Every database query runs again
     * on the second copy, because the method calls itself.
     */
    private void printDataGertec(){

        configPrint.setItalico(false);
        configPrint.setNegrito(true);
        configPrint.setTamanho(20);
        configPrint.setFonte("MONOSPACE");

        gertecPrinter.setConfigImpressao(configPrint);


        try {

            gertecPrinter.getStatusImpressora();

            SectorHelper sectorHelper = new SectorHelper(this);
            // The company's sectors and stores are loaded before sectorById and storeById are used
            // in the loops below.
            sectorHelper.sectorsCompany(EVENTO.company_id);

            StoreHelper sh = new StoreHelper(this);
            sh.storesCompany(EVENTO.company_id);

            SalesHelper salesHelper = new SalesHelper(this);
            // One Sale per sector with sales in this register. Only its sector field is used, to
            // drive the nested store and product queries.
            List<Sale> sales = salesHelper.salesCaixaGroupSector(CAIXA);

            ProductHelper P = new ProductHelper(this);
            new Util(this);

            double totalCancelamentos=0;



            gertecPrinter.imprimeTexto("__________________________\n\n");



            configPrint.setTamanho(32);

            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto(" FECHAMENTO DE CAIXA \n");

            Date date= new Date();


            // 24-hour clock, for example "14:05". The date part below uses the device locale's
            // short format.
            String hora = new SimpleDateFormat("HH:mm").format(date);



            String dateStr = DateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date()) + " "+hora;

            String content ="";
            content += EVENTO.title+"\n";
            content += dateStr+"\n";
            content += OPERADOR.name +"\nCPF: "+OPERADOR.cpf+"\n";
            content += "__________________________\n\n";


            configPrint.setAlinhamento("CENTER");
            configPrint.setTamanho(20);
            gertecPrinter.setConfigImpressao(configPrint);
            gertecPrinter.imprimeTexto(content);

            // the header is already printed; the body starts empty
            content = "";

            for(Sale s : sales){

                // Walks sector, then store, then product. Each product line shows the padded
                // title, "x" plus the quantity sold, and price times quantity. Example: price 5.0
                // with AmountProducts 3 prints "x3" and the value of 15.0.
                String setor =  sectorHelper.sectorById(s.sector).title;
                content+="Setor: "+setor+"\n";

                List<Sale> dist_stores = salesHelper.salesCaixaGroupStore(s.sector,CAIXA);

                for(Sale st:dist_stores){

                    content+= " "+sh.storeById(st.store).title+"\n";

                    List<Sale> allsales = salesHelper.salesCaixaGroupProduct(st.store,s.sector,CAIXA);

                    Double subtotalLoja = 0.0;

                    for(Sale s_2 : allsales){


                        int quantidade = salesHelper.AmountProducts(st.store,s.sector,s_2.PRODUTO,CAIXA);


                        content+=produto(Util.replaceString(s_2.product.title))+quantidade(
                                "x"+quantidade)+" "+
                                Util.converterDoubleString(s_2.price*quantidade)+"\n";

                        // Store subtotal of the line values above. Example: lines of 15.0 and 8.0
                        // give 23.0, right-aligned to 32 columns on the next line.
                        subtotalLoja+=s_2.price*quantidade;

                    }

                    content+=right("Total R$ "+Util.converterDoubleString(subtotalLoja));


                    content += "\n\n";


                    List<Sale> cancelados_ = new ArrayList<>();

                    cancelados_ = salesHelper.salesCaixaCancelados(st.store,s.sector,CAIXA);

                    // The cancellations header is printed only when this store and sector has
                    // cancelled items. The items follow in the same line format as sales.
                    if(cancelados_.size()>0){
                        content+="  CANCELAMENTOS_____________\n";
                    }

                    for(Sale s_2 : cancelados_){

                        int quantidade = salesHelper.AmountProductsCanceled(st.store,s.sector,s_2.PRODUTO,CAIXA);

                        content+=produto(Util.replaceString(s_2.product.title))+quantidade(
                                "x"+quantidade)+" "+
                                Util.converterDoubleString(s_2.price*quantidade)+"\n";

                        // totalCancelamentos sums the value of cancelled items across every sector
                        // and store. It is printed as its own CANCELAMENTOS line and is not part
                        // of total_vendas.
                        totalCancelamentos+=s_2.price*quantidade;

                    }

                }

            }


            List<Sale> cancelados = salesHelper.produtosCanceladosDoCaixa(CAIXA);
            Double carrinhos_cancelados = 0.0;

            OperationHelper OPP = new OperationHelper(this);
            List<Operation> operations_canceladas = OPP.listarVendasCanceladas(CAIXA.uuid);

            for(Operation operation_canc : operations_canceladas){
                carrinhos_cancelados+=operation_canc.voucher+operation_canc.debito+operation_canc.dinheiro+operation_canc.credito;
            }

            //das vendas
            Double credito = salesHelper.salesPaymentMethod(CAIXA).credito;
            Double debito = salesHelper.salesPaymentMethod(CAIXA).debito;
            Double voucher = salesHelper.salesPaymentMethod(CAIXA).voucher;
            Double dinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro;
            Double cachless = salesHelper.salesPaymentMethod(CAIXA).cachless;

            //refazer cancelados
            Double total_d = 0.0;
            Double total_v = 0.0;
            Double total_c = 0.0;

            // The prices of all cancelled products on this register are summed and taken out of
            // the cash figure only. Example: dinheiro 100.0 with cancelled items of 6.0 and 4.0
            // prints DINHEIRO as 90.0.
            for(Sale s: cancelados) {
                total_d+=s.price;
            }

            Log.e("fechamento tt D",""+total_d);

            dinheiro = dinheiro-total_d;


            // Cashless is shown but left out of this sum. Example: dinheiro 90.0, debito 50.0,
            // credito 30.0 and voucher 0.0 give TOTAL DE VENDAS 170.0.
            Double total_vendas = dinheiro+debito+credito+voucher;

            content+= "__________________________\n\n";

            content += "DEBITO: R$ "+Util.converterDoubleString(debito)+"\n";
            content += "CREDITO: R$ "+Util.converterDoubleString(credito)+"\n";
            content += "VOUCHER: R$ "+Util.converterDoubleString(voucher)+"\n";
            content += "DINHEIRO: R$ "+Util.converterDoubleString(dinheiro)+"\n";
            content += "CASHLESS: R$ "+Util.converterDoubleString(cachless)+"\n";
            content += "CANCELAMENTOS: R$ "+Util.converterDoubleString(totalCancelamentos)+"\n";
            content += "TOTAL DE VENDAS: R$ "+Util.converterDoubleString(total_vendas)+"\n";



            // Cashless cards and credits are counted and summed separately for their own lines.
            // The card line shows both the count and the sum.
            List<Sale> cartoes_cashless = salesHelper.salesCards(CAIXA);
            List<Sale> creditos_cashless = salesHelper.salesCredits(CAIXA);

            Double cartoes_= 0.0;
            Double creditos_ = 0.0;

            for(Sale sale_cartao:cartoes_cashless){
                cartoes_+=sale_cartao.price;
            }

            for(Sale sale_credito:creditos_cashless){
                creditos_+=sale_credito.price;
            }



            List<Sale> sangrias = salesHelper.salesSangrias(CAIXA);
            List<Sale> trocos = salesHelper.salesTrocos(CAIXA);

            Double sangrias_double = 0.0;
            Double trocos_double = 0.0;

            for(Sale sang : sangrias){
                sangrias_double+=sang.price;
            }

            for(Sale troco : trocos){
                trocos_double+=troco.price;
            }


            content+= "__________________________\n\n";

            // Change adds and withdrawals subtract. Example: 170.0 in sales, 20.0 in troco and
            // 40.0 in sangria give TOTAL 150.0. SANGRIA is printed with a minus sign in front of
            // its positive sum.
            Double total = (total_vendas+trocos_double)- sangrias_double;
            content += "Cartoes Cashless: "+"x"+cartoes_cashless.size()+" R$ "+Util.converterDoubleString(cartoes_)+"\n";
            content += "Creditos Cashless: "+" R$ "+Util.converterDoubleString(creditos_)+"\n";
            content += "SANGRIA: R$ -"+Util.converterDoubleString(sangrias_double)+"\n";
            content += "TROCO: R$ "+Util.converterDoubleString(trocos_double)+"\n";
            content += "***************************\n";
            content += "TOTAL: R$: "+Util.converterDoubleString(total)+"\n";
            content += "***************************\n";


            content+= "__________________________\n\n";


            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "___________________________\n";
            // The blank lines leave room to sign by hand above the operator's name, then above the
            // supervisor's name from session.BOSS().
            content+= "Ass: "+OPERADOR.name;
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";


            content+= "___________________________\n";
            content+= "Ass: "+session.BOSS().name;
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= ".............................\n";



            // The body switches to left alignment at size 18. The centre setting from the header
            // stays in configPrint until it is changed here.
            configPrint.setAlinhamento("LEFT");
            configPrint.setTamanho(18);
            gertecPrinter.setConfigImpressao(configPrint);
            gertecPrinter.imprimeTexto(content);


            // The first run decrements vezes to 0 and recurses. The second run sees 0 and stops,
            // so exactly two full copies print per activity instance.
            if(vezes>0){
                vezes-=1;
                printDataGertec();
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }


    /**
     * Builds the same report as printDataGertec, but writes it as bytes to the Bluetooth stream.
     * The header date has no hour. There is no CANCELAMENTOS total line, and alignment is set with
     * ESC commands. On GetNet devices the text is built and nothing is written, and no second copy
     * is made.
     */
    private void printData() throws IOException {


        try {



            SectorHelper sectorHelper = new SectorHelper(this);
            sectorHelper.sectorsCompany(EVENTO.company_id);

            StoreHelper sh = new StoreHelper(this);
            sh.storesCompany(EVENTO.company_id);

            SalesHelper salesHelper = new SalesHelper(this);
            List<Sale> sales = salesHelper.salesCaixaGroupSector(CAIXA);

            ProductHelper P = new ProductHelper(this);
            new Util(this);

            String content ="__________________________\n\n";

            content+= "** FECHAMENTO DE CAIXA **\n";

            content += EVENTO.title+"\n";
            String dateStr = DateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date()) + "\n";

            content += dateStr;

            content += OPERADOR.name +"\nCPF: "+OPERADOR.cpf+"\n";

            content += "__________________________\n\n";


            if(!U.isGetNet){
                // The alignment command must be written before the text it applies to. The body
                // later switches back with ESC_ALIGN_LEFT.
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(content.getBytes());
            }

            // the header is already printed; the body starts empty
            content = "";

            for(Sale s : sales){

                String setor =  sectorHelper.sectorById(s.sector).title;
                content+="Setor: "+setor+"\n";

                List<Sale> dist_stores = salesHelper.salesCaixaGroupStore(s.sector,CAIXA);

                for(Sale st:dist_stores){

                     content+= " "+sh.storeById(st.store).title+"\n";

                     List<Sale> allsales = salesHelper.salesCaixaGroupProduct(st.store,s.sector,CAIXA);

                    Double subtotalLoja = 0.0;

                     for(Sale s_2 : allsales){

                         // Each line's quantity comes from its own query per product, and the line
                         // value is price times that quantity, as in printDataGertec.
                         int quantidade = salesHelper.AmountProducts(st.store,s.sector,s_2.PRODUTO,CAIXA);


                         content+=produto(Util.replaceString(s_2.product.title))+quantidade(
                                 "x"+quantidade)+" "+
                                 Util.converterDoubleString(s_2.price*quantidade)+"\n";

                         subtotalLoja+=s_2.price*quantidade;

                    }

                     content+=right("Total R$ "+Util.converterDoubleString(subtotalLoja));


                     content += "\n\n";

                    List<Sale> cancelados_ = new ArrayList<>();

                    cancelados_ = salesHelper.salesCaixaCancelados(st.store,s.sector,CAIXA);
                    if(cancelados_.size()>0){
                        content+="  CANCELAMENTOS_____________\n";
                    }

                    for(Sale s_2 : cancelados_){

                        int quantidade = salesHelper.AmountProductsCanceled(st.store,s.sector,s_2.PRODUTO,CAIXA);

                        content+=produto(Util.replaceString(s_2.product.title))+quantidade(
                                "x"+quantidade)+" "+
                                Util.converterDoubleString(s_2.price*quantidade)+"\n";

                    }

                }

            }


            List<Sale> cancelados = salesHelper.produtosCanceladosDoCaixa(CAIXA);

            //das vendas
            Double credito = salesHelper.salesPaymentMethod(CAIXA).credito;
            Double debito = salesHelper.salesPaymentMethod(CAIXA).debito;
            Double voucher = salesHelper.salesPaymentMethod(CAIXA).voucher;
            Double dinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro;
            Double cachless = salesHelper.salesPaymentMethod(CAIXA).cachless;

            //refazer cancelados
            Double total_d = 0.0;
            Double total_v = 0.0;
            Double total_c = 0.0;

            for(Sale s: cancelados) {
               total_d+=s.price;
            }

            Log.e("fechamento tt D",""+total_d);

            // Same cash correction as the Gertec path: the sum of cancelled product prices comes
            // off dinheiro before TOTAL DE VENDAS is added up.
            dinheiro = dinheiro-total_d;

            Double total_vendas = dinheiro+debito+credito+voucher;

            content+= "__________________________\n\n";

            content += "DEBITO: R$ "+Util.converterDoubleString(debito)+"\n";
            content += "CREDITO: R$ "+Util.converterDoubleString(credito)+"\n";
            content += "VOUCHER: R$ "+Util.converterDoubleString(voucher)+"\n";
            content += "DINHEIRO: R$ "+Util.converterDoubleString(dinheiro)+"\n";
            content += "CASHLESS: R$ "+Util.converterDoubleString(cachless)+"\n";
            content += "TOTAL DE VENDAS: R$ "+Util.converterDoubleString(total_vendas)+"\n";

            List<Sale> cartoes_cashless = salesHelper.salesCards(CAIXA);
            List<Sale> creditos_cashless = salesHelper.salesCredits(CAIXA);

                Double cartoes_= 0.0;
                Double creditos_ = 0.0;

                 for(Sale sale_cartao:cartoes_cashless){
                    cartoes_+=sale_cartao.price;
                 }

                for(Sale sale_credito:creditos_cashless){
                    creditos_+=sale_credito.price;
                }



            List<Sale> sangrias = salesHelper.salesSangrias(CAIXA);
            List<Sale> trocos = salesHelper.salesTrocos(CAIXA);

            Double sangrias_double = 0.0;
            Double trocos_double = 0.0;

            for(Sale sang : sangrias){
                sangrias_double+=sang.price;
            }

            for(Sale troco : trocos){
                trocos_double+=troco.price;
            }

            content+= "__________________________\n\n";

            // Same total rule: sales plus troco minus sangria.
            Double total = (total_vendas+trocos_double)- sangrias_double;
            content += "Cartoes Cashless: "+"x"+cartoes_cashless.size()+" R$ "+Util.converterDoubleString(cartoes_)+"\n";
            content += "Creditos Cashless: "+" R$ "+Util.converterDoubleString(creditos_)+"\n";
            content += "SANGRIA: R$ -"+Util.converterDoubleString(sangrias_double)+"\n";
            content += "TROCO: R$ "+Util.converterDoubleString(trocos_double)+"\n";
            content += "***************************\n";
            content += "TOTAL: R$: "+Util.converterDoubleString(total)+"\n";
            content += "***************************\n";


            content+= "__________________________\n\n";


            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "___________________________\n";
            content+= "Ass: "+OPERADOR.name;
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";


            content+= "___________________________\n";
            content+= "Ass: "+session.BOSS().name;
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= "\n";
            content+= ".............................\n";

            if(!U.isGetNet) {
                outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                // getBytes uses the platform default charset, so accented titles reach the printer
                // as multi-byte sequences unless Util.replaceString has removed them.
                printText(content.getBytes());
            }

            if(!U.isGetNet) {
                // The copy counter is checked only when bytes were actually written, so GetNet
                // devices build the report just once.
                if (vezes > 0) {
                    vezes -= 1;
                    printData();
                }
            }




        }catch (Exception e){
            e.printStackTrace();
        }



    }

    // disconnect bluetooth printer.
    void disconnectBT() throws IOException {
        // stopWorker is set first so the reader thread stops polling before its stream closes.
        // Close errors are logged, and later closes are skipped once one throws.
        try {
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // print text
    private void printText(byte[] msg) {
        // Write failures are logged and not rethrown, so printData carries on building and sending
        // the rest of the report.
        try {
            // Print normal text
            outputStream.write(msg);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Ends the closing flow: starts a SincronizarVendas with the application context, which
     * outlives this activity. It then ends the session, returns to SplashActivity and finishes
     * this screen.
     */
    private void voltar() {

        new SincronizarVendas(this.getApplicationContext(),false);
        session.ENCERRAR();
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP removes any activities above an existing SplashActivity in the back stack, so
        // Back cannot return to the closed register's screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();


    }

    /**
     * Back is ignored, so the user cannot leave in the middle of printing. The only way out is
     * voltar.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Runs the same connect, print and cleanup sequence as the thread in onCreate, but as an
     * AsyncTask. The animation starts in onPreExecute and cleanup happens in onPostExecute, both
     * on the UI thread. There is no 500 ms pause before Gertec printing, and voltar runs only on
     * non-GetNet devices.
     */
    private class imprimir extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView decorImageView = findViewById(R.id.processando);
            Glide.with(PrintFechamentoActivityNonCielo.this).
                    load(R.drawable.processando)
                    .placeholder(R.drawable.processando)
                    .error(R.drawable.profile_pic)
                    .into(new DrawableImageViewTarget(decorImageView) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof GifDrawable) {
                                ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                            }
                            super.onResourceReady(resource, transition);
                        }
                    });
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                FindBluetoothDevice();
                openBluetoothPrinter();

                if(U.isGertec) {
                    printDataGertec();
                }else{
                    if(!U.isGetNet){
                        outputStream = bluetoothSocket.getOutputStream();
                    }

                    printData();
                }




            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // As in onCreate, the connection is closed only when the socket and both streams
                // exist.
                if(bluetoothSocket!=null && bluetoothSocket!=null && outputStream!=null && inputStream!=null) {
                    disconnectBT();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }

            // On GetNet devices the activity stays open after this task finishes.
            if(!U.isGetNet){
                voltar();
            }

        }

    }

}
