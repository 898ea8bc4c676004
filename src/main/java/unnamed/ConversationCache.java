/*
 * Keeps up to ten chat histories keyed by contact name in a Hashtable, mirrors each addition and
 * removal into the ChatStore contact list, and tracks which chat is current. Incoming and sent
 * messages go through receive and appendSent, and create builds histories on demand, first
 * evicting the chat with the smallest lastActivity when ten are held. Two flags share state:
 * changed reports membership changes until a caller resets it with clearChanged, and dirty marks
 * data that save should write. load rebuilds histories from a record store named protocol +
 * "conversations". save rewrites that whole store, one record per chat, but only when dirty and
 * the passed account is reconnecting or at state 9 or above.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ts.im.ui.IM;

public final class ConversationCache {

   /**
    * Chat histories keyed by contact name; create keeps it at ten entries or fewer.
    */
   private Hashtable conversations;
   private ChatStore contactList;
   private Account account;

   /**
    * The chat that appendSent writes to and that receive compares against to decide whether to
    * vibrate; may be null.
    */
   public ChatHistory current;

   /**
    * Set by create, remove and clear when the set of chats changes; only clearChanged resets it.
    */
   public boolean changed = false;
   /**
    * Set by any change that save should persist and cleared after load and after a successful
    * save; save returns at once while it is false.
    */
   private boolean dirty = false;

   public ConversationCache(ChatStore contactList, Account account) {
      conversations = new Hashtable(5);

      this.contactList = contactList;
      // Building the UpdateChecker singleton starts its worker thread, so creating a cache also
      // gets that thread running.
      UpdateChecker.getInstance();
      SoundPlayer.getInstance();

      this.account = account;
   }

   public final ChatHistory get(String name) {
      return (ChatHistory) conversations.get(name);
   }

   /**
    * Removes the chat and its contact and moves current to a neighbour in the Hashtable's
    * enumeration order. With keys enumerated A, B, C, removing B selects C and removing C selects
    * B. Returns true only when a neighbour was selected; removing the only chat returns false and
    * clears current if it was that chat. An unknown name is still passed to the contact list, and
    * the account's list is still requested.
    */
   public final boolean remove(String name) {

      String previousName = null;
      String matching = null;
      String key;
      boolean closed = false;

      // pick the chat after the removed one, or the one before it when none follows
      Enumeration keys = keys();
      while (keys.hasMoreElements()) {
         key = (String) keys.nextElement();

         if (key.equals(name)) {
            matching = (keys.hasMoreElements() ? (String) keys.nextElement() : previousName);
         }

         previousName = key;
      }

      if (matching != null) {
         current = (ChatHistory) conversations.get(matching);
         closed = true;
      } else if (current == conversations.get(name)) {
         current = null;
      }

      conversations.remove(name);
      contactList.removeContact(name);

      account.getContactList(true);

      dirty = true;
      changed = true;

      return closed;
   }

   public final void clear() {
      current = null;
      conversations.clear();
      contactList.clearContacts();

      changed = true;
      dirty = true;
   }


   /**
    * Appends text to the current chat, marked with "<"; with no current chat nothing is appended,
    * yet dirty is still set.
    */
   public final void appendSent(String text) {
      if (current != null) {
         current.append(text, "<", account);
         // Sent text also marks the chat unread, so hasUnread reports it until markRead clears the
         // flag.
         current.unread = true;
      }

      dirty = true;
   }


   /**
    * Adds an incoming message, marked with ">", to the named chat, creating the chat and its
    * contact entry on first contact. The unread flag is overwritten with background on every
    * message, so a foreground message clears an earlier unread mark.
    */
   public final void receive(String name, String message, boolean background) {

      ChatHistory chat;
      ContactInfo contact;
      String nick;

      if ((chat = (ChatHistory) conversations.get(name)) == null) {
         nick = null;
         if (!GraphicsUtils.isEmpty(nick = contactList.resolveName(name))) {
         }

         chat = create(name);
      }

      // For a new chat create has just added the contact; for an existing chat the name must still
      // be present in contactList.
      contact = contactList.getContact(name);
      contact.markUpdated();

      chat.unread = background;
      chat.append(message, ">", account);

      // Vibrates for 1500 ms only when vibration is enabled and the message belongs to a chat
      // other than the current one.
      if (IM.vibrateEnabled && (current == null || !current.equals(chat))){
         AppController.getInstance().displayController.display.vibrate(1500);
      }

      dirty = true;
   }

   // general
   public final boolean hasUnread() {
      Enumeration chats;

      if (conversations != null && conversations.size() > 0) {
         chats = conversations.elements();

         ChatHistory chat;
         while (chats.hasMoreElements()) {
            chat = (ChatHistory) chats.nextElement();
            if (chat.unread) {
               return true;
            }
         }
      }
      return false;
   }

   public final boolean hasConversations() {
      if (conversations != null && conversations.size() > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the named chat, creating it when absent, and makes it current; creating it can evict
    * the least recently active chat.
    */
   public final ChatHistory select(String name) {
      ChatHistory chat;

      if ((chat = (ChatHistory) conversations.get(name)) == null)
         chat = create(name);

      current = chat;

      return chat;
   }

   /**
    * Removes the chat with the smallest lastActivity; on a tie the first one met in enumeration
    * order stays chosen because the comparison is strict. It sets dirty but not changed; create,
    * which calls it, sets changed itself.
    */
   private void evictOldest() {
      ChatHistory chat;
      ChatHistory oldest = null;
      Enumeration chats;

      // find least recently active
      chats = conversations.elements();
      while (chats.hasMoreElements()) {
         chat = (ChatHistory) chats.nextElement();
         if (oldest == null)
            oldest = chat;
         else if (chat.lastActivity < oldest.lastActivity)
            oldest = chat;
      }

      if (oldest != null) {
         // drop history
         conversations.remove(oldest.title);
         contactList.removeContact(oldest.title);

         dirty = true;
      }
   }

   public final void markRead(ChatHistory chat) {
      if (chat.unread) {
         chat.unread = false;
         dirty = true;
      }
   }

   private ChatHistory create(String name) {
      return create(name, null);
   }

   /**
    * Evicts before inserting, so the table never exceeds ten: with ten chats, adding an eleventh
    * first drops one and ends with ten. A name already present is replaced by a new, empty
    * history.
    */
   private ChatHistory create(String name, String nickname) {

      ChatHistory chat = new ChatHistory(name);

      if (conversations.size() >= 10)
         evictOldest();

      conversations.put(name, chat);
      contactList.addContact(name, nickname, 0L);

      dirty = true;
      changed = true;

      return chat;
   }

   public final Enumeration keys() {
      return conversations.keys();
   }

   public final void clearChanged() {
      changed = false;
   }

   /**
    * Rebuilds chats from records laid out as save writes them: server address, greeting for msn
    * only, title, nickname, lastActivity as a long, an unread byte, then lines until readString
    * returns null. Reading stops at the first record whose leading fields belong to another
    * account. Any exception ends loading silently; the method still returns true and clears dirty.
    */
   public final boolean load() {
      RecordStore store = null;
      RecordEnumeration records = null;
      RecordBuffer reader;
      String key;
      String nickname;
      ChatHistory chat;
      String line;
      long activity;
      boolean unread = false;

      // populate conversation list
      try {

         String storeName = new StringBuffer().append(account.protocol).append("conversations").toString();
         // Opening with false throws when the store does not exist, which ends in the silent catch
         // below.
         if ((store = RecordStore.openRecordStore(storeName, false)).getNumRecords() > 0) {

            records = store.enumerateRecords(null, null, false);
            String login = account.serverAddress;
            while (records.hasNextElement()) {
               reader = new RecordBuffer();
               reader.setData(records.nextRecord());

               // stop at records written for another account
               if (!(key = reader.readString()).equals(login)) {
                  break;
               }

               if (account.isProtocol("msn")) {
                  if (!(key = reader.readString()).equals(account.greeting)) {
                     break;
                  }
               }

               key = reader.readString();
               nickname = reader.readString();
               activity = reader.readLong();
               unread = reader.readByteValue() == 1;
               line = reader.readString();
               // A record with no lines creates no chat.
               if (line != null) {
                  chat = create(key, nickname);
                  chat.unread = unread;
                  contactList.selectedRow = 0;
                  while (line != null) {
                     chat.addLine(line);
                     line = reader.readString();
                  }

                  // restore activity time from last visit
                  chat.lastActivity = activity;

                  // Runs only after every line has been added.
                  chat.scrollToEnd();
               }

            }

            records.destroy();
            store.closeRecordStore();
            store = null;
         }

      } catch (Exception error) {
      }

      // This second close covers the path where an exception left the store open.
      try {
         if (store != null)
            store.closeRecordStore();
      }
      catch (Exception error) {
      }

      // What was just loaded matches the store, so there is nothing to save yet.
      dirty = false;

      return true;
   }

   /**
    * Returns true without writing when nothing is dirty, or when the passed account is neither
    * reconnecting nor at state 9 or above. Otherwise it deletes the store and writes one record
    * per chat. The store name and record fields come from this.account; the parameter is used only
    * for that check. Returns false when a write or the close fails, leaving dirty set.
    */
   public final boolean save(Account account) {

      if (!dirty) return true;

      RecordStore store = null;
      byte[] data;
      RecordBuffer writer;
      String storeName;
      ChatHistory chat;
      Enumeration chats;
      Vector lines;
      String nickname;
      boolean written = true;

      if (account.reconnecting || account.state >= 9) {
         storeName = new StringBuffer().append(this.account.protocol).append("conversations").toString();
         try {
            // Deleting first makes the new records replace the old ones rather than add to them; a
            // missing store throws and is ignored.
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception error) {
         }

         try {

            store = RecordStore.openRecordStore(storeName, true);

            chats = conversations.elements();
            while (chats.hasMoreElements()) {
               chat = (ChatHistory) chats.nextElement();

               writer = new RecordBuffer();
               writer.resetOutput();

               // populate conversation store
               writer.writeString(this.account.serverAddress);
               // load reads this extra field under its own msn check, so both checks must agree or
               // every later field shifts.
               if (this.account.protocol.equals("msn"))
                  writer.writeString(this.account.greeting);

               writer.writeString(chat.title);
               nickname = contactList.getDisplayName(chat.title);
               writer.writeString(nickname);
               writer.writeLong(chat.lastActivity);
               writer.writeByte(chat.unread ? (byte) 1 : (byte) 0);
               lines = chat.lines;
               for (int i = 0; i < lines.size(); i++) {
                  writer.writeString((String) lines.elementAt(i));
               }

               data = writer.toByteArray();

               store.addRecord(data, 0, writer.size());

            }

            store.closeRecordStore();
            store = null;

         } catch (Exception error) {
            written = false;
         }

         try {
            if (store != null)
               store.closeRecordStore();

         } catch (Exception error) {
            return false;
         }

         // a failed write keeps dirty, so the next save writes the chats again
         if (!written) {
            return false;
         }

         this.dirty = false;

      }

      return true;
   }

   /**
    * Clears focus and scroll state on every chat and empties each draft.
    */
   public final void resetInputState() {
      Enumeration chats = conversations.elements();
      ChatHistory chat;
      while (chats.hasMoreElements()) {
         chat = (ChatHistory) chats.nextElement();
         chat.focused = false;
         chat.scrolled = false;
         chat.draft = "";
      }
   }
}
