/*
 * Builds the closing summary for the current cash register session, on screen and on the printer.
 * onCreate reads the event, operator, supervisor and register from Session and picks one of two
 * layouts by BOSS.tecnico. Only when tecnico is 1 does it query the sales helpers and fill a
 * sector, store and product breakdown plus totals by payment method. printFechamento recomputes
 * similar figures and prints them as a partial report through printMsg and printMsgLeft, which all
 * mutate the one shared configPrint. Swiping the button opens a print-closing activity unless a
 * sales sync is running, and requisita posts closing data with Volley and records the outcome in
 * shared preferences.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.gertec.gedi.exceptions.GediException;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.db.DatabasHandler;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.Util;

public class FechamentoActivity extends AppCompatActivity {

    /**
     * Container that onCreate appends sector headers, store headers, product rows, store totals
     * and dividers to, in that order; it is only looked up in the full layout.
     */
    LinearLayout linear;
    SalesHelper salesHelper;
    StoreHelper storeHelper;
    StoreHelper sh;
    ProductHelper productHelper;
    SectorHelper sectorHelper;
    OperationHelper OH;

    /**
     * Session snapshots taken once in onCreate; printFechamento reuses them, except the supervisor
     * name, which it reads from the session again.
     */
    Evento EVENTO;
    Operador OPERADOR;
    Operador BOSS;
    Caixa CAIXA;

    SharedPreferences prefs;

    List<Operation>  listarVendasCanceladas;
    /**
     * Sum of voucher, debit, cash and credit over every cancelled operation of this register,
     * accumulated in onCreate.
     */
    Double valorCancelado = 0.0;

    List<Sector> listSector;
    List<Store> listStore;
    List<Sale> listSale;

    TextView ttDinheiro,ttDebito,ttCredito,ttVoucher,ttVendas,tvTotalCancelamento,ttCashless;
    TextView cartoesCashless,creditosCashless;
    TextView sangria,troco,totalapagar;
    TextView titulo, data , nome, cpf;
    ImageButton btnPrintResume;

    private ProgressDialog pDialog;
    Util util;
    Session session;
    String BASE_URL;
    BaseUrl BU;
    /**
     * Intent extra, false when absent; when true and the activity was not opened from config, the
     * back button clears the session before leaving.
     */
    boolean fechado;

    /**
     * Intent extra, false when absent; true sends the back button to SelectActivity instead of
     * ConfigTecnicoActivity.
     */
    boolean origemConfig;
    ImageView btnBack;
    ImageHelper ih;


    private DatabasHandler db;

    private GertecPrinter gertecPrinter;
    /**
     * Single print configuration shared by every print helper; each helper sets italic, bold,
     * size, alignment and font again before printing, so settings from one call do not leak into
     * the next.
     */
    private ConfigPrint configPrint = new ConfigPrint();


    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the chosen layout is drawn full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        session = new Session(this);
        EVENTO = session.EVENTO();
        OPERADOR = session.OPERADOR();
        BOSS = session.BOSS();
        CAIXA = session.CAIXA();

        // btnBack and awesome_btn are looked up below for both layouts, so each layout must
        // declare those ids or the listener calls throw NullPointerException.
        if(BOSS.tecnico == 1){
            setContentView(R.layout.activity_fechamento);
        }else {
            setContentView(R.layout.activity_fechamento_indisponivel);
        }

        gertecPrinter = new GertecPrinter(this, getApplicationContext());

        sh = new StoreHelper(this);
        ih = new ImageHelper(this);

        BU = new BaseUrl(this);
        BASE_URL = BU.URL;

        origemConfig = getIntent().getBooleanExtra("origemConfig",false);
        fechado = getIntent().getBooleanExtra("fechado",false);


        util = new Util(this);

        btnBack = findViewById(R.id.btnBack);

        // The activity is not finished here; the new screen is stacked on top of it.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = null;
                if(origemConfig){
                    it = new Intent(FechamentoActivity.this, SelectActivity.class);
                }else {
                    if (fechado) {
                        session.limpar();
                    }
                    it = new Intent(FechamentoActivity.this, ConfigTecnicoActivity.class);

                }
                startActivity(it);
            }
        });

        final ProSwipeButton btFechar = findViewById(R.id.awesome_btn);
        btFechar.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // While the static sync flag is set, closing is refused with a failure icon and a
                // toast, and encerrar is not called.
                if (!ProductsActivity.SINCRONIZANDO_VENDAS) {
                    btFechar.showResultIcon(true);
                    // encerrar runs 500 ms after the success icon is shown on the swipe button.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            encerrar();
                        }
                    }, 500);
                }else {
                    btFechar.showResultIcon(false);
                    Toast.makeText(FechamentoActivity.this, "Existe um sincronismo em andamento, aguarde seu término!",Toast.LENGTH_LONG).show();
                }

            }
        });


        // Every view used below exists only in the full layout, so the summary is built only for
        // this case.
        if(BOSS.tecnico == 1){

            btnPrintResume = findViewById(R.id.btnPrintResume);
            btnPrintResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printFechamento();
                }
            });
            linear = findViewById(R.id.linear);
            titulo = findViewById(R.id.eventName);
            data = findViewById(R.id.eventDate);
            nome = findViewById(R.id.operatorName);
            cpf = findViewById(R.id.operatorCPF);
            ttDebito = findViewById(R.id.tvTotalDebito);
            ttCredito = findViewById(R.id.tvTotalCredito);
            ttDinheiro = findViewById(R.id.tvTotalDinheiro);
            ttVoucher = findViewById(R.id.tvTotalVoucher);
            ttVendas = findViewById(R.id.tvTotalVendas);
            ttCashless = findViewById(R.id.tv47);


            tvTotalCancelamento = findViewById(R.id.tvTotalCancelamento);
            cartoesCashless = findViewById(R.id.tvCartoesVendidos);
            creditosCashless = findViewById(R.id.tvCreditosCashless);
            sangria = findViewById(R.id.tvTotalSangria);
            troco = findViewById(R.id.tvTotalTroco);
            totalapagar = findViewById(R.id.tvTotalaPagar);

            titulo.setText(EVENTO.title);
            // A date_event in year-month-day order, split on '-', is shown as day/month/year; a
            // value with fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] datainicio = EVENTO.date_event.split("-");
            data.setText(datainicio[2] +"/"+datainicio[1]+"/"+datainicio[0]);
            nome.setText(OPERADOR.name);
            cpf.setText(OPERADOR.cpf);

            OH    = new OperationHelper(this);
            listarVendasCanceladas = OH.listarVendasCanceladas(CAIXA.uuid);

            for (Operation op: listarVendasCanceladas){
                valorCancelado += op.voucher + op.debito + op.dinheiro + op.credito;
            }


            sectorHelper = new SectorHelper(this);
            listSector = sectorHelper.sectorsCompany(EVENTO.company_id);


            storeHelper = new StoreHelper(this);
            listStore = storeHelper.storesCompany(EVENTO.company_id);

            salesHelper = new SalesHelper(this);
            // The loop below uses only the sector of each entry and asks the helper again for that
            // sector's stores and products.
            listSale = salesHelper.salesCaixaGroupSector(CAIXA);

            productHelper = new ProductHelper(this);


            double totalCancelamento = 0.0;
            for(Sale s: listSale){

                TextView tvSetor = new TextView(this);
                tvSetor.setText("Setor: "+sectorHelper.sectorById(s.sector).title);
                tvSetor.setTypeface(null, Typeface.BOLD);
                tvSetor.setTextSize(20);
                linear.addView(tvSetor);

                // Second level: the stores that sold in this sector for this register, each
                // followed by its product rows.
                List<Sale> listSales = salesHelper.salesCaixaGroupStore(s.sector, CAIXA);
                for(Sale sale: listSales){
                    Log.e("store", ""+sale.store);
                    TextView tvLoja = new TextView(this);
                    tvLoja.setTypeface(null, Typeface.BOLD);
                    tvLoja.setText(" " + storeHelper.storeById(sale.store).title);
                    linear.addView(tvLoja);

                    List<Sale> listSalesProducts = salesHelper.salesCaixaGroupProduct(sale.store,sale.sector, CAIXA);

                    Double totalStore = 0.0;
                    for(Sale saleProduct: listSalesProducts) {
                        // Product ids 0 and 9999 are left out of the on-screen rows and of the
                        // store total; printFechamento has no such filter, so the printed list can
                        // include rows that this screen omits.
                        if (saleProduct.PRODUTO != 0 && saleProduct.PRODUTO != 9999) {
                            // The quantity comes from a separate count rather than from the
                            // grouped row; the line value is quant times price, for example 3 x
                            // 4.50 gives 13.50.
                            int quant = salesHelper.AmountProducts(sale.store, s.sector, saleProduct.PRODUTO, CAIXA);



                            // Each product gets its own four-column grid, so the column widths
                            // below have to be set on every row.
                            GridLayout gridLayout = new GridLayout(this);
                            gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                            gridLayout.setColumnCount(4);
                            linear.addView(gridLayout);

                            //Cria colunas
                            TextView nomeProduto = new TextView(this);
                            TextView quantidade = new TextView(this);
                            TextView Preco = new TextView(this);
                            TextView valor = new TextView(this);

                            valor.setTypeface(null, Typeface.BOLD);


                            //Define largura das colunas [Planejar com base na largura do aparelho]
                            Display display = getWindowManager().getDefaultDisplay();

                            // Screen width is split into fifths: the name takes two, and quantity,
                            // unit price and line value take one each; a 1080 px screen gives 216
                            // px columns and a 432 px name.
                            int largura = display.getWidth() / 5 ;

                            nomeProduto.setWidth(largura * 2);
                            quantidade.setWidth(largura );
                            Preco.setWidth(largura);
                            valor.setWidth(largura);

                            //Define textView com respectivo valor
                            nomeProduto.setText("    "+productHelper.PRODUTOBY_ID(saleProduct.PRODUTO).title);
                            quantidade.setText("x " + quant);
                            Preco.setText(Util.converterDoubleString(saleProduct.price));

                            valor.setText("R$ " + Util.converterDoubleString(quant * saleProduct.price));

                            //Adiciona TextView como coluna
                            gridLayout.addView(nomeProduto);
                            gridLayout.addView(quantidade);
                            gridLayout.addView(Preco);
                            gridLayout.addView(valor);

                            totalStore = totalStore + (quant * saleProduct.price);

                        }
                    }

                    // Cancelled items of this store and sector; the CANCELAMENTOS header is only
                    // added when at least one exists.
                    List<Sale> listSalesProductsCancelados = salesHelper.salesCaixaCancelados(sale.store,s.sector, CAIXA);
                    TextView canc = new TextView(this);
                    canc.setText("CANCELAMENTOS");
                    if (listSalesProductsCancelados.size()  > 0){
                        linear.addView(canc);
                    }
                    for(Sale saleProduct: listSalesProductsCancelados) {

                        // Cancelled rows take their name from saleProduct.product.id, not from
                        // PRODUTO as the sold rows do.
                        int quant = salesHelper.AmountProductsCanceled(sale.store, s.sector, saleProduct.PRODUTO,CAIXA);

                        GridLayout gridLayout = new GridLayout(this);
                        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                        gridLayout.setColumnCount(4);
                        linear.addView(gridLayout);

                        //Cria colunas
                        TextView nomeProduto = new TextView(this);
                        TextView quantidade = new TextView(this);
                        TextView Preco = new TextView(this);
                        TextView valor = new TextView(this);

                        valor.setTypeface(null, Typeface.BOLD);

                        //Define largura das colunas [Planejar com base na largura do aparelho]
                        Display display = getWindowManager().getDefaultDisplay();

                        int largura = display.getWidth() / 5 ;

                        nomeProduto.setWidth(largura * 2);
                        quantidade.setWidth(largura );
                        Preco.setWidth(largura);
                        valor.setWidth(largura);

                        //Define textView com respectivo valor
                        nomeProduto.setText("    "+productHelper.PRODUTOBY_ID(saleProduct.product.id).title);
                        quantidade.setText("x " + quant);
                        Preco.setText(Util.converterDoubleString(saleProduct.price));
                        valor.setText("R$ "+Util.converterDoubleString(quant * saleProduct.price));

                        // Runs across every sector and store and ends up in tvTotalCancelamento.
                        totalCancelamento = totalCancelamento + (quant * saleProduct.price);

                        //Adiciona TextView como coluna
                        gridLayout.addView(nomeProduto);
                        gridLayout.addView(quantidade);
                        gridLayout.addView(Preco);
                        gridLayout.addView(valor);

                        // Cancelled value is also added to the store total, so sales of 20.00 plus
                        // cancellations of 5.00 show as Total R$ 25.00.
                        totalStore = totalStore + (quant * saleProduct.price);

                    }

                    // One full-width, right-aligned green total line closes each store, padded 30
                    // px from the right edge.
                    Display display = getWindowManager().getDefaultDisplay();
                    TextView Total = new TextView(this);
                    Total.setTypeface(null, Typeface.BOLD);
                    Total.setText("Total R$ " + Util.converterDoubleString(totalStore));
                    Total.setWidth(display.getWidth());
                    Total.setGravity(Gravity.RIGHT);
                    Total.setPadding(0,0,30,0);
                    Total.setTextColor(Color.parseColor("#30B55C"));
                    linear.addView(Total);
                }

                // A 1 px grey line separates consecutive sectors.
                View divider = new View(this);
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
                divider.setBackgroundColor(Color.parseColor("#999999"));

                linear.addView(divider);
            }

            // Prices of every cancelled product of the register, summed below and taken from the
            // cash total only.
            List<Sale> listSalesProductsCanceledCaixa = salesHelper.produtosCanceladosDoCaixa(CAIXA);

            Double totalDinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro;
            Double totalDebito = salesHelper.salesPaymentMethod(CAIXA).debito;
            Double totalCredito = salesHelper.salesPaymentMethod(CAIXA).credito;
            Double totalVoucher = salesHelper.salesPaymentMethod(CAIXA).voucher;
            Double totalCashless = salesHelper.salesPaymentMethod(CAIXA).cachless;
            Double totalDCancelados = 0.0;
            for(Sale sale: listSalesProductsCanceledCaixa) {
                totalDCancelados += sale.price;
            }
            Log.e("fechamento tt D", ""+totalDCancelados);

            // Only cash is reduced: with 100.00 in cash and 15.00 in cancelled prices, cash shows
            // 85.00 while debit, credit and voucher stay as returned.
            totalDinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro - totalDCancelados;


            // Cashless is shown on its own and is not part of totalGeral.
            Double totalGeral = totalDinheiro+totalDebito+totalCredito+totalVoucher;

            ttDebito.setText("R$ "+Util.converterDoubleString(totalDebito));
            ttCredito.setText("R$ "+Util.converterDoubleString(totalCredito));
            ttDinheiro.setText("R$ "+Util.converterDoubleString(totalDinheiro));
            ttVoucher.setText("R$ "+Util.converterDoubleString(totalVoucher));
            ttVendas.setText("R$ "+Util.converterDoubleString(totalGeral));
            ttCashless.setText("R$ "+Util.converterDoubleString(totalCashless));
            tvTotalCancelamento.setText("R$ "+Util.converterDoubleString(totalCancelamento)+"\n");

            List<Sale> listSangria = salesHelper.salesSangrias(CAIXA);
            List<Sale> listTroco = salesHelper.salesTrocos(CAIXA);

            //Cashless
            List<Sale> listCards = salesHelper.salesCards(CAIXA);
            List<Sale> listaCredits = salesHelper.salesCredits(CAIXA);

            Double Cards = 0.0;
            for(Sale sale : listCards) {
                Cards = Cards + sale.price;
            }

            Double Creditos = 0.0;
            for(Sale sale : listaCredits) {
                Creditos = Creditos + sale.price;
            }

            creditosCashless.setText("R$ "+Util.converterDoubleString(Creditos));
            cartoesCashless.setText(" x"+listCards.size()+" R$ "+Util.converterDoubleString(Cards));

            Double vSangria = 0.0;
            Double vTroco = 0.0;
            //sangria
            for(Sale s: listSangria){
                vSangria = vSangria + s.price;
            }
            //Troco
            for(Sale s: listTroco){
                vTroco = vTroco + s.price;
            }

            // Amount due is sales plus change minus withdrawals; for example 500.00 + 50.00 -
            // 200.00 gives 350.00.
            Double vtotalapagar = totalGeral +vTroco -vSangria;

            // Withdrawals are formatted as positive and shown with a minus sign written in front.
            sangria.setText("R$ -"+Util.converterDoubleString(vSangria));
            troco.setText("R$ "+Util.converterDoubleString(vTroco));
            totalapagar.setText("R$ "+Util.converterDoubleString(vtotalapagar));
        }


    }

    /**
     * Pushes the config twice, first bold and then not bold, centered and at size 20, prints msg
     * and feeds 20 lines. The finally block sends ImpressoraOutput even when printing throws, and
     * a GediException from that step is only logged.
     */
    private void printMsgCenter(String msg){

        //Define configuração da impressão
        configPrint.setItalico(false);
        configPrint.setNegrito(true);
        configPrint.setTamanho(20);
        configPrint.setFonte("MONOSPACE");
        gertecPrinter.setConfigImpressao(configPrint);

        try {

            //Define parametros de impressão
            configPrint.setNegrito(false);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento("CENTER");
            configPrint.setTamanho(20);
            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto(msg);

            //Avança "n" linhas
            gertecPrinter.avancaLinha(20);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                //Manda imprimir
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as printMsgCenter but left aligned; printFechamento sends its whole report
     * body through here in one call.
     */
    private void printMsgLeft(String msg){

        //Define configuração da impressão
        configPrint.setItalico(false);
        configPrint.setNegrito(true);
        configPrint.setTamanho(20);
        configPrint.setFonte("MONOSPACE");
        gertecPrinter.setConfigImpressao(configPrint);

        try {

            //Define parametros de impressão
            configPrint.setNegrito(false);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento("LEFT");
            configPrint.setTamanho(20);
            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto(msg);

            //Avança "n" linhas
            gertecPrinter.avancaLinha(20);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                //Manda imprimir
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the partial closing report: a header through separate printMsg calls, then one long
     * left-aligned text built from the database. Any exception, including one from the status
     * query, lands in the final catch, so header lines may already be printed when the body is
     * skipped.
     */
    private void printFechamento(){

        //Define configuração da impressão
        configPrint.setItalico(false);
        configPrint.setNegrito(true);
        configPrint.setTamanho(20);
        configPrint.setFonte("MONOSPACE");
        gertecPrinter.setConfigImpressao(configPrint);

        try {


            // Queried before anything is printed; a failure here skips the whole report.
            gertecPrinter.getStatusImpressora();


            //listas com conteudo do banco para imprimir
            SectorHelper sectorHelper = new SectorHelper(this);
            sectorHelper.sectorsCompany(EVENTO.company_id);

            StoreHelper storeHelper = new StoreHelper(this);
            storeHelper.storesCompany(EVENTO.company_id);

            SalesHelper salesHelper = new SalesHelper(this);
            List<Sale> listSale = salesHelper.salesCaixaGroupSector(CAIXA);

            new ProductHelper(this);

            new Util(this);

            // Each header line is a separate printMsg call with its own size, bold and line feed,
            // and each call sends its own output.
            printMsg("__________________________", 20, "CENTER", true, 1);
            printMsg("** PARCIAL **", 40, "CENTER",true, 1);
            printMsg("FECHAMENTO DE CAIXA", 20, "CENTER",false, 0);

            Date today = new Date();
            // Time as hours and minutes, date in the device locale's short format.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String reportHora = sdf.format(today);


            String reportDate = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
            //Print data operador e evento
            printMsg(reportDate + " " + reportHora, 20, "CENTER",true, 0);

            printMsg("__________________________\n\n", 20, "CENTER",true, 10);

            // The report body is built into txt and printed once at the end, so nothing from the
            // loops is printed if one of them throws.
            String txt = "";
            double totalAllCancelados = 0.0;

            //Percorre setores
            for(Sale s: listSale){


                //Imprime setores
                txt = txt + "Setor: "+sectorHelper.sectorById(s.sector).title+"\n";

                //Percorre lojas
                List<Sale> listSales = salesHelper.salesCaixaGroupStore(s.sector, CAIXA);
                for(Sale sale: listSales){

                    //Imprime lojas
                    txt = txt + " "+storeHelper.storeById(sale.store).title+"\n";

                    //Percorre produtos
                    List<Sale> listSalesProducts = salesHelper.salesCaixaGroupProduct(sale.store,s.sector, CAIXA);

                    Double totalStore = 0.0;

                    for(Sale saleProduct: listSalesProducts) {

                        //Contabiliza quantidade de produtos
                        int quant = salesHelper.AmountProducts(sale.store, s.sector, saleProduct.PRODUTO, CAIXA);

                        //Imprime
                        txt = txt + produto(Util.replaceString(saleProduct.product.title)) + quantidade("x" +quant) + " " + Util.converterDoubleString(quant * saleProduct.price)+"\n";

                        // Unlike the screen total, cancelled items are not added here, and the
                        // store total is written before the store's cancellation list.
                        totalStore = totalStore + (saleProduct.price * quant);

                    }

                    //Imprime
                    txt = txt + right("Total R$ "+ Util.converterDoubleString(totalStore)) + "\n\n";

                    //Exibe cancelamentos
                    List<Sale> listSalesProductsCancelados = salesHelper.salesCaixaCancelados(sale.store,s.sector, CAIXA);

                    if (listSalesProductsCancelados.size() > 0){
                        //Imprime
                        txt = txt + "  CANCELAMENTOS_____________\n";
                    }
                    //Percorre produtos cancelados
                    for(Sale saleProduct: listSalesProductsCancelados) {

                        //Contabiliza quantidade de produtos cancelados
                        int quant = salesHelper.AmountProductsCanceled(sale.store, s.sector, saleProduct.PRODUTO, CAIXA);

                        //Imprime
                        txt = txt + produto(Util.replaceString(saleProduct.product.title)) + quantidade("x" +quant) + " " + Util.converterDoubleString(quant * saleProduct.price)+"\n";

                        // Sum of cancellations over all stores, printed as the CANCELAMENTOS line.
                        totalAllCancelados = totalAllCancelados + (quant * saleProduct.price);

                    }

                }

            }

            //Total de valores recebidos
            List<Sale> listSalesProductsCanceledCaixa = salesHelper.produtosCanceladosDoCaixa(CAIXA);

            OperationHelper oh = new OperationHelper(this);

            List<Operation> listaPagToCancel = oh.listarVendasCanceladas(CAIXA.uuid);

            Double totalGeralCancelado = 0.0;

            // Adds all four payment amounts of each cancelled operation.
            for(Operation sale: listaPagToCancel) {
                totalGeralCancelado += sale.voucher;
                totalGeralCancelado += sale.debito;
                totalGeralCancelado += sale.dinheiro;
                totalGeralCancelado += sale.credito;

            }


            Double totalDinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro;
            Double totalDebito = salesHelper.salesPaymentMethod(CAIXA).debito;
            Double totalCredito = salesHelper.salesPaymentMethod(CAIXA).credito;
            Double totalVoucher = salesHelper.salesPaymentMethod(CAIXA).voucher;
            Double totalCashless = salesHelper.salesPaymentMethod(CAIXA).cachless;

            Double totalDCancelados = 0.0;
            Double totalDebitoCancelados = 0.0;
            Double totalCreditoCancelados = 0.0;
            Double totalVoucherCancelados = 0.0;


            for(Sale sale: listSalesProductsCanceledCaixa) {
                totalDCancelados += sale.price;
            }
            Log.e("fechamento tt D", ""+totalDCancelados);

            // Cash is reduced by the cancelled product prices the same way as on screen, so the
            // printed and displayed cash totals agree.
            totalDinheiro = salesHelper.salesPaymentMethod(CAIXA).dinheiro - totalDCancelados;


            Double totalGeral = totalDinheiro+totalDebito+totalCredito+totalVoucher;

            txt = txt + "__________________________\n\n";
            txt = txt + "DEBITO: R$ "+ Util.converterDoubleString(totalDebito)+"\n";
            txt = txt + "CREDITO: R$ "+Util.converterDoubleString(totalCredito)+"\n";
            txt = txt + "VOUCHER: R$ "+Util.converterDoubleString(totalVoucher)+"\n";
            txt = txt + "DINHEIRO: R$ "+Util.converterDoubleString(totalDinheiro)+"\n";
            txt = txt + "CASHLESS: R$ "+Util.converterDoubleString(totalCashless)+"\n";
            txt = txt + "CANCELAMENTOS: R$ "+Util.converterDoubleString(totalAllCancelados) + "\n";
            txt = txt + "TOTAL DE VENDAS: R$ "+Util.converterDoubleString(totalGeral)+"\n";

            //Cashless
            List<Sale> listSaleCards = salesHelper.salesCards(CAIXA);
            List<Sale> listSaleCredits = salesHelper.salesCredits(CAIXA);

            Double Cards = 0.0;
            for(Sale sale: listSaleCards) {
                Cards = Cards + sale.price;
            }
            Double Creditos = 0.0;
            for(Sale sale: listSaleCredits) {
                Creditos = Creditos + sale.price;
            }

            List<Sale> listSangria = salesHelper.salesSangrias(CAIXA);
            List<Sale> listTroco = salesHelper.salesTrocos(CAIXA);

            Double valorSangria = 0.0;
            Double valorTroco = 0.0;
            //sangria
            for(Sale s: listSangria){
                valorSangria = valorSangria + s.price;
            }
            //Troco
            for(Sale s: listTroco){
                valorTroco = valorTroco + s.price;
            }

            txt = txt + "__________________________\n\n";

            // Same formula as the screen: sales plus change minus withdrawals.
            Double vtotalapagar = totalGeral+valorTroco-valorSangria;

            txt = txt + "Cartoes Cashless: x"+listSaleCards.size()+" R$ "+Util.converterDoubleString(Cards)+"\n";
            txt = txt + "Creditos Cashless:  R$ "+Util.converterDoubleString(Creditos)+"\n";
            txt = txt + "SANGRIA: R$ -"+ Util.converterDoubleString(valorSangria)+"\n";
            txt = txt + "TROCO: R$ "+Util.converterDoubleString(valorTroco)+"\n";
            txt = txt + "***************************\n";
            txt = txt + "TOTAL: R$: "+Util.converterDoubleString(vtotalapagar)+"\n";
            txt = txt + "***************************\n";
            txt = txt + "__________________________\n\n";
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "___________________________\n";

            txt = txt + "Ass: "+OPERADOR.name;
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";

            txt = txt + "___________________________\n";

            // Read from the session at print time rather than from the BOSS field.
            txt = txt + "Ass: "+session.BOSS().name;
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";
            txt = txt + "\n";

            // The body, with a dotted line appended, goes out in one left-aligned call that feeds
            // 20 lines afterwards.
            printMsgLeft(txt + ".............................\n");


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * General form of the print helpers: size, alignment, bold and the number of lines fed
     * afterwards come from the caller, and the font is always MONOSPACE. Output is sent in finally
     * even after a print error.
     */
    private void printMsg(String msg, int tamanho, String alinhamento, boolean negrito, int avancaLinha){

        //Define configuração da impressão
        configPrint.setItalico(false);
        configPrint.setNegrito(negrito);
        configPrint.setTamanho(tamanho);
        configPrint.setFonte("MONOSPACE");
        gertecPrinter.setConfigImpressao(configPrint);

        try {

            //Define parametros de impressão
            configPrint.setNegrito(negrito);
            configPrint.setItalico(false);
            configPrint.setSublinhado(false);
            configPrint.setAlinhamento(alinhamento);
            configPrint.setTamanho(tamanho);
            gertecPrinter.setConfigImpressao(configPrint);

            gertecPrinter.imprimeTexto(msg);

            //Avança "n" linhas
            gertecPrinter.avancaLinha(avancaLinha);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                //Manda imprimir
                gertecPrinter.ImpressoraOutput();
            } catch (GediException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Left-pads value with spaces to a width of 32, or 8 when a first optional argument greater
     * than 0 is passed. A 14-character string at width 32 gets 18 spaces; a string at or over the
     * width gets none and is not cut.
     */
    private  String right(String value, Integer ...impressao) {
        int comprimentoPapel = 32;
        if (impressao.length > 0 && impressao[0] > 0){
            comprimentoPapel = 32 / 4;
        }

        int size = Math.round(comprimentoPapel - value.length());
        String space = "";
        for (int i = 0; i < size; i++) {
            space += " ";
        }

        value = space + value;
        return value;
    }

    /**
     * Right-pads the product name to 18 characters; a 4-character name gets 14 spaces, and longer
     * names are left whole, which pushes later columns to the right.
     */
    private  String produto(String value) {
        int size = Math.round(18 - value.length());
        for (int i = 0; i < size; i++) {
            value += " ";
        }

        return value;
    }

    /**
     * Right-pads the quantity text to 6 characters, so "x3" gets 4 spaces.
     */
    private  String quantidade(String value) {
        int size = Math.round(6 - value.length());
        for (int i = 0; i < size; i++) {
            value += " ";
        }

        return value;
    }



    /**
     * Empty on purpose of the code path: the hardware back key does nothing, and only btnBack
     * leaves this screen.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Shows a toast and opens one of two print-closing activities depending on the flag in Util;
     * this activity stays on the stack.
     */
    private void encerrar(){
        Toast.makeText(FechamentoActivity.this, "Fechando o Caixa", Toast.LENGTH_LONG).show();
        Intent it = util.isCielo ? new Intent(FechamentoActivity.this, PrintFechamentoActivity.class) : new Intent(FechamentoActivity.this, PrintFechamentoActivityNonCielo.class);

        startActivity(it);
    }

    /**
     * Stores whether the closing data reached the server under CaixaInfoFechamentoEnviado in the
     * PREFUSUARIO preferences; apply writes asynchronously.
     */
    private void DadosCaixaEnviado(boolean b){
        prefs = getSharedPreferences("PREFUSUARIO", MODE_PRIVATE);
        prefs.edit().putBoolean("CaixaInfoFechamentoEnviado",b).apply();
    }

    /**
     * Sends a form-encoded POST on a new Volley queue created for each call. Any successful
     * response marks the data as sent whatever its body says, and any error marks it as not sent.
     */
    private void requisita(String url, final String date,final String UUIDCAIXA) {
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());

        StringRequest sr = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DadosCaixaEnviado(true);
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.getMessage();
                DadosCaixaEnviado(false);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("caixa_uuid", UUIDCAIXA);
                params.put("fechado_em", date);
                params.put("operador_id", Integer.toString(OPERADOR.id));
                params.put("event_id",Integer.toString(EVENTO.id));
                params.put("sector_id",Integer.toString(session.SECTOR().id));
                return params;
            }
        };

        queue.add(sr);
    }

    /**
     * Formats the closing time and queues the POST from a background thread. requisita only
     * enqueues, so onPostExecute finishes the activity without waiting for the reply; the Volley
     * listeners still write the preference afterwards.
     */
    private class EnviarDadosFechamento extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String DateFehamento = getDateTime();
            String[] datafechamento = DateFehamento.split("/");

            // getDateTime returns year/month/day hours:minutes:seconds; splitting on '/' gives
            // year, month and "day time", and rejoining with '-' gives year-month-day followed by
            // the time.
            DateFehamento = datafechamento[0] + "-" + datafechamento[1] + "-" + datafechamento[2];

            // The endpoint is built from the configured base URL.
            String url = BASE_URL + "app/v0/caixa-info?TOKEN=YOUR_API_TOKEN";

            requisita(url, DateFehamento,CAIXA.uuid);

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            finish();
        }

    }

    /**
     * Current local time in year/month/day hours:minutes:seconds form, as split by
     * EnviarDadosFechamento.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

}
