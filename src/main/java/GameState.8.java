import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
   public Pacman midlet;
   private GameModel display;
   private AudioPlayer audio;
   private SoundPlayer textRenderer;
   public static int[] gameVars = new int[99];
   private boolean running = true;
   private int[] tileMap;
   private Graphics backBuffer;
   private int[] directions;
   private Image spriteSheet;
   private Image bannerSheet;
   private Image backdropSheet;
   private Image cabinetImage;
   private Font font;
   private StringTable config;
   private int[] colorPalette;
   public int playerCount;
   private String launchUrl;
   private byte joinState;
   private boolean autoConnect;
   private boolean audioOn;
   private Vector commaList;

   private static boolean firePressed;
   private boolean forceRefresh;
   private static boolean finished;

   private boolean hasSavedGame;
   private boolean bonusVisible;
   private boolean keyReleasedFlag;
   private boolean fireHeld;
   private int lastDirection = 2;
   private Command backCommand;
   private Command startCommand;
   private Command backCommand2;
   private Command continueCommand;
   private Command helpCommand;
   private Command blankCommand = new Command(" ", 1, 2);
   public Vector commandList;
   private Command actionCommand;
   private Command exitCommand;
   private static byte[] buffer12 = new byte[12];
   private String[] labelsLeft;
   private String[] languageTable;

   static final short[] tileData = new short[396];
   private static int frameCounter;
   private static int mapRows;
   private static int screenWidth;
   private static int screenHeight;
   private static short[][] levelData = new short[11][];
   private static short[] defaultRegion = new short[]
      {0, 0, 240, 107, 0, 107, 140, 16, 140, 107, 12, 7};
   private static short[] backdropRegion = new short[8];
   private static int[] frameDelays = new int[]{12500, 12000, 12000};
   private static byte[] saveData = new byte[42];
   private byte[][] frameBuffers;
   private int animFrames;
   private int frameIndex = 0;
   private int timeLimit;
   public int fruitTimer;
   private int ghostDelay;

   private int animTick;
   private int animTick2;
   private int currentFrameIndex;
   private byte[][] levelPaths;
   private String[] suspendMessages = new String[]{"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};

   private static char[] comMarker = new char[]{'(', 'C', 'O', 'M', ')'};
   private static char[] charKeys = new char[]{'1', 'U', 'P'};
   private Command pendingCommand;
   private Command disconnectCommand;
   private Command autoConnectCommand;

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
   private void drawScorePopup() {
      if (gameVars[52] == 1) {
         int top = gameVars[71] - 8 - 1;
         this.backBuffer.setColor(this.colorPalette[this.currentFrameIndex]);
         drawNumber(this.backBuffer, gameVars[11] * 10, gameVars[70] + screenWidth - 9, top);
         gameVars[52] = 0;
      }
   }

   /**
    * Each frame uses four shorts: source x, y, width and height. Frame 3 reads entries 12 to 15.
    * Anchor 20 is TOP|LEFT and transform 0 is none.
    */
   final void drawFrameSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.spriteSheet, tileData[index++], tileData[index++], tileData[index++], tileData[index], 0, x, y, 20);
   }

   private void drawTileSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.cabinetImage, mapData[index++], mapData[index++], mapData[index++], mapData[index], 0, x, y, 20);
   }

   /**
    * Resets the full-screen clip first, so a narrow clip left by drawLives cannot cut this sprite.
    */
   private void drawBannerSprite(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.setClip(0, 0, 240, 320);
      graphics.drawRegion(this.bannerSheet, spriteTable[index++], spriteTable[index++], spriteTable[index++], spriteTable[index], 0, x, y, 20);
   }

   /**
    * x and y are ignored; the backdrop is always drawn at the origin.
    */
   private void drawBackdrop(Graphics graphics, int frame, int x, int y) {
      int index = frame << 2;
      graphics.drawRegion(this.backdropSheet, backdropRegion[index++], backdropRegion[index++], backdropRegion[index++], backdropRegion[index], 0, 0, 0, 20);
   }

   /**
    * Draws the lowest digit first at x and moves 8 px left per digit, so x is the right edge. 250
    * puts 0 at x, 5 at x-8 and 2 at x-16. The do-while still draws a single 0 for zero.
    */
   private static void drawNumber(Graphics graphics, int value, int x, int y) {
      do {
         int digit = value % 10;
         value /= 10;
         TextPainter.glyphs.drawGlyph(graphics, x, y, digit);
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
            for(int column = 0; column < frameCounter; ++column) {
               // Only tiles whose low four bits are below 3 are drawn. Cells are 8 px.
               if ((this.tileMap[cell] & 15) < 3) {
                  this.drawFrameSprite(graphics, this.tileMap[cell] & 15, column << 3, row << 3);
               }

               ++cell;
            }

            // Each map row holds frameCounter cells plus two that are skipped.
            cell += 2;
         }

         graphics.setColor(-82434);
         graphics.fillRect((levelData[2][0] << 3) + buffer12[7], (levelData[2][1] << 3) + buffer12[8], buffer12[9], buffer12[10]);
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
               TextPainter.glyphs.drawString(graphics, leftLabel, 1, labelTop, 0);
            }

            if (!rightLabel.equals(" ")) {
               int width = TextPainter.glyphs.stringWidth(rightLabel, (byte)1);
               TextPainter.glyphs.drawString(graphics, rightLabel, 240 - (width + 1), labelTop, 0);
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
            drawNumber(graphics, readBits(this.levelPaths[player], 6, 3) * 10, gameVars[70] + screenWidth - 9, top);
            this.drawLives(graphics, player);
         } else {
            TextPainter.glyphs.drawGlyph(graphics, gameVars[70] + screenWidth - 9, top, 52);
         }

         int labelX;
         if ((labelX = defaultRegion[10] + 1) < gameVars[70]) {
            labelX = gameVars[70];
         }

         char[] label;
         int offset;
         int length;
         if (this.playerCount == 1) {
            label = charKeys;
            offset = 0;
            length = 3;
         } else {
            label = null;
            offset = player * 7;
            length = 7;
            this.drawBannerSprite(graphics, 0 + (player == this.currentFrameIndex ? 5 : player), labelX, top + 1);
            labelX += 8;
         }

         graphics.setColor(color);
         TextPainter.glyphs.drawChars(graphics, label, offset, length, labelX + 2, top, 20);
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
         if (player == this.currentFrameIndex) {
            lives = gameVars[28];
         } else {
            lives = this.levelPaths[player][9] >> 2 & 3;
            byte state;
            if ((state = this.levelPaths[player][0]) != 26 && state != 0) {
               ++lives;
            }
         }

         if (lives > 3) {
            lives = 3;
         }

         int y = gameVars[71] + screenHeight + 1;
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
    * entry steps left by spriteTable[70]+1 px.
    */
   private void drawHighScores(Graphics graphics) {
      int first;
      if ((first = gameVars[25] - 6) < 0) {
         first = 0;
      }

      for(int level = first; level <= gameVars[25]; ++level) {
         int entry = level;
         if (level > 20) {
            entry = 20;
         }

         this.drawBannerSprite(graphics, 17 + this.frameBuffers[entry][0], gameVars[70] + screenWidth - (spriteTable[70] + 1) * (1 + (level - first)), gameVars[71] + screenHeight + 1);
      }

   }

   /**
    * Asks the platform first and swallows its exception for unknown codes. -28263 is returned only
    * if that throws and no override below matches. Codes -1 to -5 and the digit keys
    * '2','4','6','8','5' (50 to 56) then force UP 1, RIGHT 5, DOWN 6, LEFT 2 and FIRE 8.
    */
   public final int getGameAction(int keyCode) {
      int action = -28263;

      try {
         action = super.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode == -1) {
         action = 1;
      } else if (keyCode == -4) {
         action = 5;
      } else if (keyCode == -2) {
         action = 6;
      } else if (keyCode == -3) {
         action = 2;
      } else if (keyCode == -5) {
         action = 8;
      }

      if (keyCode == 50) {
         action = 1;
      } else if (keyCode == 54) {
         action = 5;
      } else if (keyCode == 56) {
         action = 6;
      } else if (keyCode == 52) {
         action = 2;
      } else if (keyCode == 53) {
         action = 8;
      }

      return action;
   }

   /**
    * Stores the raw key in timeLimit for readKeyState and clears both release flags, so a tap that
    * is released before the next poll is still reported once. In states 11 and 18 with more than
    * one player, only key codes -6 and -7 get through.
    */
   public final void keyPressed(int keyCode) {
      finished = false;
      this.timeLimit = keyCode;
      this.fruitTimer = keyCode;
      this.bonusVisible = false;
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

         // In states 34 and 38 the action command is turned into a -5 press, which getGameAction
         // maps to fire.
         if (command == this.actionCommand && (gameVars[3] == 34 || gameVars[3] == 38)) {
            keyCode = -5;
            command = null;
         }

         // The blank command is ignored and falls through to normal key handling. Back
         // (backCommand2) outside state 3 stops the loop at once instead of being queued.
         if (command != null && command != this.blankCommand && (this.playerCount < 2 || gameVars[3] != 10 && gameVars[3] != 17)) {
            this.pendingCommand = command;
            if (command != this.blankCommand) {
               if (command == this.backCommand2 && gameVars[3] != 3) {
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
      this.ghostDelay &= 33554430;
      if (gameVars[3] == 23) {
         this.ghostDelay |= MenuLayout.buttonMask(keyCode, action);
      }

      // animTick2 gets one direction bit: up 1, down 2, left 4, right 8, fire 16. Left and right
      // are ignored in states 11, 52 and 55.
      if (action == 2 && gameVars[3] != 11 && gameVars[3] != 52 && gameVars[3] != 55) {
         this.animTick2 = 4;
      } else if (action == 5 && gameVars[3] != 11 && gameVars[3] != 52 && gameVars[3] != 55) {
         this.animTick2 = 8;
      } else if (action == 1) {
         this.animTick2 = 1;
      } else if (action == 6) {
         this.animTick2 = 2;
      } else if (action == 8 && (this.playerCount < 2 || gameVars[3] != 10 && gameVars[3] != 17)) {
         this.animTick2 = 16;
      } else if (keyCode == -6 && this.playerCount > 1 && (gameVars[3] == 10 || gameVars[3] == 17)) {
         if (gameVars[3] == 10) {
            this.animFrames = this.animTick2;
         }

         this.fireHeld = true;
         this.animTick2 = 16;
      }
   }

   public final void keyRepeated(int keyCode) {
   }

   /**
    * If the press was already polled (bonusVisible), the latch is cleared at once. Otherwise
    * keyReleasedFlag makes readKeyState report the key one more time and then clear it, so a short
    * tap counts exactly once.
    */
   public final void keyReleased(int keyCode) {
      if (this.bonusVisible) {
         this.timeLimit = 9999;
      } else {
         this.keyReleasedFlag = true;
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }

      if (gameVars[3] == 23) {
         this.ghostDelay &= ~MenuLayout.buttonMask(keyCode, action);
      }

   }

   /**
    * Turns the latched key into a bit mask: up 2, left 4, right 32, down 64, fire 256. 9999 means
    * no key. The raw-code switch runs second, so it overrides the platform mapping.
    */
   private int readKeyState() {
      int keys = 0;

      try {
         if (this.timeLimit != 9999) {
            switch(this.getGameAction(this.timeLimit)) {
            case 1:
               keys = 2;
               break;
            case 2:
               keys = 4;
               break;
            case 5:
               keys = 32;
               break;
            case 6:
               keys = 64;
               break;
            case 8:
               keys = '\u0100';
            }
         }
      } catch (Exception e) {
      }

      switch(this.timeLimit) {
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
      case 50:
         keys = 2;
         break;
      case 52:
         keys = 4;
         break;
      case 53:
         keys = 256;
         break;
      case 54:
         keys = 32;
         break;
      case 56:
         keys = 64;
      }

      if (this.keyReleasedFlag) {
         this.timeLimit = 9999;
      }

      this.bonusVisible = true;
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
      this.removeCommand(this.startCommand);
      this.removeCommand(this.backCommand2);
      this.removeCommand(this.continueCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.helpCommand);
      this.removeCommand(this.autoConnectCommand);
      this.removeCommand(this.disconnectCommand);
      this.removeCommand(this.actionCommand);
      this.removeCommand(this.exitCommand);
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
      this.labelsLeft = new String[(languages.length() / 3) + 1];
      MenuPainter.menuItems[0] = new String[this.labelsLeft.length];

      for(int index = 0; index < this.labelsLeft.length; ++index) {
         this.labelsLeft[index] = languages.substring(index * 3, 2 + index * 3);

         int entry;
         // languageTable is stored as triples of code, name and row text, so the search steps by
         // 3.
         for(entry = 0; !this.languageTable[entry].equals(this.labelsLeft[index]); entry += 3) {
         }

         MenuPainter.menuItems[0][index] = this.languageTable[entry + 1];
         MenuPainter.menuRows[0] = new String[]{this.languageTable[entry + 2]};
      }

   }

   private void initGameLoop() {
      if (this.config == null) {
         String languages;
         if ((languages = this.readAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null) {
            this.config = new StringTable("en", this.audio.status(), this.hasSavedGame);
         } else {
            // The saved choice is reused only if it is in range and not -1. Otherwise index 1 is
            // selected.
            if (saveData[27] < this.labelsLeft.length && saveData[27] != -1) {
               MenuPainter.selectedIndex = saveData[27];
            } else {
               MenuPainter.selectedIndex = 1;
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
               gameVars[7] = this.readKeyState() | this.ghostDelay;
               gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
               int pressed = gameVars[9];
               if (this.pendingCommand == this.exitCommand) {
                  pressed = 256;
               }

               if (MenuPainter.navigate(pressed)) {
                  if (saveData[27] != MenuPainter.selectedIndex) {
                     saveData[27] = (byte)MenuPainter.selectedIndex;
                  }

                  this.saveRecord();
                  gameVars[42] = 0;
                  this.config = new StringTable(this.labelsLeft[MenuPainter.selectedIndex], this.audio.status(), this.hasSavedGame);
               }

               // The row text is refreshed on the first pass and whenever up (2) or down (64) is
               // newly pressed.
               if (firstFrame != 0 || (pressed & 2) != 0 || (pressed & 64) != 0) {
                  int entry;
                  for(entry = 0; !this.languageTable[entry * 3 + 1].equals(MenuPainter.menuItems[0][MenuPainter.selectedIndex]); ++entry) {
                  }

                  MenuPainter.menuRows[0][0] = this.languageTable[entry * 3 + 2];
                  MenuPainter.transitionFrames = 1;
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
    * created. Type 1 is SCREEN and 2 is BACK.
    */
   private void createCommands() {
      this.backCommand2 = new Command(StringTable.strings[79], 1, 3);
      this.continueCommand = new Command(StringTable.strings[80], 1, 2);
      this.backCommand = new Command(StringTable.strings[78], 2, 3);
      this.startCommand = new Command(StringTable.strings[77], 1, 1);
      this.helpCommand = new Command(StringTable.strings[57], 1, 2);
      this.autoConnectCommand = new Command(StringTable.strings[56], 1, 1);
      this.disconnectCommand = new Command(StringTable.strings[66], 1, 2);
      this.actionCommand = new Command(StringTable.strings[58], 1, 1);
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

   public final void setLaunchInfo(byte joinState, String launchUrl) {
      this.joinState = joinState;
      this.launchUrl = launchUrl;
   }

   /**
    * States 10 and 11 fall through to the break. State 13 also unlocks textRenderer.
    * transitionFrames 3 forces a redraw.
    */
   public final void onHide() {
      switch(gameVars[3]) {
      case 10:
      case 11:
         this.autoConnect = true;
      default:
         break;
      case 13:
         this.textRenderer.unlock();
         this.autoConnect = true;
      }

      MenuPainter.transitionFrames = 3;
   }

   /**
    * Clears all input state, so keys held while hidden do not count as new presses on return. A
    * single player in state 10 is moved to state 11.
    */
   public final void resetGame() {
      switch(gameVars[3]) {
      case 10:
         if (this.playerCount == 1) {
            MenuPainter.menuIndex = 2;
            MenuPainter.selectedIndex = 0;
            gameVars[3] = 11;
            MenuPainter.visible = false;
            this.autoConnect = true;
         }

         gameVars[0] = 2;
         this.textRenderer.lock();
         break;
      case 11:
         gameVars[0] = 2;
         this.autoConnect = true;
         break;
      case 13:
         gameVars[0] = 2;
         this.textRenderer.lock();
      }

      gameVars[98] = 0;
      gameVars[8] = 0;
      gameVars[7] = 0;
      gameVars[9] = 0;
      this.ghostDelay = 0;
      MenuPainter.transitionFrames = 3;
      this.pendingCommand = null;
      this.forceRefresh = false;
   }

   private String readAppProperty(String key) {
      return this.midlet.getAppProperty(key);
   }

   public final void stopLoop() {
      this.running = false;
   }
}
