/*
 * Runs as a background thread that sends queued chat sessions over HTTP as WBXML requests and
 * passes finished ones to callers through a ready queue. Each pass of run sends the sessions
 * marked for sending and decodes 200 replies through a parser that shares the pending vector. It
 * then sweeps sessions that are done or timed out into the ready queue, which nextRequest drains.
 * Notification lines arrive from a wireless message connection and from per-account socket workers
 * and reach handleMessage, which queues fetch sessions (opcode 33) or updates a contact's status.
 * cancelAccountRequests fails an account's sessions and keeps most of them out of the ready queue
 * until unblockAccount is called.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ts.im.ui.IM;

public final class ChatManager extends Thread {

    /**
     * Shared by every instance and by the workers; the constructor takes it from
     * AppController.settings, so it is null until one manager has been built.
     */
    private static AppStorage settings;
    /**
     * Finished sessions waiting for nextRequest, oldest first.
     */
    private Vector readyQueue;
    /**
     * Sessions still being sent or awaiting a result; the WbxmlParser gets this same Vector, and
     * the removal loops synchronize on it.
     */
    private Vector requests;
    private HttpClient httpTransport;
    private WbxmlParser responseDecoder;
    /**
     * Absolute time in milliseconds after which checkDeadline closes the transport under
     * currentRequest; 0 means no deadline is armed.
     */
    private long deadline;
    /**
     * Static, so setTimeout raises it for every instance; pollMessages uses it as the minimum gap
     * between timed polls of an account.
     */
    private static long timeoutMs;
    private boolean paused;
    public MessageConnection messageConnection;
    public String proxyServer;
    public boolean stopRequested = false;
    /**
     * Accounts cancelled by cancelAccountRequests; lookups use contains, which compares with
     * equals.
     */
    private Vector blockedAccounts;
    /**
     * Sleep in milliseconds between passes of run.
     */
    public int pollIntervalMs = 250;
    /**
     * Set by openRequestStream before connecting and cleared by sendRequest, so nextRequest and
     * checkDeadline can close the transport under an exchange in progress.
     */
    public Session currentRequest = null;
    /**
     * Set by openRequestStream when the session was no longer pending; sendRequest reads it to
     * tell that case apart from a stream that failed to open.
     */
    public boolean retryPending = false;
    public Vector workers = new Vector();

    /**
     * Resuming calls extendDeadline on every pending session, so time spent paused does not count
     * against them; passing the current value does nothing.
     */
    public final void setPaused(boolean paused) {
        if (paused != this.paused) {
            if (!paused) {
                for (int i = 0; i < requests.size(); i++) {
                    Session request = (Session) requests.elementAt(i);
                    request.extendDeadline();
                }
            }

            this.paused = paused;
        }
    }

    private void clearPaused() {
        paused = false;
    }

    public ChatManager() {
        this.readyQueue = new Vector(30);
        this.requests = new Vector(15, 1);
        this.blockedAccounts = new Vector();
        httpTransport = new HttpClient();
        // The parser receives this manager and the live pending vector, so decoding a reply can
        // act on the sessions queued here.
        responseDecoder = new WbxmlParser(this, this.requests);
        Session.initDigits();
        ChatManager.settings = AppController.settings;

        // PTI is in seconds, as in setTimeout and the CIR worker.
        ChatManager.timeoutMs = ChatManager.settings.getInt(StatusCodes.TIMEOUT_KEY, 10) * 1000L;
        // A non-positive setting falls back to 40 seconds; a setting of 10 gives 10000 ms.
        if (ChatManager.timeoutMs <= 0) {
            ChatManager.timeoutMs = 10 * 4000;
        }

        // The push listener is started only when a message URL is configured.
        if (!GraphicsUtils.isEmpty(IM.messageUrl)) {
            try {
                this.messageConnection = (MessageConnection) Connector.open(IM.messageUrl);

                if (this.messageConnection != null) {
                    // listens for incoming messages and hands their text to handleMessage
                    new Thread() {
                        public void run() {
                            while (true) {
                                try {
                                    // The field is read again on every pass, so a connection
                                    // installed by resetConnection is used by the next receive.
                                    MessageConnection mc = messageConnection;
                                    // A failed receive is swallowed by the catch below, and the
                                    // loop calls receive again.
                                    Message m = mc.receive();
                                    String content = null;
                                    if (m instanceof TextMessage) {
                                        content = ((TextMessage) m).getPayloadText();
                                    } else if (m instanceof BinaryMessage) {
                                        content = new String(((BinaryMessage) m).getPayloadData());
                                    }

                                    // Text and binary payloads both arrive as a String; any other
                                    // message type passes null, which handleMessage rejects.
                                    handleMessage(content);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }.start();
                }
            } catch (Exception e) {
                // With messagingFailed set, pollMessages queues a timed poll for each ready
                // account every timeoutMs.
                IM.messagingFailed = true;
            }
        }

        // Read once here; openRequestStream uses this copy to choose a proxy.
        proxyServer = settings.getString("PROXYSERVER");
        clearPaused();
    }

    /**
     * Returns false and queues nothing for a null session; otherwise it appends without checking
     * for duplicates.
     */
    public final boolean addRequest(Session session) {
        boolean added = true;
        if (session != null) {
            this.requests.addElement(session);
        } else {
            added = false;
        }
        return added;
    }

    public final Session nextRequest() {
        // Expired deadlines are handled first, so a stalled exchange is cut before a result is
        // handed out.
        checkDeadline();
        // Closes the transport under an in-flight request whose account has been blocked, unless
        // its opcode is 287.
        if ((currentRequest != null) && (currentRequest.opcode != 287)) {
            if (blockedAccounts.contains(currentRequest.account)) {
                httpTransport.close();
            }
        }
        // Returns null when no finished session is waiting.
        return (Session) popFirst(readyQueue);
    }

    /**
     * Takes seconds and only ever raises the limit: with timeoutMs at 10000, setTimeout(5) leaves
     * it unchanged and setTimeout(30) makes it 30000.
     */
    public static final void setTimeout(int timeout) {
        timeout *= 1000;
        if (timeout > ChatManager.timeoutMs) {
            ChatManager.timeoutMs = timeout;
        }
    }

    /**
     * Each pass sends, polls and then sleeps pollIntervalMs; the stop flags are checked only after
     * a full pass, so at least one pass always runs.
     */
    public final void run() {
        for (;;) {
            try {
                processRequests();
                if (!IM.pollBlocked) {
                    pollMessages();
                }
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory ends the thread at once and skips the transport close
                // below; any other exception just ends the pass.
                return;
            } catch (Exception e) {
            }
            if ((stopRequested) || (AppController.debug)) {
                break;
            }
        }

        if (httpTransport != null) {
            httpTransport.close();
        }
    }

    private void pollMessages() {

        if (!paused) {
            IM manager = IM.getInstance();
            final byte count = manager.getAccountCount();
            for (short i = 0; i < count; i++) {
                Account account = manager.getAccount(i);
                // Accounts with index 0 are skipped; the nonzero index is passed as the source to
                // newRequest, which returns null for 0.
                if (account.index != 0) {
                    if (account.state >= 9) {
                        long now = System.currentTimeMillis();
                        // Due when the last poll is older than timeoutMs: with timeoutMs 10000,
                        // lastUpdate 1000 and now 12000, 11000 < 12000, so a poll is queued.
                        boolean pollDue = (account.lastUpdate + timeoutMs < now);
                        boolean messagingFailed = IM.messagingFailed;
                        // A muted flag forces one immediate poll and is then cleared; otherwise
                        // timed polls run only after push messaging has failed.
                        if (account.muted || (messagingFailed && pollDue)) {
                            account.muted = false;
                            Session session = newRequest(33, account.index);
                            session.account = account;
                            this.requests.addElement(session);
                            account.lastUpdate = System.currentTimeMillis();
                            // processRequests is called at once instead of waiting for the next
                            // pass of run.
                            this.processRequests();
                        }
                    } else {
                        // Accounts below state 9 keep getting stamped, so once they reach state 9
                        // the first timed poll waits a full timeoutMs.
                        account.lastUpdate = System.currentTimeMillis();
                    }
                }

            }
            findPendingRequest();
        }
    }

    /**
     * Every pending session of the account gets the status and leaves the pending vector; it goes
     * to the ready queue unless the account is blocked, and an opcode 287 session goes there even
     * then.
     */
    private final void setRequestStatus(Account account, int statusCode) {
        synchronized (this.requests) {
            // Walking backwards keeps the indices valid while elements are removed.
            for (int i = requests.size() - 1; i >= 0; i--) {
                Session request = (Session) requests.elementAt(i);
                if (request.account.equals(account)) {
                    request.statusCode = statusCode;
                    requests.removeElementAt(i);
                    if (!blockedAccounts.contains(account) || (request.opcode == 287)) {
                        addToQueue(readyQueue, request);
                    }
                }
            }
        }
    }

    public final void unblockAccount(Account account) {
        blockedAccounts.removeElement(account);
    }

    /**
     * A session starting at position 0 gets at most three attempts, because position is bumped on
     * each failure and retries stop once it has reached 2.
     */
    private final void sendRequest(Session session) {

        int retryCount = 0;
        boolean retry = false;
        do {
            retry = false;
            try {
                StatusBar manager = StatusBar.getInstance();
                manager.startAnimation();

                // Null means either that the session was no longer pending (retryPending is set)
                // or that the output stream could not be opened.
                final OutputStream output = openRequestStream(session);

                if (output != null) {
                    byte[] responseBytes = httpTransport.readResponse();

                    ByteArrayInputStream srcStream = new ByteArrayInputStream(responseBytes);

                    Account account = session.account;

                    int responseCode = httpTransport.getResponseCode();

                    int len = httpTransport.getContentLength();
                    // The Set-Cookie value, minus a leading colon, is stored on the account, and
                    // openRequestStream sends it back as the Cookie header on later requests.
                    String cookie = httpTransport.getHeader("Set-Cookie");
                    if (cookie != null) {
                        account.avatarUrl = cookie.startsWith(":") ? cookie.substring(1).trim() : cookie;
                    }
                    session.handleReply(responseCode, len);

                    if (responseCode == 200) {
                        if (len > 0) {
                            responseDecoder.parse(srcStream);
                        } else if (session.opcode == 33) {
                            synchronized (requests) {
                                session.fail();
                                for (int i = requests.size() - 1; i >= 0; i--) {
                                    Session queued = (Session) requests.elementAt(i);
                                    if ((queued.opcode == 33) && (queued.account == account)) {
                                        requests.removeElement(queued);
                                    }
                                }
                            }
                        }
                        manager.resetAnimation();
                    } else {
                        // skip the rest of the error body before failing
                        if (len > 0) {
                            // For example, with len 200 all 200 bytes are read at once; with len
                            // 2000 up to 1000 are read and the rest is skipped one byte at a time,
                            // stopping early at the end of the stream.
                            int readSize = (len > 300) ? 1000 : len;
                            byte[] buf = new byte[readSize];
                            readSize = srcStream.read(buf, 0, readSize);
                            if (readSize < (len)) {
                                for (int i = 0; i < (len - readSize); i++) {
                                    if (srcStream.read() < 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        // The throw sends a non-200 reply into the retry handling below.
                        throw new Exception("HTTP Error: " + responseCode);
                    }

                    deadline = 0;
                } else {
                    // The request is no longer pending, so if it is not done and not awaiting its
                    // result it moves straight to the ready queue instead of being sent.
                    if (retryPending && !session.isDone() && session.state != 2) {
                        addToQueue(readyQueue, session);
                        requests.removeElement(session);
                    } else {
                        if (!retryPending) {
                            // A stream that could not be opened marks the session with status -3
                            // and ends the attempt without a retry.
                            session.statusCode = -3;
                        }
                    }
                }
                deadline = 0;
                currentRequest = null;
            } catch (ConnectionNotFoundException e) {
                // An unreachable host is not retried: every pending session of the account is
                // finished with status -10.
                currentRequest = null;
                deadline = 0;
                StatusBar.getInstance().resetAnimation();
                setRequestStatus(session.account, -10);
                httpTransport.close();
                return;
            } catch (Exception e) {
                if (!blockedAccounts.contains(session.account)) {
                    if (session.position++ < 2) {
                        retry = true;
                        // The status text is the "RR" setting followed by the attempt number in
                        // parentheses, such as "(1)" after the first failure.
                        String errorLog = (new StringBuffer()).append(settings.getString("RR")).append("(").append(session.position).append(")").toString();
                        StatusBar manager = StatusBar.getInstance();
                        manager.setLastSender(errorLog, session.account);
                        deadline = 0;
                        // Status -12 marks a request cancelled by cancelAccountRequests, so it is
                        // not prepared for another attempt.
                        if (session.statusCode != -12) {
                            session.prepareRetry();
                        }
                    } else {
                        retry = false;
                        // After the last attempt, every pending session of the account is finished
                        // with status -2.
                        setRequestStatus(session.account, -2);
                        currentRequest = null;
                        deadline = 0;
                    }
                } else {
                    // A session of a blocked account is failed with status -2 and never retried.
                    session.fail();
                    session.statusCode = -2;
                    currentRequest = null;
                }
                StatusBar.getInstance().resetAnimation();
                // The transport is closed after every failure, so a retry opens a fresh connection
                // in openRequestStream.
                httpTransport.close();
            }
        } while (retry);

    }

    /**
     * Only sessions whose sessionId is 2 are sent; when completeRequest removes one, i-- keeps the
     * loop from skipping the element that shifts into its slot.
     */
    private final void processRequests() {
        // Any exception abandons the rest of this pass, and run tries again after its sleep.
        try {
            for (int i = 0; i < requests.size(); i++) {
                Session session = (Session) requests.elementAt(i);
                if (session.sessionId == 2) {
                    sendRequest(session);
                    httpTransport.close();
                    if (completeRequest(session)) {
                        i--;
                    }
                }
            }
            // A second sweep catches sessions that finished without a send here, such as ones that
            // timed out.
            completeFinished();
            StatusBar manager = StatusBar.getInstance();
            manager.resetAnimation();
        } catch (Exception e) {
        }

    }

    /**
     * Pausing disarms the deadline; otherwise a passed deadline closes the transport under the
     * request in progress and disarms itself.
     */
    private final void checkDeadline() {
        if (paused) {
            deadline = 0;
            return;
        }
        if (deadline != 0) {
            if (deadline < System.currentTimeMillis()) {
                if (currentRequest != null) {
                    httpTransport.close();
                }
                deadline = 0;
            }
        }
    }

    /**
     * Returns an open request body with everything already written, or null; the caller then reads
     * the reply from httpTransport.
     */
    private final OutputStream openRequestStream(Session requestObj) throws IOException {
        Session request;
        OutputStream output = null;

        // Cleared first so that sendRequest never sees a value left over from an earlier session.
        retryPending = false;

        boolean headerWritten = false;
        // The cast requires every queued session to be an ApiRequest, which is what newRequest
        // produces.
        request = (ApiRequest) requestObj;

        Account account = request.account;

        request.clientId = account.password;

        if (!request.isPending()) {
            retryPending = true;
            return null;
        }
        // The account's username field serves as the endpoint URL given to the transport.
        httpTransport.url = account.username;
        httpTransport.proxy = null;

        if (!GraphicsUtils.isEmpty(proxyServer)) {
            // With a proxy configured, opcode 285 always uses it, and other opcodes use it only
            // for "msn" or "yhoo" accounts.
            switch (request.opcode) {
                case 285:
                    httpTransport.proxy = proxyServer;
                    break;
                default:
                    if ((account.isProtocol("msn")) || (account.isProtocol("yhoo"))) {
                        httpTransport.proxy = proxyServer;
                    }
            }
        }

        long defaultTimeout = 30 * 1000;
        // A 30-second deadline is armed before connecting, so checkDeadline can cut a connection
        // that hangs during open or write.
        deadline = System.currentTimeMillis() + defaultTimeout;
        currentRequest = request;
        if (IM.appContext.pendingConnection != null) {
            // The open waits for any holder of that object's lock; the reference is then cleared,
            // so only the first open after it is set waits.
            synchronized (IM.appContext.pendingConnection) {
                httpTransport.open();
            }
            IM.appContext.pendingConnection = null;
        } else {
            httpTransport.open();
        }
        if (request.account.avatarUrl != null) {
            httpTransport.setHeader("Cookie", request.account.avatarUrl);
        }

        httpTransport.setHeader("Content-Type", "application/vnd.wv.csp.wbxml");

        httpTransport.setHeader("User-Agent", "Profile/MIDP-2.0 Constants/CLDC-1.0");

        httpTransport.setHeader("accept-language", AppController.locale);

        httpTransport.setHeader("Accept", "application/vnd.wv.csp.wbxml,application/vnd.wv.csp.cir,application/vnd.wv.csp.sms");
        if (IM.callingLineId != null) {
            httpTransport.setHeader("x-up-calling-line-id", IM.callingLineId);
        }

        output = httpTransport.openOutputStream();

        // A failed open closes the transport and returns null with retryPending false, which
        // sendRequest turns into status -3.
        if (output == null) {
            httpTransport.close();
            StatusBar.getInstance().resetAnimation();
            return null;
        }

        // The header, dispatch and footer writes below take no stream argument, so the stream is
        // registered here before them.
        Session.setLogStream(output);

        // Opcodes other than 285 and 2565 start the body with the account key. Opcode 285 starts
        // with the handle for yhoo accounts and with writeLoginHeader otherwise. Opcode 2565 gets neither
        // prefix nor trailing marker.
        if ((request.opcode != 285) && (request.opcode != 2565)) {

            ApiRequest.writeSessionHeader(request.getAccountKey(), account.rows);
            headerWritten = true;

        } else if (request.opcode != 2565) {
            if (account.isProtocol("yhoo")) {
                ApiRequest.writeResumeHeader(account.profileName);
            } else {
                ApiRequest.writeLoginHeader(account.rows);
            }

            headerWritten = true;
        }

        if (request != null) {
            request.dispatch();
        }

        if (headerWritten) {
            ApiRequest.writeFooter();
        }

        return output;
    }

    /**
     * Returns true when the session has left the pending vector, so callers walking it by index
     * step back one.
     */
    private final boolean completeRequest(Session session) {
        int statusCode = 0;
        if (session.isDone() || session.isTimedOut()) {

            // A request whose result never came within its deadline is not a success.
            if (session.isTimedOut()) {
                session.statusCode = -1;
            }
            statusCode = session.statusCode;

            boolean isSpecial = false;

            // Opcodes 272 and 287, and statuses 600, 601 and 604, finish every pending session of
            // the account with this status through setRequestStatus, not just this one.
            switch (session.opcode) {
                case 272:
                case 287:

                    isSpecial = true;
                    break;
            }
            switch (statusCode) {
                case 600:
                case 601:
                case 604:

                    isSpecial = true;
                    break;
            }
            if (isSpecial) {

                setRequestStatus(session.account, statusCode);
            } else {
                // Otherwise only this session is removed; it reaches the ready queue only if it is
                // still active and its account is not blocked, and an inactive session is dropped.
                if (session.active && !blockedAccounts.contains(session.account)) {
                    addToQueue(readyQueue, session);
                }
                requests.removeElement(session);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each removal steps the index back so that no session is skipped.
     */
    private final void completeFinished() {
        for (int i = 0; i < requests.size(); i++) {
            Session session = (Session) requests.elementAt(i);
            if (completeRequest(session)) {
                i--;
            }
        }
    }

    /**
     * Source 2 is nonzero, so ApiRequest is always asked for a session.
     */
    public final Session createRequest(int opcode) {
        return newRequest(opcode, 2);
    }

    public static Session newRequest(int opcode, int source) {
        ApiRequest result = null;
        // A source of 0 yields null.
        if (source != 0) {
            result = ApiRequest.create(opcode);
        }
        return result;
    }

    public final void cancelAccountRequests(Account account) {
        Session session = null;

        // The account is listed once. Its sessions in both queues are failed with status -12 but
        // stay queued until unblockAccount removes the block.
        if (!blockedAccounts.contains(account)) {
            blockedAccounts.addElement(account);
        }

        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                session = (Session) requests.elementAt(i);
                // Matching uses equals here, while sendRequest and isActive compare accounts by
                // identity.
                if (account.equals(session.account)) {
                    session.fail();
                    session.statusCode = -12;
                }
            }
        }
        synchronized (readyQueue) {
            for (int i = 0; i < readyQueue.size(); i++) {
                session = (Session) readyQueue.elementAt(i);
                if (account.equals(session.account)) {
                    session.fail();
                    session.statusCode = -12;
                }
            }
        }
    }

    /**
     * True while any pending session belongs to the account, compared by identity; sessions in the
     * ready queue are not counted.
     */
    public final boolean isActive(Account account) {
        for (int i = 0; i < requests.size(); i++) {
            Session session = (Session) requests.elementAt(i);
            if (session.account == account) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every account with an invalid header gets an opcode 33 session queued; with autoSelect on,
     * only the first such account is selected.
     */
    public final void loadPendingMessages() {
        boolean selected = false;
        Account account = null;
        for (int i = 0; i < IM.getInstance().getAccountCount(); i++) {
            if ((account = IM.getInstance().getAccount(i)) != null) {
                if (account.isHeaderInvalid()) {
                    Session session = this.createRequest(33);
                    session.account = account;
                    requests.addElement(session);
                    if ((IM.getInstance().autoSelect) && !selected) {
                        selected = true;
                        IM.getInstance().selectAccount(account);
                    }

                }
            }
        }
    }

    public final void startConnection(Account account) {
        int state = account.mode;
        // In mode 5 the worker stops trying to reconnect, so a restart resets it to 0 and the
        // backoff sequence begins again.
        if (state == 5) {
            account.mode = 0;
        }
        // Verify if it's already running.
        ConnectionWorker found = null;
        // There is at most one worker per account, matched with equals; a second call for an
        // account that already has one only gets the mode reset above.
        for (int i = 0; i < workers.size(); i++) {
            ConnectionWorker worker = (ConnectionWorker) workers.elementAt(i);
            if (worker.account.equals(account)) {
                found = worker;
                break;
            }
        }

        if (found == null) {
            // The worker starts its own thread in its constructor.
            ConnectionWorker target = new ConnectionWorker(account);
            workers.addElement(target);
        }
    }

    /**
     * Keeps a socket open to an account's notification server and
     * reconnects with growing delays when it fails.
     */
    private class ConnectionWorker implements Runnable {

        public Account account = null;
        public OutputStream output = null;
        public StreamConnection connection = null;
        public DataInputStream input = null;
        public boolean running = true;
        /**
         * Idle time in milliseconds before a ping is sent.
         */
        public int timeoutMs;
        /**
         * Earliest time for the next connect attempt; 0 means no attempt is scheduled, as after a
         * successful connect.
         */
        public long nextCheck = 0;
        /**
         * Time at which the next idle ping is due; 0 disarms it while a ping awaits its answer.
         */
        public long deadline = 0;
        /**
         * Missed or unsent pings since the last line was received; more than 2 closes the socket.
         */
        public int failures = 0;
        /**
         * Time at which an unanswered ping counts as a failure, 60 seconds after it was sent; 0
         * when none is outstanding.
         */
        public long retryAt = 0;
        /* Minutes to wait before reconnecting, indexed by the account's mode. */
        private int[] backoffMinutes = {1, 5, 5, 20, 30};
        /**
         * Set by updateState for hidden accounts, so exceptions caught in run do not advance the
         * backoff state again before the next connect clears it.
         */
        private boolean gotError = false;
        /**
         * Number of unanswered pings tolerated before the worker is stopped.
         */
        private int retryLimit = 0;
        private final ChatManager manager;

        ConnectionWorker(Account value) {
            this.manager = ChatManager.this;
            this.account = value;
            // Read in seconds; a non-positive value becomes 75 seconds, so a setting of 10 pings
            // after 10000 ms of silence.
            int ptiTime = ChatManager.settings.getInt(StatusCodes.TIMEOUT_KEY, 10);
            this.retryLimit = ChatManager.settings.getInt(StatusCodes.RETRY_KEY, 10);
            if (this.retryLimit < 0) {
                // no limit set: idle pings never stop the worker
                this.retryLimit = Integer.MAX_VALUE;
            }
            if (ptiTime <= 0) {
                ptiTime = 75;
            }
            this.timeoutMs = ptiTime * 1000;
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * Any existing socket is closed first; the method cleans up and returns false if opening
         * the connection or writing HELO fails.
         */
        private boolean connect() {
            disconnect();
            gotError = false;
            try {
                // The account's displayName field holds the connection string passed to
                // Connector.open.
                String comm = account.displayName;
                connection = (StreamConnection) Connector.open(comm);
                input = (connection).openDataInputStream();
                output = (connection).openOutputStream();
                sendHelo();
                return true;
            } catch (Exception e) {
                disconnect();
                return false;
            }
        }

        /**
         * Each reference is nulled whether or not its close throws, so a later connect or read
         * never reuses a closed stream.
         */
        public final void disconnect() {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (Exception eio) {
                    input = null;
                }
            }

            if (output != null) {
                try {
                    output.close();
                    output = null;
                } catch (Exception eo) {
                    output = null;
                }
            }
            if (connection != null) {
                try {
                    (connection).close();
                    connection = null;
                } catch (Exception ec) {
                    connection = null;
                }
            }
        }

        private void sendHelo() throws Exception {
            // two-byte big-endian length followed by the key text
            byte[] key = account.buffer;
            // For example, a buffer starting 0x00 0x05 gives length 0 * 256 + 5 = 5, so "HELO " is
            // followed by the next five bytes and CRLF.
            int length = key[0] & 0xff;
            length = length * 256 + (key[1] & 0xFF);
            String encKey = new String(key, 2, length);
            String heloPrefix = "HELO ";
            String heloMessage = heloPrefix + encKey + "\r\n";
            output.write(heloMessage.getBytes());
            output.flush();
        }

        private void setState(Account curr, int state) {
            curr.mode = state;
        }

        public final void run() {
            // Characters of a line beyond the 100th are dropped; a partial line stays in this
            // buffer across passes until its newline arrives.
            char inline[] = new char[100];
            int count = 0;
            nextCheck = System.currentTimeMillis();
            int offset = 0;
            if (this.account.connected && !running) {
                running = true;
            }

            // The loop sleeps one second per pass and ends when stopConnection clears running or
            // the debug flag is set.
            while (!AppController.debug) {
                if (!running) {
                    break;
                }
                try {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    long currTime = System.currentTimeMillis();
                    int mode = account.mode;
                    // A connect is tried when a check is scheduled and the mode is not 5;
                    // nextCheck starts at the current time, so the first pass after the sleep
                    // connects straight away.
                    if ((nextCheck != 0) && (mode != 5)) {
                        boolean waitTimeExpired = (account.connected && nextCheck < currTime);

                        // Before nextCheck, and always in mode 4, the worker keeps waiting unless
                        // the account is flagged connected and the check time has passed.
                        boolean wait = ((nextCheck >= currTime) || mode == 4);
                        if (wait && !waitTimeExpired) {
                            if (account.connected) {
                                account.setConnected(false);
                            }
                            continue;
                        }
                        // A failed connect schedules the next try through updateState; success
                        // clears all timers, arms the first ping and sets mode 100.
                        if (!connect()) {
                            updateState(account, currTime);
                        } else {
                            retryAt = 0;
                            failures = 0;
                            nextCheck = 0;
                            deadline = currTime + timeoutMs;
                            setState(account, 100);
                        }
                    }
                    if (account.connected) {
                        account.setConnected(false);
                    }

                    // After a disconnect, input is null, so this call throws and the catch hands
                    // the failure to updateState.
                    int available = input.available();
                    String token = null;
                    if (available > 0) {
                        // Only bytes that are already available are read, stopping at the first
                        // newline; any bytes after it wait for the next pass.
                        for (int t = 0; t < available; t++) {
                            char c = (char) input.readByte();

                            if (c == '\r') {
                                continue;
                            }
                            if (c == '\n') {
                                token = new String(inline, offset, count);
                                count = 0;
                                break;
                            }
                            if (count < inline.length) {
                                inline[count] = c;
                                count++;
                            }
                        }
                    }
                    if (token == null) {
                        // Trace with timeoutMs 10000: after 10 s of silence a ping is sent and
                        // retryAt is armed 60 s later; each lapse of retryAt counts a failure and
                        // forces a new ping on the next pass, and the third failure closes the
                        // socket.
                        if ((deadline != 0) && (currTime >= deadline)) {
                            if (sendPing()) {
                                // Each unanswered idle ping raises account.unreadCount. Once it
                                // exceeds retryLimit, the account goes to mode 6 and its worker is
                                // stopped. Any line that answers (OK, WVCI) resets the count
                                // below.
                                int unreadCount = ++account.unreadCount;
                                if (unreadCount > retryLimit) {
                                    setState(account, 6);
                                    manager.stopConnection(account);
                                    account.loggedIn = false;
                                    account.unreadCount = 0;
                                }
                                deadline = 0;
                                retryAt = currTime + 60 * 1000;
                            } else {
                                // A ping that cannot be written counts as a failure and is tried
                                // again on the next pass, because deadline moves to now.
                                failures++;
                                deadline = currTime;
                                retryAt = 0;
                            }
                        }
                        if (retryAt != 0 && currTime >= retryAt) {
                            failures++;
                            deadline = currTime;
                        }
                        // More than two failures close the socket and stop pinging; the next read
                        // then fails and takes the reconnect path.
                        if (failures > 2) {
                            disconnect();
                            deadline = 0;
                        }
                        continue;
                    }

                    // Any complete line proves the link is alive, so all idle and retry timers
                    // and the count of unanswered pings restart. Lines beginning with OK are
                    // consumed here and never reach handleMessage.
                    account.unreadCount = 0;
                    deadline = System.currentTimeMillis() + timeoutMs;
                    retryAt = 0;
                    failures = 0;
                    nextCheck = 0;
                    String okString = "OK";
                    if (token.startsWith(okString)) {
                        continue;
                    }
                    // Any other complete line, such as WVCI or WVLR, goes to handleMessage.
                    manager.handleMessage(token);
                } catch (Exception e) {
                    if (!gotError) {
                        updateState(account, System.currentTimeMillis());
                    }
                }
            }
            disconnect();
        }

        /**
         * Only hidden accounts back off: each failure moves the mode one step along 100, 0, 1, 2,
         * 3, 4, mode 6 restarts at 1, and mode 4 moves to 5 only when the account is not logged
         * in. For an account that is not hidden, the worker is stopped instead.
         */
        private void updateState(Account account, long time) {
            if (account.hidden) {
                gotError = true;
                switch (account.mode) {
                    case 0:
                        setState(account, 1);
                        break;
                    case 1:
                        setState(account, 2);
                        break;
                    case 6:
                        setState(account, 1);
                        break;
                    case 2:
                        setState(account, 3);
                        break;
                    case 4:
                        if (!account.loggedIn) {
                            setState(account, 5);
                        }
                        break;
                    case 3:
                        setState(account, 4);
                        break;
                    case 100:
                        setState(account, 0);
                        break;
                }
                // Modes below 5 wait backoffMinutes[mode], so mode 3 gives 20 * 60000 = 1200000
                // ms; modes 5 and above clear nextCheck, so no further attempt is scheduled.
                if (account.mode < 5) {
                    nextCheck = time + (backoffMinutes[account.mode] * (60 * 1000));
                } else {
                    nextCheck = 0;
                }
            } else {
                manager.stopConnection(account);
            }
        }

        /**
         * Returns false when the write fails, including when no output stream is open.
         */
        private boolean sendPing() {
            try {
                String ping = "PING\r\n";
                output.write(ping.getBytes());
                output.flush();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Removes the first worker whose account is equal and closes its socket; the worker's loop
     * ends the next time it checks running.
     */
    public final void stopConnection(Account account) {
        ConnectionWorker found = null;
        for (int i = 0; i < workers.size(); i++) {
            ConnectionWorker worker = (ConnectionWorker) workers.elementAt(i);
            if (worker.account.equals(account)) {
                found = worker;
                workers.removeElementAt(i);
                break;
            }
        }

        if (found != null) {
            found.running = false;
            found.disconnect();
        }
    }

    /**
     * Returns null for a null or empty queue.
     */
    private static Object popFirst(Vector queue) {
        Object result = null;
        if (queue != null) {
            if (queue.size() > 0) {
                result = queue.elementAt(0);
                queue.removeElement(result);
            }
        }
        return result;
    }

    private static void addToQueue(Vector queue, Object item) {
        queue.addElement(item);
    }

    /**
     * Returns the first session marked for sending (sessionId 2), or null.
     */
    private Session findPendingRequest() {
        Session result = null;
        Session session = null;
        for (int i = 0; i < requests.size(); i++) {
            session = (Session) requests.elementAt(i);
            if (session.sessionId == 2) {
                result = session;
                break;
            }
        }
        return result;
    }

    /**
     * Handles a notification line: "WVCI" announces new data for a contact,
     * "WVLR" carries a status update ("UI=" value, "CO=" contact).
     */
    public final boolean handleMessage(String text) {
        Account account = null;
        String name = null;
        String msg = null;
        String type = "WVCI";

        if (text == null) {
            return false;
        }
        // The WVCI prefix matches in any case, while WVLR below must be upper case. For example,
        // "WVCI xyz c1 rest" gives event "xyz" and name "c1", the word starting at index 9 up to
        // the next space.
        if (text.regionMatches(true, 0, type, 0, type.length()) && (text.length() >= 9)) {
            int typeLen = type.length();
            String event = text.substring(5, 8);
            name = text.substring(9);
            name = name.trim();
            int sep = name.indexOf(' ');
            if (sep != -1) {
                name = name.substring(0, sep);
            }
            IM manager = IM.getInstance();

            account = manager.findAccountByCommunity(name);
            String title = name;

            if (account != null) {
                // A WVCI line for a known account also clears its count of unanswered pings.
                account.unreadCount = 0;
            }
            if ("yhoo".equals(name)) {
                title = (account != null) ? account.screenName : "Yahoo";
            }
            // For an account with an invalid header, a fetch is queued, unless the last pending
            // session is already an opcode 33 for that account, in which case only its pending
            // count is raised.
            if ((account != null) && (account.isHeaderInvalid())) {
                synchronized (requests) {
                    if (requests.size() > 0) {
                        Session existingRequest = (Session) requests.lastElement();
                        if ((existingRequest.account == account)
                                && (existingRequest.opcode == 33)) {
                            existingRequest.incrementPending();
                            return true;
                        }
                    }
                }

                Session session = this.createRequest(33);
                session.account = account;
                requests.addElement(session);
                if (IM.getInstance().autoSelect) {
                    IM.getInstance().selectAccount(account);
                }
                return true;
            }

            msg = null;
            // Otherwise a notice is shown, built from the MESSAGE_FORMAT_KEY text with %commName%
            // replaced, ignoring case, by the title.
            String statString = settings.getString(StatusCodes.MESSAGE_FORMAT_KEY);
            msg = AppStorage.replaceIgnoreCase(statString, "%commName%", title);

            MessageCanvas.getInstance().showTextWithMode(msg, Integer.MAX_VALUE, 600, 0);
        } else {
            if (!text.startsWith("WVLR")) {
                return false;
            } else {
                // For example, "WVLR UI=away CO=c1" gives the value "away" and the contact "c1";
                // the contact runs to the end of the line.
                int index = text.indexOf( "UI=" );
                if (index != -1) {
                    int end = text.indexOf( " ", index );
                    String value = text.substring( index + 3, end != -1 ? end : text.length() );
                    index = text.indexOf( "CO=" );
                    if (index != -1) {
                        String buddy = text.substring( index + 3 );

                        Account contact = IM.getInstance().findAccountByCommunity( buddy );
                        if (contact != null) {
                            IM.getInstance().updateStatus(value, contact );
                        }
                    }
                }
                // Any WVLR line returns true, even when its fields are missing.
                return true;
            }
        }
        return true;
    }

    public final void resetTransport() {
        // The previous client is dropped without close being called on it.
        httpTransport = null;
        httpTransport = new HttpClient();
    }

    /**
     * Closes the push-message connection and opens it again on IM.messageUrl, for a listener whose
     * receive failed. A failed open leaves it null and turns on timed polling, as the constructor
     * does.
     */
    public final MessageConnection resetConnection() {
        try {
            if (this.messageConnection != null) {
                this.messageConnection.close();
            }
        } catch (Exception e) {
        }
        this.messageConnection = null;
        try {
            this.messageConnection = (MessageConnection) Connector.open(IM.messageUrl);
        } catch (Exception e) {
            IM.messagingFailed = true;
        }
        return this.messageConnection;
    }

    /**
     * Returns the live pending Vector, not a copy, so callers change the queue directly.
     */
    public static Vector getRequests(ChatManager manager) {
        return manager.requests;
    }

    public static AppStorage getSettings() {
        return ChatManager.settings;
    }

}
