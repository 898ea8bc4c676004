/*
 * Tests run in name order and share one phone, one pair of stub servers and bob's session, so each
 * starts from what the one before left. The class setup installs the program against the stubs and
 * signs alice in. Then a pauses and resumes it, b lets the idle timer sign alice out and put the
 * program to sleep, and c wakes it and signs in again. Last, d exits and restarts, so the restart
 * must stay the final step. All checks read the program's own fields by name through Emulator.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import stubs.Gateway;
import stubs.ResourceServer;
import stubs.SecondUser;

/** Pause and resume, the automatic sign-out and the sleep after it, and exit with the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    /**
     * update and url are kept for the restart in d; sms names a UDP port that was free when setup
     * ran.
     */
    static String update, url, sms;
    static SecondUser bob;

    @BeforeClass
    public static void signedIn() throws Exception {
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, new File("stubs/gateway-data/users.txt"));
        update = "http://127.0.0.1:" + resources.getPort() + "/";
        url = "http://127.0.0.1:" + gateway.getPort() + "/";
        // The socket is closed again at once, so the SMS address only borrows a port number that
        // was free at that moment.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            sms = "sms://:" + free.getLocalPort();
        }
        phone = Emulator.install("UPDATE_URL", update, "GATEWAY_URL", url, "SMS_URL", sms);
        phone.signIn("alice", "alice1");
        // The later tests begin from state 9, so setup waits up to 15 s for the account to reach
        // it.
        phone.awaitState(phone.account(), 9, 15000);
        bob = new SecondUser(url);
        bob.login("bob", "bob1");
    }

    /**
     * Only the stub servers are stopped; the phone's MIDlet stays with the bridge, and the next
     * Emulator.start closes it.
     */
    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void aWhilePausedRepliesWaitAndResumingGoesOn() throws Exception {
        // Both objects are taken before the pause so each can be checked for its own paused flag.
        Object manager = phone.get(phone.midlet, "chatManager");
        Object events = phone.get(phone.midlet, "eventProcessor");
        // bob's sign-in has reached the list, so nothing else waits in the queue
        phone.awaitField(phone.contact("Friends", "bob"), "state", 1, 10000);
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue((Boolean) phone.get(phone.midlet, "paused"));
        assertTrue((Boolean) phone.get(manager, "paused"));
        assertTrue((Boolean) phone.get(events, "paused"));
        // the push still fetches the message, but the event thread leaves the reply queued
        bob.send("alice", "during the pause");
        // The Vector is read once and then polled, so the loop relies on the manager keeping the
        // same queue object; it fails after 10 s.
        Vector ready = (Vector) phone.get(manager, "readyQueue");
        long end = System.currentTimeMillis() + 10000;
        while (ready.isEmpty()) {
            assertTrue("nothing fetched", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertFalse(chatHolds("bob", "during the pause"));

        // The assertSame below checks that resuming keeps the chat manager made before the pause
        // rather than making a new one.
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertFalse((Boolean) phone.get(manager, "paused"));
        assertSame(manager, phone.get(phone.midlet, "chatManager"));
        awaitChat("bob", "during the pause");
        // a message after the resume opens a chat, and the list shows it without a key
        SecondUser carol = new SecondUser(url);
        carol.login("carol", "carol1");
        carol.send("alice", "after the resume");
        awaitChat("carol", "after the resume");
        Object list = phone.call(phone.account(), "getContactList", Boolean.FALSE);
        end = System.currentTimeMillis() + 3000;
        // dirty must clear within 3 s with no key pressed, polled every 20 ms.
        while ((Boolean) phone.get(list, "dirty")) {
            assertTrue("the contact list was not repainted", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void bAfterNinetyIdleMinutesTheAccountSignsOutAndTheProgramSleeps() throws Exception {
        Object alice = phone.account();
        // Setting the shared static to 91 minutes ago puts it one minute past the ninety that the
        // test's name gives, without waiting that long.
        setStatic(phone.type("unnamed.BaseCanvas"), "lastActivityTime", System.currentTimeMillis() - 91 * 60000L);
        phone.awaitState(alice, 1, 10000);
        assertEquals("Signed out", phone.statusLine());
        // the sign-out's answer counted as activity; the next 90 idle minutes, with nothing signed in, end in the sleep
        assertFalse((Boolean) phone.get(phone.midlet, "shuttingDown"));
        // A second push back is needed because the sign-out's answer reset the activity time.
        setStatic(phone.type("unnamed.BaseCanvas"), "lastActivityTime", System.currentTimeMillis() - 91 * 60000L);
        awaitSleep(true);
        Thread events = (Thread) phone.get(phone.midlet, "eventThread");
        // join waits at most 5 s, so the assertion after it fails if the event thread is still
        // running then.
        events.join(5000);
        assertFalse(events.isAlive());
    }

    @Test
    public void cAnyKeyEndsTheSleep() throws Exception {
        Object list = phone.get(phone.midlet, "contactScreen");
        // The key handler is called directly on the contact screen, as a key press would reach it.
        phone.call(list, "keyPressed", 53);
        awaitSleep(false);
        assertTrue(((Thread) phone.get(phone.midlet, "eventThread")).isAlive());
        // the event thread runs again: a sign-in goes through
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
    }

    @Test
    public void dExitSignsOutKeepsTheListsAndChatsAndTheNextStartShowsThem() throws Exception {
        // The account is kept now because after the exit account() would read it from the old
        // MIDlet.
        Object alice = phone.account();
        bob.send("alice", "keep this");
        awaitChat("bob", "keep this");
        // Back on a signed-out list exits; the signed-in account is signed out first
        phone.call(phone.midlet, "nextScreen");
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
        // The exit is done once the bridge's current MIDlet is no longer this one; the loop gives
        // it 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            assertTrue("not ended", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // These fields are read from the ended MIDlet and its objects, which still hold what the
        // exit left in them.
        assertEquals(1, phone.state(alice));
        assertTrue((Boolean) phone.get(phone.type("unnamed.AppController"), "debug"));
        assertTrue((Boolean) phone.get(phone.get(phone.midlet, "chatManager"), "stopRequested"));

        // The empty SMS_URL replaces the JAD's line. Record stores stay from the earlier starts of
        // this JVM, so the list and the chat checked next can only come from what was stored.
        phone = Emulator.start("UPDATE_URL", update, "GATEWAY_URL", url, "SMS_URL", "");
        phone.awaitScreen("unnamed.ContactScreen", 20000);
        assertEquals(1, phone.state(phone.account()));
        assertNotNull(phone.contact("Friends", "bob"));
        assertTrue(chatHolds("bob", "keep this"));
        // no SMS address: the signed-in accounts are polled on the timer
        assertTrue((Boolean) phone.get(phone.midlet, "messagingFailed"));
    }

    /**
     * Emulator.set needs an instance, so statics are set here; only the given class is searched,
     * not its superclasses.
     */
    private static void setStatic(Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Polls the shuttingDown flag every 20 ms until it equals asleep, failing after 10 s.
     */
    private static void awaitSleep(boolean asleep) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((Boolean) phone.get(phone.midlet, "shuttingDown") != asleep) {
            assertTrue("shuttingDown never " + asleep, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A missing chat yields an empty Vector and so false. The lines are joined with no separator,
     * so a text split across two lines, such as "keep" and " this", still matches "keep this".
     */
    private static boolean chatHolds(String name, String text) throws Exception {
        Object chat = phone.call(phone.call(phone.account(), "getChatView"), "get", name);
        StringBuffer lines = new StringBuffer();
        for (Object line : chat == null ? new Vector() : (Vector) phone.get(chat, "lines")) {
            lines.append(line);
        }
        return lines.toString().contains(text);
    }

    /**
     * Retries chatHolds every 20 ms for up to 10 s, failing with the name and the text.
     */
    private static void awaitChat(String name, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!chatHolds(name, text)) {
            assertTrue("not in the chat with " + name + ": " + text, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
