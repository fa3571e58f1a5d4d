import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable {
    private AudioPlayer audio;
    private GameModel display;
    private static boolean firePressed;
    private static boolean finished;
    private boolean audioOn;
    private StringTable config;
    private InputHandler audio2;
    private String[] suspendMessages;
    /**
     * Six frames in which '*' moves one place right per index.
     */
    private static String[] barTemplates = {"%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-",
            "%C%-----*"};
    private static char[] charKeys = {'1', 'U', 'P'};
    private static char[] comMarker = {'(', 'C', 'O', 'M', ')'};
    private SoundPlayer textRenderer;
    private int lastDirection;
    private boolean running;
    private boolean authEnabled;
    private int eatThreshold;
    private String playerName;
    private boolean canEat;
    private Command backCommand;
    private Command startCommand;
    private Command backCommand2;
    private Command continueCommand;
    private Command helpCommand;
    private Command blankCommand;
    private Command pendingCommand;
    private Command disconnectCommand;
    private Command autoConnectCommand;
    private Command actionCommand;
    private Command exitCommand;
    private static byte[] buffer12 = new byte[12];
    static final short[] tileData = new short[396];
    private static int frameCounter;
    private static int mapRows;
    private static int screenWidth;
    private static int screenHeight;
    private static int finishRow;
    private static short[][] levelData = new short[11][];
    private int cursorX;
    private int cursorY;
    private int currentStage;
    private static short[] mapData = {0, 32, 16, 16, 16, 32, 16, 16, 32, 32, 16, 16, 16, 32, 16, 16, 0, 0, 32, 32, 32,
            0, 32, 32, 64, 0, 32, 32, 32, 0, 32, 32, 96, 0, 16, 16, 112, 0, 16, 16, 128, 0, 16, 16, 144, 0, 16, 16, 128,
            16, 16, 16, 144, 16, 16, 16, 96, 16, 16, 16, 112, 16, 16, 16, 48, 41, 22, 11, 70, 41, 22, 11, 48, 32, 13, 9,
            61, 32, 13, 9, 74, 32, 13, 9, 87, 32, 13, 9, 100, 32, 13, 9, 113, 32, 13, 9};
    private static short[] defaultRegion = {0, 0, 240, 107, 0, 107, 140, 16, 140, 107, 12, 7};
    private static short[] backdropRegion;
    private static short[] spriteTable;
    private static int[] frameDelays;
    private static byte[] saveData;
    private static byte[] fileBuffer;
    private byte[][] frameBuffers;
    private byte[][] keyMatrix = new byte[21][8];
    private byte[][] animationFrames = new byte[21][];
    private byte[][] colorTable = new byte[11][4];
    private byte[][] ghostRows = new byte[7][8];
    private byte[] frameData;
    private byte[] ghostPaletteB;
    public static int[] gameVars = new int[99];
    private int[][] ghostState = new int[4][16];
    private int frameDelay;
    private long lastFrameTime;
    private int frameCount;
    private int flashCount;
    public Pacman midlet;
    private int[] tileMap;
    private String messageLine1;
    private String deviceName;
    private Graphics offscreenGraphics;
    private Graphics backBuffer;
    private Image spriteSheet;
    private Image bannerSheet;
    private Image backdropSheet;
    private Image cabinetImage;
    private Image background;
    private Image cachedImage;
    private Image colorIcon;
    /**
     * imageNames, frameDelays2 and fadeTimes are parallel per-logo arrays. prepareLogoFrame needs
     * the other two, and fadeImages, to be at least as long as imageNames.
     */
    private String[] imageNames = {"BNG_logo.png"};
    private int[] frameDelays2 = {800, 800, 800};
    private int[] fadeTimes = {1000, 1000, 1000};
    private int[] backgroundColors = {16777215, 16777215, 16777215};
    private int[] fadeSteps = {0, 0, 5, 0, 0, 0};
    private boolean[] enabledFlags = {true, true, true};
    private Image[] fadeImages;
    private int fadeIndex;
    private int animPhase;
    private int bonusTimer2;
    private int fadeRemainder;
    private int animTick;
    private Image[] frameImages = new Image[4];
    private int frameIndex = 0;
    private int animTick2;
    private int animFrames;
    private Font font;
    private Random random;
    private byte[] activePath;
    private int[] directions;
    private int[] colorPalette;
    private boolean[] itemDisabled;
    private int focusIndex;
    private String hintLine1;
    private String hintLine2;
    public int playerCount;
    private int currentFrameIndex;
    private int firstIndex;
    private int animFrame;
    private int bonusTimer;
    private int cursorPos;
    private int loadedStage;
    private int lastSelectedItem;
    private byte[][] levelPaths;
    private boolean forceRefresh;
    private boolean hasSavedGame;
    private ConnectionManager connectionManager;
    private Screen currentScreen;
    private String statusText;
    private String bodyText;
    private int elapsedTicks;
    private boolean helpShown;
    private boolean canAdvance;
    private boolean inGame;
    private boolean dirty;
    private boolean gameOver;
    private int lastMenuIndex;
    private boolean autoConnect;
    private int connectRetries;
    private long splashLastTime;
    private boolean visible;
    private int[] enemyX;
    private int[] enemyY;
    private int savedState;
    private int savedMode;
    private Vector commaList;
    private int timeLimit;
    public int fruitTimer;
    private int ghostDelay;
    private boolean fireHeld;
    private boolean bonusVisible;
    private boolean keyReleasedFlag;
    public Vector commandList;
    private String[] labelsLeft;
    private String[] languageTable;
    private int lastRenderedState;
    private int lastScreen;
    private long lastFlashTime;
    private String[] errorMessages;
    private String launchUrl;
    private byte joinState;
    private boolean quitRequested;

    // Works out which logo is showing at the given time and its fade phase (in, hold, out) and alpha.
    private boolean prepareLogoFrame(int target) {
        // The timeline starts animTick ms before target 0. Each logo takes frameDelays2[k] to fade
        // in, fadeTimes[k] to hold and frameDelays2[k] to fade out.
        int pos = -this.animTick;
        int length;
        if ((length = this.imageNames.length) == 0) {
            return false;
        }
        // With 800 ms fades, a 1000 ms hold and animTick 0: target 400 gives phase 0 and alpha
        // 127, 1200 gives phase 1 and 255, and 2000 gives phase 2 and 255 - 200*255/800 = 192.
        for (int k = 0; k < length; k++) {
            this.fadeIndex = k;
            if (pos + this.frameDelays2[k] > target) {
                this.animPhase = 0;
                break;
            }
            if ((pos += this.frameDelays2[k]) + this.fadeTimes[k] > target) {
                this.animPhase = 1;
                break;
            }
            if ((pos += this.fadeTimes[k]) + this.frameDelays2[k] > target) {
                this.animPhase = 2;
                break;
            }
            // Only a logo that is not the last advances past its fade-out, so the next logo's
            // fade-in starts where this one ends.
            if (k != length - 1) {
                pos += this.frameDelays2[k];
            } else if (pos + (this.frameDelays2[k] << 1) + this.fadeTimes[k] < target) {
                return false;
            }
        }
        this.fadeRemainder = target - pos;
        // Once the last logo's fade-out is over, the sequence ends.
        if (this.fadeIndex == length - 1 && this.animPhase == 2 && this.fadeRemainder >
                this.frameDelays2[this.fadeIndex]) {
            return false;
        }
        // Images load on first use, and a collection is requested before loading any but the
        // first. A failed load leaves the slot null, so it is tried again on the next call.
        if (this.fadeImages[this.fadeIndex] == null) {
            if (this.fadeIndex != 0) {
                this.fadeImages[this.fadeIndex] = null;
                System.gc();
            }
            try {
                this.fadeImages[this.fadeIndex] = Image.createImage(new StringBuffer().append("/").append(
                    this.imageNames[this.fadeIndex]).toString());
            } catch (Exception e) {
            }
        }
        // bonusTimer2 ends up as an alpha from 0 to 255.
        if (this.animPhase == 0) {
            this.bonusTimer2 = (target - pos) * 255 / this.frameDelays2[this.fadeIndex];
        }
        if (this.animPhase == 1) {
            this.bonusTimer2 = 255;
        }
        if (this.animPhase == 2) {
            this.bonusTimer2 = 255 - (target - pos) * 255 / this.frameDelays2[this.fadeIndex];
        }
        return true;
    }

    // Packs the current game variables and the eaten-dot bitmap into a player's state buffer.
    private void packState(byte[] state) {
        // Layout is byte 0, bytes 1-2, 3-4, 5, 6-8, a packed byte 9, byte 10, bytes 11-12, flag
        // byte 13 and bytes 14-17. restoreFrame reads the same offsets, so both must change
        // together.
        state[0] = (byte) gameVars[1];
        writeBits(gameVars[4], state, 1, 2);
        writeBits(gameVars[5], state, 3, 2);
        state[5] = (byte) gameVars[15];
        writeBits(gameVars[11], state, 6, 3);
        state[9] = (byte) gameVars[23];
        // Byte 9 holds gameVars[23] in bits 0-1, [28] in bits 2-3, [37] in bit 4 and [38] in bits
        // 5-6. Only [38] is masked here, so the others must already fit their fields or they spill
        // into their neighbours.
        state[9] |= gameVars[28] << 2;
        state[9] |= gameVars[37] << 4;
        state[9] |= (gameVars[38] & 3) << 5;
        state[10] = (byte) gameVars[25];
        writeBits(gameVars[85], state, 11, 2);
        state[13] = (byte) gameVars[72];
        state[13] |= gameVars[73] << 1;
        state[13] |= gameVars[75] << 2;
        writeBits(gameVars[35], state, 14, 4);
        int outPos = 18;
        int acc = 0;
        int srcPos = 0;
        // One bit per cell whose fileBuffer code is 1, 2 or 7, eight cells per byte from byte 18,
        // first cell in bit 0. The buffer needs 18 + ceil(finishRow / 8) bytes.
        for (int k = 0; k < finishRow; k++) {
            int code;
            do {
                // fileBuffer holds two 4-bit codes per byte, with the even index in the high
                // nibble.
                int sym = fileBuffer[srcPos >> 1];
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
            // finishRow = 10, cells 8 and 9 end up in bits 0 and 1 of byte 19.
            if (k == finishRow - 1 && (finishRow - 1 & 7) != 7) {
                acc >>>= 7 - (finishRow - 1 & 7);
            }
            // A byte is written after every eighth cell and after the last cell.
            if ((k & 7) != 7 && k != finishRow - 1) {
                acc >>>= 1;
            } else {
                state[outPos++] = (byte) (0xff & acc);
                acc = 0;
            }
        }
    }

    // Saves the current player's state and switches to the next player, restoring that player's state.
    private void restoreFrame() {
        packState(this.levelPaths[this.currentFrameIndex]);
        // Visits each player at most once and stops at the first whose gameVars[1] is not 26. If
        // every player has 26, the loop takes playerCount steps and ends on the player it started
        // from.
        for (int remaining = this.playerCount - 1; remaining >= 0; remaining--) {
            this.currentFrameIndex++;
            if (this.currentFrameIndex >= this.playerCount) {
                this.currentFrameIndex = 0;
            }
            byte[] frame = this.levelPaths[this.currentFrameIndex];
            GameState self = this;
            // Bytes 0 and 5 come back sign-extended, so values above 127 stored there read back
            // negative. Byte 10 is read unsigned.
            gameVars[1] = frame[0];
            gameVars[4] = readBits(frame, 1, 2);
            gameVars[5] = readBits(frame, 3, 2);
            gameVars[15] = frame[5];
            gameVars[11] = readBits(frame, 6, 3);
            gameVars[23] = frame[9] & 3;
            gameVars[28] = frame[9] >> 2 & 3;
            gameVars[37] = frame[9] >> 4 & 1;
            gameVars[38] = frame[9] >> 5 & 3;
            gameVars[25] = 0xff & frame[10];
            gameVars[85] = readBits(frame, 11, 2);
            gameVars[72] = frame[13] & 1;
            gameVars[73] = frame[13] >> 1 & 1;
            gameVars[75] = frame[13] >> 2 & 1;
            gameVars[35] = readBits(frame, 14, 4);
            int pos = 18;
            int bits = 0;
            int src = 0;
            for (int k = 0; k < finishRow; k++) {
                if ((k & 7) == 0) {
                    // The byte is sign-extended, but only bit 0 is ever tested and at most seven
                    // shifts follow, so the extra high bits never matter.
                    bits = frame[pos++];
                } else {
                    bits >>>= 1;
                }
                int sym;
                do {
                    int code = fileBuffer[src >> 1];
                    if ((src & 1) == 0) {
                        code >>= 4;
                    }
                    sym = code & 0xf;
                    src++;
                } while (sym != 1 && sym != 2 && sym != 7);
                int code = self.tileMap[src - 1] & 0xf;
                int flags;
                // A set bit ORs 2 into the low nibble for a cell whose fileBuffer code is 2, and 1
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
                self.tileMap[src - 1] = self.tileMap[src - 1] & ~0xf | flags;
            }
            // Capped at 20 before it indexes frameBuffers.
            gameVars[34] = gameVars[25];
            if (gameVars[34] > 20) {
                gameVars[34] = 20;
            }
            self.activePath = self.frameBuffers[gameVars[34]];
            gameVars[0] = 2;
            MenuPainter.transitionFrames = 1;
            if (gameVars[1] != 26) {
                break;
            }
        }
        refreshItemState();
    }

    // Reads a big-endian unsigned value of count bytes.
    private static int readBits(byte[] data, int pos, int count) {
        // Bytes 0x01, 0x2C read with count 2 give 300. With count 4 the top bit lands in the sign,
        // so the result can be negative.
        int result = 0;
        for (; count > 0; count--) {
            int shifted;
            result = (shifted = result << 8) | 0xff & data[pos++];
        }
        return result;
    }

    // Writes value as count big-endian bytes starting at start.
    private static void writeBits(int value, byte[] data, int start, int count) {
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
        this.forceRefresh = true;
        MenuPainter.transitionFrames = 3;
        this.visible = true;
    }

    public final void hideNotify() {
        this.forceRefresh = true;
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
        Object unused = null;
        DataOutputStream out = null;
        try {
            // The record is the 42 bytes of saveData followed by launchUrl as modified UTF-8 with
            // a two-byte length prefix. launchUrl must not be null.
            RecordStore record = RecordStore.openRecordStore("vs_pacman", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (out = new DataOutputStream(buffer)).write(saveData, 0, 42);
            out.writeUTF(this.launchUrl);
            byte[] data = buffer.toByteArray();
            // setRecord replaces record 1 and throws if that record does not exist yet. Every
            // exception here is swallowed, so a failed save is silent.
            record.setRecord(1, data, 0, data.length);
            record.closeRecordStore();
        } catch (Exception e) {
            try {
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
        this.lastDirection = 2;
        this.running = true;
        this.blankCommand = new Command(" ", 1, 2);
        Font.getFont(64, 1, 0);
        // Proportional face, plain style, small size.
        this.font = Font.getFont(64, 0, 8);
        this.directions = new int[10];
        // ARGB with full alpha; -65536 is 0xFFFF0000.
        this.colorPalette = new int[]{-65536, -18210, -16711714, -18361, -16712192};
        int[] ghostColors = {-16776968, -3663618, -124728, -2090984};
        this.itemDisabled = new boolean[4];
        this.loadedStage = -1;
        this.lastSelectedItem = -1;
        this.levelPaths = new byte[5][];
        this.forceRefresh = false;
        this.statusText = "";
        this.bodyText = "";
        this.elapsedTicks = 0;
        this.lastMenuIndex = -1;
        this.autoConnect = false;
        this.splashLastTime = 0L;
        this.visible = true;
        this.enemyX = new int[4];
        this.enemyY = new int[4];
        this.commaList = new Vector(10, 1);
        this.timeLimit = 9999;
        this.bonusVisible = false;
        this.keyReleasedFlag = false;
        this.commandList = new Vector(5, 1);
        this.languageTable = new String[]{"en", "ENGLISH", "LANGUAGE", "de", "DEUTSCH", "SPRACHE", "es",
            "ESPA\u00d1OL", "IDIOMA", "fr", "FRAN\u00c7AIS", "LANGUE", "it", "ITALIANO", "LINGUA", "nl", "NEDERLANDS",
                "TAAL", "da", "DANSK", "?!?!", "pt", "PORTUGUESE", "IDIOMA"};
        this.lastRenderedState = 9999;
        this.lastScreen = -999;
        this.errorMessages = null;
        this.launchUrl = "";
        this.joinState = 0;
        this.quitRequested = false;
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
            return StringTable.entries[129];
        }
        if (key.equals("CONNECTTOLAST")) {
            return StringTable.entries[130];
        }
        if (key.equals("QUICKCONNECT")) {
            return StringTable.entries[131];
        }
        if (key.equals("SEARCHANDCONNECT")) {
            return StringTable.entries[132];
        }
        if (key.equals("DISCONNECT")) {
            return StringTable.entries[133];
        }
        if (key.equals("SEARCHINGFORDEVICES")) {
            return StringTable.entries[134];
        }
        // Keys with arguments are matched with indexOf because they carry the '|' suffix. The
        // first matching test wins, and argument text is searched too.
        if (key.indexOf("SEARCHINGFORDEVICESFOUND") != -1) {
            return formatMessage(key, StringTable.entries[135]);
        }
        if (key.indexOf("LOOKINGUPFORDEVICENAMES") != -1) {
            return formatMessage(key, StringTable.entries[136]);
        }
        if (key.equals("CANCELLINGDEVICESEARCH")) {
            return StringTable.entries[137];
        }
        if (key.equals("NODEVICESFOUND")) {
            return StringTable.entries[138];
        }
        if (key.indexOf("CONNECTINGTO") != -1) {
            return formatMessage(key, StringTable.entries[139]);
        }
        if (key.indexOf("CONNECTEDTO") != -1) {
            return formatMessage(key, StringTable.entries[140]);
        }
        if (key.equals("FAILEDTOCONNECT")) {
            return StringTable.entries[141];
        }
        if (key.indexOf("DISCONNECTINGFROM") != -1) {
            return formatMessage(key, StringTable.entries[142]);
        }
        if (key.indexOf("DISCONNECTEDFROM") != -1) {
            return formatMessage(key, StringTable.entries[143]);
        }
        if (key.equals("FAILEDTODISCONNECT")) {
            return StringTable.entries[144];
        }
        if (key.equals("OK")) {
            return StringTable.entries[145];
        }
        if (key.equals("CANCEL")) {
            return StringTable.entries[146];
        }
        if (key.equals("BACK")) {
            return StringTable.entries[147];
        }
        if (key.equals("AUTOCONNECTON")) {
            return StringTable.entries[148];
        }
        if (key.equals("AUTOCONNECTOFF")) {
            return StringTable.entries[149];
        }
        if (key.equals("AUTOCONNECTENABLED")) {
            return StringTable.entries[150];
        }
        if (key.equals("AUTOCONNECTDISABLED")) {
            return StringTable.entries[151];
        }
        if (key.equals("SELECT")) {
            return StringTable.entries[58];
        }
        if (key.equals("RETRY")) {
            return StringTable.entries[152];
        }
        if (key.equals("UNABLE0")) {
            return StringTable.entries[153];
        }
        if (key.equals("UNABLE1")) {
            return StringTable.entries[154];
        }
        if (key.equals("UNABLE2")) {
            return StringTable.entries[155];
        }
        if (key.equals("UNABLE3")) {
            return StringTable.entries[156];
        }
        if (key.equals("UNABLE4")) {
            return StringTable.entries[157];
        }
        if (key.equals("CONNECTIONLOST")) {
            return StringTable.entries[158];
        }
        if (key.equals("AUTOCONNECTMESSAGE")) {
            return StringTable.entries[159];
        }
        // Unknown keys fall back to the key in upper case.
        return key.toUpperCase();
    }

    static {
        backdropRegion = new short[8];
        spriteTable = new short[]{64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7,
                103, 20, 14, 14, 117, 20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0, 20, 20, 51,
                20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16,
                31, 8, 8, 24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8, 111, 34, 7, 7, 118, 34,
                13, 7, 4, 41, 100, 104, 0, 145, 112, 112, 114, 41, 17, 11};
        frameDelays = new int[]{12500, 12000, 12000};
        // Its 42 bytes match the fixed length that saveRecord writes.
        saveData = new byte[42];
    }
}
