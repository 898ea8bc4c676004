/*
 * Holds one chat login's credentials, display flags, connection mode and state, smiley table and a
 * 128-byte buffer whose first two bytes give a big-endian length. The constructor seeds that
 * buffer with the two Commands.headerBytes and loads the protocol's smiley codes and image,
 * clearing the typing and emoticon flags for msn and icq. The contact list and conversation cache
 * are built lazily, the cache from the contact list. setState at 9 or above calls showPopup on the
 * current canvas, but only when this account is the current one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import ts.im.ui.IM;

public final class Account {
    public String   displayName;
    public String   screenName;
    public String   profileName;
    public String   protocol;
    public String   username;
    public String   password;
    public String   nickname;

    public boolean  hidden;
    public boolean  notify                          = true;
    public boolean  sound                           = true;
    public boolean  supportsTyping                  = true;
    public boolean  supportsEmoticons               = true;
    public boolean  showTimestamps                  = true;
    public boolean  loggedIn                        = false;
    public boolean  muted                           = false;

    public String   greeting                        = "";
    public String   displayHost                     = "";
    public String   avatarUrl;
    public int      loginState;
    public boolean  reconnecting;
    public byte     status;
    public int      selectedIndex;
    public int      unreadCount;
    public int      columns;
    public int      rows;
    public int      index;
    public int      retryCount                      = 0;
    public int      messageCount                    = 0;
    public String   statusMessage;

    /**
     * Chosen per protocol by loadSmilies; the same codes are copied into smilieCodeList for
     * lookup.
     */
    public String   smilieCodes[]                   = null;
    private Vector  smilieCodeList;
    public Image    smilieImage;
    public int      smilieColumns;
    public int      smilieRows;
    // pixels trimmed from each side of a smiley frame
    public int      smilieInset;
    // requests for this account wait in the queue
    public boolean  queued;
    public int      loadedContacts;
    // 0 signs in with the password in one round, 1 and 2 in two (challenge, then password or digest)
    public int      loginMode;

    public byte     state;
    public int      mode                            = 5;
    public boolean  connected                       = false;

    private ChatStore contactList;
    /**
     * Bytes 0..1 hold the payload length and the payload starts at byte 2, so 128 bytes leave room
     * for at most 126.
     */
    public byte buffer[]                            = new byte[128];
    public boolean visible;
    public long lastUpdate;
    public boolean enabled;
    public int pendingCount;
    private ConversationCache chatView;
    public String lastMessage;
    public String lastSender;
    public boolean autoConnect;
    public boolean autoReply;
    public String serverPath;
    public boolean secure;
    public String serverAddress;

    public Account(String protocol, String username, String password, int columns, int rows, int index, String screenName) {
        this.screenName = screenName;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.columns = columns;
        this.rows = rows;
        this.index = index;
        chatView = null;
        this.state = 1;
        this.status = 0;
        this.autoReply = false;

        this.enabled = true;
        this.visible = false;
        this.lastMessage = "";

        selectedIndex = -1;

        autoConnect = false;
        secure = true;
        serverPath = "";
        serverAddress = "";

        profileName = null;
        // Seeds the buffer so that bytes 2..3 equal Commands.headerBytes, which is what
        // isHeaderInvalid checks.
        setBuffer(Commands.headerBytes, 2);
        smilieCodeList = new Vector(20);
        loadSmilies();

        if (protocol.equals("msn") || protocol.equals("icq")) {
            supportsTyping = false;
            supportsEmoticons = false;
        }

        // This overrides the true set above, so a new account is not secure until setServer or
        // setFlags sets it.
        secure = false;
        loginState = 0;
    }

    public final boolean isProtocol(String wanted) {
        return GraphicsUtils.equalsIgnoreCase(wanted, protocol);
    }

    public final boolean isSelected() {
        // Index 0 and the initial -1 both count as not selected.
        if (selectedIndex > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final ConversationCache getChatView() {
        if (chatView == null) {
            // Built once from the contact list without forcing a rebuild, then loaded and kept.
            chatView = new ConversationCache(getContactList(false), this);
            chatView.load();
        }
        return chatView;
    }

    public final ChatStore getContactList(boolean force) {
        // The first call creates, attaches and builds the list; later calls rebuild only when it
        // is dirty and force is true.
        if (contactList == null) {
            contactList = new ChatStore();
            contactList.attach(this);
            contactList.rebuildVisibleList();
        } else if (contactList.dirty && force) {
            contactList.rebuildVisibleList();
        }
        return contactList;
    }

    public final void setServer(String address, String path, boolean autoConnect, boolean secure) {
        this.autoConnect = autoConnect;
        this.secure = secure;
        serverPath = path;
        serverAddress = address;
        // An address of one character or less after trimming leaves displayHost as it was, which
        // starts empty.
        if (serverAddress != null && serverAddress.trim().length() > 1) {
            displayHost = serverAddress;
        }
    }

    public final boolean matchesBuffer(byte b[]) {
        // Both lengths are read as unsigned shorts from bytes 0..1, and the loop compares indexes
        // 0 to length-1 of the two arrays, starting with those length bytes.
        short length = (short)RecordBuffer.readUnsignedShort(b, 0);
        short ownLength = (short)RecordBuffer.readUnsignedShort(buffer, 0);
        if (length != ownLength) {
            return false;
        }
        short i = 0;
        do {
            if (i >= ownLength) {
                break;
            }
            if (b[i] != buffer[i]) {
                return false;
            }
            i++;
        } while (true);
        return true;
    }

    public final boolean isHeaderInvalid() {
        boolean flag = false;
        // Login state 1 counts as invalid whatever the buffer holds; a buffer shorter than 4 bytes
        // gives false.
        if (loginState == 1) {
            return true;
        }
        if (buffer != null && buffer.length >= 4) {
            flag = buffer[2] != Commands.headerBytes[0] || buffer[3] != Commands.headerBytes[1];
        }
        return flag;
    }

    public final void setLoginState(int newState) {
        // Only 1 is acted on, and it sets state to 9 directly, without the popup that setState
        // would show.
        switch (newState) {
        default:
            break;

        case 1:
            loginState = 1;
            state = 9;
            break;
        }
    }

    public final int decrementPending() {
        pendingCount--;
        return pendingCount;
    }

    public final void setState(byte b) {
        state = b;
        // States 9 and up trigger the popup only when a canvas exists and this is the current
        // account.
        if (state >= 9) {
            BaseCanvas canvas = IM.getInstance().currentCanvas;
            if (canvas != null && IM.getInstance().currentAccount == this) {
                canvas.showPopup(canvas.popup, AppUi.menuCommand);
            }
        }
    }

    /**
     * Stores length big-endian in bytes 0..1, for example 300 becomes 1 and 44. Then length bytes
     * are copied from b into the buffer at offset 2, so length must be at most 126.
     */
    public final void setBuffer(byte b[], int length) {
        buffer[0] = (byte)(length / 256);
        buffer[1] = (byte)(length % 256);
        // With b null only the length prefix is rewritten and the old payload bytes stay.
        if (b != null) {
            System.arraycopy(b, 0, buffer, 2, length);
        }
    }

    public final void copyIntoBuffer(byte b[]) {
        // Copies from offset 0, so b must already carry its own length prefix and be at most 128
        // bytes long.
        System.arraycopy(b, 0, buffer, 0, b.length);
    }

    public final void setFlags(boolean secure, boolean autoConnect) {
        this.secure = secure;
        this.autoConnect = autoConnect;
    }

    public final int indexOfSmilie(String s) {
        if (isProtocol("msn") || isProtocol("yhoo")) {
            // The index is folded into the first half of the list: with 40 codes, index 25 gives
            // 5. A miss stays -1, since -1 % 20 is -1 in Java.
            return smilieCodeList.indexOf(s.toUpperCase()) % (smilieCodeList.size() / 2);
        } else {
            return smilieCodeList.indexOf(s.toUpperCase());
        }
    }

    private void loadSmilies() {
        smilieCodeList.removeAllElements();
        // icq shares the aim codes and unknown protocols fall back to the msn codes, but the image
        // path always uses the protocol itself, for example /icq/smilies.
        if (protocol.equals("aim") || protocol.equals("icq")) {
            smilieCodes = Commands.aimSmilies;
        } else if (protocol.equals("msn")) {
            smilieCodes = Commands.msnSmilies;
        } else if (protocol.equals("yhoo")) {
            smilieCodes = Commands.yahooSmilies;
        } else {
            smilieCodes = Commands.msnSmilies;
        }
        for (int i = 0; i < smilieCodes.length; i++) {
            smilieCodeList.addElement(smilieCodes[i]);
        }

        smilieImage = AppController.settings.getImage((new StringBuffer()).append("/").append(protocol).append("/smilies").toString());
    }

    /**
     * This divides by smilieColumns, which the constructor never sets, so it must be assigned
     * before this is called.
     */
    public final int getSmilieFrameWidth() {
        return smilieImage.getWidth() / smilieColumns;
    }

    public final int getSmilieFrameHeight() {
        // smilieRows is likewise never set by the constructor, so it must be assigned first.
        return smilieImage.getHeight() / smilieRows;
    }

    public final void setConnected(boolean connected) {
        if (connected) {
            // A disconnect is always accepted; connecting is accepted only in modes 0, 4 and 6, so
            // with the default mode 5 connected stays false.
            if (mode == 4 || mode == 6 || mode == 0) {
                this.connected = connected;
            }
        } else {
            this.connected = connected;
        }
    }
}
