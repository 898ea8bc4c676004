package ts.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ResourceServer;

/**
 * Start-up from a fresh install to the contact list: the first-run download, the where-to-find
 * screens, and the starts after it. The steps run in order on one install.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    static ResourceServer server;
    static File data;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Emulator.resourcesWithoutUpdate();
        server = ResourceServer.start(0, data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void a_firstRunDownloadsThePackAndShowsWhereToFind() throws Exception {
        Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
        phone.awaitDialog(1012, 20000);
        assertEquals("1", phone.setting("APP_SETUP_DONE"));
        assertEquals("Checking for a newer version of the messenger...", phone.setting("PWFU"));
        assertEquals("3", phone.setting("CVT"));
        byte[] arrow = (byte[]) phone.call(phone.get(phone.type("unnamed.AppController"), "settings"), "getResourceBytes", "/rightarrow");
        byte[] sent = Files.readAllBytes(new File(data, "rightarrow.png").toPath());
        assertArrayEquals(sent, Arrays.copyOf(arrow, sent.length));

        Command ok = (Command) phone.get(phone.type("unnamed.AppUi"), "okCommand");
        phone.command(ok);
        phone.awaitDialog(1013, 2000);
        phone.command(ok);
        assertEquals("0", phone.setting("WHERE_TO_FIND_CLIENT"));
        phone.awaitScreen("unnamed.ContactScreen", 5000);
    }

    @Test
    public void b_nextStartUsesTheStoredPackAndChecksForUpdates() throws Exception {
        Files.write(new File(data, "pack.txt").toPath(), "4\tPWFU\tSTR\tnot to be asked for\n".getBytes("UTF-8"));
        Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
        phone.awaitText("Checking for a newer version of the messenger...", 5000);
        assertEquals("Checking for a newer version of the messenger...", phone.setting("PWFU"));
        assertNotNull(phone.setting("UPDCHKTIME"));
        phone.awaitScreen("unnamed.ContactScreen", 10000);
        assertFalse(phone.shownText().contains("None"));
    }

    @Test
    public void c_aStartWithinTheCheckIntervalShowsTheWelcomeText() throws Exception {
        Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
        phone.awaitText("Welcome to IM", 5000);
        phone.awaitScreen("unnamed.ContactScreen", 10000);
    }
}
