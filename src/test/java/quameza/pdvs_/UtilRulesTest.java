/*
 * Robolectric tests check Util's rules through the screens that use them: change rounded to cents
 * on the change screen, the invalid-CPF error on the technician screen, the event password
 * guarding the operator download, and the super-user password guarding the settings.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import quameza.pdvs_.Models.Product;
import quameza.pdvs_.testing.AppTest;

/** Util's rules as its callers use them: money text, the CPF check, the password dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest extends AppTest {

    /**
     * In double arithmetic 0.1+0.2 is slightly above 0.3, yet the total shows "0.30"; receiving 1
     * gives change 0.70.
     */
    @Test
    public void changeIsShownRoundedToTwoDecimals() {
        ArrayList<Product> cart = new ArrayList<>();
        for (double price : new double[]{0.1, 0.2}) {
            Product p = new Product();
            p.price = price;
            cart.add(p);
        }
        TrocoActivity troco = start(new Intent(app, TrocoActivity.class).putExtra("lista", cart));
        assertEquals("0.30", text(troco, R.id.tvValorTotal));
        type(troco, R.id.etValorRecebido, "1");
        assertEquals("R$: 0.70", text(troco, R.id.tvValorTroco));
    }

    @Test
    public void anInvalidCpfIsMarkedOnTheTechnicianScreen() {
        ConfigTecnicoActivity c = setupDevice();
        type(c, R.id.edtCPFOperador, "12345678900");
        assertEquals("CPF Inválido!", ((EditText) c.findViewById(R.id.edtCPFOperador)).getError().toString());
    }

    @Test
    public void theEventPasswordRefusesAWrongOneAndAcceptsTheRightOne() {
        ConfigTecnicoActivity c = start(ConfigTecnicoActivity.class);
        // Chooses the dev server in the fragment, then points the app at the fake backend before
        // loading the link.
        click(c, R.id.edtLinkPainel);
        android.view.View choose = c.getFragmentManager().findFragmentByTag("ChooseServerFragment").getView();
        choose.findViewById(R.id.rbDev).performClick();
        choose.findViewById(R.id.btSalvar).performClick();
        pointAtBackend();
        click(c, R.id.btSetLinkPainel);
        waitUntil(() -> c.findViewById(R.id.btSetEvento).isEnabled());
        click(c, R.id.btSetEvento);
        // A wrong event password toasts and downloads no operators; the right one enables
        // configuring sales.
        answerDialog("9999");
        assertEquals("Senha do evento incorreta!", toast());
        idle(1000);
        assertEquals(0, new quameza.pdvs_.HelpersDB.OperatorsHelper(app).operatorCPF(BOSS_CPF).size());

        click(c, R.id.btSetEvento);
        answerDialog("1234");
        waitUntil(() -> c.findViewById(R.id.btConfigurarVendas).isEnabled());
    }

    @Test
    public void theSuperUserPasswordGuardsTheSettings() {
        pointAtBackend();
        // A wrong password only toasts and starts nothing; the toast is reset before retrying, and
        // the right password opens ConfigActivity.
        start(Sync.class);
        answerDialog("1111");
        assertEquals("Senha incorreta!", toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowToast.reset();
        start(Sync.class);
        answerDialog("7243");
        next(ConfigActivity.class);
    }
}
