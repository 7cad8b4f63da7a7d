/*
 * Robolectric tests for the first launch: a fresh install is routed from SplashActivity to
 * ConfigTecnicoActivity, the first setup stores the event, operators, products and image files,
 * and a later download that fails leaves that stored data in place. Each test drives the screens
 * through helpers inherited from AppTest and reads the result back through the database helpers.
 */
package quameza.pdvs_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.testing.AppTest;

/** J1 (start and routing) and J2 (first-run technician setup). */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest extends AppTest {

    @Test
    public void freshInstallStartsOnTheTechnicianScreenThatLoadsTheEvents() {
        // The backend is pointed at before the launch so the technician screen can reach it once
        // the splash routes there.
        pointAtBackend();
        start(SplashActivity.class);
        idle(2000);
        ConfigTecnicoActivity c = next(ConfigTecnicoActivity.class);
        click(c, R.id.btSetLinkPainel);
        // The spinner is expected to fill with two entries once the events are loaded.
        waitUntil(() -> ((Spinner) c.findViewById(R.id.spinnerEvento)).getCount() == 2);
    }

    @Test
    public void firstRunDownloadsTheEventAndItsData() {
        ConfigTecnicoActivity c = setupDevice();
        assertEquals("FESTIVAL DE VERAO", text(c, R.id.tvNomeEvento).toUpperCase());
        assertEquals(2, new EventHelper(app).allEvents().size());
        assertEquals("CHEFE GERAL", new OperatorsHelper(app).operatorCPF2(BOSS_CPF).name);
        assertFalse(new ProductHelper(app).listaProdutosDaLoja(10).isEmpty());
        assertTrue(app.getFileStreamPath("produto100.png").length() > 0);
        assertTrue(app.getFileStreamPath("loja12.png").length() > 0);
        // After setup the sales button is enabled and the event spinner is locked.
        assertTrue(c.findViewById(R.id.btConfigurarVendas).isEnabled());
        assertFalse(c.findViewById(R.id.spinnerEvento).isEnabled());
    }

    @Test
    public void aFailedDownloadKeepsTheStoredDataAndFreesTheScreen() {
        ConfigTecnicoActivity c = setupDevice();
        backend.setDown(true);
        c.baixarDados();
        waitUntil(() -> c.findViewById(R.id.btConfigurarVendas).isEnabled());
        assertEquals("CHEFE GERAL", new OperatorsHelper(app).operatorCPF2(BOSS_CPF).name);
        assertFalse(new ProductHelper(app).listaProdutosDaLoja(10).isEmpty());
    }
}
