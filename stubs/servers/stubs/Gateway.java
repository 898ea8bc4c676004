/*
 * Stand-in for the OMA IMPS / Wireless Village gateway the client talks to, which can't be had.
 * CSP 1.2 (WBXML public id 0x11, as ApiRequest writes) over HTTP POST on 127.0.0.1; every reply is
 * built from the data file, the in-memory state and the request. One request per connection, exact
 * Content-Length, no cookies; an absolute request URI (the client's proxy mode) is accepted.
 * Run: java -cp <classes> stubs.Gateway [port [dataFile [smsUdpPort]]]  (18081, stubs/gateway-data/users.txt)
 *
 * Data file, one entry a line, blank-separated, '#' starts a comment line:
 *   user <id> <password> [alias ...]         ids are matched case-insensitively
 *   list <owner> <name> [member[=nick] ...]  a contact list of owner; '_' in a nick is a blank
 *   block <owner> <user> ...                 users owner has blocked
 *   keepalive <s> / pollmin <s>              KeepAliveTime and ServerPollMin (defaults 30, 10)
 * Changes made by clients are kept in memory only. A user sees another's presence if that user
 * has him in a list or granted him (PresenceAuth-User) and has not blocked him; adding someone
 * who has not sends them a PresenceAuth-Request.
 *
 * Server-initiated transactions ride on the replies to a session's requests from its GetList on,
 * with Poll=T while more wait: one NewMessage a reply (sent again after 30 s, three tries, until
 * MessageDelivered or a Status answers it; kept for logged-out users), PresenceAuth-Requests, one
 * PresenceNotification-Request, and a Disconnect (601) for a session replaced by a new login.
 *
 * CIR: a loopback TCP port, given in ClientCapability. On "HELO <SessionID>" the connection
 * belongs to that session; when something waits for it the gateway writes "WVCI 1.2 <cookie>"
 * (once until its next request), the cookie being the Login-Request's SessionCookie (the client's
 * community id). "PING" gets "OK". SMS push, only to a user whose last ClientCapability-Request
 * offered SupportedCIRMethod WAPSMS (the sink stands for that phone's number): a session without
 * TCP CIR, or a logged-out user with something waiting, gets the same line (no newline) through
 * setSmsSink(consumer); main's smsUdpPort sends it as one UDP datagram to that loopback port.
 */
package stubs;

import static stubs.Wbxml.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Consumer;
import stubs.Wbxml.Node;
import stubs.Wbxml.Writer;

public final class Gateway {

    private static final String CIR_LINE = "WVCI 1.2 ";
    private static final Map<Integer, String> TEXTS = new HashMap<>();
    static {
        for (String s : ("200 Successful,201 Partially successful,409 Invalid password,501 Not implemented,"
                + "531 Unknown user ID,532 Recipient blocked the sender,600 Session expired,601 Forced logout,"
                + "604 Invalid session,700 Contact list does not exist,701 Contact list already exists").split(",")) {
            TEXTS.put(Integer.valueOf(s.substring(0, 3)), s.substring(4));
        }
    }

    private final ServerSocket http;
    private final ServerSocket cir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new HashMap<>();
    private final Set<Socket> cirSockets = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private volatile Consumer<String> smsSink;
    private int keepAlive = 30;
    private int pollMin = 10;
    private int counter;

    private static final class User {
        final String id, password;
        String alias, statusText = "", lastCookie; // lastCookie: for SMS pushes while logged out
        final List<CList> lists = new ArrayList<>();
        final Set<String> blocked = new LinkedHashSet<>(), granted = new HashSet<>(), asking = new LinkedHashSet<>();
        final List<Item> outbox = new ArrayList<>(); // NewMessages; asking: PresenceAuth-Requests to send
        boolean blockInUse = true, online = true, smsSent, wapSms; // wapSms: last capabilities offered SMS
        int availability = AVAILABLE;
        Sess session;

        User(String id, String password, String alias) {
            this.id = id;
            this.password = password;
            this.alias = alias;
        }

        boolean has(String member) {
            return lists.stream().anyMatch(l -> l.members.containsKey(member));
        }
    }

    private static final class CList {
        final String id;
        String name;
        final Map<String, String> members = new LinkedHashMap<>(); // user id -> nick, "" for none

        CList(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Sess {
        String id, cookie;
        User user;
        final Set<String> watching = new LinkedHashSet<>(), dirty = new LinkedHashSet<>(); // dirty: presence changed
        long ttlMs, lastSeen = System.currentTimeMillis();
        boolean ready, notified; // ready: past ClientCapability, server-initiated transactions may ride on replies
        int kicked; // the Disconnect code still to send
        Socket cir;
    }

    private static final class Item {
        String from, text, messageId, date, tid;
        long sentAt;
        int tries;
    }

    private Gateway(ServerSocket http, ServerSocket cir) {
        this.http = http;
        this.cir = cir;
    }

    public static Gateway start(int port, File dataFile) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Gateway g = new Gateway(new ServerSocket(port, 50, loopback), new ServerSocket(0, 50, loopback));
        try {
            g.load(dataFile);
        } catch (IOException | RuntimeException e) {
            g.stop();
            throw e;
        }
        daemon(() -> g.accept(g.http, g::serveHttp));
        daemon(() -> g.accept(g.cir, g::serveCir));
        return g;
    }

    public int getPort() {
        return http.getLocalPort();
    }

    public int getCirPort() {
        return cir.getLocalPort();
    }

    public synchronized void stop() {
        close(http);
        close(cir);
        cirSockets.forEach(Gateway::close);
    }

    /** Receives the WVCI line (no newline) meant for sessions without a TCP CIR connection. */
    public void setSmsSink(Consumer<String> sink) {
        smsSink = sink;
    }

    /** A sink that sends each line as one UDP datagram to 127.0.0.1:port. */
    public static Consumer<String> udpSink(int port) {
        return line -> {
            try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                byte[] b = line.getBytes(StandardCharsets.UTF_8);
                ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
            } catch (IOException e) {
                System.err.println("Gateway: SMS push failed: " + e);
            }
        };
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File data = new File(args.length > 1 ? args[1] : "stubs/gateway-data/users.txt");
        Gateway g = start(args.length > 0 ? Integer.parseInt(args[0]) : 18081, data);
        if (args.length > 2) {
            g.setSmsSink(udpSink(Integer.parseInt(args[2])));
        }
        System.out.println("Gateway listening on http://127.0.0.1:" + g.getPort() + "/ (CIR tcp 127.0.0.1:"
                + g.getCirPort() + (args.length > 2 ? ", SMS udp 127.0.0.1:" + args[2] : "") + ") with data " + data);
        Thread.currentThread().join(); // the server threads are daemons
    }

    // ---- data file and ids ----

    private void load(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+", 4);
            String[] lower = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
            User owner = w.length > 1 ? users.get(lower[1]) : null;
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            } else if (w[0].equals("user") && w.length > 2) {
                users.put(lower[1], new User(lower[1], w[2], w.length > 3 ? w[3] : w[1]));
            } else if (w[0].equals("list") && w.length > 2 && owner != null) {
                CList l = new CList("wv:" + owner.id + "/" + w[2], w[2]);
                owner.lists.add(l);
                String[] all = line.trim().split("\\s+");
                for (int i = 3; i < all.length; i++) {
                    String[] m = all[i].split("=", 2);
                    l.members.put(m[0].toLowerCase(Locale.ROOT), m.length > 1 ? m[1].replace('_', ' ') : "");
                }
            } else if (w[0].equals("block") && owner != null) {
                owner.blocked.addAll(Arrays.asList(lower).subList(2, lower.length));
            } else if (w[0].matches("keepalive|pollmin") && w.length == 2) {
                keepAlive = w[0].equals("keepalive") ? Integer.parseInt(w[1]) : keepAlive;
                pollMin = w[0].equals("pollmin") ? Integer.parseInt(w[1]) : pollMin;
            } else {
                throw new IOException(f + ": bad line (or its owner is not a user yet): " + line);
            }
        }
    }

    /** "Bob", "wv:bob", "wv:bob@host" and "bob%40host" all give "bob" (for a user bob); UserIDs are written wv:<id>. */
    private String key(String id) {
        String k = id.trim().replace("%20", " ").replace("%40", "@").toLowerCase(Locale.ROOT).replaceFirst("^wv:", "");
        String local = k.replaceFirst("@[^@]*$", "");
        return users.containsKey(k) || !users.containsKey(local) ? k : local;
    }

    private User find(String id) {
        return id == null ? null : users.get(key(id));
    }

    private static String wv(String id) {
        return "wv:" + id;
    }

    /** The name part of a list id: "wv:alice/Friends@host" and "Friends" both give "Friends". */
    private static String listName(String id) {
        String decoded = id.trim().replace("%20", " ").replace("%40", "@");
        return decoded.replaceFirst("(?i)^wv:[^/]*/", "").replaceFirst("@[^@/]*$", "");
    }

    /** A list of u by id or name, case-insensitively; with no id, u's first list. */
    private static CList findList(User u, String id) {
        return u.lists.stream().filter(l -> id == null || listName(l.id).equalsIgnoreCase(listName(id))
                || l.name.equalsIgnoreCase(listName(id))).findFirst().orElse(null);
    }

    // ---- HTTP and threads ----

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "gateway");
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, Consumer<Socket> serve) {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                daemon(() -> serve.accept(c));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serveHttp(Socket c) {
        try {
            c.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            // Only Content-Length sets the body size here, so a request sent with chunked
            // Transfer-Encoding is read as an empty body. An HTTP/1.1 server, by contrast, has to
            // accept chunked request bodies.
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                boolean isLength = h.toLowerCase(Locale.ROOT).startsWith("content-length:");
                length = isLength ? Integer.parseInt(h.substring(15).trim()) : length;
            }
            byte[] body = new byte[length];
            in.readFully(body);
            int status = 200;
            byte[] reply;
            try {
                if (request.length < 2 || !request[0].equals("POST")) {
                    throw new IOException("POST WBXML here");
                }
                reply = handle(body);
            } catch (IOException | RuntimeException e) {
                status = e instanceof IOException ? 400 : 500;
                reply = (e + "\n").getBytes(StandardCharsets.UTF_8);
                System.err.println("Gateway: HTTP " + status + " " + e);
            }
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
                    + "\r\nContent-Type: " + (status == 200 ? "application/vnd.wv.csp.wbxml" : "text/plain")
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n";
            c.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
            c.getOutputStream().write(reply);
        } catch (IOException | RuntimeException e) {
            System.err.println("Gateway: bad HTTP request: " + e);
        } finally {
            close(c);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) {
                throw new EOFException("connection closed in the header");
            }
            b.append(ch == '\r' ? "" : String.valueOf((char) ch));
        }
        return b.toString();
    }

    // ---- CSP ----

    private synchronized byte[] handle(byte[] body) throws IOException {
        Node session = Wbxml.parse(body).at(WV_CSP_MESSAGE, SESSION);
        if (session == null) {
            throw new IOException("no WV-CSP-Message/Session");
        }
        long now = System.currentTimeMillis();
        new ArrayList<>(sessions.values()).stream().filter(o -> now - o.lastSeen > o.ttlMs).forEach(this::end);
        String sid = session.text(SESSION_DESCRIPTOR, SESSION_ID);
        Sess s = sid == null ? null : sessions.get(sid);
        if (s != null) {
            s.lastSeen = now;
        }
        List<String> tids = new ArrayList<>();
        List<Writer> contents = new ArrayList<>();
        for (Node t : session.all(TRANSACTION)) {
            Node p = t.at(TRANSACTION_CONTENT);
            p = p == null || p.kids.isEmpty() ? null : p.kids.get(0);
            String tid = t.text(TRANSACTION_DESCRIPTOR, TRANSACTION_ID);
            if (p == null || "Response".equals(t.text(TRANSACTION_DESCRIPTOR, TRANSACTION_MODE))) {
                if (s != null && tid != null) {
                    acknowledge(s.user, tid, null); // a Status or MessageDelivered for our transaction
                }
                continue;
            }
            Writer out = new Writer();
            int code;
            if (p.tag == LOGIN_REQUEST) {
                code = login(p, out);
                s = code == 200 ? find(p.text(USER_ID)).session : s;
            } else if (s == null) {
                code = status(out, 604, null);
            } else if (s.kicked != 0) {
                code = p.tag == POLLING_REQUEST ? 0 : status(out, s.kicked, null);
            } else {
                s.ready |= p.tag != SERVICE_REQUEST && p.tag != CLIENT_CAPABILITY_REQUEST;
                code = primitive(s, p, out);
            }
            System.err.println("Gateway: " + (s != null ? s.user.id : "-") + " " + p.tag + " " + tid + " -> " + code);
            if (code != 0) {
                tids.add(tid);
                contents.add(out);
            }
        }
        int answers = tids.size();
        if (s != null && s.kicked != 0) {
            tids.add("s" + (++counter));
            contents.add(new Writer().open(DISCONNECT).append(result(s.kicked, null)).end());
            end(s);
        } else if (s != null && s.ready && sessions.containsKey(s.id)) {
            takePending(s, tids, contents);
            s.notified = false;
        }
        boolean poll = s != null && s.ready && sessions.containsKey(s.id) && hasPending(s);
        Writer w = new Writer(0x11).open(WV_CSP_MESSAGE).open(SESSION).open(SESSION_DESCRIPTOR);
        w.ext(SESSION_TYPE, "Outband".equals(session.text(SESSION_DESCRIPTOR, SESSION_TYPE)) ? OUTBAND : INBAND);
        if (sid != null) {
            w.str(SESSION_ID, sid);
        }
        w.end();
        for (int i = 0; i < tids.size(); i++) {
            w.open(TRANSACTION).open(TRANSACTION_DESCRIPTOR).ext(TRANSACTION_MODE, i < answers ? RESPONSE : REQUEST);
            w.str(TRANSACTION_ID, tids.get(i));
            if (poll && i == 0) {
                w.bool(POLL, true);
            }
            w.end().open(TRANSACTION_CONTENT).append(contents.get(i)).end().end();
        }
        return w.end().end().bytes();
    }

    /** Answers one primitive of a live session; returns the result code (0: no answer). */
    private int primitive(Sess s, Node p, Writer out) {
        User u = s.user;
        switch (p.tag) {
            case SERVICE_REQUEST: // the features this gateway implements
                out.open(SERVICE_RESPONSE).append(result(200, null)).open(ALL_FUNCTIONS).open(WV_CSP_FEAT);
                out.open(PRESENCE_FEAT).empty(CONT_LIST_FUNC).empty(PRESENCE_AUTH_FUNC).empty(PRESENCE_DELIVER_FUNC)
                        .end();
                out.open(IM_FEAT).empty(IM_SEND_FUNC).empty(IM_RECEIVE_FUNC).end().end().end().end();
                return 200;
            case CLIENT_CAPABILITY_REQUEST: { // TCP CIR on this gateway's port; SMS pushes if WAPSMS is offered
                u.wapSms = p.all(SUPPORTED_CIR_METHOD).stream().anyMatch(m -> "WAPSMS".equals(m.text()));
                out.open(CLIENT_CAPABILITY_RESPONSE).append(result(200, null)).open(AGREED_CAPABILITY_LIST);
                out.ext(ACCEPTED_CONTENT_TYPE, TEXT_PLAIN).ext(SUPPORTED_BEARER, HTTP).ext(SUPPORTED_CIR_METHOD, STCP);
                out.str(TCP_ADDRESS, "127.0.0.1").num(TCP_PORT, getCirPort()).num(SERVER_POLL_MIN, pollMin).end().end();
                return 200;
            }
            case LOGOUT_REQUEST:
                end(s);
                return status(out, 200, null);
            case POLLING_REQUEST:
                return status(out, 200, null);
            case GET_LIST_REQUEST:
                out.open(GET_LIST_RESPONSE).append(result(200, null));
                u.lists.forEach(l -> out.str(CONTACT_LIST, l.id));
                out.end();
                return 200;
            case CREATE_LIST_REQUEST: {
                String id = p.text(CONTACT_LIST), name = property(p, "DisplayName");
                if (id == null || findList(u, id) != null) {
                    return status(out, 701, null);
                }
                CList l = new CList(id, name != null ? name : listName(id));
                u.lists.add(l);
                Map<String, Integer> bad = new LinkedHashMap<>();
                return status(out, outcome(addMembers(u, l, p.at(NICK_LIST), bad), bad), bad);
            }
            case DELETE_LIST_REQUEST: {
                CList l = p.text(CONTACT_LIST) == null ? null : findList(u, p.text(CONTACT_LIST));
                return status(out, l != null && u.lists.remove(l) ? 200 : 700, null);
            }
            case LIST_MANAGE_REQUEST:
                return listManage(u, p, out);
            case GET_PRESENCE_REQUEST:
            case SUBSCRIBE_PRESENCE_REQUEST: {
                Set<String> who = targets(u, p);
                s.watching.addAll(who); // GetPresence watches too: the client subscribes only on AIM
                if (p.tag == SUBSCRIBE_PRESENCE_REQUEST) {
                    s.dirty.addAll(who);
                    notify(u);
                    return status(out, 200, null);
                }
                out.open(GET_PRESENCE_RESPONSE).append(result(200, null));
                who.forEach(id -> presence(out, id, u));
                out.end();
                return 200;
            }
            case UNSUBSCRIBE_PRESENCE_REQUEST: {
                boolean all = p.all(USER_ID).isEmpty() && p.all(CONTACT_LIST).isEmpty();
                Set<String> who = all ? s.watching : targets(u, p);
                s.dirty.removeAll(who);
                s.watching.removeAll(new ArrayList<>(who));
                return status(out, 200, null);
            }
            case UPDATE_PRESENCE_REQUEST: {
                Node sub = p.at(PRESENCE_SUB_LIST) != null ? p.at(PRESENCE_SUB_LIST) : p;
                String online = sub.text(ONLINE_STATUS, PRESENCE_VALUE);
                String availability = sub.text(USER_AVAILABILITY, PRESENCE_VALUE);
                u.online = online != null ? online.equals("T") : u.online;
                u.availability = availability == null ? u.availability : availability.equals("AVAILABLE") ? AVAILABLE
                        : availability.equals("DISCREET") ? DISCREET : NOT_AVAILABLE;
                u.statusText = sub.at(STATUS_TEXT) != null ? sub.text(STATUS_TEXT, PRESENCE_VALUE) : u.statusText;
                u.alias = sub.at(ALIAS, PRESENCE_VALUE) != null ? sub.text(ALIAS, PRESENCE_VALUE) : u.alias;
                presenceChanged(u);
                return status(out, 200, null);
            }
            case PRESENCE_AUTH_USER: {
                User asker = find(p.text(USER_ID));
                if (asker != null && (p.at(ACCEPTANCE) == null || p.at(ACCEPTANCE).isTrue())) {
                    u.granted.add(asker.id);
                } else if (asker != null) {
                    u.granted.remove(asker.id);
                }
                presenceChanged(u);
                return status(out, asker == null ? 531 : 200, null);
            }
            case GET_BLOCKED_LIST_REQUEST:
                out.open(GET_BLOCKED_LIST_RESPONSE).append(result(200, null));
                out.open(BLOCK_LIST).bool(IN_USE, u.blockInUse).open(ENTITY_LIST);
                u.blocked.forEach(id -> out.str(USER_ID, wv(id)));
                out.end().end().end();
                return 200;
            case BLOCK_ENTITY_REQUEST: {
                Node block = p.at(BLOCK_LIST) != null ? p.at(BLOCK_LIST) : p;
                u.blockInUse = block.at(IN_USE) == null || block.at(IN_USE).isTrue();
                block.under(ADD_LIST, USER_ID).forEach(n -> u.blocked.add(key(n.text())));
                block.under(REMOVE_LIST, USER_ID).forEach(n -> u.blocked.remove(key(n.text())));
                presenceChanged(u);
                return status(out, 200, null);
            }
            case SEND_MESSAGE_REQUEST:
                return sendMessage(u, p, out);
            case MESSAGE_DELIVERED:
                acknowledge(u, null, p.text(MESSAGE_ID));
                return status(out, 200, null);
            default:
                return status(out, 501, null);
        }
    }

    /** Login-Response: 200 and a new session (an older one of the user gets a Disconnect 601), 531 or 409. */
    private int login(Node p, Writer out) {
        User u = find(p.text(USER_ID));
        int code = u == null ? 531 : u.password.equals(p.text(PASSWORD)) ? 200 : 409;
        out.open(LOGIN_RESPONSE).append(result(code, null));
        if (code != 200) {
            out.end();
            return code;
        }
        if (u.session != null) {
            kick(u.session, 601);
        }
        Sess s = new Sess();
        s.id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        s.user = u;
        sessions.put(s.id, s);
        String cookie = p.text(SESSION_COOKIE);
        s.cookie = cookie != null && !cookie.trim().isEmpty() ? cookie.trim() : "wv";
        s.ttlMs = Math.max(p.at(TIME_TO_LIVE) == null ? 1800 : p.at(TIME_TO_LIVE).number(1800), 4 * keepAlive) * 1000L;
        u.session = s;
        u.lastCookie = s.cookie;
        u.smsSent = false;
        u.online = true;
        out.str(SESSION_ID, s.id).num(KEEP_ALIVE_TIME, keepAlive).bool(CAPABILITY_REQUEST, true).end();
        presenceChanged(u);
        return code;
    }

    private int listManage(User u, Node p, Writer out) {
        String id = p.text(CONTACT_LIST), name = property(p, "DisplayName");
        CList l = findList(u, id);
        if (l == null && (id != null || p.at(ADD_NICK_LIST) != null)) {
            out.open(LIST_MANAGE_RESPONSE).append(result(700, null)).end();
            return 700;
        }
        Map<String, Integer> bad = new LinkedHashMap<>();
        int code = outcome(addMembers(u, l, p.at(ADD_NICK_LIST), bad), bad);
        for (Node n : p.under(REMOVE_NICK_LIST, USER_ID)) {
            (id == null ? u.lists : Collections.singletonList(l)).forEach(each -> each.members.remove(key(n.text())));
        }
        if (l != null && name != null && !name.isEmpty()) {
            l.name = name;
        }
        out.open(LIST_MANAGE_RESPONSE).append(result(code, bad));
        if (l != null && (p.at(RECEIVE_LIST) == null || p.at(RECEIVE_LIST).isTrue())) {
            out.open(NICK_LIST);
            for (Map.Entry<String, String> m : l.members.entrySet()) {
                User member = users.get(m.getKey());
                String nick = !m.getValue().isEmpty() ? m.getValue() : member != null ? member.alias : m.getKey();
                out.open(NICK_NAME).str(NAME, nick).str(USER_ID, wv(m.getKey())).end();
            }
            out.end().open(CONTACT_LIST_PROPERTIES).open(PROPERTY).str(NAME, "DisplayName").str(VALUE, l.name).end();
            out.open(PROPERTY).str(NAME, "Default").str(VALUE, l == u.lists.get(0) ? "T" : "F").end().end();
        }
        out.end();
        return code;
    }

    /** Adds NickName{Name, UserID} members, asking each to authorise the owner; returns how many were named. */
    private int addMembers(User owner, CList l, Node nicks, Map<String, Integer> bad) {
        List<Node> ids = nicks == null ? new ArrayList<>() : nicks.all(USER_ID);
        for (Node n : ids) {
            User m = find(n.text());
            if (m == null) {
                bad.put(n.text(), 531);
                continue;
            }
            String nick = nicks.all(NICK_NAME).stream().filter(nn -> nn.kids.contains(n) && nn.text(NAME) != null)
                    .map(nn -> nn.text(NAME)).findFirst().orElse("");
            l.members.put(m.id, key(nick).equals(m.id) ? "" : nick);
            if (m != owner && !m.granted.contains(owner.id) && !m.has(owner.id) && m.asking.add(owner.id)) {
                notify(m);
            }
        }
        return ids.size();
    }

    private static String property(Node p, String name) {
        return p.all(PROPERTY).stream().filter(prop -> name.equalsIgnoreCase(prop.text(NAME)))
                .map(prop -> prop.text(VALUE)).findFirst().orElse(null);
    }

    /** The users a presence primitive names (UserIDs, members of ContactLists); none named: all contacts. */
    private Set<String> targets(User u, Node p) {
        Set<String> who = new LinkedHashSet<>();
        p.all(USER_ID).forEach(n -> who.add(key(n.text())));
        for (Node n : p.all(CONTACT_LIST)) {
            CList l = findList(u, n.text());
            who.addAll(l != null ? l.members.keySet() : Collections.emptySet());
        }
        if (who.isEmpty() && p.all(CONTACT_LIST).isEmpty()) {
            u.lists.forEach(l -> who.addAll(l.members.keySet()));
        }
        return who;
    }

    private int sendMessage(User u, Node p, Writer out) {
        Set<String> who = new LinkedHashSet<>();
        p.under(MESSAGE_INFO, RECIPIENT, USER_ID).forEach(n -> who.add(n.text()));
        for (Node n : p.under(MESSAGE_INFO, RECIPIENT, CONTACT_LIST)) {
            CList l = findList(u, n.text());
            who.addAll(l != null ? l.members.keySet() : Collections.singleton(n.text()));
        }
        String messageId = "m" + (++counter);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Integer> bad = new LinkedHashMap<>();
        for (String id : who) {
            User r = find(id);
            if (r == null || r.blockInUse && r.blocked.contains(u.id)) {
                bad.put(id, r == null ? 531 : 532);
                continue;
            }
            Item i = new Item();
            i.from = u.id;
            i.text = p.text(CONTENT_DATA) != null ? p.text(CONTENT_DATA) : "";
            i.messageId = messageId;
            i.date = format.format(new Date());
            r.outbox.add(i);
            notify(r);
        }
        int code = who.isEmpty() ? 531 : outcome(who.size(), bad);
        out.open(SEND_MESSAGE_RESPONSE).append(result(code, bad)).str(MESSAGE_ID, messageId).end();
        return code;
    }

    /** 200 when nothing failed, 201 when some of the named users did, else the first failure's code. */
    private static int outcome(int named, Map<String, Integer> bad) {
        return bad.isEmpty() ? 200 : bad.size() < named ? 201 : bad.values().iterator().next();
    }

    /** A Result, with a DetailedResult for each failed user. */
    private static Writer result(int code, Map<String, Integer> bad) {
        Writer w = new Writer().open(RESULT).num(CODE, code).str(DESCRIPTION, TEXTS.get(code));
        (bad == null ? Collections.<String, Integer>emptyMap() : bad).forEach((user, c) ->
                w.open(DETAILED_RESULT).num(CODE, c).str(DESCRIPTION, TEXTS.get(c)).str(USER_ID, user).end());
        return w.end();
    }

    private static int status(Writer out, int code, Map<String, Integer> bad) {
        out.open(STATUS).append(result(code, bad)).end();
        return code;
    }

    // ---- presence, pending transactions and CIR ----

    private void presence(Writer w, String id, User viewer) {
        User u = users.get(id);
        boolean on = u != null && u.session != null && u.online && !(u.blockInUse && u.blocked.contains(viewer.id))
                && (u.granted.contains(viewer.id) || u.has(viewer.id));
        w.open(PRESENCE).str(USER_ID, wv(id)).open(PRESENCE_SUB_LIST);
        w.open(ONLINE_STATUS).bool(QUALIFIER, true).bool(PRESENCE_VALUE, on).end();
        w.open(USER_AVAILABILITY).bool(QUALIFIER, true).ext(PRESENCE_VALUE, on ? u.availability : NOT_AVAILABLE).end();
        if (on && !u.statusText.isEmpty()) {
            w.open(STATUS_TEXT).bool(QUALIFIER, true).str(PRESENCE_VALUE, u.statusText).end();
        }
        if (u != null) {
            w.open(ALIAS).bool(QUALIFIER, true).str(PRESENCE_VALUE, u.alias).end();
        }
        w.end().end();
    }

    private void presenceChanged(User u) {
        for (Sess s : sessions.values()) {
            if (s.watching.contains(u.id) && s.kicked == 0 && s.user != u) {
                s.dirty.add(u.id);
                notify(s.user);
            }
        }
    }

    private boolean hasPending(Sess s) {
        return !s.dirty.isEmpty() || !s.user.asking.isEmpty() || s.user.outbox.stream().anyMatch(i -> i.sentAt == 0);
    }

    /** What rides on a reply: a NewMessage (new, or unanswered for 30 s), PresenceAuth-Requests, a PresenceNotification. */
    private void takePending(Sess s, List<String> tids, List<Writer> contents) {
        long now = System.currentTimeMillis();
        s.user.outbox.removeIf(i -> now - i.sentAt > 30000 && i.tries >= 3);
        Item i = s.user.outbox.stream().filter(m -> now - m.sentAt > 30000).findFirst().orElse(null);
        if (i != null) {
            i.tries++;
            i.sentAt = now;
            i.tid = "s" + (++counter);
            Writer w = new Writer().open(NEW_MESSAGE).open(MESSAGE_INFO).str(MESSAGE_ID, i.messageId)
                    .ext(CONTENT_TYPE, TEXT_PLAIN).num(CONTENT_SIZE, i.text.getBytes(StandardCharsets.UTF_8).length);
            w.open(RECIPIENT).open(USER).str(USER_ID, wv(s.user.id)).end().end();
            w.open(SENDER).open(USER).str(USER_ID, wv(i.from)).end().end();
            tids.add(i.tid);
            contents.add(w.str(DATE_TIME, i.date).end().str(CONTENT_DATA, i.text).end());
        }
        for (String asker : s.user.asking) {
            tids.add("s" + (++counter));
            contents.add(new Writer().open(PRESENCE_AUTH_REQUEST).str(USER_ID, wv(asker)).end());
        }
        s.user.asking.clear();
        if (!s.dirty.isEmpty()) {
            Writer w = new Writer().open(PRESENCE_NOTIFICATION_REQUEST);
            s.dirty.forEach(id -> presence(w, id, s.user));
            s.dirty.clear();
            tids.add("s" + (++counter));
            contents.add(w.end());
        }
    }

    /** Forgets a NewMessage by our TransactionID (the client's answer to it) or by its MessageID. */
    private void acknowledge(User u, String tid, String messageId) {
        u.outbox.removeIf(i -> tid != null && tid.equals(i.tid) || messageId != null && messageId.equals(i.messageId));
    }

    /** Asks the user's client to poll: WVCI on its TCP CIR connection, else through the SMS sink. */
    private void notify(User u) {
        Sess s = u.session;
        Consumer<String> sms = u.wapSms ? smsSink : null;
        if (s == null && !u.smsSent && u.lastCookie != null && sms != null) {
            u.smsSent = true;
            sms.accept(CIR_LINE + u.lastCookie);
        } else if (s != null && s.ready && !s.notified && hasPending(s)) {
            s.notified = true;
            if (!cirWrite(s) && sms != null) {
                sms.accept(CIR_LINE + s.cookie);
            }
        }
    }

    private static boolean cirWrite(Sess s) {
        try {
            if (s.cir != null) {
                s.cir.getOutputStream().write((CIR_LINE + s.cookie + "\n").getBytes(StandardCharsets.ISO_8859_1));
                return true;
            }
        } catch (IOException e) {
            close(s.cir);
            s.cir = null;
        }
        return false;
    }

    private void kick(Sess s, int code) {
        s.kicked = code;
        if (s.user.session == s) {
            s.user.session = null;
            presenceChanged(s.user);
        }
        cirWrite(s); // so that it polls and gets the Disconnect; closed, as the CIR connection of a dead session
        close(s.cir);
    }

    private void end(Sess s) {
        sessions.remove(s.id);
        if (s.user.session == s) {
            s.user.session = null;
            presenceChanged(s.user);
        }
        close(s.cir);
    }

    private void serveCir(Socket c) {
        synchronized (this) {
            cirSockets.add(c);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                synchronized (this) {
                    Sess s = line.startsWith("HELO ") ? sessions.get(line.substring(5).trim()) : null;
                    if (line.trim().equals("PING")) {
                        c.getOutputStream().write("OK\n".getBytes(StandardCharsets.ISO_8859_1));
                    } else if (s != null && s.kicked == 0) { // a HELO for an unknown session is ignored
                        close(s.cir != c ? s.cir : null);
                        s.cir = c;
                        s.notified = false;
                        System.err.println("Gateway: " + s.user.id + " CIR connected");
                        notify(s.user); // only when something waits
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                sessions.values().forEach(s -> s.cir = s.cir == c ? null : s.cir);
                cirSockets.remove(c);
            }
            close(c);
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
