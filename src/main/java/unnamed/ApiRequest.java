package unnamed;

import java.io.IOException;
import java.util.Vector;

import ts.im.ui.IM;

/**
 * The concrete protocol request: each writer puts one WV CSP primitive in WBXML on Session.log,
 * and each reader takes the reply the parser hands over as a ContentHistory of leaves.
 *
 * One dialect is written throughout, WV CSP 1.2: WBXML 1.3 (version byte 0x03), public id 0x11
 * (-//OMA//DTD WV-CSP 1.2//EN), charset UTF-8 (MIBenum 106), an empty string table and no
 * attributes (the xmlns attribute is optional in WBXML and left out). Tags are page*256+token of
 * the public CSP token table, the numbering the whole client uses. Strings are STR_I, integers
 * OPAQUE big-endian, booleans and enumerated values EXT_T_0 with the value token (T 0x2C, F 0x0B,
 * Request 0x20, Response 0x21, Inband 0x11, Outband 0x19, text/plain 0x28, AVAILABLE 0x5F,
 * DISCREET 0x64, NOT_AVAILABLE 0x70).
 */
public final class ApiRequest extends Session {

    // page 0, common
    private static final int ACCEPTANCE = 5;
    private static final int ADD_LIST = 6;
    private static final int ADD_NICK_LIST = 7;
    private static final int CLIENT_ID = 10;
    private static final int CODE = 11;
    private static final int CONTACT_LIST = 12;
    private static final int CONTENT_DATA = 13;
    private static final int CONTENT_SIZE = 15;
    private static final int CONTENT_TYPE = 16;
    private static final int DESCRIPTION = 18;
    private static final int IN_USE = 24;
    private static final int MESSAGE_ID = 27;
    private static final int NAME = 30;
    private static final int NICK_LIST = 31;
    private static final int NICK_NAME = 32;
    private static final int PRESENCE = 34;
    private static final int PRESENCE_SUB_LIST = 35;
    private static final int PRESENCE_VALUE = 36;
    private static final int PROPERTY = 37;
    private static final int QUALIFIER = 38;
    private static final int RECIPIENT = 39;
    private static final int REMOVE_LIST = 40;
    private static final int REMOVE_NICK_LIST = 41;
    private static final int RESULT = 42;
    private static final int SENDER = 44;
    private static final int SESSION = 45;
    private static final int SESSION_DESCRIPTOR = 46;
    private static final int SESSION_ID = 47;
    private static final int SESSION_TYPE = 48;
    private static final int STATUS = 49;
    private static final int TRANSACTION = 50;
    private static final int TRANSACTION_CONTENT = 51;
    private static final int TRANSACTION_DESCRIPTOR = 52;
    private static final int TRANSACTION_ID = 53;
    private static final int TRANSACTION_MODE = 54;
    private static final int URL = 55;
    private static final int USER = 57;
    private static final int USER_ID = 58;
    private static final int VALUE = 61;
    private static final int WV_CSP_MESSAGE = 9;
    // page 1, access
    private static final int ALL_FUNCTIONS_REQUEST = 262;
    private static final int CAPABILITY_LIST = 266;
    private static final int DIGEST_BYTES = 270;
    private static final int DIGEST_SCHEMA = 271;
    private static final int KEEP_ALIVE_TIME = 284;
    private static final int LOGIN_REQUEST = 285;
    private static final int LOGIN_RESPONSE = 286;
    private static final int NONCE = 288;
    private static final int PASSWORD = 289;
    private static final int POLLING_REQUEST = 290;
    private static final int SERVICE_REQUEST = 302;
    private static final int SESSION_COOKIE = 304;
    private static final int TIME_TO_LIVE = 306;
    private static final int RECEIVE_LIST = 310;
    private static final int AGREED_CAPABILITY_LIST = 314;
    // page 3, client capability
    private static final int ACCEPTED_CHARSET = 773;
    private static final int ACCEPTED_CONTENT_LENGTH = 774;
    private static final int ACCEPTED_CONTENT_TYPE = 775;
    private static final int INITIAL_DELIVERY_METHOD = 779;
    private static final int SERVER_POLL_MIN = 782;
    private static final int SUPPORTED_BEARER = 783;
    private static final int SUPPORTED_CIR_METHOD = 784;
    private static final int TCP_ADDRESS = 785;
    private static final int TCP_PORT = 786;
    // page 4, presence
    private static final int CONTACT_LIST_PROPERTIES = 1030;
    private static final int CREATE_LIST = 1032;
    private static final int DELETE_LIST = 1037;
    private static final int GET_LIST_RESPONSE = 1041;
    private static final int LIST_MANAGE = 1046;
    private static final int SUBSCRIBE_PRESENCE = 1053;
    private static final int AUTO_SUBSCRIBE = 1054;
    // page 5, presence attributes
    private static final int ALIAS = 1288;
    private static final int CLIENT_TYPE = 1295;
    private static final int ONLINE_STATUS = 1313;
    private static final int STATUS_TEXT = 1323;
    private static final int USER_AVAILABILITY = 1326;
    // page 6, messaging
    private static final int BLOCK_LIST = 1541;
    private static final int DELIVERY_REPORT = 1544;
    private static final int GET_BLOCKED_LIST_RESPONSE = 1548;
    private static final int MESSAGE_DELIVERED = 1554;
    private static final int MESSAGE_INFO = 1555;

    // value tokens (EXT_T_0)
    private static final int T = 0x2C;
    private static final int F = 0x0B;
    private static final int MODE_REQUEST = 0x20;
    private static final int MODE_RESPONSE = 0x21;
    private static final int INBAND = 0x11;
    private static final int OUTBAND = 0x19;
    private static final int TEXT_PLAIN = 0x28;
    private static final int DISPLAY_NAME = 0x0A;
    private static final int MOBILE_PHONE = 0x6F;
    private static final int HTTP = 0x42;
    private static final int STCP = 0x44;
    private static final int WAPSMS = 0x4D;
    private static final int PUSH = 0x1F;
    private static final int AVAILABLE = 0x5F;
    private static final int DISCREET = 0x64;
    private static final int NOT_AVAILABLE = 0x70;

    /** UTF-8 bytes of a message body the client takes, the size of Session's decode buffer */
    private static final int MAX_CONTENT = 2500;

    /** the code page the next tag is written in */
    private static int page;

    /** SessionID of the reply that answered this request, as the parser found it */
    byte[] replyKey;

    /** MessageID of a NewMessage */
    private String messageId;

    /** a MessageDelivered: server TransactionID, MessageID and code of each message it answers */
    private final Vector ackCookies = new Vector();
    private final Vector ackIds = new Vector();
    private final Vector ackCodes = new Vector();

    /** presence of a GetPresence-Response or PresenceNotification: one ContactInfo a user */
    final Vector presence = new Vector();

    /** login: the schema the gateway asked for in its 401, "PWD" or "MD5" */
    private String digestSchema;

    private ApiRequest(int opcode, int sessionId) {
        super(opcode, sessionId);
    }

    /**
     * A request for the protocol worker, which only sends sessionId 2. Opcodes this class can
     * neither write nor read give null, so an unknown server primitive is ignored and nothing
     * sends an empty transaction.
     */
    public static ApiRequest create(int opcode) {
        // Each opcode is the tag code of its primitive (285 is LOGIN_REQUEST, 1557 is NewMessage).
        // Adding an opcode here also needs a writer or a reader for it.
        switch (opcode) {
            case 33:
            case 49:
            case 268:
            case 272:
            case 285:
            case 287:
            case 302:
            case 1032:
            case 1037:
            case 1040:
            case 1042:
            case 1046:
            case 1048:
            case 1049:
            case 1050:
            case 1051:
            case 1052:
            case 1053:
            case 1542:
            case 1547:
            case 1554:
            case 1557:
            case 1559:
                return new ApiRequest(opcode, 2);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- document frame

    /**
     * The prefix of every request but the login: header, WV-CSP-Message and an Inband Session
     * whose SessionID is the length-prefixed key ([len_hi, len_lo, bytes]) Account.buffer holds.
     * The variant (Account.rows) selects nothing: one dialect, CSP 1.2, is written.
     */
    public static void writeSessionHeader(byte[] key, int variant) throws IOException {
        int length = RecordBuffer.readUnsignedShort(key, 0);
        if (key != null && length > key.length - 2) {
            length = key.length - 2;
        }
        // a SessionID never holds a zero byte; the empty header (no session yet) has only zeros
        for (int i = 0; i < length; ++i) {
            if (key[2 + i] == 0) {
                length = i;
            }
        }
        startDocument(INBAND, key, 2, length);
    }

    /** the login prefix: an Outband session, which has no SessionID yet */
    public static void writeLoginHeader(int variant) throws IOException {
        startDocument(OUTBAND, null, 0, 0);
    }

    /**
     * The yhoo login prefix: an Outband session carrying the saved auth cookie (the SessionID of
     * the last yhoo login) as its SessionID, so the gateway can take the old session up again.
     */
    public static void writeResumeHeader(String handle) throws IOException {
        byte[] bytes = utf8(handle);
        // A null handle gives an Outband session without a SessionID, the same as
        // writeLoginHeader.
        startDocument(OUTBAND, bytes, 0, bytes == null ? 0 : bytes.length);
    }

    /** closes Session and WV-CSP-Message */
    public static void writeFooter() throws IOException {
        end();
        end();
    }

    private static void startDocument(int sessionType, byte[] id, int offset, int length) throws IOException {
        // The parser starts each document on page 0. Resetting here keeps the first page-0 tag
        // from being written without a switch after a previous document that ended on another
        // page.
        page = 0;
        // WBXML 1.3, public id CSP 1.2, charset UTF-8, no string table
        put(0x03);
        put(0x11);
        put(0x6A);
        put(0x00);
        open(WV_CSP_MESSAGE);
        open(SESSION);
        open(SESSION_DESCRIPTOR);
        token(SESSION_TYPE, sessionType);
        if (id != null && length > 0) {
            open(SESSION_ID);
            inline(id, offset, length);
            end();
        }
        // This closes SessionDescriptor only. Session and WV-CSP-Message stay open until
        // writeFooter.
        end();
    }

    /**
     * A client request carries this request's own id; an answer to a server transaction carries
     * the server's id back with TransactionMode Response.
     */
    private void beginTransaction(byte[] serverId) throws IOException {
        open(TRANSACTION);
        open(TRANSACTION_DESCRIPTOR);
        // A null serverId means a client-initiated request. The Transaction and TransactionContent
        // left open here are closed by endTransaction, and the primitive goes between them.
        token(TRANSACTION_MODE, serverId != null ? MODE_RESPONSE : MODE_REQUEST);
        open(TRANSACTION_ID);
        if (serverId != null) {
            inline(serverId, 0, serverId.length);
        } else {
            inline(this.lastDigits, 0, digitsLength);
        }
        end();
        end();
        open(TRANSACTION_CONTENT);
    }

    private static void endTransaction() throws IOException {
        end();
        end();
    }

    // ---------------------------------------------------------------- WBXML writing

    private static void put(int b) throws IOException {
        log.write(b);
    }

    private static void tag(int code, boolean content) throws IOException {
        // A tag on another code page is preceded by SWITCH_PAGE (0x00, page). For example,
        // LOGIN_REQUEST 285 is page 1, token 0x1D, and written with content it becomes 0x5D.
        if (code >> 8 != page) {
            page = code >> 8;
            put(0x00);
            put(page);
        }
        // Only the low 6 bits are the token. Bit 0x40 marks an element with content, so a later
        // end() must match every open().
        put((code & 0x3F) | (content ? 0x40 : 0));
    }

    private static void open(int code) throws IOException {
        tag(code, true);
    }

    private static void empty(int code) throws IOException {
        tag(code, false);
    }

    private static void end() throws IOException {
        put(0x01);
    }

    private static void inline(byte[] bytes, int offset, int length) throws IOException {
        put(0x03);
        // A null or empty value still writes an empty inline string, so the element keeps its
        // content flag and its end().
        if (bytes != null && length > 0) {
            log.write(bytes, offset, length);
        }
        put(0x00);
    }

    private static void string(int code, String value) throws IOException {
        byte[] bytes = utf8(value);
        open(code);
        inline(bytes, 0, bytes == null ? 0 : bytes.length);
        end();
    }

    private static void token(int code, int value) throws IOException {
        open(code);
        // EXT_T_0 is followed by the value as a multi-byte integer. Writing one byte is correct
        // only for values below 0x80, which all the value tokens above are.
        put(0x80);
        put(value);
        end();
    }

    private static void bool(int code, boolean value) throws IOException {
        token(code, value ? T : F);
    }

    private static void integer(int code, int value) throws IOException {
        int length = 1;
        // This uses the fewest big-endian bytes, from 1 to 4. For example, 2500 = 0x09C4 is
        // written C3 02 09 C4, 0 is written C3 01 00, and a negative value always takes 4 bytes.
        while (length < 4 && (value >>> (8 * length)) != 0) {
            ++length;
        }
        open(code);
        put(0xC3);
        put(length);
        for (int i = length - 1; i >= 0; --i) {
            put((value >>> (8 * i)) & 0xFF);
        }
        end();
    }

    private static void opaque(int code, byte[] bytes) throws IOException {
        open(code);
        put(0xC3);
        // The length is written as one byte, which is a valid multi-byte integer only for arrays
        // under 128 bytes. The 16 digest bytes fit.
        put(bytes.length);
        log.write(bytes, 0, bytes.length);
        end();
    }

    private static byte[] utf8(String value) {
        if (value == null) {
            return null;
        }
        try {
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            // Without UTF-8 support, the platform's default charset is used.
            return value.getBytes();
        }
    }

    /** ClientID: the account's client id, which ChatManager copies into every request */
    private void clientId() throws IOException {
        open(CLIENT_ID);
        // The client id falls back to the MIDlet-Name property, and then to "" when no MIDlet is
        // running.
        string(URL, !GraphicsUtils.isEmpty(this.clientId) ? this.clientId
                : AppController.midlet != null ? AppController.midlet.getAppProperty("MIDlet-Name") : "");
        end();
    }

    private static String userId(String user) {
        return user == null ? "" : addWvPrefix(user);
    }

    /** a list key as the client keeps it becomes wv:user/list@host again; full ids pass */
    private String listId(String list) {
        if (list == null) {
            return "";
        }
        // The "wv:" test ignores case, so "WV:..." also passes unchanged.
        return list.regionMatches(true, 0, "wv:", 0, 3) ? list : this.buildWvUrl(list);
    }

    private void targets() throws IOException {
        if (!GraphicsUtils.isEmpty(this.name)) {
            open(USER);
            string(USER_ID, userId(this.name));
            end();
        }
        if (this.options != null) {
            for (int i = 0; i < this.options.size(); ++i) {
                string(CONTACT_LIST, this.listId((String) this.options.elementAt(i)));
            }
        }
    }

    /** the attributes the readers use */
    private static void presenceAttributes() throws IOException {
        open(PRESENCE_SUB_LIST);
        // These are the attributes readPresence reads. Asking for another needs a case there as
        // well.
        empty(ONLINE_STATUS);
        empty(USER_AVAILABILITY);
        empty(STATUS_TEXT);
        empty(ALIAS);
        end();
    }

    private static void status(int code) throws IOException {
        open(STATUS);
        open(RESULT);
        integer(CODE, code);
        end();
        end();
    }

    private static void nickName(String nick, String user) throws IOException {
        open(NICK_NAME);
        string(NAME, GraphicsUtils.isEmpty(nick) ? user : nick);
        string(USER_ID, userId(user));
        end();
    }

    // ---------------------------------------------------------------- writers

    /** 285 Login-Request; pending says the round: 2 asks for the Nonce, 1 logs in */
    public final void writeLoginRequest() throws IOException {
        this.beginTransaction(null);
        open(LOGIN_REQUEST);
        this.clientId();
        // Without a user name, the account's serverAddress is sent as the UserID.
        string(USER_ID, userId(GraphicsUtils.isEmpty(this.name) ? this.account.serverAddress : this.name));
        // Round 2 (pending 2) sends no credentials, so the gateway answers 401 with a Nonce and
        // DigestSchema. Credentials go only in the round with pending 1 or less.
        if (this.pending <= 1) {
            if ("MD5".equals(this.digestSchema)) {
                string(DIGEST_SCHEMA, this.digestSchema);
                // digestBytes is filled by digest() when readLoginResponse takes the 401 of the
                // first round.
                opaque(DIGEST_BYTES, this.digestBytes);
            } else if (this.password != null) {
                open(PASSWORD);
                inline(this.password, 0, this.password.length);
                end();
            }
        }
        if (this.timeToLive > 0) {
            integer(TIME_TO_LIVE, this.timeToLive);
        }
        if (!GraphicsUtils.isEmpty(this.community)) {
            // the community id: WVCI lines carry it back, and IM.findAccountByCommunity maps it to the account
            string(SESSION_COOKIE, this.community);
        }
        end();
        endTransaction();
    }

    /** 302 Service-Request */
    public final void writeServiceRequest() throws IOException {
        this.beginTransaction(null);
        open(SERVICE_REQUEST);
        this.clientId();
        bool(ALL_FUNCTIONS_REQUEST, true);
        end();
        endTransaction();
    }

    /** 33: Polling-Request */
    public final void writePollingRequest() throws IOException {
        this.beginTransaction(null);
        empty(POLLING_REQUEST);
        endTransaction();
    }

    /** 268 ClientCapability-Request */
    public final void writeClientCapabilityRequest() throws IOException {
        this.beginTransaction(null);
        open(268);
        this.clientId();
        open(CAPABILITY_LIST);
        token(CLIENT_TYPE, MOBILE_PHONE);
        token(INITIAL_DELIVERY_METHOD, PUSH);
        token(ACCEPTED_CONTENT_TYPE, TEXT_PLAIN);
        integer(ACCEPTED_CHARSET, 106);
        integer(ACCEPTED_CONTENT_LENGTH, MAX_CONTENT);
        token(SUPPORTED_BEARER, HTTP);
        token(SUPPORTED_CIR_METHOD, STCP);
        // WAPSMS is offered only when IM.messageUrl is set and IM.messagingFailed is false.
        if (!GraphicsUtils.isEmpty(IM.messageUrl) && !IM.messagingFailed) {
            token(SUPPORTED_CIR_METHOD, WAPSMS);
        }
        end();
        // These close CapabilityList and the 268 element.
        end();
        endTransaction();
    }

    /** 1547 GetBlockedList-Request */
    public final void writeGetBlockedListRequest() throws IOException {
        this.beginTransaction(null);
        empty(1547);
        endTransaction();
    }

    /** 1032/1037/1046 mode 5: delete the list */
    public final void writeListDelete() throws IOException {
        this.writeList();
    }

    /** 1032/1046 mode 4: the list's display name */
    public final void writeListName() throws IOException {
        this.writeList();
    }

    /** 1046 mode 1: fetch the list's members */
    public final void writeListFetch() throws IOException {
        this.writeList();
    }

    /** mode 2: add one user with a nickname */
    public final void writeListAdd() throws IOException {
        this.writeList();
    }

    /** mode 3: several users, taken off the list (ListManage) or its first members (CreateList) */
    public final void writeListUsers() throws IOException {
        this.writeList();
    }

    /**
     * CreateList-Request (1032), DeleteList-Request (1037, and 1046 in mode 5, since only
     * DeleteList removes a list) or ListManage-Request (1046) for the list in recipient.
     */
    private void writeList() throws IOException {
        // DeleteList is the primitive for both 1037 and ListManage mode 5. Its body is the
        // ContactList alone.
        int primitive = this.opcode == LIST_MANAGE && this.mode == 5 ? DELETE_LIST : this.opcode;
        this.beginTransaction(null);
        open(primitive);
        string(CONTACT_LIST, this.listId(this.recipient));
        if (primitive != DELETE_LIST) {
            if (this.mode == 2 || this.mode == 3) {
                // CreateList takes a NickList. ListManage takes RemoveNickList in mode 3 and
                // AddNickList in mode 2.
                open(primitive == CREATE_LIST ? NICK_LIST : this.mode == 3 ? REMOVE_NICK_LIST : ADD_NICK_LIST);
                if (this.mode == 2) {
                    nickName(this.subject, this.name);
                } else if (this.recipients != null) {
                    for (int i = 0; i < this.recipients.size(); ++i) {
                        String user = (String) this.recipients.elementAt(i);
                        if (primitive == CREATE_LIST) {
                            // A CreateList member has no separate nickname, so the user id serves
                            // as both Name and UserID.
                            nickName(user, user);
                        } else {
                            string(USER_ID, userId(user));
                        }
                    }
                }
                end();
            }
            // A rename is written only when message is set. Mode 4 with a null message sends the
            // list id alone.
            if (this.mode == 4 && this.message != null) {
                open(CONTACT_LIST_PROPERTIES);
                open(PROPERTY);
                string(NAME, "DisplayName");
                string(VALUE, this.message);
                end();
                end();
            }
            if (primitive == LIST_MANAGE) {
                // ReceiveList is T only in mode 1, so only a fetch gets the members back in the
                // response.
                bool(RECEIVE_LIST, this.mode == 1);
            }
        }
        end();
        endTransaction();
    }

    /** 1042 GetPresence-Request for the lists in options and the user in name */
    public final void writeGetPresenceRequest() throws IOException {
        this.beginTransaction(null);
        open(1042);
        this.targets();
        presenceAttributes();
        end();
        endTransaction();
    }

    /** 1053 SubscribePresence-Request / 1048 UnsubscribePresence-Request */
    public final void writeSubscribeRequest() throws IOException {
        this.beginTransaction(null);
        open(this.opcode);
        this.targets();
        if (this.opcode == SUBSCRIBE_PRESENCE) {
            presenceAttributes();
            // AutoSubscribe and the attribute list go only with SubscribePresence. Unsubscribe
            // sends the targets alone.
            bool(AUTO_SUBSCRIBE, true);
        }
        end();
        endTransaction();
    }

    /**
     * 1052 UpdatePresence-Request: UserAvailability from clientVariant, and OnlineStatus F for the
     * flagged (invisible) variant.
     */
    public final void writeUpdatePresenceRequest() throws IOException {
        this.beginTransaction(null);
        open(1052);
        open(PRESENCE_SUB_LIST);
        open(ONLINE_STATUS);
        bool(QUALIFIER, true);
        bool(PRESENCE_VALUE, !this.flagged);
        end();
        open(USER_AVAILABILITY);
        bool(QUALIFIER, true);
        token(PRESENCE_VALUE, this.clientVariant & 0xFF);
        end();
        end();
        end();
        endTransaction();
    }

    /** 1542 BlockEntity-Request: name blocked (hidden) or unblocked, or every user in groups blocked */
    public final void writeBlockEntityRequest() throws IOException {
        this.beginTransaction(null);
        open(1542);
        open(BLOCK_LIST);
        bool(IN_USE, true);
        // A non-null name wins over groups. An empty groups list sends a BlockList with InUse
        // only.
        if (this.name != null) {
            open(this.hidden ? ADD_LIST : REMOVE_LIST);
            string(USER_ID, userId(this.name));
            end();
        } else if (this.groups != null && this.groups.size() > 0) {
            open(ADD_LIST);
            for (int i = 0; i < this.groups.size(); ++i) {
                string(USER_ID, userId((String) this.groups.elementAt(i)));
            }
            end();
        }
        end();
        // These close BlockList and the 1542 element.
        end();
        endTransaction();
    }

    /** 287 Logout-Request */
    public final void writeLogoutRequest() throws IOException {
        this.beginTransaction(null);
        empty(287);
        endTransaction();
    }

    /** 1040 GetList-Request */
    public final void writeGetListRequest() throws IOException {
        this.beginTransaction(null);
        empty(1040);
        endTransaction();
    }

    /**
     * 1559 SendMessage-Request: the body in messageText (pre-encoded in messageTextBytes, contentSize
     * bytes), to the user in toUser, from the user in fromUser when set.
     */
    public final void writeSendMessageRequest() throws IOException {
        this.beginTransaction(null);
        open(1559);
        bool(DELIVERY_REPORT, false);
        open(MESSAGE_INFO);
        // Plain text is written as the value token. Any other type is written as its string.
        if (this.mimeType == null || this.mimeType.equals("text/plain")) {
            token(CONTENT_TYPE, TEXT_PLAIN);
        } else {
            string(CONTENT_TYPE, this.mimeType);
        }
        integer(CONTENT_SIZE, this.contentSize);
        open(RECIPIENT);
        open(USER);
        string(USER_ID, userId(this.toUser));
        end();
        end();
        if (!GraphicsUtils.isEmpty(this.fromUser)) {
            open(SENDER);
            open(USER);
            string(USER_ID, userId(this.fromUser));
            end();
            end();
        }
        end();
        open(CONTENT_DATA);
        // The body starts after the two leading bytes of messageTextBytes, and contentSize bytes
        // are written. A null array gives empty ContentData.
        inline(this.messageTextBytes, 2, this.messageTextBytes == null ? 0 : this.contentSize);
        end();
        end();
        endTransaction();
    }

    /** 1554 with every message accepted */
    public final void writeMessageDelivered() throws IOException {
        this.acknowledge();
    }

    /**
     * The Status answer to a server transaction (1049, 1051) with ackCode; for 1554 the answers
     * to its messages.
     */
    public final void writeStatusAnswer() throws IOException {
        if (this.opcode == MESSAGE_DELIVERED) {
            this.acknowledge();
            return;
        }
        // cookie is the server TransactionID that applyHistory stored for 1049 and 1051.
        this.beginTransaction(this.cookie);
        status(this.ackCode);
        endTransaction();
    }

    /** one answer per NewMessage: MessageDelivered when taken, Status with its code otherwise */
    private void acknowledge() throws IOException {
        for (int i = 0; i < this.ackCookies.size(); ++i) {
            byte[] id = (byte[]) this.ackCookies.elementAt(i);
            // A NewMessage whose TransactionID was never found has nothing to answer under and
            // gets no reply.
            if (id == null) {
                continue;
            }
            String messageId = (String) this.ackIds.elementAt(i);
            int code = ((Integer) this.ackCodes.elementAt(i)).intValue();
            // Each message is answered in its own Transaction with the server's id, all within one
            // document.
            this.beginTransaction(id);
            // A code of 200 without a MessageID cannot form a MessageDelivered, so it falls back
            // to a Status 200.
            if (code == 200 && messageId != null) {
                open(MESSAGE_DELIVERED);
                string(MESSAGE_ID, messageId);
                end();
            } else {
                status(code);
            }
            endTransaction();
        }
    }

    /** 1050 PresenceAuth-User: the user in authUser, accepted when authAccepted */
    public final void writePresenceAuthUser() throws IOException {
        this.beginTransaction(null);
        open(1050);
        string(USER_ID, userId(this.authUser));
        bool(ACCEPTANCE, this.authAccepted);
        end();
        endTransaction();
    }

    // ---------------------------------------------------------------- reading

    /**
     * Takes one transaction of a reply: a server-initiated one leaves its TransactionID in cookie
     * for the answer, then the reader of the opcode runs.
     */
    public final void applyHistory(ContentHistory history) {
        if (this.opcode == 1049 || this.opcode == 1051 || this.opcode == 1557) {
            for (boolean more = history.rewind(); more; more = history.moveNext()) {
                int[] path = history.getCurrentInts();
                // The last TransactionID leaf of the history wins. Only these server-initiated
                // opcodes need one to answer.
                if (path.length > 0 && path[path.length - 1] == TRANSACTION_ID) {
                    // A copy is kept, so the cookie does not share the history's array.
                    this.cookie = copy(history.getCurrentBytes());
                }
            }
        }
        this.dispatchReply(history);
    }

    /**
     * Called once per NewMessage of a reply on the one MessageDelivered of that reply, so every
     * message is answered.
     */
    public final void copyFrom(ApiRequest newMessage) {
        // The first NewMessage supplies the account when this request has none.
        if (this.account == null) {
            this.account = newMessage.account;
        }
        // The three vectors are indexed together, and acknowledge reads them by the same index, so
        // they must always be appended together.
        this.ackCookies.addElement(newMessage.cookie);
        this.ackIds.addElement(newMessage.messageId);
        this.ackCodes.addElement(new Integer(newMessage.ackCode));
    }

    /**
     * The SessionID the gateway answered under, length-prefixed like Account.buffer; the
     * account's own key when the reply named none or one that does not fit.
     */
    public final byte[] getBuffer() {
        // A key longer than Account.buffer minus its 2-byte length prefix would not fit. For
        // example, a 34-byte buffer takes keys of up to 32 bytes.
        if (this.replyKey == null || this.replyKey.length == 0 || this.replyKey.length > this.account.buffer.length - 2) {
            return this.getAccountKey();
        }
        return RecordBuffer.addLengthPrefix(this.replyKey, this.replyKey.length);
    }

    /**
     * Result/Code of the primitive (Status or any response), Description into text. A reply
     * without a Result is a success. A confirmed own availability (1052) becomes the account's
     * state once the account is signed in.
     */
    public final boolean isValidReply(Object reply) {
        if (reply == null) {
            return true;
        }
        ContentHistory history = (ContentHistory) reply;
        int code = 200;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            // This matches paths like [primitive or Status, Result, Code]. When no Code leaf
            // appears, code stays 200.
            if (path.length == 3 && path[1] == RESULT) {
                if (path[2] == CODE) {
                    code = number(history.getCurrentBytes());
                } else if (path[2] == DESCRIPTION) {
                    this.text = text(history.getCurrentBytes());
                }
            }
        }
        boolean valid = this.checkStatus(code);
        if (valid && this.opcode == 1052 && this.account.state >= 9) {
            this.account.setState(this.getClientType());
        }
        return valid;
    }

    /** 285 Login-Response */
    public final void readLoginResponse(Object reply) {
        if (reply == null) {
            this.completeStep(true);
            return;
        }
        ContentHistory history = (ContentHistory) reply;
        int code = 200;
        byte[] sessionId = null;
        byte[] nonce = null;
        String schema = null;
        int keepAlive = 0;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            byte[] value = history.getCurrentBytes();
            if (path.length == 3 && path[1] == RESULT) {
                if (path[2] == CODE) {
                    code = number(value);
                } else if (path[2] == DESCRIPTION) {
                    this.text = text(value);
                }
            } else if (path.length == 2 && path[0] == LOGIN_RESPONSE) {
                switch (path[1]) {
                    case SESSION_ID:
                        sessionId = value;
                        break;
                    case NONCE:
                        nonce = value;
                        break;
                    case DIGEST_SCHEMA:
                        // MD5 when offered, else the first schema named
                        if (schema == null || text(value).equals("MD5")) {
                            schema = text(value);
                        }
                        break;
                    case KEEP_ALIVE_TIME:
                        keepAlive = number(value);
                        break;
                }
            }
        }
        // A 401 counts as a challenge only in the first round. A 401 in the last round goes to
        // checkStatus like any other failure.
        if (code == 401 && this.pending > 1) {
            // the first round of a two-step login: answer the challenge in the second
            this.digestSchema = schema == null ? "PWD" : schema;
            if (this.digestSchema.equals("MD5")) {
                this.digest(nonce);
            } else if (!this.digestSchema.equals("PWD")) {
                this.checkStatus(code);
                return;
            }
            this.completeStep(true);
            return;
        }
        if (!this.checkStatus(code)) {
            return;
        }
        // The SessionID must fit Account.buffer with its 2-byte length prefix, the same bound
        // getBuffer applies.
        if (sessionId == null || sessionId.length > this.account.buffer.length - 2) {
            this.statusCode = -4;
            this.fail();
            return;
        }
        this.account.setBuffer(sessionId, sessionId.length);
        // an account that signed in exists; server-initiated transactions are taken only for such
        this.account.status = 1;
        if (this.account.isProtocol("yhoo")) {
            this.account.profileName = text(sessionId);
        }
        // A missing or zero KeepAliveTime leaves the timeout as it was.
        if (keepAlive > 0) {
            ChatManager.setTimeout(keepAlive);
        }
        this.completeStep(true);
    }

    /** 1040 GetList-Response: the raw list ids into entries */
    public final void readGetListResponse(Object reply) {
        if (reply != null) {
            ContentHistory history = (ContentHistory) reply;
            for (boolean more = history.rewind(); more; more = history.moveNext()) {
                int[] path = history.getCurrentInts();
                if (path.length == 2 && path[0] == GET_LIST_RESPONSE && path[1] == CONTACT_LIST) {
                    this.entries.addElement(text(history.getCurrentBytes()));
                }
            }
        }
        if (this.isValidReply(reply)) {
            this.completeStep(false);
        }
    }

    /** 1042 GetPresence-Response */
    public final void readGetPresenceResponse(Object reply) {
        if (reply != null) {
            this.readPresence((ContentHistory) reply);
        }
        if (this.isValidReply(reply)) {
            this.completeStep(false);
        }
    }

    /**
     * 1046 mode 1, ListManage-Response: UserIDs of the NickList into queue with their names in
     * sentQueue by position, the DisplayName property into message.
     */
    public final void readListManageResponse(Object reply) {
        if (reply == null) {
            return;
        }
        ContentHistory history = (ContentHistory) reply;
        String property = null;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            byte[] value = history.getCurrentBytes();
            int last = path[path.length - 1];
            if (contains(path, NICK_NAME)) {
                if (last == NAME) {
                    this.sentQueue.addElement(text(value));
                } else if (last == USER_ID) {
                    // Name normally comes before UserID. When a NickName has no Name, "" is
                    // inserted so sentQueue and queue stay aligned by position. For example, with
                    // 2 and 2 entries, a UserID without a Name makes both 3.
                    if (this.sentQueue.size() <= this.queue.size()) {
                        this.sentQueue.addElement("");
                    }
                    this.queue.addElement(text(value));
                }
            } else if (contains(path, CONTACT_LIST_PROPERTIES)) {
                if (last == NAME) {
                    // The property name can arrive as the single DisplayName value token or as the
                    // string.
                    property = value.length == 1 && value[0] == DISPLAY_NAME ? "DisplayName" : text(value);
                } else if (last == VALUE && "DisplayName".equals(property)) {
                    this.message = text(value);
                }
            }
        }
    }

    /** 1557 NewMessage: sender into nick, body into messageText, subType 1 for content not text */
    public final void readNewMessage(Object reply) {
        if (reply == null) {
            return;
        }
        ContentHistory history = (ContentHistory) reply;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            byte[] value = history.getCurrentBytes();
            int last = path[path.length - 1];
            if (contains(path, MESSAGE_INFO)) {
                if (contains(path, SENDER)) {
                    if (last == USER_ID) {
                        this.nick = text(value);
                    }
                } else if (last == MESSAGE_ID) {
                    this.messageId = text(value);
                } else if (last == CONTENT_TYPE) {
                    // A one-byte content type is a value token, mapped by WbxmlParser.mimeTypeFor.
                    this.mimeType = value.length == 1 ? WbxmlParser.mimeTypeFor(value[0]) : text(value);
                } else if (last == CONTENT_SIZE) {
                    this.contentSize = number(value);
                }
            } else if (path.length == 2 && last == CONTENT_DATA) {
                this.messageText = text(value);
            }
        }
        // A message without a content type is also marked subType 1.
        this.subType = this.mimeType != null && this.mimeType.startsWith("text") ? 0 : 1;
    }

    /** 1049 PresenceAuth-Request: the asking user into nick; the null call ends it */
    public final void readPresenceAuthRequest(Object reply) {
        if (reply == null) {
            this.completeStep(false);
            return;
        }
        ContentHistory history = (ContentHistory) reply;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            // A UserID inside a PresenceSubList is an attribute and not the requester. The last
            // matching UserID wins.
            if (path.length >= 2 && path[path.length - 1] == USER_ID && !contains(path, PRESENCE_SUB_LIST)) {
                this.nick = text(history.getCurrentBytes());
            }
        }
    }

    /** 268 ClientCapability-Response: the TCP CIR address and the server's minimum poll time */
    public final void readClientCapabilityResponse(Object reply) {
        if (reply != null) {
            ContentHistory history = (ContentHistory) reply;
            String address = null;
            int port = 0;
            for (boolean more = history.rewind(); more; more = history.moveNext()) {
                int[] path = history.getCurrentInts();
                byte[] value = history.getCurrentBytes();
                if (!contains(path, AGREED_CAPABILITY_LIST) && !contains(path, CAPABILITY_LIST)) {
                    continue;
                }
                switch (path[path.length - 1]) {
                    case TCP_ADDRESS:
                        address = text(value);
                        break;
                    case TCP_PORT:
                        port = number(value);
                        break;
                    case SERVER_POLL_MIN:
                        // ServerPollMin is applied as soon as it is read, in either capability
                        // list.
                        ChatManager.setTimeout(number(value));
                        break;
                }
            }
            // Both the address and a positive port are needed. If either is missing, the CIR URL
            // is left unchanged.
            if (!GraphicsUtils.isEmpty(address) && port > 0) {
                // the URL the CIR worker opens
                this.account.displayName = "socket://" + address + ":" + port;
            }
        }
        if (this.isValidReply(reply)) {
            this.completeStep(false);
        }
    }

    /** 1051 PresenceNotification-Request; the null call after the Status answer ends it */
    public final void readPresenceNotification(Object reply) {
        if (reply != null) {
            this.readPresence((ContentHistory) reply);
        }
        this.completeStep(false);
    }

    /** 1547 GetBlockedList-Response: the blocked UserIDs into entries */
    public final void readGetBlockedListResponse(Object reply) {
        if (reply != null) {
            ContentHistory history = (ContentHistory) reply;
            for (boolean more = history.rewind(); more; more = history.moveNext()) {
                int[] path = history.getCurrentInts();
                if (path[0] == GET_BLOCKED_LIST_RESPONSE && contains(path, BLOCK_LIST) && path[path.length - 1] == USER_ID) {
                    this.entries.addElement(text(history.getCurrentBytes()));
                }
            }
        }
        if (this.isValidReply(reply)) {
            this.completeStep(false);
        }
    }

    /**
     * Each Presence (UserID, then PresenceSubList attributes) becomes a ContactInfo for
     * EventProcessor.processEvent: state 1 available, 2 discreet, 4 not available while online, 3
     * offline, -1 (left as it is) when nothing says; the nickname is the Alias.
     */
    private void readPresence(ContentHistory history) {
        String user = null;
        int online = -1;
        int availability = -1;
        String alias = null;
        for (boolean more = history.rewind(); more; more = history.moveNext()) {
            int[] path = history.getCurrentInts();
            byte[] value = history.getCurrentBytes();
            // Only leaves under [primitive, Presence, ...] are presence data.
            if (path.length < 3 || path[1] != PRESENCE) {
                continue;
            }
            int last = path[path.length - 1];
            // A new UserID flushes the previous user's values and starts a new set. The report
            // after the loop flushes the last user.
            if (last == USER_ID && !contains(path, PRESENCE_SUB_LIST)) {
                this.report(user, online, availability, alias);
                user = text(value);
                online = -1;
                availability = -1;
                alias = null;
            } else if (path.length >= 5 && path[2] == PRESENCE_SUB_LIST && last == PRESENCE_VALUE) {
                switch (path[3]) {
                    case ONLINE_STATUS:
                        online = isTrue(value) ? 1 : 0;
                        break;
                    case USER_AVAILABILITY:
                        availability = availability(value);
                        break;
                    case ALIAS:
                        alias = text(value);
                        break;
                }
            }
        }
        this.report(user, online, availability, alias);
    }

    private void report(String user, int online, int availability, String alias) {
        if (user == null) {
            return;
        }
        int state;
        // OnlineStatus F means offline whatever the availability. NOT_AVAILABLE without
        // OnlineStatus T is also offline (3). OnlineStatus T without availability counts as
        // available (1). With neither, the state is -1.
        if (online == 0) {
            state = 3;
        } else if (availability == AVAILABLE) {
            state = 1;
        } else if (availability == DISCREET) {
            state = 2;
        } else if (availability == NOT_AVAILABLE) {
            state = online == 1 ? 4 : 3;
        } else {
            state = online == 1 ? 1 : -1;
        }
        // applied in reply order by EventProcessor (1042, 1051), after the lists it updates are read
        this.presence.addElement(new ContactInfo(null, user, alias, state));
    }

    private static int availability(byte[] value) {
        if (value.length == 1) {
            return value[0] & 0xFF;
        }
        String name = text(value);
        if (name.equals("AVAILABLE")) {
            return AVAILABLE;
        }
        if (name.equals("DISCREET")) {
            return DISCREET;
        }
        if (name.equals("NOT_AVAILABLE")) {
            return NOT_AVAILABLE;
        }
        return -1;
    }

    private static boolean contains(int[] path, int tag) {
        for (int i = 0; i < path.length; ++i) {
            if (path[i] == tag) {
                return true;
            }
        }
        return false;
    }

    private static byte[] copy(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    /** a string value; an empty element ({0}) is "" */
    private static String text(byte[] value) {
        // A value of {0} is an empty element, so it reads as "".
        if (value == null || value.length == 1 && value[0] == 0) {
            return "";
        }
        try {
            return new String(value, "UTF-8");
        } catch (Exception e) {
            String decoded = decodeUtfLength(value, value.length);
            return decoded != null ? decoded : new String(value);
        }
    }

    /** an integer: OPAQUE, big-endian */
    private static int number(byte[] value) {
        int result = 0;
        // Only the first 4 bytes count. For example, {0x01, 0x91} is 401.
        for (int i = 0; i < value.length && i < 4; ++i) {
            result = result << 8 | value[i] & 0xFF;
        }
        return result;
    }

    private static boolean isTrue(byte[] value) {
        // A one-byte value is compared with the T token. A longer value is compared with the
        // string "T".
        return value.length == 1 ? value[0] == T : "T".equals(text(value));
    }

    // ---------------------------------------------------------------- login digest

    /** digestBytes = MD5(Nonce || password), the DigestBytes of the second login round */
    private void digest(byte[] nonce) {
        // A null password digests the Nonce alone.
        byte[] secret = this.password != null ? this.password : new byte[0];
        int nonceLength = nonce != null ? nonce.length : 0;
        int total = nonceLength + secret.length;
        // The shared scratch buffer is reused when it is large enough. A larger buffer is fine,
        // because md5 reads only total bytes.
        byte[] input = total <= scratch.length ? scratch : new byte[total];
        if (nonceLength > 0) {
            // The Nonce comes first and the password follows it. Swapping the order gives a
            // different digest.
            System.arraycopy(nonce, 0, input, 0, nonceLength);
        }
        System.arraycopy(secret, 0, input, nonceLength, secret.length);
        md5(input, total, this.digestBytes);
    }

    private static final int[] MD5_T = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    private static final int[] MD5_S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    /** RFC 1321 MD5 of the first length bytes of data into out[0..15] */
    private static void md5(byte[] data, int length, byte[] out) {
        // Padding leaves room for the 0x80 byte and the 8-byte bit length. For example, 55 bytes
        // give (55+8)/64+1 = 1 block (55+1+8 = 64), and 56 bytes give 64/64+1 = 2 blocks, because
        // the length no longer fits after the 0x80.
        int blocks = (length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(data, 0, padded, 0, length);
        padded[length] = (byte) 0x80;
        long bits = (long) length * 8;
        for (int i = 0; i < 8; ++i) {
            // The message length in bits fills the last 8 bytes, least significant byte first.
            padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; ++block) {
            for (int i = 0; i < 16; ++i) {
                int at = block * 64 + i * 4;
                // Each 32-bit word is assembled little-endian from four bytes of the block.
                m[i] = padded[at] & 0xFF | (padded[at + 1] & 0xFF) << 8 | (padded[at + 2] & 0xFF) << 16 | (padded[at + 3] & 0xFF) << 24;
            }
            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            for (int i = 0; i < 64; ++i) {
                int f;
                int g;
                if (i < 16) {
                    f = b & c | ~b & d;
                    g = i;
                } else if (i < 32) {
                    f = d & b | ~d & c;
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int rotated = a + f + MD5_T[i] + m[g];
                // MD5_S holds four shift amounts per round. The row is i>>4 and the column is i&3,
                // so step 17 uses MD5_S[4 + 1] = 9.
                int shift = MD5_S[(i >> 4) * 4 + (i & 3)];
                a = d;
                d = c;
                c = b;
                b = b + (rotated << shift | rotated >>> (32 - shift));
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        int[] words = {a0, b0, c0, d0};
        for (int i = 0; i < 16; ++i) {
            // The digest is a0..d0, each written least significant byte first, 16 bytes in all.
            out[i] = (byte) (words[i >> 2] >>> (8 * (i & 3)));
        }
    }
}
