package ts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import stubs.Gateway;
import stubs.ResourceServer;
import stubs.SecondUser;

/** Chatting with bob and carol (second users on the stand-in gateway) from alice on the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static ResourceServer resources;
    static Gateway gateway;
    static Emulator phone;
    static String update, url;
    static SecondUser bob, carol;

    @BeforeClass
    public static void signedIn() throws Exception {
        // carol has blocked alice: what alice sends her is refused
        File users = File.createTempFile("users", ".txt");
        Files.write(users.toPath(), (new String(Files.readAllBytes(new File("stubs/gateway-data/users.txt").toPath()), "UTF-8")
                + "\nblock carol alice\n").getBytes("UTF-8"));
        resources = ResourceServer.start(0, Emulator.resourcesWithoutUpdate());
        gateway = Gateway.start(0, users);
        update = "http://127.0.0.1:" + resources.getPort() + "/";
        url = "http://127.0.0.1:" + gateway.getPort() + "/";
        phone = Emulator.install("UPDATE_URL", update, "GATEWAY_URL", url);
        phone.signIn("alice", "alice1");
        phone.awaitState(phone.account(), 9, 15000);
        bob = new SecondUser(url);
        bob.login("bob", "bob1");
        carol = new SecondUser(url);
        carol.login("carol", "carol1");
        phone.awaitField(phone.contact("Friends", "bob"), "state", 1, 10000);
    }

    @AfterClass
    public static void stopServers() {
        gateway.stop();
        resources.stop();
    }

    @Test
    public void aChatOpensOnTheContactAndSendsAndReceives() throws Exception {
        select(phone.contact("Friends", "bob"));
        phone.command(command("chatCommand"));
        Object chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        assertEquals("bob", phone.get(conversation(), "title"));
        assertTrue(((Thread) phone.get(phone.midlet, "chatThread")).isAlive());
        // typing opens the input: 4 is g, 6 6 6 is o; the right soft key then sends
        keys(chat, 52, 54, 54, 54);
        assertEquals("go", phone.get(phone.get(chat, "inputModel"), "text"));
        keys(chat, -7);
        assertEquals("[go]", bob.awaitMessages(1, 10000).toString());
        assertEquals("", phone.get(phone.get(chat, "inputModel"), "text"));
        assertTrue(lines("bob").contains("\u0000go"));

        bob.send("alice", "hello");
        awaitLine("bob", "\u0001hello");
    }

    @Test
    public void bEmoticonsSymbolsAndQuickTextsGoIntoTheInputOrOut() throws Exception {
        Object chat = phone.current();
        Object input = phone.get(chat, "inputModel");
        phone.command(command("smileyCommand"));
        Object sheet = phone.awaitScreen("unnamed.PagePreviewCanvas", 5000);
        assertEquals(8, phone.get(sheet, "itemCount"));
        // the second frame, chosen with FIRE: its code goes into the input
        keys(sheet, -4, -5);
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        assertEquals(":-(", phone.get(input, "text"));
        // '*' in the input opens the symbols; FIRE takes the first, '.'
        keys(chat, 42);
        Object symbols = phone.awaitScreen("unnamed.SymbolPicker", 5000);
        keys(symbols, -5);
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        assertEquals(":-(.", phone.get(input, "text"));
        keys(chat, -7);
        assertEquals("[:-(.]", bob.awaitMessages(1, 10000).toString());

        // the menu while composing: 5 Templates, 2 the second quick text into the input
        keys(chat, -6, 53, 50);
        assertEquals("Call me when you can.", phone.get(input, "text"));
        // Cancel leaves the input, keeping the draft; reading: 6 Send template, 1 sends the first at once
        phone.command(command("cancelCommand"));
        assertEquals("Call me when you can.", phone.get(conversation(), "draft"));
        keys(chat, -6, 54, 49);
        assertEquals("[On my way.]", bob.awaitMessages(1, 10000).toString());
        assertTrue(lines("bob").contains("\u0000On my way."));
    }

    @Test
    public void cHoldingHashClearsTheDraft() throws Exception {
        Object chat = phone.current();
        // FIRE opens the input again with the draft
        keys(chat, -5);
        assertTrue((Boolean) phone.get(conversation(), "active"));
        Object input = phone.get(chat, "inputModel");
        assertEquals("Call me when you can.", phone.get(input, "text"));
        phone.call(chat, "keyPressed", 35);
        Thread.sleep(3100);
        phone.call(chat, "keyReleased", 35);
        assertEquals("", phone.get(input, "text"));
        assertEquals("", phone.get(conversation(), "draft"));
        phone.command(command("cancelCommand"));
    }

    @Test
    public void dAMessageForAChatNotOnScreenMarksItUnreadVibratesAndNamesItsSender() throws Exception {
        Device device = DeviceFactory.getDevice();
        final int[] vibrated = { 0 };
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrated[0] = ((Integer) a[0]).intValue();
            }
            return m.invoke(device, a);
        }));
        try {
            // back on the chat screen goes to the contact list
            keys(phone.current(), -11);
            phone.awaitScreen("unnamed.ContactScreen", 5000);
            carol.send("alice", "hi from carol");
            awaitLine("carol", "\u0001hi from carol");
            assertTrue((Boolean) phone.get(history("carol"), "unread"));
            // the contact list shows the chat among the open ones
            select(openChat("carol"));
            await(() -> "Carol".equals(phone.statusLine()) && vibrated[0] == 1500);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void eChatsShowAsTabsAndASendTheGatewayRefusesShowsItsNotice() throws Exception {
        phone.command(command("openCommand"));
        Object chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        assertEquals("carol", phone.get(conversation(), "title"));
        Object tabs = phone.get(chat, "tabStrip");
        assertEquals(2, phone.get(tabs, "itemCount"));
        keys(chat, -4);
        assertEquals("bob", phone.get(conversation(), "title"));
        keys(chat, -3);
        assertEquals("carol", phone.get(conversation(), "title"));
        // '*' shows the tab strip again
        phone.set(chat, "scrollOffset", Integer.valueOf(5));
        keys(chat, 42);
        assertEquals(0, phone.get(chat, "scrollOffset"));

        // carol blocked alice: the gateway refuses the message
        keys(chat, 52, -7);
        phone.awaitDialog(500, 10000);
        assertEquals("Message not sent", phone.shownText());
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "okCommand"));
    }

    @Test
    public void fAHistoryLongerThanTheLimitDropsWholeMessagesFromTheTop() throws Exception {
        StringBuffer tall = new StringBuffer("top");
        for (int i = 0; i < 70; i++) {
            tall.append("\nline ").append(i);
        }
        bob.send("alice", tall.toString());
        awaitLine("bob", "line 69");
        bob.send("alice", "after");
        awaitLine("bob", "\u0001after");
        assertTrue(lines("bob").size() <= 60);
        assertFalse(lines("bob").contains("\u0001top"));
    }

    @Test
    public void gConversationsAreKeptAndHistoryAndViewShowThem() throws Exception {
        // the phone closes the MIDlet while signed in; the next start reads the conversations back
        phone = Emulator.start("UPDATE_URL", update, "GATEWAY_URL", url);
        phone.awaitScreen("unnamed.ContactScreen", 20000);
        assertTrue(lines("bob").contains("\u0001after"));
        assertNotNull(history("carol"));

        select(openChat("bob"));
        phone.command(command("historyCommand"));
        Object text = phone.awaitScreen("unnamed.TextScreen", 5000);
        assertTrue(shown(text), shown(text).endsWith(": after]"));
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));

        phone.awaitScreen("unnamed.ContactScreen", 5000);
        select(openChat("bob"));
        phone.command(command("openCommand"));
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        phone.command(command("viewCommand"));
        text = phone.awaitScreen("unnamed.TextScreen", 5000);
        assertTrue(shown(text), shown(text).endsWith(": after]"));
    }

    // ---- helpers ----

    private static Command command(String name) throws Exception {
        return (Command) phone.get(phone.type("unnamed.Commands"), name);
    }

    private static void keys(Object screen, int... codes) throws Exception {
        for (int code : codes) {
            phone.call(screen, "keyPressed", Integer.valueOf(code));
            phone.call(screen, "keyReleased", Integer.valueOf(code));
        }
    }

    /** selects the row of the contact list that shows item; returns item */
    private static Object select(Object item) throws Exception {
        Object list = phone.call(phone.account(), "getContactList", Boolean.FALSE);
        phone.call(list, "rebuildVisibleList");
        int row = ((Vector) phone.get(list, "visibleItems")).indexOf(item);
        assertTrue(item + " not on the list", row >= 0);
        phone.set(phone.get(phone.midlet, "contactScreen"), "selectedIndex", Integer.valueOf(row));
        return item;
    }

    /** the open-chats row of alias */
    private static Object openChat(String alias) throws Exception {
        return phone.call(phone.call(phone.account(), "getContactList", Boolean.FALSE), "getContact", alias);
    }

    private static Object conversation() throws Exception {
        return phone.get(phone.get(phone.midlet, "chatScreen"), "conversation");
    }

    private static Object history(String alias) throws Exception {
        return phone.call(phone.call(phone.account(), "getChatView"), "get", alias);
    }

    private static Vector lines(String alias) throws Exception {
        return (Vector) phone.get(history(alias), "lines");
    }

    private static void awaitLine(String alias, String line) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (history(alias) == null || !lines(alias).contains(line)) {
            assertTrue("never in the chat with " + alias + ": " + line, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("never came true", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** the text screen's wrapped lines, joined */
    private static String shown(Object text) throws Exception {
        return phone.get(text, "wrappedLines").toString();
    }

    @Test
    public void hTheSymbolGridFillsEveryCell() throws Exception {
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
        Object chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        keys(chat, -5, 42);
        Displayable symbols = phone.awaitScreen("unnamed.SymbolPicker", 5000);
        phone.call(symbols, "setGridColors", 0xff0000, 0xffffff, 0x00ff00, 0);
        Image frame = Image.createImage(symbols.getWidth(), symbols.getHeight());
        phone.call(symbols, "drawContent", frame.getGraphics());
        int gap = ((Integer) phone.get(phone.type("unnamed.GridMenu"), "gap")).intValue();
        int width = ((Integer) phone.get(symbols, "cellWidth")).intValue();
        int top = ((Number) phone.get(symbols, "headerHeight")).intValue() + gap;
        // the corner of each cell after the selected one, in the first row, shows the cell colour
        int[] pixel = new int[1];
        for (int cell = 1; cell < 4; cell++) {
            frame.getRGB(pixel, 0, 1, gap + cell * (width + gap) + 1, top + 1, 1, 1);
            assertEquals("cell " + cell, 0x00ff00, pixel[0] & 0xffffff);
        }
        keys(symbols, -5);
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        phone.command(command("cancelCommand"));
    }

    @Test
    public void iATabWhoseChatHasNoOpenChatsRowOpens() throws Exception {
        Object chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        assertEquals("bob", phone.get(conversation(), "title"));
        phone.call(phone.call(phone.account(), "getContactList", Boolean.FALSE), "removeContact", "carol");
        keys(chat, -4);
        assertEquals("carol", phone.get(conversation(), "title"));
        assertTrue((Boolean) phone.get(conversation(), "focused"));
    }

    @Test
    public void jChatsWhoseStoreCannotBeWrittenAreWrittenAtTheNextSave() throws Exception {
        Object account = phone.account();
        if (phone.state(account) < 9) {
            phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
            phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
            phone.signIn("alice", "alice1");
            phone.awaitState(account, 9, 15000);
        }
        bob.send("alice", "kept");
        awaitLine("bob", "\u0001kept");
        // the store's file is a folder: it can be neither deleted nor written
        File store = new File(Emulator.storeFolder(), phone.get(account, "protocol") + "conversations.rs");
        store.delete();
        assertTrue(store.mkdir());
        Object chats = phone.call(account, "getChatView");
        assertFalse((Boolean) phone.call(chats, "save", account));
        assertTrue(store.delete());
        assertTrue((Boolean) phone.call(chats, "save", account));
        assertTrue(new String(Files.readAllBytes(store.toPath()), "UTF-8").contains("kept"));
    }

    @Test
    public void kAWordWiderThanTheScreenIsCutInViewWhereItStillFits() throws Exception {
        String word = "supercalifragilisticexpialidocioussupercalifragilisticexpialidocious";
        // on the list, signed in again by the last case
        phone.awaitScreen("unnamed.ContactScreen", 5000);
        bob.send("alice", word);
        await(() -> history("bob") != null && lines("bob").toString().contains("\u0001supercali"));
        select(openChat("bob"));
        phone.command(command("openCommand"));
        phone.awaitScreen("unnamed.ChatScreen", 5000);
        phone.command(command("viewCommand"));
        Object text = phone.awaitScreen("unnamed.TextScreen", 5000);
        Vector wrapped = (Vector) phone.get(text, "wrappedLines");
        Font font = (Font) phone.get(text, "defaultFont");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < wrapped.size(); i++) {
            String line = (String) wrapped.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= ((Integer) phone.get(text, "screenWidth")).intValue() - 12);
            joined.append(line);
        }
        assertTrue(joined.toString(), joined.toString().endsWith(": " + word));
        phone.command((Command) phone.get(phone.type("unnamed.AppUi"), "backCommand"));
    }

    @Test
    public void lTheChatMenuScrollsALongLabelEachTimeAndKeepsItsSelectionOnTheList() throws Exception {
        Object chat = phone.awaitScreen("unnamed.ChatScreen", 5000);
        Object menu = phone.get(chat, "popup");
        // a quick text wider than the menu: selected, its label scrolls on a repaint thread
        Object settings = phone.get(phone.type("unnamed.AppController"), "settings");
        phone.call(settings, "putSetting", "TEMPLATE2", "I can't talk now, I am in a meeting; I'll write later.");
        phone.call(phone.type("ts.im.ui.IM"), "loadQuickTexts");
        phone.call(chat, "refreshCommands");
        Graphics g = Image.createImage(phone.current().getWidth(), phone.current().getHeight()).getGraphics();
        // Menu, 5 Templates, UP to the last quick text; '*' closes the menu
        keys(chat, -6, 53, -1);
        phone.call(menu, "drawContent", g);
        Thread first = (Thread) phone.get(menu, "scrollThread");
        assertTrue(first.isAlive());
        keys(chat, 42);
        first.join(2000);
        keys(chat, -6, 53, -1);
        phone.call(menu, "drawContent", g);
        Thread next = (Thread) phone.get(menu, "scrollThread");
        assertTrue(next != null && next.isAlive());
        keys(chat, 42);

        // Menu, UP to the last item, Back; it is taken off the menu, and once the menu is shown again FIRE
        // opens the new last, Send template
        keys(chat, -6, -1);
        phone.call(menu, "removeCommand", phone.get(phone.type("unnamed.AppUi"), "backCommand"));
        phone.call(menu, "drawContent", g);
        keys(chat, -5);
        assertTrue((Boolean) phone.get(menu, "subMenuOpen"));
        keys(chat, 42);
        phone.call(settings, "putSetting", "TEMPLATE2", "I can't talk now, I'll write later.");
        phone.call(phone.type("ts.im.ui.IM"), "loadQuickTexts");
        phone.call(chat, "refreshCommands");
    }
}
