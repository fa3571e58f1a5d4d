import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    private AudioPlayer audio;
    private ScoreClient scoreClient;

    private static boolean firePressed;
    private static boolean finished;

    private boolean audioOn;
    private StringTable config;
    private InputHandler audio2;

    private String[] suspendedMessage = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    /**
     * Six frames with the star moving one place right each frame.
     */
    private static String[] progressFrames = {"%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*"};
    private static char[] oneUpLabel = {'1', 'U', 'P'};
    private static char[] comLabel = {'(', 'C', 'O', 'M', ')'};

    private SoundManager textRenderer;

    /**
     * Starts at 2 and alternates with 1 each time a new eating sound starts.
     */
    private int chompSound = 2;

    private boolean running = true;

    private String playerName;

    private boolean dirty;

    private Command backCommand;
    private Command startCommand;
    private Command backCommand2;
    private Command continueCommand;
    private Command helpCommand;
    /**
     * A blank soft-key placeholder, shown where a key has no action.
     */
    private Command blankCommand = new Command(" ", 1, 2);
    private Command pendingCommand;

    private Command disconnectCommand;
    private Command autoConnectCommand;
    private Command actionCommand;
    private Command exitCommand;

    private static byte[] buffer12 = new byte[12];

    static final short[] tileData = new short[396];

    private static int screenWidth;
    private static int screenHeight;
    private static int mazeRows;
    private static int finishRow;

    private static short[][] levelData = new short[11][];

    private int cursorX;
    private int cursorY;
    private int returnItem;

    private static short[] backdropRegion = new short[8];

    private static int[] frameDelays = {12500, 12000, 12000};

    /**
     * Offsets used here: [0] sound setting, packed values from 1, [25] and [26] online flags, [27]
     * language index, and the name from 28.
     */
    private static byte[] saveData = new byte[42];
    private static byte[] fileBuffer;

    private byte[][] keyMatrix = new byte[21][8];
    private byte[][] animationFrames = new byte[21][];
    private byte[][] colorTable = new byte[11][4];
    private byte[][] ghostRows = new byte[7][8];

    private byte[] frameData;
    private byte[] ghostPaletteB;

    /**
     * Shared game state. [3] is the current screen, [7] held keys, [8] last tick's held keys, and
     * [9] keys newly pressed this tick.
     */
    public static int[] gameVars = new int[99];

    private int[][] ghostState = new int[4][16];

    private int frameDelay;
    private int frameCount;
    private int ghostDelayStep;

    public Pacman midlet;

    private int[] tileMap;

    private Graphics offscreenGraphics;

    private Image spriteSheet;
    private Image cachedImage;
    private Image colorIcon;

    private int[] backgroundColors = {16777215, 16777215, 16777215};

    private int[] fadeSteps = {0, 0, 5, 0, 0, 0};
    private int fadeIndex;
    private int bonusTimer2;
    private int animTick;
    private int animTick2 = 0;
    private int lastDirection;
    private int savedDirection;

    private Font font;

    private Random random;
    private byte[] activePath;
    private int[] directions;
    private int[] colorPalette;

    public int playerCount;

    private int firstIndex;
    private int bonusTimer;
    private int cursorPos;

    private boolean hasSavedGame;

    private Screen currentScreen;

    private boolean helpShown;
    private boolean canAdvance;
    private boolean gameOver;
    private boolean menuReady;
    private boolean screenReady;

    private int timeLimit;
    private int ghostDelay;
    private boolean fireHeld;
    public Vector commandList;

    private String[] labelsLeft;

    private String launchUrl;
    private byte joinState;
    private boolean quitRequested;

    // Reads the input state and advances whichever screen gameVars[3] selects.
    private void tick() {
        // While finished is set, the key state is still polled but gameVars[7], [8] and [9] are
        // left as they are. This keeps the zeroed masks from a screen switch, so the key that
        // caused the switch does not act on the new screen.
        if (!finished) {
            // The previous tick's held mask is kept so gameVars[9] can hold only newly pressed
            // keys. Example: last tick 0b0100, this tick 0b0110, giving (0110 ^ 0100) & 0110 =
            // 0010, so only bit 1 is reported.
            gameVars[8] = gameVars[7];
            // On screen 10 the key state is polled twice per tick, and the first result is
            // discarded.
            if (gameVars[3] == 10) {
                readKeyState();
            }
            if (gameVars[3] != 23) {
                // Bits latched in ghostDelay count as held keys alongside the polled state. The
                // name-entry branch uses ghostDelay alone, and confirming a name clears it.
                gameVars[7] = readKeyState() | ghostDelay;
                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            } else {
                // name entry: middle bits report new presses only, outer bits report any change
                gameVars[7] = ghostDelay;
                // The name-entry screen splits keys into two groups. Bits 1 to 24 report only new
                // presses, as on other screens. Bit 0 and bits 25 to 31 report every currently set
                // bit whenever that group differs from last tick. Example: if bit 0 is held and
                // bit 25 is newly pressed, both bits are reported, because the outer group
                // changed.
                int last = gameVars[8] & 0x1fffffe;
                int curr = ghostDelay & 0x1fffffe;
                gameVars[9] = (curr ^ last) & curr;
                last = gameVars[8] & 0xfe000001;
                if ((curr = ghostDelay & 0xfe000001) != last) {
                    gameVars[9] |= curr;
                }
            }
        } else {
            readKeyState();
        }

        switch (gameVars[3]) {
            case 3: {
                if (pendingCommand == backCommand2) {
                    MenuPainter.currentMenu = 13;
                    MenuPainter.selectedItem = 0;
                    gameVars[3] = 14;
                    pendingCommand = null;
                    return;
                }
                if (pendingCommand == continueCommand) {
                    MenuPainter.currentMenu = 1;
                    MenuPainter.selectedItem = 0;
                    gameVars[3] = 4;
                    pendingCommand = null;
                    MenuPainter.inMainMenu = true;
                    return;
                }
                if ((gameVars[9] & 256) == 0 && pendingCommand != actionCommand) {
                    return;
                }
                initMenu();
                return;
            }
            case 4: {
                int input = gameVars[9];
                // The action soft key counts as fire (bit 256).
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    startNewGame();
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    pendingCommand = null;
                    String label = (String) MenuPainter.menuItems[MenuPainter.currentMenu][MenuPainter.selectedItem];
                    // Menu items are matched by their localized text, so each label must stay
                    // unique and equal to the StringTable entry.
                    if (label.equals(StringTable.strings[91])) {
                        startNewGame();
                        return;
                    }
                    if (label.equals(StringTable.strings[118])) {
                        initMenu();
                        return;
                    }
                    if (label.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    // Label 60 acts only with a save present. When saveData[25] is set, name entry
                    // opens first with gameVars[15] = 4; otherwise message 19 is shown.
                    if (label.equals(StringTable.strings[60]) && hasSavedGame) {
                        if (saveData[25] != 0) {
                            quitRequested = true;
                            gameVars[15] = 4;
                            MenuPainter.currentMenu = 6;
                            MenuPainter.selectedItem = 0;
                            loadPlayerName();
                            return;
                        }
                        gameVars[3] = 57;
                        TimerService.messageIndex = 19;
                        return;
                    }
                    if (label.equals(StringTable.strings[128])) {
                        splitCommaList(launchUrl);
                        gameVars[3] = 58;
                        return;
                    }
                    if (label.equals(StringTable.strings[117])) {
                        // Any exception from the backlight call is ignored, so selection
                        // continues.
                        try {
                            Display.getDisplay(midlet).flashBacklight(0);
                        } catch (Exception exception) {
                        }
                        // loaded is set partway through this block. If an exception later in the
                        // block is swallowed, loaded stays true and the block is not entered
                        // again.
                        if (!audio.loaded) {
                            System.gc();
                            try {
                                audio.setFullScreenMode(true);
                                if (audio.logoImage == null) {
                                    audio.logoImage = (Image) audio.loadAsset(24, true);
                                    // The logo is a strip of seven frames side by side. Example:
                                    // 210 pixels wide gives 30-pixel frames.
                                    audio.logoFrameWidth = audio.logoImage.getWidth() / 7;
                                    audio.logoFrameHeight = audio.logoImage.getHeight();
                                }
                                audio.frameImages = new Image[3][];
                                audio.frameDurations = new long[3][];
                                audio.smallFont = Font.getDefaultFont();
                                audio.lineHeights = new int[3];
                                audio.lineHeights[0] = audio.smallFont.getHeight();
                                audio.baselines = new int[3];
                                audio.baselines[0] = audio.smallFont.getBaselinePosition();
                                audio.loaded = true;
                                audio.loadStep = 14;
                                audio.progress = 2;
                                audio.mode = 0;
                                // The loader thread starts and the screen switches before the
                                // remaining assets load. Each ++progress that follows advances
                                // what that screen shows.
                                new Thread(audio).start();
                                audio.previousScreen = Display.getDisplay(audio.game.midlet).getCurrent();
                                Display.getDisplay(audio.game.midlet).setCurrent(audio);

                                String string1 = (String) audio.loadAsset(33, true);
                                try {
                                    // 120 is 'x', so a value such as "176x208" gives 176 by 208. A
                                    // malformed value leaves both sizes unchanged.
                                    audio.boardWidth = Integer.parseInt(string1.substring(0, string1.indexOf(120)));
                                    audio.boardHeight = Integer.parseInt(string1.substring(string1.indexOf(120) + 1, string1.length()));
                                } catch (Exception exception) {
                                }

                                String soundKey = (String) audio.loadAsset(23, true);
                                String soundValue = audio.game.readAppProperty(soundKey);
                                // Only "y" or "Y" turns sound on; any other value, including a
                                // missing property, turns it off.
                                if (!"y".equals(soundValue) && !"Y".equals(soundValue)) {
                                    audio.soundOn = false;
                                } else {
                                    audio.soundOn = true;
                                }
                                ++audio.progress;

                                if (audio.boardImage == null) {
                                    audio.boardImage = (Image) audio.loadAsset(36, true);
                                }
                                if (audio.iconImage == null) {
                                    audio.iconImage = (Image) audio.loadAsset(44, true);
                                }
                                audio.iconHalfWidth = audio.iconImage.getWidth() / 2;
                                audio.iconHeight = audio.iconImage.getHeight();
                                ++audio.progress;

                                if (audio.boardImage == null) {
                                    audio.boardImage = (Image) audio.loadAsset(36, true);
                                }
                                audio.boardImageWidth = audio.boardImage.getWidth();
                                audio.boardHalfHeight = audio.boardImage.getHeight() / 2;
                                ++audio.progress;

                                if (audio.leftImage == null) {
                                    audio.leftImage = (Image) audio.loadAsset(27, true);
                                }
                                ++audio.progress;

                                if (audio.rightImage == null) {
                                    audio.rightImage = (Image) audio.loadAsset(28, true);
                                }
                                ++audio.progress;

                                if (audio.dotImage == null) {
                                    audio.dotImage = (Image) audio.loadAsset(22, true);
                                    audio.dotHalfWidth = audio.dotImage.getWidth() / 2;
                                }
                                ++audio.progress;

                                if (audio.pelletImage == null) {
                                    audio.pelletImage = (Image) audio.loadAsset(18, true);
                                }
                                ++audio.progress;

                                if (audio.ghostImage == null) {
                                    audio.ghostImage = (Image) audio.loadAsset(41, true);
                                    audio.ghostHalfWidth = audio.ghostImage.getWidth() / 2;
                                }
                                ++audio.progress;

                                int map = audio.leftImage.getHeight() > audio.rightImage.getHeight()
                                        ? audio.leftImage.getHeight() : audio.rightImage.getHeight();
                                if (audio.leftImage.getWidth() > audio.rightImage.getWidth()) {
                                    audio.leftImage.getWidth();
                                } else {
                                    audio.rightImage.getWidth();
                                }
                                audio.labelY = audio.canvasHeight - map;
                                audio.startX = 0;
                                audio.endX = audio.canvasWidth - audio.rightImage.getWidth();
                                ++audio.progress;

                                // leftFrame and rightFrame index lineHeights, whose slot 0 holds
                                // the default font's height. A value of 0 means the frames are not
                                // built yet.
                                if (audio.leftFrame == 0) {
                                    Image[] images = new Image[2];
                                    images[0] = (Image) audio.loadAsset(43, true);
                                    images[1] = (Image) audio.loadAsset(34, true);
                                    audio.leftFrame = audio.buildFrames(images, (byte[]) audio.loadAsset(30, true));
                                }
                                ++audio.progress;

                                if (audio.rightFrame == 0) {
                                    Image[] images = new Image[2];
                                    images[0] = (Image) audio.loadAsset(32, true);
                                    images[1] = (Image) audio.loadAsset(20, true);
                                    audio.rightFrame = audio.buildFrames(images, (byte[]) audio.loadAsset(25, true));
                                }
                                ++audio.progress;

                                audio.lineHeight = audio.lineHeights[audio.rightFrame];
                                audio.lineWidth = audio.lineHeights[audio.leftFrame];
                                // Example: lineWidth 16 gives pad 4, and lineWidth 8 also gives
                                // pad 4.
                                if (audio.lineWidth > 10) {
                                    audio.pad = audio.lineWidth / 4;
                                } else {
                                    audio.pad = audio.lineWidth / 2;
                                }
                                // Example: lineHeight 14 gives baseY 6.
                                audio.baseY = audio.lineHeight / 2 - 1;

                                audio.fits = audio.textFits(".", audio.leftFrame);
                                String goesToNextScreen = (String) audio.loadAsset(42, true);
                                String s1 = null;
                                if (goesToNextScreen != null) {
                                    s1 = audio.game.readAppProperty(goesToNextScreen);
                                }
                                // The secondary loader starts only when the asset key exists and
                                // the app property it names is present.
                                if (s1 == null) {
                                    audio.hasSecondaryText = false;
                                } else {
                                    audio.hasSecondaryText = true;
                                }
                                if (audio.hasSecondaryText) {
                                    String string2 = audio.game.readAppProperty((String) audio.loadAsset(38, true));
                                    String string3 = (String) audio.loadAsset(29, true);
                                    audio.loaderThread = new LoaderThread(audio, s1, string2, string3);
                                    audio.loaderThread.start();
                                }
                                String extraKey;
                                if (audio.extraInfo == null && (extraKey = (String) audio.loadAsset(19, true)) != null) {
                                    audio.extraInfo = audio.game.readAppProperty(extraKey);
                                }

                                if (audio.soundOn) {
                                    if (audio.okCommand == null) {
                                        audio.okCommand = new Command("Ok", 4, 1);
                                    }
                                    if (audio.backCommand == null) {
                                        audio.backCommand = new Command("Back", 2, 1);
                                    }
                                    audio.setCommandListener(audio);
                                }
                                ++audio.progress;

                                String[] languageMap = AudioPlayer.normalizeList(AudioPlayer.split("en,de,es,fr,it,pt,nl", ','));
                                String current = audio.game.config.currentLanguage();
                                int found = -1;
                                // Setting j to the length ends the loop at the first match. With
                                // no match, error code 1 is set and languageName keeps its
                                // previous value. Layout and playback run only when it is
                                // non-null.
                                for (int j = 0; j < languageMap.length; j++) {
                                    if (languageMap[j].equals(current)) {
                                        found = j;
                                        j = languageMap.length;
                                    }
                                }
                                if (found == -1) {
                                    audio.errorCode = 1;
                                    audio.setErrorCode((byte) 1);
                                } else {
                                    audio.languageName = (String) languageMap[found];
                                }
                                if (audio.languageName != null) {
                                    audio.layoutMenus();
                                    audio.startPlayback();
                                }
                                return;
                            } catch (Exception exception) {
                            }
                        }
                    }
                }
                return;
            }
            case 5:
            case 32:
                break;
            case 6: {
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (MenuPainter.navigate(input) || pendingCommand == actionCommand) {
                    pendingCommand = null;
                    if (MenuPainter.selectedItem == 0) {
                        TimerService.messageIndex = 15;
                        gameVars[3] = 56;
                        // The wait screen is painted before submitScore is called. joinState is
                        // reset to 0 first, because screen 56 polls it for the result.
                        repaint();
                        serviceRepaints();
                        // Example: a stored 4-bit value of 7 submits 70.
                        int n = readBits(saveData, 1, 4) * 10;
                        joinState = 0;
                        scoreClient.submitScore(playerName, "pacman", "qwe", n, 10);
                    } else {
                        gameVars[3] = 4;
                    }
                    // Whichever branch ran, the main menu reopens on item 7 when saveData[25] is
                    // set, and on item 0 otherwise.
                    MenuPainter.selectedItem = saveData[25] != 0 ? 7 : 0;
                    MenuPainter.currentMenu = 1;
                }
                return;
            }
            case 10: {
                // Opening the pause menu zeroes the key masks and sets finished, so the key that
                // opened it does not also select an item.
                if (playerCount == 1 && pendingCommand == startCommand) {
                    textRenderer.pause();
                    MenuPainter.currentMenu = 2;
                    MenuPainter.selectedItem = 0;
                    gameVars[3] = 11;
                    MenuPainter.inMainMenu = false;
                    pendingCommand = null;
                    readKeyState();
                    timeLimit = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    finished = true;
                    return;
                }
                // Gameplay advances only while bonusTimer equals Integer.MAX_VALUE, which acts as
                // a marker value.
                if (bonusTimer == Integer.MAX_VALUE) {
                    updateState();
                }
                // Random directions fill slots first..3 in single player, and slots first+5..8
                // with more players. Example: playerCount 1 fills slots 0-3; playerCount 3 fills
                // slots 7 and 8. Slot 4 is never randomised here, because it is the player's
                // requested direction read at the move step.
                int first = playerCount - 1;
                int last = 3;
                if (playerCount > 1) {
                    first += 5;
                    last += 5;
                }
                while (first <= last) {
                    // The & 3 keeps the result in 0..3 even when Math.abs returns
                    // Integer.MIN_VALUE unchanged as a negative number.
                    directions[first++] = Math.abs(random.nextInt()) & 3;
                }
                if (bonusTimer == Integer.MAX_VALUE) {
                    // gameVars[87] sets how many movement sub-steps run per tick.
                    for (int step = 0; step < gameVars[87]; step++) {
                        if (playerCount <= 1) {
                            int n3 = -1;
                            // Priority is fire+0x10, then 8, 4, 2 and 1, mapped to directions 4,
                            // 0, 2, 1 and 3. With fireHeld, bit 8 is added and lastDirection is
                            // cleared, so the press is used once.
                            if (fireHeld && (lastDirection & 0x10) != 0) {
                                n3 = 4;
                            } else if ((lastDirection & 8) != 0) {
                                n3 = 0;
                            } else if ((lastDirection & 4) != 0) {
                                n3 = 2;
                            } else if ((lastDirection & 2) != 0) {
                                n3 = 1;
                            } else if ((lastDirection & 1) != 0) {
                                n3 = 3;
                            }
                            if (n3 != -1) {
                                if (fireHeld) {
                                    n3 |= 8;
                                    lastDirection = 0;
                                }
                                directions[firstIndex + (playerCount > 1 ? 5 : 0)] = n3;
                            }
                        }
                        try {
                            // This is a fixed-point speed accumulator: one move step is taken each
                            // time 32 is reached, and the remainder is kept. gameVars[33] (0 or 1,
                            // recomputed below) selects the speed column. Example: speed 20 gives
                            // 20, 40→8 (move), 28, 48→16 (move), i.e. 0.625 steps per sub-step.
                            gameVars[35] += ghostRows[activePath[6]][gameVars[33]];
                            if (gameVars[35] >= 32) {
                                gameVars[35] -= 32;
                                if (gameVars[13] != 0) {
                                    gameVars[21] = 0;
                                } else if (gameVars[27] == 2) {
                                    int wanted;
                                    // A negative entry means no request. A requested direction is
                                    // adopted only when the tile ahead has a kind (low four bits)
                                    // below 3; otherwise the current direction gameVars[20] is
                                    // kept.
                                    if ((wanted = directions[4]) >= 0 && (tileAhead(gameVars[16], gameVars[17], wanted) & 0xf) < 3) {
                                        gameVars[20] = wanted;
                                    }
                                    int ahead = tileAhead(gameVars[16], gameVars[17], gameVars[20]) & 0xf;
                                    // Positions are in eighths of a tile, and (pos & 7) == 4 is a
                                    // tile centre. Odd directions move along y, even ones along x.
                                    // Forward motion stops only at the centre of a tile whose next
                                    // tile has kind 3 or above. The cross axis is nudged toward
                                    // the centre by ghostDelayStep each step.
                                    if ((gameVars[20] & 1) != 0) {
                                        if (ahead < 3 || (gameVars[17] & 7) != 4) {
                                            gameVars[17] += colorTable[8][gameVars[20]] << frameCount;
                                        }
                                        if ((gameVars[16] & 7) != 4) {
                                            if ((gameVars[16] & 7) < 4) {
                                                gameVars[16] += ghostDelayStep;
                                            } else {
                                                gameVars[16] -= ghostDelayStep;
                                            }
                                        }
                                    } else {
                                        if (ahead < 3 || (gameVars[16] & 7) != 4) {
                                            gameVars[16] += colorTable[7][gameVars[20]] << frameCount;
                                        }
                                        if ((gameVars[17] & 7) != 4) {
                                            if ((gameVars[17] & 7) < 4) {
                                                gameVars[17] += ghostDelayStep;
                                            } else {
                                                gameVars[17] -= ghostDelayStep;
                                            }
                                        }
                                    }
                                    // wrap around through the side tunnel
                                    if (gameVars[16] - 8 >= screenWidth + 2 << 3) {
                                        // Because + binds tighter than <<, screenWidth + 2 << 3 is
                                        // (screenWidth + 2) * 8. Example: screenWidth 28 gives a
                                        // 240-unit span, so x - 8 at 240 or above wraps back by
                                        // 240.
                                        gameVars[16] -= screenWidth + 2 << 3;
                                    }
                                    if (gameVars[16] - 8 < 0) {
                                        gameVars[16] += screenWidth + 2 << 3;
                                    }
                                    // gameVars[22] is the x used for drawing. Past the right edge
                                    // of the visible maze it is shifted one full span left, so the
                                    // sprite also appears at the opposite side.
                                    if (gameVars[16] - 8 > screenWidth << 3) {
                                        gameVars[22] = gameVars[16] - (screenWidth + 2 << 3);
                                    } else {
                                        gameVars[22] = gameVars[16];
                                    }
                                    int tile;
                                    int kind;
                                    // Kind 1 adds 1 to the score and kind 2 adds 5. Kind 2 also
                                    // sets field 9 of all four ghost states. Both reset the idle
                                    // counter gameVars[29], which drives the timed release below.
                                    if ((kind = (tile = tileAt(gameVars[16], gameVars[17])) & 0xf) == 1 || kind == 2) {
                                        gameVars[4]++;
                                        // In multiplayer, each tile eaten within 16 of finishRow
                                        // restarts the 1800 countdown used by the forced removal
                                        // further down.
                                        if (playerCount > 1 && gameVars[4] > finishRow - 16) {
                                            gameVars[97] = 1800;
                                        }
                                        gameVars[5]++;
                                        gameVars[29] = 0;
                                        gameVars[52] = 1;
                                        int n4 = gameVars[16] >> 3;
                                        int n5 = gameVars[17] >> 3;
                                        // After wrapping, the column can land in the extra
                                        // columns; these checks clamp it into 0..screenWidth+1
                                        // before indexing. The tileMap row stride is screenWidth +
                                        // 2.
                                        if (n4 >= screenWidth + 2) {
                                            n4 = 0;
                                        }
                                        if (n4 < 0) {
                                            n4 = screenWidth + 1;
                                        }
                                        // Only the low four bits (the kind) are cleared. The upper
                                        // flags stay, and the tile is never counted again.
                                        tileMap[n5 * (screenWidth + 2) + n4] = tile & 0xf0;
                                        drawFrameSprite(offscreenGraphics, 0, n4 << 3, n5 << 3);
                                        if (!textRenderer.isPlaying(chompSound)) {
                                            // This alternates the eating sound between 2 and 1: ~2
                                            // & 3 = 1 and ~1 & 3 = 2. It switches only once the
                                            // previous one has finished playing.
                                            chompSound = ~chompSound & 3;
                                            textRenderer.play(chompSound);
                                        }
                                        if (kind == 1) {
                                            gameVars[11]++;
                                            gameVars[36] = 2;
                                        } else if (kind == 2) {
                                            gameVars[11] += 5;
                                            gameVars[43] = 0;
                                            gameVars[30] = 0;
                                            gameVars[33] = 1;
                                            gameVars[36] = 7;
                                            ghostState[0][9] = 1;
                                            ghostState[1][9] = 1;
                                            ghostState[2][9] = 1;
                                            ghostState[3][9] = 1;
                                        }
                                    }
                                    // gameVars[23] counts bonus appearances. The first two trigger
                                    // at the eaten counts levelData[3][0] and levelData[3][1], and
                                    // each starts a 10000 timer in gameVars[24] with gameVars[88]
                                    // = 2.
                                    if (gameVars[23] == 0 && levelData[3][0] == gameVars[4]
                                            || gameVars[23] == 1 && levelData[3][1] == gameVars[4]) {
                                        gameVars[24] = 10000;
                                        gameVars[88] = 2;
                                        gameVars[23]++;
                                    }
                                    // The bonus is collected only at the exact centre of tile
                                    // levelData[1]. Example: tile (13, 17) means x = 108 and y =
                                    // 140. Collecting it awards activePath[5] * 10.
                                    if (gameVars[88] == 2 && gameVars[16] == (levelData[1][0] << 3) + 4
                                            && gameVars[17] == (levelData[1][1] << 3) + 4) {
                                        gameVars[24] = 3000;
                                        gameVars[88] = 1;
                                        gameVars[11] += activePath[5] * 10;
                                        gameVars[52] = 1;
                                        textRenderer.play(5);
                                    }
                                    gameVars[63] = ahead;
                                }
                            }
                        } catch (Exception exception) {
                        }
                        try {
                            updateGhosts();
                        } catch (Exception exception) {
                        }
                        updateFrame();
                    }
                    // The single-player extra is granted once, at a score of 1000; gameVars[37]
                    // stops it repeating.
                    if (playerCount == 1 && gameVars[37] == 0 && gameVars[11] >= 1000) {
                        gameVars[28]++;
                        gameVars[0] = 2;
                        gameVars[37]++;
                        textRenderer.play(6);
                    }
                    if (gameVars[13] == 0) {
                        if (gameVars[88] != 0 && gameVars[24] == 0) {
                            gameVars[88] = 0;
                        }
                    } else if (gameVars[85] == 0) {
                        gameVars[13] = 0;
                        gameVars[0] = 2;
                    }
                    int target;
                    // In multiplayer near the finish, pickTarget names a tile. When the countdown
                    // in gameVars[97] runs out, the tile's low two bits are cleared, it counts as
                    // eaten, and the countdown restarts. Until then it blinks, drawn with sprite 1
                    // on phase 0 and sprite 0 on phase 2 of gameVars[6] & 3, unless its low two
                    // bits are 2.
                    if (playerCount > 1 && gameVars[1] == 24 && gameVars[4] > finishRow - 16 && (target = pickTarget()) > 0) {
                        if (gameVars[97] <= 0) {
                            tileMap[target] &= ~3;
                            drawFrameSprite(offscreenGraphics, 0, target % (screenWidth + 2) << 3, target / (screenWidth + 2) << 3);
                            gameVars[4]++;
                            gameVars[5]++;
                            gameVars[52] = 1;
                            gameVars[97] = 1800;
                        } else if ((tileMap[target] & 3) != 2) {
                            if ((gameVars[6] & 3) == 0) {
                                drawFrameSprite(offscreenGraphics, 1, target % (screenWidth + 2) << 3, target / (screenWidth + 2) << 3);
                            } else if ((gameVars[6] & 3) == 2) {
                                drawFrameSprite(offscreenGraphics, 0, target % (screenWidth + 2) << 3, target / (screenWidth + 2) << 3);
                            }
                        }
                    }
                    // The level ends in states 13 or 24 once the eaten count equals finishRow
                    // exactly.
                    if ((gameVars[1] == 13 || gameVars[1] == 24) && gameVars[4] == finishRow) {
                        gameVars[43] = 0;
                        gameVars[1] = 3;
                    }
                    // Up to three ghosts (ghostState[1..3]) are released in order. A ghost is
                    // released when the eaten count reaches its colorTable threshold or the idle
                    // counter reaches n6. n6 is 200 while gameVars[12] < playerCount - 1,
                    // otherwise 4000 for gameVars[25] below 2 and 3000 after that.
                    if (gameVars[12] < 3) {
                        int n6;
                        if (gameVars[12] < playerCount - 1) {
                            n6 = 200;
                        } else if (gameVars[25] < 2) {
                            n6 = 4000;
                        } else {
                            n6 = 3000;
                        }
                        if (gameVars[38] == 2) {
                            if (gameVars[5] >= colorTable[10][gameVars[12]] || gameVars[29] >= n6) {
                                // The post-increment flags ghost 1 + the old count and advances
                                // the count in one step. Example: count 0 releases ghostState[1]
                                // and leaves 1.
                                ghostState[1 + gameVars[12]++][11] = 1;
                                gameVars[29] = 0;
                            }
                        } else if (gameVars[5] >= colorTable[activePath[7]][gameVars[12]] || gameVars[29] >= n6) {
                            ghostState[1 + gameVars[12]++][11] = 1;
                            gameVars[29] = 0;
                        }
                    }
                    // There are at most 7 phase changes. Each fires when gameVars[32] reaches the
                    // next threshold, ghostRows[activePath[3] + 4][phase] * 1000. Ghosts in mode 1
                    // or 2 are switched then.
                    if (gameVars[31] < 7 && gameVars[32] >= ghostRows[activePath[3] + 4][gameVars[31]] * 1000) {
                        gameVars[31]++;
                        for (int i = 0; i < 4; i++) {
                            if (ghostState[i][8] == 1 || ghostState[i][8] == 2) {
                                setGhostMode(i, true);
                            }
                        }
                    }
                    int frightened = 0;
                    for (int i = 0; i < 4; i++) {
                        if (ghostState[i][7] == 2) {
                            frightened = 1;
                        }
                    }
                    // This stays 0 or 1, because it indexes the speed column in the accumulator
                    // above.
                    gameVars[33] = frightened;
                    int n4 = 0;
                    for (int i = 0; i < 4; i++) {
                        n4 += ghostState[i][14];
                    }
                    // Of i = 1 and 2, the last one that matches wins. Example: gameVars[4] past
                    // finishRow - activePath[2] gives 2 even if 1 also matched.
                    gameVars[14] = 0;
                    if (playerCount > 1 && n4 == 0) {
                        for (int i = 1; i < 3; i++) {
                            if (gameVars[4] >= finishRow - activePath[i]) {
                                gameVars[14] = i;
                            }
                        }
                    }
                    // gameVars[89] and [90] move at most 1 per tick toward 56 or 88. Example: 60
                    // heading to 56 becomes 59. With firstIndex 4 they are left unchanged.
                    if (firstIndex != 4) {
                        int n;
                        if (ghostState[firstIndex][8] != 1 && ghostState[firstIndex][8] != 2 && ghostState[firstIndex][8] != 3) {
                            n = 56;
                        } else {
                            n = 88;
                        }
                        int n2;
                        if ((n2 = gameVars[89]) < n) {
                            n2++;
                        } else if (n2 > n) {
                            n2--;
                        }
                        gameVars[89] = n2;
                        int n5;
                        if (ghostState[firstIndex][15] > 0) {
                            n5 = 88;
                        } else {
                            n5 = 56;
                        }
                        int n7;
                        if ((n7 = gameVars[90]) < n5) {
                            n7++;
                        } else if (n7 > n5) {
                            n7--;
                        }
                        gameVars[90] = n7;
                        return;
                    }
                }
                return;
            }
            case 11: {
                if (playerCount > 1) {
                    int previous = bonusTimer;
                    if (bonusTimer != Integer.MAX_VALUE) {
                        return;
                    }
                    if (previous != Integer.MAX_VALUE) {
                        gameVars[0] = 2;
                    }
                    int n;
                    // Pad value 32 acts as back, and 4 as the action key.
                    if ((n = queryPadDirection()) == 32) {
                        pendingCommand = backCommand;
                    } else if (n == 4) {
                        pendingCommand = actionCommand;
                    }
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    fireHeld = false;
                    frameDelay = 0;
                    if (playerCount > 1) {
                        // The direction saved on pause is restored, and -1 marks the slot as
                        // empty.
                        lastDirection = savedDirection;
                        savedDirection = -1;
                    }
                    gameVars[3] = 10;
                    gameVars[0] = 2;
                    textRenderer.resume();
                    pendingCommand = null;
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (MenuPainter.navigate(input)) {
                    pendingCommand = null;
                    String string = (String) MenuPainter.menuItems[MenuPainter.currentMenu][MenuPainter.selectedItem];
                    if (string.equals(StringTable.strings[98])) {
                        fireHeld = false;
                        frameDelay = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        textRenderer.resume();
                        pendingCommand = null;
                        return;
                    }
                    if (string.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (string.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (string.equals(StringTable.strings[91])) {
                        MenuPainter.currentMenu = 4;
                        MenuPainter.selectedItem = 0;
                        gameVars[3] = 18;
                        // The key masks are zeroed and finished set, so the key that chose quit
                        // does not answer the confirmation.
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        finished = true;
                        readKeyState();
                    }
                }
                return;
            }
            case 12: {
                if (playerCount > 1) {
                    if (bonusTimer != Integer.MAX_VALUE) {
                        return;
                    }
                    gameVars[9] = queryPadDirection();
                }
                if (pendingCommand == actionCommand) {
                    gameVars[9] = 256;
                    pendingCommand = null;
                }
                if (pendingCommand == backCommand) {
                    colorIcon = null;
                    cachedImage = null;
                    System.gc();
                    startNewGame();
                    return;
                }
                // While gameVars[85] is above 2000 the player can choose. Fire drops it to 2000,
                // which ends the choice. The choice is applied when it reaches 0.
                if (gameVars[85] > 2000) {
                    int input = gameVars[9];
                    int last2 = cursorPos;
                    if ((input & 256) != 0) {
                        firePressed = false;
                        gameVars[85] = 2000;
                    } else if ((input & 2) == 0 && timeLimit != -1) {
                        if ((input & 64) == 0 && timeLimit != -2) {
                            if ((input & 4) == 0 && timeLimit != -3) {
                                if (((input & 32) != 0 || timeLimit == -4) && (cursorPos & 1) == 0) {
                                    cursorPos++;
                                }
                            } else if ((cursorPos & 1) != 0) {
                                cursorPos--;
                            }
                        } else if (cursorPos < 2) {
                            cursorPos += 2;
                        }
                    } else if (cursorPos > 1) {
                        cursorPos -= 2;
                    }
                    if (last2 != cursorPos) {
                        // The four bits read start at 1 + cursorPos * 4. Example: cursorPos 2
                        // reads from 9.
                        gameVars[47] = readBits(saveData, 1 + (cursorPos << 2), 4);
                        return;
                    }
                    return;
                }
                if (gameVars[85] == 0) {
                    applyChoice(cursorPos);
                    if (playerCount > 1) {
                        fireHeld = false;
                        syncPlayers();
                    }
                    colorIcon = null;
                    cachedImage = null;
                    System.gc();
                    return;
                }
                return;
            }
            case 13: {
                if (bonusTimer == Integer.MAX_VALUE) {
                    updateState();
                }
                if (playerCount > 1) {
                    int previous = bonusTimer;
                    if (bonusTimer == Integer.MAX_VALUE && previous != Integer.MAX_VALUE) {
                        gameVars[0] = 2;
                        return;
                    }
                }
                return;
            }
            case 14: {
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 3;
                }
                if (MenuPainter.navigate(input)) {
                    pendingCommand = null;
                    if (MenuPainter.selectedItem == 0) {
                        // Item 0 clears running; any other item starts a new game.
                        running = false;
                        return;
                    }
                    startNewGame();
                }
                return;
            }
            case 16: {
                if (playerCount > 1) {
                    if (bonusTimer != Integer.MAX_VALUE) {
                        return;
                    }
                    gameVars[9] = queryPadDirection();
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    fireHeld = false;
                    frameDelay = 0;
                    if (playerCount > 1) {
                        lastDirection = savedDirection;
                        savedDirection = -1;
                    }
                    gameVars[3] = 10;
                    gameVars[0] = 2;
                    textRenderer.resume();
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    pendingCommand = null;
                    String string = (String) MenuPainter.menuItems[MenuPainter.currentMenu][MenuPainter.selectedItem];
                    if (string.equals(StringTable.strings[98])) {
                        fireHeld = false;
                        frameDelay = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        textRenderer.resume();
                        pendingCommand = null;
                        return;
                    }
                    if (string.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (string.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (string.equals(StringTable.strings[91])) {
                        MenuPainter.currentMenu = 4;
                        MenuPainter.selectedItem = 0;
                        gameVars[3] = 18;
                    }
                }
                return;
            }
            case 17: {
                if (playerCount > 1) {
                    if (bonusTimer == Integer.MAX_VALUE) {
                        // In multiplayer, pad value 256 acts as back, handled with the other text
                        // screens after the switch.
                        if (queryPadDirection() == 256) {
                            pendingCommand = backCommand;
                        }
                        break;
                    }
                    return;
                }
                break;
            }
            case 18: {
                if (playerCount > 1) {
                    if (bonusTimer != Integer.MAX_VALUE) {
                        return;
                    }
                    if ((queryPadDirection() & 32) != 0) {
                        fireHeld = false;
                        frameDelay = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        textRenderer.resume();
                        pendingCommand = null;
                        return;
                    }
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    if (playerCount == 1) {
                        MenuPainter.currentMenu = 2;
                    } else {
                        MenuPainter.currentMenu = 18;
                    }
                    // Declining returns to the pause menu on the quit item: menu 2 in single
                    // player, 18 otherwise.
                    MenuPainter.selectedItem = MenuPainter.indexOf(91);
                    gameVars[3] = 11;
                }
                if (MenuPainter.navigate(input)) {
                    pendingCommand = null;
                    if (MenuPainter.selectedItem == 0) {
                        startNewGame();
                        return;
                    }
                    if (playerCount == 1) {
                        MenuPainter.currentMenu = 2;
                    } else {
                        MenuPainter.currentMenu = 18;
                    }
                    MenuPainter.selectedItem = MenuPainter.indexOf(91);
                    gameVars[3] = 11;
                    MenuPainter.inMainMenu = false;
                }
                return;
            }
            case 23: {
                if (pendingCommand == backCommand) {
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    finished = true;
                    // Back returns to the options menu when entry started there (gameVars[15] ==
                    // 52). It returns to item 60 of the main menu after an online request, and to
                    // menu 5 otherwise.
                    if (gameVars[15] == 52) {
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = MenuPainter.indexOf(59);
                        gameVars[3] = 52;
                    } else if (quitRequested) {
                        quitRequested = false;
                        MenuPainter.currentMenu = 1;
                        MenuPainter.selectedItem = MenuPainter.indexOf(60);
                        gameVars[3] = 4;
                    } else {
                        MenuPainter.currentMenu = 5;
                        MenuPainter.selectedItem = 1;
                        gameVars[3] = 22;
                    }
                    pendingCommand = null;
                    return;
                }
                boolean nameEmpty;
                // A change in emptiness triggers a redraw and swaps the left soft key. A blank key
                // shows while the name is empty, and the exit key shows otherwise.
                if ((nameEmpty = isNameEmpty()) != audioOn) {
                    MenuPainter.transitionFrames = 1;
                }
                audioOn = nameEmpty;
                if (nameEmpty && (Command) commandList.firstElement() != blankCommand) {
                    setSoftKeys(blankCommand, backCommand);
                } else if (!nameEmpty && (Command) commandList.firstElement() == blankCommand) {
                    setSoftKeys(exitCommand, backCommand);
                }
                int input = gameVars[9];
                if (pendingCommand == exitCommand) {
                    input = 256;
                }
                // Fire or the exit command confirms only when the name is not empty; otherwise the
                // key goes to the editor.
                if (pendingCommand != exitCommand && (gameVars[9] & 256) == 0 || nameEmpty) {
                    MenuLayout.handleKey(input);
                    pendingCommand = null;
                } else {
                    pendingCommand = null;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    finished = true;
                    char[] charArray = MenuLayout.nameBuffer;
                    // The name is trimmed, the first seven slots are filled with spaces, and the
                    // trimmed text is copied to the start. Example: "  AB   " becomes "AB     ".
                    String string = new String(charArray).trim();
                    for (int n = 6; n >= 0; n--) {
                        charArray[n] = ' ';
                    }
                    string.getChars(0, string.length(), charArray, 0);
                    ghostDelay = 0;
                    writeName(charArray, 0, saveData, 28);
                    saveRecord();
                    // An online request submits the score right after saving, using the entered
                    // name.
                    if (quitRequested && hasSavedGame) {
                        MenuPainter.fullRedraw = false;
                        MenuPainter.currentMenu = 23;
                        MenuPainter.selectedItem = 0;
                        gameVars[3] = 56;
                        MenuPainter.transitionFrames = 2;
                        repaint();
                        serviceRepaints();
                        int n2 = readBits(saveData, 1, 4) * 10;
                        joinState = 0;
                        scoreClient.submitScore(playerName, "pacman", string, n2, 10);
                    } else {
                        if (gameVars[15] != 52) {
                            MenuPainter.currentMenu = 7;
                            MenuPainter.selectedItem = 0;
                            gameVars[3] = 24;
                            return;
                        }
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = MenuPainter.indexOf(59);
                        gameVars[3] = 52;
                        if (gameVars[1] != 23) {
                            return;
                        }
                        gameVars[15] = 2;
                    }
                }
                return;
            }
            case 52: {
                if (!MenuPainter.inMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                    pendingCommand = null;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = MenuPainter.inMainMenu ? 1 : 2;
                    MenuPainter.selectedItem = MenuPainter.indexOf(101);
                    gameVars[3] = MenuPainter.inMainMenu ? 4 : 11;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    String string = (String) MenuPainter.menuItems[MenuPainter.currentMenu][MenuPainter.selectedItem];
                    // Labels 104 and 105 swap in place and act as an on/off toggle. The state is
                    // stored as 1 or 2 in gameVars[40] and saveData[0].
                    if (string.equals(StringTable.strings[104])) {
                        MenuPainter.menuItems[15][MenuPainter.selectedItem] = StringTable.strings[105];
                        MenuPainter.clearCounters();
                        gameVars[40] = 1;
                        textRenderer.disable();
                        saveData[0] = (byte) gameVars[40];
                        return;
                    }
                    if (string.equals(StringTable.strings[105])) {
                        MenuPainter.menuItems[15][MenuPainter.selectedItem] = StringTable.strings[104];
                        MenuPainter.clearCounters();
                        gameVars[40] = 2;
                        textRenderer.enable();
                        saveData[0] = (byte) gameVars[40];
                        textRenderer.stopAll();
                        textRenderer.play(3);
                        return;
                    }
                    if (string.equals(StringTable.strings[59])) {
                        gameVars[15] = 52;
                        if (hasSavedGame) {
                            quitRequested = false;
                        }
                        loadPlayerName();
                        return;
                    }
                    if (string.equals(StringTable.strings[103])) {
                        gameVars[3] = 55;
                        MenuPainter.menuRows[0] = new String[]{StringTable.strings[103]};
                        MenuPainter.currentMenu = 0;
                        // A stored language index of -1, or one past the list, falls back to item
                        // 1.
                        if (saveData[27] != -1 && saveData[27] < labelsLeft.length) {
                            MenuPainter.selectedItem = saveData[27];
                            return;
                        }
                        MenuPainter.selectedItem = 1;
                        return;
                    }
                    if (string.equals(StringTable.strings[102])) {
                        gameVars[3] = 53;
                        MenuPainter.currentMenu = 16;
                        MenuPainter.selectedItem = 0;
                        return;
                    }
                    if (string.equals(StringTable.strings[129])) {
                        helpShown = true;
                    }
                }
                return;
            }
            case 53: {
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 15;
                    MenuPainter.fullRedraw = true;
                    MenuPainter.selectedItem = MenuPainter.indexOf(102);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    String string = (String) MenuPainter.menuItems[MenuPainter.currentMenu][MenuPainter.selectedItem];
                    // Choosing label 56 wipes the save buffer, writes it, and starts a new game.
                    // With a save present, the online item's label is also set back to 60.
                    if (string.equals(StringTable.strings[56])) {
                        if (hasSavedGame) {
                            launchUrl = "";
                            for (int i = 0; i < MenuPainter.menuItems[1].length; i++) {
                                if (MenuPainter.menuItems[1][i].equals(StringTable.strings[128])) {
                                    MenuPainter.menuItems[1][i] = StringTable.strings[60];
                                    break;
                                }
                            }
                        }
                        initBuffer();
                        saveRecord();
                        startNewGame();
                        return;
                    }
                    if (string.equals(StringTable.strings[66])) {
                        MenuPainter.currentMenu = 15;
                        MenuPainter.fullRedraw = true;
                        MenuPainter.selectedItem = MenuPainter.indexOf(102);
                        gameVars[3] = 52;
                    }
                }
                return;
            }
            case 54: {
                if (!MenuPainter.inMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = MenuPainter.inMainMenu ? 1 : 2;
                    MenuPainter.selectedItem = MenuPainter.indexOf(119);
                    gameVars[3] = MenuPainter.inMainMenu ? 4 : 11;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    TimerService.messageIndex = MenuPainter.selectedItem;
                    // Here the text screen (5) is set up to return to screen 54, menu 17, with
                    // selectedItem kept (-2).
                    cursorY = 17;
                    returnItem = -2;
                    cursorX = 54;
                    gameVars[3] = 5;
                }
                return;
            }
            case 55: {
                if (!MenuPainter.inMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == actionCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 15;
                    MenuPainter.fullRedraw = true;
                    MenuPainter.selectedItem = MenuPainter.indexOf(103);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.navigate(input)) {
                    gameVars[42] = 0;
                    repaint();
                    serviceRepaints();
                    // Reloading happens only when the language changed. The repaint and
                    // serviceRepaints between the steps let the screen show progress during the
                    // slow reload.
                    if (saveData[27] != MenuPainter.selectedItem) {
                        saveData[27] = (byte) MenuPainter.selectedItem;
                        saveRecord();
                        repaint();
                        serviceRepaints();
                        config = new StringTable(labelsLeft[MenuPainter.selectedItem], audio.languageCode(), hasSavedGame);
                        repaint();
                        serviceRepaints();
                        layoutScreen();
                        repaint();
                        serviceRepaints();
                        int width = gameVars[59];
                        int height = gameVars[60];
                        MenuPainter.layout(font, width - 2, height);
                        // Text blocks 3 and 4 are rewrapped for the new language, 34 pixels
                        // narrower than the screen width.
                        StringTable.textBlocks[3] = StringTable.wrap(StringTable.textBlocks[3], width - 34);
                        StringTable.textBlocks[4] = StringTable.wrap(StringTable.textBlocks[4], width - 34);
                        if (gameVars[40] == 2) {
                            MenuPainter.menuItems[15][0] = StringTable.strings[104];
                        } else {
                            MenuPainter.menuItems[15][0] = StringTable.strings[105];
                        }
                        if (hasSavedGame) {
                            // indexOf searches the current menu, so menu 1 is selected briefly to
                            // find the online item and then restored.
                            int savedMenu = MenuPainter.currentMenu;
                            MenuPainter.currentMenu = 1;
                            int onlineItem;
                            if ((onlineItem = MenuPainter.indexOf(128)) == -1) {
                                onlineItem = MenuPainter.indexOf(60);
                            }
                            // saveData[26] == 1 chooses label 128 for the online item, and label
                            // 60 otherwise.
                            if (saveData[26] == 1) {
                                MenuPainter.menuItems[1][onlineItem] = StringTable.strings[128];
                            } else {
                                MenuPainter.menuItems[1][onlineItem] = StringTable.strings[60];
                            }
                            MenuPainter.currentMenu = savedMenu;
                        }
                        MenuPainter.clearCounters();
                    }
                    MenuPainter.currentMenu = 15;
                    MenuPainter.fullRedraw = true;
                    MenuPainter.selectedItem = MenuPainter.indexOf(103);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    MenuPainter.transitionFrames = 1;
                }
                return;
            }
            case 56: {
                if (pendingCommand == backCommand) {
                    MenuPainter.fullRedraw = true;
                    pendingCommand = null;
                    MenuPainter.currentMenu = 1;
                    MenuPainter.selectedItem = MenuPainter.indexOf(60);
                    gameVars[3] = 4;
                }
                // This check runs after the back handling, so a result arriving in the same tick
                // overrides the back navigation. A value of 1 marks success; any other nonzero
                // value shows a message and returns to item 60 of the main menu.
                if (joinState != 0) {
                    MenuPainter.fullRedraw = true;
                    if (joinState == 1) {
                        saveData[25] = 0;
                        saveData[26] = 1;
                        splitCommaList(launchUrl);
                        gameVars[3] = 58;
                    } else {
                        cursorX = 4;
                        returnItem = 60;
                        cursorY = 1;
                        gameVars[3] = 5;
                        // Both -1 and any unlisted value show message 17.
                        if (joinState != -1) {
                            if (joinState == -2) {
                                TimerService.messageIndex = 18;
                            } else if (joinState == -3) {
                                TimerService.messageIndex = 16;
                            } else if (joinState == -4) {
                                TimerService.messageIndex = 15;
                            } else {
                                TimerService.messageIndex = 17;
                            }
                        } else {
                            TimerService.messageIndex = 17;
                        }
                    }
                    saveRecord();
                    return;
                }
                return;
            }
            case 57: {
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 1;
                    MenuPainter.selectedItem = MenuPainter.indexOf(60);
                    gameVars[3] = 4;
                    pendingCommand = null;
                    return;
                }
                return;
            }
            case 58: {
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 1;
                    int onlineItem;
                    if ((onlineItem = MenuPainter.indexOf(60)) == -1) {
                        onlineItem = MenuPainter.indexOf(128);
                    }
                    // After back, the item reads label 128 whichever of 60 or 128 it showed
                    // before.
                    MenuPainter.menuItems[1][onlineItem] = StringTable.strings[128];
                    MenuPainter.selectedItem = onlineItem;
                    MenuPainter.clearCounters();
                    gameVars[3] = 4;
                    pendingCommand = null;
                    return;
                }
                return;
            }
            case 60: {
                try {
                    setSoftKeys(blankCommand, canAdvance ? backCommand : blankCommand);
                    MenuPainter.transitionFrames = 1;
                    if (pendingCommand != backCommand) {
                        return;
                    }
                    ((InfoScreen) currentScreen).dismiss();
                    pendingCommand = null;
                    return;
                } catch (Throwable throwable) {
                    // An exception here is printed and the tick ends.
                    throwable.printStackTrace();
                    return;
                }
            }
            case 65: {
                try {
                    int input = gameVars[9];
                    if (pendingCommand == actionCommand) {
                        input = 256;
                        pendingCommand = null;
                    }
                    if (pendingCommand == backCommand) {
                        ((ListScreen) currentScreen).cancel();
                        pendingCommand = null;
                        return;
                    }
                    if (MenuPainter.navigate(input)) {
                        ((ListScreen) currentScreen).select(MenuPainter.selectedItem);
                        timeLimit = 9999;
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        finished = true;
                    }
                    return;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    return;
                }
            }
            case 66: {
                try {
                    setSoftKeys(blankCommand, backCommand);
                    // The screen also closes when timeLimit is -5 or 53.
                    if (pendingCommand != backCommand && timeLimit != -5 && timeLimit != 53) {
                        return;
                    }
                    ((ConfirmScreen) currentScreen).dismiss();
                    pendingCommand = null;
                    timeLimit = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    finished = true;
                    return;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    return;
                }
            }
            default:
                return;
        }
        // text screens: back returns to the stored screen and menu item
        if (!MenuPainter.inMainMenu && playerCount > 1) {
            // Text screens all share this handler. Back sets the menu to cursorY and the screen to
            // cursorX. returnItem -1 selects item 0, -2 keeps the selection, and any other value
            // is looked up by label.
            checkPlayersReady();
        }
        if (pendingCommand == backCommand) {
            MenuPainter.currentMenu = cursorY;
            if (returnItem == -1) {
                MenuPainter.selectedItem = 0;
            } else if (returnItem != -2) {
                MenuPainter.selectedItem = MenuPainter.indexOf(returnItem);
            }
            gameVars[3] = cursorX;
            TimerService.scrollOffset = 0;
            pendingCommand = null;
            return;
        }
        // Without back, the held key mask goes to TimerService.
        TimerService.setDelay(gameVars[7]);
    }
}
