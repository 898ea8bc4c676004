/*
 * Tests run in name order against one signed-in alice whose gateway sends its keep-alive every
 * second. Setup installs the program, stores a one-second poll interval, and starts it again so
 * the new value is read, then signs in. The tests follow a contact's presence, wait for a poll,
 * refresh the lists, and end with a sign-in from another client that ends this session, so that
 * test must stay last.
 */
package ts.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import stubs.ResourceServer;
import stubs.SecondUser;

/**
 * While signed in: the contacts' presence, the poll on the gateway's keep-alive timer, a refresh of
 * the lists, and the gateway ending the session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    static String url;

    @BeforeClass
    public static void signedIn() throws Exception {
        // The users file is copied to a temp file so the appended lines do not change the shared
        // stub data; REPLACE_EXISTING is needed because createTempFile has already made the file.
        File users = File.createTempFile("users", ".txt");
        Files.copy(new File("stubs/gateway-data/users.txt").toPath(), users.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // a keep-alive and a least poll interval of one second leave the client's own interval in force
        Files.write(users.toPath(), "keepalive 1\npollmin 1\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, users);
        url = "http://127.0.0.1:" + gateway.getPort() + "/";
        // no SMS channel can be opened: the client polls on its timer
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/", "GATEWAY_URL", url, "SMS_URL", "none://");
        // a poll interval (PTI) of one second, which the worker reads when the program starts
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        phone.call(settings, "putSetting", "PTI", "1");
        // This second start closes the installed MIDlet, whose record stores now hold the new
        // interval.
        phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/", "GATEWAY_URL", url, "SMS_URL", "none://");
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void aAContactsPresenceFollowsTheGateway() throws Exception {
        SecondUser bob = new SecondUser(url);
        bob.login("bob", "bob1");
        // Bob's contact is expected to go through states 1, 2 and 3 in turn, following his login,
        // his presence change and his logout, each within 10 s.
        phone.awaitField(phone.contact("Friends", "bob"), "state", 1, 10000);
        bob.setPresence(true, "DISCREET");
        phone.awaitField(phone.contact("Friends", "bob"), "state", 2, 10000);
        bob.logout();
        phone.awaitField(phone.contact("Friends", "bob"), "state", 3, 10000);
    }

    @Test
    public void bTheAccountPollsOnTheKeepAliveTimer() throws Exception {
        // Any change of lastUpdate within 5 s counts as a poll, checked every 50 ms.
        long first = ((Long) phone.get(phone.account(), "lastUpdate")).longValue();
        long end = System.currentTimeMillis() + 5000;
        while (((Long) phone.get(phone.account(), "lastUpdate")).longValue() == first) {
            assertTrue("no poll within 5 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void cRefreshTakesTheGatewaysListsAgain() throws Exception {
        Object list = phone.call(phone.account(), "getContactList", Boolean.FALSE);
        // Carol is removed only from the phone's list, so she can come back only through the
        // refresh fetching the gateway's lists, while bob must still be there afterwards.
        phone.call(list, "removeContactFromGroup", "Friends", "carol");
        assertNull(phone.contact("Friends", "carol"));
        phone.command((Command) phone.get(phone.type("unnamed.Commands"), "refreshCommand"));
        long end = System.currentTimeMillis() + 10000;
        while (phone.contact("Friends", "carol") == null) {
            assertTrue("carol never came back", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertNotNull(phone.contact("Friends", "bob"));
    }

    @Test
    public void dASignInElsewhereEndsThisSession() throws Exception {
        // A second login as alice from another client must bring the phone's account to state 1
        // within 10 s.
        new SecondUser(url).login("alice", "alice1");
        phone.awaitState(phone.account(), 1, 10000);
    }
}
