import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable
{
    private AudioPlayer audioPlayer;
    private Painter painter;
    private static boolean splashActive;
    private static boolean gameStarted;
    private boolean redrawPending;
    private StringTable stringTable;
    private Authenticator authenticator;
    private String[] suspendMessage = {
        "GAME IS SUSPENDED.",
        "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."
    };
    private static String[] progressFrames = {"%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*"};
    private static char[] oneUpLabel = {'1', 'U', 'P'};
    private SoundPlayer soundPlayer;
    private int defaultMode = 2;
    private boolean running = true;
    private boolean authEnabled;
    private int highScoreTarget;
    private String upscoreHtml;
    private boolean upscoreEnabled;
    private Command backCommand;
    private Command exitCommand;
    private Command pendingCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command selectCommand;
    private Command okCommand;
    private static byte[] buffer12 = new byte[12];
    static final short[] tileData = new short[396];
    private static int tickCount;
    private static int loopCount;
    private static byte[] saveData = new byte[42];
    private byte[][] keyMatrix = new byte[21][8];
    private byte[][] animationFrames = new byte[21][];
    private byte[][] colorTable = new byte[11][4];
    private byte[][] ghostRows = new byte[7][8];
    private byte[] frameData;
    private byte[] ghostPaletteB;
    public static int[] gameVars = new int[99];
    private int[][] ghostTimers = new int[4][16];
    private int frameElapsed;
    private long lastFrameTime;
    private int ddssShift;
    private int ddssScale;
    public Pacman midlet;
    private String messageLine0;
    private String messageLine1;
    private Image spriteSheet;
    private Image bannerSheet;
    private Image cabinetImage;
    private String[] imageNames = {"BNG_logo.png"};
    private int[] fadeTimes = {800, 800, 800};
    private int[] holdTimes = {1000, 1000, 1000};
    private boolean[] skippable = {true, true, true};
    private Image[] fadeImages;
    private int logoIndex;
    private int logoPhase;
    private int logoFrames;
    private int phaseElapsed;
    private int skippedTime;
    private Image[] frameImages = new Image[4];
    private int frameIndex = 0;
    private int offsetX;
    private int offsetY;
    private Font menuFont;
    private Random random;
    private int updateMode;
    private int tileSize;
    private byte[][] levelPaths;
    private boolean suspendRequested;
    private boolean highScoresEnabled;
    private GameSession session;
    private int resumeFrames;
    private boolean resuming;
    private boolean resumeRequested;
    private boolean needsRefresh;
    private int precisionLoops;
    private boolean shown;
    private int idleTimer;
    private int injectedKeys;
    private String[] languageCodes;
    private int lastState;
    private String playerName;

    public final void run()
    {
        // serviceRepaints blocks until the paint has finished, so each startup step appears on
        // screen before the next one starts.
        repaint();
        serviceRepaints();
        this.soundPlayer = new SoundPlayer();
        TextPainter.shared.step(1);
        repaint();
        serviceRepaints();
        TextPainter.shared.step(2);
        repaint();
        serviceRepaints();
        TextPainter.shared.step(3);
        repaint();
        serviceRepaints();
        gameVars[92] = TextPainter.shared.reservedHeight((byte) 1);
        this.ddssShift = Integer.parseInt(readAppProperty("NAMCO-DDSS"));
        // A shift of 8 gives a scale of 256. The property must be present and numeric, because
        // parseInt throws otherwise and run() ends here.
        this.ddssScale = 1 << this.ddssShift;
        this.precisionLoops = Integer.parseInt(readAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
        this.upscoreHtml = readAppProperty("NAMCO-UPSCORE-HTML");
        if (this.upscoreHtml != null)
        {
            // The property must be non-empty. Any value not starting with n or N enables the
            // feature.
            char first = this.upscoreHtml.charAt(0);
            this.upscoreEnabled = first != 'n' && first != 'N';
        }
        // The property must be present, since equals is called on the returned value.
        this.authEnabled = readAppProperty("NAMCO-AUTHON").equals("Y");
        this.authenticator = new Authenticator(readAppProperty("NAMCO-AUTHON"), readAppProperty("NAMCO-URL"), new StringBuffer().append(readAppProperty("NAMCO-AUTH-HTML")).append("&v=").append(readAppProperty("MIDlet-Version")).toString(), readAppProperty("NAMCO-AUTH-CMAX"), readAppProperty("NAMCO-AUTH-TMAX"));
        // Integer division drops the last digit: a value of 50000 gives 5000.
        this.highScoreTarget = Integer.parseInt(readAppProperty("NAMCO-HISCORE")) / 10;
        // levelPaths must already hold at least five rows; only rows 0 to 4 get 98-byte buffers
        // here.
        for (int i = 4; i >= 0; i--)
        {
            this.levelPaths[i] = new byte[98];
        }
        // frameData and ghostPaletteB are the same array objects as rows 7 and 8 of colorTable,
        // not copies. Filling colorTable from data.dat later therefore fills them too, so this
        // aliasing must happen before that load and those rows must never be replaced with new
        // arrays.
        this.frameData = this.colorTable[7];
        this.ghostPaletteB = this.colorTable[8];
        this.lastFrameTime = System.currentTimeMillis();
        this.random = new Random();
        this.messageLine1 = "";
        this.messageLine0 = "";
        this.okCommand = new Command("OK", 4, 2);
        repaint();
        serviceRepaints();
        // The layout assumes a 240x320 screen, minus the height TextPainter reserves at the
        // bottom.
        gameVars[60] = 320 - gameVars[92];
        gameVars[59] = 240;
        this.audioPlayer = new AudioPlayer(this);
        this.painter = new Painter(this);
        if ("true".equals(Pacman.canvas.midlet.getAppProperty("High-Scores")))
            this.highScoresEnabled = true;
        else
            this.highScoresEnabled = false;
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
            initBuffer();
            DataOutputStream out = null;
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);
                // The record layout is 42 bytes of saveData followed by the player name in
                // modified UTF-8. The reader below must match this order.
                out.write(saveData, 0, 42);
                out.writeUTF(this.playerName);
                byte[] record = baos.toByteArray();
                RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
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
                    this.playerName = in.readUTF();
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
            int length = this.imageNames.length;
            if (length != 0)
            {
                this.fadeImages = new Image[length];
                this.fadeImages[0] = Image.createImage(new StringBuffer().append("/").append(this.imageNames[0]).toString());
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
            gameVars[7] = readKeyState() | this.injectedKeys;
            // A bit counts as newly pressed only if it is set now and was clear last pass.
            // Previous 0x100 and current 0x104 gives 0x004.
            gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            // 0x100 is the select key; the select command is mapped to the same value (256) on the
            // sound menu.
            if ((gameVars[9] & 0x100) != 0)
            {
                splashActive = false;
                // skip the remaining fade-in, hold and fade-out time of the current logo
                if (this.logoPhase == 0 && this.skippable[this.logoIndex] && this.logoFrames > 15)
                {
                    // Phase 0 (fade-in) skips the rest of the fade-in, the whole hold and the
                    // fade-out. With fade 800, hold 1000 and 300 ms elapsed, that adds 1000 + 1600
                    // - 300 = 2300 ms. The skip is ignored during the first 16 frames of a logo.
                    this.skippedTime += this.holdTimes[this.logoIndex] + (2 * this.fadeTimes[this.logoIndex] - this.phaseElapsed);
                }
                if (this.logoPhase == 1)
                {
                    // Phase 1 (hold) skips the rest of the hold plus the fade-out. With hold 1000,
                    // 400 ms elapsed and fade 800, that adds 1400 ms.
                    this.skippedTime += this.holdTimes[this.logoIndex] - this.phaseElapsed + this.fadeTimes[this.logoIndex];
                }
                if (this.logoPhase == 2)
                {
                    // Phase 2 (fade-out) skips only what is left of the fade. With 800 ms and 500
                    // ms elapsed, that adds 300 ms.
                    this.skippedTime += this.fadeTimes[this.logoIndex] - this.phaseElapsed;
                }
            }
        }
        gameVars[3] = savedState;
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        this.injectedKeys = 0;
        gameVars[42] = 0;
        // gameVars[42] is the loading percentage drawn in state 50.
        gameVars[3] = 50;
        try
        {
            String[] names = { "/s1.png", "/s3.png", "/s2.png" };
            for (int i = 0; i < names.length; i++)
            {
                this.frameImages[i] = Image.createImage(names[i]);
                gameVars[42] += 10;
                this.frameIndex = i;
                repaint();
                serviceRepaints();
            }
            // Slot 3 reuses slot 1, so a four-frame cycle shows s1, s3, s2, s3.
            this.frameImages[3] = this.frameImages[1];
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
                        this.suspendMessage = StringTable.wrap(this.suspendMessage, 320);
                        MenuPainter.buttonsImage = Image.createImage("/menu_buttons.png");
                        MenuPainter.headerImage = Image.createImage("/menu_header.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.leftBorder = Image.createImage("/menu_left_border.png");
                        MenuPainter.rightBorder = Image.createImage("/menu_right_border.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.softkeysImage = Image.createImage("/menu_softkeys.png");
                        MenuPainter.topImage = Image.createImage("/menu_top.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.scrollArrows = Image.createImage("/scroll_arrows.png");
                        MenuPainter.titleImage = Image.createImage("/tilte_screen.png");
                        repaint();
                        serviceRepaints();
                        MenuPainter.namcoLogo = Image.createImage("/NAMCO_logo.png");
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
                    this.cabinetImage = Image.createImage("/cb.png");
                    gameVars[42] += 5;
                    repaint();
                    serviceRepaints();
                }
                if (this.running)
                {
                    try
                    {
                        // Each tile is two bytes, so 396 tiles need 792 bytes. The 12 bytes read
                        // into buffer12 first are a header skipped before the tile data.
                        byte[] raw = new byte[tileData.length << 1];
                        InputStream is = getClass().getResourceAsStream("/g.dat");
                        is.read(buffer12);
                        is.read(raw);
                        try
                        {
                            if (is != null)
                                is.close();
                        }
                        catch (IOException ex)
                        {
                        }
                        for (int i = 0; i < tileData.length; i++)
                        {
                            // Tile i is read from bytes 2i and 2i+1, so tile 5 comes from offsets
                            // 10 and 11.
                            tileData[i] = (short) readBits(raw, i << 1, 2);
                        }
                        this.spriteSheet = Image.createImage("/g.png");
                        // tileSize is set only when the tile data and sprite sheet both loaded; an
                        // exception above leaves it unset.
                        this.tileSize = 8;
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
                            this.colorTable[row][col] = buffer[pos++];
                        }
                    }
                    for (int row = 0; row < 7; row++)
                    {
                        for (int col = 0; col < 8; col++)
                        {
                            this.ghostRows[row][col] = buffer[pos++];
                        }
                    }
                    // stored column by column
                    for (int col = 0; col < 8; col++)
                    {
                        for (int row = 0; row < 21; row++)
                        {
                            this.keyMatrix[row][col] = buffer[pos++];
                        }
                    }
                    // Rows 1 to 20 are shared with keyMatrix, because arraycopy on a 2D array
                    // copies row references. Row 0 gets its own 8-byte copy so that setting index
                    // 6 below leaves keyMatrix[0] untouched.
                    System.arraycopy(this.keyMatrix, 1, this.animationFrames, 1, 20);
                    this.animationFrames[0] = new byte[8];
                    System.arraycopy(this.keyMatrix[0], 0, this.animationFrames[0], 0, 8);
                    this.animationFrames[0][6] = 1;
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                    int[] priorities = new int[] { 1, 0, 0, 2, 4, 2, 3, 1 };
                    int[] max_instances = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
                    int[] max_total = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                    String[] files = new String[8];
                    repaint();
                    serviceRepaints();
                    for (int i = 0; i < 8; i++)
                    {
                        files[i] = new StringBuffer().append("snd/p").append(i).append(".mid").toString();
                    }
                    repaint();
                    serviceRepaints();
                    this.soundPlayer.load(files, max_total, priorities, max_instances);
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
                            SoundPlayer player = this.soundPlayer;
                            int length;
                            if (!player.prepared)
                            {
                                player.prepared = true;
                                length = player.tracks.length;
                            }
                            else
                            {
                                length = 0;
                            }
                            remaining = length;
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
                    this.stringTable = new StringTable(localeStr, this.audioPlayer.getSettings(), this.highScoresEnabled);
                }
                else if (saveData[27] < this.languageCodes.length && saveData[27] != -1)
                {
                    this.stringTable = new StringTable(this.languageCodes[saveData[27]], this.audioPlayer.getSettings(), this.highScoresEnabled);
                }
                else
                {
                    gameVars[3] = 0;
                    initGameLoop();
                }
                createCommands();
                if (this.highScoresEnabled)
                {
                    int oldMenu = MenuPainter.currentMenu;
                    MenuPainter.currentMenu = 1;
                    MenuPainter.indexOfItem(60);
                    MenuPainter.currentMenu = oldMenu;
                    MenuPainter.enabledItems[1] = new boolean[8];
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
                    MenuPainter.refresh();
                }
                if (this.running)
                {
                    if (this.authEnabled)
                    {
                        this.messageLine0 = StringTable.strings[62];
                        this.messageLine1 = StringTable.strings[63];
                        repaint();
                    }
                    // wait until the authentication finishes; without authentication it passes at once
                    while (this.authenticator.status == -3)
                    {
                        Authenticator auth = this.authenticator;
                        if (!auth.authOn.equals("Y"))
                        {
                            auth.status = 1;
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
                        this.messageLine0 = this.stringTable.noticeTitle;
                        this.messageLine1 = this.stringTable.noticeText;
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
                    MenuPainter.layout(this.menuFont, width - 2, height);
                    // The text is wrapped to 34 pixels less than the width, which is 206 on a
                    // 240-pixel screen.
                    StringTable.paragraphs[3] = StringTable.wrap(StringTable.paragraphs[3], width - 34);
                    StringTable.paragraphs[4] = StringTable.wrap(StringTable.paragraphs[4], width - 34);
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
                MenuPainter.selection = 0;
                gameVars[3] = 51;
                MenuPainter.redrawFrames = 3;
                Thread.yield();
                System.currentTimeMillis();
                this.idleTimer = 9999;
                readKeyState();
                // sound on/off question
                while (this.running)
                {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    gameVars[8] = gameVars[7];
                    gameVars[7] = readKeyState() | this.injectedKeys;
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
                    if (MenuPainter.selection == 0)
                    {
                        gameVars[40] = 2;
                        MenuPainter.items[15][0] = StringTable.strings[104];
                        this.soundPlayer.enable();
                        saveData[0] = (byte) gameVars[40];
                    }
                    else
                    {
                        gameVars[40] = 1;
                        MenuPainter.items[15][0] = StringTable.strings[105];
                        this.soundPlayer.disable();
                        saveData[0] = (byte) gameVars[40];
                    }
                    break;
                }
                this.idleTimer = 9999;
                gameVars[9] = 0;
                gameVars[7] = 0;
                gameVars[8] = 0;
                gameStarted = true;
                gameVars[6] = 0;
                this.session = new GameSession(this);
                GameSession current = this.session;
                // The setup must prepare, register and attach to the session before the save slot
                // is read. A resume state is built only when a slot exists.
                SessionSetup setup = new SessionSetup(1);
                setup.prepare(current);
                setup.register(current);
                setup.attach(current);
                SaveSlot slot = SaveSlot.load(current.owner.midlet);
                if (slot != null)
                {
                    GameSession.resumeState = ResumeState.from(setup, slot);
                }
                initSession();
                if (GameSession.resumeState.isActive())
                {
                    // a saved game exists: show the resume screen with a progress bar
                    this.resumeRequested = true;
                    this.resuming = true;
                    int length = MessageBox.lines[14].length;
                    // Only the last 8 lines of message 14 show progress frames, each offset by its
                    // index and the frame counter so the marker appears to move. With 10 lines and
                    // counter 0, lines 2 to 9 get frames 2, 3, 4, 5, 0, 1, 2, 3.
                    for (int i = 0; i < length - 8; i++)
                    {
                        MessageBox.lines[14][i] = "";
                    }
                    for (int i = length - 8; i < length; i++)
                    {
                        MessageBox.lines[14][i] = progressFrames[(gameVars[6] + i) % progressFrames.length];
                    }
                    MessageBox.current = 14;
                    gameVars[3] = 60;
                }
                // Splash frames are dropped and a collection is requested to free memory before
                // play. frameImages is null from here on.
                if (this.frameImages != null)
                {
                    for (int i = 0; i < this.frameImages.length; i++)
                    {
                        this.frameImages[i] = null;
                    }
                }
                this.frameImages = null;
                System.gc();
            }
        }
        while (this.running)
        {
            // While paused, the loop polls every 10 ms and keeps reading keys so no press is
            // carried over when play resumes.
            if (this.audioPlayer.paused)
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
            this.shown = isShown();
            // The game pauses when the canvas is hidden and not already paused, or whenever a
            // suspend was requested.
            if (!this.audioPlayer.paused && !this.shown || this.suspendRequested)
            {
                pauseGame();
            }
            if (this.shown)
            {
                // A pending refresh forces a full redraw on the next frame.
                if (this.needsRefresh)
                {
                    gameVars[0] = 2;
                    MenuPainter.redrawFrames = 1;
                    this.needsRefresh = false;
                }
                processFrame();
                readKeyState();
                // reset scrolling when the screen changes
                if (this.lastState != gameVars[3])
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
                        MessageBox.offset = 0;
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
                this.lastState = gameVars[3];
                if (this.resuming)
                {
                    this.resumeFrames++;
                    advanceResume();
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
                // Frame timers advance only when updateMode is Integer.MAX_VALUE.
                if (this.updateMode == Integer.MAX_VALUE)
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
                                    int[] timers = this.ghostTimers[i];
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
                                    this.ghostTimers[i][15] -= this.frameElapsed;
                                    if (this.ghostTimers[i][15] < 0)
                                    {
                                        this.ghostTimers[i][15] = 0;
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
}
