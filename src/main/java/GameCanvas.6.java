import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static int gameState;
   static int tickCounter;
   private static int lastAnimTime;
   private static int dropTimer;
   private static int holdTicks;
   private static int bottomIndex;
   static int frameCount;
   static int[] keyBuffer;
   static int selectedIndex;
   static boolean needsRedraw;
   private static Image bannerImage;
   private static String statusText;
   private static boolean paused;
   private static long elapsedTime;
   private static int cooldown;
   private static int elapsedTicks;
   private static long startTime;
   static Sprite[] sprites;
   static Sprite textRenderer;
   static Sprite accentFont;
   private static boolean alertShown;
   private static boolean buyEnabled;
   private static GameObject bonusSprite;
   private static GameObject currentBoard;
   static GameObject[] players;
   private static GameObject[] cardEntities;
   static GameObject[] arrowEntities;
   static GameObject background;
   private static GameObject effectEmitter;
   private static GameObject controller;
   private static GameObject[] slots;
   private static SoundEngine drawer;
   private static SoundEngine drawerOverlay;
   static SoundEngine bitmapA;
   static int menuIndex;
   private static int counter;
   private static int difficulty;
   private static int timeLimit;
   static int chosenIndex;
   static int pendingKey;
   static int activeIndex;
   private static int displaySeconds;
   static int angleScaleBase;
   static int blockIndex;
   static int blockCount;
   static int difficultyLevel;
   static char code;
   static int columnCount;
   static int columnIndex;
   static int songIndex;
   private static boolean fastMode;
   static int subState;
   private static boolean active;
   private static int lastChoice;
   private static String descriptionText;
   private static String levelData;
   private static int levelId;
   private static boolean[] flags;
   private static int bonusTime;
   private static int targetCount;
   private static int maxMisses;
   private static int answerMode;
   static boolean hardMode;
   private static String[] messages;
   private static int messageCount;
   private static long completedLevels1;
   private static long completedLevels2;
   private static long completedLevels3;
   static int boardOffset;
   private static int barWidth;
   static SoundEngine menuBackground;
   private static SoundEngine dialogSprite;
   static boolean fastScroll;
   private static int dialogMode;
   static long randomSeed;
   private static int pendingAction;
   private static boolean finished;
   private static String[] labels;
   static int comboCount;
   static int bonusValue;
   public static int bestScore;
   public static int attempts;
   public static int gridRows;
   public static int keyCode;
   public static int keyPrevious;
   public static String fileNameA;
   public static String fileNameB;
   static int resultValue;
   private static int bonusCounter;
   private static int bonusMode;
   private static boolean helpShown;
   public static Graphics graphics = null;
   static int state;
   static int frameDelta;

   private static void setupBoard() {
      menuBackground.play(1, 1);
      if (fastScroll) {
         boardOffset = 280;
      } else {
         boardOffset = 120;
      }

      resetSprites();
      stopPiece(slots[0]);
      stopPiece(slots[1]);
      stopPiece(slots[2]);
      stopPiece(slots[3]);
      slots[0].active = false;
      slots[1].active = false;
      slots[2].active = false;
      slots[3].active = false;

      for(int i = 0; i < 4; ++i) {
         cardEntities[i].active = false;
         arrowEntities[i].active = false;
         players[i].active = true;
         players[i].playFrame(13, -1);
      }

      effectEmitter.active = false;
      controller.setPosition(172, 305);
      controller.queueFrame(3, 1);
      players[0].setPosition(41, 291);
      players[2].setPosition(145, 282);
      players[1].setPosition(92, 282);
      players[3].setPosition(199, 291);
      cooldown = 0;
      markRowThree();
      clearInput();
      // Board setup always ends in state 26.
      gameState = 26;
   }

   private static void drawStatus() {
      dialogSprite.advance(frameDelta);
      dialogSprite.render();
      if (dialogMode == 3) {
         // Below 81 the dialog follows the bar at barWidth + 39. From 81 on it stays at x = 120,
         // which equals 81 + 39, so it does not jump.
         if (barWidth < 81) {
            dialogSprite.currentFrame().draw(graphics, 0, barWidth + 39, slots[0].screenY);
         } else {
            dialogSprite.currentFrame().draw(graphics, 0, 120, slots[0].screenY);
         }
      }
   }

   private static void updateMenu() {
      keyCode = nextPressedKey();
      startGame();
      fastMode = true;
      // Key 19 leaves the menu from any state. fastMode is reset first because the normal path
      // leaves it set.
      if (keyCode == 19) {
         resetPanels();
         menuIndex = 0;
         gameState = 1;
         subState = 31;
         players[1].owner.playFrame(players[1].owner.index, -1);
         players[2].owner.playFrame(players[2].owner.index, -1);
         players[3].owner.playFrame(players[3].owner.index, -1);
         players[0].owner.playFrame(players[0].owner.index, -1);
         controller.active = false;
         SoundEngine.queueStop(0);
         SoundEngine.queueStop(0);
         clearInput();
         fastMode = false;
         return;
      }

      switch(gameState) {
      case 0:
         fastMode = true;
         reloadLevel(true);
         counter = 0;

         for(int i = 0; i < 4; ++i) {
            cardEntities[i].active = true;
            arrowEntities[i].stats[1] = 5;
            arrowEntities[i].active = true;
            if (players[i] != null) {
               players[i].fill = 0;
            }
         }

         controller.active = true;
         controller.playFrame(1, -1);
         activeIndex = 0;
         bonusSprite.fill = 0;
         bonusSprite.active = true;
         subState = 0;
         gameState = 1;
         break;
      case 1:
         currentBoard.active = false;
         switch(subState) {
         case 0:
            active = true;
            effectEmitter.active = false;
            updateRound();
            effectEmitter.active = false;
            players[1].selected = false;
            players[2].selected = false;
            players[3].selected = false;
            break;
         case 1:
            updateRound();
            drawer.setPan(120, 115);
            drawerOverlay.setPan(120, 115);
            drawer.play(1, -1);
            break;
         case 2:
            updateRound();
            drawer.render();
            drawer.advance(frameDelta);
            drawerOverlay.render();
            drawerOverlay.advance(frameDelta);
            break;
         default:
            resetPanels();
            menuIndex = 0;
            gameState = 1;
            subState = 31;
            players[1].owner.playFrame(players[1].owner.index, -1);
            players[2].owner.playFrame(players[2].owner.index, -1);
            players[3].owner.playFrame(players[3].owner.index, -1);
            players[0].owner.playFrame(players[0].owner.index, -1);
            break;
         }
         break;
      case 34:
         currentBoard.active = false;
         // Key 5 confirms the choice. The focus is cleared to -1 before scoring in state 10.
         if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
            currentBoard.focusIndex = -1;
            currentBoard.active = true;
            gameState = 10;
            clearInput();
         }
         break;
      default:
         break;
      }

      // Any key read this frame is discarded so it is not handled again next frame.
      if (keyCode != -1) {
         clearInput();
      }
   }

   private static void updateGame() {
      keyCode = nextPressedKey();
      startGame();
      // the round timer only runs while a question is being played
      if (bonusTime != -1 && bonusTime != -2 && gameState != 12 && gameState != 30 && gameState != 29 && gameState != 31 && gameState != 34 && gameState != 3
            && gameState != 5 && gameState != 24 && gameState != 0 && gameState != 1 && gameState != 2 && gameState != 18 && gameState != 32
            && (bonusTime -= frameDelta) <= 0 && gameState != 29 && gameState != 30 && gameState != 31) {
         // Setting -2 also stops further countdown. The result and exit states read it to treat
         // the round as lost on time.
         bonusTime = -2;
         gameState = 12;
         currentBoard.active = false;
      }

      switch(gameState) {
      case 0: {
         clearRecords();
         lastChoice = -1;
         messageCount = 0;
         // Fields 5 and 6 must be numeric or parseInt throws. A miss limit of -1 means unlimited,
         // and the miss counter is only shown otherwise.
         targetCount = Integer.parseInt(fieldAt(levelData, 5));
         maxMisses = Integer.parseInt(fieldAt(levelData, 6));
         String mode = fieldAt(levelData, 7);
         // In these levels the goal counts combos instead of correct answers. The description text
         // changes to match.
         if (levelId != 4 && levelId != 20 && levelId != 41 && levelId != 47 && levelId != 49) {
            hardMode = false;
         } else {
            hardMode = true;
         }

         descriptionText = hardMode ? (new StringBuffer()).append(getString(327)).append(" a ").append(targetCount).append("x ").append(getString(328)).append(" ").append(getString(330)).toString() : (new StringBuffer()).append(getString(327)).append(" ").append(targetCount).append(" ").append(getString(329)).append(" ").append(getString(330)).toString();
         // Modes A, T and Y map to fixed difficulties 1, 0 and 2. Any other letter gives 99, which
         // picks a difficulty at random for each question.
         if (mode.compareTo("A") == 0) {
            answerMode = 1;
         } else if (mode.compareTo("T") == 0) {
            answerMode = 0;
         } else if (mode.compareTo("Y") == 0) {
            answerMode = 2;
         } else {
            answerMode = 99;
         }

         for(int i = 0; i < 20; ++i) {
            flags[i] = false;
         }

         comboCount = 0;
         songIndex = -1;
         counter = 0;
         blockIndex = 0;
         blockCount = 0;
         reloadLevel(true);
         markRowThree();

         for(int i = 0; i < 4; ++i) {
            players[i].active = false;
            cardEntities[i].active = false;
            arrowEntities[i].active = false;
         }

         if (players[0] != null) {
            players[0].selected = true;
         }

         players[0].active = true;
         players[0].owner.active = true;
         players[0].owner.setActive(true);
         arrowEntities[1].stats[1] = targetCount;
         if (maxMisses != -1) {
            arrowEntities[2].stats[1] = maxMisses;
            arrowEntities[2].active = true;
         }

         subState = 0;
         gameState = 1;
         break;
      }
      case 1:
         effectEmitter.active = false;
         if (isValidKey(nextPressedKey())) {
            pushStatus(3);
            ++subState;
         }

         if (subState >= 0) {
            gameState = 2;
            effectEmitter.active = true;
            bonusSprite.active = true;
            int seconds;
            // Field 4 holds the limit in seconds and is converted to the same units as frameDelta,
            // e.g. 30 becomes 30000. A value of -1 is kept unchanged as "no limit".
            bonusTime = (seconds = Integer.parseInt(fieldAt(levelData, 4))) == -1 ? seconds : seconds * 1000;
         }
         break;
      case 2:
         markRowThree();
         if (SoundEngine.getCurrentSoundId() != -1) {
            SoundEngine.stopAll();
         }

         (new StringBuffer()).append("IRandomSongIndex = ").append(songIndex);
         ++counter;
         --songIndex;
         gameState = 6;
         if (songIndex < 0) {
            pickRandomTip();
            pickRandomTip();
            gameState = 3;
            // With field 2 "abc" and difficultyLevel 2 this gives "abc_L2_R1". For levels 27 and
            // 45 with code '3' the final name is "G3_Yy3._abc_L2_R1".
            fileNameA = (new StringBuffer()).append(fieldAt(levelData, 2)).append("_L").append(difficultyLevel).append("_R1").toString();
            fileNameB = (new StringBuffer()).append(fieldAt(levelData, 3)).append("_R0").toString();
            if (levelId == 27 || levelId == 45) {
               if (code >= '0' && code <= '9') {
                  fileNameA = (new StringBuffer()).append("Yy").append(code).append('.').append("_").append(fileNameA).toString();
               }

               fileNameA = (new StringBuffer()).append("G").append(code).append("_").append(fileNameA).toString();
            }

            scheduleTransition(75);
            // After the transition, state 14 will route here to state 18, which waits for key 5.
            tickCounter = 18;
            ++counter;
         }
         break;
      case 3:
         ScreenController.handleInput();
         break;
      case 5:
         ScreenController.handleInput();
         break;
      case 6:
         if (answerMode == 99) {
            int roll;
            // Rolls 0 and 1 give difficulty 2, rolls 2 to 5 give 1, and all higher rolls give 0.
            if ((roll = randomRange(0, 10)) < 2) {
               difficulty = 2;
            } else if (roll < 6) {
               difficulty = 1;
            } else {
               difficulty = 0;
            }
         } else {
            difficulty = answerMode;
         }

         setupRound();
         gameState = 7;
         break;
      case 7:
         resetCursors();
         resetTimer();
         angleScaleBase = 10000;
         SoundEngine.queuePlay(0, 1);
         gameState = 8;
         // falls through
      case 8:
         gameState = 9;
         if (levelId == 19) {
            timeLimit = 5999;
         } else if (levelId == 19) {
            timeLimit = 3999;
         } else {
            timeLimit = 10999;
         }

         currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
         currentBoard.active = true;
         // falls through
      case 9: {
         long elapsed = System.currentTimeMillis() - startTime;
         // Per-level deadlines tighten as blockIndex grows. For level 13 at blockIndex 3 the
         // deadline is 7000. For level 26 at blockIndex 2 it is 10000 - 18000/19 = 9053.
         // Multiplying before dividing keeps 9/19 from truncating to zero.
         if (levelId == 13 && elapsed > 10000 - blockIndex * 1000 || levelId == 19 && elapsed > 5000L || levelId == 34 && elapsed > 3000L
               || levelId == 46 && elapsed > 2000L || levelId == 26 && elapsed > 10000 - blockIndex * 1000 * 9 / 19
               || levelId == 48 && elapsed > 10000 - blockIndex * 1000 * 9 / 29) {
            SoundEngine.queueStop(0);
         }

         endRound();
         break;
      }
      case 10:
         if (activeIndex != -1) {
            // A correct answer is one where the chosen index matches the board focus. On a wrong
            // answer the old focus is kept in pendingKey and the focus moves to the choice.
            if (chosenIndex == currentBoard.focusIndex) {
               pushStatus(1);
               addDifficultyBonus(players[activeIndex], displaySeconds);
               players[activeIndex].playFrame(3, 1);
               // flags has 20 entries, so songIndex must be 0..19 here.
               flags[songIndex] = true;
               awardScore(0, 10000 - timeLimit);
               ++blockIndex;
               pendingAction = 1;
               pendingKey = -1;
            } else {
               pushStatus(2);
               vibrate(400);
               players[activeIndex].queueFrame(4, 1);
               ++blockCount;
               pendingAction = 1;
               awardScore(-1, 0);
               pendingKey = currentBoard.focusIndex;
               currentBoard.focusIndex = chosenIndex;
            }
         }

         revealAnswer();
         // The result screen advances on a key or after this cooldown runs out. It is decremented
         // after the check, so a zero or negative value advances on the next frame.
         cooldown = 1000;
         break;
      case 11:
         updateResult();
         if (isValidKey(nextPressedKey()) || cooldown <= 0) {
            // A round ends when the miss limit is reached, or when the goal is met: correct
            // answers normally, combos in hard mode.
            if (blockCount >= maxMisses && maxMisses != -1 || !hardMode && blockIndex >= targetCount || hardMode && comboCount >= targetCount) {
               gameState = 12;
            } else {
               cooldown = 200;
               gameState = 14;
               // State 14 jumps to the state stored in tickCounter, so this returns to state 2 for
               // the next question.
               tickCounter = 2;
            }

            currentBoard.active = false;
         }

         cooldown -= frameDelta;
         break;
      case 12:
         SoundEngine.queueStop(0);
         // Winning is checked before losing, so reaching the target takes precedence over a miss
         // or timeout on the same answer.
         if (blockIndex >= targetCount) {
            gameState = 30;
            players[activeIndex].playFrame(6, 10);
            onLevelWon();
         } else if (bonusTime == -2 || blockCount >= maxMisses) {
            gameState = 29;
            onLevelLost();
            players[activeIndex].playFrame(6, 10);
         }

         labels[0] = "";
         labels[1] = "";
         labels[2] = getString(669);
         break;
      case 14:
         gameState = tickCounter;
         break;
      case 18:
         if (keyCode == 5) {
            gameState = 6;
         }
         break;
      case 24:
         if (isValidKey(nextPressedKey())) {
            clearInput();
            gameState = 6;
            activeIndex = 0;
         }
         break;
      case 29:
         // After a loss, key 18 retries through state 32, while keys 5 and 19 go to the exit
         // state.
         if (keyCode == 18) {
            gameState = 32;
            clearInput();
         } else if (keyCode == 5 || keyCode == 19) {
            gameState = 31;
            clearInput();
         }
         break;
      case 30:
         if (keyCode == 5) {
            gameState = 31;
            // This is read before the level is recorded, so the check below can detect that
            // recording this level moved the step from 4 to 5.
            int stepBefore = levelStepOf(levelId / 7);
            // remember the cleared level for the current difficulty
            switch(difficultyLevel) {
            case 1:
               // Each difficulty keeps one bit per level in a long, so levelId must stay in 0..63.
               // The 1L operand lets bits above 31 be set.
               completedLevels1 |= 1L << levelId;
               break;
            case 2:
               completedLevels2 |= 1L << levelId;
               break;
            case 3:
               completedLevels3 |= 1L << levelId;
               break;
            default:
               break;
            }

            markSeen(levelId);
            if (stepBefore == 4 && levelStepOf(levelId / 7) == 5) {
               // The "!" prefix is written in front of the text. messageCount is not bounded here,
               // so messages must have room for every entry added.
               messages[messageCount] = (new StringBuffer()).append("!").append(getString(661)).toString();
               ++messageCount;
            }

            clearInput();
         }
         break;
      case 31:
         if (isValidKey(nextPressedKey())) {
            removeEntry(36, 0);
            // Key 18 retries only after a loss by timeout or by reaching the miss limit. Otherwise
            // keys 19 and 5 leave, using bonusMode 51 when messages are pending and 39 when none
            // are.
            if (bonusTime != -2 && blockCount < maxMisses || keyCode != 18) {
               if (keyCode == 19 || keyCode == 5) {
                  state = 9999;
                  bonusCounter = 0;
                  helpShown = true;
                  if (messageCount > 0) {
                     messageCount = 0;
                     bonusMode = 51;
                  } else {
                     elapsedTicks = 0;
                     bonusMode = 39;
                  }

                  needsRedraw = true;
                  awardScore(-1, 0);
               }
            } else {
               gameState = 32;
            }

            clearInput();
         }
         break;
      case 32:
         // A retry clears only per-attempt progress. The level fields parsed in state 0, such as
         // targets, limits and mode, are kept.
         for(int i = 0; i < 20; ++i) {
            flags[i] = false;
         }

         songIndex = -1;
         counter = 0;
         clearRecords();
         lastChoice = -1;
         messageCount = 0;
         blockIndex = 0;
         blockCount = 0;
         comboCount = 0;
         gameState = 1;
         labels[0] = "";
         labels[1] = "";
         labels[2] = "";
         break;
      case 34:
         currentBoard.active = false;
         if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
            currentBoard.focusIndex = -1;
            currentBoard.active = true;
            gameState = 10;
            clearInput();
         }
         break;
      default:
         break;
      }
   }
}
