/*
 * Runs a background loop that takes finished requests from a ChatManager, checks each one's status
 * code in handleResult, and, when that returns true, routes it by opcode in dispatchEvent to
 * update accounts, contact lists, the status bar and on-screen alerts. Outgoing requests are built
 * by newEvent and handed to the manager through waitForSend, which blocks its caller until the
 * manager accepts them. Dispatch branches that send follow-ups therefore stall the loop thread
 * while they wait. Results with opcode 1049 are parked in deferredEvents and opened one at a time
 * as chat invitations; removeHead and peekHead let other code consume that queue. The awaitingAuth
 * and pendingCount fields carry state from one request to a later result.
 */
package unnamed;

import java.util.Vector;

import ts.im.ui.IM;

public final class EventProcessor implements Runnable {
    /**
     * FIFO of held-back 1049 results. run opens the first element as a chat invitation but never
     * removes it; removeHead does that.
     */
    private Vector deferredEvents;
    /**
     * Set when a pass found nothing to do. run then sleeps 250 ms once and clears it;
     * dispatchEvent also sets it when given null.
     */
    private boolean idle;
    /**
     * True after sendMultiple sent a 1042 request for the groups. Under an AIM session, the next
     * 1042/1051 result then subscribes the groups and clears it. processEvent also clears it when
     * it handles a pending sync.
     */
    private boolean awaitingAuth;
    /**
     * Raised once per contact in every group when a 1053 result arrives, and compared with
     * account.loadedContacts in processEvent. Nothing in this class lowers it, so it keeps growing
     * across results.
     */
    private int pendingCount;
    private IM chatUi;
    private ChatManager chatManager;
    private StatusBar statusBar;
    /**
     * Read by run on each pass: while true, no request is taken from the manager and the pass
     * counts as idle.
     */
    public boolean paused;

    public EventProcessor(IM chatUi, ChatManager chatManager) {
        super(); this.deferredEvents = new Vector(); this.awaitingAuth = false; this.pendingCount = 0; this.paused = false; this.idle = false; this.chatUi = chatUi; this.chatManager = chatManager;
        this.statusBar = StatusBar.getInstance();
        // The returned instance is discarded; later code fetches it again through getInstance.
        MessageCanvas.getInstance();
        this.deferredEvents = new Vector();
    }

    /**
     * Loops until AppController.debug or IM.shuttingDown is true. Each pass takes one result,
     * validates and dispatches it, signs out accounts whose header went invalid, opens the oldest
     * deferred invitation, and then throttles and checks for inactivity. Any exception in a pass
     * is swallowed, so the loop keeps running.
     */
    public final void run() {
        // Never reassigned, so every write to this.idle in this method stores true.
        boolean idle = true;
        Account account = null;
        Session event = null;
        while(!AppController.debug && !IM.shuttingDown) {
            try {
                event = null;
                if(!this.paused) {
                    event = this.chatManager.nextRequest();
                }
                else {
                    // A paused processor leaves event null, so the null branch below marks the
                    // pass idle as well.
                    this.idle = idle;
                }

                if(event == null) {
                    this.idle = idle;
                }
                else {
                    account = event.account;
                    // handleResult shows any error and returns whether the opcode-specific
                    // handling should run. A false result skips dispatch, but the 1042 check
                    // further down still runs.
                    if(this.handleResult(event)) {
                        BaseCanvas.touchActivity();
                        boolean dispatch = false;
                        byte state;
                        // Dispatch runs unless the account is in state 1 with no sync pending. For
                        // example, state 3 always dispatches, while state 1 dispatches only when
                        // chatUi.syncPending is true.
                        if((state = account.state) != 1 || this.chatUi.syncPending) {
                            dispatch = true;
                        }

                        if(dispatch) {
                            this.dispatchEvent(event);
                        }

                        // A position of 1 or more resets the account's app state after dispatch.
                        if(event.position >= 1) {
                            IM.getAppContext().resetState(event.account);
                        }
                    }

                    // Runs for a 1042 result whether or not handleResult accepted it. If the
                    // account is at state 4 or higher, its state is reset and it is queued to
                    // connect; account.queued keeps enqueue from starting a second connection.
                    if(event.opcode == 1042 && account.state >= 4) {
                        IM.getAppContext().resetState(account);
                        this.enqueue(account);
                    }
                }

                int i;
                Account other;
                // Checked on every pass: an account in state 2 with an invalid header that the
                // manager no longer reports active finishes signing out here.
                for(i = 0; i < this.chatUi.getAccountCount(); ++i) {
                    if((other = this.chatUi.getAccount(i)).state == 2 && other.isHeaderInvalid() && !this.chatManager.isActive(other)) {
                        this.chatUi.finishSignOut(other);
                    }
                }

                // Only the head of the queue is considered. isBusy is set before the invitation
                // opens, so later passes skip this block until something else clears the flag.
                if(!this.deferredEvents.isEmpty() && !this.chatUi.isBusy) {
                    this.chatUi.isBusy = true;
                    if(this.chatUi.pendingScreen != null && AppController.getInstance().displayController.currentScreen == this.chatUi.pendingScreen) {
                        // When the pending screen is already showing, continue skips the rest of
                        // the pass, including the idle sleep and the inactivity check, and leaves
                        // isBusy true.
                        continue;
                    }
                    this.openChat((Session)this.deferredEvents.firstElement());
                }

                if(this.idle) {
                    // Throttle: a pass that found nothing sleeps 250 ms, so an idle loop polls
                    // about four times per second.
                    Thread.sleep(250L);
                    this.idle = false;
                }

                // Clear the account after 90 minutes without activity
                long lastActivity;
                // The check repeats on every pass, so clearAccount keeps being called until
                // getLastActivityTime moves forward.
                if(System.currentTimeMillis() - (lastActivity = BaseCanvas.getLastActivityTime()) > 5400000L) {
                    this.chatUi.clearAccount();
                }
            }
            catch(Exception ignored) {
                ;
            }
        }

    }

    /**
     * Applies one contact update. If a sync is pending, the presence of the account's lists is
     * requested first and the sync and auth flags are cleared.
     */
    public final void processEvent(Session event, ContactInfo contact) {
        Account account = event.account;
        if(this.chatUi.syncPending) {
            this.requestListPresence(account);
            this.chatUi.syncPending = false;
            this.awaitingAuth = false;
        }

        // The UI is flagged for refresh even when contact is null.
        this.chatUi.refreshNeeded = true;
        ChatStore contactList = account.getContactList(false);
        boolean isMsn = account.isProtocol("msn");
        if(contact != null) {
            contactList.updateContact(contact.alias, contact.state, contact.priority, isMsn, contact.nickname);
            // loadedContacts goes up by one per update only while it is at most pendingCount, so
            // it stops at pendingCount + 1. For example, with pendingCount 2 it goes 0, 1, 2, 3
            // and then stays.
            if(account.loadedContacts <= this.pendingCount) {
                ++account.loadedContacts;
            }
        }
    }

    /**
     * Starts the manager's connection for the account at most once, because account.queued is set
     * and never cleared in this class.
     */
    private void enqueue(Account account) {
        if(!account.queued) {
            this.chatManager.startConnection(account);
            account.queued = true;
        }

    }

    /**
     * Applies an accepted result by opcode. Several branches send follow-ups through
     * dispatchCommand, so results chain: 268 sends 1040, 302 sends 268, and a 285 result for a
     * non-zero account index sends 302. Exceptions from any branch are swallowed.
     */
    private void dispatchEvent(Session event) {
        if(event != null) {
            // Only the 1049 branch sets this to false. After the switch, the method ends either
            // way.
            boolean finished = true;
            Account account = event.account;

            try {
                switch(event.opcode) {
                    case 268:
                        this.dispatchCommand(1040, account);
                        break;
                    case 285:
                        // A login result is completed only while the account is still in state 3,
                        // which sendLogin sets; in any other state the result does nothing.
                        if(account.state == 3) {
                            IM.prepareAccount(account);
                            this.statusBar.setLastSender(this.chatUi.localizedText(StringKeys.LOGIN_SUCCEEDED, account), account);
                            // Account index 0 does not send the follow-up 302 request.
                            if(account.index != 0) {
                                this.dispatchCommand(302, account);
                            }

                            // The profile name is saved under a setting key only for yhoo accounts
                            // that have one.
                            if(account.isProtocol("yhoo") && account.profileName != null) {
                                AppController.settings.putSetting("YHOO_AUTH_COOKIE", account.profileName);
                            }
                        }
                        break;
                    case 287:
                        this.statusBar.setLastSender(this.chatUi.localizedText(StringKeys.LOGGED_OUT, account), account);
                        // The account drops back to state 1, the only state in which sendLogin
                        // will send a new login.
                        account.setState((byte)1);
                        this.chatUi.clearAccount(account);
                        break;
                    case 302:
                        this.dispatchCommand(268, account);
                        break;
                    case 1037:
                    case 1046:
                        this.handleGroupEvent(event);
                        break;
                    case 1040:
                        this.enqueue(account);
                        Vector contacts;
                        // With entries, the groups are requested via sendMultiple and the account
                        // moves to state 4. With null or none, it goes straight to state 9 and the
                        // status text is cleared.
                        if((contacts = event.getEntries()) != null && contacts.size() != 0) {
                            this.sendMultiple(account, contacts);
                            account.setState((byte)4);
                        }
                        else {
                            account.setState((byte)9);
                            this.statusBar.setLastSender(null, account);
                        }
                        break;
                    case 1042:
                    case 1051:
                        // Both opcodes are cast to ApiRequest, and each presence entry is applied
                        // through processEvent in order.
                        Vector presence = ((ApiRequest)event).presence;
                        for(int i = 0; i < presence.size(); ++i) {
                            this.processEvent(event, (ContactInfo)presence.elementAt(i));
                        }
                        // When sendMultiple left awaitingAuth true under an AIM session, the first
                        // such result subscribes all groups with a 1053 request and clears the
                        // flag, so this happens only once.
                        if(this.chatUi.aimSession && this.awaitingAuth) {
                            this.subscribePresence(account.getContactList(false).getGroupNames(), "", account);
                            this.awaitingAuth = false;
                        }

                        // The visible list is rebuilt once after all entries, not once per entry.
                        account.getContactList(false).rebuildVisibleList();
                        break;
                    case 1049:
                        // Held in the queue for run to open later as a chat invitation instead of
                        // being handled now.
                        this.deferredEvents.addElement(event);
                        finished = false;
                        break;
                    case 1052:
                        // Account data is copied from the result's buffer and the account is
                        // registered only at state 9 or higher. The status, refresh and screen
                        // handling below run in any state.
                        if(account.state >= 9) {
                            account.copyIntoBuffer(((ApiRequest)event).getBuffer());
                            IM.prepareAccount(account);
                            this.chatUi.addAccount(account);
                        }

                        this.statusBar.setLastSender(null, account);
                        this.chatUi.needsRefresh = true;
                        ChatScreen chatWindow;
                        if((chatWindow = this.chatUi.chatScreen) != null) {
                            chatWindow.refreshCommands();
                        }

                        if(AppController.getInstance().displayController.currentScreen == this.chatUi.chatScreen) {
                            this.chatUi.chatScreen.onHide();
                        }
                        break;
                    case 1053:
                        this.statusBar.setLastSender(null, account);
                        // Each group's contact count is added to pendingCount one at a time; for
                        // example, groups of 3 and 5 contacts raise it by 8. If findGroup returns
                        // null, the call on it throws, and the catch stops counting at whatever
                        // total was reached.
                        ChatStore group = account.getContactList(false);
                        Vector groupIds = group.getGroupNames();

                        try {
                            for(int i = 0; i < groupIds.size(); ++i) {
                                ContactEntry contactList = group.findGroup((String)groupIds.elementAt(i));
                                int contactCount = contactList.getContactCount();

                                for(int j = 0; j < contactCount; ++j) {
                                    ++this.pendingCount;
                                }
                            }
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    case 1542:
                        this.handleContactUpdate(event);
                        break;
                    case 1547:
                        this.notifyContacts(event.entries, account);
                        break;
                    case 1557:
                        // Same sync handling as processEvent, plus dismissing the notifier if it
                        // is busy.
                        if(this.chatUi.syncPending) {
                            this.requestListPresence(event.account);
                            this.chatUi.syncPending = false;
                            MessageCanvas notifier;
                            if((notifier = MessageCanvas.getInstance()).busy) {
                                notifier.dismiss();
                            }
                        }

                        // The decoded sender is lower-cased before it is used as the key for the
                        // conversation and contact lookups.
                        String key = IM.decodeString(event.nick).toLowerCase();
                        ConversationCache chatSession = account.getChatView();
                        // Subtype 1 results get no further handling beyond the sync step above.
                        if(event.subType != 1) {
                            chatSession.receive(key, event.messageText, true);
                            this.statusBar.setLastSender(account.getContactList(false).getDisplayName(key), account);
                            this.chatUi.refreshChatView();
                            // The receive sound plays only when notifications are on, the player
                            // is stopped, and the sender's conversation is not the current one.
                            if(IM.notifyEnabled && SoundPlayer.getInstance().stopped && (chatSession.current == null || !chatSession.current.equals(chatSession.get(key)))) {
                                SoundPlayer.getInstance().play(UpdateChecker.getInstance().getReceiveSound(account), account);
                            }

                            ContactInfo contact;
                            // An idle contact who just sent a message gets a fresh presence
                            // request for that user alone.
                            if((contact = account.getContactList(false).findEntry(key)) != null && contact.isIdle()) {
                                this.requestPresence(null, key, account);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }

            if(finished) {
                return;
            }
        }
        else {
            this.idle = true;
        }
    }

    /**
     * Blocks the caller until the queue reports this packet as sent, polling every 250 ms. The
     * lock is a fresh local object that no other thread can reach, so nothing ever notifies it and
     * each wait returns only by timeout. Interrupts are swallowed, so the wait can't be cancelled;
     * it loops until addRequest returns true.
     */
    public final void waitForSend(Session event) {
        Object lock = new Object();
        synchronized(lock) {
            while(!this.chatManager.addRequest(event)) {
                try {
                    lock.wait(250L);
                } catch (InterruptedException ignored) {
                    ;
                }
            }

        }
    }

    /**
     * Interprets the status code and returns true only when dispatch should run. The first switch
     * decides 200, 201, 401 with loginMode 1, and the error codes, some of which still let 1557
     * through. Any other code is handled as a failure in the opcode switch, where only 1042 and
     * 1557 return true.
     */
    private boolean handleResult(Session event) {
        AppStorage resources = AppController.settings;
        boolean proceed = false;
        if(event == null) {
            return false;
        } else {
            Account account = event.account;
            byte state = account.state;
            int code = event.statusCode;
            MessageCanvas notifier = MessageCanvas.getInstance();
            String message;

            switch(code) {
                // -12 is dropped silently, with no alert and no dispatch.
                case -12:
                    return false;
                case -10:
                case 500:
                case 503: {
                    // The alert type is 500 by default, or -11 when the account is cleared below.
                    // For example, a 503 for a 1042 request clears the account and uses -11.
                    int alertType = 500;
                    this.statusBar.setLastSender(null, account);
                    if(state < 9 || event.opcode == 1042 || event.opcode == 287) {
                        this.chatUi.clearAccount(account);
                        alertType = -11;
                    }

                    // For 1557, no alert is shown and dispatch still runs, after any account
                    // clearing above.
                    if(event.opcode == 1557) {
                        return true;
                    }

                    // For a mode 2 request, the recipient and name pair is removed from the
                    // contact list before the alert is shown.
                    if(event.mode == 2) {
                        account.getContactList(false).removeContactFromGroup(event.recipient, event.name);
                    }

                    this.showError(code, getErrorText(event), alertType, account);
                    return false;
                }
                case -4:
                case -3:
                    // For -3 and -4, the alert is shown first and 1557 returns true only
                    // afterwards, unlike the 500 group, where 1557 returns before any alert.
                    int status = 600;
                    if(event.opcode == 285 || event.opcode == 287) {
                        this.chatUi.clearAccount(account);
                    }

                    this.showError(code, getErrorText(event), status, account);
                    if(event.opcode == 1557) {
                        return true;
                    }

                    return false;
                case -2:
                    this.statusBar.setLastSender(resources.getEntry(StringKeys.CONNECTION_LOST), account);
                    // A valid header makes the local state 1, which forces the else branch: the
                    // account is cleared and a connection-failed alert is shown. Only an invalid
                    // header with state 9 or higher keeps the account and shows the generic error.
                    if(!account.isHeaderInvalid()) {
                        state = 1;
                    }

                    if(state >= 9) {
                        if(event.opcode == 1557) {
                            return true;
                        }

                        this.showError(code, resources.getEntry(StringKeys.GENERIC_ERROR), 500, account);
                        this.statusBar.setLastSender(null, account);
                    } else {
                        this.chatUi.clearAccount(account);
                        this.showError(code, resources.getEntry(StringKeys.CONNECTION_FAILED), -11, account);
                    }
                    return false;
                case -1:
                case 600:
                case 601:
                case 604:
                    this.chatUi.clearAccount(account);
                    // All four codes clear the account and show the cannot-connect text followed
                    // by the screen name; only 601 also stops the manager's connection.
                    if(event.statusCode == 601) {
                        this.chatManager.stopConnection(event.account);
                    }

                    this.showError(code, new StringBuffer().append(resources.getEntry(StringKeys.CANNOT_CONNECT)).append(" ").append(account.screenName).toString(), 600, account);
                    if(event.opcode == 1557) {
                        return true;
                    }

                    return false;
                case 200:
                case 201:
                    return true;
                case 401:
                    // 401 counts as success only for loginMode 1; otherwise it falls through to
                    // the opcode switch as a failure.
                    if(account.loginMode == 1) {
                        return true;
                    }
                    break;
                default:
                    proceed = false;
            }

            switch(event.opcode) {
                case 285:
                    message = "";
                    // With more than one account, the message starts with the screen name between
                    // asterisks, followed by a literal backslash-n sequence.
                    if(this.chatUi.getAccountCount() > 1) {
                        message = new StringBuffer().append("* ").append(account.screenName).append(" * \\n").toString();
                    }

                    // Codes 409 and 531 use a conflict text chosen by protocol and set
                    // hasDisplayError; any other code uses the result's own text or the generic
                    // error.
                    if(code == 409 || code == 531) {
                        if(!account.protocol.equals("aim")) {
                            message = new StringBuffer().append(message).append(resources.getEntry(StringKeys.LOGIN_CONFLICT)).toString();
                        }
                        else {
                            message = new StringBuffer().append(message).append(resources.getEntry(StringKeys.AIM_LOGIN_CONFLICT)).toString();
                        }

                        this.chatUi.hasDisplayError = true;
                    }
                    else {
                        message = new StringBuffer().append(message).append(getErrorText(event)).toString();
                    }

                    proceed = false;
                    this.chatUi.clearAccount(account);
                    this.showError(code, message, -11, account);
                    return proceed;
                case 287:
                    this.chatUi.clearAccount(account);
                    message = getErrorText(event);
                    notifier.showText(message, 3000L, 500);
                    proceed = false;
                    break;
                case 1037:
                case 1046:
                    message = getErrorText(event);
                    if(event.mode == 2) {
                        account.getContactList(false).removeContactFromGroup(event.recipient, event.name);
                        // With no server text, the add-failed template gets the contact name in
                        // place of %username%. Otherwise the server text gets the ERROR_CODE entry
                        // and the status code appended in parentheses.
                        if(GraphicsUtils.isEmpty(message)) {
                            message = AppStorage.replaceIgnoreCase(resources.getEntry(StringKeys.ADD_USER_FAILED), "%username%", event.name);
                        }
                        else {
                            message = new StringBuffer().append(message).append(" (").append(AppController.settings.getEntry(StringKeys.ERROR_CODE)).append(event.statusCode).append(")").toString();
                        }
                    }

                    notifier.showText(message, Integer.MAX_VALUE, 500);
                    proceed = false;
                    break;
                case 1042:
                    // Reached only by codes the first switch did not decide: the completed text is
                    // shown and true is returned, so run still dispatches this 1042 result.
                    this.statusBar.setLastSender(resources.getEntry(StringKeys.REQUEST_COMPLETED), account);
                    proceed = true;
                    break;
                case 1052:
                    this.statusBar.setLastSender(resources.getEntry(StringKeys.STATUS_UPDATED), account);
                    proceed = false;
                    break;
                case 1053:
                    proceed = false;
                    break;
                case 1557:
                    proceed = true;
                    break;
                case 1559:
                    notifier.showText(resources.getEntry(StringKeys.NOTICE_FAILED), Integer.MAX_VALUE, 500);
                    proceed = false;
                    break;
                default:
                    message = getErrorText(event);
                    notifier.showText(message, Integer.MAX_VALUE, 500);
                    proceed = false;
            }

            return proceed;
        }
    }

    /**
     * Applies a contact flag change. A named user gets its flag set to event.hidden and, when that
     * is false, a presence request for that user. Without a name, every user in event.groups is
     * flagged true. The list is saved to the account's store in every case.
     */
    private void handleContactUpdate(Session event) {
        Account account = event.account;
        String userName = event.name;
        boolean accepted = event.hidden;
        ChatStore contactList = account.getContactList(false);
        Vector userNames = null;
        this.chatUi.refreshNeeded = true;
        boolean isMsn = account.isProtocol("msn");
        if(userName != null) {
            if(!accepted) {
                this.requestPresence(null, userName, account);
            }

            contactList.setContactFlag(userName, accepted, isMsn);
        }
        else if((userNames = event.groups) != null) {
            for(int i = 0; i < userNames.size(); ++i) {
                contactList.setContactFlag((String)userNames.elementAt(i), true, isMsn);
            }
        }

        ChatScreen chatWindow = this.chatUi.chatScreen;
        // Commands and avatar are refreshed only when the chat window is the screen showing.
        if(AppController.getInstance().displayController.currentScreen == chatWindow) {
            chatWindow.refreshCommands();
            chatWindow.refreshAvatar();
        }

        contactList.saveToStore(account);
    }

    /**
     * Applies group-list changes by event.mode: 1 fills one group, 2 adds a user, 3 removes users,
     * and 5 removes a group. Mode 4 and any other mode change nothing.
     */
    private void handleGroupEvent(Session event) {
        String groupId = null;
        Vector contacts = null;
        Vector existingContacts = null;
        Account account = event.account;
        ChatStore contactList = account.getContactList(false);
        switch(event.mode) {
            case 1:
                contacts = event.queue;
                existingContacts = event.sentQueue;
                IM.prepareList(contacts);
                groupId = IM.resolveName(event.recipient);
                contacts.size();
                // When the value returned by decrementPending is 0, this result sends the 1547
                // request (for a non-zero account index) and saves the list.
                int pending = account.decrementPending();
                String status;
                if(!GraphicsUtils.isEmpty(status = event.message)) {
                    contactList.setGroupDisplayName(groupId, status);
                }

                contactList.setGroupContacts(groupId, contacts, existingContacts);
                if(pending == 0) {
                    if(account.index != 0) {
                        this.dispatchCommand(1547, account);
                    }

                    contactList.saveToStore(account);
                }

                // Every mode 1 result sets the account to state 9, whether or not groups are still
                // pending.
                markDisconnected(account);
                break;
            case 2:
                String userId = IM.decodeString(event.name);
                contactList.addToGroup(event.recipient, userId, userId, 0);
                contactList.saveToStore(account);
                this.requestPresence(null, userId, account);
                AppStorage resources = AppController.settings;
                // The confirmation replaces %userID% in the template with the decoded id.
                MessageCanvas.getInstance().showTextWithMode(AppStorage.replaceIgnoreCase(resources.getEntry(StringKeys.USER_ADDED), "%userID%", userId), 3000L, 200, 0);
                break;
            case 3:
                groupId = IM.resolveName(event.recipient);
                contacts = event.recipients;
                IM.prepareList(contacts);
                contactList.removeContactsFromGroup(groupId, contacts);
                contactList.saveToStore(account);
                int count = contacts.size();
                String recipients = "";

                // Each name is followed by one space; for example, a and b give "a b ".
                for(int i = 0; i < count; ++i) {
                    recipients = new StringBuffer().append(recipients).append(contacts.elementAt(i)).append(" ").toString();
                }

                MessageCanvas.getInstance().showTextWithMode(AppStorage.replaceIgnoreCase(AppController.settings.getEntry(StringKeys.USERS_ADDED), "%userID%", recipients), 3000L, 200, 0);
                break;
            case 4:
                return;
            case 5:
                contactList.removeGroup(event.recipient);
        }
    }

    /**
     * Sends one presence request that covers all of the account's group names. Returns false
     * without sending when there are no group names or the list is null.
     */
    public final boolean requestListPresence(Account account) {
        Vector groupNames;
        boolean sent = false;
        ChatStore contactList;
        if((groupNames = (contactList = account.getContactList(false)).getGroupNames()) != null && groupNames.size() > 0) {
            sent = this.requestPresence(groupNames, "", account);
        }

        return sent;
    }

    /**
     * Syncs the given group names into the contact list, sends a 1046 request per group, then asks
     * for presence. Non-AIM sessions and non-AIM accounts get a 1042 request for the groups, and
     * awaitingAuth records whether it went out. An AIM account in an AIM session instead
     * subscribes its groups with 1053, sends request 33 and sets awaitingAuth false.
     */
    private void sendMultiple(Account account, Vector contacts) {
        ChatStore contactList = account.getContactList(false);
        if(contacts != null && contacts.size() != 0) {
            contactList.syncGroups(contacts);

            Session groupEvent;
            for(int i = 0; i < contacts.size(); ++i) {
                // The state is checked for each group, so once the account leaves state 3 the
                // remaining groups are skipped. Each send blocks in waitForSend.
                if(account.state == 3) {
                    (groupEvent = this.newEvent(1046, account)).setRecipient((String)contacts.elementAt(i));
                    this.waitForSend(groupEvent);
                }
            }

            // Set to the full group count even when some 1046 requests were skipped.
            account.pendingCount = contacts.size();
            boolean awaiting = false;
            if(!this.chatUi.aimSession) {
                awaiting = this.requestPresence(contacts, "", account);
            }
            else if(!account.isProtocol("aim")) {
                awaiting = this.requestPresence(contacts, "", account);
            }
            else {
                if(this.chatUi.aimSession) {
                    this.subscribePresence(account.getContactList(false).getGroupNames(), "", account);
                    this.waitForSend(this.newEvent(33, account));
                    awaiting = false;
                } else {
                    return;
                }
            }

            this.awaitingAuth = awaiting;
        }

    }

    /**
     * Sends a 1042 request only when there are lists or a non-empty user, and returns whether
     * it was sent.
     */
    private boolean requestPresence(Vector lists, String user, Account account) {
        boolean sent = false;
        if(lists != null && lists.size() > 0 || user != null && user.length() > 0) {
            this.statusBar.setLastSender(this.chatUi.localizedText(StringKeys.SENDING_REQUEST, account), account);
            Session event = this.newEvent(1042, account);
            event.setOptions(lists, user);
            this.waitForSend(event);
            sent = true;
        }

        return sent;
    }

    /**
     * Same guard as requestPresence, but it sends a 1053 request, shows the loading-groups text
     * and returns nothing.
     */
    private void subscribePresence(Vector lists, String user, Account account) {
        if(lists != null && lists.size() > 0 || user != null && user.length() > 0) {
            String message = AppController.settings.getEntry(StringKeys.LOADING_GROUPS);
            this.statusBar.setLastSender(message, account);
            Session event = this.newEvent(1053, account);
            event.setOptions(lists, user);
            this.waitForSend(event);
        }
    }

    /**
     * Sends a 1559 message from fromUser to toUser and blocks until the manager accepts it.
     */
    public final void sendChatMessage(String text, String fromUser, String toUser, Account account) {
        Session event = this.newEvent(1559, account);
        event.setOutgoingMessage(text, toUser, null, null, fromUser, null, null);
        this.waitForSend(event);
        // After a message is sent, an AIM account in state 10 or 11 goes back to state 9.
        if(account.protocol.equals("aim") && (account.state == 10 || account.state == 11)) {
            account.setState((byte)9);
        }

    }

    /**
     * Opens the oldest deferred 1049 result for run. An empty decoded nick does nothing. yhoo and
     * msn accounts start the chat directly; any other protocol gets an invitation alert with its
     * own status icon, and the event is stored in the alert's payload.
     */
    private void openChat(Session event) {
        String from;
        if(GraphicsUtils.isEmpty(from = IM.decodeString(event.nick))) {
            return;
        }

        Account account;
        if(!(account = event.account).protocol.equals("yhoo") && !account.protocol.equals("msn")) {
            MessageCanvas alert = MessageCanvas.getInstance();
            AppStorage resources;
            alert.showTextWithIcon(AppStorage.replaceIgnoreCase((resources = AppController.settings).getEntry(StringKeys.CHAT_INVITATION), "%UsrID%", from), Integer.MAX_VALUE, 1004, 1, resources.getImage("/" + account.protocol + "/status_online"), null, resources.getImage("/im_footer"), null);
            alert.payload = event;
        }
        else {
            this.chatUi.startChat(from, event);
        }

    }

    /**
     * Sends a 1050 reply carrying the accept flag and the user, blocking until the manager accepts
     * it.
     */
    public final void sendPresenceAuth(boolean accepted, String user, Account account) {
        Session event = this.newEvent(1050, account);
        event.setPresenceAuth(accepted, user);
        this.waitForSend(event);
    }

    /**
     * Sends a 285 login only when the account is in state 1, and moves it to state 3 first, the
     * state in which dispatchEvent completes the login result. Returns 4 when sent and 0
     * otherwise. The connecting text is shown in both cases.
     */
    public final byte sendLogin(String userId, byte[] password, Account account) {
        boolean sent = false;
        this.statusBar.setLastSender(this.chatUi.localizedText(StringKeys.CONNECTING, account), account);
        byte state;
        if((state = account.state) < 9) {
            if(state == 1) {
                Session event = this.newEvent(285, account);
                event.setLogin(account.loginMode, userId, password, 1800, account.protocol);
                account.setState((byte)3);
                this.waitForSend(event);
                sent = true;
            }
        }

        return (byte)(sent ? 4 : 0);
    }

    public final void sendPresence(int state, Account account) {
        this.waitForSend(this.createPresenceUpdate(state, account));
    }

    /**
     * Builds a 1052 request that carries the state as its client variant; sendPresence sends it.
     */
    private Session createPresenceUpdate(int state, Account account) {
        Session event = this.newEvent(1052, account);
        event.setClientVariant(state);
        return event;
    }

    /**
     * Sends a request of the given type with no extra data. It is used for the chained follow-ups
     * in dispatchEvent and for 1547 after group loading.
     */
    public final void dispatchCommand(int eventType, Account account) {
        this.waitForSend(this.newEvent(eventType, account));
    }

    /**
     * Sets state 9; handleGroupEvent calls it after every mode 1 result.
     */
    public static void markDisconnected(Account account) {
        account.setState((byte)9);
    }

    /**
     * Looks up a localized text keyed by an underscore and the code, such as "_503", and falls
     * back to the given message. It then appends the ERROR_CODE entry and the code in parentheses.
     * The state argument is passed to showText as its third argument.
     */
    private void showError(int errorCode, String message, int state, Account account) {
        MessageCanvas notifier = MessageCanvas.getInstance();
        String text;
        if(GraphicsUtils.isEmpty(text = IM.lookupString(new String(new StringBuffer().append("_").append(errorCode).toString()), account))) {
            text = message;
        }

        notifier.showText(new StringBuffer().append(text).append(" (").append(AppController.settings.getEntry(StringKeys.ERROR_CODE)).append(errorCode).append(")").toString(), Integer.MAX_VALUE, state);
    }

    /**
     * Returns the result's own text, or the generic error entry when that text is empty.
     */
    private static String getErrorText(Session event) {
        String text = null;
        if(GraphicsUtils.isEmpty(text = event.text)) {
            text = AppController.settings.getEntry(StringKeys.GENERIC_ERROR);
        }

        return text;
    }

    /**
     * Every outgoing request is built here: the manager creates it for the account's index, and
     * the account is attached so run can read event.account from the result.
     */
    private Session newEvent(int eventType, Account account) {
        Session event = ChatManager.newRequest(eventType, account.index);
        event.account = account;
        return event;
    }

    /**
     * Flags every decoded name true in the contact list. Null or empty input does nothing, and
     * unlike handleContactUpdate nothing is saved.
     */
    private void notifyContacts(Vector contacts, Account account) {
        if(contacts != null && contacts.size() > 0) {
            ChatStore contactList = account.getContactList(false);
            boolean isMsn = account.isProtocol("msn");

            for(int i = 0; i < contacts.size(); ++i) {
                contactList.setContactFlag(IM.decodeString((String)contacts.elementAt(i)), true, isMsn);
            }
        }

    }

    /**
     * Drops the oldest deferred result; an empty queue is left as is.
     */
    public final void removeHead() {
        if(this.deferredEvents.size() > 0) {
            this.deferredEvents.removeElementAt(0);
        }

    }

    /**
     * Callers must make sure the queue is not empty: elementAt(0) on an empty Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Object peekHead() { return this.deferredEvents.elementAt(0); }
}
