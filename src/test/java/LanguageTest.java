import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/**
 * Languages: the first start asks, later starts use the saved choice, and Options switches it at
 * once; the pages are wrapped to the menu frame. The record store is MicroEmulator's file store under
 * a temporary user.home (never the real home); each later start is a fresh JVM on that store.
 */
public class LanguageTest {
    static ServerSocket silent; // takes the licence check's connection and never answers
    static final List<Integer> states = new ArrayList<Integer>();

    /** Starts headless on the file record store in home, behind the licence check, watching the states. */
    static GameState start(String home) throws Exception {
        System.setProperty("user.home", home);
        silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread watch = new Thread() {
            public void run() {
                while (true) {
                    int s = GameState.gameVars[3];
                    if (states.isEmpty() || states.get(states.size() - 1) != s) {
                        states.add(s);
                    }
                    try { Thread.sleep(2); } catch (InterruptedException e) { return; }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        String jad = GameHarness.jad("NAMCO-URL: http://127.0.0.1:" + silent.getLocalPort() + "/");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
                "org/microemu/device/large/device.xml", "Pacman", "--propertiesjad", jad});
        GameHarness.waitFor("the MIDlet", 20000, new GameHarness.Check() { public boolean ok() { return Pacman.instance != null; } });
        GameHarness.passLicence(Pacman.instance);
        return Pacman.instance;
    }

    /** A later start in its own JVM: prints whether it asked for a language, and the language used. */
    public static void main(String[] a) throws Exception {
        try {
            start(a[0]);
            GameHarness.waitState(51, 40000);
            System.out.println("asked=" + states.subList(states.indexOf(50), states.size()).contains(0)
                    + " lang=" + language(Pacman.instance));
        } finally {
            System.exit(0); // the emulator's threads would keep this JVM
        }
    }

    static String language(GameState game) throws Exception {
        return ((StringTable) GameHarness.field(game, "config")).currentLanguage();
    }

    static String nextStart(File home) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "LanguageTest", home.getPath()).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = "";
        for (String line; (line = r.readLine()) != null; ) {
            result = line.startsWith("asked=") ? line : result + line + "\n";
        }
        p.waitFor();
        return result;
    }

    /** Waits for the state, and for its first paint, which sets its soft keys. */
    static void at(int state) throws Exception {
        GameHarness.waitState(state, 20000);
        Thread.sleep(300);
    }

    static void choose(GameState game, int menu, String label) throws Exception {
        assertEquals(menu, MenuPainter.currentMenu);
        while (!MenuPainter.items[menu][MenuPainter.currentItem].equals(label)) {
            GameHarness.press(game, GameHarness.DOWN);
        }
        GameHarness.press(game, GameHarness.FIRE);
    }

    @Test
    public void firstStartAsksLaterStartsUseTheChoiceAndOptionsSwitchIt() throws Exception {
        File home = Files.createTempDirectory("pacman-home").toFile();
        try {
            run(home);
        } finally {
            delete(home);
        }
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    void run(File home) throws Exception {
        GameState game = start(home.getPath());
        // first start: English and French offered, French preselected; Up and fire choose English
        GameHarness.waitState(0, 20000);
        assertArrayEquals(new Object[] {"ENGLISH", "FRAN\u00c7AIS"}, MenuPainter.items[0]);
        assertEquals(1, MenuPainter.currentItem);
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitSoundQuestion(20000);
        assertEquals("en", language(game));
        assertEquals("asked=false lang=en", nextStart(home));

        GameHarness.press(game, GameHarness.FIRE);
        at(3);
        GameHarness.press(game, GameHarness.SOFT_LEFT);
        at(4);
        choose(game, 1, "OPTIONS");
        at(52);
        choose(game, 15, "LANGUAGE");
        at(55);
        choose(game, 0, "FRAN\u00c7AIS");
        at(52);
        // at once: this menu, the soft keys, the pages and the other menus are French
        assertEquals("fr", language(game));
        assertEquals("LANGUE", MenuPainter.items[15][MenuPainter.currentItem]);
        assertEquals("SON : ACTIV\u00c9", MenuPainter.items[15][0]);
        assertEquals("CHOISIR", ((Command) game.commandList.firstElement()).getLabel());
        assertEquals("RETOUR", ((Command) game.commandList.lastElement()).getLabel());
        assertEquals("JOUER", MenuPainter.items[1][0]);
        assertEquals("APPUYEZ SUR 5 POUR JOUER", StringTable.lines[3][0]);
        assertSame(StringTable.lines, TimerService.lines);
        assertFalse(StringTable.lines[0][0].startsWith("GUIDE YOUR"));
        // kept: the next start is French without asking
        assertEquals("asked=false lang=fr", nextStart(home));

        // wrapping to the menu frame (with the game's font): lines that fit stay, others split
        String fit = "A SHORT LINE";
        String[] w = StringTable.wrap(new String[] {fit, "", "%C%WORDS WRAPPED AT THE WIDTH OF THE MENU FRAME",
                "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"}, 150);
        assertEquals(fit, w[0]); // lines that fit stay as they are, and are never joined
        assertEquals("", w[1]);
        int wide = 2;
        for (int i = 2; i < w.length; i++) {
            String line = w[i].startsWith("%C%") ? w[i].substring(3) : w[i];
            assertTrue(w[i], TextPainter.font.measureWidth(line, (byte) 1) <= 150 && line.length() > 0);
            wide += w[i].startsWith("%C%") ? 0 : 1;
            assertFalse(line.startsWith(" ") || line.endsWith(" "));
        }
        assertTrue("centred parts and a split word: " + java.util.Arrays.asList(w), w.length - wide >= 2 && wide >= 4);
        assertArrayEquals(w, StringTable.wrap(w, 150));
    }
}
