/*
 * Robolectric tests drive the till's operator and cash-register screens end to end against the
 * fake backend from AppTest. They cover registering and editing operators, opening a till by CPF
 * or through the login screens, setting the ticket type and sector, closing with per-payment
 * totals and printouts, and reviewing a closed till. Every test calls setupDevice(), some only
 * after editing the backend's store or pairing a printer, then clicks and types through the
 * activities, following the chain with next and nextOf. Results are checked in the local helpers,
 * in Session and in the JSON the backend received. Background uploads are awaited with waitUntil
 * or idle rather than assumed done.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import br.com.gertec.gedi.GEDI;
import cielo.sdk.printer.PrinterManager;
import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.configs.CaixasAnterioresActivity;
import quameza.pdvs_.testing.AppTest;

/** J3, J4, J5, J6, J15, J16: operators, opening, login, till setup, closing, previous tills. */
@RunWith(RobolectricTestRunner.class)
public class TillJobsTest extends AppTest {
    /**
     * A CPF the seeded data has no operator for, so entering it leads to the registration form. As
     * asserted below, the new operator's id is 987654321, the CPF's first nine digits.
     */
    private static final String NEW_CPF = "98765432100";
    /**
     * A seeded operator whose till opening records operator 390533447, again the CPF's first nine
     * digits, with boss 123456789.
     */
    private static final String CHIEF_CPF = "39053344705";

    /**
     * Registers NEW_CPF with a camera photo, is refused once while the address is empty, then
     * saves it. The name comes back without accents both on the technician screen and in the
     * posted operator, whose picture field must equal the stored pictureserver name. The test then
     * edits the same operator and finally saves an existing one.
     */
    @Test
    public void registersAndUpdatesAnOperatorWithPhoto() {
        ConfigTecnicoActivity c = setupDevice();
        type(c, R.id.edtCPFOperador, NEW_CPF);
        click(c, R.id.btSalvarOperador);
        CadastroOperadorActivity cad = next(CadastroOperadorActivity.class);
        takePhoto(cad);
        fillOperator(cad, "João Nóvo");
        // Emptying one field triggers the "fill all data" refusal, and the form must stay open.
        type(cad, R.id.edtEndereco, "");
        click(cad, R.id.btSalvarOperador);
        assertEquals("Necessário preencher todos os dados!", toast());
        assertFalse(cad.isFinishing());
        type(cad, R.id.edtEndereco, "Rua A, 1");
        // Drops the starts queued so far, so that nextOf and the assertNull below see only what
        // this save starts; a second queued start would mean the settings screen opened twice.
        shadowOf(app).clearNextStartedActivities();
        click(cad, R.id.btSalvarOperador);
        assertEquals("Operador cadastrado com sucesso!", toast());
        c = nextOf(ConfigTecnicoActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity()); // the settings are opened once
        assertEquals("Joao Novo", text(c, R.id.tvNomeOperador));
        // The operator's sync flag becomes 1 once the upload is done, and only then are its id and
        // server picture name read.
        waitUntil(() -> new OperatorsHelper(app).operatorCPF2(NEW_CPF).sync == 1);
        Operador op = new OperatorsHelper(app).operatorCPF2(NEW_CPF);
        assertEquals(987654321, (int) op.id);
        assertTrue(new File(op.picturelocal).length() > 0);
        assertTrue(backend.posted("operators").stream().anyMatch(o -> o.get("picture").getAsString().equals(op.pictureserver)
                && o.get("name").getAsString().equals("Joao Novo")));
        assertEquals("operador987654321.png", op.pictureserver);

        // Saving again with the same CPF reopens the form, and this time it reports an update
        // instead of a new registration.
        click(c, R.id.btSalvarOperador);
        cad = nextOf(CadastroOperadorActivity.class);
        fillOperator(cad, "Joao Silva");
        click(cad, R.id.btSalvarOperador);
        assertEquals("Operador atualizado com sucesso!", toast());
        assertEquals("Joao Silva", new OperatorsHelper(app).operatorCPF2(NEW_CPF).name);

        // An operator that already exists also goes through the form; only its arrival at the
        // backend is checked.
        c = nextOf(ConfigTecnicoActivity.class);
        type(c, R.id.edtCPFOperador, CASHIER_CPF);
        click(c, R.id.btSalvarOperador);
        cad = nextOf(CadastroOperadorActivity.class);
        fillOperator(cad, "Maria Souza");
        click(cad, R.id.btSalvarOperador);
        waitUntil(() -> backend.posted("operators").stream().anyMatch(o -> o.get("name").getAsString().equals("Maria Souza")));
    }

    /**
     * The till row stores the chief as operator and 123456789 as boss, while Session holds a
     * separate general boss and store 10. The posted till carries sector 5 and no fechado_em
     * because it is still open.
     */
    @Test
    public void opensTheTillByCpf() {
        openTill(setupDevice(), CHIEF_CPF);
        assertTrue(ShadowToast.showedToast("Bem vindo JOSE CHEFE DE CAIXA!"));
        Caixa caixa = new CaixaHelper(app).lista().get(0);
        assertEquals(390533447, caixa.operator);
        assertEquals(123456789, caixa.boss);
        assertTrue(ShadowToast.showedToast("Abrindo Caixa " + caixa.uuid));
        assertEquals("CHEFE GERAL", new Session(app).BOSS().name);
        assertEquals(10, (int) new Session(app).STORE().id);
        JsonObject info = caixaInfo(caixa.uuid);
        assertEquals("390533447", info.get("operador_id").getAsString());
        assertEquals("5", info.get("sector_id").getAsString());
        assertFalse(info.has("fechado_em"));
    }

    /**
     * A CPF the app marks invalid gets an error on the field. A valid but unregistered one raises
     * the "not registered" dialog, and configuring sales then starts nothing and creates no till.
     */
    @Test
    public void tillOpeningRefusesUnknownCpfsAndReusesTheOpenTill() {
        ConfigTecnicoActivity c = setupDevice();
        type(c, R.id.edtCPFOperador, "12345678900");
        assertEquals("CPF Inválido!", ((EditText) c.findViewById(R.id.edtCPFOperador)).getError().toString());
        type(c, R.id.edtCPFOperador, NEW_CPF);
        assertEquals("Operador não cadastrado!", shadowOf(dialog()).getTitle().toString());
        click(c, R.id.btConfigurarVendas);
        // Gives any delayed start a full second before asserting that none happened.
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new CaixaHelper(app).lista().isEmpty());

        // With a till open, the restarted technician screen locks the CPF field. Configuring sales
        // goes straight to SelectActivity with a "previous till not closed" toast and keeps the
        // single till.
        openTill(c, CASHIER_CPF);
        c = start(ConfigTecnicoActivity.class);
        assertFalse(c.findViewById(R.id.edtCPFOperador).isEnabled());
        click(c, R.id.btConfigurarVendas);
        nextOf(SelectActivity.class);
        assertEquals("O Caixa anterior não foi fechado.", toast());
        assertEquals(1, new CaixaHelper(app).lista().size());
    }

    /**
     * setUpdateVersion makes the backend advertise version 3.2.0, which the login screen shows in
     * a dialog. After the boss PIN, the cashier's CPF and the confirmation, the new till is open
     * (status 1) with the cashier as operator.
     */
    @Test
    public void logsInThroughTheSettings() {
        setupDevice();
        backend.setUpdateVersion("3.2.0", 320);
        ConfigActivity config = start(ConfigActivity.class);
        click(config, R.id.seguir);
        answerDialog(BOSS_PIN);
        LoginActivity login = next(LoginActivity.class);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("3.2.0"));
        type(login, R.id.et1, CASHIER_CPF);
        click(login, R.id.awesome_btn);
        idle(500);
        click(next(ConfirmLoginActivity.class), R.id.confirmpinsangria);
        idle(1000);
        next(SelectActivity.class);
        Caixa caixa = new CaixaHelper(app).lista().get(0);
        assertEquals(111444777, caixa.operator);
        assertEquals(123456789, caixa.boss);
        assertEquals(1, caixa.status);
    }

    /**
     * A wrong settings PIN only toasts and starts nothing.
     */
    @Test
    public void loginRefusesAWrongPasswordAndAnUnknownCpf() throws InterruptedException {
        setupDevice();
        ConfigActivity config = start(ConfigActivity.class);
        click(config, R.id.seguir);
        answerDialog("1111");
        assertEquals("Senha incorreta!", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(config, R.id.seguir);
        answerDialog(BOSS_PIN);
        // Clears the latest dialog so the final assertNull sees only dialogs raised after this
        // point.
        ShadowAlertDialog.reset();
        LoginActivity login = next(LoginActivity.class);
        // A ten-digit entry keeps the login button disabled.
        type(login, R.id.et1, "1114447773");
        assertFalse(login.findViewById(R.id.awesome_btn).isEnabled());
        // A valid but unregistered CPF starts no screen.
        type(login, R.id.et1, NEW_CPF);
        click(login, R.id.awesome_btn);
        idle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        // idle only runs the main looper, so the update check's own thread gets real time to
        // finish before its posted work is run. Without setUpdateVersion, no dialog may appear.
        Thread.sleep(1000); // the update check's own thread
        idle(10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Event index 3 plus the positive button sets tipo_ticket 1. Confirming the link dialog again
     * with "25" in its text box switches to tipo_ticket 4 with an initial value of 25.
     */
    @Test
    public void setsUpTheTillAndOpensTheStoreProducts() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        select(s.findViewById(R.id.spinnerEvento), 3);
        click(s, R.id.btSetLinkPainel);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, (int) new Session(app).EVENTO().tipo_ticket);
        click(s, R.id.btSetLinkPainel);
        ((EditText) shadowOf(dialog()).getView()).setText("25");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Impressão Alterada para: Ficha Dupla", toast());
        assertEquals(4, (int) new Session(app).EVENTO().tipo_ticket);
        assertEquals(25, new Session(app).getValorInicialFichaDupla());

        // Choosing fixed and then drag mode leaves "arrastar" true and till type 1.
        click(s, R.id.radio_fixo);
        click(s, R.id.radio_arrastar);
        assertTrue(app.getSharedPreferences("PREFUSUARIO", 0).getBoolean("arrastar", false));
        assertEquals(1, new Session(app).getTipoCaixa());
        // Sector index 1 selects the "Doceria" store and moves the operator to store 12 and sector
        // 6. The till is then posted again with sector 6.
        select(s.findViewById(R.id.spinnerSelectSector), 1);
        idle(100);
        assertEquals("Doceria", new Session(app).STORE().title);
        Operador op = new OperatorsHelper(app).operatorCPF2(CASHIER_CPF);
        assertEquals(12, op.store_id);
        assertEquals(6, op.sector_id);
        String caixa = new Session(app).CAIXA().uuid;
        waitUntil(() -> caixaInfo(caixa).get("sector_id").getAsString().equals("6"));

        // Configuring sales opens the product pager, whose first tab "DOCE" holds only
        // "Brigadeiro".
        click(s, R.id.btConfigurarVendas);
        idle(500);
        ProductsActivity p = next(ProductsActivity.class);
        idle(100);
        ViewPager pager = p.findViewById(R.id.view_pager);
        assertEquals("DOCE", pager.getAdapter().getPageTitle(0));
        GridView grid = p.findViewById(R.id.gridProdutos);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Brigadeiro", ((Product) grid.getAdapter().getItem(0)).title);
    }

    /**
     * Three sales: debit 100+101 (8.00+12.50=20.50), credit 102, and credit 101+103 with 10 in
     * cash. Credit is 102 + 12.50 + 103 − 10 = 12.50, so the total is 20.50+12.50+10.00=43.00,
     * with product 101 sold twice.
     */
    @Test
    public void closesTheTillWithItsTotalsPerForm() {
        SelectActivity s = openTill(setupDevice(), CHIEF_CPF);
        pay(null, R.id.rbDebito, 100, 101);
        pay(null, R.id.rbCredito, 102);
        pay("10", R.id.rbCredito, 101, 103);
        click(s, R.id.btFechamento);
        FechamentoActivity f = next(FechamentoActivity.class);
        assertEquals("R$ 20.50", text(f, R.id.tvTotalDebito));
        assertEquals("R$ 12.50", text(f, R.id.tvTotalCredito));
        assertEquals("R$ 10.00", text(f, R.id.tvTotalDinheiro));
        assertEquals("R$ 43.00", text(f, R.id.tvTotalVendas));

        // The resume button prints a partial report; the captured lines are cleared so that only
        // the closing printout is counted next.
        click(f, R.id.btnPrintResume);
        assertTrue(GEDI.printed().contains("** PARCIAL **"));
        GEDI.clearPrinted();
        // The static flag makes closing refuse while a sync seems to run. It is reset before
        // retrying because it is shared with ProductsActivity.
        ProductsActivity.SINCRONIZANDO_VENDAS = true;
        click(f, R.id.awesome_btn);
        assertEquals("Existe um sincronismo em andamento, aguarde seu término!", toast());
        ProductsActivity.SINCRONIZANDO_VENDAS = false;
        idle(1000);
        click(f, R.id.awesome_btn);
        idle(500);
        assertEquals("Fechando o Caixa", toast());
        next(PrintFechamentoActivityNonCielo.class);
        nextOf(SplashActivity.class);
        // The closing is printed twice, each copy with the header, "Chopp 500ml x2 25.00" (2 ×
        // 12.50) and the 43.00 total.
        assertEquals(2, GEDI.printed().stream().filter(l -> l.contains("FECHAMENTO DE CAIXA")).count());
        assertEquals(2, GEDI.printed().stream().filter(l -> l.equals("Chopp 500ml       x2     25.00")).count());
        assertEquals(2, GEDI.printed().stream().filter(l -> l.equals("TOTAL DE VENDAS: R$ 43.00")).count());
        // Locally the till is closed (status 0) and gone from Session; the backend must get a
        // fechado_em equal to the local closed time.
        Caixa caixa = new CaixaHelper(app).lista().get(0);
        assertEquals(0, caixa.status);
        assertNull(new Session(app).CAIXA());
        waitUntil(() -> caixaInfo(caixa.uuid).has("fechado_em"));
        assertEquals(caixa.closed, caixaInfo(caixa.uuid).get("fechado_em").getAsString());
        // After the splash, the flow lands on the technician screen.
        idle(2000);
        next(ConfigTecnicoActivity.class);
    }

    /**
     * With tipo_terminal 3, the closing goes through PrintFechamentoActivity to PrinterManager.
     * Its item lines are "|"-separated, and the header appears twice.
     */
    @Test
    public void aLioPrintsTheClosingOnItsPrinterWithNoLogo() throws Exception {
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 3));
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        pay(null, R.id.rbDinheiro, 101);
        PrinterManager.clearPrinted();
        click(s, R.id.btFechamento);
        click(next(FechamentoActivity.class), R.id.awesome_btn);
        idle(500);
        next(PrintFechamentoActivity.class);
        nextOf(SplashActivity.class);
        assertTrue(PrinterManager.printed().contains("Chopp 500ml | x1 | 12.50"));
        assertEquals(2, PrinterManager.printed().stream().filter(l -> l.contains("FECHAMENTO DE CAIXA")).count());
        splashOpenedOnce();
    }

    /**
     * With tipo_terminal 0, the closing goes to a paired Bluetooth printer whose bytes are
     * captured.
     */
    @Test
    public void aBluetoothPrinterGetsTheClosingTwiceAndTheSplashOpensOnce() throws Exception {
        backend.edit(store -> store.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("tipo_terminal", 0));
        ByteArrayOutputStream sent = pairBluetoothPrinter();
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        click(s, R.id.btFechamento);
        click(next(FechamentoActivity.class), R.id.awesome_btn);
        idle(500);
        next(PrintFechamentoActivityNonCielo.class);
        nextOf(SplashActivity.class);
        // A split with limit −1 keeps trailing parts, so 3 parts means the header was sent exactly
        // twice.
        assertEquals(3, sent.toString("ISO-8859-1").split("FECHAMENTO DE CAIXA", -1).length);
        splashOpenedOnce();
    }

    /** After the closing's splash: no other splash is opened once printing is done. */
    private void splashOpenedOnce() throws InterruptedException {
        // Waits for the printing to finish, then drains every queued start and fails if any of
        // them is another splash screen.
        Thread.sleep(500);
        idle(2000);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName()));
    }

    /**
     * Closes a till with one debit sale of product 100, then reviews it from the previous-tills
     * list. Its row shows 1 ticket and R$ 8.00, and tapping it opens the closing screen with the
     * same debit total. Going back leaves no till in Session.
     */
    @Test
    public void reviewsAPreviousTill() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        pay(null, R.id.rbDebito, 100);
        click(s, R.id.btFechamento);
        click(next(FechamentoActivity.class), R.id.awesome_btn);
        idle(500);
        next(PrintFechamentoActivityNonCielo.class);
        nextOf(SplashActivity.class);
        idle(2000);

        click(next(ConfigTecnicoActivity.class), R.id.btCaixasAnteriores);
        CaixasAnterioresActivity list = next(CaixasAnterioresActivity.class);
        ListView rows = list.findViewById(R.id.list);
        // Builds the first row straight from the adapter to read its fields.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("1", ((TextView) row.findViewById(R.id.totalTickets)).getText().toString());
        assertEquals("R$ 8.00", ((TextView) row.findViewById(R.id.totalVendas)).getText().toString());
        row.findViewById(R.id.evento).performClick();
        FechamentoActivity f = next(FechamentoActivity.class);
        assertEquals("R$ 8.00", text(f, R.id.tvTotalDebito));
        click(f, R.id.btnBack);
        next(ConfigTecnicoActivity.class);
        assertNull(new Session(app).CAIXA());
    }

    /** A sale of store 10 paid on SelectPaymentActivity (with a cash part when dinheiro is given; in cash through TrocoActivity). */
    private void pay(String dinheiro, int forma, int... productIds) {
        // Collects the store-10 products in argument order; a repeated id adds the product again,
        // and an unknown id is skipped.
        ArrayList<Product> lista = new ArrayList<>();
        for (int id : productIds) {
            for (Product p : new ProductHelper(app).listaProdutosDaLoja(10)) if (p.id == id) lista.add(p);
        }
        SelectPaymentActivity p = start(new Intent(app, SelectPaymentActivity.class).putExtra("lista", lista));
        // A cash part is entered by splitting the payment; the chosen form then pays the rest.
        if (dinheiro != null) {
            click(p, R.id.cbDividir);
            type(p, R.id.etValorDinheiro, dinheiro);
        }
        click(p, forma);
        // Counts the operations before paying, so the wait below knows when the new sale has been
        // stored.
        int vendas = new OperationHelper(app).allOperations().size();
        click(p, R.id.btPagar);
        // A cash payment goes through the change screen before the sale completes.
        if (forma == R.id.rbDinheiro) click(next(TrocoActivity.class), R.id.btFinalizar);
        next(CompleteSaleActivity.class);
        waitUntil(() -> new OperationHelper(app).allOperations().size() > vendas);
    }

    private JsonObject caixaInfo(String uuid) {
        // A one-element array, because the lambda cannot assign a local variable.
        JsonObject[] found = new JsonObject[1];
        // Polls the posted tills until one has this uuid and returns the first such post.
        waitUntil(() -> (found[0] = backend.posted("caixas").stream()
                .filter(c -> c.get("caixa_uuid").getAsString().equals(uuid)).findFirst().orElse(null)) != null);
        return found[0];
    }

    private void takePhoto(CadastroOperadorActivity cad) {
        // Registers MediaStand under the "media" authority and makes a camera activity resolve for
        // ACTION_IMAGE_CAPTURE, so the photo button can start it.
        Robolectric.setupContentProvider(MediaStand.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(cad, R.id.btnEnviarFoto);
        // Passes back the intent actually started, so the result matches its request, together
        // with an 8×8 bitmap in the "data" extra.
        Intent shot = shadowOf(cad).getNextStartedActivityForResult().intent;
        shadowOf(cad).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Fills every field, ending with a non-empty address, so a save after this helper passes the
     * completeness check.
     */
    private static void fillOperator(CadastroOperadorActivity cad, String name) {
        type(cad, R.id.edtNomeOperador, name);
        type(cad, R.id.edtWhatsapp, "19999990009");
        type(cad, R.id.edtTelFixo, "1933330009");
        type(cad, R.id.edtEndereco, "Rua A, 1");
    }

    /** The device's media store the camera photo is saved to: one file per inserted row. */
    public static class MediaStand extends ContentProvider {
        /**
         * Static, so each insert gets a new id even across provider instances.
         */
        private static int rows;

        @Override public boolean onCreate() { return true; }

        /**
         * Appends the next id to the uri and routes writes to that uri into the cache file
         * "<id>.jpg" through the shadow content resolver.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, ++rows);
            try {
                shadowOf(getContext().getContentResolver()).registerOutputStream(row, new FileOutputStream(file(row)));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return row;
        }

        /**
         * Answers any query with one DATA row holding the file path for the uri's last segment.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[]{file(uri).getPath()});
            return c;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public String getType(Uri uri) { return "image/jpeg"; }

        /**
         * For example, row …/3 maps to cacheDir/3.jpg.
         */
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg"); }
    }
}
