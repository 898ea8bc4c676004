package ts.im;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet the way the phone does: MicroEmulator loads it from the JAD and jar
 * through its own class loader, with record stores kept in files under a fresh home folder.
 * The program's classes are reached by name through that loader.
 */
public final class Emulator {

    static {
        // Set in the static initializer so it runs before the first start in this JVM. Each JVM
        // gets a fresh, empty home, so no record store from an earlier run carries over;
        // storeFolder looks under it.
        try {
            System.setProperty("user.home", Files.createTempDirectory("im-home").toString());
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * a copy of the stand-in resource server's data in which the latest client is the one
     * running, so that no update prompt comes up in a test's starts
     */
    public static File resourcesWithoutUpdate() throws Exception {
        // Each call makes a new folder, so tests can't see each other's copies. The source path is
        // relative to the working directory, and listFiles gives null when that folder is missing.
        File data = Files.createTempDirectory("resources").toFile();
        for (File f : new File("stubs/resource-data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        // Written after the copy so it replaces any client.txt the copy brought over.
        Files.write(new File(data, "client.txt").toPath(), "1.0.0\nhttp://127.0.0.1/im.jad\nNone\n".getBytes("UTF-8"));
        return data;
    }

    public final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * starts the MIDlet once more, with the JAD's app properties, less those given here as pairs
     * of name and value (the stand-ins' addresses); record stores stay from the earlier starts of
     * this JVM
     */
    public static Emulator start(String... properties) throws Exception {
        // Kept so the wait below can tell the new MIDlet from the one being replaced.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // the phone closes the running MIDlet first, while its record stores are still open
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
        }
        // The JAD is rewritten into a temporary copy, so the built JAD is never changed.
        File jad = File.createTempFile("midlet", ".jad");
        StringBuffer text = new StringBuffer();
        for (String line : Files.readAllLines(new File(System.getProperty("midlet.jad", "target/im.jad")).toPath())) {
            // Properties come in pairs of name and value. Only lines already in the JAD are
            // replaced and no new line is added. Matching on "name:" keeps SMS_URL from matching a
            // longer name. ("SMS_URL", "") gives "SMS_URL: ".
            for (int i = 0; i < properties.length; i += 2) {
                if (line.startsWith(properties[i] + ":")) {
                    line = properties[i] + ": " + properties[i + 1];
                }
            }
            text.append(line).append('\n');
        }
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        String jar = System.getProperty("midlet.jar", "target/im.jar");
        // File-backed record stores are what let stores survive from one start to the next within
        // this JVM.
        Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad.getPath(), "--appclasspath", jar, "ts.im.ui.IM" });
        // Polls at most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            // The old MIDlet may still be current for a moment, so only a different one counts as
            // started.
            if (now != null && now != before) {
                return new Emulator(now);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** the first start of a fresh install: the resources come down, and Ok passes both where-to-find screens */
    public static Emulator install(String... properties) throws Exception {
        Emulator phone = start(properties);
        phone.awaitDialog(1012, 20000);
        // okCommand is a static field, so the class itself is passed as the target.
        Command ok = (Command) phone.get(phone.type("unnamed.AppUi"), "okCommand");
        phone.command(ok);
        phone.command(ok);
        return phone;
    }

    public Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public Object get(Object target, String field) throws Exception {
        // A Class target reads a static field with a null receiver. Superclasses are searched
        // because getDeclaredField sees only a class's own fields.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /**
     * Only instance fields, starting from the target's class; a Class target is not handled here.
     */
    public void set(Object target, String field, Object value) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /**
     * Matches on name and argument count only, so among overloads with the same count the first
     * one reflection lists is called. Primitive parameters take boxed arguments. A Class target
     * calls a static method.
     */
    public Object call(Object target, String method, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // An exception thrown by the called method comes back wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** the message box singleton, and the text it shows now (its wrapped lines joined) */
    public Object messages() throws Exception {
        // read, not made: the program makes it on its own thread
        return get(type("unnamed.MessageCanvas"), "instance");
    }

    public String shownText() throws Exception {
        // The message box is null until the program has made it; that gives an empty text.
        Vector lines = messages() == null ? null : (Vector) get(messages(), "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            // Trimming each wrapped line and joining with one space lets a search span a wrap. "
            // The server " and "did not answer." become "The server did not answer."
            text.append(' ').append(((String) lines.elementAt(i)).trim());
        }
        return text.toString().trim();
    }

    /** waits until the message box shows text containing the given part */
    public void awaitText(String part, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The deadline is checked only after a failed match, so at least one
        // check always runs.
        while (!shownText().contains(part)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never shown: " + part + "; shown: " + shownText());
            }
            Thread.sleep(20);
        }
    }

    /** waits until the message box shows the dialog with that id */
    public void awaitDialog(int id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // its text is set just after its id: wait for both
        while (messages() == null || ((Integer) get(messages(), "dialogType")).intValue() != id || current() != messages()
                || get(messages(), "lines") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("dialog " + id + " never shown; shown: " + shownText());
            }
            Thread.sleep(20);
        }
    }

    /** waits until a screen of that class is the one on the display */
    public Displayable awaitScreen(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Compared by exact class name, so a subclass of the wanted screen does not match.
        while (current() == null || !current().getClass().getName().equals(className)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + " never shown; shown: " + current() + " " + shownText());
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** a soft-key or menu command, handed to the program's one listener as the screen would */
    public void command(Command command) throws Exception {
        ((CommandListener) midlet).commandAction(command, current());
    }

    /** the account the contact list shows */
    public Object account() throws Exception {
        return get(midlet, "currentAccount");
    }

    public int state(Object account) throws Exception {
        // The field is a byte, so it is read as Byte.
        return ((Byte) get(account, "state")).intValue();
    }

    /** waits until the account reaches the state */
    public void awaitState(Object account, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state(account) != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " never reached; it is " + state(account) + ", shown: " + shownText());
            }
            Thread.sleep(20);
        }
    }

    /** waits until the object's int (or byte) field has the value */
    public void awaitField(Object target, String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Read as Number so both byte and int fields work.
        while (((Number) get(target, field)).intValue() != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " never " + value + "; it is " + get(target, field));
            }
            Thread.sleep(20);
        }
    }

    /** the status bar's line for the account shown: the last step of its sign-in, or its last sender */
    public String statusLine() throws Exception {
        // getInstance is static, hence the call on the class.
        return (String) get(call(type("unnamed.StatusBar"), "getInstance"), "lastSender");
    }

    /** a contact of the current account's list, by group name and alias; null when it is not there */
    public Object contact(String group, String alias) throws Exception {
        // Boolean.FALSE fills the method's one parameter; the method is found by name and count.
        Object list = call(account(), "getContactList", Boolean.FALSE);
        Object entry = call(list, "findGroup", group);
        return entry == null ? null : call(entry, "getContact", alias);
    }

    /** Done on the signed-out list opens the sign-in form; the user ID and password go in, and Ok sends them */
    public void signIn(String user, String password) throws Exception {
        // a notice still up (a push for a signed-out account) is closed with Ok, as the user would
        Command ok = (Command) get(type("unnamed.AppUi"), "okCommand");
        // Ok is pressed every 100 ms while the message box is on the display, for at most 10 s.
        for (long end = System.currentTimeMillis() + 10000; messages() != null && current() == messages() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            command(ok);
        }
        awaitScreen("unnamed.ContactScreen", 10000);
        command((Command) get(type("unnamed.AppUi"), "doneCommand"));
        awaitScreen("unnamed.FormCanvas", 2000);
        // The text is set directly rather than typed key by key.
        call(get(midlet, "userField"), "setText", user);
        call(get(midlet, "passwordField"), "setText", password);
        command((Command) get(type("unnamed.AppUi"), "okCommand"));
    }

    public Object setting(String key) throws Exception {
        // A static field; the store it reads from persists across starts.
        Object settings = get(type("unnamed.AppController"), "settings");
        return call(settings, "getString", key);
    }

    /** the folder that holds the phone's record store files */
    public static File storeFolder() throws Exception {
        try (Stream<Path> files = Files.walk(new File(System.getProperty("user.home"), ".microemulator").toPath())) {
            // The first version.rs anywhere under the emulator's folder. get() throws
            // NoSuchElementException before any start has made a store. try-with-resources closes
            // the walk.
            return files.filter(f -> f.endsWith("version.rs")).findFirst().get().getParent().toFile();
        }
    }
}
