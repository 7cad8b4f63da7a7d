package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quameza.pdvs_.HelpersDB.ContatoHelper;
import quameza.pdvs_.configs.AlterarSenhaActivity;
import quameza.pdvs_.configs.ServerActivity;
import quameza.pdvs_.configs.SuperUserActivity;
import quameza.pdvs_.configs.TipoTIcketActivity;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.configs.helpers.SuperUserHelper;
import quameza.pdvs_.testing.AppTest;

/** J25 contact support, J26 servers, J27 super-user password, J28 event and ticket type. */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest extends AppTest {

    /** A view of a list row, bound as the list binds it. */
    private static View row(Activity a, int list, int position, int id) {
        // Binds a new row with no recycled view, so the listeners getView sets on that position's
        // buttons are attached and performClick acts on that row.
        ListView l = a.findViewById(list);
        return l.getAdapter().getView(position, null, l).findViewById(id);
    }

    /** Types as a keyboard does: one key down and up per digit. */
    private static void keys(EditText field, String digits) {
        for (char ch : digits.toCharArray()) {
            // Digits map onto consecutive key codes, e.g. '3' gives KEYCODE_0 + 3, which is
            // KEYCODE_3; the input is meant to be digits only.
            int code = KeyEvent.KEYCODE_0 + (ch - '0');
            // Down then up per key, so the field's key listeners see each digit as a separate
            // press, unlike setting the text directly.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle(10);
    }

    @Test
    public void contactMessageIsStoredAndReachesTheStandIn() {
        SelectActivity s = openTill(setupDevice(), CASHIER_CPF);
        click(s, R.id.btContato);
        ContatoActivity c = nextOf(ContatoActivity.class);
        type(c, R.id.edtAssunto, "Impressão");
        click(c, R.id.btnEnviar);
        // Only the subject is filled, so sending is refused.
        assertEquals("Necessário preencher todos os dados!", toast());

        type(c, R.id.edtWhatsapp, "19999990000");
        type(c, R.id.edtMensagem, "Sem papel");
        click(c, R.id.btnEnviar);
        assertEquals("Mensagem enviada com sucesso!", toast());
        nextOf(SelectActivity.class);
        // Waits until the stored contact is synced before reading what the backend received.
        waitUntil(() -> new ContatoHelper(app).contatosNotSync().isEmpty());
        assertEquals(1, backend.posted("contatos").size());
        JsonObject sent = backend.posted("contatos").get(0);
        // The subject arrives without its accent and the phone digits formatted with area code and
        // separators.
        assertEquals("Impressao", sent.get("assunto").getAsString());
        assertEquals("(19) 9 9999-0000", sent.get("telefone").getAsString());
    }

    @Test
    public void serversAreAddedEditedDeletedAndTheActiveOneIsUsed() {
        ConfigActivity c = start(ConfigActivity.class);
        // No events yet: choosing one is off.
        assertFalse(c.findViewById(R.id.eventos).isEnabled());
        click(c, R.id.servidores);
        ServerActivity s = next(ServerActivity.class);
        ListView lista = s.findViewById(R.id.lista);
        waitUntil(() -> lista.getAdapter() != null);
        // The first server, with a wrong path, becomes row 0 and is corrected by editing below.
        type(s, R.id.editText, "http://127.0.0.1:1/errado/");
        click(s, R.id.btsalvarserver);
        type(s, R.id.editText, "http://127.0.0.1:1/");
        click(s, R.id.btsalvarserver);
        assertEquals(2, new ServerHelper(app).lista().size());

        // Editing loads the row's URL into the same field; btsalvaredit then stores the new text
        // over that row.
        row(s, R.id.lista, 0, R.id.editserver).performClick();
        assertEquals("http://127.0.0.1:1/errado/", text(s, R.id.editText));
        type(s, R.id.editText, backend.baseUrl());
        click(s, R.id.btsalvaredit);
        // Making row 0 active restarts ServerActivity, so later rows are read from the new
        // instance.
        row(s, R.id.lista, 0, R.id.setserver).performClick();
        s = next(ServerActivity.class);
        assertEquals(backend.baseUrl(), new ServerHelper(app).serverAtivo().server);

        row(s, R.id.lista, 1, R.id.deleteserver).performClick();
        // The negative button keeps the server; only the positive one deletes it, after which the
        // screen restarts.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, new ServerHelper(app).lista().size());
        row(s, R.id.lista, 1, R.id.deleteserver).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(ServerActivity.class);
        assertEquals(1, new ServerHelper(app).lista().size());

        // The app now asks the active server, e.g. for updates on the login screen.
        backend.setUpdateVersion("9.0.0", 900);
        start(LoginActivity.class);
        assertEquals("ATUALIZAR", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void superUserPasswordIsCheckedAndChanged() {
        click(start(ConfigActivity.class), R.id.superuser);
        SuperUserActivity su = next(SuperUserActivity.class);
        EditText senha = su.findViewById(R.id.senhaSuperUser);
        // An empty field is a wrong password too.
        click(su, R.id.btTestarSenha);
        assertEquals("Senha incorreta", senha.getError().toString());
        type(su, R.id.senhaSuperUser, "1111");
        click(su, R.id.btTestarSenha);
        assertEquals("Senha incorreta", senha.getError().toString());
        // A wrong password also clears the field.
        assertEquals("", senha.getText().toString());
        type(su, R.id.senhaSuperUser, "7243");
        click(su, R.id.btTestarSenha);

        AlterarSenhaActivity a = next(AlterarSenhaActivity.class);
        EditText nova = a.findViewById(R.id.senhaNova);
        // The on-screen keyboard sends no key events: the text alone enables saving.
        type(a, R.id.senhaNova, "5678");
        assertTrue(a.findViewById(R.id.btSalvarSenha).isEnabled());
        // Cleared, then keyed digit by digit, so the length rule runs on key events: two digits
        // show the error and disable saving, and the next two bring it to 1234.
        type(a, R.id.senhaNova, "");
        keys(nova, "12");
        assertEquals("A senha precisa ter no mínimo 4 dígitos", nova.getError().toString());
        assertFalse(a.findViewById(R.id.btSalvarSenha).isEnabled());
        keys(nova, "34");
        keys(a.findViewById(R.id.confirmarSenha), "4321");
        click(a, R.id.btSalvarSenha);
        assertEquals("As senhas não coincidem!", toast());
        // Clears recorded toasts, so the next assertion must see a toast from the second click
        // rather than the first one.
        ShadowToast.reset();
        // An empty confirmation counts as a mismatch too.
        type(a, R.id.confirmarSenha, "");
        click(a, R.id.btSalvarSenha);
        assertEquals("As senhas não coincidem!", toast());
        type(a, R.id.confirmarSenha, "1234");
        click(a, R.id.btSalvarSenha);
        assertEquals("Senha alterada com sucesso!", toast());
        next(SplashActivity.class);
        // The new password finds the super-user row with id 1.
        assertEquals(1, new SuperUserHelper(app).superUser(1234).id);
    }

    @Test
    public void eventAndTicketTypeAreChosenInTheSettings() {
        setupDevice();
        click(start(ConfigActivity.class), R.id.eventos);
        SelectEventActivity e = next(SelectEventActivity.class);
        // The first row's voucher icon is greyed (no voucher); recycled for event 1, it is not.
        ListView eventos = e.findViewById(R.id.lvEvents);
        View linha = eventos.getAdapter().getView(0, null, eventos);
        assertNotNull(((ImageView) linha.findViewById(R.id.voucher)).getColorFilter());
        // Passing linha as the recycled view checks that getView clears the filter when the row is
        // reused for an event with a voucher.
        eventos.getAdapter().getView(1, linha, eventos);
        assertNull(((ImageView) linha.findViewById(R.id.voucher)).getColorFilter());
        // Events are listed newest id first: the second row is event 1.
        row(e, R.id.lvEvents, 1, R.id.item_titleEvent).performClick();
        assertEquals("Evento selecionado", toast());
        TipoTIcketActivity t = next(TipoTIcketActivity.class);
        ((Switch) t.findViewById(R.id.swFichaDupla)).setChecked(true);
        click(t, R.id.btSalvar);
        assertEquals("Obrigatório", ((EditText) t.findViewById(R.id.etValorInicial)).getError().toString());
        type(t, R.id.etValorInicial, "7");
        click(t, R.id.btSalvar);
        ConfigActivity c = next(ConfigActivity.class);
        assertEquals("Feira de Inverno", text(c, R.id.nomeEvento));
        Session session = new Session(app);
        // The test expects ticket type 4 for this choice and the typed value 7 stored in the
        // session.
        assertEquals(4, session.EVENTO().tipo_ticket);
        assertEquals(7, session.getValorInicialFichaDupla());
    }
}
