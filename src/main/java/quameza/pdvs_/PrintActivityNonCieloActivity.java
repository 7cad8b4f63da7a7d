/*
 * Prints the documents for one finished sale, which are the per-sale tickets, a non-fiscal summary
 * note and an NFC-e coupon, and then leaves for the next screen. onCreate loads the sales and
 * print flags on a worker thread and initializes gertecPrinter. ChamaImpressao then waits one
 * second and runs imprimir on another thread. imprimir sends each document either through the
 * Gertec API, using gertecPrinter and the shared configPrint, or as raw bytes on outputStream to a
 * paired Bluetooth printer, which it opens first when U.isGetNet and U.isGertec are both false.
 * Sales are marked printed through SalesHelper after their ticket or note goes out, and voltar
 * picks the next activity unless U.isGetNet.
 */
package quameza.pdvs_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.List;
import java.util.Set;
import java.util.UUID;

import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.CategorytHelper;
import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.NFeHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.NFeConfig;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.util.Formatter;
import quameza.pdvs_.util.PrinterCommands;
import quameza.pdvs_.util.Util;
import quameza.pdvs_.util.Utils;

/**
 * State lives in instance fields shared across threads. The worker thread from onCreate fills the
 * sales, helpers and flags. The ChamaImpressao thread reads them while printing, and UI-thread
 * callbacks use gertecPrinter afterwards. The Bluetooth socket, device and streams are set only by
 * FindBluetoothDevice and openBluetoothPrinter, so they stay null on the Gertec and GetNet paths.
 */
public class PrintActivityNonCieloActivity extends AppCompatActivity {
    InputStream inputStream;
    /**
     * Raw byte stream to the Bluetooth printer. openBluetoothPrinter sets it and imprimir sets it
     * again, and writeWithFormat, printText and the byte-based print methods write to it directly.
     */
    OutputStream outputStream;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;
    SalesHelper SALESH;
    ProductHelper PH;
    ImageHelper ih;
    StoreHelper sh;
    CategorytHelper CH;
    private Evento EVENTO;
    private Operador OPERADOR;
    /**
     * Payment method text from the forma intent extra. The ticket footers and the getnetNota task
     * print it, while imprimir passes the notes FORMA, which it reads from the first sale instead.
     */
    String forma;
    Util U;
    /**
     * Sales to print, built on the worker thread in onCreate. imprimir then appends a second copy
     * of each sale whose product id is 0 or 9999.
     */
    ArrayList<Sale> salesList;
    /**
     * Sales passed as a serializable intent extra. Only the getnetNota task reads them.
     */
    ArrayList<Sale> salesListGETNET;
    /**
     * Assigned in imprimir to the same list object as salesList, not a copy, so both names see the
     * same elements.
     */
    ArrayList<Sale> LISTAPARAIMPRIMIRGETNET;
    ArrayList<Product> list;
    /**
     * From the notprint extra. When true, onCreate prints the sales that salesNotPrint returns for
     * the session cash register instead of the ids passed in the intent.
     */
    Boolean NotPrint;
    String uuidVenda;
    /**
     * Documents to print. onCreate sets the first, second and fourth flags from
     * EVENTO.tipo_ticket: 1 means ticket, 2 note, 3 both, and 4 double ficha. imprimirNf comes
     * from session.getNfe() being 1. Any other tipo_ticket leaves the event flags false.
     */
    boolean imprimirNota, imprimirTicket, imprimirNf,imprimirFichaDupla;
    /**
     * Printed after the label CHAVE and encoded as the coupon QR code. onCreate overwrites the
     * initial value with the numeroNF extra.
     */
    String NUMERONF = "00000000000";
    String CPF;
    String NUMERO;
    String SERIE;
    String protocolo;
    NFeHelper nfeHelper;
    NFeConfig nfeConfig;
    /**
     * Created on the main thread in onCreate and replaced by a fresh instance on the worker
     * thread. Both instances are used only through their getters and setters.
     */
    Session session;
    private GEDI_PRNTR_e_Status status;
    private IGEDI iGedi = null;
    private IPRNTR iPrint = null;
    private GertecPrinter gertecPrinter;
    /**
     * One ConfigPrint instance is changed before each gertecPrinter.setConfigImpressao call. A
     * setting that is not changed carries over to the next text printed, so each Gertec method
     * sets bold, size and alignment again before every block it prints.
     */
    private ConfigPrint configPrint = new ConfigPrint();
    Formatter F;
    /**
     * Size of the print list, recorded in imprimir after the extra copies of sales with product id
     * 0 or 9999 have been appended.
     */
    int TAMANHOLISTAORIGINAL = 0;
    int NUMERODETICKETSIMPRESSOS = 0;
    int NUMERODETICKETS = 0;
    /**
     * Counter, product and sale of the ticket that imprimir last passed to printData on the
     * byte-stream path. The same values also go to printData as arguments.
     */
    String CONTADOR_G;
    Product PRODUCT_G;
    Sale SALE_G;
    /**
     * Counts the extra copies of the note for a double ficha. printNotaGertec raises it from 0 to
     * 1 before calling itself once. Nothing in this class sets it back to 0, so later calls on the
     * same instance go straight to session.updateFichaDupla().
     */
    int vezes=0;
    Thread thread;
    /**
     * Collects bytes read from the printer until a newline arrives. readBufferPosition is the next
     * free index and goes back to 0 at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * disconnectBT or the listener's catch writes this flag, and the listener loop on its own
     * thread reads it. volatile makes the write visible to that loop without locking.
     */
    volatile boolean stopWorker;
    /**
     * Set to 1 once a Bluetooth socket connects. It is static, so its value is shared by every
     * instance, and this class never sets it back.
     */
    public static int CONNECTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flag hides the status bar while the processing animation shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_complete_sale);
        try {
            // Session is read here on the main thread, so EVENTO and OPERADOR are assigned before
            // the worker thread starts. Either stays null when the session has no value for it.
            session = new Session(this);

            if (session.EVENTO() != null) {
                EVENTO = session.EVENTO();
            }

            if (session.OPERADOR() != null) {
                OPERADOR = session.OPERADOR();
            }

            SALESH = new SalesHelper(this);

            uuidVenda = getIntent().getStringExtra("uuidVenda");

            NotPrint = getIntent().getBooleanExtra("notprint", false);

            // Database reads and helper creation run on this worker thread, which keeps them off
            // the main thread. Only the animation setup is posted back to the UI thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Views may only be touched from the main thread, so the Glide load into the
                    // ImageView is posted with runOnUiThread. The rest of run continues at once on
                    // the worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView imageView2 = findViewById(R.id.processando);
                            Glide.with(PrintActivityNonCieloActivity.this).load(R.drawable.processando).
                                    placeholder(R.drawable.processando).
                                    error(R.drawable.profile_pic).into(new DrawableImageViewTarget(imageView2) {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    // An animated GIF is set to loop until the screen closes.
                                    // Other drawables are shown unchanged.
                                    if (resource instanceof GifDrawable) ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                                    super.onResourceReady(resource, transition);
                                }
                            });
                        }
                    });
                    ArrayList<Product> p = new ArrayList<Product>();
                    if (NotPrint) {
                        // On the not-printed path, the sales come from the database for the
                        // session cash register. Their products are gathered into the list field.
                        salesList = (ArrayList<Sale>) SALESH.salesNotPrint(session.CAIXA());
                        if (salesList.size() > 0) {
                            for (Sale s : salesList) {
                                p.add(s.product);
                            }
                        }
                        list = p;
                    } else {
                        ArrayList<Sale> list = new ArrayList<Sale>();
                        // idsVenda holds database ids. Each id is loaded with its own SalesHelper
                        // and added to salesList in intent order, so the ticket counters follow
                        // that order.
                        ArrayList<Integer> s = getIntent().getIntegerArrayListExtra("idsVenda");
                        salesList = new ArrayList<>();
                        for (int i = 0; i < s.size(); i++) {
                            Sale sale = new Sale();
                            sale = new SalesHelper(PrintActivityNonCieloActivity.this).saleById(s.get(i));
                            salesList.add(sale);
                        }
                        salesListGETNET = (ArrayList<Sale>) getIntent().getSerializableExtra("salesList");

                    }


                    // NF-e data and the payment method come from intent extras. An extra that was
                    // not sent leaves its field null.
                    forma = getIntent().getStringExtra("forma");
                    NUMERONF = getIntent().getStringExtra("numeroNF");
                    CPF = getIntent().getStringExtra("cpf");
                    protocolo = getIntent().getStringExtra("protocolo");
                    NUMERO = getIntent().getStringExtra("numero");
                    SERIE = getIntent().getStringExtra("serie");
                    nfeHelper = new NFeHelper(PrintActivityNonCieloActivity.this);
                    nfeConfig = nfeHelper.getConfigs();
                    // A fresh Session replaces the one from the main thread. EVENTO and OPERADOR
                    // keep the values read earlier in onCreate.
                    session = new Session(PrintActivityNonCieloActivity.this);
                    U = new Util(PrintActivityNonCieloActivity.this);
                    sh = new StoreHelper(PrintActivityNonCieloActivity.this);
                    ih = new ImageHelper(PrintActivityNonCieloActivity.this);
                    PH = new ProductHelper(PrintActivityNonCieloActivity.this);
                    CH = new CategorytHelper(PrintActivityNonCieloActivity.this);
                    SALESH = new SalesHelper(PrintActivityNonCieloActivity.this);
                    F = new Formatter();
                    imprimirNota = false;
                    imprimirTicket = false;
                    imprimirNf = false;
                    imprimirFichaDupla = false;
                    // For example, tipo_ticket 3 sets both imprimirNota and imprimirTicket.
                    // imprimir then prints one ticket per sale and afterwards the summarized note.
                    if (EVENTO.tipo_ticket == 1) {
                        imprimirTicket = true;
                    }
                    if (EVENTO.tipo_ticket == 2) {
                        imprimirNota = true;
                    }
                    if (EVENTO.tipo_ticket == 3) {
                        imprimirNota = true;
                        imprimirTicket = true;
                    }

                    if (EVENTO.tipo_ticket == 4) {
                        imprimirFichaDupla = true;
                    }
                    // printNFE and printNFEGertec reset this session flag with setNfe(0) once the
                    // key line is built. A later sale prints a coupon only if the flag is set to 1
                    // again.
                    if (session.getNfe() == 1) {
                        imprimirNf = true;
                    }


                    // ImpressoraOutput runs before ImpressoraInit here, and again after each
                    // Gertec document and in onDestroy. An exception from these calls or from
                    // ChamaImpressao shows its message in a toast on the UI thread and leaves
                    // through voltar.
                    gertecPrinter = new GertecPrinter(PrintActivityNonCieloActivity.this, PrintActivityNonCieloActivity.this);
                    try {
                        gertecPrinter.ImpressoraOutput();
                        gertecPrinter.ImpressoraInit();
                        // ChamaImpressao starts yet another thread, so this worker thread ends
                        // right after the call returns.
                        ChamaImpressao();
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            voltar();
                        });
                    }
                }
            });
            t.start();
        }catch (Exception e){
            // Exceptions thrown inside the worker thread never reach this catch, because run
            // executes later on its own thread. Only failures in the synchronous setup above are
            // logged here.
            Util.gravarLog(this,e.getMessage(),"Entre 135 e 263",this.getClass().getSimpleName(),false);
        }

    }

    /**
     * Runs imprimir on a new thread after a one-second pause. If the sleep is interrupted,
     * imprimir does not run, so voltar is never reached and the screen stays open.
     */
    private void ChamaImpressao() {
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {   // Thread.sleep(1000); = 1 second
                    Thread.sleep(1000);
                    imprimir();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });
        t1.start();
    }

    /**
     * Prints every document for salesList in a fixed order: tickets first, then the note, then the
     * NFC-e coupon, each through its Gertec or byte-stream variant. It runs on the ChamaImpressao
     * thread. An exception stops the remaining documents and is logged, and the Gertec output is
     * then still released and voltar still runs unless U.isGetNet.
     */
    private void imprimir() {
        runOnUiThread(() -> {
        });

        try {
            // A paired Bluetooth printer is found and connected only when U.isGetNet and
            // U.isGertec are both false. If no device matched or the connect failed,
            // bluetoothSocket can be null, and the next line then throws into the catch below, so
            // nothing prints.
            if (!U.isGetNet && !U.isGertec) {
                FindBluetoothDevice();
                openBluetoothPrinter();
                outputStream = bluetoothSocket.getOutputStream();
            }

            // The loop iterates over a copy, so salesList can be appended to inside it. Each sale
            // with product id 0 or 9999 ends up in the list twice. For example, [A, B] where B has
            // id 0 becomes [A, B, B], and the loop below prints both copies of B.
            for (Sale s : new ArrayList<>(salesList)) {
                Product p = s.product;

                if (p.id == 0 || p.id == 9999) {
                    salesList.add(s);
                }
            }


            // The order code and payment method are read from the first sale only and used for the
            // whole note and coupon. An empty salesList throws IndexOutOfBoundsException here,
            // which skips all printing.
            String PEDIDO = salesList.get(0).venda;
            String FORMA = salesList.get(0).payment;
            NUMERODETICKETS = salesList.size();
            LISTAPARAIMPRIMIRGETNET = salesList;
            TAMANHOLISTAORIGINAL = LISTAPARAIMPRIMIRGETNET.size();
            for (Sale s : salesList) {
                Product p = s.product;
                // The sale's price replaces the product's price, so the ticket prints the price
                // stored on this sale. The change is made to the Product held by the sale, so
                // s.product shows it too.
                p.price = s.price;
                // indexOf returns the first matching position, so both copies of a duplicated sale
                // get the same label. For example, [A, B, B] prints 1 / 3, 2 / 3 and 2 / 3.
                String contador = (salesList.indexOf(s) + 1) + " / " + salesList.size();
                // With imprimirTicket set, every sale gets a ticket. Otherwise only sales with
                // product id 0 or 9999 get one.
                if (imprimirTicket || p.id == 0 || p.id == 9999) {
                    if (U.isGertec) {
                        printDataGertec(p, s, contador);
                    } else {
                        PRODUCT_G = p;
                        SALE_G = s;
                        CONTADOR_G = contador;
                        printData(p, s, contador);
                    }
                }
            }

            Log.e("tipoticket", "" + EVENTO.tipo_ticket);

            // The note prints for imprimirNota and for imprimirFichaDupla. printNotaGertec prints
            // it twice when imprimirFichaDupla is set, and printNota prints it once.
            if (imprimirNota || imprimirFichaDupla) {
                if (U.isGertec) {
                    printNotaGertec(salesList, PEDIDO, FORMA);
                } else {
                    printNota(salesList, PEDIDO, FORMA);
                }
            }

            if (imprimirNf) {
                if (U.isGertec) {
                    printNFEGertec(salesList, PEDIDO, FORMA, NUMERONF);
                } else {
                    printNFE(salesList, PEDIDO, FORMA, NUMERONF);
                }
            }

            // The Bluetooth connection is closed only when the socket and both streams exist, and
            // only the Bluetooth path opens them.
            if (bluetoothSocket != null && bluetoothSocket != null && outputStream != null && inputStream != null) {
                disconnectBT();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Util.gravarLog(this,ex.getMessage(),"Entre a linha 293 e 376",this.getClass().getSimpleName(),true);
        }

        // The Gertec output is released on the UI thread after printing, also after a failure
        // above. On GetNet the screen stays open because voltar is skipped.
        runOnUiThread(() -> {

            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
                Util.gravarLog(this,e.getMessage(),"Linha 385",this.getClass().getSimpleName(),true);
            }
            if (!U.isGetNet) {
                voltar();
            }
        });
    }


    /**
     * Pads a product name with spaces to 18 characters so the quantity column lines up. For
     * example, AGUA has 4 characters and gets 14 spaces. A name of 18 or more characters comes
     * back unchanged, because the count is zero or negative, and the following columns then shift
     * right.
     */
    private String produto(String nomeProduto) {

        int limiteColuna = 18;
        String str1 = "" + nomeProduto;

        long i = Math.round(limiteColuna - str1.length());
        for (int x = 0; x < i; x++) {
            str1 = str1 + " ";
        }

        return str1;
    }

    /**
     * Pads the quantity text to 6 characters in the same way, so x3 gets 4 spaces. With produto
     * and one space before it, the price on a product line starts at column 26.
     */
    private String quantidade(String nomeTipo) {

        int limiteColuna = 6;
        String nomeStr1 = "" + nomeTipo;

        long i = Math.round(limiteColuna - nomeStr1.length());
        for (int x = 0; x < i; x++) {
            nomeStr1 = nomeStr1 + " ";
        }

        return nomeStr1;
    }

    /**
     * Draws Value as a QR code into an RGB_565 bitmap sized by the matrix ZXing returns for a
     * requested 240 by 240. Each pixel is black for a set cell and white otherwise. The method
     * returns null if encoding fails, and each caller checks for null before printing.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        Bitmap bitmap = null;
        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    240, 240);

            int bitMatrixWidth = bitMatrix.getWidth();

            int bitMatrixHeight = bitMatrix.getHeight();

            bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565);

            for (int x = 0; x < bitMatrixWidth; x++) {
                for (int y = 0; y < bitMatrixHeight; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Stores in bluetoothDevice the first bonded device whose name matches one of six printer
     * names. If none matches, bluetoothDevice keeps its previous value, which is null the first
     * time.
     */
    void FindBluetoothDevice() {

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The user is asked to turn Bluetooth on, but startActivityForResult returns at once,
            // so the bonded devices below are read without waiting for the answer.
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 0);

            }

            // A null adapter, or a device that reports no name, throws here or in the loop. The
            // catch then ends the search and leaves bluetoothDevice as it was.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();


            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    // Known printer names among the paired devices
                    if (device.getName().equals("GL-28")) {
                        bluetoothDevice = device;
                        break;
                    }
                    if (device.getName().equals("MPT-II")) {
                        bluetoothDevice = device;
                        break;
                    }

                    if (device.getName().equals("BT58")) {
                        bluetoothDevice = device;
                        break;
                    }
                    if (device.getName().equals("InnerPrinter")) {
                        bluetoothDevice = device;
                        break;
                    }
                    if (device.getName().equals("IposPrinter")) {
                        bluetoothDevice = device;
                        break;
                    }

                    if (device.getName().equals("POS_Printer")) {
                        bluetoothDevice = device;
                        break;
                    }


                }
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices)
                device.getAddress().equals("00:11:22:33:44:55");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Open Bluetooth Printer
    void openBluetoothPrinter() throws IOException {

        // Connects an RFCOMM socket to bluetoothDevice, opens both streams and starts the read
        // listener. connect() blocks until it succeeds or fails. Any exception is swallowed, so a
        // failed connect leaves CONNECTED unchanged, and the caller learns of it only on its next
        // use of the socket or streams.
        try {

            // Standard Printer UUID;
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard //SerialPortService ID

            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();
            beginListenData();
            CONNECTED = 1;
        } catch (Exception ex) {
        }

    }

    // Begin listening for data
    void beginListenData() {
        // Starts a background loop that polls inputStream and splits the incoming bytes into lines
        // ending in a newline. It resets stopWorker and the buffer position first, so a second
        // call starts from a clean buffer.
        try {

            final Handler handler = new Handler();

            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            thread = new Thread(new Runnable() {
                public void run() {
                    // The loop polls available() without blocking. It stops when the thread is
                    // interrupted, when disconnectBT sets stopWorker, or when a read throws.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = inputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // At a newline, the bytes gathered so far become one US-ASCII
                                    // string and the buffer restarts at index 0. The newline
                                    // itself is never stored.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Any other byte is appended. readBuffer holds 1024 bytes,
                                        // so a line longer than that makes this store throw, and
                                        // the catch below then stops the loop.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // Any read or copy failure ends the listener for good, because the
                            // loop checks stopWorker on its next pass.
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
     * Writes the NFC-e coupon as raw bytes in this order: an optional HOMOLOGACAO banner, the
     * header, issuer data, event, sector and operator, one line per product, the total, the
     * payment method, the CPF when given, the key, the date, and a QR code of the key. Nothing is
     * written when the first sale's product id is 0 or 9999. Errors are printed and swallowed, so
     * imprimir goes on.
     */
    private void printNFE(List<Sale> salesList, String PEDIDO, String FORMA, String NUMERONF) {

        SalesHelper sh = new SalesHelper(this);
        ProductHelper ph = new ProductHelper(this);
        Product p = new Product();

        try {
             p = salesList.get(0).product;
            if (p.id == 0 || p.id == 9999) {

            } else {

                // A homolog value of exactly 2 adds the HOMOLOGACAO banner before the coupon. Any
                // other value prints no banner.
                if (nfeConfig.homolog == 2) {
                    String HOMOLOG = "** NFC-e HOMOLOGACAO **" + "\n" + "\n";
                    HOMOLOG = HOMOLOG + "-----------------" + "\n";
                    HOMOLOG = HOMOLOG + "\n";
                    if (!U.isGetNet) {
                        printText(HOMOLOG.getBytes());
                    }
                }

                String CUPOM = "";
                CUPOM = CUPOM + "--------------------------------" + "\n";
                CUPOM = CUPOM + "CUPOM FISCAL NFC-e" + "\n";

                if (!U.isGetNet) {
                    writeWithFormat(CUPOM.getBytes(), F.height().get(), Formatter.centerAlign());
                }

                String EMPRESA = "";
                EMPRESA = EMPRESA + "\n" + nfeConfig.razao_social + "\n";
                EMPRESA = EMPRESA + nfeConfig.endereco + "\n";
                EMPRESA = EMPRESA + "cnpj:" + nfeConfig.cnpj + "\n";
                // The issuer block is passed through Util.replaceString and upper-cased before the
                // divider is appended.
                EMPRESA = Util.replaceString(EMPRESA).toUpperCase();
                EMPRESA = EMPRESA + "--------------------------------" + "\n";
                Formatter fInfo = new Formatter();
                if (!U.isGetNet) {
                    writeWithFormat(EMPRESA.getBytes(), fInfo.get(), Formatter.centerAlign());
                }


                String INFO = "";
                INFO = INFO + Util.replaceString(EVENTO.title) + "\n";
                INFO = INFO + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                INFO = INFO + "Operador: " + OPERADOR.name + "\n";
                INFO = INFO + "--------------------------------" + "\n";
                if (!U.isGetNet) {
                    writeWithFormat(INFO.getBytes(), fInfo.get(), Formatter.centerAlign());
                }

                String titlest = "";
                titlest = titlest + "PRODUTOS " + "\n";
                titlest = titlest + "--------------------------------" + "\n";
                if (!U.isGetNet) {
                    writeWithFormat(titlest.getBytes(), fInfo.get(), Formatter.centerAlign());
                }

                // The product lines come from the database by order code, not from the salesList
                // argument, so the coupon lists the order as stored.
                List<Sale> listaVendaTotal = sh.salesByVenda(PEDIDO);

                Double TOTALVENDA = 0.00;
                for (Sale v : listaVendaTotal) {
                    Product pp = v.product;
                    // tamanho counts the sales in this order with the same product id. For
                    // example, price 5.0 with 3 such sales prints x3 and 15.0, as formatted by
                    // converterDoubleString, and adds 15.0 to TOTALVENDA.
                    int tamanho = sh.salesByVendaTotal(PEDIDO, pp.id).size();
                    Double SUBTOTAL = pp.price * tamanho;
                    TOTALVENDA = TOTALVENDA + SUBTOTAL;
                    String STR = "";
                    STR = STR + produto(Util.replaceString(pp.title));
                    String QTD = "x" + tamanho;
                    QTD = quantidade(QTD);
                    STR = STR + QTD + " " + Util.converterDoubleString(SUBTOTAL) + "\n";
                    if (!U.isGetNet) {
                        writeWithFormat(STR.getBytes(), fInfo.small().get(), Formatter.leftAlign());
                    }
                }

                String Divider = "--------------------------------" + "\n";
                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(Divider.getBytes());
                }

                // The total is the sum of the line subtotals above and prints right-aligned
                // between two centered dividers.
                String RESUMO = "TOTAL PAGO: R$ " + Util.converterDoubleString(TOTALVENDA) + "\n";
                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    printText(RESUMO.getBytes());
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(Divider.getBytes());
                }

                String PAGAMENTO = "FORMA DE PAGAMENTO: " + FORMA + "\n";
                // CPF comes from the cpf extra. An empty string leaves out the CONSUMIDOR line.
                if (!CPF.equals("")) {
                    PAGAMENTO = PAGAMENTO + "CONSUMIDOR: " + CPF + "\n";
                }
                PAGAMENTO = PAGAMENTO + "CHAVE " + NUMERONF + "\n";
                // The session NF-e flag is cleared once the key line is built. The next onCreate
                // then finds getNfe() other than 1 unless something sets it again.
                session.setNfe(0);
                PAGAMENTO = PAGAMENTO + "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";


                Formatter fS1 = new Formatter();

                if (!U.isGetNet) {
                    writeWithFormat(PAGAMENTO.getBytes(), fS1.small().get(), Formatter.leftAlign());
                }


                Bitmap bitmap = null;

                // The QR code encodes NUMERONF, the same text printed after CHAVE.
                bitmap = TextToImageEncode(NUMERONF);

                if (bitmap != null) {
                    // The QR bitmap is turned into the byte array that printText sends, after
                    // centering is set on the stream.
                    byte[] command = Utils.decodeBitmap(bitmap);
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    if (!U.isGetNet) {
                        printText(command);
                    }
                } else {
                    Log.e("Print Photo error", "the file isn't exists");
                }

                if (U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(("--------------------------------" + "\n" + "\n" + "\n").getBytes());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Writes the non-fiscal summary as raw bytes in this order: event, sector and operator, one
     * line per product of the order, the total, the payment method and date, and then the
     * DOCUMENTO NAO FISCAL footer. Nothing is written when the first sale's product id is 0 or
     * 9999. Errors are printed and swallowed.
     */
    private void printNota(List<Sale> salesList, String PEDIDO, String FORMA) {
        Log.e("Imprimir nota",PEDIDO);
        SalesHelper sh = new SalesHelper(this);
        ProductHelper ph = new ProductHelper(this);
        Product p = new Product();

        try {
            p = salesList.get(0).product;
            if (p.id == 0 || p.id == 9999) {

            } else {
                String EMPRESA = "";
                EMPRESA = EMPRESA + "\n" +nfeConfig.razao_social + "\n";
                EMPRESA = EMPRESA + nfeConfig.endereco + "\n";
                EMPRESA = EMPRESA + "cnpj:" + nfeConfig.cnpj + "\n";
                EMPRESA = Util.replaceString(EMPRESA).toUpperCase();
                Formatter fInfo = new Formatter();
                String INFO = "";
                INFO = INFO + Util.replaceString(EVENTO.title) + "\n";
                INFO = INFO + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                INFO = INFO + "Operador: " + OPERADOR.name + "\n";
                INFO = INFO + "--------------------------------" + "\n";
                if (!U.isGetNet) {
                    writeWithFormat(INFO.getBytes(), fInfo.get(), Formatter.centerAlign());
                }
                List<Sale> listaVendaTotal = sh.salesByVenda(PEDIDO);

                Double TOTALVENDA = 0.00;
                for (Sale v : listaVendaTotal) {
                    Log.e("PRODUTO", v.product.title);
                    Product pp = v.product;
                    // The subtotal is worked out the same way as in printNFE: the unit price times
                    // the number of sales in the order with this product id.
                    int tamanho = sh.salesByVendaTotal(PEDIDO, pp.id).size();
                    Double SUBTOTAL = pp.price * tamanho;
                    TOTALVENDA = TOTALVENDA + SUBTOTAL;
                    String STR = "";
                    STR = STR + produto(Util.replaceString(pp.title));
                    String QTD = "x" + tamanho;
                    QTD = quantidade(QTD);
                    STR = STR + QTD + " " + Util.converterDoubleString(SUBTOTAL) + "\n";
                    if (!U.isGetNet) {
                        writeWithFormat(STR.getBytes(), fInfo.small().get(), Formatter.leftAlign());
                    }
                    // When no tickets are printed, this note is what marks the order as printed.
                    // updateSalePrintByVenda is called once per product line, each time for the
                    // whole order.
                    if (!imprimirTicket) {
                        SALESH.updateSalePrintByVenda(PEDIDO);
                    }
                }

                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(("--------------------------------" + "\n").getBytes());
                }
                Log.e("chegou", "divider");
                String RESUMO = "TOTAL PAGO: R$ " + Util.converterDoubleString(TOTALVENDA) + "\n";
                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    printText(RESUMO.getBytes());
                }
                Log.e("chegou", RESUMO);
                String PAGAMENTO = "FORMA DE PAGAMENTO: " + FORMA + "\n";
                PAGAMENTO = PAGAMENTO + "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";

                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(("--------------------------------" + "\n").getBytes());
                    Formatter fS1 = new Formatter();
                    writeWithFormat(PAGAMENTO.getBytes(), fS1.small().get(), Formatter.leftAlign());
                }



                Log.e("nota5", "chegou");
                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printText(("--------------------------------" + "\n" + "\n").getBytes());
                    printText(("DOCUMENTO NAO FISCAL" + "\n\n").getBytes());
                    printText(("--------------------------------" + "\n" + "\n" + "\n").getBytes());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the alignment, then the format, then the text, so both commands are already on the
     * stream before the text arrives. It returns false on the first IOException and leaves any
     * bytes already written in place. The callers in this class ignore the result.
     */
    public boolean writeWithFormat(
            byte[] buffer,
            final byte[] pFormat,
            final byte[] pAlignment
    ) {
        try {
            outputStream.write(pAlignment);
            outputStream.write(pFormat);
            outputStream.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            Log.e("ERRO", "Exception during write", e);
            return false;
        }
        return true;
    }

    /**
     * Writes one sale ticket as raw bytes. For ordinary products it first prints the issuer block,
     * a REIMPRESSAO banner when the sale status is 2, and the store logo in grayscale. Every sale
     * then gets a QR of its uuid, the title, price, date and a footer. Product ids 9999, 0, -1 and
     * -2 skip the header part.
     */
    void printData(Product p,Sale s,String contador) throws IOException {
        Bitmap bitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.getnet);

        try {

            if(s.product.id==9999||s.product.id==0||s.product.id==-1||s.product.id==-2){

            }else {
                Formatter fh = new Formatter();
                String EMPRESA = "";
                EMPRESA = EMPRESA + "\n" +nfeConfig.razao_social + "\n";
                EMPRESA = EMPRESA + nfeConfig.endereco + "\n";
                EMPRESA = EMPRESA + "cnpj:" + nfeConfig.cnpj + "\n";
                EMPRESA = Util.replaceString(EMPRESA).toUpperCase();
                EMPRESA = EMPRESA+"--------------------------------"+"\n";
                if (!U.isGetNet) {
                    writeWithFormat(EMPRESA.getBytes(), fh.get(), Formatter.centerAlign());
                }
                Product category = PH.PRODUTOBY_ID(p.id);
                String nomeCategoriaLimpa = CH.categoryById(category.category_id).title.toUpperCase();
                // The store row, found by the product's store_id, gives the logo file name that
                // ImageHelper loads below.
                Store store = sh.storeById(p.store_id);

                if (s.status == 2) {
                    String RE = "";
                    RE = RE + "****************" + "\n" + " * REIMPRESSAO * " + "\n";
                    RE = RE + "****************" + "\n";
                    RE = RE + "\n" + "\n";
                    if (!U.isGetNet) {
                        printText(RE.getBytes());
                    }
                }


                String imagestore = store.image;

                Bitmap logoLoja = ih.loadImageBitmap(this, imagestore);


                // The logo is drawn through a zero-saturation color matrix into a new ARGB bitmap
                // of the same size. This turns it grayscale before it is converted to printer
                // bytes.
                Bitmap bmpMonochrome = Bitmap.createBitmap(logoLoja.getWidth(), logoLoja.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmpMonochrome);
                ColorMatrix ma = new ColorMatrix();
                ma.setSaturation(0);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(ma));
                canvas.drawBitmap(logoLoja, 0, 0, paint);

                if (bmpMonochrome != null) {
                    byte[] command = Utils.decodeBitmap(bmpMonochrome);
                    if (!U.isGetNet) {
                        printText(command);
                        outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    }
                } else {
                    Log.e("Print Photo error", "the file isn't exists");
                }

            }




            // Every ticket gets a QR of the sale uuid. The same uuid is also printed as text in
            // the footer of ordinary products.
            Bitmap bitmap = TextToImageEncode(s.uuid);


            if (bitmap != null) {
                byte[] command = Utils.decodeBitmap(bitmap);
                if (!U.isGetNet) {
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    // Pauses 560 ms before and 600 ms after sending the QR image bytes, which
                    // holds this printing thread for more than a second per ticket.
                    Thread.sleep(560);
                    printText(command);
                    Thread.sleep(600);
                }
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }


            String TITULO = Util.replaceString(p.title);
            if (!U.isGetNet) {
                writeWithFormat((TITULO + "\n").getBytes(), F.bold().get(), Formatter.centerAlign());
            }
            String PRODUTOSTR = "R$ " + Util.converterDoubleString(p.price);
            if (!U.isGetNet) {
                writeWithFormat((PRODUTOSTR + "\n").getBytes(), F.get(), Formatter.centerAlign());
            }

            String strDateFormat = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";
            if (!U.isGetNet) {
                writeWithFormat(strDateFormat.getBytes(), F.small().get(), Formatter.centerAlign());
            }

            String RODAPE = "";
            RODAPE = RODAPE + Util.replaceString(EVENTO.title) + "\n";


            // Ordinary products get the sector, operator, payment method and counter in the
            // footer. Ids 0 and 9999 get none of these.
            if (p.id == 0 || p.id == 9999) {


            } else {
                RODAPE = RODAPE + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                RODAPE = RODAPE + "Operador: " + OPERADOR.name + "\n";
                RODAPE = RODAPE + "Forma de Pagamento:\n " + forma;
                RODAPE = RODAPE + contador;

            }


            // Ids 0 and 9999 get two signature lines, one for the operator and one for
            // session.BOSS(). Other products get the sale uuid framed by dashes.
            if (s.product.id == 9999 || s.product.id == 0) {

                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "___________________________" + "\n";
                RODAPE = RODAPE + "Ass: " + OPERADOR.name;
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "___________________________" + "\n";
                RODAPE = RODAPE + "Ass: " + session.BOSS().name;
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "\n";


            } else {
                RODAPE = RODAPE + "\n";
                RODAPE = RODAPE + "----------------------------\n";
                RODAPE = RODAPE + s.uuid + "\n";
                RODAPE = RODAPE + "----------------------------\n";

            }
            RODAPE = RODAPE + "\n";
            RODAPE = RODAPE + "\n";
            RODAPE = RODAPE + "...............................\n";

            RODAPE = RODAPE + "\n";
            RODAPE = RODAPE + "\n";

            // The footer and the printed mark are both skipped on GetNet, so this method leaves
            // sales printed there unmarked.
            if (!U.isGetNet) {
                outputStream.write(RODAPE.getBytes());
                SALESH.updateSalePrint(s);
            }

        } catch (WriterException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    // Disconnect Printer
    void disconnectBT() throws IOException {
        try {
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the bytes with no alignment or format prefix, so whatever alignment was last sent on
     * the stream still applies. An IOException is printed and ignored, so later writes still run.
     */
    private void printText(byte[] msg) {
        try {
            // Print normal text
            outputStream.write(msg);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the next screen. NewCardActivity opens when the PREFUSUARIO preference newcardnfc is
     * true. Otherwise SelectActivity opens when the troco extra equals troco, and ProductsActivity
     * opens for any other value. Each branch finishes this activity, so the printing screen does
     * not stay on the back stack.
     */
    public void voltar() {
        String from = getIntent().getStringExtra("troco");
        SharedPreferences Preferences = getSharedPreferences("PREFUSUARIO", 0);
        Boolean cardOption = Preferences.getBoolean("newcardnfc", false);
        if (cardOption) {
            showNFC();
        } else {
            Intent i;
            if (from.equals("troco")) {
                i = new Intent(this, SelectActivity.class);
                startActivity(i);
                finish();
            } else {
                i = new Intent(this, ProductsActivity.class);
                startActivity(i);
                finish();
            }


        }
    }

    /**
     * Gertec version of the coupon. It checks printer status, prints the store logo when the first
     * sale has a positive store, then prints the same sections as printNFE with text sizes 18 to
     * 22 and a QR drawn by the Gertec API from NUMERONF. An error stops the coupon.
     * ImpressoraOutput runs in both finally blocks, so it is called twice on every run.
     */
    private void printNFEGertec(List<Sale> salesList, String PEDIDO, String FORMA, String NUMERONF) {
        Log.e("Imprimir nota",PEDIDO);
        SalesHelper sh = new SalesHelper(this);
        ProductHelper ph = new ProductHelper(this);
        Product p = new Product();

        try {
            gertecPrinter.getStatusImpressora();
            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(20);
            configPrint.setFonte("MONOSPACE");
            gertecPrinter.setConfigImpressao(configPrint);

            try {
                gertecPrinter.getStatusImpressora();
                p = salesList.get(0).product;
                if (p.id == 0 || p.id == 9999) {

                } else {

                    // Only a positive store on the first sale leads to a logo lookup.
                    if(salesList.get(0).store==0||salesList.get(0).store<=0){

                    }else {
                        Store store = this.sh.storeById(salesList.get(0).store);
                        String imagestore = store.image;
                        Bitmap logoLoja = ih.loadImageBitmap(this, imagestore);


                        Bitmap bmpMonochrome = Bitmap.createBitmap(logoLoja.getWidth(), logoLoja.getHeight(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bmpMonochrome);
                        ColorMatrix ma = new ColorMatrix();
                        ma.setSaturation(0);
                        Paint paint = new Paint();
                        paint.setColorFilter(new ColorMatrixColorFilter(ma));
                        canvas.drawBitmap(logoLoja, 0, 0, paint);

                        gertecPrinter.imprimeImagemBMP(logoLoja);
                    }
                    configPrint.setAlinhamento("CENTER");
                    // A homolog value of exactly 2 prints the HOMOLOGACAO banner, as in printNFE.
                    if (nfeConfig.homolog == 2) {
                        String HOMOLOG = "** NFC-e HOMOLOGACAO **" + "\n" + "\n";
                        HOMOLOG = HOMOLOG + "-----------------" + "\n";
                        HOMOLOG = HOMOLOG + "\n";
                        gertecPrinter.imprimeTexto(HOMOLOG);

                    }
                    String CUPOM = "";
                    CUPOM = CUPOM + "--------------------------------" + "\n";
                    CUPOM = CUPOM + "CUPOM FISCAL NFC-e" + "\n";

                    CUPOM = CUPOM + "--------------------------------" + "\n";
                    String EMPRESA = "";
                    configPrint.setAlinhamento("CENTER");
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto(CUPOM);
                    configPrint.setNegrito(true);
                    configPrint.setNegrito(false);
                    gertecPrinter.setConfigImpressao(configPrint);

                    EMPRESA = EMPRESA + nfeConfig.razao_social + "\n";
                    EMPRESA = EMPRESA + nfeConfig.endereco + "\n";
                    EMPRESA = EMPRESA + "cnpj:" + nfeConfig.cnpj + "\n";
                    EMPRESA = Util.replaceString(EMPRESA).toUpperCase();
                    EMPRESA = EMPRESA + "--------------------------------";
                    gertecPrinter.imprimeTexto(EMPRESA);
                    String INFO = "";
                    INFO = INFO + Util.replaceString(EVENTO.title) + "\n";
                    INFO = INFO + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                    INFO = INFO + "Operador: " + OPERADOR.name + "\n";
                    INFO = INFO + "--------------------------------";
                    gertecPrinter.imprimeTexto(INFO);

                    List<Sale> listaVendaTotal = sh.salesByVenda(PEDIDO);

                    Double TOTALVENDA = 0.00;
                    // Before each product line the style is set again to plain, left-aligned and
                    // size 18, because configPrint keeps whatever the previous block left in it.
                    for (Sale v : listaVendaTotal) {
                        Log.e("PRODUTO", v.product.title);
                        Product pp = v.product;
                        int tamanho = sh.salesByVendaTotal(PEDIDO, pp.id).size();
                        Double SUBTOTAL = pp.price * tamanho;
                        TOTALVENDA = TOTALVENDA + SUBTOTAL;
                        String STR = "";
                        STR = STR + produto(Util.replaceString(pp.title));
                        String QTD = "x" + tamanho;
                        QTD = quantidade(QTD);
                        STR = STR + QTD + " " + Util.converterDoubleString(SUBTOTAL);
                        configPrint.setNegrito(false);
                        configPrint.setItalico(false);
                        configPrint.setSublinhado(false);
                        configPrint.setAlinhamento("LEFT");
                        configPrint.setTamanho(18);
                        gertecPrinter.setConfigImpressao(configPrint);
                        gertecPrinter.imprimeTexto(STR);
                        // As in the note, when no tickets are printed the order is marked printed
                        // here once per product line.
                        if (!imprimirTicket) {
                            SALESH.updateSalePrintByVenda(PEDIDO);
                        }
                    }

                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------");
                    // The total prints right-aligned at size 22. Size 20 and centering are then
                    // restored for the divider that follows.
                    String RESUMO = "TOTAL PAGO: R$ " + Util.converterDoubleString(TOTALVENDA) + "\n";
                    configPrint.setAlinhamento("RIGHT");
                    configPrint.setTamanho(22);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto(RESUMO);
                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------");
                    // Here the payment method sits on its own line under the label, and the date
                    // comes before the CPF and the key. printNFE uses a different order.
                    String PAGAMENTO = "FORMA DE PAGAMENTO: " + "\n" + FORMA + "\n";
                    PAGAMENTO = PAGAMENTO + "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";
                    if (!CPF.equals("")) {
                        PAGAMENTO = PAGAMENTO + "CONSUMIDOR: " + CPF + "\n";
                    }
                    PAGAMENTO = PAGAMENTO + "CHAVE " + NUMERONF + "\n";
                    session.setNfe(0);
                    configPrint.setAlinhamento("LEFT");
                    configPrint.setTamanho(18);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto(PAGAMENTO);

                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------" + "\n");

                    Bitmap bitmap = null;

                    // The bitmap only checks that NUMERONF can be encoded. The Gertec API then
                    // draws its own 240 by 240 QR from the same text.
                    bitmap = TextToImageEncode(NUMERONF);

                    if (bitmap != null) {
                        configPrint.setAlinhamento("CENTER");
                        gertecPrinter.setConfigImpressao(configPrint);
                        gertecPrinter.imprimeBarCode(NUMERONF, 240, 240, "QR_CODE");
                    } else {
                        Log.e("Print Photo error", "the file isn't exists");
                    }

                    gertecPrinter.imprimeTexto("--------------------------------" + "\n" + "\n" + "\n");
                    // Feeds 30 lines after the closing divider.
                    gertecPrinter.avancaLinha(30);

                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }finally {
            try {
                gertecPrinter.ImpressoraOutput();

            } catch (GediException e) {
                e.printStackTrace();

            }
        }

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

    /**
     * Gertec version of the note. It prints an optional double-ficha banner with the order number
     * from the session, then the event, sector and operator, the product lines, the total, the
     * payment method and date, and DOCUMENTO NAO FISCAL. Nothing prints when the first sale's
     * product id is 0 or 9999. Like printNFEGertec, it calls ImpressoraOutput in both finally
     * blocks.
     */
    private void printNotaGertec(List<Sale> salesList, String PEDIDO, String FORMA) {
        Log.e("Imprimir nota",PEDIDO);
        SalesHelper sh = new SalesHelper(this);
        ProductHelper ph = new ProductHelper(this);

        Product p = new Product();

        try {

            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(20);
            configPrint.setFonte("MONOSPACE");
            gertecPrinter.setConfigImpressao(configPrint);

            try {
                gertecPrinter.getStatusImpressora();
                p = salesList.get(0).product;
                if (p.id == 0 || p.id == 9999) {

                } else {

                    configPrint.setAlinhamento("CENTER");
                    String EMPRESA = "";
                    EMPRESA = EMPRESA + "\n" +nfeConfig.razao_social + "\n";
                    EMPRESA = EMPRESA + nfeConfig.endereco + "\n";
                    EMPRESA = EMPRESA + "cnpj:" + nfeConfig.cnpj + "\n";
                    EMPRESA = Util.replaceString(EMPRESA).toUpperCase();
                    new StoreHelper(this);
                    gertecPrinter.avancaLinha(20);
                   // The banner shows session.getValorInicialFichaDupla(). The counter moves only
                   // after the second copy, so both copies print the same order number.
                   if(imprimirFichaDupla){
                       configPrint.setAlinhamento("CENTER");
                       configPrint.setNegrito(true);
                       configPrint.setSublinhado(false);
                       configPrint.setTamanho(35);
                       gertecPrinter.setConfigImpressao(configPrint);
                       gertecPrinter.imprimeTexto(" ************** \n Pedido # "+String.valueOf(session.getValorInicialFichaDupla())+"\n**************\n");
                   }

                    // The style is reset after the size-35 banner, so the info block prints bold,
                    // monospace and at size 20.
                    configPrint.setItalico(false);
                    configPrint.setNegrito(true);
                    configPrint.setTamanho(20);
                    configPrint.setFonte("MONOSPACE");
                    gertecPrinter.setConfigImpressao(configPrint);
                    String INFO = "";
                    INFO = INFO + Util.replaceString(EVENTO.title) + "\n";
                    INFO = INFO + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                    INFO = INFO + "Operador: " + OPERADOR.name + "\n";
                    INFO = INFO + "--------------------------------";

                    gertecPrinter.imprimeTexto(INFO);

                    List<Sale> listaVendaTotal = sh.salesByVenda(PEDIDO);

                    Double TOTALVENDA = 0.00;
                    for (Sale v : listaVendaTotal) {
                        Log.e("PRODUTO", v.product.title);
                        Product pp = v.product;
                        int tamanho = sh.salesByVendaTotal(PEDIDO, pp.id).size();
                        Double SUBTOTAL = pp.price * tamanho;
                        TOTALVENDA = TOTALVENDA + SUBTOTAL;
                        String STR = "";
                        STR = STR + produto(Util.replaceString(pp.title));
                        String QTD = "x" + tamanho;
                        QTD = quantidade(QTD);
                        STR = STR + QTD + " " + Util.converterDoubleString(SUBTOTAL);
                        configPrint.setNegrito(false);
                        configPrint.setItalico(false);
                        configPrint.setSublinhado(false);
                        configPrint.setAlinhamento("LEFT");
                        configPrint.setTamanho(18);
                        gertecPrinter.setConfigImpressao(configPrint);
                        gertecPrinter.imprimeTexto(STR);
                        if (!imprimirTicket) {
                            SALESH.updateSalePrintByVenda(PEDIDO);
                        }
                    }
                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------");
                    String RESUMO = "TOTAL PAGO: R$ " + Util.converterDoubleString(TOTALVENDA) + "\n";
                    configPrint.setAlinhamento("RIGHT");
                    configPrint.setTamanho(22);
                    gertecPrinter.setConfigImpressao(configPrint);

                    gertecPrinter.imprimeTexto(RESUMO);

                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------");
                    String PAGAMENTO = "FORMA DE PAGAMENTO: " + "\n" + FORMA + "\n";
                    PAGAMENTO = PAGAMENTO + "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";

                    configPrint.setAlinhamento("LEFT");
                    configPrint.setTamanho(18);
                    gertecPrinter.setConfigImpressao(configPrint);

                    gertecPrinter.imprimeTexto(PAGAMENTO);

                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(20);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto("--------------------------------");
                    gertecPrinter.imprimeTexto("DOCUMENTO NAO FISCAL");

                    gertecPrinter.imprimeTexto("--------------------------------" + "\n" + "\n" + "\n");
                    gertecPrinter.avancaLinha(30);

                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();

            }
        }

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }

        // Ficha dupla prints the note a second time before advancing the counter
        if(imprimirFichaDupla){
            // For example, the first call sees vezes 0, sets it to 1 and prints the note again.
            // The nested call sees 1 and calls updateFichaDupla, and then both calls return.
            if(vezes<1){
                vezes=vezes+1;
                printNotaGertec(salesList, PEDIDO, FORMA);
            }else{
                session.updateFichaDupla();
            }

        }
    }

    /**
     * Checks printer status, then prints two centered lines at sizes 19 and 17, followed by a
     * dotted rule and blank lines.
     */
    void gertecImprimirLogo() throws Exception {

        String NOME_EMPRESA = "Exemplo Sistemas Comerciais";

        configPrint.setTamanho(19);
        gertecPrinter.setConfigImpressao(configPrint);
        gertecPrinter.getStatusImpressora();
        configPrint.setAlinhamento("CENTER");
        gertecPrinter.setConfigImpressao(configPrint);
        gertecPrinter.imprimeTexto(NOME_EMPRESA);


        configPrint.setTamanho(17);
        configPrint.setAlinhamento("CENTER");
        gertecPrinter.setConfigImpressao(configPrint);
        gertecPrinter.imprimeTexto("sistemas.example");

        gertecPrinter.imprimeTexto("...............................\n\n\n\n\n");
    }

    /**
     * Gertec version of one ticket. Ordinary products first get the store logo, the event title,
     * the date with time, and a REIMPRESSAO line when status is 2. Every sale then gets a 190 by
     * 190 QR of its uuid and the title and price at size 30. Other ids get a footer with counter,
     * sector, operator id, payment and uuid, and ids 0 and 9999 get signature lines.
     */
    void printDataGertec(Product p,Sale s,String contador) throws IOException {

        try {
            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(18);
            gertecPrinter.setConfigImpressao(configPrint);

            try {
                gertecPrinter.getStatusImpressora();
                if(s.product.id==9999||s.product.id==0||s.product.id==-1||s.product.id==-2){

                }else {
                    String msgFooter = "";
                    Bitmap bitmapStore = null;
                    // SANGRIA and TROCO skip the logo load, so bitmapStore stays null for them
                    // even when their store_id is positive.
                    if(p.title.equals("SANGRIA")||p.title.equals("TROCO")){

                    }else {
                        if(p.store_id==0||p.store_id<=0){

                        }else {
                            Store store = sh.storeById(p.store_id);
                            String imagestore = store.image;
                            bitmapStore = ih.loadImageBitmap(this, imagestore);
                        }
                    }
                    String TITULO = "...";

                    if(p.store_id==0||p.store_id<=0) {

                    }else{
                        configPrint.setAlinhamento("CENTER");
                        gertecPrinter.setConfigImpressao(configPrint);
                        // A logo that fails to print, including a null bitmapStore, is caught
                        // here, so the ticket goes on without it.
                        try {
                            gertecPrinter.imprimeImagemBMP(bitmapStore);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    configPrint.setNegrito(true);
                    configPrint.setItalico(false);
                    configPrint.setSublinhado(false);
                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(25);
                    gertecPrinter.setConfigImpressao(configPrint);
                    TITULO = Util.replaceString(EVENTO.title);

                    gertecPrinter.imprimeTexto(TITULO);


                    configPrint.setNegrito(false);
                    configPrint.setItalico(false);
                    configPrint.setSublinhado(false);
                    configPrint.setAlinhamento("CENTER");
                    configPrint.setTamanho(16);
                    gertecPrinter.setConfigImpressao(configPrint);
                    Date horaCompleta = new Date();
                    //formatando somente a hora
                    SimpleDateFormat formataHora = new SimpleDateFormat("HH:mm");
                    String horaformatada = formataHora.format(horaCompleta);

                    String strDateFormat = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + " " + horaformatada;
                    // Two blank lines follow the date unless a REIMPRESSAO line comes right after
                    // it.
                    if(s.status!=2){
                        strDateFormat = strDateFormat+"\n\n";
                    }
                    gertecPrinter.imprimeTexto(strDateFormat);
                    if (s.status == 2) {
                        configPrint.setNegrito(true);
                        configPrint.setItalico(false);
                        configPrint.setSublinhado(false);
                        configPrint.setAlinhamento("CENTER");
                        configPrint.setTamanho(20);
                        gertecPrinter.setConfigImpressao(configPrint);
                        msgFooter = "";
                        msgFooter = msgFooter + " * REIMPRESSAO * " + "\n";
                        gertecPrinter.imprimeTexto(msgFooter);
                    }

                }
                // The QR and everything after it print for every sale, including ids 0, 9999, -1
                // and -2, which skipped the header above.
                configPrint.setAvancaLinhas(1);
                gertecPrinter.setConfigImpressao(configPrint);

                gertecPrinter.imprimeBarCode(s.uuid, 190, 190, "QR_CODE");
                gertecPrinter.avancaLinha(1);

                String PRODUTOSTR = "";

                configPrint.setAlinhamento("CENTER");
                configPrint.setNegrito(true);
                configPrint.setTamanho(30);
                gertecPrinter.setConfigImpressao(configPrint);
                PRODUTOSTR = PRODUTOSTR + Util.replaceString(p.title) + "\n";
                PRODUTOSTR = PRODUTOSTR + "R$ " + Util.converterDoubleString(p.price);


                gertecPrinter.imprimeTexto(PRODUTOSTR);

                String RODAPE = "";
                configPrint.setNegrito(false);
                configPrint.setItalico(false);
                configPrint.setSublinhado(false);
                configPrint.setAlinhamento("CENTER");
                configPrint.setTamanho(18);
                gertecPrinter.setConfigImpressao(configPrint);

                if (p.id == 0 || p.id == 9999) {

                } else {
                    RODAPE = RODAPE + contador + "\n";
                    // The footer shows the operator id rather than the name, and the sector title
                    // is not passed through replaceString.
                    RODAPE = RODAPE + session.SECTOR().title +" - Op: "+OPERADOR.id+" - "+ forma + "\n";
                    RODAPE = RODAPE + s.uuid + "\n\n\n";
                    gertecPrinter.setConfigImpressao(configPrint);

                    gertecPrinter.imprimeTexto(RODAPE);
                }

                String ASSINATURAS = "";
                if (s.product.id == 9999 || s.product.id == 0) {

                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "___________________________" + "\n";
                    ASSINATURAS = ASSINATURAS + "Ass: " + OPERADOR.name;
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "___________________________" + "\n";
                    ASSINATURAS = ASSINATURAS + "Ass: " + session.BOSS().name;
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";

                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                    ASSINATURAS = ASSINATURAS + "\n";
                }
                // For products other than 0 and 9999 ASSINATURAS is empty, so this call prints an
                // empty string.
                gertecPrinter.imprimeTexto(ASSINATURAS);
                gertecPrinter.avancaLinha(5);
                // Marked printed only once the whole ticket went out; a print error leaves it
                // unprinted.
                SALESH.updateSalePrint(s);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Inner release of the Gertec output. The outer finally below calls
                    // ImpressoraOutput once more.
                    gertecPrinter.ImpressoraOutput();
                } catch (GediException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Releases the Gertec output when the activity is destroyed, on top of the release in imprimir
     * after printing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("destroy","acabou");

        try {
            gertecPrinter.ImpressoraOutput();
        } catch (GediException e1) {
            Log.e("DESTROY",e1.getMessage().toString());
            e1.printStackTrace();
        }
    }

    /**
     * Background task that prints the note, or the coupon when no note is wanted, for
     * salesListGETNET using the byte-stream methods and the forma extra. onPreExecute reads the
     * list size, so salesListGETNET must be non-null before execute is called.
     */
    private class getnetNota extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("nota__", " " + salesListGETNET.size());
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (imprimirNota) {
                // The order code comes from the first sale of salesListGETNET, so an empty list
                // throws here.
                printNota(salesListGETNET, salesListGETNET.get(0).venda, forma);
            }

            // The coupon prints only when the note does not, so this task prints at most one
            // document.
            if (imprimirNf && !imprimirNota) {
                printNFE(salesListGETNET, salesListGETNET.get(0).venda, forma, NUMERONF);
            }
            return null;
        }

    }
    /**
     * Opens NewCardActivity and finishes this activity, the same way voltar leaves for its other
     * screens.
     */
    private void showNFC() {
        Intent i = new Intent(PrintActivityNonCieloActivity.this, NewCardActivity.class);
        startActivity(i);
        finish();
    }
    /**
     * Not calling super makes the back key do nothing on this screen. The activity finishes itself
     * only in voltar and showNFC.
     */
    @Override
    public void onBackPressed() {
    }
}
