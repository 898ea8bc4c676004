package ts.im.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.AppController;
import unnamed.AppStorage;
import unnamed.AppUi;
import unnamed.BaseCanvas;
import unnamed.Commands;
import unnamed.MenuCommand;
import unnamed.MessageCanvas;
import unnamed.UpdateChecker;

/**
 * The MIDlet: starts the controller, owns the accounts and the life-cycle flags, and is the one
 * CommandListener every screen and dialog reports to.
 */
public class IM extends MIDlet implements CommandListener, Runnable {

    private static IM instance;

    /** the running IM, under the names the protocol code uses */
    public static IM appContext;

    /** monitor the protocol worker takes while it opens a connection; null opens without it */
    public Object pendingConnection;

    public static boolean paused;

    public static boolean shuttingDown;

    /** vibrate when a message arrives for a chat that is not on screen */
    public static boolean vibrateEnabled;

    private boolean started;

    /** the IM accounts, one per community that the settings name */
    private final Vector accounts = new Vector();

    public Account currentAccount;

    public BaseCanvas currentCanvas;

    public IM() {
        instance = this;
        appContext = this;
    }

    public static IM getInstance() {
        return instance;
    }

    public static IM getAppContext() {
        return instance;
    }

    protected void startApp() {
        if (started) {
            paused = false;
            BaseCanvas.setLocked(false);
            AppController.getInstance().displayController.showCurrent();
            return;
        }
        started = true;
        AppController.getInstance().start(this, "");
        AppStorage settings = AppController.settings;
        AppUi.menuCommand = new MenuCommand(settings.getString("CMD_MENU"), Command.SCREEN, 1);
        AppUi.backCommand = new Command(settings.getString("CMD_BACK"), Command.BACK, 1);
        AppUi.doneCommand = new Command(settings.getString("CMD_DONE"), Command.OK, 1);
        AppUi.nextCommand = new Command(settings.getString("CMD_NEXT"), Command.SCREEN, 1);
        AppUi.prevCommand = new Command(settings.getString("CMD_PREV"), Command.SCREEN, 1);
        AppUi.saveCommand = new Command(settings.getString("CMD_SAVE"), Command.OK, 1);
        AppUi.deleteCommand = new Command(settings.getString("CMD_DELETE"), Command.SCREEN, 1);
        UpdateChecker.forBaseUrl(getAppProperty("UPDATE_URL"));
        new Thread(this).start();
    }

    /** the start-up that waits: splash, first-run download, where-to-find screens */
    public void run() {
        AppController.getInstance().initialize(this, UpdateChecker.getInstance());
        AppStorage settings = AppController.settings;
        loadTips();
        createAccounts(settings);
        unnamed.StatusBar.getInstance().setAccount(currentAccount);
        messageUrl = getAppProperty("SMS_URL");
        chatManager = new unnamed.ChatManager();
        chatManager.start();
        eventProcessor = new unnamed.EventProcessor(this, chatManager);
        new Thread(eventProcessor).start();
        contactScreen = new unnamed.ContactScreen();
        AppController.getInstance().configureCanvas(contactScreen, new unnamed.CommandMenu(contactScreen), null);
        contactScreen.setAccount(currentAccount);
        offerSignIn();
        currentCanvas = contactScreen;
        unnamed.ScreenStack screens = AppController.getInstance().displayController;
        screens.setRoot(contactScreen);
        MessageCanvas messages = MessageCanvas.getInstance();
        if (messages.busy && messages.dialogType != 200) {
            // a dialog of the start-up stays open; closing it shows the contact list
            screens.currentScreen = contactScreen;
        } else {
            // the splash text goes, and the list takes the keys
            messages.dismiss();
            screens.reset();
        }
        AppController.hideSplash();
    }

    /**
     * one account per community the settings name (COMMUNITY0, COMMUNITY1, ..., with their names
     * in COMMUNITY_NAME0, ...), each talking to the gateway the JAD names; for a community whose
     * user ID is kept (LOGIN_<community>), its stored contact list is read back
     */
    private void createAccounts(AppStorage settings) {
        String gateway = getAppProperty("GATEWAY_URL");
        int frame = settings.getInt("SMILEY_FRAME", 10);
        for (int i = 0; settings.getString("COMMUNITY" + i) != null; i++) {
            String protocol = settings.getString("COMMUNITY" + i);
            Account account = new Account(protocol, gateway, "", 0, 0, i + 1, settings.getString("COMMUNITY_NAME" + i));
            account.smilieFrameWidth = frame;
            account.smilieFrameHeight = frame;
            settings.putObject("bltheme" + protocol, new unnamed.ImageEntry(i, settings.getResourceBytes("/" + protocol + "/bltheme"), 0, 0));
            settings.putObject("/imrcv" + protocol, new unnamed.ImageEntry(null, null, null, settings.getResourceBytes("/imrcv"), "audio/x-wav"));
            // a community the settings name is set up; its list shows while signed out
            account.status = 1;
            String login = settings.getString("LOGIN_" + protocol);
            if (!unnamed.GraphicsUtils.isEmpty(login)) {
                account.setServer(login, "", false, true);
                account.getSession(false).loadFromStore(account);
            }
            accounts.addElement(account);
        }
        currentAccount = getContact(0);
    }

    protected void pauseApp() {
        paused = true;
        BaseCanvas.setLocked(true);
    }

    /** keeps the lists, the conversations and the settings, and stops the program's threads */
    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < getContactCount(); i++) {
            Account account = getContact(i);
            account.getChatView().save(account);
            account.getSession(false).saveToStore(account);
            if (chatManager != null) {
                chatManager.stopConnection(account);
            }
        }
        AppController.settings.saveSettings();
        AppController.settings.saveRecords();
        AppController.debug = true;
        shuttingDown = true;
        if (chatManager != null) {
            chatManager.stopRequested = true;
        }
        UpdateChecker.getInstance().stop();
    }

    public void commandAction(Command c, Displayable d) {
        if (AppController.getInstance().handleCommand(c)) {
            return;
        }
        MessageCanvas messages = MessageCanvas.getInstance();
        if (d == messages) {
            answerDialog(c, messages);
        } else if (chatCommand(c, d) || contactCommand(c, d) || screenCommand(c, d)) {
            // handled by the chat screen's, the contact management's or the info screens' part
        } else if (d == signInForm) {
            if (c == AppUi.okCommand) {
                signIn();
                AppController.getInstance().displayController.back();
            } else if (c == AppUi.backCommand) {
                AppController.getInstance().displayController.back();
            }
        } else if (c == AppUi.doneCommand) {
            showSignIn(currentAccount);
        } else if (c == Commands.chatCommand || c == Commands.openCommand) {
            Object item = currentAccount.getSession(false).getVisibleItem(contactScreen.getSelectedIndex());
            if (unnamed.ChatStore.isContact(item)) {
                showChat(((unnamed.ContactInfo) item).alias, currentAccount);
            }
        } else if (c == Commands.primaryCommand || c == Commands.alternateCommand) {
            contactScreen.collapseSelected();
        } else if (c == Commands.onlineCommand || c == Commands.awayCommand || c == Commands.invisibleCommand || c == Commands.idleStatusCommand) {
            // the own states: 9 online, 10 away, 11 invisible, 12 idle
            eventProcessor.sendCommand(c == Commands.awayCommand ? 10 : c == Commands.invisibleCommand ? 11 : c == Commands.idleStatusCommand ? 12 : 9, currentAccount);
        } else if (c == Commands.refreshCommand) {
            eventProcessor.dispatchCommand(1040, currentAccount);
        } else if (c == AppUi.nextCommand) {
            nextScreen();
        } else if (c == AppUi.backCommand && d == contactScreen) {
            if (currentAccount.state >= 9) {
                signOut(currentAccount);
            } else {
                exit();
            }
        } else if (c == AppUi.backCommand) {
            AppController.getInstance().displayController.back();
        }
    }

    // ---- chat commands (ChatScreen's menus and keys) ----

    /** a command of the chat screen's; false when it is not one */
    private boolean chatCommand(Command c, Displayable d) {
        return false;
    }

    // ---- contact management (own status, contacts and groups, blocking) ----

    /** a command that manages contacts, groups, blocking or the own status; false when it is not one */
    private boolean contactCommand(Command c, Displayable d) {
        return false;
    }

    // ---- contact details, own profile, settings and help ----

    /** a command that opens or answers the details, profile, settings or help screens; false when it is not one */
    private boolean screenCommand(Command c, Displayable d) {
        return false;
    }

    /** a command on the message box: the update prompt's No, the invitation's answer, or closing a notice */
    private void answerDialog(Command c, MessageCanvas messages) {
        if (messages.dialogType == 1004) {
            unnamed.Session invitation = (unnamed.Session) messages.payload;
            eventProcessor.sendStatus(c == AppUi.yesCommand, decodeString(invitation.nick), invitation.account);
            eventProcessor.removeHead();
            isBusy = false;
        }
        messages.dismiss();
    }

    /**
     * a signed-out list shows tips instead of rows; like its group rows do before sign-in
     * (ContactScreen.updateCommands), it offers Done on the right soft key: the sign-in form
     */
    private void offerSignIn() {
        if (contactScreen != null && currentAccount.state < 4) {
            contactScreen.setCommand(AppUi.doneCommand, (byte) 1);
        }
    }

    /** the sign-in form of the account it was opened for: user ID and password */
    private unnamed.FormCanvas signInForm;
    private unnamed.TextInput userField;
    private unnamed.TextInput passwordField;
    private Account signInAccount;

    private void showSignIn(Account account) {
        AppStorage settings = AppController.settings;
        signInAccount = account;
        signInForm = new unnamed.FormCanvas(this);
        AppController.getInstance().configureCanvas(signInForm, null, null);
        signInForm.setHeader(null, account.screenName);
        userField = new unnamed.TextInput(settings.getString("USER_ID_LABEL"), null, 1);
        userField.setText(account.serverAddress);
        passwordField = new unnamed.TextInput(settings.getString("PASSWORD_LABEL"), null, unnamed.TextInput.TEXTINPUT_PASSWORDRAW);
        signInForm.addItem(userField);
        signInForm.addItem(passwordField);
        signInForm.addCommand(AppUi.okCommand);
        signInForm.addCommand(AppUi.backCommand);
        AppController.getInstance().displayController.navigateTo(signInForm);
    }

    /** sends the Login-Request of the form's account; the user ID is kept for the next start */
    private void signIn() {
        Account account = signInAccount;
        String id = userField.text.trim();
        account.setServer(id, "", false, true);
        AppController.settings.putSetting("LOGIN_" + account.protocol, id);
        AppController.settings.saveSettings();
        try {
            eventProcessor.sendFileOffer(id, passwordField.text.getBytes("UTF-8"), account);
        } catch (java.io.UnsupportedEncodingException e) {
            eventProcessor.sendFileOffer(id, passwordField.text.getBytes(), account);
        }
    }

    /** the Logout-Request; its answer shows LOGGED_OUT and takes the account back to state 1 */
    private void signOut(Account account) {
        eventProcessor.dispatchCommand(287, account);
    }

    /**
     * signs every account out, keeps what the program stores, stops its threads and ends; it waits
     * on a thread of its own, up to EXIT_WAIT seconds, for the gateway to answer the sign-outs
     */
    private void exit() {
        for (int i = 0; i < getContactCount(); i++) {
            if (getContact(i).state >= 9) {
                signOut(getContact(i));
            }
        }
        new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 1000L * AppController.settings.getInt("EXIT_WAIT", 10);
                while (signingOut() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                destroyApp(true);
                notifyDestroyed();
            }
        }.start();
    }

    private boolean signingOut() {
        for (int i = 0; i < getContactCount(); i++) {
            if (getContact(i).state >= 9) {
                return true;
            }
        }
        return false;
    }

    public byte getContactCount() {
        return (byte) accounts.size();
    }

    public Account getContact(int index) {
        return (Account) accounts.elementAt(index);
    }

    /** the text with that id, worded for the account */
    public String localizedText(int id, Account account) {
        return AppController.settings.getEntry(id);
    }

    /** the downloaded resources could not be stored */
    public void reportSettingsError(boolean fatal) {
        MessageCanvas.getInstance().showText(AppController.settings.getString("EUI"), 4000L, 500);
    }

    /** a forced update request has finished: offer the new version if there is one */
    public void onUpdateComplete(String type) {
        String message = UpdateChecker.getInstance().getUpdateMessage();
        if (message != null) {
            MessageCanvas.getInstance().showTextWithMode(message, 2147483647L, 1007, 1);
        }
    }

    // ---- forms (FormCanvas, TextInput, SelectionMenu, SymbolPicker): item changes and tab keys ----

    /**
     * the form item changed last and the value FormCanvas reported with it: 0 after a text edit,
     * the chosen index of a drop-down or image grid, a check box's state from before the toggle,
     * a radio's state after it
     */
    public unnamed.TextInput changedItem;
    public int changedValue;

    /** the form whose tab strip LEFT and RIGHT switch, and one page of items per tab */
    private unnamed.FormCanvas tabbedForm;
    private unnamed.TextInput[][] tabPages;

    /** FormCanvas and SymbolPicker call this after every change of a form item */
    public void itemChanged(int value, unnamed.TextInput item) {
        changedValue = value;
        changedItem = item;
    }

    /**
     * makes form a tabbed form: pages[i] (at least one item each) are the items shown under tab i
     * of tabs, which must already hold its tabs; shows the page of the selected tab
     */
    public void setTabbedForm(unnamed.FormCanvas form, unnamed.TabStrip tabs, unnamed.TextInput[][] pages) {
        tabbedForm = form;
        tabPages = pages;
        form.setInputSupport(tabs, this);
        showTabPage();
    }

    /** replaces the tabbed form's items with the page of its selected tab */
    private void showTabPage() {
        unnamed.TextInput[] page = tabPages[tabbedForm.topBar.getSelectedIndex()];
        tabbedForm.clearItems();
        for (int i = 0; i < page.length; i++) {
            tabbedForm.addItem(page[i]);
        }
    }

    /** RIGHT on the tabbed form: the next tab, wrapping from the last to the first */
    public void handleRightKey() {
        if (tabbedForm != null && tabbedForm.topBar.itemCount > 1) {
            tabbedForm.topBar.moveRight();
            showTabPage();
        }
    }

    /**
     * LEFT on the tabbed form: the previous tab, wrapping from the first to the last; true when
     * there is no other tab to go to, and the form then takes LEFT as a backspace
     */
    public boolean handleLeftKey() {
        if (tabbedForm == null || tabbedForm.topBar.itemCount < 2) {
            return true;
        }
        tabbedForm.topBar.moveLeft();
        showTabPage();
        return false;
    }

    // ---- chat screen (ChatScreen, its tab strip and its status bar line) ----

    /** the one chat screen, made the first time a chat is shown */
    public unnamed.ChatScreen chatScreen;

    /** ChatScreen looks the partner's icon and title up again on its next paint */
    public boolean avatarDirty;

    /** the chat screen's slide and repaint loop */
    private Thread chatThread;

    /** the communities in the order of their lines in the theme table at StringKeys.THEME_BASE */
    private static final String[] THEME_COMMUNITIES = { "msn", "yhoo", "aim", "icq", "gtlk" };

    /**
     * shows the chat with name on the account: selects (or opens) its conversation, loads it into
     * the chat screen, made and started the first time, and brings that screen to the front
     */
    public void showChat(String name, Account account) {
        unnamed.ConversationCache chats = account.getChatView();
        unnamed.ChatHistory history = chats.select(name);
        if (chatScreen == null) {
            chatScreen = new unnamed.ChatScreen();
            AppController.getInstance().configureCanvas(chatScreen, new unnamed.CommandMenu(chatScreen), null);
        }
        unnamed.StatusBar.getInstance().setAccount(account);
        chatScreen.account = account;
        chatScreen.loadMessages(history, account.getSession(false), chats, account);
        chatScreen.loadSizes();
        if (chatThread == null || !chatThread.isAlive()) {
            chatThread = new Thread(chatScreen);
            chatThread.start();
        }
        AppController.getInstance().displayController.navigateTo(chatScreen);
    }

    /** an invitation that needs no answer (yhoo, msn): open the chat with its sender at once */
    public void startChat(String from, unnamed.Session event) {
        showChat(from, event.account);
    }

    /** a message came in: repaint the chat screen if it is the one shown */
    public void refreshChatView() {
        if (chatScreen != null && AppController.getInstance().displayController.currentScreen == chatScreen) {
            chatScreen.needsRepaint = true;
            chatScreen.repaint();
        }
    }

    /**
     * presence icon of the contact from the account's community images: online for the states
     * that count as online, offline for the others and for a partner not in the list (null)
     */
    public javax.microedition.lcdui.Image getContactIcon(unnamed.ContactInfo contact, Account account) {
        String name = contact != null && unnamed.ContactInfo.isValidState(contact.state) ? "/status_online" : "/status_offline";
        return AppController.settings.getImageOrLoad("/" + account.protocol + name, false);
    }

    /** the account's line in the theme table: the place of its community, the first for others */
    public int getThemeIndex(Account account) {
        for (int i = 0; i < THEME_COMMUNITIES.length; i++) {
            if (account.isProtocol(THEME_COMMUNITIES[i])) {
                return i;
            }
        }
        return 0;
    }

    /** a key was pressed while shutting down: leave that state and start the chat loop again */
    public void resumePolling() {
        shuttingDown = false;
        if (chatScreen != null && (chatThread == null || !chatThread.isAlive())) {
            chatThread = new Thread(chatScreen);
            chatThread.start();
        }
    }

    // ---- contact list and status bar (ContactScreen, StatusBar): account header, tips, account switching ----

    /**
     * the next login tip ("TIP" + tipIndex), kept between sessions in setting "TIPSEN", and the
     * number of tips "TIP0".."TIP<n-1>" the settings hold; the tips stop once every one was shown
     */
    public static byte tipIndex;
    public static byte tipCount;

    /** the canvas that follows the contact list's size changes: the account tabs above it */
    public static BaseCanvas activeInstance;

    /** the contact list, showing currentAccount */
    public unnamed.ContactScreen contactScreen;

    /** set when the list or the account's state changed: the list's next paint takes its own-state icon again */
    public boolean needsRefresh;

    /** one tab per enabled account, drawn above the status bar while the contact list's header shows */
    private unnamed.TabStrip accountTabs;

    /** reads where the tips stopped last time and how many there are; call once the settings are loaded */
    public static void loadTips() {
        AppStorage settings = AppController.settings;
        int count = 0;
        while (count < Byte.MAX_VALUE && settings.getString("TIP" + count) != null) {
            count++;
        }
        tipCount = (byte) count;
        // a missing or unreadable TIPSEN reads -1: start with the first tip
        int next = settings.getInt("TIPSEN", 10);
        tipIndex = (byte) (next < 0 || next > Byte.MAX_VALUE ? 0 : next);
    }

    /** the accounts the user can switch between; with one, the contact list has no account tabs */
    public int countEnabledAccounts() {
        int count = 0;
        for (int i = 0; i < getContactCount(); i++) {
            if (getContact(i).enabled) {
                count++;
            }
        }
        return count;
    }

    /** RIGHT on the contact list: the list of the next enabled account */
    public void nextScreen() {
        switchAccount(1);
    }

    /** LEFT on the contact list: the list of the previous enabled account */
    public void previousScreen() {
        switchAccount(-1);
    }

    /** makes the nearest enabled account in direction step (wrapping) the current one and shows its list */
    private void switchAccount(int step) {
        int count = getContactCount();
        int index = accounts.indexOf(currentAccount);
        for (int i = 1; i <= count; i++) {
            Account next = getContact(((index + step * i) % count + count) % count);
            if (next.enabled) {
                if (next != currentAccount) {
                    currentAccount = next;
                    unnamed.StatusBar.getInstance().setAccount(next);
                    if (contactScreen != null) {
                        contactScreen.setAccount(next);
                        offerSignIn();
                        currentCanvas = contactScreen;
                        contactScreen.refreshView();
                    }
                }
                return;
            }
        }
    }

    /** how far the contact list's header slides away: the height of the account tabs, 0 with one account */
    public int getScrollTarget() {
        if (countEnabledAccounts() < 2) {
            return 0;
        }
        if (accountTabs == null || accountTabs.itemCount == 0) {
            fillAccountTabs();
        }
        return accountTabs.getPanelHeight();
    }

    /** the top of the contact list's rows: the account tabs and the status bar below them */
    public int getHeaderHeight() {
        return getScrollTarget() + unnamed.StatusBar.getInstance().barHeight;
    }

    /**
     * draws the account tabs at the top of the contact list, where the status bar and the rows
     * slide over them; full takes the accounts' states and the current account again first
     */
    public void paintHeaderBar(javax.microedition.lcdui.Graphics g, boolean full) {
        if (full || accountTabs == null || accountTabs.itemCount == 0) {
            fillAccountTabs();
        }
        if (accountTabs.itemCount > 0) {
            accountTabs.drawContent(g);
        }
    }

    /** one tab per enabled account with its own-state icon; the current account's tab is selected */
    private void fillAccountTabs() {
        if (accountTabs == null) {
            accountTabs = new unnamed.TabStrip();
            activeInstance = accountTabs;
        }
        accountTabs.clear();
        // the selected tab takes the status bar's colour, so it joins the bar below it
        int selectedColour = AppController.settings.getHex("HCBG");
        for (int i = 0; i < getContactCount(); i++) {
            Account account = getContact(i);
            if (account.enabled) {
                accountTabs.addTab(new unnamed.ContactItem(i, account.screenName, ownStateIcon(account), selectedColour));
                if (account == currentAccount) {
                    accountTabs.setSelectedIndex((byte) (accountTabs.itemCount - 1));
                }
            }
        }
    }

    /** the account's own state as the contact list's status bar shows it */
    private static javax.microedition.lcdui.Image ownStateIcon(Account account) {
        String name;
        switch (account.state) {
            case 9:
                name = "/status_online";
                break;
            case 10:
                name = "/status_away";
                break;
            case 11:
                name = "/status_invisible";
                break;
            case 12:
                name = "/status_idle";
                break;
            default:
                name = account.protocol.equals("msn") ? "/not_logged_in" : "/status_offline";
                break;
        }
        return AppController.settings.getImageOrLoad("/" + account.protocol + name, false);
    }

    // ---- protocol (ChatManager, EventProcessor, WbxmlParser, AmClosure, ApiRequest): push and polling flags, sign-in state, WV ids ----

    /** the protocol worker and the event thread, set where IM starts them; ApiRequest hands presence to eventProcessor */
    public unnamed.ChatManager chatManager;
    public unnamed.EventProcessor eventProcessor;

    /**
     * JSR-120 address ChatManager listens on for the WVCI / WVLR push lines (e.g. sms://:5000); set
     * before the ChatManager is made; null or empty: no listener
     */
    public static String messageUrl;

    /** the push listener could not be opened: ChatManager polls signed-in accounts on its timer */
    public static boolean messagingFailed;

    /** while set, ChatManager does not poll */
    public static boolean pollBlocked;

    /** the phone number ChatManager sends as x-up-calling-line-id; null sends none */
    public static String callingLineId;

    /** play the receive sound for an incoming message */
    public static boolean notifyEnabled;

    /** AmClosure reads push messages only while set */
    public boolean receiving = true;

    /** a push for an account brings that account to the front */
    public boolean autoSelect;

    /** events are dispatched even for signed-out accounts, and the next presence update first asks the lists' presence */
    public boolean syncPending;

    /** the contact list changed since it was last shown */
    public boolean refreshNeeded;

    /** a presence-authorisation prompt is open; clear it once the prompt is answered */
    public boolean isBusy;

    /** lists are loaded the AIM way: SubscribePresence and a poll instead of GetPresence */
    public boolean aimSession;

    /** a login conflict (409, 531) was shown */
    public boolean hasDisplayError;

    /** while this screen is shown, presence-authorisation prompts wait */
    public Displayable pendingScreen;

    /** the account whose community id (Account.protocol, the SessionCookie of its login) a push line names */
    public Account findContact(String community) {
        for (int i = 0; community != null && i < getContactCount(); i++) {
            if (getContact(i).isProtocol(community)) {
                return getContact(i);
            }
        }
        return null;
    }

    /** the account whose SessionID (kept length-prefixed in Account.buffer) is sessionId */
    public Account findAccount(byte[] sessionId) {
        if (sessionId == null) {
            return null;
        }
        byte[] key = unnamed.RecordBuffer.addLengthPrefix(sessionId, sessionId.length);
        for (int i = 0; i < getContactCount(); i++) {
            if (getContact(i).matchesBuffer(key)) {
                return getContact(i);
            }
        }
        return null;
    }

    /** makes the account the current one and shows its contact list */
    public void selectContact(Account account) {
        if (account != currentAccount) {
            currentAccount = account;
            unnamed.StatusBar.getInstance().setAccount(account);
            if (contactScreen != null) {
                contactScreen.setAccount(account);
                offerSignIn();
                currentCanvas = contactScreen;
                contactScreen.refreshView();
            }
        }
    }

    /** a WVLR line's UI= value: the account's status text, shown in its status bar */
    public void updateStatus(String value, Account account) {
        account.statusMessage = value;
        unnamed.StatusBar.getInstance().setStatusText(value, account);
        refreshNeeded = true;
    }

    /**
     * after a request that needed retries, or a presence reply while the lists load: the CIR
     * worker may be started again, its idle-ping count restarts, and a worker that backs off
     * reconnects now
     */
    public void resetState(Account account) {
        account.queued = false;
        account.unreadCount = 0;
        account.setConnected(true);
    }

    /**
     * an account signing out (state 2) whose session is still kept but whose requests are all
     * gone (answered or cancelled): the sign-out ends here
     */
    public void updateContact(Account account) {
        clearAccount(account);
    }

    /** 90 minutes without a key press: every signed-in account signs out (Logout-Request, state 2 until it ends) */
    public void clearAccount() {
        for (int i = 0; i < getContactCount(); i++) {
            Account account = getContact(i);
            if (account.isHeaderInvalid() && account.state != 1 && account.state != 2) {
                if (eventProcessor != null) {
                    account.setState((byte) 2);
                    eventProcessor.dispatchCommand(287, account);
                } else {
                    clearAccount(account);
                }
            }
        }
    }

    /** signed out or failed: state 1, the session key back to the empty header, counters reset */
    public void clearAccount(Account account) {
        account.setState((byte) 1);
        account.setBuffer(unnamed.Commands.headerBytes, 2);
        account.queued = false;
        account.loadedContacts = 0;
        account.muted = false;
        refreshNeeded = true;
        needsRefresh = true;
        if (account == currentAccount) {
            offerSignIn();
        }
    }

    /** a signed-in account (its availability confirmed) is one the user can switch to */
    public void addAccount(Account account) {
        if (!accounts.contains(account)) {
            accounts.addElement(account);
        }
        account.enabled = true;
        if (currentAccount == null) {
            currentAccount = account;
        }
        refreshNeeded = true;
    }

    /**
     * set-up once the gateway gave the account a session: its CIR worker counts as signed in, the
     * poll and ping counts restart, and the stored contact list shows while the fresh one loads
     */
    public static void prepareAccount(Account account) {
        account.loggedIn = true;
        account.unreadCount = 0;
        account.lastUpdate = System.currentTimeMillis();
        if (account.getSession(false).getGroupNames().size() == 0) {
            account.getSession(false).loadFromStore(account);
        }
    }

    /**
     * a text override for the account's community: "<protocol><key>" (e.g. "msn_401"), else "<key>";
     * null when neither is set
     */
    public static String lookupString(String key, Account account) {
        String text = account != null ? AppController.settings.getString(account.protocol + key) : null;
        return !unnamed.GraphicsUtils.isEmpty(text) ? text : AppController.settings.getString(key);
    }

    /**
     * a WV user id from the gateway as the client keeps it: the inverse of Session.encodeUrl
     * (%20, %40) and Session.addWvPrefix, so "wv:bob%40host" gives "bob@host"; a plain id is kept
     */
    public static String decodeString(String id) {
        if (id == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < id.length(); i++) {
            if (id.startsWith("%20", i)) {
                buffer.append(' ');
                i += 2;
            } else if (id.startsWith("%40", i)) {
                buffer.append('@');
                i += 2;
            } else {
                buffer.append(id.charAt(i));
            }
        }
        String decoded = buffer.toString();
        return decoded.regionMatches(true, 0, "wv:", 0, 3) ? decoded.substring(3) : decoded;
    }

    /** ContactInfo keeps its alias in the form decodeString gives */
    public static String mainListWrapper(String alias) {
        return decodeString(alias);
    }

    /** decodeString on every id of the list, in place */
    public static void prepareList(Vector ids) {
        for (int i = 0; ids != null && i < ids.size(); i++) {
            ids.setElementAt(decodeString((String) ids.elementAt(i)), i);
        }
    }

    /**
     * a contact-list id to the list key the client keeps (ChatStore's group name): the inverse of
     * Session.buildWvUrl, so "wv:alice/~friends@host" gives "~friends"; a key is kept as it is
     */
    public static String resolveName(String listId) {
        if (listId == null || !listId.regionMatches(true, 0, "wv:", 0, 3)) {
            return listId;
        }
        String decoded = decodeString(listId);
        int slash = decoded.indexOf('/');
        if (slash == -1) {
            return decoded;
        }
        int at = decoded.lastIndexOf('@');
        return decoded.substring(slash + 1, at > slash ? at : decoded.length());
    }

    /** an MSN address as the client compares and stores it: trimmed and lower case */
    public static String normalizeLogin(String address) {
        return address == null ? null : address.trim().toLowerCase();
    }
}
