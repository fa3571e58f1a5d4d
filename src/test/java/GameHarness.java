import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the MIDlet in MicroEmulator inside this JVM (--usesystemclassloader, so GameState's statics are the
 * test's) and drives its canvas with key codes. The licence check stays in force: the JAD copy points
 * NAMCO-URL at a local socket that never answers, and a test or try that goes past the check sets the
 * Authenticator's status itself (passLicence). `java GameHarness` opens the emulator window the same way,
 * for tries by hand behind the check.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ServerSocket silent;
    static final List<Socket> held = new ArrayList<Socket>();

    /** Starts the MIDlet; extra lines replace or add JAD properties ("Key: value"). */
    public static GameState start(boolean window, String... jadLines) throws Exception {
        silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        held.add(silent.accept()); // accepted and never answered
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        String jad = jad("NAMCO-URL: http://127.0.0.1:" + silent.getLocalPort() + "/", jadLines);
        String[] args = {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Pacman",
                "--propertiesjad", jad};
        if (window) {
            org.microemu.app.Main.main(args);
        } else {
            org.microemu.app.Headless.main(args);
        }
        waitFor("the MIDlet", 20000, new Check() { public boolean ok() { return Pacman.instance != null; } });
        return Pacman.instance;
    }

    static String jad(String url, String... extra) throws Exception {
        List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("Pacman.jad"), java.nio.charset.StandardCharsets.UTF_8));
        List<String> add = new ArrayList<String>();
        add.add(url);
        for (String e : extra) {
            add.add(e);
        }
        for (String a : add) {
            String key = a.substring(0, a.indexOf(':') + 1);
            lines.removeIf(l -> l.startsWith(key));
            lines.add(a);
        }
        File f = File.createTempFile("pacman", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (String l : lines) {
            w.write(l + "\n");
        }
        w.close();
        return f.getPath();
    }

    /** The test's own call past the licence check: sets the status the server would have sent. */
    public static void passLicence(final GameState game) throws Exception {
        final Field f = GameState.class.getDeclaredField("authenticator");
        f.setAccessible(true);
        waitFor("the licence check", 20000, new Check() { public boolean ok() throws Exception { return f.get(game) != null; } });
        ((Authenticator) f.get(game)).status = 1;
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void press(GameState game, int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    public static int state() {
        return GameState.gameVars[3];
    }

    public static void waitState(final int s, long ms) throws Exception {
        waitFor("state " + s + " (now " + state() + ")", ms, new Check() { public boolean ok() { return state() == s; } });
    }

    /**
     * Waits for the sound question (state 51) to take keys. The game clears any key held before it asks only
     * after it sets the state; the question's own loop then paints it, using up the three full-redraw frames.
     */
    public static void waitSoundQuestion(long ms) throws Exception {
        waitState(51, ms);
        waitFor("the sound question's first frames", ms, new Check() { public boolean ok() { return MenuPainter.redrawFrames == 0; } });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts behind the check with English and sound chosen, and waits for the title screen (state 3). */
    public static GameState toTitle(String... jadLines) throws Exception {
        GameState game = start(false, jadLines);
        passLicence(game);
        waitState(0, 20000);
        press(game, UP);
        press(game, FIRE);
        waitSoundQuestion(20000);
        press(game, FIRE);
        waitState(3, 20000);
        Thread.sleep(300); // the title's first frames set its soft keys
        return game;
    }

    /** A try by hand: the emulator window, behind the licence check. */
    public static void main(String[] a) throws Exception {
        passLicence(start(true, a));
    }
}
