package ts.im;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ResourceServer;

/** The update check at start-up, its prompt, and what a failed request shows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {

    static ResourceServer server;

    @BeforeClass
    public static void installed() throws Exception {
        server = ResourceServer.start(0, new File("stubs/resource-data"));
        // Installed once; each test starts the phone again on this install.
        Emulator.install("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Emulator start() throws Exception {
        return Emulator.start("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @Test
    public void aANewerClientIsOfferedAndNoDismissesThePrompt() throws Exception {
        Emulator phone = start();
        phone.awaitDialog(1007, 15000);
        phone.awaitText("Version 1.0.1 of the messenger is available. Download it now?", 1000);
        // The port 18080 comes from the served resource data, not from this server's port.
        assertEquals("http://127.0.0.1:18080/im.jad", phone.setting("NEW_MIDLET_URL"));
        // the timers of the texts before the prompt end: none is left to answer it with Ok
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for at most 5 s before asserting.
        while (timers() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, timers());
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "noCommand"));
        phone.awaitScreen("unnamed.ContactScreen", 5000);
    }

    /** the message box's timer threads alive now */
    static int timers() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Every MessageCanvas.run frame is counted, so a thread with that frame on its
                // stack twice counts twice.
                n += frame.getClassName().equals("unnamed.MessageCanvas") && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void bAFailedCheckShowsTheConnectionErrorText() throws Exception {
        // The server stays stopped for the rest of the class. Test c uses its own socket.
        server.stop();
        Emulator phone = start();
        phone.awaitText("The server did not answer.", 15000);
        // a failed check is due again at the next start
        assertEquals("0", phone.setting("UPDCHKTIME"));
    }

    @Test
    public void cAReplyCutOffInItsBodyShowsAnErrorNotSuccess() throws Exception {
        try (java.net.ServerSocket cut = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // The loop ends when try-with-resources closes the socket: accept then throws, and
                // the exception is swallowed.
                while (!cut.isClosed()) {
                    try (java.net.Socket s = cut.accept()) {
                        // Content-Length announces 1000 bytes, but only 7 body bytes are sent.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nTSPSR10".getBytes());
                        Thread.sleep(500);
                        s.setSoLinger(true, 0); // the connection is reset before the rest of the body
                    } catch (Exception e) {
                        // closed at the test's end
                    }
                }
            }).start();
            Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + cut.getLocalPort() + "/");
            phone.awaitText("The server did not answer.", 15000);
            // a failed check is due again at the next start
            assertEquals("0", phone.setting("UPDCHKTIME"));
        }
    }
}
