/*
 * Holds shared user-interface state in static fields: softkey commands and their labels, screen
 * size, screen-type and state codes, and two small system fonts. The static initializer also asks
 * for three more system fonts and builds updateCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class AppUi {
   
    public static Command clearCommand = new Command("Clear", Command.BACK, 1);
    public static String yesLabel = "Yes";
    public static String noLabel = "No";
    public static String okLabel = "Ok";
    public static MenuCommand menuCommand;
    public static MenuCommand selectCommand = new MenuCommand("Select", Command.BACK, 1);
    public static Command backCommand;
    public static Command doneCommand;
    public static MenuCommand exitCommand = new MenuCommand("Exit", Command.BACK, 1);
    public static Command nextCommand;
    public static Command prevCommand;
    public static Command saveCommand;
    public static Command deleteCommand;
    /**
     * Made with okLabel's value when the class loads, so a later change to okLabel does not
     * relabel it.
     */
    public static Command okCommand = new Command(okLabel, Command.BACK, 1);
    public static Command yesCommand = new Command(yesLabel, Command.BACK, 1);
    /**
     * Priority 2 against yesCommand's 1, so a device ranks Yes ahead of No when both are on one
     * screen.
     */
    public static Command noCommand = new Command(noLabel, Command.BACK, 2);
    public static byte screenType = 0;
    public static byte subScreenType = 0;
    public static boolean firstRun = false;
    public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Both sizes stay 0 until setScreenWidth and setScreenHeight are called.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int stateMain = 1;
    public static int stateList = 2;
    public static int stateEdit = 3;
    /**
     * Copies stateMain's value when the class loads; a later change to stateMain does not change
     * it.
     */
    public static int defaultState = stateMain;
    public static int stateLoaded = 1;

    public AppUi() {
    }
    /**
     * Assigned once in the static initializer below.
     */
    public static final Command updateCommand;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        String[] supportedMediaTypes = {
            "audio/midi",
            "audio/wav",
            "audio/mpeg",
            "video/3gpp",
            "video/mpeg"
        };
        new MenuCommand("Check for updates", Command.SCREEN, 9);
        updateCommand = new Command("Update", Command.BACK, 1);
        new Command("Search", Command.BACK, 1);
    }

    public static void setScreenWidth(int width) {

        screenWidth = width;
    }

    public static int getScreenWidth() {

        return screenWidth;
    }

    public static void setScreenHeight(int height) {

        screenHeight = height;
    }
}
