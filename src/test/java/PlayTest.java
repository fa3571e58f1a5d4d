import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a game, in one MIDlet run (the tests follow on in name order). A test sets the game
 * state it needs (the player's place, counts, lives), holding play meanwhile with the program's
 * own hold (playerSync), and lets tick() apply the rule. Ghosts are parked (mode 0) unless used.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * v is GameState.gameVars itself, not a copy, so reads here see the running game and writes
     * change it at once.
     */
    static final int[] v = GameState.gameVars;
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start(false);
        GameHarness.passLicence(game);
        // State 0 is the language question; UP then picks ENGLISH before FIRE confirms it.
        GameHarness.waitState(0, 20000);
        GameHarness.press(game, GameHarness.UP); // ENGLISH
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitSoundQuestion(20000);
    }

    static Object get(String name) throws Exception {
        return GameHarness.field(game, name);
    }

    static void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in GameState itself, so name must be one of
        // those.
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /** SoundPlayer starts sounds only while this is set. */
    static boolean soundOn() throws Exception {
        // appRunning is read from the SoundPlayer held in the game's soundPlayer field.
        Field f = SoundPlayer.class.getDeclaredField("appRunning");
        f.setAccessible(true);
        return f.getBoolean(get("soundPlayer"));
    }

    static void until(String what, long ms, GameHarness.Check c) throws Exception {
        GameHarness.waitFor(what, ms, c);
    }

    /** Waits for play (state 24), then holds it, parks the ghosts and puts the player at x, y facing dir. */
    static void place(int x, int y, int dir) throws Exception {
        // The game is in play only when v[3] is 10 and v[1] is 24.
        until("play", 20000, new GameHarness.Check() { public boolean ok() { return v[3] == 10 && v[1] == 24; } });
        set("playerSync", 0);
        Thread.sleep(120);
        for (int[] ghost : (int[][]) get("ghostState")) {
            // Mode 0 parks a ghost, so only a ghost a test sets up again can reach the player.
            ghost[8] = 0;
        }
        // v[16] and v[22] both get x, so the two stay equal.
        v[16] = v[22] = x;
        v[17] = y;
        v[20] = dir;
        ((int[]) get("directions"))[4] = dir;
        set("lastDirection", 0); // no key held
    }

    /**
     * Integer.MAX_VALUE lifts the hold that place() set with 0.
     */
    static void go() throws Exception {
        set("playerSync", Integer.MAX_VALUE);
    }

    /** Puts ghost 0 on the player, who is put at the centre of its tile so the next steps stay in it. */
    static int[] ghostOnPlayer() throws Exception {
        // A tile is 8 pixels, so x & ~7 | 4 is its centre: 83 gives 80 | 4 = 84, and 100 stays
        // 100.
        v[16] = v[22] = v[16] & ~7 | 4;
        v[17] = v[17] & ~7 | 4;
        int[] ghost = ((int[][]) get("ghostState"))[0];
        ghost[0] = v[16];
        ghost[1] = v[17];
        return ghost;
    }

    /** Puts ghost 0, hunting and not frightened, on the player. */
    static void hunterOnPlayer() throws Exception {
        int[] ghost = ghostOnPlayer();
        // ghost[7] 1 is hunting; clearing ghost[9] and ghost[14] leaves it not frightened.
        ghost[7] = 1;
        ghost[9] = 0;
        ghost[14] = 0;
    }

    @Test
    public void a_soundAnswerIsKeptAndShownInOptions() throws Exception {
        // DOWN moves the cursor from YES to NO; v[40] 1 then records the answer.
        GameHarness.press(game, GameHarness.DOWN); // NO
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitState(3, 20000);
        assertEquals(1, v[40]);
        assertFalse(soundOn());
        assertEquals(StringTable.strings[105], MenuPainter.items[15][0]);
        Thread.sleep(300); // the title's soft keys are set as it is painted
    }

    @Test
    public void b_fireStartsKeysMoveEatDotsAndWallsStop() throws Exception {
        GameHarness.press(game, GameHarness.FIRE);
        // The centre of tile n is 8n + 4, so y 180 is row 22, and the wall stop below at (76, 156)
        // is column 9, row 19.
        place(112, 180, 2); // the start, going left
        int eaten = v[4], score = v[11];
        go();
        GameHarness.press(game, GameHarness.UP); // taken at the first way up (column 9), then up to the wall at row 19
        until("the wall", 10000, new GameHarness.Check() { public boolean ok() { return v[16] == 76 && v[17] == 156; } });
        Thread.sleep(300);
        assertEquals(156, v[17]);
        assertTrue(v[4] - eaten >= 6); // row 22 to column 9, column 9 up to row 19
        // v[11] counts tens of points, so each dot adds 1.
        assertEquals(v[4] - eaten, v[11] - score); // a dot is 1 (10 points)
    }

    @Test
    public void c_powerDotFrightensAndAGhostEatenScores() throws Exception {
        // x 12 is column 1, and y 180 is row 22.
        place(12, 180, 1); // above the power dot at (1, 23)
        final int eaten = v[4], score = v[11];
        go();
        until("ghosts frightened", 5000, new GameHarness.Check() { public boolean ok() throws Exception {
            return ((int[][]) get("ghostState"))[0][7] == 2; } });
        set("playerSync", 0);
        Thread.sleep(120);
        // The power dot is 5 and a dot is 1, so the score is the eaten count plus 4.
        assertEquals(v[4] - eaten + 4, v[11] - score); // one of the dots was the power dot (5)
        int[] ghost = ghostOnPlayer();
        final int before = v[11];
        go();
        until("ghost eaten", 5000, new GameHarness.Check() { public boolean ok() { return v[13] == 1; } });
        // 200 points is 20 in v[11].
        assertEquals(before + 20, v[11]); // 200 points
        assertTrue(ghost[7] != 2); // eyes go home
    }

    @Test
    public void d_bonusItemAppearsAndScores() throws Exception {
        // (84, 124) is column 10, row 15.
        place(84, 124, 0); // row 15, going right to the fruit tile (13, 15)
        final short[][] levelData = (short[][]) get("levelData");
        // Setting the eaten count to the fruit's threshold makes the fruit appear at once.
        v[4] = levelData[3][0]; // the eaten count the fruit comes at
        int score = v[11];
        go();
        until("fruit eaten", 5000, new GameHarness.Check() { public boolean ok() { return v[88] == 1; } });
        assertEquals(1, v[23]);
        assertEquals(score + 10, v[11]); // level 1's fruit: 100 points
    }

    @Test
    public void e_extraLifeAt10000() throws Exception {
        place(100, 204, 0); // row 25 is all dots
        // 999 is 9990 points, so one dot brings v[11] to 1000, which is 10000 points.
        v[11] = 999;
        final int lives = v[28];
        go();
        until("extra life", 5000, new GameHarness.Check() { public boolean ok() { return v[28] == lives + 1; } });
        assertEquals(1000, v[11]);
        // A score already past 10000 must not give a second life.
        v[11] = 1990;
        Thread.sleep(500);
        assertEquals(lives + 1, v[28]); // once only
    }

    @Test
    public void f_caughtByAGhostCostsALife() throws Exception {
        // Placing the player where it stands only holds play and parks the ghosts.
        place(v[16], v[17], v[20]);
        final int lives = v[28];
        hunterOnPlayer();
        go();
        // State 13 is the death; play comes back as state 24.
        until("death", 5000, new GameHarness.Check() { public boolean ok() { return v[1] == 13; } });
        until("next life", 10000, new GameHarness.Check() { public boolean ok() { return v[1] == 24; } });
        assertEquals(lives - 1, v[28]);
        assertTrue(v[17] == 180 && v[16] > 96); // back at the start
    }

    @Test
    public void g_clearingTheMazeStartsTheNextLevelThenTheCutScene() throws Exception {
        final int dotCount = (Integer) get("dotCount");
        for (int level = 1; level <= 2; level++) {
            place(100, 12, 0); // row 1, not yet eaten
            // With one dot left, the first dot eaten clears the maze.
            v[4] = dotCount - 1; // one dot left
            go();
            // A level ends in state 3 or state 23.
            until("level end", 5000, new GameHarness.Check() { public boolean ok() { return v[1] == 3 || v[1] == 23; } });
            if (level == 1) {
                until("level 2", 15000, new GameHarness.Check() { public boolean ok() { return v[25] == 1 && v[1] == 24; } });
                assertTrue(v[4] < 10); // counted afresh
            }
        }
        GameHarness.waitState(13, 15000); // after the second level (stage index 1)
        assertEquals(1, v[76]);
        // Zeroing v[85] ends the cut-scene's time.
        v[85] = 0; // the cut-scene's time is up
        until("level 3", 10000, new GameHarness.Check() { public boolean ok() { return v[3] == 10 && v[25] == 2; } });
    }

    @Test
    public void h_lastLifeGameOverBackToTitleAndBestKept() throws Exception {
        place(v[16], v[17], v[20]);
        // With 0 lives, being caught ends the game.
        v[28] = 0;
        v[11] = 2345;
        hunterOnPlayer();
        go();
        until("GAME OVER", 10000, new GameHarness.Check() { public boolean ok() { return v[75] == 1; } });
        int best = v[11];
        assertTrue(best >= 2345);
        GameHarness.waitState(3, 10000);
        assertEquals(best, v[47]); // on the title
        assertEquals(1, ((byte[]) get("saveData"))[25]); // a qualifying score waits to be sent
        RecordStore store = RecordStore.openRecordStore("vs_pacman", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 1 to 4 hold the best score high byte first. Byte 1 needs no mask, as its sign bits
        // are shifted out. For example, 2345 is stored as 0, 0, 9, 41.
        assertEquals(best, (record[1] << 24) | (record[2] & 255) << 16 | (record[3] & 255) << 8 | (record[4] & 255));
    }
}
