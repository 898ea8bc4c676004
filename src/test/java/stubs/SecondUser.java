package stubs;

import static stubs.Wbxml.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import stubs.Wbxml.Node;
import stubs.Wbxml.Writer;

/**
 * A second signed-in user for tests, as a second phone would be: speaks CSP 1.2 (WBXML over HTTP POST)
 * to the running stand-in Gateway. Not thread-safe; use it from the test thread.
 * Server-initiated transactions may ride on the reply to any request, so every reply is scanned:
 * NewMessages are queued for poll() and acknowledged with MessageDelivered, PresenceAuth-Requests go
 * to authRequests, PresenceNotifications to presence.
 */
public final class SecondUser {

    /** User ids (without "wv:") that asked this user to authorise their seeing its presence. */
    public final List<String> authRequests = new ArrayList<>();
    /** User id (without "wv:") → its UserAvailability (AVAILABLE, DISCREET, NOT_AVAILABLE), or OFFLINE. */
    public final Map<String, String> presence = new LinkedHashMap<>();

    /**
     * Every POST goes to this one address.
     */
    private final String url;
    private final List<String> inbox = new ArrayList<>(), acks = new ArrayList<>();
    private String sessionId;
    private Socket cir;
    /**
     * Cleared at the start of each exchange, then set if any transaction in the reply carries
     * Poll=T.
     */
    private boolean more; // the last reply said Poll=T
    /**
     * Numbers the transaction ids su1, su2, ... so each request's Response can be matched.
     */
    private int counter;

    public SecondUser(String gatewayUrl) {
        this.url = gatewayUrl;
    }

    /**
     * Logs in, then does what a client does to be signed in: ClientCapability (and the TCP CIR
     * connection it agrees, so the Gateway's wake-ups for this session don't go to an SMS sink
     * meant for the phone), GetList (from which the Gateway sends server-initiated transactions)
     * and SubscribePresence of all contacts (the Gateway notifies only sessions that watch).
     */
    public void login(String user, String password) {
        // Login has no session yet, so exchange sends it without a SessionID.
        Node r = request(new Writer().open(LOGIN_REQUEST).str(USER_ID, user).str(PASSWORD, password)
                .str(SESSION_COOKIE, "seconduser-" + user).end());
        check("Login of " + user, r);
        // This must be set before the next request, because exchange adds SessionID only while it
        // is non-null.
        sessionId = r.text(SESSION_ID);
        check("ClientCapability", r = request(new Writer().empty(CLIENT_CAPABILITY_REQUEST)));
        Node port = r.at(AGREED_CAPABILITY_LIST, TCP_PORT);
        if (port != null) {
            try {
                cir = new Socket("127.0.0.1", port.number(0));
                // One newline-terminated line names the session on the CIR socket.
                cir.getOutputStream().write(("HELO " + sessionId + "\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                throw new AssertionError("CIR connection: " + e, e);
            }
        }
        // GetList must come first, because from here on the Gateway sends server-initiated
        // transactions.
        check("GetList", request(new Writer().empty(GET_LIST_REQUEST)));
        check("SubscribePresence", request(new Writer().empty(SUBSCRIBE_PRESENCE_REQUEST)));
    }

    /** availability: AVAILABLE, DISCREET or NOT_AVAILABLE; online false sends OnlineStatus F. */
    public void setPresence(boolean online, String availability) {
        // An unknown name maps to -1 and is rejected below before anything is sent.
        int token = availability.equals("AVAILABLE") ? AVAILABLE : availability.equals("DISCREET") ? DISCREET
                : availability.equals("NOT_AVAILABLE") ? NOT_AVAILABLE : -1;
        if (token < 0) {
            throw new IllegalArgumentException("availability: " + availability);
        }
        Writer w = new Writer().open(UPDATE_PRESENCE_REQUEST).open(PRESENCE_SUB_LIST);
        w.open(ONLINE_STATUS).bool(QUALIFIER, true).bool(PRESENCE_VALUE, online).end();
        w.open(USER_AVAILABILITY).bool(QUALIFIER, true).ext(PRESENCE_VALUE, token).end();
        check("UpdatePresence", request(w.end().end()));
    }

    public void send(String toUser, String text) {
        int code = sendCode(toUser, text);
        if (code != 200) {
            throw new AssertionError("SendMessage to " + toUser + ": result " + code);
        }
    }

    /** The SendMessage-Response's result code (200, 201, 531 unknown user, 532 blocked, ...). */
    public int sendCode(String toUser, String text) {
        // ContentSize counts UTF-8 bytes, not chars. For example, "héllo" is 5 chars but 6 bytes.
        int size = text.getBytes(StandardCharsets.UTF_8).length;
        Writer w = new Writer().open(SEND_MESSAGE_REQUEST).open(MESSAGE_INFO).ext(CONTENT_TYPE, TEXT_PLAIN)
                .num(CONTENT_SIZE, size).open(RECIPIENT).open(USER).str(USER_ID, wv(toUser)).end().end().end();
        return code(request(w.str(CONTENT_DATA, text).end()));
    }

    /** One Polling-Request, repeated while the Gateway says Poll=T; the texts of the NewMessages received. */
    public List<String> poll() {
        int rounds = 0;
        do {
            Node answer = request(new Writer().empty(POLLING_REQUEST));
            if (answer != null) { // a session replaced by a new login gets no answer, only a Disconnect
                check("Polling", answer);
            }
        } while (more && ++rounds < 100);
        // The inbox fills from every reply, so this also returns texts that rode on earlier sends
        // or logins.
        List<String> texts = new ArrayList<>(inbox);
        inbox.clear();
        return texts;
    }

    /** Polls about every 200 ms until at least count texts arrived in all; else an AssertionError. */
    public List<String> awaitMessages(int count, long millis) {
        // The deadline is checked only after a poll, so even millis 0 polls once. The worst case
        // runs about 200 ms plus one request past it.
        long deadline = System.currentTimeMillis() + millis;
        List<String> got = new ArrayList<>();
        while (true) {
            got.addAll(poll());
            if (got.size() >= count) {
                return got;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("expected " + count + " messages within " + millis + " ms, got " + got);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restore the interrupt flag for whoever runs the test thread.
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted, got " + got, e);
            }
        }
    }

    /**
     * Adds user to this user's list (by name, e.g. "Friends") and subscribes to its presence, as a
     * client does; the Gateway asks user to authorise unless user lists or granted this user.
     */
    public void addContact(String list, String user) {
        Writer w = new Writer().open(LIST_MANAGE_REQUEST).str(CONTACT_LIST, list).open(ADD_NICK_LIST)
                .open(NICK_NAME).str(NAME, user).str(USER_ID, wv(user)).end().end().bool(RECEIVE_LIST, false);
        check("ListManage adding " + user + " to " + list, request(w.end()));
        w = new Writer().open(SUBSCRIBE_PRESENCE_REQUEST).open(USER).str(USER_ID, wv(user)).end().end();
        check("SubscribePresence of " + user, request(w));
    }

    /** PresenceAuth-User: lets user see this user's presence (accept) or no longer. */
    public void authorize(String user, boolean accept) {
        Writer w = new Writer().open(PRESENCE_AUTH_USER).str(USER_ID, wv(user)).bool(ACCEPTANCE, accept).end();
        check("PresenceAuth-User " + user, request(w));
    }

    public void logout() {
        Node answer = request(new Writer().empty(LOGOUT_REQUEST));
        // State is cleared before the result is checked, so a failed Logout still leaves no
        // session or socket behind.
        sessionId = null;
        try {
            if (cir != null) {
                cir.close(); // whatever the answer
            }
        } catch (IOException e) {
            // closed already
        }
        cir = null;
        check("Logout", answer);
    }

    // ---- transport ----

    /** Sends the primitive, then MessageDelivered for each NewMessage that arrived; the answer's primitive or null. */
    private Node request(Writer primitive) {
        Node answer = exchange(primitive);
        // An acknowledgement's own reply may bring more NewMessages and add acks, so the loop runs
        // until none are left. Their answers are ignored.
        while (!acks.isEmpty()) {
            exchange(new Writer().open(MESSAGE_DELIVERED).str(MESSAGE_ID, acks.remove(0)).end());
        }
        return answer;
    }

    /** One POST of one request transaction; records what the Gateway sent along. */
    private Node exchange(Writer primitive) {
        String tid = "su" + (++counter);
        Writer w = new Writer(0x11).open(WV_CSP_MESSAGE).open(SESSION).open(SESSION_DESCRIPTOR)
                .ext(SESSION_TYPE, INBAND);
        if (sessionId != null) {
            w.str(SESSION_ID, sessionId);
        }
        w.end().open(TRANSACTION).open(TRANSACTION_DESCRIPTOR).ext(TRANSACTION_MODE, REQUEST).str(TRANSACTION_ID, tid);
        Node reply = post(w.end().open(TRANSACTION_CONTENT).append(primitive).end().end().end().end().bytes());
        Node answer = null;
        // Each transaction in the reply can set this, because it is ORed in.
        more = false;
        for (Node t : reply.at(WV_CSP_MESSAGE, SESSION).all(TRANSACTION)) {
            Node d = t.at(TRANSACTION_DESCRIPTOR), c = t.at(TRANSACTION_CONTENT);
            // The first child of TransactionContent is the primitive. An empty content is skipped,
            // but its Poll flag still counts.
            Node p = c == null || c.kids.isEmpty() ? null : c.kids.get(0);
            more |= d != null && d.at(POLL) != null && d.at(POLL).isTrue();
            if (p == null) {
                continue;
            } else if ("Response".equals(t.text(TRANSACTION_DESCRIPTOR, TRANSACTION_MODE))) {
                // A Response with another transaction id is dropped. If none matches, the answer
                // stays null.
                answer = tid.equals(t.text(TRANSACTION_DESCRIPTOR, TRANSACTION_ID)) ? p : answer;
            } else if (p.tag == NEW_MESSAGE) {
                // A message with no ContentData still counts, as "", so awaitMessages counts match
                // what arrived.
                inbox.add(p.text(CONTENT_DATA) == null ? "" : p.text(CONTENT_DATA));
                // Only queued here. request sends the MessageDelivered once this exchange is over.
                acks.add(p.text(MESSAGE_INFO, MESSAGE_ID));
            } else if (p.tag == PRESENCE_AUTH_REQUEST) {
                authRequests.add(bare(p.text(USER_ID)));
            } else if (p.tag == PRESENCE_NOTIFICATION_REQUEST) {
                for (Node pr : p.all(PRESENCE)) {
                    String on = pr.text(PRESENCE_SUB_LIST, ONLINE_STATUS, PRESENCE_VALUE);
                    String availability = pr.text(PRESENCE_SUB_LIST, USER_AVAILABILITY, PRESENCE_VALUE);
                    // Anything but OnlineStatus T records OFFLINE. The availability may be null
                    // when the notification leaves it out.
                    presence.put(bare(pr.text(USER_ID)), "T".equals(on) ? availability : "OFFLINE");
                }
            }
        }
        return answer;
    }

    private Node post(byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The error stream may be null. The null check in the loop and try-with-resources both
            // allow that.
            try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0;) {
                    reply.write(buf, 0, n);
                }
            }
            if (status != 200) {
                // The error body is shown as UTF-8 text.
                throw new AssertionError("HTTP " + status + ": " + reply.toString("UTF-8"));
            }
            return Wbxml.parse(reply.toByteArray());
        } catch (IOException e) {
            throw new AssertionError("POST to " + url + ": " + e, e);
        }
    }

    /** The Result code of a reply primitive (Login-Response, Status, SendMessage-Response, ...); -1 if none. */
    private static int code(Node answer) {
        Node c = answer == null ? null : answer.at(RESULT, CODE);
        // -1 stands for no code, so check fails unless the answer carries 200.
        return c == null ? -1 : c.number(-1);
    }

    private static void check(String what, Node answer) {
        int code = code(answer);
        if (code != 200) {
            throw new AssertionError(what + ": result " + code);
        }
    }

    private static String wv(String user) {
        // A name that already has the prefix is kept as is, so passing either form works.
        return user.startsWith("wv:") ? user : "wv:" + user;
    }

    private static String bare(String id) {
        // Only a leading "wv:" is removed, and null passes through.
        return id == null ? null : id.replaceFirst("^wv:", "");
    }
}
