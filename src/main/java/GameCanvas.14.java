import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static final int CHOICE_LETTERSPICK = 17;
  private static final int GAMEINFO_MENU = 38;
  private static final int GAME_LEADERBOARD = 39;
  private static final int CHOICE_REALNAME_ALPHABET = 41;
  private static final int CHOICE_REALNAME_ALPHABET2 = 40;

  private static final byte SAVE_LOAD = 2;
  private static final byte SAVE_SAVE = 3;

  static int sceneId;
  static int frameCount;
  static int[] stateStack;
  static int[] keyBuffer;
  static int selectedIndex;
  private static boolean paused;
  static boolean needsRedraw;
  private static Image bannerImage;
  private static int assetIndex;
  private static String statusText2;
  private static boolean paused2;
  private static byte[] saveData;
  private static int cooldown2;
  private static int activeTimer;
  static Sprite[] sprites;
  static Sprite textRenderer;
  static Sprite accentFont;
  private static boolean alertShown;
  static char separatorChar;
  static String playerName;
  private static GameObject[] cardEntities;
  private static boolean animating;
  static SoundEngine bitmapA;
  static String[] labels;
  static SoundEngine[] arrowCursors;
  static SoundEngine[] arrowSprites;
  static int difficulty2;
  private static int elapsedTicks;
  static int difficulty3;
  static char code;
  static int cursor;
  private static String resourceName;
  private static String currentLabel;
  private static int[] bestScores;
  private static int listStart;
  private static int currentLevel;
  static boolean bonusActive;
  private static int cooldown;
  static boolean hardMode2;
  private static boolean scrollLock;
  private static boolean scrollEnabled;
  private static int markerY;
  static final byte[][] stateTable;
  private static char[] inputChars;
  private static int[] entryCounts;
  static int delayTimer;
  static short[] mapTiles;
  static String[][] stringTable;
  static int[][] frameSource;
  static int[][] tileFlags;
  static int[][][] imageIndex;
  static int[][] costTable;
  static boolean quitRequested;
  static int lastSelection;
  private static int nextState;
  public static int actionCode;
  public static int keyCode;
  private static int bonusCounter;
  public static Graphics graphics = null;
  static int state;
  private static boolean canvasReady;
  private static int canvasWidth = 0;

  private static int canvasHeight = 0;

  static int frameDelta;
  static int frameIndex;

  // Draws the current menu level (at most five visible entries) and handles its keys; returns the resulting state.
  private static int stepFrame()
  {
    // Each stateTable row holds five header bytes (state id, label, title, two selector indices)
    // followed by child row indices, so i is the number of entries at this level.
    int i = stateTable[stateStack[frameCount]].length - 5;
    int j = 0;
    int k = 0;
    // This is the top of the list, raised 6px per extra visible row. For example, one entry starts
    // at y=121 and five or more start at y=97.
    int m = 126 - (Math.min(i, 5) - 1) * 6 - 5;
    if (state == 22)
      m -= 17;
    cooldown = 0;
    bonusActive = false;
    animating = false;
    setSelectionIndices(stateTable[stateStack[frameCount]][3], stateTable[stateStack[frameCount]][4]);
    drawSelectors();
    if ((needsRedraw) || (canvasReady)) {
      // On a fresh canvas, states 21 and 22 reopen with the first entry selected.
      if ((canvasReady) && ((state == 21) || (state == 22)))
        keyBuffer[frameCount] = 0;
      scrollEnabled = false;
      arrowCursors[1].setPan(120, 196);
      arrowCursors[0].setPan(120, 56);
      graphics.setColor(0);
      if (paused)
        fillRect(50, 70, 140, 180);
      else
        fillRect(0, 0, 240, 320);
      drawHeaderPanels();
      drawOption(getString2(stateTable[stateStack[frameCount]][2]), 120, (paused ? 70 : 0) + 15, 17);
      int n = 0;
      // The visible window is at most five rows around the selection. For example, with eight
      // entries: selection 0 shows rows 0-4, selection 4 shows rows 2-6, and selection 7 shows
      // rows 3-7.
      int i1 = Math.max(0, keyBuffer[frameCount] + 2 >= i ? i - 5 : keyBuffer[frameCount] - 2);
      while (i1 < Math.min(i, keyBuffer[frameCount] + (keyBuffer[frameCount] < 2 ? 5 - keyBuffer[frameCount] : 3))) {
        byte[] arrayOfByte2 = stateTable[stateTable[stateStack[frameCount]][(i1 + 5)]];
        if (keyBuffer[frameCount] == i1) {
          textRenderer.setText(getString2(arrayOfByte2[1]));
          int i2 = 0;
          // Entries leading to state 15 get 30px of extra highlight width and eight trailing
          // spaces to leave room for the blinking marker, unless scrollLock is set.
          if ((!scrollLock) && (stateTable[stateTable[stateStack[frameCount]][(i1 + 5)]][0] == 15))
            i2 = 30;
          int i3 = Sprite.getTextWidth() + i2;
          int i4 = 120 - (i3 >> 1);
          int i5 = 120 + (i3 >> 1);
          graphics.setColor(4204448);
          fillRect(i4 - 10, m + n - 1, i3 + 20, 11);
          arrowSprites[0].getSheet().drawFrame(graphics, 0, i4 - 9, m + n + 5);
          arrowSprites[1].getSheet().drawFrame(graphics, 1, i5 + 8, m + n + 4);
        }
        // Text style: 1 for the selected row, 4 for state-15 entries, 0 otherwise.
        int i6 = keyBuffer[frameCount] == i1 ? 1 : stateTable[stateTable[stateStack[frameCount]][(i1 + 5)]][0] == 15 ? 4 : 0;

        String str = "";
        if (stateTable[stateTable[stateStack[frameCount]][(i1 + 5)]][0] == 15) {
          scrollEnabled = true;
          markerY = (m + n + 3);
          if (!scrollLock)
            str = "        ";
        }
        drawText(i6, getString2(arrayOfByte2[1]) + str, 120, m + n, 17);
        n += 13;
        i1++;
      }
      if ((canvasReady) && (paused)) {
        drawFrame();
      }
      needsRedraw = false;
    }
    if ((scrollEnabled) && (!scrollLock)) {
      // blinking marker: drawn for five frames, then a redraw clears it
      if (frameIndex % 10 < 5)
        drawImage(bannerImage, 196, markerY);
      else
        needsRedraw = (frameIndex % 10 == 5);
    }
    drawBackdrop(0, 202, 240, 400);
    updateCards();
    setSelectionIndices(stateTable[stateStack[frameCount]][3], stateTable[stateStack[frameCount]][4]);
    drawSelectors();
    // Scroll arrows appear only with more than five entries. The up arrow shows once the selection
    // passes index 2, and the down arrow while more than two entries lie beyond it.
    if (i > 5) {
      if (keyBuffer[frameCount] > 2) {
        drawArrow(0);
        arrowCursors[0].render();
        arrowCursors[0].advance(frameDelta >> 1);
      }
      if (i - keyBuffer[frameCount] > 2) {
        drawArrow(1);
        arrowCursors[1].render();
        arrowCursors[1].advance(frameDelta >> 1);
      }
    }
    if ((keyCode = nextPressedKey()) >= 0) {
      // Key 5 confirms only while the stack depth is under 10, while key 18 always confirms.
      if ((keyCode == 18) || ((keyCode == 5) && (frameCount < 10))) {
        int i7 = state;
        // Entries whose target state is 52 are not entered, but the status push below still runs.
        if (stateTable[stateTable[stateStack[frameCount]][(5 + keyBuffer[frameCount])]][0] != 52) {
          if (frameCount == 0)actionCode = -1;
          state = stateTable[stateTable[stateStack[frameCount]][(5 + keyBuffer[frameCount])]][0];
          // This pushes the chosen child row onto the stack, and the new level opens on its first
          // entry. The parent's keyBuffer slot keeps its selection for when the user goes back.
          byte arrayOfByte1 = stateTable[stateStack[frameCount]][(5 + keyBuffer[frameCount])];
          frameCount += 1;
          stateStack[frameCount] = arrayOfByte1;
          keyBuffer[frameCount] = 0;
          if (state == CHOICE_REALNAME_ALPHABET2)
          {
            cursor = 1;
            // Picking the second entry of the parent level sets difficulty2 to 6. This shortens
            // the next difficulty list to three rows.
            difficulty2 = (keyBuffer[(frameCount - 1)] == 1 ? 6 : 0);
            sceneId = 0;
          }
          else if (state == CHOICE_LETTERSPICK)
          {
            changeScreen(72);
            needsRedraw = true;
          }
          else if (state == 46) {
            delayTimer = 10;
            needsRedraw = true;
          }
        }if ((state != 31) && ((i7 != 29) || (state != 24)))
          pushStatus(SAVE_SAVE);
      }
      else if (keyCode == 19) {
        // Going back pops only when this level's fifth header byte is not -1. The restored state
        // comes from the parent row's first byte.
        if ((frameCount > 0) && (stateTable[stateStack[frameCount]][4] != -1)) {
          frameCount -= 1;
          state = stateTable[stateStack[frameCount]][0];
        } else if ((paused) && (state == 26)) {
          state = 11;
          paused = false;
        }
      } else if (keyCode == 1) {
        int i8 = 1;
        keyBuffer[frameCount] -= i8;
        if (keyBuffer[frameCount] < 0)
          keyBuffer[frameCount] = (stateTable[stateStack[frameCount]].length - 5 - 1);
      }
      else if (keyCode == 2) {
        int i9 = 1;
        keyBuffer[frameCount] += i9;
        if (keyBuffer[frameCount] > stateTable[stateStack[frameCount]].length - 5 - 1)
          keyBuffer[frameCount] = 0;
      }
      // Any key forces a redraw, and the input is cleared so one press acts only once.
      needsRedraw = true;
      clearInput();
    }
    return state;
  }

  static void drawChoiceMenu(int paramInt)
  {
    int i = 0;
    String str = "";
    // Eleven slots hold the longest list, the name menu. An unknown paramInt leaves i at 0 and
    // draws no rows.
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "" };
    switch (paramInt) {
    case GAMEINFO_MENU:
      str = getString2(252);
      arrayOfString[0] = getString2(253);
      arrayOfString[1] = getString2(254);
      arrayOfString[2] = getString2(255);
      arrayOfString[3] = getString2(256);
      arrayOfString[4] = getString2(257);
      arrayOfString[5] = getString2(258);
      arrayOfString[6] = getString2(259);
      arrayOfString[7] = getString2(260);
      i = 8;
      break;
    case CHOICE_REALNAME_ALPHABET2:
      str = getString2(235);
      arrayOfString[0] = getString2(236);
      arrayOfString[1] = getString2(237);
      arrayOfString[2] = getString2(238);
      arrayOfString[3] = getString2(239);
      arrayOfString[4] = getString2(240);
      arrayOfString[5] = getString2(241);
      arrayOfString[6] = getString2(242);
      arrayOfString[7] = getString2(243);
      arrayOfString[8] = getString2(244);
      arrayOfString[9] = getString2(245);
      arrayOfString[10] = playerName;
      if (arrayOfString[10].length() > 13)
        arrayOfString[10] = (arrayOfString[10].substring(0, 13) + "...");
      i = 11;
      break;
    case CHOICE_REALNAME_ALPHABET:
      str = getString2(246);
      if (difficulty2 == 0)
      {
        arrayOfString[0] = getString2(248);
        arrayOfString[1] = getString2(249);
        arrayOfString[2] = getString2(250);
        arrayOfString[3] = getString2(251);
        i = 4;
      }
      else {
        arrayOfString[0] = getString2(248);
        arrayOfString[1] = getString2(249);
        arrayOfString[2] = getString2(250);
        i = 3;
      }
    }

    int j = 0;
    if (needsRedraw) {
      setClip(0, 0, canvasWidth, canvasHeight);
      int i1 = 0;graphics.setColor(0);
      fillRect(0, 0, canvasWidth, canvasHeight);
      drawHeaderPanels();
      // currentLabel only changes on a redraw. Confirming in the game-info menu copies it into
      // resourceName.
      currentLabel = arrayOfString[cursor];
      drawOption(str, 120, 21, 3);
      if ((paramInt == CHOICE_REALNAME_ALPHABET2) && (separatorChar != ' ') && (cursor >= 8) && (cursor != 10))
      {
        drawImage(bannerImage, 182, 172);
      }
      int i3 = cursor + 2 >= i ? i - 5 : cursor - 2;int i4 = 0;
      for (int i5 = Math.max(0, i3); i5 < Math.min(i, cursor + (cursor < 2 ? 5 - cursor : 3)); i5++) {
        if (cursor == i5) {
          textRenderer.setText(arrayOfString[i5]);
          int i6 = Sprite.getTextWidth();
          int i7 = 120 - (i6 >> 1);
          int i8 = 120 + (i6 >> 1);
          graphics.setColor(4204448);
          fillRect(i7 - 27, 87 + j * 20 - 6, i6 + 54, 11);
          arrowSprites[0].getSheet().drawFrame(graphics, 0, i7 - 29, 87 + j * 20);
          arrowSprites[1].getSheet().drawFrame(graphics, 1, i8 + 23, 87 + j * 20);
        }
        // Empty labels are not drawn but still take a 20px row slot.
        if ((arrayOfString[i5] != null) && (arrayOfString[i5].length() > 0)) {
          drawText(cursor == i5 ? 1 : 0, arrayOfString[i5], 120, 87 + j * 20, 3);
          if ((difficulty2 == 0) && (paramInt == CHOICE_REALNAME_ALPHABET) && (isLetterMissing(code, i5)))
          {
            textRenderer.setText(arrayOfString[i5]);
            drawPanelAt(120 - (Sprite.getTextWidth() >> 1) - 14, 87 + j * 20 - 7);
          } else if ((paramInt == GAMEINFO_MENU) && (!isGroupMostlyFilled(i5)))
          {
            textRenderer.setText(arrayOfString[i5]);
            drawPanelAt(120 - (Sprite.getTextWidth() >> 1) - 14, 87 + j * 20 - 7);
          }
        }
        j++;
      }

      arrowCursors[1].setPan(120, 196);
      arrowCursors[0].setPan(120, 56);
      needsRedraw = false;
    }
    drawBackdrop(0, 202, 240, 400);
    updateCards();
    if (i > 5) {
      if (cursor > 2) {
        drawArrow(0);
        arrowCursors[0].render();
        arrowCursors[0].advance(frameDelta >> 1);
      }
      if (i - cursor > 2) {
        drawArrow(1);
        arrowCursors[1].render();
        arrowCursors[1].advance(frameDelta >> 1);
      }
    }
    setSelectionIndices(0, 2);
    drawSelectors();
  }

  static void handleMenuKeys(int paramInt) {
    switch (paramInt) {
    case GAMEINFO_MENU:
      if ((keyCode = nextPressedKey()) != -1) {
        needsRedraw = true;
        if (keyCode == 1) {
          cursor -= 1;
          if (cursor < 0) {
            cursor = (entryCounts[3] - 1);
          }
        }
        if (keyCode == 2) {
          cursor += 1;
          if (cursor >= entryCounts[3]) {
            cursor = 0;
          }
        }
        if ((keyCode == 18) || (keyCode == 5)) {
          if (!isGroupMostlyFilled(cursor)) {
            pushStatus(SAVE_LOAD);
            return;
          }
          // Groups are seven entries apart, so group 2 starts at 14. Going back from the
          // difficulty list recovers the group as listStart / 7.
          listStart = (cursor * 7);
          initMenu();
          pushStatus(SAVE_SAVE);
          state = GAME_LEADERBOARD;
          activeTimer = 0;
          cursor = listStart;
          resourceName = currentLabel;
        }
        if (keyCode == 19) {
          needsRedraw = true;
          frameCount -= 1;
          state = stateTable[stateStack[frameCount]][0];
        }
        clearInput();
      }
      break;
    case CHOICE_REALNAME_ALPHABET2:
      if ((keyCode = nextPressedKey()) != -1) {
        needsRedraw = true;
        if (keyCode == 1) {
          cursor -= 1;
          if (cursor < 0) {
            // With an empty playerName the extra name row is excluded, so the valid range is 0 to
            // entryCounts[0]-1. Otherwise it is 0 to entryCounts[0].
            cursor = (entryCounts[0] - (playerName.length() < 1 ? 1 : 0));
          }
        }
        if (keyCode == 2) {
          cursor += 1;
          if (cursor >= entryCounts[0] + (playerName.length() < 1 ? 0 : 1)) {
            cursor = 0;
          }
        }
        if ((keyCode == 18) || (keyCode == 5)) {
          // Positions past the last input character select the name row, which uses separatorChar.
          if (cursor >= inputChars.length) {
            code = separatorChar;
          }
          else {
            code = inputChars[cursor];
          }
          pushStatus(SAVE_SAVE);
          if (state == 16) {
            if (actionCode == 27)
            {
              quitRequested = false;
              if (lastSelection == 2) {
                changeScreen(27);
              } else {
                nextState = 27;
                changeScreen(21);
              }
            } else {
              ScreenController.beginEdit(code);
            }
          }
          else {
            // 41 is CHOICE_REALNAME_ALPHABET, the difficulty list.
            state = 41;
          }
          cursor = 0;
        }

        if (keyCode == 19) {
          if (state == 16) {
            if (actionCode != 27) {
              // The large map tables are dropped before leaving state 16 unless actionCode is 27.
              // System.gc then asks for their memory back.
              mapTiles = null;
              stringTable = null;
              frameSource = null;
              tileFlags = null;
              imageIndex = null;
              System.gc();
            }
            actionCode = -1;
            changeScreen(3);
            for (int i = 0; i < 3; i++) {
              costTable[i] = null;
              labels[(i + 1)] = null;
            }
          } else {
            frameCount -= 1;
            state = stateTable[stateStack[frameCount]][0];
          }
        }

        clearInput();
      }
      break;
    case CHOICE_REALNAME_ALPHABET:
      if ((keyCode = nextPressedKey()) != -1) {
        needsRedraw = true;
        if (keyCode == 1) {
          cursor -= 1;
          if (cursor < 0) {
            // A nonzero difficulty2 drops the last entry from the wrap range, matching the three
            // labels drawn instead of four.
            cursor = (entryCounts[1] - (difficulty2 == 0 ? 1 : 2));
          }
        }
        if (keyCode == 2) {
          cursor += 1;
          if (cursor >= entryCounts[1] - (difficulty2 == 0 ? 0 : 1)) {
            cursor = 0;
          }
        }
        if ((keyCode == 18) || (keyCode == 5)) {
          hardMode2 = false;
          if ((difficulty2 == 0) && (isLetterMissing(code, cursor))) {
            pushStatus(SAVE_LOAD);
            return;
          }
          // Four-row list: row 0 gives level 1 with hardMode2, and rows 1-3 give levels 1-3.
          // Three-row list: rows 0-2 give levels 1-3.
          if (difficulty2 == 0) {
            if (cursor == 0) {
              difficulty3 = 1;
              hardMode2 = true;
            }
            else if (cursor == 1) {
              difficulty3 = 1;
            }
            else if (cursor == 2) {
              difficulty3 = 2;
            }
            else if (cursor == 3) {
              difficulty3 = 3;
            }
          }
          else if (cursor == 0) {
            difficulty3 = 1;
          }
          else if (cursor == 1) {
            difficulty3 = 2;
          }
          else if (cursor == 2) {
            difficulty3 = 3;
          }

          pushStatus(SAVE_SAVE);
          // currentLevel and bonusCounter are reset before state 42 starts.
          currentLevel = -1;
          bonusCounter = 0;
          state = 42;
        }
        if (keyCode == 19) {
          if (state == 16) {
            if ((actionCode == 27) || (delayTimer == 10))
              changeScreen(4);
            else
              changeScreen(3);
            cursor = 0;
          }
          else if (stateTable[stateStack[frameCount]][0] == 38) {
            cursor = (listStart / 7);
            activeTimer = 0;
            state = GAME_LEADERBOARD;
            initMenu();
          } else {
            // This reselects the letter that was picked. If code is not in inputChars, the name
            // row is selected instead.
            cursor = new String(inputChars).indexOf(code);
            if (cursor < 0)cursor = inputChars.length;
            state = 40;
          }
        }
        clearInput();
      }

    }
  }
}
