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
        // MIDP calls startApp again after every pauseApp, so a later call only resumes what
        // pauseApp stopped and builds nothing twice.
        if (started) {
            paused = false;
            BaseCanvas.setLocked(false);
            resumeWork();
            return;
        }
        // The flag is set before the first start-up work, so a startApp that comes in while it
        // runs takes the resume path.
        started = true;
        AppController.getInstance().start(this, "");
        AppStorage settings = AppController.settings;
        // The labels come from the settings, so the commands can only be made after
        // AppController.start has loaded them.
        AppUi.menuCommand = new MenuCommand(settings.getString("CMD_MENU"), Command.SCREEN, 1);
        AppUi.backCommand = new Command(settings.getString("CMD_BACK"), Command.BACK, 1);
        AppUi.doneCommand = new Command(settings.getString("CMD_DONE"), Command.OK, 1);
        AppUi.nextCommand = new Command(settings.getString("CMD_NEXT"), Command.SCREEN, 1);
        AppUi.prevCommand = new Command(settings.getString("CMD_PREV"), Command.SCREEN, 1);
        AppUi.saveCommand = new Command(settings.getString("CMD_SAVE"), Command.OK, 1);
        AppUi.deleteCommand = new Command(settings.getString("CMD_DELETE"), Command.SCREEN, 1);
        UpdateChecker.forBaseUrl(getAppProperty("UPDATE_URL"));
        // The slow part of start-up runs on its own thread so that startApp returns at once, as
        // MIDP expects of it.
        new Thread(this).start();
    }

    /** the start-up that waits: splash, first-run download, where-to-find screens */
    public void run() {
        // The settings read below exist only after initialize, so loadTips, readSettings,
        // loadQuickTexts and createAccounts must follow it.
        AppController.getInstance().initialize(this, UpdateChecker.getInstance());
        AppStorage settings = AppController.settings;
        loadTips();
        readSettings();
        loadQuickTexts();
        createAccounts(settings);
        // This needs currentAccount, which createAccounts has just set.
        unnamed.StatusBar.getInstance().setAccount(currentAccount);
        // This must be set before the ChatManager is made on the next lines, because it reads
        // messageUrl.
        messageUrl = getAppProperty("SMS_URL");
        // with no push address, as with one that fails to open, ChatManager polls on its timer
        messagingFailed = unnamed.GraphicsUtils.isEmpty(messageUrl);
        chatManager = new unnamed.ChatManager();
        chatManager.start();
        // The event processor takes the ChatManager, so it is made after it.
        eventProcessor = new unnamed.EventProcessor(this, chatManager);
        eventThread = new Thread(eventProcessor);
        eventThread.start();
        contactScreen = new unnamed.ContactScreen();
        AppController.getInstance().configureCanvas(contactScreen, new unnamed.CommandMenu(contactScreen), null);
        contactScreen.setAccount(currentAccount);
        // offerSignIn needs contactScreen and currentAccount, so it runs only after both are set.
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
        // The accounts follow COMMUNITY0, COMMUNITY1, ... up to the first index with no setting,
        // so a gap ends the list. With COMMUNITY0, COMMUNITY1 and COMMUNITY3 set, only two
        // accounts are made.
        for (int i = 0; settings.getString("COMMUNITY" + i) != null; i++) {
            String protocol = settings.getString("COMMUNITY" + i);
            // The account from COMMUNITY0 gets index 1, COMMUNITY1 index 2, and so on; listRequest
            // passes this index with every request.
            Account account = new Account(protocol, gateway, "", 0, 0, i + 1, settings.getString("COMMUNITY_NAME" + i));
            // the sheet's columns and rows of frames, each frame SMILEY_FRAME px square
            account.smilieColumns = account.smilieImage.getWidth() / frame;
            account.smilieRows = account.smilieImage.getHeight() / frame;
            // The keys carry the community id, so each account gets its own entry: "/msn/bltheme"
            // is read and stored under "blthememsn".
            settings.putObject("bltheme" + protocol, new unnamed.ImageEntry(i, settings.getResourceBytes("/" + protocol + "/bltheme"), 0, 0));
            settings.putObject("/imrcv" + protocol, new unnamed.ImageEntry(null, null, null, settings.getResourceBytes("/imrcv"), "audio/x-wav"));
            // a community the settings name is set up; its list shows while signed out
            account.status = 1;
            String login = settings.getString("LOGIN_" + protocol);
            // Only a kept user ID brings back a stored list; a community never signed in starts
            // with an empty one.
            if (!unnamed.GraphicsUtils.isEmpty(login)) {
                account.setServer(login, "", false, true);
                account.getContactList(false).loadFromStore(account);
            }
            accounts.addElement(account);
        }
        // This needs the settings to name COMMUNITY0: on an empty Vector, elementAt(0) throws
        // ArrayIndexOutOfBoundsException.
        currentAccount = getAccount(0);
    }

    protected void pauseApp() {
        // The flag and the canvas lock are set before the worker stops, so no screen acts on a key
        // while the work winds down.
        paused = true;
        BaseCanvas.setLocked(true);
        pauseWork();
    }

    /** keeps the lists, the conversations and the settings, and stops the program's threads */
    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < getAccountCount(); i++) {
            Account account = getAccount(i);
            account.getChatView().save(account);
            account.getContactList(false).saveToStore(account);
            // destroyApp can run before run() has made the ChatManager, so every use of it here is
            // checked for null.
            if (chatManager != null) {
                chatManager.stopConnection(account);
            }
        }
        // The lists and chats are stored first and the settings after them, and both before
        // shuttingDown stops the loops.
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
        // The controller gets the first look at every command; only what it does not take comes
        // here.
        if (AppController.getInstance().handleCommand(c)) {
            return;
        }
        MessageCanvas messages = MessageCanvas.getInstance();
        // The message box is one canvas shared by every dialog, so its commands are answered
        // before any screen's handler sees them.
        if (d == messages) {
            answerDialog(c, messages);
        } else if (chatCommand(c, d) || contactCommand(c, d) || screenCommand(c, d)) {
            // handled by the chat screen's, the contact management's or the info screens' part
        } else if (d == signInForm) {
            // Ok sends the login first and then closes the form; Back only closes it.
            if (c == AppUi.okCommand) {
                signIn();
                AppController.getInstance().displayController.back();
            } else if (c == AppUi.backCommand) {
                AppController.getInstance().displayController.back();
            }
        } else if (c == AppUi.doneCommand) {
            showSignIn(currentAccount);
        } else if (c == Commands.chatCommand || c == Commands.openCommand) {
            // A group row returns something that is not a contact, and then Chat and Open do
            // nothing.
            Object item = currentAccount.getContactList(false).getVisibleItem(contactScreen.getSelectedIndex());
            if (unnamed.ChatStore.isContact(item)) {
                showChat(((unnamed.ContactInfo) item).alias, currentAccount);
            }
        } else if (c == Commands.expandCommand || c == Commands.collapseCommand) {
            contactScreen.collapseSelected();
        } else if (c == Commands.refreshCommand) {
            // the lists are read as at sign-in: from state 3 the GetList answer asks for each list
            currentAccount.setState((byte) 3);
            eventProcessor.dispatchCommand(1040, currentAccount);
        } else if (c == AppUi.nextCommand) {
            nextScreen();
        } else if (c == AppUi.backCommand && (d instanceof unnamed.CommandMenu ? ((unnamed.CommandMenu) d).parent : d) == contactScreen) {
            // key -11 on the list, or Exit > Back in its menu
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
        // History is checked before the chat-screen test below because it comes from the contact
        // list, where chatScreen may still be null.
        if (c == Commands.historyCommand) {
            // on the contact list: the history kept with the selected contact
            Object item = currentAccount.getContactList(false).getVisibleItem(contactScreen.getSelectedIndex());
            if (unnamed.ChatStore.isContact(item)) {
                showHistory(((unnamed.ContactInfo) item).alias, currentAccount);
            }
            return true;
        }
        // Only the chat screen, its popup and the emoticon picker come past this point; for any
        // other screen the next handler is tried.
        if (chatScreen == null || (d != chatScreen && d != chatScreen.popup && d != smileyPicker)) {
            return false;
        }
        unnamed.ChatHistory conversation = chatScreen.conversation;
        if (d == smileyPicker) {
            // The picker's Back is not taken here, so it reaches the generic Back at the end of
            // commandAction.
            if (c != AppUi.selectCommand) {
                return false;
            }
            // the sheet's frame i is the account's code i
            insertText(chatScreen.account.smilieCodes[smileyPicker.getRealIndex()]);
            AppController.getInstance().displayController.back();
        } else if (c == Commands.writeCommand && !conversation.active) {
            openInput();
        } else if (c == Commands.writeCommand || c == Commands.sendCommand || c == Commands.templatesSendMenu) {
            // composing: what was typed goes out, and the box is empty for the next message
            if (sendMessage(chatScreen.inputModel.text)) {
                // The box is kept when nothing was sent, which happens only for an empty text.
                clearInput();
            }
        } else if (c == AppUi.clearCommand) {
            clearInput();
        } else if (c == Commands.smileyCommand) {
            showSmileys(chatScreen.account);
        } else if (c == Commands.cancelCommand) {
            // leaves the box as UP does: what was typed stays the draft
            conversation.active = false;
            conversation.draft = chatScreen.inputModel.text;
            chatScreen.inputPanel.selectedIndex = -1;
            chatScreen.refreshCommands();
        } else if (c == Commands.viewCommand) {
            showHistory(conversation.title, chatScreen.account);
        } else if (c == AppUi.backCommand) {
            // no conversation is open on screen any more (new messages alert again), and the chat loop idles
            chatScreen.conversations.current = null;
            chatScreen.pause();
            AppController.getInstance().displayController.back();
            // This returns before the repaint below because the chat screen is leaving the
            // display.
            return true;
        } else if (isQuickText(c)) {
            // a quick text under templatesSendMenu goes out at once, under templatesMenu into the box
            if (d == chatScreen.popup && chatScreen.popup.getSelectedCommand() == Commands.templatesSendMenu) {
                sendMessage(c.getLabel());
            } else {
                if (!conversation.active) {
                    openInput();
                }
                insertText(c.getLabel());
            }
        } else {
            return false;
        }
        // Every chat command handled above ends with this repaint.
        chatScreen.repaint();
        return true;
    }

    // ---- contact management (own status, contacts and groups, blocking) ----

    /** a command that manages contacts, groups, blocking or the own status; false when it is not one */
    private boolean contactCommand(Command c, Displayable d) {
        // Ok and Back both close the contact form; only Ok sends it first.
        if (d == contactForm && (c == AppUi.okCommand || c == AppUi.backCommand)) {
            if (c == AppUi.okCommand) {
                sendContactForm();
            }
            AppController.getInstance().displayController.back();
            return true;
        }
        // a popup entry comes from the screen's menu, whose parent is that screen
        Displayable screen = d instanceof unnamed.CommandMenu ? ((unnamed.CommandMenu) d).parent : d;
        boolean inChat = chatScreen != null && screen == chatScreen;
        // Contact commands are only taken on the chat screen and the contact list, or on their
        // menus.
        if (!inChat && (contactScreen == null || screen != contactScreen)) {
            return false;
        }
        Account account = inChat ? chatScreen.account : currentAccount;
        unnamed.ChatStore list = account.getContactList(false);
        // In a chat there is no selected row; the partner in the conversation's title stands in
        // for it.
        Object item = inChat ? null : list.getVisibleItem(contactScreen.getSelectedIndex());
        unnamed.ContactInfo contact = unnamed.ChatStore.isContact(item) ? (unnamed.ContactInfo) item : null;
        // the row's named group: a group row's own, a contact's (an offline one's too), none for the built-in ones
        unnamed.ContactEntry group = contact != null ? contact.group : (unnamed.ContactEntry) item;
        String groupName = group != null && !unnamed.ChatStore.isSpecialGroup(group.name) ? group.name : null;
        // the user the contact entries act on: the chat's partner, or the contact row's
        String user = inChat ? chatScreen.conversation.title : contact != null ? contact.alias : null;
        if (c == Commands.onlineCommand || c == Commands.awayCommand || c == Commands.invisibleCommand || c == Commands.idleStatusCommand) {
            // UpdatePresence with the own state: 9 online, 10 away, 11 invisible, 12 idle
            eventProcessor.sendPresence(c == Commands.awayCommand ? 10 : c == Commands.invisibleCommand ? 11 : c == Commands.idleStatusCommand ? 12 : 9, account);
        } else if ((c == Commands.blockCommand || c == Commands.unblockCommand) && user != null) {
            // BlockEntity, blocking or unblocking the user; the answer sets the contact's flag
            unnamed.Session request = listRequest(1542, account);
            request.setName(user, c == Commands.blockCommand);
            eventProcessor.waitForSend(request);
        } else if (c == Commands.moveCommand || c == Commands.copyCommand || c == Commands.addContact) {
            // When the row has no named group, the list's first group is offered as the target.
            showContactForm(c, account, user, groupName != null ? groupName : list.getFirstGroupName());
        } else if (c == Commands.groupCommand) {
            // A new group starts with an empty name field.
            showContactForm(c, account, null, "");
        } else if (c == Commands.renameCommand && groupName != null) {
            showContactForm(c, account, null, groupName);
        } else if (c == AppUi.deleteCommand && contact == null && groupName != null) {
            // DeleteList; its answer takes the group off the list
            unnamed.Session request = listRequest(1037, account);
            request.setSubject(groupName);
            eventProcessor.waitForSend(request);
        } else if (c == Commands.sortCommand) {
            // the next paint builds the list again: groups by name, contacts by name, open chats newest first
            list.markDirty();
        } else {
            return false;
        }
        return true;
    }

    /**
     * the form of the contact entries, for the account it was opened on: a user ID and the group
     * it goes into (move, copy, add from a chat), the name of a new group, or a group's display name
     */
    private unnamed.FormCanvas contactForm;
    private unnamed.TextInput contactUserField;
    private unnamed.TextInput contactGroupField;
    private Command contactFormCommand;
    private Account contactFormAccount;
    /** the user and the named group of the row the form was opened on */
    private String contactFormUser;
    private String contactFormGroup;

    private void showContactForm(Command c, Account account, String user, String group) {
        AppStorage settings = AppController.settings;
        contactFormCommand = c;
        contactFormAccount = account;
        contactFormUser = user;
        contactFormGroup = group;
        contactForm = newForm(c.getLabel());
        // The user field is shown only for move, copy and add, the commands that act on a user.
        if (c != Commands.groupCommand && c != Commands.renameCommand) {
            contactUserField = new unnamed.TextInput(settings.getString("USER_ID_LABEL"), null, 1);
            contactUserField.setText(user != null ? user : "");
            contactForm.addItem(contactUserField);
        }
        contactGroupField = new unnamed.TextInput(settings.getString(c == Commands.renameCommand ? "DISPLAY_NAME_LABEL" : "GROUP_NAME_LABEL"), null, 1);
        // For a rename, the field shows the group's current display name. The group is never null
        // here, because renameCommand only comes through when groupName is set.
        contactGroupField.setText(c == Commands.renameCommand ? account.getContactList(false).findGroup(group).getTitle() : group != null ? group : "");
        contactForm.addItem(contactGroupField);
        showForm(contactForm, AppUi.okCommand);
    }

    /**
     * the form's Ok: CreateList, or ListManage with the group's display name (mode 4), or with the
     * user to add (mode 2) and, for a move out of a named group, to take off that group (mode 3)
     */
    private void sendContactForm() {
        Account account = contactFormAccount;
        unnamed.ChatStore list = account.getContactList(false);
        String name = contactGroupField.text.trim();
        // With an empty group name nothing is sent; the caller still closes the form.
        if (unnamed.GraphicsUtils.isEmpty(name)) {
            return;
        }
        // CreateList serves only the new-group command; rename, move, copy and add all go out as
        // ListManage.
        unnamed.Session request = listRequest(contactFormCommand == Commands.groupCommand ? 1032 : 1046, account);
        if (contactFormCommand == Commands.groupCommand) {
            // the new group shows at once; CreateList's answer only reports a failure
            Vector names = list.getGroupNames();
            names.addElement(name);
            list.syncGroups(names);
            list.saveToStore(account);
            request.setRecipient(name);
        } else if (contactFormCommand == Commands.renameCommand) {
            // shown at once; the answer to mode 4 only reports a failure
            list.setGroupDisplayName(contactFormGroup, name);
            request.setText(contactFormGroup, name);
        } else {
            String user = contactUserField.text.trim();
            if (unnamed.GraphicsUtils.isEmpty(user)) {
                return;
            }
            // the answer adds the user to the group and shows USER_ADDED, or undoes it and shows the failure
            request.setMessage(name, user, user, (byte) 2);
            // A move is an add to the new group followed by a removal from the old one. The
            // removal goes out only when the user ID is still the one from the row, the row had a
            // named group, the target group exists, and the target differs from the old group
            // ignoring case. In every other case a move acts as a copy.
            if (contactFormCommand == Commands.moveCommand && user.equals(contactFormUser) && contactFormGroup != null && list.findGroup(name) != null
                    && !name.equalsIgnoreCase(contactFormGroup)) {
                // The add goes out first; the removal is sent at the end of the method.
                eventProcessor.waitForSend(request);
                Vector users = new Vector();
                users.addElement(user);
                request = listRequest(1046, account);
                request.setRecipients(contactFormGroup, users);
            }
        }
        eventProcessor.waitForSend(request);
    }

    /** a list, block or authorisation request of the account, made as EventProcessor makes its own */
    private static unnamed.Session listRequest(int opcode, Account account) {
        unnamed.Session request = unnamed.ChatManager.newRequest(opcode, account.index);
        request.account = account;
        return request;
    }

    // ---- contact details, own profile, settings and help ----

    /** a command that opens or answers the details, profile, settings or help screens; false when it is not one */
    private boolean screenCommand(Command c, Displayable d) {
        if (c == Commands.detailsCommand) {
            // from a popup, the screen it belongs to: the chat or the contact list
            showDetails(c, d instanceof unnamed.CommandMenu ? ((unnamed.CommandMenu) d).parent : d);
        } else if (c == Commands.profileCommand) {
            showProfile(c, currentAccount);
        } else if (c == Commands.settingsCommand || c == Commands.optionsCommand) {
            showSettings();
        } else if (c == Commands.helpCommand) {
            showText(c.getLabel(), AppController.settings.getString("HELP_TEXT"));
        } else if (c == AppUi.saveCommand && d == settingsForm) {
            storeSettings();
            AppController.getInstance().displayController.back();
        } else {
            return false;
        }
        return true;
    }

    /** a command on the message box: the update prompt's No, the invitation's answer, or closing a notice */
    private void answerDialog(Command c, MessageCanvas messages) {
        if (messages.dialogType == 1004) {
            unnamed.Session invitation = (unnamed.Session) messages.payload;
            // The nick arrives in its WV form and is decoded before it goes back in the answer.
            eventProcessor.sendPresenceAuth(c == AppUi.yesCommand, decodeString(invitation.nick), invitation.account);
            // The prompt leaves the queue before isBusy is cleared, so the next prompt that waits
            // can come up.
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
        // States below 4 are still signed out, and only then does the list offer the sign-in form.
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
        signInForm = newForm(account.screenName);
        userField = new unnamed.TextInput(settings.getString("USER_ID_LABEL"), null, 1);
        // The field is filled in with the user ID that was kept the last time.
        userField.setText(account.serverAddress);
        passwordField = new unnamed.TextInput(settings.getString("PASSWORD_LABEL"), null, unnamed.TextInput.TEXTINPUT_PASSWORD);
        signInForm.addItem(userField);
        signInForm.addItem(passwordField);
        showForm(signInForm, AppUi.okCommand);
    }

    /** a form of the program's look, headed by title */
    private unnamed.FormCanvas newForm(String title) {
        unnamed.FormCanvas form = new unnamed.FormCanvas(this);
        AppController.getInstance().configureCanvas(form, null, null);
        form.setHeader(null, title);
        return form;
    }

    /** shows the form with its sending command on the left soft key and Back on the right */
    private static void showForm(unnamed.FormCanvas form, Command send) {
        form.addCommand(send);
        form.addCommand(AppUi.backCommand);
        AppController.getInstance().displayController.navigateTo(form);
    }

    /** sends the Login-Request of the form's account; the user ID is kept for the next start */
    private void signIn() {
        Account account = signInAccount;
        String id = userField.text.trim();
        account.setServer(id, "", false, true);
        // The user ID is stored before the login goes out, so it is kept even if the sign-in
        // fails.
        AppController.settings.putSetting("LOGIN_" + account.protocol, id);
        AppController.settings.saveSettings();
        try {
            // The password goes out as UTF-8. Only if the platform lacks that charset is its
            // default encoding used.
            eventProcessor.sendLogin(id, passwordField.text.getBytes("UTF-8"), account);
        } catch (java.io.UnsupportedEncodingException e) {
            eventProcessor.sendLogin(id, passwordField.text.getBytes(), account);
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
        for (int i = 0; i < getAccountCount(); i++) {
            // Only signed-in accounts are saved and signed out here; destroyApp saves every
            // account again afterwards.
            if (getAccount(i).state >= 9) {
                // ConversationCache.save keeps the chats only while the account is signed in
                getAccount(i).getChatView().save(getAccount(i));
                signOut(getAccount(i));
            }
        }
        new Thread() {
            public void run() {
                // EXIT_WAIT is in seconds, and 1000L keeps the product a long. With EXIT_WAIT set
                // to 10, the wait lasts at most 10 000 ms, checked every 100 ms.
                long end = System.currentTimeMillis() + 1000L * AppController.settings.getInt("EXIT_WAIT", 10);
                while (signingOut() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // MIDP does not call destroyApp after notifyDestroyed, so the program calls it
                // first itself to store its data.
                destroyApp(true);
                notifyDestroyed();
            }
        }.start();
    }

    private boolean signingOut() {
        for (int i = 0; i < getAccountCount(); i++) {
            if (getAccount(i).state >= 9) {
                return true;
            }
        }
        return false;
    }

    public byte getAccountCount() {
        return (byte) accounts.size();
    }

    public Account getAccount(int index) {
        return (Account) accounts.elementAt(index);
    }

    /** the text with that id, worded for the account */
    public String localizedText(int id, Account account) {
        return AppController.settings.getEntry(id);
    }

    /** the downloaded resources could not be stored: the EUI dialog that AppController shows too */
    public void reportSettingsError(boolean fatal) {
        MessageCanvas.getInstance().showTextWithMode(AppController.settings.getString("EUI"), Integer.MAX_VALUE, 1011, 1);
    }

    /** a forced update request has finished: offer the new version if there is one */
    public void onUpdateComplete(String type) {
        String message = UpdateChecker.getInstance().getUpdateMessage();
        if (message != null) {
            MessageCanvas.getInstance().showTextWithMode(message, Integer.MAX_VALUE, 1007, 1);
        }
    }

    // ---- forms (FormCanvas, TextInput, SelectionMenu, SymbolPicker): item changes and tab keys ----

    /** the form whose tab strip LEFT and RIGHT switch, and one page of items per tab */
    private unnamed.FormCanvas tabbedForm;
    private unnamed.TextInput[][] tabPages;

    /**
     * FormCanvas and SymbolPicker call this after every change of a form item; the forms here read
     * their items when they are sent or saved, so a single change needs nothing at once
     */
    public void itemChanged(int value, unnamed.TextInput item) {
    }

    /**
     * makes form a tabbed form: pages[i] (at least one item each) are the items shown under tab i
     * of tabs, which must already hold its tabs; shows the page of the selected tab
     */
    public void setTabbedForm(unnamed.FormCanvas form, unnamed.TabStrip tabs, unnamed.TextInput[][] pages) {
        tabbedForm = form;
        tabPages = pages;
        form.setTabStrip(tabs, this);
        showTabPage();
    }

    /** replaces the tabbed form's items with the page of its selected tab */
    private void showTabPage() {
        // There must be one page per tab, because the selected tab's index picks the page.
        unnamed.TextInput[] page = tabPages[tabbedForm.tabStrip.getSelectedIndex()];
        tabbedForm.clearItems();
        for (int i = 0; i < page.length; i++) {
            tabbedForm.addItem(page[i]);
        }
    }

    /** RIGHT on the tabbed form: the next tab, wrapping from the last to the first */
    public void handleRightKey() {
        // With a single tab, RIGHT does nothing.
        if (tabbedForm != null && tabbedForm.tabStrip.itemCount > 1) {
            tabbedForm.tabStrip.moveRight();
            showTabPage();
        }
    }

    /**
     * LEFT on the tabbed form: the previous tab, wrapping from the first to the last; true when
     * there is no other tab to go to, and the form then takes LEFT as a backspace
     */
    public boolean handleLeftKey() {
        if (tabbedForm == null || tabbedForm.tabStrip.itemCount < 2) {
            return true;
        }
        tabbedForm.tabStrip.moveLeft();
        showTabPage();
        return false;
    }

    // ---- info screens (TextScreen, the settings form): contact details, own profile, settings and help ----

    /** the text screen the details, the profile and the help show on, made the first time; UP and DOWN scroll it */
    private unnamed.TextScreen textScreen;

    /** the settings form and its items, made each time it opens */
    private unnamed.FormCanvas settingsForm;
    private unnamed.TextInput notifyBox;
    private unnamed.TextInput vibrateBox;
    private unnamed.TextInput autoSelectBox;
    private unnamed.TextInput proxyField;
    private unnamed.TextInput pollField;
    private unnamed.TextInput copyBox;
    private unnamed.TextInput tipsBox;

    /**
     * the switches the settings form keeps ("1" on): the receive sound and vibration for new
     * messages, and bringing forward the account a push is for; call once the settings are loaded
     */
    private void readSettings() {
        AppStorage settings = AppController.settings;
        // Only the value 1 turns a switch on; any other value, and a missing setting, leaves it
        // off.
        notifyEnabled = settings.getInt("NOTIFY", 10) == 1;
        vibrateEnabled = settings.getInt("VIBRATE", 10) == 1;
        autoSelect = settings.getInt("AUTO_SELECT", 10) == 1;
    }

    /**
     * the details of the chat's partner (screen is the chat screen) or of the row selected on the
     * contact list: user ID, nickname, group and presence; a group row shows its name
     */
    private void showDetails(Command c, Displayable screen) {
        Account account = screen == chatScreen ? chatScreen.account : currentAccount;
        unnamed.ChatStore list = account.getContactList(false);
        unnamed.ContactInfo contact;
        if (screen == chatScreen) {
            String name = chatScreen.conversation.title;
            // The partner is looked for first in the group that its name maps to, then anywhere in
            // the list.
            contact = list.findContactInGroup(list.findGroupName(name), name);
            if (contact == null) {
                contact = list.getContact(name);
            }
            if (contact == null) {
                // a partner who is in no list: the user ID is all there is
                contact = new unnamed.ContactInfo(null, name, null, -1);
            }
        } else {
            Object item = list.getVisibleItem(contactScreen.getSelectedIndex());
            if (!unnamed.ChatStore.isContact(item)) {
                // The trim drops the line break that detail puts in front: "\nGroup: Friends"
                // becomes "Group: Friends".
                showText(c.getLabel(), detail("GROUP_LABEL", ((unnamed.ContactEntry) item).getTitle()).trim());
                return;
            }
            contact = (unnamed.ContactInfo) item;
        }
        unnamed.ContactEntry open = list.findGroup(unnamed.ChatStore.unfiledGroupName);
        if (contact.group == open) {
            // an open-chats row: the entry in the contact's own group has its group and presence
            unnamed.ContactInfo entry = list.findContactInGroup(list.findGroupName(contact.alias), contact.alias);
            contact = entry != null ? entry : contact;
        }
        // Neither the open-chats group nor a missing group is shown as a group line.
        showContact(c.getLabel(), contact, contact.group != null && contact.group != open ? contact.group.getTitle() : null, account);
    }

    /** the own account's details as a contact's are shown: its user ID, nickname and own state */
    private void showProfile(Command c, Account account) {
        // the own states 9 online, 10 away, 11 invisible, 12 idle as the contact states whose texts name them
        int state;
        switch (account.state) {
            case 9:
                state = 1;
                break;
            case 10:
                state = 2;
                break;
            case 11:
                state = 5;
                break;
            case 12:
                state = 6;
                break;
            // Any other own state shows with contact state 0, the one the online, away, invisible
            // and idle cases above do not use.
            default:
                state = 0;
                break;
        }
        showContact(c.getLabel(), new unnamed.ContactInfo(null, account.serverAddress, account.nickname, state), null, account);
    }

    /** "User ID: ..", "Nickname: ..", "Group: ..", "Status: .." lines, leaving out what is not known */
    private void showContact(String title, unnamed.ContactInfo contact, String group, Account account) {
        // The trim removes the line break in front of the first line that is shown, whichever
        // field that is.
        showText(title, (detail("USER_ID_LABEL", contact.alias) + detail("NICKNAME_LABEL", contact.nickname)
                + detail("GROUP_LABEL", group) + detail("STATUS_LABEL", contact.getStatusText(account))).trim());
    }

    /** a line break and one line of a details text, the label's setting before the colon; "" for an empty value */
    private static String detail(String labelKey, String value) {
        // "USER_ID_LABEL" with "bob" gives "\n" + the label's text + ": bob". A null or empty
        // value gives "", so that line is left out.
        return unnamed.GraphicsUtils.isEmpty(value) ? "" : "\n" + AppController.settings.getString(labelKey) + ": " + value;
    }

    /** shows the text under the title on the text screen, from its top; Back returns */
    private void showText(String title, String text) {
        // The one text screen is made once and reused. reset and setText clear what the last text
        // left behind.
        if (textScreen == null) {
            textScreen = new unnamed.TextScreen();
            AppController.getInstance().configureCanvas(textScreen, null, null);
            textScreen.setCommand(AppUi.backCommand, (byte) 1);
        }
        textScreen.reset();
        textScreen.setHeader(null, title);
        textScreen.setText(text);
        textScreen.layoutLines();
        AppController.getInstance().displayController.navigateTo(textScreen);
    }

    /**
     * the settings form, one tab a page: alerts (sound, vibration, bringing an account forward),
     * network (PROXYSERVER, PTI in seconds) and contacts (the copy command, tips); each
     * item shows the value in use; Save stores them
     */
    private void showSettings() {
        AppStorage settings = AppController.settings;
        settingsForm = new unnamed.FormCanvas(this);
        AppController.getInstance().configureCanvas(settingsForm, null, null);
        notifyBox = checkBox("NOTIFY_LABEL", notifyEnabled);
        vibrateBox = checkBox("VIBRATE_LABEL", vibrateEnabled);
        autoSelectBox = checkBox("AUTO_SELECT_LABEL", autoSelect);
        proxyField = new unnamed.TextInput(settings.getString("PROXY_LABEL"), null, 1);
        proxyField.setText(settings.getString("PROXYSERVER"));
        pollField = new unnamed.TextInput(settings.getString("PTI_LABEL"), null, 0);
        pollField.setText(settings.getString(unnamed.StatusCodes.TIMEOUT_KEY));
        copyBox = checkBox("COPY_LABEL", settings.getInt(unnamed.StatusCodes.allowCopy, 10) == 1);
        // the tips show until every one was shown once (ContactScreen)
        tipsBox = checkBox("TIPS_LABEL", tipIndex != tipCount);
        unnamed.TabStrip tabs = new unnamed.TabStrip();
        tabs.showText = true;
        int selectedColour = settings.getHex("HCBG");
        tabs.addTab(new unnamed.ContactItem(0, settings.getString("ALERTS_TAB"), null, selectedColour));
        tabs.addTab(new unnamed.ContactItem(1, settings.getString("CONNECTION_TAB"), null, selectedColour));
        tabs.addTab(new unnamed.ContactItem(2, settings.getString("CONTACTS_TAB"), null, selectedColour));
        // The pages follow the tabs in order: alerts, connection, contacts.
        setTabbedForm(settingsForm, tabs, new unnamed.TextInput[][] { { notifyBox, vibrateBox, autoSelectBox }, { proxyField, pollField }, { copyBox, tipsBox } });
        showForm(settingsForm, AppUi.saveCommand);
    }

    /** a check box (TextInput type 4: checkState 1 is checked) labelled with the setting labelKey */
    private static unnamed.TextInput checkBox(String labelKey, boolean checked) {
        unnamed.TextInput box = new unnamed.TextInput(AppController.settings.getString(labelKey), null, 4);
        box.checkState = checked ? 1 : 0;
        return box;
    }

    /**
     * Save on the settings form: every value is stored for the next start (putSetting, then
     * saveSettings) and taken into use now; PTI goes to ChatManager.setTimeout, which only ever
     * raises the poll time, so a lower one (or one that is no number) is used from the next start
     */
    private void storeSettings() {
        AppStorage settings = AppController.settings;
        settings.putSetting("NOTIFY", String.valueOf(notifyBox.checkState));
        settings.putSetting("VIBRATE", String.valueOf(vibrateBox.checkState));
        settings.putSetting("AUTO_SELECT", String.valueOf(autoSelectBox.checkState));
        settings.putSetting("PROXYSERVER", proxyField.text.trim());
        settings.putSetting(unnamed.StatusCodes.TIMEOUT_KEY, pollField.text);
        settings.putSetting(unnamed.StatusCodes.allowCopy, String.valueOf(copyBox.checkState));
        // Off marks every tip as shown. On after all were shown starts again from the first, and
        // on while partway keeps the place. With 5 tips, off stores 5, and a later on stores 0.
        if (tipsBox.checkState == 0) {
            tipIndex = tipCount;
        } else if (tipIndex == tipCount) {
            // tips on again: from the first
            tipIndex = 0;
        }
        settings.putSetting("TIPSEN", String.valueOf(tipIndex));
        settings.saveSettings();
        // The switches are read back from what was just stored, so they take effect now.
        readSettings();
        // The proxy takes effect at once, with no restart.
        chatManager.proxyServer = settings.getString("PROXYSERVER");
        unnamed.ChatManager.setTimeout(settings.getInt(unnamed.StatusCodes.TIMEOUT_KEY, 10));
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
        chatScreen.loadMessages(history, account.getContactList(false), chats, account);
        chatScreen.loadSizes();
        // A new loop is started only when none runs, so the chat screen never has two.
        if (chatThread == null || !chatThread.isAlive()) {
            chatThread = new Thread(chatScreen);
            chatThread.start();
        }
        AppController.getInstance().displayController.navigateTo(chatScreen);
    }

    /** an invitation that needs no answer (yhoo, msn): open the chat with its sender at once */
    public void startChat(String from, unnamed.Session event) {
        // accepted as the 1004 dialog's Yes is, so the next deferred request can come up
        eventProcessor.sendPresenceAuth(true, from, event.account);
        eventProcessor.removeHead();
        isBusy = false;
        showChat(from, event.account);
    }

    /** a message came in: repaint the chat screen if it is the one shown */
    public void refreshChatView() {
        // Only the chat screen that is on display is repainted; a hidden one picks up the change
        // when it is shown.
        if (chatScreen != null && AppController.getInstance().displayController.currentScreen == chatScreen) {
            chatScreen.needsRepaint = true;
            chatScreen.repaint();
        }
    }

    /**
     * presence icon of the contact from the account's community images, by its state as the state
     * texts name them: 1 online, 2 away and 4 busy, 5 invisible, 6 idle; offline for the others
     * and for a partner not in the list (null)
     */
    public javax.microedition.lcdui.Image getContactIcon(unnamed.ContactInfo contact, Account account) {
        int state = contact == null ? 0 : contact.state;
        // State 4 shares the away icon. Every state not named here, including 0 and -1, shows as
        // offline.
        String name = state == 1 ? "/status_online" : state == 2 || state == 4 ? "/status_away"
                : state == 5 ? "/status_invisible" : state == 6 ? "/status_idle" : "/status_offline";
        // For example, "/msn/status_online".
        return AppController.settings.getImageOrLoad("/" + account.protocol + name, false);
    }

    /** the account's line in the theme table: the place of its community, the first for others */
    public int getThemeIndex(Account account) {
        // The first community that matches gives the line.
        for (int i = 0; i < THEME_COMMUNITIES.length; i++) {
            if (account.isProtocol(THEME_COMMUNITIES[i])) {
                return i;
            }
        }
        return 0;
    }

    /** the emoticon sheet picker, made the first time smileyCommand opens it */
    private unnamed.PagePreviewCanvas smileyPicker;

    /**
     * the quick texts of the chat's templates menus (Commands.menuItems), one a setting
     * "TEMPLATE0", "TEMPLATE1", ...; call once the settings are loaded
     */
    public static void loadQuickTexts() {
        AppStorage settings = AppController.settings;
        Vector texts = new Vector();
        // The texts are TEMPLATE0, TEMPLATE1, ... up to the first one missing. With TEMPLATE0,
        // TEMPLATE1 and TEMPLATE3 set, there are two.
        while (settings.getString("TEMPLATE" + texts.size()) != null) {
            texts.addElement(new MenuCommand(settings.getString("TEMPLATE" + texts.size()), Command.SCREEN, 1));
        }
        // With no templates this is an empty array, so isQuickText finds nothing and does not
        // fail.
        Commands.menuItems = new Command[texts.size()];
        texts.copyInto(Commands.menuItems);
    }

    private static boolean isQuickText(Command c) {
        for (int i = 0; i < Commands.menuItems.length; i++) {
            // This compares by identity against the commands that loadQuickTexts made. A command
            // made again from the same text does not match.
            if (c == Commands.menuItems[i]) {
                return true;
            }
        }
        return false;
    }

    /** writeCommand while reading: the input box opens, selected and holding the chat's draft */
    private void openInput() {
        unnamed.ChatHistory conversation = chatScreen.conversation;
        chatScreen.openInput();
        // Index 0 selects the box, so the keys go into it.
        chatScreen.inputPanel.selectedIndex = 0;
        conversation.active = true;
        chatScreen.inputModel.setText(conversation.draft);
        chatScreen.refreshCommands();
    }

    /** puts text into the input box at its caret and leaves the caret after it */
    private void insertText(String text) {
        unnamed.TextInput input = chatScreen.inputModel;
        // A caret past the end counts as the end. For "hi" with the caret at 5, inserting ":)"
        // gives "hi:)" with the caret at 4.
        int caret = input.caret < input.text.length() ? input.caret : input.text.length();
        input.setText(input.text.substring(0, caret) + text + input.text.substring(caret));
        input.caret = caret + text.length();
        if (input.text.length() > 0) {
            // with text in the box, the right soft key sends, as typing makes it
            chatScreen.removeCommand(AppUi.backCommand);
            chatScreen.setCommand(Commands.writeCommand, (byte) 1);
        }
    }

    /** empties the input box and the draft; the right soft key goes back to Back, as for a box emptied by typing */
    private void clearInput() {
        chatScreen.inputModel.setText("");
        chatScreen.conversation.draft = "";
        chatScreen.removeCommand(Commands.writeCommand);
        chatScreen.addCommand(AppUi.backCommand);
    }

    /**
     * sends text to the chat's partner (SendMessage, 1559) and shows it in the conversation; the
     * gateway's refusal shows NOTICE_FAILED (EventProcessor); false for an empty text
     */
    private boolean sendMessage(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        Account account = chatScreen.account;
        eventProcessor.sendChatMessage(text, null, chatScreen.conversation.title, account);
        // The message is added to the conversation once its send has been handed over, whatever
        // the gateway answers later.
        account.getChatView().appendSent(text);
        return true;
    }

    /** the emoticon sheet of the account: FIRE or Select puts the chosen frame's code into the input box */
    private void showSmileys(Account account) {
        if (smileyPicker == null) {
            smileyPicker = new unnamed.PagePreviewCanvas();
            // initialized: the grid keeps these soft keys instead of Menu and Exit
            smileyPicker.initialized = 1;
            smileyPicker.setHeader(null, Commands.smileyCommand.getLabel());
            smileyPicker.addCommand(AppUi.selectCommand);
            smileyPicker.addCommand(AppUi.backCommand);
            smileyPicker.setSelectCommand(this, AppUi.selectCommand);
        }
        // Each community has its own sheet, so the grid is set again every time the picker opens.
        smileyPicker.setGrid(account.smilieColumns, account.smilieRows);
        // the frames of the sheet lie side by side, with no gap between them
        smileyPicker.setImage(account.smilieImage, 0);
        smileyPicker.selectedIndex = 0;
        AppController.getInstance().displayController.navigateTo(smileyPicker);
    }

    /**
     * historyCommand and viewCommand: the conversation kept with name, one line a message, the
     * sender before the colon
     */
    private void showHistory(String name, Account account) {
        unnamed.ChatHistory history = account.getChatView().get(name);
        String partner = account.getContactList(false).resolveName(name);
        StringBuffer text = new StringBuffer();
        // With no history kept, the screen shows an empty text.
        for (int i = 0; history != null && i < history.getLineCount(); i++) {
            String line = (String) history.lines.elementAt(i);
            String mark = history.markerAt(i);
            if (mark != null) {
                // a message's first line: its direction mark, then the text
                text.append(text.length() > 0 ? "\n" : "").append(mark.equals("<") ? account.serverAddress : partner).append(": ");
                // This drops the one-character mark.
                line = line.substring(1);
            }
            text.append(line);
        }
        showText(partner, text.toString());
    }

    /** a key was pressed while shutting down: leave that state and start the chat loop (and, in wake, the others) again */
    public void resumePolling() {
        // The flag is cleared before wake, because the loops it starts end at once while
        // shuttingDown is set.
        shuttingDown = false;
        wake();
        // The chat loop is restarted only if the chat screen exists and its loop has ended.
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
        // The count stops at Byte.MAX_VALUE so that it fits the byte it is stored in. A gap in the
        // TIP numbers ends the count.
        while (count < Byte.MAX_VALUE && settings.getString("TIP" + count) != null) {
            count++;
        }
        tipCount = (byte) count;
        // a missing or unreadable TIPSEN reads -1: start with the first tip
        int next = settings.getInt("TIPSEN", 10);
        // A value outside 0 to 127 starts again from the first tip.
        tipIndex = (byte) (next < 0 || next > Byte.MAX_VALUE ? 0 : next);
    }

    /** the accounts the user can switch between; with one, the contact list has no account tabs */
    public int countEnabledAccounts() {
        int count = 0;
        for (int i = 0; i < getAccountCount(); i++) {
            if (getAccount(i).enabled) {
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
        int count = getAccountCount();
        int index = accounts.indexOf(currentAccount);
        for (int i = 1; i <= count; i++) {
            // The index wraps in both directions. With 3 accounts and the current one at 0, a step
            // of -1 gives ((0 - 1) % 3 + 3) % 3 = 2. At i = count the loop reaches the current
            // account itself, so when no other account is enabled nothing changes. If
            // currentAccount is not in the list, indexOf gives -1, and a step of 1 starts at 0.
            Account next = getAccount(((index + step * i) % count + count) % count);
            if (next.enabled) {
                selectAccount(next);
                return;
            }
        }
    }

    /** how far the contact list's header slides away: the height of the account tabs, 0 with one account */
    public int getScrollTarget() {
        if (countEnabledAccounts() < 2) {
            return 0;
        }
        // The tabs are filled on first use, or again after clear has left them empty.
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
            // The strip is made only once, so activeInstance keeps pointing at it.
            activeInstance = accountTabs;
        }
        accountTabs.clear();
        // the selected tab takes the status bar's colour, so it joins the bar below it
        int selectedColour = AppController.settings.getHex("HCBG");
        for (int i = 0; i < getAccountCount(); i++) {
            Account account = getAccount(i);
            if (account.enabled) {
                // The tab carries the account's index in the accounts Vector, not its position in
                // the strip.
                accountTabs.addTab(new unnamed.ContactItem(i, account.screenName, ownStateIcon(account), selectedColour));
                if (account == currentAccount) {
                    // The selected index is the tab's position among the enabled accounts. It
                    // matches the account's index only when every account before it is enabled.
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
                // Signed-out MSN accounts use an icon of their own.
                name = account.protocol.equals("msn") ? "/not_logged_in" : "/status_offline";
                break;
        }
        return AppController.settings.getImageOrLoad("/" + account.protocol + name, false);
    }

    // ---- push and life cycle (pause, resume, the sleep after the automatic sign-out) ----

    /** the event thread, started in run() and again when a key ends the sleep */
    private Thread eventThread;

    /** pauseApp: the protocol worker stops polling, the event thread takes no replies */
    private void pauseWork() {
        if (chatManager != null) {
            chatManager.setPaused(true);
            eventProcessor.paused = true;
        }
    }

    /** startApp after a pause: each request still waiting for its reply gets 90 s from now, and the work goes on */
    private void resumeWork() {
        if (chatManager != null) {
            chatManager.setPaused(false);
            eventProcessor.paused = false;
        }
    }

    /**
     * resumePolling: the loops the sleep ended run again (the event thread, the contact list's
     * repaint loop), and the 90 minutes without activity count from this key
     */
    private void wake() {
        BaseCanvas.touchActivity();
        // The event thread is started again only if it has ended.
        if (eventProcessor != null && (eventThread == null || !eventThread.isAlive())) {
            eventThread = new Thread(eventProcessor);
            eventThread.start();
        }
        if (contactScreen != null && AppController.getInstance().displayController.currentScreen == contactScreen) {
            contactScreen.startRepaintThread();
        }
    }

    /**
     * clearAccount(), the automatic sign-out, once every account is back in state 1: the program
     * sleeps (shuttingDown ends the event thread and the screens' loops) until a key calls
     * resumePolling
     */
    private void sleepWhenSignedOut() {
        for (int i = 0; i < getAccountCount(); i++) {
            // Any account not in state 1 keeps the program awake.
            if (getAccount(i).state != 1) {
                return;
            }
        }
        shuttingDown = true;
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
    public Account findAccountByCommunity(String community) {
        // A null community matches no account.
        for (int i = 0; community != null && i < getAccountCount(); i++) {
            if (getAccount(i).isProtocol(community)) {
                return getAccount(i);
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
        for (int i = 0; i < getAccountCount(); i++) {
            if (getAccount(i).matchesBuffer(key)) {
                return getAccount(i);
            }
        }
        return null;
    }

    /** makes the account the current one and shows its contact list */
    public void selectAccount(Account account) {
        // Choosing the current account again does nothing, and does not refresh the list.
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
    public void finishSignOut(Account account) {
        clearAccount(account);
    }

    /** 90 minutes without a key press: every signed-in account signs out (Logout-Request, state 2 until it ends) */
    public void clearAccount() {
        for (int i = 0; i < getAccountCount(); i++) {
            Account account = getAccount(i);
            // Accounts in state 1 are already signed out, and those in state 2 are signing out;
            // neither is sent a second Logout-Request.
            if (account.isHeaderInvalid() && account.state != 1 && account.state != 2) {
                if (eventProcessor != null) {
                    // State 2 is set before the request goes out, so the account counts as signing
                    // out until finishSignOut clears it.
                    account.setState((byte) 2);
                    eventProcessor.dispatchCommand(287, account);
                } else {
                    // With no event processor, the account is cleared at once.
                    clearAccount(account);
                }
            }
        }
        // The program sleeps here only if every account is already in state 1 at this point.
        sleepWhenSignedOut();
    }

    /** signed out or failed: state 1, the session key back to the empty header, counters reset */
    public void clearAccount(Account account) {
        account.setState((byte) 1);
        account.setBuffer(unnamed.Commands.headerBytes, 2);
        account.queued = false;
        account.loadedContacts = 0;
        account.muted = false;
        if (chatManager != null) {
            // the CIR connection belongs to the session: a later sign-in starts its own
            chatManager.stopConnection(account);
        }
        refreshNeeded = true;
        needsRefresh = true;
        if (account == currentAccount) {
            offerSignIn();
        }
    }

    /** a signed-in account (its availability confirmed) is one the user can switch to */
    public void addAccount(Account account) {
        // An account already in the list is not added a second time.
        if (!accounts.contains(account)) {
            accounts.addElement(account);
        }
        account.enabled = true;
        if (currentAccount == null) {
            // Only the first account to come in becomes current; a later one does not take over.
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
        // its CIR worker reconnects with the back-off (1, 5, 5, 20, 30 minutes) when the link fails
        account.hidden = true;
        account.unreadCount = 0;
        account.lastUpdate = System.currentTimeMillis();
        // The stored list is read only when the list has no groups, so a list already loaded is
        // not replaced.
        if (account.getContactList(false).getGroupNames().size() == 0) {
            account.getContactList(false).loadFromStore(account);
        }
    }

    /**
     * a text override for the account's community: "<protocol><key>" (e.g. "msn_401"), else "<key>";
     * null when neither is set
     */
    public static String lookupString(String key, Account account) {
        // With protocol "msn" and key "_401", "msn_401" is looked up first, then "_401". An empty
        // override counts as not set.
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
            // After i += 2, the loop's i++ steps past the whole three-character escape. Any other
            // % sequence is kept as it is.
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
        // The "wv:" prefix is matched ignoring case and removed after decoding. For example,
        // "WV:bob%40host" gives "bob@host".
        return decoded.regionMatches(true, 0, "wv:", 0, 3) ? decoded.substring(3) : decoded;
    }

    /** ContactInfo keeps its alias in the form decodeString gives */
    public static String decodeAlias(String alias) {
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
        // An id without the "wv:" prefix, or a null id, is already a key and is returned as it is.
        if (listId == null || !listId.regionMatches(true, 0, "wv:", 0, 3)) {
            return listId;
        }
        String decoded = decodeString(listId);
        int slash = decoded.indexOf('/');
        if (slash == -1) {
            // "wv:bob" has no slash and gives "bob".
            return decoded;
        }
        int at = decoded.lastIndexOf('@');
        // The key runs from after the slash to the last '@', or to the end of the id if there is
        // no '@' after the slash. "wv:alice/~friends@host" decodes to "alice/~friends@host", which
        // gives "~friends", and "wv:alice/~friends" gives "~friends" as well.
        return decoded.substring(slash + 1, at > slash ? at : decoded.length());
    }

    /** an MSN address as the client compares and stores it: trimmed and lower case */
    public static String normalizeLogin(String address) {
        // A null address stays null.
        return address == null ? null : address.trim().toLowerCase();
    }
}
