package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import cielo.launcher.LioLauncher;
import cielo.orders.domain.LauncherVersionCode;
import quameza.pdvs_.Gertec.ConfigPrint;
import quameza.pdvs_.Gertec.GertecPrinter;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.testing.AppTest;
import quameza.pdvs_.testing.NfcTags;
import webMania.NFe;

/** J7 selling and paying, J8 unprinted tickets, J9 sangria and J10 troco (issues 9, 4, 5, 6). */
@RunWith(RobolectricTestRunner.class)
public class SellJobsTest extends AppTest {

    @Test
    public void cashSaleWithChangeIsStoredPrintedAndUploaded() {
        ProductsActivity p = products(false);
        click(p, R.id.btnFinalizarVenda);
        assertEquals("Você precisa selecionar ao menos um produto", ShadowToast.getTextOfLatestToast());
        SelectPaymentActivity pay = cart(p);
        assertEquals("R$ 28.50", text(pay, R.id.tvTotalPagar));
        assertEquals(View.GONE, pay.findViewById(R.id.rbVoucher).getVisibility()); // the event takes no voucher
        click(pay, R.id.btPagar);
        TrocoActivity troco = next(TrocoActivity.class);
        type(troco, R.id.etValorRecebido, "20");
        assertEquals("O valor recebido não pode ser menor que o valor da compra!", text(troco, R.id.tvValorTroco));
        assertEquals("20", text(troco, R.id.etValorRecebido)); // kept, so "30" can be typed digit by digit
        assertFalse(troco.findViewById(R.id.btFinalizar).isEnabled());
        type(troco, R.id.etValorRecebido, ".");
        assertFalse(troco.findViewById(R.id.btFinalizar).isEnabled());
        type(troco, R.id.etValorRecebido, "30");
        assertEquals("R$: 1.50", text(troco, R.id.tvValorTroco));
        click(troco, R.id.btFinalizar);
        p = stored();

        Operation op = operation();
        assertEquals(28.5, op.dinheiro, 0.001);
        List<Sale> sales = sales();
        assertEquals(3, sales.size());
        List<String> printed = GEDI.printed();
        for (Sale s : sales) {
            assertEquals("DINHEIRO", s.payment);
            assertTrue(printed.contains("[QR_CODE] " + s.uuid));
        }
        assertTrue(printed.contains("Festival de Verao"));
        assertTrue(printed.contains("Chopp 500ml") && printed.contains("R$ 12.50"));
        assertFalse(printed.contains("DOCUMENTO NAO FISCAL")); // ticket type 1: tickets only

        p.onBackPressed();
        waitUntil(() -> backend.posted("sales").size() == 3 && !backend.posted("operations").isEmpty());
        assertEquals(op.uuid, backend.posted("operations").get(0).get("uuid").getAsString());
        assertEquals(28.5, backend.posted("operations").get(0).get("dinheiro").getAsDouble(), 0.001);
    }

    @Test
    public void dragModeSplitsCashAndDebit() {
        SelectPaymentActivity pay = cart(products(true));
        click(pay, R.id.cbDividir);
        type(pay, R.id.etValorDinheiro, ".");
        click(pay, R.id.rbDebito);
        click(pay, R.id.btPagar);
        assertNotNull(((EditText) pay.findViewById(R.id.etValorDinheiro)).getError());
        type(pay, R.id.etValorDinheiro, "10,00");
        click(pay, R.id.btPagar);
        stored();
        assertEquals(10, operation().dinheiro, 0.001);
        assertEquals(18.5, operation().debito, 0.001);
        assertEquals("DINHEIRO + DEBITO", sales().get(0).payment);
    }

    @Test
    public void cashlessPaysFromTheCardBalanceAndRefusesTooLittle() {
        ProductsActivity p = products(false);
        SelectPaymentActivity pay = cart(p);
        payCashless(pay);
        p = stored();
        assertEquals(28.5, operation().cachless, 0.001);
        assertEquals(21.5, backend.posted("cards").get(0).get("credito").getAsDouble(), 0.001);

        pay = cart(p);
        payCashless(pay);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("Crédito Insuficiente", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(1, operations().size());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void cashlessChecksNoEarlierCardAndCompletesNoSaleWhenTheServerFails() {
        backend.edit(store -> store.getAsJsonArray("cards").get(0).getAsJsonObject().addProperty("credito", 10.0));
        SelectPaymentActivity pay = cart(products(false));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each server call runs at once, its result waits on the screen
        payCashless(pay);
        idle(10); // too little credit
        long alertas = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog).count();
        backend.setDown(true);
        pay.onNewIntent(NfcTags.card(99, null).tap()); // the next customer's card: its lookup gets no answer
        backend.setDown(false);
        idle(10);
        assertEquals(alertas, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog).count());
        backend.edit(store -> store.getAsJsonArray("cards").get(0).getAsJsonObject().addProperty("credito", 50.0));
        pay.onNewIntent(NfcTags.card(1122334455L, null).tap());
        backend.setDown(true);
        idle(10); // the card is found, its update gets no answer
        assertFalse(pay.isFinishing());
        assertEquals(50.0, backend.posted("cards").get(0).get("credito").getAsDouble(), 0.001);
    }

    @Test
    public void picPayIsPaidThroughItsStandIn() {
        System.setProperty("picpay.host", backend.baseUrl());
        SelectPaymentActivity pay = cart(products(false));
        click(pay, R.id.rbPicPay);
        // The customer pays on the phone as soon as the payment exists, while the screen polls.
        Thread cliente = new Thread(() -> {
            while (backend.posted("picpay").stream().noneMatch(pp -> backend.payPicPay(pp.get("referenceId").getAsString()))) LockSupport.parkNanos(20_000_000);
        });
        cliente.start();
        click(pay, R.id.btPagar);
        stored();
        assertEquals("PICPAY", sales().get(0).payment);
        assertEquals(28.5, backend.posted("picpay").get(0).get("value").getAsDouble(), 0.001);
    }

    @Test
    public void picPayPollsWithoutHoldingTheScreen() {
        System.setProperty("picpay.host", backend.baseUrl());
        SelectPaymentActivity pay = cart(products(false));
        click(pay, R.id.rbPicPay);
        click(pay, R.id.btPagar);
        long fim = System.nanoTime() + 3_000_000_000L; // the customer has not paid yet: a few polls go by
        while (System.nanoTime() < fim) {
            long passo = System.nanoTime();
            idle(100);
            assertTrue(System.nanoTime() - passo < 1_500_000_000L);
            LockSupport.parkNanos(20_000_000);
        }
    }

    @Test
    public void cardFormsOnCieloGoThroughTheLioOrderService() {
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 3));
        LioLauncher launcher = LioLauncher.install(app, LauncherVersionCode.paymentCodes)
                .addProduct("2", "CREDITO", "1", "A VISTA").addMerchantCode("1020304050");
        SelectPaymentActivity pay = cart(products(false));
        click(pay, R.id.rbCredito);
        launcher.decline("Cartão recusado.");
        click(pay, R.id.btPagar);
        launcher.handleCheckout();
        assertEquals("Cartão recusado.", toast());
        assertFalse(pay.isFinishing());

        click(pay, R.id.btPagar);
        assertEquals(2850, launcher.handleCheckout().getLongExtra("AMOUNT", 0));
        next(CompleteSaleActivity.class);
        waitUntil(() -> operations().size() == 1);
        assertEquals(28.5, operation().credito, 0.001);
    }

    @Test
    public void ticketTypesSummaryWithNfceAndDoubleTicket() throws Exception {
        ProductsActivity p = products(false);
        SelectActivity select = start(SelectActivity.class);
        select(select.findViewById(R.id.spinnerEvento), 1);
        click(select, R.id.btSetLinkPainel);
        assertEquals("Impressão Alterada para: Nota Resumida", toast());
        SelectPaymentActivity pay = cart(p);
        click(pay, R.id.rbCredito);
        click(pay, R.id.cbNFe);
        click(pay, R.id.btPagar);
        p = stored();
        String chave = NFe.ultimaResposta().getString("chave");
        List<String> printed = GEDI.printed();
        assertTrue(printed.contains("Cerveja Lata 350mlx2     16.00"));
        assertTrue(printed.contains("TOTAL PAGO: R$ 28.50"));
        assertTrue(printed.contains("DOCUMENTO NAO FISCAL"));
        assertTrue(printed.contains("CUPOM FISCAL NFC-e"));
        assertTrue(printed.contains("CHAVE " + chave) && printed.contains("[QR_CODE] " + chave));
        assertFalse(printed.contains("[QR_CODE] " + sales().get(0).uuid)); // no tickets
        assertEquals("28.50", NFe.ultimaResposta().getString("valor_pagamento"));
        assertEquals(0, new Session(app).getNfe());

        GEDI.clearPrinted();
        select = start(SelectActivity.class);
        select(select.findViewById(R.id.spinnerEvento), 3);
        click(select, R.id.btSetLinkPainel);
        ((EditText) shadowOf(dialog()).getView()).setText("7");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pay = cart(p);
        click(pay, R.id.rbCredito);
        click(pay, R.id.btPagar);
        stored();
        assertEquals(2, Collections.frequency(GEDI.printed(), " Pedido # 7"));
        assertEquals(2, Collections.frequency(GEDI.printed(), "DOCUMENTO NAO FISCAL"));
        assertEquals(8, new Session(app).getValorInicialFichaDupla());
    }

    @Test
    public void gridSoundsAreFreedAndAnOverlongQuantityIsRefused() {
        ProductsActivity p = products(false);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(p, "Chopp 500ml");
        idle(500);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released once played

        ((GridView) p.findViewById(R.id.gridProdutos)).getChildAt(0).findViewById(R.id.product_image).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("99999999999");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("12.50", text(p, R.id.tvtotal));
    }

    @Test
    public void unprintedTicketsLockTheGridUntilRetried() {
        ProductsActivity p = products(false);
        GEDI.setStatus(GEDI_PRNTR_e_Status.OUT_OF_PAPER);
        SelectPaymentActivity pay = cart(p);
        click(pay, R.id.rbCredito);
        click(pay, R.id.btPagar);
        p = stored();
        assertEquals(View.INVISIBLE, p.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.btnFinalizarVenda).getVisibility()); // no second sale of them
        assertEquals("Existem 3 ticket(s) não impressos", text(p, R.id.snackbar_text));
        assertFalse(GEDI.printed().contains("Festival de Verao"));

        GEDI.setStatus(GEDI_PRNTR_e_Status.OK);
        click(p, R.id.snackbar_action);
        next(PrintActivityNonCieloActivity.class);
        p = next(ProductsActivity.class);
        assertEquals(View.VISIBLE, p.findViewById(R.id.view_pager).getVisibility());
        assertTrue(new SalesHelper(app).salesNotPrint(new Session(app).CAIXA()).isEmpty());
        for (Sale s : sales()) assertTrue(GEDI.printed().contains("[QR_CODE] " + s.uuid));
    }

    @Test
    public void sangriaAndTrocoPrintSignedTicketsAndCountAtClosing() {
        SelectActivity select = openTill(setupDevice(), CASHIER_CPF);
        idle(1500);
        click(select, R.id.btCaixasAnteriores);
        ValorSangriaActivity sangria = next(ValorSangriaActivity.class);
        click(sangria, R.id.confirmValorSangria);
        idle(600);
        assertEquals("Valor é requerido.", ((TextView) sangria.findViewById(R.id.etSangriaValue)).getError().toString());
        type(sangria, R.id.etSangriaValue, ",");
        click(sangria, R.id.confirmValorSangria);
        idle(600);
        assertFalse(sangria.isFinishing());
        type(sangria, R.id.etSangriaValue, "15");
        click(sangria, R.id.confirmValorSangria);
        idle(600);
        assertEquals("Sangria realizada!", toast());
        select = signedTicket();
        assertTrue(GEDI.printed().contains("SANGRIA") && GEDI.printed().contains("R$ 15.00"));
        assertTrue(GEDI.printed().contains("Ass: MARIA CAIXA") && GEDI.printed().contains("Ass: CHEFE GERAL"));

        click(select, R.id.btSalvarOperador);
        ValorTrocoActivity troco = next(ValorTrocoActivity.class);
        type(troco, R.id.etSangriaValue, "40,00"); // a decimal comma, as a Portuguese keyboard gives
        click(troco, R.id.confirmValorSangria);
        idle(600);
        assertEquals("Troco Adicionado!", toast());
        select = signedTicket();
        assertTrue(GEDI.printed().contains("TROCO") && GEDI.printed().contains("R$ 40.00"));
        assertTrue(operations().isEmpty());

        click(select, R.id.btFechamento);
        FechamentoActivity fechamento = next(FechamentoActivity.class);
        assertEquals("R$ -15.00", text(fechamento, R.id.tvTotalSangria));
        assertEquals("R$ 40.00", text(fechamento, R.id.tvTotalTroco));
        assertEquals("R$ 25.00", text(fechamento, R.id.tvTotalaPagar));
    }

    @Test
    public void aBluetoothTerminalWithNoPairedPrinterKeepsTheTicketsUnprinted() {
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 0));
        SelectPaymentActivity pay = cart(products(false));
        click(pay, R.id.rbDebito);
        click(pay, R.id.btPagar);
        next(CompleteSaleActivity.class);
        next(PrintActivityNonCieloActivity.class);
        nextOf(ProductsActivity.class); // past the system's "turn Bluetooth on" request
        assertTrue(GEDI.printed().isEmpty());
        assertEquals(3, new SalesHelper(app).salesNotPrint(new Session(app).CAIXA()).size());
    }

    @Test
    public void aBluetoothPrinterGetsEachTicketLineInItsOwnMode() throws Exception {
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 0));
        ByteArrayOutputStream sent = pairBluetoothPrinter();
        SelectPaymentActivity pay = cart(products(false));
        click(pay, R.id.rbDebito);
        click(pay, R.id.btPagar);
        stored();
        String bytes = sent.toString("ISO-8859-1");
        assertTrue(bytes.contains("\u001b!\u0000R$ 12.50\n")); // ESC ! 0: the price in the normal mode
        assertTrue(bytes.contains("\u001b!\u0008Chopp 500ml\n")); // the third ticket's title bold, not small
    }

    @Test
    public void gertecLinesPrintInTheSizeAndStyleAskedThenTheConfiguredOne() throws Exception {
        GertecPrinter g = new GertecPrinter(Robolectric.buildActivity(Activity.class).get(), app);
        g.setConfigImpressao(new ConfigPrint());
        g.getStatusImpressora();
        g.imprimeTexto("A", 30);
        assertEquals(30, GEDI.lastPaint().getTextSize(), 0.1);
        g.imprimeTexto("B", true);
        assertEquals(Typeface.BOLD, GEDI.lastPaint().getTypeface().getStyle());
        g.imprimeTexto("C", true, true);
        assertEquals(Typeface.BOLD_ITALIC, GEDI.lastPaint().getTypeface().getStyle());
        g.imprimeTexto("D", false, true, true);
        assertEquals(Typeface.ITALIC, GEDI.lastPaint().getTypeface().getStyle());
        assertTrue((GEDI.lastPaint().getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        g.imprimeTexto("E");
        assertEquals(20, GEDI.lastPaint().getTextSize(), 0.1);
        assertEquals(Typeface.NORMAL, GEDI.lastPaint().getTypeface().getStyle());
    }

    /** J4 then the till hub's swipe: the sale screen, finishing by button or (arrastar) by swipe. */
    private ProductsActivity products(boolean arrastar) {
        SelectActivity select = openTill(setupDevice(), CASHIER_CPF);
        idle(1500);
        if (arrastar) click(select, R.id.radio_arrastar);
        click(select, R.id.btConfigurarVendas);
        return nextOf(ProductsActivity.class);
    }

    /** Two beers and a draught (28.50) from the first grid page, then finish. */
    private SelectPaymentActivity cart(ProductsActivity p) {
        tap(p, "Cerveja Lata 350ml");
        tap(p, "Cerveja Lata 350ml");
        tap(p, "Chopp 500ml");
        assertEquals("28.50", text(p, R.id.tvtotal));
        click(p, p.findViewById(R.id.btnFinalizarVenda).getVisibility() == View.VISIBLE ? R.id.btnFinalizarVenda : R.id.finalizarvenda);
        return next(SelectPaymentActivity.class);
    }

    private static void tap(ProductsActivity p, String title) {
        GridView grid = p.findViewById(R.id.gridProdutos);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (title.equals(text(item, R.id.product_title))) {
                item.findViewById(R.id.product_image).performClick();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void payCashless(SelectPaymentActivity pay) {
        click(pay, R.id.rbCashless);
        click(pay, R.id.btPagar);
        pay.onNewIntent(NfcTags.card(1122334455L, null).tap());
    }

    /** The sale is stored, printed, and the sale screen is back. */
    private ProductsActivity stored() {
        next(CompleteSaleActivity.class);
        next(PrintActivityNonCieloActivity.class);
        return next(ProductsActivity.class);
    }

    private SelectActivity signedTicket() {
        next(CompleteSaleActivity.class);
        next(PrintActivityNonCieloActivity.class);
        return next(SelectActivity.class);
    }

    private List<Operation> operations() {
        return new OperationHelper(app).listarVendas();
    }

    private Operation operation() {
        return operations().get(0);
    }

    private List<Sale> sales() {
        return new SalesHelper(app).salesCaixa(new Session(app).CAIXA());
    }
}
