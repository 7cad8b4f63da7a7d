/*
 * Prints the end-of-shift closing report for the current register on the Cielo terminal printer
 * and then ends the session. onCreate builds the session, helpers and printer attribute maps, then
 * starts the imprimir task, whose background step runs printData. printData queries sales grouped
 * by sector, store and product and sends each line to PrinterManager in order. When the task
 * finishes, onPostExecute reads the shared falhou flag: it either calls voltar to close the
 * session and return to the splash screen, or shows an error and finishes while keeping the
 * session.
 */
package quameza.pdvs_;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cielo.sdk.order.PrinterListener;
import cielo.sdk.printer.PrinterManager;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.util.Util;

public class PrintFechamentoActivity extends AppCompatActivity {
    Session session;
    /**
     * Extra passes of the whole report: printData decrements this before calling itself, so
     * starting at 1 the report prints twice and the recursion stops at 0.
     */
    int vezes = 1;
    /**
     * Set when the report stopped on an exception; the session is then kept so the closing can be
     * printed again.
     */
    boolean falhou;
    /**
     * One listener is shared by every print call; it only logs errors and paper-out and does
     * nothing on success, so printer-side failures never set falhou.
     */
    PrinterListener printerListener;
    PrinterManager printerManager;
    String TAG = "CIELO";
    Util U;
    ImageHelper ih;
    /**
     * Printer attribute maps filled by map(); all print calls reuse them, so map() must run before
     * the print task starts.
     */
    HashMap<String, Integer> alignLeft, alignCenter, alignRight;
    ArrayList<Sale> salesList;
    ArrayList<Product> list ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_sale);
        session = new Session(this);

        U = new Util(this);
        ih = new ImageHelper(this);
        // Must come before execute below, because printData reads alignLeft, alignCenter and
        // alignRight.
        map();
        printerManager = new PrinterManager(this);

        printerListener = new PrinterListener() {
            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError");
            }

            @Override
            public void onWithoutPaper() {
                Log.d(TAG, "onWithoutPaper");
            }

            @Override
            public void onPrintSuccess() {
            }
        };
        // Printing and the database queries run off the main thread; onPostExecute then calls
        // voltar(), or goes back with an error when the report stopped.
        new imprimir().execute();
    }

    private class imprimir extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... lists) {
            // printData catches every Exception itself and records it in falhou, so this catch
            // only covers what escapes that method's signature.
            try {
                printData();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, so the Toast and the activity switch
            // are done from the UI thread.
            if (falhou) {
                Toast.makeText(PrintFechamentoActivity.this, "Erro ao imprimir o fechamento", Toast.LENGTH_LONG).show();
                finish();
            } else voltar();
        }
    }

    /**
     * Left-pads text to centre it in 22 columns, or 8 when a positive size is given; no call here
     * passes a size. Example: "CPF: 123" has 8 chars, 22-8 = 14, so 7 leading spaces. spaces / 2
     * is integer division before Math.round, so an odd gap rounds down (9 chars gives 6 spaces).
     * Text of 22 chars or more gets no padding, and no trailing spaces are ever added.
     */
    private String center(String text, Integer... fontSize) {
        int width = 22;
        if (fontSize.length > 0) {
            if (fontSize[0] > 0) width = 8;
        }
        int textLength = text.length();
        int spaces = width - textLength;
        int emptyColumns = Math.round(spaces / 2);
        String textCentered = "";
        for (int x = 0; x < emptyColumns; x++) {
            textCentered += " ";
        }
        textCentered += text;
        return textCentered;
    }

    /**
     * Builds the three attribute maps passed to PrinterManager; product lines use them together as
     * the left, centre and right columns.
     */
    private void map() {
        alignLeft = new HashMap<>();
        alignLeft.put("key_attributes_align", 1);
        alignLeft.put("key_attributes_typeface", 0);
        alignLeft.put("key_attributes_textsize", 20);
        // Only the left map carries a margin, so left-aligned lines and the first column are
        // indented.
        alignLeft.put("key_attributes_marginleft", 20);

        alignCenter = new HashMap<>();
        alignCenter.put("key_attributes_align", 0);
        alignCenter.put("key_attributes_typeface", 1);
        alignCenter.put("key_attributes_textsize", 20);

        alignRight = new HashMap<>();
        alignRight.put("key_attributes_align", 2);
        alignRight.put("key_attributes_typeface", 2);
        alignRight.put("key_attributes_textsize", 20);
    }

    /**
     * Report order: grayscale logo, header, then per sector, per store, per product with store
     * total and cancellations, then payment summary, withdrawals and signatures. An exception
     * stops the rest of the report and sets falhou.
     */
    private void printData() throws IOException {
        try {

            SectorHelper sectorHelper          = new SectorHelper(this);
            sectorHelper.sectorsCompany(session.EVENTO().company_id);

            StoreHelper storeHelper = new StoreHelper(this);
            storeHelper.storesCompany(session.EVENTO().company_id);

            SalesHelper salesHelper     = new SalesHelper(this);
            // One row per sector with sales on this register; only its sector field is read, to
            // drive the outer loop.
            List<Sale> sales = salesHelper.salesCaixaGroupSector(session.CAIXA());
            new ProductHelper(this);
            new Util(this);

            // When no bitmap is returned, the logo is skipped with a log entry and the rest of the
            // report still prints.
            Bitmap bitmap = ih.loadImageBitmap(this, "");
            if (bitmap != null) {
                // The logo is redrawn onto a new ARGB_8888 bitmap through a saturation-0 colour
                // matrix, so a grayscale copy is printed and the loaded bitmap is left as it was.
                Bitmap bmpPrint = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmpPrint);
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                canvas.drawBitmap(bitmap, 0, 0, paint);
                printerManager.printImage(bmpPrint, alignCenter, printerListener);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
            printerManager.printText(center("-----------------------------"), alignCenter, printerListener);
            printerManager.printText(center("** FECHAMENTO DE CAIXA **"), alignCenter, printerListener);
            printerManager.printText(center(session.EVENTO().title), alignCenter, printerListener);
            // Date in the device locale's short format, taken when the report is printed.
            printerManager.printText(center(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())), alignCenter, printerListener);
            printerManager.printText(center(session.OPERADOR().name), alignCenter, printerListener);
            printerManager.printText(center("CPF: " + session.OPERADOR().cpf), alignCenter, printerListener);
            printerManager.printText(center("-----------------------------"), alignCenter, printerListener);
            printerManager.printText(center("\n"), alignCenter, printerListener);
            for (Sale s : sales) {
                printerManager.printText("Setor: " + sectorHelper.sectorById(s.sector).title, alignLeft, printerListener);
                // Stores that sold in this sector on this register, each giving one block of
                // product lines.
                List<Sale> sales2 = salesHelper.salesCaixaGroupStore(s.sector, session.CAIXA());
                for (Sale s2 : sales2) {
                    printerManager.printText(" " + storeHelper.storeById(s2.store).title, alignLeft, printerListener);
                    List<Sale> sales3 = salesHelper.salesCaixaGroupProduct(s2.store, s.sector, session.CAIXA());
                    // Reset for each store, so the printed total covers only that store's products
                    // in this sector.
                    Double total = 0.0;
                    for (Sale s3 : sales3) {
                        // Quantity sold comes from a separate count query, while the unit price
                        // comes from the grouped row. Example: 3 units at 5.0 add 15.0 to total
                        // and print "x3" with 15.0.
                        int vendidos = salesHelper.AmountProducts(s2.store, s.sector, s3.PRODUTO, session.CAIXA());
                        total += vendidos * s3.price;
                        String[] columns = new String[]{Util.replaceString(s3.product.title), "x" + vendidos, Util.converterDoubleString(vendidos * s3.price)};
                        // The map order must match the columns array: title left, quantity centre,
                        // amount right.
                        List<HashMap<String, Integer>> listMaps = new ArrayList<>();
                        listMaps.add(alignLeft);
                        listMaps.add(alignCenter);
                        listMaps.add(alignRight);
                        printerManager.printMultipleColumnText(columns, listMaps, printerListener);
                    }
                    printerManager.printText("Total R$ " + Util.converterDoubleString(total), alignRight, printerListener);

                    // Cancellations are listed under the store total and are not subtracted from
                    // it.
                    List<Sale> cancelados = salesHelper.salesCaixaCancelados(s2.store, s.sector, session.CAIXA());
                    // The header prints only when the store has at least one cancellation.
                    if(cancelados.size() > 0) printerManager.printText("  CANCELAMENTOS_____________", alignLeft, printerListener);
                    for (Sale item : cancelados) {
                        int amount = salesHelper.AmountProductsCanceled(s2.store, s.sector, item.PRODUTO, session.CAIXA());
                        Product product = item.product;
                        String[] columns = new String[]{Util.replaceString(product.title), "x" + amount, Util.converterDoubleString(amount * item.price)};
                        List<HashMap<String, Integer>> listMaps = new ArrayList<>();
                        listMaps.add(alignLeft);
                        listMaps.add(alignCenter);
                        listMaps.add(alignRight);
                        printerManager.printMultipleColumnText(columns, listMaps, printerListener);
                    }
                }
            }
            Double total_recebido = 0.0;
            Double total_cashless = 0.0;
            Double  debito = 0.0, credito = 0.0, voucher = 0.0, dinheiro = 0.0;
            List<Sale> produtosCancelados = salesHelper.produtosCanceladosDoCaixa(session.CAIXA());
            salesHelper.salesPaymentMethod(session.CAIXA());
            Double totalCancelado = 0.0;
            // Adds the price of every cancelled row for the register; only the cash figure is
            // reduced by this sum.
            for(Sale sale : produtosCancelados){
                totalCancelado += sale.price;
            }
            Log.e("fechamento tt D",""+totalCancelado);
            dinheiro = salesHelper.salesPaymentMethod(session.CAIXA()).dinheiro - totalCancelado;
            debito = salesHelper.salesPaymentMethod(session.CAIXA()).debito;
            credito = salesHelper.salesPaymentMethod(session.CAIXA()).credito;
            voucher = salesHelper.salesPaymentMethod(session.CAIXA()).voucher;
            total_cashless = salesHelper.salesPaymentMethod(session.CAIXA()).cachless;
            // The sales total adds cash, debit, credit and voucher; cashless is printed but left
            // out. Example: cash 100 with 10 cancelled gives 90, plus debit 50 and credit 30, for
            // 170.
            total_recebido = dinheiro + debito + credito + voucher;
            String string = "__________________________\n\n";
            string += "DEBITO: R$ "+Util.converterDoubleString(debito)+"\n";
            string += "CREDITO: R$ "+Util.converterDoubleString(credito)+"\n";
            string += "VOUCHER: R$ "+Util.converterDoubleString(voucher)+"\n";
            string += "DINHEIRO: R$ "+Util.converterDoubleString(dinheiro)+"\n";
            string += "CASHLESS: R$ "+Util.converterDoubleString(total_cashless)+"\n";
            string +="TOTAL DE VENDAS: R$ "+Util.converterDoubleString(total_recebido)+"\n";


            // Card and credit sales are only listed: card count and sum, and credit sum, without
            // changing total_recebido.
            List<Sale>  cards = salesHelper.salesCards(session.CAIXA());
            List<Sale> credits = salesHelper.salesCredits(session.CAIXA());

            Double cardTotal = 0.0;
            for(Sale s4 : cards){
                cardTotal += s4.price;
            }
            
            Double creditTotal = 0.0;
            for(Sale s5 : credits){
                creditTotal += s5.price;
            }


           List<Sale> sangrias = salesHelper.salesSangrias(session.CAIXA());
           List<Sale> trocos = salesHelper.salesTrocos(session.CAIXA());
            Double totalSangrias = 0.0, totalTrocos = 0.0;

            for(Sale sa : sangrias){
                totalSangrias += sa.price;
            }

            for(Sale tr : trocos){
                totalTrocos += tr.price;
            }

            string += "__________________________\n\n";
            // Final total adds change entries and subtracts withdrawals. Continuing the example,
            // 170 + 20 change - 40 withdrawals = 150.
            total_recebido= total_recebido + totalTrocos - totalSangrias;
            string += "Cartoes Cashless: x"+cards.size()+" R$ "+Util.converterDoubleString(cardTotal)+"\n";
            string += "Creditos Cashless:  R$ "+Util.converterDoubleString(creditTotal)+"\n";
            // totalSangrias is a positive sum; the minus sign is only text.
            string += "SANGRIA: R$ -"+Util.converterDoubleString(totalSangrias)+"\n";
            string += "TROCO: R$ "+Util.converterDoubleString(totalTrocos)+"\n";
            string += "***************************\n";
            string += "TOTAL: R$: "+ Util.converterDoubleString(total_recebido)+"\n";
            string += "***************************\n";
            string += "__________________________\n\n";
            string += "\n";
            string += "\n";
            string += "\n";
            string += "___________________________\n";
            // Blank lines leave room for the operator and supervisor signatures; the session's
            // BOSS name goes under the second line.
            string += "Ass: "+session.OPERADOR().name;
            string += "\n";
            string += "\n";
            string += "\n";
            string += "\n";
            string += "___________________________\n";
            string += "Ass: "+session.BOSS().name;
            string += "\n";
            string += "\n";
            string += "\n";
            string += "\n";
            string += "\n";
            string += ".............................\n";

            // The whole summary goes out as one left-aligned text block rather than line by line.
            printerManager.printText(string, alignLeft, printerListener);
            // Second pass reprints everything from the logo on; an exception in either pass sets
            // falhou.
            if (vezes > 0) {
                vezes--;
                printData();
            }
        } catch (Exception er) {
            er.printStackTrace();
            falhou = true;
        }
    }


    private void voltar() {
        // Ends the session before leaving, which is why the failure path in onPostExecute does not
        // call this.
        session.ENCERRAR();
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP removes any activities above an existing SplashActivity in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


}
