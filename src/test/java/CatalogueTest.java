import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** More games: the main menu's MORE GAMES item shows the catalogue while the game waits; Back returns. */
public class CatalogueTest {
    @Test
    public void moreGamesShowsTheCatalogueAndBackReturnsToTheMenu() throws Exception {
        final GameState game = GameHarness.toTitle();
        Thread.sleep(500); // the title's soft keys are set when it is painted
        GameHarness.press(game, GameHarness.SOFT_LEFT); // MENU
        GameHarness.waitState(4, 5000);
        // Menu 1 holds MORE GAMES only with the catalogue, so this needs the harness to set one
        // up.
        while (!StringTable.strings[117].equals(MenuPainter.items[1][MenuPainter.currentItem])) {
            GameHarness.press(game, GameHarness.DOWN);
        }
        final AudioPlayer catalogue = (AudioPlayer) GameHarness.field(game, "catalogue");
        final Display display = Display.getDisplay(game.midlet);
        // The second pass checks that the item opens the catalogue again after Back.
        for (int open = 0; open < 2; open++) { // the item opens it again after Back
            GameHarness.press(game, GameHarness.FIRE);
            GameHarness.waitFor("the catalogue", 5000, new GameHarness.Check() {
                public boolean ok() { return display.getCurrent() == catalogue && catalogue.paused; }
            });
            Thread.sleep(100); // the frame that opened it ends
            // This counter must not move while the catalogue is shown: the game loop waits.
            int frame = GameState.gameVars[6];
            Thread.sleep(300);
            assertEquals("the game waits", frame, GameState.gameVars[6]);
            // The key goes straight to the catalogue screen, as a user's Back would.
            catalogue.keyPressed(GameHarness.SOFT_RIGHT); // Back
            GameHarness.waitFor("the game's screen", 5000, new GameHarness.Check() {
                public boolean ok() { return display.getCurrent() == game && game.isShown(); }
            });
            Thread.sleep(300);
            assertTrue("the game runs again", GameState.gameVars[6] > frame);
            // Back returns to the same state and menu, with MORE GAMES still highlighted.
            assertEquals(4, GameHarness.state());
            assertEquals(1, MenuPainter.currentMenu);
            assertEquals(StringTable.strings[117], MenuPainter.items[1][MenuPainter.currentItem]);
        }
    }
}
