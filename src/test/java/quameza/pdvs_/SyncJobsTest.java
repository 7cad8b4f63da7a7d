/*
 * Robolectric tests for moving data between the till and the backend: a sync from the till that
 * refreshes prices, events and permissions, uploads when leaving the sale screen, the pending
 * check from login, the technician audit list that exports, resends and prints, and error log
 * uploads. Sales are made through sell, which launches CompleteSaleActivity directly and waits for
 * the operation row. Most tests then take the backend down or edit its store between steps and
 * check that rows stay unsynced until a request succeeds.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import br.com.gertec.gedi.GEDI;
import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.LogHelper;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.PermissionsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.testing.AppTest;
import quameza.pdvs_.util.Util;

/** J20 download sync, J21 uploads, J22 pending check, J23 technician audit, J24 error logs. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends AppTest {

    /** A cash sale, handed to CompleteSaleActivity as SelectPaymentActivity does. */
    private String sell(int productId) {
        // One product per sale, so the total extra is that single product's price run through
        // Util.converterDoubleString.
        ArrayList<Product> lista = new ArrayList<>();
        lista.add(new ProductHelper(app).PRODUTO(productId));
        String venda = UUID.randomUUID().toString();
        start(new Intent(app, CompleteSaleActivity.class).putExtra("lista", lista).putExtra("forma", "DINHEIRO")
                .putExtra("VALORTOTAL", Util.converterDoubleString(lista.get(0).price))
                .putExtra("troco", "nao").putExtra("UUIDVENDA", venda));
        // Polls until the operation stored under the new UUID carries that UUID, which marks the
        // sale as written; the UUID is returned so tests can find it among posted rows.
        waitUntil(() -> venda.equals(new OperationHelper(app).getOperationByUUID(venda).uuid));
        return venda;
    }

    private ProductsActivity products(SelectActivity s) {
        click(s, R.id.btConfigurarVendas);
        return nextOf(ProductsActivity.class);
    }

    private void back(ProductsActivity p) {
        p.onBackPressed();
        // SINCRONIZANDO_VENDAS is a static flag on ProductsActivity, so the wait reads state
        // shared by every instance rather than by this one alone.
        waitUntil(() -> !ProductsActivity.SINCRONIZANDO_VENDAS);
    }

    private static boolean has(List<JsonObject> rows, String key, String value) {
        // Rows without the key are skipped and values are compared as strings, so a row
        // {"event_id": 2} matches the value "2".
        for (JsonObject o : rows) if (o.has(key) && value.equals(o.get(key).getAsString())) return true;
        return false;
    }

    private void slipSaysNothingPending() {
        next(PrintActivityVendasNaoSincronizadas.class);
        // Waits for the printed text to hold the no-pending line, then checks that the event name
        // is printed too and that the flow returns to ConfigTecnicoActivity.
        waitUntil(() -> GEDI.printed().contains("NAO HA TRANSACOES PENDENTES"));
        assertTrue(GEDI.printed().contains("Festival de Verao"));
        nextOf(ConfigTecnicoActivity.class);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(online);
    }

    @Test
    public void syncFromTheTillBringsTheNewPriceAndKeepsTheCatalogueWhenTheStandInIsDown() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        // These three edits change the backend store after setup, so the sync below is the only
        // way they can reach the device.
        backend.setProductPrice(100, 9.5);
        // A new image the stand-in can't serve: the failed download leaves no file behind.
        backend.edit(store -> store.getAsJsonArray("products").get(1).getAsJsonObject().addProperty("image", "novo.png?v=2"));
        backend.edit(store -> store.getAsJsonArray("permission").remove(2));
        click(s, R.id.btSinc);
        // The sync button opens a dialog whose positive button leads on to Sync.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(Sync.class);
        nextOf(ProductsActivity.class);
        assertEquals("Tudo sincronizado", toast());
        assertEquals(9.5, new ProductHelper(app).PRODUTO(100).price, 0.001);
        assertEquals("1234", new EventHelper(app).eventoById(2).senha);
        // With permission index 2 removed on the backend, the device is expected to hold two
        // permissions after the sync.
        assertEquals(2, new PermissionsHelper(app).allPermission().size());
        assertFalse(app.getFileStreamPath("novo.png?v=2").exists());

        backend.setDown(true);
        backend.setProductPrice(100, 11);
        start(Sync.class);
        nextOf(ProductsActivity.class);
        // With the backend down, the price stays at 9.5 instead of 11 and both events remain.
        assertEquals(9.5, new ProductHelper(app).PRODUTO(100).price, 0.001);
        assertEquals(2, new EventHelper(app).allEvents().size());
    }

    private static long volleyThreads() {
        // Counts live Volley dispatcher threads across the JVM; any queue left running keeps its
        // threads alive.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void backOnTheSaleScreenUploadsSalesOperationsOperatorsAndTills() {
        ConfigTecnicoActivity c = setupDevice();
        // The baseline is taken after setup, so the last wait measures only queues started from
        // opening the till onward.
        long threads = volleyThreads();
        SelectActivity s = openTill(c, CASHIER_CPF);
        String venda = sell(100);
        back(products(s));
        waitUntil(() -> new CaixaHelper(app).caixasNotSync().isEmpty());
        assertTrue(has(backend.posted("operations"), "uuid", venda));
        assertTrue(has(backend.posted("sales"), "venda", venda));
        assertTrue(has(backend.posted("caixas"), "caixa_uuid", new Session(app).CAIXA().uuid));
        assertTrue(has(backend.posted("operators"), "event_id", "2"));
        assertTrue(new SalesHelper(app).salesNotSync().isEmpty());
        assertTrue(new OperationHelper(app).operationsNotSync().isEmpty());
        // Each till upload's request queue is stopped once answered.
        waitUntil(() -> volleyThreads() <= threads);
    }

    @Test
    public void uploadsAreMarkedSyncedOnlyWhenTheStandInAnswers200Ok() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        sell(100);
        ProductsActivity p = products(s);
        // With the backend down, the second back press arrives while the first upload is still
        // flagged and only raises the toast.
        backend.setDown(true);
        p.onBackPressed();
        p.onBackPressed();
        assertEquals("Já existe um sincronismo em andamento. Aguarde!", toast());
        waitUntil(() -> !ProductsActivity.SINCRONIZANDO_VENDAS);
        assertEquals(1, new SalesHelper(app).salesNotSync().size());
        assertEquals(1, new OperationHelper(app).operationsNotSync().size());
        // One row of each kind stays unsynced because no request got a 200 answer.
        assertEquals(1, new OperatorsHelper(app).operatorsNotSync().size());

        // Back up, but the operations upload is refused (400): only the sales get marked.
        backend.setDown(false);
        backend.edit(store -> store.remove("operations"));
        back(p);
        // The till's own upload chain (started when the till opened) may clear the flag first.
        waitUntil(() -> new SalesHelper(app).salesNotSync().isEmpty() && new OperatorsHelper(app).operatorsNotSync().isEmpty());
        // Exactly one sales post was recorded, while the operation stays pending since its upload
        // was refused.
        assertEquals(1, backend.posted("sales").size());
        assertEquals(1, new OperationHelper(app).operationsNotSync().size());
    }

    @Test
    public void pendingCheckFromLoginPrintsNoneOrSendsWhatIsPending() {
        ConfigTecnicoActivity c = setupDevice();
        click(start(LoginActivity.class), R.id.btVerificaPOS);
        slipSaysNothingPending();

        openTill(c, CASHIER_CPF);
        String venda = sell(100);
        new Session(app).ENCERRAR(); // the till was closed with the sale still pending
        LoginActivity l = start(LoginActivity.class);
        setOnline(false);
        click(l, R.id.btVerificaPOS);
        // Offline the check stops at a toast; once online it reports syncing and the pending sale
        // is then found among the posted sales.
        assertEquals("Sem conexão com a Internet...", toast());
        setOnline(true);
        click(l, R.id.btVerificaPOS);
        assertEquals("Aguarde! Sincronizando...", toast());
        waitUntil(() -> new SalesHelper(app).salesNotSync().isEmpty());
        assertTrue(has(backend.posted("sales"), "venda", venda));
    }

    @Test
    public void auditShowsWhatTheStandInLacksExportsResendsAndPrints() throws Exception {
        openTill(setupDevice(), CASHIER_CPF);
        String venda = sell(100);
        click(start(ConfigTecnicoActivity.class), R.id.btVerificar);
        ListarVendasConfigActivity a = next(ListarVendasConfigActivity.class);
        assertFalse(a.findViewById(R.id.btnImprimir).isEnabled());
        // Syncing from the audit list reopens it, so audit() picks up the new instance after each
        // action.
        click(a, R.id.btnSincronizar);
        a = audit();
        // The stand-in answers [] for the sale: the slip can't be printed yet.
        assertFalse(a.findViewById(R.id.btnImprimir).isEnabled());

        click(a, R.id.btnGerarJson);
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Arquvo gerado em: "));
        // The export is read back from the first file listed in public Downloads, which must
        // contain the sale UUID.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains(venda));

        backend.setDown(true);
        // A resend with the backend down ends in the operation error toast.
        resend(a);
        waitUntil(() -> ShadowToast.showedToast("Erro ao sincronizar operação da venda!"));
        a = audit();
        backend.setDown(false);
        backend.edit(store -> store.remove("sales"));
        resend(a);
        a = audit();
        // The operation reached the stand-in, its sale didn't.
        assertFalse(a.findViewById(R.id.btnImprimir).isEnabled());
        // Restoring an empty sales list lets the third resend post the sale, after which the
        // operation is no longer pending and printing is enabled.
        backend.edit(store -> store.add("sales", new JsonArray()));
        resend(a);
        a = audit();
        assertTrue(has(backend.posted("operations"), "uuid", venda));
        assertTrue(new OperationHelper(app).operationsNotSync().isEmpty());
        click(a, R.id.btnImprimir);
        slipSaysNothingPending();
    }

    /** The audit list reopened online, once loaded. */
    private ListarVendasConfigActivity audit() {
        ListarVendasConfigActivity a = nextOf(ListarVendasConfigActivity.class);
        ListView lista = a.findViewById(R.id.listaVendas);
        // The adapter is set once the list has loaded, so waiting for it avoids reading an empty
        // list.
        waitUntil(() -> lista.getAdapter() != null);
        return a;
    }

    private void resend(ListarVendasConfigActivity a) {
        ListView lista = a.findViewById(R.id.listaVendas);
        // Row 0 is built fresh by the adapter with no convertView and its data_operation view is
        // clicked; the confirmation dialog's positive button then starts the resend.
        lista.getAdapter().getView(0, null, lista).findViewById(R.id.data_operation).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void errorLogsReachTheStandInOnlyWhenItAnswers() {
        // A refused download step during setup leaves an error row in the log.
        backend.edit(store -> store.remove("impostos"));
        ConfigTecnicoActivity c = setupDevice();
        int logs = new LogHelper(app).logsNotSync().size();
        // This count is the baseline: a failed send must leave it unchanged, and a successful one
        // must post exactly this many rows.
        assertTrue(logs > 0);

        backend.setDown(true);
        click(c, R.id.btEnviarLogs);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(logs, new LogHelper(app).logsNotSync().size());

        backend.setDown(false);
        click(c, R.id.btEnviarLogs);
        waitUntil(() -> new LogHelper(app).logsNotSync().isEmpty());
        assertEquals(logs, backend.posted("logs").size());
        // One posted log carries the getImpostos tag, matching the store entry removed before
        // setup.
        assertTrue(has(backend.posted("logs"), "tag", "getImpostos"));
    }
}
