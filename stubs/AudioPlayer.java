import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stand-in for the "more games" catalogue (an outside ad service). The game opens it from its
// main menu and fills its fields itself (GameState's MORE GAMES block); the stand-in then shows
// a plain screen with no items until Back or any key gives the display back.
final class AudioPlayer extends Canvas implements Runnable, CommandListener {
    GameState game;
    boolean paused; // true while the catalogue is on screen: the game loop then only idles
    boolean loaded; // set by the game when it opens the catalogue
    Displayable previousScreen; // the game's screen, given back on exit
    int loadStep, progress, mode; // loading bar: progress of loadStep; mode 0 loading, 1 shown
    int canvasWidth, canvasHeight; // screen size when the catalogue was made
    boolean softKeysOn; // the app property named by asset 23 is Y: soft keys are used
    Command okCommand, backCommand;
    int errorCode;
    String languageName;
    // written by the game and not used further by the stand-in
    Image logoImage, boardImage, iconImage, leftImage, rightImage, dotImage, pelletImage, ghostImage;
    int logoFrameWidth, logoFrameHeight, boardWidth, boardHeight, boardImageWidth, boardHalfHeight;
    int iconHalfWidth, iconHeight, dotHalfWidth, ghostHalfWidth, labelY, startX, endX;
    Image[][] frameImages;
    long[][] frameDurations;
    Font smallFont;
    int[] lineHeights, baselines; // per font slot; slot 0 is the default font
    int leftFrame, rightFrame, lineHeight, lineWidth, pad, baseY;
    boolean fits, hasSecondaryText;
    LoaderThread loaderThread;
    String extraInfo;

    AudioPlayer(GameState game) {
        this.game = game;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    // true: the menu offers the catalogue item (MORE GAMES)
    boolean hasCatalogue() {
        return true;
    }

    // The catalogue's assets by number: blank images, the board size, the names of the app
    // properties it reads (null for those it does not have) and glyph width tables.
    Object loadAsset(int id, boolean cache) {
        if (id == 33) {
            return "8x8";
        }
        if (id == 23) {
            return "Catalogue-SoftKeys";
        }
        if (id == 42 || id == 38 || id == 29 || id == 19) {
            return null;
        }
        if (id == 30 || id == 25) {
            return new byte[0];
        }
        return Image.createImage(id == 24 ? 56 : 8, 8); // the logo is a strip of 7 frames
    }

    // The stand-in writes with the default font, so every font is slot 0.
    int buildFrames(Image[] images, byte[] widths) {
        return 0;
    }

    boolean textFits(String text, int slot) {
        return smallFont.stringWidth(text) <= canvasWidth;
    }

    static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        for (int at; (at = s.indexOf(separator, from)) != -1; from = at + 1) {
            parts.addElement(s.substring(from, at));
        }
        parts.addElement(s.substring(from));
        String[] list = new String[parts.size()];
        parts.copyInto(list);
        return list;
    }

    // language codes trimmed and in lower case
    static String[] normalizeList(String[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].trim().toLowerCase();
        }
        return list;
    }

    void setErrorCode(byte code) {
        errorCode = code;
    }

    // the only soft key is Back; there is no item to open with Ok
    void layoutMenus() {
        if (backCommand != null) {
            addCommand(backCommand);
        }
    }

    void showCatalogue() {
        mode = 1;
        paused = true;
    }

    // repaints while the catalogue is open, so the loading bar moves
    public void run() {
        while (loaded) {
            repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawString("MORE GAMES", w / 2, 20, Graphics.TOP | Graphics.HCENTER);
        if (mode == 0) {
            g.drawRect(20, h / 2, w - 40, 6);
            g.fillRect(20, h / 2, (w - 40) * progress / loadStep, 6);
        } else {
            g.drawString("CATALOGUE STAND-IN", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("BACK", w - 4, h - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        close();
    }

    public void commandAction(Command c, Displayable d) {
        close();
    }

    // gives the display back; loaded false lets the game open the catalogue again
    private void close() {
        Display.getDisplay(game.midlet).setCurrent(previousScreen);
        paused = false;
        loaded = false;
    }
}
