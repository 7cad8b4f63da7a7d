/*
 * Robolectric tests for the jobs done on a stored sale: cancelling it from the sales list,
 * reprinting its tickets, emitting its NFC-e, and cancelling a single ticket by scanning its QR
 * code. Each test opens a till with setupDevice and openTill, makes cash sales through sell, then
 * follows the screens each step starts with next and nextOf. Results are checked in the sales and
 * operation helpers, in the lines GEDI records as printed, in NFe's list of emitted notes, and in
 * what the backend was sent.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.UUID;

import br.com.gertec.gedi.GEDI;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.testing.AppTest;
import quameza.pdvs_.util.Util;
import webMania.NFe;

/** J11 cancel a sale, J12 reprint it, J13 emit its NFC-e, J14 cancel one ticket by its QR. */
@RunWith(RobolectricTestRunner.class)
public class AfterSaleJobsTest extends AppTest {

    /** A cash sale of these products, stored as SelectPaymentActivity hands it over; the print screen it opens. */
    private Intent sell(int... ids) {
        // The prices are summed in the order given, so a repeated id counts twice: sell(100, 100,
        // 101) gives three items, 8.00 + 8.00 + 12.50 = 28.50.
        ArrayList<Product> lista = new ArrayList<>();
        double total = 0;
        for (int id : ids) {
            Product p = new ProductHelper(app).PRODUTOBY_ID(id);
            lista.add(p);
            total += p.price;
        }
        // A fresh id per call, so sales made in one test never share an operation.
        String venda = UUID.randomUUID().toString();
        Intent i = new Intent(app, CompleteSaleActivity.class);
        i.putExtra("lista", lista);
        // The total travels as text, for example "20.5" for products 100 and 101.
        i.putExtra("VALORTOTAL", String.valueOf(total));
        i.putExtra("troco", "nao");
        i.putExtra("UUIDVENDA", venda);
        i.putExtra("forma", "DINHEIRO");
        start(i);
        // The operation is stored off the main thread; waiting for it to carry this uuid keeps the
        // next assertions from running before the sale exists.
        waitUntil(() -> new OperationHelper(app).getOperationByUUID(venda).uuid != null);
        Intent print = nextIntent();
        assertEquals(PrintActivityNonCieloActivity.class.getName(), print.getComponent().getClassName());
        // The payment line is the method, the total formatted by Util, then a newline and a tab,
        // for example "DINHEIRO: " followed by the formatted 20.50.
        assertEquals("DINHEIRO: " + Util.converterDoubleString(total) + "\n\t", print.getStringExtra("forma"));
        return print;
    }

    private static String venda(Intent print) {
        return print.getStringExtra("uuidVenda");
    }

    /**
     * Measuring and laying out the ListView makes it create its row views, which the tests need in
     * order to click a row's buttons.
     */
    private ListarVendasActivity salesList(SelectActivity select) {
        click(select, R.id.btListarVendas);
        ListarVendasActivity list = next(ListarVendasActivity.class);
        ListView rows = list.findViewById(R.id.listaVendas);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return list;
    }

    private static boolean printedLine(String line) {
        // This matches a whole printed line exactly, not a fragment of one.
        return GEDI.printed().contains(line);
    }

    @Test
    public void cancellingASaleMarksItCancelledPrintsTheReceiptUploadsAndLeavesTheClosing() {
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        // Product 102 is sold first; at closing it is the only cash left, R$ 6.00.
        sell(102);
        String cancelled = venda(sell(100, 101));
        ListarVendasActivity list = salesList(select);
        // findViewById finds the first row's button, and that row is the 20.50 sale.
        click(list, R.id.btCancelarOperation); // the newest sale comes first
        AlertDialog confirm = dialog();
        assertEquals("Valor: R$ 20.50", shadowOf(confirm).getMessage().toString());
        // Confirming is what cancels the sale; the dialog's message shows the sum of the 8.00 and
        // 12.50 items.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(PrintActivityCancelamentoVenda.class);
        list = next(ListarVendasActivity.class);
        // The sync toast shows that the upload has started.
        waitUntil(() -> "Aguarde Sincronizando...".equals(ShadowToast.getTextOfLatestToast()));

        // The cancelled sale no longer shows its tickets, its operation is flagged with canceled
        // 1, and the list keeps only the 6.00 sale.
        assertTrue(new SalesHelper(app).salesByVendaNotGroup(cancelled).isEmpty());
        assertEquals(1, new OperationHelper(app).getOperationByUUID(cancelled).canceled);
        assertEquals(1, ((ListView) list.findViewById(R.id.listaVendas)).getCount());
        assertTrue(printedLine("COMPROVANTE DE CANCELAMENTO"));
        assertTrue(printedLine("TOTAL VENDA: R$20.50"));
        // Both tickets of the cancelled sale must reach the backend with status 0.
        waitUntil(() -> backend.posted("sales").stream().filter(s -> s.get("venda").getAsString().equals(cancelled)
                && s.get("status").getAsInt() == 0).count() == 2);

        click(select, R.id.btFechamento);
        FechamentoActivity closing = next(FechamentoActivity.class);
        assertEquals("R$ 6.00", text(closing, R.id.tvTotalDinheiro));
        // The cancelled 20.50 is reported apart from the cash total, with a trailing newline.
        assertEquals("R$ 20.50\n", text(closing, R.id.tvTotalCancelamento));
    }

    @Test
    public void reprintingASalePrintsItsTicketsMarkedAsAReprint() {
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        String venda = venda(sell(100, 101));
        ListarVendasActivity list = salesList(select);
        click(list, R.id.btReprint);
        ReprintActivity reprint = next(ReprintActivity.class);
        // A reprint screen opened for an unknown sale id has nothing to print, so its button
        // starts disabled.
        Intent none = new Intent(app, ReprintActivity.class).putExtra("uuidvenda", "no sale");
        assertFalse(start(none).findViewById(R.id.button).isEnabled()); // nothing to reprint
        assertEquals("2 items", text(reprint, R.id.qtdTickets));
        assertEquals("R$: 20.50", text(reprint, R.id.detalhes));
        click(reprint, R.id.button);
        next(PrintActivityNonCieloActivity.class);
        // After printing, the flow returns to the products screen.
        assertEquals(ProductsActivity.class.getName(), nextIntent().getComponent().getClassName());
        // The reprint marker is printed once for each of the two tickets.
        assertEquals(2, GEDI.printed().stream().filter(" * REIMPRESSAO * "::equals).count());
        // Reprinting leaves each ticket of the sale with status 2.
        for (Sale s : new SalesHelper(app).salesByVendaNotGroup(venda)) assertEquals(2, s.status);
    }

    @Test
    public void theNfceOnABluetoothTerminalWithNoPrinterSaysSo() {
        // Sets the first event's tipo_terminal to 0, the Bluetooth terminal this test's name
        // refers to; no printer is paired with it.
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 0));
        // NFe keeps the emitted notes between tests, so the list is emptied before counting.
        NFe.limparEmitidas();
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        sell(100);
        click(salesList(select), R.id.btNfc);
        // A CPF with valid check digits; the note shows it formatted as 529.982.247-25.
        answerDialog("52998224725");
        next(PrintNFeActivityNonCielo.class);
        nextOf(ListarVendasActivity.class);
        assertEquals("Impressora não encontrada", toast());
    }

    @Test
    public void emittingTheNfceOfAPastSalePrintsItOnce() {
        NFe.limparEmitidas();
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        String venda = venda(sell(100, 100, 101));
        // After the sale, product 100's price is changed to 9.50, and the Sync screen pulls that
        // catalogue. The note must still use the prices sold: 2 × 8.00 + 12.50 = 28.50, not 2 ×
        // 9.50 + 12.50 = 31.50.
        backend.setProductPrice(100, 9.5); // the catalogue changes after the sale
        start(Sync.class);
        nextOf(ProductsActivity.class);
        ListarVendasActivity list = salesList(select);
        click(list, R.id.btNfc);
        answerDialog("52998224725");
        next(PrintNFeActivityNonCielo.class);
        list = next(ListarVendasActivity.class);

        assertEquals(1, NFe.notasEmitidas().size());
        JSONObject nota = NFe.notasEmitidas().get(0);
        // One product entry for each unit sold, the repeated beer included.
        assertEquals(3, nota.optInt("produtos")); // every unit sold, paid in full
        assertEquals("28.50", nota.optString("valor_pagamento"));
        assertEquals("28.50", nota.optString("valor_total")); // the items at the prices sold
        assertEquals("529.982.247-25", nota.optJSONObject("cliente").optString("cpf"));
        String chave = nota.optString("chave");
        assertTrue(printedLine("CUPOM FISCAL NFC-e"));
        // The printed QR code carries the note's key.
        assertTrue(GEDI.printed().contains("[QR_CODE] " + chave));
        assertTrue(new SalesHelper(app).nfeEmitida(venda));
        // After the emission the Session's NFC-e value is back to 0.
        assertEquals(0, new Session(app).getNfe());

        // Resetting the shadow lets dialog() return the dialog opened by the second click rather
        // than an earlier one.
        ShadowAlertDialog.reset();
        click(list, R.id.btNfc);
        assertEquals("NFC-e já emitida!", shadowOf(dialog()).getTitle().toString());
        // A second request opens only the already-emitted dialog and emits nothing.
        assertEquals(1, NFe.notasEmitidas().size());
    }

    @Test
    public void anInvalidCpfEmitsNoNfce() {
        NFe.limparEmitidas();
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        String venda = venda(sell(100));
        click(salesList(select), R.id.btNfc);
        // The same digits as the valid CPF except for the last two check digits, so validation
        // fails before anything is emitted.
        answerDialog("52998224700");
        assertEquals("CPF/CNPJ inválido!", toast());
        assertTrue(NFe.notasEmitidas().isEmpty());
        // The sale stays marked as having no NFC-e.
        assertFalse(new SalesHelper(app).nfeEmitida(venda));
    }

    /** Scans a QR code of this text from SelectActivity: the camera hands ReadQrActivity its picture. */
    private ShowSaleActivity scan(SelectActivity select, String text) throws Exception {
        click(select, R.id.btVerificar);
        ReadQrActivity read = next(ReadQrActivity.class);
        // The reader starts the camera for a result; the test takes that intent so it can answer
        // it.
        Intent camera = shadowOf(read).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities(); // the camera's intent, listed app-wide too, is no later screen
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The text is encoded as a 200×200 QR matrix and copied pixel by pixel into a bitmap,
        // black for set modules. That bitmap is returned under "data" as a camera thumbnail would
        // be.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // Answering with RESULT_OK makes the reader decode the picture and open the sale it names.
        shadowOf(read).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        return next(ShowSaleActivity.class);
    }

    @Test
    public void cancellingATicketByItsQrPrintsTheReceipt() throws Exception {
        SelectActivity select = openTill(setupDevice(), BOSS_CPF);
        // Starting the print intent that sell returned is what prints the tickets.
        start(sell(100, 101));
        waitUntil(() -> GEDI.printed().stream().anyMatch(l -> l.startsWith("[QR_CODE] ")));
        // Removing the first 10 characters strips the "[QR_CODE] " prefix (9 characters and a
        // space) and leaves the ticket's uuid.
        String ticket = GEDI.printed().stream().filter(l -> l.startsWith("[QR_CODE] ")).findFirst().get().substring(10);
        nextOf(ProductsActivity.class); // the sale screen, once its tickets are printed
        // Clearing the printed lines makes the later checks see only the cancellation receipt.
        GEDI.clearPrinted();

        ShowSaleActivity show = scan(select, ticket);
        // The first ticket printed is product 100, the 8.00 beer.
        assertEquals("Cerveja Lata 350ml", text(show, R.id.produto));
        assertEquals("8.00", text(show, R.id.valor));
        click(show, R.id.btCancela);
        assertEquals("Pedido " + ticket + " cancelado!", toast());
        next(PrintActivityCancelamentoTicket.class);
        assertEquals(SelectActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(printedLine("COMPROVANTE DE CANCELAMENTO"));
        assertTrue(printedLine("TOTAL: R$8.00"));
        // The cancelled ticket is stored locally with status 0, and the same status must be
        // uploaded.
        assertEquals(0, new SalesHelper(app).saleByuuid(ticket).status);
        waitUntil(() -> backend.posted("sales").stream().anyMatch(s -> s.get("uuid").getAsString().equals(ticket)
                && s.get("status").getAsInt() == 0));

        // Scanning the same ticket again shows it as already cancelled. The cancel button is
        // disabled, and two seconds later the screen closes itself.
        show = scan(select, ticket);
        assertEquals("PEDIDO JÁ CANCELADO!", text(show, R.id.status));
        assertFalse(show.findViewById(R.id.btCancela).isEnabled());
        assertEquals("Pedido " + ticket + " Já cancelado!\nVoltando...", toast());
        idle(2000);
        assertTrue(show.isFinishing());

        // A code with no matching ticket gets the same disabled button and self-closing screen,
        // with a not-found toast.
        show = scan(select, "2XYZ0000199999");
        assertFalse(show.findViewById(R.id.btCancela).isEnabled());
        assertEquals("Pedido 2XYZ0000199999 Não encontrado!", toast());
        idle(2000);
        assertTrue(show.isFinishing());
    }
}
