import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online item of the main menu (High-Scores: true): no score to send, a failed send, a sent score and its
 * ranking, which a restart (a second JVM on the same record store) shows again. One MIDlet run, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static GameState game;
    static int port; // the ranking server's: closed until test 3
    static File home; // user.home of the file record store, shared with the restart
    static ServerSocket silent; // accepts no answer: the licence check waits until the test sets it

    @BeforeClass
    public static void toTitle() throws Exception {
        home = Files.createTempDirectory("online").toFile();
        System.setProperty("user.home", home.getPath());
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        game = start();
        GameHarness.waitState(0, 20000);
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        toMenu();
    }

    @AfterClass
    public static void removeStore() throws Exception {
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    // GameHarness.start with a record store kept in user.home, so a later start reads it back
    static GameState start() throws Exception {
        silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String jad = GameHarness.jad("NAMCO-URL: http://127.0.0.1:" + silent.getLocalPort() + "/",
                "NAMCO-UPSCORE-HTML: http://127.0.0.1:" + port + "/");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
                "org/microemu/device/large/device.xml", "Pacman", "--propertiesjad", jad});
        GameHarness.waitFor("the MIDlet", 20000, () -> Pacman.instance != null);
        GameHarness.passLicence(Pacman.instance);
        return Pacman.instance;
    }

    // sound question, title, main menu on the online item (the last one)
    static void toMenu() throws Exception {
        GameHarness.waitSoundQuestion(20000);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(3, 20000);
        Thread.sleep(300); // the title's soft keys are set on its first frames
        GameHarness.press(game, GameHarness.SOFT_LEFT);
        GameHarness.waitState(4, 5000);
        GameHarness.press(game, GameHarness.UP);
    }

    static Object item() {
        return MenuPainter.items[1][MenuPainter.currentItem];
    }

    // fire on the online item, keep or type the name, OK: the send, then the page it ends on
    static void send(int endState) throws Exception {
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(23, 5000);
        if (new String(MenuLayout.nameChars).trim().isEmpty()) {
            GameHarness.press(game, '2');
            GameHarness.press(game, '2'); // "B"
        }
        GameHarness.press(game, GameHarness.SOFT_LEFT);
        GameHarness.waitState(endState, 10000);
    }

    static void back() throws Exception {
        GameHarness.press(game, GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4, 5000);
    }

    @Test
    public void test1NoQualifyingScoreShowsItsPage() throws Exception {
        assertEquals(StringTable.strings[60], item());
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(57, 5000);
        assertEquals(19, TimerService.messageIndex);
        back();
        assertEquals(StringTable.strings[60], item());
    }

    @Test
    public void test2FailedSendShowsItsPage() throws Exception {
        byte[] saveData = (byte[]) GameHarness.field(game, "saveData");
        saveData[4] = 61; // best score 610
        saveData[25] = 1; // waiting to be sent
        send(5); // nothing listens on the port
        assertEquals(16, TimerService.messageIndex);
        back();
        assertEquals(StringTable.strings[60], item());
        // the server's other refusals pick their own pages; the score stays waiting
        HttpServer stub = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final int[] answer = {0};
        stub.createContext("/", ex -> { ex.sendResponseHeaders(answer[0], -1); ex.close(); });
        stub.start();
        int[][] pages = {{503, 15}, {403, 18}, {500, 17}};
        for (int[] p : pages) {
            answer[0] = p[0];
            send(5);
            assertEquals("HTTP " + p[0], p[1], TimerService.messageIndex);
            back();
        }
        stub.stop(0);
        assertEquals(1, saveData[25]);
    }

    @Test
    public void test3SentScoreIsRankedAndShownAgainAfterRestart() throws Exception {
        RankingServer.main(new String[] {"" + port});
        InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/?game=pacman&name=A&score=900&count=10").openStream();
        in.close();
        send(58);
        assertEquals("2,2,1,A,900,2,B,610", GameHarness.field(game, "rankingText"));
        assertEquals("2", ((java.util.Vector<?>) GameHarness.field(game, "commaList")).elementAt(0)); // B marked
        back();
        assertEquals(StringTable.strings[128], item());
        // a second start on the same record store: the item shows the kept ranking
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp",
                System.getProperty("java.class.path"), "OnlineTest").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = p.getInputStream().read()) >= 0; ) {
            out.write(b);
        }
        p.waitFor();
        assertTrue(out.toString(), out.toString().contains("best 61 ranking 2,2,1,A,900,2,B,610"));
    }

    /** The restart of test 3: the title shows the kept best score, and the online item, read back as the ranking item, the kept ranking. */
    public static void main(String[] a) throws Exception {
        try {
            game = start();
            toMenu();
            String best = "best " + GameState.gameVars[47]; // read at the title
            if (item().equals(StringTable.strings[128])) {
                GameHarness.press(game, GameHarness.FIRE);
                GameHarness.waitState(58, 5000);
                System.out.println(best + " ranking " + GameHarness.field(game, "rankingText"));
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }
}
