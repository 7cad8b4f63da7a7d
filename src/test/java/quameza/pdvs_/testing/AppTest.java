package quameza.pdvs_.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import br.com.gertec.gedi.GEDI;
import quameza.pdvs_.ConfigTecnicoActivity;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.R;
import quameza.pdvs_.SelectActivity;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;
import stub.backend.BackendStub;

/**
 * Base of the job tests: a fresh app on Robolectric, the backend stand-in on 127.0.0.1, and the
 * steps a user takes on the screens (start, tap, type, follow to the next screen).
 */
public abstract class AppTest {
    protected static final String BOSS_CPF = "12345678909";
    protected static final String CASHIER_CPF = "11144477735";
    protected static final String TECH_PIN = "2882400001";
    protected static final String BOSS_PIN = "305419896";

    protected Application app;
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStub.start(0);
        GEDI.clearPrinted();
        GEDI.setStatus(null);
        // The app's sounds (res/raw) play as short clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** A paired, switched-on Bluetooth printer of a listed name; returns what is written to its socket. */
    protected static ByteArrayOutputStream pairBluetoothPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BT58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        shadowOf(printer.createRfcommSocketToServiceRecord(null)).setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) { sent.write(b, off, len); }
        });
        return sent;
    }

    /** The servers row that points the app at the stand-in, made the only active one. */
    protected void pointAtBackend() {
        Server s = new Server();
        s.id = 4242;
        s.name = "LOCAL";
        s.server = backend.baseUrl();
        s.ativo = 1;
        ServerHelper sh = new ServerHelper(app);
        sh.save(s);
        sh.setServer(s);
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        Class<T> cls = (Class<T>) classOf(intent);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen some screen started (waiting for it), opened as the system would. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent i = nextIntent();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return start(i);
    }

    protected Intent nextIntent() {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Skips the started screens up to the next one of this class and opens it. */
    protected <T extends Activity> T nextOf(Class<T> expected) {
        while (true) {
            Intent i = nextIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) return start(i);
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (background work included). */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        assertTrue("enabled", v.isEnabled());
        v.performClick();
        idle(10);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle(10);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog shown, once it is showing (progress dialogs aside). */
    protected static AlertDialog dialog() {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the one field of the latest dialog and presses OK. */
    protected static void answerDialog(String text) {
        AlertDialog d = dialog();
        EditText field = d.findViewById(android.R.id.edit);
        field.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle(10);
    }

    /**
     * J2: a fresh device chooses the server, downloads the events, picks the first (the Gertec
     * event, password 1234) and downloads its data. Leaves ConfigTecnicoActivity ready.
     */
    protected ConfigTecnicoActivity setupDevice() {
        ConfigTecnicoActivity c = start(ConfigTecnicoActivity.class);
        click(c, R.id.edtLinkPainel);
        View choose = c.getFragmentManager().findFragmentByTag("ChooseServerFragment").getView();
        choose.findViewById(R.id.rbDev).performClick();
        choose.findViewById(R.id.btSalvar).performClick();
        idle(10);
        // The fixed hosts can't be reached here: the servers row of the stand-in is made active.
        pointAtBackend();
        click(c, R.id.btSetLinkPainel);
        Spinner eventos = c.findViewById(R.id.spinnerEvento);
        waitUntil(() -> eventos.getCount() == 2 && c.findViewById(R.id.btSetEvento).isEnabled());
        select(eventos, 0);
        click(c, R.id.btSetEvento);
        answerDialog(((Evento) eventos.getSelectedItem()).senha);
        waitUntil(() -> c.findViewById(R.id.btConfigurarVendas).isEnabled());
        return c;
    }

    /** J4: identifies the operator on the technician screen and opens the till. */
    protected SelectActivity openTill(ConfigTecnicoActivity c, String cpf) {
        type(c, R.id.edtCPFOperador, cpf);
        click(c, R.id.btConfigurarVendas);
        return nextOf(SelectActivity.class);
    }
}
