package unnamed;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ts.im.ui.IM;

public final class AmClosure implements Runnable {
   public Thread thread = new Thread(this);
   public MessageConnection connection;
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
            Thread.sleep(2000L);
            if(!IM.getAppContext().receiving || this.connection == null) {
               continue;
            }
            msg = this.connection.receive();
         } catch (IOException ex) {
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

         String s = null;
         if(msg instanceof TextMessage) {
            s = ((TextMessage)msg).getPayloadText();
         } else if(msg instanceof BinaryMessage) {
            byte[] payload = ((BinaryMessage)msg).getPayloadData();
            s = new String(payload);
         }

         String wvci = "WVCI";
         if(s != null) {
            if(s.regionMatches(true, 0, wvci, 0, wvci.length())) {
               wvci.length();
               String code = s.substring(5, 8);
               String com = s.substring(9);
               com = com.trim();
               if(com.indexOf(' ') != -1) {
                  com = com.substring(0, com.indexOf(' '));
               }
               Account account1 = IM.getAppContext().findAccountByCommunity(com);
               String commName = com;
               if("yhoo".equals(com)) {
                  commName = "Yahoo";
               }

               if(account1 != null && account1.isHeaderInvalid()) {
                  Session session = this.chatManager.createRequest(33);
                  session.account = account1;
                  ChatManager.getRequests(this.chatManager).addElement(session);
                  if(IM.getAppContext().autoSelect) {
                     IM.getAppContext().selectAccount(account1);
                  }
               } else {
                  String notice = ChatManager.getSettings().getString(StatusCodes.MESSAGE_FORMAT_KEY);
                  notice = AppStorage.replaceIgnoreCase(notice, "%commName%", commName);
                  MessageCanvas.getInstance().showTextWithMode(notice, 3000L, 600, 0);
               }

               if(account1 != null && (account1.mode == 6 || account1.mode == 4 || account1.mode == 0)) {
                  account1.setConnected(true);
                  this.chatManager.startConnection(account1);
               }
            } else if(s.startsWith("WVLR")) {
               int index;
               if((index = s.indexOf("UI=")) != -1) {
                  int end = s.indexOf(" ", index);
                  String uiState = s.substring(index + 3, end != -1 ? end : s.length());
                  if((index = s.indexOf("CO=")) != -1) {
                     String accountName = s.substring(index + 3);
                     Account account = IM.getAppContext().findAccountByCommunity(accountName);
                     if(account != null) {
                        IM.getAppContext().updateStatus(uiState, account);
                     }
                  }
               }
            } else {
               MessageCanvas.getInstance().showTextWithMode(s, 3000L, 200, 0);
            }
         }
      }

   }
}
