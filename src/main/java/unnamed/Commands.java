package unnamed;

import javax.microedition.lcdui.Command;

/**
 * the request types and menu commands the screens share
 */
public final class Commands
{
    /**
     * A plain string request type, unlike the MenuCommand entries below.
     */
    public static final String UPDATE_REQUEST = "checkforupdates";

    /** the two bytes an account holds until the gateway gives it a session */
    public static final byte[] headerBytes = { 0, 0 };

    /** emoticon codes, upper case, in the frame order of /aim/smilies (and /icq/smilies) */
    public static final String[] aimSmilies = { ":-)", ":-(", ";-)", ":-P", ":-D", ":-O", "8-)", ":'(" };

    /** msn codes: frame i is spelled as entry i or entry i + 8 */
    public static final String[] msnSmilies = { ":-)", ":-(", ";-)", ":-P", ":-D", ":-O", "8-)", ":'(",
        ":)", ":(", ";)", ":P", ":D", ":O", "(H)", ":|" };

    /** yahoo codes: frame i is spelled as entry i or entry i + 8 */
    public static final String[] yahooSmilies = { ":)", ":(", ";)", ":P", ":D", ":O", "B-)", ":((",
        ":-)", ":-(", ";-)", ":-P", ":-D", ":-O", "8-)", ":'(" };

    // ---- contact list (ContactScreen): soft keys and popup entries; the labels set per
    // account in ContactScreen.setAccount replace these defaults ----

    /** right soft key: chat with the selected contact */
    public static final MenuCommand chatCommand = new MenuCommand("Chat", Command.SCREEN, 1);
    /** right soft key on a collapsed group: open it */
    public static final MenuCommand expandCommand = new MenuCommand("Expand", Command.SCREEN, 1);
    /** right soft key on an open group or on an offline contact: close the group */
    public static final MenuCommand collapseCommand = new MenuCommand("Collapse", Command.SCREEN, 1);
    /** FIRE on a row of the open-chats group: show that chat */
    public static final MenuCommand openCommand = new MenuCommand("Open", Command.SCREEN, 1);
    /** parent of the entries about the selected contact */
    public static final MenuCommand contactMenu = new MenuCommand("Contact", Command.SCREEN, 1);
    /**
     * Every entry here uses Command.SCREEN and priority 1, so no entry outranks another by
     * priority, and the order shown depends on how a screen adds them.
     */
    public static final MenuCommand detailsCommand = new MenuCommand("Details", Command.SCREEN, 1);
    public static final MenuCommand renameCommand = new MenuCommand("Rename", Command.SCREEN, 1);
    /** block the contact (sets ContactInfo.enabled) */
    public static final MenuCommand blockCommand = new MenuCommand("Block", Command.SCREEN, 1);
    /** unblock the contact (clears ContactInfo.enabled) */
    public static final MenuCommand unblockCommand = new MenuCommand("Unblock", Command.SCREEN, 1);
    public static final MenuCommand historyCommand = new MenuCommand("History", Command.SCREEN, 1);
    public static final MenuCommand optionsCommand = new MenuCommand("Options", Command.SCREEN, 1);
    /** parent of the own-status entries, on the contact list and in a chat */
    public static final MenuCommand statusMenu = new MenuCommand("My status", Command.SCREEN, 1);
    /** own state 9 */
    public static final MenuCommand onlineCommand = new MenuCommand("Online", Command.SCREEN, 1);
    /** own state 10 */
    public static final MenuCommand awayCommand = new MenuCommand("Away", Command.SCREEN, 1);
    /** own state 12, not offered for yhoo */
    public static final MenuCommand idleStatusCommand = new MenuCommand("Idle", Command.SCREEN, 1);
    /** own state 11, not offered for gtlk */
    public static final MenuCommand invisibleCommand = new MenuCommand("Invisible", Command.SCREEN, 1);
    /** parent of groupCommand and sortCommand on the open-chats group */
    public static final MenuCommand newCommand = new MenuCommand("New", Command.SCREEN, 1);
    /**
     * Under newCommand, offered on the open-chats group.
     */
    public static final MenuCommand groupCommand = new MenuCommand("Group", Command.SCREEN, 1);
    /**
     * Under newCommand, beside groupCommand.
     */
    public static final MenuCommand sortCommand = new MenuCommand("Sort", Command.SCREEN, 1);
    public static final MenuCommand refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 1);
    /** parent of moveCommand and copyCommand */
    public static final MenuCommand addContactCommand = new MenuCommand("Add contact", Command.SCREEN, 1);
    /**
     * Under addContactCommand.
     */
    public static final MenuCommand moveCommand = new MenuCommand("Move", Command.SCREEN, 1);
    /**
     * Under addContactCommand, beside moveCommand. StatusCodes.allowCopy set to 1 offers copying
     * into another group.
     */
    public static final MenuCommand copyCommand = new MenuCommand("Copy", Command.SCREEN, 1);
    /** entries under AppUi.exitCommand */
    public static final MenuCommand profileCommand = new MenuCommand("My profile", Command.SCREEN, 1);
    /**
     * Like profileCommand, an entry under AppUi.exitCommand.
     */
    public static final MenuCommand settingsCommand = new MenuCommand("Settings", Command.SCREEN, 1);
    /**
     * Also under AppUi.exitCommand.
     */
    public static final MenuCommand helpCommand = new MenuCommand("Help", Command.SCREEN, 1);
    /** right soft key on an account that has no contacts yet */
    public static final MenuCommand searchCommand = new MenuCommand("Search", Command.SCREEN, 1);

    // ---- chat (ChatScreen): popup entries while reading and while composing; the contact and
    // own-status entries are the contact list's ones above ----

    /**
     * reading: open the input box; composing: send what was typed (the right soft key once there
     * is text); ChatScreen relabels it from StringKeys.MENU_LABEL / COMPOSE_MENU_LABEL
     */
    public static final MenuCommand writeCommand = new MenuCommand("Write", Command.SCREEN, 1);
    /** under contactMenu in a chat whose partner is in no group; relabelled from ADD_CONTACT_LABEL */
    public static final MenuCommand addContact = new MenuCommand("Add to contacts", Command.SCREEN, 1);
    /**
     * A chat popup entry. It is one static instance, so every chat shows the same object.
     */
    public static final MenuCommand viewCommand = new MenuCommand("View", Command.SCREEN, 1);
    /** parent of menuItems: put a quick text into the input box */
    public static final MenuCommand templatesMenu = new MenuCommand("Templates", Command.SCREEN, 1);
    /** parent of menuItems: send a quick text at once */
    public static final MenuCommand templatesSendMenu = new MenuCommand("Send template", Command.SCREEN, 1);
    /**
     * A chat popup entry, separate from writeCommand, which also sends while composing.
     */
    public static final MenuCommand sendCommand = new MenuCommand("Send", Command.SCREEN, 1);
    public static final MenuCommand smileyCommand = new MenuCommand("Smileys", Command.SCREEN, 1);
    /** composing: leave the input box */
    public static final MenuCommand cancelCommand = new MenuCommand("Cancel", Command.SCREEN, 1);
    /** the quick texts offered under templatesMenu and templatesSendMenu; none until IM sets them */
    public static Command[] menuItems = new Command[0];
}
