import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;

/** The start: logo, loading, the language question on the first start, then the licence check's refusal. */
public class StartTest {
    @Test
    public void startAsksLanguageThenEndsOnTheRefusal() throws Exception {
        // Binding port 0 gets a free port; it is closed again so the licence server can bind it.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        LicenceServer.main(new String[] {"" + port});
        final Set<Integer> seen = new LinkedHashSet<Integer>();
        // Sampling v[3] every 5 ms catches short states such as the logo and loading, in the order
        // first seen.
        Thread watch = new Thread() {
            public void run() {
                while (true) {
                    seen.add(GameState.gameVars[3]);
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        };
        // As a daemon, the watcher does not keep the JVM alive after the test.
        watch.setDaemon(true);
        watch.start();
        // NAMCO-URL points the licence check at the local server, which refuses every request.
        GameState game = GameHarness.start(false, "NAMCO-URL: http://127.0.0.1:" + port + "/");
        GameHarness.waitState(0, 20000);
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(19, 20000);
        // After 1.5 s the game must still be in state 19, so the refusal stays on screen.
        Thread.sleep(1500);
        assertEquals(19, GameHarness.state());
        assertEquals(StringTable.strings[64], GameHarness.field(game, "messageLine0"));
        assertEquals(StringTable.strings[67], GameHarness.field(game, "messageLine1"));
        assertTrue("logo, loading, language: " + seen, seen.contains(2) && seen.contains(50) && seen.contains(0));
    }
}
