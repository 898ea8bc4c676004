package unnamed;

/**
 * settings keys the network and protocol code reads
 */
public final class StatusCodes
{
    /**
     * A settings key read by name, like the keys below.
     */
    public static final String CANCEL_MESSAGE = "STR_REQUEST_CANCEL";

    // ---- contact list, status bar and sound player (ContactScreen, StatusBar, SoundPlayer) ----
    // settings keys read by name
    public static final String helpLabel = "HELP_LABEL";
    /** title over the login tips; %CommunityName% and %UserID% are filled in */
    public static final String tipTemplate = "TIP_TEMPLATE";
    /**
     * Read by name together with tipTemplate.
     */
    public static final String tipTitle = "TIP_TITLE";
    public static final String noContactsMessage = "NO_CONTACTS";
    public static final String noAccountsMessage = "NO_ACCOUNTS";
    /** 1 offers copying a contact into another group */
    public static final String allowCopy = "ALLOW_COPY";
    /** how many accounts' sound players are kept */
    public static final String playerCacheSize = "PLAYER_CACHE";
    // ids (lines of /settings.cfg) of the per-account labels read through IM.localizedText
    public static final int profileLabel = 380;
    /**
     * Each id is a line number of /settings.cfg, so inserting or moving lines there shifts every
     * label. The names need not match the command they label: closeLabel is statusMenu's label. Go
     * by where an id is read, not by its name.
     */
    public static final int onlineLabel = 381;
    public static final int detailsLabel = 382;
    public static final int renameLabel = 383;
    public static final int enableLabel = 384;
    public static final int disableLabel = 385;
    public static final int historyLabel = 386;
    /** label of Commands.statusMenu */
    public static final int closeLabel = 387;
    /**
     * Consecutive with its neighbours, from 380 up to 392.
     */
    public static final int chatLabel = 388;
    public static final int awayLabel = 389;
    public static final int invisibleLabel = 390;
    /** details entry for an open chat whose partner is in no group */
    public static final int noNameLabel = 391;
    /** id of the status bar's right inset in px, used while no account header is above it */
    public static final int statusBarRightInset = 392;
    /**
     * offset of the status bar's border colour (hex) in a theme record, the one that line
     * StringKeys.THEME_BASE + IM.getThemeIndex(account) points to, after the record's
     * TEXT_COLOR_OFFSET and NICK_COLOR_OFFSET entries
     */
    public static final int borderColorOffset = 2;

    // ---- protocol (ChatManager, AmClosure): settings keys read by name ----
    /** seconds of silence before the CIR worker pings, and of idle time between timed polls */
    public static final String TIMEOUT_KEY = "PTI";
    /** idle pings without a WVCI for the account before its CIR worker stops; unset: no limit */
    public static final String RETRY_KEY = "PRL";
    /** notice for a push to an account that is not signed in; %commName% is the community */
    public static final String MESSAGE_FORMAT_KEY = "STR_NEW_MESSAGES";
}
