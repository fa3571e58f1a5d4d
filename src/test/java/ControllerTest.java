import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Options -> CONTROLLER: the controller list, the search and its "no devices found", and the way back. */
public class ControllerTest {
    static GameState game;

    static void key(int k) throws Exception {
        Thread.sleep(200); // the screen's soft keys are set when it is painted
        GameHarness.press(game, k);
    }

    static void pick(int menu, int label) throws Exception {
        while (!StringTable.strings[label].equals(MenuPainter.items[menu][MenuPainter.currentItem])) {
            GameHarness.press(game, GameHarness.DOWN);
        }
        key(GameHarness.FIRE);
    }

    static void search() throws Exception {
        key(GameHarness.FIRE); // SEARCH AND CONNECT
        GameHarness.waitState(60, 5000);
        assertEquals(14, TimerService.messageIndex);
        assertEquals(StringTable.strings[134], TimerService.lines[14][0]);
    }

    @Test
    public void controllerListSearchNoDevicesAndBack() throws Exception {
        game = GameHarness.toTitle();
        key(GameHarness.SOFT_LEFT); // MENU
        GameHarness.waitState(4, 5000);
        pick(1, 101); // OPTIONS
        GameHarness.waitState(52, 5000);
        pick(15, 129); // CONTROLLER
        GameHarness.waitState(65, 5000);
        assertEquals(20, MenuPainter.currentMenu);
        assertEquals(StringTable.strings[132], MenuPainter.items[20][MenuPainter.currentItem]);
        search();
        GameHarness.waitState(66, 10000);
        assertEquals(StringTable.strings[138], MenuPainter.items[21][0]);
        key(GameHarness.SOFT_RIGHT); // dismiss: back to the list
        GameHarness.waitState(65, 5000);
        key(GameHarness.SOFT_RIGHT); // Back from the list: options, on CONTROLLER
        GameHarness.waitState(52, 5000);
        assertEquals(15, MenuPainter.currentMenu);
        assertEquals(StringTable.strings[129], MenuPainter.items[15][MenuPainter.currentItem]);
        assertFalse((Boolean) GameHarness.field(game, "controllerActive"));

        // opened again; Back while the search runs cancels it, back to the list
        key(GameHarness.FIRE);
        GameHarness.waitState(65, 5000);
        search();
        key(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(65, 5000);
        // left alone, "no devices found" closes itself after 255 frames
        search();
        GameHarness.waitState(66, 10000);
        GameHarness.waitState(65, 20000);
    }
}
