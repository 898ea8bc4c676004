/*
 * These tests sign one emulator install in and out of an account over HTTP, with a resource server
 * and a gateway each on a free loopback port. The tests run in name order and share the static
 * phone, so each one starts from the state the one before it leaves. Test a dismisses its error
 * dialog. Test b ends signed out on the contact screen, and test c paints that screen. Test d puts
 * its own HTTP server between the client and the gateway; that server answers chunked and sets one
 * cookie, and the test then checks that the cookie is still sent on later requests.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import stubs.ResourceServer;

/** Signing in and out of an account through the stand-in gateway, as the contact list offers it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then supplies it to the URLs passed
        // to the emulator.
        resources = ResourceServer.start(0, new File("stubs/resource-data"));
        gateway = Gateway.start(0, new File("stubs/gateway-data/users.txt"));
        // The settings reach the install as name/value pairs: the update URL points at the
        // resource server and the gateway URL at the gateway.
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + gateway.getPort() + "/");
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void aWrongPasswordShowsItsErrorAndTheAccountStaysSignedOut() throws Exception {
        phone.signIn("alice", "wrong");
        phone.awaitDialog(-11, 10000);
        assertTrue(phone.shownText(), phone.shownText().startsWith("Wrong password."));
        // The account must still be in state 1, the same state that test b waits for after signing
        // out.
        assertEquals(1, phone.state(phone.account()));
        // The Ok command is read from AppUi's static field and closes the error dialog, so that
        // the next test signs in with no dialog in the way.
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "okCommand"));
    }

    @Test
    public void bSignInLoadsTheListsWithPresenceAndSignOutEndsIt() throws Exception {
        phone.signIn("alice", "alice1");
        Object account = phone.account();
        // This waits up to 15 s for state 9, the value these tests treat as signed in.
        phone.awaitState(account, 9, 15000);
        assertNotNull(phone.contact("Friends", "bob"));
        assertNotNull(phone.contact("Friends", "carol"));
        // getContactList is called with FALSE, and findGroup must then also find a third group,
        // "Work".
        assertNotNull(phone.call(phone.call(account, "getContactList", Boolean.FALSE), "findGroup", "Work"));
        // carol is not signed in: the gateway reports her offline
        phone.awaitField(phone.contact("Friends", "carol"), "state", 3, 5000);

        // left alone, the list's header slides away under the status bar
        Object screen = phone.current();
        // scrollTarget is read once, before the wait, so the wait ends only when scrollOffset
        // reaches the value the target had at that moment.
        phone.awaitField(screen, "scrollOffset", ((Integer) phone.get(screen, "scrollTarget")).intValue(), 15000);

        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
        phone.awaitState(account, 1, 10000);
        assertEquals("Signed out", phone.statusLine());
        // the band under the status bar, where the list's first row was, is cleared to the list's background
        Image frame = Image.createImage(phone.current().getWidth(), phone.current().getHeight());
        Graphics g = frame.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        phone.call(screen, "drawContent", g);
        Object bar = phone.call(phone.type("unnamed.StatusBar"), "getInstance");
        // Eight full rows are read, starting at the first row below the bar (barY + barHeight),
        // with a scan length of one frame width.
        int[] band = new int[frame.getWidth() * 8];
        frame.getRGB(band, 0, frame.getWidth(), 0, ((Integer) phone.get(bar, "barY")).intValue()
                + ((Integer) phone.get(bar, "barHeight")).intValue(), frame.getWidth(), 8);
        for (int i = 0; i < band.length; i++) {
            // getRGB returns ARGB, so the mask drops the alpha byte before the comparison with
            // backColor, which is boxed as an Integer.
            assertEquals("pixel " + i + " under the status bar", phone.get(screen, "backColor"), band[i] & 0xffffff);
        }
    }

    @Test
    public void cTheTipsPaintWithoutWaitingForTheRepaintTick() throws Exception {
        // After test b the contact screen must already be current; this only waits up to 5 s for
        // it.
        Object screen = phone.awaitScreen("unnamed.ContactScreen", 5000);
        int tick = ((Integer) phone.get(screen, "repaintDelay")).intValue();
        Graphics g = Image.createImage(phone.current().getWidth(), phone.current().getHeight()).getGraphics();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            phone.call(screen, "drawContent", g);
        }
        // The budget is five repaint ticks: with a repaintDelay of 100, five paints must finish in
        // under 500 ms. If each paint waited for its tick, this would fail.
        assertTrue("five paints of the tips took " + (System.currentTimeMillis() - start) + " ms",
                System.currentTimeMillis() - start < 5 * tick);
    }

    @Test
    public void dSignInThroughAGatewayThatAnswersWithoutContentLengthAndSetsItsCookieOnce() throws Exception {
        // in front of the stand-in: each reply goes back chunked, with no Content-Length; the first sets a cookie
        java.util.Vector<String> cookies = new java.util.Vector<>();
        com.sun.net.httpserver.HttpServer chunked = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Each request to the proxy records its Cookie header and POSTs the same body to the
        // gateway. It then answers with the gateway's status and reply. String.valueOf turns a
        // missing header into "null".
        chunked.createContext("/", exchange -> {
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            java.net.HttpURLConnection on = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + gateway.getPort() + "/").openConnection();
            on.setDoOutput(true);
            on.getOutputStream().write(all(exchange.getRequestBody()));
            byte[] reply = all(on.getInputStream());
            // cookies.size() is 1 only while the first request is handled, so Set-Cookie goes out
            // just once.
            if (cookies.size() == 1) {
                exchange.getResponseHeaders().add("Set-Cookie", "s=1");
            }
            // A response length of 0 makes the JDK HttpServer send the body chunked, with no
            // Content-Length.
            exchange.sendResponseHeaders(on.getResponseCode(), 0);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        chunked.start();
        try {
            Object account = phone.account();
            // The account's username field is given the proxy's URL; the cookies recorded below
            // show that the sign-in then goes through the proxy.
            phone.set(account, "username", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/");
            phone.signIn("alice", "alice1");
            phone.awaitState(account, 9, 15000);
            assertNotNull(phone.contact("Friends", "bob"));
            // the replies after the first set none: every later request still sends it
            assertEquals("s=1", cookies.lastElement());
            phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
            phone.awaitState(account, 1, 10000);
        } finally {
            // stop(0) closes the proxy at once. Because it sits in finally, a failed assertion
            // does not leave the proxy's port bound.
            chunked.stop(0);
        }
    }

    /**
     * The method reads one byte at a time until read returns -1 and does not close the stream; the
     * caller's exchange or connection owns it.
     */
    static byte[] all(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int ch = in.read(); ch >= 0; ch = in.read()) {
            out.write(ch);
        }
        return out.toByteArray();
    }
}
