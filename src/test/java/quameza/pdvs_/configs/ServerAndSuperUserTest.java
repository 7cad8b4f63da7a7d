/*
 * Runs on Robolectric against the test application's context and checks two helpers. The first
 * test expects ServerHelper.setServer to leave a single row active, and BaseUrl to follow that
 * row. The second expects SuperUserHelper to accept only the password 7243.
 */
package quameza.pdvs_.configs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;
import quameza.pdvs_.configs.helpers.SuperUserHelper;
import quameza.pdvs_.util.BaseUrl;

@RunWith(RobolectricTestRunner.class)
public class ServerAndSuperUserTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved row whose name is "S" plus the id.
     */
    private static Server server(int id, String url, int ativo) {
        Server s = new Server();
        s.id = id;
        s.server = url;
        s.name = "S" + id;
        s.ativo = ativo;
        return s;
    }

    @Test
    public void setServerLeavesOneActiveAndBaseUrlTakesIt() {
        ServerHelper sh = new ServerHelper(ctx);
        sh.save(server(1, "http://a.example/", 1));
        sh.save(server(2, "http://b.example/", 1));
        sh.save(server(3, "http://c.example/", 0));
        // Rows 1 and 2 are both saved active, and the test expects row 2's URL.
        assertEquals("http://b.example/", new BaseUrl(ctx).URL);

        // The URL is null and ativo is 0, so setServer is expected to choose the row by id and not
        // copy these fields.
        sh.setServer(server(3, null, 0));
        int active = 0;
        for (Server s : sh.lista()) active += s.ativo;
        assertEquals(1, active);
        assertEquals(3, sh.serverAtivo().id);
        assertEquals("http://c.example/", new BaseUrl(ctx).URL);

        // An unknown id changes nothing.
        sh.setServer(server(99, null, 0));
        assertEquals("http://c.example/", new BaseUrl(ctx).URL);
    }

    @Test
    public void superUserSeedsThePasswordAndAcceptsOnlyIt() {
        SuperUserHelper su = new SuperUserHelper(ctx);
        // No row is saved first, so the row with id 1 must come from SuperUserHelper itself, and
        // any other password gives id 0.
        assertEquals(1, su.superUser(7243).id);
        assertEquals(0, su.superUser(1234).id);
    }
}
