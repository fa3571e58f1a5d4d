import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The canvas hidden during play (the MIDlet paused by the host, or another displayable shown): pause menu, sound off; shown again, it draws. */
public class HideTest {
    static GameState game;

    static boolean muted() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("muted");
        f.setAccessible(true);
        return f.getBoolean(GameHarness.field(game, "soundPlayer"));
    }

    static long lastPaint() throws Exception {
        return (Long) GameHarness.field(game, "lastFlashTime"); // paint() stamps it every 200 ms
    }

    static void play() throws Exception {
        GameHarness.waitState(10, 20000);
        Thread.sleep(300);
        assertFalse(muted());
    }

    static void pausedAndSilent() throws Exception {
        GameHarness.waitState(11, 5000);
        assertEquals(2, MenuPainter.currentMenu);
        assertTrue(muted());
    }

    static void drawsAgain() throws Exception {
        final long before = lastPaint();
        GameHarness.waitFor("a paint", 5000, new GameHarness.Check() {
            public boolean ok() throws Exception { return lastPaint() > before; }
        });
        assertEquals(11, GameHarness.state()); // the pause menu waits for the player
    }

    @Test
    public void hiddenDuringPlayPausesAndStopsTheSound() throws Exception {
        game = GameHarness.toTitle();
        Thread.sleep(300);
        GameHarness.press(game, GameHarness.FIRE); // play
        play();

        // the host pauses the MIDlet, then starts it again
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        pausedAndSilent();
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        drawsAgain();

        GameHarness.press(game, GameHarness.FIRE); // RESUME
        play();

        // another displayable is shown, then the game again
        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("call"));
        pausedAndSilent();
        display.setCurrent(game);
        drawsAgain();
    }
}
