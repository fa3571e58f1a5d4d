import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title, main and pause menus, options, name entry and the help pages, driven by keys in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.toTitle();
        Thread.sleep(300);
    }

    /** Waits for the state, and for its first paint, which sets its soft keys. */
    static void at(int state) throws Exception {
        GameHarness.waitState(state, 10000);
        Thread.sleep(150);
    }

    /** A key press a little shorter than GameHarness.press: still seen by two ticks each way. */
    static void tap(int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(100);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    static void key(int key, int state) throws Exception {
        tap(key);
        at(state);
    }

    /** Moves down to the item with the label and fires; the menu must be the one given. */
    static void choose(int menu, String label, int state) throws Exception {
        assertEquals(menu, MenuPainter.currentMenu);
        while (!MenuPainter.items[menu][MenuPainter.currentItem].equals(label)) {
            tap(GameHarness.DOWN);
        }
        tap(GameHarness.FIRE);
        GameHarness.waitFor("the selection flash", 2000, new GameHarness.Check() {
            public boolean ok() { return MenuPainter.selectMode == 0; }
        });
        at(state);
    }

    static String leftKey() {
        return ((Command) game.commandList.firstElement()).getLabel();
    }

    @Test
    public void a_titleBlinksItsPromptWithTheHighScoreAndItsSoftKeysLeadOn() throws Exception {
        // the screen shows the red prompt alone, then the white high score alone
        Image screen = (Image) ((org.microemu.device.impl.DeviceDisplayImpl)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] row = new int[240];
        boolean prompt = false, score = false;
        for (long end = System.currentTimeMillis() + 8000; !(prompt && score) && System.currentTimeMillis() < end; ) {
            int red = 0, white = 0;
            for (int y = MenuPainter.menuHeader.getHeight(); y < 320 - MenuPainter.softKeyBar.getHeight(); y++) {
                screen.getRGB(row, 0, 240, 0, y, 240, 1);
                for (int p : row) {
                    red += (p & 0xffffff) == 0xff0000 ? 1 : 0;
                    white += (p & 0xffffff) == 0xffffff ? 1 : 0;
                }
            }
            prompt |= red > 0 && white == 0;
            score |= white > 0 && red == 0;
            Thread.sleep(100);
        }
        assertTrue("prompt " + prompt + ", high score " + score, prompt && score);
        key(GameHarness.SOFT_LEFT, 4);
        assertEquals(1, MenuPainter.currentMenu);
        key(GameHarness.SOFT_RIGHT, 3);
        key(GameHarness.SOFT_RIGHT, 14);
        assertEquals(13, MenuPainter.currentMenu);
        choose(13, "NO", 3);
    }

    @Test
    public void b_mainMenuMovesSelectsAndGoesBack() throws Exception {
        key(GameHarness.SOFT_LEFT, 4);
        assertArrayEquals(new Object[] {"PLAY", "OPTIONS", "HELP", "MORE GAMES", "QUIT", "SUBMIT SCORE"},
                MenuPainter.items[1]);
        tap(GameHarness.DOWN);
        assertEquals(1, MenuPainter.currentItem);
        tap(GameHarness.UP);
        tap(GameHarness.UP);
        assertEquals(5, MenuPainter.currentItem); // wraps to the last item
        tap(GameHarness.DOWN);
        tap(GameHarness.DOWN);
        key(GameHarness.FIRE, 52);
        key(GameHarness.SOFT_RIGHT, 4);
        assertEquals(1, MenuPainter.currentItem);
        tap(GameHarness.DOWN);
        key(GameHarness.SOFT_LEFT, 54); // the left soft key selects too
        key(GameHarness.SOFT_RIGHT, 4);
        key(GameHarness.SOFT_RIGHT, 3);
    }

    @Test
    public void c_nameIsTypedConfirmedSavedAndShownAgain() throws Exception {
        key(GameHarness.SOFT_LEFT, 4);
        choose(1, "OPTIONS", 52);
        choose(15, "EDIT NAME", 23);
        // empty: no confirm key, and neither it nor fire confirms
        assertEquals(" ", leftKey());
        key(GameHarness.SOFT_LEFT, 23);
        key(GameHarness.FIRE, 23);
        tap('2');
        tap('2');
        tap('6');
        Thread.sleep(300);
        assertEquals("BM", new String(MenuLayout.nameChars).trim());
        assertEquals("OK", leftKey());
        key(GameHarness.SOFT_LEFT, 52);
        RecordStore rs = RecordStore.openRecordStore("vs_pacman", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals('B', saved[28] << 8 | saved[29] & 255);
        assertEquals('M', saved[30] << 8 | saved[31] & 255);
        MenuLayout.nameChars[0] = 'X'; // the editor is filled from the save again
        choose(15, "EDIT NAME", 23);
        assertEquals("BM", new String(MenuLayout.nameChars).trim());
        key(GameHarness.SOFT_RIGHT, 52);
    }

    @Test
    public void d_optionsToggleSoundAndResetData() throws Exception {
        assertEquals(StringTable.strings[104], MenuPainter.items[15][0]);
        choose(15, "SOUND: ON", 52);
        assertEquals("SOUND: OFF", MenuPainter.items[15][0]);
        assertEquals(1, GameState.gameVars[40]);
        key(GameHarness.SOFT_RIGHT, 4);
        choose(1, "OPTIONS", 52);
        assertEquals("SOUND: OFF", MenuPainter.items[15][0]); // kept
        choose(15, "SOUND: OFF", 52);
        assertEquals(2, GameState.gameVars[40]);
        // reset data asks; no goes back, yes wipes the save (name, language) and shows the title
        choose(15, "RESET DATA", 53);
        assertArrayEquals(new Object[] {"YES", "NO"}, MenuPainter.items[16]);
        choose(16, "NO", 52);
        assertEquals("RESET DATA", MenuPainter.items[15][MenuPainter.currentItem]);
        choose(15, "RESET DATA", 53);
        choose(16, "YES", 3);
        RecordStore rs = RecordStore.openRecordStore("vs_pacman", false);
        byte[] save = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(-1, save[27]);
        assertEquals(' ', save[28] << 8 | save[29] & 255); // the name is blank
    }

    @Test
    public void e_pauseMenuResumesLimitsOptionsHelpsAndQuits() throws Exception {
        key(GameHarness.FIRE, 10);
        key(GameHarness.SOFT_LEFT, 11);
        assertArrayEquals(new Object[] {"RESUME", "OPTIONS", "HELP", "QUIT"}, MenuPainter.items[2]);
        choose(2, "RESUME", 10);
        key(GameHarness.SOFT_LEFT, 11);
        choose(2, "OPTIONS", 52);
        boolean[] off = MenuPainter.disabledItems[15];
        assertTrue(off[MenuPainter.indexOfItem(59)] && off[MenuPainter.indexOfItem(102)]);
        assertFalse(off[MenuPainter.indexOfItem(129)] || off[0] || off[MenuPainter.indexOfItem(103)]);
        tap(GameHarness.DOWN); // skips EDIT NAME
        assertEquals("LANGUAGE", MenuPainter.items[15][MenuPainter.currentItem]);
        key(GameHarness.SOFT_RIGHT, 11);
        choose(2, "HELP", 54);
        key(GameHarness.SOFT_RIGHT, 11);
        choose(2, "QUIT", 18);
        assertEquals(4, MenuPainter.currentMenu);
        choose(4, "NO", 11);
        choose(2, "QUIT", 18);
        choose(4, "YES", 3);
    }

    @Test
    public void f_helpTopicOpensItsPageWhichScrollsWhileHeld() throws Exception {
        key(GameHarness.SOFT_LEFT, 4);
        choose(1, "HELP", 54);
        choose(17, (String) MenuPainter.items[17][0], 5);
        assertEquals(0, TimerService.messageIndex);
        game.keyPressed(GameHarness.DOWN);
        Thread.sleep(400);
        int scrolled = TimerService.scrollOffset;
        Thread.sleep(1500);
        int end = TimerService.scrollOffset;
        Thread.sleep(200);
        game.keyReleased(GameHarness.DOWN);
        assertTrue(scrolled > 0 && end > scrolled && end == TimerService.scrollOffset);
        game.keyPressed(GameHarness.UP);
        Thread.sleep(1500);
        game.keyReleased(GameHarness.UP);
        assertEquals(0, TimerService.scrollOffset);
        key(GameHarness.SOFT_RIGHT, 54);
        key(GameHarness.SOFT_RIGHT, 4);
        key(GameHarness.SOFT_RIGHT, 3);
    }

    @Test
    public void z_exitYesEndsTheMidlet() throws Exception {
        key(GameHarness.SOFT_RIGHT, 14);
        tap(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet's end", 5000, new GameHarness.Check() {
            public boolean ok() {
                for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement e : t) {
                        if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
                            return false; // run() still going
                        }
                    }
                }
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Pacman); // destroyed
            }
        });
    }
}
