/*
 * Stand-in for the WMA API (JSR 120), which no registry serves: the phone supplies it.
 * Compile-time only for the MIDlet, like the phone's own API; holds only what the code calls.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message receive() throws IOException;
}
