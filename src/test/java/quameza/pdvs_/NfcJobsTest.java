/*
 * Robolectric tests for the cashless NFC card (issuing one paid in cash, topping it up, checking
 * its balance) and for the operator cards that gate a device reset and a hidden path to the
 * technician settings. Tags are built with NfcTags; tap hands a tag's intent to the screen in
 * front through onNewIntent. press sends key events because the card screen reads keys, not text.
 * Each test then checks toasts, the next started screen, the cards the backend holds, the sales
 * stored for the till, and the Session.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Card;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.card.GetCard;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.testing.AppTest;
import quameza.pdvs_.testing.NfcTags;

/** J17–J19 (cashless NFC card: issue, top up, balance) and J29–J30 (card-gated reset and hidden access). */
@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest extends AppTest {
    /**
     * A card the backend already holds with 50.00 credit: its balance shows R$ 50.00, and a 20.00
     * top-up makes it 70.0.
     */
    private static final long SEED_CARD = 1122334455L;
    /**
     * Its card is welcomed on the products screen but refused from the till hub.
     */
    private static final String CHEFE_DE_CAIXA_PIN = "3735928559";

    @Test
    public void issuesANewCashlessCard() throws Exception {
        // Of the 18.31 paid, the card's 5.00 fee is kept and 18.31 − 5.00 = 13.31 is stored as
        // credit.
        NewCardActivity n = payNewCard(products(), "52998224725", "18.31"); // the exact cash prefilled is taken
        NfcTags.Card card = NfcTags.card(77001, null);
        // The card arrives blank; issuing it writes the encrypted id onto it.
        tap(n, card);
        next(ProductsActivity.class);
        shown("Cartão Adicionado!");
        shown("Dados salvos");
        // Index 1 is the new card; index 0 is the seed card, the only entry when nothing is added.
        JsonObject saved = backend.posted("cards").get(1);
        assertEquals("77001", saved.get("uuid").getAsString());
        assertEquals("52998224725", saved.get("cpf").getAsString());
        assertEquals(13.31, saved.get("credito").getAsDouble(), 0.001);
        assertEquals(Card.encrypt("77001"), card.content());
        // The paid card leaves two sales stored for the open till.
        assertEquals(2, new SalesHelper(app).salesCaixa(new Session(app).CAIXA()).size());
        assertFalse(app.getSharedPreferences("PREFUSUARIO", 0).getBoolean("newcardnfc", true));
    }

    @Test
    public void newCardChecksTheCpfAndRefusesARegisteredCard() {
        ProductsActivity p = products();
        nfcMenu(p, R.id.newCard);
        NewCardActivity n = next(NewCardActivity.class);
        press(n, R.id.etCpf, "12345678900");
        // The CPF is checked as it is typed, so the error appears before any confirm.
        assertEquals("CPF inválido!", ((TextView) n.findViewById(R.id.etCpf)).getError().toString());
        press(n, R.id.etValorCredito, "30");
        assertFalse(n.findViewById(R.id.btConfirm).isEnabled());
        // Both fields are emptied before the valid entries are typed.
        type(n, R.id.etCpf, "");
        type(n, R.id.etValorCredito, "");
        press(n, R.id.etCpf, "52998224725");
        press(n, R.id.etValorCredito, "4"); // below the card's fee, 5.00
        assertFalse(n.findViewById(R.id.btConfirm).isEnabled());
        // '<' removes the 4 and 9 takes its place; 9.00 covers the 5.00 fee, so confirm is
        // enabled.
        press(n, R.id.etValorCredito, "<9");
        assertTrue(n.findViewById(R.id.btConfirm).isEnabled());
        press(n, R.id.etValorCredito, "<"); // cleared
        assertFalse(n.findViewById(R.id.btConfirm).isEnabled());
        NfcTags.Card card = NfcTags.card(SEED_CARD, null);
        // The seed card is already registered, so nothing is written to it and no card is added.
        tap(payNewCard(p, "52998224725", "30"), card);
        shown("Cartão já cadastrado!");
        next(ProductsActivity.class);
        assertNull(card.content());
        assertEquals(1, backend.posted("cards").size());
    }

    @Test
    public void topsUpACard() {
        ProductsActivity p = products();
        nfcMenu(p, R.id.credit);
        tap(p, NfcTags.card(SEED_CARD, null));
        ValorCreditoNfcActivity v = next(ValorCreditoNfcActivity.class);
        // An empty value is rejected with "required", and "20,50" with "invalid"; only "20"
        // passes.
        type(v, R.id.etSangriaValue, "");
        swipe(v, R.id.confirmValorSangria);
        assertEquals("Valor é requerido.", ((TextView) v.findViewById(R.id.etSangriaValue)).getError().toString());
        type(v, R.id.etSangriaValue, "20,50");
        swipe(v, R.id.confirmValorSangria);
        assertEquals("Valor inválido.", ((TextView) v.findViewById(R.id.etSangriaValue)).getError().toString());
        type(v, R.id.etSangriaValue, "20");
        swipe(v, R.id.confirmValorSangria);
        click(next(SelectPaymentActivity.class), R.id.btPagar);
        next(TrocoActivity.class).onBackPressed(); // no cash taken: the card keeps its balance
        ((DialogFragment) p.getFragmentManager().findFragmentByTag(NFCReadFragment.TAG)).getDialog().cancel();
        // The second top-up is paid through to the end; the card then holds 50 + 20 = 70.0.
        nfcMenu(p, R.id.credit);
        tap(p, NfcTags.card(SEED_CARD, null));
        v = next(ValorCreditoNfcActivity.class);
        type(v, R.id.etSangriaValue, "20");
        swipe(v, R.id.confirmValorSangria);
        click(next(SelectPaymentActivity.class), R.id.btPagar);
        click(next(TrocoActivity.class), R.id.btFinalizar);
        next(CompleteSaleActivity.class);
        waitUntil(() -> backend.posted("cards").get(0).get("credito").getAsDouble() == 70.0);
        Caixa caixa = new Session(app).CAIXA();
        waitUntil(() -> new SalesHelper(app).salesCaixa(caixa).size() == 1);
        assertEquals(70.0, backend.posted("cards").get(0).get("credito").getAsDouble(), 0.001);
        Sale sale = new SalesHelper(app).salesCaixa(caixa).get(0);
        // A top-up is stored as a sale of product -1 priced at the amount added.
        assertEquals(-1, sale.PRODUTO);
        assertEquals(20.0, sale.price, 0.001);
    }

    @Test
    public void checksACardsBalance() {
        ProductsActivity p = products();
        nfcMenu(p, R.id.consultarcredito);
        // An unregistered id gets a toast instead of a balance.
        tap(p, NfcTags.card(99, null));
        shown("Cartão não cadastrado!");
        nfcMenu(p, R.id.consultarcredito);
        tap(p, NfcTags.card(SEED_CARD, null));
        // The balance lookup answers asynchronously, so the test waits for its dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("R$ 50.00", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void technicianCardResetsTheDevice() {
        ConfigTecnicoActivity c = setupDevice();
        click(c, R.id.btRedefinir);
        // A technician card may not reset; the screen goes back to the settings.
        tap(next(NfcActivity.class), operatorCard(TECH_PIN));
        shown("Sem permissão!");
        click(next(ConfigTecnicoActivity.class), R.id.btRedefinir);
        // The boss card resets the device: the panel link, the server list and the event are
        // cleared, and the boss is kept.
        tap(next(NfcActivity.class), operatorCard(BOSS_PIN));
        ConfigTecnicoActivity r = next(ConfigTecnicoActivity.class);
        assertEquals("", text(r, R.id.edtLinkPainel));
        assertTrue(new ServerHelper(app).lista().isEmpty());
        assertNull(new Session(app).EVENTO());
        assertEquals(BOSS_CPF, new Session(app).BOSS().cpf);
    }

    @Test
    public void resetIsRefusedWhileTheTillIsOpen() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        // The hidden path is four clicks on the top layout.
        NfcActivity n = hiddenAccess(s, R.id.layout_topo);
        tap(n, operatorCard(TECH_PIN));
        ConfigTecnicoActivity c = next(ConfigTecnicoActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity()); // opened once
        click(c, R.id.btRedefinir);
        // The PIN is typed on the keyboard instead of tapping a card; even the boss PIN is refused
        // while the till is open, and the servers and event stay.
        keyboard(next(NfcActivity.class));
        answerDialog(BOSS_PIN);
        shown("Não é permitido redefinir se o caixa estiver aberto!.");
        next(ConfigTecnicoActivity.class);
        assertFalse(new ServerHelper(app).lista().isEmpty());
        assertNotNull(new Session(app).EVENTO());
    }

    @Test
    public void hiddenAccessAsksForABossOrTechnicianCard() {
        ProductsActivity p = products();
        // A balance check given up before any card is tapped leaves no credit mode behind.
        nfcMenu(p, R.id.consultarcredito);
        ((DialogFragment) p.getFragmentManager().findFragmentByTag(NFCReadFragment.TAG)).getDialog().cancel();
        NfcActivity n = hiddenAccess(p, R.id.imageStoe);
        // On the products screen this card is welcomed and opens the till hub.
        tap(n, operatorCard(CHEFE_DE_CAIXA_PIN));
        shown("Bem Vindo JOSE CHEFE DE CAIXA");
        SelectActivity s = next(SelectActivity.class);
        NfcActivity h = hiddenAccess(s, R.id.layout_topo);
        // The toast count is taken first so the refusal can be shown to raise exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        tap(h, operatorCard(CHEFE_DE_CAIXA_PIN));
        shown("Sem permissão!");
        s = nextOf(SelectActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity()); // sent back once
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
        // The technician PIN typed on the keyboard opens the settings and makes the technician the
        // Session's boss.
        keyboard(hiddenAccess(s, R.id.layout_topo));
        answerDialog(TECH_PIN);
        nextOf(ConfigTecnicoActivity.class);
        assertEquals("TECNICO SUPORTE", new Session(app).BOSS().name);
    }

    @Test
    public void cardLookupShowsAFailureOrTheBalance() {
        ProductsActivity p = products();
        // With the backend down the lookup ends in the failure toast.
        backend.setDown(true);
        new GetCard(p, String.valueOf(SEED_CARD), 0.0);
        shown("Não foi possível obter os dados.\n Tente daqui alguns instantes");
        backend.setDown(false);
        new GetCard(p, "99", 0.0); // no such card
        new GetCard(p, String.valueOf(SEED_CARD), 0.0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // This dialog reads "Credito R$ 50.00", unlike the bare amount the balance screen shows.
        assertEquals("Credito R$ 50.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** An operator's card: its id reads as the pin, which is also written on it (NfcActivity's write mode). */
    private static NfcTags.Card operatorCard(String pin) {
        // The PIN must be all digits and fit in a long, because it becomes the tag id.
        return NfcTags.card(Long.parseLong(pin), pin);
    }

    private NfcActivity hiddenAccess(Activity a, int id) {
        // Four clicks on the view open the NFC screen.
        for (int i = 0; i < 4; i++) a.findViewById(id).performClick();
        return next(NfcActivity.class);
    }

    private static void keyboard(NfcActivity n) {
        // The keyboard button lives in the NFC read fragment's view, which must already be shown.
        n.getFragmentManager().findFragmentByTag(NFCReadFragment.TAG).getView().findViewById(R.id.btnTeclado).performClick();
        idle(10);
    }

    private static void shown(String toast) {
        // This passes if the toast was shown at any point, not only if it was the latest one.
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    private static void swipe(Activity a, int id) {
        a.findViewById(id).performClick();
        // The pause gives the confirm handling time to run before the test checks errors or the
        // next screen.
        idle(600);
    }

    private ProductsActivity products() {
        // The till is opened by the cashier, and the sales setup leads to the products screen.
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        s.findViewById(R.id.btConfigurarVendas).performClick();
        return nextOf(ProductsActivity.class);
    }

    /** From the products screen: a new card for that CPF and credit, paid in cash, back in write mode. */
    private NewCardActivity payNewCard(ProductsActivity p, String cpf, String credito) {
        // After the cash payment and its print, the card screen returns and waits for a tag to
        // write.
        nfcMenu(p, R.id.newCard);
        NewCardActivity n = next(NewCardActivity.class);
        press(n, R.id.etCpf, cpf);
        press(n, R.id.etValorCredito, credito);
        click(n, R.id.btConfirm);
        click(next(SelectPaymentActivity.class), R.id.btPagar);
        click(next(TrocoActivity.class), R.id.btFinalizar);
        next(CompleteSaleActivity.class);
        next(PrintActivityNonCieloActivity.class);
        return next(NewCardActivity.class);
    }

    private static void nfcMenu(ProductsActivity p, int option) {
        click(p, R.id.nfc);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(option).performClick();
        idle(10);
    }

    /** The NFC host hands the tapped card to the screen in front. */
    private static void tap(Activity a, NfcTags.Card card) {
        // Any screen other than NfcActivity must be an NfcActivityCard, or the cast throws.
        if (a instanceof NfcActivity) ((NfcActivity) a).onNewIntent(card.tap());
        else ((NfcActivityCard) a).onNewIntent(card.tap());
        idle(10);
    }

    /** Types on the keyboard: a key press (down and up) for each digit, point or '<' (delete), as NewCardActivity listens for keys. */
    private static void press(Activity a, int id, String digits) {
        View v = a.findViewById(id);
        v.requestFocus();
        for (char c : digits.toCharArray()) {
            // Only a digit, '.' or '<' maps to a key; for example, '7' gives KEYCODE_0 + 7, which
            // is KEYCODE_7.
            int code = c == '.' ? KeyEvent.KEYCODE_PERIOD : c == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + (c - '0');
            // A down and then an up event for each key, as a real key press sends.
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle(10);
    }
}
