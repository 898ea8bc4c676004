/*
 * Part of the stand-in for the OMA IMPS / Wireless Village gateway, which can't be had: a small
 * WBXML codec for CSP documents. Tags are numbered codepage*256 + token of the public WV CSP token
 * table, as in the client code. The reader takes any WBXML version, public id and charset and skips
 * attributes; the writer emits WBXML 1.3, UTF-8, no string table and no attributes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Wbxml {

    // Page 0 (Common)
    static final int ACCEPTANCE = 5, ADD_LIST = 6, ADD_NICK_LIST = 7, CODE = 11, CONTACT_LIST = 12, CONTENT_DATA = 13,
            CONTENT_SIZE = 15, CONTENT_TYPE = 16, DATE_TIME = 17, DESCRIPTION = 18, DETAILED_RESULT = 19,
            ENTITY_LIST = 20, IN_USE = 24, MESSAGE_ID = 27, NAME = 30, NICK_LIST = 31, NICK_NAME = 32, POLL = 33,
            PRESENCE = 34, PRESENCE_SUB_LIST = 35, PRESENCE_VALUE = 36, PROPERTY = 37, QUALIFIER = 38, RECIPIENT = 39,
            REMOVE_LIST = 40, REMOVE_NICK_LIST = 41, RESULT = 42, SENDER = 44, SESSION = 45, SESSION_DESCRIPTOR = 46,
            SESSION_ID = 47, SESSION_TYPE = 48, STATUS = 49, TRANSACTION = 50, TRANSACTION_CONTENT = 51,
            TRANSACTION_DESCRIPTOR = 52, TRANSACTION_ID = 53, TRANSACTION_MODE = 54, USER = 57, USER_ID = 58,
            VALUE = 61, WV_CSP_MESSAGE = 9;
    // Page 1 (Access), 2 (Service), 3 (Client capability)
    static final int ALL_FUNCTIONS = 261, CLIENT_CAPABILITY_REQUEST = 268, CLIENT_CAPABILITY_RESPONSE = 269,
            CAPABILITY_REQUEST = 267, DISCONNECT = 272, KEEP_ALIVE_TIME = 284, LOGIN_REQUEST = 285,
            LOGIN_RESPONSE = 286, LOGOUT_REQUEST = 287, PASSWORD = 289,
            POLLING_REQUEST = 290, SERVICE_REQUEST = 302, SERVICE_RESPONSE = 303, SESSION_COOKIE = 304,
            TIME_TO_LIVE = 306, RECEIVE_LIST = 310, AGREED_CAPABILITY_LIST = 314, CONT_LIST_FUNC = 524, IM_FEAT = 547,
            IM_RECEIVE_FUNC = 548, IM_SEND_FUNC = 549, PRESENCE_AUTH_FUNC = 557, PRESENCE_DELIVER_FUNC = 558,
            PRESENCE_FEAT = 559, WV_CSP_FEAT = 572, ACCEPTED_CONTENT_TYPE = 775, SERVER_POLL_MIN = 782,
            SUPPORTED_BEARER = 783, SUPPORTED_CIR_METHOD = 784, TCP_ADDRESS = 785, TCP_PORT = 786;
    // Page 4 (Presence), 5 (Presence attributes), 6 (Messaging)
    static final int CONTACT_LIST_PROPERTIES = 1030, CREATE_LIST_REQUEST = 1032, DELETE_LIST_REQUEST = 1037,
            GET_LIST_REQUEST = 1040, GET_LIST_RESPONSE = 1041, GET_PRESENCE_REQUEST = 1042, GET_PRESENCE_RESPONSE = 1043,
            LIST_MANAGE_REQUEST = 1046, LIST_MANAGE_RESPONSE = 1047, UNSUBSCRIBE_PRESENCE_REQUEST = 1048,
            PRESENCE_AUTH_REQUEST = 1049, PRESENCE_AUTH_USER = 1050, PRESENCE_NOTIFICATION_REQUEST = 1051,
            UPDATE_PRESENCE_REQUEST = 1052, SUBSCRIBE_PRESENCE_REQUEST = 1053, ALIAS = 1288, ONLINE_STATUS = 1313,
            STATUS_TEXT = 1323, USER_AVAILABILITY = 1326, BLOCK_LIST = 1541, BLOCK_ENTITY_REQUEST = 1542,
            GET_BLOCKED_LIST_REQUEST = 1547, GET_BLOCKED_LIST_RESPONSE = 1548, MESSAGE_DELIVERED = 1554,
            MESSAGE_INFO = 1555, NEW_MESSAGE = 1557, SEND_MESSAGE_REQUEST = 1559, SEND_MESSAGE_RESPONSE = 1560;
    // EXT_T_0 value tokens
    static final int F = 0x0B, T = 0x2C, INBAND = 0x11, OUTBAND = 0x19, REQUEST = 0x20, RESPONSE = 0x21,
            TEXT_PLAIN = 0x28, HTTP = 0x42, STCP = 0x44, AVAILABLE = 0x5F, DISCREET = 0x64, NOT_AVAILABLE = 0x70;

    /** Names of the value tokens a request may carry, so that Node.text() reads them like strings. */
    private static final Map<Integer, String> VALUE_NAMES = new HashMap<>();
    static {
        for (String n : ("0B F,2C T,11 Inband,19 Outband,20 Request,21 Response,27 text/,28 text/plain,"
                + "0A DisplayName,42 HTTP,43 SMS,44 STCP,45 SUDP,4D WAPSMS,4E WAPUDP,5F AVAILABLE,64 DISCREET,"
                + "70 NOT_AVAILABLE").split(",")) {
            VALUE_NAMES.put(Integer.parseInt(n.substring(0, 2), 16), n.substring(3));
        }
    }

    private Wbxml() {
    }

    /** One decoded element: its tag, children, and value (string, OPAQUE bytes or EXT_T token). */
    static final class Node {
        final int tag;
        final List<Node> kids = new ArrayList<>();
        final ByteArrayOutputStream string = new ByteArrayOutputStream();
        byte[] opaque;
        int ext = -1;

        Node(int tag) {
            this.tag = tag;
        }

        /** The element reached through the path of child tags (the first match at each step), or null. */
        Node at(int... path) {
            Node n = this;
            for (int i = 0; i < path.length && n != null; i++) {
                final int tag = path[i];
                n = n.kids.stream().filter(k -> k.tag == tag).findFirst().orElse(null);
            }
            return n;
        }

        /** Every descendant with the tag, at any depth, in document order. */
        List<Node> all(int tag) {
            List<Node> found = new ArrayList<>();
            for (Node k : kids) {
                if (k.tag == tag) {
                    found.add(k);
                }
                found.addAll(k.all(tag));
            }
            return found;
        }

        /** all(tag) of the element at the path, the tag being the last number; none there: empty. */
        List<Node> under(int... pathAndTag) {
            Node n = at(Arrays.copyOf(pathAndTag, pathAndTag.length - 1));
            return n == null ? new ArrayList<>() : n.all(pathAndTag[pathAndTag.length - 1]);
        }

        /** The value as text: a string, an EXT_T token's name, or OPAQUE bytes read as UTF-8. */
        String text() {
            if (ext >= 0 && string.size() == 0) {
                return VALUE_NAMES.containsKey(ext) ? VALUE_NAMES.get(ext) : "#" + ext;
            }
            byte[] value = opaque != null && string.size() == 0 ? opaque : string.toByteArray();
            return new String(value, StandardCharsets.UTF_8);
        }

        /** The text of the element at the path, or null when there is none. */
        String text(int... path) {
            Node n = at(path);
            return n == null ? null : n.text();
        }

        /** OPAQUE read as a big-endian integer, else the text as a decimal; fallback if neither. */
        int number(int fallback) {
            int v = 0;
            for (int i = 0; opaque != null && i < opaque.length; i++) {
                v = v << 8 | (opaque[i] & 0xFF);
            }
            return opaque != null ? v : text().trim().matches("\\d{1,9}") ? Integer.parseInt(text().trim()) : fallback;
        }

        boolean isTrue() {
            return text().equalsIgnoreCase("T") || text().equalsIgnoreCase("true");
        }
    }

    /** Decodes a whole document; the returned node (tag -1) holds the root element. */
    static Node parse(byte[] bytes) throws IOException {
        try {
            ByteBuffer in = ByteBuffer.wrap(bytes);
            in.get(); // version
            if (mb(in) == 0) {
                mb(in); // public id given as a string table index
            }
            // The charset field is read and dropped. Strings, string-table entries and OPAQUE
            // values are later read as UTF-8, whereas WBXML decodes strings in the charset the
            // document declares.
            mb(in); // charset
            byte[] table = new byte[mb(in)];
            in.get(table);
            Deque<Node> open = new ArrayDeque<>();
            open.push(new Node(-1));
            for (int page = 0; in.hasRemaining();) {
                int t = in.get() & 0xFF;
                Node cur = open.peek();
                if (t == 0x00) {
                    page = in.get() & 0xFF;
                } else if (t == 0x01) {
                    // A stray END with no element open is ignored here. Elements still open when
                    // the input runs out are also accepted. The WBXML grammar allows neither.
                    if (open.size() > 1) {
                        open.pop();
                    }
                } else if (t == 0x02) {
                    // An ENTITY is stored as the UTF-8 bytes of its code point, whatever charset
                    // the document declares.
                    cur.string.write(new String(Character.toChars(mb(in))).getBytes(StandardCharsets.UTF_8));
                } else if (t == 0x03 || (t >= 0x40 && t <= 0x42)) {
                    cur.string.write(cstring(in));
                } else if (t == 0x83) {
                    int at = mb(in), end = at;
                    while (table[end] != 0) {
                        end++;
                    }
                    cur.string.write(Arrays.copyOfRange(table, at, end));
                } else if (t >= 0x80 && t <= 0x82) {
                    cur.ext = mb(in);
                } else if (t == 0xC3) {
                    cur.opaque = new byte[mb(in)];
                    in.get(cur.opaque);
                } else if (t == 0x43) {
                    skipAttributes(in); // processing instruction
                } else if (t < 0xC0 || t > 0xC2) {
                    if ((t & 0x3F) == 0x04) {
                        mb(in); // literal tag name: kept as the unknown tag -2
                    }
                    if ((t & 0x80) != 0) {
                        skipAttributes(in);
                    }
                    Node n = new Node((t & 0x3F) == 0x04 ? -2 : page * 256 + (t & 0x3F));
                    cur.kids.add(n);
                    if ((t & 0x40) != 0) {
                        open.push(n);
                    }
                }
            }
            return open.getLast();
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("bad WBXML: " + e);
        }
    }

    private static void skipAttributes(ByteBuffer in) {
        for (int t = in.get() & 0xFF; t != 0x01; t = in.get() & 0xFF) {
            if (t == 0x00) {
                in.get();
            } else if (t == 0x02 || t == 0x04 || (t >= 0x80 && t <= 0x83)) {
                mb(in);
            } else if (t == 0x03 || (t >= 0x40 && t <= 0x42)) {
                cstring(in);
            } else if (t == 0xC3) {
                in.position(in.position() + mb(in));
            }
        }
    }

    private static int mb(ByteBuffer in) {
        int v = 0;
        for (int c = 0x80; (c & 0x80) != 0;) {
            c = in.get() & 0xFF;
            v = v << 7 | (c & 0x7F);
        }
        return v;
    }

    private static byte[] cstring(ByteBuffer in) {
        int start = in.position();
        while (in.get() != 0) {
            // up to the terminator
        }
        return Arrays.copyOfRange(in.array(), start, in.position() - 1);
    }

    /**
     * Builds a document or a fragment. Strings are STR_I, integers OPAQUE big-endian, enumerations
     * and booleans EXT_T_0 tokens. A fragment starts on no code page, so its first tag switches.
     */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int page = -1;

        /** A fragment, to be appended to a document. */
        Writer() {
        }

        /** A document: WBXML 1.3, the public id, UTF-8, an empty string table. */
        Writer(int publicId) {
            out.write(0x03);
            out.write(publicId); // below 0x80, so one byte
            out.write(0x6A);
            out.write(0x00);
            page = 0;
        }

        private Writer tag(int tag, int flags) {
            if (tag / 256 != page) {
                page = tag / 256;
                out.write(0x00);
                out.write(page);
            }
            out.write(tag % 256 | flags);
            return this;
        }

        Writer open(int tag) {
            return tag(tag, 0x40);
        }

        Writer end() {
            out.write(0x01);
            return this;
        }

        Writer empty(int tag) {
            return tag(tag, 0);
        }

        Writer str(int tag, String s) {
            byte[] utf8 = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            open(tag).out.write(0x03);
            out.write(utf8, 0, utf8.length);
            out.write(0x00);
            return end();
        }

        Writer num(int tag, int v) {
            int n = v >>> 24 != 0 ? 4 : v >>> 16 != 0 ? 3 : v >>> 8 != 0 ? 2 : 1;
            open(tag).out.write(0xC3);
            out.write(n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(v >>> (8 * i) & 0xFF);
            }
            return end();
        }

        Writer ext(int tag, int token) {
            open(tag).out.write(0x80);
            out.write(token); // the value tokens are below 0x80
            return end();
        }

        Writer bool(int tag, boolean value) {
            return ext(tag, value ? T : F);
        }

        Writer append(Writer fragment) {
            out.write(fragment.out.toByteArray(), 0, fragment.out.size());
            page = -1;
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
