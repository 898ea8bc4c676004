/*
 * Decodes a WBXML reply stream into updates for the chat session's queued requests. parse reads
 * the header and splits the string table into dictionary strings, then walks the token stream.
 * Each tag's page-qualified code is pushed on keyStack, and values and empty tags are recorded
 * into a ContentHistory keyed by the current key path. The first tag 51 starts a block whose keys
 * are collected from a fresh stack. When that block closes, endTag hands the collected history to
 * the queued request whose transaction id matches, or builds a new request from the block's first
 * key and inserts it into the shared requests vector near chatManager's current request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ts.im.ui.IM;

public final class WbxmlParser {
    // shared scratch buffer, grown on demand by readTerminatedBytes
    private static byte[] buffer;

    static {
        // Starting size; readTerminatedBytes doubles it when a string runs past the end, and the
        // larger array stays in place for all later parses by every instance.
        WbxmlParser.buffer = new byte[502];
    }

    private InputStream input;
    private int publicId;
    /**
     * Level of the open block tag 51, or -1 when no block is open.
     */
    private int markLevel;
    /**
     * Key path of the open tags, deepest at keyTop, limited to 15 entries.
     */
    private int[] keyStack;
    private boolean skipping;
    private int depth;
    /**
     * Current code page times 256, added to each tag's low six bits.
     */
    private int highBits;
    /**
     * Raw string table; string references are byte offsets into it.
     */
    private byte[] stringData;
    private int keyTop;
    private int level;
    private Vector requests;
    /**
     * Value of the last key 53 seen, compared against the queued requests when a block closes.
     */
    private byte[] transactionId;
    private int transactionIdLength;
    /**
     * Value of key 47 taken at the fourth level outside a block; passed on as replyKey or used to
     * look up an account.
     */
    private byte[] sessionId;
    private int[] tagStack;
    private byte[] emptyBuf;
    /**
     * True from a tag's push until a value arrives, so endTag records only tags that carried no
     * value.
     */
    private boolean pendingWrite;
    private ContentHistory dictionary;
    /**
     * keyTop at the moment the block opened, restored when it closes.
     */
    private int savedKeyTop;
    private ChatManager chatManager;
    /**
     * Set once a block has been applied or turned into a request; a later key 50 then restarts the
     * key path at the bottom.
     */
    private boolean wroteElement = false;
    /**
     * Extra distance past the current request for the next inserted request, so successive new
     * requests keep their arrival order.
     */
    private int insertOffset = 1;
    /**
     * Companion request of kind 1554 built for key 1557, inserted only once the whole reply is
     * parsed.
     */
    private ApiRequest pendingDelivered = null;

    public WbxmlParser(final ChatManager chatManager, final Vector requests) {
        super();
        this.highBits = 0;
        this.level = 0;
        this.markLevel = -1;
        this.transactionId = null;
        this.sessionId = null;
        this.transactionIdLength = 0;
        this.emptyBuf = new byte[1];
        this.keyStack = new int[15];
        this.keyTop = -1;
        this.savedKeyTop = -1;
        this.pendingWrite = false;
        this.dictionary = new ContentHistory();
        this.skipping = false;
        this.chatManager = chatManager;
        this.requests = requests;
        this.emptyBuf[0] = 0;
        this.depth = -1;
        this.tagStack = new int[15];
    }

    private final void resetParser() {
        this.highBits = 0;
        this.resetState();
    }

    public final void parse(final InputStream input) throws Exception, IOException {
        this.insertOffset = 0;
        this.pendingDelivered = null;
        // each reply has its own string table, so literal tags never use a previous reply's
        this.dictionary = new ContentHistory();
        this.input = input;
        this.resetParser();
        // version
        this.readByte();
        // Public id 0 means the id is given as a string table index, which is read and ignored.
        this.publicId = this.readMultiByteInt();
        if (this.publicId == 0) {
            this.readMultiByteInt();
        }
        // charset
        this.readMultiByteInt();
        final int tableLength = this.readMultiByteInt();
        this.stringData = this.readCountedBytes(tableLength);
        int start = 0;
        // Splits the zero-terminated entries into strings in order; bytes after the last zero are
        // not added.
        for (int i = 0; i < tableLength; ++i) {
            if (this.stringData[i] == 0) {
                this.dictionary.addString(new String(this.stringData, start, i - start));
                start = i + 1;
            }
        }
        // Clears the per-reply parse state before the body is walked.
        this.resetAll();
        int read = 0;
        while ((read = input.read()) != -1) {
            switch (read) {
                case 0: {
                    // SWITCH_PAGE: the page number becomes the high byte of later tag codes, so
                    // page 3 gives 768.
                    this.highBits = this.readByte() * 256;
                    continue;
                }
                case 1: {
                    // END: the tag is ended first, then removed from tagStack. An END with no open
                    // tag makes peekTag throw, and that exception ends parse.
                    this.peekTag();
                    this.endTag();
                    this.popTag();
                    continue;
                }
                case 2: {
                    // ENTITY: the character code is stored as four big-endian bytes.
                    this.setValue(intToBytes(this.readMultiByteInt()));
                    continue;
                }
                case 3: {
                    if (!this.skipping) {
                        // STR_I: the inline string up to its zero terminator becomes the current
                        // tag's value.
                        this.setValue(this.readTerminatedBytes());
                        continue;
                    }
                    continue;
                }
                case 195:
                case 194:
                case 193:
                case 192:
                case 130:
                case 129:
                case 128:
                case 66:
                case 65:
                case 64: {
                    this.handleOpaque(read);
                    continue;
                }
                case 67: {
                    // A processing instruction token is passed over without reading anything
                    // further.
                    continue;
                }
                case 131: {
                    this.setValue(this.readStringTableEntry());
                    continue;
                }
                default: {
                    try {
                        // Any other byte is a tag token. Its errors, including a full tag stack,
                        // are swallowed and parsing continues with the next byte.
                        this.readTag(read);
                        continue;
                    }
                    catch (Exception ex) {
                        // a tag that cannot be read is skipped
                        continue;
                    }
                }
            }
        }
        this.wroteElement = false;
        // The 1554 companion goes after the current request, at that request's own index when its
        // opcode is 33, or at the end when there is no current request.
        if (this.pendingDelivered != null) {
            int position = this.requests.size();
            if (this.chatManager.currentRequest != null) {
                position = this.requests.indexOf(this.chatManager.currentRequest);
                if (this.chatManager.currentRequest.opcode != 33) {
                    ++position;
                }
            }
            this.requests.insertElementAt(this.pendingDelivered, position);
            this.pendingDelivered = null;
        }
    }

    private static byte[] intToBytes(int value) {
        int i = 0;
        for (i = 0; i < 4; ++i) {
            // Writes big-endian into the shared buffer, then copies the bytes out: 258 gives 00 00
            // 01 02.
            buffer[3 - i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        byte[] array = new byte[4];
        System.arraycopy(WbxmlParser.buffer, 0, array, 0, i);
        return array;
    }

    private final void handleOpaque(final int token) throws Exception, IOException {
        byte[] value = null;
        int length = 0;
        // EXT_I tokens take an inline string, EXT_T tokens keep only the low byte of their
        // integer, plain EXT tokens get the single byte -64, and OPAQUE reads a counted block.
        switch (token) {
            case 64:
            case 65:
            case 66: {
                value = this.readTerminatedBytes();
                break;
            }
            case 128:
            case 129:
            case 130: {
                length = this.readMultiByteInt();
                value = new byte[1];
                value[0] = (byte) length;
                break;
            }
            case 192:
            case 193:
            case 194: {
                value = new byte[1];
                value[0] = -64;
                break;
            }
            case 195: {
                length = this.readMultiByteInt();
                value = this.readCountedBytes(length);
                break;
            }
            default: {
                return;
            }
        }
        this.setValue(value);
    }

    // reads and discards the attribute list up to its END token
    private final void readAttributes() throws Exception, IOException {
        int token = this.readByte();
        while (token != 1) {
            this.checkTerminator(token);
            // Attribute values (strings, entities, extensions, opaque data and tokens above 128)
            // are consumed and dropped until a token of 128 or below outside that set ends the
            // value list; END then ends the outer loop.
            while ((token = this.readByte()) > 128 || token == 2 || token == 3 || token == 131 || (token >= 64 && token <= 66) || (token >= 128 && token <= 130)) {
                switch (token) {
                    case 2: {
                        intToBytes(this.readMultiByteInt());
                        break;
                    }
                    case 3: {
                        this.readTerminatedBytes();
                        break;
                    }
                    case 195:
                    case 194:
                    case 193:
                    case 192:
                    case 130:
                    case 129:
                    case 128:
                    case 66:
                    case 65:
                    case 64: {
                        this.handleOpaque(token);
                        break;
                    }
                    case 131: {
                        this.readStringTableEntry();
                        break;
                    }
                    default: {
                        this.checkTerminator(token);
                        break;
                    }
                }
            }
        }
    }

    private final void readTag(int tag) throws IOException, Exception {
        // Bit 0x80 marks attributes and bit 0x40 content. The low six bits plus the page give the
        // code, so 0x45 on page 3 is 773, with content.
        final boolean hasAttributes = (tag & 0x80) != 0x0;
        final boolean hasContent = (tag & 0x40) != 0x0;
        if (tag != 4 && tag != 132 && tag != 68 && tag != 196) {
            tag = (tag & 0x3F) + this.highBits;
        }
        else {
            // literal tag: its name comes from the string table
            final byte[] stringTableEntry = this.readStringTableEntry();
            final int index;
            // A literal name found in the dictionary becomes its index; otherwise tag keeps the
            // raw literal token value.
            if ((index = this.dictionary.indexOfString(new String(stringTableEntry))) != -1) {
                tag = index;
            }
        }
        if (hasAttributes) {
            this.readAttributes();
        }
        this.pushKey(tag);
        if (hasContent) {
            this.pushTag(tag);
            return;
        }
        // A tag without content is pushed and ended at once, so its empty entry is recorded
        // immediately.
        this.endTag();
    }

    private final int readByte() throws IOException, Exception {
        int read;
        if ((read = this.input.read()) == -1) {
            throw new Exception("Unexpected EOF");
        }
        return read;
    }

    private final int readMultiByteInt() throws Exception, IOException {
        int value = 0;
        int next;
        do {
            next = this.readByte();
            // Seven bits per byte, with the high bit set on every byte but the last: 81 01 gives
            // 129.
            value = (value << 7 | (next & 0x7F));
        } while ((next & 0x80) != 0x0);
        return value;
    }

    private final byte[] readTerminatedBytes() throws IOException, Exception {
        int length = 0;
        int read;
        while ((read = this.input.read()) != -1) {
            if (read == 0) {
                byte[] array = new byte[length];
                System.arraycopy(WbxmlParser.buffer, 0, array, 0, length);
                return array;
            }
            try {
                // On overflow the shared buffer doubles; length was already incremented, so the
                // byte goes to length - 1.
                WbxmlParser.buffer[length++] = (byte) read;
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                final byte[] larger = new byte[buffer.length * 2];
                System.arraycopy(WbxmlParser.buffer, 0, larger, 0, WbxmlParser.buffer.length);
                WbxmlParser.buffer = larger;
                buffer[length - 1] = (byte) read;
            }
        }
        // A string with no terminator before the end of the stream is an error.
        throw new Exception("Unexpected EOF");
    }

    private final byte[] readCountedBytes(final int length) throws IOException, Exception {
        if (length < 0) {
            throw new Exception("Invalid length");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < length; ++i) {
            out.write(this.readByte());
        }
        return out.toByteArray();
    }

    private final byte[] readStringTableEntry() throws IOException, Exception {
        final int start = this.readMultiByteInt();
        if (this.stringData == null || start < 0 || start >= this.stringData.length) {
            throw new Exception("Invalid string table index");
        }
        int end;
        // Reads from the offset to the next zero or to the end of the table.
        for (end = start; end < this.stringData.length && this.stringData[end] != 0; ++end) {}
        byte[] array = new byte[end - start];
        System.arraycopy(this.stringData, start, array, 0, end - start);
        return array;
    }

    private final boolean checkTerminator(final int token) throws Exception, IOException {
        // Only token 4 or 132, the literal forms, is followed by an index, which is read and
        // dropped.
        if ((token & 0x7F) - 5 == -1) {
            this.readMultiByteInt();
            return true;
        }
        return false;
    }

    private final void resetState() {
        this.level = 0;
        this.markLevel = -1;
        this.transactionId = null;
        this.sessionId = null;
        this.transactionIdLength = 0;
        this.keyTop = -1;
        this.savedKeyTop = -1;
        this.pendingWrite = false;
        this.skipping = false;
        this.depth = -1;
        this.dictionary.clear();
    }

    private final void resetAll() {
        this.resetState();
    }

    private final void pushKey(final int key) throws IndexOutOfBoundsException {
        ++this.level;
        ++this.keyTop;
        this.pendingWrite = true;
        // After a block has been written, key 50 restarts the path at the bottom of the stack.
        if (this.wroteElement && key == 50) {
            this.keyTop = 0;
        }
        if (this.keyTop < this.keyStack.length) {
            this.keyStack[this.keyTop] = key;
            // key 51 opens a block whose keys are collected from a fresh stack
            if (key == 51 && this.markLevel == -1) {
                this.markLevel = this.level;
                this.savedKeyTop = this.keyTop;
                this.keyTop = -1;
            }
            return;
        }
        // Past 15 keys the tag is not stored; level and keyTop stay raised and the exception
        // reaches parse, which skips the tag.
        throw new IndexOutOfBoundsException("WbxmlParser# Key stack full:");
    }

    private final void endTag() {
        this.skipping = false;
        --this.level;
        if (this.pendingWrite) {
            this.pendingWrite = false;
            // A tag that got no value is recorded with the single zero byte, keyed by the whole
            // path up to it.
            this.dictionary.addEntry(this.keyStack, this.keyTop + 1, this.emptyBuf);
        }
        --this.keyTop;
        // The block tag is closing: level has just dropped back below markLevel.
        if (this.level + 1 == this.markLevel) {
            this.markLevel = -1;
            int i = 0;
            try {
                // the collected values go to the first request that matches the transaction id
                while (i < this.requests.size()) {
                    final ApiRequest request = (ApiRequest) this.requests.elementAt(i);
                    if (!request.matchesDigits(this.transactionId, this.transactionIdLength)) {
                        ++i;
                        continue;
                    }
                    if (request != null) {
                        // The session id becomes the reply key and the history is applied before
                        // the search stops.
                        request.replyKey = this.sessionId;
                        request.applyHistory(this.dictionary);
                        this.wroteElement = true;
                    }
                    break;
                }
            }
            catch (Exception ex) {}
            Account account = null;
            if (this.chatManager.currentRequest != null) {
                account = this.chatManager.currentRequest.account;
            }
            // A new request is built only when no queued request matched and the current request's
            // account has a non-zero status and a state other than 2.
            if (i >= this.requests.size() && account != null && account.status != 0 && account.state != 2) {
                // The block's first inner key sits at index 0 because the block restarted the
                // stack, and it picks the request kind.
                final int key = this.keyStack[0];
                ApiRequest newRequest = (ApiRequest) this.chatManager.createRequest(key);
                if (newRequest != null) {
                    // Without a current request, the account is looked up by session id.
                    newRequest.account = this.chatManager.currentRequest == null
                            ? IM.getInstance().findAccount(this.sessionId)
                            : this.chatManager.currentRequest.account;
                    newRequest.applyHistory(this.dictionary);
                    if (this.chatManager.currentRequest != null) {
                        int index = this.requests.indexOf(this.chatManager.currentRequest);
                        // Key 1557 is inserted just before the current request and mirrored into
                        // the pending 1554 companion, instead of being placed after it.
                        if (key == 1557) {
                            if (this.pendingDelivered == null) {
                                this.pendingDelivered = (ApiRequest) this.chatManager.createRequest(1554);
                            }
                            this.pendingDelivered.copyFrom(newRequest);
                            this.requests.insertElementAt(newRequest, index);
                            newRequest = null;
                        }
                        index = this.requests.indexOf(this.chatManager.currentRequest) + 1;
                        // For example, with the current request at index 2 and insertOffset 1, the
                        // request goes to 4, clamped to the vector's size; insertOffset then rises
                        // so the next one lands after it.
                        final int shifted = index + this.insertOffset;
                        if (shifted > this.requests.size()) {
                            index = this.requests.size();
                        }
                        else {
                            index = shifted;
                        }
                        if (newRequest != null) {
                            this.requests.insertElementAt(newRequest, index);
                            ++this.insertOffset;
                        }
                    }
                    this.wroteElement = true;
                }
            }
            else {
                this.wroteElement = true;
            }
            // Drops the block tag itself from the restored path and empties the history for the
            // next block.
            this.keyTop = this.savedKeyTop - 1;
            this.dictionary.clear();
        }
    }

    private final void setValue(final byte[] value) {
        this.pendingWrite = false;
        // A value at the fourth level under key 47, outside a block, is kept as the session id and
        // not recorded.
        if (this.markLevel == -1 && this.keyTop == 3 && this.keyStack[this.keyTop] == 47) {
            this.sessionId = value;
            return;
        }
        // Inside a block every value is recorded; outside, only values under keys 53, 33 and 2309
        // are.
        if (this.markLevel != -1 || this.keyStack[this.keyTop] == 53 || this.keyStack[this.keyTop] == 33 || this.keyStack[this.keyTop] == 2309) {
            this.dictionary.addEntry(this.keyStack, this.keyTop + 1, value);
            if (this.keyStack[this.keyTop] == 53) {
                this.transactionId = value;
                this.transactionIdLength = value.length;
            }
            else if (this.keyStack[this.keyTop] == 33) {
                // A key 33 value whose first byte is 44 mutes the current request's account.
                if (value.length > 0 && value[0] == 44 && this.chatManager.currentRequest != null) {
                    this.chatManager.currentRequest.account.muted = true;
                }
            }
        }
    }

    /**
     * Maps 39 to text/ and 40 to text/plain; any other byte gives an empty string.
     */
    public static final String mimeTypeFor(final byte b) {
        String s = "";
        switch (b) {
            case 39: {
                s = "text/";
                break;
            }
            case 40: {
                s = "text/plain";
                break;
            }
        }
        return s;
    }

    private void pushTag(final int tag) throws Exception {
        ++this.depth;
        // More than 15 nested tags with content throws, and readTag's caller swallows it.
        if (this.depth >= this.tagStack.length) {
            throw new Exception("WbxmlParser: Stack full!");
        }
        this.tagStack[this.depth] = tag;
    }

    private void popTag() {
        // Popping an empty stack does nothing.
        if (this.depth < 0) {
            return;
        }
        --this.depth;
    }

    private int peekTag() throws Exception {
        if (this.depth < 0) {
            throw new Exception("Stack is empty, no lastElement() possible!");
        }
        return this.tagStack[this.depth];
    }
}
