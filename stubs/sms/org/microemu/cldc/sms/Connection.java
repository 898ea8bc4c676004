/*
 * Stand-in for the phone's SMS (WMA, JSR 120), which MicroEmulator lacks: Connector.open("sms://:<port>")
 * looks up org.microemu.cldc.sms.Connection, and this one is a MessageConnection whose receive() returns,
 * as a TextMessage, the text of the next UDP datagram sent to 127.0.0.1:<port> (how the stand-in Gateway
 * sends its SMS push: Gateway.udpSink, or the smsUdpPort given to its main). It belongs on the emulator's
 * class path (target/im-phone-api.jar), not in the MIDlet jar; it holds only what the code calls.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private DatagramSocket socket;

    /** "sms://:port": receives what is sent to that loopback UDP port; a port in use fails to open */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int port;
        try {
            port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("no port in " + name);
        }
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        return this;
    }

    /** waits for the next datagram; its bytes (UTF-8) are the message's text */
    public Message receive() throws IOException {
        // A datagram over 1024 bytes is cut to 1024 without error, unlike WMA, whose receive
        // returns the whole message.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        final String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        return new TextMessage() {
            public String getPayloadText() {
                return text;
            }
        };
    }

    public void close() throws IOException {
        socket.close();
    }
}
