/*
 * Tracks one protocol exchange, chosen by an opcode, through a state machine shared by all
 * opcodes, while subclasses implement the abstract writers and readers. dispatch calls the
 * opcode's writer while state is 0 and rounds are pending, handleReply takes the status code of
 * the written request, and dispatchReply hands the reply to a reader, with many opcodes ending in
 * completeStep. state runs from 0 (ready) through 1 (sent) and 2 (accepted, waiting until
 * deadline) to 3 (finished), which fail and checkStatus can reach early. Request ids come from a
 * static counter shared by all sessions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ts.im.ui.IM;

public abstract class Session {
	public int sessionId;
	public int opcode;
	public boolean active;
	/**
	 * Stays 200 on success. Failures store 1000 plus a code of 200 or more, or -4 for lower codes
	 * or for a list mode above 6; checkStatus stores any code above 200 as it is.
	 */
	public int statusCode;
	public byte pending;
	/**
	 * 0 means ready to write, 1 written and awaiting its status, 2 accepted and awaiting the
	 * result, and 3 finished.
	 */
	public byte state;
	public String recipient;
	public boolean hidden;
	public boolean flagged;
	public String messageText;
	public byte[] messageTextBytes;
	public Account account;
	public String text = null;
	public boolean confirmed = false;
	/**
	 * Checked by isTimedOut in state 2, and set 90 seconds ahead by handleReply and
	 * extendDeadline.
	 */
	public long deadline;
	/**
	 * Shared by every session and rewritten in place; only the first digitsLength bytes form the
	 * current id, which each session copies into lastDigits.
	 */
	public static byte[] digits = new byte[32];
	public static int digitsLength;
	public byte[] lastDigits = new byte[32];
	public String message;
	public boolean authAccepted;
	public String nick;
	public Vector entries;
	public byte[] cookie;
	public byte[] digestBytes;
	public byte cursor;
	public boolean escaped;
	public byte marker;
	public boolean dirty;
	public static byte[] scratch;
	public String title;
	public Vector groups;
	public int loginMode;
	public int position;
	public int timeToLive;
	public int subType;
	public Vector options;
	public int step;
	public int contentSize;
	public String toUser;
	public String fromUser;
	public String mimeType;
	public String suffix;
	public int ackCode;
	public byte[] messageBytes;
	public String subject;
	public byte[] subjectBytes;
	public String clientId;
	public int sequence;
	public Vector recipients;
	public byte[] password;
	public Vector queue;
	public Vector sentQueue;
	public String name;
	public byte flags;
	public byte clientVariant;
	/**
	 * Selects the writer in writeListRequest: 1 fetch, 2 add, 3 users, 4 name, 5 delete.
	 */
	public byte mode;
	public String authUser;
	public String community;
	public static OutputStream log;
	private static ByteArrayOutputStream encodeBuffer = new ByteArrayOutputStream();
	private static DataOutputStream encodeStream = new DataOutputStream(encodeBuffer);
	private static byte[] decodeBuffer = new byte[2502];
	private static ByteArrayInputStream decodeInput = new ByteArrayInputStream(decodeBuffer);
	private static DataInputStream decodeStream = new DataInputStream(decodeInput);

	/**
	 * Writers run from dispatch by opcode, only in state 0 with pending above zero; state becomes
	 * 1 only after one returns.
	 */
	public abstract void writeBlockEntityRequest() throws IOException;

	public abstract void writeStatusAnswer() throws IOException;

	public abstract void writeSubscribeRequest() throws IOException;

	public abstract void writeLogoutRequest() throws IOException;

	public abstract void writeGetListRequest() throws IOException;

	public abstract void writeLoginRequest() throws IOException;

	public abstract void writeUpdatePresenceRequest() throws IOException;

	public abstract void writeSendMessageRequest() throws IOException;

	public abstract void writeMessageDelivered() throws IOException;

	public abstract void writeListFetch() throws IOException;

	public abstract void writeListAdd() throws IOException;

	public abstract void writeListUsers() throws IOException;

	public abstract void writeGetPresenceRequest() throws IOException;

	public abstract void writePresenceAuthUser() throws IOException;

	/**
	 * Readers run from dispatchReply, which handleReply calls with a null reply when a confirmed
	 * session is accepted.
	 */
	public abstract void readGetPresenceResponse(Object reply);

	public abstract void readListManageResponse(Object reply);

	public abstract void readNewMessage(Object reply);

	public abstract void readGetListResponse(Object reply);

	public abstract void readLoginResponse(Object reply);

	public abstract boolean isValidReply(Object reply);

	public abstract void readPresenceAuthRequest(Object reply);

	public void writeServiceRequest() throws IOException {
	}

	public void writePollingRequest() throws IOException {
	}

	public void writeClientCapabilityRequest() throws IOException {
	}

	public void writeGetBlockedListRequest() throws IOException {
	}

	public void writeListDelete() throws IOException {
	}

	public void writeListName() throws IOException {
	}

	public void readClientCapabilityResponse(Object object) {
	}

	public void readPresenceNotification(Object object) {
	}

	public void readGetBlockedListResponse(Object object) {
	}

	/**
	 * initialize advances the shared counter first, so each new session gets a fresh request id.
	 */
	public Session(int opcode, int sessionId) {
		this.sessionId = sessionId;
		this.initialize(opcode);
		this.resetForType();
	}

	public final void initialize(int opcode) {
		this.text = "";
		this.opcode = opcode;
		this.statusCode = 200;
		this.pending = 0;
		this.state = 0;
		this.deadline = 0L;
		this.advanceDigits();
		this.position = 0;
	}

	/**
	 * Keeps the opcode and the request id, so the resent round carries the same id.
	 */
	public final void prepareRetry() {
		this.statusCode = 200;
		this.pending = 1;
		this.state = 0;
		this.deadline = 0L;
	}

	public static final void setLogStream(OutputStream stream) {
		log = stream;
	}

	public final boolean isPending() {
		if (this.pending > 0 && this.state == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless state is 1 or 2.
	 */
	public final void handleReply(int byteCode, int retryTimeout) {
		boolean success;
		if (this.state == 1 || this.state == 2) {
			success = byteCode == 200;
			// A confirmed session expects no separate result, so acceptance goes straight to
			// dispatchReply.
			if (success && this.confirmed) {
				this.state = 2;
				this.dispatchReply(null);
			} else if (success && retryTimeout > 0) {
				this.state = 2;
				this.deadline = System.currentTimeMillis() + 90000L;
			} else if (!success) {
				// For example 404 is stored as 1404, and 100 as -4.
				this.statusCode = byteCode >= 200 ? 1000 + byteCode : -4;
				this.fail();
			} else {
				// Accepted with neither a confirmation nor a timeout: back to state 0, so while
				// rounds remain dispatch writes the request again.
				this.state = 0;
			}
		}
	}

	public final void extendDeadline() {
		if (this.state == 2) {
			this.deadline = System.currentTimeMillis() + 90000L;
		}

	}

	/**
	 * Acts only in state 2 with rounds left. Pending 2 becomes 1 with state 0, so dispatch writes
	 * the next round, while pending 1 becomes 0 with state 3.
	 */
	public final void completeStep(boolean force) {
		if (this.state == 2 && this.pending > 0) {
			if (force) {
				// The next round gets a new request id, so replies carrying the old one stop
				// matching.
				this.advanceDigits();
			}

			--this.pending;
			this.state = (byte) (this.pending > 0 ? 0 : 3);
		}
	}

	/**
	 * Advancing the id makes a late reply to the abandoned request fail matchesDigits.
	 */
	public final void fail() {
		this.pending = 0;
		this.advanceDigits();
		this.state = 3;
	}

	public final boolean isDone() {
		if (this.state == 3) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isTimedOut() {
		if (this.state == 2 && this.deadline < System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	public final byte[] getAccountKey() {
		return this.account.buffer;
	}

	// Request ids: a four-digit counter followed by the current time in base 36.
	public static final void initDigits() {
		// All 32 bytes start as the digit 0, so the counter restarts at 0000.
		int i;
		for (i = 0; i < digits.length; ++i) {
			digits[i] = 48;
		}

		digitsLength = 4;
		byte[] bytes = Long.toString(System.currentTimeMillis(), 36).getBytes();
		// digitsLength ends as 4 plus the length of the base-36 time.
		System.arraycopy(bytes, 0, digits, digitsLength, bytes.length);
		digitsLength += bytes.length;
	}

	/**
	 * Adds one to the counter in bytes 0 to 3 with decimal carry. For example 0099 becomes 0100:
	 * byte 3 rolls from 9 to 0 and carries into byte 2, which rolls too and carries into byte 1.
	 */
	public final void advanceDigits() {
		int digitIndex = 0;
		int i = 3;

		while (true) {
			if (i >= 0) {
				if (i == 3 || digitIndex != 0) {
					++digits[i];
					digitIndex = 0;
				}

				if (digits[i] > 57) {
					digits[i] = 48;
					digitIndex = 1;
				}
				--i;
				continue;
			}

			// A carry out of byte 0 means the counter passed 9999, so the id is rebuilt from 0000
			// and the current time.
			if (digitIndex != 0) {
				initDigits();
			}

			System.arraycopy(digits, 0, lastDigits, 0, digitsLength);
			return;
		}

	}

	/**
	 * Returns false for a null or empty id, or for a length other than the shared digitsLength;
	 * otherwise compares byte by byte with lastDigits.
	 */
	public final boolean matchesDigits(byte[] bytes, int length) {
		if (bytes != null && length != 0) {
			if (length != digitsLength) {
				return false;
			} else {
				for (int i = 0; i < digitsLength; ++i) {
					if (bytes[i] != lastDigits[i]) {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Applies the generic defaults, one pending round among them, then the opcode's own; opcodes
	 * without a case keep the generic ones.
	 */
	public final void resetForType() {
		this.confirmed = false;
		this.active = true;
		this.pending = 1;
		this.position = 0;
		switch (this.opcode) {
			case 33:
				this.active = false;
				this.confirmed = true;
				return;
			case 49:
				this.pending = 0;
				this.active = false;
				return;
			case 268:
				this.step = 0;
				return;
			case 272:
				this.pending = 0;
				return;
			case 285:
				this.pending = 0;
				if (scratch == null || scratch.length < 256) {
					scratch = new byte[256];
				}

				if (this.digestBytes == null) {
					this.digestBytes = new byte[16];
				}
				return;
			case 287:
				return;
			case 1032:
			case 1037:
			case 1046:
				if (this.queue == null) {
					this.queue = new Vector();
				}

				if (this.sentQueue == null) {
					this.sentQueue = new Vector();
				}

				this.name = null;
				this.queue.removeAllElements();
				this.sentQueue.removeAllElements();
				this.message = null;
				this.messageBytes = null;
				this.recipients = null;
				return;
			case 1040:
			case 1547:
				if (this.entries == null) {
					this.entries = new Vector();
				}

				this.entries.removeAllElements();
				return;
			// 1042 and 1051 break rather than return, so they also get the field resets after the
			// switch.
			case 1042:
				break;
			case 1048:
			case 1053:
				this.title = null;
				this.name = null;
				this.options = null;
				return;
			case 1049:
				if (this.cookie == null) {
					this.cookie = new byte[32];
				}

				this.subType = 0;
				this.ackCode = 200;
				this.authUser = "";
				this.authAccepted = false;
				this.confirmed = true;
				return;
			case 1051:
				if (this.cookie == null) {
					this.cookie = new byte[32];
				}

				// 1051 starts in state 2 with two rounds, so its first step is a result, not a
				// write.
				this.pending = 2;
				this.state = 2;
				this.confirmed = true;
				this.subType = 0;
				this.ackCode = 200;
				break;
			case 1052:
				this.clientVariant = 0;
				this.flagged = true;
				return;
			case 1542:
				this.name = null;
				this.groups = null;
				this.hidden = false;
				return;
			case 1551:
			case 1557:
			case 1558:
				this.resetState();
				return;
			case 1554:
				this.pending = 1;
				this.state = 0;
				this.confirmed = true;
				return;
			case 1559:
				this.toUser = null;
				this.fromUser = null;
				this.mimeType = null;
				this.contentSize = 0;
				this.flags = 0;
				return;
			default:
				return;
		}

		this.cursor = -1;
		this.escaped = false;
		this.marker = -1;
		this.dirty = false;
		this.name = null;
		this.title = null;
		this.options = null;
	}

	public final void dispatch() throws IOException {
		// Opcode 285 goes through handlePending whatever pending holds.
		if (this.opcode == 285) {
			this.handlePending();
		} else if (this.state == 0 && this.pending > 0) {
			switch (this.opcode) {
				case 33:
					this.writePollingRequest();
					break;
				case 268:
					this.writeClientCapabilityRequest();
					break;
				case 287:
					this.writeLogoutRequest();
					break;
				case 302:
					this.writeServiceRequest();
					break;
				case 1032:
				case 1037:
				case 1046:
					this.writeListRequest();
					break;
				case 1040:
					this.writeGetListRequest();
					break;
				case 1042:
					this.writeGetPresenceRequest();
					break;
				case 1048:
				case 1053:
					this.writeSubscribeRequest();
					break;
				case 1049:
					this.writeStatusAnswer();
					break;
				case 1050:
					this.writePresenceAuthUser();
					break;
				case 1051:
					this.writeStatusAnswer();
					break;
				case 1052:
					// When the account protocol is "future", client variant byte 112 forces
					// flagged on.
					if (this.account.protocol.equals("future") && this.clientVariant == 112) {
						this.flagged = true;
					}

					this.writeUpdatePresenceRequest();
					break;
				case 1542:
					this.writeBlockEntityRequest();
					break;
				case 1547:
					this.writeGetBlockedListRequest();
					break;
				case 1554:
					this.writeDeliveryAnswer();
					break;
				case 1559:
					this.writeSendMessageRequest();
					break;
			}

			// Set only after the writer returns, so an IOException leaves state 0 for the next
			// dispatch; opcodes without a case also move to 1.
			this.state = 1;
		}

	}

	/**
	 * Most branches finish through completeStep, which acts only in state 2; 49 and 272 end
	 * whatever isValidReply returns.
	 */
	public final void dispatchReply(Object reply) {
		boolean success;
		switch (this.opcode) {
			case 33:
			case 1554:
				this.completeStep(false);
				break;
			case 49:
				this.isValidReply(reply);
				this.state = 3;
				break;
			case 268:
				this.readClientCapabilityResponse(reply);
				break;
			case 272:
				this.isValidReply(reply);
				this.state = 3;
				break;
			case 285:
				this.readLoginResponse(reply);
				break;
			case 287:
				success = this.isValidReply(reply);
				if (success) {
					this.completeStep(true);
				}
				break;
			case 302:
				this.completeStep(false);
				break;
			case 1032:
			case 1037:
			case 1046:
				this.readListResponse(reply);
				break;
			case 1040:
				this.readGetListResponse(reply);
				break;
			case 1042:
				this.readGetPresenceResponse(reply);
				break;
			case 1048:
			case 1053:
				success = this.isValidReply(reply);
				if (success) {
					this.completeStep(false);
				}
				break;
			case 1049:
				this.readPresenceAuthRequest(reply);
				break;
			case 1050:
				this.completeStep(true);
				break;
			case 1051:
				this.readPresenceNotification(reply);
				break;
			case 1052:
				success = this.isValidReply(reply);
				if (success) {
					this.completeStep(false);
				}
				break;
			case 1542:
				success = this.isValidReply(reply);
				if (success) {
					this.completeStep(false);
				}
				break;
			case 1547:
				this.readGetBlockedListResponse(reply);
				break;
			case 1551:
			case 1557:
			case 1558:
				this.readNewMessage(reply);
				break;
			case 1559:
				success = this.isValidReply(reply);
				if (success) {
					this.completeStep(false);
				}
		}

	}

	/**
	 * 150 returns false and changes nothing, and 200 and 201 both return true, with 201 also
	 * recording its code. 404 records the code and fails the session.
	 */
	public final boolean checkStatus(int statusCode) {
		if (statusCode < 200) {
			return false;
		} else if (statusCode == 200) {
			return true;
		} else {
			if (statusCode > 200) {
				this.statusCode = statusCode;
				if (statusCode == 201) {
					return true;
				}

				this.fail();
			}

			return false;
		}
	}

	/**
	 * 9 maps to 95, 10 to the login byte and any other value to the session byte, with the two
	 * swapped when the protocol is "icq". So "icq" with 10 stores 112; only 11 sets flagged.
	 */
	public final void setClientVariant(int variant) {
		byte loginByte = 100;
		byte sessionByte = 112;
		if (this.account.protocol.equals("icq")) {
			loginByte = 112;
			sessionByte = 100;
		}

		this.clientVariant = (byte) (variant == 9 ? 95 : (variant == 10 ? loginByte : sessionByte));
		this.flagged = variant == 11;
	}

	/**
	 * Inverse of setClientVariant, with the login and session bytes swapped back for "icq". An
	 * unrecognised byte reads back as 9.
	 */
	public final byte getClientType() {
		// For "icq", 212 minus the byte swaps 100 and 112: a stored 112 reads as 100 and returns
		// 10.
		switch (this.account.protocol.equals("icq") && this.clientVariant != 95 ? (byte) (212 - this.clientVariant) : this.clientVariant) {
			case 95:
				return 9;
			case 100:
				return 10;
			case 112:
				return (byte) (this.flagged ? 11 : 12);
			default:
				return 9;
		}
	}

	public final void setOutgoingMessage(String messageText, String toUser, String nickname, String accountName, String fromUser, String accountInfo, String checksum) {
		this.messageText = messageText;
		this.messageTextBytes = encodeUtf(messageText);
		this.toUser = toUser;
		encodeUtf(accountName);
		this.fromUser = fromUser;
		encodeUtf(checksum);
		this.flags = 22;
		// writeUTF puts the two-byte length of the encoded text at the start, so this counts
		// encoded bytes, not characters.
		this.contentSize = RecordBuffer.readUnsignedShort(this.messageTextBytes, 0);
		this.mimeType = "text/plain";
	}

	/**
	 * Allocates the cookie if needed. 1551 gets two rounds, 1558 one, and 1557 none, ending at
	 * once in state 3.
	 */
	public final void resetState() {
		if (this.cookie == null) {
			this.cookie = new byte[32];
		}

		switch (this.opcode) {
			case 1551:
				this.pending = 2;
				break;
			case 1557:
				this.pending = 0;
				this.state = 3;
				this.confirmed = true;
				break;
			case 1558:
				this.pending = 1;
				break;
			default:
				break;
		}

		this.ackCode = 200;
		this.nick = null;
		this.messageText = null;
		this.messageTextBytes = null;
		this.fromUser = null;
		this.subType = 0;
		this.contentSize = 0;
		this.flags = 22;
		this.mimeType = "text/plain";
		this.suffix = "";
	}

	public final void writeDeliveryAnswer() throws IOException {
		if (this.ackCode == 200) {
			this.writeMessageDelivered();
		} else {
			this.writeStatusAnswer();
		}
	}

	public final void setRecipient(String contact) {
		this.recipient = contact;
		this.mode = 1;
	}

	/**
	 * Unlike the other setters, mode comes from the caller, so blobSlot picks the list writer.
	 */
	public final void setMessage(String contact, String message, String contentType, byte blobSlot) {
		this.recipient = contact;
		this.subject = message;
		this.subjectBytes = encodeUtf(message);
		this.name = contentType;
		this.mode = blobSlot;
	}

	public final void setRecipients(String contact, Vector recipients) {
		this.recipient = contact;
		this.recipients = recipients;
		this.mode = 3;
	}

	public final void setSubject(String contact) {
		this.recipient = contact;
		this.mode = 5;
	}

	public final void setText(String contact, String message) {
		this.recipient = contact;
		this.message = message != null && message.length() != 0 ? message : null;
		this.messageBytes = encodeUtf(this.message);
		this.mode = 4;
	}

	/**
	 * Modes outside 1 to 5 write nothing, yet dispatch still moves to state 1.
	 */
	public final void writeListRequest() throws IOException {
		switch (this.mode) {
			case 1:
				this.writeListFetch();
				return;
			case 2:
				this.writeListAdd();
				return;
			case 3:
				this.writeListUsers();
				return;
			case 4:
				this.writeListName();
				return;
			case 5:
				this.writeListDelete();
				return;
			default:
		}

	}

	/**
	 * Only a valid reply in mode 1 is read, and a valid reply in a mode above 6 fails with -4.
	 * Every other case, invalid replies included, just finishes the round.
	 */
	public final void readListResponse(Object reply) {
		if (this.isValidReply(reply)) {
			if (this.mode == 1) {
				this.readListManageResponse(reply);
			} else if (this.mode > 6) {
				this.statusCode = -4;
				this.fail();
				return;
			}
		}

		this.completeStep(false);
	}

	public final void setPresenceAuth(boolean accepted, String user) {
		this.authUser = user;
		this.authAccepted = accepted;
	}

	public final void setOptions(Vector options, String label) {
		this.options = options;
		this.name = label;
	}

	/**
	 * Login mode 0 takes one round trip, and modes 1 and 2 take two. Other login modes keep the
	 * current pending count.
	 */
	public final void setLogin(int loginMode, String userId, byte[] password, int timeToLive, String community) {
		this.loginMode = loginMode;
		switch (this.loginMode) {
			case 0:
				this.pending = 1;
				break;
			case 1:
			case 2:
				this.pending = 2;
		}

		this.name = userId;
		this.password = password;
		this.timeToLive = timeToLive;
		this.community = community;
	}

	/**
	 * Every step writes the login; the writer picks the round from pending and loginMode.
	 */
	public final void handlePending() throws IOException {
		// Unlike dispatch, this does not check pending, so a login session writes whenever it is
		// in state 0.
		if (this.state == 0) {
			this.writeLoginRequest();

			this.state = 1;
		}

	}

	/**
	 * entries must be allocated, as resetForType does for 1040 and 1547, and must hold only
	 * Strings.
	 */
	public final Vector getEntries() {
		Vector entries = new Vector();

		for (int i = 0; i < this.entries.size(); ++i) {
			String entry = (String) this.entries.elementAt(i);
			entries.addElement(IM.resolveName(entry));
		}

		return entries;
	}

	public final void setName(String nameValue, boolean flagValue) {
		this.name = nameValue;
		this.hidden = flagValue;
	}

	/**
	 * Returns writeUTF's output: a two-byte big-endian length, then the modified UTF-8 bytes. So
	 * "hi" gives four bytes.
	 */
	public static final byte[] encodeUtf(String value) {
		if (value == null) {
			return null;
		} else {
			try {
				encodeBuffer.reset();
				encodeStream.writeUTF(value);
				return encodeBuffer.toByteArray();
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Builds the length prefix for text stored without one; length may not exceed 2500, and
	 * malformed text gives null.
	 */
	public static final String decodeUtfLength(byte[] bytes, int length) {
		if (bytes == null) {
			return null;
		} else {
			try {
				// readUTF expects a two-byte length prefix
				decodeBuffer[0] = (byte) (length >> 8 & 255);
				decodeBuffer[1] = (byte) (length & 255);
				System.arraycopy(bytes, 0, decodeBuffer, 2, length);
				decodeInput.reset();
				decodeStream.reset();
				return decodeStream.readUTF();
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Expects the prefix already present, as encodeUtf returns it, so the two round-trip; at most
	 * 2502 bytes fit.
	 */
	public static final String decodeUtf(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			try {
				System.arraycopy(bytes, 0, decodeBuffer, 0, bytes.length);
				decodeInput.reset();
				decodeStream.reset();
				return decodeStream.readUTF();
			} catch (IOException e) {
				return null;
			}
		}
	}

	public static final String addWvPrefix(String url) {
		if (url != null && !url.regionMatches(true, 0, "wv:", 0, 3)) {
			url = "wv:" + url;
		}

		return url;
	}

	public final String buildWvUrl(String prefix) {
		StringBuffer buffer = new StringBuffer();
		// A null prefix, or one already starting with wv:/ in any case, leaves the buffer empty.
		if (prefix != null && !prefix.regionMatches(true, 0, "wv:/", 0, 4)) {
			String serverUrl = this.account.serverAddress;
			if (this.account.isProtocol("msn")) {
				serverUrl = IM.normalizeLogin(serverUrl);
			}

			buffer.append("wv:");
			if (serverUrl.indexOf(64) > 0) {
				buffer.append(serverUrl.substring(0, serverUrl.indexOf(64)));
				buffer.append('/').append(prefix);
				buffer.append(serverUrl.substring(serverUrl.indexOf(64)));
			} else {
				buffer.append(serverUrl);
				buffer.append('/').append(prefix);
			}
		}

		if (this.account.index != 0 && this.account.protocol.equals("yhoo")) {
			return encodeUrl(buffer.toString());
		} else {
			return buffer.toString();
		}
	}

	public final void incrementPending() {
		++this.pending;
	}

	public static final String encodeUrl(String url) {
		StringBuffer buffer = new StringBuffer(url);
		int searchStart;
		if (url.indexOf(32) != -1) {
			// Each match becomes a three-character escape and the search resumes past it, so a b@c
			// becomes a%20b%40c.
			for(searchStart = 0; (searchStart = buffer.toString().indexOf(32, searchStart)) != -1; searchStart += 3) {
				buffer.deleteCharAt(searchStart);
				buffer.insert(searchStart, "%20");
			}
		}

		if (url.indexOf(64) != -1) {
			for(searchStart = 0; (searchStart = buffer.toString().indexOf(64, searchStart)) != -1; searchStart += 3) {
				buffer.deleteCharAt(searchStart);
				buffer.insert(searchStart, "%40");
			}
		}

		return buffer.toString();
	}
}
