import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class GameCanvas extends Canvas implements Runnable {
  private GameApp app;
  private int frameDelay;
  private int frameCount;

  public static int[] gameVars = new int[99];

  public int playerCount;

  private int focusIndex;

  private int bonusTimer;
  private static boolean firePressed;
  private static boolean finished;
  private static String[] barTemplates = {
      "%C%*-----", "%C%-*----", "%C%--*---",
      "%C%---*--", "%C%----*-", "%C%-----*"
  };

  private static char[] comMarker = {
      '(', 'C', 'O', 'M', ')'
  };
  private SoundPlayer textRenderer;

  private Command exitCommand;
  private Command pauseCommand;

  private static int frameCounter;

  private static int mapRows;
  private static int finishRow;
  private static short[][] levelData = new short[11][];
  private byte[][] colorTable = new byte[11][4];
  private byte[][] ghostRows = new byte[7][8];
  private byte[] frameData;
  private byte[] ghostPaletteB;

  private int[][] ghostState = new int[4][16];

  private int itemTimer;

  private int[] tileMap;
  private byte[] activePath;
  private int[] directions;
  private boolean[] itemDisabled;
  private String hintLine1;
  private String hintLine2;
  private int currentFrameIndex;
  private byte[][] levelPaths;

  private void updateGhosts() {
    int[] ghost;
    for (int i = 0; i < 4; i++) {
      boolean blocked = false;
      boolean disabled = (itemDisabled[i]);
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
          int speedLevel = (activePath[6]);
          // When disabled, the raw activePath[6] is used without the +1 and the cap.
          if (!(disabled) && ++speedLevel > 3) {
            speedLevel = 3;
          }
          ghost[13] += ghostRows[speedLevel][speedIndex];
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
              // When activePath[4] is zero, ghost[12] stays 0 and state 2 is not entered.
              ghost[12] = (activePath[4]) * 1000;
              if (ghost[8] >= 1 && ghost[8] <= 3) {
                if (ghost[12] != 0) {
                  ghost[8] = 3;
                }
                if (ghost[14] == 0 && ghost[7] != 3 && (disabled)) {
                  ghost[5] ^= 2;
                }
              }
              if (ghost[12] != 0) {
                ghost[7] = 2;
              }
            }
          } else if (ghost[10] == 1) {
            ghost[10] = 0;
            if ((ghost[8] == 1 || ghost[8] == 2) && ghost[14] == 0 && ghost[7] != 3 && (disabled)) {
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
                      if ((disabled) || (directions[i] & 1) != 0) {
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
              if (!(disabled) && ghost[8] > 0 && ghost[8] < 4) {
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
                        ghost[5] = chooseDirection(ghost[0], ghost[1], gameVars[16] + (frameData[gameVars[20]] * 3 << 3), gameVars[17] + (ghostPaletteB[gameVars[20]] * 3 << 3), ghost[5], tile);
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
              // at currentFrameIndex uses frames from 32.
              ghost[6] = 0 + (playerCount != 1 && i == currentFrameIndex ? 32 : (i << 3)) + (ghost[5] << 1);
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
            ghost[0] += colorTable[7][ghost[5]] << frameCount;
            ghost[1] += colorTable[8][ghost[5]] << frameCount;
            if (!(disabled) && ghost[14] == 0)
              if ((ghost[5] & 1) == 0) {
                // Even directions snap y to the tile centre (offset 4) and odd ones snap x. For
                // example, y 21 becomes 20.
                ghost[1] -= (ghost[1] & 7) - 4;
              } else {
                ghost[0] -= (ghost[0] & 7) - 4;
              }
          }
          // wrap around horizontally through the side tunnels
          if (ghost[0] - 8 >= (frameCounter + 2) << 3) {
            ghost[0] -= (frameCounter + 2) << 3;
          }
          if (ghost[0] - 8 < 0) {
            ghost[0] += (frameCounter + 2) << 3;
          }
          // Past the last inner column ghost[2] is shifted by one map width. With frameCounter 26,
          // x 220 gives -4.
          if (ghost[0] - 8 > frameCounter << 3) {
            ghost[2] = ghost[0] - ((frameCounter + 2) << 3);
          } else {
            ghost[2] = ghost[0];
          }
          // Dropping gameVars[88] to 1 makes this trigger fire only once.
          if (!(disabled) && gameVars[88] == 2 && ghost[0] == ((levelData[1][0]) << 3) + 4 && ghost[1] == ((levelData[1][1]) << 3) + 4 && ghost[7] != 3) {
            gameVars[24] = 3000;
            gameVars[88] = 1;
            int slot = resolveSlot(i);
            int score = readBits(levelPaths[slot], 6, 3);
            writeBits(score + (activePath[5]) * 10, levelPaths[slot], 6, 3);
            gameVars[0] = 2;
            ghost[15] = 12000;
            textRenderer.play(5);
          }
        }
      }
    }
  }

  private static void resetGameVars() {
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
          if (!(itemDisabled[i])) {
            gameVars[30]++;
          }
          // The award doubles per catch. If gameVars[30] rises by one each time, catches give 20,
          // 40, 80, 160. If it rises by two (itemDisabled[i] false), they give 40, then 160.
          gameVars[11] += 20 << (gameVars[30] - 1);
          gameVars[52] = 1;
          ghost[8] = 11;
          ghost[12] = 0;
          ghost[7] = 0;
          textRenderer.play(3);
        } else if (ghost[7] == 1 && (gameVars[43]) == 0) {
          gameVars[43] = 1;
          focusIndex = resolveSlot(i);
          if (focusIndex != -1) {
            // Integer division truncates. For finishRow 40, gameVars[4] 20 and activePath[5] 1,
            // this gives 10 + 10 = 20, shown as "200!".
            int points = (finishRow - gameVars[4]) * 5 / 10 + (activePath[5]) * 10;
            int score = readBits(levelPaths[focusIndex], 6, 3);
            writeBits(score + points, levelPaths[focusIndex], 6, 3);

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
    if ((column = (x >> 3) + (frameData[dir])) >= frameCounter + 2)
      column = 0;
    if (column < 0)
      column = frameCounter + 1;
    return tileMap[((y >> 3) + (ghostPaletteB[dir])) * (frameCounter + 2) + column];
  }

  private int tileAt(int x, int y) {
    int column;
    if ((column = x >> 3) >= frameCounter + 2)
      column = 0;
    if (column < 0)
      column = frameCounter + 1;
    return tileMap[(y >> 3) * (frameCounter + 2) + column];
  }

  private int findSpawnTile() {
    int count;
    // The scan runs backwards and returns the highest index of type 1 or 2, or -1 if there is
    // none.
    for (count = (frameCounter + 2) * mapRows - 1; count >= 0; count--) {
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
        int dx = (ghostX >> 3) + frameData[dir] - (targetX >> 3);
        int dy = (ghostY >> 3) + ghostPaletteB[dir] - (targetY >> 3);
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
    // Only state 1 sets ghost[10]. The next tile step then reverses a disabled ghost in modes 1
    // and 2.
    if (reverse && ghost[7] == 1) {
      ghost[10] = 1;
    }
  }

  /**
   * Returns true only when bonusTimer equals Integer.MAX_VALUE.
   */
  private boolean isBonusExpired() {
    int bt = bonusTimer;
    if (bonusTimer != Integer.MAX_VALUE) {
      return false;
    }
    if (bt != Integer.MAX_VALUE) {
      gameVars[0] = 2;
    }
    return true;
  }
}
