/*
 * Drives alice's AIM account against a gateway whose user data gets an extra listing for dave,
 * while bob, carol and dave, logged in as second users, poll the gateway to see alice's presence
 * and send to her. The cases run in name order on one started app, and each leaves the screen,
 * lists and flags that the next one relies on, ending with a new sign-in after the phone's own
 * lists are wiped. The helpers work through reflection: commands are read from static fields of
 * the app's command classes and handed to the MIDlet's commandAction with the current screen's
 * popup, rows are selected by writing selection fields directly, and the waits poll up to a
 * deadline. awaitQuiet watches the chat manager's request and ready queues so that a step does not
 * overlap replies still being handled.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import stubs.ResourceServer;
import stubs.SecondUser;

/**
 * Own status, contacts and groups, blocking and presence authorisation, as alice on the AIM
 * account, with bob, carol and dave signed in as second users. The steps run in order on one
 * install; dave has a list of his own so that he can add alice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    static SecondUser bob, carol, dave;

    @BeforeClass
    public static void signInOnAim() throws Exception {
        // A temporary copy gets the appended line, so the users file read by the other test
        // classes stays as it is.
        File data = File.createTempFile("users", ".txt");
        byte[] users = Files.readAllBytes(new File("stubs/gateway-data/users.txt").toPath());
        Files.write(data.toPath(), (new String(users, "UTF-8") + "\nlist dave Friends\n").getBytes("UTF-8"));
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, data);
        String url = "http://127.0.0.1:" + gateway.getPort() + "/";
        phone = Emulator.start("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/", "GATEWAY_URL", url);
        // Once the dialog is up, Ok is sent twice; the contact screen awaited below is expected
        // only after both.
        phone.awaitDialog(1012, 20000);
        phone.command(ui("okCommand"));
        phone.command(ui("okCommand"));
        bob = user(url, "bob");
        carol = user(url, "carol");
        dave = user(url, "dave");
        // msn and yhoo take an authorisation request as a chat; AIM asks
        phone.awaitScreen("unnamed.ContactScreen", 10000);
        // Two nextCommand presses lead from the first account shown to AIM; the protocol check
        // fails early if the accounts come in another order.
        phone.command(ui("nextCommand"));
        phone.command(ui("nextCommand"));
        assertEquals("aim", phone.get(phone.account(), "protocol"));
        signIn();
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void a_awayFromTheStatusMenuShowsItsIconAndBobSeesIt() throws Exception {
        // loaded before the list loads it, so that both hold the one cached image
        Object away = phone.call(phone.get(phone.type("unnamed.AppController"), "settings"), "getImageOrLoad", "/aim/status_away", Boolean.FALSE);
        // The own icon is compared with == against the image loaded above, so the status bar must
        // hold the same cached Image object, not merely an equal one.
        menu("awayCommand");
        phone.awaitState(phone.account(), 10, 10000);
        awaitTrue("the own status icon never became away", () -> phone.get(phone.call(phone.type("unnamed.StatusBar"), "getInstance"), "leftIcon") == away);
        // The gateway reports the away status to bob as DISCREET; going online again must bring
        // back AVAILABLE.
        awaitPresence(bob, "DISCREET");
        menu("onlineCommand");
        awaitPresence(bob, "AVAILABLE");
    }

    @Test
    public void b_noToDavesAuthorisationRequestKeepsAliceHidden() throws Exception {
        // Dave adding alice makes the gateway send her an authorisation request, which this
        // account shows as a prompt.
        dave.addContact("Friends", "alice");
        awaitPrompt();
        phone.command(ui("noCommand"));
        // isBusy going false marks the prompt as handled; dave then polls and must still see alice
        // as OFFLINE.
        awaitTrue("the prompt was never answered", () -> !(Boolean) phone.get(phone.midlet, "isBusy"));
        awaitPresence(dave, "OFFLINE");
    }

    @Test
    public void c_yesToTheNextRequestLetsDaveSeeAlice() throws Exception {
        // the answered prompt left the queue: a new request is asked
        dave.addContact("Friends", "alice");
        awaitPrompt();
        assertEquals("dave wants to add you. Allow?", phone.shownText());
        phone.command(ui("yesCommand"));
        awaitPresence(dave, "AVAILABLE");
        // Checked once right after dave sees AVAILABLE, not polled.
        assertFalse((Boolean) phone.get(phone.midlet, "isBusy"));
    }

    @Test
    public void d_addContactFromAChatWithSomeoneInNoGroup() throws Exception {
        // Dave is in none of alice's groups yet; his message opens a chat, and the chat view's get
        // returns null until it does.
        dave.send("alice", "hello");
        Object chats = phone.call(phone.account(), "getChatView");
        awaitTrue("dave's chat never opened", () -> phone.call(chats, "get", "dave") != null);
        // getContact on the list gives the row of dave's open chat, which openCommand then opens.
        selectRow(phone.call(list(), "getContact", "dave"));
        phone.command(cmd("openCommand"));
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        menu("addContact");
        phone.awaitScreen("unnamed.FormCanvas", 2000);
        // The form comes filled with the chat's user and Friends as the group; Ok adds him and the
        // notice confirms it.
        assertEquals("dave", field("contactUserField"));
        assertEquals("Friends", field("contactGroupField"));
        phone.command(ui("okCommand"));
        phone.awaitText("dave added", 10000);
        assertNotNull(phone.contact("Friends", "dave"));
    }

    @Test
    public void e_theChatsStatusMenuSetsTheOwnStatusToo() throws Exception {
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        awaitQuiet(); // the presence request that follows "dave added" is made and answered first
        menu("invisibleCommand");
        // The account's state is awaited first, then bob's poll must report alice as OFFLINE while
        // she is invisible.
        phone.awaitState(phone.account(), 11, 10000);
        awaitPresence(bob, "OFFLINE");
        menu("onlineCommand");
        awaitPresence(bob, "AVAILABLE");
    }

    @Test
    public void f_blockAndUnblockFromTheChatStopAndRestoreDavesMessages() throws Exception {
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        menu("blockCommand");
        // awaitFlag compares the contact's enabled field straight with the wanted blocked value;
        // while the block holds, dave's send gets code 532, after the unblock 200.
        awaitFlag("Friends", "dave", true);
        assertEquals(532, dave.sendCode("alice", "are you there?"));
        menu("unblockCommand");
        awaitFlag("Friends", "dave", false);
        assertEquals(200, dave.sendCode("alice", "there you are"));
        // Back to the contact list, where the following cases start.
        phone.command(ui("backCommand"));
        phone.awaitScreen("unnamed.ContactScreen", 5000);
    }

    @Test
    public void g_addContactByUserIdGoesIntoTheSelectedGroup() throws Exception {
        selectRow(group("Work"));
        // With the Work group row selected, the move entry opens the form for a new user ID; only
        // the user field is set, so the group stays as the form filled it.
        form("moveCommand", "dave", null);
        phone.awaitText("dave added", 10000);
        assertNotNull(phone.contact("Work", "dave"));
        // not the row's own contact: nothing is taken out of another group
        assertNotNull(phone.contact("Friends", "dave"));
    }

    @Test
    public void h_anUnknownUserIsNotAddedAndTheFailureIsShown() throws Exception {
        selectRow(group("Work"));
        // nobody is not in the gateway's user data; the failure comes as a dialog with the
        // gateway's code, and Ok clears it so the list is shown for the next case.
        form("moveCommand", "nobody", null);
        phone.awaitDialog(500, 10000);
        assertEquals("Unknown user ID (Error code:531)", phone.shownText());
        assertNull(phone.contact("Work", "nobody"));
        phone.command(ui("okCommand"));
    }

    @Test
    public void i_moveTakesBobOutOfFriendsAndCopyKeepsCarolThere() throws Exception {
        // The row must be on the visible list, not only in the group, or index gives -1 and
        // selectRow would keep waiting.
        awaitVisible("Friends", "bob");
        selectRow(phone.contact("Friends", "bob"));
        form("moveCommand", null, "Work");
        awaitTrue("bob never left Friends", () -> phone.contact("Friends", "bob") == null);
        assertNotNull(phone.contact("Work", "bob"));
        awaitVisible("Friends", "carol");
        selectRow(phone.contact("Friends", "carol"));
        form("copyCommand", null, "Work");
        awaitTrue("carol never came into Work", () -> phone.contact("Work", "carol") != null);
        assertNotNull(phone.contact("Friends", "carol"));
    }

    @Test
    public void j_renameGivesCarolsGroupADisplayName() throws Exception {
        awaitVisible("Friends", "carol");
        selectRow(phone.contact("Friends", "carol"));
        menu("renameCommand");
        phone.awaitScreen("unnamed.FormCanvas", 2000);
        assertEquals("Friends", field("contactGroupField"));
        // The new name is written straight into the form's text field rather than typed with keys.
        phone.call(phone.get(phone.midlet, "contactGroupField"), "setText", "Pals");
        phone.command(ui("okCommand"));
        // The group is still found by its name Friends, while getTitle returns the display name.
        assertEquals("Pals", phone.call(group("Friends"), "getTitle"));
    }

    @Test
    public void k_newGroupShowsAtOnceSortsInAndDeleteTakesItOff() throws Exception {
        selectRow(phone.call(list(), "getContact", "dave"));
        menu("groupCommand");
        phone.awaitScreen("unnamed.FormCanvas", 2000);
        phone.call(phone.get(phone.midlet, "contactGroupField"), "setText", "Family");
        phone.command(ui("okCommand"));
        Object family = group("Family");
        assertNotNull(family);
        menu("sortCommand");
        selectRow(family);
        // After sorting, Family must come before Friends among the visible rows; the joined row
        // titles serve as the failure message.
        assertTrue(rows(), index(family) < index(group("Friends")));
        // deleteCommand is taken from AppUi and acts on the selected row, which selectRow has just
        // set to Family.
        menu(ui("deleteCommand"));
        awaitTrue("Family was never deleted", () -> group("Family") == null);
    }

    @Test
    public void l_blockFromTheContactListStopsCarolsMessages() throws Exception {
        awaitVisible("Friends", "carol");
        selectRow(phone.contact("Friends", "carol"));
        menu("blockCommand");
        awaitFlag("Friends", "carol", true);
        assertEquals(532, carol.sendCode("alice", "hi"));
    }

    @Test
    public void m_afterANewSignInTheListsAndTheBlockAreTheGatewaysAgain() throws Exception {
        phone.command(ui("backCommand"));
        // Back from the list signs out; state 1 is awaited before the local data is cleared.
        phone.awaitState(phone.account(), 1, 10000);
        // nothing kept on the phone: what shows next comes from the gateway
        phone.call(list(), "clearAll");
        // deleteRecordStore is called reflectively on the class that the phone's loader supplies.
        phone.call(phone.type("javax.microedition.rms.RecordStore"), "deleteRecordStore", "listsaim");
        signIn();
        // The gateway's lists must hold every earlier change: bob, carol and dave in Work, dave
        // still in Friends but not bob, the display name Pals, no Family, and carol still blocked.
        awaitTrue("the lists never loaded", () -> phone.contact("Work", "carol") != null);
        assertNotNull(phone.contact("Work", "bob"));
        assertNotNull(phone.contact("Work", "dave"));
        assertNull(phone.contact("Friends", "bob"));
        assertNotNull(phone.contact("Friends", "dave"));
        assertEquals("Pals", phone.call(group("Friends"), "getTitle"));
        assertNull(group("Family"));
        awaitFlag("Friends", "carol", true);
        // unblocked from the offline contacts, where a blocked contact is listed
        selectRow(group(phone.get(phone.type("unnamed.ChatStore"), "generalGroupName")));
        // expandCommand opens the general group so that carol's row inside it can be selected.
        phone.command(cmd("expandCommand"));
        selectRow(phone.contact("Friends", "carol"));
        menu("unblockCommand");
        awaitFlag("Friends", "carol", false);
        assertEquals(200, carol.sendCode("alice", "hi again"));
    }

    // ---- helpers ----

    interface Condition {
        /**
         * A condition that may throw, so that lambdas can make reflective calls.
         */
        boolean holds() throws Exception;
    }

    static void awaitTrue(String what, Condition condition) throws Exception {
        // Checks every 20 ms for up to 10 s; the failure message adds the text shown at that
        // moment.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue(what + "; shown: " + phone.shownText(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** the authorisation prompt, once it carries the request it answers (set just after it shows) */
    static void awaitPrompt() throws Exception {
        phone.awaitDialog(1004, 15000);
        // The payload is set just after the dialog shows; answering before then would answer no
        // request.
        awaitTrue("the prompt has no request", () -> phone.get(phone.messages(), "payload") != null);
    }

    static SecondUser user(String url, String id) {
        SecondUser user = new SecondUser(url);
        // The password is the ID with "1" appended, as with alice1.
        user.login(id, id + "1");
        return user;
    }

    static void signIn() throws Exception {
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
        // state 9 comes with the first list; a status chosen before the sign-in's last requests are
        // handled may be set back by the last list
        awaitQuiet();
    }

    /** half a second with no request of the phone's queued, sent or answered but not yet handled */
    static void awaitQuiet() throws Exception {
        // Both queues are read once as live references; the loop restarts its half second whenever
        // either holds anything and fails after 15 s overall. For example, a reply still handled
        // at 300 ms moves the start, so the wait returns no sooner than 800 ms.
        Object requests = phone.get(phone.get(phone.midlet, "chatManager"), "requests");
        Object answered = phone.get(phone.get(phone.midlet, "chatManager"), "readyQueue");
        long quietSince = System.currentTimeMillis(), end = quietSince + 15000;
        while (System.currentTimeMillis() - quietSince < 500) {
            if (!((Vector) requests).isEmpty() || !((Vector) answered).isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            assertTrue("the phone never went quiet", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Command ui(String name) throws Exception {
        // AppUi holds the shared dialog and form commands, Commands those of the contact list and
        // chat menus.
        return (Command) phone.get(phone.type("unnamed.AppUi"), name);
    }

    static Command cmd(String name) throws Exception {
        return (Command) phone.get(phone.type("unnamed.Commands"), name);
    }

    /** a popup entry of the contact list or chat shown (once a notice over it is gone), as its menu hands it over */
    static void menu(String name) throws Exception {
        menu(cmd(name));
    }

    static void menu(Command command) throws Exception {
        // The screen's class name is matched by a regular expression; the command then reaches
        // commandAction with the screen's popup as its displayable, as a choice in that menu
        // would.
        awaitTrue("neither list nor chat shown", () -> phone.current().getClass().getName().matches("unnamed.(Contact|Chat)Screen"));
        ((CommandListener) phone.midlet).commandAction(command, (Displayable) phone.get(phone.current(), "popup"));
    }

    /** the entry opens the contact form; the user ID and the group are set where given, then Ok */
    static void form(String command, String user, String group) throws Exception {
        menu(command);
        phone.awaitScreen("unnamed.FormCanvas", 2000);
        // A null user or group leaves that field as the form filled it.
        if (user != null) {
            phone.call(phone.get(phone.midlet, "contactUserField"), "setText", user);
        }
        if (group != null) {
            phone.call(phone.get(phone.midlet, "contactGroupField"), "setText", group);
        }
        phone.command(ui("okCommand"));
    }

    static String field(String name) throws Exception {
        return (String) phone.get(phone.get(phone.midlet, name), "text");
    }

    static Object list() throws Exception {
        return phone.call(phone.account(), "getContactList", Boolean.FALSE);
    }

    /**
     * The parameter is an Object because the general group's name is also passed in, read
     * reflectively.
     */
    static Object group(Object name) throws Exception {
        return phone.call(list(), "findGroup", name);
    }

    static String rows() throws Exception {
        Vector items = (Vector) phone.get(list(), "visibleItems");
        // Each row title is followed by a comma: rows titled A and B give "A,B,".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            b.append(phone.call(items.elementAt(i), "getTitle")).append(',');
        }
        return b.toString();
    }

    static int index(Object item) throws Exception {
        return ((Integer) phone.call(list(), "indexOfVisibleItem", item)).intValue();
    }

    /**
     * moves the contact list's selection onto the row, as UP and DOWN do; the list takes a change
     * in at its next paint, and after a notice it paints at the next key, so DOWN is pressed till then
     */
    static void selectRow(Object item) throws Exception {
        // DOWN is -2; it is sent every 100 ms until the row is listed and the list is no longer
        // dirty.
        Object screen = phone.awaitScreen("unnamed.ContactScreen", 5000);
        awaitTrue("no row for " + item, () -> {
            phone.call(screen, "keyPressed", Integer.valueOf(-2));
            Thread.sleep(100);
            // a change not painted yet would move the rows under the selection
            return index(item) >= 0 && !(Boolean) phone.get(list(), "dirty");
        });
        // The same index goes into the screen's selectedIndex, through BaseCanvas's field, and
        // into the list's selectedRow, through ChatStore's field.
        phone.type("unnamed.BaseCanvas").getField("selectedIndex").setInt(phone.get(phone.midlet, "contactScreen"), index(item));
        phone.type("unnamed.ChatStore").getField("selectedRow").setInt(list(), index(item));
    }

    static void awaitVisible(String group, String alias) throws Exception {
        // Passes only when the contact exists in the group and also has a visible row.
        awaitTrue(alias + " never listed online in " + group, () -> phone.contact(group, alias) != null && index(phone.contact(group, alias)) >= 0);
    }

    static void awaitFlag(String group, String alias, boolean blocked) throws Exception {
        awaitTrue(alias + " never " + (blocked ? "blocked" : "unblocked"),
                () -> phone.contact(group, alias) != null && (Boolean) phone.get(phone.contact(group, alias), "enabled") == blocked);
    }

    /** polls as the second user until the gateway reports alice's presence so */
    static void awaitPresence(SecondUser user, String availability) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass polls as the second user, then reads alice's entry in its presence map;
            // polls come 100 ms apart for up to 10 s, and a failure names the last value seen.
            user.poll();
            if (availability.equals(user.presence.get("alice"))) {
                return;
            }
            assertTrue("alice is " + user.presence.get("alice") + ", never " + availability, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void n_collapseOnABlockedContactClosesTheOfflineContactsAndSelectsTheirRow() throws Exception {
        Object carol = phone.contact("Friends", "carol");
        selectRow(carol);
        menu("blockCommand");
        awaitFlag("Friends", "carol", true);
        Object general = group(phone.get(phone.type("unnamed.ChatStore"), "generalGroupName"));
        // Once blocked, carol is listed under the general group, so her row comes after that
        // group's row.
        awaitTrue("carol never listed among the offline contacts", () -> index(carol) > index(general));
        selectRow(carol);
        // Collapsing while on carol must close the general group, visibility 0, and move the
        // selection onto that group's row.
        phone.command(cmd("collapseCommand"));
        assertEquals(0, ((Number) phone.get(general, "visibility")).intValue());
        assertEquals(index(general), phone.get(phone.get(phone.midlet, "contactScreen"), "selectedIndex"));
    }

    @Test
    public void o_aListingForAGroupNotYetOnThePhoneAddsTheGroupWithItsContacts() throws Exception {
        Vector aliases = new Vector();
        aliases.addElement("dave");
        // School is not on the phone yet; the listing names dave and passes an empty second
        // vector.
        phone.call(list(), "setGroupContacts", "School", aliases, new Vector());
        assertNotNull(phone.contact("School", "dave"));
        // The new group must show up among the list's group names as well as holding dave.
        assertTrue(((Vector) phone.call(list(), "getGroupNames")).contains("School"));
    }
}
