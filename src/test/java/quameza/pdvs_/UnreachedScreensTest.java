/*
 * Robolectric tests start screens directly, supplying the intents, Session state and stored data
 * they read rather than navigating to them. They cover the main screen's sale upload, opening a
 * cash till with an amount and choosing sector and store, the PIN screens for withdrawals and
 * change, the till report, reprinting, product download and the tap/drag switch. openCash,
 * tillWithASale and sell build the state, pin and swipe drive the PIN screens, and started, tap
 * and texts read back what the screens started or show.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.PermissionsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.HelpersDB.SectorHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.configs.ConfigButtonActivity;
import quameza.pdvs_.testing.AppTest;
import quameza.pdvs_.util.Util;

/** The first commit's screens no class starts, started directly with what they read. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest extends AppTest {
    /**
     * A boss PIN that puts the chief of till in Session as boss, unlike BOSS_PIN, which gives the
     * general boss.
     */
    private static final String CHEFE_CAIXA_PIN = "3735928559";

    /**
     * The sale is not in the posted sales until MainActivity starts; that screen also turns drag
     * mode on.
     */
    @Test
    public void mainScreenUploadsPendingSalesAndSetsDragMode() {
        String venda = tillWithASale(100);
        assertFalse(backend.posted("sales").toString().contains(venda));
        start(MainActivity.class);
        assertTrue(app.getSharedPreferences("PREFUSUARIO", 0).getBoolean("arrastar", false));
        waitUntil(() -> backend.posted("sales").toString().contains(venda));
    }

    /**
     * An opening amount of 50 is stored as a change sale of 50.0. The sector list shows area,
     * sector and store names together, and choosing a sector and then store index 2 puts "Doceria"
     * in Session.
     */
    @Test
    public void openCashOpensATillWithTheOpeningAmountThenListsTheSectors() {
        OpenCashActivity open = openCash();
        type(open, R.id.etOpenValue, "50");
        type(open, R.id.etBossPass, CHEFE_CAIXA_PIN);
        swipe(open, R.id.confirmpinsangria);
        Session session = new Session(app);
        assertEquals("JOSE CHEFE DE CAIXA", session.BOSS().name);
        List<Sale> trocos = new SalesHelper(app).salesTrocos(session.CAIXA());
        assertEquals(50.0, trocos.get(0).price, 0.001);

        SelectSectorActivity sectors = next(SelectSectorActivity.class);
        ListView setores = sectors.findViewById(R.id.lvSectors);
        String lista = texts(setores);
        assertTrue(lista, lista.contains("Bar - Bar Central - Lanchonete"));
        assertTrue(lista, lista.contains("Praca de Alimentacao - Doceria"));
        View linha = setores.getAdapter().getView(0, null, setores);
        // A reused convertView must render the same texts as a fresh row.
        assertEquals(texts(setores.getAdapter().getView(0, null, setores)), texts(setores.getAdapter().getView(0, linha, setores)));
        tap(setores, 0, R.id.item_sector_title);
        ListView lojas = next(SelectStoreActivity.class).findViewById(R.id.lvStores);
        assertEquals("Bar Central Lanchonete Doceria", texts(lojas));
        tap(lojas, 2, R.id.item_store_title);
        assertEquals("Doceria", new Session(app).STORE().title);
    }

    /**
     * A wrong PIN turns the button into ✗. An empty amount is refused even with the right PIN, and
     * no till or screen is started. Without the event's permissions, the screen shows "NENHUM
     * EVENTO" with confirming disabled.
     */
    @Test
    public void openCashRefusesAWrongPinAnEmptyAmountAndAnOperatorWithoutTheEvent() {
        OpenCashActivity open = openCash();
        type(open, R.id.etOpenValue, "50");
        type(open, R.id.etBossPass, "1111");
        swipe(open, R.id.confirmpinsangria);
        assertEquals("\u2717", text(open, R.id.confirmpinsangria));
        idle(1000);
        type(open, R.id.etOpenValue, "");
        type(open, R.id.etBossPass, CHEFE_CAIXA_PIN);
        swipe(open, R.id.confirmpinsangria);
        assertEquals("\u2717", text(open, R.id.confirmpinsangria));
        assertEquals("Valor é requerido.", ((EditText) open.findViewById(R.id.etOpenValue)).getError().toString());
        assertNull(new Session(app).CAIXA());
        assertNull(shadowOf(app).getNextStartedActivity());

        new PermissionsHelper(app).del();
        OpenCashActivity semEvento = start(OpenCashActivity.class);
        assertEquals("NENHUM EVENTO", text(semEvento, R.id.evento));
        assertFalse(semEvento.findViewById(R.id.confirmpinsangria).isEnabled());
    }

    /**
     * Each screen's PIN decides which boss Session holds before the amount screen opens.
     */
    @Test
    public void sangriaAndTrocoTakeTheBossPinToTheirAmountScreens() {
        setupDevice();
        pin(SangriaActivity.class, CHEFE_CAIXA_PIN);
        started(ValorSangriaActivity.class);
        assertEquals("JOSE CHEFE DE CAIXA", new Session(app).BOSS().name);
        pin(Troco2Activity.class, BOSS_PIN);
        started(ValorTrocoActivity.class);
        assertEquals("CHEFE GERAL", new Session(app).BOSS().name);
    }

    @Test
    public void sangriaAndTrocoRefuseAnEmptyOrWrongPin() {
        setupDevice();
        // Clears earlier starts so the final assertNull covers only these PIN screens.
        shadowOf(app).clearNextStartedActivities();
        for (Class<? extends Activity> tela : Arrays.asList(SangriaActivity.class, Troco2Activity.class)) {
            for (String pin : new String[]{"", "1111"}) {
                Activity a = pin(tela, pin);
                assertEquals("\u2717", text(a, R.id.confirmpinsangria));
                assertFalse(a.isFinishing());
                // the empty PIN matches the seed's operator without one, and is refused as empty
                if (pin.isEmpty()) assertEquals("Valor é requerido.", String.valueOf(((TextView) a.findViewById(R.id.etBossPassSangria)).getError()));
            }
        }
        assertNull(new Session(app).BOSS());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Products 100+100+101 give 8.00×2+12.50=28.50 in cash, plus a 20.00 change sale, so 48.50 is
     * owed.
     */
    @Test
    public void relatorioShowsTheTillsSalesAndCashOwed() {
        tillWithASale(100, 100, 101);
        sell("troco", 0, 20.0);
        RelatorioActivity r = start(RelatorioActivity.class);
        String linhas = texts(r.findViewById(R.id.linear));
        assertTrue(linhas, linhas.contains("Setor: Bar Bar Central Cerveja Lata 350ml x 2 8.00 R$ 16.00"));
        assertTrue(linhas, linhas.contains("Total R$ 28.50"));
        assertEquals("R$ 28.50", text(r, R.id.tvTotalDinheiro));
        assertEquals("R$ 20.00", text(r, R.id.tvTotalTroco));
        assertEquals("R$ 48.50", text(r, R.id.tvTotalaPagar));
    }

    /**
     * The last sale has two items, 8.00+12.50=20.50. Reprinting marks each of its sales status 2,
     * and an operator with no sales gets a disabled button.
     */
    @Test
    public void cancelAndReprintReprintsTheLastSale() {
        String venda = tillWithASale(100, 101);
        CancelAndReprintActivity c = start(CancelAndReprintActivity.class);
        assertEquals(venda, text(c, R.id.uuidVenda));
        assertEquals("2 items", text(c, R.id.qtdTickets));
        assertEquals("R$: 20.50", text(c, R.id.detalhes));
        click(c, R.id.button);
        Intent print = started(PrintActivityNonCieloActivity.class);
        assertEquals("DINHEIRO: 20.5\n", print.getStringExtra("forma"));
        for (int id : print.getIntegerArrayListExtra("idsVenda")) assertEquals(2, new SalesHelper(app).SALE(id).status);
        new Session(app).setOperator(new OperatorsHelper(app).operatorCPF2(BOSS_CPF)); // who has sold nothing
        assertFalse(start(CancelAndReprintActivity.class).findViewById(R.id.button).isEnabled());
    }

    /**
     * With the backend down, the grid still opens after a toast, with no products. Once it is up,
     * 7 products are stored.
     */
    @Test
    public void syncProductsDownloadsTheProductsAndOpensTheGrid() {
        pointAtBackend();
        backend.setDown(true);
        start(SyncProducts.class);
        started(ProductsActivity.class);
        assertEquals("Não foi possível obter os dados.\n Tente daqui alguns instantes", toast());
        assertEquals(0, new ProductHelper(app).allProducts().size());
        backend.setDown(false);
        start(SyncProducts.class);
        started(ProductsActivity.class);
        assertEquals(7, new ProductHelper(app).allProducts().size());
        assertEquals("Brigadeiro", new ProductHelper(app).PRODUTOBY_ID(120).title);
    }

    /**
     * The switch writes the preference immediately; save only closes the screen.
     */
    @Test
    public void configButtonSwitchesBetweenTapAndDrag() {
        SharedPreferences prefs = app.getSharedPreferences("PREFUSUARIO", 0);
        ConfigButtonActivity c = start(ConfigButtonActivity.class);
        Switch arrastar = c.findViewById(R.id.swArrastar);
        assertFalse(arrastar.isChecked());
        arrastar.performClick();
        assertTrue(prefs.getBoolean("arrastar", false));
        arrastar.performClick();
        assertFalse(prefs.getBoolean("arrastar", true));
        click(c, R.id.btSalvar);
        assertTrue(c.isFinishing());
    }

    /** A configured device (the event's permissions downloaded with it), the cashier in session, on OpenCash. */
    private OpenCashActivity openCash() {
        setupDevice();
        new Session(app).setOperator(new OperatorsHelper(app).operatorCPF2(CASHIER_CPF));
        // Drops the starts from setup so later checks see only OpenCash's own.
        shadowOf(app).clearNextStartedActivities();
        return start(OpenCashActivity.class);
    }

    private Activity pin(Class<? extends Activity> tela, String pin) {
        Activity a = start(tela);
        type(a, R.id.etBossPassSangria, pin);
        swipe(a, R.id.confirmpinsangria);
        return a;
    }

    /**
     * Clicks the confirm control, then runs 500 ms of main-looper time for its delayed reaction.
     */
    private static void swipe(Activity a, int id) {
        click(a, id);
        idle(500);
    }

    /** An open till of the cashier in sector 5 with one cash sale of these products. */
    private String tillWithASale(int... ids) {
        openTill(setupDevice(), CASHIER_CPF);
        // Puts sector 5 in Session before the sale is completed.
        new Session(app).setSector(new SectorHelper(app).sectorById(5));
        Product[] produtos = new Product[ids.length];
        for (int i = 0; i < ids.length; i++) produtos[i] = new ProductHelper(app).PRODUTOBY_ID(ids[i]);
        return sell("nao", produtos);
    }

    private String sell(String troco, int id, double price) {
        // A bare product with only an id and a price, used for sale 0 at 20.0 above.
        Product p = new Product();
        p.id = id;
        p.price = price;
        return sell(troco, p);
    }

    /** CompleteSaleActivity as the payment screens start it, paid in cash. */
    private String sell(String troco, Product... produtos) {
        // The total is the sum of the prices, for example 8.00+12.50=20.50, passed as text through
        // Util.converterDoubleString.
        String venda = UUID.randomUUID().toString();
        double total = 0;
        for (Product p : produtos) total += p.price;
        start(new Intent(app, CompleteSaleActivity.class).putExtra("lista", new ArrayList<>(Arrays.asList(produtos)))
                .putExtra("forma", "DINHEIRO").putExtra("VALORTOTAL", Util.converterDoubleString(total))
                .putExtra("troco", troco).putExtra("UUIDVENDA", venda));
        started(PrintActivityNonCieloActivity.class);
        // Only a "nao" sale waits for its operation to be stored under the uuid.
        if (troco.equals("nao")) waitUntil(() -> new OperationHelper(app).getOperationByUUID(venda).uuid != null);
        return venda;
    }

    /** The next started screen of this class (others before it skipped), not opened. */
    private Intent started(Class<? extends Activity> tela) {
        Intent i;
        // Discards every queued start of another class until one of this class comes up.
        do i = nextIntent(); while (!i.getComponent().getClassName().equals(tela.getName()));
        return i;
    }

    /** Taps this view of a list's row. */
    private static void tap(ListView l, int row, int id) {
        l.getAdapter().getView(row, null, l).findViewById(id).performClick();
        idle(10);
    }

    /** The texts of a list's rows or a layout's views, in order, space-joined. */
    private static String texts(View v) {
        // A ListView is checked before ViewGroup, so its rows come from the adapter rather than
        // from laid-out children.
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < l.getAdapter().getCount(); i++) s.append(' ').append(texts(l.getAdapter().getView(i, null, l)));
            // Collapses runs of whitespace, so rows "Bar Central", "Lanchonete" and "Doceria" give
            // "Bar Central Lanchonete Doceria".
            return s.toString().replaceAll("\\s+", " ").trim();
        }
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(' ').append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString().replaceAll("\\s+", " ").trim();
    }
}
