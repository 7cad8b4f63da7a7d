/*
 * Builds the cash-register closing report screen for the current session's event, operator and
 * caixa. It fills the header with the event title, the reformatted event date and the operator's
 * name and CPF. It then adds views to the `linear` container, nesting three levels: each sector,
 * each store within it, and each sold and cancelled product line, with a green per-store total.
 * Finally it fills the payment-method totals and the cash balance. The balance is cash sales plus
 * troco minus sangria. Every query is run once in `onCreate` against `session.CAIXA()`, so the
 * report is a snapshot taken when the screen opens.
 */
package quameza.pdvs_;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.util.Util;

public class RelatorioActivity extends AppCompatActivity {
    Session session;
    Evento EVENTO;
    Operador OPERADOR;
    StoreHelper storeHelper;
    SectorHelper sectorHelper;
    SalesHelper salesHelper;

    List<Store> listStore;
    List<Sector> listSector;
    List<Sale> listSale;

    LinearLayout linear;
    TextView titulo;
    TextView data;
    TextView nome;

    TextView cpf;
    TextView ttDebito;
    TextView ttCredito;
    TextView ttVoucher;
    TextView ttDinheiro;
    TextView ttVendas;
    TextView sangria;
    TextView troco;
    TextView totalapagar;
    ProductHelper productHelper;
    Util util;

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before `setContentView`, because window features must
        // be set before the content is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fechamento);

        session = new Session(this);
        EVENTO = session.EVENTO();
        OPERADOR = session.OPERADOR();
        util = new Util(this);


        //region WIDGETS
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
        sangria = findViewById(R.id.tvTotalSangria);
        troco = findViewById(R.id.tvTotalTroco);
        totalapagar = findViewById(R.id.tvTotalaPagar);
        //#endregion

        titulo.setText(session.EVENTO().title);
        // `date_event` is split on dashes and the parts are reversed, so a value shaped YYYY-MM-DD
        // is shown as DD/MM/YYYY. A value with fewer than three parts throws
        // `ArrayIndexOutOfBoundsException` at the next line.
        String[] dataConvert = EVENTO.date_event.split("-");
        String dataReal = dataConvert[2] +"/"+dataConvert[1]+"/"+dataConvert[0];
        data.setText(dataReal);
        nome.setText(session.OPERADOR().name);
        cpf.setText(session.OPERADOR().cpf);

        sectorHelper  = new SectorHelper(this);
        // Both lookups are scoped to the event's `company_id`. The report itself resolves sector
        // and store titles by id, through `sectorById` and `storeById`.
        listSector = sectorHelper.sectorsCompany(session.EVENTO().company_id);

        storeHelper  = new StoreHelper(this);
        listStore = storeHelper.storesCompany(session.EVENTO().company_id);

        salesHelper = new SalesHelper(this);
        // Each returned row is used only as a key: its `sector` field drives one section of the
        // report.
        listSale = salesHelper.salesCaixaGroupSector(session.CAIXA());

        productHelper = new ProductHelper(this);


        // Views are appended in loop order, so the on-screen order is sector header, then for each
        // store its name, product rows, the CANCELAMENTOS header and its rows, and the store
        // total, then a divider.
        for (Sale i : listSale) {
            //Setar Setor
            TextView tvSetor = new TextView(RelatorioActivity.this);
            tvSetor.setText("Setor: " + sectorHelper.sectorById(i.sector).title);
            tvSetor.setTypeface(null, Typeface.BOLD);
            tvSetor.setTextSize(20);
            linear.addView(tvSetor);


            // Per-store rows for this sector and caixa. Both `store.store` and `store.sector` feed
            // the product query below.
            List<Sale> Lstore = salesHelper.salesCaixaGroupStore(i.sector, session.CAIXA());
            for (Sale store : Lstore) {
                Log.e("store", store.store + "");
                TextView tvLoja = new TextView(RelatorioActivity.this);
                tvLoja.setTypeface(null, Typeface.BOLD);
                tvLoja.setText(" " + storeHelper.storeById(store.store).title);
                linear.addView(tvLoja);

                List<Sale> LProdutos = salesHelper.salesCaixaGroupProduct(store.store, store.sector, session.CAIXA());
                // `valorSetor` is reset for every store, so despite its name it holds the store
                // subtotal shown in `totalStore`.
                Double valorSetor = 0.0;

                for (Sale p : LProdutos) {
                    // Rows whose `PRODUTO` is 0 or 9999 are skipped, so they appear neither as a
                    // line nor in `valorSetor`.
                    if(p.PRODUTO != 0 && p.PRODUTO != 9999){
                        // The quantity comes from a separate count query, while the unit price
                        // comes from the grouped row `p`.
                        int qtd = salesHelper.AmountProducts(store.store, i.sector, p.PRODUTO, session.CAIXA());
                        GridLayout gridLayout = new GridLayout(RelatorioActivity.this);
                        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                        gridLayout.setColumnCount(4);
                        linear.addView(gridLayout);

                        TextView itemNome = new TextView(RelatorioActivity.this);
                        TextView itemQtd = new TextView(RelatorioActivity.this);
                        TextView itemValor = new TextView(RelatorioActivity.this);
                        TextView itemSubTotal = new TextView(RelatorioActivity.this);
                        itemSubTotal.setTypeface(null, Typeface.BOLD);
                        Display display = getWindowManager().getDefaultDisplay();
                        // The width is split into fifths: the name gets two fifths and quantity,
                        // unit price and subtotal one fifth each. That fills the full width. For
                        // example, a 1000 px display gives columns of 400, 200, 200 and 200.
                        int width = display.getWidth() / 5;

                        itemNome.setWidth(width * 2);
                        itemQtd.setWidth(width);
                        itemValor.setWidth(width);
                        itemSubTotal.setWidth(width);


                        itemNome.setText("    " + productHelper.PRODUTOBY_ID(p.PRODUTO).title);
                        itemQtd.setText("x " + qtd);
                        itemValor.setText(Util.converterDoubleString(p.price));
                        // Subtotal is unit price times quantity. For example, 12.5 × 3 shows "R$
                        // 37,5"-style output via `converterDoubleString` and adds 37.5 to
                        // `valorSetor`.
                        itemSubTotal.setText("R$ " + Util.converterDoubleString(p.price * qtd));

                        gridLayout.addView(itemNome);
                        gridLayout.addView(itemQtd);
                        gridLayout.addView(itemValor);
                        gridLayout.addView(itemSubTotal);
                        valorSetor = valorSetor + (p.price * qtd);
                    }

                }
                // Cancelled rows for the same store, sector and caixa are listed under a red
                // heading. They are never added to or subtracted from `valorSetor`.
                List<Sale> salesCancel = salesHelper.salesCaixaCancelados(store.store, i.sector, session.CAIXA());
                TextView totalCanceladas = new TextView(RelatorioActivity.this);
                totalCanceladas.setText("CANCELAMENTOS");
                totalCanceladas.setTextColor(getResources().getColor(R.color.vermelho));
                linear.addView(totalCanceladas);




                for (Sale c : salesCancel) {
                    // Cancelled quantity is counted with `AmountProductsCanceled`, keyed by
                    // `c.PRODUTO`.
                    int qtd = salesHelper.AmountProductsCanceled(store.store, i.sector, c.PRODUTO, session.CAIXA());
                    GridLayout gridLayout = new GridLayout(RelatorioActivity.this);
                    gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                    gridLayout.setColumnCount(4);
                    linear.addView(gridLayout);

                    TextView itemNome = new TextView(RelatorioActivity.this);
                    TextView itemQtd = new TextView(RelatorioActivity.this);
                    TextView itemValor = new TextView(RelatorioActivity.this);
                    TextView itemSubTotal = new TextView(RelatorioActivity.this);
                    itemSubTotal.setTypeface(null, Typeface.BOLD);
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth() / 5;

                    itemNome.setWidth(width * 2);
                    itemQtd.setWidth(width);
                    itemValor.setWidth(width);
                    itemSubTotal.setWidth(width);


                    // The name lookup here uses `c.product.id`, while the quantity query above
                    // uses `c.PRODUTO`.
                    itemNome.setText("    " + productHelper.PRODUTOBY_ID(c.product.id).title);
                    itemQtd.setText("x " + qtd);
                    itemValor.setText(Util.converterDoubleString(c.price));
                    itemSubTotal.setText("R$ " + Util.converterDoubleString(c.price * qtd));
                    // Only the subtotal column of a cancelled line is coloured red, which sets it
                    // apart from sold lines.
                    itemSubTotal.setTextColor(getResources().getColor(R.color.vermelho));

                    gridLayout.addView(itemNome);
                    gridLayout.addView(itemQtd);
                    gridLayout.addView(itemValor);
                    gridLayout.addView(itemSubTotal);

                }

                Display display = getWindowManager().getDefaultDisplay();
                TextView totalStore = new TextView(RelatorioActivity.this);
                totalStore.setTypeface(null, Typeface.BOLD);
                totalStore.setText("Total R$ " + Util.converterDoubleString(valorSetor));
                // The store total spans the full display width and is right-aligned with 30 px of
                // right padding, so it sits under the subtotal column.
                totalStore.setWidth(display.getWidth());
                totalStore.setGravity(Gravity.RIGHT);
                totalStore.setPadding(0,0,30,0);
                totalStore.setTextColor(Color.parseColor("#30B55C"));
                linear.addView(totalStore);
            }


            View divider = new View(RelatorioActivity.this);
            // A 1 px high, full-width grey view closes each sector section.
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Color.parseColor("#999999"));
            linear.addView(divider);

        }


        //region Totalizadores Forma de Pagamentos
        salesHelper.salesPaymentMethod(session.CAIXA());
        // Each payment-method total is read from its own `salesPaymentMethod` call on the same
        // caixa.
        Double vendasDinheiro = salesHelper.salesPaymentMethod(session.CAIXA()).dinheiro;
        Double vendasDebito = salesHelper.salesPaymentMethod(session.CAIXA()).debito;
        Double vendasCredito = salesHelper.salesPaymentMethod(session.CAIXA()).credito;
        Double vendasVoucher = salesHelper.salesPaymentMethod(session.CAIXA()).voucher;
        // `ticketsVendas` is the sum of all four methods and is shown as the overall sales total.
        Double ticketsVendas = vendasDinheiro + vendasDebito + vendasCredito + vendasVoucher;
        ttDebito.setText("R$ " + Util.converterDoubleString(vendasDebito));
        ttCredito.setText("R$ " + Util.converterDoubleString(vendasCredito));
        ttDinheiro.setText("R$ " + Util.converterDoubleString(vendasDinheiro));
        ttVoucher.setText("R$ " + Util.converterDoubleString(vendasVoucher));
        ttVendas.setText("R$ " + Util.converterDoubleString(ticketsVendas));
        //#endregion

        //region Sangrias e Trocos
        List<Sale> sangrias = salesHelper.salesSangrias(session.CAIXA());
        List<Sale> trocos = salesHelper.salesTrocos(session.CAIXA());
        Double totalSangria = 0.0;
        Double totalTrocos = 0.0;

        for (Sale s :sangrias){
            totalSangria = totalSangria + s.price;
        }

        for (Sale t : trocos){
            totalTrocos = totalTrocos + t.price;
        }

        // Subtracting credit, debit and voucher from the total leaves only cash sales. Troco is
        // then added and sangria removed. For example, with dinheiro 100, credito 50, debito 30,
        // voucher 20, trocos 10 and sangrias 40, the result is 200 − 50 − 30 − 20 + 10 − 40 = 70.
        Double totalCaixa = ticketsVendas - vendasCredito - vendasDebito - vendasVoucher + totalTrocos - totalSangria;
        // Sangria is shown with a leading minus sign because it is subtracted in `totalCaixa`.
        sangria.setText("R$ -" + Util.converterDoubleString(totalSangria));
        troco.setText("R$ " + Util.converterDoubleString(totalTrocos));
        totalapagar.setText("R$ " + Util.converterDoubleString(totalCaixa));
        //#endregion
    }
}
