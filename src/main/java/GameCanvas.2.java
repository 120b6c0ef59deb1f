import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is the quiz canvas. All state is static, and updateGame advances it by one frame of
 * frameDelta.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static int gameState;
   static int bonusB;
   private static int gridRows;
   private static int lastChoice;
   private static int lastAnimTime;
   static int lastSelection;
   static int[] keyBuffer;
   static int dialogState;
   static boolean needsRedraw;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   private static Image bannerImage;
   private static String currentLabel;
   private static boolean alertShown;
   private static byte[] dataBuffer;
   private static long phaseTimer;
   private static int cooldown2;
   private static int elapsedTicks;
   private static long startTime;
   static Sprite[] sprites;
   static Sprite accentFont;
   static Sprite textRenderer;
   private static boolean stateFlag;
   private static GameObject bonusSprite;
   private static GameObject currentBoard;
   static GameObject[] players;
   private static GameObject[] cardEntities;
   static GameObject[] arrowEntities;
   static GameObject background;
   private static GameObject cursorHelper;
   private static GameObject effectEmitter;
   private static GameObject controller;
   private static GameObject[] slots;
   private static SoundEngine drawer;
   static SoundEngine bitmapA;
   static SoundEngine coinSprite;
   static int difficulty2;
   private static int counter;
   private static int timeLimit;
   static int chosenIndex;
   static int wrongChoice;
   static int activeIndex;
   private static int displaySeconds;
   static int angleScaleBase;
   private static int lastPlayer;
   static int eraIndex;
   static int decadeIndex;
   private static int playerCount;
   static int blockIndex;
   private static int checksum;
   static int hitCount;
   private static int choiceA;
   private static int choiceB;
   private static int choiceC;
   static int hotPlayer;
   private static int[] keyBuffer2;
   static int difficulty3;
   static char code;
   static int columnCount;
   static int bitmask;
   private static boolean skipTurn;
   private static boolean fastMode;
   private static int bitfield;
   static int phase;
   private static boolean active;
   private static String statusText2;
   private static int bonusValue;
   private static boolean waitingForInput;
   private static int pendingAction;
   private static byte levelProgress;
   private static boolean bonusUsed;
   static boolean bonusActive;
   private static byte[][] hitStats;
   private static boolean warningShown;
   private static int dragState;
   private static int animY2;
   static long randomSeed;
   private static int currentLevel;
   private static boolean finished;
   private static int anchorX;
   private static int lastSecond;
   private static String[] pathNames;
   static int frameCount;
   static int frameIndex;
   static int state;
   public static int attempts;
   public static int maxScore;
   public static int bestScore;
   public static int totalScore;
   public static int keyCode;
   static int comboToAdd;
   static int holdTicks;
   static int dropTimer;
   static int frameDelta;
   static int delayCount;

   /**
    * Runs one frame: it reads the next key into keyCode, where -1 means none, then runs the
    * handler for gameState. Handlers set gameState for the next frame.
    */
   private static void updateGame() {
      keyCode = nextPressedKey();
      startGame();
      // Outside the intro, the host's play mode follows the buzzer: mode 2 for players 0 and 1,
      // and mode 0 otherwise, including activeIndex -1.
      if (gameState != 1) {
         if (activeIndex != 0 && activeIndex != 1) {
            controller.sprite.setPlayMode(0);
         } else {
            controller.sprite.setPlayMode(2);
         }
      }

      stateSwitch:
      switch(gameState) {
      case 0: {
         prepareIntro(true);
         bonusUsed = true;
         bitfield = 7;
         checksum = 0;
         counter = -1;
         blockIndex = 0;
         hitCount = 0;
         skipTurn = false;
         // categoryIndex gives -1 when code has no direct slot. The value then comes from
         // computeStat instead of stats[slot + 7].
         int slot = categoryIndex(code);
         boolean directSlot = slot != -1;
         if (!directSlot) {
            slot = fallbackCategoryIndex(code);
         }

         int best = -1;
         if (players[0] != null) {
            players[0].fill = 0;
         }

         // The loop starts at 1, so player 0 never sets best. best starts at -1, so any value of 0
         // or more replaces it.
         for(int i = 1; i < 4; ++i) {
            if (players[i] != null) {
               players[i].fill = 0;
            }

            int value;
            if (directSlot) {
               value = players[i].stats[slot + 7];
            } else {
               value = players[i].computeStat(slot);
            }

            if (value > best) {
               best = value;
            }
         }

         for(int i = 0; i < 11; ++i) {
            keyBuffer2[i] = 0;
         }

         // All 11 entries are cleared first, then entry 8 holds the best of players 1 to 3.
         keyBuffer2[8] = best;
         bonusSprite.fill = 0;
         bonusSprite.active = true;

         for(int i = 0; i < 4; ++i) {
            players[i].active = false;
            cardEntities[i].active = false;
            arrowEntities[i].stats[1] = 5;
            arrowEntities[i].active = false;
         }

         // park everything off screen before the intro slides it in
         arrowEntities[0].setPosition(265, arrowEntities[0].screenY);
         cardEntities[0].setPosition(-25, cardEntities[0].screenY);
         players[1].setPosition(-25, cardEntities[0].screenY);
         arrowEntities[1].setPosition(-25, arrowEntities[1].screenY);
         cardEntities[1].setPosition(265, cardEntities[1].screenY);
         players[0].setPosition(265, cardEntities[1].screenY);
         arrowEntities[2].setPosition(-25, arrowEntities[2].screenY);
         cardEntities[2].setPosition(265, cardEntities[2].screenY);
         players[2].setPosition(265, cardEntities[2].screenY);
         arrowEntities[3].setPosition(265, arrowEntities[3].screenY);
         cardEntities[3].setPosition(-25, cardEntities[3].screenY);
         players[3].setPosition(265, cardEntities[3].screenY);
         effectEmitter.active = true;
         phase = 0;
         active = false;
         // State 0 only prepares; the intro runs from state 1 on the next frame.
         gameState = 1;
         phaseTimer = 0L;
         playCue(false);
         markRowThree();
         elapsedTicks = 0;
         bonusUsed = true;
         break;
      }
      case 1: {
         // Key 19 skips the whole intro. Because phase becomes 31, the switch below runs the round
         // set-up on this same frame.
         if (keyCode == 19) {
            clearInput();
            phase = 31;
            players[1].owner.playFrame(players[1].owner.index, -1);
            players[2].owner.playFrame(players[2].owner.index, -1);
            players[3].owner.playFrame(players[3].owner.index, -1);
            players[0].owner.playFrame(players[0].owner.index, -1);
            controller.playFrame(0, 1);
            controller.active = false;
            SoundEngine.queueStop(0);
            SoundEngine.queueStop(0);
            clearInput();
            fastMode = false;
            resetSprites();
            // These are the final intro positions: players[1] sits on card 0, players[0] on card
            // 1, and players 2 and 3 on their own cards. The targets in phases 9, 14, 19 and 24
            // must match them.
            cardEntities[0].setPosition(41, 291);
            cardEntities[1].setPosition(92, 282);
            cardEntities[3].setPosition(199, 291);
            cardEntities[2].setPosition(145, 282);
            players[1].setPosition(cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
            players[0].setPosition(cardEntities[1].screenX - 9, cardEntities[1].screenY - 5);
            players[2].setPosition(cardEntities[2].screenX + 10, cardEntities[2].screenY - 5);
            players[3].setPosition(cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
            arrowEntities[0].setPosition(cardEntities[0].screenX - 20, cardEntities[0].screenY - 24);
            arrowEntities[1].setPosition(cardEntities[1].screenX - 20, cardEntities[1].screenY - 24);
            arrowEntities[3].setPosition(cardEntities[3].screenX + 20, cardEntities[3].screenY - 24);
            arrowEntities[2].setPosition(cardEntities[2].screenX + 20, cardEntities[2].screenY - 24);
            stopPiece(slots[0]);
            stopPiece(slots[1]);
            stopPiece(slots[2]);
            stopPiece(slots[3]);
            bonusUsed = false;
         }

         fastMode = true;
         handleTimeout();
         elapsedTicks += frameDelta;
         // Only phases 5 and 6 leave this inner switch with a plain break, which runs the host
         // slide code below; every other phase skips it with break stateSwitch. Phase 2 adds 2, so
         // phase 3, which does nothing, is never entered.
         switch(phase) {
         case 0:
            ++phase;
            active = true;
            elapsedTicks = 0;
            markRowThree();
            break stateSwitch;
         case 1:
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            if (elapsedTicks > 8000) {
               ++phase;
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 2:
            phaseTimer = 0L;
            elapsedTicks = 0;
            phase += 2;
            markRowOne();
            break stateSwitch;
         case 3:
         default:
            break stateSwitch;
         case 4:
            active = false;
            if ((phaseTimer += frameDelta) <= 8000L && keyCode != 5) {
               break stateSwitch;
            }

            ++phase;
            active = true;
            phaseTimer = 0L;
            elapsedTicks = 0;
            markRowThree();
            clearInput();
            break stateSwitch;
         case 5:
            active = false;
            dragState = 0;
            resetSprites();
            effectEmitter.active = true;
            phaseTimer += frameDelta;
            elapsedTicks = 0;
            ++phase;
            markRowOne();
            finished = false;
            clearInput();
            break;
         case 6:
            break;
         case 7:
            active = true;
            if (elapsedTicks > 8000) {
               ++phase;
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 8:
            // This falls through into phase 9 so the first animation step runs on the same frame
            // the message is set. Phases 13, 18 and 23 do the same for the next player.
            statusText2 = introMessage(1, true);
            ++phase;
            elapsedTicks = 0;
            active = false;
         case 9:
            players[1].active = true;
            players[1].owner.active = true;
            players[1].owner.setHighlight(true);
            players[1].selected = true;
            players[1].queueFrame(3, 1);
            // The card and arrow slide in first, and the player piece starts only when both are
            // done. slots[0..2] are shared by all four introductions, so they are stopped before
            // the next phase reuses them.
            animateShot(slots[0], cardEntities[0], true, 41, 291);
            animateShot(slots[1], arrowEntities[0], false, 21, 267);
            if (isPieceDone(slots[0]) && isPieceDone(slots[1])) {
               animateShot(slots[2], players[1], true, cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
               if (isPieceDone(slots[2])) {
                  elapsedTicks = 0;
                  active = false;
                  controller.sprite.setPlayMode(2);
                  controller.playFrame(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  stopPiece(slots[0]);
                  stopPiece(slots[1]);
                  stopPiece(slots[2]);
               }
            }

            // The key 5 skip must place pieces exactly where the slides end. The arrow target 21,
            // 267 is the card at 41, 291 moved by -20, -24, which is the same snap as below.
            if (keyCode == 5) {
               elapsedTicks = 0;
               active = false;
               controller.sprite.setPlayMode(2);
               controller.playFrame(3, 1);
               phaseTimer = 0L;
               ++phase;
               clearInput();
               cardEntities[0].setPosition(41, 291);
               players[1].setPosition(cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
               arrowEntities[0].setPosition(cardEntities[0].screenX - 20, cardEntities[0].screenY - 24);
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
            }
            break stateSwitch;
         case 10:
            active = false;
            if ((phaseTimer += frameDelta) > 500L) {
               active = true;
               players[1].playFrame(13, -1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 11:
            active = false;
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               markRowOne();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 12:
            active = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            markRowThree();
            elapsedTicks = 0;
            ++phase;
            controller.sprite.setPlayMode(0);
            controller.playFrame(1, -1);
            clearInput();
            break stateSwitch;
         case 13:
            active = false;
            statusText2 = introMessage(0, false);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 14:
            players[0].active = true;
            players[0].owner.active = true;
            players[0].owner.setHighlight(true);
            players[0].selected = true;
            players[0].queueFrame(3, 1);
            animateShot(slots[0], cardEntities[1], false, 92, 282);
            // The arrow target 72, 258 is card 92, 282 moved by -20, -24. Pieces on the right half
            // use +20 instead.
            animateShot(slots[1], arrowEntities[1], true, 72, 258);
            if (isPieceDone(slots[0]) && isPieceDone(slots[1])) {
               animateShot(slots[2], players[0], false, cardEntities[1].screenX - 9, cardEntities[1].screenY - 5);
               if (isPieceDone(slots[2])) {
                  elapsedTicks = 0;
                  active = false;
                  controller.sprite.setPlayMode(2);
                  controller.playFrame(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  stopPiece(slots[0]);
                  stopPiece(slots[1]);
                  stopPiece(slots[2]);
               }
            }

            if (keyCode == 5) {
               controller.sprite.setPlayMode(2);
               controller.playFrame(3, 1);
               phaseTimer = 0L;
               active = false;
               ++phase;
               clearInput();
               cardEntities[1].setPosition(92, 282);
               players[0].setPosition(cardEntities[1].screenX - 9, cardEntities[1].screenY - 5);
               arrowEntities[1].setPosition(cardEntities[1].screenX - 20, cardEntities[1].screenY - 24);
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
            }
            break stateSwitch;
         case 15:
            if ((phaseTimer += frameDelta) > 500L) {
               active = true;
               players[0].playFrame(13, -1);
               players[1].playFrame(3, 1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 16:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               markRowOne();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 17:
            active = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            markRowThree();
            elapsedTicks = 0;
            ++phase;
            controller.sprite.setPlayMode(0);
            controller.playFrame(1, -1);
            clearInput();
            break stateSwitch;
         case 18:
            active = false;
            statusText2 = introMessage(2, false);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 19:
            players[2].active = true;
            players[2].owner.active = true;
            players[2].owner.setHighlight(true);
            players[2].selected = true;
            players[2].queueFrame(3, 1);
            animateShot(slots[0], cardEntities[2], false, 145, 282);
            animateShot(slots[1], arrowEntities[2], true, 165, 258);
            if (isPieceDone(slots[0]) && isPieceDone(slots[1])) {
               animateShot(slots[2], players[2], false, cardEntities[2].screenX + 10, cardEntities[2].screenY - 5);
               if (isPieceDone(slots[2])) {
                  elapsedTicks = 0;
                  active = false;
                  controller.sprite.setPlayMode(0);
                  controller.playFrame(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  stopPiece(slots[0]);
                  stopPiece(slots[1]);
                  stopPiece(slots[2]);
               }
            }

            if (keyCode == 5) {
               controller.playFrame(3, 1);
               phaseTimer = 0L;
               active = false;
               ++phase;
               clearInput();
               cardEntities[2].setPosition(145, 282);
               players[2].setPosition(cardEntities[2].screenX + 10, cardEntities[2].screenY - 5);
               arrowEntities[2].setPosition(cardEntities[2].screenX + 20, cardEntities[2].screenY - 24);
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
            }
            break stateSwitch;
         case 20:
            if ((phaseTimer += frameDelta) > 500L) {
               active = true;
               players[1].playFrame(3, 1);
               players[0].playFrame(3, 1);
               players[2].playFrame(13, -1);
               phaseTimer = 0L;
               ++phase;
            }
            break stateSwitch;
         case 21:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               markRowOne();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 22:
            active = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            // Here any held key advances, not just key 5.
            if (!isKeyHeld(nextPressedKey()) && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            markRowThree();
            elapsedTicks = 0;
            controller.playFrame(1, -1);
            ++phase;
            clearInput();
            break stateSwitch;
         case 23:
            active = false;
            statusText2 = introMessage(3, true);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 24:
            players[3].active = true;
            players[3].owner.active = true;
            players[3].owner.setHighlight(true);
            players[3].selected = true;
            players[3].queueFrame(3, 1);
            animateShot(slots[0], cardEntities[3], true, 199, 291);
            animateShot(slots[1], arrowEntities[3], false, 219, 267);
            if (isPieceDone(slots[0]) && isPieceDone(slots[1])) {
               animateShot(slots[2], players[3], false, cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
               if (isPieceDone(slots[2])) {
                  elapsedTicks = 0;
                  active = false;
                  controller.sprite.setPlayMode(0);
                  phaseTimer = 0L;
                  ++phase;
                  stopPiece(slots[0]);
                  stopPiece(slots[1]);
                  stopPiece(slots[2]);
               }
            }

            if (keyCode == 5) {
               controller.playFrame(3, 1);
               phaseTimer = 0L;
               active = false;
               ++phase;
               clearInput();
               cardEntities[3].setPosition(199, 291);
               players[3].setPosition(cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
               arrowEntities[3].setPosition(cardEntities[3].screenX + 20, cardEntities[3].screenY - 24);
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
            }
            break stateSwitch;
         case 25:
            if ((phaseTimer += frameDelta) > 500L) {
               active = true;
               players[1].playFrame(3, 1);
               players[0].playFrame(3, 1);
               players[2].playFrame(3, 1);
               players[3].playFrame(13, -1);
               controller.playFrame(2, 1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 26:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               markRowOne();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 27:
            active = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            // The last player's pause is shorter: 3000 instead of 8000.
            if (keyCode != 5 && elapsedTicks <= 3000) {
               break stateSwitch;
            }

            markRowThree();
            ++phase;
            elapsedTicks = 0;
            clearInput();
            break stateSwitch;
         case 28:
            controller.playFrame(1, -1);
            ++phase;
            elapsedTicks = 0;
            break stateSwitch;
         case 29:
            active = false;

            for(int i = 0; i < 4; ++i) {
               players[i].playFrame(0, 1);
            }

            dragPointer(120, 229);
            if (isDragFinished()) {
               ++phase;
               elapsedTicks = 0;
               clearInput();
               break stateSwitch;
            }

            if (keyCode == 5) {
               // On a first play (levelProgress below 1), key 5 goes through phase 30; later plays
               // jump straight to phase 31.
               if (levelProgress < 1) {
                  ++phase;
               } else {
                  phase = 31;
               }

               elapsedTicks = 0;
               clearInput();
               controller.setPosition(120, 229);
               controller.playFrame(0, -1);
            }
            break stateSwitch;
         case 30:
            SoundEngine.queueStop(0);
            // While levelProgress is below 1, leaving phase 30 sets difficulty2 to 3 and restarts
            // at state 0 instead of reaching phase 31.
            if (levelProgress < 1) {
               if (elapsedTicks <= 3000 && !isKeyHeld(nextPressedKey())) {
                  break stateSwitch;
               }

               difficulty2 = 3;
               gameState = 0;
               break stateSwitch;
            }

            if (elapsedTicks <= 3000 && !isKeyHeld(nextPressedKey())) {
               break stateSwitch;
            }

            ++phase;
            break stateSwitch;
         case 31:
            drawer.play(0, 1);
            markRowThree();
            fastMode = false;
            controller.active = true;
            controller.playFrame(0, 1);
            controller.setPosition(120, 229);
            bonusUsed = false;
            bonusActive = false;
            bitfield = 7;
            checksum = 0;
            counter = -1;
            blockIndex = 0;
            hitCount = 0;
            bonusSprite.fill = 0;
            bonusSprite.active = true;
            // levelProgress is raised to 1 only once, so later games skip the phase 30 restart.
            if (levelProgress < 1) {
               levelProgress = 1;
               resetLevelProgress();
            }

            for(int i = 0; i < 4; ++i) {
               players[i].active = true;
               cardEntities[i].active = true;
               arrowEntities[i].stats[1] = 5;
               arrowEntities[i].active = true;
               players[i].selected = true;
               players[i].playFrame(0, 1);
            }

            effectEmitter.active = false;
            computeResults(difficulty3, 0);
            gameState = 2;
            break stateSwitch;
         }

         // host slides in, pauses and slides back out
         if (dragState != 4) {
            switch(dragState) {
            case 0:
               animY2 = 120;
               controller.active = false;
               dragState = 1;
               break;
            case 1:
               // This is an integer step of 100 * frameDelta / 1000. frameDelta 16 moves 1 unit,
               // and any frameDelta below 10 moves nothing.
               if ((animY2 += 100 * frameDelta / 1000) >= controller.screenY) {
                  animY2 = controller.screenY;
                  controller.active = true;
                  dragState = 2;
               }

               drawReel(dragState, animY2);
               break;
            case 2:
               dragState = 3;
               controller.active = false;
               drawReel(dragState, animY2);
               controller.playFrame(5, 1);
               break;
            case 3:
               // The way back divides by 666, so it runs about 1.5 times faster. frameDelta 20
               // moves 3 units, and any frameDelta below 7 moves nothing.
               if ((animY2 -= 100 * frameDelta / 666) < 120) {
                  dragState = 4;
               }

               drawReel(dragState, animY2);
               break;
            default:
               break;
            }
         } else if (!finished) {
            finished = true;
            controller.queueFrame(2, 1);
         }

         // keyCode -1 means no key. Without a key, the phase advances only once the slide has
         // ended and the queued host frame has finished.
         if (keyCode == -1 && (!finished || !controller.sprite.isFinished())) {
            break;
         }

         // dragState is reset so the next phase that reaches this code replays the slide from the
         // start.
         dragState = 0;
         controller.active = true;
         markRowThree();
         elapsedTicks = 0;
         active = true;
         ++phase;
         controller.playFrame(1, -1);
         clearInput();
         break;
      }
      case 2:
         updateSplash();
         break;
      case 3:
         ScreenController.handleInput();
         break;
      case 5:
         ScreenController.handleInput();
         break;
      case 6:
         setupRound();

         for(int i = 0; i < 4; ++i) {
            if (players[i] != null) {
               players[i].selected = true;
            }
         }

         displaySeconds = 1000;
         playerCount = 4;
         gameState = 19;
         cooldown2 = 2000;
         currentBoard.active = false;
         break;
      case 7:
         bonusActive = false;
         resetCursors();

         for(int i = 1; i < 4; ++i) {
            if (players[i] != null && players[i].selected) {
               // Zeroing the player's own count for one call makes findBestIndex return the leader
               // among the others. The count is restored straight after.
               int ownWins = players[i].stats[24];
               players[i].stats[24] = 0;
               int leaderWins = players[findBestIndex()].stats[24];
               players[i].stats[24] = ownWins;
               players[i].evaluate(leaderWins, playerCount == 1);
               int skill = findBestSkill(i);
               // eraIndex indexes stats from 0 and decadeIndex from 7, as in state 8. A non-digit
               // code compares the best skill with eraIndex; a digit code or 'a' compares skill -
               // 7 with decadeIndex. A match gives a 10% chance to sit this question out.
               if ((!isDigitChar() && skill == eraIndex || (isDigitChar() || code == 'a') && skill - 7 == decadeIndex) && randomRange(0, 100) < 10) {
                  players[i].selected = false;
                  players[i].playFrame(13, -1);
               }

               // The last correct answerer, hotPlayer, also has a 10% chance to sit out.
               if (i == hotPlayer && randomRange(0, 100) < 10) {
                  players[i].selected = false;
                  players[i].queueFrame(9, 1);
               }
            }
         }

         // The countdown starts at 10000 and state 8 lowers it by frameDelta. activeIndex -1 means
         // nobody has buzzed yet.
         resetTimer();
         angleScaleBase = 10000;
         activeIndex = -1;
         SoundEngine.startEngine(0, 1);
         gameState = 8;
         currentBoard.focusIndex = -1;
         break;
      case 8: {
         long elapsed = System.currentTimeMillis() - startTime;
         // Reactions are rolled at most once per elapsed second, not every frame.
         if (lastSecond != (int)elapsed / 1000) {
            lastSecond = (int)elapsed / 1000;

            for(int i = 0; i < 4; ++i) {
               if (players[i] != null && players[i].selected) {
                  if (players[i].sprite.getSequenceId() == 0) {
                     if (i == findBestIndex()) {
                        boolean clearLead = true;

                        for(int p = 0; p < 4; ++p) {
                           // The leader counts as clearly ahead only when it beats every other
                           // player by more than the margin: 2 on difficulty2 0, otherwise 1. With
                           // a margin of 2, a lead of 5 to 3 is not clear, but 6 to 3 is.
                           if (players[p] != null && p != i && players[i].stats[24] <= players[p].stats[24] + (difficulty2 == 0 ? 2 : 1)) {
                              clearLead = false;
                           }
                        }

                        if (clearLead && 15 > randomRange(0, 100)) {
                           players[i].queueFrame(9, 1);
                        }
                     } else if (10 > randomRange(0, 100) && players[i].stats[24] <= players[findBestIndex()].stats[24] - (difficulty2 == 0 ? 3 : 2)) {
                        players[i].playFrame(8, -1);
                     } else if (elapsed > 1500L && (players[i].stats[7 + decadeIndex] <= 300 || eraIndex != 7 && players[i].stats[0 + eraIndex] <= 300) && 5 > randomRange(0, 100)) {
                        players[i].queueFrame(11, 1);
                     } else if (elapsed > 1500L && (players[i].stats[7 + decadeIndex] >= 700 || eraIndex != 7 && players[i].stats[0 + eraIndex] >= 700)) {
                        players[i].queueFrame(9, 1);
                     } else if (5 > randomRange(0, 100) && difficulty2 == 0) {
                        players[i].queueFrame(10, 1);
                     } else if (20 > randomRange(0, 100)) {
                        players[i].queueFrame(2, 1);
                     }
                  } else if (players[i].sprite.getSequenceId() == 10 && angleScaleBase > players[i].rating + 1000) {
                     players[i].queueFrame(11, 1);
                  } else if (players[i].sprite.getSequenceId() == 2 && 20 > randomRange(0, 100)) {
                     players[i].playFrame(0, 1);
                  }
               }
            }
         }

         updateHeat();
         // The countdown ran out with nobody buzzing. focusIndex -2 sends state 10 to its reveal
         // branch.
         if (angleScaleBase <= 0) {
            if (players[0].selected) {
               ++hitStats[1][4];
            }

            gameState = 10;
            currentBoard.focusIndex = -2;
            awardScore(-1, 0);
            accumulateStats(2560, -1, -1, -1);
            break;
         }

         if (keyCode != -1 && players[0].selected && keyCode == 5) {
            clearInput();
            activeIndex = 0;
            vibrate(200);
            currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
            // running average of the remaining time over all answers
            int total = hitStats[1][0] * hitStats[1][2];
            int sum = total + angleScaleBase / 100;
            // Worked example: an average of 40 over 2 answers gives a total of 80, and 6000 left
            // adds 60 for 140. The count becomes 3, so the new average is 46. The count is raised
            // before the division, so it is never zero here.
            hitStats[1][0] = (byte)(sum / ++hitStats[1][2]);
            hitStats[0][0] = hitStats[1][0];
         }

         if (activeIndex == -1) {
            int buzzer = -1;

            for(int i = 1; i < 4; ++i) {
               GameObject player;
               if ((player = players[i]) != null && player.active && player.selected) {
                  // An AI buzz is announced on exactly one frame: the one where the countdown
                  // crosses rating + 1000. With rating 4000 and frameDelta 50, that is the frame
                  // where angleScaleBase lies in 4951..5000. A rating of -1 means the player is
                  // out and is never announced.
                  if (player.rating != -1 && angleScaleBase <= player.rating + 1000 && angleScaleBase > player.rating + 1000 - frameDelta) {
                     player.playFrame(10, 1);
                     if (difficulty3 == 1 || difficulty3 == 2) {
                        background.sprite.setPan(player.screenX + 7, player.screenY - 63);
                        background.playFrame(i, 1);
                     }

                     if (difficulty3 == 1) {
                        // This divides by frameDelta, so it relies on frameDelta never being zero;
                        // frameDelta 50 stores 10.
                        player.stats[27] = 500 / frameDelta;
                     }
                  }

                  // Every AI whose rating has been reached overwrites buzzer, so when several get
                  // there on the same frame the highest index wins.
                  if (angleScaleBase <= player.rating) {
                     buzzer = i;
                  }
               }
            }

            activeIndex = buzzer;
         }

         // On a buzz the countdown stops and state 14 takes the answer. timeLimit is the answer
         // window: state 9 warns once below 6000 and times out below 1000.
         if (activeIndex != -1) {
            for(int i = 0; i < 4; ++i) {
               if (players[i].sprite.getSequenceId() == 13 || i == hotPlayer && players[i].sprite.getSequenceId() == 9 && !players[i].selected) {
                  players[i].queueFrame(11, 1);
               }
            }

            bonusActive = false;
            SoundEngine.queueStop(0);
            setScreenStatus(0, 1, anchorX, 1);
            // displaySeconds keeps the smallest countdown / 10 seen so far. A buzz at 6230 gives
            // 623.
            displaySeconds = Math.min(displaySeconds, angleScaleBase / 10);
            effectEmitter.active = true;
            players[activeIndex].queueFrame(1, 1);
            players[activeIndex].owner.playFrame(players[activeIndex].owner.index + 1, 1);
            timeLimit = 10999;
            cooldown2 = 1000;
            gameState = 14;
            bonusB = 9;
            warningShown = false;
            break;
         }

         angleScaleBase -= frameDelta;
         // In fast mode the countdown is not waited out. Each AI still in, taken in index order,
         // either answers wrongly and drops out or sets latest to its rating. The countdown then
         // jumps to latest, so the next frame either buzzes that player or, when latest is 0, hits
         // the timeout check above.
         if (fastMode) {
            int latest = 0;

            for(int i = 1; i < 4; ++i) {
               if (players[i] != null && players[i].selected && players[i].rating > latest) {
                  if (players[i].chooseAction(columnCount > 0 ? 10000 / columnCount : 9500, 9500) != chosenIndex) {
                     players[i].selected = false;
                     players[i].queueFrame(4, 1);
                     // Resetting latest lets a later player with any positive rating be picked
                     // after a wrong one.
                     latest = 0;
                     players[i].rating = -1;
                  } else {
                     latest = players[i].rating;
                  }
               }
            }

            angleScaleBase = latest;
            break;
         }

         // The bonus needs key 7 or 9, works once per cycle through bonusUsed, and only while
         // player 0 is still in.
         if (keyCode != 7 && keyCode != 9 || bonusUsed || !players[0].selected) {
            break;
         }

         clearInput();
         players[0].playFrame(12, -1);

         for(int i = 1; i < 4; ++i) {
            players[i].queueFrame(5, 1);
         }

         bonusUsed = true;
         bonusActive = true;
         resetCounters();

         // Capping ratings at countdown minus 5000 makes every AI wait at least 5000 more units:
         // with the countdown at 8000, a rating of 6000 becomes 3000.
         for(int i = 1; i < 4; ++i) {
            if (players[i] != null && players[i].selected && players[i].rating > angleScaleBase - 5000) {
               players[i].rating = angleScaleBase - 5000;
            }
         }
         break;
      }
      case 9:
         for(int i = 0; i < 4; ++i) {
            if (players[i].sprite.getSequenceId() == 11 && players[i].sprite.isFinished()) {
               players[i].queueFrame(5, 1);
               players[i].resetModifiers();
               if (i != hotPlayer || players[i].sprite.getSequenceId() != 9 || players[i].selected) {
                  players[i].adjustStats(-1, -1, 1);
               } else {
                  players[i].adjustStats(1, -1, 1);
               }
            }
         }

         if (timeLimit < 6000 && !warningShown) {
            players[0].queueFrame(2, 1);
            warningShown = true;
            resetTimer();
         }

         if (warningShown && System.currentTimeMillis() - startTime > 10000 - angleScaleBase) {
            SoundEngine.queueStop(0);
         }

         // An answer timeout sets focusIndex to -3 rather than -2, so state 10 treats it as a
         // wrong answer and removes the player.
         if (timeLimit < 1000) {
            gameState = 10;
            players[activeIndex].queueFrame(4, 1);
            awardScore(-1, 0);
            currentBoard.focusIndex = -3;
            ++hitStats[1][3];
         }

         updateRound();
         break;
      case 10:
         if (chosenIndex == currentBoard.focusIndex) {
            pushStatus(1);
            controller.playFrame(3, 1);

            for(int i = 0; i < 4; ++i) {
               players[i].queueFrame(5, 1);
            }

            addDifficultyBonus(players[activeIndex], displaySeconds);
            players[activeIndex].queueFrame(3, 1);
            players[activeIndex].stats[24]++;
            currentLevel = 1;
            // The score is (1000 - displaySeconds) * 10. displaySeconds 623 scores 3770, and the
            // initial 1000 from state 6 scores 0.
            awardScore(activeIndex, (1000 - displaySeconds) * 10);
            if (activeIndex == 0) {
               ++hitStats[1][1];
            }

            if (activeIndex == 0) {
               accumulateStats(23040, columnCount + 1, angleScaleBase, -1);
            } else {
               if (players[0].selected) {
                  accumulateStats(2560, -1, -1, -1);
               }

               clearFlag(0);
            }

            pendingAction = activeIndex;
         } else if (currentBoard.focusIndex != -2) {
            pushStatus(2);
            controller.playFrame(4, 1);
            players[activeIndex].queueFrame(4, 1);
            wrongChoice = currentBoard.focusIndex;
            players[activeIndex].selected = false;
            // playerCount counts players still in this question; state 7 passes playerCount == 1
            // to evaluate.
            --playerCount;
            if (activeIndex == 0) {
               accumulateStats(0, -1, angleScaleBase, -1);
               vibrate(400);
               // checksum counts player 0's wrong answers. It stays 0 only in a flawless game,
               // which state 15 rewards with 1000.
               ++checksum;
               awardScore(-1, 0);
            }
         } else {
            if (activeIndex == 0) {
               accumulateStats(0, -1, angleScaleBase, -1);
               vibrate(400);
            }

            currentBoard.active = true;
            currentBoard.focusIndex = chosenIndex;
         }

         // every other choice has already been ruled out
         if ((bitmask | 1 << chosenIndex) == 31) {
            currentBoard.focusIndex = chosenIndex;
         }

         gameState = 11;
         currentBoard.highlighted = true;
         // This is the pause after the verdict: 200 in fast mode, 2000 otherwise. State 11 also
         // ends it on any held key.
         cooldown2 = fastMode ? 200 : 2000;
         break;
      case 11:
         updateCountdown();
         if (isKeyHeld(nextPressedKey()) || cooldown2 <= 0) {
            clearInput();
            // A wrong answer sends play back to state 7 for another buzz round only while some of
            // the five choices is still open.
            if (wrongChoice != -1 && (bitmask | 1 << chosenIndex) != 31) {
               gameState = 7;
               currentBoard.active = false;
               effectEmitter.active = false;
               if (activeIndex != -1 && activeIndex != 0) {
                  if (randomRange(0, 100) < 10) {
                     players[activeIndex].resetModifiers();
                     players[activeIndex].adjustStats(2, 2, -2);
                  } else {
                     players[activeIndex].adjustStats(-1, -1, 1);
                  }
               }
            } else if (activeIndex == -1) {
               waitingForInput = false;
               gameState = 16;
               SoundEngine.setMediaTime2(0L);
               setScreenStatus(14, 0, anchorX, 0);
            } else {
               markRowOne();
               waitingForInput = true;
               gameState = 16;
               SoundEngine.setMediaTime2(0L);
               setScreenStatus(14, 0, anchorX, 0);
               players[activeIndex].playFrame(13, -1);
               if (activeIndex != 0) {
                  players[activeIndex].adjustStats(1, 1, -1);
               }

               // If the same player answers correctly twice in a row, every other AI gets
               // adjustStats(2, -2, 2).
               if (hotPlayer == activeIndex) {
                  for(int i = 1; i < 4; ++i) {
                     if (i != activeIndex) {
                        players[i].adjustStats(2, -2, 2);
                     }
                  }
               }

               hotPlayer = activeIndex;
            }
         }

         cooldown2 -= frameDelta;
         break;
      case 12:
         dragPointer(114, 302);
         if (keyCode != 5 && !isDragFinished()) {
            break;
         }

         clearInput();
         gameState = 17;
         controller.setPosition(114, 302);
         // Key 5 starts state 17 at phase 0. A finished drag starts at phase -1, which first waits
         // 3000.
         if (keyCode == 5) {
            phase = 0;
         } else {
            phase = -1;
         }

         elapsedTicks = 0;
         active = false;
         controller.active = true;
         if (trySwapLeader()) {
            computeResults(difficulty3, 1);
         }

         markRowOne();
         break;
      case 14:
         for(int i = 0; i < 4; ++i) {
            if (players[i].sprite.getSequenceId() == 11 && players[i].sprite.isFinished()) {
               players[i].queueFrame(5, 1);
               players[i].resetModifiers();
               if (i != hotPlayer || players[i].sprite.getSequenceId() != 9 || players[i].selected) {
                  players[i].adjustStats(-1, -1, 1);
               } else {
                  players[i].adjustStats(1, -1, 1);
               }
            }
         }

         if (activeIndex != -1 && activeIndex != 0 && bonusB == 9 && (keyCode == 7 || keyCode == 9) && !bonusUsed) {
            clearInput();
            players[0].playFrame(12, -1);
            players[activeIndex].queueFrame(11, 1);
            bonusUsed = true;
            resetCounters();
            bonusActive = true;
         }

         updateScreen();
         break;
      case 15:
         fastMode = false;
         bonusActive = false;
         if (keyCode == 5) {
            clearInput();
            controller.playFrame(0, 1);
            SoundEngine.queueStop(0);
            if (pendingAction != -1) {
               players[pendingAction].playFrame(0, 1);
               pendingAction = -1;
            }

            // Five correct answers in stats[24] end the game.
            if (activeIndex != -1 && players[activeIndex].stats[24] >= 5) {
               gameState = 12;
               if (SoundEngine.getCurrentSoundId() != -1) {
                  if (counter > 0) {
                     SoundEngine.releaseSound(14);
                  }

                  SoundEngine.stopAll();
               }

               gameState = 12;
               players[0].selected = true;
               fastMode = false;
               currentBoard.active = false;
               effectEmitter.active = false;
               int line = 0;
               pathNames[0] = "";
               pathNames[1] = "";
               // line advances only after the first bonus text, so a lone hasFlag bonus still
               // lands in slot 0.
               if (checksum == 0) {
                  addDifficultyBonus(players[0], 1000);
                  pathNames[line++] = getString2(549);
               }

               if (hasFlag(0)) {
                  addDifficultyBonus(players[0], 2500);
                  pathNames[line] = getString2(550);
               }

               if (trySwapLeader()) {
                  for(int i = 0; i < 4; ++i) {
                     players[i].playFrame(7, 1);
                  }

                  players[0].playFrame(6, 1);
                  players[lastPlayer].playFrame(6, 1);
                  // When trySwapLeader holds, player 0 becomes choiceA, the second finalist beside
                  // lastPlayer.
                  choiceA = 0;
                  break;
               }

               players[0].playFrame(7, 1);
               players[lastPlayer].playFrame(6, 1);
               // find the runner-up by hiding the leader's wins for a moment
               int savedWins = players[lastPlayer].stats[24];
               // previous keeps the leader's index, because the search below overwrites
               // lastPlayer.
               int previous = lastPlayer;
               players[lastPlayer].stats[24] = 0;
               lastPlayer = findBestIndex();
               players[lastPlayer].playFrame(6, 1);
               choiceA = lastPlayer;
               players[previous].stats[24] = savedWins;
               break;
            }

            gameState = 2;
         }
         break;
      case 16: {
         // After a correct answer (waitingForInput) this waits for a key, unless fast mode or the
         // bonus is running.
         if (waitingForInput && !isKeyHeld(nextPressedKey()) && !fastMode && !bonusActive) {
            break;
         }

         if (isKeyHeld(nextPressedKey())) {
            clearInput();
         }

         pathNames[0] = "";
         pathNames[1] = "";
         pathNames[2] = "";
         resetSprites();
         markRowThree();
         gameState = 15;
         controller.playFrame(1, -1);
         if (pendingAction != -1) {
            players[pendingAction].playFrame(13, -1);
         }

         // ease each player's mood values back towards zero
         for(int i = 0; i < 4; ++i) {
            if (players[i] != null) {
               if (players[i].selected) {
                  GameObject player = players[i];
                  if (player.stats[23] < 0) {
                     // Each value moves by a full step even when it is nearer zero than that:
                     // stats[23] at 4 becomes -6.
                     player.stats[23] += 10;
                  } else if (player.stats[23] > 0) {
                     player.stats[23] -= 10;
                  }

                  if (player.stats[21] < 0) {
                     player.stats[21] += 5;
                  } else if (player.stats[21] > 0) {
                     player.stats[21] -= 5;
                  }

                  if (player.stats[22] > 0) {
                     player.stats[22] -= 1000;
                  } else if (player.stats[22] < 0) {
                     player.stats[22] += 1000;
                  }
               } else {
                  // Players who sat out or were eliminated are let back in for the next question.
                  players[i].selected = true;
               }
            }
         }

         cooldown2 = 10000;
         currentBoard.active = false;
         effectEmitter.active = false;
         break;
      }
      case 17:
         handleTimeout();
         fastMode = false;
         elapsedTicks += frameDelta;
         // Only phases 1 and 2 leave with a plain break and reach the shared wait at the end of
         // this case. The others leave updateGame's switch directly.
         switch(phase) {
         case -1:
            if (elapsedTicks > 3000) {
               ++phase;
               elapsedTicks = 0;
               markRowOne();
            }
            break stateSwitch;
         case 0: {
            controller.playFrame(1, -1);
            active = false;
            effectEmitter.active = true;
            // one bit per card held by the two finalists
            int mask = 0;
            if (players[lastPlayer].owner == cardEntities[0] || players[choiceA].owner == cardEntities[0]) {
               mask = 8;
            }

            if (players[lastPlayer].owner == cardEntities[1] || players[choiceA].owner == cardEntities[1]) {
               mask |= 4;
            }

            if (players[lastPlayer].owner == cardEntities[2] || players[choiceA].owner == cardEntities[2]) {
               mask |= 2;
            }

            if (players[lastPlayer].owner == cardEntities[3] || players[choiceA].owner == cardEntities[3]) {
               mask |= 1;
            }

            // With finalists on cards 0 and 2, the mask is 8 | 2 = 10.
            effectEmitter.stats[0] = mask;
            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            ++phase;
            players[lastPlayer].queueFrame(13, -1);
            players[choiceA].queueFrame(13, -1);
            drawScoreColumn();
            controller.playFrame(0, 1);
            // choiceB and choiceC are the two players who are neither lastPlayer nor choiceA,
            // lowest index first; this needs lastPlayer and choiceA to differ. With lastPlayer 0
            // and choiceA 2, choiceB is 1, and choiceC skips 1 and 2 to land on 3.
            choiceB = lastPlayer != 0 && choiceA != 0 ? 0 : (lastPlayer != 1 && choiceA != 1 ? 1 : 2);
            choiceC = lastPlayer != 1 && choiceA != 1 && choiceB != 1 ? 1 : (lastPlayer != 2 && choiceA != 2 && choiceB != 2 ? 2 : 3);
            elapsedTicks = 0;
            clearInput();
            break stateSwitch;
         }
         case 1: {
            active = false;
            elapsedTicks = 0;
            ++phase;
            controller.playFrame(1, -1);
            active = false;
            clearInput();
            // This is the same card mask, now for the two eliminated players.
            int mask = 0;
            if (players[choiceB].owner == cardEntities[0] || players[choiceC].owner == cardEntities[0]) {
               mask = 8;
            }

            if (players[choiceB].owner == cardEntities[1] || players[choiceC].owner == cardEntities[1]) {
               mask |= 4;
            }

            if (players[choiceB].owner == cardEntities[2] || players[choiceC].owner == cardEntities[2]) {
               mask |= 2;
            }

            if (players[choiceB].owner == cardEntities[3] || players[choiceC].owner == cardEntities[3]) {
               mask |= 1;
            }

            effectEmitter.stats[0] = mask;
            break;
         }
         case 2:
            break;
         case 3:
            active = false;
            clearInput();
            ++phase;
            elapsedTicks = 0;
         case 4:
            controller.playFrame(0, 1);
            markRowOne();
            // choiceB 0 means player 0 was eliminated.
            if (choiceB == 0) {
               setScreenStatus(12, 1, anchorX, 7);
            } else {
               playCue(false);
            }

            ++phase;
            break stateSwitch;
         case 5:
            stopPiece(slots[0]);
            stopPiece(slots[1]);
            stopPiece(slots[2]);
            stopPiece(slots[3]);
            active = false;
            ++phase;
            break stateSwitch;
         case 6:
            if (keyCode == 5) {
               elapsedTicks = 0;
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
               stopPiece(slots[3]);
               clearInput();
               // If player 0 is a finalist, so that neither eliminated player is 0, the game
               // restarts at state 0 with difficulty2 1; otherwise it goes to state 25.
               if (choiceB != 0 && choiceC != 0) {
                  difficulty2 = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            animateShot(slots[0], cardEntities[1], false, -25, 282);
            animateShot(slots[2], cardEntities[2], true, 265, 282);
            if (isPieceDone(slots[0]) && isPieceDone(slots[2])) {
               animateShot(slots[1], arrowEntities[1], false, -25, arrowEntities[1].screenY);
               animateShot(slots[3], arrowEntities[2], true, 265, arrowEntities[2].screenY);
               if (isPieceDone(slots[1]) && isPieceDone(slots[3])) {
                  players[choiceB].queueFrame(5, 1);
                  players[choiceC].queueFrame(5, 1);
                  stopPiece(slots[0]);
                  stopPiece(slots[2]);
                  stopPiece(slots[1]);
                  stopPiece(slots[3]);
                  ++phase;
               }
            }
            break stateSwitch;
         case 7:
            if (keyCode == 5) {
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
               stopPiece(slots[3]);
               clearInput();
               elapsedTicks = 0;
               if (choiceB != 0 && choiceC != 0) {
                  difficulty2 = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            animateShot(slots[0], players[choiceB], false, -25, players[choiceB].screenY);
            animateShot(slots[2], players[choiceC], true, 265, players[choiceC].screenY);
            if (isPieceDone(slots[0]) && isPieceDone(slots[2])) {
               stopPiece(slots[0]);
               stopPiece(slots[2]);
               ++phase;
            }
            break stateSwitch;
         case 8:
            if (keyCode == 5) {
               clearInput();
               elapsedTicks = 0;
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
               stopPiece(slots[3]);
               if (choiceB != 0 && choiceC != 0) {
                  difficulty2 = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            // players[3] already sits on card 3 and players[1] on card 0, which are the targets
            // below.
            if (lastPlayer == 3) {
               slots[0].stats[0] = 5;
            }

            if (choiceA == 1) {
               slots[2].stats[0] = 5;
            }

            // The finalists move to the outer cards: choiceA to card 0 and lastPlayer to card 3,
            // with the intro offsets.
            animateShot(slots[2], players[choiceA], false, cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
            animateShot(slots[0], players[lastPlayer], true, cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
            if (isPieceDone(slots[0]) && isPieceDone(slots[2])) {
               stopPiece(slots[0]);
               stopPiece(slots[1]);
               stopPiece(slots[2]);
               stopPiece(slots[3]);
               players[choiceB].active = false;
               players[choiceC].active = false;
               players[lastPlayer].playFrame(0, -1);
               players[choiceA].playFrame(0, -1);
               if (choiceB != 0 && choiceC != 0) {
                  ++phase;
               } else {
                  gameState = 25;
               }
            }
            break stateSwitch;
         case 9:
            dragPointer(120, 280);
            if (!isDragFinished() && keyCode != 5) {
               break stateSwitch;
            }

            difficulty2 = 1;
            gameState = 0;
            phase = -1;
            clearInput();
            break stateSwitch;
         default:
            break stateSwitch;
         }

         // This is the shared wait for phases 1 and 2: key 5, or more than 8000 units.
         if (keyCode != 5 && elapsedTicks <= 8000) {
            break;
         }

         elapsedTicks = 0;
         ++phase;
         markRowThree();
         players[choiceB].queueFrame(7, 1);
         players[choiceC].queueFrame(7, 1);
         controller.playFrame(4, 1);
         clearInput();
         break;
      case 18:
         if (keyCode == 5) {
            gameState = 6;
         }
         break;
      case 19:
         if (keyCode != -1 && keyCode == 5) {
            gameState = 7;
            cooldown2 = 2000;
            clearInput();
         }
         break;
      case 25:
         markRowThree();
         handleMenuKey();
         break;
      case 27:
         markRowThree();
         handleScores();
         break;
      case 34:
         currentBoard.active = false;
         if (lastPlayer == 0 || activeIndex == 0 || activeIndex == -1) {
            // This picks a random AI from 1 to 3 other than activeIndex. It relies on
            // randomRange(0, 4) yielding those values; otherwise the loop never ends.
            while((lastPlayer = randomRange(0, 4)) == 0 || lastPlayer == activeIndex) {
            }

            activeIndex = lastPlayer;
         }

         if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
            wrongChoice = -1;
            currentBoard.focusIndex = chosenIndex;
            currentBoard.active = true;
            gameState = 10;
            clearInput();
         }
         break;
      default:
         break;
      }

      // This is checked after every state: once player 0 is out, key 19 turns on fast mode for the
      // rest of the question.
      if (keyCode != -1 && !players[0].selected && keyCode == 19) {
         pushStatus(3);
         fastMode = true;
      }
   }
}
