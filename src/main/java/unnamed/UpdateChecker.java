/*
 * Singleton NetworkTask that sends update-check requests and stores what the server returns. The
 * constructor starts the worker thread with whatever the static baseUrl holds, so forBaseUrl must
 * run before the first getInstance for the instance to get a url; later calls to forBaseUrl
 * retarget the existing instance. onData passes only UPD and ASC records to parseRecords, and
 * onError saves settings on success and reports failures.
 */
package unnamed;

import java.util.Vector;

import ts.im.ui.IM;

public final class UpdateChecker extends NetworkTask {

   private static UpdateChecker instance = null;

   private Vector items;

   private static String baseUrl;

   private AppStorage settings;

   public UpdateChecker() {
      // Every response must begin with "TSPSR10" for parseResponse to accept it.
      super(baseUrl, "TSPSR10");
      this.running = false;
      settings = AppController.settings;
      startThread();
   }

   public static UpdateChecker forBaseUrl(String url) {
      baseUrl = url;
      if (instance != null) {
         instance.url = url;
      }
      return getInstance();
   }

   public static UpdateChecker getInstance() {
      if (instance == null) {
         instance = new UpdateChecker();
      }
      return instance;
   }


   public final ImageEntry getReceiveSound(Account account) {
      return (ImageEntry) settings.getObject("/imrcv" + account.protocol);
   }

   public final ImageEntry getThemeIcon(Account account) {
      return (ImageEntry) settings.getObject("bltheme" + account.protocol);
   }

   public final ImageEntry getThemeIconAlt(Account account) {
      return (ImageEntry) settings.getObject("bltheme" + account.protocol);
   }

   /**
    * Returns null when no items exist or when the index is at or beyond the size.
    */
   public final ImageEntry getItem(int index) {
      if (items == null) {
         return null;
      }
      if (items.size() > index) {
         return (ImageEntry) items.elementAt(index);
      } else {
         return null;
      }
   }

   /**
    * Returns the message only when both the url and the message are non-empty.
    */
   public final String getUpdateMessage() {
      if (!GraphicsUtils.isEmpty(updateUrl) && !GraphicsUtils.isEmpty(updateMessage)) {
         return updateMessage;
      }
      return null;
   }

   public final String getUpdateUrl() {
      return updateUrl;
   }


   public final void requestAppUpdates(String responseMode, String targetBuild, String clientBuild, boolean startup) {

      sendRequest("getappupdates", responseMode, targetBuild, clientBuild);
      this.running = true;
      forced = startup;

      stopped = false;
      startThread();
   }

   public final void checkForUpdates(String responseMode, String targetBuild, String clientBuild, boolean forcedUpdate) {

      // Uses Commands.UPDATE_REQUEST as the command, the same type onError checks when it resets
      // UPDCHKTIME after a failure.
      sendRequest(Commands.UPDATE_REQUEST, responseMode, targetBuild, clientBuild);
      this.running = true;
      forced = forcedUpdate;

      stopped = false;
      startThread();
   }

   public final boolean isRunning() {
      return this.running;
   }

   /**
    * A null error means success. A failed update check zeroes UPDCHKTIME. On success,
    * getappupdates commits entries and reports a failed commit, records are saved for any type,
    * and exceptions there are ignored. onUpdateComplete fires only for a forced request, and the
    * flag is reset so it fires once.
    */
   public final void onError(String type, Exception error) {

      this.running = false;

      if (error != null && type.equals(Commands.UPDATE_REQUEST))
         settings.putSetting("UPDCHKTIME", String.valueOf(0));

      if (error == null) {
         try {
            AppStorage storage = AppController.settings;
            if (type.equals("getappupdates")) {
               if (!storage.commitEntries())
                  IM.getInstance().reportSettingsError(true);
            }
            storage.saveRecords();

         } catch (Exception e) {
            // ignore
         }

         if (forced) {
            forced = false;
            IM.getInstance().onUpdateComplete(type);
         }

      } else {
         // The cancel exception carries the localized cancel text, so comparing messages separates
         // a cancel from other failures.
         if (error.getMessage() != null && error.getMessage().equals(settings.getString(StatusCodes.CANCEL_MESSAGE))) {
            MessageCanvas.getInstance().showText("STR_REQUEST_CANCEL", 4000L, 200);

         } else {

            NetworkTask.showError(error);
         }
      }
   }

   public final void onData(String type, byte[] data, int offset, int length) {

      if (!"UPD".equals(type) && !"ASC".equals(type)) {
         return;
      }

      parseRecords(data, offset);
   }

   /**
    * Closes the connection here and once more on a separate thread.
    */
   public final void setCancelled(boolean cancelled) {
      NetworkTask.cancelled = cancelled;
      running = false;
      http.close();
      new Thread() {
         public final void run() {
            http.close();
         }
      }.start();
   }



   /**
    * Appends the MSISDN and platform properties; a missing property is appended as "null".
    */
   public final void appendDeviceParams(StringBuffer template) {

      template.append("&msisdn=" + System.getProperty("MSISDN"));

      template.append("&platform=" + System.getProperty("microedition.platform"));

   }
}
