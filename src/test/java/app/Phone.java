/*
 * Holds the server, its port and the emulator as statics shared by every test in a JVM.
 * startWithServer starts GameServer on a free port, writes a copy of the JAD with that port filled
 * in, boots MicroEmulator from it, and leaves the phone at the main menu. Actions run on the
 * emulator's event thread through onEventThread, and each ends with idle, so the next step sees
 * the reply to it. The waitFor family polls the showing screen every 20 ms for up to 60 s, and on
 * timeout fails with a description of that screen.
 */
package app;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;

import server.GameServer;

/**
 * Test helper: starts the MIDlet in MicroEmulator, headless and in this JVM, the way the README's
 * command starts it, and works its screens as a player does: keys on canvases, commands on forms,
 * rows of lists. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public final class Phone {
    /**
     * Set by startWithServer. After a plain start, server stays null and port stays 0.
     */
    static GameServer server;
    static int port;

    private Phone() {
    }

    /** Starts the MIDlet with the shipped JAD; the record store is kept on disk under home. */
    public static void start(File home) throws Exception {
        start(home, new File("mahjong.jad"));
    }

    /** The shipped JAD with some attributes replaced, written under home. */
    static File jad(File home, String... attributes) throws Exception {
        // Attributes come in name and value pairs. A line is replaced when it begins with the name
        // and a colon, and every PORT in the value becomes the server's port, so port must already
        // be set.
        StringBuffer b = new StringBuffer();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("mahjong.jad"));
        for (String line; (line = in.readLine()) != null;) {
            for (int i = 0; i < attributes.length; i += 2)
                if (line.startsWith(attributes[i] + ":"))
                    line = attributes[i] + ": " + attributes[i + 1].replaceAll("PORT", String.valueOf(port));
            b.append(line).append('\n');
        }
        in.close();
        File jad = new File(home, "test.jad");
        java.io.FileWriter out = new java.io.FileWriter(jad);
        out.write(b.toString());
        out.close();
        return jad;
    }

    static void start(File home, File jad) throws Exception {
        // Set before the emulator starts, so home is taken as the user's directory.
        System.setProperty("user.home", home.getAbsolutePath());
        // The system class loader runs the MIDlet from this JVM's class path, which is why tests
        // can read and set its statics directly.
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--propertiesjad",
                jad.getAbsolutePath(), "--appclassloader", "system", "app.MainMidlet" });
        waitFor("the splash", new Check() {
            public boolean ok() {
                return current() instanceof SplashCanvas;
            }
        });
    }

    /**
     * Starts the stand-in server on a free port and the MIDlet with the JAD's attributes replaced
     * (PORT in a value stands for that port), and passes the splash.
     */
    static void startWithServer(File home, String... attributes) throws Exception {
        server = new GameServer(7, 200);
        // start(0) takes a free port and returns it. jad() needs the port before it can fill in
        // PORT.
        port = server.start(0);
        start(home, jad(home, attributes));
        // Set once the MIDlet has started, so every request goes to this server's port.
        ServerConfig.portSuffix = ":" + port;
        // Pressing a key leaves the splash for the main menu.
        key(Canvas.KEY_NUM5);
        waitForTitle("菜单");
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what + "; showing " + describe(current()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so Check callers need not declare
                // one.
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits a while for the session to send what was queued and for a reply to come back. */
    static void idle() throws Exception {
        // Only an HttpSession has a queue to watch. With any other session, or none, idle returns
        // at once without the pause.
        if (!(GameCanvas.session instanceof comm.http.HttpSession)) return;
        // pending is a static field, hence get(null).
        java.lang.reflect.Field f = comm.http.HttpSession.class.getDeclaredField("pending");
        f.setAccessible(true);
        StringBuffer pending = (StringBuffer) f.get(null);
        // Waits while anything is queued, for at most 150 × 20 ms = 3 s, or until the session has
        // finished. A further 400 ms then lets the reply be handled, so the worst case is 3.4 s.
        for (int i = 0; i < 150 && pending.length() > 0 && !GameCanvas.session.isFinished(); i++)
            Thread.sleep(20);
        Thread.sleep(400);
    }

    public static Displayable current() {
        // Stays null until the MIDlet sets its display, and describe shows that as nothing.
        return MainMidlet.display == null ? null : MainMidlet.display.getCurrent();
    }

    static void waitForTitle(final String title) {
        waitFor("a screen titled " + title, new Check() {
            public boolean ok() {
                Displayable d = current();
                return d != null && title.equals(d.getTitle());
            }
        });
    }

    /** Waits for a screen whose title or text holds the words. */
    public static String waitForText(final String words) {
        waitFor("a screen with " + words, new Check() {
            public boolean ok() {
                return describe(current()).indexOf(words) >= 0;
            }
        });
        // Returns the description taken after the match, so callers can check more of its text.
        return describe(current());
    }

    /**
     * Builds the title and a colon, then the alert text, each form item's text (or label and
     * value) followed by a space, each list row followed by a space, or the room state. The
     * trailing spaces are part of the strings that tests compare.
     */
    public static String describe(Displayable d) {
        if (d == null) return "nothing";
        StringBuffer b = new StringBuffer(String.valueOf(d.getTitle())).append(": ");
        if (d instanceof Alert) b.append(((Alert) d).getString());
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item instanceof StringItem) b.append(((StringItem) item).getText());
                if (item instanceof TextField) b.append(item.getLabel()).append(((TextField) item).getString());
                b.append(' ');
            }
        }
        if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) b.append(l.getString(i)).append(' ');
        }
        if (d instanceof RoomCanvas) b.append("room canvas, state ").append(RoomCanvas.state);
        return b.toString();
    }

    /** Runs a player's action on the emulator's event thread, as its keys and commands run. */
    static void onEventThread(final Runnable action) throws Exception {
        // The array and the latch carry the Runnable's failure and completion back to the test
        // thread.
        final Throwable[] failure = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MainMidlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        if (!done.await(30, java.util.concurrent.TimeUnit.SECONDS)) Assert.fail("the event thread is stuck");
        // Errors, assertion failures among them, are rethrown as they are so JUnit reports them as
        // failures. Anything else is wrapped.
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }

    /** Presses a key on the canvas that is showing. */
    public static void key(final int code) throws Exception {
        waitFor("a canvas", new Check() {
            public boolean ok() {
                return current() instanceof Canvas;
            }
        });
        // The canvas is taken now, before the event thread runs, so the key goes to the screen
        // that was checked.
        final Displayable d = current();
        onEventThread(new Runnable() {
            public void run() {
                // Only SplashCanvas and RoomCanvas are handled, and any other canvas fails the
                // test.
                if (d instanceof SplashCanvas) ((SplashCanvas) d).keyPressed(code);
                else if (d instanceof RoomCanvas) ((RoomCanvas) d).keyPressed(code);
                else Assert.fail("no canvas showing: " + describe(d));
            }
        });
        idle();
    }

    /** Picks a row of the list that is showing by its text. */
    static void choose(String row) throws Exception {
        waitForText(row);
        final List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Takes the first row whose text starts with the words, so 房间1 matches a row like
            // 房间1(….
            if (list.getString(i).startsWith(row)) {
                final int index = i;
                onEventThread(new Runnable() {
                    public void run() {
                        list.setSelectedIndex(index, true);
                        ((CommandListener) MainMenu.getInstance()).commandAction(List.SELECT_COMMAND, list);
                    }
                });
                idle();
                return;
            }
        }
        Assert.fail("no row " + row + " in " + describe(list));
    }

    /** Presses the soft-key command with this label on the screen that is showing. */
    public static void press(final String label) throws Exception {
        waitFor("a command " + label, new Check() {
            public boolean ok() {
                // Reading the commands can fail while the screen changes, and that counts as not
                // there yet.
                try {
                    return command(current(), label) != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        final Displayable d = current();
        // The listener and the commands are not public on Displayable, so both are read by
        // reflection.
        Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getListener.setAccessible(true);
        final CommandListener listener = (CommandListener) getListener.invoke(d);
        final Command command = command(d, label);
        onEventThread(new Runnable() {
            public void run() {
                listener.commandAction(command, d);
            }
        });
        idle();
    }

    /** Dismisses the platform alert that is showing with its own command. */
    static void dismiss() throws Exception {
        waitFor("an alert", new Check() {
            public boolean ok() {
                return current() instanceof Alert;
            }
        });
        // The alert's first command is taken as its dismiss command.
        press(command(current(), null).getLabel());
    }

    /** The command with this label, or with a null label the first one. */
    static Command command(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++)
            if (label == null || label.equals(((Command) v.elementAt(i)).getLabel())) return (Command) v.elementAt(i);
        return null;
    }

    /** Picks a choice in the choice group that stands at this place in the form that is showing. */
    static void pick(int item, int choice) {
        ((javax.microedition.lcdui.ChoiceGroup) ((Form) current()).get(item)).setSelectedIndex(choice, true);
    }

    /** Registers an account and logs in with it, from the main menu to the room list. */
    static void registerAndLogIn(String name) throws Exception {
        choose("用户注册");
        type(name, "secret");
        press("注册");
        waitForText("注册成功");
        press("确定");
        waitForTitle("菜单");
        choose("开始游戏");
        waitForTitle("登录");
        // The login form opens already filled with the new number and password, so 登录 is pressed
        // without typing.
        press("登录");
        waitForTitle("房间列表");
    }

    public static void waitForState(final int state) {
        waitFor("room state " + state, new Check() {
            public boolean ok() {
                return current() instanceof RoomCanvas && RoomCanvas.state == state;
            }
        });
    }

    /** From the room list into the first room, choosing a seat. */
    static void enterFirstRoom() throws Exception {
        choose("房间1");
        waitForState(-6);
    }

    /** Types into the text fields of the form that is showing, in order. */
    static void type(String... texts) {
        waitFor("a form", new Check() {
            public boolean ok() {
                return current() instanceof Form;
            }
        });
        Form f = (Form) current();
        int t = 0;
        // Fills the text fields in form order and skips other items. Extra texts are dropped, and
        // with no texts it only waits for a form.
        for (int i = 0; i < f.size() && t < texts.length; i++)
            if (f.get(i) instanceof TextField) ((TextField) f.get(i)).setString(texts[t++]);
    }
}
