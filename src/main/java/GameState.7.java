import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws whichever screen gameVars[3] names and runs the per-state soft key, suspend
 * and timer bookkeeping after each paint.
 */
public final class GameState extends Canvas implements Runnable {

    private AudioPlayer audio;
    private static boolean firePressed = false;
    private static boolean finished = false;
    private StringTable config;
    private String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    private static char[] comMarker = {'(', 'C', 'O', 'M', ')'};
    private SoundPlayer textRenderer;
    private boolean running = true;
    private Command backCommand;
    private Command startCommand;
    private Command backCommand2;
    private Command continueCommand;
    private Command helpCommand;
    private Command blankCommand = new Command(" ", 1, 2);
    private Command pendingCommand;
    private Command actionCommand;
    private Command exitCommand;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Shared state for all classes. gameVars[3] selects the screen, and [59] and [60] serve below
     * as drawable width and height.
     */
    public static int[] gameVars = new int[99];
    public Pacman midlet;
    private String messageLine1;
    private String deviceName;
    private Graphics offscreenGraphics;
    private Graphics backBuffer;
    private Image background;
    private Image cachedImage;
    private Image colorIcon;
    private String[] imageNames = {"BNG_logo.png"};
    private int[] frameDelays2 = {800, 800, 800};
    private int[] backgroundColors = {0xffffff, 0xffffff, 0xffffff};
    /**
     * Per-image x,y offset pairs. Image i uses entries 2i and 2i+1, so image 1 is shifted 5 px
     * right.
     */
    private int[] fadeSteps = {0, 0, 5, 0, 0, 0};
    private Image[] fadeImages;
    private int fadeIndex;
    private int animPhase;
    private int fadeRemainder;
    private int animTick;
    private Image[] frameImages = new Image[4];
    private int frameIndex = 0;
    private Font font;
    public int playerCount;
    private int bonusTimer;
    private int cursorPos;
    private boolean hasSavedGame;
    private long splashLastTime;
    private int savedState;
    private int savedMode;
    private Vector commaList;
    private int lastRenderedState;
    private long lastFlashTime;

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
        // backBuffer is the same Graphics as g, so drawing to either lands on the screen in this
        // paint.
        backBuffer = g;
        // Soft keys are reassigned only when the state changes. Conditions read here, such as
        // playerCount or the name check, take effect only when the state is entered.
        if (gameVars[3] != lastRenderedState) {
            lastRenderedState = gameVars[3];

            switch (gameVars[3]) {
                case 13:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 10:
                    setSoftKeys(startCommand, blankCommand);
                    break;
                case 22:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 4:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 11:
                    // With more than one player the back key is left blank on entry to state 11.
                    if (playerCount > 1) {
                        setSoftKeys(actionCommand, blankCommand);
                        break;
                    }
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 7:
                    setSoftKeys(blankCommand, helpCommand);
                    break;
                case -1:
                    setSoftKeys(blankCommand, backCommand2);
                    break;
                case 59:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 6:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 0:
                    setSoftKeys(exitCommand, blankCommand);
                    break;
                case 16:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 18:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 12:
                    setSoftKeys(actionCommand, backCommand);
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
                    setSoftKeys(actionCommand, blankCommand);
                    break;
                case 52:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 56:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 34:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 5:
                    setSoftKeys(blankCommand, backCommand);
                    break;
                case 27:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 54:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 3:
                    setSoftKeys(continueCommand, backCommand2);
                    break;
                case 30:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 14:
                    setSoftKeys(actionCommand, backCommand);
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
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 23:
                    // The exit key is offered only when the name is not empty, judged on entry to
                    // state 23.
                    if (isNameEmpty()) {
                        setSoftKeys(blankCommand, backCommand);
                        break;
                    }
                    setSoftKeys(exitCommand, backCommand);
                    break;
                case 19:
                    setSoftKeys(blankCommand, blankCommand);
                    break;
                case 51:
                    setSoftKeys(actionCommand, backCommand2);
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
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 53:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 65:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 55:
                    setSoftKeys(actionCommand, backCommand);
                    break;
                case 58:
                    setSoftKeys(blankCommand, backCommand);
                    break;
            }
        }
        switch (gameVars[3]) {
            case 0:
                MenuPainter.drawMenu(g, font);
                return;

            case 50:
                int dw = 0;
                int dh = 0;

                Graphics bg = backBuffer;
                bg.setColor(0);
                bg.setClip(0, 0, 240, 320);
                bg.fillRect(0, 0, 240, 320);
                // A null current frame is skipped and frameIndex never advances, so the splash
                // stays blank until that slot is filled.
                if (frameImages[frameIndex] != null) {
                    Image img = frameImages[frameIndex];
                    // Centres the frame with 48 px reserved below it. A 200x100 image lands at
                    // (20, 86).
                    dw = (240 - img.getWidth()) >> 1;
                    dh = (320 - (img.getHeight() + 48)) >> 1;
                    bg.setColor(0xffffff);
                    bg.fillRect(0, dh + 83, gameVars[59], 27);
                    bg.drawImage(img, dw, dh, 20);

                    // advance the animation frame every 90 ms
                    if (System.currentTimeMillis() - splashLastTime > 90 || splashLastTime == 0) {
                        frameIndex = (frameIndex + 1) % 4;
                        splashLastTime = System.currentTimeMillis();
                    }
                }

                break;


            case 1:
                Graphics loadBg = backBuffer;
                // Maps a 0..100 percentage onto 0..177 px inside the 180 px frame; 50 gives 88.
                int progressW = gameVars[42] * 177 / 100;

                loadBg.setClip(0, 0, 240, 320);
                loadBg.setColor(0);
                loadBg.fillRect(0, 0, 240, 320);
                loadBg.setColor(0xffffff);
                loadBg.drawRect(30, 150, 180, 20);
                loadBg.fillRect(32, 152, progressW, 17);

                break;

            case 2:
                Graphics ig = backBuffer;
                int fadeIdx = fadeIndex;

                // On the last image, nothing is drawn once phase 2 has passed its delay, so the
                // previous frame stays on screen. An empty imageNames draws nothing.
                if (imageNames.length != 0 && (fadeIdx != imageNames.length - 1 || animPhase != 2 || fadeRemainder <= frameDelays2[fadeIdx])) {
                    int bgColor = backgroundColors[fadeIdx];

                    ig.setClip(0, 0, 240, 320);
                    ig.setColor(bgColor);
                    ig.fillRect(0, 0, 240, 320);

                    Image currentImg = fadeImages[fadeIdx];
                    int imgX = (240 - currentImg.getWidth()) >> 1;
                    int imgY = (320 - currentImg.getHeight()) >> 1;
                    // Anchor 0 is treated as top-left by MIDP.
                    ig.drawImage(currentImg, imgX + fadeSteps[fadeIdx << 1], imgY + fadeSteps[1 + (fadeIdx << 1)], 0);
                }

                break;

            case 19:
                Graphics pg = backBuffer;
                pg.setColor(0);

                pg.fillRect(0, 0, gameVars[59], gameVars[60]);
                pg.setColor(0xffffff);

                // Centres two lines of height gameVars[92] with a 6 px gap. A height of 320 and
                // lines of 20 give y = 137 and 163. Anchor 17 is HCENTER | TOP.
                int line1Y = (gameVars[60] - (gameVars[92] * 2 + 6)) >> 1;
                TextPainter.renderer.drawText(pg, messageLine1, gameVars[59] >> 1, line1Y, 17);

                int line2Y = line1Y + gameVars[92] + 6;
                TextPainter.renderer.drawText(pg, deviceName, gameVars[59] >> 1, line2Y, 17);

                break;

            // Drawn with the system font, and the early return skips the trailing bookkeeping, as
            // states 0 and 51 also do.
            case -1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, gameVars[59], gameVars[60]);
                g.setColor(0xffffff);

                int errLine1Y = (gameVars[60] - (gameVars[92] * 2 + 6)) >> 1;
                g.drawString(messageLine1, gameVars[59] >> 1, errLine1Y, 17);

                return;

            case 3:
                paintGame(backBuffer);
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
                TimerService.drawTimer(backBuffer);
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
                // Menu 15's disabled flags are rewritten every frame from MenuPainter.visible, and
                // the array is created lazily with 5 slots. Item 129 is disabled only with more
                // than one player. Entry 1 is disabled without a saved game and never re-enabled
                // here.
                if (gameVars[3] == 52) {
                    if (MenuPainter.menuDisabled[15] == null) {
                        MenuPainter.menuDisabled[15] = new boolean[5];
                    }
                    if (MenuPainter.visible) {
                        MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(59)] = false;
                        MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(102)] = false;
                        MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(129)] = false;

                    } else {
                        MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(59)] = true;
                        MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(102)] = true;
                        if (playerCount > 1) {
                            MenuPainter.menuDisabled[15][MenuPainter.indexOfItem(129)] = true;
                        }
                    }

                    if (!hasSavedGame) {
                        MenuPainter.menuDisabled[15][1] = true;
                    }
                }
                MenuPainter.drawMenu(backBuffer, font);
                break;

            case 51:
                MenuPainter.drawMenu(g, font);
                return;

            case 10:
                paintFrame(backBuffer);
                break;

            case 12:
            case 34:
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, gameVars[59], getHeight());
                backBuffer.setColor(TimerService.timerColor);

                int headerHeight = TextPainter.renderer.lineHeight((byte) 1) + 25;
                int totalHeight = headerHeight + colorIcon.getHeight();
                int baseY = (gameVars[60] - totalHeight) >> 1;

                MenuPainter.drawY = 0;
                MenuPainter.drawHeader(g);
                MenuPainter.drawBorders(g);
                MenuPainter.drawSoftKeys(g);

                int iconX = (gameVars[59] - colorIcon.getWidth()) >> 1;
                int iconY = baseY + headerHeight;

                // cachedImage is the base layer; only the selected cell is then copied over it
                // from colorIcon.
                backBuffer.drawImage(cachedImage, iconX, iconY, 20);

                // the icon holds a 2x2 grid of choices; cursorPos selects one cell
                int frameOff = 0;
                // Cell size is (W - 14) / 2. For W = 100 that gives 43; the second column or row
                // starts at 43 + 8 = 51, and 49 px squares are copied. cursorPos bit 0 selects the
                // column and values above 1 the lower row, so valid values are 0..3.
                int regionX = 0;
                int regionSize = colorIcon.getWidth();
                int pieceSize = (regionSize - 2 - 12) / 2;

                if (cursorPos > 1) {
                    frameOff = pieceSize + 2 + 6;
                }
                if ((cursorPos & 1) != 0) {
                    regionX = pieceSize + 2 + 6;
                }

                backBuffer.drawRegion(colorIcon, regionX, frameOff, pieceSize + 6, pieceSize + 6, 0, iconX + regionX, iconY + frameOff, 20);

                // Once gameVars[85] is at most 2000, the red frame blinks: it shows while the low
                // three bits of gameVars[6] are below 4, four counts out of every eight.
                if (gameVars[85] <= 2000) {
                    int cnt = gameVars[6];
                    if ((cnt & 7) < 4) {
                        g.setColor(0xff0000);
                        g.fillRect(iconX + regionX, iconY + frameOff, pieceSize + 3, 3);
                        g.fillRect(iconX + regionX, iconY + frameOff + pieceSize + 3, pieceSize + 3, 3);
                        g.fillRect(iconX + regionX, iconY + frameOff, 3, pieceSize + 3);
                        g.fillRect(iconX + regionX + pieceSize + 3, iconY + frameOff, 3, pieceSize + 3 + 3);
                    }
                }

                break;

            case 60:
                TimerService.drawTimer(backBuffer);
                break;

            default:
                break;

            case 23:
                MenuLayout.draw(backBuffer, font);
                break;

            case 13:
                // One-time setup on entry. Clearing gameVars[0] keeps it from repeating on later
                // frames.
                if (gameVars[0] == 2) {
                    drawSoftKeys(backBuffer);
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawHighScores(backBuffer);
                    gameVars[52] = 1;
                    gameVars[0] = 0;
                }
                // translate is relative, so this subtracts the current offset to land exactly on
                // (gameVars[68], gameVars[69]). The matching translate after the switch must stay,
                // or the offset piles up every paint.
                offscreenGraphics.translate(gameVars[68] - offscreenGraphics.getTranslateX(), gameVars[69] - offscreenGraphics.getTranslateY());
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, screenHeight / 2 - 16, screenWidth, 32);
                int x = gameVars[59];
                // cut-scene animation; sprite x positions are kept shifted left by 4
                scene:
                switch (gameVars[76]) {
                    case 1:
                        switch (gameVars[77]) {
                            default:
                                break scene;

                            case 0:
                                gameVars[78] = screenWidth << 4;
                                gameVars[79] = screenHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (screenWidth + 50) << 4;
                                gameVars[82] = screenHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                gameVars[78] = -1952;
                                gameVars[79] = screenHeight / 2 - 16;
                                gameVars[80] = 4;
                                gameVars[81] = -896;
                                gameVars[82] = screenHeight / 2;
                                gameVars[83] = 10;
                                gameVars[77]++;
                            // fall through

                            case 3:
                                // Step 3 repeats with no exit of its own, so this scene holds here
                                // until gameVars[77] is changed from outside. Frames cycle 4..7
                                // and 10..11 instead of the entry frames.
                                drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                drawTileSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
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
                        drawTileSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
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
                                gameVars[78] = screenWidth << 4;
                                gameVars[79] = screenHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (screenWidth + (x >> 1)) << 4;
                                gameVars[82] = screenHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                drawTileSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                                drawTileSprite(offscreenGraphics, gameVars[84] / 6 + 18, (x >> 1) + 8, screenHeight / 2 + 6);
                                drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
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
                                drawTileSprite(offscreenGraphics, 22, (x >> 1) + 8, screenHeight / 2 + 6);
                                drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
                                gameVars[84]++;
                                if (gameVars[84] == 16) {
                                    gameVars[77]++;
                                    gameVars[84] = 0;
                                }
                                break scene;

                            case 4:
                                drawTileSprite(offscreenGraphics, 23, (x >> 1) + 8, screenHeight / 2 + 6);
                                drawTileSprite(offscreenGraphics, 12, gameVars[81] >> 4, gameVars[82]);
                                gameVars[84]++;
                                if (gameVars[84] == 13) {
                                    gameVars[77]++;
                                    gameVars[84] = 0;
                                }
                                break scene;

                            case 5:
                                drawTileSprite(offscreenGraphics, 23, (x >> 1) + 8, screenHeight / 2 + 6);
                                drawTileSprite(offscreenGraphics, 13, gameVars[81] >> 4, gameVars[82]);
                                break scene;
                        }
                        drawTileSprite(offscreenGraphics, 18, (x >> 1) + 8, screenHeight / 2 + 6);
                        drawTileSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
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
                                gameVars[78] = screenWidth << 4;
                                gameVars[79] = screenHeight / 2;
                                gameVars[80] = 0;
                                gameVars[81] = (screenWidth + 50) << 4;
                                gameVars[82] = screenHeight / 2;
                                gameVars[83] = 8;
                                gameVars[77]++;
                                break;

                            case 1:
                                break;

                            case 2:
                                gameVars[81] = -896;
                                gameVars[82] = screenHeight / 2;
                                gameVars[83] = 10;
                                gameVars[77]++;
                                gameVars[84] = 0;
                            // fall through

                            case 3:
                                // Steps alternate 130 and 66, an average of 98 per frame, about
                                // 6.1 px; frames cycle 16..17.
                                drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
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
                        drawTileSprite(offscreenGraphics, gameVars[80], gameVars[78] >> 4, gameVars[79]);
                        drawTileSprite(offscreenGraphics, gameVars[83], gameVars[81] >> 4, gameVars[82]);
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
                backBuffer.drawImage(background, gameVars[70], gameVars[71], 20);
                offscreenGraphics.translate(-gameVars[68], -gameVars[69]);
                drawScorePopup();
                break;

            case 59:
                MenuPainter.drawMenu(backBuffer, font);
                // 0x7fffffff is the resume sentinel. It restores the saved state and menu index,
                // and returning to state 10 also unlocks textRenderer and sets gameVars[0] to 2.
                // The early return skips the trailing bookkeeping for this frame.
                if (bonusTimer == 0x7fffffff) {
                    gameVars[3] = savedState;
                    MenuPainter.menuIndex = savedMode;
                    if (gameVars[3] == 10) {
                        textRenderer.unlock();
                        gameVars[0] = 2;
                    }
                    return;
                }
                break;

            case 58:
                Graphics trg = backBuffer;
                MenuPainter.transitionFrames = 1;
                trg.setColor(0);
                trg.setClip(0, 0, gameVars[59], gameVars[60]);
                trg.fillRect(0, 0, gameVars[59], gameVars[60]);
                MenuPainter.drawY = 0;
                MenuPainter.drawHeader(trg);


                MenuPainter.drawTextBlock(trg, new String[]{StringTable.strings[82]});
                // list layout: marked entry, entry count, then (rank, name, time) triples
                if (commaList.size() >= 2) {
                    int entryHeight = TextPainter.renderer.lineHeight((byte) 1) + 6;
                    int drawY = MenuPainter.drawY + 12 + 1;
                    String playerName = (String) commaList.elementAt(0);
                    int rankCount = Integer.parseInt((String) commaList.elementAt(1));
                    int maxRankWidth = 0;

                    // The widest "rank. " is measured first so all names start in one column at
                    // maxRankWidth + 19. Ranks are right-aligned against it; a widest of 30 puts
                    // names at x = 49.
                    for (int i = 0; i < rankCount; i++) {
                        String rankDot = (new StringBuffer()).append((String) commaList.elementAt(2 + i * 3)).append(". ").toString();
                        int rw = TextPainter.renderer.measureWidth(rankDot, (byte) 1);
                        if (rw > maxRankWidth) {
                            maxRankWidth = rw;
                        }
                    }

                    for (int i = 0; i < rankCount; i++) {
                        String rank = (String) commaList.elementAt(2 + i * 3);
                        // The entry whose rank string equals element 0 is drawn in red.
                        if (rank.equals(playerName)) {
                            trg.setColor(0xff0000);
                        } else {
                            trg.setColor(MenuPainter.shadowColor);
                        }
                        String rankDot = (new StringBuffer()).append(rank).append(". ").toString();
                        String name = (String) commaList.elementAt(2 + i * 3 + 1);
                        String timeStr = (String) commaList.elementAt(2 + i * 3 + 2);
                        int rankW = TextPainter.renderer.measureWidth(rankDot, (byte) 1);
                        int rankX = maxRankWidth + 19 - rankW;
                        TextPainter.renderer.drawText(trg, rankDot, rankX, drawY, 0);
                        TextPainter.renderer.drawText(trg, name, maxRankWidth + 19, drawY, 0);
                        int timeW = TextPainter.renderer.measureWidth(timeStr, (byte) 1);
                        // Times are right-aligned to end 18 px short of the width held in
                        // gameVars[59].
                        int timeX = gameVars[59] - 2 - 17 + 1 - timeW;
                        TextPainter.renderer.drawText(trg, timeStr, timeX, drawY, 0);
                        drawY += entryHeight;
                    }

                    MenuPainter.drawBorders(trg);
                    MenuPainter.drawSoftKeys(trg);
                }
                break;
        }
        // gameVars[0] survives only the loading, fade and splash states. States 0 and -1 return
        // before reaching this line.
        if (gameVars[3] != 0 && gameVars[3] != -1 && gameVars[3] != 1 && gameVars[3] != 2 && gameVars[3] != 50) {
            gameVars[0] = 0;
        }
        // With playerCount above 1 and outside states 7, 31 and 59, the current state and menu
        // index are saved and the screen switches to state 59, menu 12. The sentinel in bonusTimer
        // stops this from firing again during the resume.
        if (playerCount > 1 && bonusTimer != 0x7fffffff && gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59) {
            clearCommands();
            savedState = gameVars[3];
            savedMode = MenuPainter.menuIndex;
            gameVars[3] = 59;
            MenuPainter.menuIndex = 12;
            repaint();
        }
        // tickCount is zeroed unless a tick was flagged since the last paint; the flag is consumed
        // every paint.
        if (!TimerService.tickPending) {
            TimerService.tickCount = 0;
        }
        TimerService.tickPending = false;
    }
}
