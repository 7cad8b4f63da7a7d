/*
 * Turns a recorded sale into a fiscal receipt request and then opens the print screen. The
 * constructor gathers the sale rows for one sale id, rebuilds the products at their sold prices,
 * sums the total and starts the gerarNF task at once. When the session's NFe flag is 1, the task
 * builds the JSON order and sends it through NFe.emitirNotaFiscal, keeping the returned number in
 * numeroNF. onPostExecute reads that number on the UI thread, marks the sale when the number is
 * set, and calls print.
 */
package quameza.pdvs_.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.PrintNFeActivityNonCielo;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

import webMania.NFe;

public class GerarNFe {
    Context ctx;
    ArrayList<Product> list;
    Activity activity;
    String UUIDVENDA;
    String VALORTOTAL;
    String FORMA;
    OperatorsHelper op;
    private ProgressDialog pDialog;
    NFe nFe;
    String CPF;
    String numeroNF   = "";
    Session session;
    private Util U;
    String BASE_URL;
    BaseUrl BU;
    /**
     * contexto must be an Activity, because print() casts it to Activity and finishes it.
     */
    public GerarNFe(Context contexto, String uuidVenda) {
        this.ctx            = contexto;
        this.op             = new OperatorsHelper(ctx);
        this.BU             = new BaseUrl(ctx);
        this.BASE_URL       = BU.URL;
        this.session        = new Session(ctx);
        this.U              = new Util(ctx);
        pDialog             = new ProgressDialog(ctx, R.style.AlertStyle);
        nFe                 = new NFe(ctx);
        activity            = new Activity();
        CPF                 = session.CPFCLIENTE();
        UUIDVENDA           = uuidVenda;
        SalesHelper sh                  = new SalesHelper(ctx);
        // The sale needs at least one row. Payment comes from the first row, and an empty list
        // throws IndexOutOfBoundsException. One row per unit sold, as CompleteSaleActivity sends them.
        List<Sale> sales                = sh.salesByVendaNotGroup(uuidVenda);
        FORMA               = sales.get(0).payment;
        double total        = 0;
        this.list           = new ArrayList<>();
        // Each sale row adds one product at the price it was sold for, so a product sold twice
        // appears twice in list.
        for (Sale s: sales){
            ProductHelper ph = new ProductHelper(ctx);
            Product p = ph.PRODUTOBY_ID(s.PRODUTO);
            p.price = s.price;
            list.add(p);
            total += s.price;
        }
        // Example: rows sold at 3.50 and 2.00 give 5.50, formatted here and sent later as
        // valor_pagamento.
        VALORTOTAL          = Util.converterDoubleString(total);
        // The task starts before the constructor returns, so every field it reads must be set
        // above this line.
        new gerarNF().execute();
    }

    /**
     * Clears the cart amounts, then opens the print screen with the sale id, payment, invoice
     * number and customer document; numeroNF is empty when no number came back.
     */
    private void print(){
        ProductHelper pp = new ProductHelper(ctx);
        pp.cleanAmount();
        Intent intent = new Intent(ctx, PrintNFeActivityNonCielo.class);
        intent.putExtra("uuidVenda", UUIDVENDA);
        intent.putExtra("forma", FORMA);
        intent.putExtra("numeroNF", numeroNF);
        intent.putExtra("cpf", CPF);
        ctx.startActivity(intent);
        ((Activity) ctx).finish();
    }
    /**
     * Runs invoice emission off the UI thread; the dialog cannot be cancelled, so the user waits
     * until print moves on.
     */
    private class gerarNF extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog.setTitle("Gerando Cupom Fiscal");
            pDialog.setMessage("Aguarde...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        protected Void doInBackground(Void... arg0) {
            // Stays 1 unless the NFe flag is on, when nFe.getHomolog() replaces it for the
            // ambiente field.
            int homologacao = 1;
            if (session.getNfe() == 1){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.setMessage("Aguardando Dados...");
                    }
                });
                JSONObject jsonPrincipal = new JSONObject();
                JSONObject pedido        = new JSONObject();
                JSONObject cliente       = new JSONObject();
                JSONArray produtos       = new JSONArray();
                JSONObject joProduto;
                homologacao = nFe.getHomolog();
                // Each list entry is one unit, so every product line has quantidade 1 and equal
                // subtotal and total; a JSONException drops only that line.
                for(Product p : list) {
                    try {
                        joProduto = new JSONObject();
                        joProduto.put("nome", p.title);
                        joProduto.put("ncm", p.ncm);
                        joProduto.put("quantidade", 1);
                        joProduto.put("unidade", "UN");
                        joProduto.put("origem", 0);
                        joProduto.put("subtotal", U.converterDoubleString(U.converterDoubleDoisDecimais(p.price)));
                        joProduto.put("total",  U.converterDoubleString(U.converterDoubleDoisDecimais(p.price)));
                        joProduto.put("classe_imposto", p.imposto(ctx).title);
                        produtos.put(joProduto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // A 14-character document goes under cpf, and any other length, including
                    // empty, goes under cnpj.
                    if (CPF.length() == 14) {
                        cliente.put("cpf", CPF);
                    } else {
                        cliente.put("cnpj", CPF);
                    }
                    pedido.put("presenca", 1);
                    pedido.put("modalidade_frete", 9);
                    pedido.put("frete", "0.00");
                    pedido.put("desconto", "0.00");
                    pedido.put("pagamento", 0);
                    pedido.put("forma_pagamento", 1);
                    pedido.put("valor_pagamento", VALORTOTAL);
                    jsonPrincipal.put("operacao", 1);
                    jsonPrincipal.put("natureza_operacao", "Venda de produtos");
                    jsonPrincipal.put("modelo", 2);
                    jsonPrincipal.put("finalidade", 1);
                    jsonPrincipal.put("ambiente", homologacao);
                    jsonPrincipal.put("pedido", pedido);
                    jsonPrincipal.put("cliente", cliente);
                    jsonPrincipal.put("produtos", produtos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (session.getNfe() == 1) {
                        // numeroNF stays empty if emitirNotaFiscal throws an IOException; the
                        // stored customer document is cleared only after the call returns.
                        numeroNF = nFe.emitirNotaFiscal(jsonPrincipal);
                        Log.e("######################", jsonPrincipal.toString());
                        session.setCpfCliente("");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This request runs whether or not an invoice was sent, on the background thread and
            // before onPostExecute.
            HttpHandler sh = new HttpHandler();
            String url = U.url_products;
            sh.makeServiceCall(url);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Only a non-empty invoice number marks the sale through updateSaleNFe; print runs in
            // both cases.
            if(!numeroNF.equals("")) {
                SalesHelper sh = new SalesHelper(ctx);
                sh.updateSaleNFe(UUIDVENDA);
            }
            print();
        }
    }
}
