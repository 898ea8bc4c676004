/*
 * Starts the MIDlet with an update address on a local port that nothing listens on, so the
 * resource download fails; the test then waits for the error text, passes the two dialogs with Ok,
 * reaches the contact list, and checks that the setup setting is still "0".
 */
package ts.im;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** A first run whose resource download fails. */
public class FirstRunTest {

    @Test
    public void aFailedDownloadShowsItsErrorAndTheProgramStillStarts() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves a port number with no
        // listener behind it.
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        Emulator phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + closed + "/");
        phone.awaitText("The server did not answer.", 15000);
        phone.awaitDialog(1012, 15000);
        Command ok = (Command) phone.get(phone.type("unnamed.AppUi"), "okCommand");
        phone.command(ok);
        phone.command(ok);
        phone.awaitScreen("unnamed.ContactScreen", 15000);
        // the next start is a first run again
        assertEquals("0", phone.setting("APP_SETUP_DONE"));
    }
}
