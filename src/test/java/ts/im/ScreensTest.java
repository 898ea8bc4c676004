/*
 * Drives the contact list's screens on an installed phone signed in as alice, with bob logged in
 * at the stub gateway under a presence the details show as Away. Commands are read from static
 * fields of the program's classes and handed to the midlet, as if chosen from a screen's popup
 * menu. Key codes go straight to a canvas's keyPressed. The text screens are read back as their
 * title and lines joined by bars, and compared whole or in part. The tests run in name order on
 * one shared phone: e saves settings that f reads back after a restart, and each test starts from
 * the screen the one before it leaves.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import stubs.ResourceServer;
import stubs.SecondUser;

/** Contact details, the own profile, help and the settings form, signed in as alice with bob away. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    static SecondUser bob;

    static void start() throws Exception {
        // Launches the program again with the same properties; test f uses it to see the saved
        // settings apply after a restart.
        phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + gateway.getPort() + "/");
    }

    @BeforeClass
    public static void signedIn() throws Exception {
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, new File("stubs/gateway-data/users.txt"));
        bob = new SecondUser("http://127.0.0.1:" + gateway.getPort() + "/");
        bob.login("bob", "bob1");
        // The presence the details show as Status: Away.
        bob.setPresence(true, "DISCREET");
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + gateway.getPort() + "/");
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
        // Waits up to 10 s for bob's entry in Friends to reach state 2 before any test opens his
        // details.
        phone.awaitField(phone.contact("Friends", "bob"), "state", 2, 10000);
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    static Command command(String holder, String name) throws Exception {
        // Reads the static field name of the class unnamed.holder, for example detailsCommand of
        // Commands.
        return (Command) phone.get(phone.type("unnamed." + holder), name);
    }

    /** the command chosen in the popup menu of the screen, as the menu hands it over */
    static void menu(Displayable screen, Command c) throws Exception {
        ((CommandListener) phone.midlet).commandAction(c, (Displayable) phone.get(screen, "popup"));
    }

    /** the text screen's title and its lines, after it was shown */
    static String shown() throws Exception {
        Displayable screen = phone.awaitScreen("unnamed.TextScreen", 2000);
        Vector lines = (Vector) phone.get(screen, "lines");
        // Example: a title Details with the lines User ID: bob and Group: Friends reads back as
        // Details|User ID: bob|Group: Friends.
        StringBuffer text = new StringBuffer((String) phone.get(screen, "headerText"));
        for (int i = 0; i < lines.size(); i++) {
            text.append('|').append(lines.elementAt(i));
        }
        return text.toString();
    }

    /** selects the list's row holding the item */
    static Displayable select(Object item) throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 5000);
        // The row index is the item's place among the visible items of getContactList(false); an
        // item not found there gives -1.
        Vector rows = (Vector) phone.get(phone.call(phone.account(), "getContactList", Boolean.FALSE), "visibleItems");
        phone.set(list, "selectedIndex", Integer.valueOf(rows.indexOf(item)));
        return list;
    }

    static void back() throws Exception {
        phone.command(command("AppUi", "backCommand"));
    }

    @Test
    public void aDetailsOnTheListShowTheContactOrTheGroup() throws Exception {
        Object friends = phone.call(phone.call(phone.account(), "getContactList", Boolean.FALSE), "findGroup", "Friends");
        menu(select(phone.contact("Friends", "bob")), command("Commands", "detailsCommand"));
        // A contact shows ID, nickname, group and status; a group shows only its name.
        assertEquals("Details|User ID: bob|Nickname: Bob|Group: Friends|Status: Away", shown());
        back();
        menu(select(friends), command("Commands", "detailsCommand"));
        assertEquals("Details|Group: Friends", shown());
        back();
    }

    @Test
    public void bDetailsInAChatAndOnItsOpenChatsRowShowThePartner() throws Exception {
        select(phone.contact("Friends", "bob"));
        // chatCommand acts on the row selected just before, so bob's chat opens.
        phone.command(command("Commands", "chatCommand"));
        Displayable chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        menu(chat, command("Commands", "detailsCommand"));
        assertEquals("Details|User ID: bob|Nickname: Bob|Group: Friends|Status: Away", shown());
        // The first back returns from the details to the chat, the second one from the chat to the
        // list.
        back();
        phone.awaitScreen("unnamed.ChatScreen", 2000);
        back();
        // the open-chats row holds a copy of bob; the details are those of his entry in Friends
        menu(select(phone.contact((String) phone.get(phone.type("unnamed.ChatStore"), "unfiledGroupName"), "bob")),
                command("Commands", "detailsCommand"));
        assertTrue(shown().endsWith("|Group: Friends|Status: Away"));
        back();
    }

    @Test
    public void cProfileShowsTheOwnAccount() throws Exception {
        menu(phone.awaitScreen("unnamed.ContactScreen", 5000), command("Commands", "profileCommand"));
        assertEquals("My profile|User ID: alice|Status: Online", shown());
        back();
    }

    @Test
    public void dHelpScrollsWithUpAndDown() throws Exception {
        menu(phone.awaitScreen("unnamed.ContactScreen", 5000), command("Commands", "helpCommand"));
        assertTrue(shown().startsWith("Help|Contact list|Up, Down: "));
        Displayable help = phone.current();
        // Two Down presses (-2) scroll by two font heights; three Up presses (-1) then bring
        // scrollTop back to 0 and no lower.
        phone.call(help, "keyPressed", Integer.valueOf(-2));
        phone.call(help, "keyPressed", Integer.valueOf(-2));
        assertEquals(2 * ((Integer) phone.get(help, "defaultFontHeight")).intValue(), phone.get(help, "scrollTop"));
        phone.call(help, "keyPressed", Integer.valueOf(-1));
        phone.call(help, "keyPressed", Integer.valueOf(-1));
        phone.call(help, "keyPressed", Integer.valueOf(-1));
        assertEquals(Integer.valueOf(0), phone.get(help, "scrollTop"));
        back();
    }

    /** on the form: FIRE (-5) toggles a check box, -8 deletes, RIGHT (-4) shows the next tab, DOWN (-2) the next item */
    static void keys(Displayable form, int... codes) throws Exception {
        for (int code : codes) {
            phone.call(form, "keyPressed", Integer.valueOf(code));
        }
    }

    @Test
    public void eSaveStoresTheSettingsAndTheyTakeEffectAtOnce() throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 5000);
        // tips not all shown yet: the box is checked
        phone.set(phone.midlet, "tipIndex", Byte.valueOf((byte) 0));
        menu(list, command("Commands", "settingsCommand"));
        Displayable form = phone.awaitScreen("unnamed.FormCanvas", 2000);
        // sound off; Network: a proxy and a poll time of 95 s; Contacts: no copy, no tips
        keys(form, -5, -4);
        phone.call(phone.get(phone.midlet, "proxyField"), "setText", "socket://127.0.0.1:1");
        // -2 reaches the poll time field and the two -8 delete. 57 and 53 type 9 and 5, giving 95.
        // -4 goes to the Contacts tab, where -5 clears the copy box, -2 moves on and -5 clears the
        // tips box.
        keys(form, -2, -8, -8, 57, 53, -4, -5, -2, -5);
        ((CommandListener) phone.midlet).commandAction(command("AppUi", "saveCommand"), form);
        phone.awaitScreen("unnamed.ContactScreen", 2000);

        // Sound off stores NOTIFY as 0, while VIBRATE keeps 1.
        assertEquals("0", phone.setting("NOTIFY"));
        assertEquals("1", phone.setting("VIBRATE"));
        assertEquals("95", phone.setting("PTI"));
        assertEquals("0", phone.setting("ALLOW_COPY"));
        assertEquals(Boolean.FALSE, phone.get(phone.midlet, "notifyEnabled"));
        assertEquals(Boolean.TRUE, phone.get(phone.midlet, "vibrateEnabled"));
        assertEquals("socket://127.0.0.1:1", phone.get(phone.get(phone.midlet, "chatManager"), "proxyServer"));
        // The poll time applies at once: 95 s becomes a timeoutMs of 95000.
        assertEquals(Long.valueOf(95000), phone.get(phone.type("unnamed.ChatManager"), "timeoutMs"));
        // Clearing the tips box marks every tip shown: tipIndex reaches tipCount and is stored as
        // TIPSEN.
        assertEquals(phone.get(phone.midlet, "tipCount"), phone.get(phone.midlet, "tipIndex"));
        assertEquals(phone.get(phone.midlet, "tipIndex").toString(), phone.setting("TIPSEN"));
        // the list's menu, made again for the selected row: Add contact offers Move, and no Copy
        phone.call(list, "selectItem", phone.contact("Friends", "bob"));
        // The Add contact submenu is the vector kept in the popup's subMenus table under
        // addContactCommand.
        Vector add = (Vector) ((java.util.Hashtable) phone.get(phone.get(list, "popup"), "subMenus")).get(command("Commands", "addContactCommand"));
        assertTrue(add.contains(command("Commands", "moveCommand")));
        assertFalse(add.contains(command("Commands", "copyCommand")));
    }

    @Test
    public void fTheSavedSettingsApplyAfterARestartAndAPollTimeThatIsNoNumberFallsBack() throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 5000);
        menu(list, command("Commands", "optionsCommand"));
        Displayable form = phone.awaitScreen("unnamed.FormCanvas", 2000);
        // -4 goes to the Network tab, the proxy is cleared, and -2 reaches the poll time. The two
        // deletes empty the 95 that test e saved, so PTI is stored as an empty string.
        keys(form, -4);
        phone.call(phone.get(phone.midlet, "proxyField"), "setText", "");
        keys(form, -2, -8, -8);
        ((CommandListener) phone.midlet).commandAction(command("AppUi", "saveCommand"), form);
        assertEquals("", phone.setting("PTI"));

        start();
        phone.awaitScreen("unnamed.ContactScreen", 15000);
        // The restarted phone must hold what test e stored: sound off, vibrate on, every tip shown
        // and no copy.
        assertEquals(Boolean.FALSE, phone.get(phone.midlet, "notifyEnabled"));
        assertEquals(Boolean.TRUE, phone.get(phone.midlet, "vibrateEnabled"));
        assertEquals(Boolean.TRUE, phone.get(phone.midlet, "autoSelect"));
        assertEquals(phone.get(phone.midlet, "tipCount"), phone.get(phone.midlet, "tipIndex"));
        assertEquals("0", phone.setting("ALLOW_COPY"));
        // an empty PTI reads as -1, and ChatManager polls every 40 s as it does for any value below 1
        assertEquals(Long.valueOf(40000), phone.get(phone.type("unnamed.ChatManager"), "timeoutMs"));
    }

    @Test
    public void gFormKeysMoveTheCaretStepImageChoicesAndCloseDropDowns() throws Exception {
        // LEFT in a text field whose caret the keys move steps the caret back
        menu(phone.awaitScreen("unnamed.ContactScreen", 5000), command("Commands", "settingsCommand"));
        Displayable settings = phone.awaitScreen("unnamed.FormCanvas", 2000);
        // -4 goes to the Network tab, where the keys act on the proxy field, as the LEFT below
        // shows.
        keys(settings, -4);
        Object proxy = phone.get(phone.midlet, "proxyField");
        phone.call(proxy, "setText", "ab");
        phone.set(proxy, "arrowsMoveCaret", Boolean.TRUE);
        // LEFT (-3) steps the caret back by one, to 1.
        keys(settings, -3);
        assertEquals(1, phone.get(proxy, "caret"));
        back();

        // a form made with no listener: an image choice, a drop-down and two image drop-downs
        Displayable form = (Displayable) phone.type("unnamed.FormCanvas").newInstance();
        Class input = phone.type("unnamed.TextInput");
        Class choice = phone.type("unnamed.SelectionMenu");
        Object pictures = input.getConstructor(String.class, Image.class, int.class).newInstance("Pictures", null, 9);
        // Two cells, so the choice has an index 1 for RIGHT to step to.
        phone.set(pictures, "gridCellCount", 2);
        Object drop = choice.getConstructor(String.class, Image.class, int.class).newInstance("Sound", null, 10);
        phone.set(drop, "options", new String[] { "one", "two" });
        Object[] pickers = new Object[2];
        for (int i = 0; i < 2; i++) {
            // Each picker has one 8x8 cell in a one-by-one grid and starts at index 1 of its two
            // options.
            pickers[i] = choice.getConstructor(String.class, Image.class, int.class).newInstance("Icon", null, 12);
            phone.set(pickers[i], "gridImage", Image.createImage(8, 8));
            phone.set(pickers[i], "gridColumns", 1);
            phone.set(pickers[i], "gridRows", 1);
            phone.set(pickers[i], "gridCellCount", 1);
            phone.set(pickers[i], "index", 1);
            phone.set(pickers[i], "options", new String[] { "none", "smile" });
        }
        for (Object item : new Object[] { pictures, drop, pickers[0], pickers[1] }) {
            phone.call(form, "addItem", item);
        }
        // Set on the class, not on this form.
        phone.call(phone.type("unnamed.FormCanvas"), "setArrowImage", Image.createImage(4, 4));
        // An off-screen Graphics the size of the form, used by both drawContent calls below.
        Graphics g = Image.createImage(form.getWidth(), form.getHeight()).getGraphics();
        // RIGHT steps the image choice on, as LEFT steps it back
        keys(form, -4);
        // RIGHT acts on the first item, the image choice, and moves it to index 1.
        assertEquals(1, phone.get(pictures, "index"));
        // the drop-down opened with FIRE and closed with Select
        keys(form, -2, -5, -6);
        assertEquals(Boolean.FALSE, phone.get(form, "popupOpen"));
        // an image drop-down closed with Done, then the next one opened: that one is shown
        keys(form, -2, -5);
        phone.call(form, "drawContent", g);
        // -7 closes the first picker, -2 moves to the second and -5 opens it. After the draw that
        // follows, activeChoice must name the second picker, not the one drawn open before.
        keys(form, -7, -2, -5);
        phone.call(form, "drawContent", g);
        assertSame(pickers[1], phone.get(phone.type("unnamed.FormCanvas"), "activeChoice"));
    }

    @Test
    public void hAScreenSetToShowOnlyItsImageWithNoImageStillPaints() throws Exception {
        menu(phone.awaitScreen("unnamed.ContactScreen", 5000), command("Commands", "helpCommand"));
        Displayable help = phone.awaitScreen("unnamed.TextScreen", 2000);
        // imageOnly with no image set: drawContent must finish without throwing.
        phone.set(help, "imageOnly", Boolean.TRUE);
        phone.call(help, "drawContent", Image.createImage(help.getWidth(), help.getHeight()).getGraphics());
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
    }

    @Test
    public void iATabNameWiderThanTheScreenStillOpensTheSettingsForm() throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 15000);
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        // A tab name wider than the screen, set in the same store the settings form reads.
        phone.call(settings, "putSetting", "CONNECTION_TAB", "Network connection, proxy server and poll time");
        menu(list, command("Commands", "optionsCommand"));
        Displayable form = phone.awaitScreen("unnamed.FormCanvas", 2000);
        // the tab shown takes the width of the screen
        assertEquals(form.getWidth(), phone.get(phone.get(form, "tabStrip"), "cellWidth"));
        // Puts the usual tab name back before the form is left.
        phone.call(settings, "putSetting", "CONNECTION_TAB", "Network");
        back();
    }
}
