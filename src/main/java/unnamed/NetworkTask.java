/*
 * Runs HTTP requests from a queue on one worker thread and splits each response into typed,
 * length-prefixed records. enqueue wraps the request text in a Request and starts the thread. run
 * polls every pollInterval ms, and processNext sends the head request as a GET with its text
 * appended to the URL, then removes it whether or not it succeeded. A successful response must
 * start with the header string; its body is cut into records of a 3-character type and a 7-digit
 * decimal length, each passed to the subclass's onData, and onError(type, null) then reports
 * success. parseRecords and indexRecords decode nested records, writing RII results and CUT update
 * info into AppController.settings. Subclasses supply appendDeviceParams, onData and onError.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class NetworkTask implements Runnable {

   /**
    * Maps the exception type to a localized message and shows it for 4000 ms. Other exception
    * types show their own message, which can be null. A null error shows nothing.
    */
   public static void showError(Exception error) {
      if (error != null) {
         MessageCanvas msgCanvas;
         String message;

         if (error instanceof ConnectionNotFoundException) {
            msgCanvas = MessageCanvas.getInstance();
            message = AppController.settings.getString("STR_CONN_NOT_FOUND");

         } else if (error instanceof IOException) {
            msgCanvas = MessageCanvas.getInstance();
            message = AppController.settings.getString("STR_NO_RESPONSE_FROM_SERVER");

         } else if (error instanceof NullPointerException) {
            msgCanvas = MessageCanvas.getInstance();
            message = AppController.settings.getString("STR_NO_DATA");

         } else if (error instanceof SecurityException) {
            msgCanvas = MessageCanvas.getInstance();
            message = AppController.settings.getString("STR_CONNECTION_LOST");

         } else {
            msgCanvas = MessageCanvas.getInstance();
            message = error.getMessage();
         }

         msgCanvas.showText(message, 4000L, 200);
      }
   }

   public boolean running = false;
   /**
    * Uses an empty url and an empty header; parseResponse compares the first header.length()
    * bytes, so an empty header accepts any response.
    */
   public NetworkTask() { init("", ""); }
   public NetworkTask(String url, String header) { init(url, header); }

   /**
    * Resets running and gives the task a new HttpClient and empty params; the queue and thread are
    * left as they are, so pending requests survive.
    */
   public final void init(String url, String header) {

      this.running = false;
      this.http = new HttpClient();
      this.url = url;
      this.requestParams = new StringBuffer();
      String platform = System.getProperty("microedition.platform");

      StringBuffer defaultParams = new StringBuffer();

      this.header = header;
   }

   public boolean isRunning() { return this.running; }

   private StringBuffer requestParams;
   public boolean stopped = false;
   /**
    * FIFO of pending Request objects, created by the first enqueue; only the head is ever
    * processed.
    */
   private Vector queue;
   public String url;
   public HttpClient http;

   /**
    * Holds a request only while enqueue builds it and is reset to null afterwards.
    */
   private Request current = null;

   public Thread thread;
   public boolean forced = false;
   /**
    * Grows by pollInterval on each idle sleep while timing is true, and stops growing once past
    * TIMEOUT: with 60000 and 100 it stops at 60100.
    */
   public int elapsed = 0;
   public String header;


   /**
    * Static, so a cancel from any task is seen by all tasks; processNext clears it before each
    * request and rejects a response that arrives while it is set.
    */
   public static boolean cancelled = false;
   private boolean timing = false;
   public boolean ready = true;
   public String requestType;
   public static int TIMEOUT = 60000;
   public static int pollInterval = 100;
   private boolean updateAvailable = false;
   public String updateUrl;
   public String updateMessage;

   public String getUpdateUrl() { return updateUrl; }

   /**
    * Queues a request for oldurl, or for the current url when oldurl is null, then clears stopped
    * and starts the worker if none exists. Exceptions are swallowed, so a failure drops the
    * request without notice.
    */
   public final void enqueue(String requestData, String oldurl, String type) {
      try {
         if (queue == null)
            queue = new Vector();

         String target = oldurl != null ? oldurl : this.url;

         current = new Request(type, target);
         current.appendText(requestData);
         queue.addElement(current);

         stopped = false;
         startThread();
         current = null;
      } catch (Exception error) {
      }
   }

   public final void dequeue() {
      if (queue.size() > 0)
         queue.removeElementAt(0);
   }

   /**
    * The loop exits after its current step once stopped is set; clearing the field lets the next
    * startThread create a new worker.
    */
   public final void stop() {
      stopped = true;
      thread = null;
   }

   /**
    * Only one worker at a time: a thread is created only while the field is null.
    */
   public final void startThread() {
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   /**
    * Loops until stopped. An exception that escapes processNext cancels the connection, removes
    * the head request and reports the error through onError.
    */
   public final void run() {
      while (!stopped) {
         if (queue != null && queue.size() > 0) {
            try {
               processNext();
            } catch (Exception error) {

               setCancelled(true);
               forced = false;
               dequeue();
               onError(requestType, error);
            }
         } else {
            try {
               Thread.sleep(pollInterval);
               if (timing && elapsed <= TIMEOUT) elapsed += pollInterval;
            } catch (Exception error) {
            }
         }
      }
   }

   /**
    * Sends the head request and removes it in the finally block. The URL is the request's url,
    * followed by its text with the device params appended, with any ';' suffix kept at the end.
    */
   private void processNext() throws Exception {
      Object resp = null;
      Request nextReq = (Request) queue.elementAt(0);
      try {
         if (queue != null && queue.size() > 0) {
            int status = 0;
            StringBuffer urlbuffer = new StringBuffer();
            url = nextReq.url;

            this.requestType = nextReq.type;

            StringBuffer postdata = new StringBuffer();

            StringBuffer postBuffer = nextReq.buffer;

            appendDeviceParams(postBuffer);

            requestParams = postBuffer;
            // query parameters go before any ';' connection options
            if (url.indexOf(";") > 0) {
               int paramsIndx = url.indexOf(";");
               urlbuffer.append(url.substring(0, paramsIndx));
               urlbuffer.append(requestParams);
               urlbuffer.append(url.substring(paramsIndx));
            } else
               urlbuffer = urlbuffer.append(url).append(requestParams);

            // passThrough returns its argument unchanged.
            String url = passThrough(urlbuffer.toString());

            http.url = url;
            cancelled = false;

            // open under the controller's lock when one is set
            if (AppController.getInstance().lock != null) {
               synchronized (AppController.getInstance().lock) {
                  http.open();
               }
               // The lock is cleared after one use, so only the first open after it is set is
               // serialized.
               AppController.getInstance().lock = null;
            } else http.open();

            // All parameters travel in the URL of the GET; openOutputStream is still called before
            // the response is read.
            http.setMethod("GET");
            http.setHeader("accept-language", AppController.locale);
            http.openOutputStream();

            byte[] respData = http.readResponse();
            int respStatus = http.getResponseCode();

            // Success needs a non-empty body and status 200. Status 0 raises
            // ConnectionNotFoundException, which showError maps to STR_CONN_NOT_FOUND; any other
            // status raises a generic exception.
            if (respData.length > 0 && respStatus == 200) {
               http.close();

               running = false;

               AppController.localized = true;

               // A cancel during the read turns the response into an exception carrying the
               // localized cancel message, which UpdateChecker.onError recognizes.
               if (cancelled) {
                  running = false;
                  throw new Exception(AppController.settings.getString(StatusCodes.CANCEL_MESSAGE));
               } else {
                  parseResponse(respData);

                  // success!
                  onError(requestType, null);
               }

            } else if (respStatus == 0)
               throw new ConnectionNotFoundException("NRFS");
            else
               throw new Exception("Error...");
         }

      } catch (Exception error) {

         // Until setup is done (APP_SETUP_DONE is 0; it defaults to 10 when unset), a failure
         // clears the localized flag that a success sets.
         if (AppController.settings.getInt("APP_SETUP_DONE", 10) == 0)
            AppController.localized = false;

         setCancelled(true);

         forced = false;
         onError(requestType, error);
      } finally {
         dequeue();
      }

   }

   public static String passThrough(String url) { return url; }

   /**
    * Closes the connection and clears running; the flag is static, so the cancel affects every
    * task.
    */
   public void setCancelled(boolean cancelled) {
      NetworkTask.cancelled = cancelled;

      running = false;
      http.close();
   }

   public abstract void onData(String type, byte[] data, int offset, int length);

   public abstract void onError(String type, Exception error);

   // override to add any required parameters
   public abstract void appendDeviceParams(StringBuffer template);

   /**
    * After the header, each record is 3 type bytes, 7 ASCII digits of length, then that many
    * bytes. Example: header "TSPSR10" followed by "UPD0000012" and 12 bytes calls onData("UPD",
    * response, 17, 12). Any exception, including a bad length, stops parsing silently, but records
    * already delivered stay delivered.
    */
   private void parseResponse(byte[] response) {

      try {
         if (response != null && response.length > 0) {
            String hdr = new String(response, 0, header.length());

            if (header.equals(hdr)) {
               boolean parsing = true;
               int indx = header.length();

               String recordType = null;
               String recordLen = null;
               int rlen = 0;

               while (parsing) {

                  recordType = new String(response, indx, 3);
                  indx += 3;

                  recordLen = new String(response, indx, 7);
                  indx += 7;

                  rlen = Integer.parseInt(recordLen);
                  // Throws before onData when the length runs past the array, so onData never
                  // receives an out-of-range slice.
                  checkRecordLength(response, indx, rlen);

                  onData(recordType, response, indx, rlen);

                  indx += rlen;

                  if (indx >= response.length) {
                     parsing = false;
                  }
               }
            }
         }

         System.gc();
      } catch (Exception error) {
      }
   }

   /**
    * Walks records like parseResponse, but starts at indx with no header check. RII records go to
    * handleRequestResult, CUT records to parseUpdateInfo and all other types to dispatchAsv. ready
    * stays false until the end of the data is reached; exceptions propagate to the caller and
    * leave ready false.
    */
   public final void parseRecords(byte[] data, int indx) {
      ready = false;
      boolean parsing = true;

      String recordType = null;
      String recordLen = null;
      int rlen = 0;
      while (parsing) {
         recordType = new String(data, indx, 3);
         indx += 3;

         recordLen = new String(data, indx, 7);
         indx += 7;

         rlen = Integer.parseInt(recordLen);
         checkRecordLength(data, indx, rlen);
         if ("RII".equals(recordType)) {
            handleRequestResult(data, indx, rlen);
         } else if ("CUT".equals(recordType)) {
            parseUpdateInfo(data, indx, rlen);
         } else {
            dispatchAsv(recordType, data, indx, rlen);
         }

         indx += rlen;
         if (indx >= data.length) {
            parsing = false;
            this.ready = true;
         }
      }
   }

   /**
    * Reads the MUT, MSG (UTF-8) and FUD sub-records; MUT and MSG overwrite updateUrl and
    * updateMessage only when present. Only a FUD value of "true", in any case, stores the update
    * url, message, a zero check time and the current MIDlet-Version. A missing FUD clears the
    * flag, and IS_FORCED_UPDATE is saved as "1" or "0" every time.
    */
   private void parseUpdateInfo(byte[] data, int indx, int length) {

      Hashtable recs = new Hashtable(4);
      AppStorage settings = AppController.settings;

      indexRecords(recs, data, indx, length);

      Segment idxRec;
      // update url
      if ((idxRec = (Segment) recs.get("MUT")) != null) {
         updateUrl = new String(data, idxRec.start, idxRec.length);
      }
      // update message
      if ((idxRec = (Segment) recs.get("MSG")) != null) {
         try {
            updateMessage = new String(data, idxRec.start, idxRec.length, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }
      // forced update flag
      if ((idxRec = (Segment) recs.get("FUD")) != null) {
         String fudStr = new String(data, idxRec.start, idxRec.length);
         updateAvailable = fudStr.toLowerCase().equals("true");
         if (updateAvailable) {
            settings.putSetting("NEW_MIDLET_URL", updateUrl);
            settings.putSetting("NEW_SWAVAILABLE_MSG", updateMessage);
            settings.putSetting("UPDCHKTIME", String.valueOf(0));
            settings.putSetting("MIDLET_VERSION", AppController.midlet.getAppProperty("MIDlet-Version"));
         }
      } else {
         updateAvailable = false;
      }
      settings.putSetting("IS_FORCED_UPDATE", updateAvailable ? "1" : "0");
      settings.saveSettings();
   }

   /**
    * Takes RID up to its first ':' ("logo:2" becomes "logo"; a ':' at position 0 is kept), RTY as
    * the type and the RVA slice as the value, and passes them to dispatchResult.
    */
   private void handleRequestResult(byte[] data, int indx, int length) {

      String id = null;
      String type = null;

      Hashtable recs = new Hashtable(10);

      indexRecords(recs, data, indx, length);

      Segment idxRec;
      if ((idxRec = (Segment) recs.get("RID")) != null) {
         // strip any suffix after ':' from the id
         id = new String(data, idxRec.start, idxRec.length);
         int sep = id.indexOf(':');
         if (sep > 0) {
            id = id.substring(0, sep);
         }
      }
      if ((idxRec = (Segment) recs.get("RTY")) != null) {
         type = new String(data, idxRec.start, idxRec.length);
      }
      // value
      idxRec = (Segment) recs.get("RVA");

      dispatchResult(type, id, data, idxRec.start, idxRec.length);
   }

   // apply a settings version or a settings reset record
   public static void dispatchAsv(String recordType, byte[] data, int indx, int rlen) {

      // ASV stores the record's bytes as the setting "ASV"; ARS deletes both the stores and the
      // settings; any other type is ignored.
      if ("ASV".equals(recordType)) {
         String buildVers = new String(data, indx, rlen);
         AppController.settings.putSetting("ASV", buildVers);
      } else if ("ARS".equals(recordType)) {
         AppController.settings.deleteStores(null);
         AppStorage.deleteSettings(null);
      }

   }

   /**
    * IMG values are stored as raw bytes under id; other types are decoded as UTF-8 and stored as
    * an entry, and decoding errors are ignored. A null data array removes the id instead of
    * storing it.
    */
   public static void dispatchResult(String type, String id, byte[] data, int indx, int rlen) {
      if (type.equals("IMG")) {
         if (data != null) {
            AppController.settings.storeBytes(null, id, data, indx, rlen);
         } else {
            AppController.settings.removeRecord(id);
         }
      } else {
         if (data != null) {
            try {
               String value = new String(data, indx, rlen, "UTF-8");
               AppController.settings.putEntry(id, value);
            } catch (Exception e) {
            }
         } else
            AppController.settings.deleteEntry(null, id);
      }
   }

   // index all (type, start, len) records contained in data
   public final static void indexRecords(Hashtable recs, byte[] data, int indx, int length) {

      // Sub-records use the same 3 + 7 layout, and each id maps to a Segment holding an absolute
      // start and a length, with a repeated id keeping its last Segment. loop stays at the
      // region's start so the walk ends once length bytes have been consumed.
      boolean parsing = true;
      String id = null;
      int len = 0, loop = indx;

      while (parsing) {
         id = new String(data, indx, 3);
         indx += 3;

         // skip bytes until a 7-digit length parses
         boolean scanDone = false;

         // When the 7 bytes after an id are not digits, moves forward one byte at a time until
         // they parse or the region ends; in the second case len keeps its previous value.
         while (!scanDone && indx - loop < length) {
            try {
               len = Integer.parseInt(new String(data, indx, 7));
               scanDone = true;
            } catch (NumberFormatException e) {
               // next
               indx++;
            }
         }

         indx += 7;
         // Throws IndexOutOfBoundsException when a length runs past the data, which ends indexing
         // and propagates to the caller.
         checkRecordLength(data, indx, len);

         Segment seg = new Segment();
         seg.start = indx;
         seg.length = len;

         indx += len;
         if (indx - loop >= length) {
            parsing = false;
         }
         // register pointer to data by id
         recs.put(id, seg);
      }
   }

   /**
    * Rejects negative values and any slice that ends past the data: with 20 bytes, indx 15 and len
    * 6 fail because 6 > 5. Comparing against data.length - indx avoids overflow in indx + len.
    */
   private static void checkRecordLength(byte[] data, int indx, int len) {
      if (len < 0 || indx < 0 || indx > data.length || len > data.length - indx)
         throw new IndexOutOfBoundsException();
   }

   /**
    * Builds "?cmd=type&respacktype=mode&appsettingsver=targetBuild&clientver=clientBuild" and
    * queues it against the current url, with type as the request type that onError later receives.
    */
   public final void sendRequest(String type, String mode, String targetBuild, String clientBuild) {

      StringBuffer postBuffer = new StringBuffer("?cmd=");

      postBuffer.append(type);

      postBuffer.append("&").append("respacktype").append("=").append(mode);
      postBuffer.append("&").append("appsettingsver").append("=").append(targetBuild);
      postBuffer.append("&").append("clientver").append("=").append(clientBuild);

      enqueue(postBuffer.toString(), null, type);

      this.running = true;
   }

   /**
    * sendRequest has already started the worker through enqueue; this sets forced from startup so
    * a successful reply triggers the completion callback.
    */
   public void requestAppUpdates(String responseMode, String targetBuild, String clientBuild, boolean startup) {
      sendRequest("getappupdates", responseMode, targetBuild, clientBuild);
      this.running = true;
      forced = startup;
      stopped = false;
      startThread();
   }

   public void checkForUpdates(String responseMode, String targetBuild, String clientBuild, boolean forcedUpdate) {
      sendRequest("checkforupdates", responseMode, targetBuild, clientBuild);
      this.running = true;
      forced = forcedUpdate;
      stopped = false;
      startThread();
   }

}
