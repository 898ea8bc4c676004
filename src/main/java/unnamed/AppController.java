/*
 * Runs the application's startup and its update and "where to find" prompts around one shared
 * message canvas. A single instance comes from getInstance, whose constructor creates the static
 * settings store. start must then bind the MIDlet and build the screen stack before initialize
 * wires the message canvas, shows the welcome or first-setup progress, loads or saves records and
 * decides whether to prompt or check for updates. Later, handleCommand reads the message canvas's
 * dialogType to act on the prompt the user answered, and configureCanvas gives each screen the
 * shared listener, background, menu colors and theme.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppController {
    /**
     * When set, startUpdateCheck replaces the current message while holding this monitor; when
     * null it does the same without synchronizing.
     */
    public Object lock;

    private static AppController instance;

    public static MIDlet midlet;

    public static boolean checkUpdates = true;

    /**
     * Static, yet created by the private constructor, so getInstance must run before any static
     * use of settings.
     */
    public static AppStorage settings;

    public static boolean debug = false;

    private MessageCanvas messageCanvas;

    private NetworkTask updater;

    private CommandListener commandListener;

    public ScreenStack displayController;

    public static String locale = "en-US";

    public static boolean localized = true;

    /**
     * Clears BaseCanvas.locked so MessageCanvas.paint draws again, and creates the settings store.
     */
    private AppController() {
        BaseCanvas.locked = false;
        settings = new AppStorage(200);
    }

    /**
     * Must precede initialize, which hands displayController to the message canvas; the prefix
     * names the two stores, e.g. "tmp_" gives "tmp_settings" and "tmp_images".
     */
    public final void start(MIDlet midlet, String tempDirPrefix) {
        AppController.midlet = midlet;
        settings.initialize("/settings.cfg", tempDirPrefix + "settings", tempDirPrefix + "images");
        displayController = new ScreenStack(Display.getDisplay(AppController.midlet));
    }

    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Replaces whatever the message canvas shows with the PWFU text for 4000 ms as dialog 200 in
     * mode 3 (no soft commands), then asks the updater to compare versions; messageCanvas must
     * already be set, which initialize and handleCommand do.
     */
    public final void startUpdateCheck() {
        String entryMessage = settings.getString("PWFU");
        if (lock != null) {
            synchronized (lock) {
                messageCanvas.dismiss();
                MessageCanvas.getInstance().showTextWithMode(entryMessage, 4000L, 200, 3);
            }
        } else {
            messageCanvas.dismiss();
            MessageCanvas.getInstance().showTextWithMode(entryMessage, 4000L, 200, 3);
        }
        // The stored CVT version is used when present, otherwise "1".
        String currentVersionString = "1";
        if (settings.getString("CVT") != null) {
            currentVersionString = settings.getString("CVT");
        }
        updater.checkForUpdates(midlet.getAppProperty("APP_RES_PACK_ID"), currentVersionString, midlet.getAppProperty("MIDlet-Version"), true);
    }

    /**
     * Acts on a command according to the prompt open on the message canvas and returns true only
     * when it consumed the command: a yes on the update prompt (1007) or any command on the two
     * "where to find" pages (1012, 1013).
     */
    public final boolean handleCommand(Command command) {
        boolean needsFullRefresh = true;
        if (messageCanvas == null) {
            messageCanvas = MessageCanvas.getInstance();
        }
        switch (messageCanvas.dialogType) {
            // On yes the platform is asked to open NEW_MIDLET_URL, or the updater's URL when none
            // is stored, and the MIDlet then ends itself; any other command on this prompt is left
            // to the caller.
            case 1007:
                if (command == AppUi.yesCommand) {
                    try {
                        messageCanvas.dismiss();
                        String url = settings.getString("NEW_MIDLET_URL");
                        if (url != null) {
                            midlet.platformRequest(url);
                        } else {
                            midlet.platformRequest(updater.getUpdateUrl());
                        }
                        midlet.notifyDestroyed();
                        return needsFullRefresh;
                    } catch (Exception ex) {
                        // the link could not be handed over: the user is told why
                        NetworkTask.showError(ex);
                        return needsFullRefresh;
                    }
                }
                needsFullRefresh = false;
                break;
            // The first "where to find" page leads to the second, which opens as dialog 1013 with
            // an OK command and no practical timeout.
            case 1012:
                messageCanvas.showImageWithText(settings.getImageOrLoad("/wheretofind2", false), null, Integer.MAX_VALUE, 1013, 0);
                return needsFullRefresh;
            // Storing "0" turns the prompt off for later starts, because initialize only shows it
            // while WHERE_TO_FIND_CLIENT is not 0.
            case 1013:
                messageCanvas.dismiss();
                settings.putSetting("WHERE_TO_FIND_CLIENT", "0");
                return needsFullRefresh;
            default:
                needsFullRefresh = false;
                break;
        }
        return needsFullRefresh;
    }

    /**
     * Gives a screen the shared listener for its select and home commands and the common
     * background; when a menu is given, the menu colors are set before it is attached as a popup,
     * and a null headerIcon leaves the header without an image.
     */
    public final void configureCanvas(BaseCanvas canvas, CommandMenu menu, String headerIcon) {
        canvas.setSelectCommand(commandListener, AppUi.selectCommand);
        canvas.setHomeCommand(commandListener, AppUi.deleteCommand);
        canvas.backgroundImage = settings.getImageOrLoad("/background", false);
        if (menu != null) {
            menu.commandListener = commandListener;
            CommandMenu.setAllColors(settings.getHex("CMB"), settings.getHex("CMF"), settings.getHex("CMFS"), settings.getHex("CMIS"), settings.getHex("CMNB"), settings.getHex("CMNBS"), settings.getHex("CMNSF"), settings.getHex("CMNUSF"), settings.getHex("CMS"), settings.getHex("CMLS"));
            canvas.showPopup(menu, AppUi.menuCommand);
        }
        canvas.setTheme(settings.getString("SCS"));
        if (headerIcon != null) {
            canvas.setHeaderImage(settings.getImage(headerIcon));
        }
    }

    /**
     * Must follow start. On first setup (APP_SETUP_DONE reads 0) it clears the stores, starts the
     * update request and blocks, animating a progress line, until the updater is idle and ready,
     * then saves the records; otherwise it loads the saved records. It then shows the splash,
     * styles menus, opens the "where to find" prompt or runs a due update check, sleeps 3 s and
     * always returns false.
     */
    public final boolean initialize(CommandListener commandListener, NetworkTask updater) {
        boolean firstSetup = false;
        this.updater = updater;
        this.commandListener = commandListener;
        if (settings.getInt("APP_SETUP_DONE", 10) == 0) {
            firstSetup = true;
        }
        messageCanvas = MessageCanvas.getInstance();
        messageCanvas.screenManager = displayController;
        messageCanvas.commandListener = commandListener;
        messageCanvas.setCommandListener(commandListener);
        BaseCanvas.setScrollIcons(settings.getImage("/downarrow"), settings.getImage("/uparrow"));
        MessageCanvas.setColors(settings.getHex("CPTB"), settings.getHex("CPIB"), settings.getHex("CPTI"), settings.getHex("CPTO"), settings.getHex("CPF"));
        // On first run the grey theme is used instead of the stored SCL, SCD, SCBG and SCB colors.
        if (AppUi.firstRun) {
            messageCanvas.setTheme("GREY");
        } else {
            messageCanvas.setColors(settings.getHex("SCL"), settings.getHex("SCD"), settings.getHex("SCBG"), settings.getHex("SCB"));
        }
        String welcomeMessage = settings.getString("SW");
        if (firstSetup) {
            welcomeMessage = settings.getString("PWOT");
        }
        messageCanvas.showTextWithMode(welcomeMessage, Integer.MAX_VALUE, 200, 3);
        messageCanvas.repaint();
        if (firstSetup) {
            settings.deleteStores(null);
            updater.requestAppUpdates(midlet.getAppProperty("APP_RES_PACK_ID"), settings.getString("CVT"), midlet.getAppProperty("MIDlet-Version"), false);
            // The dot count steps 1 to 10 and then back to 1, once per 300 ms poll: the tenth poll
            // shows ten dots, the eleventh shows one.
            int dots = 1;
            messageCanvas.showTextWithMode(settings.getString("UPD"), Integer.MAX_VALUE, 200, 3);
            // animate a progress line until the update task has finished
            while (updater.isRunning() || !updater.ready) {
                try {
                    Thread.sleep(300L);
                    StringBuffer statusMessage = new StringBuffer();
                    if (settings.getString("UPD") != null) {
                        statusMessage.append(settings.getString("UPD")).append("\\n");
                    }
                    for (int i = 0; i < dots; i++) {
                        statusMessage.append('.');
                    }
                    messageCanvas.setMessage(statusMessage.toString(), Integer.MAX_VALUE, 200, 3);
                    messageCanvas.repaint();
                    if (dots < 10) {
                        dots++;
                    } else {
                        dots = 1;
                    }
                } catch (Exception ex) {
                    // A failed sleep shows the EUI text as a yes/no prompt with dialog 1011, but
                    // the loop keeps polling.
                    messageCanvas.showTextWithMode(settings.getString("EUI"), Integer.MAX_VALUE, 1011, 1);
                }
            }
            // Saving happens only after the loop ends, that is once the updater is no longer
            // running and reports ready.
            settings.saveRecords();
        } else {
            settings.loadRecords();
        }
        if (settings.getImageOrLoad("/splashscrn", false) != null) {
            messageCanvas.showImage(settings.getImage("/splashscrn"), Integer.MAX_VALUE, 200);
        } else {
            messageCanvas.showTextWithMode(welcomeMessage, Integer.MAX_VALUE, 200, 3);
        }
        CommandMenu.setSubmenuIcon(settings.getImage("/rightarrow"));
        CommandMenu.setAllColors(settings.getHex("CMB"), settings.getHex("CMF"), settings.getHex("CMFS"), settings.getHex("CMIS"), settings.getHex("CMNB"), settings.getHex("CMNBS"), settings.getHex("CMNSF"), settings.getHex("CMNUSF"), settings.getHex("CMS"), settings.getHex("CMLS"));
        int showWhereToFind = settings.getInt("WHERE_TO_FIND_CLIENT", 10);
        Image promptImage = null;
        if (showWhereToFind != 0 && (promptImage = settings.getImageOrLoad("/wheretofind", false)) != null) {
            messageCanvas.showImageWithText(promptImage, null, Integer.MAX_VALUE, 1012, 0);
        } else if (checkUpdates) {
            String lastCheckTime = settings.getString("UPDCHKTIME");
            long intervalMs = 0L;
            // UCIT is parsed as an int of milliseconds, e.g. "3600000" with a last check at
            // 1000000 makes the next check due from 4600000 on; without UCIT the interval stays 0,
            // so every start checks.
            if (settings.getString("UCIT") != null) {
                intervalMs = Integer.parseInt(settings.getString("UCIT"));
            }
            long currentTime = System.currentTimeMillis();
            // the check is due when none is recorded, or when the last one is UCIT ms old
            if (GraphicsUtils.isEmpty(lastCheckTime) || currentTime - Long.parseLong(lastCheckTime) >= intervalMs) {
                // The time is stored before the check starts, so even a failing check delays the
                // next one by the full interval.
                settings.putSetting("UPDCHKTIME", String.valueOf(currentTime));
                startUpdateCheck();
            }
        }
        try {
            Thread.sleep(3000L);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Drops the "/splashscrn" entry from the settings store.
     */
    public static void hideSplash() {
        settings.removeObject("/splashscrn");
    }
}
