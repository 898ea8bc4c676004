/*
 * Runs a background receive loop on its own thread, started by the constructor, and turns each
 * incoming message into an app action. Every two seconds it calls receive on the connection, but
 * only while the app context's receiving flag is set and a connection exists. Any failure replaces
 * the connection with the one ChatManager.resetConnection returns. Payloads starting with "WVCI"
 * (any case) drive account requests, notices and connection starts. Payloads starting with "WVLR"
 * update an account's status, and any other text is shown on the message canvas.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ts.im.ui.IM;

public final class AmClosure implements Runnable {
   /**
    * Created here but started only at the end of the constructor, so run never sees the connection
    * field unset.
    */
   public Thread thread = new Thread(this);
   public MessageConnection connection;
   /**
    * Read only at the top of each loop pass, so setting it ends run only after the current sleep
    * and any blocking receive return.
    */
   public boolean stopped;
   private final ChatManager chatManager;

   public AmClosure(ChatManager chatManager, MessageConnection connection) {
      this.chatManager = chatManager;
      this.connection = connection;
      this.thread.start();
   }

   public final void run() {
      while(!this.stopped) {
         Message msg;
         try {
            // The sleep is inside the try, so an InterruptedException reaches the generic handler
            // and also resets the connection.
            Thread.sleep(2000L);
            if(!IM.getAppContext().receiving || this.connection == null) {
               continue;
            }
            msg = this.connection.receive();
         } catch (IOException ex) {
            // Each of the three handlers does the same thing; if the returned connection is null,
            // later passes skip through the null check.
            this.connection = this.chatManager.resetConnection();
            continue;
         } catch (SecurityException ex) {
            this.connection = this.chatManager.resetConnection();
            continue;
         } catch (Exception ex) {
            this.connection = this.chatManager.resetConnection();
            continue;
         }

         if(msg == null) {
            continue;
         }

         String text = null;
         if(msg instanceof TextMessage) {
            text = ((TextMessage)msg).getPayloadText();
         } else if(msg instanceof BinaryMessage) {
            byte[] payload = ((BinaryMessage)msg).getPayloadData();
            // Decoded with the platform default charset.
            text = new String(payload);
         }

         String wvci = "WVCI";
         if(text != null) {
            // Fields are read at fixed offsets, e.g. "WVCI 123 abc def" gives code "123" and
            // community "abc", because only the first word after index 9 is kept.
            if(text.regionMatches(true, 0, wvci, 0, wvci.length())) {
               String code = text.substring(5, 8);
               String community = text.substring(9);
               community = community.trim();
               if(community.indexOf(' ') != -1) {
                  community = community.substring(0, community.indexOf(' '));
               }
               Account account = IM.getAppContext().findAccountByCommunity(community);
               String commName = community;
               // This only changes the name put into the notice; the account lookup above uses the
               // raw community.
               if("yhoo".equals(community)) {
                  commName = "Yahoo";
               }

               // An account with an invalid header gets a type-33 request queued on the manager
               // and may be auto-selected; any other case, including no account, shows the
               // formatted notice for 3000 ms.
               if(account != null && account.isHeaderInvalid()) {
                  Session session = this.chatManager.createRequest(33);
                  session.account = account;
                  ChatManager.getRequests(this.chatManager).addElement(session);
                  if(IM.getAppContext().autoSelect) {
                     IM.getAppContext().selectAccount(account);
                  }
               } else {
                  String notice = ChatManager.getSettings().getString(StatusCodes.MESSAGE_FORMAT_KEY);
                  notice = AppStorage.replaceIgnoreCase(notice, "%commName%", commName);
                  MessageCanvas.getInstance().showTextWithMode(notice, 3000L, 600, 0);
               }

               // Checked apart from the branch above, so a matching account in mode 6, 4 or 0 is
               // connected whichever branch ran.
               if(account != null && (account.mode == 6 || account.mode == 4 || account.mode == 0)) {
                  account.setConnected(true);
                  this.chatManager.startConnection(account);
               }
            } else if(text.startsWith("WVLR")) {
               int index;
               // For "WVLR UI=2 CO=abc", uiState is "2" (up to the next space or the end) and the
               // account name is all text after "CO=".
               if((index = text.indexOf("UI=")) != -1) {
                  int end = text.indexOf(" ", index);
                  String uiState = text.substring(index + 3, end != -1 ? end : text.length());
                  if((index = text.indexOf("CO=")) != -1) {
                     String accountName = text.substring(index + 3);
                     Account account = IM.getAppContext().findAccountByCommunity(accountName);
                     if(account != null) {
                        IM.getAppContext().updateStatus(uiState, account);
                     }
                  }
               }
            } else {
               // Any other text is shown as-is for 3000 ms.
               MessageCanvas.getInstance().showTextWithMode(text, 3000L, 200, 0);
            }
         }
      }

   }
}
