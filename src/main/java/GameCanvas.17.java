import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that drives the whole program from paint(): each call runs one frame of the state
 * selected by state and draws it. Every field is static, so all instances share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static int gameState;
   static int scoreBonus;
   private static int cursorX;
   private static int savedGameState;
   private static int tutorialTimer;
   static int frameCount;
   /**
    * Holds stateTable row indexes, and frameCount is the index of the top entry. Leaving a screen
    * decrements frameCount and reads column 0 of the row now on top. Some dialogs drop two entries
    * at once.
    */
   static int[] stateStack;
   /**
    * Holds one saved choice per stack depth, written from choiceC while a dialog is open.
    */
   static int[] keyBuffer;
   static int selectedIndex;
   private static boolean paused;
   static boolean needsRedraw;
   private static boolean animating;
   private static Image backgroundImage;
   private static Image bannerImage;
   private static Image backgroundImage2;
   private static int assetIndex;
   private static int languageIndex;
   private static String statusText2;
   private static boolean paused2;
   private static boolean pauseRequested;
   private static byte[] saveData;
   private static long elapsedTicks2;
   private static int helpPage;
   private static int levelScroll;
   static Sprite[] sprites;
   static Sprite textRenderer;
   private static short[] mapTiles;
   static Sprite smallFont;
   static Sprite iconSprite;
   private static boolean resourcesReady;
   static char separatorChar;
   static String playerName;
   static int levelIndex;
   static int extraLength;
   private static boolean buyEnabled;
   static boolean buyOnly;
   static Animation pointerAnim;
   private static int cooldown2;
   private static Entity bonusSprite;
   private static Entity currentBoard;
   static Entity[] players;
   private static Entity[] cardEntities;
   static Entity[] arrowEntities;
   static Entity background;
   private static Entity overlayHelper;
   private static Entity cursorHelper;
   private static Entity overlayEntity;
   private static Entity controller;
   private static Entity[] slots;
   private static Entity statusEntity;
   private static boolean inputEnabled;
   private static Animation drawer;
   private static Animation bonusSprite2;
   static Animation logoAnim;
   static String[] playerNames;
   static Animation[] arrowCursors;
   static Animation[] arrowSprites;
   static Animation portraitAnim;
   private static Animation effectAnim;
   private static Animation markerAnim;
   private static Animation backgroundTile;
   private static int hudOffset;
   private static DataBlock dataBlock;
   static int difficulty2;
   private static int comboCount;
   static int activeIndex;
   private static int turnTimer;
   private static int tutorialPlayer;
   private static int cooldown;
   private static int targetX;
   private static int targetY;
   static int pageIndex2;
   private static int moveCount;
   private static int dealCount;
   static int roundCount;
   private static int bidValue;
   private static int bidStep;
   private static int bidLimit;
   static int difficulty3;
   static char code;
   static int frameTime;
   static byte[] imageData;
   static int frameCount2;
   static int listOffset;
   private static boolean tutorialActive;
   private static int rankingCursor;
   private static String[][] entries;
   private static byte[][] levelData;
   static byte[][] dataTable;
   static int phase;
   static int cursor;
   private static boolean locked;
   private static int choiceC;
   private static int scrollX;
   private static int[] highScores;
   private static int rankingCount;
   private static int hoverIndex;
   private static int listLength;
   private static int listStart;
   private static String helpText;
   private static String aboutText;
   private static String[] menuTexts;
   private static int pausedScreen;
   private static int levelId;
   private static int lastActionId;
   private static int packIndex;
   private static int currentLevel;
   private static int[] bitMasks;
   private static byte levelProgress;
   private static String[] inputBuffer;
   private static int messageCount;
   private static boolean hintShown;
   static boolean bonusActive;
   private static byte[][] hitStats;
   private static int levelSpriteIndex;
   static boolean hardMode2;
   private static long bestTimeA;
   private static long bestTimeB;
   private static long bestTimeC;
   private static short genreFlagsA;
   private static short genreFlagsB;
   private static short genreFlagsC;
   private static short genreFlagsD;
   private static Animation cameraTarget;
   private static int sparkleVariant;
   static long startTime;
   private static boolean setupDone;
   private static int loadStep;
   private static int anchorX;
   private static boolean languageMenuEnabled;
   /**
    * Maps the 20 key indexes tested in state 35 to the button ids that LanguageSelector.handleKey
    * receives.
    */
   private static int[] keyMap;
   private static String mapTitle;
   private static boolean[] blockEnabled;
   private static int blockState;
   private static int blockCount;
   private static byte[] tileBytesA;
   private static byte[] tileBytesB;
   /**
    * Each row is a byte array whose byte 0 is a state number. Rows can be shared arrays, and state
    * 9 finds them by reference (==), not by content.
    */
   static final byte[][] stateTable;
   static String[] resourceNames;
   private static int[] bitCounts;
   /**
    * Number of rows on each pause-menu page, indexed by introY.
    */
   private static int[] menuSizes;
   private static int menuTitleId;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static int introX;
   private static int introY;
   private static boolean exitSelected;
   public static final char[] glyphMap;
   static short[] soundLengths;
   static String[][] textTable;
   static int[][] levelTable;
   static int[][][] layoutTable;
   static int[][] opponentStats;
   public static OnlineService connection;
   static int inputMode;
   static final char[][] glyphRows;
   public static int maxScore;
   public static int loginResult;
   public static int keyCode;
   public static boolean demoMode;
   public static boolean trialMode;
   private static String titleText;
   private static String descriptionText;
   private static String hintText;
   private static int pageIndex;
   private static byte[] rowFlags;
   private static int fadeStep;
   private static boolean isLoaded;
   private static int bonusCounter;
   /**
    * Target state for the transition run in state 9999. Every entry into 9999 sets it together
    * with bonusCounter = 0.
    */
   private static int bonusMode;
   public static Graphics graphics = null;
   private static boolean busy;
   static int state;
   static long clockMillis;
   /**
    * Cleared at the end of every paint, so any state that checks it sees it for one frame only.
    */
   private static boolean canvasReady;
   private static int canvasWidth = 0;
   private static int canvasHeight = 0;
   private static boolean isRunning;
   static MIDlet midlet;
   /**
    * Milliseconds since the previous frame, kept within 0..1000.
    */
   static int frameDelta;
   private static long frameStart;
   private static int accumulatedTime;
   static int frameIndex;
   private static int pressedKeys;
   private static int previousDownKeys;
   private static int downKeys;
   private static int newKeys;
   private static int releasedKeys;
   private static int[] levelOffsets;
   private static int[] levelSizes;
   /**
    * Load step 3 swaps its own stream in here and restores the previous one afterwards.
    */
   private static InputStream resourceStream;
   static int bonusRound;
   private static byte[][] chunkCache;
   /**
    * Starts as UTF-8, and load step 0 switches it to ISO-8859-1 for everything after.
    */
   private static String encodingName = "UTF-8";
   private static String countryEN = "EN";
   private static String countryDE = "DE";
   private static String countryFR = "FR";
   private static String countryIT = "IT";
   private static String countryES = "ES";
   private static String countryBR = "BR";
   private static String countryPT = "PT";
   private static String countryJP = "JP";
   private static String countryCN = "CN";
   private static String countryKR = "KR";
   private static String countryRU = "RU";


   // Runs one frame of the current state and draws it.
   public final void paint(final Graphics canvasGraphics) {

      // A frame still in progress, or the busy flag, makes this call return without drawing.
      // isRunning is cleared only at the very end, after the exception handler.
      if (busy || isRunning) return;
      isRunning = true;

      // Key edges are snapshotted once per frame. Presses gathered since the last frame become
      // pressedKeys, and newKeys and releasedKeys restart at zero, so each press lands in one
      // frame's snapshot.
      pressedKeys = newKeys;
      previousDownKeys = downKeys;
      newKeys = 0;
      releasedKeys = 0;

      clockMillis = System.currentTimeMillis();
      // A clock set backwards yields 0, and a stall of 4000 ms counts as 1000, so no animation
      // jumps more than a second in one frame. accumulatedTime sums these clamped values, not wall
      // time.
      frameDelta = (int) (clockMillis - frameStart);
      if (frameDelta < 0) frameDelta = 0;
      if (frameDelta > 1000) frameDelta = 1000;
      frameStart = clockMillis;
      accumulatedTime += (frameDelta);
      frameIndex++;

      try {
         graphics = canvasGraphics;
         // While a fade runs, one step is used per frame and every frame is redrawn.
         if (fadeStep > 0) {
            fadeStep--;
            needsRedraw = true;
         }

         // A request from the language selector is handled before the state switch. state then
         // becomes -1, so case -1 below calls Animation.shutdown() in this same frame.
         if (LanguageSelector.pendingRequest != null) {
            handleRequest(LanguageSelector.pendingRequest);
            LanguageSelector.pendingRequest = null;
            state = -1;
         }


         switch (state) {
            case -1: {
               Animation.shutdown();
               break;
            }
            case 0: {
               // Logo: load it once, then animate it until it ends
               if (sprites == null) sprites = new Sprite[40];
               // The first frame only loads; drawing starts on the next one.
               if (sprites[0] == null) {
                  loadSpriteSet(0, "/13", 1, true);
                  logoAnim = new Animation(sprites[0], 120, 160);
                  logoAnim.setSequence(0, 1);
               } else if (!canvasReady) {
                  graphics.setColor(0);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  // Half of frameDelta is fed in, so the logo plays at half speed: a 40 ms frame
                  // advances it 20 ms.
                  logoAnim.update(frameDelta >> 1);
                  logoAnim.draw();
               } else break;

               // When the logo ends, its sprite and animation are dropped for collection.
               // elapsedTicks2 is zeroed so state 5 loads its texts again. The 2.5 s sleep runs
               // inside paint with isRunning still true, so the last logo frame stays up and any
               // paint call in that time returns at once.
               if (logoAnim.isDone()) {
                  sprites[0] = null;
                  logoAnim = null;
                  state = 1;
                  elapsedTicks2 = 0;
                  needsRedraw = true;
                  Thread.sleep(2500L);
               }
               break;
            }
            case 1: {
               // Startup loading, one step per frame
               switch (loadStep) {
                  case 0: {
                     bonusCounter = 0;
                     String appProperty;
                     // With the buy URL property present, an empty value or "0" disables buying.
                     // "1" enables it with buyOnly false, and any other value sets both flags.
                     // Without the property, both flags keep their current values.
                     if ((appProperty = midlet.getAppProperty("XPlayBuyURL")) != null) {
                        String buyUrl;
                        buyOnly = (buyEnabled = (buyUrl = appProperty.trim()).length() > 0 && !buyUrl.equals("0"))
                                && !buyUrl.equals("1");
                     }
                     // Pack /1 holds two int arrays: entry 0 is the level offsets and entry 1 the
                     // level sizes. The pack is closed before any other is opened.
                     openPack("/1");
                     levelOffsets = (int[]) readPackObject(0);
                     levelSizes = (int[]) readPackObject(1);
                     closePack();
                     encodingName = "ISO-8859-1";
                     // saveData[0] selects the language in state 5, and 0 picks countryEN.
                     saveData = new byte[1];
                     saveData[0] = (byte) 0;
                     if (sprites == null) sprites = new Sprite[40];
                     loadStep++;
                     break;
                  }

                  case 1: {
                     resetGameData();
                     // The variant selects pack entry 3 + sparkleVariant. The game loader rolls it
                     // again in its step 4.
                     sparkleVariant = randomInt(0, 6);

                     openPack("/7");
                     sprites[32] = new Sprite();
                     sprites[32].load(readPackBytes(3 + sparkleVariant), 0);
                     closePack();
                     cameraTarget = new Animation(sprites[32], 0, 0);
                     cameraTarget.setSequence(0, -1);
                     loadStep++;
                     break;
                  }

                  // This step does no work; it only spends one frame on the progress bar.
                  case 2: {
                     loadStep++;
                     break;
                  }
                  case 3: {
                     final String resourceName = "/0";

                     // The chunk file is read once per run. Its layout is an int count, then for
                     // each chunk an int length followed by that many bytes. The reader works on
                     // resourceStream, so the stream that was open before is saved and put back,
                     // and a failed close is ignored.
                     if (chunkCache == null) {
                        final InputStream savedStream = resourceStream;
                        resourceStream = openStream(resourceName);
                        final int chunkTotal;

                        chunkCache = new byte[chunkTotal = readInt()][];
                        for (int chunk = 0; chunk < chunkTotal; chunk++) {
                           final int chunkLength = readInt();
                           chunkCache[chunk] = new byte[chunkLength];
                           readFully(chunkCache[chunk], 0, chunkLength);
                        }

                        try {
                           resourceStream.close();
                        } catch (Exception ignored) {
                        }
                        resourceStream = savedStream;
                     }

                     Animation.initChannels(15);
                     loadStep++;
                     break;
                  }


                  case 4: {
                     // Character table, plus the extra characters kept in the record store
                     openPack("/14");
                     {
                        // Byte 0 of the table is the row stride, followed by rows of stride bytes.
                        // imageData takes the last byte of each row, at (r + 1) * stride. With
                        // stride 10 and 151 bytes there are 15 rows: row 0's value is at byte 10
                        // and row 14's at byte 150.
                        final byte[] table = (byte[]) readPackObject(0);
                        closePack();
                        final byte stride = table[0];
                        final int rowTotal = (table.length - 1) / stride;

                        // If the record is missing or has at most one byte, extraLength keeps its
                        // current value and no extra names are read.
                        byte[] extra = loadRecord("glIKTSepc");
                        int extraOffset = 0;
                        if (extra != null && extra.length > 1) {
                           extra = decodeRecord(extra);
                           // The first int shifted right by 2, minus 3, gives the extra count: 20
                           // gives 5 - 3 = 2 entries. The second int plus 2 locates the stride
                           // byte of the extra rows.
                           extraLength = (getInt(extra, 0) >> 2) - 2 - 1;
                           resourceNames = MenuScreen.readNames(extra, extraLength);
                           extraOffset = getInt(extra, 4) + 2;
                        }

                        imageData = new byte[rowTotal + extraLength];
                        for (int r = 0; r < rowTotal; r++) {
                           imageData[r] = table[(r + 1) * stride];
                        }
                        if (extraLength > 0) {
                           byte extraStride = extra[extraOffset];
                           // The offset advances by the stride before each read, so each value is
                           // the last byte of its row, as in the built-in table.
                           for (int r = 0; r < extraLength; r++) {
                              extraOffset += extraStride;
                              imageData[rowTotal + r] = extra[extraOffset];
                           }
                        }
                        // The default is row 1's value; stored progress in step 5 may replace it.
                        frameTime = imageData[1];
                     }
                     loadStep++;
                     break;
                  }

                  case 5: {
                     // Stored settings and progress, or defaults when none are saved
                     byte[] settings;
                     // With no settings record, defaults apply. Otherwise byte 0 is the language
                     // index, byte 1 the volume, and byte 2 equal to 1 sets pauseRequested.
                     if ((settings = loadRecord("glIKTS")) == null) {
                        resetSettings();
                     } else {
                        languageIndex = settings[0];
                        setVolume(settings[1]);
                        pauseRequested = (settings[2] == 1);
                     }

                     byte[] progress;
                     // Progress record layout: byte 0 is the level progress and 1 the setup-done
                     // flag. Bytes 2 and 3 are unsigned values, 4 the separator character, and 5
                     // the name length, with the name from byte 6. Byte 66 is the level index and
                     // bytes 67 to 166 the 25 mask ints. Three longs start at 167, 175 and 183,
                     // and four shorts at 191 to 197.
                     if ((progress = loadRecord("glIKTSgp")) == null) {
                        resetProgress();
                     } else {
                        setupDone = progress[1] == 1;
                        levelProgress = progress[0];
                        // & 255 reads the byte as 0..255 instead of a signed value.
                        frameTime = progress[2] & 255;
                        frameCount2 = progress[3] & 255;

                        // A stored value the character table does not know falls back to the
                        // default from step 4.
                        if (characterIndex(frameTime) < 0) frameTime = imageData[1];
                        separatorChar = (char) progress[4];
                        int nameLength;
                        // The name is decoded with the platform's default charset, and a length of
                        // 0 gives an empty name.
                        playerName = (nameLength = (progress[5] & 255)) > 0 ? new String(progress, 6, nameLength) : "";
                        levelIndex = progress[66] & 255;
                        for (int k = 0; k < 25; k++) bitMasks[k] = getInt(progress, 67 + (k << 2));
                        bestTimeA = getLong(progress, 167);
                        bestTimeB = getLong(progress, 175);
                        bestTimeC = getLong(progress, 183);
                        genreFlagsA = (short) getShort(progress, 191);
                        genreFlagsB = (short) getShort(progress, 193);
                        genreFlagsC = (short) getShort(progress, 195);
                        genreFlagsD = (short) getShort(progress, 197);
                     }
                     loadStep++;
                     break;
                  }

                  case 6: {
                     dataBlock = new DataBlock();
                     loadStep++;
                     break;
                  }

                  case 7: {
                     // Nine resource steps run one per frame with bonusCounter 0..8. The tenth
                     // frame finishes loading.
                     if (bonusCounter < 9) loadResources(29, bonusCounter++);
                     else {
                        finishLoading();
                        loadStep++;
                     }
                     break;
                  }

                  case 8: {
                     // loadStep goes back to 0 because the game loader in state 44 uses the same
                     // counter.
                     state = 5;
                     loadStep = 0;
                     // Unless already set, paused2 takes the current isLoaded and isLoaded is
                     // cleared. State 7 later uses paused2 to choose where to go.
                     if (!paused2) {
                        paused2 = isLoaded;
                        isLoaded = false;
                     }
                     languageMenuEnabled = false;
                     LanguageSelector.init(midlet);
                     languageMenuEnabled = LanguageSelector.available;
                     // The index is the key number tested with isKeyDown in state 35, and the
                     // value is the button id passed to LanguageSelector.handleKey. Keys 18 and 19
                     // also get their own handling there.
                     keyMap = new int[20];
                     keyMap[0] = 0;
                     keyMap[1] = 21;
                     keyMap[2] = 32;
                     keyMap[3] = 23;
                     keyMap[4] = 24;
                     keyMap[5] = 25;

                     keyMap[6] = 1;
                     keyMap[7] = 2;
                     keyMap[8] = 3;
                     keyMap[9] = 4;
                     keyMap[10] = 5;
                     keyMap[11] = 6;
                     keyMap[12] = 7;
                     keyMap[13] = 8;
                     keyMap[14] = 9;
                     keyMap[15] = 10;

                     keyMap[16] = 0;
                     keyMap[17] = 11;

                     keyMap[18] = 25;
                     keyMap[19] = 26;

                     // Removes the language entry when LanguageSelector reports none, and the buy
                     // entry when buying is off.
                     if (!languageMenuEnabled) disableMenuItem(15, 0);
                     if (!buyEnabled) disableMenuItem(17, 0);

                     pauseRequested = true;
                     break;
                  }

                  default:
                     break;
               }

               // Progress is shown out of 16 as step plus resource steps minus one. loadStep 7
               // with bonusCounter 3 shows 9/16, and the frame that finishes step 7 shows 8 + 9 -
               // 1 = 16. Step 8 resets loadStep to 0, so nothing is drawn after that.
               if (loadStep > 0) drawLoading(loadStep + bonusCounter - 1, 16, false, false, false);
               break;
            }

            case 2: {
               statusText2 = "/EN";
               state = 4;
               cooldown2 = 0;
               break;
            }
            case 4: {
               // loadLanguageStep returns the next step. At 4, steps 5 and 6 run at once in this
               // frame; at -1, the program moves to state -1.
               cooldown2 = loadLanguageStep(cooldown2);

               if (needsRedraw || canvasReady) {
                  graphics.setColor(0x000000);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  drawText(0, getText(22), canvasWidth / 2, canvasHeight / 2, 3);
                  needsRedraw = false;
               }
               if (cooldown2 == 4) {
                  state = 8;
                  needsRedraw = true;
                  loadLanguageStep(5);
                  loadLanguageStep(6);
               } else if (cooldown2 == -1) {
                  System.gc();
                  state = -1;
               }
               break;
            }

            case 5: {
               // Load the texts of the chosen language once, then wait for a key
               if (elapsedTicks2 == 0) {
                  needsRedraw = true;
                  final StringBuffer stringBuffer = new StringBuffer().append("/");
                  String countryName;
                  switch (saveData[0]) {
                     case 0:
                        countryName = countryEN;
                        break;
                     case 1:
                        countryName = countryDE;
                        break;
                     case 2:
                        countryName = countryFR;
                        break;
                     case 3:
                        countryName = countryIT;
                        break;
                     case 4:
                        countryName = countryES;
                        break;
                     case 5:
                        countryName = countryBR;
                        break;
                     case 6:
                        countryName = countryPT;
                        break;
                     case 7:
                        countryName = countryJP;
                        break;
                     case 8:
                        countryName = countryCN;
                        break;
                     case 9:
                        countryName = countryKR;
                        break;
                     case 10:
                        countryName = countryRU;
                        break;
                     // An index outside 0..10 leaves countryName null, which StringBuffer.append
                     // writes as the text "null".
                     default:
                        countryName = null;
                        break;
                  }
                  loadTexts(stringBuffer.append(countryName).toString(), 0);
                  mapTitle = getText(4);
                  elapsedTicks2++;
               }
               if (needsRedraw || canvasReady) {
                  graphics.setColor(0);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  final short[] lines = textRenderer.measureLines(getText(5), 220);
                  textRenderer.drawLines(graphics, getText(5), lines, canvasWidth >> 1, canvasHeight >> 1, 0, 10, 3);
                  needsRedraw = false;
               }
               // The text blinks about once a second. It is drawn in the second half of each
               // second, and in the first half a redraw is forced so it disappears.
               if (System.currentTimeMillis() % 1000L > 500L) drawShadowText(0, getText(4), canvasWidth >> 1, 295, 3);
               else needsRedraw = true;

               if (isConfirmKey(readKey())) {
                  state = 2;
                  needsRedraw = true;
               }
               break;
            }

            case 7: {
               // Both answers end the same way. If paused2 was set in load step 8, state 4 runs
               // the language steps from 0; otherwise one stack entry is popped.
               switch (updateDialog()) {
                  case 24: {
                     if (isLoaded) {
                        stopMusic();
                        choiceC = 0;
                     }

                     if (paused2) {
                        state = 4;
                        cooldown2 = 0;
                     } else {
                        frameCount--;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     paused2 = false;
                     resetDialog();
                     break;
                  }

                  case 25: {
                     // Sound 3 plays only when sound turns on here, not when it was already on.
                     if (!isLoaded) {
                        final boolean b = !isLoaded;
                        isLoaded = true;
                        if (b) playSound(3);
                        choiceC = 1;
                     }
                     if (paused2) {
                        state = 4;
                        cooldown2 = 0;
                     } else {
                        frameCount--;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     paused2 = false;
                     resetDialog();
                     break;
                  }

                  default: {
                     break;
                  }
               }
               break;
            }

            case 8: {
               // Entering the menu system resets the stack to depth 0 with row 16 at the bottom.
               // The online service object is created once and then kept.
               releaseResources();
               frameCount = 0;
               stateStack[frameCount] = 16;
               keyBuffer[frameCount] = 0;
               if (connection == null) connection = new OnlineService(midlet);
               state = 16;
               openMenu(1);
               break;
            }

            case 9: {
               // Title picture, shown until a key is pressed
               if (backgroundImage == null) {
                  backgroundImage2 = null;
                  System.gc();
                  openPack("/13");
                  {
                     final byte[] imageBytes = readPackBytes(2);
                     closePack();
                     System.gc();
                     backgroundImage = Image.createImage(imageBytes, 0, imageBytes.length);
                     System.gc();
                     Animation.updateSounds();
                     openScreen(13, 0, anchorX, 7);
                  }
               }
               if (needsRedraw || canvasReady) {
                  drawImage(backgroundImage, 0, 0);
                  // The prompt shows on frames whose index ends in 6 to 9, so 4 of every 10.
                  if (frameIndex % 10 > 5) {
                     drawText(0, getText(23), canvasWidth / 2, canvasHeight - 10, 33);
                  }
                  needsRedraw = false;
               }
               // Set after drawing, so the title screen repaints on every frame.
               needsRedraw = true;
               if (isConfirmKey(readKey())) {
                  releaseResources();
                  frameCount = 0;
                  // The stack drops to depth 0, and the program resumes at the state in the bottom
                  // row.
                  state = stateTable[stateStack[frameCount]][0];
                  backgroundImage = null;
                  clearKeys();

                  // Rows that are the same array as tileBytesA or tileBytesB are pointed at
                  // tileBytesB. Each match also sets its byte 4 to 2.
                  for (int i = 0; i < stateTable.length; i++) {
                     if (stateTable[i] == tileBytesA || stateTable[i] == tileBytesB) {
                        tileBytesB[4] = 2;
                        stateTable[i] = tileBytesB;
                     }
                  }

                  System.gc();
                  openPack("/13");
                  {
                     // The next picture is decoded now and kept in backgroundImage2.
                     final byte[] imageBytes = readPackBytes(assetIndex);
                     closePack();
                     backgroundImage2 = Image.createImage(imageBytes, 0, imageBytes.length);
                     System.gc();
                  }
               }
               break;
            }

            case 10: {
               // Main menu
               switch (updateDialog()) {
                  case 16:
                     prepareGame();
                     maxScore = 0;
                     if (connection == null) connection = new OnlineService(midlet);
                     // The online menu opens only outside trial mode and with a service available.
                     // Otherwise the offline menu opens with demo mode off.
                     if (!trialMode && connection.isAvailable()) {
                        openMenu(3);
                     } else {
                        demoMode = false;
                        openMenu(19);
                     }
                     break;

                  case 47:
                     cursor = 0;
                     prepareShop();
                     break;

                  case 15: {
                     state = 14;
                     break;
                  }

                  case 19:
                     selectedIndex = 0;
                     break;

                  case 20:
                     selectedIndex = 0;
                     loadTexts(statusText2, 3);
                     break;

                  default:
                     break;
               }
               break;
            }

            case 11: {
               resetFrame();
               // Records gameState before this frame's mode update can change it.
               savedGameState = gameState;
               switch (difficulty2) {
                  case 0:
                     updateQuickMode();
                     break;
                  case 1:
                     updateRegularMode();
                     break;
                  case 2:
                     updateChallengeMode();
                     break;
                  case 3:
                     updateTournamentMode();
                     break;

                  case 4:
                     // The phases below read the key again; clearKeys at the end of the branch is
                     // what consumes it.
                     keyCode = readKey();
                     handleGameInput();
                     tutorialActive = true;
                     if (keyCode == 19) {
                        // Back key skips the tutorial
                        difficulty2 = 1;
                        gameState = 1;
                        phase = 1;
                        players[tutorialPlayer].partner.moveTo(players[3].partner.slot, -1);
                        players[0].partner.moveTo(players[0].partner.slot, -1);
                        controller.active = false;
                        Animation.stopSound(0);
                        Animation.stopSound(0);
                        clearKeys();
                        tutorialActive = false;
                     } else {
                        switch (gameState) {
                           case 0: {
                              // On the first tutorial frame, texts are emptied, blocks 0 and 2
                              // turn on and 1 and 3 off, and gameState moves to 1.
                              menuTexts = new String[4];
                              blockCount = 9;
                              menuTexts[0] = menuTexts[1] = menuTexts[2] = menuTexts[3] = "";
                              gameState = 1;
                              cursorHelper.active = true;
                              controller.moveTo(1, -1);
                              phase = 0;
                              cooldown = 9000;
                              blockEnabled[0] = true;
                              blockEnabled[1] = false;
                              blockEnabled[2] = true;
                              blockEnabled[3] = false;
                              locked = false;
                              break;
                           }

                           case 1: {
                              updateTutorial();
                              switch (phase) {

                                 case 0: {
                                    blockState = 0;
                                    // Phase 0 waits for confirm, then shows the drawer and bonus
                                    // animations at (120, 115).
                                    if (isConfirmKey(readKey())) {
                                       clearKeys();
                                       phase++;
                                       cooldown = 0;
                                       drawer.setSequence(1, -1);
                                       blockState = 5;
                                       drawer.setPosition(120, 115);
                                       bonusSprite2.setPosition(120, 115);
                                    }
                                    break;
                                 }

                                 case 1: {
                                    drawer.draw();
                                    drawer.update(frameDelta);
                                    bonusSprite2.draw();
                                    bonusSprite2.update(frameDelta);
                                    // Confirm in phase 1 ends the tutorial and continues in mode 1
                                    // at gameState 1.
                                    if (isConfirmKey(readKey())) {
                                       resetAnimations();
                                       clearKeys();
                                       drawer.draw();
                                       drawer.update(frameDelta);
                                       difficulty2 = 1;
                                       gameState = 1;
                                       drawer.setSequence(0, -1);
                                       phase = 1;
                                    }
                                    break;
                                 }

                                 default:
                                    break;
                              }
                              break;
                           }

                           case 34: {
                              currentBoard.active = false;
                              // The board stays inactive until key 5 arrives. It then returns with
                              // no focused entry, and play continues at gameState 10.
                              if ((keyCode = readKey()) != -1 && keyCode == 5) {
                                 currentBoard.focusIndex = -1;
                                 currentBoard.active = true;
                                 gameState = 10;
                                 clearKeys();
                              }
                              break;
                           }

                           default:
                              break;
                        }
                        // Any key read this frame is consumed, so it cannot act again on the next
                        // frame.
                        if (keyCode != -1) clearKeys();
                     }
                     break;

                  case 5:
                     keyCode = readKey();
                     handleGameInput();
                     if (keyCode == 19) {
                        // Back key skips the introduction
                        difficulty2 = 2;
                        gameState = 1;
                        phase = 3;
                        players[0].partner.moveTo(players[0].partner.slot, -1);
                        controller.active = true;
                        Animation.stopSound(0);
                        Animation.stopSound(0);
                        clearKeys();
                        tutorialActive = false;
                     } else {
                        // The bonus runs while gameState is 9 until bonusActive is set.
                        if (gameState == 9 && !bonusActive) {
                           updateBonus();
                           selectTarget(-1, -1);
                        }
                        switch (gameState) {
                           case 0: {
                              showHud(true);
                              showScores(false);
                              pageIndex2 = 0;
                              roundCount = 0;
                              controller.active = true;
                              cursorHelper.active = true;
                              phase = 0;
                              activeIndex = 0;
                              gameState = 1;
                              controller.moveTo(1, -1);
                              break;
                           }

                           case 1: {

                              switch (phase) {
                                 case 0: {
                                    if (isConfirmKey(readKey())) {
                                       phase++;
                                       drawer.setSequence(1, -1);
                                       drawer.setPosition(120, 115);
                                       bonusSprite2.setPosition(120, 115);
                                    }
                                    break;
                                 }

                                 case 1: {

                                    bonusSprite2.draw();
                                    bonusSprite2.update(frameDelta);
                                    drawer.draw();
                                    drawer.update(frameDelta);
                                    if (isConfirmKey(readKey())) {
                                       resetAnimations();
                                       phase++;
                                    }
                                    break;
                                 }

                                 // The last phase of the introduction clears the hint and bonus
                                 // flags and moves play to mode 2.
                                 case 2: {
                                    hintShown = false;
                                    bonusActive = false;
                                    showHud(true);
                                    difficulty2 = 2;
                                    gameState = 1;
                                    phase = 0;
                                    controller.active = true;
                                    controller.moveTo(1, -1);
                                    phase = 1;
                                    break;
                                 }

                                 default:
                                    break;
                              }
                              break;
                           }

                           case 34: {
                              currentBoard.active = false;
                              if ((keyCode = readKey()) != -1 && keyCode == 5) {
                                 currentBoard.focusIndex = -1;
                                 currentBoard.active = true;
                                 gameState = 10;
                                 clearKeys();
                              }
                              break;
                           }

                           default:
                              break;
                        }
                        if (keyCode != -1) clearKeys();
                     }
                     break;

                  case 6:
                     updateStatisticsMode();
                     break;

                  case 7:
                     updateStoryMode();
                     break;

                  default:
                     break;
               }
               // All entities update after the mode logic, whichever mode ran.
               Entity.updateAll(-1);
               break;
            }

            case 12: {
               switch (updateDialog()) {
                  case 40:
                     prepareGame();
                     // In mode 0, before progress reaches 3, play goes to state 42 on easy with
                     // company code 'a'.
                     if (difficulty2 == 0 && levelProgress < 3) {
                        currentLevel = -1;
                        bonusCounter = 0;
                        state = 42;
                        difficulty3 = 1;
                        hardMode2 = true;
                        code = 'a';
                     }
                     break;

                  default:
                     break;
               }
               // cursor is reset on every frame in this state, not only after a choice.
               cursor = 0;
               break;
            }
            case 13: {
               switch (updateDialog()) {
                  case 7:
                     // Saves the dialog's choice at the current stack depth.
                     keyBuffer[frameCount] = choiceC;
                     break;

                  case 29:
                     keyBuffer[frameCount] = choiceC;
                     break;

                  default:
                     break;
               }
               break;
            }
            case 14: {
               int languageId = 0;
               // Values 0..6 pass through unchanged; any other index opens the selector at 0.
               switch (languageIndex) {
                  case 0:
                     languageId = 0;
                     break;
                  case 1:
                     languageId = 1;
                     break;
                  case 2:
                     languageId = 2;
                     break;
                  case 3:
                     languageId = 3;
                     break;
                  case 4:
                     languageId = 4;
                     break;
                  case 5:
                     languageId = 5;
                     break;
                  case 6:
                     languageId = 6;
                     break;
                  default:
                     break;
               }
               LanguageSelector.open(getText(22), languageId);
               state = 35;
               Animation.stopAllSounds();
               prepareLanguageMenu();
               // The first visit marks setup as done and saves at once.
               if (!setupDone) {
                  setupDone = true;
                  saveGame();
               }
               break;
            }

            case 16:
            case 17: {
               MenuScreen.update();
               MenuScreen.paint(graphics);
               // MenuScreen may switch state, and the new screen then starts with a full redraw.
               if (state != 16 && state != 17) needsRedraw = true;
               break;
            }
            // Falls through on purpose: the entry frame sets the flag and draws state 19 at once.
            case 18: {
               state = 19;
               needsRedraw = true;
            }
            case 19: {
               drawInfoPanel(1);
               if ((keyCode = readKey()) != -1) {
                  // Back pops one stack entry. Any key is consumed.
                  if (keyCode == 19) {
                     needsRedraw = true;
                     frameCount--;
                     state = stateTable[stateStack[frameCount]][0];
                  }
                  clearKeys();
               }
               drawSoftKeys(-1, 2);
               endFrame();
               break;
            }
            case 20: {
               updateRanking();
               break;
            }

            case 21: {
               switch (updateDialog()) {
                  case 24:
                     // Answer 24 drops two stack entries.
                     frameCount -= 2;
                     state = stateTable[stateStack[frameCount]][0];
                     break;
                  case 25:
                     cooldown2 = -cooldown2;
                     state = 4;
                     break;
                  default:
                     break;
               }
               break;
            }
            case 22: {
               switch (updateDialog()) {
                  // Falls through into 24 on purpose. buildProgressRecord runs before
                  // resetProgress, so the separate record keeps the old progress and not the
                  // defaults.
                  case 25: {
                     // Reset settings and progress, keeping the sound setting
                     boolean savedLoaded = isLoaded;
                     resetSettings();
                     isLoaded = savedLoaded;
                     saveRecord("glIKTSlb", buildProgressRecord());
                     resetProgress();
                     saveGame();
                  }
                  case 24:
                     frameCount -= 2;
                     state = stateTable[stateStack[frameCount]][0];
                     break;
                  default:
                     break;
               }
               drawText(1, getText(266), 120, 140, 3);
               drawText(1, getText(267), 120, 153, 3);
               drawText(1, getText(268), 120, 166, 3);
               break;
            }
            case 23: {

               releaseResources();

               // When paused, the top stack row becomes 13 and the pause menu opens; otherwise the
               // main menu opens.
               if (paused) {
                  stateStack[frameCount] = 13;
                  state = 26;
               } else {
                  state = 10;
                  enterMainMenu();
               }
               needsRedraw = true;
               break;
            }
            case 26: {
               // Pause menu: introY is the page, introX the selected row

               if (canvasReady && (introY == 6 || introY == 0)) {
                  // On a fresh canvas, pages 0 and 6 restart at their first row.
                  introX = 0;
               }

               if (needsRedraw || animating || canvasReady) {

                  // Only a full redraw clears the frame; a redraw for animation alone paints over
                  // the previous one.
                  if (canvasReady || needsRedraw) resetFrame();
                  setClip(0, 0, 240, 320);
                  if (introY == 4) {
                     drawInfoPanel(2);
                  } else {
                     drawMenuFrame(130);
                     drawTitle(getText(menuTitleId), canvasWidth >> 1, 8, 1);

                     int itemCount;
                     int top;
                     // Rows are 13 px apart, and top = 126 - (min(n, 5) - 1) * 6 - 5. With 4 rows
                     // they sit at 103, 116, 129 and 142.
                     top = (126 - (((Math.min((itemCount = menuSizes[introY]), 5)) - 1) * 6)) - 5;

                     int offset = 0;
                     for (int m = 0; m < menuSizes[introY]; m++) {
                        graphics.setColor(4204448);

                        if (introX == m) {
                           fillRect(50, top + offset - 1, canvasWidth - 100, 11);
                           arrowSprites[0].getSprite().drawFrame(graphics, 0, 50, top + offset + 5);
                           arrowSprites[1].getSprite().drawFrame(graphics, 1, canvasWidth - 50, top + offset + 4);
                        }
                        drawText(introX == m ? 1 : 0, getText(menuTitleId + 1 + m), canvasWidth >> 1, top + offset, 17);
                        offset += 13;
                     }
                  }
                  graphics.setColor(0x000000);
                  // The soft-key strip at y 300..319 is cleared before the labels are drawn.
                  fillRect(0, 300, 240, 20);
                  drawSoftKeys(leftSoftKey, rightSoftKey);
                  endFrame();
                  animating = false;
                  needsRedraw = false;
               }

               // Keys 1 and 2 move the row with wrap-around, except on page 4, which keeps it. 18
               // and 5 confirm, and 19 goes back.
               if ((keyCode = readKey()) >= 0) {
                  if (keyCode == 1) {
                     if (introY != 4) introX--;
                     if (introX < 0) introX = menuSizes[introY] - 1;
                  } else if (keyCode == 2) {
                     if (introY != 4) introX++;
                     if (introX > menuSizes[introY] - 1) introX = 0;
                  } else {
                     switch (introY) {
                        case 0: {
                           if (keyCode == 18 || keyCode == 5) {
                              boolean doAction = true;
                              // Rows are counted from 1 here.
                              switch (introX + 1) {
                                 case 1:

                                    paused = false;
                                    // Resume returns to the state saved in cursorX. Game states 7,
                                    // 8, 9, 10 and 22 wait at gameState 34 for key 5; any other
                                    // reopens the paused screen.
                                    state = cursorX;

                                    if (gameState != 7 && gameState != 8 && gameState != 10 && gameState != 22 && gameState != 9) {
                                       openScreen(pausedScreen, 1, anchorX, 7);
                                       doAction = false;
                                    } else {
                                       gameState = 34;
                                    }
                                    switch (gameState) {
                                       case 15:
                                       case 16:
                                          openScreen(14, 0, anchorX, 0);
                                          doAction = false;
                                          break;
                                       default:
                                          break;
                                    }
                                    break;

                                 // Rows 2 and 5 both open confirmation page 6. exitSelected
                                 // records which one, so page 6 either leaves or restarts.
                                 case 2:
                                    exitSelected = false;
                                    introX = 0;
                                    menuTitleId = 42;
                                    introY = 6;
                                    break;

                                 case 3: {
                                    menuTitleId = 31;
                                    introY = 3;
                                    introX = 0;
                                    break;
                                 }

                                 case 4: {
                                    introY = 4;
                                    needsRedraw = true;
                                    leftSoftKey = -1;
                                    rightSoftKey = 2;
                                    break;
                                 }
                                 case 5:
                                    exitSelected = true;
                                    introX = 0;
                                    menuTitleId = 42;
                                    introY = 6;
                                    break;

                                 default:
                                    break;
                              }
                              // Plays the click for every choice except a resume that reopened a
                              // screen.
                              if (doAction) playSound(3);
                              keyCode = 0;
                           } else if (keyCode == 19) {
                              paused = false;
                              state = cursorX;
                              if (gameState != 7 && gameState != 8 && gameState != 10 && gameState != 11
                                      && gameState != 22 && gameState != 9) {
                                 openScreen(pausedScreen, 1, anchorX, 7);
                              } else {
                                 gameState = 34;
                              }
                           }
                           break;
                        }

                        case 3: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 opens the sound page 8; other rows open page 7.
                              if (introX == 0) {
                                 introY = 8;
                                 menuTitleId = 670;
                              } else {
                                 introY = 7;
                                 menuTitleId = 39;
                                 introX = 0;
                              }
                              playSound(3);
                           } else if (keyCode == 19) {
                              menuTitleId = 25;
                              introY = 0;
                              introX = 0;
                           }
                           break;
                        }

                        case 4: {
                           if (keyCode == 19) {
                              resetAnimations();
                              menuTitleId = 25;
                              leftSoftKey = 0;
                              rightSoftKey = 2;
                              introY = 0;
                              introX = 0;
                              needsRedraw = true;
                           }
                           break;
                        }

                        case 6: {
                           if (keyCode == 18 || keyCode == 5) {
                              if (introX == 1) {
                                 if (exitSelected) {
                                    cooldown2 = -cooldown2;
                                    state = 4;
                                 } else {
                                    // Restart drops the stack to depth 0, and the transition in
                                    // state 9999 leads to the bottom row's state after a fade.
                                    frameCount = 0;
                                    bonusMode = stateTable[stateStack[frameCount]][0];
                                    state = 9999;
                                    bonusCounter = 0;
                                    paused = false;
                                    startFade(-1, 0);
                                    needsRedraw = true;
                                 }
                              } else {
                                 menuTitleId = 25;
                                 introY = 0;
                              }
                              playSound(3);
                           } else if (keyCode == 19) {
                              menuTitleId = 25;
                              introY = 0;
                              introX = 0;
                           }
                           break;
                        }

                        case 7: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 turns the flag on and any other row turns it off. The
                              // vibration runs either way.
                              pauseRequested = introX == 0;
                              vibrate(300);
                              menuTitleId = 31;
                              introY = 3;
                              introX = 0;
                              playSound(3);
                           } else if (keyCode == 19) {
                              menuTitleId = 31;
                              introY = 3;
                              introX = 0;
                           }
                           break;
                        }
                        case 8: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 turns music off. Rows 1..3 set volume 33, 66 or 100 and
                              // switch sound on.
                              if (introX == 0) {
                                 stopMusic();
                              } else {
                                 setVolume(introX == 1 ? 33 : introX == 2 ? 66 : 100);
                                 stopMusic();
                                 isLoaded = true;
                                 playSound(3);
                              }
                              menuTitleId = 31;
                              introY = 3;
                              introX = 0;
                              playSound(3);
                           } else if (keyCode == 19) {
                              menuTitleId = 31;
                              introY = 3;
                              introX = 0;
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
                  // Any key marks the menu for redraw on the next frame.
                  animating = true;
                  clearKeys();
               }
               break;
            }

            case 27: {
               updateDialog();
               break;
            }

            case 28: {
               switch (updateDialog()) {
                  case 24:
                     frameCount -= 2;
                     state = stateTable[stateStack[frameCount]][0];
                     break;
                  case 25:
                     // Confirm leaves through the transition to state 23.
                     state = 9999;
                     bonusMode = 23;
                     bonusCounter = 0;
                     break;
                  default:
                     break;
               }
               break;
            }

            case 29: {
               // Sound setup
               switch (updateDialog()) {
                  case 24:
                     if (isLoaded) {
                        stopMusic();
                        choiceC = 0;
                     }
                     // Depth 1 means the dialog came straight from startup, so the title screen
                     // follows; otherwise two entries are popped.
                     if (frameCount == 1) {
                        state = 9;
                     } else {
                        frameCount -= 2;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     resetDialog();
                     break;
                  case 25:
                     stopMusic();
                     isLoaded = true;
                     Animation.loadSound("/3", 3);
                     playSound(3);
                     Animation.updateSounds();
                     choiceC = 1;
                     if (frameCount == 1) {
                        state = 9;
                     } else {
                        frameCount -= 2;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     resetDialog();
                     break;
                  case 31:
                     choiceC = 0;
                     if (isLoaded) {
                        stopMusic();
                     }

                     if (frameCount == 1) {
                        state = 9;
                     } else {
                        frameCount -= 2;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     resetDialog();
                     break;
                  case 32:
                  case 33:
                  case 34:
                     stopMusic();
                     isLoaded = true;

                     setVolume(state == 32 ? 33 : state == 33 ? 66 : 100);
                     choiceC = state == 32 ? 1 : state == 33 ? 2 : 3;
                     Animation.loadSound("/3", 3);
                     playSound(3);
                     Animation.updateSounds();
                     openScreen(13, 0, anchorX, 7);
                     Animation.updateSounds();

                     if (frameCount == 1) {
                        state = 9;
                     } else {
                        frameCount -= 2;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                     resetDialog();
                     break;

                  default:
                     break;
               }
               break;
            }

            case 30: {
               switch (updateDialog()) {
                  case 24:
                  case 25: {
                     pauseRequested = state == 25;
                     vibrate(300);
                     resetDialog();
                     frameCount -= 2;
                     state = stateTable[stateStack[frameCount]][0];
                     break;
                  }
                  default:
                     break;
               }
               break;
            }

            case 35: {
               // Language selection: translate the pressed keys for the selector
               int cIdButton = 0;
               // The last held key in index order wins. Every held key is released, so it is not
               // seen again.
               for (int k = 0; k != keyMap.length; k++) {
                  if (isKeyDown(k)) {
                     cIdButton = keyMap[k];
                     releaseKey(k);
                  }
               }
               // Keys 18 and 19 override the table, and 18 also releases key 5.
               if (isKeyDown(18)) {
                  cIdButton = 25;
                  releaseKey(5);
                  releaseKey(18);
               } else if (isKeyDown(19)) {
                  cIdButton = 26;
                  releaseKey(19);
               }

               LanguageSelector.paint(graphics);
               // When the selector closes, the stack resets and the transition leads to the main
               // menu.
               if (LanguageSelector.handleKey(cIdButton)) {
                  state = 9999;
                  bonusMode = 10;
                  bonusCounter = 0;
                  frameCount = 0;
               }
               break;
            }

            case 37: {
               setClip(0, 0, canvasWidth, canvasHeight);
               graphics.setColor(0x000000);
               fillRect(0, 0, canvasWidth, canvasHeight);
               // The next frame starts over at the logo.
               state = 0;
               break;
            }

            case 38: {
               updateTextScreen(38);
               drawTextScreen(38);
               break;
            }

            case 39: {
               // Level selector
               drawLevelList();
               if ((keyCode = readKey()) == 1) {
                  // cursor wraps within listStart..listLength - 1.
                  if (--cursor < listStart) cursor = listLength - 1;
                  onLevelCursorMoved();
                  if (cursor != 49) {
                  }
               } else if (keyCode == 2) {
                  if (++cursor >= listLength) cursor = listStart;
                  onLevelCursorMoved();
                  if (cursor != 49) {
                  }
               } else if (keyCode == 18 || keyCode == 5) {

                  prepareGame();

                  // The level text is 269 + id. The first character of its token 8 is the code
                  // that picks the level pack in state 44.
                  levelId = cursor;
                  helpText = getText(269 + levelId);
                  state = 41;
                  needsRedraw = true;
                  difficulty2 = 7;
                  gameState = 0;
                  aboutText = getLevelText(cursor);
                  cursor = 0;
                  code = getToken(helpText, 8).charAt(0);
                  if (levelId == 27 || levelId == 45) {
                     // These levels pick their company at random
                     code = "0789pk".charAt(randomInt(0, 9));
                  }
                  lastActionId = -1;
                  playSound(3);
               } else if (keyCode == 19) {
                  state = 38;
                  // Back returns to the text screen with cursor = listStart / 7, so a listStart of
                  // 14 gives 2.
                  cursor = listStart / 7;
                  needsRedraw = true;
               }

               if (keyCode != -1) clearKeys();
               break;
            }
            case 40:
            case 41: {
               updateTextScreen(state);
               drawTextScreen(state);
               break;
            }

            case 42: {
               updateSoundPrompt();
               break;
            }
            case 43: {
               try {
                  // The break inside try leaves the whole case, so the routing below runs only on
                  // the frame that finishes loading. Exceptions during loading are swallowed, and
                  // routing still runs.
                  if (bonusCounter < 9) {
                     loadResources(9, bonusCounter++);
                     drawLoading(bonusCounter, 9, false, true, true);
                     break;
                  }
                  drawLoading(9, 9, false, true, true);
                  finishLoading();
               } catch (final Exception ignored) {
               }
               // With a login result of -1, early mode 0 goes to state 12 at depth 1; any other
               // result opens online menu 5.
               if (loginResult == -1) {
                  if (levelProgress < 3 && difficulty2 == 0) {
                     state = 12;
                     frameCount = 1;
                     keyBuffer[frameCount] = 0;
                  } else state = 41;
               } else {
                  state = 16;
                  openMenu(5);
                  cursor = 1;
               }
               break;
            }

            case 44: {
               // Game loading, one step per frame
               final int[] is = {0, 0, 0};
               hoverIndex = -1;
               switch (loadStep) {
                  case 0: {
                     try {
                        // Menu sprites and sprites 10..12 are freed before the game sounds load. A
                        // failure here is ignored and loading continues.
                        releaseMenuSprites();
                        sprites[10] = null;
                        sprites[11] = null;
                        sprites[12] = null;
                        System.gc();
                        Animation.loadSound("/3", 0);
                        Animation.loadSound("/3", 1);
                        Animation.loadSound("/3", 2);
                        Animation.loadSound("/3", 3);
                        Animation.loadSound("/3", 12);
                        Animation.playSound(0, 1);
                     } catch (final Exception ignored) {
                     }

                     loadStep++;
                     break;
                  }

                  case 1: {
                     loadResources(8, -1);
                     loadStep++;
                     break;
                  }

                  case 2: {
                     // This is compared first, so the home level wins when separatorChar equals
                     // one of the codes below. Each letter and digit pair selects the same pack.
                     if (code == separatorChar) {
                        loadHomeLevel();
                     } else {
                        switch (code) {
                           case 'r':
                           case '0':
                              levelSpriteIndex = 8;
                              loadCompanyLevel("/11", 4, 7, 8, 3);
                              break;
                           case 'k':
                           case '9':
                              levelSpriteIndex = 7;
                              loadCompanyLevel("/10", 4, 6, 7, 2);
                              break;
                           case 'p':
                           case '8':
                              levelSpriteIndex = 6;
                              loadCompanyLevel("/9", 6, 5, 6, 1);
                              break;
                           case 'e':
                           case 'a':
                              levelSpriteIndex = 9;
                              loadCompanyLevel("/12", 6, 8, 9, 4);
                              break;
                           case 'd':
                           case '7':
                              levelSpriteIndex = 5;
                              loadCompanyLevel("/8", 1, 4, 5, 0);
                              break;
                           default:
                              break;
                        }
                     }

                     loadStep++;
                     break;
                  }

                  case 3: {
                     loadLanguageStep(3);
                     dataBlock = new DataBlock();

                     portraitAnim.setPosition(120, 60);

                     // is holds {first value, x, y}, and the same array is refilled before every
                     // create.
                     is[0] = 0;
                     is[1] = 60 + 54;
                     is[2] = 302;
                     controller = Entity.create(3, sprites[15], is);
                     controller.active = false;

                     is[0] = 0;
                     is[1] = 0;
                     is[2] = 0;
                     slots[0] = Entity.create(3, sprites[18], is);
                     slots[0].active = false;
                     slots[2] = Entity.create(3, sprites[18], is);
                     slots[2].active = false;

                     is[0] = 6;
                     is[1] = 60 + 139;
                     is[2] = 291;
                     cardEntities[3] = Entity.create(4, sprites[5], is);
                     // A card's offsets[0] shifts its player sprite sideways in step 4.
                     cardEntities[3].offsets[0] = 10;
                     is[0] = 0;
                     is[1] = -19 + 60;
                     is[2] = 291;
                     cardEntities[0] = Entity.create(4, sprites[5], is);
                     cardEntities[0].offsets[0] = -10;
                     is[0] = 2;
                     is[1] = 32 + 60;
                     is[2] = 282;
                     cardEntities[1] = Entity.create(4, sprites[5], is);
                     cardEntities[1].offsets[0] = -9;
                     is[0] = 4;
                     is[1] = 85 + 60;

                     is[2] = 282;
                     cardEntities[2] = Entity.create(4, sprites[5], is);
                     cardEntities[2].offsets[0] = 10;

                     loadStep++;
                     break;
                  }

                  case 4: {
                     // Players: own stats from the score table, opponents stored or generated
                     final byte[] scores = loadScoreTable();
                     final int[] others = new int[14];
                     // others takes the values unpacked from the int at 350 in its first slots.
                     // The shorts at 0, 35, ..., 315 go into slots 3..12, and slot 13 defaults to
                     // 500.
                     unpackValues(getInt(scores, 350), others);
                     int idx = 3;
                     for (int k = 0; k < 350; k += 35) others[idx++] = getShort(scores, k);
                     others[idx] = 500;
                     if (separatorChar != ' ') {
                        // Rows from byte 425 are 98 bytes apart. The row whose byte equals
                        // separatorChar supplies slot 13 from the short 35 bytes before it. A
                        // space separator keeps 500.
                        for (int k = 425; k < scores.length; k += 98) {
                           if ((char) scores[k] == separatorChar) {
                              others[idx] = getShort(scores, k - 35);
                              break;
                           }
                        }
                     }
                     // Row 0 holds the player's 20 values, with slots 8..13 at zero. Rows 1..3 are
                     // built only for opponents without stored stats.
                     final int[][] costs = {
                             {others[9], others[11], others[12], others[10], others[8], others[7],
                                     others[13], others[6], 0, 0, 0, 0, 0, 0, others[3], others[4], others[5],
                                     others[0], others[1], others[2]},
                             null,
                             null,
                             null
                     };
                     // create means at least one opponent must be generated. anyOpponent means at
                     // least one has stored stats.
                     final boolean create = opponentStats[0] == null || opponentStats[1] == null || opponentStats[2] == null;
                     final boolean anyOpponent = opponentStats[0] != null || opponentStats[1] != null || opponentStats[2] != null;
                     int[] create2;
                     if (anyOpponent) {
                        create2 = new int[3];
                        for (int k = 0; k < 3; k++) {
                           create2[k] = -1;
                           if (opponentStats[k] != null && characterIndex(opponentStats[k][20]) >= 0) {
                              create2[k] = opponentStats[k][20];
                           }
                        }
                        for (int k = 0; k < 3; k++) {
                           if (opponentStats[k] != null && create2[k] == -1) {
                              final int stored = opponentStats[k][20];
                              // A stored id the table does not know maps to a default row: id % 5
                              // below 64, otherwise id % 10 + 5. So 12 gives row 2 and 70 gives
                              // row 5.
                              final int idIndex = stored < 64 ? stored % 5 : stored % 10 + 5;
                              create2[k] = imageData[idIndex];
                           }
                        }
                        if (create) {
                           final int[] picked = pickCharacters(frameTime, 3, true, true);
                           int next = 0;
                           // Each missing slot takes the first picked id not yet used. An assigned
                           // id is then in create2, so the scan skips it for later slots.
                           for (int k = 0; k < 3; k++) {
                              if (create2[k] == -1) {
                                 while (next < 3 && (picked[next] == create2[0] || picked[next] == create2[1] || picked[next] == create2[2])) next++;
                                 create2[k] = picked[next];
                              }
                           }
                        }
                     } else {
                        create2 = pickCharacters(frameTime, 3, true, true);
                     }
                     if (create) {
                        openPack("/14");
                        final byte[] table = (byte[]) readPackObject(0);
                        closePack();
                        final byte stride = table[0];
                        byte[] extra = null;
                        for (int k = 0; k < 3; k++) {
                           if (opponentStats[k] == null) {
                              final int row = k + 1;
                              final int id = characterIndex(create2[k]);
                              costs[row] = new int[20];
                              byte[] rows;
                              int offset;
                              // Ids from 15 up are extra characters from the record store, laid
                              // out with the built-in stride.
                              if (id >= 15) {
                                 // Character from the record store
                                 if (extra == null && (extra = loadRecord("glIKTSepc")) != null && extra.length > 1) {
                                    extra = decodeRecord(extra);
                                 }
                                 playerNames[row] = resourceNames[id - 15];
                                 rows = extra;
                                 offset = getInt(extra, 4) + 3 + (id - 15) * stride;
                              } else {
                                 // Built-in character
                                 playerNames[row] = getText(id < 5 ? id + 55 : id + 66);
                                 rows = table;
                                 offset = 1 + id * stride;
                              }

                              int j;
                              // Each row supplies 14 bytes scaled by 10: 8 go into slots 0..7 and
                              // 6 into slots 14..19, with 8..13 set to 500. A byte of 45 becomes
                              // 450.
                              for (j = 0; j < 8; j++) costs[row][j] = rows[offset++] * 10;
                              for (; j < 14; j++) costs[row][j] = 500;
                              for (; j <= 19; j++) costs[row][j] = rows[offset++] * 10;
                           }
                        }
                     }
                     setOpponents(create2);
                     openPack("/7");
                     loadSprite(6, 0, true, false);
                     loadSprite(29, 1, true, false);
                     loadSprite(7, 2, true, false);
                     sparkleVariant = randomInt(0, 6);
                     loadSprite(32, 3 + sparkleVariant, true, true);

                     cameraTarget = new Animation(sprites[32], 0, 0);
                     cameraTarget.setSequence(0, -1);
                     backgroundTile = new Animation(sprites[7], 0, 0);
                     backgroundTile.setSequence(0, 1);
                     // x is 225, or 175 in mode 6.
                     bonusSprite2 = new Animation(sprites[7], 255 - 30 + (difficulty2 == 6 ? -50 : 0), 305);
                     bonusSprite2.setSequence(2, -1);
                     entries = new String[100][2];
                     levelData = new byte[100][8];
                     dataTable = new byte[20][];

                     int n2 = 0;
                     if (create) {
                        // Generated opponents get the average level of the acting players
                        int divisor = 1;
                        int column = companyIndex(code);
                        int total;
                        if (column >= 0) {
                           if (column == 0) {
                              total = others[6];
                           } else {
                              total = others[3 + (column - 7)];
                           }
                           column += 7;
                        } else {
                           // The category order matches the first seven slots of row 0, so the
                           // player's value and stats[column] describe the same slot. Company 0
                           // likewise maps to slot 7, which holds others[6].
                           final int[] seq = {9, 11, 12, 10, 8, 7, 13};
                           column = categoryIndex(code);
                           total = others[seq[column]];
                        }
                        for (int k = 0; k < 3; k++) {
                           if (opponentStats[k] != null) {
                              divisor++;
                              total += opponentStats[k][column];
                           }
                        }
                        // This is the average over the player and each stored opponent: 600 and
                        // 400 give 500. Easy subtracts 100 with a floor of 0, and hard adds 100
                        // with a cap of 1000.
                        n2 = total / divisor;
                        if (difficulty3 == 1) {
                           //easy
                           n2 -= 100;
                           if (n2 < 0) {
                              n2 = 0;
                           }
                        } else if (difficulty3 == 3) {
                           //hard
                           n2 += 100;
                           if (n2 > 1000) {
                              n2 = 1000;
                           }
                        }
                     }
                     // Each player sits at its card's x plus the card offset, 5 px above the card.
                     // Card and player point at each other through partner.
                     for (int k = 0; k < 4; k++) {
                        is[0] = 0;
                        is[1] = cardEntities[k].x + cardEntities[k].offsets[0];
                        is[2] = cardEntities[k].y - 5;
                        players[k] = Entity.create(3, sprites[k + 9], is);
                        if (k != 0 && opponentStats[k - 1] != null) {
                           players[k].setStats(opponentStats[k - 1]);
                        } else {
                           // costs[k] exists exactly when opponentStats[k - 1] is null, the only
                           // case that reads it. Player 0 never passes through adjustStats.
                           if (k != 0) adjustStats(costs[k], n2);
                           players[k].setStats(costs[k]);
                        }
                        cardEntities[k].partner = players[k];
                        players[k].partner = cardEntities[k];
                     }
                     linkEntities(players[0], cardEntities[1]);
                     loadStep++;
                     break;
                  }

                  case 5: {

                     background = Entity.create(6, sprites[7], null);
                     background.active = true;
                     overlayHelper = Entity.create(6, sprites[7], null);
                     overlayHelper.active = true;

                     is[0] = 0;
                     is[1] = -20 + cardEntities[0].x;
                     is[2] = -24 + cardEntities[0].y;
                     // Arrows sit 20 px outside their card and 24 px above it, and offsets[0]
                     // holds the seat 0..3.
                     arrowEntities[0] = Entity.create(2, sprites[4], is);
                     arrowEntities[0].partner = cardEntities[0];
                     arrowEntities[0].offsets[0] = 0;

                     is[0] = 0;
                     is[1] = 20 + cardEntities[3].x;
                     is[2] = -24 + cardEntities[3].y;
                     arrowEntities[3] = Entity.create(2, sprites[4], is);
                     arrowEntities[3].partner = cardEntities[3];
                     arrowEntities[3].offsets[0] = 3;


                     is[0] = 0;
                     is[1] = 0;
                     is[2] = 0;
                     slots[1] = Entity.create(3, sprites[18], is);
                     slots[1].active = false;
                     slots[3] = Entity.create(3, sprites[18], is);
                     slots[3].active = false;


                     is[0] = 0;
                     is[1] = -20 + cardEntities[1].x;
                     is[2] = -24 + cardEntities[1].y;
                     arrowEntities[1] = Entity.create(2, sprites[4], is);
                     arrowEntities[1].partner = cardEntities[1];
                     arrowEntities[1].offsets[0] = 1;
                     is[0] = 0;
                     is[1] = 20 + cardEntities[2].x;
                     is[2] = -24 + cardEntities[2].y;
                     arrowEntities[2] = Entity.create(2, sprites[4], is);
                     arrowEntities[2].partner = cardEntities[2];
                     arrowEntities[2].offsets[0] = 2;

                     initBoard();
                     loadStep++;
                     break;
                  }

                  case 6: {

                     // The finished loader waits for confirm before the game entities are made and
                     // play starts in state 11.
                     if (isConfirmKey(readKey())) {
                        clearKeys();
                        keyCode = -1;

                        overlayEntity = Entity.create(7, null, null);
                        overlayEntity.active = true;
                        is[0] = 0;
                        is[1] = 0;
                        is[2] = 0;
                        statusEntity = Entity.create(9, sprites[29], is);
                        statusEntity.active = true;
                        is[0] = 0;
                        is[1] = 0;
                        is[2] = 0;
                        currentBoard = Entity.create(1, sprites[3], is);
                        currentBoard.active = false;
                        is[2] = 111;
                        bonusSprite = Entity.create(0, sprites[1], is);


                        state = 11;
                        loadStep = 0;
                     }
                     break;
                  }

                  default:
                     break;
               }
               // Progress is shown out of 5. After step 5 the bar is full, and the map title shows
               // on 5 of every 10 frames while waiting for confirm.
               if (loadStep > 0) {
                  drawLoading(loadStep - 1, 5, false, true, true);
                  if (loadStep - 1 == 5 && frameIndex % 10 < 5) {
                     drawText(0, mapTitle, 120, 248, 17);
                  }
               }
               break;
            }

            case 45: {
               updateDialog();
               break;
            }

            case 46: {
               HelpScreen.update();
               break;
            }

            case 47: {
               if ((keyCode = readKey()) != -1) {
                  // Five rows, wrapping at both ends. Back pops one level into the main menu.
                  if (keyCode == 1 && --cursor < 0) cursor = 4;
                  if (keyCode == 2 && ++cursor >= 5) cursor = 0;

                  if (keyCode == 19) {
                     state = 10;
                     frameCount--;
                     cursor = 0;
                     clearKeys();
                     break;
                  } else if (keyCode == 18 || keyCode == 5) {
                     state = 48;
                  }
                  clearKeys();
               }
               final String title = getText(102);
               final String footer = bitCounts[cursor] + getText(261);
               setClip(0, 0, canvasWidth, canvasHeight);
               graphics.setColor(0x000000);
               fillRect(0, 0, canvasWidth, canvasHeight);

               drawBackdrop();
               drawTitle(title, 120, 21, 3);
               graphics.setColor(4204448);
               // The highlight row is at y = 88 + 20 * cursor.
               graphics.fillRect(40, ((cursor * 20) + 90) - 2, 160, 11);
               arrowSprites[0].getSprite().drawFrame(graphics, 0, 40, (((cursor * 20) + 90) - 2) + 1 + 5);
               arrowSprites[1].getSprite().drawFrame(graphics, 1, 193, (((cursor * 20) + 90) - 2) + 1 + 4);

               int rowOffset = 0;
               final int firstRow = ((cursor + 2) >= 5 ? 0 : cursor - 2);
               for (int m = Math.max(0, firstRow); m < Math.min(5, cursor + (cursor < 2 ? 5 - cursor : 3)); m++) {
                  drawText(cursor == m ? 1 : 0, getText(m + 103), 120, 96 + rowOffset * 20, 3);
                  rowOffset++;
               }
               drawShadowText(0, footer, 120, 320 - 80, 3);
               drawSoftKeys(0, 2);
               endFrame();
               break;
            }
            case 48: {
               updateUpload();
               break;
            }
            case 49: {
               // Item pages: 20 items a page
               if ((keyCode = readKey()) != -1) {
                  // Keys 1/3 and 2/4 both move the cursor, wrapping over 0..19.
                  if (keyCode == 1 || keyCode == 3) {
                     if (--cursor < 0) cursor = 19;
                     onItemCursorMoved();
                     needsRedraw = true;
                  }
                  if (keyCode == 2 || keyCode == 4) {
                     if (++cursor >= 20) cursor = 0;
                     onItemCursorMoved();
                     needsRedraw = true;
                  }

                  // Back leaves through the transition to state 47.
                  if (keyCode == 19) {
                     prepareShop();
                     cursor = 0;
                     state = 9999;
                     bonusMode = 47;
                     bonusCounter = 0;
                     clearKeys();
                     needsRedraw = true;
                     break;
                  }
                  clearKeys();
               }
               final int firstItem = 20 * pageIndex;
               setClip(0, 0, canvasWidth, canvasHeight);
               graphics.setColor(0x000000);
               fillRect(0, 0, canvasWidth, canvasHeight);
               Entity.drawAll(-1);
               // Items are drawn in layers by rowFlags 0..4, so higher values end on top. rowFlags
               // is indexed by absolute item, firstItem + 0..19.
               for (int level = 0; level < 5; level++) {
                  for (int row = firstItem; row < firstItem + 20; row++) {
                     if (rowFlags[row] == level) {
                        drawItem(row % 20, false, false);
                        if (isItemOwned(pageIndex, row % 20))
                           drawItem(row, true, false);
                     }
                  }
               }
               String details;
               if (isItemOwned(pageIndex, cursor)) {
                  drawItem(pageIndex * 20 + cursor, true, true);
                  drawItem(pageIndex * 20 + cursor, true, false);
                  drawHeading(0, hintText, 120, 19, 17);
                  drawText(0, textRenderer.fitText(titleText, 124), 99, 42, 16);
                  details = descriptionText;
               } else {
                  drawHeading(0, getText(63), 120, 19, 17);
                  drawItem(pageIndex * 20 + cursor, false, true);
                  drawItem(pageIndex * 20 + cursor, false, false);
                  drawText(0, textRenderer.fitText(descriptionText, 124), 99, 42, 16);
                  details = "";
               }
               final String[] lines = new String[3];
               for (int l = 0; l < 3; l++) {
                  lines[l] = "";
               }
               splitLines(textRenderer.fitText(details, 150), lines, 0, '\n');
               for (int l = 0; l < 3; l++) {
                  drawText(1, lines[l], 120, 134 + (l << 4), 17);
               }
               // Page 4 shows text 64. Other pages show (197 + page) * 10 followed by "$ ": page 0
               // gives "1970$ " and page 3 gives "2000$ ".
               final String price = new StringBuffer().append(pageIndex == 4 ? getText(64) :
                       (197 + pageIndex) * 10 + "$ ").append(getText(65)).toString();
               drawTitle(price, 120, 300, 17);
               arrowCursors[2].setPosition(23, 174);
               arrowCursors[3].setPosition(canvasWidth - 23, 174);
               arrowCursors[2].update(frameDelta >> 1);
               arrowCursors[2].draw();
               arrowCursors[3].update(frameDelta >> 1);
               arrowCursors[3].draw();
               drawSoftKeys(-1, 2);
               endFrame();
               needsRedraw = false;
               break;
            }
            case 50: {
               // Result statistics
               boolean drawPanelFlag = true;
               // Confirm goes online through menu 21 except in trial mode, without a service, or
               // on the home level with level index 99; in those cases it pops one level. Back
               // returns to the main menu.
               if ((keyCode = readKey()) != -1) {
                  if (keyCode == 18 || keyCode == 5) {
                     drawPanelFlag = false;
                     if (!trialMode && connection.isAvailable() && (code != separatorChar || levelIndex != 99)) {
                        openMenu(21);
                        needsRedraw = true;
                        state = 16;
                        frameCount = 0;
                     } else {
                        frameCount--;
                        state = stateTable[stateStack[frameCount]][0];
                     }
                  } else if (keyCode == 19) {
                     releaseResources();
                     state = 10;
                     enterMainMenu();
                     needsRedraw = true;
                  }
                  clearKeys();
               }

               if (drawPanelFlag) {
                  setClip(0, 0, 240, 320);
                  drawPanel(8, 54, 222, 155);
                  drawTitle(getText(319), 120, 21, 3);

                  int rowY = 0;
                  for (int i3 = 0; i3 < 8; i3++) {
                     String s1 = "";
                     switch (i3) {

                        case 0:
                           // Values are stored in tenths and shown with one decimal, so 57 prints
                           // as 5.7.
                           s1 = (byte) (hitStats[0][0] / 10) + "." + (byte) (hitStats[0][0] - ((byte) (hitStats[0][0] / 10)) * 10);
                           break;
                        case 1:
                           s1 = (byte) (hitStats[1][0] / 10) + "." + (byte) (hitStats[1][0] - ((byte) (hitStats[1][0] / 10)) * 10);
                           break;

                        case 2:
                           s1 = (byte) (hitStats[2][0] / 10) + "." + (byte) (hitStats[2][0] - ((byte) (hitStats[2][0] / 10)) * 10);
                           break;

                        case 3:
                           s1 = (byte) (hitStats[3][0] / 10) + "." + (byte) (hitStats[3][0] - ((byte) (hitStats[3][0] / 10)) * 10);
                           break;

                        case 4:
                           s1 = "" + hitStats[0][3];
                           break;

                        case 5:
                           s1 = "" + hitStats[0][4];
                           break;
                        case 6:
                           s1 = hitStats[0][5] + "x";
                           break;

                        default:
                           break;
                     }
                     final String displayString = s1;
                     // Empty entries are skipped and the rows close up, so case 7 never shows.
                     if (!s1.equals("")) {
                        drawText(0, getText(i3 + 320), 20, 67 + rowY * 20, 20);
                        drawText(0, displayString, 220, 67 + rowY * 20, 24);
                        rowY++;
                     }
                  }

                  graphics.setColor(0xffffff);
                  drawBar(0, 222, 240, 400);
                  drawStatsFooter();
                  if (!trialMode && connection.isAvailable() && messageCount == 0) {
                     drawSoftKeys(10, 3);
                  } else drawSoftKeys(4, -1);
                  endFrame();
               }
               break;
            }

            case 51: {
               // Messages, one page per confirm key
               boolean paginated = false;
               if ((keyCode = readKey()) != -1) {
                  if (keyCode == 5 || keyCode == 18) {
                     // Confirm steps to the next of up to 20 messages while the next one holds
                     // text. After the last message the screen is left.
                     if ((messageCount + 1) < 20 && inputBuffer[messageCount + 1] != null && inputBuffer[messageCount + 1] != "") {
                        inputBuffer[messageCount] = "";
                        messageCount++;
                        needsRedraw = true;
                     } else paginated = true;
                  }
                  clearKeys();
               }
               if (paginated) {
                  inputBuffer[messageCount] = "";
                  messageCount = 0;
                  // Mode 6 pops one level, mode 7 returns to the level list, and every other mode
                  // shows the statistics.
                  switch (difficulty2) {
                     case 6:
                        frameCount--;
                        state = stateTable[stateStack[frameCount]][0];
                        needsRedraw = true;
                        break;
                     case 7:
                        state = 39;
                        levelScroll = 0;
                        needsRedraw = true;
                        break;
                     default:
                        state = 50;
                  }
               } else if (needsRedraw) {
                  drawBox(17, 61, 207, 130, false);
                  // A leading '!' marks free text, and the rest is split over three lines. Other
                  // messages are built from fixed texts around the entry.
                  if (inputBuffer[messageCount].charAt(0) == '!') {
                     drawText(0, getText(262), 120, 80 + 43, 33);
                     String[] lineBuf;
                     (lineBuf = new String[3])[0] = (lineBuf[2] = (lineBuf[1] = ""));
                     splitLines(inputBuffer[messageCount].substring(1, inputBuffer[messageCount].length()), lineBuf, 0, '\n');
                     drawText(1, lineBuf[0], 120, 80 + 58, 33);
                     drawText(1, lineBuf[1], 120, 80 + 73, 33);
                     drawText(1, lineBuf[2], 120, 80 + 88, 33);
                  } else {
                     drawText(0, getText(262) + " " + getText(265), 120, 80 + 43, 33);
                     drawText(1, inputBuffer[messageCount] + ".", 120, 80 + 58, 33);
                     drawText(0, getText(263), 120, 80 + 73, 33);
                     drawText(0, getText(264), 120, 80 + 88, 33);
                  }

                  needsRedraw = false;
               }
               drawSoftKeys(4, -1);
               endFrame();
               break;
            }

            case 9999: {
               updateTransition();
               break;
            }

            default:
               break;
         }
         // Sounds advance on every frame, whatever the state.
         Animation.updateSounds();
      } catch (final Exception ex) {
         // Any exception in a frame sends the program to state -1, which shuts down on the next
         // frame.
         state = -1;
      }

      // canvasReady lasts one frame. isRunning is released last, so the next paint can run.
      canvasReady = false;
      isRunning = false;
   }
}
