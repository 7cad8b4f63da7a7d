/*
 * Shows a looping processing animation, then prints an NFC-e receipt for the sale whose rows match
 * the uuidVenda extra, and returns to ListarVendasActivity. A background thread started in
 * onCreate loads the sale rows, intent extras and NF-e configuration into fields, initializes the
 * Gertec printer, waits one second and calls imprimir. imprimir picks the output: printNFEGertec
 * drives GertecPrinter with a shared ConfigPrint when util.isGertec is set. Otherwise printNFE
 * writes formatted bytes to a Bluetooth RFCOMM socket opened by FindBluetoothDevice and
 * openBluetoothPrinter. Nothing is printed when the isGetNet flag is set or the session NF-e flag
 * is not 1. Afterwards the Bluetooth connection is closed and, on the UI thread, the activity
 * navigates back and finishes.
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import quameza.pdvs_.Models.NFeConfig;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Formatter;
import quameza.pdvs_.util.PrinterCommands;
import quameza.pdvs_.util.Util;
import quameza.pdvs_.util.Utils;

public class PrintNFeActivityNonCielo extends AppCompatActivity {
    /**
     * Read only by the listener thread started in beginListenData; closed by disconnectBT.
     */
    InputStream inputStream;
    Thread thread;
    /**
     * readBuffer holds the bytes of the current incoming line; readBufferPosition is the next free
     * index and is reset to 0 at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    String cpf;

    NFeConfig nfeConfig;
    NFeHelper nfeHelper;

    /**
     * Written by disconnectBT and read by the listener loop on another thread; volatile makes the
     * stop request visible to that loop.
     */
    volatile boolean stopWorker;
    /**
     * Replaced in onCreate by the numeroNF intent extra, which is null when the extra is absent.
     * It is printed as the key and encoded in the QR code.
     */
    String numeroNF = "00000000000";
    ImageHelper imageHelper;

    List<Sale> salesList;
    SalesHelper salesHelper;

    ProductHelper productHelper;

    StoreHelper storeHelper;

    Session session;
    String forma;
    Util util;
    private GEDI_PRNTR_e_Status status;
    private IGEDI iGedi = null;
    private IPRNTR iPrint = null;
    private ConfigPrint configPrint = new ConfigPrint();
    Boolean notPrint;
    /**
     * Set in onCreate to true only when session.getNfe() returns 1; imprimir prints nothing when
     * it is false.
     */
    boolean imprimirNf;
    /**
     * Static, so it is shared by every instance. openBluetoothPrinter sets it to 1 after a
     * successful connect, and nothing in this class sets it back to 0.
     */
    public static int CONNECTED = 0;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;
    CategorytHelper categoryHelper;
    Formatter textFormatter;

    private GertecPrinter gertecPrinter;
    String uuidVenda;

    ArrayList<Product> list;
    OutputStream outputStream;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_sale);
        session = new Session(this);
        salesHelper = new SalesHelper(this);
        uuidVenda = getIntent().getStringExtra("uuidVenda");

        // Glide must be started from the UI thread, so the animation setup is posted with
        // runOnUiThread while this thread goes on loading data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {//TELA QUE EXIBE UM GIF ENQUANTO ACESSA OS REGISTROS
                    @Override
                    public void run() {
                        ImageView imageView = findViewById(R.id.processando);
                        Glide.with(PrintNFeActivityNonCielo.this)
                                .load(R.drawable.processando)
                                .placeholder(R.drawable.processando)
                                .error(R.drawable.profile_pic)
                                .into(new DrawableImageViewTarget(imageView) {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                        // LOOP_FOREVER keeps the animation running until the
                                        // activity finishes, however long printing takes.
                                        if (resource instanceof GifDrawable) {
                                            ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                                        }
                                        super.onResourceReady(resource, transition);
                                    }
                                });

                    }
                });
                ArrayList<Product> list = new ArrayList<>();
                // Every later step depends on this list; if it comes back empty, salesList.get(0)
                // in imprimir throws, and the catch below shows the toast and returns to the list.
                salesList = salesHelper.salesByVenda(uuidVenda);
                forma = getIntent().getStringExtra("forma");
                numeroNF = getIntent().getStringExtra("numeroNF");
                cpf = getIntent().getStringExtra("cpf");
                nfeHelper = new NFeHelper(PrintNFeActivityNonCielo.this);
                nfeConfig = nfeHelper.getConfigs();
                session = new Session(PrintNFeActivityNonCielo.this);
                util = new Util(PrintNFeActivityNonCielo.this);
                storeHelper = new StoreHelper(PrintNFeActivityNonCielo.this);
                imageHelper = new ImageHelper(PrintNFeActivityNonCielo.this);
                productHelper = new ProductHelper(PrintNFeActivityNonCielo.this);
                categoryHelper = new CategorytHelper(PrintNFeActivityNonCielo.this);
                salesHelper = new SalesHelper(PrintNFeActivityNonCielo.this);
                textFormatter = new Formatter();
                imprimirNf = false;

                // printNFE and printNFEGertec call session.setNfe(0), so a later sale prints only
                // if the flag is set back to 1 elsewhere.
                if (session.getNfe() == 1) {
                    imprimirNf = true;
                }

                gertecPrinter = new GertecPrinter(PrintNFeActivityNonCielo.this, PrintNFeActivityNonCielo.this);
                try {
                    // The printer is set up before ChamaImpressao. A GediException here, or any
                    // exception that imprimir lets through, ends in the toast-and-return path
                    // below.
                    gertecPrinter.ImpressoraOutput();
                    gertecPrinter.ImpressoraInit();

                    ChamaImpressao();
                } catch (Exception e) {
                    // Toasts must be shown from the UI thread
                    final String message = e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                    // voltar already calls finish; the extra finish has no further effect.
                    voltar();
                    finish();
                }
            }
        }).start();
    }

    /**
     * The one-second sleep runs on the background thread, so the UI is not blocked. An interrupt
     * propagates as InterruptedException to the catch in onCreate.
     */
    private void ChamaImpressao() throws InterruptedException {
        Thread.sleep(1000);
        imprimir();
    }

    /**
     * Runs on the background thread from onCreate; only the final navigation is posted to the UI
     * thread.
     */
    private void imprimir() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });


        try {
            // A Bluetooth printer is used only when the device is neither GetNet nor Gertec.
            // Connection failures show a toast, and outputStream can stay null, so the writes in
            // printNFE then fail inside its own catch.
            if (!util.isGetNet && !util.isGertec) {
                FindBluetoothDevice();
                openBluetoothPrinter();
                // Repeats the assignment already made in openBluetoothPrinter. When no socket was
                // created this throws, and the catch below only logs it.
                outputStream = bluetoothSocket.getOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Iterates over a copy, because adding to salesList while looping over it directly would
        // throw ConcurrentModificationException. Rows whose product id is 0 or 9999 are appended
        // to the end a second time.
        for (Sale sale : new ArrayList<>(salesList)) {
            if (sale.product.id == 0 || sale.product.id == 9999) {
                salesList.add(sale);
            }
        }
        // The order number and payment method come from the first row, not from the forma extra.
        // An empty list throws IndexOutOfBoundsException here.
        String PEDIDO = salesList.get(0).venda;
        String FORMA = salesList.get(0).payment;

        if (!util.isGetNet) {

            // Copies each row's recorded sale price onto its product object before the list is
            // handed to a print method.
            for (Sale sale : salesList) {
                sale.product.price = sale.price;
            }
            if (imprimirNf) {
                if (util.isGertec) {
                    printNFEGertec(salesList, PEDIDO, FORMA, numeroNF);
                } else {
                    printNFE(salesList, PEDIDO, FORMA, numeroNF);
                }
            }
        }

        // outputStream stays null on the Gertec path and when no Bluetooth connection was opened,
        // so disconnectBT runs only for a Bluetooth session.
        if (outputStream != null) {
            try {
                disconnectBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // ImpressoraOutput is called again after printing. When the isGetNet flag is set, the
        // activity is not finished here and stays open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    gertecPrinter.ImpressoraOutput();
                } catch (GediException e) {
                    e.printStackTrace();
                }
                if (!util.isGetNet) {
                    voltar();
                    finish();
                }
            }
        });

    }

    /**
     * Right-pads a product title with spaces to 18 characters: "Agua" (4 chars) gets 14 spaces.
     * Titles of 18 or more characters get a negative count, the loop does not run, and the title
     * is returned uncut.
     */
    private String produto(String titulo) {
        int quantidadeEspacos = Math.round(18 - titulo.length());
        for (int x = 0; x < quantidadeEspacos; x++) {
            titulo += " ";
        }
        return titulo;
    }

    /**
     * Right-pads the quantity text to 6 characters, so "x3" becomes "x3" plus 4 spaces. Together
     * with produto, the amount in each item line starts at column 25 unless the title is longer
     * than 18 characters.
     */
    private String quantidade(String quantidade) {
        int quantidadeEspacos = Math.round(6 - quantidade.length());
        for (int x = 0; x < quantidadeEspacos; x++) {
            quantidade += " ";
        }
        return quantidade;
    }

    /**
     * Encodes the text as a 240×240 QR matrix and copies it pixel by pixel into an RGB_565 bitmap,
     * with set modules black and the rest white. On WriterException it logs and returns null,
     * which both print methods check.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        //Zxing code to generate barcode image code
        Bitmap bitmap = null;
        QRCodeWriter codeWriter;
        codeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = codeWriter.encode(Value, BarcodeFormat.QR_CODE, 240, 240);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();


        }
        return bitmap;

    }

    /**
     * If the adapter is off, the enable request is only started; the bonded-device lookup runs
     * right away without waiting for the user's answer. On any exception, such as a device with no
     * Bluetooth adapter, the error is logged and bluetoothDevice keeps its previous value.
     */
    void FindBluetoothDevice() {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // The first bonded device whose name equals one of six fixed printer names is
                // chosen. A device reporting a null name throws here and ends the search in the
                // catch below.
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().equals("GL-28")) {
                        bluetoothDevice = device;
                        break;
                    } else if (device.getName().equals("MPT-II")) {
                        bluetoothDevice = device;
                        break;
                    } else if (device.getName().equals("BT58")) {
                        bluetoothDevice = device;
                        break;
                    } else if (device.getName().equals("InnerPrinter")) {
                        bluetoothDevice = device;
                        break;
                    } else if (device.getName().equals("IposPrinter")) {
                        bluetoothDevice = device;
                        break;
                    } else if (device.getName().equals("POS_Printer")) {
                        bluetoothDevice = device;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                if (dev.getAddress().equals("00:11:22:33:44:55")) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a null bluetoothDevice, ends here with a toast. CONNECTED then stays 0
     * and outputStream keeps its previous value.
     */
    void openBluetoothPrinter() throws IOException {
        try {
            //Standard uuid from string //
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // connect() blocks until the RFCOMM connection succeeds or fails. The streams, the
            // listener thread and CONNECTED are set up only after it succeeds.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();
            beginListenData();
            CONNECTED = 1;
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Impressora não encontrada", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Starts a thread that polls the socket's input stream and splits the incoming bytes into
     * newline-terminated ASCII lines. It runs until it is interrupted, stopWorker is set, or a
     * read fails.
     */
    void beginListenData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            thread = new Thread(new Runnable() {
                public void run() {
                    // Busy-polls available() rather than blocking on read, so the loop can notice
                    // stopWorker between checks.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = inputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // Copies only the readBufferPosition bytes collected so
                                        // far; the newline itself is not included.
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
                                        // The buffer is a fixed 1024 bytes; more than that without
                                        // a newline throws ArrayIndexOutOfBoundsException, which
                                        // the catch below turns into a stop.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure, including reading from a stream that disconnectBT has
                            // closed, ends the listener loop.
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
     * Writes the receipt in order: an optional test banner, header, company block, operator block,
     * item lines, total, payment block and QR code. Each section goes to outputStream with
     * alignment and format bytes first. Any exception, including a null outputStream, is caught at
     * the end, so a receipt can stop partway.
     */
    private void printNFE(List<Sale> list, String PEDIDO, String FORMA, String NUMERONF) {
        SalesHelper salesHelper = new SalesHelper(PrintNFeActivityNonCielo.this);
        ProductHelper productHelper = new ProductHelper(PrintNFeActivityNonCielo.this);
        Product xProduto = new Product();
        try {

            // The list argument is used only for this check. A first row with product id 0 or 9999
            // skips the whole receipt.
            if (list.get(0).product.id == 0 || list.get(0).product.id == 9999) {
                return;
            }

            // When homolog equals 2, the homologation banner is printed before the header.
            if (nfeConfig.homolog == 2) {
                String nfce = "** NFC-e HOMOLOGACAO **\n\n-----------------\n\n";
                if (!util.isGetNet) {
                    printText(nfce.getBytes());
                }
            }

            String cuponPrint = "CUPOM FISCAL NFC-e\n";
            String divisora1 = "--------------------------------\n";
            String cupon = "--------------------------------\n" + cuponPrint;
            if (!util.isGetNet) {
                writeWithFormat(cupon.getBytes(), textFormatter.height().get(), Formatter.centerAlign());
            }
            String quebra = "\n";

            String empresa = quebra + nfeConfig.razao_social + "\n";
            String endereço = empresa + nfeConfig.endereco + "\n";
            String cnpj = endereço + "cnpj:" + nfeConfig.cnpj + "\n";
            // Company name, address and CNPJ are passed through Util.replaceString and then
            // upper-cased; the divider is appended afterwards, so it is left unchanged.
            String empresaImprimir = Util.replaceString(cnpj).toUpperCase() + divisora1;
            Formatter texto = new Formatter();
            if (!util.isGetNet) {
                writeWithFormat(empresaImprimir.getBytes(), texto.get(), Formatter.centerAlign());
            }

            String txtTitle = Util.replaceString(session.EVENTO().title) + "\n";
            String txtSetor = txtTitle + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
            String OPERADOR = (txtSetor + "Operador: " + session.OPERADOR().name + "\n");
            String infoImprimir = OPERADOR + divisora1;
            if (!util.isGetNet) {
                writeWithFormat(infoImprimir.getBytes(), texto.get(), Formatter.centerAlign());
            }

            String txtItem = "PRODUTOS \n";
            txtItem += divisora1;
            if (!util.isGetNet) {
                writeWithFormat(txtItem.getBytes(), texto.get(), Formatter.centerAlign());
            }

            // The printed items come from a fresh query by order number. The duplicated rows and
            // copied prices from imprimir do not affect what is printed here.
            List<Sale> list_imprimir = salesHelper.salesByVenda(PEDIDO);
            Double total = 0.00;
            for (Sale sale2 : list_imprimir) {
                Product product2 = sale2.product;
                Double subTotal;
                // quantidade counts the rows salesByVendaTotal returns for this order and product,
                // and subTotal multiplies this row's price by that count. For example, a price of
                // 4.50 with 3 rows gives 13.50, which is added to total.
                int quantidade = salesHelper.salesByVendaTotal(PEDIDO, sale2.product.id).size();
                subTotal = sale2.price * quantidade;
                total += subTotal;
                String txtItemLoop = "";
                String nomeProduto = produto(Util.replaceString(product2.title));
                String quantidadeProduto = quantidade("x" + quantidade);
                txtItemLoop += nomeProduto + quantidadeProduto + " " + Util.converterDoubleString(subTotal) + "\n";
                if (!util.isGetNet) {
                    writeWithFormat(txtItemLoop.getBytes(), texto.small().get(), Formatter.leftAlign());
                }
            }

            if (!util.isGetNet) {
                // Alignment bytes are written directly, and printText adds no format prefix, so
                // these lines keep whatever text format was last sent.
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(divisora1.getBytes());
                String total_pago = "TOTAL PAGO: R$ " + Util.converterDoubleString(total) + "\n";
                outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                printText(total_pago.getBytes());
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(divisora1.getBytes());
            }
            String pagamento = "FORMA DE PAGAMENTO: " + FORMA + "\n";
            // cpf comes from the intent extra; if the extra is absent it is null, this call throws
            // NullPointerException, and the catch ends the receipt here.
            if (!cpf.equals("")) {
                pagamento += "CONSUMIDOR: " + cpf + "\n";
            }
            pagamento += "CHAVE " + NUMERONF + "\n";
            // The session flag is cleared before the payment block is written, so it stays 0 even
            // if a later write fails.
            session.setNfe(0);
            // Date and time both use the device's default locale.
            String data = "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())
                    + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";
            pagamento += data;
            Formatter textoData = new Formatter();
            if (!util.isGetNet) {
                writeWithFormat(pagamento.getBytes(), textoData.small().get(), Formatter.leftAlign());
            }
            //CRIA UM BITMAP COM O CODGO DE BARRAS QR CODE
            Bitmap bitmapqrCode = TextToImageEncode(NUMERONF);
            if (bitmapqrCode != null) {
                byte[] command = Utils.decodeBitmap(bitmapqrCode);
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                if (!util.isGetNet) {
                    printText(command);
                }
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
            // Adds a closing divider with three blank lines only when the isGetNet flag is set.
            if (util.isGetNet) {
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                String divisoraFim = divisora1 + "\n\n\n";
                printText(divisoraFim.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the alignment bytes, then the format bytes, then the text; the printer applies them
     * in that order. Returns false on IOException. A null outputStream throws
     * NullPointerException, which is not caught here and reaches the caller's catch.
     */
    public boolean writeWithFormat(byte[] buffer, final byte[] pFormat, final byte[] posição) {

        try {
            outputStream.write(posição);
            outputStream.write(pFormat);
            outputStream.write(buffer, 0, buffer.length);
            return true;
        } catch (IOException e) {
            Log.e("ERRO", "Exception during write", e);
            return false;
        }
    }

    //Close the connection to bluetooth printer.
    void disconnectBT() throws IOException {
        // stopWorker is set first so the listener loop exits once its stream is closed. If any
        // close throws, including on a null field, the remaining closes are skipped and the error
        // is only logged.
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
     * Sends raw bytes with no alignment or format prefix. An IOException is logged and not
     * reported to the caller.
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
     * Leaves the back button with no effect, so this screen is left only through voltar.
     */
    @Override
    public void onBackPressed() {
        // Não faz nada quando o botão "Voltar" é pressionado.
    }

    /**
     * Starts ListarVendasActivity and finishes this activity, so back navigation does not return
     * to the print screen.
     */
    public void voltar(){
        Intent i = new Intent(PrintNFeActivityNonCielo.this,ListarVendasActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Prints the same receipt through GertecPrinter, plus a store logo when the first row has a
     * positive store id. configPrint is one shared field: each section changes it and passes it to
     * setConfigImpressao before printing. ImpressoraOutput runs in both finally blocks, so it is
     * called twice on every exit, including the early return.
     */
    private void printNFEGertec(List<Sale> list, String PEDIDO, String FORMA, String NUMERONF) {
        Log.e("Imprimir nota", PEDIDO);
        SalesHelper salesHelper = new SalesHelper(PrintNFeActivityNonCielo.this);
        ProductHelper productHelper = new ProductHelper(PrintNFeActivityNonCielo.this);

        Product xProduto = new Product();
        try {

            gertecPrinter.getStatusImpressora();
            // Starting style: bold, size 20, monospace font. It applies to the banner and header
            // until later sections change it.
            configPrint.setItalico(false);
            configPrint.setNegrito(true);
            configPrint.setTamanho(20);
            configPrint.setFonte("MONOSPACE");
            gertecPrinter.setConfigImpressao(configPrint);

            try {
                gertecPrinter.getStatusImpressora();
                if (list.get(0).product.id == 0 || list.get(0).product.id == 9999) {
                    return;
                }
                // The store's image is loaded and printed as a logo. If loading yields no bitmap,
                // the exception skips the rest of the receipt through the inner catch.
                if (list.get(0).store != 0 && list.get(0).store > 0) {
                    /* IMPRIME LOGO DA EMPRESA */
                    String image = storeHelper.storeById(list.get(0).store).image;
                    Bitmap bmp = imageHelper.loadImageBitmap(PrintNFeActivityNonCielo.this, image);
                    Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(bmp2);
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    Paint p = new Paint();
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    c.drawBitmap(bmp, 0, 0, p);
                    gertecPrinter.imprimeImagemBMP(bmp);
                }
                // The CENTER alignment set here is applied to the printer only by the
                // setConfigImpressao call before the header.
                configPrint.setAlinhamento("CENTER");
                if (nfeConfig.homolog == 2) {
                    String nfce = "** NFC-e HOMOLOGACAO **\n\n-----------------\n\n";
                    gertecPrinter.imprimeTexto(nfce);
                }
                String cuponPrint = "CUPOM FISCAL NFC-e\n";
                String divisora1 = "--------------------------------";
                String cupon = "--------------------------------\n" + cuponPrint + "--------------------------------\n";
                configPrint.setAlinhamento("CENTER");
                gertecPrinter.setConfigImpressao(configPrint);
                gertecPrinter.imprimeTexto(cupon);

                configPrint.setNegrito(true);
                configPrint.setNegrito(false);
                // The company and operator blocks print centered, non-bold, at size 20.
                gertecPrinter.setConfigImpressao(configPrint);
                String empresa = nfeConfig.razao_social + "\n";
                String endereço = empresa + nfeConfig.endereco + "\n";
                String cnpj = endereço + "cnpj:" + nfeConfig.cnpj + "\n";
                String empresaImprimir = Util.replaceString(cnpj).toUpperCase() + divisora1;
                gertecPrinter.imprimeTexto(empresaImprimir);

                String txtTitle = Util.replaceString(session.EVENTO().title) + "\n";
                String txtSetor = txtTitle + "Setor: " + Util.replaceString(session.SECTOR().title) + "\n";
                String OPERADOR = (txtSetor + "Operador: " + session.OPERADOR().name + "\n");
                String infoImprimir = OPERADOR + divisora1;
                gertecPrinter.imprimeTexto(infoImprimir);

                List<Sale> list_imprimir = salesHelper.salesByVenda(PEDIDO);
                Double total = 0.00;
                // Each item line resets the style to plain, left-aligned, size 18; the line is
                // laid out by produto and quantidade as in printNFE.
                for (Sale sale2 : list_imprimir) {
                    Log.e("PRODUTO", sale2.product.title);
                    Product product2 = sale2.product;
                    Double subTotal;
                    int quantidade = salesHelper.salesByVendaTotal(PEDIDO, sale2.product.id).size();
                    subTotal = sale2.price * quantidade;
                    total += subTotal;
                    String txtItemLoop = "";
                    String nomeProduto = produto(Util.replaceString(product2.title));
                    String quantidadeProduto = quantidade("x" + quantidade);
                    txtItemLoop += nomeProduto + quantidadeProduto + " " + Util.converterDoubleString(subTotal);
                    configPrint.setNegrito(false);
                    configPrint.setItalico(false);
                    configPrint.setSublinhado(false);
                    configPrint.setAlinhamento("LEFT");
                    configPrint.setTamanho(18);
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeTexto(txtItemLoop);
                }

                // The divider is centered at size 20, the total is right-aligned at size 22, and
                // the style returns to size 20 for the closing divider.
                configPrint.setAlinhamento("CENTER");
                configPrint.setTamanho(20);
                gertecPrinter.setConfigImpressao(configPrint);
                gertecPrinter.imprimeTexto(divisora1);

                String total_pago = "TOTAL PAGO: R$ " + Util.converterDoubleString(total) + "\n";
                configPrint.setAlinhamento("RIGHT");
                configPrint.setTamanho(22);
                gertecPrinter.setConfigImpressao(configPrint);
                gertecPrinter.imprimeTexto(total_pago);

                configPrint.setAlinhamento("CENTER");
                configPrint.setTamanho(20);
                gertecPrinter.setConfigImpressao(configPrint);
                gertecPrinter.imprimeTexto(divisora1);

                // Unlike printNFE, the payment method goes on its own line, and the date comes
                // before the consumer and key lines.
                String pagamento = "FORMA DE PAGAMENTO: \n" + FORMA + "\n";
                String data = "DATA: " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())
                        + " " + DateFormat.getTimeInstance().format(new Date()) + "\n";
                pagamento += data;

                // A null cpf throws here, and the inner catch skips the rest of the receipt.
                if (!cpf.equals("")) {
                    pagamento += "CONSUMIDOR: " + cpf + "\n";
                }
                pagamento += "CHAVE " + NUMERONF + "\n";
                session.setNfe(0);

                configPrint.setAlinhamento("LEFT");
                configPrint.setTamanho(18);
                gertecPrinter.setConfigImpressao(configPrint);
                gertecPrinter.imprimeTexto(pagamento);

                configPrint.setAlinhamento("CENTER");
                configPrint.setTamanho(20);
                gertecPrinter.setConfigImpressao(configPrint);
                String divisoraFim = divisora1 + "\n";
                gertecPrinter.imprimeTexto(divisoraFim);

                //CRIA UM BITMAP COM O CODGO DE BARRAS QR CODE
                Bitmap bitmapqrCode = TextToImageEncode(NUMERONF);
                // The bitmap is used only as a check; imprimeBarCode draws the QR code itself from
                // NUMERONF at 240×240.
                if (bitmapqrCode != null) {
                    configPrint.setAlinhamento("CENTER");
                    gertecPrinter.setConfigImpressao(configPrint);
                    gertecPrinter.imprimeBarCode(NUMERONF, 240, 240, "QR_CODE");
                } else {
                    Log.e("Print Photo error", "the file isn't exists");
                }
                divisoraFim = divisora1 + "\n\n\n";
                gertecPrinter.imprimeTexto(divisoraFim);
                // Feeds 30 blank lines after the closing divider.
                gertecPrinter.avancaLinha(30);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    gertecPrinter.ImpressoraOutput();
                } catch (GediException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception E) {
            E.printStackTrace();
        } finally {
            try {
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

}
