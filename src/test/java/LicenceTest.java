import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

/** The licence check when its server cannot be reached. */
public class LicenceTest {
    @Test
    public void noServerEndsOnTheConnectionFailure() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close(); // nothing listens there
        GameState game = GameHarness.start(false, "NAMCO-URL: http://127.0.0.1:" + port + "/");
        GameHarness.waitState(0, 20000);
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(19, 20000);
        GameHarness.waitFor("the failure message", 20000, () -> StringTable.strings[70].equals(GameHarness.field(game, "messageLine0")));
        Thread.sleep(1000);
        assertEquals(19, GameHarness.state());
        assertEquals(StringTable.strings[71], GameHarness.field(game, "messageLine1"));
    }

    @Test
    public void noAnswerWithinTheTimeLimitIsAConnectionFailure() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); // connects, never answers
        long t0 = System.currentTimeMillis();
        Authenticator auth = new Authenticator("Y", "http://127.0.0.1:" + silent.getLocalPort() + "/", "id=x", "3", "1");
        GameHarness.waitFor("the time limit", 5000, () -> auth.status != -3);
        long took = System.currentTimeMillis() - t0;
        assertEquals(-1, auth.status);
        assertTrue("after " + took + " ms", took >= 900);
        silent.close();
    }
}
