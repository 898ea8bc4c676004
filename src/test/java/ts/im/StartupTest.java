/*
 * These tests take one install from its first start to the contact list, with a resource server
 * that serves a data folder with no update in it. They run in name order. Test b edits a file in
 * that folder, and test c depends on the update-check time that test b stores. Tests a to c each
 * start a new emulator. Test d keeps its emulator in the static phone, and test e then uses that
 * running instance's settings object to store, delete and commit records. Test e also swaps a
 * store file for a folder to make one commit fail.
 */
package ts.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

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
    static Emulator phone;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder is shared with the server and is changed by test b, so later tests are served
        // the edited pack.txt.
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
        // The first run must reach dialog 1012 within 20 s, after which the downloaded settings
        // are checked.
        phone.awaitDialog(1012, 20000);
        assertEquals("1", phone.setting("APP_SETUP_DONE"));
        assertEquals("Checking for a newer version of the messenger...", phone.setting("PWFU"));
        assertEquals("3", phone.setting("CVT"));
        // The stored "/rightarrow" resource is read through AppController's static settings
        // object.
        byte[] arrow = (byte[]) phone.call(phone.get(phone.type("unnamed.AppController"), "settings"), "getResourceBytes", "/rightarrow");
        byte[] sent = Files.readAllBytes(new File(data, "rightarrow.png").toPath());
        // Only the first sent.length bytes are compared, so bytes stored after the image do not
        // matter. A shorter copy is padded with zeros by copyOf and fails.
        assertArrayEquals(sent, Arrays.copyOf(arrow, sent.length));

        Command ok = (Command) phone.get(phone.type("unnamed.AppUi"), "okCommand");
        // The same Ok command answers two dialogs in turn: 1012, then 1013.
        phone.command(ok);
        phone.awaitDialog(1013, 2000);
        phone.command(ok);
        assertEquals("0", phone.setting("WHERE_TO_FIND_CLIENT"));
        phone.awaitScreen("unnamed.ContactScreen", 5000);
    }

    @Test
    public void b_nextStartUsesTheStoredPackAndChecksForUpdates() throws Exception {
        // pack.txt now offers a different PWFU text. Because the old text is still in place below,
        // this start uses the pack it stored and does not take the new one.
        Files.write(new File(data, "pack.txt").toPath(), "4\tPWFU\tSTR\tnot to be asked for\n".getBytes("UTF-8"));
        Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
        phone.awaitText("Checking for a newer version of the messenger...", 5000);
        assertEquals("Checking for a newer version of the messenger...", phone.setting("PWFU"));
        // UPDCHKTIME is set once the update check has run. Test c relies on this time being
        // recent.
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

    @Test
    public void d_aSettingWrittenByIndexIsKeptUnderItsOwnKeyTheFirstAndTheLast() throws Exception {
        // The emulator is kept in the static field so that test e works on this same running
        // instance.
        phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
        phone.awaitScreen("unnamed.ContactScreen", 10000);
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        // Entry 0 holds the keys joined by ':', and entry i holds the value of keys[i - 1]. For
        // entry 0 "A:B:C" there are 3 keys, and the loop checks indices 1 and 3, that is keys A
        // and C.
        String[] keys = ((String) phone.call(settings, "getEntry", 0)).split(":");
        for (int index : new int[] { 1, keys.length }) {
            String value = (String) phone.call(settings, "getEntry", index);
            // Each value is written back under its own index; the map must then hold it under the
            // matching key.
            assertEquals(Boolean.TRUE, phone.call(settings, "setEntry", null, index, value));
            assertEquals(value, ((Hashtable) phone.get(settings, "settingsMap")).get(keys[index - 1]));
        }
    }

    @Test
    public void e_downloadedRecordsAreRewrittenDeletedPastAGapAndCommittedAgainAfterAFailedWrite() throws Exception {
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        byte[] png = Files.readAllBytes(new File(data, "rightarrow.png").toPath());
        // an image sent again is written over the first copy
        assertEquals(Boolean.TRUE, phone.call(settings, "storeBytes", null, "/again", png, 0, png.length));
        assertEquals(Boolean.TRUE, phone.call(settings, "storeBytes", null, "/again", png, 0, png.length));
        // the first record of a store removed, the second is still found and deleted
        phone.call(settings, "storeBytes", "gap_1", "/first", png, 0, png.length);
        phone.call(settings, "storeBytes", "gap_1", "/second", png, 0, png.length);
        assertEquals(Boolean.TRUE, phone.call(settings, "removeRecord", "/first"));
        assertEquals(Boolean.TRUE, phone.call(settings, "deleteEntry", "gap_1", "/second"));

        // a downloaded text whose store can't be written: the commit fails, and the next one writes it
        phone.call(settings, "putEntry", "NEWTEXT", "kept");
        // settings1.rs is replaced by a folder of the same name, so the commit cannot write it and
        // returns FALSE.
        File store = new File(Emulator.storeFolder(), "settings1.rs");
        assertTrue(store.delete() && store.mkdir());
        assertEquals(Boolean.FALSE, phone.call(settings, "commitEntries"));
        // Removing the empty folder lets the next commit recreate the file, and that commit must
        // return TRUE.
        assertTrue(store.delete());
        assertEquals(Boolean.TRUE, phone.call(settings, "commitEntries"));
        assertTrue(store.isFile());
        String stored = "";
        // The text of every settings* file in the folder is joined, so NEWTEXT is found in
        // whichever store file holds it.
        for (File f : store.getParentFile().listFiles((folder, name) -> name.startsWith("settings"))) {
            stored += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        }
        assertTrue(stored.contains("NEWTEXT"));
    }
}
