/*
 * Runs in name order against one emulated phone signed in as alice, with a gateway and a resource
 * server each started on port 0 so that it picks a free port that the URLs read back. The cases
 * toggle a group with FIRE, switch the shown account with the right and left keys, then sign out,
 * start the app again and expect the list to come back from what the first run stored. The static
 * phone and servers carry over between cases, so their order matters, and the last case replaces
 * phone with a newly started emulator.
 */
package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Gateway;
import stubs.ResourceServer;

/** The contact list: one page per account, its groups and rows, and the list kept in the record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;

    /**
     * Unlike the install in signedIn, this starts the app on the existing install, so stored data
     * from the earlier run is there to be read back; both URLs take the running servers' ports.
     */
    static Emulator start() throws Exception {
        return Emulator.start("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + gateway.getPort() + "/");
    }

    @BeforeClass
    public static void signedIn() throws Exception {
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, new File("stubs/gateway-data/users.txt"));
        phone = Emulator.install("UPDATE_URL", "http://127.0.0.1:" + resources.getPort() + "/",
                "GATEWAY_URL", "http://127.0.0.1:" + gateway.getPort() + "/");
        phone.signIn("alice", "alice1");
        // Up to 15 s for the account to reach state 9; the cases below start only once it is
        // there.
        phone.awaitState(phone.account(), 9, 15000);
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    Vector rows() throws Exception {
        // getContactList is called again on each use, so after an account switch the rows are
        // those of the account now shown.
        return (Vector) phone.get(phone.call(phone.account(), "getContactList", Boolean.FALSE), "visibleItems");
    }

    /** selects the row showing the group and presses FIRE on it */
    void fireOnGroup(Displayable list, String group) throws Exception {
        Vector rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // A row whose class name does not end in ContactInfo is taken as a group row and
            // matched on its name field; only keyPressed is sent, with no keyReleased.
            if (!rows.elementAt(i).getClass().getName().endsWith("ContactInfo") && group.equals(phone.get(rows.elementAt(i), "name"))) {
                phone.set(list, "selectedIndex", Integer.valueOf(i));
                phone.call(list, "keyPressed", Integer.valueOf(-5));
                return;
            }
        }
        throw new AssertionError("no row for " + group);
    }

    @Test
    public void aFireOpensAndClosesAGroup() throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 5000);
        Object friends = phone.call(phone.call(phone.account(), "getContactList", Boolean.FALSE), "findGroup", "Friends");
        // The count label is checked before any key press, as the gateway's user data leaves it
        // right after sign-in.
        assertEquals("(0/2)", phone.call(friends, "getCountLabel"));
        int before = rows().size();
        fireOnGroup(list, "Friends");
        // the offline contacts show under the general group, not under their own closed group
        assertTrue(rows().size() != before || ((Number) phone.get(friends, "visibility")).intValue() != 1);
        int toggled = ((Number) phone.get(friends, "visibility")).intValue();
        fireOnGroup(list, "Friends");
        // The second FIRE on the same row is expected to give a visibility other than the one the
        // first press left.
        assertNotSame(Integer.valueOf(toggled), phone.get(friends, "visibility"));
    }

    @Test
    public void bRightAndLeftSwitchTheAccountShown() throws Exception {
        Displayable list = phone.awaitScreen("unnamed.ContactScreen", 5000);
        Object msn = phone.account();
        // Right must show the yhoo account, and the contact screen and the status bar singleton
        // must both hold that same object.
        phone.call(list, "keyPressed", Integer.valueOf(-4));
        Object next = phone.account();
        assertEquals("yhoo", phone.get(next, "protocol"));
        assertSame(next, phone.get(list, "account"));
        assertSame(next, phone.get(phone.call(phone.type("unnamed.StatusBar"), "getInstance"), "account"));
        // Left goes back, and assertSame checks that the earlier account object is shown again.
        phone.call(list, "keyPressed", Integer.valueOf(-3));
        assertSame(msn, phone.account());
    }

    @Test
    public void cTheListIsKeptAndReadBackAtTheNextStart() throws Exception {
        Command back = (Command) phone.get(phone.type("unnamed.AppUi"), "backCommand");
        phone.command(back);
        // Waiting for state 1 makes sure the sign-out has finished before the app is started
        // again.
        phone.awaitState(phone.account(), 1, 10000);
        phone = start();
        phone.awaitScreen("unnamed.ContactScreen", 10000);
        // No sign-in happens after the restart, so bob, carol and the Work group can only come
        // from the stored list.
        assertNotNull(phone.contact("Friends", "bob"));
        assertNotNull(phone.contact("Friends", "carol"));
        assertNotNull(phone.call(phone.call(phone.account(), "getContactList", Boolean.FALSE), "findGroup", "Work"));
    }
}
