package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ts.im.ui.IM;

public final class ConversationCache {

   private Hashtable conversations;
   private ChatStore contactList;
   private Account account;

   public ChatHistory current;

   public boolean changed = false;
   private boolean dirty = false;

   public ConversationCache(ChatStore contactList, Account account) {
      conversations = new Hashtable(5);

      this.contactList = contactList;
      UpdateChecker.getInstance();
      SoundPlayer.getInstance();

      this.account = account;
   }

   public final ChatHistory get(String name) {
      return (ChatHistory) conversations.get(name);
   }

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


   public final void appendSent(String text) {
      if (current != null) {
         current.append(text, "<", account);
         current.unread = true;
      }

      dirty = true;
   }


   public final void receive(String name, String message, boolean background) {

      ChatHistory panel;
      ContactInfo notice;
      String nick;

      if ((panel = (ChatHistory) conversations.get(name)) == null) {
         nick = null;
         if (!GraphicsUtils.isEmpty(nick = contactList.resolveName(name))) {
         }

         panel = create(name);
      }

      notice = contactList.getContact(name);
      notice.markUpdated();

      panel.unread = background;
      panel.append(message, ">", account);

      if (IM.vibrateEnabled && (current == null || !current.equals(panel))){
         AppController.getInstance().displayController.display.vibrate(1500);
      }

      dirty = true;
   }

   // general
   public final boolean hasUnread() {
      Enumeration wins;

      if (conversations != null && conversations.size() > 0) {
         wins = conversations.elements();

         ChatHistory win;
         while (wins.hasMoreElements()) {
            win = (ChatHistory) wins.nextElement();
            if (win.unread) {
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

   public final ChatHistory select(String name) {
      ChatHistory panel;

      if ((panel = (ChatHistory) conversations.get(name)) == null)
         panel = create(name);

      current = panel;

      return panel;
   }

   private void evictOldest() {
      ChatHistory panel;
      ChatHistory oldest = null;
      Enumeration elements;

      // find least recently active
      elements = conversations.elements();
      while (elements.hasMoreElements()) {
         panel = (ChatHistory) elements.nextElement();
         if (oldest == null)
            oldest = panel;
         else if (panel.lastActivity < oldest.lastActivity)
            oldest = panel;
      }

      if (oldest != null) {
         // drop history
         conversations.remove(oldest.title);
         contactList.removeContact(oldest.title);

         dirty = true;
      }
   }

   public final void markRead(ChatHistory panel) {
      if (panel.unread) {
         panel.unread = false;
         dirty = true;
      }
   }

   private ChatHistory create(String name) {
      return create(name, null);
   }

   private ChatHistory create(String name, String grouping) {

      ChatHistory panel = new ChatHistory(name);

      if (conversations.size() >= 10)
         evictOldest();

      conversations.put(name, panel);
      contactList.addContact(name, grouping, 0L);

      dirty = true;
      changed = true;

      return panel;
   }

   public final Enumeration keys() {
      return conversations.keys();
   }

   public final void clearChanged() {
      changed = false;
   }

   public final boolean load() {
      RecordStore store = null;
      RecordEnumeration list = null;
      RecordBuffer codec;
      String key;
      String grouping;
      ChatHistory panel;
      String line;
      long activity;
      boolean unread = false;

      // populate conversation list
      try {

         String storeId = new StringBuffer().append(account.protocol).append("conversations").toString();
         if ((store = RecordStore.openRecordStore(storeId, false)).getNumRecords() > 0) {

            list = store.enumerateRecords(null, null, false);
            String actId = account.serverAddress;
            while (list.hasNextElement()) {
               codec = new RecordBuffer();
               codec.setData(list.nextRecord());

               // stop at records written for another account
               if (!(key = codec.readString()).equals(actId)) {
                  break;
               }

               if (account.isProtocol("msn")) {
                  if (!(key = codec.readString()).equals(account.greeting)) {
                     break;
                  }
               }

               key = codec.readString();
               grouping = codec.readString();
               activity = codec.readLong();
               unread = codec.readByteValue() == 1;
               line = codec.readString();
               if (line != null) {
                  panel = create(key, grouping);
                  panel.unread = unread;
                  contactList.selectedRow = 0;
                  while (line != null) {
                     panel.addLine(line);
                     line = codec.readString();
                  }

                  // restore activity time from last visit
                  panel.lastActivity = activity;

                  panel.scrollToEnd();
               }

            }

            list.destroy();
            store.closeRecordStore();
            store = null;
         }

      } catch (Exception error) {
      }

      try {
         if (store != null)
            store.closeRecordStore();
      }
      catch (Exception error) {
      }

      dirty = false;

      return true;
   }

   public final boolean save(Account account) {

      if (!dirty) return true;

      RecordStore store = null;
      byte[] data;
      RecordBuffer codec;
      String convs;
      ChatHistory panel;
      Enumeration keys;
      Vector lines;
      String grouping;
      boolean written = true;

      if (account.reconnecting || account.state >= 9) {
         convs = new StringBuffer().append(this.account.protocol).append("conversations").toString();
         try {
            RecordStore.deleteRecordStore(convs);
         } catch (Exception error) {
         }

         try {

            store = RecordStore.openRecordStore(convs, true);

            keys = conversations.elements();
            while (keys.hasMoreElements()) {
               panel = (ChatHistory) keys.nextElement();

               codec = new RecordBuffer();
               codec.resetOutput();

               // populate conversation store
               codec.writeString(this.account.serverAddress);
               if (this.account.protocol.equals("msn"))
                  codec.writeString(this.account.greeting);

               codec.writeString(panel.title);
               grouping = contactList.getDisplayName(panel.title);
               codec.writeString(grouping);
               codec.writeLong(panel.lastActivity);
               codec.writeByte(panel.unread ? (byte) 1 : (byte) 0);
               lines = panel.lines;
               for (int i = 0; i < lines.size(); i++) {
                  codec.writeString((String) lines.elementAt(i));
               }

               data = codec.toByteArray();

               store.addRecord(data, 0, codec.size());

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

   public final void clearUnread() {
      Enumeration enu = conversations.elements();
      ChatHistory panel;
      while (enu.hasMoreElements()) {
         panel = (ChatHistory) enu.nextElement();
         panel.focused = false;
         panel.scrolled = false;
         panel.draft = "";
      }
   }
}
