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
            this.chatManager.resetConnection();
            continue;
         } catch (SecurityException ex) {
            this.chatManager.resetConnection();
            continue;
         } catch (Exception ex) {
            this.chatManager.resetConnection();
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
               com.trim();
               Account account1 = IM.getAppContext().findAccount(com);
               String commName = com;
               if("yhoo".equals(com)) {
                  commName = "Yahoo";
               }

               if(account1 != null && account1.isHeaderInvalid()) {
                  Session session = this.chatManager.createSession(33);
                  session.account = account1;
                  ChatManager.getPendingSessions(this.chatManager).addElement(session);
                  if(IM.getAppContext().autoOpenChats) {
                     IM.getAppContext().openChat(account1);
                  }
               } else {
                  String notice = ChatManager.getStatusStrings().localize(StatusCodes.bq);
                  notice = AppStorage.replaceIgnoreCase(notice, "%commName%", commName);
                  MessageCanvas.getInstance().showTextWithMode(notice, 3000L, 600, 0);
               }

               if(account1 != null && (account1.mode == 6 || account1.mode == 4 || account1.mode == 0)) {
                  account1.setConnected(true);
                  this.chatManager.notifyConnected(account1);
               }
            } else if(s.startsWith("WVLR")) {
               int index;
               if((index = s.indexOf("UI=")) != -1) {
                  String uiState = s.substring(index + 3, s.indexOf(" ", index));
                  if((index = s.indexOf("CO=")) != -1) {
                     String accountName = s.substring(index + 3);
                     Account account = IM.getAppContext().findAccount(accountName);
                     if(account != null) {
                        IM.getAppContext().applyUiState(uiState, account);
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
