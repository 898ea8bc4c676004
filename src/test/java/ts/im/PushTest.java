/*
 * Signs alice in against the stub gateway, with bob as a second user who sends her messages.
 * Checks how the phone learns that messages wait: over the TCP link held by the account's CIR
 * worker, and by SMS lines sent to the UDP port given as the phone's SMS_URL. The tests run in
 * name order and build on each other. a and b use the live link, c switches to another account and
 * lets an SMS bring alice back, and d signs out. e signs in again, stops the gateway and follows
 * the worker's reconnect waits. The helpers poll fields of the program's objects until a deadline.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.Consumer;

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
 * The gateway's "poll now" (WVCI) and WVLR lines: over the TCP CIR connection the protocol worker
 * keeps, and by SMS through the phone's stand-in sms connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    static String url;
    static Consumer<String> sms;
    static SecondUser bob;

    @BeforeClass
    public static void signedIn() throws Exception {
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, new File("stubs/gateway-data/users.txt"));
        url = "http://127.0.0.1:" + gateway.getPort() + "/";
        int smsPort;
        // Binds a UDP socket only to learn a free port; the number is then given to both the sink
        // and the phone's SMS_URL.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            smsPort = free.getLocalPort();
        }
        // The same sink goes to the gateway, so the gateway's pushes and the tests' own lines
        // reach the phone the same way.
        sms = Gateway.udpSink(smsPort);
        gateway.setSmsSink(sms);
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/", "GATEWAY_URL", url,
                "SMS_URL", "sms://:" + smsPort);
        // the CIR worker pings after one idle second and gives up after one unanswered ping
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        phone.call(settings, "putSetting", "PTI", "1");
        phone.call(settings, "putSetting", "PRL", "1");
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
        bob = new SecondUser(url);
        bob.login("bob", "bob1");
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void aAMessagePushedOverTcpIsFetchedAtOnce() throws Exception {
        // Test c's SMS lines reach the program only if this connection opened.
        assertFalse("the sms connection opened", (Boolean) phone.get(phone.midlet, "messagingFailed"));
        awaitConnected(worker(), 10000);
        bob.send("alice", "over tcp");
        awaitChat("bob", "over tcp");
    }

    @Test
    public void bIdlePingsTheGatewayAnswersKeepTheLink() throws Exception {
        Object worker = worker();
        awaitConnected(worker, 10000);
        // every answer (OK) moves the idle deadline on: three answered pings, over the limit of one
        for (int i = 0; i < 3; i++) {
            // Each pass waits up to 10 s for deadline to take a new value, and three changes in a
            // row show the link outlived its one-ping limit.
            long deadline = (Long) phone.get(worker, "deadline");
            long end = System.currentTimeMillis() + 10000;
            while ((Long) phone.get(worker, "deadline") == deadline) {
                assertTrue("no answered ping", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
        // No new worker took this one's place.
        assertSame(worker, worker());
        // 100 is the mode awaitConnected waits for while the link is up.
        assertEquals(100, phone.get(phone.account(), "mode"));
    }

    @Test
    public void cAnSmsPushPollsAndBringsItsAccountForward() throws Exception {
        Object alice = phone.account();
        // With autoSelect on, nextScreen moves the phone to another account, so alice is not
        // current when the SMS arrives.
        phone.set(phone.midlet, "autoSelect", Boolean.TRUE);
        phone.call(phone.midlet, "nextScreen");
        assertFalse(alice == phone.account());
        // the message waits at the gateway for a poll
        phone.call(phone.get(phone.midlet, "chatManager"), "stopConnection", alice);
        bob.send("alice", "by sms");
        // The poll-now line: the waiting message must then be fetched and alice become the current
        // account again.
        sms.accept("WVCI 1.2 msn");
        awaitChat("bob", "by sms");
        assertSame(alice, phone.account());

        // The UI value of this line, away, must become alice's status message within 5 s.
        sms.accept("WVLR UI=away CO=msn");
        long end = System.currentTimeMillis() + 5000;
        while (!"away".equals(phone.get(alice, "statusMessage"))) {
            assertTrue("WVLR not applied", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void dAPushForASignedOutAccountShowsTheNotice() throws Exception {
        // Back takes alice to state 1, the signed-out state checked in the failing-gateway test.
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
        phone.awaitState(phone.account(), 1, 10000);
        // the gateway sends its SMS to a user who signed out and has a message waiting
        bob.send("alice", "while away");
        phone.awaitText("New messages for msn", 10000);
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "okCommand"));
    }

    @Test
    public void eWhenTheGatewayGoesAwayTheWorkerReconnectsWithItsBackOff() throws Exception {
        phone.signIn("alice", "alice1");
        Object alice = phone.account();
        phone.awaitState(alice, 9, 15000);
        Object worker = worker();
        awaitConnected(worker, 10000);
        // Kept so a listener can take the same port once the gateway is gone.
        int cirPort = gateway.getCirPort();
        gateway.stop();
        // a ping goes unanswered: its minute of waiting is moved on
        long end = System.currentTimeMillis() + 10000;
        // retryAt stays 0 until the worker's ping goes unanswered.
        while ((Long) phone.get(worker, "retryAt") == 0) {
            assertTrue("no ping", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A time of 1 lies long in the past, so the wait ends at once; nextCheck is set the same
        // way below to skip each back-off instead of sleeping through it.
        phone.set(worker, "retryAt", 1L);
        awaitMode(alice, 0);
        // After the first failed reconnect the worker waits about a minute in mode 0, after the
        // next about five minutes in mode 1.
        assertWait(worker, 60000);
        phone.set(worker, "nextCheck", 1L);
        awaitMode(alice, 1);
        assertWait(worker, 5 * 60000);
        // A listener on the old CIR port takes the gateway's place: the worker's first line must
        // begin with HELO and the account return to mode 100.
        try (ServerSocket back = new ServerSocket(cirPort, 1, InetAddress.getByName("127.0.0.1"))) {
            phone.set(worker, "nextCheck", 1L);
            back.setSoTimeout(10000);
            Socket c = back.accept();
            String helo = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1")).readLine();
            assertTrue(helo, helo.startsWith("HELO "));
            awaitMode(alice, 100);
            c.close();
        }
    }

    /** the CIR worker of the current account */
    private static Object worker() throws Exception {
        // Matched by identity against the current account, so after c switches accounts this finds
        // that account's worker.
        Vector workers = (Vector) phone.get(phone.get(phone.midlet, "chatManager"), "workers");
        for (Object w : workers) {
            if (phone.get(w, "account") == phone.account()) {
                return w;
            }
        }
        throw new AssertionError("no CIR worker");
    }

    private static void awaitConnected(Object worker, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Both must hold: a connection on the worker and mode 100 on the current account.
        while (phone.get(worker, "connection") == null || ((Integer) phone.get(phone.account(), "mode")) != 100) {
            assertTrue("the CIR worker did not connect", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void awaitMode(Object account, int mode) throws Exception {
        phone.awaitField(account, "mode", mode, 10000);
    }

    /** the worker waits about that long before it connects again */
    private static void assertWait(Object worker, long millis) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        long wait;
        // the mode is set just before the time to wait
        while ((wait = (Long) phone.get(worker, "nextCheck") - System.currentTimeMillis()) <= 0) {
            assertTrue("no wait set", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Allows 10 s of slack below the expected wait: for 60000 it accepts anything above 50000
        // up to 60000 ms.
        assertTrue("waits " + wait + " ms", wait > millis - 10000 && wait <= millis);
    }

    /** waits until the account's conversation with name holds the text */
    static void awaitChat(String name, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Looked up again on each pass, as the conversation may only appear with the first
            // message; a missing one counts as empty.
            Object chat = phone.call(phone.call(phone.account(), "getChatView"), "get", name);
            StringBuffer lines = new StringBuffer();
            Vector v = chat == null ? new Vector() : (Vector) phone.get(chat, "lines");
            for (Object line : v) {
                lines.append(line);
            }
            if (lines.toString().contains(text)) {
                return;
            }
            assertTrue("not in the chat with " + name + ": " + text + "; it holds " + lines, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
