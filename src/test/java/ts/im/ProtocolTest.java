/*
 * Checks the request layer of the installed phone against a local gateway that answers every HTTP
 * request with 503. Updates are served by a resource server. One test signs in against that
 * gateway and counts its posts. The others reach into the program's request objects through the
 * Emulator: they set the shared id digits, hand replies to handleReply, build binary reply
 * documents byte by byte with element and inline for a fresh ChatManager's decoder, and send a
 * request through a raw socket acting as proxy. All tests share one phone and the servers set up
 * once for the class.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ResourceServer;

/** The rules the gateway requests rest on: request ids, and what a failing gateway gets. */
public class ProtocolTest {

    static ResourceServer resources;
    static HttpServer failing;
    /**
     * Counts every request the failing gateway receives; the sign-in test resets it first.
     */
    static final AtomicInteger posts = new AtomicInteger();
    static Emulator phone;

    @BeforeClass
    public static void installed() throws Exception {
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        // a gateway that is there but answers every request with 503
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            posts.incrementAndGet();
            // A length of -1 tells HttpServer there is no response body, so the client gets a bare
            // 503 status.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServers() {
        failing.stop(0);
        resources.stop();
    }

    @Test
    public void requestIdsCountUpWithCarryAndMatchOnlyTheirOwnReply() throws Exception {
        Class session = phone.type("unnamed.Session");
        byte[] digits = (byte[]) phone.get(session, "digits");
        // Sets the first four counting digits to 0019, so the next advance must carry from 19 into
        // 20.
        System.arraycopy("0019".getBytes(), 0, digits, 0, 4);
        Object first = phone.call(phone.type("unnamed.ChatManager"), "newRequest", Integer.valueOf(33), Integer.valueOf(1));
        Object second = phone.call(phone.type("unnamed.ChatManager"), "newRequest", Integer.valueOf(33), Integer.valueOf(1));
        phone.call(first, "advanceDigits");
        // Copied before the second advance, so the bytes compared below are those the first
        // request took.
        byte[] firstId = ((byte[]) phone.get(first, "lastDigits")).clone();
        phone.call(second, "advanceDigits");
        byte[] secondId = (byte[]) phone.get(second, "lastDigits");
        int length = ((Integer) phone.get(session, "digitsLength")).intValue();
        // the program's own requests may take numbers in between: the counts only rise, with carry
        int firstCount = Integer.parseInt(new String(firstId, 0, 4));
        int secondCount = Integer.parseInt(new String(secondId, 0, 4));
        // With the counter at 19, the first id must read 20 to 29, since 19 + 1 = 20 shows the
        // carry; on failure the message shows the last two digits.
        assertTrue(firstId[2] + "" + firstId[3], firstCount >= 20 && firstCount < 30);
        assertTrue(secondCount > firstCount);
        // Only the four counting digits differ; the rest of each id, up to digitsLength, is the
        // same for both requests.
        assertEquals(new String(firstId, 4, length - 4), new String(secondId, 4, length - 4));
        // A request matches only its own id at the full length: another request's id fails, and so
        // does its own id one byte short.
        assertTrue((Boolean) phone.call(first, "matchesDigits", firstId, Integer.valueOf(length)));
        assertFalse((Boolean) phone.call(first, "matchesDigits", secondId, Integer.valueOf(length)));
        assertFalse((Boolean) phone.call(first, "matchesDigits", firstId, Integer.valueOf(length - 1)));
    }

    /** an element with content: its token (with the content bit) and what it holds */
    static void element(java.io.ByteArrayOutputStream out, int token, byte[] content) throws Exception {
        // Example: token 0x0B with content {0xC3, 1, 200} is written as 0x4B, 0xC3, 0x01, 0xC8,
        // then the closing 0x01.
        out.write(token | 0x40);
        out.write(content);
        out.write(0x01);
    }

    /**
     * Writes 0x03, the UTF-8 bytes and a closing 0x00; the empty string gives just 0x03 0x00.
     */
    static byte[] inline(String text) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0x03);
        out.write(text.getBytes("UTF-8"));
        out.write(0x00);
        return out.toByteArray();
    }

    static byte[] bytes(java.io.ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    @Test
    public void aGetListReplyIsParsedIntoItsRequestByTransactionId() throws Exception {
        Object request = parsedGetList(new byte[0], 0);
        assertEquals(200, phone.get(request, "statusCode"));
        // The single entry is the ~work part of the address wv:alice/~work@host written in the
        // reply.
        assertEquals("[~work]", phone.call(request, "getEntries").toString());
    }

    @Test
    public void aFailingGatewayIsTriedThreeTimesAndTheAccountStaysSignedOut() throws Exception {
        // Reset, so the count holds only the posts made for this sign-in.
        posts.set(0);
        phone.signIn("alice", "alice1");
        phone.awaitDialog(-11, 20000);
        // Three posts in all, each answered 503, before the program stops trying.
        assertEquals(3, posts.get());
        assertEquals(1, phone.state(phone.account()));
        assertTrue(phone.shownText(), phone.shownText().contains("(Error code:-2)"));
    }

    @Test
    public void aRejectedReplyFailsTheRequestWithItsCodeAndAnEmptyOneIsNoFailure() throws Exception {
        Object rejected = phone.call(phone.type("unnamed.ChatManager"), "newRequest", Integer.valueOf(1040), Integer.valueOf(1));
        Object empty = phone.call(phone.type("unnamed.ChatManager"), "newRequest", Integer.valueOf(1040), Integer.valueOf(1));
        for (Object request : new Object[] { rejected, empty }) {
            phone.set(request, "pending", Byte.valueOf((byte) 1));
            phone.set(request, "state", Byte.valueOf((byte) 1)); // sent
        }
        phone.call(rejected, "handleReply", Integer.valueOf(503), Integer.valueOf(0));
        // The HTTP code is kept 1000 higher, so 503 reads 1503, and the request counts as done.
        assertEquals(1503, phone.get(rejected, "statusCode"));
        assertTrue((Boolean) phone.call(rejected, "isDone"));
        phone.call(empty, "handleReply", Integer.valueOf(200), Integer.valueOf(0));
        assertEquals(200, phone.get(empty, "statusCode"));
        // A 200 reply with nothing in it leaves status 200 and the request still not done, so it
        // is no failure.
        assertFalse((Boolean) phone.call(empty, "isDone"));
    }

    /** a GetList request of a worker of its own (not started), and the CSP 1.2 reply to it parsed after others for no request */
    Object parsedGetList(byte[] descriptorExtra, int others) throws Exception {
        // Polls every 50 ms for up to 10 s; the loop ends either way, and the code below runs with
        // whatever account there is.
        for (long end = System.currentTimeMillis() + 10000; phone.account() == null && System.currentTimeMillis() < end;) {
            Thread.sleep(50); // the accounts are made once the start-up screens are passed
        }
        // Its requests vector and currentRequest are filled by hand below, so its decoder has
        // exactly one request to match a reply to.
        Object manager = phone.type("unnamed.ChatManager").newInstance();
        Object request = phone.call(phone.type("unnamed.ChatManager"), "newRequest", Integer.valueOf(1040), Integer.valueOf(1));
        phone.set(request, "account", phone.account());
        // The advance gives the request its id; the first digitsLength bytes of it are the
        // transaction id written into the last transaction.
        phone.call(request, "advanceDigits");
        int length = ((Integer) phone.get(phone.type("unnamed.Session"), "digitsLength")).intValue();
        String id = new String((byte[]) phone.get(request, "lastDigits"), 0, length);
        ((java.util.Vector) phone.get(manager, "requests")).addElement(request);
        phone.set(manager, "currentRequest", request);

        java.io.ByteArrayOutputStream session = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream sessionDescriptor = new java.io.ByteArrayOutputStream();
        element(sessionDescriptor, 0x30, new byte[] { (byte) 0x80, 0x11 });
        element(sessionDescriptor, 0x2F, inline("S1"));
        element(session, 0x2E, bytes(sessionDescriptor));
        // Writes others + 1 transactions. Indexes below others name other0, other1 and so on, and
        // carry an empty code. The last one names the request's id and holds the reply. With
        // others = 14, fourteen unmatched transactions are parsed before the one the request waits
        // for.
        for (int i = 0; i <= others; i++) {
            java.io.ByteArrayOutputStream descriptor = new java.io.ByteArrayOutputStream();
            element(descriptor, 0x36, new byte[] { (byte) 0x80, 0x21 });
            element(descriptor, 0x35, inline(i < others ? "other" + i : id));
            java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
            if (i < others) {
                content.write(0x0B); // an empty Code: nothing the client asked for
            } else {
                // The caller's extra bytes go only into the matching transaction's descriptor,
                // after its id element.
                descriptor.write(descriptorExtra);
                java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
                // The result holding the status 200 that callers read back as statusCode.
                element(result, 0x0B, new byte[] { (byte) 0xC3, 1, (byte) 200 });
                java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
                reply.write(new byte[] { 0x00, 0x00 });
                element(reply, 0x2A, bytes(result));
                element(reply, 0x0C, inline("wv:alice/~work@host"));
                content.write(new byte[] { 0x00, 0x04 });
                element(content, 0x11, bytes(reply));
                content.write(new byte[] { 0x00, 0x00 });
            }
            java.io.ByteArrayOutputStream transaction = new java.io.ByteArrayOutputStream();
            element(transaction, 0x34, bytes(descriptor));
            element(transaction, 0x33, bytes(content));
            element(session, 0x32, bytes(transaction));
        }
        java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
        element(message, 0x2D, bytes(session));
        java.io.ByteArrayOutputStream document = new java.io.ByteArrayOutputStream();
        document.write(new byte[] { 0x03, 0x11, 0x6A, 0x00 });
        element(document, 0x09, bytes(message));
        // Callers check the request as soon as this returns, with no waiting.
        phone.call(phone.get(manager, "responseDecoder"), "parse", new java.io.ByteArrayInputStream(document.toByteArray()));
        return request;
    }

    @Test
    public void aReplyWithAnEmptyPollIsParsed() throws Exception {
        java.io.ByteArrayOutputStream poll = new java.io.ByteArrayOutputStream();
        element(poll, 0x21, inline(""));
        Object request = parsedGetList(bytes(poll), 0);
        assertEquals(200, phone.get(request, "statusCode"));
        assertEquals("[~work]", phone.call(request, "getEntries").toString());
    }

    @Test
    public void aReplyAfterManyTransactionsForNoRequestIsParsed() throws Exception {
        Object request = parsedGetList(new byte[0], 14);
        assertEquals(200, phone.get(request, "statusCode"));
        assertEquals("[~work]", phone.call(request, "getEntries").toString());
    }

    @Test
    public void aProxyRequestWithNoBodyWrittenIsStillSent() throws Exception {
        try (java.net.ServerSocket proxy = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (java.net.Socket s = proxy.accept()) {
                    s.setSoTimeout(3000);
                    for (int ends = 0, ch = 0; ends < 4 && ch >= 0;) { // up to the blank line after the headers
                        ch = s.getInputStream().read();
                        // ends counts the bytes of \r\n\r\n seen in a row: \r is expected at even
                        // counts and \n at odd ones, and any other byte drops it to 0. For \r \n
                        // \r \n it goes 1, 2, 3, 4 and the loop stops; a read of -1 also ends it.
                        ends = ch == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                } catch (Exception e) {
                    // nothing came: the client is left to read the end of the stream
                }
            }).start();
            Object http = phone.type("unnamed.HttpClient").newInstance();
            phone.set(http, "proxy", "socket://127.0.0.1:" + proxy.getLocalPort());
            phone.set(http, "url", "http://127.0.0.1/");
            phone.call(http, "open");
            // No body is written before the reply is read. The proxy answers only after the blank
            // line ending the headers, so a 200 here shows the request went out.
            byte[] body = (byte[]) phone.call(http, "readResponse");
            assertEquals(200, phone.call(http, "getResponseCode"));
            assertEquals("ok", new String(body));
            phone.call(http, "close");
        }
    }
}
