import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    private AudioPlayer audio;
    private GameModel display;
    private static boolean firePressed;
    private static boolean finished;
    private boolean audioOn;
    private StringTable config;
    private InputHandler audio2;
    private static char[] comMarker;
    private SoundPlayer textRenderer;
    private boolean running = true;
    private String playerName;
    private Command backCommand;
    private Command pendingCommand;
    private Command autoConnectCommand;
    private static byte[] buffer12;
    /**
     * Four shorts per sprite; entries at sprite*4+2 and sprite*4+3 are used as the sprite's width
     * and height when centring it, so 396 entries cover sprites 0..98.
     */
    static final short[] tileData;
    private static int frameCounter;
    private static int screenWidth;
    private static int screenHeight;
    private static short[][] levelData;
    private static byte[] saveData;
    private byte[][] frameBuffers;
    private byte[][] keyMatrix = new byte[21][8];
    private byte[][] colorTable = new byte[11][4];
    public static int[] gameVars;
    private int[][] ghostState = new int[4][16];
    private int frameDelay;
    private int[] tileMap;
    private Graphics offscreenGraphics;
    private Graphics backBuffer;
    private Image background;
    private Image cachedImage;
    private Image colorIcon;
    private int bonusTimer2;
    private int animTick;
    private byte[] activePath;
    private int[] colorPalette;
    private boolean[] itemDisabled;
    private int focusIndex;
    private String hintLine2;
    private String hintLine1;
    public int playerCount;
    private int currentFrameIndex;
    private int firstIndex;
    private int animFrame;
    private int cursorPos;
    private int[] enemyX;
    private int[] enemyY;
    private int timeLimit;

    private void initMenu() {
        firePressed = false;
        this.pendingCommand = null;
        // This assignment aliases keyMatrix rather than copying it, so writes through frameBuffers
        // also change keyMatrix.
        this.frameBuffers = this.keyMatrix;
        this.playerCount = 1;
        this.animFrame = 0;
        this.frameDelay = 50;
        this.cursorPos = 0;
        int index = 0;
        GameState game = this;
        // Slots are 4 apart starting at offset 1: slot 0 reads from 1, slot 1 from 5. The title
        // screen shows this value times 10.
        gameVars[47] = readBits(saveData, 1 + (game.cursorPos << 2), 4);

        try {
            String bwPath = "/ms_bw.png";
            game.cachedImage = Image.createImage("/ms_bw.png");
            String cPath = "/ms_c.png";
            game.colorIcon = Image.createImage("/ms_c.png");
        } catch (IOException ignored) {
        }
        gameVars[85] = 2147483647;
        this.cursorPos = 0;
        this.loadLevel(this.cursorPos);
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
        byte[] data = saveData;
        char[] chars = MenuLayout.nameChars;
        int index = 0;
        char[] nameBuffer = chars;
        int nameOffset = 28;
        byte[] source = data;
        GameState game = this;

        // Character i is read with width 2 at offset 28 + 2i, so positions 28..41 hold the name.
        // writeName uses the same layout.
        for(int i = 6; i >= 0; --i) {
            nameBuffer[i + 0] = (char)readBits(source, 28 + (i << 1), 2);
        }

        MenuPainter.menuIndex = 6;
        MenuPainter.selectedIndex = -1;
        MenuLayout.refresh();
        gameVars[3] = 23;
    }

    private void writeName(char[] chars, int start, byte[] dest, int count) {
        for(int i = 6; i >= 0; --i) {
            // Mirrors the layout loadPlayerName reads.
            writeBits(chars[i + 0], dest, 28 + (i << 1), 2);
        }

    }

    /**
     * Swaps the current player with slot 4. With currentFrameIndex 2: 2 becomes 4, any index of 4
     * or more becomes 2, and 1 stays 1.
     */
    private int normalizeIndex(int index) {
        if (index == this.currentFrameIndex) {
            index = 4;
        } else if (index >= 4) {
            index = this.currentFrameIndex;
        }

        return index;
    }

    /**
     * Inverse of normalizeIndex, returning -1 for a slot with no player. With playerCount 3 and
     * currentFrameIndex 1: 4 gives 1, 1 gives -1, 2 gives 2, 3 gives -1.
     */
    private int resolveSlot(int slot) {
        int result = -1;
        if (slot == 4) {
            result = this.currentFrameIndex;
        } else if (slot == this.currentFrameIndex) {
            if (this.playerCount > 4) {
                result = 4;
            }
        } else if (slot < this.playerCount) {
            result = slot;
        }

        return result;
    }

    private void refreshItemState() {
        this.firstIndex = this.normalizeIndex(0);

        // A slot is disabled exactly when resolveSlot finds no player for it.
        for(int i = 3; i >= 0; --i) {
            this.itemDisabled[i] = this.resolveSlot(i) == -1;
        }

    }

    private void paintFrame(Graphics graphics) {
        if (gameVars[0] == 2) {
            this.drawSoftKeys(this.backBuffer);
            this.drawField(this.offscreenGraphics, 2);
            this.drawHighScores(this.backBuffer);
            this.drawLives(this.backBuffer, this.currentFrameIndex);
            gameVars[52] = 1;
        }

        if ((gameVars[0] & 16) != 0) {
            this.drawSoftKeys(this.backBuffer);
            this.drawLives(this.backBuffer, this.currentFrameIndex);
            this.drawHighScores(this.backBuffer);
            gameVars[52] = 1;
        }

        if (gameVars[0] == 10) {
            this.drawSoftKeys(this.backBuffer);
            this.drawHighScores(this.backBuffer);
            this.drawField(this.offscreenGraphics, 2);
            this.drawLives(this.backBuffer, this.currentFrameIndex);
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
        this.backBuffer.translate(gameVars[70] - this.backBuffer.getTranslateX(), gameVars[71] - this.backBuffer.getTranslateY());
        this.backBuffer.setClip(0, 0, screenWidth, screenHeight);
        this.backBuffer.drawImage(this.background, 0, 0, 20);
        if (gameVars[73] == 1) {
            String text;
            int offset;
            int endIndex;
            if (this.playerCount <= 1) {
                text = StringTable.strings[160];
                offset = 0;
                endIndex = StringTable.strings[160].length();
                graphics.setColor(this.playerCount <= 1 ? -16711681 : this.colorPalette[this.currentFrameIndex]);
                TextPainter.font.drawText(graphics, (String)text, 0, endIndex, screenWidth >> 1, (levelData[5][0] << 3) - 1, 17);
            } else {
                text = null;
                offset = endIndex = this.currentFrameIndex * 7;
                int length = endIndex + 7;

                do {
                    --length;
                } while(((char[])null)[length] == ' ');

                endIndex = length + 1;
            }

            graphics.setColor(this.playerCount <= 1 ? -16711681 : this.colorPalette[this.currentFrameIndex]);
            TextPainter.font.drawText(graphics, text, offset, endIndex - offset, screenWidth >> 1, (levelData[5][0] << 3) - 1, 17);
        }

        if (gameVars[72] == 1) {
            graphics.setColor(this.playerCount <= 1 ? -256 : this.colorPalette[this.currentFrameIndex]);
            TextPainter.font.drawText(graphics, StringTable.strings[161], screenWidth >> 1, (levelData[5][1] << 3) - 1, 17);
        }

        // corner cells of the field, in tiles
        short left = levelData[6][0];
        short top = levelData[6][2];
        short right = levelData[6][1];
        short bottom = levelData[6][3];
        Graphics target = this.backBuffer;
        GameState game = this;
        int frame;
        // Bit 8 of the millisecond clock flips every 256 ms. Frame 0 alternates with frame 2 only
        // while gameVars[27] >= 2 and gameVars[3] == 10; otherwise frame 2 is held.
        if (((int)System.currentTimeMillis() & 256) != 0 && gameVars[27] >= 2 && gameVars[3] == 10) {
            frame = 0;
        } else {
            frame = 2;
        }

        // Rows in tileMap are frameCounter + 2 cells wide, and the low 4 bits give the cell type.
        // A corner sprite is drawn only on type 2, at tile * 8 pixels.
        if ((game.tileMap[top * (frameCounter + 2) + left] & 15) == 2) {
            game.drawFrameSprite(target, frame, left << 3, top << 3);
        }

        if ((game.tileMap[top * (frameCounter + 2) + right] & 15) == 2) {
            game.drawFrameSprite(target, frame, right << 3, top << 3);
        }

        if ((game.tileMap[bottom * (frameCounter + 2) + left] & 15) == 2) {
            game.drawFrameSprite(target, frame, left << 3, bottom << 3);
        }

        if ((game.tileMap[bottom * (frameCounter + 2) + right] & 15) == 2) {
            game.drawFrameSprite(target, frame, right << 3, bottom << 3);
        }

        GameState self;
        if (gameVars[75] == 1) {
            self = this;
            this.backBuffer.setColor(self.playerCount < 2 ? -65536 : self.colorPalette[self.currentFrameIndex]);
            TextPainter.font.drawText(this.backBuffer, StringTable.strings[120], screenWidth >> 1, (levelData[5][1] << 3) - 1, 17);
        }

        int spriteIndex;
        if (gameVars[88] == 1) {
            spriteIndex = 83 + this.activePath[0];
            // The shift binds after the subtraction, giving (screenWidth - spriteWidth) / 2, so
            // the sprite is centred horizontally.
            this.drawFrameSprite(this.backBuffer, spriteIndex, screenWidth - tileData[(spriteIndex << 2) + 2] >> 1, (levelData[1][1] << 3) + buffer12[2]);
        } else if (gameVars[88] == 2) {
            spriteIndex = 75 + this.activePath[0];
            this.drawFrameSprite(this.backBuffer, spriteIndex, screenWidth - buffer12[0] >> 1, (levelData[1][1] << 3) + buffer12[1]);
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
                this.enemyX[i] = (this.ghostState[i][3] << 3 >> 3) + buffer12[5];
                this.enemyY[i] = (this.ghostState[i][4] << 3 >> 3) + buffer12[6];
                if (this.ghostState[i][7] > 1) {
                    this.drawFrameSprite(this.backBuffer, 23 + this.ghostState[i][6], this.enemyX[i], this.enemyY[i]);
                }
            }

            if (gameVars[13] != 0) {
                i = gameVars[30] + 91 - 1;
                this.drawFrameSprite(this.backBuffer, i, (gameVars[18] << 3 >> 3) - (tileData[(i << 2) + 2] >> 1), (gameVars[19] << 3 >> 3) - (tileData[(i << 2) + 3] >> 1));
            } else {
                if (gameVars[27] == 1) {
                    gameVars[21] = this.colorTable[3][0];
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

                    gameVars[21] = this.colorTable[gameVars[20] + 3][gameVars[61]];
                }

                gameVars[18] = gameVars[22];
                gameVars[19] = gameVars[17];
                this.drawFrameSprite(this.backBuffer, 3 + gameVars[21], (gameVars[18] << 3 >> 3) + buffer12[3], (gameVars[19] << 3 >> 3) + buffer12[4]);
            }

            for(i = 0; i < 4; ++i) {
                if (this.ghostState[i][7] == 1) {
                    this.drawFrameSprite(this.backBuffer, 23 + this.ghostState[i][6], this.enemyX[i], this.enemyY[i]);
                }
            }
        }

        // Back to screen space: label positions below add gameVars[70] and gameVars[71]
        // themselves.
        this.backBuffer.translate(-this.backBuffer.getTranslateX(), -this.backBuffer.getTranslateY());
        this.backBuffer.setClip(0, 0, gameVars[59], gameVars[60]);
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
                    if (this.itemDisabled[i]) {
                        visible = notPlaying && this.focusIndex == i;
                    } else {
                        visible = !notPlaying || this.focusIndex == i;
                    }
                }

                if (visible) {
                    // In multiplayer the current player's own slot uses palette entry 4, matching
                    // normalizeIndex.
                    this.backBuffer.setColor(this.colorPalette[this.playerCount != 1 && i == this.currentFrameIndex ? 4 : i]);
                    boolean showHints = notPlaying & this.focusIndex == i;
                    char[] label;
                    int labelLength;
                    if (this.itemDisabled[i]) {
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
                    int anchor = 1;
                    if (!showHints) {
                        // Without hints the label is clamped inside the screen: anchor 8 (RIGHT)
                        // at the right edge, 4 (LEFT) at the left edge, otherwise 1 (HCENTER). The
                        // | 32 below adds BOTTOM.
                        if (labelX + halfWidth >= screenWidth) {
                            labelX = screenWidth;
                            anchor = 8;
                        } else if (labelX - halfWidth < 0) {
                            labelX = 0;
                            anchor = 4;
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
                    TextPainter.font.drawText(this.backBuffer, label, labelOffset, labelLength, drawX, drawY, anchor | 32);
                    if (showHints) {
                        int hintY = drawY + (16 + TextPainter.font.lineHeight((byte)1));
                        // Anchor 33 puts hintLine2 above hintY and anchor 17 puts hintLine1 just
                        // below it, so the two lines stack one pixel apart.
                        TextPainter.font.drawText(this.backBuffer, this.hintLine2, drawX, hintY, 33);
                        ++hintY;
                        TextPainter.font.drawText(this.backBuffer, this.hintLine1, drawX, hintY, 17);
                    }
                }
            }
        }

        this.drawScorePopup();
    }

    private void paintTitle(Graphics graphics) {
        MenuPainter.transitionFrames = 1;
        if (1 != 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }

        MenuPainter.drawY = 0;
        MenuPainter.drawHeader(graphics);
        MenuPainter.drawBorders(graphics);
        MenuPainter.drawSoftKeys(graphics);
        int available = 320 - MenuPainter.softkeyBar.getHeight() - MenuPainter.headerImage.getHeight();
        int lineCount = StringTable.lines[3].length;
        // Splits the space left over into two equal gaps, one above the logo and one between the
        // two images. The text block is lineCount lines plus 1 pixel between lines, and 16 pixels
        // are reserved. For example, 3 lines at height 10 take 32 pixels.
        int gap = (available - (lineCount * TextPainter.font.lineHeight((byte)1) + (lineCount - 1)) - 16 - MenuPainter.cornerImage.getHeight() - MenuPainter.overlayImage.getHeight()) / 2;
        int logoX = 240 - MenuPainter.cornerImage.getWidth() >> 1;
        int y = MenuPainter.headerImage.getHeight() + gap;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(MenuPainter.cornerImage, logoX, y, 0);
        y += MenuPainter.cornerImage.getHeight();
        y += gap;
        graphics.drawImage(MenuPainter.overlayImage, 240 - MenuPainter.overlayImage.getWidth() >> 1, y, 0);
        int textY = y + MenuPainter.overlayImage.getHeight();
        textY += 8;
        if (gameVars[3] == 3) {
            // blink between the prompt lines and the score
            if ((gameVars[6] & 127) < 65) {
                this.backBuffer.setColor(-65536);

                for(int line = 0; line < StringTable.lines[3].length; ++line) {
                    TextPainter.font.drawText(this.backBuffer, StringTable.lines[3][line], gameVars[59] >> 1, textY + line * (TextPainter.font.lineHeight((byte)1) + 1), 17);
                }
            } else {
                this.backBuffer.setColor(-1);
                String label = StringTable.strings[81];
                TextPainter.font.drawText(this.backBuffer, label + " " + gameVars[47] * 10, gameVars[59] >> 1, textY, 17);
            }
        }

        this.backBuffer.setColor(-65536);
        this.backBuffer.setColor(-1);
    }

    public final void playIntro() {
        long start;
        long now = start = System.currentTimeMillis();
        MenuPainter.selectionMode = 1;

        // Runs for about 550 ms, with selectionMode 1 for the first 125 ms of each 250 ms period
        // and 2 for the rest.
        while(now - start < 550L) {
            if (MenuPainter.needsScrollbar) {
                MenuPainter.transitionFrames = 1;
            }

            this.repaint();
            this.serviceRepaints();
            if (((now = System.currentTimeMillis()) - start) % 250L > 125L) {
                MenuPainter.selectionMode = 2;
                continue;
            }

            MenuPainter.selectionMode = 1;
        }

        MenuPainter.selectionMode = 0;
        this.readKeyState();
        MenuPainter.transitionFrames = 2;
        this.timeLimit = 9999;
        int[] vars1 = gameVars;
        int[] vars2 = gameVars;
        gameVars[9] = 0;
        vars2[7] = 0;
        vars1[8] = 0;
        finished = true;
        this.pendingCommand = null;
    }

    static {
        // Shown in place of a name for disabled slots.
        comMarker = new char[]{'(', 'C', 'O', 'M', ')'};
        buffer12 = new byte[12];
        tileData = new short[396];
        levelData = new short[11][];
        saveData = new byte[42];
        gameVars = new int[99];
    }
}
