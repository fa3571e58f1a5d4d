import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws whichever screen gameVars[3] names and runs the per-state soft key, suspend
 * and timer bookkeeping after each paint.
 */
public final class GameState extends Canvas implements Runnable {
    private AudioPlayer catalogue;
    private ScoreClient scoreClient;
    private static boolean firePressed;
    private static boolean keysCleared;
    private boolean nameWasEmpty;
    private StringTable config;
    private Authenticator authenticator;
    private String[] suspendMessages;
    /**
     * Six frames in which '*' moves one place right per index.
     * Together they are the progress indicator shown below a message text.
     */
    private static String[] spinnerFrames = {"%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-",
            "%C%-----*"};
    private static char[] oneUpLabel = {'1', 'U', 'P'};
    // Shown in place of a name for computer slots.
    private static char[] comMarker = {'(', 'C', 'O', 'M', ')'};
    private SoundPlayer soundPlayer;
    /**
     * Starts at 2 and alternates with 1 each time a new eating sound starts.
     */
    private int chompSound;
    private boolean running;
    private boolean authEnabled;
    private int defaultHiScore;
    private String upscoreHtml;
    private boolean rankingOn;
    private Command backCommand;
    private Command pauseCommand;
    private Command exitCommand;
    private Command menuCommand;
    private Command helpCommand;
    /**
     * A blank soft-key placeholder, shown where a key has no action.
     */
    private Command blankCommand;
    private Command pendingCommand;
    private Command noCommand;
    private Command yesCommand;
    private Command selectCommand;
    private Command okCommand;
    private static byte[] spriteOffsets = new byte[12];
    /**
     * Four shorts per sprite; entries at sprite*4+2 and sprite*4+3 are used as the sprite's width
     * and height when centring it, so 396 entries cover sprites 0..98.
     */
    static final short[] spriteRects = new short[396];
    private static int mapColumns;
    private static int mapRows;
    private static int mapWidth;
    private static int mapHeight;
    private static int dotCount;
    private static short[][] levelData = new short[11][];
    private int backState;
    private int backMenu;
    private int backItem;
    private static short[] cutSceneRects = {0, 32, 16, 16, 16, 32, 16, 16, 32, 32, 16, 16, 16, 32, 16, 16, 0, 0, 32, 32, 32,
            0, 32, 32, 64, 0, 32, 32, 32, 0, 32, 32, 96, 0, 16, 16, 112, 0, 16, 16, 128, 0, 16, 16, 144, 0, 16, 16, 128,
            16, 16, 16, 144, 16, 16, 16, 96, 16, 16, 16, 112, 16, 16, 16, 48, 41, 22, 11, 70, 41, 22, 11, 48, 32, 13, 9,
            61, 32, 13, 9, 74, 32, 13, 9, 87, 32, 13, 9, 100, 32, 13, 9, 113, 32, 13, 9};
    private static short[] defaultRegion = {0, 0, 240, 107, 0, 107, 140, 16, 140, 107, 12, 7};
    private static short[] backdropRects;
    private static short[] bannerRects;
    private static int[] cutSceneTimes;
    /**
     * Offsets used here: [0] sound setting, packed values from 1, [25] and [26] online flags, [27]
     * language index, and the name from 28.
     */
    private static byte[] saveData;
    private static byte[] packedTiles;
    private byte[][] currentLevels;
    private byte[][] levelTable = new byte[21][8];
    private byte[][] animationFrames = new byte[21][];
    private byte[][] actorTable = new byte[11][4];
    private byte[][] speedTable = new byte[7][8];
    private byte[] stepX;
    private byte[] stepY;
    /**
     * Shared game state. [3] is the current screen, [7] held keys, [8] last tick's held keys, and
     * [9] keys newly pressed this tick.
     * Shared state for all classes. gameVars[3] selects the screen, and [59] and [60] serve below
     * as drawable width and height.
     */
    public static int[] gameVars = new int[99];
    private int[][] ghostState = new int[4][16];
    private int frameElapsed;
    private long lastFrameTime;
    private int moveShift;
    private int moveStep;
    public Pacman midlet;
    private int[] tileMap;
    private String messageLine0;
    private String messageLine1;
    private Graphics offscreenGraphics;
    private Graphics screenGraphics;
    private Image spriteSheet;
    private Image bannerSheet;
    private Image backdropSheet;
    private Image cutSceneSheet;
    private Image background;
    private Image mazeSelectGray;
    private Image mazeSelectColor;
    /**
     * logoNames, logoFadeTimes and logoHoldTimes are parallel per-logo arrays. prepareLogoFrame needs
     * the other two, and logoImages, to be at least as long as logoNames.
     */
    private String[] logoNames = {"BNG_logo.png"};
    private int[] logoFadeTimes = {800, 800, 800};
    private int[] logoHoldTimes = {1000, 1000, 1000};
    private int[] logoBackgrounds = {16777215, 16777215, 16777215};
    /**
     * Per-image x,y offset pairs. Image i uses entries 2i and 2i+1, so image 1 is shifted 5 px
     * right.
     */
    private int[] logoOffsets = {0, 0, 5, 0, 0, 0};
    private boolean[] logoSkippable = {true, true, true};
    private Image[] logoImages;
    private int logoIndex;
    private int logoPhase;
    private int logoAlpha;
    private int logoTime;
    private int logoSkipped;
    private Image[] splashFrames = new Image[4];
    private int splashFrame = 0;
    private int lastDirection;
    private int savedDirection;
    private Font font;
    private Random random;
    private byte[] levelRow;
    private int[] directions;
    private int[] colorPalette;
    private boolean[] computerSlot;
    private int focusIndex;
    private String hintLine1;
    private String hintLine2;
    public int playerCount;
    private int currentPlayer;
    private int playerSlot;
    private int animFrame;
    private int playerSync;
    private int selectedMaze;
    private int loadedStage;
    private int spritesLoaded;
    private byte[][] playerStates;
    private boolean pausePending;
    private boolean highScores;
    private GameSession session;
    private AppScreen nextAppScreen;
    private String queryText;
    private String status;
    private int screenFrames;
    private boolean controllerActive;
    private boolean canAdvance;
    private boolean messageDone;
    private boolean nextRequestStart;
    private boolean thankYouScreenNext;
    private int programMenuState;
    private boolean redrawPending;
    private int precisionLoops;
    private long splashLastTime;
    private boolean visible;
    private int[] enemyX;
    private int[] enemyY;
    private int savedState;
    private int savedMenuIndex;
    private Vector commaList;
    private int heldKeyCode;
    public int lastKeyCode;
    private int latchedKeys;
    private boolean fireHeld;
    private boolean keyPolled;
    private boolean keyReleasedFlag;
    public Vector commandList;
    private String[] languageCodes;
    private String[] languageTable;
    private int lastRenderedState;
    private int lastScreen;
    private long lastFlashTime;
    private String[] errorMessages;
    private String rankingText;
    private byte rankingResult;
    private boolean submitAfterName;

    // Works out which logo is showing at the given time and its fade phase (in, hold, out) and alpha.
    private boolean prepareLogoFrame(int target) {
        // The timeline starts logoSkipped ms before target 0. Each logo takes logoFadeTimes[k] to fade
        // in, logoHoldTimes[k] to hold and logoFadeTimes[k] to fade out.
        int pos = -this.logoSkipped;
        int length;
        if ((length = this.logoNames.length) == 0) {
            return false;
        }
        // With 800 ms fades, a 1000 ms hold and logoSkipped 0: target 400 gives phase 0 and alpha
        // 127, 1200 gives phase 1 and 255, and 2000 gives phase 2 and 255 - 200*255/800 = 192.
        for (int k = 0; k < length; k++) {
            this.logoIndex = k;
            if (pos + this.logoFadeTimes[k] > target) {
                this.logoPhase = 0;
                break;
            }
            if ((pos += this.logoFadeTimes[k]) + this.logoHoldTimes[k] > target) {
                this.logoPhase = 1;
                break;
            }
            if ((pos += this.logoHoldTimes[k]) + this.logoFadeTimes[k] > target) {
                this.logoPhase = 2;
                break;
            }
            // Only a logo that is not the last advances past its fade-out, so the next logo's
            // fade-in starts where this one ends.
            if (k != length - 1) {
                pos += this.logoFadeTimes[k];
            } else if (pos + (this.logoFadeTimes[k] << 1) + this.logoHoldTimes[k] < target) {
                return false;
            }
        }
        this.logoTime = target - pos;
        // Once the last logo's fade-out is over, the sequence ends.
        if (this.logoIndex == length - 1 && this.logoPhase == 2 && this.logoTime >
                this.logoFadeTimes[this.logoIndex]) {
            return false;
        }
        // Images load on first use, and a collection is requested before loading any but the
        // first. A failed load leaves the slot null, so it is tried again on the next call.
        if (this.logoImages[this.logoIndex] == null) {
            if (this.logoIndex != 0) {
                this.logoImages[this.logoIndex] = null;
                System.gc();
            }
            try {
                this.logoImages[this.logoIndex] = Image.createImage(new StringBuffer().append("/").append(
                    this.logoNames[this.logoIndex]).toString());
            } catch (Exception e) {
            }
        }
        // logoAlpha ends up as an alpha from 0 to 255.
        if (this.logoPhase == 0) {
            this.logoAlpha = (target - pos) * 255 / this.logoFadeTimes[this.logoIndex];
        }
        if (this.logoPhase == 1) {
            this.logoAlpha = 255;
        }
        if (this.logoPhase == 2) {
            this.logoAlpha = 255 - (target - pos) * 255 / this.logoFadeTimes[this.logoIndex];
        }
        return true;
    }

    // Packs the current game variables and the eaten-dot bitmap into a player's state buffer.
    private void packState(byte[] state) {
        // Layout is byte 0, bytes 1-2, 3-4, 5, 6-8, a packed byte 9, byte 10, bytes 11-12, flag
        // byte 13 and bytes 14-17. switchPlayer reads the same offsets, so both must change
        // together.
        state[0] = (byte) gameVars[1];
        writeInt(gameVars[4], state, 1, 2);
        writeInt(gameVars[5], state, 3, 2);
        state[5] = (byte) gameVars[15];
        writeInt(gameVars[11], state, 6, 3);
        state[9] = (byte) gameVars[23];
        // Byte 9 holds gameVars[23] in bits 0-1, [28] in bits 2-3, [37] in bit 4 and [38] in bits
        // 5-6. Only [38] is masked here, so the others must already fit their fields or they spill
        // into their neighbours.
        state[9] |= gameVars[28] << 2;
        state[9] |= gameVars[37] << 4;
        state[9] |= (gameVars[38] & 3) << 5;
        state[10] = (byte) gameVars[25];
        writeInt(gameVars[85], state, 11, 2);
        state[13] = (byte) gameVars[72];
        state[13] |= gameVars[73] << 1;
        state[13] |= gameVars[75] << 2;
        writeInt(gameVars[35], state, 14, 4);
        int outPos = 18;
        int acc = 0;
        int srcPos = 0;
        // One bit per cell whose packedTiles code is 1, 2 or 7, eight cells per byte from byte 18,
        // first cell in bit 0. The buffer needs 18 + ceil(dotCount / 8) bytes.
        for (int k = 0; k < dotCount; k++) {
            int code;
            do {
                // packedTiles holds two 4-bit codes per byte, with the even index in the high
                // nibble.
                int sym = packedTiles[srcPos >> 1];
                if ((srcPos & 1) == 0) {
                    sym >>= 4;
                }
                code = sym & 0xf;
                srcPos++;
            } while (code != 1 && code != 2 && code != 7);
            int sym;
            if ((sym = this.tileMap[srcPos - 1] & 0xf) == 1 || sym == 2) {
                acc |= 0x80;
            }
            // A short last byte is shifted down so its first cell still lands in bit 0. With
            // dotCount = 10, cells 8 and 9 end up in bits 0 and 1 of byte 19.
            if (k == dotCount - 1 && (dotCount - 1 & 7) != 7) {
                acc >>>= 7 - (dotCount - 1 & 7);
            }
            // A byte is written after every eighth cell and after the last cell.
            if ((k & 7) != 7 && k != dotCount - 1) {
                acc >>>= 1;
            } else {
                state[outPos++] = (byte) (0xff & acc);
                acc = 0;
            }
        }
    }

    // Saves the current player's state and switches to the next player, restoring that player's state.
    private void switchPlayer() {
        packState(this.playerStates[this.currentPlayer]);
        // Visits each player at most once and stops at the first whose gameVars[1] is not 26. If
        // every player has 26, the loop takes playerCount steps and ends on the player it started
        // from.
        for (int remaining = this.playerCount - 1; remaining >= 0; remaining--) {
            this.currentPlayer++;
            if (this.currentPlayer >= this.playerCount) {
                this.currentPlayer = 0;
            }
            byte[] frame = this.playerStates[this.currentPlayer];
            // Bytes 0 and 5 come back sign-extended, so values above 127 stored there read back
            // negative. Byte 10 is read unsigned.
            gameVars[1] = frame[0];
            gameVars[4] = readInt(frame, 1, 2);
            gameVars[5] = readInt(frame, 3, 2);
            gameVars[15] = frame[5];
            gameVars[11] = readInt(frame, 6, 3);
            gameVars[23] = frame[9] & 3;
            gameVars[28] = frame[9] >> 2 & 3;
            gameVars[37] = frame[9] >> 4 & 1;
            gameVars[38] = frame[9] >> 5 & 3;
            gameVars[25] = 0xff & frame[10];
            gameVars[85] = readInt(frame, 11, 2);
            gameVars[72] = frame[13] & 1;
            gameVars[73] = frame[13] >> 1 & 1;
            gameVars[75] = frame[13] >> 2 & 1;
            gameVars[35] = readInt(frame, 14, 4);
            int pos = 18;
            int bits = 0;
            int src = 0;
            for (int k = 0; k < dotCount; k++) {
                if ((k & 7) == 0) {
                    // The byte is sign-extended, but only bit 0 is ever tested and at most seven
                    // shifts follow, so the extra high bits never matter.
                    bits = frame[pos++];
                } else {
                    bits >>>= 1;
                }
                int sym;
                do {
                    int code = packedTiles[src >> 1];
                    if ((src & 1) == 0) {
                        code >>= 4;
                    }
                    sym = code & 0xf;
                    src++;
                } while (sym != 1 && sym != 2 && sym != 7);
                int code = tileMap[src - 1] & 0xf;
                int flags;
                // A set bit ORs 2 into the low nibble for a cell whose packedTiles code is 2, and 1
                // otherwise. A clear bit drops the low two bits. Bits above the low nibble of the
                // tileMap entry are kept.
                if ((bits & 1) != 0) {
                    if (sym == 2) {
                        flags = code | 2;
                    } else {
                        flags = code | 1;
                    }
                } else {
                    flags = code & ~3;
                }
                tileMap[src - 1] = tileMap[src - 1] & ~0xf | flags;
            }
            // Capped at 20 before it indexes currentLevels.
            gameVars[34] = gameVars[25];
            if (gameVars[34] > 20) {
                gameVars[34] = 20;
            }
            levelRow = currentLevels[gameVars[34]];
            gameVars[0] = 2;
            MenuPainter.redrawFrames = 1;
            if (gameVars[1] != 26) {
                break;
            }
        }
        refreshComputerSlots();
    }

    // Reads a big-endian unsigned value of count bytes.
    private static int readInt(byte[] data, int pos, int count) {
        // Bytes 0x01, 0x2C read with count 2 give 300. With count 4 the top bit lands in the sign,
        // so the result can be negative.
        int result = 0;
        for (; count > 0; count--) {
            result = result << 8 | 0xff & data[pos++];
        }
        return result;
    }

    // Writes value as count big-endian bytes starting at start.
    private static void writeInt(int value, byte[] data, int start, int count) {
        // Keeps only the low count bytes of value. 300 with count 2 writes 0x01, 0x2C, while 70000
        // with count 2 loses its top byte and writes 0x11, 0x70.
        int end = start + count;
        for (; count > 0; count--) {
            end--;
            data[end] = (byte) value;
            value >>>= 8;
        }
    }

    public final void showNotify() {
        // If the clock moved back while the canvas was hidden, the stored time is pulled back so
        // later differences against it are not negative.
        if (System.currentTimeMillis() < this.lastFrameTime) {
            this.lastFrameTime = System.currentTimeMillis();
        }
        this.pausePending = true;
        MenuPainter.redrawFrames = 3;
        this.visible = true;
    }

    public final void hideNotify() {
        this.pausePending = true;
        this.visible = false;
        try {
            // Level 0 stops any backlight flashing. Failures are ignored so hiding never throws.
            Display.getDisplay(this.midlet).flashBacklight(0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveRecord() {
        DataOutputStream out = null;
        RecordStore record = null;
        try {
            // The record is the 42 bytes of saveData followed by rankingText as modified UTF-8 with
            // a two-byte length prefix. rankingText must not be null.
            record = RecordStore.openRecordStore("vs_pacman", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (out = new DataOutputStream(buffer)).write(saveData, 0, 42);
            out.writeUTF(this.rankingText);
            byte[] data = buffer.toByteArray();
            // setRecord replaces record 1 and throws if that record does not exist yet. Every
            // exception here is swallowed, so a failed save is silent.
            record.setRecord(1, data, 0, data.length);
            record.closeRecordStore();
        } catch (Exception e) {
            try {
                if (record != null) {
                    record.closeRecordStore();
                }
                if (out != null) {
                    out.close();
                }
                return;
            } catch (Exception ex) {
                return;
            }
        } catch (Throwable e) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
            }
            throw e;
        }
        try {
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public GameState(Pacman midlet) {
        this.suspendMessages = new String[]{"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT " +
            "ORIENTATION TO RESUME."};
        this.chompSound = 2;
        this.running = true;
        this.blankCommand = new Command(" ", Command.SCREEN, 2);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.directions = new int[10];
        // ARGB with full alpha; -65536 is 0xFFFF0000.
        this.colorPalette = new int[]{-65536, -18210, -16711714, -18361, -16712192};
        this.computerSlot = new boolean[4];
        this.loadedStage = -1;
        this.spritesLoaded = -1;
        this.playerStates = new byte[5][];
        this.pausePending = false;
        this.queryText = "";
        this.status = "";
        this.screenFrames = 0;
        this.programMenuState = -1;
        this.redrawPending = false;
        this.splashLastTime = 0L;
        this.visible = true;
        this.enemyX = new int[4];
        this.enemyY = new int[4];
        this.commaList = new Vector(10, 1);
        this.heldKeyCode = 9999;
        this.keyPolled = false;
        this.keyReleasedFlag = false;
        this.commandList = new Vector(5, 1);
        this.languageTable = new String[]{"en", "ENGLISH", "LANGUAGE", "de", "DEUTSCH", "SPRACHE", "es",
            "ESPA\u00d1OL", "IDIOMA", "fr", "FRAN\u00c7AIS", "LANGUE", "it", "ITALIANO", "LINGUA", "nl", "NEDERLANDS",
                "TAAL", "da", "DANSK", "?!?!", "pt", "PORTUGUESE", "IDIOMA"};
        this.lastRenderedState = 9999;
        this.lastScreen = -999;
        this.errorMessages = null;
        this.rankingText = "";
        this.rankingResult = 0;
        this.submitAfterName = false;
        setFullScreenMode(true);
        gameVars[3] = -2;
        this.midlet = midlet;
    }

    // Replaces %0, %1, ... in result with the '|'-separated arguments carried in template.
    private static String formatMessage(String template, String result) {
        // template is the key followed by '|'-terminated arguments. For example,
        // "CONNECTINGTO|PHONE|" fills %0 with "PHONE". Text after the last '|' is dropped.
        int pos = -1;
        int prev = -1;
        int index = 0;
        while ((pos = template.indexOf("|", pos + 1)) != -1) {
            if (prev != -1) {
                String piece = template.substring(prev, pos);
                // Every %n up to the argument count must appear in result, or indexOf gives -1 and
                // substring throws. Markers are two characters wide, so only %0 to %9 work.
                int marker = result.indexOf(new StringBuffer().append("%").append(index).toString());
                result = new StringBuffer().append(result.substring(0, marker)).append(piece).append(result.substring
                    (marker + 2, result.length())).toString();
                index++;
            }
            prev = pos + 1;
        }
        return result.toUpperCase();
    }

    private String translate(String key) {
        if (key == null) {
            return null;
        }
        if (key.equals("CONTROLLER")) {
            return StringTable.strings[129];
        }
        if (key.equals("CONNECTTOLAST")) {
            return StringTable.strings[130];
        }
        if (key.equals("QUICKCONNECT")) {
            return StringTable.strings[131];
        }
        if (key.equals("SEARCHANDCONNECT")) {
            return StringTable.strings[132];
        }
        if (key.equals("DISCONNECT")) {
            return StringTable.strings[133];
        }
        if (key.equals("SEARCHINGFORDEVICES")) {
            return StringTable.strings[134];
        }
        // Keys with arguments are matched with indexOf because they carry the '|' suffix. The
        // first matching test wins, and argument text is searched too.
        if (key.indexOf("SEARCHINGFORDEVICESFOUND") != -1) {
            return formatMessage(key, StringTable.strings[135]);
        }
        if (key.indexOf("LOOKINGUPFORDEVICENAMES") != -1) {
            return formatMessage(key, StringTable.strings[136]);
        }
        if (key.equals("CANCELLINGDEVICESEARCH")) {
            return StringTable.strings[137];
        }
        if (key.equals("NODEVICESFOUND")) {
            return StringTable.strings[138];
        }
        if (key.indexOf("CONNECTINGTO") != -1) {
            return formatMessage(key, StringTable.strings[139]);
        }
        if (key.indexOf("CONNECTEDTO") != -1) {
            return formatMessage(key, StringTable.strings[140]);
        }
        if (key.equals("FAILEDTOCONNECT")) {
            return StringTable.strings[141];
        }
        if (key.indexOf("DISCONNECTINGFROM") != -1) {
            return formatMessage(key, StringTable.strings[142]);
        }
        if (key.indexOf("DISCONNECTEDFROM") != -1) {
            return formatMessage(key, StringTable.strings[143]);
        }
        if (key.equals("FAILEDTODISCONNECT")) {
            return StringTable.strings[144];
        }
        if (key.equals("OK")) {
            return StringTable.strings[145];
        }
        if (key.equals("CANCEL")) {
            return StringTable.strings[146];
        }
        if (key.equals("BACK")) {
            return StringTable.strings[147];
        }
        if (key.equals("AUTOCONNECTON")) {
            return StringTable.strings[148];
        }
        if (key.equals("AUTOCONNECTOFF")) {
            return StringTable.strings[149];
        }
        if (key.equals("AUTOCONNECTENABLED")) {
            return StringTable.strings[150];
        }
        if (key.equals("AUTOCONNECTDISABLED")) {
            return StringTable.strings[151];
        }
        if (key.equals("SELECT")) {
            return StringTable.strings[58];
        }
        if (key.equals("RETRY")) {
            return StringTable.strings[152];
        }
        if (key.equals("UNABLE0")) {
            return StringTable.strings[153];
        }
        if (key.equals("UNABLE1")) {
            return StringTable.strings[154];
        }
        if (key.equals("UNABLE2")) {
            return StringTable.strings[155];
        }
        if (key.equals("UNABLE3")) {
            return StringTable.strings[156];
        }
        if (key.equals("UNABLE4")) {
            return StringTable.strings[157];
        }
        if (key.equals("CONNECTIONLOST")) {
            return StringTable.strings[158];
        }
        if (key.equals("AUTOCONNECTMESSAGE")) {
            return StringTable.strings[159];
        }
        // Unknown keys fall back to the key in upper case.
        return key.toUpperCase();
    }

  private boolean updateScreen() {
      nextAppScreen = GameSession.resumeState.nextScreen();
      repaint();
      serviceRepaints();
      switch (nextAppScreen.type) {
      case 0: {
        final UsernameScreen idleScreen = (UsernameScreen) nextAppScreen;
        // nextRequestStart confirms and queues the thank-you screen. A state of -1 proceeds.
        // Otherwise the state becomes -1 and either the thank-you screen or menu 15 is shown.
        if (nextRequestStart) {
          programMenuState = 0;
          repaint();
          serviceRepaints();
          idleScreen.confirm();
          nextRequestStart = false;
          thankYouScreenNext = true;
        }
        else if (programMenuState == -1) {
          programMenuState = 0;
          idleScreen.proceed();
        }
        else {
          programMenuState = -1;
          if (thankYouScreenNext) {
            thankYouScreenNext = false;
            showThankYouScreen();
          }
          else {
            gameVars[3] = 52;
            MenuPainter.currentMenu = 15;
            MenuPainter.currentItem = MenuPainter.indexOfItem(129);
            MenuPainter.iconMenu = true;
          }
          controllerActive = false;
          thankYouScreenNext = false;
        }
        screenFrames = 0;
        break;
      }
      case 1: {
        final ChoiceScreen choiceScreen = (ChoiceScreen) nextAppScreen;
        queryText = translate(choiceScreen.title);
        status = "";
        if (session.shownScreen != nextAppScreen) {
          if (thankYouScreenNext)
            choiceScreen.cancel();
          else {
            gameVars[3] = 65;
            final String[] menuItems = choiceScreen.options;
            MenuPainter.iconMenu = true;
            MenuPainter.currentMenu = 20;
            // A null first option cannot be selected, so the cursor starts on the second one.
            MenuPainter.currentItem = menuItems[0] != null ? 0 : 1;
            MenuPainter.labels[20] = StringTable.prepare(queryText);
            MenuPainter.items[20] = new String[menuItems.length];
            for (int i = 0; i < menuItems.length; i++) {
              final String item = translate(menuItems[i]);
              MenuPainter.items[20][i] = item;
            }
            MenuPainter.resetCounters();
            MenuPainter.scrollOffset = 0;
            MenuPainter.redrawFrames = 3;
          }
        }
        screenFrames = 0;
        break;
      }
      case 2: {
        final MessageScreen messageScreen = (MessageScreen) nextAppScreen;
        queryText = translate(messageScreen.title);
        status = translate(messageScreen.text);
        // The text and spinner are refilled when a new screen appears, or when the low two bits of
        // gameVars[6] are zero, which happens for one value in four.
        if (session.shownScreen != nextAppScreen || (gameVars[6] & 0x3) == 0) {
          // The wrapped text must fit in lines[14] minus its last eight rows. Longer text is
          // overwritten by the spinner or runs past the array.
          final String[] statusItems = StringTable.wrap(StringTable.prepare(status), 206);
          for (int i = 0; i < statusItems.length; i++)
            TimerService.lines[14][i] = statusItems[i];
          final int splashLength = TimerService.lines[14].length;
          for (int i = statusItems.length; i < splashLength - 8; i++)
            TimerService.lines[14][i] = "";
          // the last eight lines hold the animated spinner
          for (int i = splashLength - 8; i < splashLength; i++)
            TimerService.lines[14][i] = spinnerFrames[(gameVars[6] + i)
                % spinnerFrames.length];
        }
        if (session.shownScreen != nextAppScreen) {
          TimerService.messageIndex = 14;
          gameVars[3] = 60;
          TimerService.scrollOffset = 0;
          MenuPainter.redrawFrames = 3;
        }
        canAdvance = messageScreen.canContinue();
        messageDone = messageScreen.finished;
        if (messageDone) {
          programMenuState = 0;
          messageScreen.close();
        }
        else if (heldKeyCode == -3 && messageScreen.canContinue()) {
          messageScreen.dismiss();
        }
        screenFrames = 0;
        break;
      }
      case 3: {
        final StatusScreen statusScreen = (StatusScreen) nextAppScreen;
        queryText = translate(statusScreen.title);
        status = translate(statusScreen.text);
        if (session.shownScreen != nextAppScreen) {
          gameVars[3] = 66;
          MenuPainter.iconMenu = false;
          MenuPainter.currentMenu = 21;
          MenuPainter.labels[21] = StringTable.prepare(queryText);
          MenuPainter.items[21] = StringTable.wrap(StringTable.prepare(status), 206);
          MenuPainter.resetCounters();
          MenuPainter.scrollOffset = 0;
          MenuPainter.currentItem = 0;
          MenuPainter.redrawFrames = 3;
          repaint();
          serviceRepaints();
        }
        // The status screen stays up until screenFrames reaches 255 or heldKeyCode is -4.
        if (screenFrames < 255 && heldKeyCode != -4) {
          break;
        }
        if (statusScreen.code != 0) {
          programMenuState = 0;
        }
        statusScreen.dismiss();
        break;
      }
      default:
        break;
    }
    // Recording the shown screen makes each setup block above run only once per screen.
    session.shownScreen = nextAppScreen;
    return false;
  }

  // The closing page of the controller flow (after confirm()); Back returns to the CONTROLLER
  // item of the options menu, where the flow's other end goes.
  private void showThankYouScreen() {
    TimerService.messageIndex = 14;
    MenuPainter.iconMenu = true;
    backMenu = 15;
    backItem = 129;
    backState = 52;
    gameVars[3] = 5;
  }

  // maps a drag vector to a direction code (-1 to -4), 9999 when there is no movement
  public static int classifyDirection(final int x, final int y,
      final int imageWidth, final int imageHeight) {
    if (x == 0 && y == 0) {
      return 9999;
    }
    // Order matters: the exact diagonals x == -y and x == y meet the first test that matches. For
    // example, (3,-3) returns -4, not -1, and (-2,-2) returns -3, not -1. The eight tests cover
    // every nonzero vector.
    if (((x >= 0) && (y <= 0)) && (x >= -y)) {
      return -4;
    }
    if (((x >= 0) && (y >= 0)) && (x >= y)) {
      return -4;
    }
    // An example for this branch: (0,-4) fails the two tests above and returns -1, while (0,4)
    // falls through to return -2.
    if (((x >= 0) && (y <= 0)) && (x <= -y)) {
      return -1;
    }
    if (((x >= 0) && (y >= 0)) && (x <= y)) {
      return -2;
    }
    if (((x <= 0) && (y <= 0)) && (-x >= -y)) {
      return -3;
    }
    if (((x <= 0) && (y >= 0)) && (-x >= y)) {
      return -3;
    }
    if (((x <= 0) && (y <= 0)) && (-x <= -y)) {
      return -1;
    }
    if (((x <= 0) && (y >= 0)) && (-x <= y)) {
      return -2;
    }
    return 9999;
  }

  private void resetSaveData() {
    saveData[27] = -1;
    final char[] nameBuffer = new char[7];
    for (int i = 6; i >= 0; i--) {
      nameBuffer[i] = ' ';
    }
    for (int slot = 0; slot < 4; slot++) {
      // This clears four 4-byte fields at offsets 1, 5, 9 and 13. The defaultHiScore write below
      // must come after it so it is not cleared.
      writeInt(0, saveData, 1 + (slot << 2), 4);
    }
    if (rankingOn)
    {
      writeInt(defaultHiScore, saveData, 1, 4);
    }
    saveData[25] = 0;
    saveData[26] = 0;
    // The name is written as seven spaces at offset 28.
    writeName(nameBuffer, 0, saveData, 28);
  }

    public final void run()
    {
        // serviceRepaints blocks until the paint has finished, so each startup step appears on
        // screen before the next one starts.
        repaint();
        serviceRepaints();
        this.soundPlayer = new SoundPlayer();
        TextPainter.font.step(1);
        repaint();
        serviceRepaints();
        TextPainter.font.step(2);
        repaint();
        serviceRepaints();
        TextPainter.font.step(3);
        repaint();
        serviceRepaints();
        gameVars[92] = TextPainter.font.lineHeight((byte) 1);
        this.moveShift = Integer.parseInt(readAppProperty("NAMCO-DDSS"));
        // A shift of 8 gives a scale of 256. The property must be present and numeric, because
        // parseInt throws otherwise and run() ends here.
        this.moveStep = 1 << this.moveShift;
        this.precisionLoops = Integer.parseInt(readAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
        this.upscoreHtml = readAppProperty("NAMCO-UPSCORE-HTML");
        if (this.upscoreHtml != null)
        {
            // The property must be non-empty. Any value not starting with n or N enables the
            // feature.
            char first = this.upscoreHtml.charAt(0);
            this.rankingOn = first != 'n' && first != 'N';
        }
        // The property must be present, since equals is called on the returned value.
        this.authEnabled = readAppProperty("NAMCO-AUTHON").equals("Y");
        this.authenticator = new Authenticator(readAppProperty("NAMCO-AUTHON"), readAppProperty("NAMCO-URL"), new StringBuffer().append(readAppProperty("NAMCO-AUTH-HTML")).append("&v=").append(readAppProperty("MIDlet-Version")).toString(), readAppProperty("NAMCO-AUTH-CMAX"), readAppProperty("NAMCO-AUTH-TMAX"));
        // Integer division drops the last digit: a value of 50000 gives 5000.
        this.defaultHiScore = Integer.parseInt(readAppProperty("NAMCO-HISCORE")) / 10;
        // playerStates must already hold at least five rows; only rows 0 to 4 get 98-byte buffers
        // here.
        for (int i = 4; i >= 0; i--)
        {
            this.playerStates[i] = new byte[98];
        }
        // stepX and stepY are the same array objects as rows 7 and 8 of actorTable,
        // not copies. Filling actorTable from data.dat later therefore fills them too, so this
        // aliasing must happen before that load and those rows must never be replaced with new
        // arrays.
        this.stepX = this.actorTable[7];
        this.stepY = this.actorTable[8];
        this.lastFrameTime = System.currentTimeMillis();
        this.random = new Random();
        this.messageLine1 = "";
        this.messageLine0 = "";
        this.okCommand = new Command("OK", Command.OK, 2);
        repaint();
        serviceRepaints();
        // The layout assumes a 240x320 screen, minus the height TextPainter reserves at the
        // bottom.
        gameVars[60] = 320 - gameVars[92];
        gameVars[59] = 240;
        this.catalogue = new AudioPlayer(this);
        this.scoreClient = new ScoreClient(this);
        if ("true".equals(Pacman.instance.midlet.getAppProperty("High-Scores")))
            this.highScores = true;
        else
            this.highScores = false;
        repaint();
        serviceRepaints();
        int recordCount = 0;
        try
        {
            // Opening with create set to true makes the store exist afterwards. Any failure leaves
            // recordCount at 0, so the first-run path below runs.
            RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
            recordCount = store.getNumRecords();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        if (recordCount == 0)
        {
            // first run: create the save record with default settings
            saveData[0] = 2;
            // gameVars[40] mirrors saveData[0]: 2 means sound on and 1 means off.
            gameVars[40] = 2;
            resetSaveData();
            DataOutputStream out = null;
            RecordStore store = null;
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);
                // The record layout is 42 bytes of saveData followed by the player name in
                // modified UTF-8. The reader below must match this order.
                out.write(saveData, 0, 42);
                out.writeUTF(this.rankingText);
                byte[] record = baos.toByteArray();
                store = RecordStore.openRecordStore("vs_pacman", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
                try
                {
                    if (store != null)
                        store.closeRecordStore();
                }
                catch (Exception ex3)
                {
                }
            }
            finally
            {
                try
                {
                    if (out != null)
                        out.close();
                }
                catch (Exception ex2)
                {
                }
            }
        }
        else
        {
            DataInputStream in = null;
            try
            {
                RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
                // Record ID 1 is the first record ever added, which is the one the first-run path
                // creates.
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                if (record != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    in = new DataInputStream(bais);
                    in.read(saveData, 0, 42);
                    this.rankingText = in.readUTF();
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    if (in != null)
                        in.close();
                }
                catch (Exception ex2)
                {
                }
            }
            gameVars[40] = saveData[0];
        }
        repaint();
        serviceRepaints();
        try
        {
            int length = this.logoNames.length;
            if (length != 0)
            {
                this.logoImages = new Image[length];
                this.logoImages[0] = Image.createImage(new StringBuffer().append("/").append(this.logoNames[0]).toString());
            }
        }
        catch (Exception ex)
        {
        }
        repaint();
        serviceRepaints();
        // State 2 is used only while the logos play; the previous state is put back once they
        // finish.
        int savedState = gameVars[3];
        gameVars[3] = 2;
        readKeyState();
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        int logoStart = (int) System.currentTimeMillis();
        while (this.running && prepareLogoFrame((int) System.currentTimeMillis() - logoStart))
        {
            repaint();
            serviceRepaints();
            Thread.yield();
            // [7] current keys, [8] previous keys, [9] newly pressed keys
            gameVars[8] = gameVars[7];
            gameVars[7] = readKeyState() | this.latchedKeys;
            // A bit counts as newly pressed only if it is set now and was clear last pass.
            // Previous 0x100 and current 0x104 gives 0x004.
            gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            // 0x100 is the select key; the select command is mapped to the same value (256) on the
            // sound menu.
            if ((gameVars[9] & 0x100) != 0)
            {
                firePressed = false;
                // skip the remaining fade-in, hold and fade-out time of the current logo
                if (this.logoPhase == 0 && this.logoSkippable[this.logoIndex] && this.logoAlpha > 15)
                {
                    // Phase 0 (fade-in) skips the rest of the fade-in, the whole hold and the
                    // fade-out. With fade 800, hold 1000 and 300 ms elapsed, that adds 1000 + 1600
                    // - 300 = 2300 ms. The skip is ignored during the first 16 frames of a logo.
                    this.logoSkipped += this.logoHoldTimes[this.logoIndex] + (2 * this.logoFadeTimes[this.logoIndex] - this.logoTime);
                }
                if (this.logoPhase == 1)
                {
                    // Phase 1 (hold) skips the rest of the hold plus the fade-out. With hold 1000,
                    // 400 ms elapsed and fade 800, that adds 1400 ms.
                    this.logoSkipped += this.logoHoldTimes[this.logoIndex] - this.logoTime + this.logoFadeTimes[this.logoIndex];
                }
                if (this.logoPhase == 2)
                {
                    // Phase 2 (fade-out) skips only what is left of the fade. With 800 ms and 500
                    // ms elapsed, that adds 300 ms.
                    this.logoSkipped += this.logoFadeTimes[this.logoIndex] - this.logoTime;
                }
            }
        }
        gameVars[3] = savedState;
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        this.latchedKeys = 0;
        gameVars[42] = 0;
        // gameVars[42] is the loading percentage drawn in state 50.
        gameVars[3] = 50;
        try
        {
            String[] names = { "/s1.png", "/s3.png", "/s2.png" };
            for (int i = 0; i < names.length; i++)
            {
                this.splashFrames[i] = Image.createImage(names[i]);
                gameVars[42] += 10;
                this.splashFrame = i;
                repaint();
                serviceRepaints();
            }
            // Slot 3 reuses slot 1, so a four-frame cycle shows s1, s3, s2, s3.
            this.splashFrames[3] = this.splashFrames[1];
        }
        catch (Exception ex)
        {
        }
        long startTime = System.currentTimeMillis();
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        repaint();
        serviceRepaints();
        if (this.running)
        {
            try
            {
                if (this.running)
                {
                    try
                    {
                        this.suspendMessages = StringTable.wrap(this.suspendMessages, 320);
                        MenuPainter.selectorStrip = Image.createImage("/menu_buttons.png");
                        MenuPainter.titleBand = Image.createImage("/menu_header.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.borderLeft = Image.createImage("/menu_left_border.png");
                        MenuPainter.borderRight = Image.createImage("/menu_right_border.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.softKeyBar = Image.createImage("/menu_softkeys.png");
                        MenuPainter.menuHeader = Image.createImage("/menu_top.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.scrollArrows = Image.createImage("/scroll_arrows.png");
                        MenuPainter.titleImage = Image.createImage("/tilte_screen.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.logoImage = Image.createImage("/NAMCO_logo.png");
                    }
                    catch (Exception ex)
                    {
                    }
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                }
                if (this.running)
                {
                    this.bannerSheet = Image.createImage("/mp.png");
                    // Progress steps so far are three splash images at 10 each, then menu images
                    // 10, banner 10, cabinet 5, tiles 10 and data 10. That totals 75 before the
                    // sound loop adds 3 per pass.
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                }
                if (this.running)
                {
                    this.cutSceneSheet = Image.createImage("/cb.png");
                    gameVars[42] += 5;
                    repaint();
                    serviceRepaints();
                }
                if (this.running)
                {
                    try
                    {
                        // Each tile is two bytes, so 396 tiles need 792 bytes. The 12 bytes read
                        // into spriteOffsets first are the sprites' draw offsets, read before the tile data.
                        byte[] raw = new byte[spriteRects.length << 1];
                        InputStream is = getClass().getResourceAsStream("/g.dat");
                        is.read(spriteOffsets);
                        is.read(raw);
                        try
                        {
                            if (is != null)
                                is.close();
                        }
                        catch (IOException ex)
                        {
                        }
                        for (int i = 0; i < spriteRects.length; i++)
                        {
                            // Tile i is read from bytes 2i and 2i+1, so tile 5 comes from offsets
                            // 10 and 11.
                            spriteRects[i] = (short) readInt(raw, i << 1, 2);
                        }
                        this.spriteSheet = Image.createImage("/g.png");
                        // spritesLoaded is set only when the tile data and sprite sheet both loaded; an
                        // exception above leaves it unset.
                        this.spritesLoaded = 8;
                    }
                    catch (Exception ex)
                    {
                    }
                }
                gameVars[42] += 10;
                repaint();
                serviceRepaints();
                if (this.running)
                {
                    // 268 bytes is exactly 11*4 colour bytes plus 7*8 ghost bytes plus 21*8 key
                    // bytes (44 + 56 + 168). The three loops below must consume it in this order.
                    byte[] buffer = new byte[268];
                    InputStream is = getClass().getResourceAsStream("/data.dat");
                    is.read(buffer);
                    is.close();
                    int pos = 0;
                    for (int row = 0; row < 11; row++)
                    {
                        for (int col = 0; col < 4; col++)
                        {
                            this.actorTable[row][col] = buffer[pos++];
                        }
                    }
                    for (int row = 0; row < 7; row++)
                    {
                        for (int col = 0; col < 8; col++)
                        {
                            this.speedTable[row][col] = buffer[pos++];
                        }
                    }
                    // stored column by column
                    for (int col = 0; col < 8; col++)
                    {
                        for (int row = 0; row < 21; row++)
                        {
                            this.levelTable[row][col] = buffer[pos++];
                        }
                    }
                    // Rows 1 to 20 are shared with levelTable, because arraycopy on a 2D array
                    // copies row references. Row 0 gets its own 8-byte copy so that setting index
                    // 6 below leaves levelTable[0] untouched.
                    System.arraycopy(this.levelTable, 1, this.animationFrames, 1, 20);
                    this.animationFrames[0] = new byte[8];
                    System.arraycopy(this.levelTable[0], 0, this.animationFrames[0], 0, 8);
                    this.animationFrames[0][6] = 1;
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                    int[] priorities = new int[] { 1, 0, 0, 2, 4, 2, 3, 1 };
                    int[] loops = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
                    int[] volumes = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                    String[] files = new String[8];
                    repaint();
                    serviceRepaints();
                    for (int i = 0; i < 8; i++)
                    {
                        files[i] = new StringBuffer().append("snd/p").append(i).append(".mid").toString();
                    }
                    repaint();
                    serviceRepaints();
                    this.soundPlayer.loadSoundsByName(files, volumes, priorities, loops);
                    repaint();
                    serviceRepaints();
                    int remaining = 1;
                    // The first pass marks the player prepared and reports its track count; the
                    // second pass reports 0 and ends the loop. If the block throws, remaining
                    // stays 1 and the loop repeats. Each pass nudges the progress bar, which is
                    // capped back to 100 afterwards.
                    while (this.running && remaining > 0)
                    {
                        try
                        {
                            if (!this.soundPlayer.initialized)
                            {
                                this.soundPlayer.initialized = true;
                                remaining = this.soundPlayer.filenames.length;
                            }
                            else
                            {
                                remaining = 0;
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                        if (gameVars[42] < 100)
                        {
                            gameVars[42] += 3;
                        }
                        repaint();
                        serviceRepaints();
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            catch (Exception ex)
            {
            }
            if (this.running)
            {
                gameVars[42] = 100;
                // keep the loading screen up for at least two seconds
                while (System.currentTimeMillis() - startTime < 2000L)
                {
                    repaint();
                    serviceRepaints();
                }
                MenuLayout.initLayout(24);
                MenuLayout.enabled[6] = true;
                loadLanguages();
                String localize = readAppProperty("NAMCO-RUNTIME-LOCALIZE");
                String localeStr;
                // Only the first two characters of the platform locale are used, so "en-US"
                // becomes "en". Matching is a substring search in the available-languages list.
                if (localize != null && localize.charAt(0) == 'Y')
                {
                    localeStr = System.getProperty("microedition.locale");
                }
                else
                {
                    localeStr = null;
                }
                if (localeStr != null)
                {
                    localeStr = localeStr.substring(0, 2);
                }
                if (localeStr == null || readAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(localeStr) == -1)
                {
                    localeStr = readAppProperty("NAMCO-DEFAULT-LANGUAGE");
                }
                if (localeStr != null)
                {
                    this.config = new StringTable(localeStr, this.catalogue.hasCatalogue(), this.highScores);
                }
                else if (saveData[27] < this.languageCodes.length && saveData[27] != -1)
                {
                    this.config = new StringTable(this.languageCodes[saveData[27]], this.catalogue.hasCatalogue(), this.highScores);
                }
                else
                {
                    gameVars[3] = 0;
                    chooseLanguage();
                }
                createCommands();
                if (this.highScores)
                {
                    MenuPainter.disabledItems[1] = new boolean[8];
                    int previousMenu = MenuPainter.currentMenu;
                    MenuPainter.currentMenu = 1;
                    // The slot is found under either label, 128 or 60, so it is located whichever
                    // text it currently shows. saveData[26] then decides which label it gets.
                    int item = MenuPainter.indexOfItem(128);
                    if (item == -1)
                    {
                        item = MenuPainter.indexOfItem(60);
                    }
                    if (saveData[26] == 1)
                    {
                        MenuPainter.items[1][item] = StringTable.strings[128];
                    }
                    else
                    {
                        MenuPainter.items[1][item] = StringTable.strings[60];
                    }
                    MenuPainter.currentMenu = previousMenu;
                    MenuPainter.resetCounters();
                }
                if (this.running)
                {
                    if (this.authEnabled)
                    {
                        this.messageLine0 = StringTable.strings[62];
                        this.messageLine1 = StringTable.strings[63];
                        gameVars[3] = 19;
                        repaint();
                    }
                    // wait until the authentication finishes; without authentication it passes at once
                    while (this.authenticator.status == -3)
                    {
                        if (!this.authenticator.authOn.equals("Y"))
                        {
                            this.authenticator.status = 1;
                        }
                    }
                    // Statuses -2, -1 and 0 each show their own pair of message strings. Status 2
                    // shows a notice for four seconds, and any other positive status continues
                    // straight on.
                    if (this.authenticator.status <= 0)
                    {
                        switch (this.authenticator.status)
                        {
                        case -2:
                            this.messageLine0 = StringTable.strings[68];
                            this.messageLine1 = StringTable.strings[69];
                            break;
                        case -1:
                            this.messageLine0 = StringTable.strings[70];
                            this.messageLine1 = StringTable.strings[71];
                            break;
                        case 0:
                            this.messageLine0 = StringTable.strings[64];
                            this.messageLine1 = StringTable.strings[67];
                            break;
                        default:
                            break;
                        }
                        gameVars[3] = 19;
                        repaint();
                        serviceRepaints();
                        // authentication failed: stay on the message until the game is closed
                        while (this.running)
                        {
                            Thread.yield();
                        }
                    }
                    else if (this.authenticator.status == 2)
                    {
                        this.messageLine0 = this.config.noticeTitle;
                        this.messageLine1 = this.config.noticeText;
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(4000L);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    int width = gameVars[59];
                    int height = gameVars[60];
                    MenuPainter.wrapLabels(this.font, width - 2, height);
                    // The text is wrapped to 34 pixels less than the width, which is 206 on a
                    // 240-pixel screen.
                    StringTable.lines[3] = StringTable.wrap(StringTable.lines[3], width - 34);
                    StringTable.lines[4] = StringTable.wrap(StringTable.lines[4], width - 34);
                    this.messageLine0 = StringTable.strings[76];
                    this.messageLine1 = readAppProperty("NAMCO-AUTHON");
                    // Only a value starting with Y shows string 53 on the second line; otherwise
                    // that line is blank.
                    if (this.messageLine1 != null && this.messageLine1.charAt(0) == 'Y')
                    {
                        this.messageLine1 = StringTable.strings[53];
                    }
                    else
                    {
                        this.messageLine1 = "";
                    }
                }
                // Menu 14 is the sound question, shown in state 51 with the first item selected.
                MenuPainter.currentMenu = 14;
                MenuPainter.currentItem = 0;
                gameVars[3] = 51;
                MenuPainter.redrawFrames = 3;
                Thread.yield();
                this.heldKeyCode = 9999;
                readKeyState();
                // sound on/off question
                while (this.running)
                {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    gameVars[8] = gameVars[7];
                    gameVars[7] = readKeyState() | this.latchedKeys;
                    gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
                    int pressed = gameVars[9];
                    // The select soft command counts as a press of the 0x100 key, so it confirms
                    // the current item.
                    if (this.pendingCommand == this.selectCommand)
                    {
                        pressed = 256;
                    }
                    if (!MenuPainter.handleKey(pressed))
                    {
                        continue;
                    }
                    this.pendingCommand = null;
                    // Item 0 turns sound on. saveData[0] is updated in memory only; nothing is
                    // written to the record store here.
                    if (MenuPainter.currentItem == 0)
                    {
                        gameVars[40] = 2;
                        MenuPainter.items[15][0] = StringTable.strings[104];
                        this.soundPlayer.resumeApp();
                        saveData[0] = (byte) gameVars[40];
                    }
                    else
                    {
                        gameVars[40] = 1;
                        MenuPainter.items[15][0] = StringTable.strings[105];
                        this.soundPlayer.pauseApp();
                        saveData[0] = (byte) gameVars[40];
                    }
                    break;
                }
                showTitle();
                this.heldKeyCode = 9999;
                gameVars[9] = 0;
                gameVars[7] = 0;
                gameVars[8] = 0;
                keysCleared = true;
                gameVars[6] = 0;
                this.session = new GameSession(this);
                // The setup must prepare, register and attach to the session before the save slot
                // is read. A resume state is built only when a slot exists.
                SessionSetup setup = new SessionSetup(1);
                setup.prepare(this.session);
                setup.register(this.session);
                setup.attach(this.session);
                SaveSlot slot = SaveSlot.load(this.midlet);
                if (slot != null)
                {
                    GameSession.resumeState = ResumeState.from(setup, slot);
                }
                initSession();
                if (GameSession.resumeState.isActive())
                {
                    // a saved game exists: show the resume screen with a progress bar
                    this.nextRequestStart = true;
                    this.controllerActive = true;
                    int length = TimerService.lines[14].length;
                    // Only the last 8 lines of message 14 show progress frames, each offset by its
                    // index and the frame counter so the marker appears to move. With 10 lines and
                    // counter 0, lines 2 to 9 get frames 2, 3, 4, 5, 0, 1, 2, 3.
                    for (int i = 0; i < length - 8; i++)
                    {
                        TimerService.lines[14][i] = "";
                    }
                    for (int i = length - 8; i < length; i++)
                    {
                        TimerService.lines[14][i] = spinnerFrames[(gameVars[6] + i) % spinnerFrames.length];
                    }
                    TimerService.messageIndex = 14;
                    gameVars[3] = 60;
                }
                // Splash frames are dropped and a collection is requested to free memory before
                // play. splashFrames is null from here on.
                if (this.splashFrames != null)
                {
                    for (int i = 0; i < this.splashFrames.length; i++)
                    {
                        this.splashFrames[i] = null;
                    }
                }
                this.splashFrames = null;
                System.gc();
            }
        }
        while (this.running)
        {
            // While paused, the loop polls every 10 ms and keeps reading keys so no press is
            // carried over when play resumes.
            if (this.catalogue.paused)
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception ex)
                {
                }
                readKeyState();
                MenuPainter.scrollOffset = 0;
                MenuPainter.redrawFrames = 2;
                continue;
            }
            this.visible = isShown();
            // The game pauses when the canvas is hidden and not already paused, or whenever a
            // suspend was requested.
            if (!this.catalogue.paused && !this.visible || this.pausePending)
            {
                pauseGame();
            }
            if (this.visible)
            {
                // A pending refresh forces a full redraw on the next frame.
                if (this.redrawPending)
                {
                    gameVars[0] = 2;
                    MenuPainter.redrawFrames = 1;
                    this.redrawPending = false;
                }
                tick();
                readKeyState();
                // reset scrolling when the screen changes
                if (this.lastScreen != gameVars[3])
                {
                    switch (gameVars[3])
                    {
                    case 0:
                    case 4:
                    case 6:
                    case 11:
                    case 14:
                    case 16:
                    case 18:
                    case 22:
                    case 23:
                    case 24:
                    case 27:
                    case 28:
                    case 30:
                    case 38:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 64:
                    case 65:
                    case 66:
                        MenuPainter.scrollOffset = 0;
                        MenuPainter.redrawFrames = 2;
                        break;
                    case 5:
                    case 7:
                    case 17:
                    case 25:
                    case 26:
                    case 29:
                    case 31:
                    case 32:
                    case 57:
                    case 60:
                        TimerService.scrollOffset = 0;
                        MenuPainter.redrawFrames = 2;
                        break;
                    case 12:
                    case 34:
                        MenuPainter.scrollOffset = 0;
                        MenuPainter.redrawFrames = 2;
                        break;
                    case 59:
                        MenuPainter.scrollOffset = 0;
                        MenuPainter.redrawFrames = 2;
                        try
                        {
                            // Per MIDP, a duration of 0 stops any backlight flashing.
                            Display.getDisplay(this.midlet).flashBacklight(0);
                        }
                        catch (Exception ex)
                        {
                        }
                        break;
                    default:
                        break;
                    }
                }
                this.lastScreen = gameVars[3];
                if (this.controllerActive)
                {
                    this.screenFrames++;
                    updateScreen();
                }
                repaint();
                serviceRepaints();
                // wait for the frame interval held in gameVars[86]
                do
                {
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                } while (System.currentTimeMillis() - this.lastFrameTime < gameVars[86]);
                // Frame timers advance only when playerSync is Integer.MAX_VALUE.
                if (this.playerSync == Integer.MAX_VALUE)
                {
                    gameVars[98] = 0;
                    gameVars[49] = 0;
                    // Gaps of 3000 ms or more are ignored so a long stall does not drain every
                    // timer at once. This also discards the first measured gap, which counts all
                    // the startup time from lastFrameTime's first assignment.
                    if (this.frameElapsed < 3000)
                    {
                        switch (gameVars[3])
                        {
                        case 10:
                            if (gameVars[13] == 0)
                            {
                                for (int i = 0; i < 4; i++)
                                {
                                    int[] timers = this.ghostState[i];
                                    // Countdowns are clamped at zero: a timer at 20 with 33 ms
                                    // elapsed goes to -13 and then to 0.
                                    if (timers[12] > 0)
                                    {
                                        timers[12] -= this.frameElapsed;
                                    }
                                    if (timers[12] < 0)
                                    {
                                        timers[12] = 0;
                                    }
                                }
                                if (gameVars[24] > 0)
                                {
                                    gameVars[24] -= this.frameElapsed;
                                }
                                if (gameVars[24] < 0)
                                {
                                    gameVars[24] = 0;
                                }
                                // gameVars[29] and gameVars[32] count up only while their limits
                                // (3 and 7) are not yet reached.
                                if (gameVars[12] < 3)
                                {
                                    gameVars[29] += this.frameElapsed;
                                }
                                if (gameVars[31] < 7)
                                {
                                    gameVars[32] += this.frameElapsed;
                                }
                                if (gameVars[1] == 24 && gameVars[97] > 0)
                                {
                                    gameVars[97] -= this.frameElapsed;
                                }
                                // Slot 15 of each ghost timer is decremented every frame without a
                                // positive check, so the clamp below is what keeps it from going
                                // negative.
                                for (int i = 3; i >= 0; i--)
                                {
                                    this.ghostState[i][15] -= this.frameElapsed;
                                    if (this.ghostState[i][15] < 0)
                                    {
                                        this.ghostState[i][15] = 0;
                                    }
                                }
                            }
                            // gameVars[85] keeps counting down in state 10 even while gameVars[13]
                            // is nonzero and the other timers are held.
                            if (gameVars[85] > 0)
                            {
                                gameVars[85] -= this.frameElapsed;
                            }
                            if (gameVars[85] < 0)
                            {
                                gameVars[85] = 0;
                            }
                            break;
                        case 12:
                        case 13:
                        case 25:
                        case 26:
                        case 29:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 60:
                            if (gameVars[85] > 0)
                            {
                                gameVars[85] -= this.frameElapsed;
                            }
                            if (gameVars[85] < 0)
                            {
                                gameVars[85] = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // The elapsed time is measured after this frame's timers were updated, so each
                    // pass subtracts the length of the previous frame.
                    this.frameElapsed = (int) (System.currentTimeMillis() - this.lastFrameTime);
                    this.lastFrameTime = System.currentTimeMillis();
                    // gameVars[6] is the frame counter; the resume progress animation uses it as
                    // its phase.
                    gameVars[6]++;
                }
            }
        }
        // run() reaches this point only after running is cleared; the MIDlet is then destroyed
        // from this thread.
        this.midlet.notifyDestroyed();
    }

    // Without a save slot no resume state was made: the session then gets the SDK's UI here, so
    // updateScreen() always has a screen to ask for.
    private void initSession()
    {
        if (GameSession.resumeState == null)
        {
            GameSession.resumeState = ResumeState.from(null, null);
        }
    }

  private void loadLevel(int stage)
  {
    gameVars[1] = (gameVars[35] = gameVars[75] = gameVars[6] = gameVars[4] = gameVars[25] = gameVars[34] = gameVars[52] = gameVars[11] = gameVars[37] = gameVars[23] = 0);
    
    currentPlayer = 0;
    levelRow = currentLevels[0];
    try
    {
      if (stage != loadedStage)
      {
        if (levelData[10] == null)
        {
          levelData[0] = new short[1];
          levelData[1] = new short[2];
          levelData[2] = new short[2];
          levelData[3] = new short[2];
          levelData[4] = new short[2];
          levelData[5] = new short[2];
          levelData[6] = new short[4];
          levelData[7] = new short[4];
          levelData[8] = new short[4];
          levelData[9] = new short[4];
          levelData[10] = new short[4];
        }
        // The stage file starts with width in tiles, then row count, then a big-endian 16-bit
        // dotCount, then the 31 levelData bytes, then the packed tiles.
        InputStream resourceAsStream = getClass().getResourceAsStream("/m" + stage + ".dat");
        mapColumns = resourceAsStream.read();
        mapRows = resourceAsStream.read();
        dotCount = resourceAsStream.read() << 8 | resourceAsStream.read();
        for (int row = 0; row <= 10; row++) {
          for (int col = 0; col < levelData[row].length; col++)
          {
            levelData[row][col] = ((short)resourceAsStream.read());
            // row 8 holds signed byte values
            if ((row == 8) && ((levelData[row][col] & 0x80) != 0)) {
              levelData[row][col] = ((short)(levelData[row][col] | 0xFFFFFF00));
            }
          }
        }
        // Two 4-bit tiles share a byte, so a row of mapColumns + 2 tiles needs (mapColumns +
        // 2) / 2 bytes; 26 columns and 31 rows give 14 * 31 = 434 bytes.
        int bufferSize = ((mapColumns + 2 >> 1) * mapRows);
        // The buffers are only grown, never shrunk, so a smaller stage reuses the larger arrays
        // left by an earlier one.
        if ((packedTiles == null) || (packedTiles.length < bufferSize))
        {
          packedTiles = new byte[bufferSize];
          tileMap = new int[bufferSize << 1];
        }
        resourceAsStream.read(packedTiles, 0, bufferSize);
        try
        {
          if (resourceAsStream != null) {
            resourceAsStream.close();
          }
        }
        catch (IOException e) {}
      }
      // Tiles are 8 pixels square, so 28 columns give a 224-pixel-wide map.
      mapWidth = (mapColumns << 3);
      mapHeight = (mapRows << 3);
      if ((stage != loadedStage) || (8 != spritesLoaded))
      {
        backdropSheet = Image.createImage("/m" + stage + ".png");
        short regionWidth = (short)mapWidth;
        backdropRects[6] = regionWidth;
        backdropRects[4] = regionWidth;
        backdropRects[2] = regionWidth;
        backdropRects[3] = (backdropRects[7] = (short)mapHeight);
      }
      loadedStage = stage;
      // The off-screen image is rebuilt only when the map size changes, and only then is the
      // horizontal offset recomputed.
      if ((background == null) || (background.getWidth() != mapWidth) || (background.getHeight() != mapHeight))
      {
        background = Image.createImage(mapWidth, mapHeight);
        offscreenGraphics = background.getGraphics();
        // This centres the map horizontally, for example (240 - 224) / 2 = 8.
        gameVars[70] = (gameVars[59] - mapWidth >> 1);
      }
    }
    catch (Exception e) {}
    refreshComputerSlots();
    resetRound();
    resetGhosts(0);
    decodeTiles();
    gameVars[28] = 3;
    gameVars[21] = 0;
    gameVars[3] = 10;
    gameVars[0] = 2;
    for (int row = playerCount - 1; row >= 0; row--) {
      packState(playerStates[row]);
    }
    int boxHeight = mapHeight + bannerRects[71] + 2;
    int boxPad = playerCount == 1 ? 8 : 40;
    gameVars[71] = (gameVars[60] - (boxHeight + boxPad) >> 1);
    gameVars[71] += 8;
  }
  
  /**
   * State machine on gameVars[1]. Most states set a delay in gameVars[85], the next state in
   * gameVars[15], and park in state 23 until the delay reaches 0.
   */
  private void updateState()
  {
    // A non-zero gameVars[13] freezes the machine.
    if (gameVars[13] != 0) {
      return;
    }
    switch (gameVars[1])
    {
    case 0: 
      gameVars[73] = 1;
      gameVars[72] = 1;
      soundPlayer.play(0);
      gameVars[38] = 0;
      gameVars[15] = 1;
      gameVars[85] = 2300;
      gameVars[1] = 23;
      return;
    case 1: 
      gameVars[73] = 0;
      resetGhosts(1);
      resetRound();
      gameVars[27] = 1;
      gameVars[72] = 1;
      if (gameVars[38] == 2)
      {
        gameVars[12] = 0;
        gameVars[0] = 2;
      }
      else
      {
        gameVars[4] = (gameVars[14] = gameVars[23] = 0);
        gameVars[0] = 16;
        // One more flagged ghost per stage cleared, capped at 3.
        gameVars[12] = (gameVars[25] + 1);
        if (gameVars[12] > 3) {
          gameVars[12] = 3;
        }
        for (int ghost = 1; ghost <= gameVars[12]; ghost++) {
          ghostState[ghost][11] = 1;
        }
        // gameVars[38] chooses the restart kind. 2 is a retry after a lost life, 0 costs a life,
        // and 1 advances the stage.
        if (gameVars[38] == 0)
        {
          gameVars[28] -= 1;
          gameVars[0] = 16;
        }
        else
        {
          decodeTiles();
          gameVars[0] = 2;
          gameVars[25]++;
          gameVars[34] = gameVars[25];
          // Capped at 20 because it indexes currentLevels.
          if (gameVars[34] > 20) {
            gameVars[34] = 20;
          }
          levelRow = currentLevels[gameVars[34]];
          soundPlayer.stopAll();
        }
      }
      lastDirection = 0;
      for (int ghost = 3; ghost >= 0; ghost--)
      {
        // Slot 2 starts with direction 0 and the others with 2. Entries ghost and ghost + 5 are
        // kept equal.
        int value = ghost == 2 ? 0 : 2;
        directions[ghost + 5] = value;
        directions[ghost] = value;
      }
      directions[9] = (directions[4] = 2);
      gameVars[5] = 0;
      gameVars[13] = 0;
      gameVars[85] = 2500;
      gameVars[15] = 2;
      gameVars[1] = 23;
      gameVars[3] = 10;
      return;
    case 2: 
      gameVars[72] = 0;
      gameVars[27] = 2;
      ghostState[0][8] = 1;
      ghostState[0][14] = 0;
      ghostState[1][8] = 7;
      ghostState[2][8] = (ghostState[3][8] = 5);
      if ((playerCount > 1) && (gameVars[4] > dotCount - 16)) {
        gameVars[97] = 1800;
      }
      gameVars[1] = 24;
      gameVars[31] = (gameVars[32] = gameVars[62] = gameVars[29] = 0);
      return;
    case 3: 
      gameVars[27] = 1;
      ghostState[0][8] = (ghostState[1][8] = ghostState[2][8] = ghostState[3][8] = 0);
      gameVars[85] = 2000;
      gameVars[15] = 4;
      gameVars[1] = 23;
      return;
    case 4: 
      gameVars[21] = 0;
      resetGhosts(0);
      break;
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 11: 
      break;
    case 12: 
      // gameVars[76] ends as 1 for stage 1, 2 for stage 4, and 3 for stages 8, 12 and 16. Case 27
      // uses it minus one to index the three cutSceneTimes. Any other stage skips straight to the
      // next stage.
      gameVars[76] = 0;
      switch (gameVars[25])
      {
      case 1: 
        break;
      // later milestone stages fall through and count one step higher
      case 8: 
      case 12: 
      case 16: 
        gameVars[76]++;
      case 4: 
        gameVars[76]++;
        break;
      default: 
        gameVars[38] = 1;
        gameVars[1] = 1;
        gameVars[0] = 2;
        return;
      }
      gameVars[76]++;
      gameVars[38] = 1;
      gameVars[1] = 27;
      return;
    case 13: 
      gameVars[85] = 1000;
      gameVars[15] = 14;
      gameVars[1] = 23;
      return;
    case 14: 
      gameVars[21] = 9;
      ghostState[0][7] = (ghostState[1][7] = ghostState[2][7] = ghostState[3][7] = 0);
      gameVars[24] = 0;
      gameVars[85] = 100;
      gameVars[15] = 15;
      gameVars[1] = 23;
      gameVars[0] = 2;
      soundPlayer.play(4);
      return;
    case 15: 
    case 16: 
    case 17: 
    case 18: 
      gameVars[21]++;
      gameVars[85] = 100;
      // Case 14 starts the count at 9, so this runs ten times at 100 each before moving on to
      // state 19.
      if (gameVars[21] >= 19)
      {
        gameVars[85] += 100;
        gameVars[15] = 19;
      }
      else
      {
        gameVars[15] = gameVars[1];
      }
      gameVars[1] = 23;
      return;
    case 19: 
      gameVars[27] = 0;
      gameVars[28]--;
      // Running out of lives ends the game in state 20, with the life count held at 0.
      if (gameVars[28] < 0)
      {
        gameVars[27] = 0;
        resetGhosts(0);
        gameVars[1] = 20;
        gameVars[28] = 0;
        return;
      }
      gameVars[38] = 2;
      gameVars[1] = 1;
      switchPlayer();
      if (playerCount > 1) {
        scheduleIdle();
      }
      return;
    case 20: 
      gameVars[27] = 0;
      gameVars[0] = 9;
      gameVars[75] = 1;
      int score = gameVars[11];
      // A high score is recorded only in single-player games.
      if ((gameVars[47] < score) && (playerCount <= 1))
      {
        gameVars[47] = score;
        if ((rankingOn) && (score >= defaultHiScore) && (selectedMaze == 0))
        {
          saveData[25] = 1;
          saveData[26] = 0;
          if (highScores)
          {
            // The menu index is switched to edit menu 1 and then restored. If item 128 is absent,
            // the slot holding item 60 is used instead.
            int savedIndex = MenuPainter.currentMenu;
            MenuPainter.currentMenu = 1;
            int slot;
            if ((slot = MenuPainter.indexOfItem(128)) == -1) {
              slot = MenuPainter.indexOfItem(60);
            }
            MenuPainter.items[1][slot] = StringTable.strings[60];
            MenuPainter.currentMenu = savedIndex;
          }
          MenuPainter.resetCounters();
          writeInt(gameVars[25], saveData, 17, 2);
        }
        // Slot 0 is the one showTitle reads back as the high score from offset 1.
        writeInt(score, saveData, 1 + (selectedMaze << 2), 4);
        saveRecord();
      }
      gameVars[85] = 2000;
      gameVars[15] = 26;
      gameVars[1] = 23;
      return;
    case 22: 
      gameVars[2]--;
      if (gameVars[2] == 0) {
        gameVars[1] = gameVars[15];
      }
      return;
    case 23: 
      if (gameVars[85] == 0) {
        gameVars[1] = gameVars[15];
      }
      return;
    case 26: 
      switchPlayer();
      if (gameVars[1] == 26)
      {
        if (playerCount <= 1)
        {
          showTitle();
          return;
        }
        // rank the players, packing their indices 3 bits each into gameVars[10]
        gameVars[10] = 0;
        int[] keys = new int[playerCount];int minIndex = 0;
        for (int row = playerCount - 1; row >= 0; row--) {
          keys[row] = readInt(playerStates[row], 6, 3);
        }
        for (int row = playerCount - 1; row >= 0; row--)
        {
          // Selection sort: each pass takes the smallest remaining key and shifts the earlier
          // picks up by 3 bits. Keys {5, 2, 7} give order 1, 0, 2 and store 66. On a tie the
          // higher index is picked first.
          gameVars[10] <<= 3;
          int best = Integer.MAX_VALUE;
          for (int col = playerCount - 1; col >= 0; col--) {
            if (keys[col] < best)
            {
              minIndex = col;
              best = keys[col];
            }
          }
          gameVars[10] |= minIndex;
          keys[minIndex] = Integer.MAX_VALUE;
        }
        gameVars[3] = 37;
        soundPlayer.play(15);
        lastDirection = 0;
        fireHeld = true;
        return;
      }
      if (playerCount > 1) {
        scheduleIdle();
      }
      return;
    case 27: 
      // The wait value is saved here and put back in case 29 when the timer runs out. parseInt
      // throws if the property is absent or not a number.
      gameVars[46] = gameVars[86];
      gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-CBWT"));
      soundPlayer.play(7);
      gameVars[85] = cutSceneTimes[(gameVars[76] - 1)];
      gameVars[1] = 29;
      gameVars[77] = 0;
      gameVars[3] = 13;
      gameVars[0] = 2;
      return;
    case 29: 
      if (gameVars[85] == 0)
      {
        gameVars[1] = 1;
        gameVars[86] = gameVars[46];
      }
      return;
    default: 
      return;
    }
    // States 4 to 11 share this tail. gameVars[0] alternates between 4 and 5 by parity, and after
    // 500 the machine moves to the next state number.
    gameVars[0] = 4 + (gameVars[1] & 0x1);
    gameVars[85] = 500;
    gameVars[15] = gameVars[1] + 1;
    gameVars[1] = 23;
  }
  
  private static void scheduleIdle()
  {
    gameVars[85] = 4000;
    gameVars[3] = 35;
  }
  
  private void showTitle()
  {
    playerCount = 1;
    savedDirection = -1;
    fireHeld = false;
    // Integer.MAX_VALUE: no wait for other players holds play.
    playerSync = Integer.MAX_VALUE;
    gameVars[87] = Integer.parseInt(readAppProperty("NAMCO-LOOP"));
    gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-WAIT"));
    TimerService.timeout = 2048;
    gameVars[1] = 0;
    gameVars[3] = 3;
    soundPlayer.reset();
    gameVars[27] = 0;
    gameVars[0] = 1;
    MenuPainter.redrawFrames = 1;
    gameVars[35] = 0;
    pendingCommand = null;
    MenuPainter.fromMainMenu = true;
    MenuPainter.iconMenu = true;
    gameVars[47] = readInt(saveData, 1, 4);
  }
  
  // unpacks the 4-bit tile codes into tileMap
  private void decodeTiles()
  {
    int total = (mapColumns + 2) * mapRows;
    for (int idx = 0; idx < total; idx++)
    {
      int nibble = packedTiles[(idx >> 1)];
      if ((idx & 0x1) == 0) {
        nibble >>= 4;
      }
      int tile = nibble & 0xF;
      if (tile == 5) {
        tile = 16;
      }
      if (tile == 6) {
        tile = 32;
      }
      if (tile == 7) {
        tile = 33;
      }
      tileMap[idx] = tile;
    }
  }
  
  private void resetGhosts(int mode)
  {
    for (int ghostIndex = 0; ghostIndex < 4; ghostIndex++)
    {
      int[] ghost;
      (ghost = ghostState[ghostIndex])[0] = (levelData[9][ghostIndex] << 3) + 4;
      ghost[0] += 4;
      ghost[1] = (levelData[10][ghostIndex] << 3) + 4;
      ghost[2] = ghost[0];
      
      ghost[3] = ghost[2];
      ghost[4] = ghost[1];
      ghost[5] = actorTable[9][ghostIndex];
      ghost[6] = 0;
      // In a multi-player game the current player's slot uses sprite offset 32 instead of index *
      // 8. The colour then adds 2 per step.
      ghost[6] += ((playerCount != 1) && (ghostIndex == currentPlayer) ? 32 : ghostIndex << 3);
      ghost[6] += (ghost[5] << 1);
      
      ghost[7] = mode;
      ghost[8] = 0;
      ghost[11] = 0;
      ghost[10] = 0;
      ghost[9] = 0;
      ghost[12] = 0;
      ghost[13] = 0;
      ghost[14] = 1;
      ghost[15] = 0;
    }
    
    gameVars[90] = 56;
    gameVars[89] = 56;
  }

    // Reads the input state and advances whichever screen gameVars[3] selects.
    private void tick() {
        // While keysCleared is set, the key state is still polled but gameVars[7], [8] and [9] are
        // left as they are. This keeps the zeroed masks from a screen switch, so the key that
        // caused the switch does not act on the new screen.
        if (!keysCleared) {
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
                // Bits latched in latchedKeys count as held keys alongside the polled state. The
                // name-entry branch uses latchedKeys alone, and confirming a name clears it.
                gameVars[7] = readKeyState() | latchedKeys;
                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            } else {
                // name entry: middle bits report new presses only, outer bits report any change
                gameVars[7] = latchedKeys;
                // The name-entry screen splits keys into two groups. Bits 1 to 24 report only new
                // presses, as on other screens. Bit 0 and bits 25 to 31 report every currently set
                // bit whenever that group differs from last tick. Example: if bit 0 is held and
                // bit 25 is newly pressed, both bits are reported, because the outer group
                // changed.
                int last = gameVars[8] & 0x1fffffe;
                int curr = latchedKeys & 0x1fffffe;
                gameVars[9] = (curr ^ last) & curr;
                last = gameVars[8] & 0xfe000001;
                if ((curr = latchedKeys & 0xfe000001) != last) {
                    gameVars[9] |= curr;
                }
            }
        } else {
            readKeyState();
        }

        switch (gameVars[3]) {
            case 3: {
                if (pendingCommand == exitCommand) {
                    MenuPainter.currentMenu = 13;
                    MenuPainter.currentItem = 0;
                    gameVars[3] = 14;
                    pendingCommand = null;
                    return;
                }
                if (pendingCommand == menuCommand) {
                    MenuPainter.currentMenu = 1;
                    MenuPainter.currentItem = 0;
                    gameVars[3] = 4;
                    pendingCommand = null;
                    MenuPainter.fromMainMenu = true;
                    return;
                }
                if ((gameVars[9] & 256) == 0 && pendingCommand != selectCommand) {
                    return;
                }
                startGame();
                return;
            }
            case 4: {
                int input = gameVars[9];
                // The select soft key counts as fire (bit 256).
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    showTitle();
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    pendingCommand = null;
                    String label = (String) MenuPainter.items[MenuPainter.currentMenu][MenuPainter.currentItem];
                    // Menu items are matched by their localized text, so each label must stay
                    // unique and equal to the StringTable entry.
                    if (label.equals(StringTable.strings[91])) {
                        showTitle();
                        return;
                    }
                    if (label.equals(StringTable.strings[118])) {
                        startGame();
                        return;
                    }
                    if (label.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    // Label 60 acts only with a save present. When saveData[25] is set, name entry
                    // opens first with gameVars[15] = 4; otherwise message 19 is shown.
                    if (label.equals(StringTable.strings[60]) && highScores) {
                        if (saveData[25] != 0) {
                            submitAfterName = true;
                            gameVars[15] = 4;
                            MenuPainter.currentMenu = 6;
                            MenuPainter.currentItem = 0;
                            loadPlayerName();
                            return;
                        }
                        gameVars[3] = 57;
                        TimerService.messageIndex = 19;
                        return;
                    }
                    if (label.equals(StringTable.strings[128])) {
                        splitCommaList(rankingText);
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
                        if (!catalogue.loaded) {
                            System.gc();
                            try {
                                catalogue.setFullScreenMode(true);
                                if (catalogue.logoImage == null) {
                                    catalogue.logoImage = (Image) catalogue.loadAsset(24, true);
                                    // The logo is a strip of seven frames side by side. Example:
                                    // 210 pixels wide gives 30-pixel frames.
                                    catalogue.logoFrameWidth = catalogue.logoImage.getWidth() / 7;
                                    catalogue.logoFrameHeight = catalogue.logoImage.getHeight();
                                }
                                catalogue.frameImages = new Image[3][];
                                catalogue.frameDurations = new long[3][];
                                catalogue.smallFont = Font.getDefaultFont();
                                catalogue.lineHeights = new int[3];
                                catalogue.lineHeights[0] = catalogue.smallFont.getHeight();
                                catalogue.baselines = new int[3];
                                catalogue.baselines[0] = catalogue.smallFont.getBaselinePosition();
                                catalogue.loaded = true;
                                catalogue.loadStep = 14;
                                catalogue.progress = 2;
                                catalogue.mode = 0;
                                // The loader thread starts and the screen switches before the
                                // remaining assets load. Each ++progress that follows advances
                                // what that screen shows.
                                new Thread(catalogue).start();
                                catalogue.previousScreen = Display.getDisplay(catalogue.game.midlet).getCurrent();
                                Display.getDisplay(catalogue.game.midlet).setCurrent(catalogue);

                                String boardSize = (String) catalogue.loadAsset(33, true);
                                try {
                                    // A value such as "176x208" gives 176 by 208. A
                                    // malformed value leaves both sizes unchanged.
                                    catalogue.boardWidth = Integer.parseInt(boardSize.substring(0, boardSize.indexOf('x')));
                                    catalogue.boardHeight = Integer.parseInt(boardSize.substring(boardSize.indexOf('x') + 1, boardSize.length()));
                                } catch (Exception exception) {
                                }

                                String softKeysKey = (String) catalogue.loadAsset(23, true);
                                String softKeysValue = catalogue.game.readAppProperty(softKeysKey);
                                // Only "y" or "Y" turns the soft keys on; any other value, including a
                                // missing property, turns them off.
                                if (!"y".equals(softKeysValue) && !"Y".equals(softKeysValue)) {
                                    catalogue.softKeysOn = false;
                                } else {
                                    catalogue.softKeysOn = true;
                                }
                                ++catalogue.progress;

                                if (catalogue.boardImage == null) {
                                    catalogue.boardImage = (Image) catalogue.loadAsset(36, true);
                                }
                                if (catalogue.iconImage == null) {
                                    catalogue.iconImage = (Image) catalogue.loadAsset(44, true);
                                }
                                catalogue.iconHalfWidth = catalogue.iconImage.getWidth() / 2;
                                catalogue.iconHeight = catalogue.iconImage.getHeight();
                                ++catalogue.progress;

                                if (catalogue.boardImage == null) {
                                    catalogue.boardImage = (Image) catalogue.loadAsset(36, true);
                                }
                                catalogue.boardImageWidth = catalogue.boardImage.getWidth();
                                catalogue.boardHalfHeight = catalogue.boardImage.getHeight() / 2;
                                ++catalogue.progress;

                                if (catalogue.leftImage == null) {
                                    catalogue.leftImage = (Image) catalogue.loadAsset(27, true);
                                }
                                ++catalogue.progress;

                                if (catalogue.rightImage == null) {
                                    catalogue.rightImage = (Image) catalogue.loadAsset(28, true);
                                }
                                ++catalogue.progress;

                                if (catalogue.dotImage == null) {
                                    catalogue.dotImage = (Image) catalogue.loadAsset(22, true);
                                    catalogue.dotHalfWidth = catalogue.dotImage.getWidth() / 2;
                                }
                                ++catalogue.progress;

                                if (catalogue.pelletImage == null) {
                                    catalogue.pelletImage = (Image) catalogue.loadAsset(18, true);
                                }
                                ++catalogue.progress;

                                if (catalogue.ghostImage == null) {
                                    catalogue.ghostImage = (Image) catalogue.loadAsset(41, true);
                                    catalogue.ghostHalfWidth = catalogue.ghostImage.getWidth() / 2;
                                }
                                ++catalogue.progress;

                                int sideHeight = catalogue.leftImage.getHeight() > catalogue.rightImage.getHeight()
                                        ? catalogue.leftImage.getHeight() : catalogue.rightImage.getHeight();
                                catalogue.labelY = catalogue.canvasHeight - sideHeight;
                                catalogue.startX = 0;
                                catalogue.endX = catalogue.canvasWidth - catalogue.rightImage.getWidth();
                                ++catalogue.progress;

                                // leftFrame and rightFrame index lineHeights, whose slot 0 holds
                                // the default font's height. A value of 0 means the frames are not
                                // built yet.
                                if (catalogue.leftFrame == 0) {
                                    Image[] images = new Image[2];
                                    images[0] = (Image) catalogue.loadAsset(43, true);
                                    images[1] = (Image) catalogue.loadAsset(34, true);
                                    catalogue.leftFrame = catalogue.buildFrames(images, (byte[]) catalogue.loadAsset(30, true));
                                }
                                ++catalogue.progress;

                                if (catalogue.rightFrame == 0) {
                                    Image[] images = new Image[2];
                                    images[0] = (Image) catalogue.loadAsset(32, true);
                                    images[1] = (Image) catalogue.loadAsset(20, true);
                                    catalogue.rightFrame = catalogue.buildFrames(images, (byte[]) catalogue.loadAsset(25, true));
                                }
                                ++catalogue.progress;

                                catalogue.lineHeight = catalogue.lineHeights[catalogue.rightFrame];
                                catalogue.lineWidth = catalogue.lineHeights[catalogue.leftFrame];
                                // Example: lineWidth 16 gives pad 4, and lineWidth 8 also gives
                                // pad 4.
                                if (catalogue.lineWidth > 10) {
                                    catalogue.pad = catalogue.lineWidth / 4;
                                } else {
                                    catalogue.pad = catalogue.lineWidth / 2;
                                }
                                // Example: lineHeight 14 gives baseY 6.
                                catalogue.baseY = catalogue.lineHeight / 2 - 1;

                                catalogue.fits = catalogue.textFits(".", catalogue.leftFrame);
                                String loaderSourceKey = (String) catalogue.loadAsset(42, true);
                                String loaderSource = null;
                                if (loaderSourceKey != null) {
                                    loaderSource = catalogue.game.readAppProperty(loaderSourceKey);
                                }
                                // The secondary loader starts only when the asset key exists and
                                // the app property it names is present.
                                if (loaderSource == null) {
                                    catalogue.hasSecondaryText = false;
                                } else {
                                    catalogue.hasSecondaryText = true;
                                }
                                if (catalogue.hasSecondaryText) {
                                    String loaderDetail = catalogue.game.readAppProperty((String) catalogue.loadAsset(38, true));
                                    String loaderKey = (String) catalogue.loadAsset(29, true);
                                    catalogue.loaderThread = new LoaderThread(catalogue, loaderSource, loaderDetail, loaderKey);
                                    catalogue.loaderThread.start();
                                }
                                String extraKey;
                                if (catalogue.extraInfo == null && (extraKey = (String) catalogue.loadAsset(19, true)) != null) {
                                    catalogue.extraInfo = catalogue.game.readAppProperty(extraKey);
                                }

                                if (catalogue.softKeysOn) {
                                    if (catalogue.okCommand == null) {
                                        catalogue.okCommand = new Command("Ok", Command.OK, 1);
                                    }
                                    if (catalogue.backCommand == null) {
                                        catalogue.backCommand = new Command("Back", Command.BACK, 1);
                                    }
                                    catalogue.setCommandListener(catalogue);
                                }
                                ++catalogue.progress;

                                String[] languageMap = AudioPlayer.normalizeList(AudioPlayer.split("en,de,es,fr,it,pt,nl", ','));
                                String current = catalogue.game.config.currentLanguage();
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
                                    catalogue.errorCode = 1;
                                    catalogue.setErrorCode((byte) 1);
                                } else {
                                    catalogue.languageName = languageMap[found];
                                }
                                if (catalogue.languageName != null) {
                                    catalogue.layoutMenus();
                                    catalogue.showCatalogue();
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
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (MenuPainter.handleKey(input) || pendingCommand == selectCommand) {
                    pendingCommand = null;
                    if (MenuPainter.currentItem == 0) {
                        TimerService.messageIndex = 15;
                        gameVars[3] = 56;
                        // The wait screen is painted before submitScore is called. rankingResult is
                        // reset to 0 first, because screen 56 polls it for the result.
                        repaint();
                        serviceRepaints();
                        // Example: a stored 4-byte value of 7 submits 70.
                        int score = readInt(saveData, 1, 4) * 10;
                        rankingResult = 0;
                        scoreClient.submitScore(upscoreHtml, "pacman", new String(MenuLayout.nameChars).trim(), score, 10);
                    } else {
                        gameVars[3] = 4;
                    }
                    // Whichever branch ran, the main menu reopens on item 7 when saveData[25] is
                    // set, and on item 0 otherwise.
                    MenuPainter.currentItem = saveData[25] != 0 ? 7 : 0;
                    MenuPainter.currentMenu = 1;
                }
                return;
            }
            case 10: {
                // Opening the pause menu zeroes the key masks and sets keysCleared, so the key that
                // opened it does not also select an item.
                if (playerCount == 1 && pendingCommand == pauseCommand) {
                    soundPlayer.mute();
                    MenuPainter.currentMenu = 2;
                    MenuPainter.currentItem = 0;
                    gameVars[3] = 11;
                    MenuPainter.fromMainMenu = false;
                    pendingCommand = null;
                    readKeyState();
                    heldKeyCode = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keysCleared = true;
                    return;
                }
                // Gameplay advances only while playerSync equals Integer.MAX_VALUE, which acts as
                // a marker value.
                if (playerSync == Integer.MAX_VALUE) {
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
                if (playerSync == Integer.MAX_VALUE) {
                    // gameVars[87] sets how many movement sub-steps run per tick.
                    for (int step = 0; step < gameVars[87]; step++) {
                        if (playerCount <= 1) {
                            int requested = -1;
                            // Priority is fire+0x10, then 8, 4, 2 and 1, mapped to directions 4,
                            // 0, 2, 1 and 3. With fireHeld, bit 8 is added and lastDirection is
                            // cleared, so the press is used once.
                            if (fireHeld && (lastDirection & 0x10) != 0) {
                                requested = 4;
                            } else if ((lastDirection & 8) != 0) {
                                requested = 0;
                            } else if ((lastDirection & 4) != 0) {
                                requested = 2;
                            } else if ((lastDirection & 2) != 0) {
                                requested = 1;
                            } else if ((lastDirection & 1) != 0) {
                                requested = 3;
                            }
                            if (requested != -1) {
                                if (fireHeld) {
                                    requested |= 8;
                                    lastDirection = 0;
                                }
                                directions[playerSlot + (playerCount > 1 ? 5 : 0)] = requested;
                            }
                        }
                        try {
                            // This is a fixed-point speed accumulator: one move step is taken each
                            // time 32 is reached, and the remainder is kept. gameVars[33] (0 or 1,
                            // recomputed below) selects the speed column. Example: speed 20 gives
                            // 20, 40→8 (move), 28, 48→16 (move), i.e. 0.625 steps per sub-step.
                            gameVars[35] += speedTable[levelRow[6]][gameVars[33]];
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
                                    if ((wanted = directions[4]) >= 0 && (tileAt(gameVars[16], gameVars[17], wanted) & 0xf) < 3) {
                                        gameVars[20] = wanted;
                                    }
                                    int ahead = tileAt(gameVars[16], gameVars[17], gameVars[20]) & 0xf;
                                    // Positions are in eighths of a tile, and (pos & 7) == 4 is a
                                    // tile centre. Odd directions move along y, even ones along x.
                                    // Forward motion stops only at the centre of a tile whose next
                                    // tile has kind 3 or above. The cross axis is nudged toward
                                    // the centre by moveStep each step.
                                    if ((gameVars[20] & 1) != 0) {
                                        if (ahead < 3 || (gameVars[17] & 7) != 4) {
                                            gameVars[17] += actorTable[8][gameVars[20]] << moveShift;
                                        }
                                        if ((gameVars[16] & 7) != 4) {
                                            if ((gameVars[16] & 7) < 4) {
                                                gameVars[16] += moveStep;
                                            } else {
                                                gameVars[16] -= moveStep;
                                            }
                                        }
                                    } else {
                                        if (ahead < 3 || (gameVars[16] & 7) != 4) {
                                            gameVars[16] += actorTable[7][gameVars[20]] << moveShift;
                                        }
                                        if ((gameVars[17] & 7) != 4) {
                                            if ((gameVars[17] & 7) < 4) {
                                                gameVars[17] += moveStep;
                                            } else {
                                                gameVars[17] -= moveStep;
                                            }
                                        }
                                    }
                                    // wrap around through the side tunnel
                                    if (gameVars[16] - 8 >= mapColumns + 2 << 3) {
                                        // Because + binds tighter than <<, mapColumns + 2 << 3 is
                                        // (mapColumns + 2) * 8. Example: mapColumns 28 gives a
                                        // 240-unit span, so x - 8 at 240 or above wraps back by
                                        // 240.
                                        gameVars[16] -= mapColumns + 2 << 3;
                                    }
                                    if (gameVars[16] - 8 < 0) {
                                        gameVars[16] += mapColumns + 2 << 3;
                                    }
                                    // gameVars[22] is the x used for drawing. Past the right edge
                                    // of the visible maze it is shifted one full span left, so the
                                    // sprite also appears at the opposite side.
                                    if (gameVars[16] - 8 > mapColumns << 3) {
                                        gameVars[22] = gameVars[16] - (mapColumns + 2 << 3);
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
                                        // In multiplayer, each tile eaten within 16 of dotCount
                                        // restarts the 1800 countdown used by the forced removal
                                        // further down.
                                        if (playerCount > 1 && gameVars[4] > dotCount - 16) {
                                            gameVars[97] = 1800;
                                        }
                                        gameVars[5]++;
                                        gameVars[29] = 0;
                                        gameVars[52] = 1;
                                        int column = gameVars[16] >> 3;
                                        int row = gameVars[17] >> 3;
                                        // After wrapping, the column can land in the extra
                                        // columns; these checks clamp it into 0..mapColumns+1
                                        // before indexing. The tileMap row stride is mapColumns +
                                        // 2.
                                        if (column >= mapColumns + 2) {
                                            column = 0;
                                        }
                                        if (column < 0) {
                                            column = mapColumns + 1;
                                        }
                                        // Only the low four bits (the kind) are cleared. The upper
                                        // flags stay, and the tile is never counted again.
                                        tileMap[row * (mapColumns + 2) + column] = tile & 0xf0;
                                        drawSprite(offscreenGraphics, 0, column << 3, row << 3);
                                        if (!soundPlayer.isPlaying(chompSound)) {
                                            // This alternates the eating sound between 2 and 1: ~2
                                            // & 3 = 1 and ~1 & 3 = 2. It switches only once the
                                            // previous one has finished playing.
                                            chompSound = ~chompSound & 3;
                                            soundPlayer.play(chompSound);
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
                                    // 140. Collecting it awards levelRow[5] * 10.
                                    if (gameVars[88] == 2 && gameVars[16] == (levelData[1][0] << 3) + 4
                                            && gameVars[17] == (levelData[1][1] << 3) + 4) {
                                        gameVars[24] = 3000;
                                        gameVars[88] = 1;
                                        gameVars[11] += levelRow[5] * 10;
                                        gameVars[52] = 1;
                                        soundPlayer.play(5);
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
                        checkGhostCatch();
                    }
                    // The single-player extra is granted once, at a score of 1000; gameVars[37]
                    // stops it repeating.
                    if (playerCount == 1 && gameVars[37] == 0 && gameVars[11] >= 1000) {
                        gameVars[28]++;
                        gameVars[0] = 2;
                        gameVars[37]++;
                        soundPlayer.play(6);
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
                    // In multiplayer near the finish, findSpawnTile names a tile. When the countdown
                    // in gameVars[97] runs out, the tile's low two bits are cleared, it counts as
                    // eaten, and the countdown restarts. Until then it blinks, drawn with sprite 1
                    // on phase 0 and sprite 0 on phase 2 of gameVars[6] & 3, unless its low two
                    // bits are 2.
                    if (playerCount > 1 && gameVars[1] == 24 && gameVars[4] > dotCount - 16 && (target = findSpawnTile()) > 0) {
                        if (gameVars[97] <= 0) {
                            tileMap[target] &= ~3;
                            drawSprite(offscreenGraphics, 0, target % (mapColumns + 2) << 3, target / (mapColumns + 2) << 3);
                            gameVars[4]++;
                            gameVars[5]++;
                            gameVars[52] = 1;
                            gameVars[97] = 1800;
                        } else if ((tileMap[target] & 3) != 2) {
                            if ((gameVars[6] & 3) == 0) {
                                drawSprite(offscreenGraphics, 1, target % (mapColumns + 2) << 3, target / (mapColumns + 2) << 3);
                            } else if ((gameVars[6] & 3) == 2) {
                                drawSprite(offscreenGraphics, 0, target % (mapColumns + 2) << 3, target / (mapColumns + 2) << 3);
                            }
                        }
                    }
                    // The level ends in states 13 or 24 once the eaten count equals dotCount
                    // exactly.
                    if ((gameVars[1] == 13 || gameVars[1] == 24) && gameVars[4] == dotCount) {
                        gameVars[43] = 0;
                        gameVars[1] = 3;
                    }
                    // Up to three ghosts (ghostState[1..3]) are released in order. A ghost is
                    // released when the eaten count reaches its actorTable threshold or the idle
                    // counter reaches releaseTime. releaseTime is 200 while gameVars[12] < playerCount - 1,
                    // otherwise 4000 for gameVars[25] below 2 and 3000 after that.
                    if (gameVars[12] < 3) {
                        int releaseTime;
                        if (gameVars[12] < playerCount - 1) {
                            releaseTime = 200;
                        } else if (gameVars[25] < 2) {
                            releaseTime = 4000;
                        } else {
                            releaseTime = 3000;
                        }
                        if (gameVars[38] == 2) {
                            if (gameVars[5] >= actorTable[10][gameVars[12]] || gameVars[29] >= releaseTime) {
                                // The post-increment flags ghost 1 + the old count and advances
                                // the count in one step. Example: count 0 releases ghostState[1]
                                // and leaves 1.
                                ghostState[1 + gameVars[12]++][11] = 1;
                                gameVars[29] = 0;
                            }
                        } else if (gameVars[5] >= actorTable[levelRow[7]][gameVars[12]] || gameVars[29] >= releaseTime) {
                            ghostState[1 + gameVars[12]++][11] = 1;
                            gameVars[29] = 0;
                        }
                    }
                    // There are at most 7 phase changes. Each fires when gameVars[32] reaches the
                    // next threshold, speedTable[levelRow[3] + 4][phase] * 1000. Ghosts in mode 1
                    // or 2 are switched then.
                    if (gameVars[31] < 7 && gameVars[32] >= speedTable[levelRow[3] + 4][gameVars[31]] * 1000) {
                        gameVars[31]++;
                        for (int i = 0; i < 4; i++) {
                            if (ghostState[i][8] == 1 || ghostState[i][8] == 2) {
                                setGhostTarget(i, true);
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
                    int ghostsInHouse = 0;
                    for (int i = 0; i < 4; i++) {
                        ghostsInHouse += ghostState[i][14];
                    }
                    // Of i = 1 and 2, the last one that matches wins. Example: gameVars[4] past
                    // dotCount - levelRow[2] gives 2 even if 1 also matched.
                    gameVars[14] = 0;
                    if (playerCount > 1 && ghostsInHouse == 0) {
                        for (int i = 1; i < 3; i++) {
                            if (gameVars[4] >= dotCount - levelRow[i]) {
                                gameVars[14] = i;
                            }
                        }
                    }
                    // gameVars[89] and [90] move at most 1 per tick toward 56 or 88. Example: 60
                    // heading to 56 becomes 59. With playerSlot 4 they are left unchanged.
                    if (playerSlot != 4) {
                        int goal89;
                        if (ghostState[playerSlot][8] != 1 && ghostState[playerSlot][8] != 2 && ghostState[playerSlot][8] != 3) {
                            goal89 = 56;
                        } else {
                            goal89 = 88;
                        }
                        int value89;
                        if ((value89 = gameVars[89]) < goal89) {
                            value89++;
                        } else if (value89 > goal89) {
                            value89--;
                        }
                        gameVars[89] = value89;
                        int goal90;
                        if (ghostState[playerSlot][15] > 0) {
                            goal90 = 88;
                        } else {
                            goal90 = 56;
                        }
                        int value90;
                        if ((value90 = gameVars[90]) < goal90) {
                            value90++;
                        } else if (value90 > goal90) {
                            value90--;
                        }
                        gameVars[90] = value90;
                        return;
                    }
                }
                return;
            }
            case 11: {
                if (playerCount > 1) {
                    int previous = playerSync;
                    if (playerSync != Integer.MAX_VALUE) {
                        return;
                    }
                    if (previous != Integer.MAX_VALUE) {
                        gameVars[0] = 2;
                    }
                    int pad;
                    // Pad value 32 acts as back, and 4 as the action key.
                    if ((pad = queryPadDirection()) == 32) {
                        pendingCommand = backCommand;
                    } else if (pad == 4) {
                        pendingCommand = selectCommand;
                    }
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    fireHeld = false;
                    frameElapsed = 0;
                    if (playerCount > 1) {
                        // The direction saved on pause is restored, and -1 marks the slot as
                        // empty.
                        lastDirection = savedDirection;
                        savedDirection = -1;
                    }
                    gameVars[3] = 10;
                    gameVars[0] = 2;
                    soundPlayer.unmute();
                    pendingCommand = null;
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (MenuPainter.handleKey(input)) {
                    pendingCommand = null;
                    String label = (String) MenuPainter.items[MenuPainter.currentMenu][MenuPainter.currentItem];
                    if (label.equals(StringTable.strings[98])) {
                        fireHeld = false;
                        frameElapsed = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        soundPlayer.unmute();
                        pendingCommand = null;
                        return;
                    }
                    if (label.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[91])) {
                        MenuPainter.currentMenu = 4;
                        MenuPainter.currentItem = 0;
                        gameVars[3] = 18;
                        // The key masks are zeroed and keysCleared set, so the key that chose quit
                        // does not answer the confirmation.
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        keysCleared = true;
                        readKeyState();
                    }
                }
                return;
            }
            case 12: {
                if (playerCount > 1) {
                    if (playerSync != Integer.MAX_VALUE) {
                        return;
                    }
                    gameVars[9] = queryPadDirection();
                }
                if (pendingCommand == selectCommand) {
                    gameVars[9] = 256;
                    pendingCommand = null;
                }
                if (pendingCommand == backCommand) {
                    mazeSelectColor = null;
                    mazeSelectGray = null;
                    System.gc();
                    showTitle();
                    return;
                }
                // While gameVars[85] is above 2000 the player can choose. Fire drops it to 2000,
                // which ends the choice. The choice is applied when it reaches 0.
                if (gameVars[85] > 2000) {
                    int input = gameVars[9];
                    int previousMaze = selectedMaze;
                    if ((input & 256) != 0) {
                        firePressed = false;
                        gameVars[85] = 2000;
                    } else if ((input & 2) == 0 && heldKeyCode != -1) {
                        if ((input & 64) == 0 && heldKeyCode != -2) {
                            if ((input & 4) == 0 && heldKeyCode != -3) {
                                if (((input & 32) != 0 || heldKeyCode == -4) && (selectedMaze & 1) == 0) {
                                    selectedMaze++;
                                }
                            } else if ((selectedMaze & 1) != 0) {
                                selectedMaze--;
                            }
                        } else if (selectedMaze < 2) {
                            selectedMaze += 2;
                        }
                    } else if (selectedMaze > 1) {
                        selectedMaze -= 2;
                    }
                    if (previousMaze != selectedMaze) {
                        // The four bytes read start at 1 + selectedMaze * 4. Example: selectedMaze 2
                        // reads from 9.
                        gameVars[47] = readInt(saveData, 1 + (selectedMaze << 2), 4);
                        return;
                    }
                    return;
                }
                if (gameVars[85] == 0) {
                    loadLevel(selectedMaze);
                    if (playerCount > 1) {
                        fireHeld = false;
                        syncPlayers();
                    }
                    mazeSelectColor = null;
                    mazeSelectGray = null;
                    System.gc();
                    return;
                }
                return;
            }
            case 13: {
                if (playerSync == Integer.MAX_VALUE) {
                    updateState();
                }
                if (playerCount > 1) {
                    int previous = playerSync;
                    if (playerSync == Integer.MAX_VALUE && previous != Integer.MAX_VALUE) {
                        gameVars[0] = 2;
                        return;
                    }
                }
                return;
            }
            case 14: {
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 3;
                }
                if (MenuPainter.handleKey(input)) {
                    pendingCommand = null;
                    if (MenuPainter.currentItem == 0) {
                        // Item 0 clears running; any other item starts a new game.
                        running = false;
                        return;
                    }
                    showTitle();
                }
                return;
            }
            case 16: {
                if (playerCount > 1) {
                    if (playerSync != Integer.MAX_VALUE) {
                        return;
                    }
                    gameVars[9] = queryPadDirection();
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    fireHeld = false;
                    frameElapsed = 0;
                    if (playerCount > 1) {
                        lastDirection = savedDirection;
                        savedDirection = -1;
                    }
                    gameVars[3] = 10;
                    gameVars[0] = 2;
                    soundPlayer.unmute();
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    pendingCommand = null;
                    String label = (String) MenuPainter.items[MenuPainter.currentMenu][MenuPainter.currentItem];
                    if (label.equals(StringTable.strings[98])) {
                        fireHeld = false;
                        frameElapsed = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        soundPlayer.unmute();
                        pendingCommand = null;
                        return;
                    }
                    if (label.equals(StringTable.strings[101])) {
                        gameVars[3] = 52;
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[119])) {
                        gameVars[3] = 54;
                        MenuPainter.currentMenu = 17;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[91])) {
                        MenuPainter.currentMenu = 4;
                        MenuPainter.currentItem = 0;
                        gameVars[3] = 18;
                    }
                }
                return;
            }
            case 17: {
                if (playerCount > 1) {
                    if (playerSync == Integer.MAX_VALUE) {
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
                    if (playerSync != Integer.MAX_VALUE) {
                        return;
                    }
                    if ((queryPadDirection() & 32) != 0) {
                        fireHeld = false;
                        frameElapsed = 0;
                        if (playerCount > 1) {
                            lastDirection = savedDirection;
                            savedDirection = -1;
                        }
                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        soundPlayer.unmute();
                        pendingCommand = null;
                        return;
                    }
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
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
                    MenuPainter.currentItem = MenuPainter.indexOfItem(91);
                    gameVars[3] = 11;
                }
                if (MenuPainter.handleKey(input)) {
                    pendingCommand = null;
                    if (MenuPainter.currentItem == 0) {
                        showTitle();
                        return;
                    }
                    if (playerCount == 1) {
                        MenuPainter.currentMenu = 2;
                    } else {
                        MenuPainter.currentMenu = 18;
                    }
                    MenuPainter.currentItem = MenuPainter.indexOfItem(91);
                    gameVars[3] = 11;
                    MenuPainter.fromMainMenu = false;
                }
                return;
            }
            case 23: {
                if (pendingCommand == backCommand) {
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keysCleared = true;
                    // Back returns to the options menu when entry started there (gameVars[15] ==
                    // 52). It returns to item 60 of the main menu after an online request, and to
                    // menu 5 otherwise.
                    if (gameVars[15] == 52) {
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = MenuPainter.indexOfItem(59);
                        gameVars[3] = 52;
                    } else if (submitAfterName) {
                        submitAfterName = false;
                        MenuPainter.currentMenu = 1;
                        MenuPainter.currentItem = MenuPainter.indexOfItem(60);
                        gameVars[3] = 4;
                    } else {
                        MenuPainter.currentMenu = 5;
                        MenuPainter.currentItem = 1;
                        gameVars[3] = 22;
                    }
                    pendingCommand = null;
                    return;
                }
                boolean nameEmpty;
                // A change in emptiness triggers a redraw and swaps the left soft key. A blank key
                // shows while the name is empty, and the OK key shows otherwise.
                if ((nameEmpty = isNameEmpty()) != nameWasEmpty) {
                    MenuPainter.redrawFrames = 1;
                }
                nameWasEmpty = nameEmpty;
                if (nameEmpty && commandList.firstElement() != blankCommand) {
                    setSoftKeys(blankCommand, backCommand);
                } else if (!nameEmpty && commandList.firstElement() == blankCommand) {
                    setSoftKeys(okCommand, backCommand);
                }
                int input = gameVars[9];
                if (pendingCommand == okCommand) {
                    input = 256;
                }
                // Fire or the OK command confirms only when the name is not empty; otherwise the
                // key goes to the editor.
                if (pendingCommand != okCommand && (gameVars[9] & 256) == 0 || nameEmpty) {
                    MenuLayout.handleKey(input);
                    pendingCommand = null;
                } else {
                    pendingCommand = null;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keysCleared = true;
                    char[] charArray = MenuLayout.nameChars;
                    // The name is trimmed, the first seven slots are filled with spaces, and the
                    // trimmed text is copied to the start. Example: "  AB   " becomes "AB     ".
                    String name = new String(charArray).trim();
                    for (int n = 6; n >= 0; n--) {
                        charArray[n] = ' ';
                    }
                    name.getChars(0, name.length(), charArray, 0);
                    latchedKeys = 0;
                    writeName(charArray, 0, saveData, 28);
                    saveRecord();
                    // An online request submits the score right after saving, using the entered
                    // name.
                    if (submitAfterName && highScores) {
                        MenuPainter.iconMenu = false;
                        MenuPainter.currentMenu = 23;
                        MenuPainter.currentItem = 0;
                        gameVars[3] = 56;
                        MenuPainter.redrawFrames = 2;
                        repaint();
                        serviceRepaints();
                        int score = readInt(saveData, 1, 4) * 10;
                        rankingResult = 0;
                        scoreClient.submitScore(upscoreHtml, "pacman", name, score, 10);
                    } else {
                        if (gameVars[15] != 52) {
                            MenuPainter.currentMenu = 7;
                            MenuPainter.currentItem = 0;
                            gameVars[3] = 24;
                            return;
                        }
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = MenuPainter.indexOfItem(59);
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
                if (!MenuPainter.fromMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                    pendingCommand = null;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = MenuPainter.fromMainMenu ? 1 : 2;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(101);
                    gameVars[3] = MenuPainter.fromMainMenu ? 4 : 11;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    String label = (String) MenuPainter.items[MenuPainter.currentMenu][MenuPainter.currentItem];
                    // Labels 104 and 105 swap in place and act as an on/off toggle. The state is
                    // stored as 1 or 2 in gameVars[40] and saveData[0].
                    if (label.equals(StringTable.strings[104])) {
                        MenuPainter.items[15][MenuPainter.currentItem] = StringTable.strings[105];
                        MenuPainter.resetCounters();
                        gameVars[40] = 1;
                        soundPlayer.pauseApp();
                        saveData[0] = (byte) gameVars[40];
                        return;
                    }
                    if (label.equals(StringTable.strings[105])) {
                        MenuPainter.items[15][MenuPainter.currentItem] = StringTable.strings[104];
                        MenuPainter.resetCounters();
                        gameVars[40] = 2;
                        soundPlayer.resumeApp();
                        saveData[0] = (byte) gameVars[40];
                        soundPlayer.stopAll();
                        soundPlayer.play(3);
                        return;
                    }
                    if (label.equals(StringTable.strings[59])) {
                        gameVars[15] = 52;
                        if (highScores) {
                            submitAfterName = false;
                        }
                        loadPlayerName();
                        return;
                    }
                    if (label.equals(StringTable.strings[103])) {
                        gameVars[3] = 55;
                        MenuPainter.labels[0] = new String[]{StringTable.strings[103]};
                        MenuPainter.currentMenu = 0;
                        // A stored language index of -1, or one past the list, falls back to item
                        // 1.
                        if (saveData[27] != -1 && saveData[27] < languageCodes.length) {
                            MenuPainter.currentItem = saveData[27];
                            return;
                        }
                        MenuPainter.currentItem = 1;
                        return;
                    }
                    if (label.equals(StringTable.strings[102])) {
                        gameVars[3] = 53;
                        MenuPainter.currentMenu = 16;
                        MenuPainter.currentItem = 0;
                        return;
                    }
                    if (label.equals(StringTable.strings[129])) {
                        controllerActive = true;
                    }
                }
                return;
            }
            case 53: {
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 15;
                    MenuPainter.iconMenu = true;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(102);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    String label = (String) MenuPainter.items[MenuPainter.currentMenu][MenuPainter.currentItem];
                    // Choosing label 56 wipes the save buffer, writes it, and starts a new game.
                    // With a save present, the online item's label is also set back to 60.
                    if (label.equals(StringTable.strings[56])) {
                        if (highScores) {
                            rankingText = "";
                            for (int i = 0; i < MenuPainter.items[1].length; i++) {
                                if (MenuPainter.items[1][i].equals(StringTable.strings[128])) {
                                    MenuPainter.items[1][i] = StringTable.strings[60];
                                    break;
                                }
                            }
                        }
                        resetSaveData();
                        saveRecord();
                        showTitle();
                        return;
                    }
                    if (label.equals(StringTable.strings[66])) {
                        MenuPainter.currentMenu = 15;
                        MenuPainter.iconMenu = true;
                        MenuPainter.currentItem = MenuPainter.indexOfItem(102);
                        gameVars[3] = 52;
                    }
                }
                return;
            }
            case 54: {
                if (!MenuPainter.fromMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = MenuPainter.fromMainMenu ? 1 : 2;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(119);
                    gameVars[3] = MenuPainter.fromMainMenu ? 4 : 11;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    TimerService.messageIndex = MenuPainter.currentItem;
                    // Here the text screen (5) is set up to return to screen 54, menu 17, with
                    // selectedItem kept (-2).
                    backMenu = 17;
                    backItem = -2;
                    backState = 54;
                    gameVars[3] = 5;
                }
                return;
            }
            case 55: {
                if (!MenuPainter.fromMainMenu && playerCount > 1 && !checkPlayersReady()) {
                    return;
                }
                int input = gameVars[9];
                if (pendingCommand == selectCommand) {
                    input = 256;
                }
                if (pendingCommand == backCommand) {
                    MenuPainter.currentMenu = 15;
                    MenuPainter.iconMenu = true;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(103);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    return;
                }
                if (MenuPainter.handleKey(input)) {
                    gameVars[42] = 0;
                    repaint();
                    serviceRepaints();
                    // Reloading happens only when the language changed. The repaint and
                    // serviceRepaints between the steps let the screen show progress during the
                    // slow reload.
                    if (saveData[27] != MenuPainter.currentItem) {
                        saveData[27] = (byte) MenuPainter.currentItem;
                        saveRecord();
                        repaint();
                        serviceRepaints();
                        config = new StringTable(languageCodes[MenuPainter.currentItem], catalogue.hasCatalogue(), highScores);
                        repaint();
                        serviceRepaints();
                        createCommands();
                        repaint();
                        serviceRepaints();
                        int width = gameVars[59];
                        int height = gameVars[60];
                        MenuPainter.wrapLabels(font, width - 2, height);
                        // Text blocks 3 and 4 are rewrapped for the new language, 34 pixels
                        // narrower than the screen width.
                        StringTable.lines[3] = StringTable.wrap(StringTable.lines[3], width - 34);
                        StringTable.lines[4] = StringTable.wrap(StringTable.lines[4], width - 34);
                        if (gameVars[40] == 2) {
                            MenuPainter.items[15][0] = StringTable.strings[104];
                        } else {
                            MenuPainter.items[15][0] = StringTable.strings[105];
                        }
                        if (highScores) {
                            // indexOf searches the current menu, so menu 1 is selected briefly to
                            // find the online item and then restored.
                            int savedMenu = MenuPainter.currentMenu;
                            MenuPainter.currentMenu = 1;
                            int onlineItem;
                            if ((onlineItem = MenuPainter.indexOfItem(128)) == -1) {
                                onlineItem = MenuPainter.indexOfItem(60);
                            }
                            // saveData[26] == 1 chooses label 128 for the online item, and label
                            // 60 otherwise.
                            if (saveData[26] == 1) {
                                MenuPainter.items[1][onlineItem] = StringTable.strings[128];
                            } else {
                                MenuPainter.items[1][onlineItem] = StringTable.strings[60];
                            }
                            MenuPainter.currentMenu = savedMenu;
                        }
                        MenuPainter.resetCounters();
                    }
                    MenuPainter.currentMenu = 15;
                    MenuPainter.iconMenu = true;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(103);
                    gameVars[3] = 52;
                    pendingCommand = null;
                    MenuPainter.redrawFrames = 1;
                }
                return;
            }
            case 56: {
                if (pendingCommand == backCommand) {
                    MenuPainter.iconMenu = true;
                    pendingCommand = null;
                    MenuPainter.currentMenu = 1;
                    MenuPainter.currentItem = MenuPainter.indexOfItem(60);
                    gameVars[3] = 4;
                }
                // This check runs after the back handling, so a result arriving in the same tick
                // overrides the back navigation. A value of 1 marks success; any other nonzero
                // value shows a message and returns to item 60 of the main menu.
                if (rankingResult != 0) {
                    MenuPainter.iconMenu = true;
                    if (rankingResult == 1) {
                        saveData[25] = 0;
                        saveData[26] = 1;
                        splitCommaList(rankingText);
                        gameVars[3] = 58;
                    } else {
                        backState = 4;
                        backItem = 60;
                        backMenu = 1;
                        gameVars[3] = 5;
                        // Both -1 and any unlisted value show message 17.
                        if (rankingResult != -1) {
                            if (rankingResult == -2) {
                                TimerService.messageIndex = 18;
                            } else if (rankingResult == -3) {
                                TimerService.messageIndex = 16;
                            } else if (rankingResult == -4) {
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
                    MenuPainter.currentItem = MenuPainter.indexOfItem(60);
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
                    if ((onlineItem = MenuPainter.indexOfItem(60)) == -1) {
                        onlineItem = MenuPainter.indexOfItem(128);
                    }
                    // After back, the item reads label 128 whichever of 60 or 128 it showed
                    // before.
                    MenuPainter.items[1][onlineItem] = StringTable.strings[128];
                    MenuPainter.currentItem = onlineItem;
                    MenuPainter.resetCounters();
                    gameVars[3] = 4;
                    pendingCommand = null;
                    return;
                }
                return;
            }
            case 60: {
                try {
                    setSoftKeys(blankCommand, canAdvance ? backCommand : blankCommand);
                    MenuPainter.redrawFrames = 1;
                    if (pendingCommand != backCommand) {
                        return;
                    }
                    ((MessageScreen) nextAppScreen).dismiss();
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
                    if (pendingCommand == selectCommand) {
                        input = 256;
                        pendingCommand = null;
                    }
                    if (pendingCommand == backCommand) {
                        ((ChoiceScreen) nextAppScreen).cancel();
                        pendingCommand = null;
                        return;
                    }
                    if (MenuPainter.handleKey(input)) {
                        ((ChoiceScreen) nextAppScreen).select(MenuPainter.currentItem);
                        heldKeyCode = 9999;
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        keysCleared = true;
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
                    // The screen also closes when heldKeyCode is -5 or 53.
                    if (pendingCommand != backCommand && heldKeyCode != -5 && heldKeyCode != 53) {
                        return;
                    }
                    ((StatusScreen) nextAppScreen).dismiss();
                    pendingCommand = null;
                    heldKeyCode = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keysCleared = true;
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
        if (!MenuPainter.fromMainMenu && playerCount > 1) {
            // Text screens all share this handler. Back sets the menu to backMenu and the screen to
            // backState. backItem -1 selects item 0, -2 keeps the selection, and any other value
            // is looked up by label.
            checkPlayersReady();
        }
        if (pendingCommand == backCommand) {
            MenuPainter.currentMenu = backMenu;
            if (backItem == -1) {
                MenuPainter.currentItem = 0;
            } else if (backItem != -2) {
                MenuPainter.currentItem = MenuPainter.indexOfItem(backItem);
            }
            gameVars[3] = backState;
            TimerService.scrollOffset = 0;
            pendingCommand = null;
            return;
        }
        // Without back, the held key mask goes to TimerService.
        TimerService.scrollPage(gameVars[7]);
    }

    // Multiplayer only (nothing sets playerCount above 1). Holds play, as every screen waits
    // while playerSync is not Integer.MAX_VALUE, until the other players have the new game;
    // their answer sets it back.
    private void syncPlayers() {
        playerSync = 0;
    }

    private void startGame() {
        firePressed = false;
        this.pendingCommand = null;
        // This assignment aliases levelTable rather than copying it, so writes through currentLevels
        // also change levelTable.
        this.currentLevels = this.levelTable;
        this.playerCount = 1;
        this.animFrame = 0;
        this.frameElapsed = 50;
        this.selectedMaze = 0;
        // Slots are 4 apart starting at offset 1: slot 0 reads from 1, slot 1 from 5. The title
        // screen shows this value times 10.
        gameVars[47] = readInt(saveData, 1 + (this.selectedMaze << 2), 4);

        try {
            this.mazeSelectGray = Image.createImage("/ms_bw.png");
            this.mazeSelectColor = Image.createImage("/ms_c.png");
        } catch (IOException ignored) {
        }
        gameVars[85] = Integer.MAX_VALUE;
        this.selectedMaze = 0;
        this.loadLevel(this.selectedMaze);
    }

    private static boolean isNameEmpty() {
        boolean empty = true;
        char[] chars = MenuLayout.nameChars;

        // Scans the 7 name characters from the end and stops at the first that is neither a space
        // nor NUL.
        for(int i = 6; i >= 0; --i) {
            if (chars[i] != ' ' && chars[i] != 0) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    private void loadPlayerName() {
        char[] chars = MenuLayout.nameChars;

        // Character i is read with width 2 at offset 28 + 2i, so positions 28..41 hold the name.
        // writeName uses the same layout.
        for(int i = 6; i >= 0; --i) {
            chars[i] = (char)readInt(saveData, 28 + (i << 1), 2);
        }

        MenuPainter.currentMenu = 6;
        MenuPainter.currentItem = -1;
        MenuLayout.refresh();
        gameVars[3] = 23;
    }

    private void writeName(char[] chars, int start, byte[] dest, int count) {
        for(int i = 6; i >= 0; --i) {
            // Mirrors the layout loadPlayerName reads.
            writeInt(chars[i], dest, 28 + (i << 1), 2);
        }

    }

    /**
     * Swaps the current player with slot 4. With currentPlayer 2: 2 becomes 4, any index of 4
     * or more becomes 2, and 1 stays 1.
     */
    private int normalizeIndex(int index) {
        if (index == this.currentPlayer) {
            index = 4;
        } else if (index >= 4) {
            index = this.currentPlayer;
        }

        return index;
    }

    /**
     * Inverse of normalizeIndex, returning -1 for a slot with no player. With playerCount 3 and
     * currentPlayer 1: 4 gives 1, 1 gives -1, 2 gives 2, 3 gives -1.
     */
    private int resolveSlot(int slot) {
        int result = -1;
        if (slot == 4) {
            result = this.currentPlayer;
        } else if (slot == this.currentPlayer) {
            if (this.playerCount > 4) {
                result = 4;
            }
        } else if (slot < this.playerCount) {
            result = slot;
        }

        return result;
    }

    private void refreshComputerSlots() {
        this.playerSlot = this.normalizeIndex(0);

        // A slot is computer-controlled exactly when resolveSlot finds no player for it.
        for(int i = 3; i >= 0; --i) {
            this.computerSlot[i] = this.resolveSlot(i) == -1;
        }

    }

    private void paintPlay(Graphics graphics) {
        if (gameVars[0] == 2) {
            this.drawSoftKeys(this.screenGraphics);
            this.drawField(this.offscreenGraphics, 2);
            this.drawLevelIcons(this.screenGraphics);
            this.drawLives(this.screenGraphics, this.currentPlayer);
            gameVars[52] = 1;
        }

        if ((gameVars[0] & 16) != 0) {
            this.drawSoftKeys(this.screenGraphics);
            this.drawLives(this.screenGraphics, this.currentPlayer);
            this.drawLevelIcons(this.screenGraphics);
            gameVars[52] = 1;
        }

        if (gameVars[0] == 10) {
            this.drawSoftKeys(this.screenGraphics);
            this.drawLevelIcons(this.screenGraphics);
            this.drawField(this.offscreenGraphics, 2);
            this.drawLives(this.screenGraphics, this.currentPlayer);
            gameVars[52] = 1;
        }

        if (gameVars[0] == 4) {
            this.drawField(this.offscreenGraphics, 1);
        }

        if (gameVars[0] == 5) {
            this.drawField(this.offscreenGraphics, 0);
        }

        // Graphics.translate adds to the current offset, so the current translation is subtracted
        // to land exactly on (gameVars[70], gameVars[71]).
        this.screenGraphics.translate(gameVars[70] - this.screenGraphics.getTranslateX(), gameVars[71] - this.screenGraphics.getTranslateY());
        this.screenGraphics.setClip(0, 0, mapWidth, mapHeight);
        this.screenGraphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (gameVars[73] == 1) {
            String text;
            int offset;
            int endIndex;
            if (this.playerCount <= 1) {
                text = StringTable.strings[160];
                offset = 0;
                endIndex = StringTable.strings[160].length();
                graphics.setColor(this.playerCount <= 1 ? -16711681 : this.colorPalette[this.currentPlayer]);
                TextPainter.font.drawText(graphics, text, 0, endIndex, mapWidth >> 1, (levelData[5][0] << 3) - 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                text = null;
                offset = endIndex = this.currentPlayer * 7;
                int length = endIndex + 7;

                do {
                    --length;
                } while(((char[])null)[length] == ' ');

                endIndex = length + 1;
            }

            graphics.setColor(this.playerCount <= 1 ? -16711681 : this.colorPalette[this.currentPlayer]);
            TextPainter.font.drawText(graphics, text, offset, endIndex - offset, mapWidth >> 1, (levelData[5][0] << 3) - 1, Graphics.TOP | Graphics.HCENTER);
        }

        if (gameVars[72] == 1) {
            graphics.setColor(this.playerCount <= 1 ? -256 : this.colorPalette[this.currentPlayer]);
            TextPainter.font.drawText(graphics, StringTable.strings[161], mapWidth >> 1, (levelData[5][1] << 3) - 1, Graphics.TOP | Graphics.HCENTER);
        }

        // corner cells of the field, in tiles
        short left = levelData[6][0];
        short top = levelData[6][2];
        short right = levelData[6][1];
        short bottom = levelData[6][3];
        int frame;
        // Bit 8 of the millisecond clock flips every 256 ms. Frame 0 alternates with frame 2 only
        // while gameVars[27] >= 2 and gameVars[3] == 10; otherwise frame 2 is held.
        if (((int)System.currentTimeMillis() & 256) != 0 && gameVars[27] >= 2 && gameVars[3] == 10) {
            frame = 0;
        } else {
            frame = 2;
        }

        // Rows in tileMap are mapColumns + 2 cells wide, and the low 4 bits give the cell type.
        // A corner sprite is drawn only on type 2, at tile * 8 pixels.
        if ((this.tileMap[top * (mapColumns + 2) + left] & 15) == 2) {
            this.drawSprite(this.screenGraphics, frame, left << 3, top << 3);
        }

        if ((this.tileMap[top * (mapColumns + 2) + right] & 15) == 2) {
            this.drawSprite(this.screenGraphics, frame, right << 3, top << 3);
        }

        if ((this.tileMap[bottom * (mapColumns + 2) + left] & 15) == 2) {
            this.drawSprite(this.screenGraphics, frame, left << 3, bottom << 3);
        }

        if ((this.tileMap[bottom * (mapColumns + 2) + right] & 15) == 2) {
            this.drawSprite(this.screenGraphics, frame, right << 3, bottom << 3);
        }

        if (gameVars[75] == 1) {
            this.screenGraphics.setColor(this.playerCount < 2 ? -65536 : this.colorPalette[this.currentPlayer]);
            TextPainter.font.drawText(this.screenGraphics, StringTable.strings[120], mapWidth >> 1, (levelData[5][1] << 3) - 1, Graphics.TOP | Graphics.HCENTER);
        }

        int spriteIndex;
        if (gameVars[88] == 1) {
            spriteIndex = 83 + this.levelRow[0];
            // The shift binds after the subtraction, giving (mapWidth - spriteWidth) / 2, so
            // the sprite is centred horizontally.
            this.drawSprite(this.screenGraphics, spriteIndex, mapWidth - spriteRects[(spriteIndex << 2) + 2] >> 1, (levelData[1][1] << 3) + spriteOffsets[2]);
        } else if (gameVars[88] == 2) {
            spriteIndex = 75 + this.levelRow[0];
            this.drawSprite(this.screenGraphics, spriteIndex, mapWidth - spriteOffsets[0] >> 1, (levelData[1][1] << 3) + spriteOffsets[1]);
        }

        int i;
        if (gameVars[27] != 0) {
            // Ghosts with state above 1 are drawn before the player and state-1 ghosts after it,
            // so state-1 ghosts appear on top.
            for(i = 0; i < 4; ++i) {
                this.ghostState[i][3] = this.ghostState[i][2];
                this.ghostState[i][4] = this.ghostState[i][1];
                // For values inside the signed 29-bit range, << 3 >> 3 leaves the number
                // unchanged. Above that range, the top 3 bits are dropped and the result is
                // sign-extended.
                this.enemyX[i] = (this.ghostState[i][3] << 3 >> 3) + spriteOffsets[5];
                this.enemyY[i] = (this.ghostState[i][4] << 3 >> 3) + spriteOffsets[6];
                if (this.ghostState[i][7] > 1) {
                    this.drawSprite(this.screenGraphics, 23 + this.ghostState[i][6], this.enemyX[i], this.enemyY[i]);
                }
            }

            if (gameVars[13] != 0) {
                i = gameVars[30] + 91 - 1;
                this.drawSprite(this.screenGraphics, i, (gameVars[18] << 3 >> 3) - (spriteRects[(i << 2) + 2] >> 1), (gameVars[19] << 3 >> 3) - (spriteRects[(i << 2) + 3] >> 1));
            } else {
                if (gameVars[27] == 1) {
                    gameVars[21] = this.actorTable[3][0];
                } else if (gameVars[1] == 24 && gameVars[3] == 10) {
                    if (gameVars[63] >= 3) {
                        if (gameVars[61] == 0) {
                            // From gameVars[63] >= 3 on, the frame only moves off 0, to 2, and is
                            // then held.
                            gameVars[61] = 2;
                        }
                    } else if (gameVars[6] % (gameVars[87] > 3 ? 1 : 2) == 0) {
                        // Cycles 0..3 through & 3. It advances every frame when gameVars[87] > 3,
                        // otherwise only on even values of gameVars[6].
                        gameVars[61] = gameVars[61] + 1 & 3;
                    }

                    gameVars[21] = this.actorTable[gameVars[20] + 3][gameVars[61]];
                }

                gameVars[18] = gameVars[22];
                gameVars[19] = gameVars[17];
                this.drawSprite(this.screenGraphics, 3 + gameVars[21], (gameVars[18] << 3 >> 3) + spriteOffsets[3], (gameVars[19] << 3 >> 3) + spriteOffsets[4]);
            }

            for(i = 0; i < 4; ++i) {
                if (this.ghostState[i][7] == 1) {
                    this.drawSprite(this.screenGraphics, 23 + this.ghostState[i][6], this.enemyX[i], this.enemyY[i]);
                }
            }
        }

        // Back to screen space: label positions below add gameVars[70] and gameVars[71]
        // themselves.
        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), -this.screenGraphics.getTranslateY());
        this.screenGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
        int labelOffset = 0;
        int mode;
        // Mode 23 defers to gameVars[15]. The loop repeats this lookup for each label.
        if ((mode = gameVars[1]) == 23) {
            mode = gameVars[15];
        }

        // name labels above the other players
        if (this.playerCount > 1 && (mode == 24 || mode >= 13 && mode <= 19)) {
            for(i = 3; i >= 0; --i) {
                int[] ghost = this.ghostState[i];
                if ((mode = gameVars[1]) == 23) {
                    mode = gameVars[15];
                }

                boolean notPlaying = mode != 24;
                boolean visible = false;
                if (ghost[7] == 2) {
                    visible = !notPlaying;
                } else if (ghost[7] == 1) {
                    if (this.computerSlot[i]) {
                        visible = notPlaying && this.focusIndex == i;
                    } else {
                        visible = !notPlaying || this.focusIndex == i;
                    }
                }

                if (visible) {
                    // In multiplayer the current player's own slot uses palette entry 4, matching
                    // normalizeIndex.
                    this.screenGraphics.setColor(this.colorPalette[this.playerCount != 1 && i == this.currentPlayer ? 4 : i]);
                    boolean showHints = notPlaying & this.focusIndex == i;
                    char[] label;
                    int labelLength;
                    if (this.computerSlot[i]) {
                        label = comMarker;
                        labelOffset = 0;
                        labelLength = comMarker.length;
                    } else {
                        label = null;
                        labelOffset = i * 7;

                        for(labelLength = 6; ((char[])null)[labelOffset + labelLength] == ' '; --labelLength) {
                        }

                        ++labelLength;
                    }

                    // Estimates width as one line height per character. For example, 5 characters
                    // at height 8 give a half width of 20.
                    int halfWidth = labelLength * TextPainter.font.lineHeight((byte)1) >> 1;
                    int labelX = this.enemyX[i] + 8;
                    int anchor = Graphics.HCENTER;
                    if (!showHints) {
                        // Without hints the label is clamped inside the screen: anchored RIGHT at
                        // the right edge, LEFT at the left edge, otherwise HCENTER. BOTTOM is added
                        // below.
                        if (labelX + halfWidth >= mapWidth) {
                            labelX = mapWidth;
                            anchor = Graphics.RIGHT;
                        } else if (labelX - halfWidth < 0) {
                            labelX = 0;
                            anchor = Graphics.LEFT;
                        }
                    }

                    int labelY = this.enemyY[i] - 1;
                    // A label that would reach above the top edge moves below the sprite by 17
                    // pixels plus one line.
                    if (!showHints && labelY < TextPainter.font.lineHeight((byte)1)) {
                        labelY += 17 + TextPainter.font.lineHeight((byte)1);
                    }

                    int drawX = labelX + gameVars[70];
                    int drawY = labelY + gameVars[71];
                    TextPainter.font.drawText(this.screenGraphics, label, labelOffset, labelLength, drawX, drawY, anchor | Graphics.BOTTOM);
                    if (showHints) {
                        int hintY = drawY + (16 + TextPainter.font.lineHeight((byte)1));
                        // hintLine1 ends at hintY (BOTTOM) and hintLine2 starts just
                        // below it, so the two lines stack one pixel apart.
                        TextPainter.font.drawText(this.screenGraphics, this.hintLine1, drawX, hintY, Graphics.BOTTOM | Graphics.HCENTER);
                        ++hintY;
                        TextPainter.font.drawText(this.screenGraphics, this.hintLine2, drawX, hintY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }

        this.drawScore();
    }

    private void paintTitle(Graphics graphics) {
        MenuPainter.redrawFrames = 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        MenuPainter.drawY = 0;
        MenuPainter.drawHeader(graphics);
        MenuPainter.drawBorders(graphics);
        MenuPainter.drawSoftKeys(graphics);
        int available = 320 - MenuPainter.softKeyBar.getHeight() - MenuPainter.menuHeader.getHeight();
        int lineCount = StringTable.lines[3].length;
        // Splits the space left over into two equal gaps, one above the logo and one between the
        // two images. The text block is lineCount lines plus 1 pixel between lines, and 16 pixels
        // are reserved. For example, 3 lines at height 10 take 32 pixels.
        int gap = (available - (lineCount * TextPainter.font.lineHeight((byte)1) + (lineCount - 1)) - 16 - MenuPainter.titleImage.getHeight() - MenuPainter.logoImage.getHeight()) / 2;
        int logoX = 240 - MenuPainter.titleImage.getWidth() >> 1;
        int y = MenuPainter.menuHeader.getHeight() + gap;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(MenuPainter.titleImage, logoX, y, 0);
        y += MenuPainter.titleImage.getHeight();
        y += gap;
        graphics.drawImage(MenuPainter.logoImage, 240 - MenuPainter.logoImage.getWidth() >> 1, y, 0);
        int textY = y + MenuPainter.logoImage.getHeight();
        textY += 8;
        if (gameVars[3] == 3) {
            // blink between the prompt lines and the score
            if ((gameVars[6] & 127) < 65) {
                this.screenGraphics.setColor(-65536);

                for(int line = 0; line < StringTable.lines[3].length; ++line) {
                    TextPainter.font.drawText(this.screenGraphics, StringTable.lines[3][line], gameVars[59] >> 1, textY + line * (TextPainter.font.lineHeight((byte)1) + 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                this.screenGraphics.setColor(-1);
                String label = StringTable.strings[81];
                TextPainter.font.drawText(this.screenGraphics, label + " " + gameVars[47] * 10, gameVars[59] >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        this.screenGraphics.setColor(-65536);
        this.screenGraphics.setColor(-1);
    }

    public final void flashSelection() {
        long start;
        long now = start = System.currentTimeMillis();
        MenuPainter.selectMode = 1;

        // Runs for about 550 ms, with selectMode 1 for the first 125 ms of each 250 ms period
        // and 2 for the rest.
        while(now - start < 550L) {
            if (MenuPainter.needsScroll) {
                MenuPainter.redrawFrames = 1;
            }

            this.repaint();
            this.serviceRepaints();
            if (((now = System.currentTimeMillis()) - start) % 250L > 125L) {
                MenuPainter.selectMode = 2;
                continue;
            }

            MenuPainter.selectMode = 1;
        }

        MenuPainter.selectMode = 0;
        this.readKeyState();
        MenuPainter.redrawFrames = 2;
        this.heldKeyCode = 9999;
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        keysCleared = true;
        this.pendingCommand = null;
    }

    public final void paint(Graphics g) {
        // State -2 draws nothing and skips soft keys and the timer reset below.
        if (gameVars[3] == -2) {
            return;
        }
        // keep the backlight lit, at most once every 200 ms
        if (gameVars[3] != 59 && System.currentTimeMillis() - lastFlashTime > 200) {
            try {
                Display.getDisplay(midlet).flashBacklight(250);
            } catch (Exception e) {

            }
            lastFlashTime = System.currentTimeMillis();
        }
        // Undoes any translation and clip left on the Graphics, because all coordinates below are
        // absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());


        g.setFont(font);
        // screenGraphics is the same Graphics as g, so drawing to either lands on the screen in this
        // paint.
        screenGraphics = g;
        // Soft keys are reassigned only when the state changes. Conditions read here, such as
        // playerCount or the name check, take effect only when the state is entered.
        if (gameVars[3] != lastRenderedState) {
            lastRenderedState = gameVars[3];

            switch (gameVars[3]) {
                case 13:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 10:
                    setSoftKeys(pauseCommand, blankCommand);
                    break;
                case 22:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 4:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 11:
                    // With more than one player the back key is left blank on entry to state 11.
                    if (playerCount > 1) {
                        setSoftKeys(selectCommand, blankCommand);
                        break;
                    }
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 7:
                    setSoftKeys(blankCommand, helpCommand);
                    break;
                case -1:
                    setSoftKeys(blankCommand, exitCommand);
                    break;
                case 59:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 6:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 0:
                    setSoftKeys(okCommand, blankCommand);
                    break;
                case 16:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 18:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 12:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 25:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 29:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 32:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 60:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 37:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 1:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 8:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 9:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 66:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 38:
                    setSoftKeys(selectCommand, blankCommand);
                    break;
                case 52:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 56:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 34:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 5:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 27:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 54:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 3:
                    setSoftKeys(menuCommand, exitCommand);
                    break;
                case 30:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 14:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 15:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 17:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 57:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 31:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 24:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 23:
                    // The OK key is offered only when the name is not empty, judged on entry to
                    // state 23.
                    if (isNameEmpty()) {
                        setSoftKeys(blankCommand, backCommand);
                        break;
                    }
                    setSoftKeys(okCommand, backCommand);
                    break;
                case 19:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 51:
                    setSoftKeys(selectCommand, exitCommand);
                    break;
                case 35:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 36:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 33:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 2:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 26:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 50:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 28:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 53:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 65:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 55:
                    setSoftKeys(selectCommand, backCommand);
                    break;
                case 58:
                    setSoftKeys(blankCommand, backCommand);
                    break;
            }
        }
        switch (gameVars[3]) {
            case 0:
                MenuPainter.paint(g, font);
                return;

            case 50:
                int dw = 0;
                int dh = 0;

                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                // A null current frame is skipped and splashFrame never advances, so the splash
                // stays blank until that slot is filled.
                if (splashFrames[splashFrame] != null) {
                    Image img = splashFrames[splashFrame];
                    // Centres the frame with 48 px reserved below it. A 200x100 image lands at
                    // (20, 86).
                    dw = (240 - img.getWidth()) >> 1;
                    dh = (320 - (img.getHeight() + 48)) >> 1;
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, dh + 83, gameVars[59], 27);
                    screenGraphics.drawImage(img, dw, dh, Graphics.TOP | Graphics.LEFT);

                    // advance the animation frame every 90 ms
                    if (System.currentTimeMillis() - splashLastTime > 90 || splashLastTime == 0) {
                        splashFrame = (splashFrame + 1) % 4;
                        splashLastTime = System.currentTimeMillis();
                    }
                }

                break;


            case 1:
                // Maps a 0..100 percentage onto 0..177 px inside the 180 px frame; 50 gives 88.
                int progressW = gameVars[42] * 177 / 100;

                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(30, 150, 180, 20);
                screenGraphics.fillRect(32, 152, progressW, 17);

                break;

            case 2:

                // On the last image, nothing is drawn once phase 2 has passed its delay, so the
                // previous frame stays on screen. An empty logoNames draws nothing.
                if (logoNames.length != 0 && (logoIndex != logoNames.length - 1 || logoPhase != 2 || logoTime <= logoFadeTimes[logoIndex])) {
                    int bgColor = logoBackgrounds[logoIndex];

                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(bgColor);
                    screenGraphics.fillRect(0, 0, 240, 320);

                    Image currentImg = logoImages[logoIndex];
                    int imgX = (240 - currentImg.getWidth()) >> 1;
                    int imgY = (320 - currentImg.getHeight()) >> 1;
                    // Anchor 0 is treated as top-left by MIDP.
                    screenGraphics.drawImage(currentImg, imgX + logoOffsets[logoIndex << 1], imgY + logoOffsets[1 + (logoIndex << 1)], 0);
                }

                break;

            case 19:
                screenGraphics.setColor(0);

                screenGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
                screenGraphics.setColor(0xffffff);

                // Centres two lines of height gameVars[92] with a 6 px gap. A height of 320 and
                // lines of 20 give y = 137 and 163.
                int line1Y = (gameVars[60] - (gameVars[92] * 2 + 6)) >> 1;
                TextPainter.font.drawText(screenGraphics, messageLine0, gameVars[59] >> 1, line1Y, Graphics.TOP | Graphics.HCENTER);

                int line2Y = line1Y + gameVars[92] + 6;
                TextPainter.font.drawText(screenGraphics, messageLine1, gameVars[59] >> 1, line2Y, Graphics.TOP | Graphics.HCENTER);

                break;

            // Drawn with the system font, and the early return skips the trailing bookkeeping, as
            // states 0 and 51 also do.
            case -1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, gameVars[59], gameVars[60]);
                g.setColor(0xffffff);

                int errLine1Y = (gameVars[60] - (gameVars[92] * 2 + 6)) >> 1;
                g.drawString(messageLine0, gameVars[59] >> 1, errLine1Y, Graphics.TOP | Graphics.HCENTER);

                return;

            case 3:
                paintTitle(screenGraphics);
                break;

            case 5:
            case 7:
            case 17:
            case 25:
            case 26:
            case 29:
            case 31:
            case 32:
            case 57:
                TimerService.drawPage(screenGraphics);
                break;

            case 4:
            case 6:
            case 11:
            case 14:
            case 16:
            case 18:
            case 22:
            case 24:
            case 27:
            case 28:
            case 30:
            case 38:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 64:
            case 65:
            case 66:
                // Menu 15's disabled flags are rewritten every frame from MenuPainter.fromMainMenu, and
                // the array is created lazily with 5 slots. Item 129 is disabled only with more
                // than one player. Entry 1 is disabled without a saved game and never re-enabled
                // here.
                if (gameVars[3] == 52) {
                    if (MenuPainter.disabledItems[15] == null) {
                        MenuPainter.disabledItems[15] = new boolean[5];
                    }
                    if (MenuPainter.fromMainMenu) {
                        MenuPainter.disabledItems[15][MenuPainter.indexOfItem(59)] = false;
                        MenuPainter.disabledItems[15][MenuPainter.indexOfItem(102)] = false;
                        MenuPainter.disabledItems[15][MenuPainter.indexOfItem(129)] = false;

                    } else {
                        MenuPainter.disabledItems[15][MenuPainter.indexOfItem(59)] = true;
                        MenuPainter.disabledItems[15][MenuPainter.indexOfItem(102)] = true;
                        if (playerCount > 1) {
                            MenuPainter.disabledItems[15][MenuPainter.indexOfItem(129)] = true;
                        }
                    }

                    if (!highScores) {
                        MenuPainter.disabledItems[15][1] = true;
                    }
                }
                MenuPainter.paint(screenGraphics, font);
                break;

            case 51:
                MenuPainter.paint(g, font);
                return;

            case 10:
                paintPlay(screenGraphics);
                break;

            case 12:
            case 34:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, gameVars[59], getHeight());
                screenGraphics.setColor(TimerService.textColor);

                int headerHeight = TextPainter.font.lineHeight((byte) 1) + 25;
                int totalHeight = headerHeight + mazeSelectColor.getHeight();
                int baseY = (gameVars[60] - totalHeight) >> 1;

                MenuPainter.drawY = 0;
                MenuPainter.drawHeader(g);
                MenuPainter.drawBorders(g);
                MenuPainter.drawSoftKeys(g);

                int iconX = (gameVars[59] - mazeSelectColor.getWidth()) >> 1;
                int iconY = baseY + headerHeight;

                // mazeSelectGray is the base layer; only the selected cell is then copied over it
                // from mazeSelectColor.
                screenGraphics.drawImage(mazeSelectGray, iconX, iconY, Graphics.TOP | Graphics.LEFT);

                // the icon holds a 2x2 grid of choices; selectedMaze selects one cell
                int frameOff = 0;
                // Cell size is (W - 14) / 2. For W = 100 that gives 43; the second column or row
                // starts at 43 + 8 = 51, and 49 px squares are copied. selectedMaze bit 0 selects the
                // column and values above 1 the lower row, so valid values are 0..3.
                int regionX = 0;
                int regionSize = mazeSelectColor.getWidth();
                int pieceSize = (regionSize - 2 - 12) / 2;

                if (selectedMaze > 1) {
                    frameOff = pieceSize + 2 + 6;
                }
                if ((selectedMaze & 1) != 0) {
                    regionX = pieceSize + 2 + 6;
                }

                screenGraphics.drawRegion(mazeSelectColor, regionX, frameOff, pieceSize + 6, pieceSize + 6, Sprite.TRANS_NONE, iconX + regionX, iconY + frameOff, Graphics.TOP | Graphics.LEFT);

                // Once gameVars[85] is at most 2000, the red frame blinks: it shows while the low
                // three bits of gameVars[6] are below 4, four counts out of every eight.
                if (gameVars[85] <= 2000) {
                    if ((gameVars[6] & 7) < 4) {
                        g.setColor(0xff0000);
                        g.fillRect(iconX + regionX, iconY + frameOff, pieceSize + 3, 3);
                        g.fillRect(iconX + regionX, iconY + frameOff + pieceSize + 3, pieceSize + 3, 3);
                        g.fillRect(iconX + regionX, iconY + frameOff, 3, pieceSize + 3);
                        g.fillRect(iconX + regionX + pieceSize + 3, iconY + frameOff, 3, pieceSize + 3 + 3);
                    }
                }

                break;

            case 60:
                TimerService.drawPage(screenGraphics);
                break;

            default:
                break;

            case 23:
                MenuLayout.draw(screenGraphics, font);
                break;

            case 13:
                // One-time setup on entry. Clearing gameVars[0] keeps it from repeating on later
                // frames.
                if (gameVars[0] == 2) {
                    drawSoftKeys(screenGraphics);
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, mapWidth, mapHeight);
                    drawLevelIcons(screenGraphics);
                    gameVars[52] = 1;
                    gameVars[0] = 0;
                }
                // translate is relative, so this subtracts the current offset to land exactly on
                // (gameVars[68], gameVars[69]). The matching translate after the switch must stay,
                // or the offset piles up every paint.
                offscreenGraphics.translate(gameVars[68] - offscreenGraphics.getTranslateX(), gameVars[69] - offscreenGraphics.getTranslateY());
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, mapHeight / 2 - 16, mapWidth, 32);
                int x = gameVars[59];
                // cut-scene animation; sprite x positions are kept shifted left by 4
                scene:
                switch (gameVars[76]) {
                    case 1:
                        switch (gameVars[77]) {
                            default:
                                break scene;

                            case 0:
                                gameVars[78] = mapWidth << 4;
                                gameVars[79] = mapHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (mapWidth + 50) << 4;
                                gameVars[82] = mapHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                gameVars[78] = -1952;
                                gameVars[79] = mapHeight / 2 - 16;
                                gameVars[80] = 4;
                                gameVars[81] = -896;
                                gameVars[82] = mapHeight / 2;
                                gameVars[83] = 10;
                                gameVars[77]++;
                            // fall through

                            case 3:
                                // Step 3 repeats with no exit of its own, so this scene holds here
                                // until gameVars[77] is changed from outside. Frames cycle 4..7
                                // and 10..11 instead of the entry frames.
                                drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                drawCutSceneSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                                gameVars[78] += 110;
                                gameVars[81] += 97;
                                gameVars[80]++;
                                if (gameVars[80] == 8) {
                                    gameVars[80] = 4;
                                }
                                gameVars[83]++;
                                if (gameVars[83] == 12) {
                                    gameVars[83] = 10;
                                }
                                break scene;
                        }
                        // Entry motion runs right to left. Frames cycle 0..3 and 8..9. The step
                        // ends once the second sprite is past -256, which is -16 px, fully off the
                        // left edge.
                        drawCutSceneSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                        gameVars[78] -= 92;
                        gameVars[81] -= 105;
                        gameVars[80]++;
                        if (gameVars[80] == 4) {
                            gameVars[80] = 0;
                        }
                        gameVars[83]++;
                        if (gameVars[83] == 10) {
                            gameVars[83] = 8;
                        }
                        if (gameVars[81] >= -256) {
                            break;
                        }
                        gameVars[77]++;
                        break;

                    case 2:
                        switch (gameVars[77]) {
                            default:

                                break scene;

                            case 0:
                                gameVars[78] = mapWidth << 4;
                                gameVars[79] = mapHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (mapWidth + (x >> 1)) << 4;
                                gameVars[82] = mapHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                drawCutSceneSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                                drawCutSceneSprite(offscreenGraphics, gameVars[84] / 6 + 18, (x >> 1) + 8, mapHeight / 2 + 6);
                                drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                gameVars[78] -= 63;
                                gameVars[81] -= 12;
                                gameVars[80]++;
                                if (gameVars[80] == 4) {
                                    gameVars[80] = 0;
                                }
                                // gameVars[83] advances only on even counts, so this sprite
                                // animates at half rate.
                                if ((gameVars[84] & 1) == 0) {
                                    gameVars[83]++;
                                }
                                if (gameVars[83] == 10) {
                                    gameVars[83] = 8;
                                }
                                gameVars[84]++;
                                if (gameVars[84] == 23) {
                                    gameVars[77]++;
                                    gameVars[84] = 0;
                                }
                                break scene;

                            // Steps 3 and 4 hold fixed frames for 16 and 13 paints. Step 5 holds
                            // its pose with no exit.
                            case 3:
                                drawCutSceneSprite(offscreenGraphics, 22, (x >> 1) + 8, mapHeight / 2 + 6);
                                drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                gameVars[84]++;
                                if (gameVars[84] == 16) {
                                    gameVars[77]++;
                                    gameVars[84] = 0;
                                }
                                break scene;

                            case 4:
                                drawCutSceneSprite(offscreenGraphics, 23, (x >> 1) + 8, mapHeight / 2 + 6);
                                drawCutSceneSprite(offscreenGraphics, 12, gameVars[81] >> 4, gameVars[82]);
                                gameVars[84]++;
                                if (gameVars[84] == 13) {
                                    gameVars[77]++;
                                    gameVars[84] = 0;
                                }
                                break scene;

                            case 5:
                                drawCutSceneSprite(offscreenGraphics, 23, (x >> 1) + 8, mapHeight / 2 + 6);
                                drawCutSceneSprite(offscreenGraphics, 13, gameVars[81] >> 4, gameVars[82]);
                                break scene;
                        }
                        drawCutSceneSprite(offscreenGraphics, 18, (x >> 1) + 8, mapHeight / 2 + 6);
                        drawCutSceneSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                        gameVars[78] -= 63;
                        gameVars[81] -= 78;
                        gameVars[80]++;
                        if (gameVars[80] == 4) {
                            gameVars[80] = 0;
                        }
                        gameVars[83]++;
                        if (gameVars[83] == 10) {
                            gameVars[83] = 8;
                        }
                        // When the second sprite reaches the centre mark it is snapped there and
                        // gameVars[84] starts at 6. Step 2 then counts 6..22, so the middle sprite
                        // shows frames 19, 20 and 21 for six counts each.
                        if (gameVars[81] >> 4 > (x >> 1) + 8) {
                            break;
                        }
                        gameVars[81] = (x >> 1) + 8 << 4;
                        gameVars[77]++;
                        gameVars[84] = 6;
                        break;

                    case 3:
                        switch (gameVars[77]) {
                            default:
                                break scene;

                            case 0:
                                gameVars[78] = mapWidth << 4;
                                gameVars[79] = mapHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (mapWidth + 50) << 4;
                                gameVars[82] = mapHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                gameVars[81] = -896;
                                gameVars[82] = mapHeight / 2;
                                gameVars[83] = 10;
                                gameVars[77]++;
                                gameVars[84] = 0;
                            // fall through

                            case 3:
                                // Steps alternate 130 and 66, an average of 98 per frame, about
                                // 6.1 px; frames cycle 16..17.
                                drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                if ((gameVars[84] & 1) == 0) {
                                    gameVars[81] += 130;
                                } else {
                                    gameVars[81] += 66;
                                }
                                gameVars[83]++;
                                if (gameVars[83] == 18) {
                                    gameVars[83] = 16;
                                }
                                gameVars[84]++;
                                break scene;
                        }
                        drawCutSceneSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawCutSceneSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                        gameVars[78] -= 105;
                        gameVars[81] -= 105;
                        gameVars[80]++;
                        if (gameVars[80] == 4) {
                            gameVars[80] = 0;
                        }
                        gameVars[83]++;
                        if (gameVars[83] == 16) {
                            gameVars[83] = 14;
                        }
                        if (gameVars[81] >= -256) {
                            break;
                        }
                        gameVars[77]++;
                        break;
                }
                screenGraphics.drawImage(background, gameVars[70], gameVars[71], Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.translate(-gameVars[68], -gameVars[69]);
                drawScore();
                break;

            case 59:
                MenuPainter.paint(screenGraphics, font);
                // Integer.MAX_VALUE is the resume sentinel. It restores the saved state and menu index,
                // and returning to state 10 also unmutes soundPlayer and sets gameVars[0] to 2.
                // The early return skips the trailing bookkeeping for this frame.
                if (playerSync == Integer.MAX_VALUE) {
                    gameVars[3] = savedState;
                    MenuPainter.currentMenu = savedMenuIndex;
                    if (gameVars[3] == 10) {
                        soundPlayer.unmute();
                        gameVars[0] = 2;
                    }
                    return;
                }
                break;

            case 58:
                MenuPainter.redrawFrames = 1;
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
                screenGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
                MenuPainter.drawY = 0;
                MenuPainter.drawHeader(screenGraphics);


                MenuPainter.drawTitle(screenGraphics, new String[]{StringTable.strings[82]});
                // list layout: marked entry, entry count, then (rank, name, time) triples
                if (commaList.size() >= 2) {
                    int entryHeight = TextPainter.font.lineHeight((byte) 1) + 6;
                    int drawY = MenuPainter.drawY + 12 + 1;
                    String playerName = (String) commaList.elementAt(0);
                    int rankCount = Integer.parseInt((String) commaList.elementAt(1));
                    int maxRankWidth = 0;

                    // The widest "rank. " is measured first so all names start in one column at
                    // maxRankWidth + 19. Ranks are right-aligned against it; a widest of 30 puts
                    // names at x = 49.
                    for (int i = 0; i < rankCount; i++) {
                        String rankDot = (new StringBuffer()).append((String) commaList.elementAt(2 + i * 3)).append(". ").toString();
                        int rw = TextPainter.font.measureWidth(rankDot, (byte) 1);
                        if (rw > maxRankWidth) {
                            maxRankWidth = rw;
                        }
                    }

                    for (int i = 0; i < rankCount; i++) {
                        String rank = (String) commaList.elementAt(2 + i * 3);
                        // The entry whose rank string equals element 0 is drawn in red.
                        if (rank.equals(playerName)) {
                            screenGraphics.setColor(0xff0000);
                        } else {
                            screenGraphics.setColor(MenuPainter.shadowColor);
                        }
                        String rankDot = (new StringBuffer()).append(rank).append(". ").toString();
                        String name = (String) commaList.elementAt(2 + i * 3 + 1);
                        String timeStr = (String) commaList.elementAt(2 + i * 3 + 2);
                        int rankW = TextPainter.font.measureWidth(rankDot, (byte) 1);
                        int rankX = maxRankWidth + 19 - rankW;
                        TextPainter.font.drawText(screenGraphics, rankDot, rankX, drawY, 0);
                        TextPainter.font.drawText(screenGraphics, name, maxRankWidth + 19, drawY, 0);
                        int timeW = TextPainter.font.measureWidth(timeStr, (byte) 1);
                        // Times are right-aligned to end 18 px short of the width held in
                        // gameVars[59].
                        int timeX = gameVars[59] - 2 - 17 + 1 - timeW;
                        TextPainter.font.drawText(screenGraphics, timeStr, timeX, drawY, 0);
                        drawY += entryHeight;
                    }

                    MenuPainter.drawBorders(screenGraphics);
                    MenuPainter.drawSoftKeys(screenGraphics);
                }
                break;
        }
        // gameVars[0] survives only the loading, fade and splash states. States 0 and -1 return
        // before reaching this line.
        if (gameVars[3] != 0 && gameVars[3] != -1 && gameVars[3] != 1 && gameVars[3] != 2 && gameVars[3] != 50) {
            gameVars[0] = 0;
        }
        // With playerCount above 1 and outside states 7, 31 and 59, the current state and menu
        // index are saved and the screen switches to state 59, menu 12. The sentinel in playerSync
        // stops this from firing again during the resume.
        if (playerCount > 1 && playerSync != Integer.MAX_VALUE && gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59) {
            clearCommands();
            savedState = gameVars[3];
            savedMenuIndex = MenuPainter.currentMenu;
            gameVars[3] = 59;
            MenuPainter.currentMenu = 12;
            repaint();
        }
        // scrollTicks is zeroed unless a tick was flagged since the last paint; the flag is consumed
        // every paint.
        if (!TimerService.scrollHeld) {
            TimerService.scrollTicks = 0;
        }
        TimerService.scrollHeld = false;
    }

   /**
    * Empty pieces between adjacent commas are kept, and a trailing comma adds nothing. "a,,b,"
    * gives a, "" and b. Null gives an empty list.
    */
   private void splitCommaList(String text) {
      Vector parts = new Vector();
      if (text != null && text != "") {
         int start = 0;
         int comma;

         while((comma = text.indexOf(',', start)) >= 0) {
            parts.addElement(text.substring(start, comma));
            start = comma + 1;
         }

         if (start < text.length()) {
            parts.addElement(text.substring(start));
         }
      }

      this.commaList = parts;
   }

   /**
    * Draws once per request because the flag is cleared afterwards. The value is shown times ten,
    * so 25 is drawn as 250.
    */
   private void drawScore() {
      if (gameVars[52] == 1) {
         int top = gameVars[71] - 8 - 1;
         this.screenGraphics.setColor(this.colorPalette[this.currentPlayer]);
         drawNumber(this.screenGraphics, gameVars[11] * 10, gameVars[70] + mapWidth - 9, top);
         gameVars[52] = 0;
      }
   }

   /**
    * Each frame uses four shorts: source x, y, width and height. Frame 3 reads entries 12 to 15.
    */
   final void drawSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.spriteSheet, spriteRects[index++], spriteRects[index++], spriteRects[index++], spriteRects[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   private void drawCutSceneSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.cutSceneSheet, cutSceneRects[index++], cutSceneRects[index++], cutSceneRects[index++], cutSceneRects[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Resets the full-screen clip first, so a narrow clip left by drawLives cannot cut this sprite.
    */
   private void drawBannerSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.setClip(0, 0, 240, 320);
      graphics.drawRegion(this.bannerSheet, bannerRects[index++], bannerRects[index++], bannerRects[index++], bannerRects[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * x and y are ignored; the backdrop is always drawn at the origin.
    */
   private void drawBackdrop(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.backdropSheet, backdropRects[index++], backdropRects[index++], backdropRects[index++], backdropRects[index], Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the lowest digit first at x and moves 8 px left per digit, so x is the right edge. 250
    * puts 0 at x, 5 at x-8 and 2 at x-16. The do-while still draws a single 0 for zero.
    */
   private static void drawNumber(Graphics graphics, int value, int x, int y) {
      do {
         int digit = value % 10;
         value /= 10;
         TextPainter.font.drawGlyph(graphics, x, y, digit);
         x -= 8;
      } while(value != 0);

   }

   /**
    * Bit 0 of layers picks backdrop frame 1 instead of 0. Bit 1 adds the tile layer.
    */
   private void drawField(Graphics graphics, int layers) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if ((layers & 1) == 0) {
         this.drawBackdrop(graphics, 0, 0, 0);
      } else {
         this.drawBackdrop(graphics, 1, 0, 0);
      }

      if ((layers & 2) == 2) {
         int cell = 0;

         for(int row = 0; row < mapRows; ++row) {
            for(int column = 0; column < mapColumns; ++column) {
               // Only tiles whose low four bits are below 3 are drawn. Cells are 8 px.
               if ((this.tileMap[cell] & 15) < 3) {
                  this.drawSprite(graphics, this.tileMap[cell] & 15, column << 3, row << 3);
               }

               ++cell;
            }

            // Each map row holds mapColumns cells plus two that are skipped.
            cell += 2;
         }

         graphics.setColor(-82434);
         graphics.fillRect((levelData[2][0] << 3) + spriteOffsets[7], (levelData[2][1] << 3) + spriteOffsets[8], spriteOffsets[9], spriteOffsets[10]);
      }

   }

   private void drawSoftKeys(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 240, 320);
      if (graphics != null) {
         int labelTop = gameVars[60] + 1;
         if (this.commandList.size() != 0) {
            graphics.setFont(this.font);
            graphics.setColor(65535);
            String leftLabel = ((Command)this.commandList.firstElement()).getLabel();
            String rightLabel = ((Command)this.commandList.lastElement()).getLabel();
            // A label of " " is a placeholder and is not drawn. The right label is right-aligned
            // with a 1 px margin.
            if (!leftLabel.equals(" ")) {
               TextPainter.font.drawText(graphics, leftLabel, 1, labelTop, 0);
            }

            if (!rightLabel.equals(" ")) {
               int width = TextPainter.font.measureWidth(rightLabel, (byte)1);
               TextPainter.font.drawText(graphics, rightLabel, 240 - (width + 1), labelTop, 0);
            }
         }
      }

      // With one player only slot 0 is drawn. Otherwise slots 4 down to 0 are drawn, and slots at
      // or above playerCount show glyph 52 in place of a score.
      for(int player = this.playerCount == 1 ? 0 : 4; player >= 0; --player) {
         int top = gameVars[71] - 8 - 1;
         int color = this.colorPalette[player];
         graphics.setColor(color);
         if (player < this.playerCount) {
            drawNumber(graphics, readInt(this.playerStates[player], 6, 3) * 10, gameVars[70] + mapWidth - 9, top);
            this.drawLives(graphics, player);
         } else {
            TextPainter.font.drawGlyph(graphics, gameVars[70] + mapWidth - 9, top, 52);
         }

         int labelX;
         if ((labelX = defaultRegion[10] + 1) < gameVars[70]) {
            labelX = gameVars[70];
         }

         char[] label;
         int offset;
         int length;
         if (this.playerCount == 1) {
            label = oneUpLabel;
            offset = 0;
            length = 3;
         } else {
            label = null;
            offset = player * 7;
            length = 7;
            this.drawBannerSprite(graphics, player == this.currentPlayer ? 5 : player, labelX, top + 1);
            labelX += 8;
         }

         graphics.setColor(color);
         TextPainter.font.drawText(graphics, label, offset, length, labelX + 2, top, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * The current player's lives come from gameVars[28]. Other players use bits 2-3 of byte 9, plus
    * one unless their state byte is 26 or 0. At most 3 icons are drawn.
    */
   private void drawLives(Graphics graphics, int player) {
      if (player < this.playerCount) {
         int x = gameVars[70] + 16 + 1;
         int lives;
         if (player == this.currentPlayer) {
            lives = gameVars[28];
         } else {
            lives = this.playerStates[player][9] >> 2 & 3;
            byte state;
            if ((state = this.playerStates[player][0]) != 26 && state != 0) {
               ++lives;
            }
         }

         if (lives > 3) {
            lives = 3;
         }

         int y = gameVars[71] + mapHeight + 1;
         graphics.setColor(-16777216);
         // Blanks the whole 24 px strip first so a lower count leaves no old icons.
         graphics.setClip(x - 16, y, 24, 8);
         graphics.fillRect(x - 16, y, 24, 8);

         for(; lives > 0; --lives) {
            this.drawBannerSprite(graphics, 25, x, y);
            x -= 8;
         }
      }

   }

   /**
    * Draws at most seven entries, ending at gameVars[25]. Levels above 20 reuse entry 20. Each
    * entry steps left by bannerRects[70]+1 px.
    */
   private void drawLevelIcons(Graphics graphics) {
      int first;
      if ((first = gameVars[25] - 6) < 0) {
         first = 0;
      }

      for(int level = first; level <= gameVars[25]; ++level) {
         int entry = level;
         if (level > 20) {
            entry = 20;
         }

         this.drawBannerSprite(graphics, 17 + this.currentLevels[entry][0], gameVars[70] + mapWidth - (bannerRects[70] + 1) * (1 + (level - first)), gameVars[71] + mapHeight + 1);
      }

   }

   /**
    * Asks the platform first and swallows its exception for unknown codes. -28263 is returned only
    * if that throws and no override below matches. Codes -1 to -5 and the digit keys 2, 6, 8, 4
    * and 5 then force UP, RIGHT, DOWN, LEFT and FIRE.
    */
   public final int getGameAction(int keyCode) {
      int action = -28263;

      try {
         action = super.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode == -1) {
         action = UP;
      } else if (keyCode == -4) {
         action = RIGHT;
      } else if (keyCode == -2) {
         action = DOWN;
      } else if (keyCode == -3) {
         action = LEFT;
      } else if (keyCode == -5) {
         action = FIRE;
      }

      if (keyCode == KEY_NUM2) {
         action = UP;
      } else if (keyCode == KEY_NUM6) {
         action = RIGHT;
      } else if (keyCode == KEY_NUM8) {
         action = DOWN;
      } else if (keyCode == KEY_NUM4) {
         action = LEFT;
      } else if (keyCode == KEY_NUM5) {
         action = FIRE;
      }

      return action;
   }

   /**
    * Stores the raw key in heldKeyCode for readKeyState and clears both release flags, so a tap that
    * is released before the next poll is still reported once. In states 11 and 18 with more than
    * one player, only key codes -6 and -7 get through.
    */
   public final void keyPressed(int keyCode) {
      keysCleared = false;
      this.heldKeyCode = keyCode;
      this.lastKeyCode = keyCode;
      this.keyPolled = false;
      this.keyReleasedFlag = false;
      if ((gameVars[3] == 11 || gameVars[3] == 18) && this.playerCount > 1 && keyCode != -7 && keyCode != -6) {
         return;
      }

      Command command = null;

      // -6 picks the first command in commandList. -7 picks the last one, but only when there are
      // at least two. firstElement on an empty Vector throws, and the catch below drops that so
      // key handling carries on.
      try {
         if (keyCode == -6) {
            command = (Command)this.commandList.firstElement();
         } else if (this.commandList.size() > 1 && keyCode == -7) {
            command = (Command)this.commandList.lastElement();
         }

         // In states 34 and 38 the select command is turned into a -5 press, which getGameAction
         // maps to fire.
         if (command == this.selectCommand && (gameVars[3] == 34 || gameVars[3] == 38)) {
            keyCode = -5;
            command = null;
         }

         // The blank command is ignored and falls through to normal key handling. Exit
         // (exitCommand) outside state 3 stops the loop at once instead of being queued.
         if (command != null && command != this.blankCommand && (this.playerCount < 2 || gameVars[3] != 10 && gameVars[3] != 17)) {
            this.pendingCommand = command;
            if (command != this.blankCommand) {
               if (command == this.exitCommand && gameVars[3] != 3) {
                  this.running = false;
                  return;
               }

               this.pendingCommand = command;
            }

            return;
         }
      } catch (Exception e) {
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }

      // 33554430 keeps bits 1 to 24 and clears bit 0 and every bit above 24.
      this.latchedKeys &= 33554430;
      if (gameVars[3] == 23) {
         this.latchedKeys |= MenuLayout.buttonMask(keyCode, action);
      }

      // lastDirection gets one direction bit: up 1, down 2, left 4, right 8, fire 16. Left and right
      // are ignored in states 11, 52 and 55.
      if (action == LEFT && gameVars[3] != 11 && gameVars[3] != 52 && gameVars[3] != 55) {
         this.lastDirection = 4;
      } else if (action == RIGHT && gameVars[3] != 11 && gameVars[3] != 52 && gameVars[3] != 55) {
         this.lastDirection = 8;
      } else if (action == UP) {
         this.lastDirection = 1;
      } else if (action == DOWN) {
         this.lastDirection = 2;
      } else if (action == FIRE && (this.playerCount < 2 || gameVars[3] != 10 && gameVars[3] != 17)) {
         this.lastDirection = 16;
      } else if (keyCode == -6 && this.playerCount > 1 && (gameVars[3] == 10 || gameVars[3] == 17)) {
         if (gameVars[3] == 10) {
            this.savedDirection = this.lastDirection;
         }

         this.fireHeld = true;
         this.lastDirection = 16;
      }
   }

   public final void keyRepeated(int keyCode) {
   }

   /**
    * If the press was already polled (keyPolled), the latch is cleared at once. Otherwise
    * keyReleasedFlag makes readKeyState report the key one more time and then clear it, so a short
    * tap counts exactly once.
    */
   public final void keyReleased(int keyCode) {
      if (this.keyPolled) {
         this.heldKeyCode = 9999;
      } else {
         this.keyReleasedFlag = true;
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }

      if (gameVars[3] == 23) {
         this.latchedKeys &= ~MenuLayout.buttonMask(keyCode, action);
      }

   }

   /**
    * Turns the latched key into a bit mask: up 2, left 4, right 32, down 64, fire 256. 9999 means
    * no key. The raw-code switch runs second, so it overrides the platform mapping.
    */
   private int readKeyState() {
      int keys = 0;

      try {
         if (this.heldKeyCode != 9999) {
            switch(this.getGameAction(this.heldKeyCode)) {
            case UP:
               keys = 2;
               break;
            case LEFT:
               keys = 4;
               break;
            case RIGHT:
               keys = 32;
               break;
            case DOWN:
               keys = 64;
               break;
            case FIRE:
               keys = 256;
            }
         }
      } catch (Exception e) {
      }

      switch(this.heldKeyCode) {
      case -5:
         keys = 256;
         break;
      case -4:
         keys = 32;
         break;
      case -3:
         keys = 4;
         break;
      case -2:
         keys = 64;
         break;
      case -1:
         keys = 2;
         break;
      case KEY_NUM2:
         keys = 2;
         break;
      case KEY_NUM4:
         keys = 4;
         break;
      case KEY_NUM5:
         keys = 256;
         break;
      case KEY_NUM6:
         keys = 32;
         break;
      case KEY_NUM8:
         keys = 64;
      }

      if (this.keyReleasedFlag) {
         this.heldKeyCode = 9999;
      }

      this.keyPolled = true;
      return keys;
   }

   private int queryPadDirection() {
      int keys = 0;

      for(int player = this.playerCount - 1; player >= 0; --player) {
         int direction = -1;
         int slot = this.normalizeIndex(player);
         if ((((byte[])null)[0] & 4 << slot) != 0) {
            if ((((byte[])null)[0] & 128) != 0) {
               direction = 4;
            } else {
               direction = this.directions[slot];
            }
         }

         switch(direction) {
         case 0:
            keys = 32;
            break;
         case 1:
            keys = 64;
            break;
         case 2:
            keys = 4;
            break;
         case 3:
            keys = 2;
            break;
         case 4:
            keys = 256;
            break;
         default:
            break;
         }

         if (keys != 0) {
            break;
         }
      }

      return keys;
   }

   private void clearCommands() {
      this.removeCommand(this.backCommand);
      this.removeCommand(this.pauseCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.menuCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.helpCommand);
      this.removeCommand(this.yesCommand);
      this.removeCommand(this.noCommand);
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.okCommand);
      this.commandList.removeAllElements();
   }

   /**
    * Does not call the Canvas version, so commands never reach the platform menu. drawSoftKeys
    * draws the first command on the left and the last on the right, so insertion order matters.
    */
   public final void addCommand(Command command) {
      try {
         this.commandList.addElement(command);
      } catch (Exception e) {
      }
   }

   public final void removeCommand(Command command) {
      try {
         this.commandList.removeElement(command);
      } catch (Exception e) {
      }
   }

   private void loadLanguages() {
      String languages = this.readAppProperty("NAMCO-AVAILABLE-LANGUAGES");
      // The property holds two-letter codes, each followed by one separator character, so code n
      // starts at 3n. For example, "en,fr" has length 5 and gives 5/3+1 = 2 codes.
      this.languageCodes = new String[(languages.length() / 3) + 1];
      MenuPainter.items[0] = new String[this.languageCodes.length];

      for(int index = 0; index < this.languageCodes.length; ++index) {
         this.languageCodes[index] = languages.substring(index * 3, 2 + index * 3);

         int entry;
         // languageTable is stored as triples of code, name and row text, so the search steps by
         // 3.
         for(entry = 0; !this.languageTable[entry].equals(this.languageCodes[index]); entry += 3) {
         }

         MenuPainter.items[0][index] = this.languageTable[entry + 1];
         MenuPainter.labels[0] = new String[]{this.languageTable[entry + 2]};
      }

   }

   private void chooseLanguage() {
      if (this.config == null) {
         String languages;
         if ((languages = this.readAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null) {
            this.config = new StringTable("en", this.catalogue.hasCatalogue(), this.highScores);
         } else {
            // The saved choice is reused only if it is in range and not -1. Otherwise index 1 is
            // selected.
            if (saveData[27] < this.languageCodes.length && saveData[27] != -1) {
               MenuPainter.currentItem = saveData[27];
            } else {
               MenuPainter.currentItem = 1;
            }

            int firstFrame = 1;
            // Consumes any latched key so it does not count as a press on the first pass.
            this.readKeyState();

            // Blocks until a language is chosen. gameVars[7] holds the current keys, [8] the
            // previous ones and [9] only the newly pressed bits. For example, previous 2 and
            // current 6 give 4. repaint with serviceRepaints paints each pass before the next.
            while(this.config == null) {
               Thread.yield();
               gameVars[8] = gameVars[7];
               gameVars[7] = this.readKeyState() | this.latchedKeys;
               gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
               int pressed = gameVars[9];
               if (this.pendingCommand == this.okCommand) {
                  pressed = 256;
               }

               if (MenuPainter.handleKey(pressed)) {
                  if (saveData[27] != MenuPainter.currentItem) {
                     saveData[27] = (byte)MenuPainter.currentItem;
                  }

                  this.saveRecord();
                  gameVars[42] = 0;
                  this.config = new StringTable(this.languageCodes[MenuPainter.currentItem], this.catalogue.hasCatalogue(), this.highScores);
               }

               // The row text is refreshed on the first pass and whenever up (2) or down (64) is
               // newly pressed.
               if (firstFrame != 0 || (pressed & 2) != 0 || (pressed & 64) != 0) {
                  int entry;
                  for(entry = 0; !this.languageTable[entry * 3 + 1].equals(MenuPainter.items[0][MenuPainter.currentItem]); ++entry) {
                  }

                  MenuPainter.labels[0][0] = this.languageTable[entry * 3 + 2];
                  MenuPainter.redrawFrames = 1;
               }

               firstFrame = 0;
               this.repaint();
               this.serviceRepaints();
            }
         }
      }

   }

   private void setSoftKeys(Command left, Command right) {
      this.clearCommands();
      this.addCommand(left);
      this.addCommand(right);
   }

   /**
    * The labels come from StringTable.strings, so this must run after the StringTable has been
    * created.
    */
   private void createCommands() {
      this.exitCommand = new Command(StringTable.strings[79], Command.SCREEN, 3);
      this.menuCommand = new Command(StringTable.strings[80], Command.SCREEN, 2);
      this.backCommand = new Command(StringTable.strings[78], Command.BACK, 3);
      this.pauseCommand = new Command(StringTable.strings[77], Command.SCREEN, 1);
      this.helpCommand = new Command(StringTable.strings[57], Command.SCREEN, 2);
      this.yesCommand = new Command(StringTable.strings[56], Command.SCREEN, 1);
      this.noCommand = new Command(StringTable.strings[66], Command.SCREEN, 2);
      this.selectCommand = new Command(StringTable.strings[58], Command.SCREEN, 1);
   }

   public final String getProperty(String key) {
      return this.readAppProperty(key);
   }

   public final Display getDisplay() {
      return Display.getDisplay(this.midlet);
   }

   public final void quitGame() {
      this.running = false;
      this.midlet.notifyDestroyed();
   }

   public final void openUrl(String url) {
      try {
         this.midlet.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
      }

   }

   public final void setRankingResult(byte rankingResult, String rankingText) {
      this.rankingResult = rankingResult;
      this.rankingText = rankingText;
   }

   /**
    * States 10 and 11 fall through to the break. State 13 also unmutes soundPlayer.
    * redrawFrames 3 forces a redraw.
    */
   public final void onShow() {
      switch(gameVars[3]) {
      case 10:
      case 11:
         this.redrawPending = true;
      default:
         break;
      case 13:
         this.soundPlayer.unmute();
         this.redrawPending = true;
      }

      MenuPainter.redrawFrames = 3;
   }

   /**
    * Clears all input state, so keys held while hidden do not count as new presses on return. A
    * single player in state 10 is moved to state 11.
    */
   public final void pauseGame() {
      switch(gameVars[3]) {
      case 10:
         if (this.playerCount == 1) {
            MenuPainter.currentMenu = 2;
            MenuPainter.currentItem = 0;
            gameVars[3] = 11;
            MenuPainter.fromMainMenu = false;
            this.redrawPending = true;
         }

         gameVars[0] = 2;
         this.soundPlayer.mute();
         break;
      case 11:
         gameVars[0] = 2;
         this.redrawPending = true;
         break;
      case 13:
         gameVars[0] = 2;
         this.soundPlayer.mute();
      }

      gameVars[98] = 0;
      gameVars[8] = 0;
      gameVars[7] = 0;
      gameVars[9] = 0;
      this.latchedKeys = 0;
      MenuPainter.redrawFrames = 3;
      this.pendingCommand = null;
      this.pausePending = false;
   }

   private String readAppProperty(String key) {
      return this.midlet.getAppProperty(key);
   }

   public final void stopLoop() {
      this.running = false;
   }

  private void updateGhosts() {
    int[] ghost;
    for (int i = 0; i < 4; i++) {
      boolean blocked = false;
      boolean computer = (computerSlot[i]);
      ghost = ghostState[i];
      // While gameVars[13] is set, only ghosts in state 3 keep moving.
      if (gameVars[13] == 0 || ghost[7] == 3) {
        // Mode 11 is set by a catch. This update turns it into state 3, mode 4, and skips movement
        // for the tick.
        if (ghost[8] == 11) {
          ghost[8] = 4;
          ghost[7] = 3;
          continue;
        }
        int tile = tileAt(ghost[0], ghost[1]);
        if (ghost[7] == 3) {
          // Returning ghosts gain a full 32, so they step every tick.
          ghost[13] += 32;
        } else {
          int speedIndex;
          if ((tile & 16) != 0) {
            speedIndex = 6;
          } else if (i == 0 && gameVars[14] != 0 && ghost[7] != 2) {
            speedIndex = 1 + (gameVars[14]);
          } else if (ghost[15] > 0 && ghost[7] != 2) {
            speedIndex = 3;
          } else {
            speedIndex = 3 + ghost[7];
          }
          int speedLevel = (levelRow[6]);
          // For a computer ghost the raw levelRow[6] is used without the +1 and the cap.
          if (!(computer) && ++speedLevel > 3) {
            speedLevel = 3;
          }
          ghost[13] += speedTable[speedLevel][speedIndex];
          if (ghost[15] > 0 && ghost[7] == 2) {
            ghost[13] += 2;
          }
        }
        // ghost[13] builds up speed units and pays out one step per 32, keeping the remainder.
        // Adding 24 per tick steps on three ticks of every four.
        if (ghost[13] >= 32) {
          ghost[13] -= 32;
          if (ghost[9] == 1) {
            ghost[9] = 0;
            ghost[10] = 0;
            if (ghost[7] != 3) {
              // When levelRow[4] is zero, ghost[12] stays 0 and state 2 is not entered.
              ghost[12] = (levelRow[4]) * 1000;
              if (ghost[8] >= 1 && ghost[8] <= 3) {
                if (ghost[12] != 0) {
                  ghost[8] = 3;
                }
                if (ghost[14] == 0 && ghost[7] != 3 && (computer)) {
                  ghost[5] ^= 2;
                }
              }
              if (ghost[12] != 0) {
                ghost[7] = 2;
              }
            }
          } else if (ghost[10] == 1) {
            ghost[10] = 0;
            if ((ghost[8] == 1 || ghost[8] == 2) && ghost[14] == 0 && ghost[7] != 3 && (computer)) {
              ghost[5] ^= 2;
            }
          }
          if (ghost[8] != 0) {
            if (ghost[14] == 1) {
              switch (ghost[8]) {
                case 5:
                  if (ghost[11] == 1 && ((levelData[2][1] + 2) << 3) + 4 == ghost[1]) {
                    ghost[11] = 2;
                    ghost[8] = 6;
                    if (i == 2)
                      ghost[5] = 0;
                    if (i == 3)
                      ghost[5] = 2;
                    break;
                  }
                  if (ghost[1] < ((levelData[2][1] + 2) << 3)) {
                    ghost[5] = 1;
                    break;
                  }
                  if (ghost[1] > ((levelData[2][1] + 3) << 3)) {
                    ghost[5] = 3;
                    break;
                  }
                  break;

                case 6:
                  if (((levelData[2][0]) << 3) + 4 + 2 == ghost[0]) {
                    ghost[8] = 7;
                    ghost[5] = 3;
                  }
                  break;

                case 7:
                  if (ghost[11] != 0) {
                    if (ghost[11] < 3) {
                      ghost[5] = 3;
                    }
                    ghost[11] = 3;
                    // At the door row the ghost is clamped there, leaves the house, and resumes
                    // normal targeting.
                    if (ghost[1] <= ((levelData[2][1] - 1) << 3) + 4) {
                      ghost[1] = ((levelData[2][1] - 1) << 3) + 4;
                      ghost[11] = 0;
                      ghost[14] = 0;
                      setGhostTarget(i, false);
                      ghost[0] -= 2;
                      if ((computer) || (directions[i] & 1) != 0) {
                        ghost[5] = 2;
                        break;
                      }
                      hasWallAhead(i);
                    }
                    break;
                  }
                  if (ghost[1] < ((levelData[2][1] + 1) << 3) + 4 + 2) {
                    ghost[5] = 1;
                  } else if (ghost[1] > ((levelData[2][1] + 3) << 3) + 4 - 2) {
                    ghost[5] = 3;
                  }
                  break;

                case 8:
                  if (ghost[1] == ((levelData[2][1] + 2) << 3) + 4)
                    switch (i) {
                      case 0:
                      case 1:
                        ghost[8] = 7;
                        ghost[7] = 1;
                        ghost[11] = 1;
                        break;

                      case 2:
                        ghost[5] = 2;
                        ghost[8] = 9;
                        break;

                      case 3:
                        ghost[5] = 0;
                        ghost[8] = 10;
                        break;

                    }
                  break;

                case 9:
                  if (ghost[0] == ((levelData[2][0] - 2) << 3) + 4 + 2) {
                    ghost[8] = 5;
                    ghost[7] = 1;
                    ghost[5] = 0;
                    ghost[11] = 1;
                  }
                  break;

                case 10:
                  if (ghost[0] == ((levelData[2][0] + 2) << 3) + 4 + 2) {
                    ghost[8] = 5;
                    ghost[7] = 1;
                    ghost[5] = 2;
                    ghost[11] = 1;
                  }
                  break;
              }
            } else
              if (!(computer) && ghost[8] > 0 && ghost[8] < 4) {
                blocked = hasWallAhead(i);
              } else if ((ghost[0] & 7) == 4 && (ghost[1] & 7) == 4) {
                switch (ghost[8]) {
                  case 1:
                    ghost[5] = chooseDirection(ghost[0], ghost[1], levelData[7][i] << 3, levelData[8][i] << 3, ghost[5], tile);
                    break;

                  case 2:
                    switch (i) {
                      case 0:
                        ghost[5] = chooseDirection(ghost[0], ghost[1], gameVars[16], gameVars[17], ghost[5], tile);
                        break;

                      case 1:
                        // The target is three tiles ahead of gameVars[16..17] along direction
                        // gameVars[20].
                        ghost[5] = chooseDirection(ghost[0], ghost[1], gameVars[16] + (stepX[gameVars[20]] * 3 << 3), gameVars[17] + (stepY[gameVars[20]] * 3 << 3), ghost[5], tile);
                        break;
                      case 2:
                        // The target is ghost 0 reflected through gameVars[16..17], that is 2P -
                        // G0.
                        ghost[5] = chooseDirection(ghost[0], ghost[1], (gameVars[16] << 1) - ghostState[0][0], (gameVars[17] << 1) - ghostState[0][1], ghost[5], tile);
                        break;

                      case 3:
                        // Within 64 px (8 tiles) on both axes, this ghost uses pickDirection
                        // instead of chasing.
                        if (ghost[0] - gameVars[16] > -64 && ghost[0] - gameVars[16] < 64 && ghost[1] - gameVars[17] > -64 && ghost[1] - gameVars[17] < 64) {
                          ghost[5] = pickDirection(i, tile & 32);
                        } else {
                          ghost[5] = chooseDirection(ghost[0], ghost[1], gameVars[16], gameVars[17], ghost[5], tile);
                        }
                        break;
                    }
                    break;

                  case 3:
                    ghost[5] = pickDirection(i, 0);
                    break;

                  case 4:
                    // At the door above levelData[2] the ghost enters the house (ghost[14] = 1)
                    // shifted 2 px right. Mode 7 removes that shift on exit.
                    if (ghost[0] == ((levelData[2][0]) << 3) + 4 && (ghost[1] == ((levelData[2][1] - 1) << 3) + 4)) {
                      ghost[8] = 8;
                      ghost[5] = 1;
                      ghost[14] = 1;
                      ghost[0] += 2;
                      break;
                    }
                    ghost[5] = chooseDirection(ghost[0], ghost[1], (levelData[2][0]) << 3, (levelData[2][1] - levelData[0][0]) << 3, ghost[5], tile);
                    break;
                }
              }
          }
          switch (ghost[7]) {
            case 1:
              // Each ghost owns 8 frames, two per direction. With more than one player, the ghost
              // at currentPlayer uses frames from 32.
              ghost[6] = (playerCount != 1 && i == currentPlayer ? 32 : (i << 3)) + (ghost[5] << 1);
              break;

            case 2:
              // Bit 0x200 of the clock flips every 512 ms, so in the last 3000 the frame
              // alternates between 48 and 50.
              if (ghost[12] < 3000 && ((int) System.currentTimeMillis() & 0x200) == 0 && gameVars[1] == 24) {
                ghost[6] = 50;
              } else {
                ghost[6] = 48;
              }
              if (ghost[12] == 0) {
                ghost[7] = 1;
                if (ghost[8] == 3)
                  setGhostTarget(i, false);
              }
              break;

            case 3:
              ghost[6] = 40 + (ghost[5] << 1);
              break;
          }
          // Java binds && tighter than ||, so the second case adds the animation bit even when the
          // ghost is blocked.
          if (!(blocked) && gameVars[1] == 24 || gameVars[1] == 23 && gameVars[15] == 14) {
            ghost[6] += gameVars[6] & 1;
          }
          if (ghost[8] != 0 && !(blocked)) {
            ghost[0] += actorTable[7][ghost[5]] << moveShift;
            ghost[1] += actorTable[8][ghost[5]] << moveShift;
            if (!(computer) && ghost[14] == 0)
              if ((ghost[5] & 1) == 0) {
                // Even directions snap y to the tile centre (offset 4) and odd ones snap x. For
                // example, y 21 becomes 20.
                ghost[1] -= (ghost[1] & 7) - 4;
              } else {
                ghost[0] -= (ghost[0] & 7) - 4;
              }
          }
          // wrap around horizontally through the side tunnels
          if (ghost[0] - 8 >= (mapColumns + 2) << 3) {
            ghost[0] -= (mapColumns + 2) << 3;
          }
          if (ghost[0] - 8 < 0) {
            ghost[0] += (mapColumns + 2) << 3;
          }
          // Past the last inner column ghost[2] is shifted by one map width. With mapColumns 26,
          // x 220 gives -4.
          if (ghost[0] - 8 > mapColumns << 3) {
            ghost[2] = ghost[0] - ((mapColumns + 2) << 3);
          } else {
            ghost[2] = ghost[0];
          }
          // Dropping gameVars[88] to 1 makes this trigger fire only once.
          if (!(computer) && gameVars[88] == 2 && ghost[0] == ((levelData[1][0]) << 3) + 4 && ghost[1] == ((levelData[1][1]) << 3) + 4 && ghost[7] != 3) {
            gameVars[24] = 3000;
            gameVars[88] = 1;
            int slot = resolveSlot(i);
            int score = readInt(playerStates[slot], 6, 3);
            writeInt(score + (levelRow[5]) * 10, playerStates[slot], 6, 3);
            gameVars[0] = 2;
            ghost[15] = 12000;
            soundPlayer.play(5);
          }
        }
      }
    }
  }

  private static void resetRound() {
    System.gc();
    gameVars[24] = 0;
    gameVars[88] = 0;
    gameVars[33] = 0;
    // The start x is 4 px past the levelData[4] tile centre, and gameVars[20] starts at direction
    // 2.
    gameVars[16] = ((levelData[4][0]) << 3) + 4 + 4;
    gameVars[17] = ((levelData[4][1]) << 3) + 4;
    gameVars[22] = gameVars[16];
    gameVars[18] = gameVars[22];
    gameVars[19] = gameVars[17];
    gameVars[20] = 2;
    gameVars[21] = 0;
    gameVars[43] = 0;
    gameVars[29] = 0;
    gameVars[36] = 0;
    gameVars[63] = 0;
  }

  private boolean hasWallAhead(int i) {
    int[] ghost = ghostState[i];
    int wall = 0;
    int dir;
    int tile;
    // A negative queued direction means none, and the result is false. A passable queued direction
    // replaces ghost[5] before the tile ahead is tested.
    if ((dir = directions[i]) >= 0) {
      if ((tile = tileAt(ghost[0], ghost[1], dir) & 15) < 3) {
        ghost[5] = dir;
      }
      if (dir != (ghost[5])) {
        tile = tileAt(ghost[0], ghost[1], ghost[5]) & 15;
      }
      if (tile >= 3) {
        wall = 1;
      }
    }
    return wall != 0;
  }

  private void checkGhostCatch() {
    int[] ghost;
    if (gameVars[13] != 0) {
      return;
    }
    for (int i = 0; i < 4; i++) {
      ghost = ghostState[i];
      int dx = ghost[0] - gameVars[16];
      int dy = ghost[1] - gameVars[17];
      int hit = 0;
      // It counts as a hit if the ghost is 0..3 px right of and below gameVars[16..17], or in the
      // same tile.
      if (dx >= 0 && dx < 4 && dy >= 0 && dy < 4) {
        hit = 1;
      }
      if (ghost[0] >> 3 == gameVars[16] >> 3 && ghost[1] >> 3 == gameVars[17] >> 3) {
        hit = 1;
      }
      if (hit == 1 && ghost[14] == 0) {
        if (ghost[7] == 2 || (ghost[7] == 1 && ghost[9] == 1)) {
          gameVars[85] = 1000;
          gameVars[13] = 1;
          gameVars[30]++;
          if (!(computerSlot[i])) {
            gameVars[30]++;
          }
          // The award doubles per catch. If gameVars[30] rises by one each time, catches give 20,
          // 40, 80, 160. If it rises by two (computerSlot[i] false), they give 40, then 160.
          gameVars[11] += 20 << (gameVars[30] - 1);
          gameVars[52] = 1;
          ghost[8] = 11;
          ghost[12] = 0;
          ghost[7] = 0;
          soundPlayer.play(3);
        } else if (ghost[7] == 1 && (gameVars[43]) == 0) {
          gameVars[43] = 1;
          focusIndex = resolveSlot(i);
          if (focusIndex != -1) {
            // Integer division truncates. For dotCount 40, gameVars[4] 20 and levelRow[5] 1,
            // this gives 10 + 10 = 20, shown as "200!".
            int points = (dotCount - gameVars[4]) * 5 / 10 + (levelRow[5]) * 10;
            int score = readInt(playerStates[focusIndex], 6, 3);
            writeInt(score + points, playerStates[focusIndex], 6, 3);

            hintLine1 = StringTable.strings[39];
            hintLine2 = new StringBuffer().append(Integer.toString(points)).append("0!").toString();
            gameVars[0] = 2;
          } else {
            hintLine1 = StringTable.strings[65];
            hintLine2 = StringTable.strings[18];
          }
          focusIndex = i;
        }
      }
      if (gameVars[13] != 0) {
        break;
      }
    }

    // gameVars[43] keeps counting after the first hit, so the switch to gameVars[1] 13 happens on
    // the next call, not on the hit tick.
    if (gameVars[43] > 0) {
      gameVars[43]++;
    }
    if (gameVars[43] > 1 && gameVars[1] == 24) {
      gameVars[1] = 13;
      gameVars[27] = 3;
      // Mode 0 stops all ghosts, since steps apply only while ghost[8] is nonzero.
      ghostState[0][8] = 0;
      ghostState[1][8] = 0;
      ghostState[2][8] = 0;
      ghostState[3][8] = 0;
      return;
    }
  }

  private int tileAt(int x, int y, int dir) {
    int column;
    // Columns wrap sideways but rows do not, so y must stay inside the map.
    if ((column = (x >> 3) + (stepX[dir])) >= mapColumns + 2)
      column = 0;
    if (column < 0)
      column = mapColumns + 1;
    return tileMap[((y >> 3) + (stepY[dir])) * (mapColumns + 2) + column];
  }

  private int tileAt(int x, int y) {
    int column;
    if ((column = x >> 3) >= mapColumns + 2)
      column = 0;
    if (column < 0)
      column = mapColumns + 1;
    return tileMap[(y >> 3) * (mapColumns + 2) + column];
  }

  private int findSpawnTile() {
    int count;
    // The scan runs backwards and returns the highest index of type 1 or 2, or -1 if there is
    // none.
    for (count = (mapColumns + 2) * mapRows - 1; count >= 0; count--) {
      int tileType;
      if ((tileType = tileMap[count] & 15) != 1 && tileType != 2) {
        continue;
      }
      break;
    }
    return count;
  }

  private int pickDirection(int ghostIndex, int canGoDown) {
    int bestDirection = directions[ghostIndex];
    int[] ghost = ghostState[ghostIndex];
    int currentDir = ghost[5];
    int x = ghost[0];
    int y = ghost[1];
    // At least one direction must pass these tests or this loop never ends. It starts at the
    // queued direction, steps with (d + 1) & 3, and skips the reverse (d ^ 2), walls (type 3 or
    // more) and, when flagged, direction 3.
    for (; bestDirection == (currentDir ^ 2) || (tileAt(x, y, bestDirection) & 15) >= 3
        || (canGoDown != 0 && bestDirection == 3); bestDirection = bestDirection + 1 & 3) {
    }
    return bestDirection;
  }

  private int chooseDirection(int ghostX, int ghostY, int targetX, int targetY, int currentPath, int tileFlags) {
    int bestDistance = 100000;
    int bestDirection = 0;
    int noUp = tileFlags & 32;
    for (int dir = 0; dir < 4; dir++) {
      if (((currentPath ^ 2) != dir) && (tileAt(ghostX, ghostY, dir) & 15) < 3
          && (noUp == 0 || dir != 3)) {
        int dx = (ghostX >> 3) + stepX[dir] - (targetX >> 3);
        int dy = (ghostY >> 3) + stepY[dir] - (targetY >> 3);
        // This is the squared tile distance. For example, dx 2 and dy -1 give 5. If no direction
        // passes, 0 is returned.
        int distance = dx * dx + dy * dy;
        // Using >= lets a later direction win ties.
        if (bestDistance >= distance) {

          bestDistance = distance;
          bestDirection = dir;
        }
      }
    }

    return bestDirection;
  }

  private void setGhostTarget(int ghostIndex, boolean reverse) {
    int[] ghost = ghostState[ghostIndex];
    if ((gameVars[14]) != 0 && ghostIndex == 0) {
      ghost[8] = 2;
    } else if (((gameVars[31] & 1) == 1)) {
      ghost[8] = 2;
    } else {
      ghost[8] = 1;
    }
    // Only state 1 sets ghost[10]. The next tile step then reverses a computer ghost in modes 1
    // and 2.
    if (reverse && ghost[7] == 1) {
      ghost[10] = 1;
    }
  }

  /**
   * Returns true only when playerSync equals Integer.MAX_VALUE.
   */
  private boolean checkPlayersReady() {
    int bt = playerSync;
    if (playerSync != Integer.MAX_VALUE) {
      return false;
    }
    if (bt != Integer.MAX_VALUE) {
      gameVars[0] = 2;
    }
    return true;
  }

    static {
        backdropRects = new short[8];
        bannerRects = new short[]{64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7,
                103, 20, 14, 14, 117, 20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0, 20, 20, 51,
                20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16,
                31, 8, 8, 24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8, 111, 34, 7, 7, 118, 34,
                13, 7, 4, 41, 100, 104, 0, 145, 112, 112, 114, 41, 17, 11};
        cutSceneTimes = new int[]{12500, 12000, 12000};
        // Its 42 bytes match the fixed length that saveRecord writes.
        saveData = new byte[42];
    }
}
