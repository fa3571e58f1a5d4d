import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas
  implements Runnable
{
  private AudioPlayer audio;
  private InputHandler audio2;
  private static boolean layoutIsInit;
  private static boolean firstRun;
  private boolean audioOn;
  private ScreenLayer layer;
  private static char[] comName = { '(', 'C', 'O', 'M', ')' };
  private SoundPlayer textRenderer;
  private int eatThreshold;
  private boolean canEat;
  private Command pendingCommand;
  private Command autoConnectCommand;
  private Command exitCommand;
  private static int frameCounter;
  private static int mapRows;
  private static int screenWidth;
  private static int screenHeight;
  private static int finishRow;
  private static short[][] levelData = new short[11][];
  private int selection;
  private static short[] backdropRegion = new short[8];
  private static int[] frameDelays = { 12500, 12000, 12000 };
  private static byte[] saveData = new byte[42];
  private static byte[] packedTiles;
  private byte[][] frameBuffers;
  private byte[][] colorTable = new byte[11][4];
  public static int[] gameVars = new int[99];
  private int[][] ghostState = new int[4][16];
  private int tick;
  private int[] tileMap;
  private Graphics offscreenGraphics;
  private Image backdropSheet;
  private Image background;
  private int animTick2;
  private int animFrames;
  private byte[] activePath;
  private int[] directions;
  public int playerCount;
  private int currentFrameIndex;
  private int bonusTimer;
  private int cursorPos;
  private int loadedStage;
  private int lastSelectedItem;
  private byte[][] levelPaths;
  private boolean hasSavedGame;
  private boolean fireHeld;
  
  private void loadLevel(int stage)
  {
    gameVars[1] = (gameVars[35] = gameVars[75] = gameVars[6] = gameVars[4] = gameVars[25] = gameVars[34] = gameVars[52] = gameVars[11] = gameVars[37] = gameVars[23] = 0);
    
    currentFrameIndex = 0;
    activePath = frameBuffers[0];
    int stageNo = stage;GameState game = this;
    try
    {
      if (stageNo != game.loadedStage)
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
        // finishRow, then the 31 levelData bytes, then the packed tiles.
        InputStream resourceAsStream;frameCounter = (resourceAsStream = game.getClass().getResourceAsStream("/m" + stageNo + ".dat")).read();
        mapRows = resourceAsStream.read();
        finishRow = resourceAsStream.read() << 8 | resourceAsStream.read();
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
        // Two 4-bit tiles share a byte, so a row of frameCounter + 2 tiles needs (frameCounter +
        // 2) / 2 bytes; 26 columns and 31 rows give 14 * 31 = 434 bytes.
        int bufferSize = ((frameCounter + 2 >> 1) * mapRows);
        // The buffers are only grown, never shrunk, so a smaller stage reuses the larger arrays
        // left by an earlier one.
        if ((packedTiles == null) || (packedTiles.length < bufferSize))
        {
          packedTiles = new byte[bufferSize];
          game.tileMap = new int[bufferSize << 1];
        }
        resourceAsStream.read(packedTiles, 0, bufferSize);
        try
        {
          if (resourceAsStream != null) {
            resourceAsStream.close();
          }
        }
        catch (IOException localIOException1) {}
      }
      // Tiles are 8 pixels square, so 28 columns give a 224-pixel-wide map.
      screenWidth = (frameCounter << 3);
      screenHeight = (mapRows << 3);
      if ((stageNo != game.loadedStage) || (8 != game.lastSelectedItem))
      {
        String path;game.backdropSheet = Image.createImage(path = "/m" + stageNo + ".png");
        short[] backdropA = backdropRegion;
        short[] backdropB = backdropRegion;
        short[] backdropC = backdropRegion;short regionWidth = (short)screenWidth;
        backdropC[6] = regionWidth;
        backdropB[4] = regionWidth;
        backdropA[2] = regionWidth;
        backdropRegion[3] = (backdropRegion[7] = (short)screenHeight);
      }
      game.loadedStage = stageNo;
      // The off-screen image is rebuilt only when the map size changes, and only then is the
      // horizontal offset recomputed.
      if ((game.background == null) || (game.background.getWidth() != screenWidth) || (game.background.getHeight() != screenHeight))
      {
        game.background = Image.createImage(screenWidth, screenHeight);
        game.offscreenGraphics = game.background.getGraphics();
        // This centres the map horizontally, for example (240 - 224) / 2 = 8.
        gameVars[70] = (gameVars[59] - screenWidth >> 1);
      }
    }
    catch (Exception localException2) {}
    refreshItemState();
    resetRound();
    resetGhosts(0);
    decodeTiles();
    gameVars[28] = 3;
    gameVars[21] = 0;
    gameVars[3] = 10;
    gameVars[0] = 2;
    for (int row = playerCount - 1; row >= 0; row--) {
      packState(levelPaths[row]);
    }
    int boxHeight = screenHeight + spriteTable[71] + 2;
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
      textRenderer.play(0);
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
        GameState game = this;
        // One more flagged ghost per stage cleared, capped at 3.
        gameVars[12] = (gameVars[25] + 1);
        if (gameVars[12] > 3) {
          gameVars[12] = 3;
        }
        for (int ghost = 1; ghost <= gameVars[12]; ghost++) {
          game.ghostState[ghost][11] = 1;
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
          // Capped at 20 because it indexes frameBuffers.
          if (gameVars[34] > 20) {
            gameVars[34] = 20;
          }
          activePath = frameBuffers[gameVars[34]];
          textRenderer.stopAll();
        }
      }
      animTick2 = 0;
      for (int ghost = 3; ghost >= 0; ghost--)
      {
        int[] dirs1 = directions;
        int[] dirs2 = directions;
        // Slot 2 starts with direction 0 and the others with 2. Entries ghost and ghost + 5 are
        // kept equal.
        int value = ghost == 2 ? 0 : 2;
        dirs2[(ghost + 5)] = value;
        dirs1[ghost] = value;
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
      if ((playerCount > 1) && (gameVars[4] > finishRow - 16)) {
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
      // uses it minus one to index the three frameDelays. Any other stage skips straight to the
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
      textRenderer.play(4);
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
      restoreFrame();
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
        if ((canEat) && (score >= eatThreshold) && (cursorPos == 0))
        {
          saveData[25] = 1;
          saveData[26] = 0;
          if (hasSavedGame)
          {
            // The menu index is switched to edit menu 1 and then restored. If item 128 is absent,
            // the slot holding item 60 is used instead.
            int savedIndex = MenuPainter.menuIndex;
            MenuPainter.menuIndex = 1;
            int slot;
            if ((slot = MenuPainter.indexOfItem(128)) == -1) {
              slot = MenuPainter.indexOfItem(60);
            }
            MenuPainter.menuItems[1][slot] = StringTable.strings[60];
            MenuPainter.menuIndex = savedIndex;
          }
          MenuPainter.clearCounters();
          writeBits(gameVars[25], saveData, 17, 2);
        }
        // Slot 0 is the one startNewGame reads back as the high score from offset 1.
        writeBits(score, saveData, 1 + (cursorPos << 2), 4);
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
      restoreFrame();
      if (gameVars[1] == 26)
      {
        if (playerCount <= 1)
        {
          startNewGame();
          return;
        }
        // rank the players, packing their indices 3 bits each into gameVars[10]
        gameVars[10] = 0;
        int[] keys = new int[playerCount];int minIndex = 0;
        for (int row = playerCount - 1; row >= 0; row--) {
          keys[row] = readBits(levelPaths[row], 6, 3);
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
        textRenderer.play(15);
        animTick2 = 0;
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
      gameVars[86] = Integer.parseInt(getAppProperty("NAMCO-CBWT"));
      textRenderer.play(7);
      gameVars[85] = frameDelays[(gameVars[76] - 1)];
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
  
  private void startNewGame()
  {
    playerCount = 1;
    animFrames = -1;
    fireHeld = false;
    // Integer.MAX_VALUE stands for no bonus pending.
    bonusTimer = Integer.MAX_VALUE;
    gameVars[87] = Integer.parseInt(getAppProperty("NAMCO-LOOP"));
    gameVars[86] = Integer.parseInt(getAppProperty("NAMCO-WAIT"));
    TimerService.timeout = 2048;
    gameVars[1] = 0;
    gameVars[3] = 3;
    textRenderer.reset();
    gameVars[27] = 0;
    gameVars[0] = 1;
    MenuPainter.transitionFrames = 1;
    gameVars[35] = 0;
    pendingCommand = null;
    MenuPainter.visible = true;
    MenuPainter.labelMode = true;
    gameVars[47] = readBits(saveData, 1, 4);
  }
  
  // unpacks the 4-bit tile codes into tileMap
  private void decodeTiles()
  {
    int total = (frameCounter + 2) * mapRows;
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
      ghost[5] = colorTable[9][ghostIndex];
      ghost[6] = 0;
      // In a multi-player game the current player's slot uses sprite offset 32 instead of index *
      // 8. The colour then adds 2 per step.
      ghost[6] += ((playerCount != 1) && (ghostIndex == currentFrameIndex) ? 32 : ghostIndex << 3);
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
}
