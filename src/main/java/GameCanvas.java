import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state lives in static fields, so every instance of this canvas shares one game state;
 * lastFrameTime is the only per-instance field.
 */
public final class GameCanvas extends Canvas
                        implements Runnable
{
    static int gameState;
    static int pendingGameState;
    private static int resumeState;
    private static int previousGameState;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    static int menuDepth;
    static int[] menuStack;
    static int[] menuSelections;
    static int scrollPosition;
    private static boolean paused;
    static boolean needsRedraw;
    private static boolean menuChanged;
    private static Image titleImage;
    private static Image markerImage;
    private static Image menuBackground;
    private static int menuBackgroundBlock;
    private static int languageIndex;
    private static String languagePath;
    private static boolean soundPromptAtStart;
    private static boolean vibrationEnabled;
    private static byte[] languageChoice;
    private static long phaseTimer;
    private static int stateTimer;
    private static int elapsedTicks;
    private static long startTime;
    static Sprite[] sprites;
    static Sprite textFont;
    private static short[] fontCharMap;
    static Sprite headingFont;
    static Sprite localizedFont;
    static String activePack;
    private static int packMelody;
    private static boolean nextMelodyLoaded;
    static char packCode;
    static String packName;
    static int packTrackIndex;
    static int packItemCount;
    private static String packMessage;
    private static boolean buyEnabled;
    static boolean demoMode;
    private static int[] colors;
    static SoundEngine selectMarker;
    static SoundEngine pickMarker;
    static SoundEngine iconAnimation;
    private static int commandStep;
    private static GameObject stageObject;
    private static GameObject currentBoard;
    static GameObject[] players;
    private static GameObject[] cardEntities;
    static GameObject[] arrowEntities;
    static GameObject flashEffect;
    private static GameObject cursorHelper;
    private static GameObject effectEmitter;
    private static GameObject overlayEntity;
    private static GameObject controller;
    private static GameObject[] carriers;
    private static GameObject statusEntity;
    private static boolean bannerVisible;
    private static SoundEngine bonusIcon;
    private static SoundEngine bonusEffect;
    static SoundEngine iconSprite;
    static SoundEngine avatarSprite;
    static String[] playerNames;
    private static SoundEngine[] menuSprites;
    static SoundEngine[] arrowCursors;
    static SoundEngine[] arrows;
    static SoundEngine[] digitAnims;
    static SoundEngine hudAnimation;
    private static SoundEngine lockIcon;
    private static SoundEngine easyClearIcon;
    static SoundEngine mediumClearIcon;
    private static SoundEngine hardClearIcon;
    private static SoundEngine scorePopup;
    private static SoundEngine[] blockBarParts;
    static int loadingFrame;
    private static int barTime;
    private static MidiPlayer midiPlayer;
    private static long lastUpdateTime;
    static int gameMode;
    private static int questionNumber;
    private static int difficulty;
    private static int timeLimit;
    static int correctIndex;
    static int wrongIndex;
    static int activeIndex;
    private static int answerPoints;
    static int buzzCountdown;
    private static int rivalPlayer;
    private static int activeTimer;
    private static int rivalThreshold;
    static int categoryIndex;
    static int decadeIndex;
    static int songLevel;
    private static int playerCount;
    static int correctCount;
    private static int wrongAnswers;
    private static int lostTurns;
    static int missCount;
    private static int otherFinalist;
    private static int eliminatedA;
    private static int eliminatedB;
    static int hotPlayer;
    static int lastCategory;
    private static int[] resultValues;
    static int difficultyLevel;
    static char trackCode;
    static int avatarId;
    static byte[] avatarIds;
    static int avatarPalette;
    static int optionsLeft;
    static int usedOptions;
    static int questionIndex;
    static String[] choices;
    private static boolean tieForSecond;
    private static boolean fastMode;
    private static int awardFlags;
    private static String[][] songNames;
    private static byte[][] songInfo;
    static byte[][] songData;
    static int phase;
    static int cursor;
    private static String groupTitle;
    private static boolean introInputEnabled;
    private static String currentLabel;
    private static int soundSetting;
    private static int pickOffset;
    private static int[] pickedAnswers;
    private static int requiredMatches;
    private static byte[] songUsage;
    private static int songCount;
    private static String[] menuEntries;
    private static String descriptionText;
    private static int listEnd;
    private static int listStart;
    private static String levelData;
    private static String levelName;
    private static String revealArtist;
    private static String revealTitle;
    private static String revealYear;
    private static String[] menuTexts;
    private static long savedMediaTime;
    private static int lastSoundId;
    private static int levelId;
    private static boolean[] correctSongs;
    private static int levelTimeLeft;
    private static int targetCount;
    private static int maxMisses;
    private static int answerMode;
    static boolean comboGoal;
    private static boolean waitingForInput;
    private static int animTick;
    private static long stepTimestamp;
    private static int currentLevel;
    private static int[] bitMasks;
    private static byte levelProgress;
    private static String[] messages;
    private static byte[][] messageBadges;
    private static int messageCount;
    private static boolean bonusUsed;
    static boolean bonusActive;
    private static int bannerPhase;
    private static int bannerSpeed;
    private static int bannerY;
    private static byte[][] hitStats;
    private static boolean[] roundAwards;
    private static boolean[] perfectRounds;
    private static int perfectRoundCount;
    private static int awardCount;
    private static int[] barLevels;
    private static boolean warningShown;
    private static int textPalette;
    private static int bonusY;
    private static int cardState;
    private static int pendingScreen;
    private static int barFillWidth;
    static boolean beginnerMode;
    private static long progressMask1;
    private static long progressMask2;
    private static long progressMask3;
    private static short genreFlagsA;
    private static short genreFlagsB;
    private static short genreFlagsC;
    private static short genreFlagsD;
    private static int block2Duration;
    private static int dragState;
    private static int lives;
    private static int animY2;
    private static int block1Duration;
    private static int block0Duration;
    static int boardOffset;
    private static int dialogX;
    static SoundEngine boardAnimation;
    private static SoundEngine dialogSprite;
    static boolean fastScroll;
    private static int sparkleVariant;
    private static boolean meterDone;
    static long barHoldTime;
    private static int pendingAction;
    private static boolean languageMenuVisited;
    private static boolean firstRun;
    private static int tipIndex;
    private static boolean finished;
    private static int loadStep;
    private static String messageText;
    private static String[] messageLines;
    private static String[] tipLines;
    private static int soundVolume;
    private static boolean languageMenuEnabled;
    private static int[] keyMap;
    private static String mapTitle;
    private static int sideFlag;
    private static boolean[] blockEnabled;
    private static int effectStep;
    private static byte[] tileMap;
    private static int stepCounter;
    private static int activeBlock;
    private static int[][] spawnTable;
    private static int starCount;
    private static int[][] starPositions;
    private static int starSpeed;
    private static int[][] dropOrigins;
    private static int[] dropType;
    private static int[] dropSpeedY;
    private static int[] dropSpeedX;
    private static int[][] dropPositions;
    private static int[] dropFloors;
    private static int[] bulletType;
    private static int[] bulletSpeedY;
    private static int[] bulletSpeedX;
    private static int[][] bulletPositions;
    private static int[] bulletFloors;
    private static int[] digitValues;
    private static int[] lastDigitValues;
    private static int[][] digitPositions;
    private static int lastSecond;
    static byte[] scoreTable;
    private static String[] scoreLabels;
    static int comboCount;
    private static int loadedBank;
    private static int[] cardIndices;
    private static Image creditsImage;
    private static Graphics creditsGraphics;
    private static int headerRows;
    private static int visibleRows;
    private static byte[] tileBytesA;
    private static byte[] tileBytesB;
    static final byte[][] stateTable;
    private static char[] categoryCodes;
    private static int[] entryCounts;
    static Sprite[] avatarSprites;
    private static SoundEngine avatarPreview;
    private static int rightIndex;
    private static int leftIndex;
    private static int chosenPalette;
    private static int carouselRadius;
    static String[] extraAvatarNames;
    private static SoundEngine nameBox;
    private static boolean loadingAvatars;
    private static int[] idleSequences;
    private static int[] bitCounts;
    private static int[] pausePageSizes;
    private static int menuTitleId;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int pauseRow;
    private static int pausePage;
    private static boolean exitSelected;
    /**
     * final fixes only the reference. Since the array is public, any class can still overwrite its
     * elements.
     */
    public static final char[] trackCodes;
    public static int tableCount;
    static int tableIndex;
    static short[] rowCounts;
    static String[][] rowNames;
    static int[][] rowRanks;
    static int[][] rowScores;
    static int[][][] rowDetails;
    static int selectedRow;
    static int firstRow;
    static int[] picked;
    static int[][] opponentStats;
    static boolean fullList;
    static boolean showDetails;
    static int syncState;
    public static ServiceSession connection;
    public static final int[] mainMenuTexts;
    static char pendingChar;
    static String nameInput;
    static String codeInput;
    static String oldName;
    static int caretX;
    static byte charCycle;
    static long lastKeyTime;
    static int lastKey;
    // Letters cycled through on each numeric key, indexed by key digit
    static final char[][] glyphTable;
    public static int menuIndex;
    private static int savedGameState;
    public static int onlineScreen;
    private static int errorReturn;
    private static int listOption;
    private static int nextState;
    public static int actionCode;
    public static int step;
    public static int ratingRow;
    public static int keyCode;
    public static int result;
    public static String rightClipName;
    public static String wrongClipName;
    static String packFile;
    public static boolean directLogin;
    public static boolean loginDeclined;
    static int scrollTimer;
    static String[] expansionNames;
    static int[] expansionIds;
    static char[] expansionCodes;
    static String ownedPacks;
    static char buyPackCode;
    static boolean buyChoice;
    static int timeout;
    private static String upperText;
    private static String middleText;
    private static String lowerText;
    private static int pageIndex;
    private static byte[] itemLayers;
    private static int fadeStep;
    private static int secondBlockSeek;
    private static int firstBlockSeek;
    private static boolean soundEnabled;
    private static int[] slotIndexes;
    private static int resourceStep;
    private static int stateAfterFade;
    private static boolean helpShown;
    static boolean truncated;
    public static Graphics graphics = null;
    private static boolean suspended;
    static int state;
    static long clockMillis;
    private static boolean canvasReady;
    private static int canvasWidth = 0;
    private static int canvasHeight = 0;
    private static Display display;
    private static boolean isRunning;
    /** The game loop thread; the loop ends when this no longer names it. */
    private static Thread loop;
    static MIDlet midlet;
    private static int targetFrameTime = 62;
    /**
     * The only instance field here. A second canvas instance keeps its own value while sharing
     * everything else.
     */
    private long lastFrameTime;
    static int frameDelta;
    private static long frameStart;
    private static int accumulatedTime;
    static int frameIndex;
    private static int pressedKeys;
    private static int heldKeys;
    private static int downKeys;
    private static int newKeys;
    private static int releasedKeys;
    private static Hashtable keyActionMap;
    private static Hashtable keyActionDefaults;
    private static int scaleBase = 256;
    private static Random random;
    private static int groupSize;
    private static int[] sortIndex;
    private static int[] sortKeys;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static int angleScale = 256;
    // Right angles converted from degrees
    private static int quarterTurn = scaleAngle(90);
    private static int halfTurn = scaleAngle(180);
    private static int threeQuarterTurn = scaleAngle(270);
    private static int fullTurn = scaleAngle(360);
    /**
     * This is computed when the class initializes, not at compile time. Code that runs earlier in
     * the initializer sequence sees 0 here.
     */
    private static final int fixedScale = fixedDivide(256, 360);
    private static String currentResource;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short totalEntries;
    private static int[] entryOffsets;
    private static short fileCount;
    private static short[] firstEntries;
    private static int currentFile;
    static int entryFlag;
    private static boolean compressedFlag;
    private static byte[] skipBuffer;
    private static byte[][] chunkCache;
    private static byte[] lzmaInput;
    private static int inputLength;
    private static long rangeValue;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPosition;
    private static short[] probabilities;
    private static long nextVibrateTime;
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] strings;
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
    private static RecordStore recordStore;

    /**
     * Runs once, when the class is initialized, after every field initializer above. stateTable,
     * trackCodes, mainMenuTexts and glyphTable are blank finals, so this block must assign each of
     * them exactly once.
     */
    static
    {
        menuDepth = 0;
        needsRedraw = false;
        menuChanged = false;
        languageIndex = 0;
        languagePath = null;
        activePack = "";
        packMelody = -1;
        nextMelodyLoaded = false;
        packCode = ' ';
        packName = "";
        packTrackIndex = 99;
        packItemCount = 0;
        packMessage = "";
        buyEnabled = false;
        demoMode = false;
        // These four arrays, playerNames, blockEnabled and the first dimension of hitStats all have
        // length 4. Keep them equal when changing any of them.
        players = new GameObject[4];
        cardEntities = new GameObject[4];
        arrowEntities = new GameObject[4];
        carriers = new GameObject[4];
        playerNames = new String[4];
        menuSprites = new SoundEngine[6];
        arrowCursors = new SoundEngine[6];
        arrows = new SoundEngine[2];
        digitAnims = new SoundEngine[8];
        loadingFrame = 0;
        barTime = 0;
        midiPlayer = null;
        // Starts at -1, which is outside every array index, so it must be range-checked before use
        // as an index.
        hotPlayer = -1;
        resultValues = new int[11];
        avatarPalette = 0;
        questionIndex = -1;
        choices = new String[5];
        songNames = new String[100][2];
        songInfo = new byte[100][8];
        // Only the outer array of 20 is created. Each row stays null until a byte array is
        // assigned to it, so a row must be set before it is indexed.
        songData = new byte[20][];
        cursor = 0;
        pickOffset = 3;
        pickedAnswers = new int[5];
        // Sized from songInfo, so it always has one flag per record row (100 here) and follows
        // any change to that row count.
        songUsage = new byte[songInfo.length];
        songCount = -1;
        lastSoundId = -1;
        correctSongs = new boolean[20];
        levelTimeLeft = -1;
        waitingForInput = false;
        animTick = 0;
        bitMasks = new int[25];
        messages = new String[20];
        // Each of the 20 options gets a two-byte row, matching the 20 entries of messages and
        // correctSongs. bitMasks has 25 slots.
        messageBadges = new byte[20][2];
        bannerPhase = 0;
        bannerSpeed = 0;
        bannerY = 0;
        hitStats = new byte[4][11];
        // Both flag arrays have 11 entries, the same as the inner rows of hitStats and
        // resultValues.
        roundAwards = new boolean[11];
        perfectRounds = new boolean[11];
        barLevels = new int[22];
        textPalette = 0;
        bonusY = 0;
        pendingScreen = 0;
        beginnerMode = false;
        block0Duration = 0;
        boardOffset = 344;
        fastScroll = false;
        languageMenuVisited = false;
        firstRun = true;
        finished = false;
        // Names and descriptions are parallel arrays of 14. keyMap stays null until it is
        // assigned elsewhere, so it must be checked before indexing.
        messageLines = new String[14];
        tipLines = new String[14];
        keyMap = null;
        mapTitle = "";
        sideFlag = 0;
        blockEnabled = new boolean[4];
        tileMap = new byte[]{0, 4, 127, 8, 127, 127, 1, 6, 127, 127, 127, 10, 7, 127, 5, 11, 127, 14, 3, 9, 127, 127, 127,
                13, 2};
        stepCounter = 0;
        activeBlock = 0;
        // There are 36 two-value pairs. The second values run from -85 to 119 and are negative in
        // several entries.
        spawnTable = new int[][]{{10, 110}, {100, 74}, {65, 52}, {120, 72}, {120, -30}, {140, 20}, {55, 100}, {90, -80},
                {200, -40}, {30, 20}, {75, 70}, {180, 90}, {45, 90}, {170, 60}, {210, 100}, {10, 10}, {90, 94},
                {65, 119}, {40, -55}, {129, -75}, {140, -38}, {55, 95}, {90, -85}, {200, 15}, {120, 110}, {15, 30},
                {8, -10}, {135, 90}, {90, -40}, {200, 100}, {100, 110}, {115, 30}, {8, -10}, {35, 90}, {190, -40},
                {70, 100}};
        starCount = 20;
        starSpeed = 2;
        // There are 28 pairs. Entries 7 to 13 repeat entries 0 to 6, and entries 21 to 27 repeat
        // entries 14 to 20. In the first half the first value is negative (-20 to -1); in the
        // second half it is 241 to 260.
        dropOrigins = new int[][]{{-5, 40}, {-10, 80}, {-5, 175}, {-20, 60}, {-1, 55}, {-10, 115}, {-15, 90}, {-5, 40},
                {-10, 80}, {-5, 175}, {-20, 60}, {-1, 55}, {-10, 115}, {-15, 90}, {245, 140}, {250, 80}, {245, 75},
                {260, 160}, {241, 55}, {250, 15}, {255, 190}, {245, 140}, {250, 80}, {245, 75}, {260, 160}, {241, 55},
                {250, 15}, {255, 190}};
        lastSecond = 0;
        scoreTable = null;
        // Starts as three empty strings rather than nulls, so each line can be drawn or measured
        // before any text is set.
        scoreLabels = new String[]{"", "", ""};
        loadedBank = -1;
        cardIndices = null;
        visibleRows = -1;
        // tileBytesA and tileBytesB start with equal contents but are separate arrays,
        // so writing into tileBytesB leaves tileBytesA unchanged.
        tileBytesA = new byte[]{29, 15, 15, 0, -1, 11, 12};
        tileBytesB = new byte[]{29, 15, 15, 0, -1, 11, 12};
        // Holds 30 rows. Row 16 is the tileBytesA array itself, not a copy, so any write to
        // tileBytesA also shows through stateTable[16]. Being final only fixes the outer
        // reference; the rows stay writable.
        stateTable = new byte[][]{{10, 29, 29, 0, -1, 1, 6, 2, 3, 26, 28, 4, 5, 7}, {12, 33, 33, 0, 2, 21, 22, 23},
                {13, 38, 38, 0, 2, 16, 29, 10}, {16, 37}, {18, 39, 39, 0, 2, 24}, {20, 41, 41, 0, 2, 24}, {15, 34},
                {21, 43, 27, 0, 2, 11, 12}, {7, 15, 14, 0, -1, 11, 12}, {3, 11}, {22, 92, 27, 0, 2, 11, 12}, {24, 7},
                {25, 6}, {26, 93, 93, 0, 2, 14, 4, 15, 7}, {27, 38, 38, 0, 2, 16, 29}, {28, 29, 27, 0, 2, 11, 12}, tileBytesA,
                {31, 21}, {32, 17}, {33, 18}, {34, 19}, {40, 30}, {40, 31}, {38, 32, 32, 0, 2, 24}, {52, 49},
                {45, 35, 35, 0, 2, 26, 27}, {46, 100, 100, 0, 2, 24}, {47, 102, 102, 0, 2, 24}, {17, 36},
                {30, 91, 91, 0, 2, 11, 12}};
        categoryCodes = new char[]{'7', '8', '9', '0', 'p', 'k', 'e', 'r', 'd', 'a'};
        entryCounts = new int[]{10, 4, 5, 8};
        avatarSprites = null;
        extraAvatarNames = null;
        idleSequences = new int[]{3, 6, 9, 10, 11, 12, 13};
        pausePageSizes = new int[]{5, 0, 0, 2, 0, 0, 2, 2, 2};
        // Has the same ten characters as categoryCodes in a different order, plus '#' at the end.
        trackCodes = new char[]{'7', '8', '9', '0', 'a', 'd', 'p', 'r', 'k', 'e', '#'};
        // Must equal trackCodes.length (11). It is a separate, writable field, so it does not
        // follow changes to the array.
        tableCount = 11;
        tableIndex = -1;
        picked = new int[3];
        opponentStats = new int[3][];
        syncState = 0;
        connection = null;
        mainMenuTexts = new int[]{151, 148, 153, 156};
        pendingChar = '\0';
        nameInput = "";
        codeInput = "";
        oldName = "";
        caretX = 0;
        charCycle = 0;
        lastKeyTime = 0L;
        lastKey = 0;
        // Rows run from 1 to 5 entries, and each ends with its own digit. An index that cycles
        // through a row must wrap at that row's length, not at a fixed count.
        glyphTable = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        menuIndex = 0;
        savedGameState = 0;
        onlineScreen = 1;
        nextState = -1;
        actionCode = -1;
        step = 0;
        ratingRow = 0;
        // MIDP game action constants are positive and getGameAction returns 0 for no action, so -1
        // matches no real game action.
        keyCode = -1;
        result = -1;
        directLogin = true;
        loginDeclined = true;
        expansionNames = null;
        expansionIds = null;
        expansionCodes = null;
        ownedPacks = "m";
        buyPackCode = ' ';
        slotIndexes = new int[]{15, 1, 3, 4, 5, 13, 17, 33};
        resourceStep = -1;
        helpShown = false;
        truncated = false;
        random = new Random();
    }

   /**
    * Runs one frame: it reads the next key into keyCode, where -1 means none, then runs the
    * handler for gameState. Handlers set gameState for the next frame.
    */
   private static void updateFirstRound() {
      keyCode = nextPressedKey();
      checkPause();
      // Outside the intro, the host's play mode follows the buzzer: mode 2 for players 0 and 1,
      // and mode 0 otherwise, including activeIndex -1.
      if (gameState != 1) {
         if (activeIndex != 0 && activeIndex != 1) {
            controller.animation.setTransform(0);
         } else {
            controller.animation.setTransform(2);
         }
      }

      stateSwitch:
      switch(gameState) {
      case 0: {
         reloadLevel(true);
         bonusUsed = true;
         awardFlags = 7;
         wrongAnswers = 0;
         questionNumber = -1;
         correctCount = 0;
         missCount = 0;
         tieForSecond = false;
         // categoryIndex gives -1 when trackCode has no direct slot. The value then comes from
         // computeStat instead of stats[slot + 7].
         int slot = categoryIndex(trackCode);
         boolean directSlot = slot != -1;
         if (!directSlot) {
            slot = digitValue(trackCode);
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

            int stat;
            if (directSlot) {
               stat = players[i].stats[slot + 7];
            } else {
               stat = players[i].getStat(slot);
            }

            if (stat > best) {
               best = stat;
            }
         }

         for(int i = 0; i < 11; ++i) {
            resultValues[i] = 0;
         }

         // All 11 entries are cleared first, then entry 8 holds the best of players 1 to 3.
         resultValues[8] = best;
         stageObject.fill = 0;
         stageObject.active = true;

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
         introInputEnabled = false;
         // State 0 only prepares; the intro runs from state 1 on the next frame.
         gameState = 1;
         phaseTimer = 0L;
         playTrack(false);
         setLanesToAnim0();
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
            players[1].owner.playSequence(players[1].owner.idleSequence, -1);
            players[2].owner.playSequence(players[2].owner.idleSequence, -1);
            players[3].owner.playSequence(players[3].owner.idleSequence, -1);
            players[0].owner.playSequence(players[0].owner.idleSequence, -1);
            controller.playSequence(0, 1);
            controller.active = false;
            SoundEngine.queueStop(0);
            SoundEngine.queueStop(0);
            clearInput();
            fastMode = false;
            endAnswerEffect();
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
            resetActor(carriers[0]);
            resetActor(carriers[1]);
            resetActor(carriers[2]);
            resetActor(carriers[3]);
            bonusUsed = false;
         }

         fastMode = true;
         updateIntro();
         elapsedTicks += frameDelta;
         // Only phases 5 and 6 leave this inner switch with a plain break, which runs the host
         // slide code below; every other phase skips it with break stateSwitch. Phase 2 adds 2, so
         // phase 3, which does nothing, is never entered.
         switch(phase) {
         case 0:
            ++phase;
            introInputEnabled = true;
            elapsedTicks = 0;
            setLanesToAnim0();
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
            setLanesToAnim2();
            break stateSwitch;
         case 3:
         default:
            break stateSwitch;
         case 4:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) <= 8000L && keyCode != 5) {
               break stateSwitch;
            }

            ++phase;
            introInputEnabled = true;
            phaseTimer = 0L;
            elapsedTicks = 0;
            setLanesToAnim0();
            clearInput();
            break stateSwitch;
         case 5:
            introInputEnabled = false;
            dragState = 0;
            endAnswerEffect();
            effectEmitter.active = true;
            phaseTimer += frameDelta;
            elapsedTicks = 0;
            ++phase;
            setLanesToAnim2();
            finished = false;
            clearInput();
            break;
         case 6:
            break;
         case 7:
            introInputEnabled = true;
            if (elapsedTicks > 8000) {
               ++phase;
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 8:
            // This falls through into phase 9 so the first animation step runs on the same frame
            // the message is set. Phases 13, 18 and 23 do the same for the next player.
            currentLabel = getDecadeLabel(1, true);
            ++phase;
            elapsedTicks = 0;
            introInputEnabled = false;
         case 9:
            players[1].active = true;
            players[1].owner.active = true;
            players[1].owner.setArrowActive(true);
            players[1].selected = true;
            players[1].playAndHold(3, 1);
            // The card and arrow slide in first, and the player piece starts only when both are
            // done. carriers[0..2] are shared by all four introductions, so they are stopped before
            // the next phase reuses them.
            animateCarry(carriers[0], cardEntities[0], true, 41, 291);
            animateCarry(carriers[1], arrowEntities[0], false, 21, 267);
            if (isActorDone(carriers[0]) && isActorDone(carriers[1])) {
               animateCarry(carriers[2], players[1], true, cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
               if (isActorDone(carriers[2])) {
                  elapsedTicks = 0;
                  introInputEnabled = false;
                  controller.animation.setTransform(2);
                  controller.playSequence(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  resetActor(carriers[0]);
                  resetActor(carriers[1]);
                  resetActor(carriers[2]);
               }
            }

            // The key 5 skip must place pieces exactly where the slides end. The arrow target 21,
            // 267 is the card at 41, 291 moved by -20, -24, which is the same snap as below.
            if (keyCode == 5) {
               elapsedTicks = 0;
               introInputEnabled = false;
               controller.animation.setTransform(2);
               controller.playSequence(3, 1);
               phaseTimer = 0L;
               ++phase;
               clearInput();
               cardEntities[0].setPosition(41, 291);
               players[1].setPosition(cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
               arrowEntities[0].setPosition(cardEntities[0].screenX - 20, cardEntities[0].screenY - 24);
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
            }
            break stateSwitch;
         case 10:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 500L) {
               introInputEnabled = true;
               players[1].playSequence(13, -1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 11:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               setLanesToAnim2();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 12:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            setLanesToAnim0();
            elapsedTicks = 0;
            ++phase;
            controller.animation.setTransform(0);
            controller.playSequence(1, -1);
            clearInput();
            break stateSwitch;
         case 13:
            introInputEnabled = false;
            currentLabel = getDecadeLabel(0, false);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 14:
            players[0].active = true;
            players[0].owner.active = true;
            players[0].owner.setArrowActive(true);
            players[0].selected = true;
            players[0].playAndHold(3, 1);
            animateCarry(carriers[0], cardEntities[1], false, 92, 282);
            // The arrow target 72, 258 is card 92, 282 moved by -20, -24. Pieces on the right half
            // use +20 instead.
            animateCarry(carriers[1], arrowEntities[1], true, 72, 258);
            if (isActorDone(carriers[0]) && isActorDone(carriers[1])) {
               animateCarry(carriers[2], players[0], false, cardEntities[1].screenX - 9, cardEntities[1].screenY - 5);
               if (isActorDone(carriers[2])) {
                  elapsedTicks = 0;
                  introInputEnabled = false;
                  controller.animation.setTransform(2);
                  controller.playSequence(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  resetActor(carriers[0]);
                  resetActor(carriers[1]);
                  resetActor(carriers[2]);
               }
            }

            if (keyCode == 5) {
               controller.animation.setTransform(2);
               controller.playSequence(3, 1);
               phaseTimer = 0L;
               introInputEnabled = false;
               ++phase;
               clearInput();
               cardEntities[1].setPosition(92, 282);
               players[0].setPosition(cardEntities[1].screenX - 9, cardEntities[1].screenY - 5);
               arrowEntities[1].setPosition(cardEntities[1].screenX - 20, cardEntities[1].screenY - 24);
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
            }
            break stateSwitch;
         case 15:
            if ((phaseTimer += frameDelta) > 500L) {
               introInputEnabled = true;
               players[0].playSequence(13, -1);
               players[1].playSequence(3, 1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 16:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               setLanesToAnim2();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 17:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            setLanesToAnim0();
            elapsedTicks = 0;
            ++phase;
            controller.animation.setTransform(0);
            controller.playSequence(1, -1);
            clearInput();
            break stateSwitch;
         case 18:
            introInputEnabled = false;
            currentLabel = getDecadeLabel(2, false);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 19:
            players[2].active = true;
            players[2].owner.active = true;
            players[2].owner.setArrowActive(true);
            players[2].selected = true;
            players[2].playAndHold(3, 1);
            animateCarry(carriers[0], cardEntities[2], false, 145, 282);
            animateCarry(carriers[1], arrowEntities[2], true, 165, 258);
            if (isActorDone(carriers[0]) && isActorDone(carriers[1])) {
               animateCarry(carriers[2], players[2], false, cardEntities[2].screenX + 10, cardEntities[2].screenY - 5);
               if (isActorDone(carriers[2])) {
                  elapsedTicks = 0;
                  introInputEnabled = false;
                  controller.animation.setTransform(0);
                  controller.playSequence(3, 1);
                  phaseTimer = 0L;
                  ++phase;
                  resetActor(carriers[0]);
                  resetActor(carriers[1]);
                  resetActor(carriers[2]);
               }
            }

            if (keyCode == 5) {
               controller.playSequence(3, 1);
               phaseTimer = 0L;
               introInputEnabled = false;
               ++phase;
               clearInput();
               cardEntities[2].setPosition(145, 282);
               players[2].setPosition(cardEntities[2].screenX + 10, cardEntities[2].screenY - 5);
               arrowEntities[2].setPosition(cardEntities[2].screenX + 20, cardEntities[2].screenY - 24);
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
            }
            break stateSwitch;
         case 20:
            if ((phaseTimer += frameDelta) > 500L) {
               introInputEnabled = true;
               players[1].playSequence(3, 1);
               players[0].playSequence(3, 1);
               players[2].playSequence(13, -1);
               phaseTimer = 0L;
               ++phase;
            }
            break stateSwitch;
         case 21:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               setLanesToAnim2();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 22:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            // Here any held key advances, not just key 5.
            if (!isValidId(nextPressedKey()) && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            setLanesToAnim0();
            elapsedTicks = 0;
            controller.playSequence(1, -1);
            ++phase;
            clearInput();
            break stateSwitch;
         case 23:
            introInputEnabled = false;
            currentLabel = getDecadeLabel(3, true);
            elapsedTicks = 0;
            ++phase;
            clearInput();
         case 24:
            players[3].active = true;
            players[3].owner.active = true;
            players[3].owner.setArrowActive(true);
            players[3].selected = true;
            players[3].playAndHold(3, 1);
            animateCarry(carriers[0], cardEntities[3], true, 199, 291);
            animateCarry(carriers[1], arrowEntities[3], false, 219, 267);
            if (isActorDone(carriers[0]) && isActorDone(carriers[1])) {
               animateCarry(carriers[2], players[3], false, cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
               if (isActorDone(carriers[2])) {
                  elapsedTicks = 0;
                  introInputEnabled = false;
                  controller.animation.setTransform(0);
                  phaseTimer = 0L;
                  ++phase;
                  resetActor(carriers[0]);
                  resetActor(carriers[1]);
                  resetActor(carriers[2]);
               }
            }

            if (keyCode == 5) {
               controller.playSequence(3, 1);
               phaseTimer = 0L;
               introInputEnabled = false;
               ++phase;
               clearInput();
               cardEntities[3].setPosition(199, 291);
               players[3].setPosition(cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
               arrowEntities[3].setPosition(cardEntities[3].screenX + 20, cardEntities[3].screenY - 24);
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
            }
            break stateSwitch;
         case 25:
            if ((phaseTimer += frameDelta) > 500L) {
               introInputEnabled = true;
               players[1].playSequence(3, 1);
               players[0].playSequence(3, 1);
               players[2].playSequence(3, 1);
               players[3].playSequence(13, -1);
               controller.playSequence(2, 1);
               ++phase;
               phaseTimer = 0L;
            }
            break stateSwitch;
         case 26:
            if ((phaseTimer += frameDelta) > 500L) {
               phaseTimer = 0L;
               ++phase;
               setLanesToAnim2();
               elapsedTicks = 0;
            }
            break stateSwitch;
         case 27:
            introInputEnabled = false;
            if ((phaseTimer += frameDelta) > 200L) {
               phaseTimer = 0L;
            }

            // The last player's pause is shorter: 3000 instead of 8000.
            if (keyCode != 5 && elapsedTicks <= 3000) {
               break stateSwitch;
            }

            setLanesToAnim0();
            ++phase;
            elapsedTicks = 0;
            clearInput();
            break stateSwitch;
         case 28:
            controller.playSequence(1, -1);
            ++phase;
            elapsedTicks = 0;
            break stateSwitch;
         case 29:
            introInputEnabled = false;

            for(int i = 0; i < 4; ++i) {
               players[i].playSequence(0, 1);
            }

            moveController(120, 229);
            if (controllerArrived()) {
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
               controller.playSequence(0, -1);
            }
            break stateSwitch;
         case 30:
            SoundEngine.queueStop(0);
            // While levelProgress is below 1, leaving phase 30 sets gameMode to 3 and restarts
            // at state 0 instead of reaching phase 31.
            if (levelProgress < 1) {
               if (elapsedTicks <= 3000 && !isValidId(nextPressedKey())) {
                  break stateSwitch;
               }

               gameMode = 3;
               gameState = 0;
               break stateSwitch;
            }

            if (elapsedTicks <= 3000 && !isValidId(nextPressedKey())) {
               break stateSwitch;
            }

            ++phase;
            break stateSwitch;
         case 31:
            bonusIcon.play(0, 1);
            setLanesToAnim0();
            fastMode = false;
            controller.active = true;
            controller.playSequence(0, 1);
            controller.setPosition(120, 229);
            bonusUsed = false;
            bonusActive = false;
            awardFlags = 7;
            wrongAnswers = 0;
            questionNumber = -1;
            correctCount = 0;
            missCount = 0;
            stageObject.fill = 0;
            stageObject.active = true;
            // levelProgress is raised to 1 only once, so later games skip the phase 30 restart.
            if (levelProgress < 1) {
               levelProgress = 1;
               saveProgress();
            }

            for(int i = 0; i < 4; ++i) {
               players[i].active = true;
               cardEntities[i].active = true;
               arrowEntities[i].stats[1] = 5;
               arrowEntities[i].active = true;
               players[i].selected = true;
               players[i].playSequence(0, 1);
            }

            effectEmitter.active = false;
            computeResults(difficultyLevel, 0);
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
               controller.playSequence(5, 1);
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
            controller.playAndHold(2, 1);
         }

         // keyCode -1 means no key. Without a key, the phase advances only once the slide has
         // ended and the queued host frame has finished.
         if (keyCode == -1 && (!finished || !controller.animation.isFinished())) {
            break;
         }

         // dragState is reset so the next phase that reaches this code replays the slide from the
         // start.
         dragState = 0;
         controller.active = true;
         setLanesToAnim0();
         elapsedTicks = 0;
         introInputEnabled = true;
         ++phase;
         controller.playSequence(1, -1);
         clearInput();
         break;
      }
      case 2:
         updateSplash();
         break;
      case 3:
         ScreenController.update();
         break;
      case 5:
         ScreenController.update();
         break;
      case 6:
         prepareQuestion();

         for(int i = 0; i < 4; ++i) {
            if (players[i] != null) {
               players[i].selected = true;
            }
         }

         answerPoints = 1000;
         playerCount = 4;
         gameState = 19;
         stateTimer = 2000;
         currentBoard.active = false;
         break;
      case 7:
         bonusActive = false;
         endTurn();

         for(int i = 1; i < 4; ++i) {
            if (players[i] != null && players[i].selected) {
               // Zeroing the player's own count for one call makes leadingPlayer return the leader
               // among the others. The count is restored straight after.
               int ownWins = players[i].stats[24];
               players[i].stats[24] = 0;
               int leaderWins = players[leadingPlayer()].stats[24];
               players[i].stats[24] = ownWins;
               players[i].evaluate(leaderWins, playerCount == 1);
               int skill = bestSkill(i);
               // categoryIndex indexes stats from 0 and decadeIndex from 7, as in state 8. A non-digit
               // code compares the best skill with categoryIndex; a digit code or 'a' compares skill -
               // 7 with decadeIndex. A match gives a 10% chance to sit this question out.
               if ((!isDigitMode() && skill == categoryIndex || (isDigitMode() || trackCode == 'a') && skill - 7 == decadeIndex) && randomRange(0, 100) < 10) {
                  players[i].selected = false;
                  players[i].playSequence(13, -1);
               }

               // The last correct answerer, hotPlayer, also has a 10% chance to sit out.
               if (i == hotPlayer && randomRange(0, 100) < 10) {
                  players[i].selected = false;
                  players[i].playAndHold(9, 1);
               }
            }
         }

         // The countdown starts at 10000 and state 8 lowers it by frameDelta. activeIndex -1 means
         // nobody has buzzed yet.
         startPlayback();
         buzzCountdown = 10000;
         activeIndex = -1;
         SoundEngine.queuePrepare(0, 1);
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
                  if (players[i].animation.getSequenceId() == 0) {
                     if (i == leadingPlayer()) {
                        boolean clearLead = true;

                        for(int p = 0; p < 4; ++p) {
                           // The leader counts as clearly ahead only when it beats every other
                           // player by more than the margin: 2 on gameMode 0, otherwise 1. With
                           // a margin of 2, a lead of 5 to 3 is not clear, but 6 to 3 is.
                           if (players[p] != null && p != i && players[i].stats[24] <= players[p].stats[24] + (gameMode == 0 ? 2 : 1)) {
                              clearLead = false;
                           }
                        }

                        if (clearLead && 15 > randomRange(0, 100)) {
                           players[i].playAndHold(9, 1);
                        }
                     } else if (10 > randomRange(0, 100) && players[i].stats[24] <= players[leadingPlayer()].stats[24] - (gameMode == 0 ? 3 : 2)) {
                        players[i].playSequence(8, -1);
                     } else if (elapsed > 1500L && (players[i].stats[7 + decadeIndex] <= 300 || categoryIndex != 7 && players[i].stats[0 + categoryIndex] <= 300) && 5 > randomRange(0, 100)) {
                        players[i].playAndHold(11, 1);
                     } else if (elapsed > 1500L && (players[i].stats[7 + decadeIndex] >= 700 || categoryIndex != 7 && players[i].stats[0 + categoryIndex] >= 700)) {
                        players[i].playAndHold(9, 1);
                     } else if (5 > randomRange(0, 100) && gameMode == 0) {
                        players[i].playAndHold(10, 1);
                     } else if (20 > randomRange(0, 100)) {
                        players[i].playAndHold(2, 1);
                     }
                  } else if (players[i].animation.getSequenceId() == 10 && buzzCountdown > players[i].rating + 1000) {
                     players[i].playAndHold(11, 1);
                  } else if (players[i].animation.getSequenceId() == 2 && 20 > randomRange(0, 100)) {
                     players[i].playSequence(0, 1);
                  }
               }
            }
         }

         updateMeter();
         // The countdown ran out with nobody buzzing. focusIndex -2 sends state 10 to its reveal
         // branch.
         if (buzzCountdown <= 0) {
            if (players[0].selected) {
               ++hitStats[1][4];
            }

            gameState = 10;
            currentBoard.focusIndex = -2;
            registerHit(-1, 0);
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
            int sum = total + buzzCountdown / 100;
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
                  // where buzzCountdown lies in 4951..5000. A rating of -1 means the player is
                  // out and is never announced.
                  if (player.rating != -1 && buzzCountdown <= player.rating + 1000 && buzzCountdown > player.rating + 1000 - frameDelta) {
                     player.playSequence(10, 1);
                     if (difficultyLevel == 1 || difficultyLevel == 2) {
                        flashEffect.animation.setPosition(player.screenX + 7, player.screenY - 63);
                        flashEffect.playSequence(i, 1);
                     }

                     if (difficultyLevel == 1) {
                        // This divides by frameDelta, so it relies on frameDelta never being zero;
                        // frameDelta 50 stores 10.
                        player.stats[27] = 500 / frameDelta;
                     }
                  }

                  // Every AI whose rating has been reached overwrites buzzer, so when several get
                  // there on the same frame the highest index wins.
                  if (buzzCountdown <= player.rating) {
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
               if (players[i].animation.getSequenceId() == 13 || i == hotPlayer && players[i].animation.getSequenceId() == 9 && !players[i].selected) {
                  players[i].playAndHold(11, 1);
               }
            }

            bonusActive = false;
            SoundEngine.queueStop(0);
            queueSound(0, 1, soundVolume, 1);
            // answerPoints keeps the smallest countdown / 10 seen so far. A buzz at 6230 gives
            // 623.
            answerPoints = Math.min(answerPoints, buzzCountdown / 10);
            effectEmitter.active = true;
            players[activeIndex].playAndHold(1, 1);
            players[activeIndex].owner.playSequence(players[activeIndex].owner.idleSequence + 1, 1);
            timeLimit = 10999;
            stateTimer = 1000;
            gameState = 14;
            pendingGameState = 9;
            warningShown = false;
            break;
         }

         buzzCountdown -= frameDelta;
         // In fast mode the countdown is not waited out. Each AI still in, taken in index order,
         // either answers wrongly and drops out or sets latest to its rating. The countdown then
         // jumps to latest, so the next frame either buzzes that player or, when latest is 0, hits
         // the timeout check above.
         if (fastMode) {
            int latest = 0;

            for(int i = 1; i < 4; ++i) {
               if (players[i] != null && players[i].selected && players[i].rating > latest) {
                  if (players[i].chooseAction(optionsLeft > 0 ? 10000 / optionsLeft : 9500, 9500) != correctIndex) {
                     players[i].selected = false;
                     players[i].playAndHold(4, 1);
                     // latest keeps the rating of a correct player before this wrong one.
                     players[i].rating = -1;
                  } else {
                     latest = players[i].rating;
                  }
               }
            }

            buzzCountdown = latest;
            break;
         }

         // The bonus needs key 7 or 9, works once per cycle through bonusUsed, and only while
         // player 0 is still in.
         if (keyCode != 7 && keyCode != 9 || bonusUsed || !players[0].selected) {
            break;
         }

         clearInput();
         players[0].playSequence(12, -1);

         for(int i = 1; i < 4; ++i) {
            players[i].playAndHold(5, 1);
         }

         bonusUsed = true;
         bonusActive = true;
         resetBanner();

         // Capping ratings at countdown minus 5000 makes every AI wait at least 5000 more units:
         // with the countdown at 8000, a rating of 6000 becomes 3000.
         for(int i = 1; i < 4; ++i) {
            if (players[i] != null && players[i].selected && players[i].rating > buzzCountdown - 5000) {
               players[i].rating = buzzCountdown - 5000;
            }
         }
         break;
      }
      case 9:
         for(int i = 0; i < 4; ++i) {
            if (players[i].animation.getSequenceId() == 11 && players[i].animation.isFinished()) {
               players[i].playAndHold(5, 1);
               players[i].resetModifiers();
               if (i != hotPlayer || players[i].animation.getSequenceId() != 9 || players[i].selected) {
                  players[i].adjustStats(-1, -1, 1);
               } else {
                  players[i].adjustStats(1, -1, 1);
               }
            }
         }

         if (timeLimit < 6000 && !warningShown) {
            players[0].playAndHold(2, 1);
            warningShown = true;
            startPlayback();
         }

         if (warningShown && System.currentTimeMillis() - startTime > 10000 - buzzCountdown) {
            SoundEngine.queueStop(0);
         }

         // An answer timeout sets focusIndex to -3 rather than -2, so state 10 treats it as a
         // wrong answer and removes the player.
         if (timeLimit < 1000) {
            gameState = 10;
            players[activeIndex].playAndHold(4, 1);
            registerHit(-1, 0);
            currentBoard.focusIndex = -3;
            ++hitStats[1][3];
         }

         updateAnswering();
         break;
      case 10:
         if (correctIndex == currentBoard.focusIndex) {
            playSound(1);
            controller.playSequence(3, 1);

            for(int i = 0; i < 4; ++i) {
               players[i].playAndHold(5, 1);
            }

            addScaledPoints(players[activeIndex], answerPoints);
            players[activeIndex].playAndHold(3, 1);
            players[activeIndex].stats[24]++;
            pendingAction = 1;
            // The score is (1000 - answerPoints) * 10. answerPoints 623 scores 3770, and the
            // initial 1000 from state 6 scores 0.
            registerHit(activeIndex, (1000 - answerPoints) * 10);
            if (activeIndex == 0) {
               ++hitStats[1][1];
            }

            if (activeIndex == 0) {
               accumulateStats(23040, optionsLeft + 1, buzzCountdown, -1);
            } else {
               if (players[0].selected) {
                  accumulateStats(2560, -1, -1, -1);
               }

               clearAward(0);
            }

            currentLevel = activeIndex;
         } else if (currentBoard.focusIndex != -2) {
            playSound(2);
            controller.playSequence(4, 1);
            players[activeIndex].playAndHold(4, 1);
            wrongIndex = currentBoard.focusIndex;
            players[activeIndex].selected = false;
            // playerCount counts players still in this question; state 7 passes playerCount == 1
            // to evaluate.
            --playerCount;
            if (activeIndex == 0) {
               accumulateStats(0, -1, buzzCountdown, -1);
               vibrate(400);
               // wrongAnswers counts player 0's wrong answers. It stays 0 only in a flawless game,
               // which state 15 rewards with 1000.
               ++wrongAnswers;
               registerHit(-1, 0);
            }
         } else {
            if (activeIndex == 0) {
               accumulateStats(0, -1, buzzCountdown, -1);
               vibrate(400);
            }

            currentBoard.active = true;
            currentBoard.focusIndex = correctIndex;
         }

         // every other choice has already been ruled out
         if ((usedOptions | 1 << correctIndex) == 31) {
            currentBoard.focusIndex = correctIndex;
         }

         gameState = 11;
         currentBoard.highlighted = true;
         // This is the pause after the verdict: 200 in fast mode, 2000 otherwise. State 11 also
         // ends it on any held key.
         stateTimer = fastMode ? 200 : 2000;
         break;
      case 11:
         prepareReveal();
         if (isValidId(nextPressedKey()) || stateTimer <= 0) {
            clearInput();
            // A wrong answer sends play back to state 7 for another buzz round only while some of
            // the five choices is still open.
            if (wrongIndex != -1 && (usedOptions | 1 << correctIndex) != 31) {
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
               SoundEngine.setMediaTime(0L);
               queueSound(14, 0, soundVolume, 0);
            } else {
               setLanesToAnim2();
               waitingForInput = true;
               gameState = 16;
               SoundEngine.setMediaTime(0L);
               queueSound(14, 0, soundVolume, 0);
               players[activeIndex].playSequence(13, -1);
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

         stateTimer -= frameDelta;
         break;
      case 12:
         moveController(114, 302);
         if (keyCode != 5 && !controllerArrived()) {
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
         introInputEnabled = false;
         controller.active = true;
         if (isPlayerLeading()) {
            computeResults(difficultyLevel, 1);
         }

         setLanesToAnim2();
         break;
      case 14:
         for(int i = 0; i < 4; ++i) {
            if (players[i].animation.getSequenceId() == 11 && players[i].animation.isFinished()) {
               players[i].playAndHold(5, 1);
               players[i].resetModifiers();
               if (i != hotPlayer || players[i].animation.getSequenceId() != 9 || players[i].selected) {
                  players[i].adjustStats(-1, -1, 1);
               } else {
                  players[i].adjustStats(1, -1, 1);
               }
            }
         }

         if (activeIndex != -1 && activeIndex != 0 && pendingGameState == 9 && (keyCode == 7 || keyCode == 9) && !bonusUsed) {
            clearInput();
            players[0].playSequence(12, -1);
            players[activeIndex].playAndHold(11, 1);
            bonusUsed = true;
            resetBanner();
            bonusActive = true;
         }

         updateScreen();
         break;
      case 15:
         fastMode = false;
         bonusActive = false;
         if (keyCode == 5) {
            clearInput();
            controller.playSequence(0, 1);
            SoundEngine.queueStop(0);
            if (currentLevel != -1) {
               players[currentLevel].playSequence(0, 1);
               currentLevel = -1;
            }

            // Five correct answers in stats[24] end the game.
            if (activeIndex != -1 && players[activeIndex].stats[24] >= 5) {
               gameState = 12;
               if (SoundEngine.getCurrentSoundId() != -1) {
                  if (questionNumber > 0) {
                     SoundEngine.releaseSound(14);
                  }

                  SoundEngine.queueRelease();
               }

               gameState = 12;
               players[0].selected = true;
               fastMode = false;
               currentBoard.active = false;
               effectEmitter.active = false;
               int line = 0;
               scoreLabels[0] = "";
               scoreLabels[1] = "";
               // line advances only after the first bonus text, so a lone hasFlag bonus still
               // lands in slot 0.
               if (wrongAnswers == 0) {
                  addScaledPoints(players[0], 1000);
                  scoreLabels[line++] = getText(549);
               }

               if (hasAward(0)) {
                  addScaledPoints(players[0], 2500);
                  scoreLabels[line] = getText(550);
               }

               if (isPlayerLeading()) {
                  for(int i = 0; i < 4; ++i) {
                     players[i].playSequence(7, 1);
                  }

                  players[0].playSequence(6, 1);
                  players[rivalPlayer].playSequence(6, 1);
                  // When trySwapLeader holds, player 0 becomes otherFinalist, the second finalist beside
                  // rivalPlayer.
                  otherFinalist = 0;
                  break;
               }

               players[0].playSequence(7, 1);
               players[rivalPlayer].playSequence(6, 1);
               // find the runner-up by hiding the leader's wins for a moment
               int savedWins = players[rivalPlayer].stats[24];
               // leader keeps the leader's index, because the search below overwrites
               // rivalPlayer.
               int leader = rivalPlayer;
               players[rivalPlayer].stats[24] = 0;
               rivalPlayer = leadingPlayer();
               players[rivalPlayer].playSequence(6, 1);
               otherFinalist = rivalPlayer;
               players[leader].stats[24] = savedWins;
               // the leader stays the other finalist
               rivalPlayer = leader;
               break;
            }

            gameState = 2;
         }
         break;
      case 16: {
         // After a correct answer (waitingForInput) this waits for a key, unless fast mode or the
         // bonus is running.
         if (waitingForInput && !isValidId(nextPressedKey()) && !fastMode && !bonusActive) {
            break;
         }

         if (isValidId(nextPressedKey())) {
            clearInput();
         }

         scoreLabels[0] = "";
         scoreLabels[1] = "";
         scoreLabels[2] = "";
         endAnswerEffect();
         setLanesToAnim0();
         gameState = 15;
         controller.playSequence(1, -1);
         if (currentLevel != -1) {
            players[currentLevel].playSequence(13, -1);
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

         stateTimer = 10000;
         currentBoard.active = false;
         effectEmitter.active = false;
         break;
      }
      case 17:
         updateIntro();
         fastMode = false;
         elapsedTicks += frameDelta;
         // Only phases 1 and 2 leave with a plain break and reach the shared wait at the end of
         // this case. The others leave updateFirstRound's switch directly.
         switch(phase) {
         case -1:
            if (elapsedTicks > 3000) {
               ++phase;
               elapsedTicks = 0;
               setLanesToAnim2();
            }
            break stateSwitch;
         case 0: {
            controller.playSequence(1, -1);
            introInputEnabled = false;
            effectEmitter.active = true;
            // one bit per card held by the two finalists
            int mask = 0;
            if (players[rivalPlayer].owner == cardEntities[0] || players[otherFinalist].owner == cardEntities[0]) {
               mask = 8;
            }

            if (players[rivalPlayer].owner == cardEntities[1] || players[otherFinalist].owner == cardEntities[1]) {
               mask |= 4;
            }

            if (players[rivalPlayer].owner == cardEntities[2] || players[otherFinalist].owner == cardEntities[2]) {
               mask |= 2;
            }

            if (players[rivalPlayer].owner == cardEntities[3] || players[otherFinalist].owner == cardEntities[3]) {
               mask |= 1;
            }

            // With finalists on cards 0 and 2, the mask is 8 | 2 = 10.
            effectEmitter.stats[0] = mask;
            if (keyCode != 5 && elapsedTicks <= 8000) {
               break stateSwitch;
            }

            ++phase;
            players[rivalPlayer].playAndHold(13, -1);
            players[otherFinalist].playAndHold(13, -1);
            setLanesToAnim3();
            controller.playSequence(0, 1);
            // eliminatedA and eliminatedB are the two players who are neither rivalPlayer nor otherFinalist,
            // lowest index first; this needs rivalPlayer and otherFinalist to differ. With rivalPlayer 0
            // and otherFinalist 2, eliminatedA is 1, and eliminatedB skips 1 and 2 to land on 3.
            eliminatedA = rivalPlayer != 0 && otherFinalist != 0 ? 0 : (rivalPlayer != 1 && otherFinalist != 1 ? 1 : 2);
            eliminatedB = rivalPlayer != 1 && otherFinalist != 1 && eliminatedA != 1 ? 1 : (rivalPlayer != 2 && otherFinalist != 2 && eliminatedA != 2 ? 2 : 3);
            elapsedTicks = 0;
            clearInput();
            break stateSwitch;
         }
         case 1: {
            introInputEnabled = false;
            elapsedTicks = 0;
            ++phase;
            controller.playSequence(1, -1);
            introInputEnabled = false;
            clearInput();
            // This is the same card mask, now for the two eliminated players.
            int mask = 0;
            if (players[eliminatedA].owner == cardEntities[0] || players[eliminatedB].owner == cardEntities[0]) {
               mask = 8;
            }

            if (players[eliminatedA].owner == cardEntities[1] || players[eliminatedB].owner == cardEntities[1]) {
               mask |= 4;
            }

            if (players[eliminatedA].owner == cardEntities[2] || players[eliminatedB].owner == cardEntities[2]) {
               mask |= 2;
            }

            if (players[eliminatedA].owner == cardEntities[3] || players[eliminatedB].owner == cardEntities[3]) {
               mask |= 1;
            }

            effectEmitter.stats[0] = mask;
            break;
         }
         case 2:
            break;
         case 3:
            introInputEnabled = false;
            clearInput();
            ++phase;
            elapsedTicks = 0;
         case 4:
            controller.playSequence(0, 1);
            setLanesToAnim2();
            // eliminatedA 0 means player 0 was eliminated.
            if (eliminatedA == 0) {
               queueSound(12, 1, soundVolume, 7);
            } else {
               playTrack(false);
            }

            ++phase;
            break stateSwitch;
         case 5:
            resetActor(carriers[0]);
            resetActor(carriers[1]);
            resetActor(carriers[2]);
            resetActor(carriers[3]);
            introInputEnabled = false;
            ++phase;
            break stateSwitch;
         case 6:
            if (keyCode == 5) {
               elapsedTicks = 0;
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
               resetActor(carriers[3]);
               clearInput();
               // If player 0 is a finalist, so that neither eliminated player is 0, the game
               // restarts at state 0 with gameMode 1; otherwise it goes to state 25.
               if (eliminatedA != 0 && eliminatedB != 0) {
                  gameMode = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            animateCarry(carriers[0], cardEntities[1], false, -25, 282);
            animateCarry(carriers[2], cardEntities[2], true, 265, 282);
            if (isActorDone(carriers[0]) && isActorDone(carriers[2])) {
               animateCarry(carriers[1], arrowEntities[1], false, -25, arrowEntities[1].screenY);
               animateCarry(carriers[3], arrowEntities[2], true, 265, arrowEntities[2].screenY);
               if (isActorDone(carriers[1]) && isActorDone(carriers[3])) {
                  players[eliminatedA].playAndHold(5, 1);
                  players[eliminatedB].playAndHold(5, 1);
                  resetActor(carriers[0]);
                  resetActor(carriers[2]);
                  resetActor(carriers[1]);
                  resetActor(carriers[3]);
                  ++phase;
               }
            }
            break stateSwitch;
         case 7:
            if (keyCode == 5) {
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
               resetActor(carriers[3]);
               clearInput();
               elapsedTicks = 0;
               if (eliminatedA != 0 && eliminatedB != 0) {
                  gameMode = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            animateCarry(carriers[0], players[eliminatedA], false, -25, players[eliminatedA].screenY);
            animateCarry(carriers[2], players[eliminatedB], true, 265, players[eliminatedB].screenY);
            if (isActorDone(carriers[0]) && isActorDone(carriers[2])) {
               resetActor(carriers[0]);
               resetActor(carriers[2]);
               ++phase;
            }
            break stateSwitch;
         case 8:
            if (keyCode == 5) {
               clearInput();
               elapsedTicks = 0;
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
               resetActor(carriers[3]);
               if (eliminatedA != 0 && eliminatedB != 0) {
                  gameMode = 1;
                  gameState = 0;
                  phase = 0;
                  break stateSwitch;
               }

               gameState = 25;
               break stateSwitch;
            }

            // players[3] already sits on card 3 and players[1] on card 0, which are the targets
            // below.
            if (rivalPlayer == 3) {
               carriers[0].stats[0] = 5;
            }

            if (otherFinalist == 1) {
               carriers[2].stats[0] = 5;
            }

            // The finalists move to the outer cards: otherFinalist to card 0 and rivalPlayer to card 3,
            // with the intro offsets.
            animateCarry(carriers[2], players[otherFinalist], false, cardEntities[0].screenX - 10, cardEntities[0].screenY - 5);
            animateCarry(carriers[0], players[rivalPlayer], true, cardEntities[3].screenX + 10, cardEntities[3].screenY - 5);
            if (isActorDone(carriers[0]) && isActorDone(carriers[2])) {
               resetActor(carriers[0]);
               resetActor(carriers[1]);
               resetActor(carriers[2]);
               resetActor(carriers[3]);
               players[eliminatedA].active = false;
               players[eliminatedB].active = false;
               players[rivalPlayer].playSequence(0, -1);
               players[otherFinalist].playSequence(0, -1);
               if (eliminatedA != 0 && eliminatedB != 0) {
                  ++phase;
               } else {
                  gameState = 25;
               }
            }
            break stateSwitch;
         case 9:
            moveController(120, 280);
            if (!controllerArrived() && keyCode != 5) {
               break stateSwitch;
            }

            gameMode = 1;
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
         setLanesToAnim0();
         players[eliminatedA].playAndHold(7, 1);
         players[eliminatedB].playAndHold(7, 1);
         controller.playSequence(4, 1);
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
            stateTimer = 2000;
            clearInput();
         }
         break;
      case 25:
         setLanesToAnim0();
         updateReveal();
         break;
      case 27:
         setLanesToAnim0();
         updateResults();
         break;
      case 34:
         currentBoard.active = false;
         if (rivalPlayer == 0 || activeIndex == 0 || activeIndex == -1) {
            // This picks a random AI from 1 to 3 other than activeIndex. It relies on
            // randomRange(0, 4) yielding those values; otherwise the loop never ends.
            while((rivalPlayer = randomRange(0, 4)) == 0 || rivalPlayer == activeIndex) {
            }

            activeIndex = rivalPlayer;
         }

         if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
            wrongIndex = -1;
            currentBoard.focusIndex = correctIndex;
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
         playSound(3);
         fastMode = true;
      }
   }

    /**
     * Runs one frame of the game state machine. The transitions the shown code makes are 0→1, 1→2,
     * 2→6, 6→20, 20→21 (falling through in the same frame), 21→7, 7→22, 22→9 or 11, 9→10, 11→16 or
     * 22, 16→15, 15→2 or 12, 12→17, and 17→25 or 0.
     */
    private static void updateSecondRound() { // handle state machine.

        // The key is read once per frame, and every state below looks at this value. The
        // clearInput at the end of the method drops it so that it does not carry into the next
        // frame.
        GameCanvas.keyCode = GameCanvas.nextPressedKey();
        checkPause();
        // The controller shows frame 2 while player 0 holds the turn and frame 0 otherwise. Some
        // states below override this frame later in the same call.
        if (GameCanvas.activeIndex == 0){
            GameCanvas.controller.animation.setTransform(2);
        }else{
            GameCanvas.controller.animation.setTransform(0);
        }

        int value1;
        int value2;
        int i;
        states:
        switch(GameCanvas.gameState) {
            case 0: {
                setLanesToAnim0();
                pickRandomTip();
                // 5 lies outside the 0–3 range that state 22 gives to activeBlock, so it marks that
                // no block is current yet.
                GameCanvas.activeBlock = 5;
                if(GameCanvas.difficultyLevel == 1 && GameCanvas.beginnerMode) {
                    GameCanvas.block2Duration = 2500;
                    GameCanvas.block1Duration = 2500;
                    GameCanvas.block0Duration = 2500;
                }
                else {
                    GameCanvas.block2Duration = 2500;
                    GameCanvas.block1Duration = 2000;
                    GameCanvas.block0Duration = 1500;
                }

                GameCanvas.blockBarParts = new SoundEngine[8];
                i = 0;
                while(i < 8) {
                    GameCanvas.blockBarParts[i] = new SoundEngine(GameCanvas.sprites[6], 0x78, 0xAD);
                    ++i;
                }

                // These values split a span that runs from 60 to 180 at 120 units per 10000 of
                // duration, in the order C, B, A. With durations of 2500, 2000 and 1500, this
                // gives value1 = 1500*120/10000 + 60 = 78, value2 = 78 + 24 = 102 and i = 102 + 30
                // = 132. In hard mode all three durations are 2500, which gives 90, 120 and 150.
                value1 = GameCanvas.block0Duration * 120 / 10000 + 60;
                value2 = value1 + GameCanvas.block1Duration * 120 / 10000;
                i = value2 + GameCanvas.block2Duration * 120 / 10000;
                GameCanvas.blockBarParts[0].play(0, -1);
                GameCanvas.blockBarParts[1].play(9, 1);
                // Each engine is placed at the midpoint of its segment. With the default durations
                // these are (132+180)/2 = 156, 117, 90 and (60+78)/2 = 69. Block 0 therefore sits
                // under entry 4, block 1 under 3, block 2 under 2 and block 3 under 1, and state
                // 10 relies on this same mapping.
                GameCanvas.blockBarParts[1].setPosition(i + 180 >> 1, 173);
                GameCanvas.blockBarParts[2].play(7, 1);
                GameCanvas.blockBarParts[2].setPosition(value2 + i >> 1, 173);
                GameCanvas.blockBarParts[3].play(5, 1);
                GameCanvas.blockBarParts[3].setPosition(value1 + value2 >> 1, 173);
                GameCanvas.blockBarParts[4].play(3, 1);
                GameCanvas.blockBarParts[4].setPosition(value1 + 60 >> 1, 173);
                GameCanvas.blockBarParts[5].play(15, 1);
                GameCanvas.blockBarParts[6].play(25, 1);
                GameCanvas.blockBarParts[7].play(1, -1);
                resetItemStates();
                GameCanvas.reloadLevel(false);
                GameCanvas.menuTexts = new String[4];
                GameCanvas.lastSecond = 9;
                GameCanvas.menuTexts[3] = "";
                GameCanvas.menuTexts[2] = "";
                GameCanvas.menuTexts[1] = "";
                GameCanvas.menuTexts[0] = "";
                GameCanvas.lostTurns = 0;
                // The next state is set here, but the rest of the setup still runs in this frame.
                GameCanvas.gameState = 1;
                i = 0;
                // All four seats are cleared first, and then only player 0 and rivalPlayer are
                // turned back on. This requires rivalPlayer to be in the range 0–3.
                while(i < 4) {
                    GameCanvas.players[i].active = false;
                    GameCanvas.cardEntities[i].active = false;
                    GameCanvas.arrowEntities[i].active = false;
                    GameCanvas.arrowEntities[i].stats[1] = 10;
                    ++i;
                }

                GameCanvas.stageObject.active = true;
                GameCanvas.swapPartners(GameCanvas.players[0], GameCanvas.cardEntities[0]);
                GameCanvas.swapPartners(GameCanvas.players[GameCanvas.rivalPlayer],
                GameCanvas.cardEntities[3]);
                GameCanvas.players[0].active = true;
                GameCanvas.players[0].owner.active = true;
                GameCanvas.players[0].owner.setArrowActive(true);
                GameCanvas.players[GameCanvas.rivalPlayer].active = true;
                GameCanvas.players[GameCanvas.rivalPlayer].owner.active = true;
                GameCanvas.players[GameCanvas.rivalPlayer].owner.setArrowActive(true);
                GameCanvas.effectEmitter.active = true;
                GameCanvas.controller.setPosition(120, 280);
                GameCanvas.introInputEnabled = true;
                GameCanvas.bonusUsed = false;
                GameCanvas.bonusActive = false;
                break;
            }
            case 1: {
                updateIntro();
                if(GameCanvas.phase == 0) {
                    GameCanvas.controller.playSequence(1, -1);
                }

                // Once phase reaches 1, the intro has finished. On the first pass, progress below
                // 2 is raised to 2 and saved, and the whole setup restarts at state 0 before any
                // of the code below runs.
                if(GameCanvas.phase >= 1) {
                    if(GameCanvas.levelProgress < 2) {
                        GameCanvas.levelProgress = 2;
                        saveProgress();
                        GameCanvas.gameMode = 4;
                        GameCanvas.gameState = 0;
                        break;
                    }

                    pickRandomTip();
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.controller.active = true;
                    GameCanvas.controller.setPosition(120, 285);
                    GameCanvas.fastMode = false;
                    // While questionIndex is below 10, showResult is given 20 - questionIndex, which
                    // runs from 20 down to 11. From index 10 onward the machine moves straight to
                    // state 2.
                    if(GameCanvas.questionIndex < 10) {
                        showResult(20 - GameCanvas.questionIndex, 0);
                        ++GameCanvas.questionNumber;
                    }
                    else {
                        GameCanvas.gameState = 2;
                    }

                    GameCanvas.activeIndex = 0;
                    setBlockFlags();
                }

                break;
            }
            case 2: {
                GameCanvas.controller.playSequence(0, 1);
                GameCanvas.gameState = 6;
                updateSplash();
                break;
            }
            case 6: {
                prepareQuestion();
                // The opponent plays frame 10 only when randomRange(0, 4) returns 0.
                if(randomRange(0, 4) == 0) {
                    GameCanvas.players[GameCanvas.rivalPlayer].playSequence(10, 1);
                }

                GameCanvas.gameState = 20;
                break;
            }
            case 5: {
                ScreenController.update();
                break;
            }
            case 7: {
                setLanesToAnim0();
                GameCanvas.effectEmitter.active = true;
                endTurn();
                startPlayback();
                GameCanvas.currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
                GameCanvas.gameState = 22;
                GameCanvas.activeBlock = 0;
                break;
            }
            case 9: {
                GameCanvas.stateTimer = 0;
                // timeLimit starts at 10000 when someone triggers in state 22. Once it drops below
                // 1000, the turn counts as unanswered: it scores with index -1, counts a miss in
                // mode and sets focusIndex to -3, which state 10 checks for.
                if(GameCanvas.timeLimit < 1000) {
                    GameCanvas.gameState = 10;
                    GameCanvas.players[GameCanvas.activeIndex].playAndHold(4, 1);
                    registerHit(-1, 0);
                    ++GameCanvas.lostTurns;
                    GameCanvas.currentBoard.focusIndex = -3;
                    // This is a byte counter, so it wraps past 127.
                    GameCanvas.hitStats[2][3] = (byte)(GameCanvas.hitStats[2][3] + 1);
                    GameCanvas.wrongIndex = -2;
                }

                updateAnswering();
                break;
            }
            case 3: {
                ScreenController.update();
                break;
            }
            case 10: {
                resetCurrentAnimation();
                if(GameCanvas.correctIndex == GameCanvas.currentBoard.focusIndex) {
                    playSound(1);
                    GameCanvas.controller.playSequence(3, 1);
                    new StringBuffer().append("CurrentBlock = ").append(GameCanvas.activeBlock);
                    // Maps the current block to points and to the index of its engine: block 0
                    // gives 4, block 1 gives 3, block 2 gives 2 and any other value gives 1. An
                    // earlier block is worth more.
                    value1 = GameCanvas.activeBlock != 0 ? (GameCanvas.activeBlock == 1 ? 3 : (GameCanvas.activeBlock == 2 ? 2 : 1)) : 4;
                    // Every segment engine except the one for the scoring block is switched to its
                    // follow-up frame.
                    if(value1 != 1) {
                        GameCanvas.blockBarParts[1].play(10, 1);
                    }

                    if(value1 != 2) {
                        GameCanvas.blockBarParts[2].play(8, 1);
                    }

                    if(value1 != 3) {
                        GameCanvas.blockBarParts[3].play(6, 1);
                    }

                    i = value1 == 4 ? 1 : 0;
                    if(i == 0) {
                        GameCanvas.blockBarParts[4].play(4, 1);
                    }

                    // pendingAction ends up as the points actually gained after the cap of 10. For
                    // example, with stats[25] = 8 and block 0, the total becomes min(12, 10) = 10
                    // and pendingAction becomes 2.
                    GameCanvas.pendingAction = GameCanvas.players[GameCanvas.activeIndex].stats[25];
                    GameCanvas.players[GameCanvas.activeIndex].stats[25] = Math.min(value1 +
                    GameCanvas.players[GameCanvas.activeIndex].stats[25], 10);
                    GameCanvas.pendingAction =
                    GameCanvas.players[GameCanvas.activeIndex].stats[25] - GameCanvas.pendingAction;
                    // The value depends on the new total: 3 or more gives 5000, exactly 2 gives
                    // 3250, and 0 or 1 gives 1750.
                    GameCanvas.answerPoints = GameCanvas.players[GameCanvas.activeIndex].stats[25] >= 3 ?
                    5000 : (GameCanvas.players[GameCanvas.activeIndex].stats[25] == 2 ? 3250 : 1750);
                    // rating holds the timer value left at the trigger, so 10000 - rating is the
                    // time that had passed. For example, a rating of 7300 scores 2700.
                    registerHit(GameCanvas.activeIndex, 10000 -
                    GameCanvas.players[GameCanvas.activeIndex].rating);
                    addScaledPoints(GameCanvas.players[GameCanvas.activeIndex],
                    GameCanvas.answerPoints);
                    GameCanvas.players[GameCanvas.activeIndex == 0 ? GameCanvas.rivalPlayer :
                    0].playAndHold(5, 1);
                    GameCanvas.players[GameCanvas.activeIndex].playAndHold(3, 1);
                    if(GameCanvas.activeIndex != 0) {
                        clearAward(1);
                    }
                    else {
                        accumulateStats(0x5A00, GameCanvas.optionsLeft + 1, 10000 -
                        GameCanvas.players[0].rating, -1);
                        GameCanvas.hitStats[2][1] = (byte)(GameCanvas.hitStats[2][1] + 1);
                    }
                    GameCanvas.currentLevel = GameCanvas.activeIndex;
                }
                else {
                    playSound(2);
                    setLanesToAnim3();
                    GameCanvas.controller.playSequence(4, 1);
                    GameCanvas.players[GameCanvas.activeIndex].playAndHold(4, 1);
                    if(GameCanvas.activeIndex == 0) {
                        vibrate(400);
                        ++GameCanvas.lostTurns;
                        registerHit(-1, 0);
                        accumulateStats(GameCanvas.players[0].rating == 10000 ? 2560 : 0, -1,
                        GameCanvas.players[0].rating, -1);
                        // Once activeTimer is at or below rivalThreshold, state 22 fires for the
                        // opponent at once. The threshold is pulled 500–1000 below the current
                        // timer so the opponent does not answer in the very next frame.
                        if(GameCanvas.rivalThreshold > GameCanvas.activeTimer) {
                            GameCanvas.rivalThreshold = GameCanvas.activeTimer - randomRange(500, 1000);
                        }
                    }
                    else {
                        GameCanvas.players[GameCanvas.rivalPlayer].evaluate(
                        GameCanvas.players[0].stats[25], false);
                        // The opponent's new threshold scales with the time left. For example, a
                        // rating of 5000 and a timer of 8000 give 5000*8000/10000 = 4000. The
                        // largest product, 10000*10000, fits in an int.
                        GameCanvas.rivalThreshold = GameCanvas.players[GameCanvas.rivalPlayer].rating *
                        GameCanvas.activeTimer / 10000;
                    }

                    GameCanvas.wrongIndex = GameCanvas.currentBoard.focusIndex;
                    // Flipping the flag hands the current block to the other side after a wrong
                    // answer.
                    GameCanvas.blockEnabled[GameCanvas.activeBlock] =
                    !GameCanvas.blockEnabled[GameCanvas.activeBlock];
                }

                if(GameCanvas.currentBoard.focusIndex == -3 && GameCanvas.activeIndex == 0) {
                    vibrate(400);
                }

                revealAnswer();
                break;
            }
            case 11: {
                prepareReveal();
                // stateTimer is reduced at the bottom of this case every frame, so state 11 moves
                // on when a key is pressed or when that countdown runs out.
                if(isValidId(nextPressedKey()) || GameCanvas.stateTimer <= 0) {
                    clearInput();
                    if(GameCanvas.currentBoard.focusIndex == GameCanvas.correctIndex) {
                        SoundEngine.setMediaTime(0L);
                        queueSound(14, 0, GameCanvas.soundVolume, 0);
                        GameCanvas.gameState = 16;
                        if(GameCanvas.currentLevel != -1) {
                            GameCanvas.players[GameCanvas.currentLevel].playSequence(13, -1);
                        }

                        if(GameCanvas.wrongIndex == -1) {
                            setLanesToAnim2();
                            GameCanvas.waitingForInput = true;
                        }
                        else {
                            GameCanvas.waitingForInput = false;
                        }
                    }
                    else {
                        setLanesToAnim0();
                        GameCanvas.currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
                        // On a wrong answer, the stored media position is moved back by 1000000
                        // and activeTimer gets 1000 back, capped at its starting value of 10000.
                        // The position is never set below 0.
                        GameCanvas.savedMediaTime = Math.max(0L, GameCanvas.savedMediaTime - 1000000L);
                        GameCanvas.activeTimer += 1000;
                        GameCanvas.activeTimer = Math.min(10000, GameCanvas.activeTimer);
                        SoundEngine.setMediaTime(GameCanvas.savedMediaTime);
                        queueSound(14, 1, GameCanvas.soundVolume, 0);
                        // Setting the position again after queueSound makes savedMediaTime the
                        // value that stays in effect, whatever that call did to it.
                        SoundEngine.setMediaTime(GameCanvas.savedMediaTime);
                        if(GameCanvas.rivalThreshold > GameCanvas.activeTimer) {
                            GameCanvas.rivalThreshold = GameCanvas.activeTimer - randomRange(300, 800);
                        }

                        GameCanvas.gameState = 22;
                        GameCanvas.currentBoard.active = false;
                        GameCanvas.currentBoard.highlighted = false;
                        GameCanvas.effectEmitter.active = false;
                    }
                }

                GameCanvas.stateTimer -= GameCanvas.frameDelta;
                break;
            }
            case 12: {
                if(GameCanvas.keyCode == 5) {
                    GameCanvas.hitStats[2][2] = (byte)(GameCanvas.questionNumber + 1);
                    SoundEngine.queueStop(0);
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.currentBoard.highlighted = false;
                    GameCanvas.controller.active = true;
                    GameCanvas.controller.playSequence(1, -1);
                    GameCanvas.controller.setPosition(120, GameCanvas.controller.screenY);
                    // stats[25] is capped at 10 in state 10, so reaching exactly 10 means the game
                    // is won.
                    if(GameCanvas.players[0].stats[25] < 10) {
                        GameCanvas.eliminatedA = 0;
                        GameCanvas.gameState = 17;
                        setLanesToAnim2();
                    }
                    else {
                        computeResults(GameCanvas.difficultyLevel, 2);
                        // eliminatedA keeps the opponent's index before rivalPlayer is set to 0. In
                        // this branch, state 17 uses eliminatedA to address that seat.
                        GameCanvas.eliminatedA = GameCanvas.rivalPlayer;
                        GameCanvas.rivalPlayer = 0;
                        GameCanvas.gameState = 17;
                        setLanesToAnim2();
                        // Each listed code character unlocks one fixed pair of arguments, and any
                        // other character unlocks nothing.
                        switch(GameCanvas.trackCode) {
                            case '0':
                                unlockAndSave(3, 2);
                                break;
                            case '7':
                                unlockAndSave(0, 2);
                                break;
                            case '8':
                                unlockAndSave(1, 2);
                                break;
                            case '9':
                                unlockAndSave(2, 2);
                                break;
                            case 'a':
                                unlockAndSave(4, 5);
                                break;
                            case 'd':
                                unlockAndSave(0, 3);
                                break;
                            case 'e':
                                unlockAndSave(4, 4);
                                break;
                            case 'k':
                                unlockAndSave(2, 3);
                                break;
                            case 'p':
                                unlockAndSave(1, 3);
                                break;
                            case 'r':
                                unlockAndSave(3, 3);
                                break;
                            default:
                                break;
                        }
                    }

                    GameCanvas.phase = 0;
                    GameCanvas.elapsedTicks = 0;
                    clearInput();
                }

                break;
            }
            case 14: {
                updateScreen();
                break;
            }
            case 15: {
                setLanesToAnim0();
                if(GameCanvas.keyCode == 5) {
                    clearInput();
                    SoundEngine.queueStop(0);
                    if(GameCanvas.currentLevel != -1) {
                        GameCanvas.players[GameCanvas.currentLevel].playSequence(0, 1);
                        GameCanvas.currentLevel = -1;
                    }

                    GameCanvas.bonusActive = false;
                    GameCanvas.lastSecond = 9;
                    GameCanvas.menuTexts[3] = "";
                    GameCanvas.menuTexts[2] = "";
                    GameCanvas.menuTexts[1] = "";
                    GameCanvas.menuTexts[0] = "";
                    // sideFlag switches between 0 and rivalPlayer after each round, so the side
                    // that opens the round alternates. If rivalPlayer is 0, it stays 0.
                    if(GameCanvas.sideFlag == 0) {
                        GameCanvas.sideFlag = GameCanvas.rivalPlayer;
                    }
                    else {
                        GameCanvas.sideFlag = 0;
                    }

                    GameCanvas.activeIndex = GameCanvas.sideFlag;
                    GameCanvas.activeBlock = 5;
                    setBlockFlags();
                    clearInput();
                    // The game continues with another round only while neither side has reached
                    // 10.
                    if(GameCanvas.players[0].stats[25] < 10 && GameCanvas.players[GameCanvas.rivalPlayer].stats[25] < 10) {
                        GameCanvas.gameState = 2;
                        break;
                    }

                    GameCanvas.bonusActive = false;
                    GameCanvas.gameState = 12;
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.players[0].selected = true;
                    GameCanvas.fastMode = false;
                    if(GameCanvas.players[0].stats[25] < 10) {
                        GameCanvas.players[0].playSequence(7, 1);
                        GameCanvas.players[GameCanvas.rivalPlayer].playSequence(6, 1);
                    }
                    else {
                        GameCanvas.players[GameCanvas.rivalPlayer].playSequence(7, 1);
                        GameCanvas.players[0].playSequence(6, 1);
                    }

                    // labelIndex makes the second bonus label take slot 0 when the first bonus is
                    // not earned.
                    int labelIndex = 0;
                    GameCanvas.scoreLabels[0] = "";
                    GameCanvas.scoreLabels[1] = "";
                    // lostTurns is still 0 only if, since state 0, no turn ran out in state 9 and
                    // player 0 never answered wrongly in state 10.
                    if(GameCanvas.lostTurns == 0) {
                        addScaledPoints(GameCanvas.players[0], 3000);
                        GameCanvas.scoreLabels[0] = getText(549);
                        labelIndex++;
                    }

                    if(hasAward(1)) {
                        addScaledPoints(GameCanvas.players[0], 5000);
                        GameCanvas.scoreLabels[labelIndex] = getText(550);
                    }
                }

                break;
            }
            case 16: {
                // fastMode is set when the timer runs out in state 22, so in that case this state
                // moves on without waiting for a key.
                if(!GameCanvas.waitingForInput || (isValidId(nextPressedKey())) || GameCanvas.fastMode) {
                    endAnswerEffect();
                    setLanesToAnim0();
                    if(GameCanvas.keyCode != -1) {
                        clearInput();
                    }

                    GameCanvas.gameState = 15;
                    GameCanvas.controller.playSequence(1, -1);
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.currentBoard.highlighted = false;
                    GameCanvas.stateTimer = 10000;
                }

                break;
            }
            case 17: {
                updateIntro();
                GameCanvas.elapsedTicks += GameCanvas.frameDelta;
                switch(GameCanvas.phase) {
                    case 0: {
                        if(GameCanvas.controller.animation.isFinished() ||
                        GameCanvas.controller.animation.getSequenceId() == 0) {
                            GameCanvas.controller.animation.setTransform(0);
                            GameCanvas.controller.playSequence(1, -1);
                        }

                        GameCanvas.introInputEnabled = false;
                        GameCanvas.effectEmitter.active = true;
                        // Phase 0 waits until key 5 is pressed or more than 8000 ticks have
                        // passed.
                        if(GameCanvas.keyCode != 5 && GameCanvas.elapsedTicks <= 8000) {
                            break states;
                        }

                        GameCanvas.elapsedTicks = 0;
                        ++GameCanvas.phase;
                        GameCanvas.players[GameCanvas.rivalPlayer].playAndHold(13, -1);
                        setLanesToAnim3();
                        GameCanvas.controller.playSequence(0, 1);
                        clearInput();
                        break states;
                    }
                    case 1: {
                        GameCanvas.elapsedTicks = 0;
                        setLanesToAnim0();
                        ++GameCanvas.phase;
                        clearInput();
                        if(GameCanvas.eliminatedA == 0) {
                            GameCanvas.controller.animation.setTransform(2);
                        }

                        GameCanvas.controller.playSequence(4, 1);
                        GameCanvas.players[GameCanvas.eliminatedA].playAndHold(7, 1);
                        // A plain break, not break states, so phase 1 also runs the shared wait
                        // code after this switch.
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 4: {
                        GameCanvas.controller.playSequence(0, 1);
                        setLanesToAnim2();
                        if(GameCanvas.eliminatedA == 0) {
                            GameCanvas.players[GameCanvas.rivalPlayer].playSequence(13, -1);
                            queueSound(12, 1, GameCanvas.soundVolume, 7);
                        }
                        else {
                            GameCanvas.players[0].playSequence(13, -1);
                            playTrack(false);
                        }

                        ++GameCanvas.phase;
                        resetActor(GameCanvas.carriers[0]);
                        resetActor(GameCanvas.carriers[1]);
                        resetActor(GameCanvas.carriers[2]);
                        resetActor(GameCanvas.carriers[3]);
                        GameCanvas.introInputEnabled = false;
                        break states;
                    }
                    case 5: {
                        if(GameCanvas.keyCode == 5) {
                            clearInput();
                            if(GameCanvas.eliminatedA == 0) {
                                finishRound();
                                break states;
                            }

                            GameCanvas.elapsedTicks = -999;
                            GameCanvas.gameMode = 2;
                            GameCanvas.gameState = 0;
                            GameCanvas.phase = 0;
                            break states;
                        }

                        animateCarry(GameCanvas.carriers[0], GameCanvas.players[GameCanvas.eliminatedA].owner,
                        false, -25, GameCanvas.players[GameCanvas.eliminatedA].owner.screenY);
                        animateCarry(GameCanvas.carriers[1],
                        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.eliminatedA].owner.findSlot()],
                        true, 265,
                        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.eliminatedA].owner.findSlot()]
                        .screenY);
                        // && binds tighter than ||, so the phase moves on when both pieces are
                        // done or when any valid key is pressed.
                        if(!(isActorDone(GameCanvas.carriers[0]) &&
                        isActorDone(GameCanvas.carriers[1]) || isValidId(nextPressedKey()))) {
                            break states;
                        }

                        GameCanvas.players[GameCanvas.eliminatedA].owner.active = false;
                        GameCanvas.players[GameCanvas.eliminatedA].owner.setArrowActive(false);
                        ++GameCanvas.phase;
                        GameCanvas.players[GameCanvas.eliminatedA].playAndHold(5, 1);
                        GameCanvas.controller.playSequence(2, 1);
                        resetActor(GameCanvas.carriers[0]);
                        resetActor(GameCanvas.carriers[1]);
                        resetActor(GameCanvas.carriers[2]);
                        resetActor(GameCanvas.carriers[3]);
                        break states;
                    }
                    case 6: {
                        if(GameCanvas.keyCode == 5) {
                            clearInput();
                            if(GameCanvas.eliminatedA == 0) {
                                finishRound();
                                break states;
                            }

                            GameCanvas.elapsedTicks = -999;
                            GameCanvas.gameMode = 2;
                            GameCanvas.gameState = 0;
                            GameCanvas.phase = 0;
                            break states;
                        }

                        animateCarry(GameCanvas.carriers[2], GameCanvas.players[GameCanvas.eliminatedA], true, 265,
                        GameCanvas.players[GameCanvas.eliminatedA].screenY);
                        if(GameCanvas.eliminatedA != 0) {
                            animateCarry(GameCanvas.carriers[1], GameCanvas.arrowEntities[0], false, -25,
                            GameCanvas.arrowEntities[0].screenY);
                        }

                        // When eliminatedA is 0, the game ends as soon as slot 2 finishes. Otherwise
                        // the four pieces are reset and the drag step in phase 8 runs before phase
                        // 7.
                        if((GameCanvas.eliminatedA == 0) && isActorDone(GameCanvas.carriers[2])) {
                            GameCanvas.gameState = 25;
                            GameCanvas.controller.playSequence(4, 1);
                            break states;
                        }

                        if(isActorDone(GameCanvas.carriers[2]) && isActorDone(GameCanvas.carriers[1])) {
                            animateCarry(GameCanvas.carriers[0], GameCanvas.cardEntities[0], true, 265, 291);
                            if(isActorDone(GameCanvas.carriers[0])) {
                                GameCanvas.players[GameCanvas.eliminatedA].active = false;
                                resetActor(GameCanvas.carriers[0]);
                                resetActor(GameCanvas.carriers[1]);
                                resetActor(GameCanvas.carriers[2]);
                                resetActor(GameCanvas.carriers[3]);
                                GameCanvas.players[0].active = true;
                                GameCanvas.players[0].owner.active = true;
                                GameCanvas.players[0].owner.setArrowActive(true);
                                GameCanvas.arrowEntities[2].setPosition(265, 282);
                                GameCanvas.arrowEntities[2].stats[1] = 5;
                                GameCanvas.arrowEntities[2].active = true;
                                GameCanvas.cardEntities[1].active = true;
                                GameCanvas.cardEntities[1].setPosition(-25, 282);
                                GameCanvas.arrowEntities[1].setPosition(-25, 282);
                                GameCanvas.arrowEntities[1].active = true;
                                GameCanvas.phase = 8;
                            }
                        }

                        break states;
                    }
                    case 7: {
                        if(GameCanvas.keyCode == 5) {
                            clearInput();
                            if(GameCanvas.eliminatedA == 0) {
                                finishRound();
                            }
                            else {
                                GameCanvas.elapsedTicks = -999;
                                GameCanvas.gameMode = 2;
                                GameCanvas.gameState = 0;
                                GameCanvas.phase = 0;
                            }
                        }
                        else {
                            setLanesToAnim0();
                            GameCanvas.players[GameCanvas.eliminatedA].active = false;
                            if(GameCanvas.eliminatedA == 0) {
                                animateCarry(GameCanvas.carriers[0], GameCanvas.players[0], false, -25,
                                GameCanvas.players[0].screenY);
                                if(isActorDone(GameCanvas.carriers[0])) {
                                    GameCanvas.controller.playSequence(0, -1);
                                    GameCanvas.gameState = 25;
                                    GameCanvas.controller.playSequence(4, 1);
                                    setLanesToAnim0();
                                }
                            }
                            else {
                                animateCarry(GameCanvas.carriers[2], GameCanvas.cardEntities[1], true, 120, 287);
                                if(isActorDone(GameCanvas.carriers[2])) {
                                    animateCarry(GameCanvas.carriers[1], GameCanvas.arrowEntities[1], true, 72, 282);
                                    animateCarry(GameCanvas.carriers[3], GameCanvas.arrowEntities[2], false, 165, 282);
                                    if(isActorDone(GameCanvas.carriers[1]) && isActorDone(GameCanvas.carriers[3])) {
                                        animateCarry(GameCanvas.carriers[0], GameCanvas.players[0], true, 120, 287);
                                        if(isActorDone(GameCanvas.carriers[0])) {
                                            GameCanvas.elapsedTicks = -999;
                                            GameCanvas.gameMode = 2;
                                            GameCanvas.gameState = 0;
                                            setLanesToAnim0();
                                            GameCanvas.phase = -1;
                                        }
                                    }
                                }
                            }
                        }

                        break states;
                    }
                    case 8: {
                        moveController(202, 305);
                        // Waits until the drag finishes or key 5 skips it.
                        if(!controllerArrived() && GameCanvas.keyCode != 5) {
                            break states;
                        }

                        GameCanvas.phase = 7;
                        clearInput();
                        break states;
                    }
                    default:
                        break states;
                }

                // Phases 1 and 2 wait here until the animation ends or the player skips it.
                if(GameCanvas.controller.animation.isFinished() ||
                GameCanvas.controller.animation.getSequenceId() == 0) {
                    GameCanvas.controller.animation.setTransform(0);
                    GameCanvas.controller.playSequence(1, -1);
                }

                if(GameCanvas.keyCode != 5 && GameCanvas.elapsedTicks <= 8000) {
                    break;
                }

                GameCanvas.elapsedTicks = 0;
                // Moves the phase on by two: when the wait ends here, phase is 2 and becomes 4.
                GameCanvas.phase += 2;
                GameCanvas.players[GameCanvas.eliminatedA].playAndHold(7, 1);
                setLanesToAnim0();
                GameCanvas.controller.playSequence(4, 1);
                clearInput();
                GameCanvas.introInputEnabled = true;
                break;
            }
            case 18: {
                if(GameCanvas.keyCode == 5) {
                    GameCanvas.gameState = 6;
                }

                break;
            }
            case 20: {
                // songInfo is signed byte data, so the division truncates toward zero. For
                // example, 47 gives 4.
                GameCanvas.decadeIndex = GameCanvas.songInfo[GameCanvas.questionIndex][3] / 10;
                GameCanvas.categoryIndex = GameCanvas.songInfo[GameCanvas.questionIndex][2];
                GameCanvas.gameState = 21;
                GameCanvas.activeTimer = 10000;
                GameCanvas.activeBlock = 5;
                // There is no break here, so the first frame of state 21 runs at once and a key 5
                // read this frame starts the round right away.
                resetItemStates();
            }
            case 21: {
                if(GameCanvas.keyCode != -1 && GameCanvas.keyCode == 5) {
                    playSound(3);
                    GameCanvas.gameState = 7;
                    GameCanvas.activeTimer = 10000;
                    // Both ratings are set to -9999 before evaluate is called. rivalThreshold then
                    // takes whatever rating evaluate leaves for the opponent.
                    GameCanvas.players[0].rating = -9999;
                    GameCanvas.players[GameCanvas.rivalPlayer].rating = -9999;
                    GameCanvas.players[GameCanvas.rivalPlayer].evaluate(
                    GameCanvas.players[0].stats[25], false);
                    GameCanvas.rivalThreshold = GameCanvas.players[GameCanvas.rivalPlayer].rating;
                    clearInput();
                }

                break;
            }
            case 22: {
                setLanesToAnim0();
                // activeTimer counts down from 10000. The first block0Duration of that time is block 0,
                // the next block1Duration is block 1, the next block2Duration is block 2, and the rest is
                // block 3. This matches the segment layout built in state 0.
                if(GameCanvas.activeTimer > 10000 - GameCanvas.block0Duration) {
                    GameCanvas.activeBlock = 0;
                }
                else if(GameCanvas.activeTimer > 10000 - (GameCanvas.block0Duration + GameCanvas.block1Duration)) {
                    GameCanvas.activeBlock = 1;
                }
                else if(GameCanvas.activeTimer >
                10000 - (GameCanvas.block0Duration + GameCanvas.block1Duration + GameCanvas.block2Duration)) {
                    GameCanvas.activeBlock = 2;
                }
                else {
                    GameCanvas.activeBlock = 3;
                }

                // A block with its flag set belongs to player 0. Otherwise the turn passes to the
                // opponent.
                if(GameCanvas.blockEnabled[GameCanvas.activeBlock]) {
                    GameCanvas.activeIndex = 0;
                }
                else {
                    // When the turn passes to the opponent with its threshold already reached, the
                    // threshold is moved 500–1000 lower so the opponent does not fire the instant
                    // the turn passes.
                    if(GameCanvas.activeIndex == 0 && GameCanvas.activeTimer <= GameCanvas.rivalThreshold) {
                        GameCanvas.rivalThreshold =
                        GameCanvas.activeTimer - randomRange(500, 1000);
                    }

                    GameCanvas.activeIndex = GameCanvas.rivalPlayer;
                }

                // This marks the last 500 before the opponent's threshold is reached.
                if(GameCanvas.activeTimer - GameCanvas.rivalThreshold < 500) {
                    if(GameCanvas.difficultyLevel == 1 || GameCanvas.difficultyLevel == 2) {
                        GameCanvas.flashEffect.animation.setPosition(GameCanvas.players[GameCanvas.rivalPlayer].screenX +
                        7, GameCanvas.players[GameCanvas.rivalPlayer].screenY - 63);
                        GameCanvas.flashEffect.playSequence(GameCanvas.rivalPlayer, 1);
                    }

                    if(GameCanvas.difficultyLevel == 1) {
                        // This is the number of frames in 500 at the current frame length.
                        // frameDelta must not be 0 here.
                        GameCanvas.players[GameCanvas.rivalPlayer].stats[27] = 500 / GameCanvas.frameDelta;
                    }

                    GameCanvas.players[GameCanvas.rivalPlayer].playAndHold(10, 1);
                }

                int triggered = 0;
                if(GameCanvas.activeIndex == 0 && GameCanvas.keyCode == 5) {
                    // Because of operator precedence, this is hitStats[2][0]*questionNumber + 1 +
                    // activeTimer/100, and that sum is divided by questionNumber + 1. For example, 50, 2
                    // and 7300 give (100 + 1 + 73)/3 = 58. The result is cast to a byte, so values
                    // above 127 wrap.
                    int total = GameCanvas.hitStats[2][0] * GameCanvas.questionNumber + 1 + GameCanvas.activeTimer /
                    100;
                    GameCanvas.hitStats[2][0] = ((byte)(total / (GameCanvas.questionNumber + 1)));
                    clearInput();
                    triggered = 1;
                }
                else if(GameCanvas.activeIndex != 0 && (GameCanvas.keyCode == 7 ||
                GameCanvas.keyCode == 9) && !GameCanvas.bonusUsed) {
                    clearInput();
                    resetBanner();
                    GameCanvas.activeIndex = 0;
                    GameCanvas.bonusUsed = true;
                    GameCanvas.bonusActive = true;
                    GameCanvas.blockEnabled[GameCanvas.activeBlock] = true;
                }
                else if(GameCanvas.activeIndex == GameCanvas.rivalPlayer &&
                GameCanvas.activeTimer <= GameCanvas.rivalThreshold) {
                    triggered = 1;
                }

                if(triggered != 0) {
                    playSound(3);
                    GameCanvas.players[GameCanvas.activeIndex].playAndHold(1, 1);
                    // The remaining time becomes the rating. A trigger after the timer has passed
                    // 0 is rated 0.
                    GameCanvas.players[GameCanvas.activeIndex].rating = Math.max(0,
                    GameCanvas.activeTimer);
                    GameCanvas.savedMediaTime = SoundEngine.getMediaTime();
                    SoundEngine.queueStop(0);
                    GameCanvas.gameState = 9;
                    GameCanvas.wrongIndex = -1;
                    GameCanvas.timeLimit = 10000;
                    GameCanvas.currentBoard.active = true;
                }

                // This check runs before the decrement below, and the clamp holds the timer at
                // -500. Reaching -500 therefore always leads to the timeout on a following frame.
                // If a trigger happened in the same frame, the timeout overrides its move to state
                // 9.
                if(GameCanvas.activeTimer <= -500) {
                    GameCanvas.currentBoard.focusIndex = GameCanvas.correctIndex;
                    GameCanvas.currentBoard.active = true;
                    GameCanvas.gameState = 11;
                    GameCanvas.wrongIndex = -1;
                    GameCanvas.fastMode = true;
                }

                GameCanvas.activeTimer -= GameCanvas.frameDelta;
                GameCanvas.blockBarParts[7].advance(GameCanvas.frameDelta);
                if(GameCanvas.activeTimer < -500) {
                    GameCanvas.activeTimer = -500;
                }

                break;
            }
            case 25: {
                GameCanvas.effectEmitter.active = false;
                updateReveal();
                break;
            }
            case 27: {
                updateResults();
                break;
            }
            case 34: {
                GameCanvas.currentBoard.active = false;
                GameCanvas.keyCode = GameCanvas.nextPressedKey();
                if(GameCanvas.keyCode != -1 && GameCanvas.keyCode == 5) {
                    GameCanvas.activeIndex = GameCanvas.rivalPlayer;
                    GameCanvas.currentBoard.focusIndex = GameCanvas.correctIndex;
                    GameCanvas.activeTimer = 0;
                    GameCanvas.currentBoard.active = true;
                    GameCanvas.gameState = 10;
                    clearInput();
                }

                break;
            }
        }

        // Any key read this frame and not used by the state is discarded here.
        if(GameCanvas.keyCode != -1) {
            clearInput();
        }
    }

    /**
     * Used only when eliminatedA is 0. It hides player 0, that player's owner and the arrow at the
     * owner's slot, resets all four pieces and moves to state 25.
     */
    private static void finishRound() {
        GameCanvas.players[0].active = false;
        GameCanvas.players[0].owner.active = false;
        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.eliminatedA].owner.findSlot()].active = false;
        resetActor(GameCanvas.carriers[0]);
        resetActor(GameCanvas.carriers[1]);
        resetActor(GameCanvas.carriers[2]);
        resetActor(GameCanvas.carriers[3]);
        GameCanvas.gameState = 25;
        GameCanvas.controller.playSequence(4, 1);
    }

    /**
     * Splits the four blocks between the sides in alternating order. Side 0 gives player 0 blocks
     * 0 and 2, and any other side value gives player 0 blocks 1 and 3. State 22 hands the turn to
     * player 0 in every block whose flag is true.
     */
    private static void setBlockFlags() {
        if(GameCanvas.sideFlag == 0) {
            GameCanvas.blockEnabled[0] = true;
            GameCanvas.blockEnabled[1] = false;
            GameCanvas.blockEnabled[2] = true;
            GameCanvas.blockEnabled[3] = false;
        }
        else {
            GameCanvas.blockEnabled[0] = false;
            GameCanvas.blockEnabled[1] = true;
            GameCanvas.blockEnabled[2] = false;
            GameCanvas.blockEnabled[3] = true;
        }
    }

    private static void drawBlockBar(int timeLeft) {
        int[] xs = new int[4];
        xs[0] = 60;
        // Durations are parts per 10000 of the 120-pixel bar that starts at x=60, so
        // block0Duration=2500 puts xs[1] at 90.
        xs[1] = xs[0] + 120 * block0Duration / 10000;
        xs[2] = xs[1] + 120 * block1Duration / 10000;
        xs[3] = xs[2] + 120 * block2Duration / 10000;
        
        setClip(0, 120, 240, 200);
        blockBarParts[0].render();
        drawSegment(blockEnabled[0] ? 0 : rivalPlayer, xs[0], xs[1], activeBlock == 0);
        drawSegment(blockEnabled[1] ? 0 : rivalPlayer, xs[1], xs[2], activeBlock == 1);
        drawSegment(blockEnabled[2] ? 0 : rivalPlayer, xs[2], xs[3], activeBlock == 2);
        // The last segment always ends at 180, the bar's right end (60 + 120).
        drawSegment(blockEnabled[3] ? 0 : rivalPlayer, xs[3], 180, activeBlock == 3);
        
        // The overlay shrinks as timeLeft grows: timeLeft 2500 gives a width of 90, and 10000
        // hides it.
        setClip(60, 120, 120 * (10000 - timeLeft) / 10000, 200);
        drawSegment(-1, 60, 180, false);
        
        // The clip is reset to the full 240x320 screen so separators and icons are not cut by the
        // overlay clip.
        setClip(0, 0, 240, 320);
        drawSeparator(xs[1]);
        drawSeparator(xs[2]);
        drawSeparator(xs[3]);
        
        // Only blocks from activeBlock onward get an icon; the current one alternates between two
        // frames on loadingFrame parity.
        for (int i = activeBlock; i < 4; i++) {
            int xPos = xs[i] + 3;
            int frame;
            if (blockEnabled[i]) {
                frame = (i == activeBlock) ? 65 : 59;
            } else {
                frame = (i == activeBlock) ? 75 : 60;
            }
            blockBarParts[0].getSequence().drawFrame(graphics, frame + ((i == activeBlock) ? (loadingFrame % 2) : 0), xPos, 173);
        }
        
        if (gameState == 22) {
            // Each sequence is started only when it is not already playing, so it is not restarted
            // every frame.
            if (activeBlock > 0 && blockBarParts[4].getSequenceId() != 4) {
                blockBarParts[4].play(4, 1);
            }
            if (activeBlock > 1 && blockBarParts[3].getSequenceId() != 6) {
                blockBarParts[3].play(6, 1);
            }
            if (activeBlock > 2 && blockBarParts[2].getSequenceId() != 8) {
                blockBarParts[2].play(8, 1);
            }
            // Block 3 is passed when the timer, timeLeft, is out.
            if (timeLeft == 0 && blockBarParts[1].getSequenceId() != 10) {
                blockBarParts[1].play(10, 1);
            }
            if (activeBlock == 0 && blockBarParts[4].getSequenceId() != 3) {
                blockBarParts[4].play(3, 1);
            }
            if (activeBlock == 1 && blockBarParts[3].getSequenceId() != 5) {
                blockBarParts[3].play(5, 1);
            }
            if (activeBlock == 2 && blockBarParts[2].getSequenceId() != 7) {
                blockBarParts[2].play(7, 1);
            }
            if (activeBlock == 3 && timeLeft > 0 && blockBarParts[1].getSequenceId() != 9) {
                blockBarParts[1].play(9, 1);
            }
        }
        
        blockBarParts[1].advance(frameDelta);
        blockBarParts[2].advance(frameDelta);
        blockBarParts[3].advance(frameDelta);
        blockBarParts[4].advance(frameDelta);
        
        blockBarParts[1].render();
        blockBarParts[2].render();
        blockBarParts[3].render();
        blockBarParts[4].render();
        
        blockBarParts[5].play(activeIndex == 0 ? 16 : 15, 1);
        blockBarParts[6].play(activeIndex == rivalPlayer ? 26 : 25, 1);
        
        blockBarParts[5].render();
        blockBarParts[6].render();
        blockBarParts[7].render();
    }
    

    /**
     * These are the sequences the gameState 22 branch plays for each item when activeBlock reaches
     * it.
     */
    private static void resetItemStates() {
        blockBarParts[1].play(9, 1);
        blockBarParts[2].play(7, 1);
        blockBarParts[3].play(5, 1);
        blockBarParts[4].play(3, 1);
    }
    
    private static void drawSeparator(int x) {
        blockBarParts[0].getSequence().drawFrame(graphics, 3, x, 173);
    }
    
    private static void drawSegment(int owner, int startX, int endX, boolean selected) {
        int capFrame, fillFrame;
        if (selected) {
            if (owner == 0) {
                capFrame = 7; fillFrame = 8;
            } else if (owner == rivalPlayer) {
                capFrame = 13; fillFrame = 14;
            } else {
                capFrame = 1; fillFrame = 2;
            }
        } else {
            if (owner == 0) {
                capFrame = 1; fillFrame = 9;
            } else if (owner == rivalPlayer) {
                capFrame = 1; fillFrame = 15;
            } else {
                capFrame = 1; fillFrame = 2;
            }
        }
        
        Sprite seq = blockBarParts[0].getSequence();
        // stretch the fill frame to the segment's width
        seq.widths[fillFrame + 58 - 1] = (byte)(endX - startX);
        
        // The fill is drawn first so the end-cap frames at both edges land on top of it.
        seq.drawFrame(graphics, fillFrame, startX, 173);
        seq.drawFrame(graphics, capFrame, startX, 173);
        seq.drawFrame(graphics, capFrame, endX, 173);
    }

    /**
     * Reads one pressed key into keyCode and runs down the round clock by frameDelta. It then runs
     * the handler for gameState and draws any active score popup last.
     */
    private static void updateFinalRound() {
        GameCanvas.keyCode = nextPressedKey();
        checkPause();
        // -999 means the clock is stopped, and only state 12 sets it. States 3, 5, 34 and 18 also
        // freeze the clock, so no time is lost while they are shown.
        if (elapsedTicks != -999 && gameState != 3 && gameState != 5 && gameState != 34 && gameState != 18) {
            elapsedTicks -= frameDelta;
            if (gameState != 26 && gameState != 25 && gameState != 27 && !bonusActive) {
                updateDigitDisplays();
                drawProgressBar(-1, -1);
            }
            // Time ran out outside the result screens: end the round
            if ((elapsedTicks <= 0 && gameState != 25 && gameState != 26 && gameState != 27 ? 1 : 0) != 0) {
                // Setting gameState to 12 here means the switch below handles the timeout in this
                // same call. State 12 then sets elapsedTicks to -999, which stops this countdown
                // from the next frame on.
                elapsedTicks = 0;
                gameState = 12;
                currentBoard.active = false;
            }
        }
        switch (gameState) {
        case 0: {
            pickRandomTip();
            // boardOffset is the pan coordinate that phases 103 to 106 step. With fastScroll it is
            // the y; otherwise it is the x.
            if (fastScroll) {
                boardOffset = 50;
                boardAnimation.setPosition(120, boardOffset);
            } else {
                boardOffset = 344;
                boardAnimation.setPosition(boardOffset, 270);
            }
            reloadLevel(false);
            setLanesToAnim0();
            controller.active = true;
            controller.setPosition(202, 305);
            controller.playSequence(1, -1);
            correctCount = 0;
            missCount = 0;
            if (players[0] != null) {
                players[0].selected = true;
            }
            players[0].playSequence(0, 1);
            // players, cardEntities and arrowEntities must each hold at least 4 entries.
            for (int i = 0; i < 4; i++) {
                players[i].active = false;
                cardEntities[i].active = false;
                arrowEntities[i].active = false;
                arrowEntities[i].stats[1] = 10;
            }
            swapPartners(players[0], cardEntities[1]);
            players[0].owner.setPosition(120, 287);
            players[0].setPosition(120 + players[0].owner.stats[0], 282);
            players[0].active = true;
            players[0].owner.active = true;
            players[0].owner.setArrowActive(true);
            // Overrides the stats[1] value of 10 set in the loop, only for arrow 2.
            arrowEntities[2].stats[1] = 5;
            arrowEntities[2].active = true;
            arrowEntities[2].setPosition(165, 282);
            arrowEntities[1].setPosition(72, 282);
            phaseTimer = 0L;
            activeIndex = 0;
            // This value is passed to addScaledPoints on every correct answer.
            answerPoints = 1000;
            introInputEnabled = true;
            resetActor(carriers[0]);
            resetActor(carriers[1]);
            resetActor(carriers[2]);
            resetActor(carriers[3]);
            fastMode = true;
            gameState = 1;
            break;
        }

        case 1: {
            effectEmitter.active = false;
            setLanesToAnim0();
            bonusIcon.play(0, 1);
            updateIntro();
            switch (phase) {
            case -1:
                phaseTimer += (long) frameDelta;
                if (phaseTimer <= 3000L && !isValidId(nextPressedKey())) {
                    break;
                }
                phase++;
                break;
            case 0:
                setBarWidth(100);
                controller.playSequence(1, -1);
                break;
            case 1:
                // The first pass sets levelProgress to 3, saves it and queues a message. It then
                // restarts setup in state 0 at difficulty 5. The return skips the score-popup
                // drawing at the end of this method for this frame.
                if (levelProgress < 3) {
                    levelProgress = 3;
                    saveProgress();
                    gameMode = 5;
                    gameState = 0;
                    clearInput();
                    phase = 0;
                    messages[messageCount] = new StringBuffer().append("!").append(getText(649)).append(" ")
                    .append(getText(653)).append("\n").append(getText(654)).append("!").toString();
                    messageCount++;
                    return;
                }
                // Falls through into case 2 on purpose, so the scroll starts in the same frame the
                // phase advances.
                phase++;
            case 2:
                updateDigitDisplays();
                // The scroll shrinks by 48 units per 1000 of frameDelta. A frameDelta of 50 gives
                // 2 per frame. Integer division makes the step 0 for any frameDelta under 21.
                int target = barFillWidth - frameDelta * 48 / 1000;
                drawBar(barFillWidth = Math.max(0, target));
                break;
            }
            // The intro ends only after phase 3, or at once on key 19.
            if (phase < 3 && keyCode != 19) {
                break;
            }
            clearInput();
            pickRandomTip();
            fastMode = false;
            controller.playSequence(0, -1);
            updateDigitDisplays();
            setBarWidth(0);
            controller.active = true;
            controller.setPosition(202, 305);
            // This branch leaves gameState unchanged. showResult gets 20 - questionIndex, which is
            // 7 to 20 for indexes 0 to 13.
            if (questionNumber <= 0 && questionIndex < 14) {
                showResult(20  - questionIndex, 0);
                effectEmitter.active = true;
                stageObject.active = true;
                elapsedTicks = getTimeLimit();
                break;
            }
            effectEmitter.active = true;
            gameState = 2;
            stageObject.active = true;
            elapsedTicks = getTimeLimit();
            break;
        }

        case 2:
            setLanesToAnim0();
            updateSplash();
            break;

        case 3:
            ScreenController.update();
            break;

        case 5:
            ScreenController.update();
            break;

        case 6:
            prepareQuestion();
            gameState = 7;
            break;

        case 7:
            endTurn();
            startPlayback();
            buzzCountdown = 10000;
            SoundEngine.queuePrepare(0, 1);
            // States 7, 8 and 9 fall through on purpose, so a round is set up, armed and updated
            // in one frame.
            gameState = 8;
        case 8: {
            gameState = 9;
            // timeLimit starts 999 above roundTime. The correct-answer score in state 10 is 10000
            // - timeLimit.
            timeLimit = 10999;
            // Which index counts as correct depends on the stage. State 10 compares correctIndex
            // against focusIndex.
            currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
            currentBoard.active = true;
        }
        case 9:
            updateMeter();
            // The bonus can be used once; nothing in this method clears bonusUsed.
            if (!bonusUsed && (GameCanvas.keyCode == 7 || GameCanvas.keyCode == 9)) {
                clearInput();
                bonusUsed = true;
                bonusActive = true;
                resetBanner();
            }
            updateAnswering();
            if (timeLimit <= 0) {
            }
            break;

        case 10:
            bonusActive = false;
            resetPositions();
            digitValues = null;
            digitPositions = null;
            // activeIndex -1 means no player is active, so scoring is skipped.
            if (activeIndex != -1) {
                if (correctIndex == currentBoard.focusIndex) {
                    playSound(1);
                    controller.playSequence(3, 1);
                    // A correct answer adds 5000 to the clock but never lifts it above
                    // getTimeLimit(). A wrong one takes 3000 and can leave the clock
                    // negative. The check at the top of the next frame then ends the round.
                    int raised = elapsedTicks += 5000;
                    int maxTicks = getTimeLimit();
                    elapsedTicks = Math.min(raised, maxTicks);
                    // The popup x runs from 47 (clock full) to 194 (clock empty). For example,
                    // with a delay of 60000 and 30000 left, x is 47 + 30000 * 147 / 60000 = 120. A
                    // negative clock would push the ratio past 147, so min clamps it at 194.
                    // getTimeLimit() must not return 0 here.
                    scorePopup.setPosition(47 + Math.min(147, (getTimeLimit() - elapsedTicks) * 147 / getTimeLimit()),
                    		122);
                    scorePopup.play(0, 1);
                    addScaledPoints(players[activeIndex], answerPoints);
                    players[activeIndex].playSequence(3, 1);
                    registerHit(0, 10000 - timeLimit);
                    correctCount++;
                    pendingAction = 1;
                    accumulateStats(23040, 5, timeLimit, -1);
                    hitStats[3][1]++;
                } else {
                    playSound(2);
                    controller.playSequence(4, 1);
                    int lowered = elapsedTicks - 3000;
                    int maxTicks = getTimeLimit();
                    elapsedTicks = Math.min(lowered, maxTicks);
                    scorePopup.setPosition(47 + Math.min(147, (getTimeLimit() - elapsedTicks) * 147 / getTimeLimit()),
                            122);
                    scorePopup.play(2, 1);
                    vibrate(400);
                    players[activeIndex].playAndHold(4, 1);
                    missCount++;
                    pendingAction = 1;
                    registerHit(-1, 0);
                    // After a miss, wrongIndex keeps the index that was picked and focusIndex is
                    // moved to correctIndex, the correct one.
                    wrongIndex = currentBoard.focusIndex;
                    currentBoard.focusIndex = correctIndex;
                    accumulateStats(0, -1, -1, -1);
                }
            }
            revealAnswer();
            // State 11 counts this down by frameDelta and moves on at 0 or earlier, on a skip key.
            stateTimer = 1000;
            break;

        case 11: {
            if (isValidId(nextPressedKey()) || stateTimer <= 0) {
                // A match ends at 10 correct or 5 wrong answers. Otherwise play returns to state 2
                // for another question.
                if (correctCount < 10 && missCount < 5) {
                    gameState = 2;
                } else {
                    gameState = 12;
                }
                currentBoard.active = false;
            }
            stateTimer -= frameDelta;
            break;
        }

        case 12: {
            stateTimer = 0;
            SoundEngine.queueStop(0);
            int timeLeft = elapsedTicks;
            // Stops the countdown at the top of the method.
            elapsedTicks = -999;
            if (correctCount >= 10) {
                gameState = 17;
                stateTimer = 0;
                controller.active = true;
                controller.playSequence(1, -1);
                players[0].playSequence(8, -1);
                players[activeIndex].playSequence(6, 1);
                // The time left raises the bonus: 20000 left gives 10000 + 2000 * 3 = 16000.
                addScaledPoints(players[activeIndex], 10000 + timeLeft / 10 * 3);
                phase = 100;
            } else if (timeLeft <= 0 || missCount >= 5) {
                phase = correctCount >= 5 ? 200 : 0;
                controller.playSequence(1, -1);
                gameState = 17;
                players[activeIndex].playSequence(7, 1);
            }
            // labelIndex is the next free line in scoreLabels, so scoreLabels needs at least 3 entries.
            // The flawless bonus takes line 0 when it applies, and the flag bonus goes on the
            // following line.
            int labelIndex = 0;
            scoreLabels[0] = "";
            scoreLabels[1] = "";
            scoreLabels[2] = "";
            if (missCount == 0) {
                if (lostTurns == 0) {
                    if (wrongAnswers == 0) {
                        addScaledPoints(players[0], 7500);
                        scoreLabels[0] = getText(549);
                    } else {
                        addScaledPoints(players[0], 3000);
                        scoreLabels[0] = getText(549);
                    }
                } else {
                    addScaledPoints(players[0], 5000);
                    scoreLabels[0] = getText(549);
                }
                labelIndex++;
            }
            // Flag bonuses go on the next free label line after the flawless line.
            if (hasAward(2)) {
                if (hasAward(6)) {
                    if (hasAward(7)) {
                        addScaledPoints(players[0], 15000);
                        scoreLabels[labelIndex] = getText(553);
                    } else {
                        addScaledPoints(players[0], 5000);
                        scoreLabels[labelIndex] = getText(550);
                    }
                } else {
                    addScaledPoints(players[0], 7500);
                    scoreLabels[labelIndex] = getText(550);
                }
            }
            removeEntry(36, 0);
            break;
        }

        case 34: {
        	bonusActive = false;
        	setLanesToAnim0();
            currentBoard.active = false;
        	if((keyCode = nextPressedKey()) != -1 && keyCode == 5){
        		// State 10 compares focusIndex -1 against correctIndex to decide the answer.
        		currentBoard.focusIndex = -1;
        		currentBoard.active = true;
        		gameState =  10;
        		clearInput();
        	}
            break;
        }

        case 14:
            // pendingGameState holds the state to return to.
            gameState = pendingGameState;
            break;

        case 17:

        	// Key 19 skips the remaining result sequence. Phases from 200 go to state 25, phases
        	// 100 to 199 go to setupBoard(), and phases 0 to 99 go to state 25. A negative phase
        	// stays put.
        	if(keyCode == 19){
        		clearInput();
        		stateTimer = 0;
        		if(phase >=200){
        			resetActor(carriers[0]);
        			gameState = 25;
        			break;
        		}
        		if(phase>=100){
        			setupBoard();
        			break;
        		}
        		if(phase>= 0){
        			gameState = 25;
        		}
        		break;
        	}
            // In state 17 stateTimer counts up, and each phase waits for it to pass its limit (500,
            // 5000 or 8000). Every phase resets it to 0 when it advances.
            stateTimer += frameDelta;
            switch (phase) {
            case 0: {
                controller.active = true;
                 effectEmitter.active = true;
                controller.playSequence(1, -1);
                phase++;
                stateTimer = 0;
                break;
            }

            case 1:
                if (keyCode == 5 || stateTimer > 8000) {
                    stateTimer = 0;
                    phase++;
                    clearInput();
                }
                break;

            case 2:
                if (keyCode == 5 || stateTimer > 8000) {
                    stateTimer = 0;
                    phase++;
                    setLanesToAnim2();
                    clearInput();
                }
                break;

            case 3: {
                if (keyCode == 5 || stateTimer > 8000) {
                    effectEmitter.active = false;
                    phase++;
                    players[0].playSequence(0, 1);
                    controller.playAndHold(3, 1);
                    clearInput();
                    playTrack(false);
                }
                break;
            }

            case 4:

                // Setting gameState does not leave this switch. The cooldown check below can still
                // advance the phase in the same frame.
                if (keyCode == 5) {
                	gameState = 25;
                }
                if (stateTimer > 500) {
                    setLanesToAnim0();
                    players[0].playAndHold(11, 1);
                    phase++;
                    stateTimer = 0;
                }
                break;

            case 5:

                 if (keyCode == 5) {
                 	gameState = 25;
                 }
                if (stateTimer > 500) {
                    players[0].playSequence(13, -1);
                    phase++;
                    stateTimer = 0;
                }
                break;

            case 6:

               if (keyCode == 5) {
               	gameState = 25;
               }
                if (isValidId(nextPressedKey()) || stateTimer > 8000) {
                    stateTimer = 0;
                    gameState = 25;
                    clearInput();
                }
                break;

            case 100:
                if ((keyCode == 5 || stateTimer > 5000)) {
                    stateTimer = 0;
                    phase++;
                    playTrack(true);
                    setLanesToAnim2();
                    players[0].playSequence(13, -1);
                    clearInput();
                }
                break;

            case 101: {
                if ((keyCode == 5 || stateTimer > 5000)) {
                    stateTimer = 0;
                    setLanesToAnim0();
                    phase++;
                    effectEmitter.active = true;
                    endAnswerEffect();
                    clearInput();
                }
                break;
            }

            case 102: {
                if ((keyCode == 5 || stateTimer > 5000)) {
                    stateTimer = 0;
                    effectEmitter.active = false;
                    setLanesToAnim2();
                    phase++;
                    players[1].setPosition(-25, 282);
                    players[2].setPosition(265, 282);
                    players[3].setPosition(265, 291);
                    players[1].active = true;
                    players[2].active = true;
                    players[3].active = true;
                    players[1].playSequence(13, -1);
                    resetActor(carriers[0]);
                    resetActor(carriers[1]);
                    resetActor(carriers[2]);
                    resetActor(carriers[3]);
                    clearInput();
                }
                break;
            }

            case 103:
                if (keyCode == 5) {
                    setupBoard();
                    break;
                }
                // With fastScroll, boardOffset climbs by 5 to 280; otherwise it falls by 10 to
                // 120. Only at the end does boardAnimation sequence 1 play. Phases 104 to 106
                // repeat this step.
                if (fastScroll) {
                    if (boardOffset < 280) {
                        boardOffset += 5;
                    } else {
                        boardAnimation.play(1, 1);
                    }
                } else if (boardOffset > 120) {
                    boardOffset -= 10;
                } else {
                    boardAnimation.play(1, 1);
                }
                animateCarry(carriers[1], arrowEntities[2], true, 265, 282);
                animateCarry(carriers[3], arrowEntities[1], false, -25, 282);
                // Slots 1 and 3 must finish their shots before slot 0 starts. The phase then waits
                // for slot 0 and for 5000 of cooldown.
                if (isActorDone(carriers[1]) && isActorDone(carriers[3])) {
                    animateCarry(carriers[0], cardEntities[1], true, 265, 282);
                    if (isActorDone(carriers[0]) && stateTimer > 5000) {
                        stateTimer = 0;
                        setLanesToAnim0();
                        effectEmitter.active = false;
                        phase++;
                        resetActor(carriers[0]);
                        resetActor(carriers[1]);
                        resetActor(carriers[2]);
                        resetActor(carriers[3]);
                        players[2].playSequence(13, -1);
                    }
                }
                break;

            case 104:
                if (keyCode == 5) {
                    setupBoard();
                    break;
                }
                if (fastScroll) {
                    if (boardOffset < 280) {
                        boardOffset += 5;
                    } else {
                        boardAnimation.play(1, 1);
                    }
                } else if (boardOffset > 120) {
                    boardOffset -= 10;
                } else {
                    boardAnimation.play(1, 1);
                }
                animateCarry(carriers[0], players[0], false, 41, 291);
                animateCarry(carriers[2], players[2], false, 145, 282);
                if (isActorDone(carriers[2]) && isActorDone(carriers[0])) {
                    if (stateTimer > 5000) {
                        stateTimer = 0;
                        setLanesToAnim2();
                        players[0].playSequence(13, -1);
                        phase++;
                        resetActor(carriers[0]);
                        resetActor(carriers[2]);
                        players[2].playSequence(13, -1);
                        players[3].playSequence(13, -1);
                    }
                }
                break;

            case 105:
                if (keyCode == 5) {
                    setupBoard();
                    break;
                }
                if (fastScroll) {
                    if (boardOffset < 280) {
                        boardOffset += 5;
                    } else {
                        boardAnimation.play(1, 1);
                    }
                } else if (boardOffset > 120) {
                    boardOffset -= 10;
                } else {
                    boardAnimation.play(1, 1);
                }
                animateCarry(carriers[0], players[1], true, 92, 282);
                animateCarry(carriers[2], players[3], false, 199, 291);
                if (isActorDone(carriers[2]) && isActorDone(carriers[0])) {
                    if (stateTimer > 5000) {
                        phase++;
                        setLanesToAnim2();
                        controller.playSequence(2, 1);
                        stateTimer = 0;
                    }
                }
                break;

            case 106:
                if (keyCode == 5) {
                    setupBoard();
                    break;
                }
                if (fastScroll) {
                    if (boardOffset < 280) {
                        boardOffset += 5;
                    } else {
                        boardAnimation.play(1, 1);
                    }
                } else if (boardOffset > 120) {
                    boardOffset -= 10;
                } else {
                    boardAnimation.play(1, 1);
                }
                if (keyCode == 5 || stateTimer > 5000) {
                    stateTimer = 0;
                    setLanesToAnim0();
                    clearInput();
                    gameState = 26;
                }
                break;

            case 200:
                if ((keyCode == 5 || stateTimer > 5000)) {
                    stateTimer = 0;
                    setLanesToAnim0();
                    clearInput();
                    phase++;
                }
                break;

            case 201: {
                if ((keyCode == 5 || stateTimer > 5000)) {
                    stateTimer = 0;
                    setLanesToAnim0();
                    clearInput();
                    phase++;
                    // dialogX starts at -5 to match the dialog pan x set below.
                    dialogX = -5;
                    resetActor(carriers[0]);
                    stateTimer = 0;
                    meterDone = false;
                    // The dialog loops for every sparkleVariant except 5. For 5 it plays once, and
                    // case 202 switches it to sequence 1 once the bar reaches 120.
                    dialogSprite.play(0, sparkleVariant == 5 ? 1 : -1);
                    dialogSprite.setPosition(-5, carriers[0].screenY);
                    effectEmitter.active = false;
                }
                break;
            }

            case 202:
                // Only sparkleVariant 0 to 6 ever sets meterDone. For any other value the phase waits
                // for key 5.
                switch (sparkleVariant) {
                case 0:
                case 1:
                case 2:
                case 4:
                    animateWalkAcross(carriers[0], true);
                    if (dialogX < 120) {
                        // For these values the bar follows the slot's x plus 39 and stops at 120.
                        // Case 3 follows x itself.
                        if ((dialogX = carriers[0].screenX + 39) > 120) {
                            dialogX = 120;
                        }
                        dialogSprite.setPosition(dialogX, carriers[0].screenY);
                        break;
                    }
                    if (isActorDone(carriers[0])) {
                        meterDone = true;
                    }
                    break;
                case 3:
                    animateWalkAcross(carriers[0], true);
                    if (carriers[0].screenX < 120) {
                        dialogX = Math.min(carriers[0].screenX, 120);
                        dialogSprite.setPosition(dialogX, carriers[0].screenY);
                        break;
                    }
                    if (isActorDone(carriers[0])) {
                        meterDone = true;
                    }
                    break;
                case 5:
                    if (dialogX < 120) {
                        dialogX += 10;
                        dialogSprite.setPosition(dialogX, 305);
                        if (dialogX >= 120) {
                            dialogSprite.play(1, 1);
                        }
                        break;
                    }
                    // For value 5, the meter counts as done only when the closing sequence 1 has
                    // finished.
                    if (dialogSprite.isFinished() && dialogSprite.getSequenceId() == 1) {
                        meterDone = true;
                    }
                    break;
                case 6:
                    meterDone = true;
                    break;
                }
                drawStatus();
                // Key 5 skips the wait. Otherwise the meter must be done and 5000 of cooldown must
                // have passed.
                if (keyCode == 5 || (meterDone && stateTimer > 5000)) {
                    stateTimer = 0;
                    setLanesToAnim0();
                    clearInput();
                    phase++;
                }
                break;

            case 203:
                drawStatus();

                stateTimer = 0;

                gameState = 25;
                resetActor(carriers[0]);

                clearInput();
                break;

            }

            break;

        case 18:
            if (keyCode == 5) {
                gameState = 6;
            }
            break;


        case 27:
            if (correctCount >= 5 && correctCount < 10) {
                drawStatus();
            }
            updateResults();
            break;
        case 25:
        	if (correctCount >= 5) {
                drawStatus();
        	}
        	updateReveal();
        	break;
        case 26:
            if (keyCode == 5) {
                computeResults(difficultyLevel, -1);
                gameState = 27;
                int tier = difficultyLevel;
                char codeChar = trackCode;
                // Only the first completion of this genre at this tier records a flag and queues a
                // message.
                if (!isUnlocked(codeChar, tier, true)) {

                    int bit = 0;
                    // An unmatched codeChar keeps bit 0 and this default label.
                    String label = "this Genre!";

                    // Bits 1 to 10 all fit in the short flag fields: 1 << 10 is 1024.
                    switch (codeChar) {

                        case '0':
                            bit = 0x04;
                            label = getText(665);
                            break;

                        case '7':
                            bit = 0x01;
                            label = getText(662);
                            break;

                        case '8':
                            bit = 0x02;
                            label = getText(663);
                            break;

                        case '9':
                            bit = 0x03;
                            label = getText(664);
                            break;

                        case 'a':
                            bit = 0x0A;
                            label = getText(666);
                            break;

                        case 'd':
                            bit = 0x09;
                            label = getText(23);
                            break;

                        case 'e':
                            bit = 0x07;
                            label = getText(21);
                            break;

                        case 'k':
                            bit = 0x06;
                            label = getText(20);
                            break;

                        case 'p':
                            bit = 0x05;
                            label = getText(19);
                            break;

                        case 'r':
                            bit = 0x08;
                            label = getText(22);
                            break;
                    }

                    // Tier 1 writes genreFlagsA in hard mode and genreFlagsB otherwise. Tier 2
                    // writes C, and tier 3 writes D. Any other tier records nothing but still
                    // saves.
                    switch (tier) {

                        case 1:
                            if(beginnerMode){
                               // messages must have room at messageCount, since every queued
                               // message increments it without a bound check.
                               messages[messageCount] = new StringBuffer().append("!")
                                                                      .append(getText(650))
                            		.append(" ")
                                                                      .append(getText(653))
                            		.append("\n")
                                                                      .append(label)
                                                                      .append(".")
                                                                      .toString();
                            messageCount++;

                            	genreFlagsA |= (1 << bit);
                            	break;
                            }

                            messages[messageCount] = new StringBuffer().append("!")
                                                                  .append(getText(651))
                                                                  .append(" ")
                                                                  .append(getText(653))
                                                                  .append("\n")
                                                                  .append(label)
                                                                  .append(".")
                                                                  .toString();
                            messageCount++;
                            genreFlagsB |= (1 << bit);
                            break;

                        case 2:
                            messages[messageCount] = new StringBuffer().append("!").append(getText(652)).append(" ").append(getText(653)).append("\n").append(label).append(".").toString();
                            messageCount++;
                            genreFlagsC |= (1 << bit);
                            break;

                        case 3:
                            genreFlagsD |= (1 << bit);

                            // A message once both genres of a pair are complete
                            if (codeChar == '7' || codeChar == 'd') {
                                if (isUnlocked('7', 3, false) && isUnlocked('d', 3, false)) {
                                    messages[messageCount] = new StringBuffer().append("!").append(getText(660)).append(",\n").append(getText(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == 'a' || codeChar == 'e') {
                                if (isUnlocked('a', 3, false) && isUnlocked('e', 3, false)) {
                                    messages[messageCount] = new StringBuffer().append("!").append(getText(659)).append(",\n").append(getText(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == '9' || codeChar == 'k') {
                                if (isUnlocked('9', 3, false) && isUnlocked('k', 3, false)) {
                                    messages[messageCount] = new StringBuffer().append("!").append(getText(658)).append(",\n").append(getText(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == '0' || codeChar == 'r') {
                                if (isUnlocked('0', 3, false) && isUnlocked('r', 3, false)) {
                                    messages[messageCount] = new StringBuffer().append("!").append(getText(657)).append(",\n").append(getText(656)).toString();
                                    messageCount++;
                                }
                            }
                            break;
                    }

                    saveProgress();
                }
                // Badges are awarded only outside beginnerMode.
                if (!beginnerMode) {
                    int badgeBit = -1;
                    // These are char codes: 112 'p', 107 'k', 101 'e', 114 'r', 100 'd', 97 'a',
                    // 57 '9', 56 '8', 55 '7', 48 '0'. badgeBit stays -1 unless difficultyLevel is 3.
                    switch (trackCode) {
                    case 112:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 1;
                            break;
                        }
                        unlockBit(1, badgeBit);
                        break;
                    case 107:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 1;
                            break;
                        }
                        unlockBit(2, badgeBit);
                        break;
                    case 101:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 0;
                            break;
                        }
                        unlockBit(4, badgeBit);
                        break;
                    case 114:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 1;
                            break;
                        }
                        unlockBit(3, badgeBit);
                        break;
                    case 100:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 1;
                            break;
                        }
                        unlockBit(0, badgeBit);
                        break;
                    case 97:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 1;
                            break;
                        }
                        unlockBit(4, badgeBit);
                        break;
                    case 57:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 0;
                            break;
                        }
                        unlockBit(2, badgeBit);
                        break;
                    case 56:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 0;
                            break;
                        }
                        unlockBit(1, badgeBit);
                        break;
                    case 55:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 0;
                            break;
                        }
                        unlockBit(0, badgeBit);
                        break;
                    case 48:
                        switch (difficultyLevel) {
                        case 3:
                            badgeBit = 0;
                            break;
                        }
                        unlockBit(3, badgeBit);
                        break;
                    }
                    // The thresholds add up: a count of 15 marks the badges for 3, 5, 10 and 15
                    // together.
                    if (hitStats[0][5] >= 3) {
                        unlockBit(4, 7);
                    }
                    if (hitStats[0][5] >= 5) {
                        unlockBit(0, 5);
                    }
                    if (hitStats[0][5] >= 10) {
                        unlockBit(1, 5);
                    }
                    if (hitStats[0][5] >= 15) {
                        unlockBit(2, 5);
                    }
                    if (hitStats[0][5] >= 18) {
                        unlockBit(3, 5);
                    }
                    // resultValues needs at least 10 entries. The thresholds add up like the ones
                    // above.
                    if (resultValues[9] >= 50) {
                        unlockBit(0, 4);
                    }
                    if (resultValues[9] >= 60) {
                        unlockBit(1, 4);
                    }
                    if (resultValues[9] >= 70) {
                        unlockBit(2, 4);
                    }
                    if (resultValues[9] >= 80) {
                        unlockBit(3, 4);
                    }
                    if (resultValues[9] >= 90) {
                        unlockBit(4, 6);
                    }
                    saveProgress();
                }
                SoundEngine.queueStop(0);
                // packMelody 10 keeps its sound. Other levels release sound packMelody + 1.
                if (packMelody >= 0 && packMelody != 10) {
                    SoundEngine.releaseSound(packMelody + 1);
                    nextMelodyLoaded = false;
                }
                clearInput();
            }
            break;
        }

        // The popup drawn here is the one positioned in state 10. Sequence 0 (correct) reads "+
        // 5"; any other sequence reads "- 3", matching the 5000 added or the 3000 removed.
        if (scorePopup != null && !scorePopup.isFinished()) {
            scorePopup.render();
            scorePopup.advance(frameDelta);
            // During setup and the intro (states 0 and 1) only the popup animation plays, without
            // its text.
            if (gameState != 0 && gameState != 1) {
            	drawTextSavedFont(0,new StringBuffer().append(scorePopup.getSequenceId() == 0 ? "+ 5" : "- 3").append(getText(554)).toString(), 120, 150, 1);
            }
        }
    }

   private static void setupBoard() {
      boardAnimation.play(1, 1);
      if (fastScroll) {
         boardOffset = 280;
      } else {
         boardOffset = 120;
      }

      endAnswerEffect();
      resetActor(carriers[0]);
      resetActor(carriers[1]);
      resetActor(carriers[2]);
      resetActor(carriers[3]);
      carriers[0].active = false;
      carriers[1].active = false;
      carriers[2].active = false;
      carriers[3].active = false;

      for(int i = 0; i < 4; ++i) {
         cardEntities[i].active = false;
         arrowEntities[i].active = false;
         players[i].active = true;
         players[i].playSequence(13, -1);
      }

      effectEmitter.active = false;
      controller.setPosition(172, 305);
      controller.playAndHold(3, 1);
      players[0].setPosition(41, 291);
      players[2].setPosition(145, 282);
      players[1].setPosition(92, 282);
      players[3].setPosition(199, 291);
      stateTimer = 0;
      setLanesToAnim0();
      clearInput();
      // Board setup always ends in state 26.
      gameState = 26;
   }

   private static void drawStatus() {
      dialogSprite.advance(frameDelta);
      dialogSprite.render();
      if (sparkleVariant == 3) {
         // Below 81 the dialog follows the bar at dialogX + 39. From 81 on it stays at x = 120,
         // which equals 81 + 39, so it does not jump.
         if (dialogX < 81) {
            dialogSprite.getSequence().drawFrame(graphics, 0, dialogX + 39, carriers[0].screenY);
         } else {
            dialogSprite.getSequence().drawFrame(graphics, 0, 120, carriers[0].screenY);
         }
      }
   }

   private static void updateFirstTutorial() {
      keyCode = nextPressedKey();
      checkPause();
      fastMode = true;
      // Key 19 leaves the menu from any state. fastMode is reset first because the normal path
      // leaves it set.
      if (keyCode == 19) {
         pickRandomTip();
         gameMode = 0;
         gameState = 1;
         phase = 31;
         players[1].owner.playSequence(players[1].owner.idleSequence, -1);
         players[2].owner.playSequence(players[2].owner.idleSequence, -1);
         players[3].owner.playSequence(players[3].owner.idleSequence, -1);
         players[0].owner.playSequence(players[0].owner.idleSequence, -1);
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
         questionNumber = 0;

         for(int i = 0; i < 4; ++i) {
            cardEntities[i].active = true;
            arrowEntities[i].stats[1] = 5;
            arrowEntities[i].active = true;
            if (players[i] != null) {
               players[i].fill = 0;
            }
         }

         controller.active = true;
         controller.playSequence(1, -1);
         activeIndex = 0;
         stageObject.fill = 0;
         stageObject.active = true;
         phase = 0;
         gameState = 1;
         break;
      case 1:
         currentBoard.active = false;
         switch(phase) {
         case 0:
            introInputEnabled = true;
            effectEmitter.active = false;
            updateIntro();
            effectEmitter.active = false;
            players[1].selected = false;
            players[2].selected = false;
            players[3].selected = false;
            break;
         case 1:
            updateIntro();
            bonusIcon.setPosition(120, 115);
            bonusEffect.setPosition(120, 115);
            bonusIcon.play(1, -1);
            break;
         case 2:
            updateIntro();
            bonusIcon.render();
            bonusIcon.advance(frameDelta);
            bonusEffect.render();
            bonusEffect.advance(frameDelta);
            break;
         default:
            pickRandomTip();
            gameMode = 0;
            gameState = 1;
            phase = 31;
            players[1].owner.playSequence(players[1].owner.idleSequence, -1);
            players[2].owner.playSequence(players[2].owner.idleSequence, -1);
            players[3].owner.playSequence(players[3].owner.idleSequence, -1);
            players[0].owner.playSequence(players[0].owner.idleSequence, -1);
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

   private static void updateStoryMode() {
      keyCode = nextPressedKey();
      checkPause();
      // the round timer only runs while a question is being played
      if (levelTimeLeft != -1 && levelTimeLeft != -2 && gameState != 12 && gameState != 30 && gameState != 29 && gameState != 31 && gameState != 34 && gameState != 3
            && gameState != 5 && gameState != 24 && gameState != 0 && gameState != 1 && gameState != 2 && gameState != 18 && gameState != 32
            && (levelTimeLeft -= frameDelta) <= 0 && gameState != 29 && gameState != 30 && gameState != 31) {
         // Setting -2 also stops further countdown. The result and exit states read it to treat
         // the round as lost on time.
         levelTimeLeft = -2;
         gameState = 12;
         currentBoard.active = false;
      }

      switch(gameState) {
      case 0: {
         clearSongs();
         songCount = -1;
         messageCount = 0;
         // Fields 5 and 6 must be numeric or parseInt throws. A miss limit of -1 means unlimited,
         // and the miss counter is only shown otherwise.
         targetCount = Integer.parseInt(pickField(levelData, 5));
         maxMisses = Integer.parseInt(pickField(levelData, 6));
         String mode = pickField(levelData, 7);
         // In these levels the goal counts combos instead of correct answers. The description text
         // changes to match.
         if (levelId != 4 && levelId != 20 && levelId != 41 && levelId != 47 && levelId != 49) {
            comboGoal = false;
         } else {
            comboGoal = true;
         }

         descriptionText = comboGoal ? (new StringBuffer()).append(getText(327)).append(" a ").append(targetCount).append("x ").append(getText(328)).append(" ").append(getText(330)).toString() : (new StringBuffer()).append(getText(327)).append(" ").append(targetCount).append(" ").append(getText(329)).append(" ").append(getText(330)).toString();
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
            correctSongs[i] = false;
         }

         comboCount = 0;
         questionIndex = -1;
         questionNumber = 0;
         correctCount = 0;
         missCount = 0;
         reloadLevel(true);
         setLanesToAnim0();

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
         players[0].owner.setArrowActive(true);
         arrowEntities[1].stats[1] = targetCount;
         if (maxMisses != -1) {
            arrowEntities[2].stats[1] = maxMisses;
            arrowEntities[2].active = true;
         }

         phase = 0;
         gameState = 1;
         break;
      }
      case 1:
         effectEmitter.active = false;
         if (isValidId(nextPressedKey())) {
            playSound(3);
            ++phase;
         }

         if (phase >= 0) {
            gameState = 2;
            effectEmitter.active = true;
            stageObject.active = true;
            int seconds;
            // Field 4 holds the limit in seconds and is converted to the same units as frameDelta,
            // e.g. 30 becomes 30000. A value of -1 is kept unchanged as "no limit".
            levelTimeLeft = (seconds = Integer.parseInt(pickField(levelData, 4))) == -1 ? seconds : seconds * 1000;
         }
         break;
      case 2:
         setLanesToAnim0();
         if (SoundEngine.getCurrentSoundId() != -1) {
            SoundEngine.queueRelease();
         }

         (new StringBuffer()).append("IRandomSongIndex = ").append(questionIndex);
         ++questionNumber;
         --questionIndex;
         gameState = 6;
         if (questionIndex < 0) {
            pickRandomTip();
            pickRandomTip();
            gameState = 3;
            // With field 2 "abc" and difficultyLevel at 2 this gives "abc_L2_R1". For levels 27 and
            // 45 with code '3' the final name is "G3_Yy3._abc_L2_R1".
            rightClipName = (new StringBuffer()).append(pickField(levelData, 2)).append("_L").append(difficultyLevel).append("_R1").toString();
            wrongClipName = (new StringBuffer()).append(pickField(levelData, 3)).append("_R0").toString();
            if (levelId == 27 || levelId == 45) {
               if (trackCode >= '0' && trackCode <= '9') {
                  rightClipName = (new StringBuffer()).append("Yy").append(trackCode).append('.').append("_").append(rightClipName).toString();
               }

               rightClipName = (new StringBuffer()).append("G").append(trackCode).append("_").append(rightClipName).toString();
            }

            openOnlineScreen(75);
            // After the transition, state 14 will route here to state 18, which waits for key 5.
            pendingGameState = 18;
            ++questionNumber;
         }
         break;
      case 3:
         ScreenController.update();
         break;
      case 5:
         ScreenController.update();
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

         prepareQuestion();
         gameState = 7;
         break;
      case 7:
         endTurn();
         startPlayback();
         buzzCountdown = 10000;
         SoundEngine.queuePrepare(0, 1);
         gameState = 8;
         // falls through
      case 8:
         gameState = 9;
         if (levelId == 19) {
            timeLimit = 5999;
         } else if (levelId == 34) {
            timeLimit = 3999;
         } else {
            timeLimit = 10999;
         }

         currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
         currentBoard.active = true;
         // falls through
      case 9: {
         long elapsed = System.currentTimeMillis() - startTime;
         // Per-level deadlines tighten as correctCount grows. For level 13 at correctCount 3 the
         // deadline is 7000. For level 26 at correctCount 2 it is 10000 - 18000/19 = 9053.
         // Multiplying before dividing keeps 9/19 from truncating to zero.
         if (levelId == 13 && elapsed > 10000 - correctCount * 1000 || levelId == 19 && elapsed > 5000L || levelId == 34 && elapsed > 3000L
               || levelId == 46 && elapsed > 2000L || levelId == 26 && elapsed > 10000 - correctCount * 1000 * 9 / 19
               || levelId == 48 && elapsed > 10000 - correctCount * 1000 * 9 / 29) {
            SoundEngine.queueStop(0);
         }

         updateAnswering();
         break;
      }
      case 10:
         if (activeIndex != -1) {
            // A correct answer is one where the board focus matches the correctIndex slot. On a wrong
            // answer the old focus is kept in wrongIndex and the focus then moves to correctIndex.
            if (correctIndex == currentBoard.focusIndex) {
               playSound(1);
               addScaledPoints(players[activeIndex], answerPoints);
               players[activeIndex].playSequence(3, 1);
               // flags has 20 entries, so questionIndex must be 0..19 here.
               correctSongs[questionIndex] = true;
               registerHit(0, 10000 - timeLimit);
               ++correctCount;
               pendingAction = 1;
               wrongIndex = -1;
            } else {
               playSound(2);
               vibrate(400);
               players[activeIndex].playAndHold(4, 1);
               ++missCount;
               pendingAction = 1;
               registerHit(-1, 0);
               wrongIndex = currentBoard.focusIndex;
               currentBoard.focusIndex = correctIndex;
            }
         }

         revealAnswer();
         // The result screen advances on a key or after this cooldown runs out. It is decremented
         // after the check, so a zero or negative value advances on the next frame.
         stateTimer = 1000;
         break;
      case 11:
         prepareReveal();
         if (isValidId(nextPressedKey()) || stateTimer <= 0) {
            // A round ends when the miss limit is reached, or when the goal is met: correct
            // answers normally, combos in hard mode.
            if (missCount >= maxMisses && maxMisses != -1 || !comboGoal && correctCount >= targetCount || comboGoal && comboCount >= targetCount) {
               gameState = 12;
            } else {
               stateTimer = 200;
               gameState = 14;
               // State 14 jumps to the state stored in pendingGameState, so this returns to state 2 for
               // the next question.
               pendingGameState = 2;
            }

            currentBoard.active = false;
         }

         stateTimer -= frameDelta;
         break;
      case 12:
         SoundEngine.queueStop(0);
         // Winning is checked before losing, so reaching the target takes precedence over a miss
         // or timeout on the same answer.
         if (correctCount >= targetCount) {
            gameState = 30;
            players[activeIndex].playSequence(6, 10);
            setLanesToAnim2();
         } else if (levelTimeLeft == -2 || missCount >= maxMisses) {
            gameState = 29;
            setLanesToAnim3();
            players[activeIndex].playSequence(6, 10);
         }

         scoreLabels[0] = "";
         scoreLabels[1] = "";
         scoreLabels[2] = getText(669);
         break;
      case 14:
         gameState = pendingGameState;
         break;
      case 18:
         if (keyCode == 5) {
            gameState = 6;
         }
         break;
      case 24:
         if (isValidId(nextPressedKey())) {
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
            int stepBefore = countGroupBits(levelId / 7);
            // remember the cleared level for the current difficulty
            switch(difficultyLevel) {
            case 1:
               // Each difficulty keeps one bit per level in a long, so levelId must stay in 0..63.
               // The 1L operand lets bits above 31 be set.
               progressMask1 |= 1L << levelId;
               break;
            case 2:
               progressMask2 |= 1L << levelId;
               break;
            case 3:
               progressMask3 |= 1L << levelId;
               break;
            default:
               break;
            }

            unlockForIndex(levelId);
            if (stepBefore == 4 && countGroupBits(levelId / 7) == 5) {
               // The "!" prefix is written in front of the text. messageCount is not bounded here,
               // so messages must have room for every entry added.
               messages[messageCount] = (new StringBuffer()).append("!").append(getText(661)).toString();
               ++messageCount;
            }

            clearInput();
         }
         break;
      case 31:
         if (isValidId(nextPressedKey())) {
            removeEntry(36, 0);
            // Key 18 retries only after a loss by timeout or by reaching the miss limit. Otherwise
            // keys 19 and 5 leave, using stateAfterFade 51 when messages are pending and 39 when none
            // are.
            if (levelTimeLeft != -2 && (maxMisses == -1 || missCount < maxMisses) || keyCode != 18) {
               if (keyCode == 19 || keyCode == 5) {
                  state = 9999;
                  resourceStep = 0;
                  helpShown = true;
                  if (messageCount > 0) {
                     messageCount = 0;
                     stateAfterFade = 51;
                  } else {
                     elapsedTicks = 0;
                     stateAfterFade = 39;
                  }

                  needsRedraw = true;
                  registerHit(-1, 0);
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
            correctSongs[i] = false;
         }

         questionIndex = -1;
         questionNumber = 0;
         clearSongs();
         songCount = -1;
         messageCount = 0;
         correctCount = 0;
         missCount = 0;
         comboCount = 0;
         gameState = 1;
         scoreLabels[0] = "";
         scoreLabels[1] = "";
         scoreLabels[2] = "";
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

    // update game
    private static void updateQuickPlay()
    {
    	// -1 is passed as the second argument of the controller's playSequence calls. State 15 passes
    	// 1 instead.
    	int playMode = -1;
		checkPause();
		// States that leave the switch with break reach clearInput at the end. States that return
		// keep their pending input.
		switch (gameState) {
		    case 0: {
				reloadLevel(true);
		
				correctCount = 0;
				missCount = 0;
				animY2 = 1;
		
				stageObject.fill = 1;
				stageObject.active = true;
		
				pickRandomTip();
		
				lives = 1;
				bonusActive = false;
		
				players[0].fill = 0;
		
				// deactivate all active objects
				for (int i = 0; i < 4; i++) {
				    players[i].active = false;
				    cardEntities[i].active = false;
				    arrowEntities[i].active = false;
				    arrowEntities[i].stats[1] = 100;
				}
		
				swapPartners(players[0], cardEntities[1]);
		
				players[0].owner.setPosition(126, 287);
				players[0].setPosition((126 + players[0].owner.stats[0]),282);
				
				players[0].active = true;
				players[0].owner.active = true;
				players[0].owner.setArrowActive(true);
		
				// the number of allowed misses depends on the difficulty
				switch(difficultyLevel) {
				    case 1 :
				        arrowEntities[2].stats[1] = 5; break;
				    case 2 :
				        arrowEntities[2].stats[1] = 4; break;
				    case 3  :
				        arrowEntities[2].stats[1] = 3; break;
				    default :
				        break;
				}
		
				arrowEntities[2].active = true;
				// Both offsets are added to the current screen position, so each pass through
				// state 0 shifts these arrows again.
				arrowEntities[2].setPosition(arrowEntities[2].screenX + 6, arrowEntities[2].screenY + 16);
		
				arrowEntities[1].setPosition(arrowEntities[1].screenX + 6, arrowEntities[1].screenY + 16);
				effectEmitter.active = true;
				activeIndex = 0;
		
				// switch to state 1
				gameState = 1;
		
				controller.setPosition(211, 289);
				controller.playSequence(1, playMode);
				controller.animation.setTransform(2);
				controller.active = true; 
		
				return;
		    }

			case 1 : {
				effectEmitter.active = false;
				effectEmitter.active = true;
				
				// Only key 5 leaves state 1. Other keys are dropped without clearing input.
				if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
				    controller.playSequence(0, playMode);
				    gameState = 2;
				    stageObject.active = true;
				    break;
				}
				return;
	  	    }

			case 2 : {
				setLanesToAnim0();
				pickRandomTip();
				updateSplash();
				return;
			}
			
			case 3 : {
				ScreenController.update();
				return;
			}
			
			case 5 : {
				ScreenController.update();
				return;
			}
			case 6 : {
				prepareQuestion();
				gameState = 7;
				controller.playSequence(1, playMode);
				return;
			}
		
			case 7 : {
				pickRandomTip();
				endTurn();
				startPlayback();
				buzzCountdown = 10000;
				SoundEngine.queuePrepare(0, 1);
				gameState = 8;
				return;
			}
		
			case 8 : {
				updateMeter();
				// Key 5 starts the round. Keys 7 or 9 also start it, but only while lives > 0, and
				// they spend a life and set bonusActive.
				if ((keyCode = nextPressedKey()) == 5 || ((keyCode == 7 || keyCode == 9) && lives > 0)) {
				    if ((keyCode == 7 || keyCode == 9) && lives > 0) {
				        lives--;
				        bonusActive = true;
				        resetBanner();
				    }
				    
				    vibrate(200);
				    gameState = 9;
				    players[0].playAndHold(1, 1);
				    players[0].owner.playSequence(players[0].owner.idleSequence + 1, 1);
				    currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
				    SoundEngine.queueStop(0);
				    queueSound(0, 1, soundVolume, 1);
				    currentBoard.active = true;
				    // State 9 ends the round once timeLimit drops below 1000.
				    timeLimit = 10999;
				    clearInput();
				} else if ((buzzCountdown -= frameDelta) <= 0) {
				    buzzCountdown = 0;
				    currentBoard.focusIndex = -1;
				    gameState = 10;
				    registerHit(-1,0);
				}
				
				// For example, 7350 left shows as 735.
				answerPoints = buzzCountdown / 10;
				return;
			}
			
			case 9 : {
				// keyCode is not read again here, so it holds the last key stored. The bonusActive
				// check lets this spend at most one life per round.
				if (lives > 0 && !bonusActive && (keyCode == 7 || keyCode == 9)) {
					lives--;
					bonusActive = true;
					resetBanner();
				}
				if (timeLimit < 1000) {
					players[0].playAndHold(4, 1);
					currentBoard.focusIndex = -1;
					gameState = 10;
					registerHit(-1, 0);
					vibrate(400);
				}
				updateAnswering();
				return;
			}
			
			case 10 : {
				resetPositions();
				digitValues = null;
				digitPositions = null;
				bonusActive = false;
				
				// The answer counts as correct only when the chosen index matches the board's
				// focus index. A timeout leaves focusIndex at -1.
				if (correctIndex == currentBoard.focusIndex) {
				    
				    playSound(1);
				    addScaledPoints(players[0], answerPoints);
				    players[0].playSequence(3, 1);
				    players[0].stats[24]++;
				    int answered = players[0].stats[24];
				    int levels = animY2;
				    int needed = 0;
				    // needed is levels + (levels - 1) + ... + 1, which is levels * (levels + 1) /
				    // 2.
				    for (int step = 0; step < levels; step++) {
				    	needed += (levels - step);
				    }
				    
				    // a bonus life and a new level each time the count reaches the next threshold
				    if (answered == needed * 5) {
				        lives++;
				        animY2++;
				    }

					// This is the time used since the countdown began. For example, 2500 left
					// awards 7500.
					registerHit(0, 10000 - buzzCountdown);
					
					// State 11 moves on after a key or once this cooldown reaches zero. A wrong
					// answer waits twice as long.
					stateTimer = 1000;
				} else {
					playSound(2);
					players[0].playAndHold(4, 1);
					// The wrong choice is kept in wrongIndex before the board focus moves to the
					// correct index.
					wrongIndex = currentBoard.focusIndex;
					vibrate(400);
					missCount++;
					registerHit(-1, 0);
					currentBoard.focusIndex = correctIndex;
					currentBoard.active = true;
					
					stateTimer = 2000;
				}
				revealAnswer();
				return;
			}
			
			case 11 : {
				prepareReveal();
				if (isValidId(nextPressedKey()) || stateTimer <= 0) {
					// Play continues while misses stay below the limit set in state 0 from the
					// difficulty.
					if (missCount < arrowEntities[2].stats[1]) {
						SoundEngine.setMediaTime(0L);
						queueSound(14, 0, soundVolume, 0);
						gameState = 15;
						controller.playSequence(1, playMode);
					} else {
						gameState = 12;
						controller.playSequence(1, playMode);
					}
					clearInput();
					currentBoard.active = false;
				}
				stateTimer -= frameDelta;
				return;
			}
			
			case 12 : {
				SoundEngine.queueStop(0);
				gameState = 28;
				currentBoard.active = false;
				players[0].playAndHold(4, 1);
		
				new StringBuffer().append("QP score = ").append(players[0].stats[24]);
				// Each threshold is tested on its own, so a high count unlocks every lower reward
				// as well.
				if (players[0].stats[24] >= 5) {unlockBit(3, 6);}
				if (players[0].stats[24] >= 10) {unlockBit(4, 8);}
				if (players[0].stats[24] >= 25) {unlockBit(0, 6);} 
				if (players[0].stats[24] >= 50) {unlockBit(1, 6);}
				if (players[0].stats[24] >= 100) {unlockBit(2, 6);}
				if (players[0].fill > 10000) {unlockBit(3, 7);}
				if (players[0].fill > 25000) {unlockBit(4, 9);}
				if (players[0].fill > 50000) {unlockBit(0, 7);}
				if (players[0].fill > 100000) {unlockBit(1, 7);}
				if (players[0].fill > 500000) {unlockBit(2, 7);}
					
				saveProgress();
				
				removeEntry(36, 0);
				
				return;
			}
			case 14 : {
				updateScreen();
				return;
			}
			case 15 : {
				if ((keyCode = nextPressedKey()) == 5) {
				    clearInput();
				    controller.playSequence(0, 1);
				    gameState = 2;
				    
				    SoundEngine.queueStop(0);
				}
				return;
			}
			case 18 : {
				if ((keyCode = nextPressedKey()) != -1) {
				    if (keyCode == 5) {
				        gameState = 6;
				        controller.playSequence(0, playMode);
				        pickRandomTip();
				        break;
				    }
				    return;
				}
				return;
			}
			case 24 : {
				if (isValidId(nextPressedKey())) {
				    controller.playSequence(0, playMode);
				    pickRandomTip();
				    gameState = 7;
				    break;
				}
				return;
			}
			case 28 : {
				if ((keyCode = nextPressedKey()) != -1) {
				    if (keyCode == 5) {
				        // Set together with stateAfterFade. Where needed, the message queue takes
				        // priority over returning to the stacked state.
				        state = 9999;
				        resourceStep = 0;
				        if (messageCount > 0) {
				            messageCount = 0;
				            stateAfterFade = 51;
				        } else {
				            // go back to the state saved on the stack
				            menuDepth--;
				            stateAfterFade = stateTable[menuStack[menuDepth]][0];
				        }
				        registerHit(-1, 0);
				        needsRedraw = true;
				    }
				    break;
				}
				return;
			}
			case 34 : {
				currentBoard.active = false;
				if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
				    currentBoard.focusIndex = -1;
				    currentBoard.active = true;
				    gameState = 10;
				    break;
				}
				return;
			}
			
			default : {
				return;
			}
		}
		
		clearInput();
	}

    private static void updateAnswerEffect() {
		
    	// Nothing below runs unless waitingForInput is set and fastMode is clear. The drawing half
    	// is inside the same block, so a skipped frame also draws nothing. effectStep is the step
    	// number of the running sequence, and each step advances it by one.
    	if (waitingForInput && !fastMode) {
    		// When trackCode equals packCode, the single menuSprites[0] sequence plays instead of
    		// the per-code sequences below.
    		boolean ownCode = (trackCode == packCode);

    		if (ownCode) {
    			if (menuSprites[0] != null) {
    				switch (effectStep) {
    					case 0 :
    						menuSprites[0].play(0, 1);
    						menuSprites[0].setPosition(120, 160);
    						effectStep++;
    						break;
    					case 1 :
    						if (menuSprites[0].isFinished()) 
    							effectStep++;
    						break;
    					case 2 :
    						menuSprites[0].play(1, -1);
    						// The hold time comes from the sequence data in tenths of a second.
    						// For example, a value of 25 waits 2500 ms.
    						stepTimestamp = System.currentTimeMillis() + menuSprites[0].getSequence().moduleWidth(0) * 100;
    						effectStep++;
    						break;
    					case 3 :
    						if (System.currentTimeMillis() >= stepTimestamp) {
    							effectStep++;
    							// An index value of 0 skips step 4, so the closing play(2, 1)
    							// never runs and the sequence goes straight to endAnswerEffect.
    							if (menuSprites[0].getSequence().moduleHeight(0) == 0)
    								effectStep++;
    						}
    						break;
    					case 4 :
    						menuSprites[0].play(2, 1);
    						effectStep++;
    						break;
    					// The last step calls endAnswerEffect on every frame it is reached.
    					case 5 :
    						endAnswerEffect();
    						break;
    				}
    			}
	    		} else {
	    			switch (trackCode) {
	    				case 'r' :
	    				case '0' :
	    					switch (effectStep) {
	    						case 0 :
	    							stepCounter = 0;
	    							bulletType = new int[100];
	    							bulletSpeedY = new int[100];
	    							bulletSpeedX = new int[100];
	    							bulletPositions = new int[100][2];
	    							bulletFloors = new int[100];
	    							
	    							for (int k = 0; k < bulletType.length; k++) bulletType[k] = 0;
	    							menuSprites[0].play(0, -1);
	    							menuSprites[1].play(2, -1);
	    							menuSprites[2].play(1, -1);
	    							menuSprites[3].play(4, 1);
	    							effectStep++;
	    							stepTimestamp = System.currentTimeMillis();
	    							break;
	    						case 1 :
	    							updateBullets();
	    							if (menuSprites[3].isFinished()) {
	    								effectStep++;
	    								menuSprites[3].play(5, -1);
	    							}
	    							break;
	    						case 2 :
	    							// stepCounter cycles 0, 1, 2, 3 while this step lasts.
	    							stepCounter = (stepCounter + 1 ) % 4;
	    							updateBullets();
	    							if ((System.currentTimeMillis() - stepTimestamp) > 7500) {
	    								effectStep++;
	    								stepCounter = 0;
	    								menuSprites[3].play(6, 1);
	    							}
	    							break;
	    						case 3 :
	    							updateBullets();
	    							stepCounter = 0;
	    							if (menuSprites[3].isFinished()) {
	    								effectStep++;
	    								stepTimestamp = System.currentTimeMillis();
	    							}
	    							break;
	    						case 4 :
	    							updateBullets();
	    							if ((System.currentTimeMillis() - stepTimestamp) > 1500) {
	    								effectStep++;
	    								resetActor(carriers[0]);
	    							}
	    							break;
	    						case 5 :
	    							updateBullets();
	    							animateWalkAcross(carriers[0], true);
	    							// Bullets left of the slot edge (screenX + 25) are pulled onto
	    							// that edge and given a new drift from randomRange(0, 7).
	    							for (int k = 0; k < 100; k++) {
	    								if ((bulletPositions[k][0]) < (carriers[0].screenX + 25)) {
	    									bulletPositions[k][0] = (carriers[0].screenX + 25);
	    									bulletSpeedX[k] = randomRange(0, 7);
	    								}
	    							}
	    							if (isActorDone(carriers[0])) {
	    								effectStep++;
	    							}
	    							break;
	    						case 6 :
	    							endAnswerEffect();
	    							break;
	    					}
				        break;
	    				case '8' :
	    				case 'p' :
	    					animTick++;
	    					switch (effectStep) {
	    						case 0 :
	    							menuSprites[0].play(5, -1);
	    							menuSprites[0].seek(13);
	    							menuSprites[1].play(5, -1);
	    							menuSprites[2].play(0, -1);
	    							menuSprites[3].play(1, -1);
	    							menuSprites[4].play(2, -1);
	    							menuSprites[5].play(9, -1);
	    							stepTimestamp = System.currentTimeMillis();
	    							effectStep++;
	    							break;
	    						case 1 :
	    							if ((System.currentTimeMillis() - stepTimestamp) > 7500) {
	    								effectStep++;
	    							}
	    							break;
	    						case 2 :
	    							endAnswerEffect();
	    							break;
	    					}
	    					break;
	    				case '7' :
	    				case 'd' :
	    					// Steps by 4 modulo 25: 0, 4, 8, ..., 24, then 3, 7, and so on.
	    					animTick = (animTick + 4) % 25;
	    					switch (effectStep) {
	    						case 0 :
	    							toggleStars(true);
	    							menuSprites[0].play(0, 1);
	    							menuSprites[0].setPosition(120, 120);
	    							effectStep++;
	    							break;
	    						case 1 :
	    							moveStars();
	    							if (menuSprites[0].isFinished()) {
	    								effectStep++;
	    							}
	    							break;
	    						case 2 :
	    							moveStars();
	    							menuSprites[0].play(1, -1);
	    							stepTimestamp = System.currentTimeMillis();
	    							effectStep++;
	    							break;
	    						case 3 :
	    							moveStars();
	    							if ((System.currentTimeMillis() - stepTimestamp) > 5000) {
	    								effectStep++;
	    								effectEmitter.active = false;
	    							}
	    							break;
	    						case 4 :
	    							menuSprites[0].play(2, 1);
	    							effectStep++;
	    							break;
	    						case 5 :
	    							endAnswerEffect();
	    							break;
	    					}
							break;
	    				case '9' :
	    				case 'k' :
	    					switch (effectStep) {
	    						case 0 :
	    							// The five drop arrays share one index and hold 28 entries.
	    							// The update and render loops below use the literal 28, so
	    							// they must stay in step with this size.
	    							dropType = new int[28];
	    							dropSpeedY = new int[28];
	    							dropSpeedX = new int[28];
	    							dropPositions = new int[28][2];
	    							dropFloors = new int[28];
	    							for (int k = 0; k < dropType.length; k++) dropType[k] = 0;
	    							menuSprites[0].play(1, -1);
	    							menuSprites[1].play(3, -1);
	    							menuSprites[2].play(4, -1);
	    							menuSprites[3].play(5, 1); 
	    							effectStep++;
	    							break;
	    						case 1 :
	    							// stepCounter is not reset on entry here, so this wait depends
	    							// on its value left from earlier.
	    							if (stepCounter > 1) {
	    								effectStep++;
	    								stepCounter = 0;
	    							} else {
	    								stepCounter++;
	    							}
	    							break;
	    						// Steps 2 and 3 fall into step 4. The animation advances and is
	    						// checked for its end on every frame of these steps as well.
	    						case 2 :
	    						case 3 :
	    							if (stepCounter > 3) {
	    								effectStep++;
	    								stepCounter = 0;
	    							} else {
	    								stepCounter++;
	    							}
	    							// fall through: keep the animation running until it ends
	    						case 4 :
	    							if (menuSprites[3].isFinished()) {
	    								effectStep++;
	    								stepTimestamp = System.currentTimeMillis();
	    							}
	    							// In this sequence menuSprites[3] is advanced here in the
	    							// update, not in the drawing code.
	    							menuSprites[3].advance(frameDelta);
	    							break;
	    						case 5 :
	    							updateDrops();
	    							if ((System.currentTimeMillis() - stepTimestamp) > 7500) {
	    								effectStep++;
	    								resetActor(carriers[0]);
	    							}
	    							break;
	    						case 6 :
	    							updateDrops();
	    							animateWalkAcross(carriers[0], true);
	    							for (int k = 0; k < 28; k++) {
	    								// Same edge clamp as the bullets. Type 1 drops get drift
	    								// from randomRange(1, 10), the others from randomRange(1,
	    								// 5).
	    								if ((dropPositions[k][0]) < (carriers[0].screenX + 25)) {
	    									dropPositions[k][0] = (carriers[0].screenX + 25);
	    									if (dropType[k] == 1) {
	    										dropSpeedX[k] = randomRange(1, 10);
	    									} else {
	    										dropSpeedX[k] = randomRange(1, 5);
	    									}
	    								}
	    							}
	    							if (isActorDone(carriers[0])) {
	    								effectStep++;
	    							}
	    							break;
	    						case 7 :
	    							endAnswerEffect();
	    							break;
	    					}
	    					break;
	    				case 'a' :
	    				case 'e' :
	    					animTick++;
	    					switch (effectStep) {
	    						case 0 :
	    							menuSprites[0].play(0, -1);
	    							menuSprites[0].seek(5);
	    							menuSprites[1].play(0, -1);
	    							menuSprites[2].play(1, -1);
	    							menuSprites[3].play(3, -1);
	    							menuSprites[4].play(2, -1);
	    							menuSprites[5].play(3, -1);
	    							menuSprites[5].seek(3);
	    							stepTimestamp = System.currentTimeMillis();
	    							effectStep++;
	    							break;
	    						case 1 :
	    							if ((System.currentTimeMillis() - stepTimestamp) > 7500) {
	    								effectStep++;
	    							}
	    							break;
	    						case 2 :
	    							endAnswerEffect();
								break;
	    					}
	    					break;
	    			}
	    		}	
    		
    	// Render :
    		if (trackCode == packCode) {
    			// A nonzero width or height from the sequence data narrows the clip. The full
    			// 240x320 clip is restored after drawing.
    			if (menuSprites[0] != null) {
    				Sprite sequence = menuSprites[0].getSequence();
    				int clipWidth, clipHeight;
    				clipWidth = sequence.moduleWidth(2);
    				clipHeight = sequence.moduleHeight(2);
    				if(clipWidth != 0 || clipHeight != 0) {
    					setClip(sequence.moduleWidth(1), sequence.moduleHeight(1), clipWidth, clipHeight);
    				}
    				menuSprites[0].advance(frameDelta);
    				menuSprites[0].render();
    				setClip(0, 0, 240, 320);
    			}
    			return;
    		}
    		switch (trackCode) {
    			case 'r' :
    			case '0' :
    				setClip(0, 120, 240, 200);
    				for (int k = 0; k < 100; k++) {
    					// bulletType stays null until step 0 of this sequence allocates it.
    					if (bulletType != null) {
    						switch (bulletType[k]) {
    							case 1 :
    								menuSprites[0].setPosition(bulletPositions[k][0], bulletPositions[k][1]);
    								menuSprites[0].render();
    								break;
    							case 2 :
    								menuSprites[1].setPosition(bulletPositions[k][0], bulletPositions[k][1]);
    								menuSprites[1].render();
    								break;
    							case 3 :
    								menuSprites[2].setPosition(bulletPositions[k][0], bulletPositions[k][1]);
    								menuSprites[2].render();
    								break;
    						}
    					}
    				}
    				setClip(0, 0, 240, 320);
    				setClip(0, 120, 240, 200);
    				menuSprites[3].advance(frameDelta);	    					
    				// One sprite is drawn twice, in play mode 0 at x 50 and in play mode 2 at x
    				// 190.
    				menuSprites[3].setTransform(0);
    				menuSprites[3].setPosition(50, 120); 
    				menuSprites[3].render();
    				menuSprites[3].setTransform(2);
    				menuSprites[3].setPosition(190, 120); 
    				menuSprites[3].render();
    				return;
    			case '7' :
    			case 'd' :
    				// Stars are drawn only during steps 1 to 3.
    				if (effectStep > 0 && effectStep < 4) {
    					setClip(0, 120, 240, 200);
    					for (int row = 0; row < 4; row++) {
    						// Four copies of the star field, each shifted 60 px right and 80 px
    						// down. x wraps at 240 and y at 320.
    						int offset = row * 80;
    						for (int point = 0; point < starCount; point++) {
    							int color = starPositions[point][3];
    							graphics.setColor(color);
    							int x = starPositions[point][0] + row * 60;
    	   						// A single add of 240 keeps % from giving a negative x. This
    	   						// covers x down to -240.
    	   						if (x < 0) x += 240;
    	   						fillRect(x % 240, (starPositions[point][1] + offset) % 320, starPositions[point][2],  starPositions[point][2]);
    	   					}
    					}
    					setClip(0, 0, 240, 320);
    				}
    				menuSprites[0].advance(frameDelta);
    				setClip(0, 120, 240, 200);
    				menuSprites[0].render();
    				return;
    			case '8' :
    			case 'p' :
    				for (int i = 0; i < 6; i++) {
    					menuSprites[i].advance(frameDelta);
    					setClip(0, 120, 240, 200);
    					for (int j = 0; j < 6; j++) {	    						
    						// The row index (j + 1) * (i + 1) - 1 runs from 0 up to 35 when i = j
    						// = 5, so spawnTable needs at least 36 rows. Different pairs can share
    						// a row: i=0, j=1 and i=1, j=0 both use row 1.
    						menuSprites[i].setPosition(spawnTable[(j + 1) * (i + 1) - 1][0], spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1));
    						menuSprites[1].y = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 3;
    						menuSprites[2].y = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 2);
    						menuSprites[5].y = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 5;
    						menuSprites[i].render();
    					}
    				}
    				return;
    			case '9' :
    			case 'k' :
    				switch (effectStep) {
    					// Step 1 draws nothing.
    					case 1 :
    						return;
    					case 2 :
    					case 3 :
    						menuSprites[3].setPosition(48, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(96, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(144, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(192, 312);
    						menuSprites[3].render();
    						return;
    					case 4 :
    						menuSprites[3].setPosition(48, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(96, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(144, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPosition(192, 312);
    						menuSprites[3].render();
    						// fall through: the drops are drawn as well
    					case 5 :
    					case 6 :
    						setClip(0, 120, 240, 200);
    						for (int k = 0; k < 28; k++) {
    							if (dropType != null) {
    								switch (dropType[k]) {
    									case 1 :
    										menuSprites[0].setPosition(dropPositions[k][0], dropPositions[k][1]);
    										menuSprites[0].render();
    										break;
    									case 2 :
    										menuSprites[1].setPosition(dropPositions[k][0], dropPositions[k][1]);
    										menuSprites[1].render();
    										break;
    									case 3 :
    										menuSprites[2].setPosition(dropPositions[k][0], dropPositions[k][1]);
    										menuSprites[2].render();
    										break;
    								}
    							}
    						}
    						setClip(0, 0, 240, 320);
    						break;
    				}
    				return;
    			case 'a' :
    			case 'e' :
    				for (int i = 0; i < 6; i++) {
    					menuSprites[i].advance(frameDelta);
    					setClip(0, 120, 240, 200);
    					for (int j = 0; j < 6; j++) {	    						
    						menuSprites[i].setPosition(spawnTable[(j + 1) * (i + 1) - 1][0], spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1));
    						menuSprites[0].y = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1);
    						menuSprites[1].y = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 3;
    						menuSprites[4].y = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 2);
    						menuSprites[i].render();
    					}
    				}
    				break;
    		}
    		return;
		}
	}

    private static void endAnswerEffect() {
        // Effect arrays are dropped here. updateDrops and updateBullets need them allocated again
        // before running.
        waitingForInput = false;
        effectStep = 0;
        animTick = 0;
        toggleStars(false);
        dropType = null;
        dropSpeedY = null;
        dropSpeedX = null;
        dropPositions = null;
        dropFloors = null;
        bulletType = null;
        bulletSpeedY = null;
        bulletSpeedX = null;
        bulletPositions = null;
        bulletFloors = null;
        resetActor(carriers[0]);
        resetActor(carriers[1]);
        resetActor(carriers[2]);
        resetActor(carriers[3]);
    }

    private static void toggleStars(boolean isStarting) {
        if(isStarting) {
            // Star data is built once and kept until toggleStars(false).
            if(starPositions != null) {
                // do nothing.
            } else {
                starPositions = new int[starCount][];

                for (int i = 0; i < starCount; i++) {
                    starPositions[i] = new int[4];
                    starPositions[i][0] = Math.abs(randomRange(0, 100) * 240 / 100);
                    starPositions[i][1] = Math.abs(randomRange(0, 100) * 320 / 100);
                    starPositions[i][2] = Math.abs(randomRange(0, 4)) + 1;
                    starPositions[i][3] = randomRange(0, 16777215);
                }
            }
        } else {
            if(starPositions != null) {
                for (int i = 0; i < starCount; i++) {
                    starPositions[i] = null;
                }

                starPositions = null;
            } else {
                return;
            }
        }
    }

    /**
     * Needs toggleStars(true) first, because starPositions must exist.
     */
    private static void moveStars() {
        for(int i = 0; i < starCount; i++) {
            starPositions[i][0] += randomRange(0, 7) - 3;
            starPositions[i][1] += randomRange(0, starSpeed) + 1;

            // Only y is wrapped. x can drift outside 0..240 through the jitter of -3..3.
            if(starPositions[i][1] > 320) {
                starPositions[i][0] = Math.abs(randomRange(0, 100) * 240 / 100);
                starPositions[i][1] = Math.abs(randomRange(0, 100) * 320 / 100);
            }
        }
    }

    private static void updateDrops() {
        for(int i = 0; i < 28; i++) {
            if (dropType[i] == 0) {
                if(5 > randomRange(0, 100)) {
                    dropType[i] = randomRange(1, 4);
                    dropSpeedY[i] = randomRange(6, 30);
                    // The first 14 drops move right and the last 14 move left.
                    dropSpeedX[i] = (i >= 14 ? -randomRange(4, 6) : randomRange(4, 6)); // put the drops in different directions, so they're strewn about.
                    dropPositions[i][0] = dropOrigins[i][0];
                    dropPositions[i][1] = dropOrigins[i][1];
                    dropFloors[i] = randomRange(290, 311);
                }
            } else {
                if(dropPositions[i][1] < dropFloors[i]) {
                    dropPositions[i][0] += dropSpeedX[i];
                    dropPositions[i][1] += dropSpeedY[i];
                    // Gravity adds 2 to the fall speed every step.
                    dropSpeedY[i] += 2;

                    if(dropPositions[i][1] >= dropFloors[i]) {
                        // slow drops settle on the floor, fast ones bounce back up
                        if(dropSpeedY[i] < (dropType[i] == 1 ? 6 : 10)) {
                            dropSpeedY[i] = 0;
                            dropPositions[i][1] = dropFloors[i];
                        } else {
                            // A bounce reverses a quarter of the speed. 14 becomes -3, and the
                            // drop is set one pixel above the floor so it stays airborne next
                            // step.
                            dropSpeedY[i] = -dropSpeedY[i] / 4;
                            dropPositions[i][1] = dropFloors[i] - 1;
                        }
                    }
                } else {
                    // on the floor: type 1 slows down only now and then, the others every step
                    if(((dropType[i] == 1) && (randomRange(0, 3) == 0)) || (dropType[i] != 1)) {
                        if(dropSpeedX[i] > 0) {
                            dropSpeedX[i]--;
                        } else if(dropSpeedX[i] < 0) {
                            dropSpeedX[i]++;
                        }
                    }

                    dropPositions[i][0] += dropSpeedX[i];
                }
            }
        }
    }

    private static void updateBullets() {
        for(int i = 0; i < 100; i++) {
            // New bullets spawn only while effectStep is below 3, and are recycled past y 320
            // under the same limit.
            if ((bulletType[i] == 0) && (effectStep < 3)) {
                if(6 > randomRange(0, 100)) {
                    bulletType[i] = randomRange(1, 4);
                    bulletSpeedY[i] = 0;
                    bulletSpeedX[i] = 0;

                    // the spread around the selected player depends on the type
                    switch(bulletType[i]) {
                        case 1: {
                            // Needs a valid scrollPosition.
                            bulletPositions[i][0] = randomRange(players[activeIndex].screenX - 40, players[activeIndex].screenX + 40);
                            break;
                        }
                        case 2: {
                            bulletPositions[i][0] = randomRange(players[activeIndex].screenX - 16, players[activeIndex].screenX + 16);
                            break;
                        }
                        case 3: {
                            bulletPositions[i][0] = randomRange(players[activeIndex].screenX - 24, players[activeIndex].screenX + 24);
                            break;
                        }
                        default:
                            break;
                    }

                    bulletPositions[i][1] = 110;
                    bulletFloors[i] = randomRange(290, 306);
                }
            } else {
                // Only type 2 bounces and settles. The other types fall until they pass y 320.
                if((bulletPositions[i][1] >= bulletFloors[i]) && (bulletType[i] == 2)) {
                    if(bulletSpeedX[i] > 0) {
                        bulletSpeedX[i]--;
                    } else if(bulletSpeedX[i] < 0) {
                        bulletSpeedX[i]++;
                    }

                    bulletPositions[i][0] += bulletSpeedX[i];
                } else {
                    bulletPositions[i][0] += bulletSpeedX[i];
                    bulletPositions[i][1] += bulletSpeedY[i];
                    bulletSpeedY[i] += 2;

                    if ((bulletPositions[i][1] >= bulletFloors[i]) && (bulletType[i] == 2)) {
                        if (bulletSpeedY[i] < 10) {
                            bulletSpeedY[i] = 0;
                            bulletPositions[i][1] = bulletFloors[i];
                        } else {
                            bulletSpeedY[i] = -bulletSpeedY[i] / 4;
                            bulletPositions[i][1] = bulletFloors[i] - 1;
                            // After a bounce, a random sideways speed of -6..6 is set, which
                            // friction then wears down on the floor.
                            bulletSpeedX[i] = randomRange(-6, 6);
                        }
                    } else {
                        if((bulletPositions[i][1] > 320) && (effectStep < 3)) {
                            bulletType[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void resetPositions() {
        if(digitValues != null) {
            for(int i = 0; i < 8; i++) {
                // Stored values are one above the digit, so 8 stands for digit 7.
                digitValues[i] = 8;
            }
        }
        if(digitPositions != null) {
            digitPositions[7][0] = 231;
            digitPositions[7][1] = 181;
            digitPositions[6][0] = 210;
            digitPositions[6][1] = 173;
            digitPositions[5][0] = 185;
            digitPositions[5][1] = 171;
            digitPositions[4][0] = 162;
            digitPositions[4][1] = 170;
            digitPositions[3][0] = 78;
            digitPositions[3][1] = 169;
            digitPositions[2][0] = 56;
            digitPositions[2][1] = 171;
            digitPositions[1][0] = 32;
            digitPositions[1][1] = 173;
            digitPositions[0][0] = 9;
            digitPositions[0][1] = 181;
        }
    }

    private static void resetBanner() {
        bannerPhase = 0;
        bannerSpeed = 0;
        bannerY = 0;
    }

    static void updateDigitDisplays() {
        int digit = 0, hitChance = 0;
        boolean idle[] = null;
        final long elapsed = System.currentTimeMillis() - startTime;

        if(digitValues == null) {
            digitValues = new int[8];
            lastDigitValues = new int[8];
            digitPositions = new int[8][2];

            resetPositions();
        }

        // Displays left false are mid-animation and are not rerolled this second.
        idle = new boolean[8];

        for(int i = 0; i < 8; i++) {
            // Each display owns six sequences starting at i*6. The sequence id modulo 6 is its
            // phase.
            switch(digitAnims[i].getSequenceId() % 6) {
                case 0:
                case 2:
                case 3:
                    idle[i] = true;

                    if(digitValues[i] < 6) {
                        // Remember the value, so phase 4 can tell whether it changed while that
                        // sequence played.
                        lastDigitValues[i] = digitValues[i];

                        digitAnims[i].play((i * 6) + 4, 1);
                        idle[i] = false;
                    }
                    break;

                case 1:
                    if(digitAnims[i].isFinished()) {
                        if(digitValues[i] < 6) {
                            digitAnims[i].play((i * 6) + 4, 1);
                        } else {
                            digitAnims[i].play(i * 6, 1);
                        }
                    }
                    break;

                case 4:
                    if(digitAnims[i].isFinished()) {
                        if(digitValues[i] != lastDigitValues[i]) {
                            digitAnims[i].play((i * 6) + 5, 1);
                            idle[i] = false;
                        } else {
                            idle[i] = true;

                            if((difficultyLevel == 1) && beginnerMode) {
                                digit = digitValues[i] - 1;
                            } else {
                                digit = digitValues[i];
                            }

                            drawTextSavedFont(0, "" + digit, digitPositions[i][0], digitPositions[i][1], 3);
                        }
                    } else {
                        // The digit appears from the third frame of the reveal sequence onward.
                        if(digitAnims[i].getPosition() >= 2) {
                            if ((difficultyLevel == 1) && beginnerMode) {
                                digit = digitValues[i] - 1;
                            } else {
                                digit = digitValues[i];
                            }
                            drawTextSavedFont(0, "" + digit, digitPositions[i][0], digitPositions[i][1], 3);
                        }
                    }
                    break;

                case 5:
                    if(digitAnims[i].isFinished()) {
                        digitAnims[i].play((i * 6) + 1, randomRange(8, 16));
                        lastDigitValues[i] = digitValues[i];
                    }
                    break;

                default:
                    break;
            }
        }

        // Values are rerolled at most once per elapsed second.
        if (lastSecond != elapsed / 1000L) {
            lastSecond = (int) elapsed / 1000;

            // the chance of showing the target digit grows with the elapsed seconds
            hitChance = 75 * lastSecond / 10;

            for(int i = 0; i < 8; i++) {
                if(idle[i] == false) {
                    continue;
                }

                // Values are stored one above the digit they stand for, so correctIndex + 1 is a
                // hit.
                if(digitValues[i] - 1 != correctIndex) {
                    if(50 > randomRange(0, 100)) {
                        if(randomRange(0, 100) < hitChance) {
                            digitValues[i] = correctIndex + 1;
                        } else {
                            if((difficultyLevel == 1) && beginnerMode) {
                                // In the beginnerMode setting values start at 2, because the display
                                // subtracts one.
                                digitValues[i] = randomRange(2, 8);
                            } else {
                                digitValues[i] = randomRange(1, 8);
                            }
                        }
                    }
                } else {
                    if(10 > randomRange(0, 100)) {
                        digitValues[i] = (difficultyLevel == 1) && beginnerMode ? randomRange(2, 8) : randomRange(1, 8);
                    }
                }
            }
        }
    }

    private static void accumulateStats(final int accuracy, final int life, final int timeLeft, final int burden) {
        int secondsLeft = timeLeft;
        final int[] sums = resultValues;

        if (timeLeft >= 0) {
            // timeLeft in milliseconds becomes 8-bit fixed point, so 1000 gives 256. When timeLeft is
            // negative, secondsLeft keeps the raw value and still feeds the accuracy case below.
            secondsLeft = (timeLeft << 8) / 1000;
            sums[2] += secondsLeft;
            sums[3]++;
        }

        if (accuracy >= 0) {
            int sample = accuracy;
            if (accuracy == 90 * 256) {
                // Example: timeLeft 1000 and life 3 give ((23040 + 256) >> 2) * 2 = 11648.
                sample = (((90 * 256) + secondsLeft) >> 2) * (life - 1);
            }

            sums[0] += sample;
            sums[1]++;
        }
    }

    private static void computeResults(final int difficultyLevel, final int round) {
        int i = 0, score = 0;
        final int[] sums = resultValues;

        if(sums[1] > 0) {
            i = sums[1];

            if(round == 0) {
                // Rounds 0, 1 and 4 add phantom samples to the divisor, which lowers the average:
                // 15 extra for round 0 and 10 for 1 or 4.
                i += 15;
            } else if ((round == 1) || (round == 4)) {
                i += 10;
            }

            final int average = sums[0] / i;

            if (difficultyLevel == 1) {
                if (beginnerMode) {
                    score = average * 6;
                } else {
                    score = average << 3;
                }
            } else if (difficultyLevel == 2) {
                score = average * 9;
            } else {
                score = average * 10;
            }
        }

        // blend with the previous average kept in slot 8, then drop the 8-bit fraction
        score = score + ((sums[8] << 8) - score) / 10 >> 8;
        score = Math.min(1000, Math.max(0, score));

        sums[9] = score;

        final GameObject player = players[0];
        int b1 = player.stats[17];
        if(sums[3] > 0) {
            // Also (256000 - score + average timeLeft * 100) >> 9, since + and - bind tighter than the
            // shift. Without timeLeft samples the stored stat is kept.
            b1 = 256000 - score + sums[2] * 100 / sums[3] >> 9;
        }

        int b2 = 0;
        if(sums[5] > 0) {
            b2 = (sums[4] * 1000) / sums[5];
        } else {
            b2 = players[0].stats[18];
        }

        int b3 = 0;
        if(sums[7] > 0) {
            b3 = sums[6] / sums[7] >> 8;
        } else {
            b3 = players[0].stats[19];
        }

        final char categoryCode = trackCode;
        final int status = packValues(b1, b2, b3, avatarId);
        byte[] table = loadScoreTable();
        final int trackSlot = ScreenController.trackIndex(categoryCode);
        final boolean ownCode = categoryCode == packCode;
        int recordStart;

        if(ownCode) {
            // the player's own record lives in 98-byte blocks after the slot table
            recordStart = -1;
            // Own records are 98-byte blocks from byte 390 whose code byte sits at offset 35, so
            // the scan starts at 425 and k points back to the block start.
            for (int p = 425; p < table.length; p += 98) {
                if ((char) table[p] == packCode) {
                    recordStart = p - 35;
                    break;
                }
            }

            if (recordStart == -1) {
                final byte[] previous = table;
                table = new byte[previous.length + 98];
                System.arraycopy(previous, 0, table, 0, previous.length);
                recordStart = previous.length;
                int p = recordStart;
                writeShort(table, p, (short) 0);
                p += 2;
                // Copy the zero just written into the other nine history shorts, so all ten start
                // at 0.
                for (int j = 1; j < 10; j++) {
                    table[p++] = table[recordStart];
                    table[p++] = table[recordStart + 1];
                }
                writeShort(table, recordStart + 20, (short) 1001);
                writeShort(table, recordStart + 22, (short) 1001);
                writeShort(table, recordStart + 24, (short) 0);
                writeInt(table, recordStart + 26, 0);
                writeInt(table, recordStart + 30, 0);
                table[recordStart + 34] = 0;
                table[recordStart + 35] = (byte) packCode;
                final byte[] nameBytes = packName.getBytes();
                table[recordStart + 36] = (byte) nameBytes.length;
                System.arraycopy(nameBytes, 0, table, recordStart + 36 + 1, Math.min(nameBytes.length, 60));
                table[recordStart + 97] = (byte) packTrackIndex;
                if (packTrackIndex != 99) {
                    ScreenController.loadExpansions(table);
                }
            }
        } else {
            // Records for other codes are 35-byte slots starting at byte 0.
            recordStart = 0 + trackSlot * 35;
        }

        // Shift the ten history shorts in bytes 0..19 right by one, dropping the oldest, so the
        // new score goes in at offset 0.
        System.arraycopy(table, recordStart, table, recordStart + 2, 18);
        writeShort(table, recordStart, (short) score);
        // record the highest score
        final int highest = readShort(table, recordStart + 20);
        // 1001 marks an unset high or low. Scores are clamped to 0..1000, so it can never be a
        // real value.
        if((score > highest) || (highest == 1001)) {
            writeShort(table, recordStart + 20, (short) score);
        }
        // record the lowest score
        final int lowest = readShort(table, recordStart + 22);
        if((score < lowest) || (lowest == 1001)) {
            writeShort(table, recordStart + 22, (short) score);
        }
        // record times
        writeShort(table, recordStart + 24, (short) (readShort(table, recordStart + 24) + 1));

        // The flag at offset 34 is what updateRecordFlag scans. The own record with profile 99
        // leaves it untouched.
        if(!ownCode || packTrackIndex != 99) {
            table[recordStart + 34] = 1;
            syncState = 1;
        }

        // Bytes 350..389 hold ten status ints, newest first. Shifting 36 bytes by 4 drops the
        // oldest.
        System.arraycopy(table, 350, table, 354, 36);
        writeInt(table, 350, status);
        saveRecord("glIKTSlb", table);

        int sum = 0;
        for(i = recordStart; i < recordStart + 20; i += 2) {
            sum += readShort(table, i);
        }

        // Average of the ten history shorts, counting the zeros of a fresh block.
        sums[10] = sum / 10;
    }

    static void updateRecordFlag(final byte[] table) {
        syncState = 2;
        // Offset 34 of each of the ten 35-byte slots in bytes 0..349. Any set flag selects 1, none
        // selects 2.
        for(int i = 34; i < 350; i += 35) {
            if(table[i] > 0) {
                syncState = 1;
                return;
            }
        }
    }

    static String formatLabel(final int level, final int index, final boolean showLevel) {
        int textId = 0;
        String prefix = (showLevel == true) ? formatTenths(level) + " - " : "";

        textId = index;
        if (level > 0) {
            // Example: level 250 and index 10 select string 13.
            textId += 1 + (level / 100);
        }

        return prefix + getText(textId);
    }

    static void drawScoreColumn(final int x, int y, final int barX, final int index, final int height, final int step, final int[] values) {
        // Indexes 5..9 always take the first layout. Indexes 4 and 10 take it only while bit 11 of
        // accumulatedTime is 0, so they alternate every 2048 units.
        final boolean flash = (index >= 4 && index <= 10) && ((index >= 0 && index <= 4 || index == 10) == false || ((accumulatedTime >> 11) & 1) == 0);
        int i = 0, rows = 0;

        try {
            if(flash) {
                rows = (index == 10 ? 5 : 4);
                for (i = 0; i < rows; i++) {
                    drawText(2, getText(i + 118), x, y, Graphics.BOTTOM | Graphics.LEFT);
                    // With Graphics.RIGHT the bars end at barX, centred on the row half a
                    // step above the text baseline.
                    drawShareBar(values[i], barX, y - ((step + 1) >> 1), Graphics.RIGHT);

                    y += step;
                }
                return;
            }

            rows = 5;
            for (i = 0; i < rows; i++) {
                drawText(2, getText(i + 123), x, y, Graphics.BOTTOM | Graphics.LEFT);
                drawShareBar(values[i + 5], barX, y - ((step + 1) >> 1), Graphics.RIGHT);

                y += step;
            }
            return;
        }
        catch(Exception e) {
            return;
        }
    }

    static void drawShareBar(final int perMille, final int normalX, final int y, final int anchor) {
        int width = 0, filled = 0;
        int x = normalX;
        Sprite sprite = sprites[24];
        width = sprite.moduleWidth(3);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= (width >> 1);
        } else {
            // the image will align to the left
        }

        sprite.drawFrame(graphics, 3, x, y);
        // fill only the given share (per mille) of the bar
        filled = perMille * width / 1000;
        setClip(x, 0, filled, 320);
        sprite.drawFrame(graphics, 2, x, y);
        // Resets to the full 240x320 screen, so any clip set by the caller is lost.
        setClip(0, 0, 240, 320);
    }

    private static void checkPause() {
        // Key 18, or a touch while not already paused, pauses the game unless gameState is 27, 29
        // or 31.
        if (!((keyCode == 18 || canvasReady && !paused) && gameState != 27 && gameState != 31 && gameState != 29)) {
            return;
        }

        resumeState = state;
        paused = true;

        state = 26;

        try {
            // If the query throws, the exception is ignored so all channels are still stopped.
            if (SoundEngine.isChannelPlaying(0) == false) {
                lastSoundId = -1;
            }
        } catch (Exception e) {
        }

        SoundEngine.stopAllChannels();
        pauseRow = 0;
        pausePage = 0;
        menuTitleId = 25;
        leftSoftKey = 0;
        rightSoftKey = 2;

        needsRedraw = true;

        clearInput();
    }

    static void resetGame() {
        int i = 0, j = 0;

        pickRandomTip();
        messageCount = 0;

        for (i = 0; i < 20; i++) {
            messages[i] = null;
            messageBadges[i][0] = 0;
            messageBadges[i][1] = 0;
        }

        for(i = 0; i < 4; i++) {
            for(j = 0; j < 8; j++) {
                hitStats[i][j] = 0;
            }

            roundAwards[i] = false;
            perfectRounds[i] = false;
        }

        awardCount = 0;
        perfectRoundCount = 0;

        if(questionIndex > 0) {
            clearSongs();
            songCount = -1;
        }

        // initialize all the state of objects
        for (i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].restart();

                if(cardEntities[i] != null) {
                    cardEntities[i].restart();
                }
            }

            if(i < 3) {
                opponentStats[i] = null;
            }
        }

        if (players[0] != null) {
            // Only player 0 starts active again.
            players[0].active = true;
        }

        hotPlayer = 0;
        // -1 until reloadLevel sets 0. updateBullets and updateScreen index players with it, so
        // they must not run in between.
        activeIndex = -1;
    }

    private static String getDecadeLabel(final int playerIndex, final boolean showPrefix) {
        int skill = bestSkill(playerIndex);
        String text;

        if(skill == 6) {
            text = packName;
        } else if ((skill >= 0) && (skill <= 5)) {
            text = getText(skill + 19);
        } else {
            if (skill == 7) {
                text = "2000s";
            } else {
                // skill = 15 gives "1980s". Only these decade labels get the prefix.
                text = "19" + (skill - 7) + "0s";
            }

            if(showPrefix) {
                text = getText(441) + " " + text;
            }
        }

        return text;
    }

    private static void reloadLevel(final boolean reloadString) {
        if(reloadString) {
            loadStringSet(languagePath, 2);
        }

        questionNumber = -1;
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].resetModifiers();
                players[i].active = true;

                players[i].restart();
            }
        }

        fastMode = false;
        currentBoard.highlighted = false;
        // Special stages start with focus on item 1.
        currentBoard.focusIndex = isSpecialStage() == false ? 0 : 1;
        bonusUsed = false;
        bonusActive = false;

        activeIndex = 0;
    }

    private static void updateSplash() {
        gameState = 6;
        if(SoundEngine.getCurrentSoundId() != -1) {
            // Sound 14 is released only once questionNumber is above zero, which is not the first
            // call after reloadLevel set it to -1.
            if (questionNumber > 0) {
                SoundEngine.releaseSound(14);
            }

            SoundEngine.queueRelease();
        }

        questionNumber++;

        // Once questionIndex drops below zero it stays at -1, and the result is shown on every later
        // call.
        if((-- questionIndex) < 0) {
            questionIndex = -1;
            showResult(20, (songCount < 0) == true ? 80 : 0);
        }
    }

    private static void updateScreen() {
        if(pendingGameState == 9) {
            // When the owner's frame equals its index, switch to frame index/2 + 8 and play it
            // with -1.
            if(players[activeIndex].owner.animation.getSequenceId() == players[activeIndex].owner.idleSequence) {
                players[activeIndex].owner.playSequence((players[activeIndex].owner.idleSequence / 2) + 8, -1);
            }
        }

        keyCode = nextPressedKey();
        // Key 5 or an expired cooldown commits pendingGameState. Any other key only clears input.
        if ((keyCode != -1) || (stateTimer <= 0)) {
            clearInput();

            if ((keyCode == 5) || (stateTimer <= 0)) {
                gameState = pendingGameState;

                switch(pendingGameState) {
                    case 9:
                        currentBoard.active = true;
                        // Gesture 9 waits 200 after a key-up, otherwise 1000.
                        stateTimer = fastMode ? 200 : 1000;

                        break;
                    default:
                        break;
                }
            }
        }
        // Runs on every call, so for gestures other than 9 the cooldown stays at or below zero and
        // commits each frame.
        stateTimer -= frameDelta;
    }


	private static void prepareQuestion() {
		resetCurrentAnimation();
		if (gameMode != 7) {
			int roll = randomRange(0, 100);
			// After five questions, hard difficulty makes 20% of questions year questions (type 2)
			// and medium makes 10%. Otherwise it is a coin flip between types 1 and 0. Round 7
			// keeps the type already set.
			difficulty = questionNumber > 5 && (difficultyLevel == 3 && roll < 20 || difficultyLevel == 2 && roll < 10) ? 2 : (roll & 1) == 0 ? 1 : 0;
		}
		byte yearCode = songInfo[questionIndex][3];
		decadeIndex = yearCode / 10;
		categoryIndex = songInfo[questionIndex][2];
		songLevel = songInfo[questionIndex][4];
		// A digit category key means questions share a category, so a repeat is judged by
		// category; otherwise it is judged by decade. A repeat in round 0 shifts the skills of
		// rivals 1 to 3 whose strong or weak area matches.
		if (trackCode >= '0' && trackCode <= '9') {
			if (gameMode == 0 && categoryIndex == lastCategory) {
				for (int i = 1; i < 4; i++) {
					if (bestSkill(i) == categoryIndex) {
						players[i].adjustStats(1, 1, -1);
					} else if (worstSkill(i) == categoryIndex) {
						players[i].adjustStats(-1, -1, 1);
					}
				}
			}
			lastCategory = categoryIndex;
		} else {
			if (gameMode == 0 && decadeIndex == lastCategory) {
				for (int i = 1; i < 4; i++) {
					if (bestSkill(i) == decadeIndex) {
						players[i].adjustStats(1, 1, -1);
					} else if (worstSkill(i) == decadeIndex) {
						players[i].adjustStats(-1, -1, 1);
					}
				}
			}
			lastCategory = decadeIndex;
		}
		byte[] audio;
		SoundEngine.loadSound(audio = unpack(songData[questionIndex]), 14);
		midiPlayer.load(audio);
		for (int i = 0; i < 22; i++) {
			barLevels[i] = 0;
		}
		// The packed audio is released once decoded, so each songData entry serves one question
		// only.
		songData[questionIndex] = null;
		System.gc();
		SoundEngine.queuePrepare(14, 0);
		for (int i = 0; i < 5; i++) {
			pickedAnswers[i] = -1;
		}
		// Sets how many of the four attributes a wrong answer must share with the correct song: 1
		// on easy, 2 on medium, 4 otherwise.
		requiredMatches = difficultyLevel == 1 ? 1 : difficultyLevel == 2 ? 2 : 4;
		int song = questionIndex;
		String[] options = choices;
		int type = difficulty;
		pickOffset = randomRange(0, songCount);
		// Slot 0 holds the prompt line when there is one, so the answer goes in slots 1 to 4.
		int answerSlot = randomRange(!isSpecialStage() ? 0 : 1, 5);
		byte year = songInfo[song][3];
		// Marks the correct song as used for both question types so it is never offered as a wrong
		// answer later.
		songUsage[song] |= 1;
		songUsage[song] |= 2;
		if (isSpecialStage()) {
			if (gameMode == 7 && levelId == 44) {
				options[0] = getText(16);
			} else {
				options[0] = getText(13 + type);
			}
		}
		for (int slot = !isSpecialStage() ? 0 : 1; slot < 5; slot++) {
			switch (type) {
			case 0:
			case 1: {
				if (slot == answerSlot) {
					options[slot] = songNames[song][type == 0 ? 1 : 0];
					if (slot == 4) {
						answerSlot = sortTextOptions(answerSlot, options);
					}
					break;
				}
				boolean duplicate;
				String pick;
				do {
					duplicate = false;
					int tries = 0;
					String found;
					// walk the song list from a random offset until a wrong answer with enough matching attributes turns up
					while (true) {
						if (tries > songCount) {
							found = "";
							break;
						}
						int candidate = (tries + pickOffset) % songCount;
						boolean retry;
						do {
							retry = false;
							for (int k = 0; k < 4; k++) {
								if (pickedAnswers[k] == candidate) {
									retry = true;
									tries++;
									candidate = (tries + pickOffset) % songCount;
								}
							}
						} while (retry);
						do {
							retry = false;
							if (type == 0 && (songUsage[candidate] & 1) != 0 || type == 1 && (songUsage[candidate] & 2) != 0
									|| songNames[candidate][1] == null) {
								retry = true;
								tries++;
								candidate = (tries + pickOffset) % songCount;
							}
						} while (retry && tries < songInfo.length);
						// After a whole pass with no match, the required match count drops by one
						// and the walk restarts from a new offset. After a failed pass at 0
						// matches, the used marks for this type are cleared and the count wraps
						// back to 4.
						if (tries >= songCount) {
							if (requiredMatches == 0) {
								int mask = type == 0 ? 1 : 2;
								for (int k = 0; k < songInfo.length; k++) {
									songUsage[k] &= ~mask;
								}
								requiredMatches = 5;
							}
							requiredMatches--;
							tries = 0;
							pickOffset = randomRange(0, songCount);
						}
						if (songNames[candidate][1] != null && candidate != song) {
							int matches = 0;
							if (songInfo[song][0] == songInfo[candidate][0]) {
								matches++;
							}
							if (songInfo[song][1] == songInfo[candidate][1]) {
								matches++;
							}
							if (songInfo[song][2] == songInfo[candidate][2]) {
								matches++;
							}
							// Years are compared by decade, so 83 and 87 match.
							if (songInfo[song][3] / 10 == songInfo[candidate][3] / 10) {
								matches++;
							}
							// Round 7 takes the first unused candidate, whatever it shares with
							// the correct song.
							if (matches == requiredMatches || gameMode == 7) {
								songUsage[candidate] |= type == 0 ? 1 : 2;
								pickedAnswers[slot] = candidate;
								found = songNames[candidate][type == 0 ? 1 : 0];
								break;
							}
						}
						tries++;
					}
					pick = found;
					if (found.compareTo(songNames[song][type == 0 ? 1 : 0]) == 0) {
						duplicate = true;
					}
					for (int k = 0; k < slot; k++) {
						if (options[k].compareTo(pick) == 0) {
							duplicate = true;
						}
					}
				} while (duplicate);
				options[slot] = pick;
				if (slot == 4) {
					answerSlot = sortTextOptions(answerSlot, options);
				}
				break;
			}
			case 2: {
				if (gameMode == 7 && levelId == 44) {
					// Fixed decade options: slot 1 is 1970, and slot 4 is 2000. The answer slot
					// follows the year code: below 10 means the 2000s, below 80 the 1970s, below
					// 90 the 1980s, and anything else the 1990s.
					options[slot] = Integer.toString((197 + (slot - 1)) * 10);
					if (slot == 4) {
						answerSlot = songInfo[song][3] < 10 ? 4 : songInfo[song][3] < 80 ? 1 : songInfo[song][3] < 90 ? 2 : 3;
					}
					break;
				}
				if (slot == answerSlot) {
					// Two-digit year code: 70 and above means 19xx, below means 20xx, so 85 gives
					// 1985 and 5 gives 2005.
					options[slot] = Integer.toString(songInfo[song][3] + (songInfo[song][3] >= 70 ? 1900 : 2000));
					pickedAnswers[slot] = year + (year > 10 ? 1900 : 2000);
					if (slot == 4) {
						answerSlot = sortYearOptions(answerSlot, options);
					}
					break;
				}
				boolean duplicate;
				int pick;
				do {
					duplicate = false;
					int correctCode = year;
					int guess;
					switch (difficultyLevel) {
					case 1: {
						int candidate;
						// On easy, a wrong year is drawn from 1970 onward and must lie at least 5
						// years from the correct one.
						while (abs((candidate = 1900 + randomRange(70, 108)) - (correctCode + (correctCode > 10 ? 1900 : 2000))) < 5) {}
						guess = candidate;
						break;
					}
					case 2:
						// Codes below 10 are moved past 99 so that decade arithmetic works, so 5
						// becomes 105 and its decade 100 means 2000. Slots 0 and 1 get a year from
						// the same decade; later slots draw from min(1970, that decade) onward.
						if (correctCode < 10) {
							correctCode += 100;
						}
						guess = slot < 2 ? 1900 + correctCode / 10 * 10 + randomRange(0, 10)
								: 1900 + randomRange(Math.min(70, correctCode / 10 * 10), 108);
						break;
					case 3: {
						if (correctCode < 10) {
							correctCode += 100;
						}
						int decadeStart = correctCode / 10 * 10;
						// On hard, every wrong year comes from the correct decade, capped at code
						// 107.
						guess = 1900 + randomRange(decadeStart, Math.min(107, decadeStart + 9));
						break;
					}
					default:
						guess = -1;
						break;
					}
					pick = guess;
					if (guess == year + (year > 10 ? 1900 : 2000)) {
						duplicate = true;
					}
					for (int k = 0; k < slot; k++) {
						if (pick == pickedAnswers[k]) {
							duplicate = true;
						}
					}
				} while (duplicate);
				pickedAnswers[slot] = pick;
				if (slot == 4) {
					answerSlot = sortYearOptions(answerSlot, options);
				}
				break;
			}
			default:
				break;
			}
		}
		correctIndex = answerSlot;
		usedOptions = 0;
		optionsLeft = 5;
		if (isSpecialStage()) {
			optionsLeft--;
		}
		scoreLabels[0] = "";
		scoreLabels[1] = "";
	}

	private static void resetCurrentAnimation() {
		if (activeIndex != -1) {
			players[activeIndex].owner.playSequence(players[activeIndex].owner.idleSequence, -1);
		}
	}

	private static void endTurn() {
		resetCurrentAnimation();
		currentBoard.highlighted = false;
		wrongIndex = -1;
		currentLevel = -1;
		for (int i = 0; i < 4; i++)
			if (players[i].selected)
				players[i].playSequence(0, 1);
	}

	private static void updateAnswering() {
		if (players[activeIndex].owner.animation.getSequenceId() == players[activeIndex].owner.idleSequence)
			players[activeIndex].owner.playSequence(players[activeIndex].owner.idleSequence / 2 + 8, -1);
		if (activeIndex == 0 && (keyCode = nextPressedKey()) != -1) {
			if ((players[0].animation.getSequenceId() == 0 || players[0].animation.getSequenceId() == 1) && 20 < randomRange(0, 100))
				players[0].playAndHold(2, 1);
			if (keyCode == 5) {
				if (gameMode == 2) {
					// running average of the answer time in tenths of a second
					int total = hitStats[3][0] * hitStats[3][2];
					int elapsedTotal = (int) (total + (System.currentTimeMillis() - startTime) / 100L);
					hitStats[3][0] = (byte) (elapsedTotal / ++hitStats[3][2]);
				}
				SoundEngine.queueStop(0);
				playSound(3);
				gameState = 14;
				pendingGameState = 10;
				stateTimer = fastMode ? 200 : 1000;
				if (currentBoard.focusIndex >= 0) {
					// optionsLeft drops only the first time an option is chosen; the bit in
					// usedOptions keeps repeat choices from counting twice.
					if ((usedOptions & 1 << currentBoard.focusIndex) == 0) {
						optionsLeft--;
					}
					usedOptions |= 1 << currentBoard.focusIndex;
				}
			} else if (keyCode == 1) {
				scrollPosition = 0;
				currentBoard.focusIndex--;
				// Selection wraps around and skips slot 0 when it holds the prompt.
				if (currentBoard.focusIndex < (!isSpecialStage() ? 0 : 1)) {
					currentBoard.focusIndex = currentBoard.slotCount - 1;
				}
			} else if (keyCode == 2) {
				scrollPosition = 0;
				currentBoard.focusIndex++;
				if (currentBoard.focusIndex >= currentBoard.slotCount) {
					currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
				}
			}
			clearInput();
		}
		if (activeIndex != 0 && stateTimer <= 0 && gameState != 23) {
			if (bonusActive && (gameMode == 0 || gameMode == 3)) {
				bonusActive = false;
				bannerVisible = true;
				currentBoard.focusIndex = randomRange(!isSpecialStage() ? 0 : 1, 5);
			} else if (fastMode && gameMode == 0)
				currentBoard.focusIndex = correctIndex;
			else {
				// Passes 10000 divided by the options left (2500 with four left) and passes 10000
				// when none remain, so there is never a division by zero.
				currentBoard.focusIndex = players[activeIndex].chooseAction(optionsLeft > 0 ? 10000 / optionsLeft : 10000, 9500);
			}
			gameState = 14;
			pendingGameState = 10;
			stateTimer = fastMode ? 200 : 1000;
			if (currentBoard.focusIndex >= 0) {
				if ((usedOptions & 1 << currentBoard.focusIndex) == 0) {
					optionsLeft--;
				}
				usedOptions |= 1 << currentBoard.focusIndex;
			}
		}
		stateTimer -= frameDelta;
		if ((timeLimit -= frameDelta) <= 0) {
			timeLimit = 0;
		}
	}

	private static void revealAnswer() {
		// The value 31 means all five option bits are set. When every other option has been tried,
		// the correct one is selected automatically.
		if ((usedOptions | 1 << correctIndex) == 31) {
			currentBoard.focusIndex = correctIndex;
		}
		gameState = 11;
		currentBoard.highlighted = true;
		stateTimer = fastMode ? 200 : 2000;
	}

	private static void stopAudio() {
		if (SoundEngine.getCurrentSoundId() != -1)
			SoundEngine.queueRelease();
	}

	static void clearSongs() {
		questionIndex = -1;
		// Assumes 100 song entries and 20 audio entries.
		for (int i = 99; i >= 0; i--) {
			songNames[i][0] = null;
			songNames[i][1] = null;
			songInfo[i][0] = 0;
			songInfo[i][1] = 0;
			songInfo[i][2] = 0;
			songInfo[i][3] = 0;
			songInfo[i][4] = 0;
		}
		for (int i = 19; i >= 0; i--)
			songData[i] = null;
		System.gc();
	}

	private static void showResult(int rightClip, int wrongClip) {
		stopAudio();
		gameState = 3;
		// A clip number of 0 or below gives a null name. A right clip ends in "_R1" and a wrong
		// clip in "_R0".
		rightClipName = rightClip > 0 ? buildClipName(rightClip) + "_R1" : null;
		if (wrongClip > 0) {
			wrongClipName = buildClipName(wrongClip) + "_R0";
			openOnlineScreen(75);
		} else {
			wrongClipName = null;
			openOnlineScreen(74);
		}
		pendingGameState = 18;
	}

	/**
	 * A digit key narrows the year pattern to that decade digit. The key 'a' keeps the default
	 * patterns, 'm' only adds a suffix, and any other letter replaces the category pattern. Easy
	 * difficulty matches any level. Example: key '8', difficulty 2, clip 3 gives
	 * "G[a-z]_Y[y!]8._L2_X3".
	 */
	private static String buildClipName(int clip) {
		String yearPattern = "y..";
		String categoryPattern = "[a-z]";
		String suffix = "";
		if (trackCode >= '0' && trackCode <= '9') {
			yearPattern = "[y!]" + trackCode + ".";
		} else if (trackCode != 'a') {
			if (trackCode == 'm') {
				suffix = "_Mm";
			} else {
				categoryPattern = "" + trackCode + "(!*)";
			}
		}
		if (beginnerMode) {
			char key;
			if (trackCode == 'a') {
				key = 's';
			} else {
				key = trackCode;
			}
			return "G" + categoryPattern + "_Y" + yearPattern + "_L1(.*)" + key + "(.*)" + suffix + "_X" + clip;
		}
		if (difficultyLevel == 1) {
			return "G" + categoryPattern + "_Y" + yearPattern + "_L1.*" + suffix + "_X" + clip;
		}
		return "G" + categoryPattern + "_Y" + yearPattern + "_L" + difficultyLevel + suffix + "_X" + clip;
	}

	private static void prepareReveal() {
		revealArtist = songNames[questionIndex][1];
		revealTitle = songNames[questionIndex][0];
		// Year codes below 10 belong to the 2000s.
		revealYear = "" + (songInfo[questionIndex][3] + (songInfo[questionIndex][3] < 10 ? 2000 : 1900));
		scrollPosition = 0;
	}

	private static void updateReveal() {
		if ((keyCode = nextPressedKey()) != -1) {
			if (keyCode == 5) {
				computeResults(difficultyLevel, gameMode);
				gameState = 27;
				SoundEngine.queueStop(0);
			}
			clearInput();
		}
	}

	private static void updateResults() {
		if (isValidId(nextPressedKey())) {
			resetActor(carriers[0]);
			resetActor(carriers[1]);
			resetActor(carriers[2]);
			if (keyCode == 19) {
				for (int i = 0; i < 3; i++) {
					opponentStats[i] = null;
					playerNames[i + 1] = null;
				}
				state = 9999;
				resourceStep = 0;
				// Pops the menu stack and reopens the previous menu.
				menuDepth--;
				stateAfterFade = stateTable[menuStack[menuDepth]][0];
				startFade(-1, 0);
			}
			if (keyCode == 5 || keyCode == 18) {
				for (int i = 0; i < 3; i++) {
					opponentStats[i] = null;
					playerNames[i + 1] = null;
				}
				int roundsPlayed = gameMode + 1;
				for (int i = 1; i <= roundsPlayed; i++) {
					hitStats[roundsPlayed][0] = (byte) (100 - hitStats[roundsPlayed][0]);
					if (hasAward(i)) {
						roundAwards[i] = true;
						awardCount++;
					}
					if (hitStats[i][1] == hitStats[i][2]) {
						perfectRounds[i] = true;
						perfectRoundCount++;
					}
				}
				// The combined time is the three round averages divided by the number of rounds
				// played.
				hitStats[0][0] = (byte) ((hitStats[1][0] + hitStats[2][0] + hitStats[3][0]) / roundsPlayed);
				hitStats[0][1] = (byte) (hitStats[1][1] + hitStats[2][1] + hitStats[3][1]);
				hitStats[0][2] = (byte) (hitStats[1][2] + hitStats[2][2] + hitStats[3][2]);
				hitStats[0][4] = (byte) (hitStats[1][4] + hitStats[2][4] + hitStats[3][4]);
				hitStats[0][3] = (byte) (hitStats[1][3] + hitStats[2][3] + hitStats[3][3]);
				state = 9999;
				resourceStep = 0;
				// New unlocks open menu 51 and set needsRedraw; otherwise menu 50 opens.
				if (messageCount > 0) {
					messageCount = 0;
					stateAfterFade = 51;
					needsRedraw = true;
				} else {
					stateAfterFade = 50;
				}
				startFade(-1, 0);
			}
			clearInput();
		}
	}

	private static void updateIntro() {
		if ((keyCode = nextPressedKey()) != -1 && introInputEnabled) {
			phase++;
			// Clearing the start time restarts the timing for the next intro page.
			phaseTimer = 0L;
			clearInput();
		}
	}

	/**
	 * Bubble-sorts the numeric years in pickedAnswers and moves answerSlot along with each swap.
	 * The option strings are then rebuilt from the sorted numbers, so every slot must be filled
	 * first.
	 */
	private static int sortYearOptions(int answerSlot, String[] options) {
		for (int i = !isSpecialStage() ? 0 : 1; i < 5; i++) {
			for (int k = !isSpecialStage() ? 0 : 1; k < 4; k++) {
				if (pickedAnswers[k] > pickedAnswers[k + 1]) {
					int swap = pickedAnswers[k];
					pickedAnswers[k] = pickedAnswers[k + 1];
					pickedAnswers[k + 1] = swap;
					if (answerSlot == k)
						answerSlot = k + 1;
					else if (answerSlot == k + 1)
						answerSlot = k;
				}
			}
		}
		for (int i = !isSpecialStage() ? 0 : 1; i < 5; i++)
			options[i] = Integer.toString(pickedAnswers[i]);
		return answerSlot;
	}

	/**
	 * Sorts the options with String.compareTo, which is case-sensitive, and keeps answerSlot on
	 * the correct text.
	 */
	private static int sortTextOptions(int answerSlot, String[] options) {
		for (int i = !isSpecialStage() ? 0 : 1; i < 5; i++) {
			for (int k = !isSpecialStage() ? 0 : 1; k < 4; k++) {
				if (options[k].compareTo(options[k + 1]) > 0) {
					String swap = options[k];
					options[k] = options[k + 1];
					options[k + 1] = swap;
					if (answerSlot == k)
						answerSlot = k + 1;
					else if (answerSlot == k + 1)
						answerSlot = k;
				}
			}
		}
		return answerSlot;
	}

	/**
	 * Returns the index with the highest stats[24]. Player 0 wins every tie. Among players 1 to 3
	 * a tie goes to the higher index.
	 */
	private static int leadingPlayer() {
		if (players[0].stats[24] >= players[1].stats[24]) {
			if (players[2].stats[24] > players[3].stats[24]) {
				if (players[0].stats[24] >= players[2].stats[24])
					return 0;
				return 2;
			}
			if (players[0].stats[24] >= players[3].stats[24])
				return 0;
			return 3;
		}
		if (players[2].stats[24] > players[3].stats[24]) {
			if (players[1].stats[24] > players[2].stats[24])
				return 1;
			return 2;
		}
		if (players[1].stats[24] > players[3].stats[24])
			return 1;
		return 3;
	}

	/**
	 * Hides scores by setting them to -1 so that leadingPlayer finds the next one, then puts them
	 * back. The result is true when player 0 is first or second. rivalPlayer becomes the strongest
	 * other player, picked at random between the tied pair when second place is shared.
	 */
	private static boolean isPlayerLeading() {
		int leader = leadingPlayer();
		if (0 == leader) {
			int ownScore = players[0].stats[24];
			players[0].stats[24] = -1;
			rivalPlayer = leadingPlayer();
			int rivalScore = players[rivalPlayer].stats[24];
			players[rivalPlayer].stats[24] = -1;
			int third = leadingPlayer();
			if (players[third].stats[24] == rivalScore)
				tieForSecond = true;
			players[rivalPlayer].stats[24] = rivalScore;
			players[0].stats[24] = ownScore;
			if (tieForSecond) {
				rivalPlayer = randomRange(0, 2) == 0 ? rivalPlayer : third;
			}
			return true;
		}
		rivalPlayer = leader;
		int leaderScore = players[leader].stats[24];
		players[leader].stats[24] = -1;
		if (leadingPlayer() == 0) {
			players[leader].stats[24] = leaderScore;
			return true;
		}
		players[leader].stats[24] = leaderScore;
		return false;
	}

	// packs three values (stored at a quarter of their size) and a 7-bit value into one int
	static int packValues(int first, int second, int third, int low) {
		// Each of the first three values keeps 8 bits after dividing by 4, so it covers 0 to 1023
		// in steps of 4. The top value ends at bit 30, so the sign bit is never set. Example:
		// (400, 800, 100, 5) packs as 100<<23 | 200<<15 | 25<<7 | 5.
		return (first >> 2 & 0xff) << 23 | (second >> 2 & 0xff) << 15 | (third >> 2 & 0xff) << 7 | low & 0x7f;
	}

	/**
	 * This reverses packValues. The three wide values come back rounded down to a multiple of 4,
	 * so 403 returns as 400. Plain >> is enough because packValues never sets the sign bit. The
	 * array needs at least four entries.
	 */
	static void unpackValues(int packed, int[] values) {
		values[3] = packed & 0x7f;
		int rest = packed >> 7;
		values[2] = (rest & 0xff) << 2;
		int upper = rest >> 8;
		values[1] = (upper & 0xff) << 2;
		values[0] = (upper >> 8 & 0xff) << 2;
	}

	/**
	 * Remaps the first 17 entries (0 to 1000) so that 500 lands on pivot, scaling each half
	 * linearly. A pivot below 500 is first moved halfway toward 500, so 300 becomes 400. Example
	 * with pivot 700: 250 becomes 350 and 750 becomes 850.
	 */
	private static void scaleCurve(int[] values, int pivot) {
		if (pivot < 500)
			pivot = pivot + 500 >> 1;
		int upperRange = 1000 - pivot;
		for (int i = 0; i <= 16; i++) {
			if (values[i] < 500)
				values[i] = values[i] * pivot / 500;
			else
				values[i] = pivot + (values[i] - 500) * upperRange / 500;
		}
	}

	static int digitValue(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		return -1;
	}

	static int categoryIndex(char c) {
		if (c == packCode)
			return 6;
		switch (c) {
		default:
			break;

		case 'd':
			return 4;

		case 'r':
			return 3;

		case 'e':
			return 2;

		case 'a':
			return 5;

		case 'k':
			return 1;

		case 'p':
			return 0;
		}
		return -1;
	}

	private static void swapPartners(GameObject object, GameObject other) {
		// Partners point at each other through owner. Swapping relinks both pairs and moves each
		// object beside its new partner. The facing direction is chosen by which side of x 120 the
		// object ends on.
		if (object.owner == other)
			return;
		object.setPosition(other.screenX + other.stats[0], other.screenY - 5);
		if (other.owner != null) {
			other.owner.setPosition(object.owner.screenX + object.owner.stats[0], object.owner.screenY - 5);
			other.owner.owner = object.owner;
		}
		object.owner.owner = other.owner;
		object.owner = other;
		other.owner = object;
		if (object.screenX > 120) {
			object.animation.setTransform(2);
		} else {
			object.animation.setTransform(0);
		}
	}

	private static void clearAward(int index) {
		awardFlags &= ~(1 << index);
	}

	private static boolean hasAward(int index) {
		boolean awarded = false;
		// Each award is one bit of awardFlags, selected by index.
		if ((awardFlags & 1 << index) == 1 << index)
			awarded = true;
		return awarded;
	}

    /**
     * Only player 0 scores. Any other index clears the combo and its labels and returns without
     * points.
     */
    private static void registerHit(int playerIndex, int hitTime) {
        int points = 0;
        int statRow = 1;
        if (playerIndex != 0) {
            comboCount = 0;
            scoreLabels[0] = "";
            scoreLabels[1] = "";
            scoreLabels[2] = "";
            return;
        }
        // hitTime bands: below 1 is case 4, up to 1000 case 3, up to 2000 case 2, and up to 3000
        // case 1. Anything above 3000 ends in default, which adds no base points and leaves
        // scoreLabels[0] as it was.
        switch (hitTime < 1 ? 4
                : hitTime < 1001 ? 3 : hitTime < 2001 ? 2 : hitTime < 3001 ? 1 : hitTime > 9000 ? 7 : hitTime > 8000 ? 6 : hitTime > 7000 ? 5 : -1) {
            case 1:
                scoreLabels[0] = "QUICK!";
                points += 100;
                if (gameMode < 4) {
                    hitStats[gameMode + 1][9]++;
                    hitStats[0][9]++;
                }
                break;
            case 2:
                scoreLabels[0] = "FAST!";
                points = 250;
                if (gameMode < 4) {
                    hitStats[gameMode + 1][8]++;
                    hitStats[0][8]++;
                }
                break;
            case 3:
                scoreLabels[0] = "VERY FAST!";
                points = 500;
                if (gameMode < 4) {
                    hitStats[gameMode + 1][7]++;
                    hitStats[0][7]++;
                }
                break;
            case 4:
                scoreLabels[0] = "ULTRA FAST!";
                points = 2000;
                if (gameMode < 4) {
                    hitStats[gameMode + 1][6]++;
                    hitStats[0][6]++;
                }
                break;
            default:
                break;
        }
        // Each hit after the first adds 100 per earlier hit in the chain, so the third hit in a
        // row adds 200.
        if (++comboCount > 1) {
            scoreLabels[1] = new StringBuffer().append("").append(comboCount).append("x COMBO!").toString();
            points += 100 * (comboCount - 1);
        } else {
            scoreLabels[1] = "";
        }
        if (gameMode < 4) {
            if (comboCount > hitStats[0][5]) {
                hitStats[0][5] = (byte) comboCount;
            }
            switch (gameMode) {
                case 0:
                    statRow = 1;
                    break;
                case 1:
                    statRow = 2;
                    break;
                case 2:
                    statRow = 3;
                    break;
                default:
                    break;
            }
            // Modes 0, 1 and 2 use rows 1 to 3, and mode 3 falls back to row 1. Mode 1 stores the
            // combo capped at questionNumber, plus one.
            if (comboCount > hitStats[statRow][5]) {
                hitStats[statRow][5] = (byte) Math.min(questionNumber, comboCount);
                if (gameMode == 1) {
                    hitStats[statRow][5]++;
                }
            }
        }
        // The time term only decides whether points are dropped; it is never added. A second combo
        // hit worth 100 at hitTime 12000 gives 100 + 1000 - 1200 < 0, so it scores nothing.
        if (points + (1000 - hitTime / 10) < 0) {
            points = 0;
        }
        addScaledPoints(players[playerIndex], points);
    }

    /**
     * Vibrates at most once per 200 ms of clockMillis; device errors are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                if (nextVibrateTime < clockMillis) {
                    display.vibrate(duration);
                    nextVibrateTime = clockMillis + 200L;
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void updateMeter() {
        long now;
        // After a gap of more than a second, the clock is rebased so the player advances only by
        // its offset instead of the whole gap.
        if ((now = System.currentTimeMillis()) - lastUpdateTime > 1000L) {
            lastUpdateTime = now;
        }
        midiPlayer.update(now - lastUpdateTime + midiPlayer.currentTime);
        lastUpdateTime = now;
        for (int bar = 0; bar < 22; bar++) {
            if (barLevels[bar] < midiPlayer.bandLevels[bar]) {
                pushMeter(bar, midiPlayer.bandLevels[bar], true);
            } else if (barLevels[bar] > 0) {
                barLevels[bar] = Math.max(0, barLevels[bar] - 20);
            }
        }
    }

    static void decayMeter() {
        for (int bar = 0; bar < 22; bar++) {
            if (barLevels[bar] > 0) {
                barLevels[bar] = Math.max(0, barLevels[bar] - 20);
                // This clamp catches neighbours that pushMeter raised above 100, since it caps
                // only the bar it targets.
                if (barLevels[bar] > 100) {
                    barLevels[bar] = 100;
                }
            }
        }
    }

    /**
     * Adds to one bar and half the amount to each neighbour. Only the pushed bar is capped at 100;
     * neighbours can exceed it until decayMeter clamps them.
     */
    static void pushMeter(int bar, int amount, boolean spread) {
        barLevels[bar] += amount;
        barLevels[bar] = Math.min(barLevels[bar], 100);
        if (bar > 0) {
            barLevels[bar - 1] += amount * 50 / 100;
        }
        if (bar < 21) {
            barLevels[bar + 1] += amount * 50 / 100;
        }
        // a strong push also echoes on a bar further along the meter
        if (amount > 10 && spread) {
            // The echo lands 16 bars on, wrapping over 22, so bar 10 echoes on bar 4. Passing
            // false keeps it to one level. Example: amount 40 gives each neighbour 20 and an echo
            // of 20, whose neighbours get 10.
            pushMeter((bar + 16) % 22, amount * 50 / 100, false);
        }
    }

    private static void resetMeter(boolean resetTime) {
        midiPlayer.rewind();
        for (int bar = 0; bar < 22; bar++) {
            barLevels[bar] = 0;
        }
        if (resetTime) {
            barTime = 0;
        }
    }

    static void drawDefaultMeter() {
        drawMeter(63, 137);
    }

    /**
     * Clears the whole 240 by 320 screen to white before drawing.
     */
    static void drawMeter(int x, int y) {
        graphics.setColor(16777215);
        fillRect(0, 0, 240, 320);
        hudAnimation.setPosition(53, y - 20);
        hudAnimation.play(0, -1);
        hudAnimation.render();
        Sprite meterSprite;
        int spacing = (meterSprite = sprites[14]).moduleWidth(0) - 1;
        for (int bar = 0; bar < midiPlayer.bandLevels.length; bar++) {
            // The frame is the level divided by 10, rounded up and capped at 5. Level 0 draws
            // frame 0, 1 to 10 draws frame 1, and 41 or more draws frame 5. Bars step one pixel
            // less than the frame width, so neighbours overlap by a pixel.
            meterSprite.drawFrame(graphics, Math.min(5, (barLevels[bar] + 10 - 1) / 10), 63 + bar * spacing - 16, y + 1);
        }
    }

    private static boolean isDigitMode() {
        if (trackCode >= '0' && trackCode <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Digit modes compare stats[0] to stats[4], plus stats[5] when packCode is not a space.
     * Other modes compare stats[7] to stats[15] and return the position relative to 7, from 0 to 8.
     * The strict comparison keeps the first of equal values.
     */
    private static int bestSkill(int playerIndex) {
        int best = -1;
        int bestIndex = 0;
        if (trackCode >= '0' && trackCode <= '9') {
            for (int k = 0; k < 5 + (packCode == ' ' ? 0 : 1); k++) {
                if (players[playerIndex].stats[k] > best) {
                    best = players[playerIndex].stats[k];
                    bestIndex = k;
                }
            }
            return bestIndex;
        }
        for (int k = 7; k < 16; k++) {
            new StringBuffer().append("Skill at ").append(k).append(" = ").append(players[playerIndex].stats[k]);
            if (players[playerIndex].stats[k] > best) {
                best = players[playerIndex].stats[k];
                bestIndex = k;
            }
        }
        bestIndex -= 7;
        new StringBuffer().append("returning ").append(bestIndex);
        return bestIndex;
    }

    /**
     * Uses the same ranges as bestSkill but picks the lowest; ties keep the first.
     */
    private static int worstSkill(int playerIndex) {
        int worst = 999999;
        int worstIndex = 0;
        if (trackCode >= '0' && trackCode <= '9') {
            for (int k = 0; k < 5 + (packCode == ' ' ? 0 : 1); k++) {
                if (players[playerIndex].stats[k] < worst) {
                    worst = players[playerIndex].stats[k];
                    worstIndex = k;
                }
            }
            return worstIndex;
        }
        for (int k = 7; k < 16; k++) {
            if (players[playerIndex].stats[k] < worst) {
                worst = players[playerIndex].stats[k];
                worstIndex = k;
            }
        }
        worstIndex -= 7;
        return worstIndex;
    }

    /**
     * Each lane owns six consecutive animations. Lane n uses n * 6 plus the variant, so lane 2,
     * variant 2 is animation 14.
     */
    private static void setLanesToAnim2() {
        for (int lane = 0; lane < 8; lane++) {
            digitAnims[lane].play(2 + lane * 6, -1);
        }
    }

    private static void setLanesToAnim3() {
        for (int lane = 0; lane < 8; lane++) {
            digitAnims[lane].play(3 + lane * 6, -1);
        }
    }

    private static void setLanesToAnim0() {
        for (int lane = 0; lane < 8; lane++) {
            digitAnims[lane].play(0 + lane * 6, -1);
        }
    }

    /**
     * A negative packMelody plays nothing. With advance, the next track plays, except at index 10
     * before a save; it is saved under "/3" only when packMelody is not 10. Failures are ignored.
     */
    private static void playTrack(boolean advance) {
        if (packMelody >= 0) {
            try {
                int track = packMelody;
                if (advance && (nextMelodyLoaded || packMelody != 10)) {
                    track++;
                    if (packMelody != 10) {
                        SoundEngine.loadNamedSound("/3", track);
                        nextMelodyLoaded = true;
                    }
                }
                queueSound(track, 0, soundVolume, 15);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    static void drawProgressBar() {
        drawProgressBar(-1, -1);
    }

    static void drawProgressBar(int x, int y) {
        if (x < 0) {
            x = 47;
        }
        if (y < 0) {
            switch (gameMode) {
                case 0:
                case 1:
                case 3:
                case 6:
                    y = 122;
                    break;
                default:
                    y = 122;
                    break;
            }
        }
        // State 18 resets the timer. State 14 freezes it, except in mode 2.
        if (gameState == 18) {
            barTime = 0;
        } else if (gameMode == 2 || gameState != 14) {
            barTime += frameDelta;
        }
        int filled;
        // In mode 2 the fill follows elapsed time over 147 pixels, so 30000 left of 60000 fills
        // 73. In state 8 it grows 16 pixels a second up to 147; otherwise it wraps at 147.
        if (gameMode == 2 && gameState != 3) {
            int fill = (getTimeLimit() - elapsedTicks) * 147 / getTimeLimit();
            filled = Math.min(147, fill);
        } else if (gameState == 8) {
            int fill = 16 * barTime / 1000;
            filled = Math.min(fill, 147);
        } else {
            filled = 16 * barTime / 1000 % 147;
        }
        // The start cap is drawn at x, the end cap at x + 153 and the marker at x + filled.
        hudAnimation.getSequence().drawModule(graphics, 1, x, y);
        for (int px = x + 1; px < x + filled; px++) {
            hudAnimation.getSequence().drawModule(graphics, 3, px, y);
        }
        for (int px = x + filled; px < x + 153; px++) {
            hudAnimation.getSequence().drawModule(graphics, 5, px, y);
        }
        hudAnimation.getSequence().drawModule(graphics, 4, x + 153, y);
        if (gameMode == 1) {
            int progressWidth;
            // Mode 1 overlays progress out of 10000 on the 153-pixel track, so 5000 gives 76
            // pixels. Negative progress draws as 0.
            if ((progressWidth = players[activeIndex].fill * 153 / 10000) < 0) {
                progressWidth = 0;
            }
            for (int px = x + progressWidth; px < x + filled; px++) {
                hudAnimation.getSequence().drawModule(graphics, 3, px, y);
            }
            for (int px = Math.max(x + progressWidth, x + filled); px < x + 153; px++) {
                hudAnimation.getSequence().drawModule(graphics, 5, px, y);
            }
            hudAnimation.getSequence().drawModule(graphics, 4, x + 153, y);
        }
        hudAnimation.getSequence().drawModule(graphics, 6, x + filled, y);
    }

    private static void setBarWidth(int percent) {
        // Converts a percentage to pixels of the 153-pixel bar, so 50 gives 76.
        barFillWidth = percent * 153 / 100;
    }

    /**
     * Same layout as drawProgressBar, fixed at 47,122; 200 is 47 + 153.
     */
    private static void drawBar(int width) {
        hudAnimation.getSequence().drawModule(graphics, 1, 47, 122);
        for (int px = 48; px < width + 47; px++) {
            hudAnimation.getSequence().drawModule(graphics, 3, px, 122);
        }
        for (int px = width + 47; px < 200; px++) {
            hudAnimation.getSequence().drawModule(graphics, 5, px, 122);
        }
        hudAnimation.getSequence().drawModule(graphics, 4, 200, 122);
        hudAnimation.getSequence().drawModule(graphics, 6, width + 47, 122);
    }

    private static int[] pickRandomIndices(int excludedId, int count, boolean mapped, boolean includeExtras) {
        int excluded = findIndexOfValue(excludedId);
        int[] result = new int[count];
        // The range is one entry short so that the shift below can skip the excluded position.
        // Unless includeExtras is set, the last packItemCount entries are left out too.
        fillRandom(0, avatarIds.length - (includeExtras ? 1 : 1 + packItemCount), result);
        for (int k = result.length - 1; k >= 0; k--) {
            // skip over the excluded entry
            if (result[k] >= excluded) {
                result[k]++;
            }
            // When mapped is set, positions become avatarIds values.
            if (mapped) {
                result[k] = avatarIds[result[k]];
            }
        }
        return result;
    }

    private static void loadSprites(int[] indices) {
        int bank = -1;
        int[] keys = indices;
        groupSize = 1;
        sortKeys = keys;
        int count = keys.length / groupSize;
        // sortIndex is reused when the count matches; otherwise it is dropped and collected before
        // being reallocated.
        if (sortIndex != null && sortIndex.length != count) {
            sortIndex = null;
            System.gc();
        }
        if (sortIndex == null) {
            sortIndex = new int[count];
        }
        for (int k = 0; k < count; k++) {
            sortIndex[k] = k;
        }
        quickSort(0, count - 1);
        int[] order = sortIndex;
        int extraCount = 0;
        int palette = randomRange(0, 3);
        for (int k = 0; k < indices.length; k++) {
            int spriteIndex;
            // Entries below 5 come from "/15" and entries 5 to 14 from "/16", shifted down by 5.
            // Entries 15 and above are loaded later from the packed file. An archive is reopened
            // only when the bank changes.
            if ((spriteIndex = findIndexOfValue(indices[order[k]])) < 5) {
                if (bank != 0) {
                    bank = 0;
                    openResource("/15");
                }
            } else {
                if (spriteIndex >= 15) {
                    extraCount++;
                    continue;
                }
                if (bank != 1) {
                    if (bank == 0) {
                        closeStream();
                    }
                    bank = 1;
                    openResource("/16");
                }
                spriteIndex -= 5;
            }
            // Sprites land at 10 plus their original position, so the sort affects loading order
            // only.
            int slot = 10 + order[k];
            sprites[slot] = null;
            sprites[10 + order[k]] = new Sprite();
            Sprite sprite;
            (sprite = sprites[10 + order[k]]).load(readEntry(spriteIndex), 0);
            sprite.setPalette(palette);
            sprite.setGroup(1);
            // Palettes rotate through 0, 1 and 2, starting from a random one.
            palette = (palette + 1) % 3;
        }
        if (bank != -1) {
            closeStream();
        }
        if (extraCount > 0) {
            byte[] packed = loadRecord("glIKTSepc");
            byte[] data = unpack(packed);
            for (int k = 0; k < indices.length; k++) {
                int spriteIndex;
                // Extras already held in avatarSprites are not loaded here.
                if ((spriteIndex = findIndexOfValue(indices[order[k]])) >= 15 && (avatarSprites == null || avatarSprites[spriteIndex] == null)) {
                    randomRange(0, 3);
                    int slot = 10 + order[k];
                    sprites[slot] = new Sprite();
                    // Offsets are 4-byte integers starting at entry 2. The shift binds after the
                    // addition, so sprite 15 reads offset 8.
                    sprites[slot].load(data, readInt(data, 2 + (spriteIndex - 15) << 2));
                    sprites[slot].setGroup(1);
                }
            }
        }
    }

    /**
     * A negative index loads all 15 archive sprites and then the extras. An index from 0 to 13
     * loads only that slot and leaves its archive open with loadedBank kept for the next call. An
     * index of 14 or more also loads the extras.
     */
    private static void cacheSprites(boolean[] wanted, boolean flag, int palette, int index) {
        if (avatarSprites == null) {
            avatarSprites = new Sprite[15 + packItemCount];
        }
        if (index <= 0) {
            loadedBank = -1;
        }
        int slot = index < 0 ? 0 : index;
        int limit;
        if (index < 0) {
            limit = 15;
        } else {
            limit = Math.min(15, slot + 1);
        }
        int end = limit;
        for (; slot < end; slot++) {
            if ((wanted == null || wanted[slot]) && avatarSprites[slot] == null) {
                int entry;
                if (slot < 5) {
                    if (loadedBank != 0) {
                        loadedBank = 0;
                        openResource("/15");
                    }
                    entry = slot;
                } else {
                    if (loadedBank != 1) {
                        // Moving from "/15" to "/16" closes the first archive, collects garbage
                        // and pauses 80 ms before opening the second.
                        if (loadedBank == 0) {
                            closeStream();
                            System.gc();
                            try {
                                Thread.sleep(80L);
                            } catch (Exception e1) {}
                        }
                        loadedBank = 1;
                        openResource("/16");
                    }
                    entry = slot - 5;
                }
                avatarSprites[slot] = new Sprite();
                avatarSprites[slot].load(readEntry(entry), 0);
                avatarSprites[slot].setPalette(palette);
                avatarSprites[slot].setGroup(1);
            }
        }
        if (end < 15) {
            return;
        }
        if (end == 15) {
            loadedBank = -1;
            byte[] data = null;
            for (int extra = 15; extra < 15 + packItemCount; extra++) {
                if ((wanted == null || wanted[extra]) && avatarSprites[extra] == null) {
                    if (loadedBank != 2) {
                        data = unpack(loadRecord("glIKTSepc"));
                        loadedBank = 2;
                    }
                    avatarSprites[extra] = new Sprite();
                    Sprite sprite = avatarSprites[extra];
                    // Uses the same offset table as loadSprites, so extra 15 reads offset 8.
                    int entry = 2 + (extra - 15);
                    sprite.load(data, readInt(data, entry << 2));
                    avatarSprites[extra].setPalette(palette);
                    avatarSprites[extra].buildImages(0, 0, -1, -1);
                    avatarSprites[extra].finishBuild();
                }
            }
            return;
        }
        if (loadedBank != -1) {
            closeStream();
        }
    }

    /**
     * Moves at most 5 pixels per axis per call and snaps when within 5. Arrival plays animation 9
     * once and sets sparkleVariant to 4, which controllerArrived reports. Otherwise sparkleVariant is 0 and
     * walking animation 10 starts unless 9 is still playing.
     */
    private static void moveController(int targetX, int targetY) {
        if (controller == null) {
            return;
        }
        if (abs(targetX - controller.screenX) < 5) {
            controller.setPosition(targetX, controller.screenY);
        } else if (targetX > controller.screenX) {
            controller.setPosition(controller.screenX + 5, controller.screenY);
        } else {
            controller.setPosition(controller.screenX - 5, controller.screenY);
        }
        if (abs(targetY - controller.screenY) < 5) {
            controller.setPosition(controller.screenX, targetY);
        } else if (targetY > controller.screenY) {
            controller.setPosition(controller.screenX, controller.screenY + 5);
        } else {
            controller.setPosition(controller.screenX, controller.screenY - 5);
        }
        if (controller.screenX == targetX && controller.screenY == targetY) {
            controller.playSequence(9, 1);
            sparkleVariant = 4;
            return;
        }
        sparkleVariant = 0;
        if (controller.animation.getSequenceId() != 9) {
            controller.playAndHold(10, -1);
        }
    }

    private static boolean controllerArrived() {
        if (sparkleVariant == 4) {
            return true;
        }
        return false;
    }

    /**
     * State machine in carrier.stats[0]: -1 or 0 sets up off screen, 1 walks to the cargo, 2 waits
     * or lifts, 3 carries to the target, 4 leaves, 5 is done. stats[1] and stats[2] hold the stop
     * point, stats[3] the off-screen margin, stats[4] a frame countdown, and stats[5] and stats[6] the
     * per-frame velocity. Speed is 200 pixels a second, e.g. 10 pixels a frame at frameDelta 50.
     */
    private static void animateCarry(GameObject carrier, GameObject cargo, boolean fromLeft, int targetX, int targetY) {
        if (carrier.stats[0] == -1) {
            carrier.stats[0] = 0;
        }
        switch (carrier.stats[0]) {
            case 0:
                {
                    carrier.active = true;
                    if (!fromLeft) {
                        carrier.animation.setTransform(2);
                    }
                    // Kind 3 cargo is approached from directly above. Other kinds are approached
                    // from 37 pixels plus stats[3] to the side, starting 5 pixels below the stop
                    // row and just past the screen edge.
                    int stopY = cargo.screenY + 8;
                    int stopX = cargo.screenX + (cargo.state == 3 ? 0 : fromLeft ? -(carrier.stats[3] + 37) : carrier.stats[3] + 37);
                    carrier.setPosition(fromLeft ? -carrier.stats[3] : 240 + carrier.stats[3], stopY + (cargo.state == 3 ? 0 : 5));
                    carrier.stats[1] = stopX;
                    carrier.stats[2] = stopY;
                    carrier.playAndHold(0, -1);
                    carrier.stats[0] = 1;
                    break;
                }
            // Case 1 breaks out to the walk-in code after the switch; every other case returns.
            case 1:
                break;
            case 2:
                switch (cargo.state) {
                    case 3:
                        if (carrier.animation.getSequenceId() != 1) {
                            carrier.playAndHold(1, -1);
                        }
                        cargo.screenY--;
                        break;
                    default:
                        if (carrier.animation.getSequenceId() != 1) {
                            carrier.playAndHold(2, -1);
                        }
                        break;
                }
                // Kind 3 cargo rises one pixel a frame for the 8 frames counted in stats[4]; other
                // kinds go straight to carrying.
                if (carrier.stats[4] <= 0) {
                    carrier.stats[4] = 0;
                    carrier.stats[0] = 3;
                    // frameDelta must lie between 5 and 1000 here, so that 1000 / frameDelta is
                    // between 1 and 200 and 200 divided by it is never zero.
                    int dx = targetX - carrier.screenX;
                    int dy = targetY - carrier.screenY;
                    int distSq;
                    // The shifts imply that entry i of sqrtTable holds about 16 times the square
                    // root of i, for i from 0 to 255, so the result is the distance in pixels.
                    // Example: dx 60 and dy 80 give 10000, read as sqrtTable[156] >> 1, about 100;
                    // at frameDelta 50 that is 100 / 10 = 10 steps.
                    int steps;
                    // integer square root of the squared distance via lookup table, divided into per-frame steps
                    if ((steps = ((distSq = dx * dx + dy * dy) >= 65536
                            ? distSq >= 16777216
                            ? distSq >= 268435456 ? distSq >= 1073741824 ? sqrtTable[distSq >> 24] << 8 : sqrtTable[distSq >> 22] << 7
                            : distSq >= 67108864 ? sqrtTable[distSq >> 20] << 6 : sqrtTable[distSq >> 18] << 5
                            : distSq >= 1048576 ? distSq >= 4194304 ? sqrtTable[distSq >> 16] << 4 : sqrtTable[distSq >> 14] << 3
                            : distSq >= 262144 ? sqrtTable[distSq >> 12] << 2 : sqrtTable[distSq >> 10] << 1
                            : distSq >= 256
                            ? distSq >= 4096 ? distSq >= 16384 ? sqrtTable[distSq >> 8] : sqrtTable[distSq >> 6] >> 1
                            : distSq >= 1024 ? sqrtTable[distSq >> 4] >> 2 : sqrtTable[distSq >> 2] >> 3 : distSq >= 0 ? sqrtTable[distSq] >> 4 : 0)
                            / (200 / (1000 / frameDelta))) != 0) {
                        // Per-frame velocity, so the example above moves 6 and 8 pixels a frame.
                        // If steps is zero, stats[5] and stats[6] keep their earlier values.
                        carrier.stats[5] = dx / steps;
                        carrier.stats[6] = dy / steps;
                    }
                    return;
                }
                carrier.stats[4]--;
                return;
            case 3:
                carrier.screenX += carrier.stats[5];
                carrier.screenY += carrier.stats[6];
                cargo.screenX += carrier.stats[5];
                cargo.screenY += carrier.stats[6];
                // Once the cargo passes targetX, both are snapped, with the carrier kept 37 pixels
                // to the side unless the cargo is kind 3.
                if (fromLeft && cargo.screenX >= targetX || !fromLeft && cargo.screenX <= targetX) {
                    carrier.screenX = targetX + (cargo.state == 3 ? 0 : fromLeft ? -37 : 37);
                    cargo.screenX = targetX;
                }
                // Arrival allows a vertical tolerance of the vertical step plus 8 pixels. If x is
                // reached but y is not, the cargo sinks 3 pixels a frame and the vertical step
                // stops.
                if (cargo.screenY <= targetY + carrier.stats[6] + 8 && cargo.screenY >= targetY - carrier.stats[6] - 8 && cargo.screenX == targetX) {
                    cargo.screenY = targetY;
                    if (fromLeft) {
                        carrier.stats[5] = 200 * frameDelta / 1000;
                    } else {
                        carrier.stats[5] = -(200 * frameDelta / 1000);
                    }
                    carrier.stats[0] = 4;
                    carrier.playAndHold(0, -1);
                } else if (cargo.screenX == targetX) {
                    cargo.screenY += 3;
                    carrier.stats[6] = 0;
                }
                carrier.setPosition(carrier.screenX, carrier.screenY);
                cargo.setPosition(cargo.screenX, cargo.screenY);
                return;
            case 4:
                carrier.screenX += carrier.stats[5];
                // The carrier is hidden and marked done once it is past either edge by the stats[3]
                // margin; case 4 then falls into the default return.
                if (carrier.screenX > 240 + carrier.stats[3] || carrier.screenX < -carrier.stats[3]) {
                    carrier.stats[0] = 5;
                    carrier.active = false;
                }
                carrier.setPosition(carrier.screenX, carrier.screenY);
            default:
                return;
        }
        // Walks in toward stats[1]. On reaching it, the state switches to 2 with an 8-frame lift
        // for kind 3 cargo.
        carrier.screenX += fromLeft ? 200 * frameDelta / 1000 : -(200 * frameDelta / 1000);
        if (fromLeft && carrier.screenX >= carrier.stats[1] || !fromLeft && carrier.screenX <= carrier.stats[1]) {
            carrier.screenX = carrier.stats[1];
            carrier.stats[0] = 2;
            if (cargo.state == 3) {
                carrier.stats[4] = 8;
            } else {
                carrier.stats[4] = 0;
            }
        }
        carrier.setPosition(carrier.screenX, carrier.screenY);
    }

    /**
     * Setting stats[0] to -1 makes animateCarry or animateWalkAcross restart from setup on the next
     * call. Null is accepted.
     */
    private static void resetActor(GameObject actor) {
        if (actor != null) {
            actor.stats[0] = -1;
            actor.animation.setTransform(0);
            actor.active = false;
        }
    }

    private static boolean isActorDone(GameObject actor) {
        if (actor.stats[0] == 5) {
            return true;
        }
        return false;
    }

    /**
     * Walks from -25 to 265 at y 304, or the reverse, at 200 pixels a second. Case 0 falls
     * through, so the first call also moves. State 5 means done.
     */
    private static void animateWalkAcross(GameObject actor, boolean fromLeft) {
        if (actor.stats[0] == -1) {
            actor.stats[0] = 0;
        }
        switch (actor.stats[0]) {
            case 0:
                actor.active = true;
                actor.playAndHold(3, -1);
                if (fromLeft) {
                    actor.setPosition(-25, 304);
                    actor.animation.setTransform(0);
                } else {
                    actor.setPosition(265, 304);
                    actor.animation.setTransform(2);
                }
                actor.stats[0] = 1;
            case 1:
                actor.screenX += fromLeft ? 200 * frameDelta / 1000 : -(200 * frameDelta / 1000);
                actor.setPosition(actor.screenX, actor.screenY);
                if (fromLeft && actor.screenX >= 265 || !fromLeft && actor.screenX <= -25) {
                    actor.stats[0] = 5;
                }
                break;
            default:
                break;
        }
    }

	private static boolean hasProgressBit(int bit, int maskIndex)
	{
		switch (maskIndex)
		{
			case 1:
				if ((progressMask1 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			case 2:
				if ((progressMask2 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			case 3:
				if ((progressMask3 & 1L << bit) > 0L)
				{
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	// group 0 always counts as complete; others need at least 5 of their 7 bits
	private static boolean isGroupComplete(int group)
	{
		if (group == 0)
		{
			return true;
		}
		int count = 0;
		long combined = progressMask1 | progressMask2 | progressMask3;
		// Group here is 1-based: group 2 tests bits 7..13 of the three masks ORed together, so a
		// bit set in any mask counts.
		for (int bit = group * 7 - 7; bit < group * 7; bit++)
		{
			if ((combined >> bit & 1L) != 0L)
			{
				count++;
			}
		}
		if (count >= 5)
		{
			return true;
		}
		return false;
	}

	private static int countGroupBits(int group)
	{
		int count = 0;
		long combined = progressMask1 | progressMask2 | progressMask3;
		// Unlike isGroupComplete, group is 0-based here: group 2 counts bits 14..20, and the cap
		// at 49 stops group 6 at bit 48.
		for (int bit = group * 7; bit < Math.min(49, (group + 1) * 7); bit++)
		{
			if ((combined >> bit & 1L) != 0L)
			{
				count++;
			}
		}
		return count;
	}

	private static boolean isLockedAtPrevious(char key, int slot)
	{
		// Slot 0 asks about slot -1, which isUnlocked treats as unlocked, so slot 0 never counts
		// as locked here.
		if (!isUnlocked(key, slot - 1, false))
		{
			return true;
		}
		return false;
	}

	private static boolean isUnlocked(char key, int slot, boolean useExtended)
	{
		int bitIndex = 0;
		switch (key)
		{
			case '0':
				bitIndex = 4;
				break;
			case '7':
				bitIndex = 1;
				break;
			case '8':
				bitIndex = 2;
				break;
			case '9':
				bitIndex = 3;
				break;
			case 'a':
				bitIndex = 10;
				break;
			case 'd':
				bitIndex = 9;
				break;
			case 'e':
				bitIndex = 7;
				break;
			case 'k':
				bitIndex = 6;
				break;
			case 'p':
				bitIndex = 5;
				break;
			case 'r':
				bitIndex = 8;
				break;
			// Any other key leaves bitIndex at 0 and so tests bit 0.
			default:
				break;
		}
		switch (slot)
		{
			case 0:
				if ((genreFlagsA & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 1:
				// In extended mode slot 1 shares slot 0's mask, but only when the caller asks for
				// it.
				if (beginnerMode && useExtended)
				{
					if ((genreFlagsA & 1 << bitIndex) != 0)
					{
						return true;
					}
					return false;
				}
				if ((genreFlagsB & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 2:
				if ((genreFlagsC & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			case 3:
				if ((genreFlagsD & 1 << bitIndex) != 0)
				{
					return true;
				}
				return false;
			// Slots outside 0..3 always count as unlocked.
			default:
				return true;
		}
	}

	// scales the amount by difficulty: 80% on 1, 90% on 2, full otherwise
	private static void addScaledPoints(GameObject unit, int amount)
	{
		// (amount << 3) / 10 is amount * 8 / 10, truncated: 25 gives 20 on difficulty 1 and 22 on
		// difficulty 2.
		int scaled = difficultyLevel == 1 ? (amount << 3) / 10 : difficultyLevel == 2 ? amount * 9 / 10 : amount;
		unit.fill += scaled;
	}

	public static boolean isSpecialStage()
	{
		if (difficultyLevel == 1 && beginnerMode || gameMode == 7 && levelId == 44 || levelId == 7 || levelId == 25 || levelId == 36)
		{
			return true;
		}
		return false;
	}

	private static int getTimeLimit()
	{
		switch (difficultyLevel)
		{
			case 1:
				if (beginnerMode)
				{
					return 90999;
				}
				return 75999;
			case 2:
				return 60999;
			case 3:
				return 45999;
			// -1 for any difficulty outside 1..3.
			default:
				return -1;
		}
	}

	private static int abs(int value)
	{
		if (value < 0)
		{
			// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
			return 0 - value;
		}
		return value;
	}

	private static void positionSprites()
	{
		// Screen mode 6 moves both sprites 50 left, to x 175.
		bonusIcon.setPosition(225 + (gameMode == 6 ? -50 : 0), 316);
		bonusIcon.play(0, -1);
		bonusEffect.setPosition(225 + (gameMode == 6 ? -50 : 0), 305);
	}

	// remembers the id and reports whether it lies in 1..19
	private static boolean isValidId(int id)
	{
		// Stored even when the id is rejected.
		keyCode = id;
		switch (id)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return true;
			default:
				return false;
		}
	}

    /**
     * Paints one frame. In state 9 it can take a partial path that only refreshes countdown digits
     * over the previous frame. Otherwise it clears the screen and redraws the dialog for the
     * current state, then the timers, selectors, banner and cursor, in that order, so later layers
     * draw over earlier ones.
     */
    private static void drawFrame() {
		/* Paint background */
        graphics.setColor(0);
        // In state 9, any previousGameState other than 9 clears the screen and forces needsRedraw, so this
        // frame takes the full path below. Clearing without a full redraw would leave the partial
        // path drawing on an empty screen.
        if (gameState == 9) {
            if (previousGameState != 9) {
                needsRedraw = true;

			    /* Fill background color */
                fillRect(0, 0, canvasWidth, canvasHeight);
            }
        } else {
            // The clip is reset to the whole canvas before clearing, so a clip left over from
            // earlier drawing cannot stop part of the background from being filled.
            setClip(0, 0, canvasWidth, canvasHeight);

		    /* Fill background color */
            fillRect(0, 0, canvasWidth, canvasHeight);
        }
        // Cycles 0 to 21 once per frame, so 21 wraps to 0. In the pause state this value is passed
        // to pushMeter as the position.
        loadingFrame = (loadingFrame + 1) % 22;
        GameObject.drawAll(-1);

        // Partial path: in state 9 with no redraw requested, only the countdown digits are
        // repainted and the method returns. Everything else on screen must still be there from the
        // previous frame, which is why the background is not cleared when previousGameState is 9.
        if (!needsRedraw && gameState == 9) {
            /* Countdown running: only refresh the seconds counter */
            int seconds = timeLimit / 1000;
            // Integer division truncates toward zero, so -500 ms already gives 0 and -1500 ms
            // gives -1. The clamp keeps the displayed value from going below 0.
            int shown = Math.max(0, seconds);
            graphics.setColor(0x9F8CFF);
            switch (gameMode) {
                case 1:
                    if (activeIndex == 0) {
                        // The small coloured rectangle covers the previous digits at the same spot
                        // before the new value is drawn over them. Without it, the old and new
                        // numbers would overlap.
                        graphics.fillRect(168, 300, 14, 7);
                        drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 300, 20);
                    }
                    break;
                case 6:
                    graphics.fillRect(168, 158, 14, 7);
                    drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 158, 20);
                    break;
                case 7:
                    break;
                default:
                    if (activeIndex == 0) {
                        graphics.fillRect(168, 136, 14, 7);
                        drawText(0, new StringBuffer().append("").append(shown).toString(), 168, 136, 20);
                    }
                    break;
            }
            int bonusSeconds;
            // -999 means no bonus countdown. bonusSeconds is assigned inside the condition and
            // only after every earlier test has passed. The box appears only under 10 whole
            // seconds: 9999 ms shows 9, and 10000 ms shows nothing.
            if (gameMode == 2 && elapsedTicks != -999 && gameState != 25 && gameState != 26 && gameState != 27
                    && gameState != 3 && gameState != 5 && (bonusSeconds = elapsedTicks / 1000) < 10) {
                // Three nested rectangles, each inset 1 px: a black 64×11 border, a white 62×9
                // frame and a 60×7 coloured field where the text goes.
                graphics.setColor(0);
                graphics.fillRect(166, 156, 64, 11);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(167, 157, 62, 9);
                graphics.setColor(0x9F8CFF);
                graphics.fillRect(168, 158, 60, 7);
                drawText(1, new StringBuffer().append("").append(bonusSeconds).append(" ").append(getText(374))
                        .toString(), 168, 158, 20);
            }
            // Only a non-negative levelTimeLeft is shown, and only outside the listed states. The same
            // test guards the full-redraw copy further down.
            if (gameMode == 7 && levelTimeLeft != -1 && levelTimeLeft != -2 && levelTimeLeft >= 0 && gameState != 0
                    && gameState != 1 && gameState != 24 && gameState != 29 && gameState != 30 && gameState != 31
                    && gameState != 3 && gameState != 18 && gameState != 5 && gameState != 32) {
                int extraSeconds = levelTimeLeft / 1000;
                graphics.fillRect(168, 158, 14, 7);
                drawText(0, new StringBuffer().append("").append(extraSeconds).toString(), 168, 158, 20);
            }
            return;
        }

		/* Full redraw */
        needsRedraw = false;
        // The flag is cleared before redrawing, so the next frame in state 9 takes the partial
        // path unless something sets it again.
        updateAnswerEffect();

        // Seven slots, all starting as empty strings, so a slot that a case leaves unset is still
        // drawn as an empty line rather than passed as null. The draw loops read at most slots 0
        // to 5.
        String[] dialogLines = {"", "", "", "", "", "", ""};

		/* Timer */
        if (gameMode == 4 || gameMode == 1 && gameState != 0 && gameState != 1 && gameState != 12
                && gameState != 17 && gameState != 25) {
            // A negative activeTimer is drawn as 0. Because && binds tighter than ||, gameMode 4
            // shows the timer in every state, while gameMode 1 excludes the listed states.
            drawBlockBar(Math.max(activeTimer, 0));
        }

        int length = 0;
        // Labelled block. "break dialogs" skips the game board section after the switch. A plain
        // "break" out of the outer switch falls into that section instead, which only happens for
        // state 8 and for state 14 when pendingGameState is 9.
        dialogs: {
		    /* Check for game state and paint the needed dialog */
            switch (gameState) {
                case 1:
                    {
			            /* Main menu */
                        switch (gameMode) {
                            case 0:
                                dialogLines[1] = "";
                                dialogLines[2] = "";
                                dialogLines[3] = "";
                                dialogLines[4] = "";
                                dialogLines[5] = "";
                                switch (phase) {
                                    case 1:
                                        dialogLines[0] = getText(392);
                                        dialogLines[1] = getText(393);
                                        dialogLines[2] = getText(394);
                                        dialogLines[3] = getText(395);
                                        // length is the number of lines counted for centring. It
                                        // can include a slot left empty, which then shows as a
                                        // blank line inside the block.
                                        length = 4;
                                        break;
                                    case 2:
                                    case 4:
                                        dialogLines[0] = getText(396);
                                        length = 1;
                                        break;
                                    case 6:
                                        dialogLines[0] = getText(397);
                                        dialogLines[1] = getText(398);
                                        dialogLines[3] = getText(399);
                                        length = 4;
                                        break;
                                    case 7:
                                        dialogLines[0] = getText(400);
                                        dialogLines[1] = getText(403);
                                        dialogLines[2] = getText(404);
                                        length = 3;
                                        break;
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                        dialogLines[0] = new StringBuffer().append(playerNames[1]).append(",").toString();
                                        dialogLines[1] = getText(408);
                                        // When the label is not numeric, string 441 is put in
                                        // front of it.
                                        dialogLines[2] = new StringBuffer().append(!isDigitMode() ? getText(441) : "")
                                                .append(" ").append(currentLabel).append("!").toString();
                                        length = 3;
                                        break;
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        dialogLines[0] = new StringBuffer().append(playerNames[0]).append(",").toString();
                                        dialogLines[1] = getText(409);
                                        dialogLines[2] = new StringBuffer().append(currentLabel).append(" ").append(getText(410))
                                                .toString();
                                        length = 3;
                                        break;
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 22:
                                        dialogLines[0] = new StringBuffer().append(playerNames[2]).append(",").toString();
                                        dialogLines[1] = getText(406);
                                        dialogLines[2] = new StringBuffer().append(currentLabel).append(" ").append(getText(407))
                                                .toString();
                                        length = 3;
                                        break;
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        dialogLines[0] = new StringBuffer().append(playerNames[3]).append(",").toString();
                                        dialogLines[1] = getText(411);
                                        dialogLines[2] = new StringBuffer().append(!isDigitMode() ? getText(441) : "")
                                                .append(" ").append(currentLabel).toString();
                                        dialogLines[3] = getText(412);
                                        dialogLines[4] = getText(413);
                                        length = 5;
                                        break;
                                    case 29:
                                    case 30:
                                        dialogLines[0] = getText(414);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 1:
                                drawObjectLabel(0, true, true);
                                drawObjectLabel(rivalPlayer, true, true);
                                switch (phase) {
                                    case -1:
                                    case 0:
                                        dialogLines[0] = getText(415);
                                        dialogLines[1] = getText(416);
                                        length = 2;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 2:
                                switch (phase) {
                                    case -1:
                                    case 0:
                                        dialogLines[0] = getText(448);
                                        dialogLines[1] = getText(449);
                                        length = 2;
                                        break;
                                    case 2:
                                        dialogLines[0] = new StringBuffer().append(getText(450)).append(" ")
                                                .append(getTimeLimit() / 1000).toString();
                                        dialogLines[1] = getText(451);
                                        dialogLines[2] = getText(452);
                                        dialogLines[3] = getText(453);
                                        dialogLines[4] = "";
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 3:
                                dialogLines[0] = "";
                                dialogLines[1] = "";
                                dialogLines[2] = "";
                                dialogLines[3] = "";
                                dialogLines[4] = "";
                                dialogLines[5] = "";
                                length = 0;
                                switch (phase) {
                                    case 0:
                                        dialogLines[0] = getText(382);
                                        dialogLines[1] = getText(383);
                                        dialogLines[2] = getText(384);
                                        length = 3;
                                        break;
                                    case 1:
                                        dialogLines[0] = getText(385);
                                        dialogLines[1] = getText(386);
                                        dialogLines[2] = getText(387);
                                        dialogLines[3] = getText(388);
                                        length = 4;
                                        break;
                                    case 2:
                                        dialogLines[0] = getText(389);
                                        dialogLines[1] = getText(390);
                                        dialogLines[2] = getText(391);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 4:
                                dialogLines[0] = "";
                                dialogLines[1] = "";
                                dialogLines[2] = "";
                                dialogLines[3] = "";
                                dialogLines[4] = "";
                                dialogLines[5] = "";
                                switch (phase) {
                                    case 0:
                                        dialogLines[0] = getText(442);
                                        dialogLines[1] = getText(443);
                                        dialogLines[2] = getText(444);
                                        length = 3;
                                        break;
                                    case 1:
                                        dialogLines[0] = getText(445);
                                        dialogLines[1] = getText(446);
                                        dialogLines[2] = getText(447);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 5:
                                dialogLines[0] = "";
                                dialogLines[1] = "";
                                dialogLines[2] = "";
                                dialogLines[3] = "";
                                dialogLines[4] = "";
                                dialogLines[5] = "";
                                switch (phase) {
                                    case 0:
                                        dialogLines[0] = getText(454);
                                        dialogLines[1] = getText(455);
                                        dialogLines[2] = getText(456);
                                        length = 3;
                                        break;
                                    case 1:
                                        dialogLines[0] = getText(457);
                                        dialogLines[1] = getText(458);
                                        length = 2;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                setSoftKeys(12, 5);
                                drawSoftKeys();
                                break;
                            case 6:
                                dialogLines[0] = getText(497);
                                dialogLines[1] = getText(498);
                                dialogLines[2] = getText(499);
                                dialogLines[3] = getText(500);
                                length = 4;
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        /* Center the text block vertically around y = 78 */
                        int top = 78 - (length * 18 - 6 >> 1);
                        // Vertical centring. The block is length × 18 px minus the 6 px gap after
                        // the last line, and >> binds looser than -, so it is halved as a whole.
                        // For 4 lines: (72 - 6) >> 1 = 33, so top = 45. For 0 lines: -6 >> 1 = -3,
                        // so top = 81. All six slots are drawn whatever the length, and length may
                        // count a slot that was left empty.
                        for (int f = 0; f < 6; f++) {
                            drawTextSavedFont(0, dialogLines[f], 120, top + f * 18, 33);
                        }
                        break dialogs;
                    }
                case 3:
                    /* Pause */
                    drawText(1, getText(620), 120, 15, 17);
                    for (int c = 0; c < 6; c++) {
                        // << binds looser than +, so y = 15 + (c + 1) × 16, giving 31 for the
                        // first item and 111 for the sixth.
                        drawTextSavedFont(0, tipLines[c], 120, 15 + (c + 1 << 4), 17);
                    }
                    // A result status of -1 decays and adds heat on every frame of this state. The
                    // yellow notice box is drawn only while timeout is 0.
                    if (connection.getResultStatus() == -1) {
                        decayMeter();
                        pushMeter(loadingFrame, 100, false);
                        if (timeout == 0) {
                            graphics.setColor(0xFFFF40);
                            fillRect(0, 164, 240, 64);
                            graphics.setColor(0);
                            drawRect(-1, 164, 242, 64);
                            drawTextSavedFont(0, getText(367), 120, 192, 33);
                            drawTextSavedFont(0, getText(368), 120, 216, 33);
                        }
                    }
                    // Both branches give y = 58, so gameMode does not move this line.
                    drawText(1, getText(667), 120, gameMode != 7 && gameMode != 2 ? 58 : 58, 17);
                    drawProgressBar(-1, -1);
                    updateDigitDisplays();
                    break dialogs;
                case 5:
                    {
                        String status;
                        // -2 selects a fixed message. Any other status is appended in parentheses
                        // after string 370.
                        if (connection.getResultStatus() == -2) {
                            status = getText(369);
                        } else {
                            status = new StringBuffer().append(getText(370)).append(" (")
                                    .append(connection.getResultStatus()).append(")").toString();
                        }
                        drawTextSavedFont(0, status, 120, 55, 33);
                        drawTitledItem(textPalette, getText(371), 120, 78, 33, true, false);
                        drawTextSavedFont(0, getText(372), 120, 93, 33);
                        break dialogs;
                    }
                case 8:
                    break;
                case 9:
                case 23:
                    switch (gameMode) {
                        case 1:
                            if (activeIndex == 0) {
                                // The full redraw paints the whole boxed counter with its label.
                                // The partial path above refreshes only the digits inside the box,
                                // so both must use the same coordinates for each gameMode.
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 298, 64, 11);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 299, 62, 9);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 300, 60, 7);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getText(374)).toString(), 168, 300, 20);
                            }
                            break dialogs;
                        // gameMode 2 and 5 draw nothing here, and 6 draws its box. All three fall
                        // out of the inner switch to the difficulty line below, while the other
                        // gameMode values end the dialog section directly.
                        case 2:
                        case 5:
                            break;
                        case 6:
                            {
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 156, 64, 11);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 157, 62, 9);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 158, 60, 7);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getText(374)).toString(), 168, 158, 20);
                                break;
                            }
                        case 7:
                            break dialogs;
                        default:
                            if (activeIndex == 0) {
                                int seconds = timeLimit / 1000;
                                int shown = Math.max(0, seconds);
                                graphics.setColor(0);
                                graphics.fillRect(166, 134, 64, 13);
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(167, 135, 62, 11);
                                graphics.setColor(0x9F8CFF);
                                graphics.fillRect(168, 136, 60, 9);
                                drawText(1, new StringBuffer().append("").append(shown).append(" ")
                                        .append(getText(374)).toString(), 168, 136, 20);
                            }
                            break dialogs;
                    }
                    // Difficulty labels are consecutive strings starting at 13, indexed by
                    // difficulty.
                    if (!isSpecialStage()) {
					    /* Game menu and difficulty level */
                        drawTextSavedFont(0, getText(13 + difficulty), 120, 151, 33);
                    }
                    if (bonusActive) {}
                    break dialogs;
                case 10:
                case 11:
                    {
                        int y = 0;
                        // gameMode values not listed here leave y at 0. The three labels are
                        // stacked 14 px apart, with scoreLabels[2] on top.
                        switch (gameMode) {
                            case 0:
                                y = 134;
                                break;
                            case 1:
                                y = 291;
                                break;
                            case 2:
                                y = 291;
                                break;
                            case 6:
                                y = 134;
                                break;
                            case 7:
                                y = 153;
                                break;
                            default:
                                break;
                        }
                        drawTextSavedFont(0, scoreLabels[2], 120, y, 33);
                        drawTextSavedFont(0, scoreLabels[0], 120, y + 14, 33);
                        drawTextSavedFont(0, scoreLabels[1], 120, y + 28, 33);
                        break dialogs;
                    }
                case 12:
                    {
                        switch (gameMode) {
                            case 0:
                                dialogLines[0] = getText(430);
                                dialogLines[1] = getText(432);
                                drawTextSavedFont(0, scoreLabels[0], 120, 148, 33);
                                drawTextSavedFont(0, scoreLabels[1], 120, 166, 33);
                                showDialogPanel();
                                break;
                            case 1:
                                dialogLines[0] = getText(430);
                                dialogLines[1] = getText(431);
                                drawTextSavedFont(0, scoreLabels[0], 120, 301, 33);
                                drawTextSavedFont(0, scoreLabels[1], 120, 319, 33);
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        // Four slots are drawn, but this state fills only the first two.
                        for (int c = 0; c < 4; c++) {
                            drawLocalizedText(0, dialogLines[c], 120, 63 + c * 18, 33);
                        }
                        break dialogs;
                    }
                case 13:
                    showDialogPanel();
                    break dialogs;
                case 14:
                    // State 14 reaches the board section only while pendingGameState is 9. Otherwise
                    // nothing is drawn for it.
                    if (pendingGameState == 9) {
                        break;
                    }
                    break dialogs;
                case 15:
                    drawScoreDialog();
                    break dialogs;
                case 17:
                    {
                        dialogLines[0] = "";
                        dialogLines[1] = "";
                        dialogLines[2] = "";
                        dialogLines[3] = "";
                        dialogLines[4] = "";
                        dialogLines[5] = "";
                        switch (gameMode) {
                            case 0:
                                switch (phase) {
                                    case -1:
                                        dialogLines[0] = getText(430);
                                        dialogLines[1] = getText(432);
                                        length = 2;
                                        break;
                                    case 0:
                                        // rivalPlayer and otherFinalist are used directly as indices into
                                        // playerNames, so both must be in range.
                                        dialogLines[0] = new StringBuffer().append(getText(418)).append(playerNames[rivalPlayer])
                                                .toString();
                                        dialogLines[1] = new StringBuffer().append(getText(419))
                                                .append(playerNames[otherFinalist]).toString();
                                        dialogLines[2] = getText(420);
                                        dialogLines[3] = getText(421);
                                        length = 4;
                                        break;
                                    case 2:
                                        dialogLines[0] = getText(422);
                                        dialogLines[1] = new StringBuffer().append(playerNames[eliminatedA]).append(" ")
                                                .append(getText(423)).toString();
                                        dialogLines[2] = new StringBuffer().append(playerNames[eliminatedB]).append(", ")
                                                .append(getText(424)).toString();
                                        dialogLines[3] = getText(425);
                                        dialogLines[4] = getText(426);
                                        length = 5;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        dialogLines[0] = getText(427);
                                        length = 1;
                                        break;
                                    case 8:
                                    case 9:
                                        dialogLines[0] = getText(427);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 1:
                                switch (phase) {
                                    case 0:
                                        dialogLines[0] = getText(433);
                                        dialogLines[1] = new StringBuffer()
                                                .append(eliminatedA == 0 ? playerNames[rivalPlayer] : playerNames[0])
                                                .append("?").toString();
                                        dialogLines[2] = getText(434);
                                        dialogLines[3] = getText(435);
                                        length = 4;
                                        break;
                                    case 2:
                                        dialogLines[0] = getText(436);
                                        dialogLines[1] = new StringBuffer().append(playerNames[eliminatedA]).append("?")
                                                .toString();
                                        dialogLines[2] = getText(437);
                                        dialogLines[3] = getText(438);
                                        dialogLines[4] = getText(439);
                                        length = 5;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        dialogLines[0] = getText(440);
                                        length = 1;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            case 2:
                                switch (phase) {
                                    case 1:
                                        dialogLines[0] = new StringBuffer().append(getText(487)).append(playerNames[0])
                                                .toString();
                                        dialogLines[1] = getText(488);
                                        dialogLines[2] = getText(489);
                                        dialogLines[3] = getText(490);
                                        length = 4;
                                        break;
                                    case 2:
                                        dialogLines[0] = getText(491);
                                        dialogLines[1] = getText(492);
                                        dialogLines[2] = getText(493);
                                        dialogLines[3] = getText(494);
                                        length = 4;
                                        break;
                                    case 3:
                                        dialogLines[0] = getText(495);
                                        dialogLines[1] = getText(496);
                                        length = 2;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        dialogLines[0] = getText(396);
                                        length = 1;
                                        break;
                                    case 100:
                                        dialogLines[0] = getText(473);
                                        dialogLines[1] = getText(474);
                                        dialogLines[2] = getText(475);
                                        dialogLines[3] = new StringBuffer().append(playerNames[0]).append("...").toString();
                                        length = 4;
                                        break;
                                    case 101:
                                        dialogLines[0] = getText(476);
                                        length = 1;
                                        break;
                                    case 102:
                                        dialogLines[0] = getText(477);
                                        dialogLines[1] = getText(478);
                                        length = 2;
                                        break;
                                    case 103:
                                        {
                                            // When the entered key matches the expected one, only
                                            // the hint is shown, wrapped to 170 px. length stays
                                            // 0, so the centring above places it at y = 81.
                                            if (trackCode == packCode) {
                                                dialogLines[0] = textFont.wrap(packMessage, 170);
                                                break;
                                            }
                                            /* Each answer key picks a block of four lines */
                                            int first;
                                            // Each pair of keys, one digit and one letter, picks a
                                            // block of four consecutive strings: 555, 559, 563 or
                                            // 567. Any other key uses 571. All four blocks must
                                            // exist in the string table.
                                            if (trackCode != '7' && trackCode != 'd') {
                                                if (trackCode != '8' && trackCode != 'p') {
                                                    if (trackCode != '9' && trackCode != 'k') {
                                                        if (trackCode != '0' && trackCode != 'r') {
                                                            first = 571;
                                                        } else {
                                                            first = 567;
                                                        }
                                                    } else {
                                                        first = 563;
                                                    }
                                                } else {
                                                    first = 559;
                                                }
                                            } else {
                                                first = 555;
                                            }
                                            dialogLines[0] = getText(first);
                                            dialogLines[1] = getText(first + 1);
                                            dialogLines[2] = getText(first + 2);
                                            dialogLines[3] = getText(first + 3);
                                            length = 4;
                                            break;
                                        }
                                    case 104:
                                        dialogLines[0] = getText(479);
                                        dialogLines[1] = new StringBuffer().append(playerNames[0]).append(",").toString();
                                        dialogLines[2] = getText(480);
                                        dialogLines[3] = getText(481);
                                        length = 4;
                                        break;
                                    case 105:
                                        dialogLines[0] = getText(482);
                                        dialogLines[1] = getText(483);
                                        dialogLines[2] = getText(484);
                                        dialogLines[3] = getText(485);
                                        length = 4;
                                        break;
                                    case 106:
                                        dialogLines[0] = getText(486);
                                        length = 1;
                                        break;
                                    case 200:
                                        dialogLines[0] = getText(459);
                                        dialogLines[1] = new StringBuffer().append(getText(460)).append(playerNames[0])
                                                .toString();
                                        dialogLines[2] = getText(461);
                                        dialogLines[3] = getText(462);
                                        length = 4;
                                        break;
                                    case 201:
                                        dialogLines[0] = getText(463);
                                        dialogLines[1] = getText(464);
                                        dialogLines[2] = getText(465);
                                        dialogLines[3] = getText(466);
                                        length = 4;
                                        break;
                                    case 202:
                                        // The parentheses are needed because << binds looser than
                                        // +. Each tip takes four strings, so tipIndex 2 reads
                                        // strings 588 to 591.
                                        dialogLines[0] = getText(580 + (tipIndex << 2));
                                        dialogLines[1] = getText(580 + (tipIndex << 2) + 1);
                                        dialogLines[2] = getText(580 + (tipIndex << 2) + 2);
                                        dialogLines[3] = getText(580 + (tipIndex << 2) + 3);
                                        length = 4;
                                        break;
                                    default:
                                        break;
                                }
                                showDialogPanel();
                                break;
                            default:
                                break;
                        }
                        int top = 78 - (length * 18 - 6 >> 1);
                        for (int f = 0; f < 6; f++) {
                            drawTextSavedFont(0, dialogLines[f], 120, top + f * 18, 33);
                        }
                        break dialogs;
                    }
                case 18:
                    setClip(0, 0, 240, 320);
                    drawText(1, getText(620), 120, 15, 17);
                    for (int c = 0; c < 6; c++) {
                        drawTextSavedFont(0, tipLines[c], 120, 15 + (c + 1 << 4), 17);
                    }
                    drawText(1, getText(668), 120, gameMode != 7 && gameMode != 2 ? 58 : 58, 17);
                    drawProgressBar(-1, -1);
                    decayMeter();
                    updateDigitDisplays();
                    break dialogs;
                case 19:
                    drawLocalizedText(0, new StringBuffer().append(getText(375)).append(" ").append(questionNumber + 1)
                            .toString(), 120, 60, 33);
                    drawLocalizedText(0, getText(376), 120, 93, 33);
                    showDialogPanel();
                    break dialogs;
                case 21:
                    {
                        if (gameMode != 4) {
                            drawLocalizedText(0, new StringBuffer().append(getText(375)).append(" ")
                                    .append(questionNumber + 1).toString(), 120, 30, 3);
                            drawTextSavedFont(0, getText(377), 120, 50, 3);
                        }
                        String category;
                        // Category 7 and category 6 are special cases. Any other index reads
                        // string 19 + categoryIndex, so index 5 lands on string 24, the same
                        // string category 7 uses here.
                        if (categoryIndex == 7) {
                            category = getText(24);
                        } else if (categoryIndex == 6) {
                            category = packName;
                        } else {
                            category = getText(19 + categoryIndex);
                        }
                        // Decade index 0 shows 2000. Any other index shows 1900 + 10 × index, so 8
                        // shows 1980.
                        drawTextSavedFont(0, new StringBuffer().append(getText(379)).append(": ")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s").toString(), 120, 64, 3);
                        drawTextSavedFont(0, new StringBuffer().append(getText(380)).append(": ").append(category)
                                .toString(), 120, 78, 3);
                        showDialogPanel();
                        break dialogs;
                    }
                case 22:
                    {
                        String category;
                        if (categoryIndex == 7) {
                            category = "";
                        } else if (categoryIndex == 6) {
                            category = packName;
                        } else {
                            category = getText(19 + categoryIndex);
                        }
                        drawTextSavedFont(0, new StringBuffer().append("")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s ").append(category).toString(), 120, 44, 3);
                        drawOption(getText(13 + difficulty), 120, 28, 33);
                        break dialogs;
                    }
                case 24:
                    switch (gameMode) {
                        case 2:
                            drawLocalizedText(0, getText(373), 120, 60, 33);
                            showDialogPanel();
                            break;
                        case 6:
                            // In the first round, string 62 is shown with no dialog panel. In
                            // later rounds the same screen as gameMode 2 and 7 is shown.
                            if (questionNumber > 0) {
                                drawLocalizedText(0, getText(373), 120, 60, 33);
                                showDialogPanel();
                                break;
                            }
                            drawLocalizedText(0, getText(62), 120, 60, 33);
                            break;
                        case 7:
                            drawLocalizedText(0, getText(373), 120, 60, 33);
                            showDialogPanel();
                            break;
                        default:
                            break;
                    }
                    break dialogs;
                case 25:
                    dialogLines[0] = getText(505);
                    for (int c = 0; c < 3; c++) {
                        drawLocalizedText(0, dialogLines[c], 120, 60 + c * 18, 33);
                    }
                    showDialogPanel();
                    break dialogs;
                case 26:
                    {
                        try {
                            // Sleeps 10 ms inside painting on every frame of this state. An
                            // interruption is ignored.
                            Thread.sleep(10L);
                        } catch (Exception e) {}
                        dialogLines[0] = getText(506);
                        dialogLines[1] = getText(507);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawLocalizedText(0, dialogLines[c], 120, 63 + c * 18, 33);
                        }
                        drawTextSavedFont(0, scoreLabels[0], 120, 305, 33);
                        drawTextSavedFont(0, scoreLabels[1], 120, 319, 33);
                        drawTextSavedFont(0, scoreLabels[2], 120, 291, 33);
                        break dialogs;
                    }
                case 27:
                    {
                        dialogLines[0] = getText(528);
                        // resultValues must hold at least 11 entries, because indices 9 and 10 are
                        // read.
                        dialogLines[1] = new StringBuffer().append(getText(60)).append(formatTenths(resultValues[9]))
                                .toString();
                        dialogLines[2] = new StringBuffer().append("(").append(formatLabel(resultValues[10], 48, false))
                                .append(")").toString();
                        int verdict;
                        switch (gameMode) {
                            case 0:
                                verdict = 575;
                                break;
                            case 1:
                                verdict = 576;
                                break;
                            case 2:
                                // Fewer than 5 answers gives 575, 5 to 9 gives 578, and 10 or more
                                // gives 579.
                                verdict = correctCount < 5 ? 575 : correctCount < 10 ? 578 : 579;
                                break;
                            default:
                                verdict = -1;
                                break;
                        }
                        dialogLines[3] = getText(verdict);
                        // Starts at slot 1 because the title in slot 0 is drawn separately with
                        // font 1 after the panel.
                        for (int c = 1; c < 4; c++) {
                            drawTextSavedFont(0, dialogLines[c], 120, 34 + c * 18, 3);
                        }
                        showDialogPanel();
                        drawText(1, dialogLines[0], 120, 34, 3);
                        setSoftKeys(9, 8);
                        drawSoftKeys();
                        break dialogs;
                    }
                case 28:
                    // Only players[0] is checked for null. players[activeIndex] must also exist and
                    // hold at least 25 stats.
                    if (players[0] != null) {
                        dialogLines[0] = getText(508);
                        dialogLines[1] = new StringBuffer().append(getText(509)).append(players[0].fill).toString();
                        dialogLines[2] = new StringBuffer().append(getText(510)).append(players[activeIndex].stats[24])
                                .toString();
                        dialogLines[3] = getText(511);
                        showDialogPanel();
                        for (int c = 0; c < 5; c++) {
                            drawLocalizedText(0, dialogLines[c], 120, 45 + c * 18, 33);
                        }
                    }
                    break dialogs;
                case 29:
                    {
                        dialogLines[0] = getText(522);
                        dialogLines[1] = descriptionText;
                        dialogLines[2] = getText(523);
                        for (int c = 0; c < 6; c++) {
                            drawLocalizedText(0, dialogLines[c], 120, 54 + c * 18, 3);
                        }
                        showDialogPanel();
                        setSoftKeys(10, 2);
                        drawSoftKeys();
                        break dialogs;
                    }
                case 30:
                    {
                        dialogLines[0] = getText(512);
                        dialogLines[1] = getText(513);
                        dialogLines[2] = new StringBuffer().append(levelName).append("!").toString();
                        // difficultyLevel is 1-based here: prize 1 reads string 519.
                        dialogLines[3] = getText(519 + difficultyLevel - 1);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawText(c == 2 ? 1 : 0, dialogLines[c], 120, 45 + c * 18, 3);
                        }
                        setSoftKeys(12, -1);
                        drawSoftKeys();
                        break dialogs;
                    }
                case 31:
                    {
                        dialogLines[0] = getText(524);
                        dialogLines[1] = "----------------";
                        dialogLines[2] = new StringBuffer().append(getText(525)).append(correctCount).toString();
                        dialogLines[3] = new StringBuffer().append(getText(526)).append(missCount).toString();
                        dialogLines[4] = "";
                        for (int c = 0; c < 5; c++) {
                            drawLocalizedText(0, dialogLines[c], 120, 47 + c * 18 + 7, 3);
                        }
                        showDialogPanel();
                        // Unless the level was lost (levelTimeLeft -2 on a timeout, or a miss limit
                        // reached), the left selector is cleared with -1. Otherwise it is set to
                        // 10, the retry.
                        if (levelTimeLeft != -2 && (maxMisses == -1 || missCount < maxMisses)) {
                            setSoftKeys(-1, 2);
                            drawSoftKeys();
                            break dialogs;
                        }
                        setSoftKeys(10, 2);
                        drawSoftKeys();
                        break dialogs;
                    }
                case 33:
                    {
                        dialogLines[0] = getText(541);
                        dialogLines[1] = getText(542);
                        dialogLines[2] = getText(543);
                        dialogLines[3] = getText(544);
                        showDialogPanel();
                        for (int c = 0; c < 4; c++) {
                            drawTextSavedFont(0, dialogLines[c], 120, 45 + c * 18, 33);
                        }
                        break dialogs;
                    }
                case 34:
                    {
                        dialogLines[0] = getText(501);
                        dialogLines[1] = new StringBuffer().append(playerNames[0]).append("?").toString();
                        int lines;
                        if (gameMode != 0 && gameMode != 1) {
                            dialogLines[2] = getText(504);
                            lines = 3;
                        } else {
                            // Returning here skips the rest of the frame, including the selectors,
                            // banner and cursor, whenever rivalPlayer is 0 or activeIndex is -1.
                            if (rivalPlayer == 0 || activeIndex == -1) {
                                return;
                            }
                            dialogLines[2] = getText(502);
                            dialogLines[3] = playerNames[rivalPlayer];
                            dialogLines[4] = getText(503);
                            lines = 5;
                        }
                        showDialogPanel();
                        // Same centring rule as the menus: 3 lines gives top 54, and 5 lines gives
                        // top 36.
                        int top = 78 - (lines * 18 - 6 >> 1);
                        for (int c = 0; c < lines; c++) {
                            drawTextSavedFont(0, dialogLines[c], 120, top + c * 18, 33);
                        }
                        break dialogs;
                    }
                default:
                    break dialogs;
            }

            /* Game board screens (states 8, 14 while loading, 9 and 23) */
            if (gameMode != 2 && gameMode != 1) {
                // Reached only by the plain breaks from states 8 and 14. States 9 and 23 always
                // leave through "break dialogs". gameMode 1 and 2 get no progress bar here.
                drawProgressBar(-1, -1);
            }
            // The difficulty label uses the same string table range as the dialog states, starting
            // at 13.
            drawLocalizedText(0, getText(13 + difficulty), 120, 60, 33);
            switch (gameMode) {
                case 0:
                    drawObjectLabel(activeIndex, false, false);
                    break;
                case 1:
                    {
                        drawTextSavedFont(0, getText(13 + difficulty), 120, 28, 33);
                        String category;
                        if (categoryIndex == 7) {
                            category = "";
                        } else if (categoryIndex == 6) {
                            category = packName;
                        } else {
                            category = getText(19 + categoryIndex);
                        }
                        drawTextSavedFont(0, new StringBuffer().append("")
                                .append(Integer.toString(decadeIndex == 0 ? 2000 : 1900 + 10 * decadeIndex))
                                .append("'s ").append(category).toString(), 120, 44, 3);
                        break;
                    }
                default:
                    break;
            }
            if (gameMode != 1) {
                updateDigitDisplays();
            }
        }

        /* Extra time counter */
        if (gameMode == 7 && levelTimeLeft != -1 && levelTimeLeft != -2 && levelTimeLeft >= 0 && gameState != 0
                && gameState != 1 && gameState != 24 && gameState != 29 && gameState != 30 && gameState != 31
                && gameState != 3 && gameState != 18 && gameState != 5 && gameState != 32) {
            // This copy repaints the full box with its label on a full redraw. The partial path
            // only refreshes the digits.
            int extraSeconds = levelTimeLeft / 1000;
            graphics.setColor(0);
            graphics.fillRect(166, 156, 64, 11);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(167, 157, 62, 9);
            graphics.setColor(0x9F8CFF);
            graphics.fillRect(168, 158, 60, 7);
            drawText(1, new StringBuffer().append("").append(extraSeconds).append(" ").append(getText(374))
                    .toString(), 168, 158, 20);
        }
        if (gameMode == 6) {
            // players[0] must be non-null whenever gameMode is 6.
            drawOption(new StringBuffer().append(getText(61)).append(players[0].fill).toString(), 10, 297, 20);
        }

        /* Soft key selectors */
        if (gameMode == 5) {
            // For gameMode 5 the indices are set but not drawn here. States 27, 29, 30 and 31
            // already set and drew their selectors in the dialog section, so they are skipped.
            setSoftKeys(12, 5);
        } else if (gameState != 27 && gameState != 31 && gameState != 29 && gameState != 30) {
            if (fastMode) {
                // Any exception from setting the indices is swallowed, so the rest of the frame is
                // still painted.
                try {
                    if (gameState == 1 || gameMode == 4 || gameMode == 3) {
                        setSoftKeys(12, 5);
                    }
                } catch (Exception e) {}
            } else if (state != 49 && !players[0].active && activeIndex != 0) {
                try {
                    setSoftKeys(12, 5);
                } catch (Exception e) {}
            } else if (gameMode == 2 && gameState == 17) {
                setSoftKeys(12, 5);
            } else {
                setSoftKeys(12, -1);
            }
            drawSoftKeys();
        }

        /* Bouncing banner: drops in, bounces, waits, then slides out to the right */
        banner: {
            // The banner runs only while the last key code is 11. Any other key leaves
            // bannerPhase, bannerY and bannerSpeed untouched until it comes back.
            if (state == 11) {
                if (!bonusActive && !bannerVisible) {
                    // The phase is reset only while neither flag is set, so a banner that is
                    // already running keeps its progress between frames.
                    bannerPhase = 0;
                } else {
                    String line1;
                    String line2;
                    if (gameMode == 6) {
                        line1 = "";
                        line2 = "";
                    } else {
                        line1 = getText(537);
                        line2 = gameMode != 0 && gameMode != 3
                                ? gameMode != 1 && gameMode != 4 ? getText(540) : getText(539)
                                : getText(538);
                    }
                    String line3 = "";
                    // Banner phases: 0 to 3 fall through to the shared drop-and-bounce code below
                    // the switch, 4 holds the text still, 5 slides it out to the right, and any
                    // later phase only resets the bonusIcon and draws nothing. Each floor contact
                    // advances one phase, so the text hits the floor four times before it holds.
                    switch (bannerPhase) {
                        case 0:
                            // Phase 0 sets the bonusIcon state on every frame until the first floor
                            // contact.
                            bonusIcon.play(1, -1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            break;
                        case 4:
                            bannerSpeed++;
                            drawTextSavedFont(0, line1, 120, bannerY, 33);
                            drawTextSavedFont(0, line2, 120, bannerY + 20, 33);
                            drawTextSavedFont(0, line3, 120, bannerY + 40, 33);
                            // bannerSpeed doubles as the hold counter here. Phase 4 is entered
                            // straight from a bounce, so the count starts at the bounce's
                            // zero-or-negative speed rather than at 0, and the hold lasts at least
                            // 26 frames.
                            if (bannerSpeed > 25) {
                                bannerPhase++;
                                bannerSpeed = 0;
                            }
                            break banner;
                        case 5:
                            // The counter was reset to 0 when phase 4 ended, so the x offset steps
                            // 10, 20, … 250. It passes 240 on the 25th frame, which puts the text
                            // off a 240 px wide screen before the banner is hidden.
                            bannerSpeed += 10;
                            drawTextSavedFont(0, line1, 120 + bannerSpeed, bannerY, 33);
                            drawTextSavedFont(0, line2, 120 + bannerSpeed, bannerY + 20, 33);
                            drawTextSavedFont(0, line3, 120 + bannerSpeed, bannerY + 40, 33);
                            if (bannerSpeed > 240) {
                                bannerPhase++;
                                bannerVisible = false;
                            }
                            break banner;
                        default:
                            bonusIcon.play(0, -1);
                            break banner;
                    }
                    drawTextSavedFont(0, line1, 120, bannerY, 33);
                    drawTextSavedFont(0, line2, 120, bannerY + 20, 33);
                    drawTextSavedFont(0, line3, 120, bannerY + 40, 33);
                    // Gravity of 2 px per frame on a downward speed. On reaching y = 200 the text
                    // is pinned there and bounces back at a third of its speed, truncated by
                    // integer division. For example, a speed of 30 becomes -10, and a speed of 2
                    // becomes 0.
                    bannerSpeed += 2;
                    if ((bannerY += bannerSpeed) >= 200) {
                        bannerY = 200;
                        bannerSpeed = -(bannerSpeed / 3);
                        bannerPhase++;
                    }
                    // In gameMode 6, bonusEffect is advanced three times and moved between two
                    // positions, so only the last position is current when render() runs.
                    if (bonusActive) {
                        bonusEffect.render();
                        if (gameMode == 6) {
                            bonusEffect.setPosition(192, 305);
                            bonusEffect.render();
                            bonusEffect.setPosition(183, 305);
                            bonusEffect.render();
                        }
                        bonusEffect.advance(frameDelta);
                    }
                }
            }
        }

        /* Cursor and lives counter */
        if (gameMode != 7 && (!fastMode || gameMode == 1)
                && (gameMode == 6 && lives > 0 && gameState != 3
                        || gameMode != 6 && (!bonusUsed || bonusActive && bannerPhase < 4) && gameState != 3
                                && gameState != 26 && gameState != 25 && gameState != 27 && gameState != 17)
                && gameMode != 5 && (gameMode != 0 || players[0].active)) {
            // Reached only when gameMode is neither 5 nor 7. With an overlay active, only gameMode
            // 1 qualifies. gameMode 6 needs lives left. Other screens need a visible cursor, or a
            // banner still falling with the bonus active, outside the listed states. gameMode 0
            // also needs the first player active.
            bonusIcon.render();
            bonusIcon.advance(frameDelta);
            if (gameMode == 6) {
                drawTextSavedFont(0, new StringBuffer().append("x").append(lives).toString(), 192, 299, 0);
            }
        }
        // The result message is drawn only for gameMode 7, and not in states 29 to 31, whose
        // dialogs already show it or their own text.
        if (gameMode == 7 && descriptionText != null && gameState != 31 && gameState != 29 && gameState != 30) {
            drawText(1, descriptionText, 120, 290, 1);
        }
    }

    private static final int CENTER_X = 120;

    private static final int MENU_STACK_SIZE = 10;


    /**
     * Formats a value given in tenths as a decimal string, e.g. 5 as "0.5" and 123 as "12.3".
     */
    static String formatTenths(int tenths) {
        String formatted;
        // Negative values are not special-cased. 0 gives "0.0" and 7 gives "0.7".
        if ((formatted = Integer.toString(tenths)).length() == 1) {
            return "0."
                    + formatted;
        }
        return formatted
                .substring(0, formatted.length() - 1) + "."
                + formatted.charAt(formatted.length() - 1);
    }

    /**
     * The text cut to fit width in the font, ending in "..." when ellipsis is set; truncated tells
     * whether it was cut.
     */
    static String fitText(Sprite font, String text, int width, boolean ellipsis) {
        font.measure(text);
        if (!(truncated = Sprite.lastWidth() > width))
            return text;
        String fitted;
        int length = text.length();
        do {
            fitted = text.substring(0, --length) + (ellipsis ? "..." : "");
            font.measure(fitted);
        } while (length > 0 && Sprite.lastWidth() > width);
        return fitted;
    }

    /**
     * Draws text with the given font; a trailing '@' is shown as '?'.
     */
    static void drawText(
            int font,
            String text,
            int x,
            int y,
            int anchor) {
        // A lone "@" is drawn unchanged; only longer texts get the replacement.
        if (text != null
                && text.length() > 1
                && text.charAt(text.length() - 1) == '@') {
            text =
                    text.substring(0, text.length() - 1)
                            + "?";
        }
        textFont.setPalette(font);
        textFont.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Draws a text consisting of two halves separated by '5' with the icon
     * animation between them, or centred plain text when there is no separator.
     */
    static void drawTitledItem(
            int font,
            String text,
            int x,
            int y,
            int anchor,
            boolean redraw,
            boolean restoreUnder) {
        int separatorPos;
        if ((separatorPos = text.indexOf('5')) >= 0) {
            if (redraw) {
                String title = text.substring(0, separatorPos);
                textFont.measure(title);
                int titleWidth;
                // The first value comes from lastWidth after measure(title), taken as the
                // title's width. Adding the width of icon frame 6 gives the offset of the second
                // half.
                int secondOffset = (titleWidth = Sprite.lastWidth())
                        + iconAnimation.getSequence().moduleWidth(6);
                String secondText = text.substring(separatorPos + 1);
                textFont.measure(secondText);
                // Centres title, icon and second half around x 120; the x argument is not used on
                // this path. A 40-wide title, 20-wide icon and 60-wide second half give a start of
                // 60, so the second half starts at 120.
                int startX =
                        CENTER_X
                                - (secondOffset + Sprite.lastWidth()
                                >> 1);
                textFont.setPalette(font);
                textFont.drawString(
                        graphics,
                        title,
                        startX,
                        y,
                        36);
                // Anchor 36 is BOTTOM|LEFT, so both halves sit on the same baseline at y.
                textFont.drawString(
                        graphics,
                        secondText,
                        startX + secondOffset,
                        y,
                        36);
                iconAnimation.play(3, -1);
                // The icon sits right after the title, raised by its own frame height so its
                // bottom meets the text baseline.
                iconAnimation.setPosition(
                        startX + titleWidth,
                        y - iconAnimation.getSequence().moduleHeight(6));
            }
            // Restores the background over the icon's previous position before it is rendered
            // again, so earlier frames do not smear. The animation advances even when redraw is false.
            if (restoreUnder) {
                Sprite sequence = iconAnimation.getSequence();
                restoreBackground(
                        iconAnimation.x,
                        iconAnimation.y,
                        sequence.moduleWidth(6),
                        sequence.moduleHeight(6));
            }
            iconAnimation.render();
            iconAnimation.advance(frameDelta);
            return;
        }
        textFont.setPalette(font);
        textFont.drawString(graphics, text, 120, y, 33);
    }

    /**
     * Draws an option label in upper case, shifting some labels vertically.
     */
    static void drawOption(
            String label,
            int x,
            int y,
            int anchor) {
        String upperLabel;
        // Matching is done on the upper-cased label, so the lists below are case-insensitive.
        upperLabel = label.toUpperCase();
        if (upperLabel.equals("PAUSE")) {
            y += 8;
        }
        if (upperLabel.indexOf("STARTIN") != -1) {
            y += 8;
        }
        if (upperLabel.indexOf("VIBRATION") != -1
                || upperLabel.equals("ARE YOU SURE?")) {
            // these labels keep their position
        } else if (upperLabel.equals("1990$")
                || upperLabel.equals("2000$")
                || upperLabel.equals("ROCK")
                || upperLabel.equals("EASY LISTENING")
                || upperLabel.equals("POP")
                || upperLabel.equals("DANCE")
                || upperLabel.equals("R&B/HIP-HOP")
                || upperLabel.equals("SHUFFLE")
                || upperLabel.equals("1970$")
                || upperLabel.equals("1980$")
                || upperLabel.equals("R&B/RAP")
                || upperLabel.equals("SOFT ROCK")
                || upperLabel.equals("OVERALL")) {
            y -= 4;
        }
        headingFont.drawString(graphics, upperLabel, x, y, anchor);
    }

    /**
     * Draws text with the saved font index; the font argument is ignored.
     */
    static void drawTextSavedFont(int font, String text, int x, int y, int anchor) {
        textFont.setPalette(textPalette);
        textFont.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Draws text with the localized font; languages 'a' and 'e' always use font 1.
     */
    static void drawLocalizedText(int font, String text, int x, int y, int anchor) {
        if (trackCode == 'a' || trackCode == 'e') {
            font = 1;
        }
        localizedFont.setPalette(font);
        localizedFont.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Draws the label of an object below it, kept inside the screen.
     */
    private static void drawObjectLabel(int index, boolean shifted, boolean shiftUp) {
        // A missing object or an out-of-range index only skips the label.
        try {
            String label;
            if ((label = playerNames[index]) != null) {
                textFont.measure(label);
                int halfWidth = Sprite.lastWidth() + 1 >> 1;
                int labelX;
                // Keeps the label inside x 5 to 235. If the label is wider than 230, the left
                // clamp wins and the right side overflows.
                if ((labelX = players[index].screenX) + halfWidth > 235) {
                    labelX = 235 - halfWidth;
                }
                if (labelX - halfWidth < 5) {
                    labelX = halfWidth + 5;
                }
                drawTextSavedFont(0, label, labelX, 285 + (shifted ? shiftUp ? -8 : 8 : 0), 33);
            }
        } catch (Exception ignored) {
            // labels are optional
        }
    }

    private static void drawSelectorAt(int x, int y) {
        lockIcon.play(3, -1);
        lockIcon.setPosition(x, y);
        lockIcon.render();
    }

    private static void showDialogPanel() {
        iconAnimation.play(3, -1);
        iconAnimation.setPosition(200, 100);
        iconAnimation.render();
        iconAnimation.advance(frameDelta);
    }

    private static void drawStandardPanels() {
        // Order matters: the body panel restores the whole background first, and the header is
        // drawn after it without restoring, so the body is not erased.
        drawPanel(17, 61, 207, 130, false);
        drawPanel(17, 5, 207, 30, true);
    }

    private static void drawPanelWithHeader(int x, int y, int width, int height) {
        drawPanel(x, y, width, height, false);
        drawPanel(17, 5, 207, 30, true);
    }

    private static void drawPanelsOfHeight(int height) {
        drawFramedPanel(17, 61, 207, height, false, false);
        drawFramedPanel(17, 5, 207, 30, false, false);
    }

    /**
     * Draws a panel; the background is restored first unless keepBackground is set.
     */
    private static void drawPanel(int x, int y, int width, int height, boolean keepBackground) {
        drawFramedPanel(x, y, width, height, !keepBackground, false);
    }

    static void drawPlainPanel(int x, int y, int width, int height) {
        drawFramedPanel(x, y, width, height, false, false);
    }

    static void drawFramedPanel(int x, int y, int width, int height, boolean restore, boolean highlighted) {
        if (restore) {
            restoreBackground(0, 0, 240, 320);
        }
        // Layers: black base, blue rings at insets 1 and 3, white ring at inset 2, and fill from
        // inset 5. Inset 4 stays black.
        graphics.setColor(0);
        fillRect(x, y, width, height);
        graphics.setColor(24816);
        drawRect(x + 1, y + 1, width - 3, height - 3);
        drawRect(x + 3, y + 3, width - 7, height - 7);
        graphics.setColor(16777215);
        drawRect(x + 2, y + 2, width - 5, height - 5);
        int fillColor = highlighted ? 11959295 : 6831328;
        graphics.setColor(fillColor);
        fillRect(x + 5, y + 5, width - 10, height - 10);
    }

    /**
     * Redraws the background image inside the given area.
     */
    static void restoreBackground(
            int x,
            int y,
            int width,
            int height) {
        setClip(
                x,
                y,
                width,
                height);
        // The clip limits the full-screen image to the given area. The clip is reset to the
        // 240x320 screen afterwards.
        drawImage(menuBackground, 0, 0);
        setClip(0, 0, 240, 320);
    }

    /**
     * Loads a new random pair of cards and places the hands off screen.
     */
    private static void initCards() {
        if (carriers[0] == null
                || carriers[2] == null) {
            int[] handPosition = {0, -59, 300};
            carriers[0] = GameObject.create(3, sprites[18], handPosition);
            carriers[2] = GameObject.create(3, sprites[18], handPosition);
        }
        releaseCards();
        int[] order = {0, 1};
        Sprite.clearGroup(1);
        Sprite.setGroup(1, 60);
        // avatarSprites must be filled again by cacheSprites before the objects below index it.
        avatarSprites = null;
        int[] indices = cardIndices = pickRandomIndices(avatarId, 5, false, false);
        int preserveCount = randomRange(0, 3);
        // Every index from pickRandomIndices must be below 15 + packItemCount, or marking it throws.
        boolean[] used = new boolean[15 + packItemCount];
        for (int n = indices.length - 1; n >= 0; n--) {
            used[indices[n]] = true;
        }
        cacheSprites(used, true, preserveCount, -1);
        fillRandom(0, 5, order);
        int[] cardPosition = {0, -59, 300};
        players[0] = GameObject.create(3, avatarSprites[cardIndices[order[0]]], cardPosition);
        players[1] = GameObject.create(3, avatarSprites[cardIndices[order[1]]], cardPosition);
        players[0].active = true;
        players[1].active = true;
        carriers[0].active = true;
        carriers[2].active = true;
    }

    public static void resetCards() {
        releaseCards();
        cardIndices = null;
        // 8 makes the next updateCards call build a new pair.
        cardState = 8;
    }

    private static void releaseCards() {
        if (players[0] != null) {
            players[0].unlink();
            players[0] = null;
        }
        if (players[1] != null) {
            players[1].unlink();
            players[1] = null;
        }
    }

    /**
     * Advances the card animation state machine and draws cards and hands.
     */
    public static void updateCards() {
        if (players[0] != null && players[1] != null && carriers[0] != null && carriers[2] != null) {
            players[1].playSequence(13, -1);
            players[0].playSequence(13, -1);
            // Cycle: 1 and 2 move the hands onto each card, 3 waits, 4 and 5 move them away, and 5
            // loads a new pair. States 6 and 7 slide a hand in and return to 0. State 8 requests a
            // fresh pair.
            switch (cardState) {
                case 0: {
                    int cardInterval;
                    // A draw of 0 or 1 starts a deal, 2 and 3 start the two slides, and anything
                    // else stays idle.
                    if ((cardInterval = randomRange(0, 100)) < 2) {
                        resetActor(carriers[0]);
                        resetActor(carriers[2]);
                        if (players[0] != null) {
                            players[0].playSequence(13, -1);
                        }
                        cardState = 1;
                        break;
                    }
                    if (cardInterval == 2) {
                        resetActor(carriers[0]);
                        resetActor(carriers[2]);
                        cardState = 6;
                        break;
                    }
                    if (cardInterval == 3) {
                        resetActor(carriers[0]);
                        resetActor(carriers[2]);
                        cardState = 7;
                    }
                    break;
                }
                case 1:
                    animateCarry(carriers[0], players[0], true, 180, 300);
                    if (isActorDone(carriers[0])) {
                        players[1].playSequence(13, -1);
                        cardState = 2;
                    }
                    break;
                case 2:
                    animateCarry(carriers[2], players[1], true, 60, 300);
                    if (isActorDone(carriers[2])) {
                        cardState = 3;
                    }
                    break;
                case 3:
                    if (randomRange(0, 100) < 5) {
                        cardState = 4;
                        resetActor(carriers[0]);
                        resetActor(carriers[2]);
                    }
                    break;
                case 4:
                    animateCarry(carriers[0], players[0], true, 299, 300);
                    if (isActorDone(carriers[0])) {
                        cardState = 5;
                    }
                    break;
                case 5:
                    animateCarry(carriers[2], players[1], false, -59, 300);
                    if (isActorDone(carriers[2])) {
                        cardState = 0;
                        initCards();
                    }
                    break;
                case 6:
                    animateWalkAcross(carriers[2], true);
                    if (isActorDone(carriers[2])) {
                        cardState = 0;
                    }
                    break;
                case 7:
                    animateWalkAcross(carriers[2], false);
                    if (isActorDone(carriers[2])) {
                        cardState = 0;
                    }
                    break;
                case 8:
                    initCards();
                    cardState = 0;
                    break;
                default:
                    break;
            }
            // In state 0 nothing is drawn by this method; cards and hands appear only while an
            // animation runs. Card 0 is always shown with frame 2.
            if (cardState != 0) {
                players[0].active = true;
                players[1].active = true;
                players[0].animation.setTransform(2);
                players[0].tick();
                players[0].draw();
                players[1].tick();
                players[1].draw();
                carriers[0].tick();
                carriers[0].draw();
                carriers[2].tick();
                carriers[2].draw();
            }
            return;
        }
        // If any card or hand is missing, the pair is rebuilt and nothing is drawn this frame.
        initCards();
    }

    /**
     * Draws the reel of the controller object down to the given height.
     */
    private static void drawReel(int reelState, int reelY) {
        setClip(0, 120, 240, 200);
        switch (reelState) {
            case 1:
            case 2: {
                controller.animation.getSequence().drawFrame(graphics, 34, controller.screenX, reelY);
                // Frame 35 is tiled upward from 57 above reelY until it passes the top. Its
                // height must be positive for the loop to end.
                for (int loopY = reelY - 57;
                     loopY > 0;
                     loopY -= controller.animation.getSequence().moduleHeight(35)) {
                    controller.animation.getSequence().drawFrame(graphics, 35, controller.screenX, loopY);
                }
                controller.animation.getSequence().drawFrame(
                        graphics,
                        31,
                        controller.screenX,
                        reelY);
            }
            break;
            case 3: {
                controller.animation.getSequence().drawFrame(graphics, 34, controller.screenX, reelY);
                for (int loopY = reelY - 57;
                     loopY > 0;
                     loopY -= controller.animation.getSequence().moduleHeight(35)) {
                    controller.animation.getSequence().drawFrame(graphics, 35, controller.screenX, loopY);
                }
                // The controller becomes active once it is more than 100 pixels below the reel
                // end.
                if (controller.screenY - reelY > 100) {
                    controller.active = true;
                }
                controller.animation.getSequence().drawFrame(graphics,
                        0,
                        controller.screenX,
                        controller.screenY);
            }
            break;
            default:
                break;
        }
        setClip(0, 0, 240, 320);
    }

    /**
     * Draws the scrolling text list; rows are rendered into an off-screen
     * buffer of 12 rows that wraps around while scrolling.
     */
    private static void drawCredits() {
        drawPanelWithHeader(17, 61, 207, 180);
        drawOption(getText(1), 120, (paused ? 70 : 0) + 15, 17);
        Graphics screenGraphics = graphics;
        // Row rendering goes to the off-screen buffer. The screen Graphics must be put back before
        // the buffer is drawn to the screen.
        graphics = creditsGraphics;
        // A negative row count marks the buffer as missing. It is rebuilt here and filled with the
        // list background colour.
        if (visibleRows < 0) {
            visibleRows = 0;
            headerRows = 0;
            graphics = creditsGraphics = (creditsImage = Image.createImage(195,
                    192)).getGraphics();
            graphics.setColor(6831328);
            // headerRows is the number of whole 16-pixel rows scrolled so far; the loop below renders
            // only the rows between the last pass and this one, so each row is drawn into the
            // buffer once.
            fillRect(0,
                    0,
                    195,
                    192);
        }
        headerRows = scrollPosition / 16;
        for (int row = 0; row < headerRows - visibleRows; row++) {
            int line = row + visibleRows;
            graphics.setColor(6831328);
            // The buffer holds 12 rows of 16 pixels (195x192) and is reused as a ring. Row 13
            // lands in slot 1 at y 16 and clears what row 1 left there.
            fillRect(
                    0,
                    line % 12 << 4,
                    195,
                    16);
            // Text exists only for rows below 129. Rows 129 to 148 stay blank so the last lines
            // scroll out of view before the exit at 149.
            if (line < 129) {
                boolean isLightHeader = false;
                boolean isDarkHeader = false;
                String lineText;
                lineText = getText(line + 1);
                // Every localized line must be non-empty, or charAt throws. A trailing '#' is
                // replaced by the MIDlet-Version application property.
                if (lineText.charAt(lineText.length() - 1) == '#') {
                    lineText =
                            lineText.substring(0, lineText.length() - 1) + midlet.getAppProperty("MIDlet-Version");
                }
                // A leading '*' is stripped before drawing but a leading '^' is kept; both select
                // font 1.
                if (lineText.charAt(0) == '*') {
                    isDarkHeader = true;
                }
                if (lineText.charAt(0) == '^') {
                    isLightHeader = true;
                }
                drawText(isDarkHeader || isLightHeader ? 1 : 0, isDarkHeader ? lineText.substring(1) : lineText, 97, line % 12 << 4, 1);
            }
        }
        visibleRows = headerRows;
        graphics = screenGraphics;
        setClip(0, 65, 240, 171);
        // The buffer is drawn at 65 minus the scroll offset, and a second copy below it shows the
        // wrapped-around top. With scrollPosition 300 the offset is 108, so the first copy spans y
        // -43 to 149 and the second starts at 149, clipped to the list area ending at 236.
        drawImage(creditsImage, 22, 65 - scrollPosition % 192);
        if (headerRows > 1) {
            int wrapY = 192 - scrollPosition % 192;
            setClip(0, wrapY + 65, 240, 171 - wrapY);
            drawImage(creditsImage, 22, wrapY + 65);
        }
        // Integer division: frameDelta 50 advances 1 pixel, while any frameDelta below 34 advances
        // nothing that frame.
        scrollPosition += frameDelta * 30 / 1000;
        // Short-circuit: once 149 rows are reached the list ends without reading a key. Otherwise
        // key code 19 ends it early.
        if (headerRows >= 149
                || (keyCode = nextPressedKey()) != -1 && keyCode == 19) {
            needsRedraw = true;
            // Pops the state stack; menuDepth is its depth and must be at least 1 here.
            menuDepth--;
            state = stateTable[menuStack[menuDepth]][0];
            loadStringSet(languagePath, 1);
            // -1 makes the next entry recreate the buffer from row 0. The image is dropped so it
            // can be reclaimed.
            visibleRows = -1;
            creditsImage = null;
            creditsGraphics = null;
        }
        clearInput();
        setClip(0, 0, 240, 320);
        setSoftKeys(-1, 0);
        drawSoftKeys();
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    private static void drawLoading(
            int currentItem,
            int totalItems,
            boolean barOnly,
            boolean showMessage,
            boolean showPanel) {
        graphics.setColor(0);
        setClip(0, 0, 240, 320);
        if (barOnly) {
            // This rectangle covers the whole bar and its frame, so only the progress is redrawn.
            fillRect(50, 238, 140, 10);
        } else {
            fillRect(0, 0, 240, 320);
            if (showPanel) {
                drawFramedPanel(2, 20, 236, 280, false, false);
            }
            if (showMessage) {
                int line;
                // Clearing all 14 lines keeps lines from a longer earlier message from showing.
                // The message may hold at most 13 '@' breaks.
                for (line = 0; line < 14; line++) {
                    messageLines[line] = "";
                }
                splitLines(
                        messageText,
                        messageLines,
                        0,
                        '@');
                for (line = 0; line < 14; line++) {
                    drawText(
                            0,
                            messageLines[line],
                            120,
                            50 + line
                                    * 14,
                            17);
                }
            }
        }
        graphics.setColor(16711680);
        // Bar width is the share of 120 pixels, e.g. 3 of 10 items gives 36. A total of 0 draws an
        // empty bar instead of dividing by zero.
        fillRect(
                60,
                240,
                totalItems == 0 ? 0 : currentItem * 120 / totalItems,
                5);
        graphics.setColor(16777215);
        drawRect(60, 240, 120, 5);
        System.gc();
    }

    /**
     * Chooses the loading message for the current game mode.
     */
    private static void chooseMessage() {
        int choice;
        int messageId;
        // An offset of 0 always picks 341. Modes 0 and 6 otherwise use their own alternative.
        choice = randomRange(0, 2);
        switch (gameMode) {
            case 0:
                messageId = (choice == 0) ? 341 : 342;
                break;
            case 6:
                messageId = (choice == 0) ? 341 : 343;
                break;
            default:
                messageId = 341;
                break;
        }
        messageText = getText(messageId);
    }

    /**
     * Picks a random tip and wraps it into tip lines.
     */
    private static void pickRandomTip() {
        int tip;
        int i;
        tip = randomRange(0, 20);
        messageText = getText(tip + 621);
        for (i = 0; i < 6; i++) {
            tipLines[i] = "";
        }
        textFont.measure(messageText);
        splitLines(
                messageText = textFont.wrap(messageText, 200),
                tipLines,
                0,
                '\n');
    }

    /**
     * Splits the source at the delimiter into destination, starting at currentSplit.
     *
     * @return the index after the last line written
     */
    private static int splitLines(
            String source,
            String[] destination,
            int currentSplit,
            char delimiter) {
        int lineStart;
        int delimiterPos;
        lineStart = 0;
        // The source must contain fewer delimiters than destination has free slots. When the loop
        // stops on a full array, the final write below is one past the end.
        while ((delimiterPos = source.indexOf(delimiter, lineStart)) != -1
                && currentSplit < destination.length) {
            destination[currentSplit++] =
                    source.substring(lineStart, delimiterPos);
            lineStart = delimiterPos + 1;
        }
        // The text after the last delimiter is always written, so an empty source still yields one
        // empty line.
        destination[currentSplit++] = source.substring(lineStart);
        return currentSplit;
    }

    /**
     * Counts the lines of a text.
     */
    static int countLines(String source) {
        // An empty string counts as one line, and a trailing newline adds one more line.
        int newlineCount;
        newlineCount = 1;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                newlineCount++;
            }
        }
        return newlineCount;
    }

    /**
     * Draws the score dialog, highlighting the selected part.
     */
    private static void drawScoreDialog() {
        String[] lines = new String[10];
        String title = getText(546);

        textFont.measure(revealArtist);
        String wrappedText = textFont.wrap(revealArtist, 170);
        int firstLines = splitLines(wrappedText, lines, 0, '\n');
        // The second text is appended after the first, so totalLines is the total line count.
        // Both wrapped texts together must fit the 10 slots.
        int totalLines = splitLines(textFont.wrap(revealTitle, 170), lines, firstLines, '\n');

        String yearText = new StringBuffer().append("(")
                .append(revealYear).append(")").toString();

        // Rows sit at 30 + 16 per line, e.g. 46 for the first. The clip ends at 113, cutting off
        // lower rows.
        setClip(0, 13, 240, 100);
        drawTextSavedFont(
                0,
                title,
                120,
                30,
                33);
        for (int i = 0; i < totalLines; i++) {
            // difficulty picks the highlighted part: 0 the first text, 1 the second, 2 the
            // bracketed info line. The highlighted part uses font 0, the rest the saved font.
            if ((i < firstLines && difficulty == 0)
                    || (i >= firstLines && difficulty == 1)) {
                drawText(
                        0,
                        lines[i],
                        120,
                        30
                                + ((i + 1) << 4),
                        33);
            } else {
                drawTextSavedFont(
                        0,
                        lines[i],
                        120,
                        30
                                + ((i + 1) << 4),
                        33);
            }
        }
        if (difficulty == 2) {
            drawText(
                    0,
                    yearText,
                    120,
                    30
                            + ((totalLines + 1) << 4),
                    33);
        } else {
            drawTextSavedFont(
                    0,
                    yearText,
                    120,
                    30
                            + ((totalLines + 1) << 4),
                    33);
        }
        setClip(
                0,
                0,
                240,
                320);
        showDialogPanel();
    }

    /**
     * Creates the key buffer and the state stack.
     */
    private static void initArrays() {
        menuSelections = new int[MENU_STACK_SIZE];
        menuStack = new int[MENU_STACK_SIZE];
        // A depth of 0 means the state stack is empty. Both arrays hold at most 10 entries.
        menuDepth = 0;
    }

    /**
     * Removes the last main menu entry whose menu has the given id.
     */
    private static void removeEntry(int targetId, int value) {
        int targetIndex = -1;

        // Only entries from index 5 up to the last-but-one are searched. They are menu ids whose
        // row starts with the menu's id, and the last match wins.
        int len = stateTable[0].length - 1;
        for (int i = 5; i < len; i++) {
            if ((stateTable[stateTable[0][i]][0]) == targetId) {
                targetIndex = i;
            }
        }
        if (targetIndex == -1) {
            return;
        }

        // The row shrinks by one, with the later entries shifted left over the removed one.
        byte[] entries = new byte[stateTable[0].length - 1];
        int j = 0;
        for (int i = 0; i < targetIndex; i++) {
            entries[j++] = stateTable[0][i];
        }
        for (int i = targetIndex; i < stateTable[0].length - 1; i++) {
            entries[j++] = stateTable[0][i + 1];
        }
        stateTable[0] = entries;
    }

  private static final int DOWNLOAD_MENU = 17;
  private static final int CAREER_MENU = 38;
  private static final int LEVEL_LIST = 39;
  private static final int DIFFICULTY_MENU = 41;
  private static final int CATEGORY_MENU = 40;

  private static final byte SOUND_DENIED = 2;
  private static final byte SOUND_CLICK = 3;




  // Draws the current menu level (at most five visible entries) and handles its keys; returns the resulting state.
  private static int runMenuLevel()
  {
    // Each stateTable row holds five header bytes (state id, label, title, two selector indices)
    // followed by child row indices, so entryCount is the number of entries at this level.
    int entryCount = stateTable[menuStack[menuDepth]].length - 5;
    // This is the top of the list, raised 6px per extra visible row. For example, one entry starts
    // at y=121 and five or more start at y=97.
    int listTop = 126 - (Math.min(entryCount, 5) - 1) * 6 - 5;
    if (state == 22)
      listTop -= 17;
    textPalette = 0;
    bonusActive = false;
    bannerVisible = false;
    setSoftKeys(stateTable[menuStack[menuDepth]][3], stateTable[menuStack[menuDepth]][4]);
    drawSoftKeys();
    if ((needsRedraw) || (canvasReady)) {
      // On a fresh canvas, states 21 and 22 reopen with the first entry selected.
      if ((canvasReady) && ((state == 21) || (state == 22)))
        menuSelections[menuDepth] = 0;
      languageMenuEnabled = false;
      arrowCursors[1].setPosition(120, 196);
      arrowCursors[0].setPosition(120, 56);
      graphics.setColor(0);
      if (paused)
        fillRect(50, 70, 140, 180);
      else
        fillRect(0, 0, 240, 320);
      drawStandardPanels();
      drawOption(getText(stateTable[menuStack[menuDepth]][2]), 120, (paused ? 70 : 0) + 15, 17);
      int rowOffset = 0;
      // The visible window is at most five rows around the selection. For example, with eight
      // entries: selection 0 shows rows 0-4, selection 4 shows rows 2-6, and selection 7 shows
      // rows 3-7.
      int row = Math.max(0, menuSelections[menuDepth] + 2 >= entryCount ? entryCount - 5 : menuSelections[menuDepth] - 2);
      while (row < Math.min(entryCount, menuSelections[menuDepth] + (menuSelections[menuDepth] < 2 ? 5 - menuSelections[menuDepth] : 3))) {
        byte[] entry = stateTable[stateTable[menuStack[menuDepth]][(row + 5)]];
        if (menuSelections[menuDepth] == row) {
          textFont.measure(getText(entry[1]));
          int markerSpace = 0;
          // Entries leading to state 15 get 30px of extra highlight width and eight trailing
          // spaces to leave room for the blinking marker, unless languageMenuVisited is set.
          if ((!languageMenuVisited) && (stateTable[stateTable[menuStack[menuDepth]][(row + 5)]][0] == 15))
            markerSpace = 30;
          int highlightWidth = Sprite.lastWidth() + markerSpace;
          int highlightLeft = 120 - (highlightWidth >> 1);
          int highlightRight = 120 + (highlightWidth >> 1);
          graphics.setColor(4204448);
          fillRect(highlightLeft - 10, listTop + rowOffset - 1, highlightWidth + 20, 11);
          arrows[0].getSequence().drawFrame(graphics, 0, highlightLeft - 9, listTop + rowOffset + 5);
          arrows[1].getSequence().drawFrame(graphics, 1, highlightRight + 8, listTop + rowOffset + 4);
        }
        // Text style: 1 for the selected row, 4 for state-15 entries, 0 otherwise.
        int textStyle = menuSelections[menuDepth] == row ? 1 : stateTable[stateTable[menuStack[menuDepth]][(row + 5)]][0] == 15 ? 4 : 0;

        String suffix = "";
        if (stateTable[stateTable[menuStack[menuDepth]][(row + 5)]][0] == 15) {
          languageMenuEnabled = true;
          loadedBank = (listTop + rowOffset + 3);
          if (!languageMenuVisited)
            suffix = "        ";
        }
        drawText(textStyle, getText(entry[1]) + suffix, 120, listTop + rowOffset, 17);
        rowOffset += 13;
        row++;
      }
      if ((canvasReady) && (paused)) {
        drawFrame();
      }
      needsRedraw = false;
    }
    if ((languageMenuEnabled) && (!languageMenuVisited)) {
      // blinking marker: drawn for five frames, then a redraw clears it
      if (frameIndex % 10 < 5)
        drawImage(markerImage, 196, loadedBank);
      else
        needsRedraw = (frameIndex % 10 == 5);
    }
    restoreBackground(0, 202, 240, 400);
    updateCards();
    setSoftKeys(stateTable[menuStack[menuDepth]][3], stateTable[menuStack[menuDepth]][4]);
    drawSoftKeys();
    // Scroll arrows appear only with more than five entries. The up arrow shows once the selection
    // passes index 2, and the down arrow while more than two entries lie beyond it.
    if (entryCount > 5) {
      if (menuSelections[menuDepth] > 2) {
        restoreArrowArea(0);
        arrowCursors[0].render();
        arrowCursors[0].advance(frameDelta >> 1);
      }
      if (entryCount - menuSelections[menuDepth] > 2) {
        restoreArrowArea(1);
        arrowCursors[1].render();
        arrowCursors[1].advance(frameDelta >> 1);
      }
    }
    if ((keyCode = nextPressedKey()) >= 0) {
      // Key 5 confirms only while the stack depth is under 10, while key 18 always confirms.
      if ((keyCode == 18) || ((keyCode == 5) && (menuDepth < 10))) {
        int previousState = state;
        // Entries whose target state is 52 are not entered, but the status push below still runs.
        if (stateTable[stateTable[menuStack[menuDepth]][(5 + menuSelections[menuDepth])]][0] != 52) {
          if (menuDepth == 0)actionCode = -1;
          state = stateTable[stateTable[menuStack[menuDepth]][(5 + menuSelections[menuDepth])]][0];
          // This pushes the chosen child row onto the stack, and the new level opens on its first
          // entry. The parent's menuSelections slot keeps its selection for when the user goes back.
          byte childRow = stateTable[menuStack[menuDepth]][(5 + menuSelections[menuDepth])];
          menuDepth += 1;
          menuStack[menuDepth] = childRow;
          menuSelections[menuDepth] = 0;
          if (state == CATEGORY_MENU)
          {
            cursor = 1;
            // Picking the second entry of the parent level sets gameMode to 6. This shortens
            // the next difficulty list to three rows.
            gameMode = (menuSelections[(menuDepth - 1)] == 1 ? 6 : 0);
            gameState = 0;
          }
          else if (state == DOWNLOAD_MENU)
          {
            openOnlineScreen(72);
            needsRedraw = true;
          }
          else if (state == 46) {
            tableIndex = 10;
            needsRedraw = true;
          }
        }if ((state != 31) && ((previousState != 29) || (state != 24)))
          playSound(SOUND_CLICK);
      }
      else if (keyCode == 19) {
        // Going back pops only when this level's fifth header byte is not -1. The restored state
        // comes from the parent row's first byte.
        if ((menuDepth > 0) && (stateTable[menuStack[menuDepth]][4] != -1)) {
          menuDepth -= 1;
          state = stateTable[menuStack[menuDepth]][0];
        } else if ((paused) && (state == 26)) {
          state = 11;
          paused = false;
        }
      } else if (keyCode == 1) {
        menuSelections[menuDepth] -= 1;
        if (menuSelections[menuDepth] < 0)
          menuSelections[menuDepth] = (stateTable[menuStack[menuDepth]].length - 5 - 1);
      }
      else if (keyCode == 2) {
        menuSelections[menuDepth] += 1;
        if (menuSelections[menuDepth] > stateTable[menuStack[menuDepth]].length - 5 - 1)
          menuSelections[menuDepth] = 0;
      }
      // Any key forces a redraw, and the input is cleared so one press acts only once.
      needsRedraw = true;
      clearInput();
    }
    return state;
  }

  static void drawChoiceMenu(int menuId)
  {
    int itemCount = 0;
    String title = "";
    // Eleven slots hold the longest list, the name menu. An unknown menuId leaves itemCount at 0 and
    // draws no rows.
    String[] items = { "", "", "", "", "", "", "", "", "", "", "" };
    switch (menuId) {
    case CAREER_MENU:
      title = getText(252);
      items[0] = getText(253);
      items[1] = getText(254);
      items[2] = getText(255);
      items[3] = getText(256);
      items[4] = getText(257);
      items[5] = getText(258);
      items[6] = getText(259);
      items[7] = getText(260);
      itemCount = 8;
      break;
    case CATEGORY_MENU:
      title = getText(235);
      items[0] = getText(236);
      items[1] = getText(237);
      items[2] = getText(238);
      items[3] = getText(239);
      items[4] = getText(240);
      items[5] = getText(241);
      items[6] = getText(242);
      items[7] = getText(243);
      items[8] = getText(244);
      items[9] = getText(245);
      items[10] = packName;
      if (items[10].length() > 13)
        items[10] = (items[10].substring(0, 13) + "...");
      itemCount = 11;
      break;
    case DIFFICULTY_MENU:
      title = getText(246);
      if (gameMode == 0)
      {
        items[0] = getText(248);
        items[1] = getText(249);
        items[2] = getText(250);
        items[3] = getText(251);
        itemCount = 4;
      }
      else {
        items[0] = getText(248);
        items[1] = getText(249);
        items[2] = getText(250);
        itemCount = 3;
      }
    }

    int j = 0;
    if (needsRedraw) {
      setClip(0, 0, canvasWidth, canvasHeight);
      graphics.setColor(0);
      fillRect(0, 0, canvasWidth, canvasHeight);
      drawStandardPanels();
      // currentLabel only changes on a redraw. Confirming in the game-info menu copies it into
      // groupTitle.
      currentLabel = items[cursor];
      drawOption(title, 120, 21, 3);
      if ((menuId == CATEGORY_MENU) && (packCode != ' ') && (cursor >= 8) && (cursor != 10))
      {
        drawImage(markerImage, 182, 172);
      }
      int firstVisible = cursor + 2 >= itemCount ? itemCount - 5 : cursor - 2;
      for (int item = Math.max(0, firstVisible); item < Math.min(itemCount, cursor + (cursor < 2 ? 5 - cursor : 3)); item++) {
        if (cursor == item) {
          textFont.measure(items[item]);
          int labelWidth = Sprite.lastWidth();
          int labelLeft = 120 - (labelWidth >> 1);
          int labelRight = 120 + (labelWidth >> 1);
          graphics.setColor(4204448);
          fillRect(labelLeft - 27, 87 + j * 20 - 6, labelWidth + 54, 11);
          arrows[0].getSequence().drawFrame(graphics, 0, labelLeft - 29, 87 + j * 20);
          arrows[1].getSequence().drawFrame(graphics, 1, labelRight + 23, 87 + j * 20);
        }
        // Empty labels are not drawn but still take a 20px row slot.
        if ((items[item] != null) && (items[item].length() > 0)) {
          drawText(cursor == item ? 1 : 0, items[item], 120, 87 + j * 20, 3);
          if ((gameMode == 0) && (menuId == DIFFICULTY_MENU) && (isLockedAtPrevious(trackCode, item)))
          {
            textFont.measure(items[item]);
            drawSelectorAt(120 - (Sprite.lastWidth() >> 1) - 14, 87 + j * 20 - 7);
          } else if ((menuId == CAREER_MENU) && (!isGroupComplete(item)))
          {
            textFont.measure(items[item]);
            drawSelectorAt(120 - (Sprite.lastWidth() >> 1) - 14, 87 + j * 20 - 7);
          }
        }
        j++;
      }

      arrowCursors[1].setPosition(120, 196);
      arrowCursors[0].setPosition(120, 56);
      needsRedraw = false;
    }
    restoreBackground(0, 202, 240, 400);
    updateCards();
    if (itemCount > 5) {
      if (cursor > 2) {
        restoreArrowArea(0);
        arrowCursors[0].render();
        arrowCursors[0].advance(frameDelta >> 1);
      }
      if (itemCount - cursor > 2) {
        restoreArrowArea(1);
        arrowCursors[1].render();
        arrowCursors[1].advance(frameDelta >> 1);
      }
    }
    setSoftKeys(0, 2);
    drawSoftKeys();
  }

  static void handleMenuKeys(int menuId) {
    switch (menuId) {
    case CAREER_MENU:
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
          if (!isGroupComplete(cursor)) {
            playSound(SOUND_DENIED);
            return;
          }
          // Groups are seven entries apart, so group 2 starts at 14. Going back from the
          // difficulty list recovers the group as listStart / 7.
          listStart = (cursor * 7);
          initLevelList();
          playSound(SOUND_CLICK);
          state = LEVEL_LIST;
          elapsedTicks = 0;
          cursor = listStart;
          groupTitle = currentLabel;
        }
        if (keyCode == 19) {
          needsRedraw = true;
          menuDepth -= 1;
          state = stateTable[menuStack[menuDepth]][0];
        }
        clearInput();
      }
      break;
    case CATEGORY_MENU:
      if ((keyCode = nextPressedKey()) != -1) {
        needsRedraw = true;
        if (keyCode == 1) {
          cursor -= 1;
          if (cursor < 0) {
            // With an empty packName the extra name row is excluded, so the valid range is 0 to
            // entryCounts[0]-1. Otherwise it is 0 to entryCounts[0].
            cursor = (entryCounts[0] - (packName.length() < 1 ? 1 : 0));
          }
        }
        if (keyCode == 2) {
          cursor += 1;
          if (cursor >= entryCounts[0] + (packName.length() < 1 ? 0 : 1)) {
            cursor = 0;
          }
        }
        if ((keyCode == 18) || (keyCode == 5)) {
          // Positions past the last input character select the name row, which uses packCode.
          if (cursor >= categoryCodes.length) {
            trackCode = packCode;
          }
          else {
            trackCode = categoryCodes[cursor];
          }
          playSound(SOUND_CLICK);
          if (state == 16) {
            if (actionCode == 27)
            {
              fullList = false;
              if (syncState == 2) {
                openOnlineScreen(27);
              } else {
                nextState = 27;
                openOnlineScreen(21);
              }
            } else {
              ScreenController.startChallenge(trackCode);
            }
          }
          else {
            // DIFFICULTY_MENU is the difficulty list.
            state = DIFFICULTY_MENU;
          }
          cursor = 0;
        }

        if (keyCode == 19) {
          if (state == 16) {
            if (actionCode != 27) {
              // The large map tables are dropped before leaving state 16 unless actionCode is 27.
              // System.gc then asks for their memory back.
              rowCounts = null;
              rowNames = null;
              rowRanks = null;
              rowScores = null;
              rowDetails = null;
              System.gc();
            }
            actionCode = -1;
            openOnlineScreen(3);
            for (int i = 0; i < 3; i++) {
              opponentStats[i] = null;
              playerNames[(i + 1)] = null;
            }
          } else {
            menuDepth -= 1;
            state = stateTable[menuStack[menuDepth]][0];
          }
        }

        clearInput();
      }
      break;
    case DIFFICULTY_MENU:
      if ((keyCode = nextPressedKey()) != -1) {
        needsRedraw = true;
        if (keyCode == 1) {
          cursor -= 1;
          if (cursor < 0) {
            // A nonzero gameMode drops the last entry from the wrap range, matching the three
            // labels drawn instead of four.
            cursor = (entryCounts[1] - (gameMode == 0 ? 1 : 2));
          }
        }
        if (keyCode == 2) {
          cursor += 1;
          if (cursor >= entryCounts[1] - (gameMode == 0 ? 0 : 1)) {
            cursor = 0;
          }
        }
        if ((keyCode == 18) || (keyCode == 5)) {
          beginnerMode = false;
          if ((gameMode == 0) && (isLockedAtPrevious(trackCode, cursor))) {
            playSound(SOUND_DENIED);
            return;
          }
          // Four-row list: row 0 gives level 1 with beginnerMode, and rows 1-3 give levels 1-3.
          // Three-row list: rows 0-2 give levels 1-3.
          if (gameMode == 0) {
            if (cursor == 0) {
              difficultyLevel = 1;
              beginnerMode = true;
            }
            else if (cursor == 1) {
              difficultyLevel = 1;
            }
            else if (cursor == 2) {
              difficultyLevel = 2;
            }
            else if (cursor == 3) {
              difficultyLevel = 3;
            }
          }
          else if (cursor == 0) {
            difficultyLevel = 1;
          }
          else if (cursor == 1) {
            difficultyLevel = 2;
          }
          else if (cursor == 2) {
            difficultyLevel = 3;
          }

          playSound(SOUND_CLICK);
          // currentLevel and resourceStep are reset before state 42 starts.
          currentLevel = -1;
          resourceStep = 0;
          state = 42;
        }
        if (keyCode == 19) {
          if (state == 16) {
            if ((actionCode == 27) || (tableIndex == 10))
              openOnlineScreen(4);
            else
              openOnlineScreen(3);
            cursor = 0;
          }
          else if (stateTable[menuStack[menuDepth]][0] == CAREER_MENU) {
            cursor = (listStart / 7);
            elapsedTicks = 0;
            state = LEVEL_LIST;
            initLevelList();
          } else {
            // This reselects the letter that was picked. If trackCode is not in categoryCodes, the name
            // row is selected instead.
            cursor = new String(categoryCodes).indexOf(trackCode);
            if (cursor < 0)cursor = categoryCodes.length;
            state = CATEGORY_MENU;
          }
        }
        clearInput();
      }

    }
  }

	/**
	 * The record is 199 bytes. Byte 0 is levelProgress, 1 the alert flag, 2 avatarId, 3 avatarPalette,
	 * 4 packCode, 5 name length and 6-65 the name. Byte 66 is packTrackIndex, 67-166 hold the 25
	 * masks, 167-190 three 8-byte longs and 191-198 four shorts.
	 */
	static void saveProgress() {

		byte[] data;
		// An existing record is loaded first, so any byte not written here keeps its stored value.
		if ((data = loadRecord("glIKTSgp")) == null)
			data = new byte[199];
		data[1] = languageMenuVisited ? (byte) 1 : 0;
		data[0] = levelProgress;
		data[2] = (byte) avatarId;
		data[3] = (byte) avatarPalette;
		data[4] = (byte) packCode;

		byte[] nameBytes = packName.getBytes();
		data[5] = (byte) nameBytes.length;
		// Only 60 name bytes fit before the level byte at 66.
		System.arraycopy(nameBytes, 0, data, 6, Math.min(nameBytes.length, 60));
		data[66] = (byte) packTrackIndex;
		for (int i = 0; i < 25; i++)
			writeInt(data, 67 + (i << 2), bitMasks[i]);
		writeLong(data, 167, progressMask1);
		writeLong(data, 175, progressMask2);
		writeLong(data, 183, progressMask3);
		writeShort(data, 191, genreFlagsA);
		writeShort(data, 193, genreFlagsB);
		writeShort(data, 195, genreFlagsC);
		writeShort(data, 197, genreFlagsD);
		saveRecord("glIKTSgp", data);
	}

	private static void resetProgress() {
		levelProgress = 0;
		// Leaves packName, packTrackIndex and the other saved bytes unchanged.
		avatarId = avatarIds[1];
		// 25 masks, matching the 25 ints stored by saveProgress.
		bitMasks = new int[25];
		progressMask1 = 0;
		progressMask2 = 0;
		progressMask3 = 0;
		genreFlagsA = 0;
		genreFlagsB = 0;
		genreFlagsC = 0;
		genreFlagsD = 0;
	}

	private static void writeLong(byte[] data, int pos, long l) {
		data[pos] = (byte) (l & 0xFF);
		data[pos + 1] = (byte) ((l & 0xFF00l) >> 8);
		data[pos + 2] = (byte) ((l & 0xFF0000l) >> 16);
		data[pos + 3] = (byte) ((l & ~0xFFFFFFl) >> 24);
		data[pos + 4] = (byte) ((l & 0xFF00000000l) >> 32);
		data[pos + 5] = (byte) ((l & 0xFF0000000000l) >> 40);
		data[pos + 6] = (byte) ((l & ~0xFFFFFFl) >> 48);
		data[pos + 7] = (byte) (l >> 56);
	}

	/**
	 * Little-endian: 0x12345678 is stored as 78 56 34 12.
	 */
	static void writeInt(byte[] data, int pos, int i) {
		data[pos] = (byte) i;
		data[pos + 1] = (byte) (i >> 8);
		data[pos + 2] = (byte) (i >> 16);
		data[pos + 3] = (byte) (i >> 24);
	}

	private static void writeShort(byte[] data, int pos, short s) {
		data[pos] = (byte) s;
		data[pos + 1] = (byte) (s >> 8);
	}

	static int readInt(byte[] data, int pos) {
		// Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
		return (0xFF & data[pos + 3]) << 24 | (0xFF & data[pos + 2]) << 16
				| (0xFF & data[pos + 1]) << 8 | (0xFF & data[pos]);
	}

	static int readShort(byte[] data, int pos) {
		// The result is unsigned: a short written as -1 reads back as 65535.
		return (0xFF & data[pos]) | (0xFF & data[pos + 1]) << 8;
	}

	private static long readLong(byte[] data, int pos) {
		return (0xFFL & data[pos + 7]) << 56 | (0xFFL & data[pos + 6]) << 48 | (0xFFL & data[pos + 5]) << 40
				| (0xFFL & data[pos + 4]) << 32 | (0xFFL & data[pos + 3]) << 24 | (0xFF & data[pos + 2]) << 16
				| (0xFF & data[pos + 1]) << 8 | (0xFF & data[pos]);
	}

	static int readIndexedInt(byte[] data, int index) {
		// The index counts ints, so index 3 reads bytes 12-15.
		return readInt(data, index << 2);
	}

	/** The online screen that a detour (the score sync) returns to, -1 for none. */
	static int nextState() {
		return nextState;
	}

	static void setPendingState(int state) {
		nextState = state;
	}

	/** The online screen an error screen returns to. */
	static int errorReturnState() {
		return errorReturn;
	}

	static void setErrorReturn(int state) {
		errorReturn = state;
	}

	/** The leaderboard list chosen: 0 the top list, 1 the ranks around the player. */
	static int leaderboardList() {
		return listOption;
	}

	static void setLeaderboardList(int option) {
		listOption = option;
	}

	/** The game state kept while an online error shows in game. */
	static int keptGameState() {
		return savedGameState;
	}

	static void keepGameState(int gameState) {
		savedGameState = gameState;
	}

	/** The leaderboards open with no table fetched yet, so each shows fresh ranks. */
	static void clearLeaderboards() {
		rowCounts = null;
	}

	/**
	 * Splits a song query such as "G[a-z]_Y[y!]8._L2_X20_R1" into the 15 fields of a request
	 * row: each token goes to the slot of its first letter in order (category 1, year 2,
	 * voice 3, level 10, count 13, data flag 14), the start offset (12) is 0.
	 */
	static String[] recordFields(String query) {
		String[] fields = new String[15];
		fields[12] = "0";
		for (int start = 0; start < query.length(); ) {
			int end = query.indexOf('_', start);
			if (end < 0)
				end = query.length();
			fields["-GYM------L--XR".indexOf(query.charAt(start))] = query.substring(start + 1, end);
			start = end + 1;
		}
		return fields;
	}

	/** Starts the row at a random offset below range, so that each query brings other songs. */
	static void randomizeStart(String[] fields, int range) {
		fields[12] = "" + randomRange(0, range);
	}

	static void openOnlineScreen(int screen) {
		onlineScreen = screen;
		step = 0;
		// Screens 73, 74 and 75 get twice the usual time limit.
		timeout = ((screen == 73) || (screen == 74) || (screen == 75)) ? 60000 : 30000;
		needsRedraw = true;
	}

	/**
	 * Accepts names starting with "song" and ending in ".zm" in any case, with '_'-separated
	 * fields: title, a field whose first character is the category, a field whose first character
	 * is skipped and whose rest is a number 0-100, tempo m/f/b, variation g/s, ending a/f, intro
	 * o/p, chord r/m, level 0-10, then artist.
	 */
	static boolean parseSongName(final String name, final int index) {
		final int dotPos = name.lastIndexOf('.');
		if ((dotPos < 0) || (name.substring(dotPos).toUpperCase().compareTo(".ZM") != 0))
			return false;
		if (index > 99)
			return false;
		String title = "";
		String artist = "";
		String variation = "";
		String tempo = "";
		String general = "";
		String category = "";
		String level = "";
		String chord = "";
		String ending = "";
		String intro = "";

		int start = name.indexOf('_') + 1, end = name.indexOf('_', start);
		if (!name.startsWith("song"))
			return false;
		try {
			// Every field, the artist included, must be followed by '_'. A missing one leaves end
			// at -1, so substring throws and the name is rejected. Pass 10 only advances the
			// pointers.
			for (int i = 0; i < 11; i++) {
				switch (i) {
					case 0:
						title = name.substring(start, end);
						break;
					case 1:
						category = name.substring(start, start + 1);
						break;
					case 2:
						// Starts one past start, so "_x42_" yields 42.
						general = name.substring(start + 1, end);
						if ((Integer.parseInt(general) > 100) || (Integer.parseInt(general) < 0))
							return false;
						break;
					case 3:
						tempo = name.substring(start, end);
						if ((!tempo.equals("m")) && (!tempo.equals("f")) && (!tempo.equals("b")))
							return false;
						break;
					case 4:
						variation = name.substring(start, end);
						if ((!variation.equals("g")) && (!variation.equals("s")))
							return false;
						break;
					case 5:
						ending = name.substring(start, end);
						if ((!ending.equals("a")) && (!ending.equals("f")))
							return false;
						break;
					case 6:
						intro = name.substring(start, end);
						if ((!intro.equals("o")) && (!intro.equals("p")))
							return false;
						break;
					case 7:
						chord = name.substring(start, end);
						if ((!chord.equals("r")) && (!chord.equals("m")))
							return false;
						break;
					case 8:
						level = name.substring(start, end);
						if ((Integer.parseInt(level) < 0) || (Integer.parseInt(level) > 10))
							return false;
						break;
					case 9:
						artist = name.substring(start, end);
						break;
				}
				start = end + 1;
				end = name.indexOf('_', start);
			}
		} catch (final Exception ex) {
			return false;
		}
		// The arrays are written only after every field has been validated, so a rejected name
		// leaves this slot unchanged.
		songNames[index][0] = title;
		songNames[index][1] = artist;
		// Per-song codes: [0] s=0 g=1, [1] m=0 else 1, [2] p0 k1 e2 r3 d4, packCode 6,
		// anything else 7, [3] the 0-100 number, [4] level, [5] a=0 f=1, [6] m=1 r=0, [7] o=0 p=1.
		songInfo[index][0] = (byte) (variation.compareTo("s") == 0 ? 0 : 1);
		songInfo[index][1] = (byte) (tempo.compareTo("m") == 0 ? 0 : 1);
		songInfo[index][2] = (byte) (category.compareTo("p") == 0 ? 0
				: category.compareTo("e") == 0 ? 2
				: category.compareTo("k") == 0 ? 1
				: category.compareTo("d") == 0 ? 4
				: category.compareTo("r") == 0 ? 3
				: category.compareTo(new StringBuffer().append("").append(packCode).toString()) == 0 ? 6
				: 7);
		songInfo[index][3] = (byte) Integer.parseInt(general);
		songInfo[index][4] = (byte) Integer.parseInt(level);
		songInfo[index][5] = (byte) (ending.compareTo("a") == 0 ? 0 : 1);
		songInfo[index][7] = (byte) (intro.compareTo("o") == 0 ? 0 : 1);
		songInfo[index][6] = (byte) (chord.compareTo("m") == 0 ? 1 : 0);
		// songCount keeps the highest index ever accepted.
		if (songCount < index)
			songCount = index;
		return true;
	}

	private static String pickField(String str, int n) {
		int start = 0, end = 0;
		do {
			// 124 is '|'. Fields count from 0 and are returned only when a '|' ends them: "a|b|c"
			// gives "b" for n=1 but "" for n=2 and beyond.
			end = str.indexOf(124, start);
			if ((n--) == 0) {
				if (end == -1)
					break;
				return str.substring(start, end);
			}
			start = end + 1;
		} while (end != -1);
		return "";
	}

	// Runs one loading step per call and advances the step counter
	private static void runBonusStep() {
		System.gc();
		// Steps depend on earlier ones: step 9 loads sprites[26] for step 14, step 10 loads
		// sprites[34] for step 13, and step 15 reads the pageIndex set in step 1. The counter
		// keeps advancing past 15, where only the screen is redrawn.
		switch (resourceStep) {
			case 0:
				resetAll();
				break;

			case 1:
				// The page is latched here and cursor reset to 0, so step 15 loads entry 0's texts
				// unless cursor changes in between.
				pageIndex = cursor;
				cursor = 0;
				switch (pageIndex) {
					case 0:
						openResource("/8");
						break;
					case 1:
						openResource("/9");
						break;
					case 2:
						openResource("/10");
						break;
					case 3:
						openResource("/11");
						break;
					case 4:
						openResource("/12");
						break;
				}
				// A block whose seek returns 1 is loaded from "/12" instead, in steps 4-6.
				firstBlockSeek = seekEntry(1);
				secondBlockSeek = seekEntry(2);
				break;
			case 2:
				if (firstBlockSeek != 1)
					loadSpriteSlot(1, 1, true, false);
				break;
			case 3:
				if (secondBlockSeek != 1)
					loadSpriteSlot(3, 2, true, true);
				closeStream();
				break;
			case 4:
				if ((firstBlockSeek == 1) || (secondBlockSeek == 1))
					openResource("/12");
				break;
			case 5:
				if (firstBlockSeek == 1)
					loadSpriteSlot(1, 1, true, false);
				break;
			case 6:
				if (secondBlockSeek == 1)
					loadSpriteSlot(3, 2, true, true);
				closeStream();
				break;
			case 7:
				openResource("/2");
				localizedFont = null;
				switch (pageIndex) {
					case 0:
						if (seekEntry(3) != 1)
							(localizedFont = new Sprite()).load(readEntry(3), 0);
						break;
					case 1:
						if (seekEntry(5) != 1)
							(localizedFont = new Sprite()).load(readEntry(5), 0);
						break;
					case 2:
						if (seekEntry(4) != 1)
							(localizedFont = new Sprite()).load(readEntry(4), 0);
						break;
					case 3:
					case 4:
						if (seekEntry(2) != 1)
							(localizedFont = new Sprite()).load(readEntry(2), 0);
						break;
				}
				// Falls back to block 1 when the page's block seeks to 1 or pageIndex is outside
				// 0-4.
				if (localizedFont == null)
					(localizedFont = new Sprite()).load(readEntry(1), 0);
				// textFont shares the same Sprite as localizedFont.
				textFont = localizedFont;

				(headingFont = new Sprite()).load(readEntry(6), 0);
				closeStream();
				break;

			case 8:
				headingFont.setCharMap(fontCharMap);
				headingFont.setGroup(0);
				localizedFont.setCharMap(fontCharMap);
				localizedFont.setGroup(0);
				break;
			case 9:
				openResource("/4");
				loadSpriteSlot(26, 8, true, false);
				closeStream();
			case 10:
				openResource("/6");
				sprites[34] = new Sprite();
				sprites[34].load(readEntry(0 + pageIndex), 0);
				closeStream();
				break;
			case 11:
				openResource("/14");
				itemLayers = (byte[]) readObject(1);
				closeStream();
				break;
			case 12:
				loadStringSet(languagePath, 2);
				break;
			case 13:
				for (int i = 0; i < sprites[34].paletteCount; i++)
					sprites[34].buildImages(i, 0, -1, -1);
				sprites[34].finishBuild();
				break;
			case 14:
				for (int i = 0; i < 6; i++) {
					arrowCursors[i] = new SoundEngine(sprites[26], 17, 61);
					arrowCursors[i].play(i, -1);
				}
				break;

			case 15:
				int[] position = { 0, 0, 0 };
				position[0] = 0;
				position[1] = 0;
				position[2] = 0;
				currentBoard = GameObject.create(1, sprites[3], position);
				currentBoard.active = false;

				// 84 + 26 + 1 = 111.
				position[2] = 84 + 26 + 1;
				stageObject = GameObject.create(0, sprites[1], position);
				stageObject.active = true;
				state = 49;
				loadTexts();
				break;
			default:
		}
		graphics.setColor(0);
		// Clears the full 240x320 screen before drawing progress out of 15.
		fillRect(0, 0, 240, 320);
		drawLoading(resourceStep, 15, true, false, false);
		resourceStep++;
	}

	static void releaseEntities() {
		// An exception from any unlink skips the remaining releases. Fields already nulled stay
		// null, so a repeat call skips them.
		try {
			if (stageObject != null) {
				stageObject.unlink();
				stageObject = null;
			}
			if (overlayEntity != null) {
				overlayEntity.unlink();
				overlayEntity = null;
			}

			if (currentBoard != null) {
				currentBoard.unlink();
				currentBoard = null;
			}
			if (flashEffect != null) {
				flashEffect.unlink();
				flashEffect = null;
			}
			if (cursorHelper != null) {
				cursorHelper.unlink();
				cursorHelper = null;
			}

			// Indexes 3 down to 0, so players, arrowEntities, cardEntities and slots each need at
			// least 4 elements.
			for (int i = 3; i >= 0; i--) {
				if (players[i] != null) {
					players[i].unlink();
					players[i] = null;
				}
				if (arrowEntities[i] != null) {
					arrowEntities[i].unlink();
					arrowEntities[i] = null;
				}

				if (cardEntities[i] != null) {
					cardEntities[i].unlink();
					cardEntities[i] = null;
				}

				if (carriers[i] != null) {
					carriers[i].unlink();
					carriers[i] = null;
				}
			}
			if (controller != null) {
				controller.unlink();
				controller = null;
			}
			if (statusEntity != null) {
				statusEntity.unlink();
				statusEntity = null;
			}
		} catch (final Exception ex) {
		}
	}

	private static void loadTexts() {
		// For page p and entry e, lower is 66+60p+3e, upper is +1 and middle is +2; page 1, entry
		// 2 gives 132, 133 and 134.
		upperText = getText(67 + pageIndex * 60 + cursor * 3);
		middleText = getText(68 + pageIndex * 60 + cursor * 3);
		lowerText = getText(66 + pageIndex * 60 + cursor * 3);
	}

	private static void drawCardSprite(final int card, final boolean front, final boolean asModule) {
		// Mode 0 for the front face, 1 for the back.
		sprites[34].setPalette(front ? 0 : 1);
		if (asModule) {
			// The frame is card % 20, so card = 23 draws frame 3. The asModule path paints at (58,73);
			// otherwise the frame is drawn at (120,294).
			sprites[34].drawModule(graphics, card % 20, 58, 73);
			return;
		}
		sprites[34].drawFrame(graphics, card % 20, 120, 294);
	}

	private static boolean testBit(final int index, final int bitNum) {
		if ((bitMasks[index] & (1 << bitNum)) != 0)
			return true;
		return false;
	}

	private static void unlockAndSave(int index, int bitNum) {
		if (bitNum < 0)
			return;
		// A bit that is already set is ignored, so each unlock logs one entry and saves once.
		if (!testBit(index, bitNum)) {
			bitMasks[index] |= 1 << bitNum;
			addEntry(index, bitNum);
			countBits();
			checkCompletion();
			saveProgress();
		}
	}

	private static void unlockBit(int index, int bitNum) {
		if (bitNum < 0)
			return;
		if (!testBit(index, bitNum)) {
			bitMasks[index] |= 1 << bitNum;
			addEntry(index, bitNum);
			countBits();
			checkCompletion();
		}
	}

	/**
	 * Each new unlock takes the next slot of messages and messageBadges, so both need room for every
	 * bit that can be unlocked.
	 */
	private static void addEntry(int index, int bitNum) {
		// Text id is 66 + index*60 + bitNum*3, the same layout loadTexts reads: 60 ids per page, 3
		// per entry.
		messages[messageCount] = getText(66 + index * 60 + bitNum * 3);
		messageBadges[messageCount][0] = (byte) index;
		messageBadges[messageCount++][1] = (byte) bitNum;
	}

	private static void unlockForIndex(int id) {
		int index = -1, bitNum = -1, group = -1;

		// Every case is index = id % 5, bitNum = 10 + id / 5; id 23 gives index 3, bit 14. Any id
		// outside 0-49 leaves both at -1, and unlockBit then does nothing.
		switch (id) {
			case 0:
				index = 0;
				bitNum = 10;
				break;
			case 1:
				index = 1;
				bitNum = 10;
				break;
			case 2:
				index = 2;
				bitNum = 10;
				break;
			case 3:
				index = 3;
				bitNum = 10;
				break;
			case 4:
				index = 4;
				bitNum = 10;
				break;

			case 5:
				index = 0;
				bitNum = 11;
				break;
			case 6:
				index = 1;
				bitNum = 11;
				break;
			case 7:
				index = 2;
				bitNum = 11;
				break;
			case 8:
				index = 3;
				bitNum = 11;
				break;
			case 9:
				index = 4;
				bitNum = 11;
				break;

			case 10:
				index = 0;
				bitNum = 12;
				break;
			case 11:
				index = 1;
				bitNum = 12;
				break;
			case 12:
				index = 2;
				bitNum = 12;
				break;
			case 13:
				index = 3;
				bitNum = 12;
				break;
			case 14:
				index = 4;
				bitNum = 12;
				break;

			case 15:
				index = 0;
				bitNum = 13;
				break;
			case 16:
				index = 1;
				bitNum = 13;
				break;
			case 17:
				index = 2;
				bitNum = 13;
				break;
			case 18:
				index = 3;
				bitNum = 13;
				break;
			case 19:
				index = 4;
				bitNum = 13;
				break;

			case 20:
				index = 0;
				bitNum = 14;
				break;
			case 21:
				index = 1;
				bitNum = 14;
				break;
			case 22:
				index = 2;
				bitNum = 14;
				break;
			case 23:
				index = 3;
				bitNum = 14;
				break;
			case 24:
				index = 4;
				bitNum = 14;
				break;

			case 25:
				index = 0;
				bitNum = 15;
				break;
			case 26:
				index = 1;
				bitNum = 15;
				break;
			case 27:
				index = 2;
				bitNum = 15;
				break;
			case 28:
				index = 3;
				bitNum = 15;
				break;
			case 29:
				index = 4;
				bitNum = 15;
				break;

			case 30:
				index = 0;
				bitNum = 16;
				break;
			case 31:
				index = 1;
				bitNum = 16;
				break;
			case 32:
				index = 2;
				bitNum = 16;
				break;
			case 33:
				index = 3;
				bitNum = 16;
				break;
			case 34:
				index = 4;
				bitNum = 16;
				break;

			case 35:
				index = 0;
				bitNum = 17;
				break;
			case 36:
				index = 1;
				bitNum = 17;
				break;
			case 37:
				index = 2;
				bitNum = 17;
				break;
			case 38:
				index = 3;
				bitNum = 17;
				break;
			case 39:
				index = 4;
				bitNum = 17;
				break;

			case 40:
				index = 0;
				bitNum = 18;
				break;
			case 41:
				index = 1;
				bitNum = 18;
				break;
			case 42:
				index = 2;
				bitNum = 18;
				break;
			case 43:
				index = 3;
				bitNum = 18;
				break;
			case 44:
				index = 4;
				bitNum = 18;
				break;

			case 45:
				index = 0;
				bitNum = 19;
				break;
			case 46:
				index = 1;
				bitNum = 19;
				break;
			case 47:
				index = 2;
				bitNum = 19;
				break;
			case 48:
				index = 3;
				bitNum = 19;
				break;
			case 49:
				index = 4;
				bitNum = 19;
				break;
		}

		unlockBit(index, bitNum);

		index = -1;
		bitNum = -1;
		// Ids are grouped in sevens. A group's reward needs all 7 of its bits set in the OR of the
		// three collected longs, except group 7 (bits 49-55), which needs just one. Id 20 is group
		// 2, bits 14-20, and rewards mask 0 bit 8.
		group = id / 7;
		final int limit = group * 7 + 7;
		int setBits = 0;
		long collected = (progressMask1 | progressMask2 | progressMask3);
		for (int i = group * 7; i < limit; i++)
			if (((collected >> i) & 1) != 0)
				setBits++;

		if ((group != 7) ? (setBits >= 7) : (setBits >= 1))
			switch (group) {
				case 0:
					index = 2;
					bitNum = 8;
					break;
				case 1:
					index = 3;
					bitNum = 8;
					break;
				case 2:
					index = 0;
					bitNum = 8;
					break;
				case 3:
					index = 1;
					bitNum = 8;
					break;
				case 4:
					index = 2;
					bitNum = 9;
					break;
				case 5:
					index = 3;
					bitNum = 9;
					break;
				case 6:
					index = 0;
					bitNum = 9;
					break;
				case 7:
					index = 1;
					bitNum = 9;
					break;
			}
		unlockBit(index, bitNum);

		int cardCount = 0;
		for (int i = 0; i <= 7; i++) {
			cardCount++;
		}
		if (cardCount == 7)
			unlockBit(4, 3);
		// Saves on every call, even when nothing new was unlocked.
		saveProgress();
	}

	private static void checkCompletion() {
		int fullMask, lastPageMask;
		fullMask = lastPageMask = 0;
		// Both masks end up as bits 0-19, 0xFFFFF.
		for (int i = 0; i < 20; i++) {
			fullMask |= 1 << i;
			lastPageMask |= 1 << i;
		}

		if (((bitMasks[0] & fullMask) == fullMask) &&
				((bitMasks[1] & fullMask) == fullMask) &&
				((bitMasks[2] & fullMask) == fullMask) &&
				((bitMasks[3] & fullMask) == fullMask) &&
				((bitMasks[4] & lastPageMask & ~(1 << 3)) == (lastPageMask & ~(1 << 3)))) {
			// unlockAndSave calls back into this method; by then bit 3 of mask 4 is set, so
			// testBit stops a second pass.
			unlockAndSave(4, 3);
		}
	}

	/**
	 * Codes 10, 21, 28 and 34 need both of their listed letter flags; any other code passes.
	 */
	private static boolean checkCode(int level) {
		switch (level) {
			case 10:
				if (isUnlocked('0', 3, false) && isUnlocked('r', 3, false)) {
					return true;
				}
				break;
			case 21:
				if (isUnlocked('7', 3, false) && isUnlocked('d', 3, false)) {
					return true;
				}
				break;
			case 28:
				if (isUnlocked('9', 3, false) && isUnlocked('k', 3, false)) {
					return true;
				}
				break;
			case 34:
				if (isUnlocked('e', 3, false) && isUnlocked('a', 3, false)) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}


	GameCanvas(Object midletArg, Object displayArg)
	{
		super();

		state = -1; // Game state variable
		isRunning = true; // The core service is running flag
		midlet = (MIDlet) midletArg; // Introducing the object MIDlet
		display = (Display) displayArg; // Hold the instance of the display class
		attachDisplay();

		keyActionDefaults = new Hashtable();
		(GameCanvas.keyActionMap = new Hashtable()).put(new Integer(48), new Integer(6));//0
		GameCanvas.keyActionMap.put(new Integer(49), new Integer(7));//1
		GameCanvas.keyActionMap.put(new Integer(50), new Integer(1));//2
		GameCanvas.keyActionMap.put(new Integer(51), new Integer(9));//3
		GameCanvas.keyActionMap.put(new Integer(52), new Integer(3));//4
		GameCanvas.keyActionMap.put(new Integer(53), new Integer(5));//5
		GameCanvas.keyActionMap.put(new Integer(54), new Integer(4));//6
		GameCanvas.keyActionMap.put(new Integer(55), new Integer(13));//7
		GameCanvas.keyActionMap.put(new Integer(56), new Integer(2));//8
		GameCanvas.keyActionMap.put(new Integer(57), new Integer(15));//9
		GameCanvas.keyActionMap.put(new Integer(35), new Integer(17));//diez
		GameCanvas.keyActionMap.put(new Integer(42), new Integer(16));//asterisk
		GameCanvas.keyActionMap.put(new Integer(6), new Integer(18));
		GameCanvas.keyActionMap.put(new Integer(7), new Integer(19));
		GameCanvas.keyActionDefaults.put(new Integer(5), new Integer(5));
		GameCanvas.keyActionDefaults.put(new Integer(1), new Integer(1));
		GameCanvas.keyActionDefaults.put(new Integer(2), new Integer(2));
		GameCanvas.keyActionDefaults.put(new Integer(3), new Integer(3));
		GameCanvas.keyActionDefaults.put(new Integer(4), new Integer(4));

		GameCanvas.frameStart = System.currentTimeMillis();
		this.lastFrameTime = GameCanvas.frameStart;

		Sprite.initGroups();
		Sprite.setGroup(0, 60);
		Sprite.setGroup(1, 60);

		awardFlags = 1;
	}

	private void attachDisplay() {
		display.setCurrent(this);
	}

	/** Full screen, the canvas size, and a full redraw: frames run again after a hide or pause. */
	void initializeCanvas() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		suspended = false;
		canvasReady = true;
	}

	void startLoop() {
		loop = new Thread(this);
		loop.start();
	}

	/** The MIDlet is destroyed: the loop stops and the settings are kept for the next start. */
	static void stopLoop() {
		loop = null;
		saveSettings();
	}

	/** The MIDlet is paused: no frame runs until initializeCanvas. */
	static void requestPause() {
		suspended = true;
	}

	/**
	 * The game loop: one frame (paint) every targetFrameTime ms, from the logo (state 0). Once the
	 * state machine shuts down (state -1), the frame that stops the sound is the last, the
	 * settings are saved and the MIDlet ends.
	 */
	public void run() {
		state = 0;
		isRunning = false;
		while (loop == Thread.currentThread()) {
			final boolean ending = state == -1;
			repaint();
			serviceRepaints();
			if (ending) {
				stopLoop();
				midlet.notifyDestroyed();
				return;
			}
			final long wait = lastFrameTime + targetFrameTime - System.currentTimeMillis();
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (final InterruptedException e) {
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	static void drawSoftKeys() {
		// -1 draws nothing on this side, -2 draws a small downward white triangle in the corner,
		// and 0 or more draws the string at that index.
		if(leftSoftLabel > -1)
			drawText(0, getText(leftSoftLabel), 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
		else if(leftSoftLabel == -2) {
			graphics.setColor(0xFFFFFF);
			fillTriangle(0, canvasHeight - 10 + 1, 10, canvasHeight - 10 + 1, 5, canvasHeight - 1);
		}
		
		if(rightSoftLabel > -1)
			drawText(0, getText(rightSoftLabel), canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
		else if(rightSoftLabel == -2) {
			graphics.setColor(0xFFFFFF);
			fillTriangle(canvasWidth - 10 + 1, canvasHeight - 10 + 1, canvasWidth - 1,
										canvasHeight - 10 + 1, canvasWidth - 5 + 1, canvasHeight - 1);
		}
	}

	static void setSoftKeys(int left, int right) {
		leftSoftLabel = left;
		rightSoftLabel = right;
	}

	static void clearSoftKeys() {
		rightSoftLabel = leftSoftLabel = -1;
	}

	public final void hideNotify()
	{
		GameCanvas.suspended = true;
	}

	public final void showNotify()
	{
		initializeCanvas();
		// States 9, 10 and 29 restart loop 13 too, as do the states in the switch below.
		if( GameCanvas.state == 10 || GameCanvas.state == 29
			|| GameCanvas.state == 9 ) {
					queueSound( 13, 0, soundVolume, 7 );
		}
		switch( GameCanvas.state )
		{
			case 42:
				GameCanvas.avatarSprites = null;
				// fall through: this state also restarts the loop
			case 12:
			case 13:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 38:
			case 39:
			case 40:
			case 41:
			case 45:
			case 46:
			case 47:
			case 49:
				queueSound( 13, 0, soundVolume, 7 );
				break;
		}
		
		initializeCanvas();
		// Play is active after a resume unless gameState is 4.
		canvasReady = ( GameCanvas.gameState != 4 ? true : false );

		needsRedraw = true;
		fadeStep = 5;
	}

	private static void switchSoundOff()
	{
		if( soundEnabled )
		{
			SoundEngine.stopAllChannels();
		}
		lastSoundId = -1;
		soundEnabled = false;
		return;
	}

	private static void loadFonts() {
		// Red and green: 0xFF0000 and 0x00FF00.
		GameCanvas.colors = new int[] { 16711680, 65280 };

		GameCanvas.textFont = new Sprite();
		GameCanvas.headingFont = new Sprite();

		openResource("/2");
		// fontCharMap must be read before the stream closes; both layers then share the same
		// array.
		fontCharMap = (short[]) readObject(0);
		GameCanvas.textFont.load(readEntry(1), 0);
		GameCanvas.headingFont.load(readEntry(6), 0);
		closeStream();

		GameCanvas.textFont.setCharMap(GameCanvas.fontCharMap);
		GameCanvas.textFont.setGroup(0);
		GameCanvas.headingFont.setCharMap(GameCanvas.fontCharMap);
		GameCanvas.headingFont.setGroup(0);
	}

	static void loadLayer(int slot, String file, int block, boolean build) {
		if(GameCanvas.sprites[slot] == null) {
			GameCanvas.sprites[slot] = new Sprite();
			openResource(file);
			GameCanvas.sprites[slot].load(readEntry(block), 0);
			closeStream();
			if(build) {
				GameCanvas.sprites[slot].buildImages(0, 0, -1, -1);
				GameCanvas.sprites[slot].finishBuild();
			}
		}
	}

	/**
	 * Reads block correctCount from whichever resource the caller has already opened. An occupied slot is
	 * kept and nothing is read. closeAfter closes that stream after the load.
	 */
	private static void loadSpriteSlot(final int id, final int blockIndex, final boolean build, final boolean closeAfter) {
		if(GameCanvas.sprites[id] != null)
			return;

		GameCanvas.sprites[id] = new Sprite();
		GameCanvas.sprites[id].load(readEntry(blockIndex), 0);

		if(closeAfter)
			closeStream();

		// Slots 15, 17 and 18 get mode 1 and skip the image build even when build is requested.
		switch(id) {
			case 15:
			case 17:
			case 18:
				GameCanvas.sprites[id].setGroup(1);
				return;
			default:
				if(build) {
						GameCanvas.sprites[id].buildImages(0, 0, -1, -1);
						GameCanvas.sprites[id].finishBuild();
				}
				break;
		}
	}

	/**
	 * Returns the next command. 0 loads the strings like 1, and both return 2. 6 does nothing and
	 * returns 4, as 3 does after creating the emitter. Any other value returns itself plus one.
	 */
	private static int runCommand(int command) {
		switch(command) {
			case -1:
				clearStrings();
				break;
			case 0:
				command = 1;
			case 1:
				loadStringSet(GameCanvas.languagePath, 1);
				break;
			case 2:
				// barLevels must hold at least 22 entries.
				for(int len = 0; len < 22; ++len)
					GameCanvas.barLevels[len] = 0;
				break;
			case 5:
				SoundEngine.loadNamedSound("/3", 13);
				break;
			case 6:
				command = 3;
				break;
			case 3:
				GameCanvas.effectEmitter = GameObject.create(5, null, new int[] { 0, 0, 0});
				break;
			case -3:
				// Ends only if unlink moves GameObject.head off the unlinked object.
				while(GameObject.head != null)
					GameObject.head.unlink();
				break;
			case -5:
				SoundEngine.releaseSound(13);
				SoundEngine.releaseSound(3);
				SoundEngine.releaseSound(2);
				SoundEngine.releaseSound(1);
				SoundEngine.releaseSound(0);
				try {
					SoundEngine.shutdown();
				} catch (final Exception e) {
				}
				break;
			case -6:
				SoundEngine.queueStop(0);
				break;
		}
		++command;
		return command;
	}

	private static void setSoundVolume(final int volume) {
		// The value sets the master volume and is kept in soundVolume. Later queueLoop calls receive
		// soundVolume as their third argument.
		SoundEngine.setMasterVolume(volume);
		soundVolume = volume;
	}

	private static void queueSound(final int id, final int loop, final int volume, final int delay) {
		// The id is recorded even when no sound is loaded; switchSoundOff resets it to -1.
		GameCanvas.lastSoundId = id;
		if(GameCanvas.soundEnabled)
			SoundEngine.queueLoop(id, loop, volume, delay);
	}

	static void playSound(final int id) {
		queueSound(id, 1, GameCanvas.soundVolume, 15);
	}

	private static void startPlayback() {
		SoundEngine.setMediaTime(0L);
		queueSound(14, 1, soundVolume, 0);
		// When gameMode is 2 the call gets false, 7 skips the call, and every other value gets
		// true.
		if(gameMode == 2)
			resetMeter(false);
		else if(gameMode != 7)
			resetMeter(true);
		startTime = System.currentTimeMillis();
	}

	private static void restartSound() {
		if(soundEnabled) {
			SoundEngine.queueStop(0);
			SoundEngine.resumeWorker();
			// Any exception here, including an interrupted sleep, is swallowed so the closing sync
			// still runs.
			try {
				Thread.sleep(20L);
				SoundEngine.loadNamedSound("/3", 13);
				SoundEngine.setMediaTime(10L);
				queueSound(13, 0, soundVolume, 7);
			} catch (Exception ex) {
			}
			SoundEngine.resumeWorker();
		}
	}
	
	/**
	 * Entries from length - packItemCount to the end are an unsorted tail, checked first from the
	 * end. The rest must be sorted ascending in signed byte order, so values outside -128..127
	 * never match. Returns -1 when the value is absent.
	 */
	static int findIndexOfValue(final int value) {
		int begin, end;
		begin = 0;
		end = GameCanvas.avatarIds.length - GameCanvas.packItemCount - 1;
		int step;
		// The trailing entries are unsorted and scanned linearly; the rest is binary searched
		for(step = GameCanvas.avatarIds.length - 1; step >= GameCanvas.avatarIds.length - GameCanvas.packItemCount; --step)
			if(value == GameCanvas.avatarIds[step])
				return step;
		do {
			// Addition binds before the shift, so this is (begin + end) / 2; begin 0 and end 9
			// give 4.
			step = begin + end >> 1;
			if(value < GameCanvas.avatarIds[step]) {
				end = step - 1;
			} else {
				if(value <= GameCanvas.avatarIds[step])
					return step;
				begin = step + 1;
			}
		} while(begin <= end);
		return -1;
	}

	private static void loadPack(String packName, final int spriteCount, final int soundId, final int textPalette, final int hudPalette) {

		// Re-entering the screen already shown does nothing. Any other loaded screen is unloaded
		// first.
		if(GameCanvas.activePack.compareTo(packName) == 0)
			return;
		
		if(GameCanvas.activePack.length() > 0)
			unloadPack();
		
		boolean needsFallback = false;

		openResource(packName);

		// A block that seeks to 1 is missing from this screen file. Its slot is cleared here and
		// filled from "/12" in the second pass.
		for(int i = 0; i < GameCanvas.slotIndexes.length; ++i) {
			if (seekEntry(i) == 1) {
				needsFallback = true;
				GameCanvas.sprites[GameCanvas.slotIndexes[i]] = null;
			} else {
				loadSpriteSlot(GameCanvas.slotIndexes[i], i, true, false);
			}
		}

		closeStream();
		fastScroll = ((trackCode == 'a') || (trackCode == 'e'));
		
		if(needsFallback) {
			openResource("/12");

			for(int i = 0; i < GameCanvas.slotIndexes.length; ++i) {
				if(GameCanvas.sprites[GameCanvas.slotIndexes[i]] == null) {
					loadSpriteSlot(GameCanvas.slotIndexes[i], i, true, false);
					if(GameCanvas.slotIndexes[i] == 33)
						fastScroll = true;
				}
			}
			
			closeStream();
		}

		GameCanvas.boardAnimation = new SoundEngine(GameCanvas.sprites[33], 0, 0);
		GameCanvas.boardAnimation.play(0, -1);
		for(int i = 0; i < spriteCount; ++i) {
			GameCanvas.menuSprites[i] = new SoundEngine(GameCanvas.sprites[13], 0, 0);
		}
		
		if(GameCanvas.localizedFont == null)
			GameCanvas.localizedFont = new Sprite();
		
		// localizedFont ends up as the same object as textFont, so the two change together.
		GameCanvas.localizedFont = GameCanvas.textFont;

		// digitAnims needs 8 entries: four at x 0 and four at x 240, all at y 216.
		for(int i = 0; i < 4; ++i) {
			GameCanvas.digitAnims[i] = new SoundEngine(GameCanvas.sprites[17], 0, 216);
			GameCanvas.digitAnims[i + 4] = new SoundEngine(GameCanvas.sprites[17], 240, 216);
		}
		
		openResource("/2");
		GameCanvas.textFont.load(readEntry(1), 0);
		closeStream();
		GameCanvas.textFont.setGroup(0);
		
		GameCanvas.pendingScreen = textPalette;
		SoundEngine.loadNamedSound("/3", soundId);
		GameCanvas.packMelody = soundId;
		GameCanvas.activePack = packName;
		
		// hudAnimation must already exist; loadSprites sets it up for the hero group.
		final Sprite hudSequence = GameCanvas.hudAnimation.getSequence();
		openResource("/4");
		hudSequence.load(readEntry(1), 0);
		closeStream();
		hudSequence.buildImages(hudPalette, 0, -1, -1);
		hudSequence.finishBuild();
		hudSequence.setPalette(hudPalette);
	}

	/** Drops the built pictures of one palette of a sprite. */
	private static void dropPalette(final Sprite sprite, final int palette) {
		if(sprite.images != null && palette < sprite.images.length)
			sprite.images[palette] = null;
	}

	static void unloadPack() {
		for(int index = 0; index < slotIndexes.length; ++index) {
			final int id = slotIndexes[index];
			sprites[id] = null;
		}
		boardAnimation = null;
		packMessage = "";
		for(int i = 0; i < menuSprites.length; ++i) {
			menuSprites[i] = null;
		}

		for(int i = 0; i < 8; ++i) {
			digitAnims[i] = null;
		}

		localizedFont = null;

		// Values of 2 and up are handed to dropPalette; -1 marks no pending screen.
		if(pendingScreen >= 2)
			dropPalette(textFont, pendingScreen);

		pendingScreen = -1;

		if(packMelody >= 0) {
			SoundEngine.releaseSound(packMelody);
			if(nextMelodyLoaded)
				SoundEngine.releaseSound(packMelody + 1);
			packMelody = -1;
		}

		activePack = "";
	}

	private static void loadStoredPack() {

		if(GameCanvas.activePack.compareTo("glIKTSepr") == 0)
			return;
		
		if(GameCanvas.activePack.length() > 0)
			unloadPack();
		
		byte[] array;

		if((array = loadRecord("glIKTSepr")) == null)
			return;

		array = unpack(array);

		boolean needsFallback = false;

		// The record starts with a table of 4-byte offsets. Entry i spans from offset[i] to
		// offset[i+1], so slot 2 reads the ints at bytes 8 and 12. A span of 4 bytes or less marks
		// the entry as absent.
		int off = 0;
		for(int id, index = 0; index < 8; ++index) {
			final int start = readInt(array, off);
			off += 4;
			id = GameCanvas.slotIndexes[index];
			
			if((readInt(array, off) - start) > 4) {
				GameCanvas.sprites[id] = new Sprite();
				GameCanvas.sprites[id].load(array, start);
				GameCanvas.sprites[id].buildImages(0, 0, -1, -1);
				GameCanvas.sprites[id].finishBuild();
			} else {
				// Only slot 13 may be absent without forcing the fallback load from "/12". A
				// missing slot 13 leaves menuSprites[0] null.
				if(id != 13)
					needsFallback = true;
				
				GameCanvas.sprites[id] = null;
			}
		}

		GameCanvas.boardAnimation = new SoundEngine(GameCanvas.sprites[33], 0, 0);
		GameCanvas.boardAnimation.play(0, -1);
		fastScroll = false;
		
		if(GameCanvas.sprites[13] == null)
			GameCanvas.menuSprites[0] = null;
		else
			GameCanvas.menuSprites[0] = new SoundEngine(GameCanvas.sprites[13], 0, 0);
		
		for(int index = 1; index < GameCanvas.menuSprites.length; ++index) {
			GameCanvas.menuSprites[index] = null;
		}
		
		int id;
		
		if(needsFallback) {
			openResource("/12");
			for(int index = 0; index < GameCanvas.slotIndexes.length; ++index) {
				id = GameCanvas.slotIndexes[index];
				
				if(GameCanvas.sprites[id] == null && id != 13) {
					loadSpriteSlot(id, index, true, false);
					if(id == 33)
						fastScroll = true;
				}
			}
			
			closeStream();
		}

		for(int index = 0; index < 4; ++index) {
			GameCanvas.digitAnims[index] = new SoundEngine(GameCanvas.sprites[17], 0, 216);			
			GameCanvas.digitAnims[index + 4] = new SoundEngine(GameCanvas.sprites[17], 240, 216);
		}

		GameCanvas.textPalette = 0;
		
		if(GameCanvas.localizedFont == null)
			GameCanvas.localizedFont = new Sprite();
		
		// Four entries follow the slot table: accent font (bytes 32..36), first sound (36..40),
		// second sound (40..44) and message text (44..48).
		final int fontStart = readInt(array, 32);
		
		if(readInt(array, 36) - fontStart > 4) {
			GameCanvas.localizedFont.load(array, fontStart);
		} else {
			GameCanvas.localizedFont = GameCanvas.textFont;
		}

		GameCanvas.localizedFont.setCharMap(fontCharMap);
		GameCanvas.localizedFont.setGroup(0);
		
		int start = readInt(array, 36);
		int end = readInt(array, 40);
		int next;
		byte[] soundData;
		
		if((end - start) > 4) {
			soundData = new byte[end - start];
			
			System.arraycopy(array, start, soundData, 0, soundData.length);
			SoundEngine.loadSound(soundData, 10);
			// packMelody records which sound id was loaded so unloadPack can release it,
			// along with the next id when nextMelodyLoaded is set.
			GameCanvas.packMelody = 10;
			
			if(GameCanvas.nextMelodyLoaded = ((next = readInt(array, 44)) - end > 4)) {
				soundData = new byte[next - end];
				System.arraycopy(array, end, soundData, 0, soundData.length);
				SoundEngine.loadSound(soundData, 11);
			}
		} else {
			SoundEngine.loadNamedSound("/3", 8);
			GameCanvas.packMelody = 8;
		}
		
		start = readInt(array, 44);
		
		// The packMessage bytes are decoded with the platform default charset. A span of one byte or
		// less keeps the previous packMessage.
		if((end = readInt(array, 48)) - start > 1)
			GameCanvas.packMessage = new String(array, start, end - start);
		
		GameCanvas.activePack = "glIKTSepr";
		final Sprite hudSequence = GameCanvas.hudAnimation.getSequence();
		openResource("/4");
		hudSequence.load(readEntry(1), 0);
		closeStream();
		hudSequence.buildImages(3, 0, -1, -1);
		hudSequence.finishBuild();
		hudSequence.setPalette(3);
	}

	static Sprite loadTexture(final int id, final int palette) {
		final Sprite loaded;
		int index;

		if((index = findIndexOfValue(id)) == -1)
			return null;

		loaded = new Sprite();
		if(index >= 15) {
			final byte[] src = loadRecord("glIKTSepc");
			byte[] array = null;
			array = unpack(src);
			// Indices 15 and up read the record's offset table; index 15 takes entry 2, the int at
			// byte 8.
			loaded.load(array, readInt(array, (index - 13) << 2));
		} else {
			int off;
			// Indices 0..4 come from "/15" and 5..14 from "/16", so index 7 loads block 2 of
			// "/16".
			if(index < 5) {
				openResource("/15");
				off = index;
			} else {
				openResource("/16");
				off = index - 5;
			}
			loaded.load(readEntry(off), 0);
			closeStream();
		}
		loaded.setPalette(palette);
		loaded.setGroup(1);
		return loaded;
	}

	/**
	 * The bits of flag choose the groups, and id picks one stage from 0 to 5; a negative id runs
	 * every stage. Stages 0 to 2 share one "/4" stream, opened in stage 0 and closed in stage 2.
	 * Stages 3 and 4 share the "/5" stream the same way. Loading stage by stage must therefore go
	 * in ascending order.
	 */
	private static void loadSprites(final int flag, final int id) {
		final boolean hudBit = (flag & 0x1) != 0;						// 1
		final boolean backgroundBit = (flag & 0x2) != 0;						// 2
		final boolean backdropBit = (flag & 0x4) != 0;							// 4
		final boolean hero = (flag & 0x8) != 0;						// 8
		final boolean cursorBit = (flag & 0x10) != 0;									// 16
		if(hudBit || hero || cursorBit) {
			if(id < 0 || id == 0) {
				openResource("/4");
			}
			if((id < 0 || id == 0) && hero) {
				loadSpriteSlot(14, 0, true, false);
				loadSpriteSlot(16, 1, true, false);
				loadSpriteSlot(18, 2, true, false);
				loadSpriteSlot(25, 3, true, false);
				loadSpriteSlot(24, 4, true, false);
				loadSpriteSlot(30, 10, true, false);
				// The icon sits at x 225, or at 175 when gameMode is 6.
				bonusIcon = new SoundEngine(GameCanvas.sprites[30], 225 + ((gameMode == 6) ? -50 : 0), 316);
				GameCanvas.bonusIcon.play(0, 1);
				if(GameCanvas.hudAnimation == null)
					GameCanvas.hudAnimation = new SoundEngine(GameCanvas.sprites[16], 0, 0);
				
				GameCanvas.iconAnimation = new SoundEngine(GameCanvas.sprites[25], 0, 0);
				
				loadSpriteSlot(27, 9, true, false);
				GameCanvas.arrows[0] = new SoundEngine(GameCanvas.sprites[27], 17, 61);
				GameCanvas.arrows[1] = new SoundEngine(GameCanvas.sprites[27], 17, 61);
			}
			if((id < 0 || id == 1) && hudBit) {
					loadSpriteSlot(22, 5, true, false);
					loadSpriteSlot(23, 6, true, false);
					loadSpriteSlot(28, 7, true, false);

					GameCanvas.lockIcon = new SoundEngine(GameCanvas.sprites[22], 0, 0);
					GameCanvas.lockIcon.rewind();
					
					GameCanvas.easyClearIcon = new SoundEngine(GameCanvas.sprites[22], 0, 0);
					GameCanvas.easyClearIcon.play(2, -1);
					
					GameCanvas.mediumClearIcon = new SoundEngine(GameCanvas.sprites[22], 0, 0);
					GameCanvas.mediumClearIcon.play(1, -1);
					GameCanvas.mediumClearIcon.seek(4);
					
					GameCanvas.hardClearIcon = new SoundEngine(GameCanvas.sprites[22], 0, 0);
					GameCanvas.hardClearIcon.play(0, -1);
					
					GameCanvas.easyClearIcon.seek(8);
					
					GameCanvas.selectMarker = new SoundEngine(GameCanvas.sprites[23], 0, 0);
					GameCanvas.selectMarker.play(-1, 1);
					
					GameCanvas.pickMarker = new SoundEngine(GameCanvas.sprites[23], 0, 0);
					GameCanvas.pickMarker.play(2, -1);
			}
			if((id < 0 || id == 2) && cursorBit) {
				loadSpriteSlot(26, 8, true, false);
				for(int i = 0; i < 6; ++i) {
					GameCanvas.arrowCursors[i] = new SoundEngine(GameCanvas.sprites[26], 17, 61);
					GameCanvas.arrowCursors[i].play(i, -1);
				}
			}
			if(id < 0 || id == 2)
				closeStream();
		}
		if((id < 0 || id == 3) && backgroundBit) {
			openResource("/5");
			loadSpriteSlot(19, 0, true, false);
			loadSpriteSlot(31, 1, true, false);
		}
		if((id < 0 || id == 4) && backgroundBit) {
			loadSpriteSlot(21, 2, true, false);
			loadSpriteSlot(20, 3, true, false);

			closeStream();

			final int frameId = GameCanvas.sprites[21].frameModule(4);

			// Centres the cursor vertically on y 200; a frame 40 high puts it at 180.
			nameBox = new SoundEngine(GameCanvas.sprites[21], 121, 200 - (GameCanvas.sprites[21].moduleHeight(frameId) >> 1));
		}
		if((id < 0 || id == 5) && (hudBit || backdropBit)) {

			openResource("/13");

			byte[] array = null;
			if(hudBit) {
				array = readEntry(0);
				GameCanvas.markerImage = Image.createImage(array, 0, array.length);
			}
			if(backdropBit) {
				array = readEntry(3);
				menuBackgroundBlock = 3;
				GameCanvas.menuBackground = Image.createImage(array, 0, array.length);
			}
			closeStream();
		}
	}

	/** The "More games" module takes the screen: the menu pictures are released until it closes. */
	private static void prepareLanguageMenu() {
		releaseSprites(9);
	}

	/** Starts the fade of the transition (state 9999); direction -1 fades out to the colour. */
	private static void startFade(final int direction, final int color) {
		if(direction < 0) {
			graphics.setColor(color);
			fillRect(0, 0, canvasWidth, canvasHeight);
		}
		fadeStep = 5;
	}

	/**
	 * State 9999, back from a game or the promo module: once the fade is over, the menu pictures are
	 * loaded again one step a frame with a progress bar, the groups that start-up loads (29, with the
	 * background), and the menus' texts (set 1), then the transition opens the state in stateAfterFade.
	 */
	private static void updateTransition() {
		if(fadeStep > 0)
			return;
		if(resourceStep < 9) {
			loadSprites(29, resourceStep++);
			drawLoading(resourceStep, 9, false, false, false);
			return;
		}
		loadFonts();
		loadStringSet(languagePath, 1);
		state = stateAfterFade;
		needsRedraw = true;
	}

	private static void releaseSprites(final int flag) {
		final boolean hudBit = (flag & 0x1) != 0;
		final boolean backgroundBit = (flag & 0x2) != 0;
		final boolean backdropBit = (flag & 0x4) != 0;
		final boolean hero = (flag & 0x8) != 0;
		final boolean cursorBit = (flag & 0x10) != 0;
		// Releasing the HUD group also drops the hero slots 14, 16, 24, 25 and 27 and resets timer
		// 1.
		if(hudBit) {
			GameCanvas.sprites[22] = null;
			GameCanvas.sprites[23] = null;
			GameCanvas.sprites[28] = null;
			GameCanvas.lockIcon = null;
			GameCanvas.easyClearIcon = null;
			GameCanvas.hardClearIcon = null;
			GameCanvas.selectMarker = null;
			GameCanvas.pickMarker = null;
			dropPalette(GameCanvas.textFont, 4);
			GameCanvas.markerImage = null;
			GameCanvas.sprites[16] = null;
			GameCanvas.sprites[24] = null;
			GameCanvas.sprites[25] = null;
			GameCanvas.sprites[27] = null;
			GameCanvas.sprites[14] = null;
			GameCanvas.mediumClearIcon = null;
			GameCanvas.iconAnimation = null;
			GameCanvas.arrows[0] = null;
			GameCanvas.arrows[1] = null;
			GameCanvas.hudAnimation = null;
			Sprite.clearGroup(1);
			Sprite.setGroup(1, 60);
		}
		if(backdropBit) {
			try {
					GameCanvas.menuBackground = null;
					dropPalette(GameCanvas.textFont, 2);
					dropPalette(GameCanvas.textFont, 3);
					if(SoundEngine.isChannelPlaying(0)) {
						SoundEngine.queueStop(0);
						SoundEngine.queueRelease();
						SoundEngine.releaseSound(13);
					}
			} catch (Exception ex) {
			}
		}
		if(hero) {
			GameCanvas.sprites[14] = null;
			GameCanvas.sprites[18] = null;
			GameCanvas.sprites[25] = null;
			GameCanvas.sprites[24] = null;
			GameCanvas.sprites[27] = null;
			GameCanvas.arrows[0] = null;
			GameCanvas.arrows[1] = null;
			GameCanvas.mediumClearIcon = null;

			// sprites[16] and hudAnimation are kept while a screen is loaded, because loadPack
			// and loadStoredPack build their banner sprite from hudAnimation.
			if(activePack.length() == 0) {
				GameCanvas.sprites[16] = null;
				GameCanvas.hudAnimation = null;
			}

			GameCanvas.iconAnimation = null;
			resetCards();
		}
		if(cursorBit) {
			GameCanvas.sprites[26] = null;
			
			for(int i = 0; i < 6; ++i)
				GameCanvas.arrowCursors[i] = null;

			dropPalette(GameCanvas.textFont, 0);
			dropPalette(GameCanvas.textFont, 1);
		}
		if(backgroundBit) {
			GameCanvas.sprites[19] = null;
			GameCanvas.sprites[31] = null;
			GameCanvas.sprites[21] = null;
			GameCanvas.sprites[20] = null;
			GameCanvas.avatarPreview = null;
			GameCanvas.nameBox = null;
		}
	}

	private static void clearSprites(final Object[] sprites) {
		for(int i = 0; i < sprites.length; ++i)
			sprites[i] = null;
	}

	private static void resetAll() {
		Sprite.clearGroup(0);
		Sprite.setGroup(0, 60);
		Sprite.clearGroup(1);
		Sprite.setGroup(1, 60);
		// Replaced with 40 empty slots, enough for every id used here, up to 33.
		GameCanvas.sprites = new Sprite[40];
		GameCanvas.markerImage = null;
		GameCanvas.menuBackground = null;
		GameCanvas.selectMarker = null;
		GameCanvas.lockIcon = null;
		GameCanvas.pickMarker = null;
		GameCanvas.easyClearIcon = null;
		GameCanvas.mediumClearIcon = null;
		GameCanvas.hardClearIcon = null;
		GameCanvas.avatarSprites = null;
		resetCards();
		GameObject.head = null;
		GameCanvas.dialogSprite = null;
		GameCanvas.textFont = null;
		GameCanvas.headingFont = null;
		GameCanvas.localizedFont = null;
		GameCanvas.iconAnimation = null;
		GameCanvas.bonusEffect = null;
		GameCanvas.hudAnimation = null;
		GameCanvas.scorePopup = null;
		clearSprites(menuSprites);
		clearSprites(arrowCursors);
		clearSprites(arrows);
		clearSprites(digitAnims);
		GameCanvas.boardAnimation = null;
		GameCanvas.effectEmitter = null;
		GameCanvas.midiPlayer = null;
		// Releases every sound id from 0 to 13, which covers the ids 8, 10, 11 and 13 used above.
		for(int i = 0; i < 14; ++i)
			SoundEngine.releaseSound(i);

		runCommand(-1);
		connection.abortConnection();
		connection.reset();
		activePack = "";
	}

   // Runs one frame of the current state and draws it.
   public final void paint(final Graphics canvasGraphics) {

      // A frame still in progress, or the suspended flag, makes this call return without drawing.
      // isRunning is cleared only at the very end, after the exception handler.
      if (suspended || isRunning) return;
      isRunning = true;

      // Key edges are snapshotted once per frame. Presses gathered since the last frame become
      // pressedKeys, and newKeys and releasedKeys restart at zero, so each press lands in one
      // frame's snapshot.
      pressedKeys = newKeys;
      heldKeys = downKeys;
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
         // becomes -1, so case -1 below calls SoundEngine.shutdown() in this same frame.
         if (LanguageSelector.pendingRequest != null) {
            platformRequest(LanguageSelector.pendingRequest);
            LanguageSelector.pendingRequest = null;
            state = -1;
         }


         switch (state) {
            case -1: {
               SoundEngine.shutdown();
               break;
            }
            case 0: {
               // Logo: load it once, then animate it until it ends
               if (sprites == null) sprites = new Sprite[40];
               // The first frame only loads; drawing starts on the next one.
               if (sprites[0] == null) {
                  loadLayer(0, "/13", 1, true);
                  avatarSprite = new SoundEngine(sprites[0], 120, 160);
                  avatarSprite.play(0, 1);
               } else if (!canvasReady) {
                  graphics.setColor(0);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  // Half of frameDelta is fed in, so the logo plays at half speed: a 40 ms frame
                  // advances it 20 ms.
                  avatarSprite.advance(frameDelta >> 1);
                  avatarSprite.render();
               } else break;

               // When the logo ends, its sprite and animation are dropped for collection.
               // phaseTimer is zeroed so state 5 loads its texts again. The 2.5 s sleep runs
               // inside paint with isRunning still true, so the last logo frame stays up and any
               // paint call in that time returns at once.
               if (avatarSprite.isFinished()) {
                  sprites[0] = null;
                  avatarSprite = null;
                  state = 1;
                  phaseTimer = 0;
                  needsRedraw = true;
                  Thread.sleep(2500L);
               }
               break;
            }
            case 1: {
               // Startup loading, one step per frame
               switch (loadStep) {
                  case 0: {
                     resourceStep = 0;
                     String appProperty;
                     // With the buy URL property present, an empty value or "0" disables buying.
                     // "1" enables it with buyOnly false, and any other value sets both flags.
                     // Without the property, both flags keep their current values.
                     if ((appProperty = midlet.getAppProperty("XPlayBuyURL")) != null) {
                        String buyUrl;
                        demoMode = (buyEnabled = (buyUrl = appProperty.trim()).length() > 0 && !buyUrl.equals("0"))
                                && !buyUrl.equals("1");
                     }
                     // Pack /1 holds two int arrays: entry 0 is the sine table and entry 1 the
                     // square root table. The pack is closed before any other is opened.
                     openResource("/1");
                     sineTable = (int[]) readObject(0);
                     sqrtTable = (int[]) readObject(1);
                     closeStream();
                     encoding = "ISO-8859-1";
                     // languageChoice[0] selects the language in state 5, and 0 picks countryEN.
                     languageChoice = new byte[1];
                     languageChoice[0] = (byte) 0;
                     if (sprites == null) sprites = new Sprite[40];
                     loadStep++;
                     break;
                  }

                  case 1: {
                     releaseEntities();
                     // The variant selects pack entry 3 + sparkleVariant. The game loader rolls it
                     // again in its step 4.
                     sparkleVariant = randomRange(0, 6);

                     openResource("/7");
                     sprites[32] = new Sprite();
                     sprites[32].load(readEntry(3 + sparkleVariant), 0);
                     closeStream();
                     dialogSprite = new SoundEngine(sprites[32], 0, 0);
                     dialogSprite.play(0, -1);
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

                     SoundEngine.startEngine(15);
                     loadStep++;
                     break;
                  }


                  case 4: {
                     // Character table, plus the extra characters kept in the record store
                     openResource("/14");
                     {
                        // Byte 0 of the table is the row stride, followed by rows of stride bytes.
                        // avatarIds takes the last byte of each row, at (r + 1) * stride. With
                        // stride 10 and 151 bytes there are 15 rows: row 0's value is at byte 10
                        // and row 14's at byte 150.
                        final byte[] table = (byte[]) readObject(0);
                        closeStream();
                        final byte stride = table[0];
                        final int rowTotal = (table.length - 1) / stride;

                        // If the record is missing or has at most one byte, packItemCount keeps its
                        // current value and no extra names are read.
                        byte[] extra = loadRecord("glIKTSepc");
                        int extraOffset = 0;
                        if (extra != null && extra.length > 1) {
                           extra = unpack(extra);
                           // The first int shifted right by 2, minus 3, gives the extra count: 20
                           // gives 5 - 3 = 2 entries. The second int plus 2 locates the stride
                           // byte of the extra rows.
                           packItemCount = (readInt(extra, 0) >> 2) - 2 - 1;
                           extraAvatarNames = ScreenController.parseNames(extra, packItemCount);
                           extraOffset = readInt(extra, 4) + 2;
                        }

                        avatarIds = new byte[rowTotal + packItemCount];
                        for (int r = 0; r < rowTotal; r++) {
                           avatarIds[r] = table[(r + 1) * stride];
                        }
                        if (packItemCount > 0) {
                           byte extraStride = extra[extraOffset];
                           // The offset advances by the stride before each read, so each value is
                           // the last byte of its row, as in the built-in table.
                           for (int r = 0; r < packItemCount; r++) {
                              extraOffset += extraStride;
                              avatarIds[rowTotal + r] = extra[extraOffset];
                           }
                        }
                        // The default is row 1's value; stored progress in step 5 may replace it.
                        avatarId = avatarIds[1];
                     }
                     loadStep++;
                     break;
                  }

                  case 5: {
                     // Stored settings and progress, or defaults when none are saved
                     byte[] settings;
                     // With no settings record, defaults apply. Otherwise byte 0 is the language
                     // index, byte 1 the volume, and byte 2 equal to 1 sets vibrationEnabled.
                     if ((settings = loadRecord("glIKTS")) == null) {
                        resetSettings();
                     } else {
                        languageIndex = settings[0];
                        setSoundVolume(settings[1]);
                        vibrationEnabled = (settings[2] == 1);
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
                        languageMenuVisited = progress[1] == 1;
                        levelProgress = progress[0];
                        // & 255 reads the byte as 0..255 instead of a signed value.
                        avatarId = progress[2] & 255;
                        avatarPalette = progress[3] & 255;

                        // A stored value the character table does not know falls back to the
                        // default from step 4.
                        if (findIndexOfValue(avatarId) < 0) avatarId = avatarIds[1];
                        packCode = (char) progress[4];
                        int nameLength;
                        // The name is decoded with the platform's default charset, and a length of
                        // 0 gives an empty name.
                        packName = (nameLength = (progress[5] & 255)) > 0 ? new String(progress, 6, nameLength) : "";
                        packTrackIndex = progress[66] & 255;
                        for (int k = 0; k < 25; k++) bitMasks[k] = readInt(progress, 67 + (k << 2));
                        progressMask1 = readLong(progress, 167);
                        progressMask2 = readLong(progress, 175);
                        progressMask3 = readLong(progress, 183);
                        genreFlagsA = (short) readShort(progress, 191);
                        genreFlagsB = (short) readShort(progress, 193);
                        genreFlagsC = (short) readShort(progress, 195);
                        genreFlagsD = (short) readShort(progress, 197);
                     }
                     loadStep++;
                     break;
                  }

                  case 6: {
                     midiPlayer = new MidiPlayer();
                     loadStep++;
                     break;
                  }

                  case 7: {
                     // Nine resource steps run one per frame with resourceStep 0..8. The tenth
                     // frame finishes loading.
                     if (resourceStep < 9) loadSprites(29, resourceStep++);
                     else {
                        loadFonts();
                        loadStep++;
                     }
                     break;
                  }

                  case 8: {
                     // loadStep goes back to 0 because the game loader in state 44 uses the same
                     // counter.
                     state = 5;
                     loadStep = 0;
                     // Unless already set, soundPromptAtStart takes the current soundEnabled and soundEnabled is
                     // cleared. State 7 later uses soundPromptAtStart to choose where to go.
                     if (!soundPromptAtStart) {
                        soundPromptAtStart = soundEnabled;
                        soundEnabled = false;
                     }
                     languageMenuEnabled = false;
                     LanguageSelector.init(midlet);
                     languageMenuEnabled = LanguageSelector.available;
                     // The index is the key number tested with isKeyHeld in state 35, and the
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
                     if (!languageMenuEnabled) removeEntry(15, 0);
                     if (!buyEnabled) removeEntry(17, 0);

                     vibrationEnabled = true;
                     break;
                  }

                  default:
                     break;
               }

               // Progress is shown out of 16 as step plus resource steps minus one. loadStep 7
               // with resourceStep 3 shows 9/16, and the frame that finishes step 7 shows 8 + 9 -
               // 1 = 16. Step 8 resets loadStep to 0, so nothing is drawn after that.
               if (loadStep > 0) drawLoading(loadStep + resourceStep - 1, 16, false, false, false);
               break;
            }

            case 2: {
               languagePath = "/EN";
               state = 4;
               commandStep = 0;
               break;
            }
            case 4: {
               // runCommand returns the next step. At 4, steps 5 and 6 run at once in this
               // frame; at -1, the program moves to state -1.
               commandStep = runCommand(commandStep);

               if (needsRedraw || canvasReady) {
                  graphics.setColor(0x000000);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  drawText(0, getText(22), canvasWidth / 2, canvasHeight / 2, 3);
                  needsRedraw = false;
               }
               if (commandStep == 4) {
                  state = 8;
                  needsRedraw = true;
                  runCommand(5);
                  runCommand(6);
               } else if (commandStep == -1) {
                  System.gc();
                  state = -1;
               }
               break;
            }

            case 5: {
               // Load the texts of the chosen language once, then wait for a key
               if (phaseTimer == 0) {
                  needsRedraw = true;
                  final StringBuffer stringBuffer = new StringBuffer().append("/");
                  String countryName;
                  switch (languageChoice[0]) {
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
                  loadStringSet(stringBuffer.append(countryName).toString(), 0);
                  mapTitle = getText(4);
                  phaseTimer++;
               }
               if (needsRedraw || canvasReady) {
                  graphics.setColor(0);
                  fillRect(0, 0, canvasWidth, canvasHeight);
                  final short[] lines = textFont.lineBreaks(getText(5), 220);
                  textFont.drawWrapped(graphics, getText(5), lines, canvasWidth >> 1, canvasHeight >> 1, 0, 10, 3);
                  needsRedraw = false;
               }
               // The text blinks about once a second. It is drawn in the second half of each
               // second, and in the first half a redraw is forced so it disappears.
               if (System.currentTimeMillis() % 1000L > 500L) drawTextSavedFont(0, getText(4), canvasWidth >> 1, 295, 3);
               else needsRedraw = true;

               if (isValidId(nextPressedKey())) {
                  state = 2;
                  needsRedraw = true;
               }
               break;
            }

            case 7: {
               // Both answers end the same way. If soundPromptAtStart was set in load step 8, state 4 runs
               // the language steps from 0; otherwise one stack entry is popped.
               switch (runMenuLevel()) {
                  case 24: {
                     if (soundEnabled) {
                        switchSoundOff();
                        soundSetting = 0;
                     }

                     if (soundPromptAtStart) {
                        state = 4;
                        commandStep = 0;
                     } else {
                        menuDepth--;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     soundPromptAtStart = false;
                     clearSoftKeys();
                     break;
                  }

                  case 25: {
                     // Sound 3 plays only when sound turns on here, not when it was already on.
                     if (!soundEnabled) {
                        final boolean soundWasOff = !soundEnabled;
                        soundEnabled = true;
                        if (soundWasOff) playSound(SOUND_CLICK);
                        soundSetting = 1;
                     }
                     if (soundPromptAtStart) {
                        state = 4;
                        commandStep = 0;
                     } else {
                        menuDepth--;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     soundPromptAtStart = false;
                     clearSoftKeys();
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
               initArrays();
               menuDepth = 0;
               menuStack[menuDepth] = 16;
               menuSelections[menuDepth] = 0;
               if (connection == null) connection = new ServiceSession(midlet);
               state = 16;
               openOnlineScreen(1);
               break;
            }

            case 9: {
               // Title picture, shown until a key is pressed
               if (titleImage == null) {
                  menuBackground = null;
                  System.gc();
                  openResource("/13");
                  {
                     final byte[] pictureData = readEntry(2);
                     closeStream();
                     System.gc();
                     titleImage = Image.createImage(pictureData, 0, pictureData.length);
                     System.gc();
                     SoundEngine.resumeWorker();
                     queueSound(13, 0, soundVolume, 7);
                  }
               }
               if (needsRedraw || canvasReady) {
                  drawImage(titleImage, 0, 0);
                  // The prompt shows on frames whose index ends in 6 to 9, so 4 of every 10.
                  if (frameIndex % 10 > 5) {
                     drawText(0, getText(23), canvasWidth / 2, canvasHeight - 10, 33);
                  }
                  needsRedraw = false;
               }
               // Set after drawing, so the title screen repaints on every frame.
               needsRedraw = true;
               if (isValidId(nextPressedKey())) {
                  initArrays();
                  menuDepth = 0;
                  // The stack drops to depth 0, and the program resumes at the state in the bottom
                  // row.
                  state = stateTable[menuStack[menuDepth]][0];
                  titleImage = null;
                  clearInput();

                  // Rows that are the same array as tileBytesA or tileBytesB are pointed at
                  // tileBytesB. Each match also sets its byte 4 to 2.
                  for (int i = 0; i < stateTable.length; i++) {
                     if (stateTable[i] == tileBytesA || stateTable[i] == tileBytesB) {
                        tileBytesB[4] = 2;
                        stateTable[i] = tileBytesB;
                     }
                  }

                  System.gc();
                  openResource("/13");
                  {
                     // The next picture is decoded now and kept in menuBackground.
                     final byte[] pictureData = readEntry(menuBackgroundBlock);
                     closeStream();
                     menuBackground = Image.createImage(pictureData, 0, pictureData.length);
                     System.gc();
                  }
               }
               break;
            }

            case 10: {
               // Main menu
               switch (runMenuLevel()) {
                  case 16:
                     chooseMessage();
                     menuIndex = 0;
                     if (connection == null) connection = new ServiceSession(midlet);
                     // The online menu opens only outside trial mode and with a service available.
                     // Otherwise the offline menu opens with demo mode off.
                     if (!loginDeclined && connection.isSessionReady()) {
                        openOnlineScreen(3);
                     } else {
                        directLogin = false;
                        openOnlineScreen(19);
                     }
                     break;

                  case 47:
                     cursor = 0;
                     countBits();
                     break;

                  case 15: {
                     state = 14;
                     break;
                  }

                  case 19:
                     scrollPosition = 0;
                     break;

                  case 20:
                     scrollPosition = 0;
                     loadStringSet(languagePath, 3);
                     break;

                  default:
                     break;
               }
               break;
            }

            case 11: {
               drawFrame();
               // Records gameState before this frame's mode update can change it.
               previousGameState = gameState;
               switch (gameMode) {
                  case 0:
                     updateFirstRound();
                     break;
                  case 1:
                     updateSecondRound();
                     break;
                  case 2:
                     updateFinalRound();
                     break;
                  case 3:
                     updateFirstTutorial();
                     break;

                  case 4:
                     // The phases below read the key again; clearInput at the end of the branch is
                     // what consumes it.
                     keyCode = nextPressedKey();
                     checkPause();
                     fastMode = true;
                     if (keyCode == 19) {
                        // Back key skips the tutorial
                        gameMode = 1;
                        gameState = 1;
                        phase = 1;
                        players[rivalPlayer].owner.playSequence(players[3].owner.idleSequence, -1);
                        players[0].owner.playSequence(players[0].owner.idleSequence, -1);
                        controller.active = false;
                        SoundEngine.queueStop(0);
                        SoundEngine.queueStop(0);
                        clearInput();
                        fastMode = false;
                     } else {
                        switch (gameState) {
                           case 0: {
                              // On the first tutorial frame, texts are emptied, blocks 0 and 2
                              // turn on and 1 and 3 off, and gameState moves to 1.
                              menuTexts = new String[4];
                              lastSecond = 9;
                              menuTexts[0] = menuTexts[1] = menuTexts[2] = menuTexts[3] = "";
                              gameState = 1;
                              effectEmitter.active = true;
                              controller.playSequence(1, -1);
                              phase = 0;
                              activeTimer = 9000;
                              blockEnabled[0] = true;
                              blockEnabled[1] = false;
                              blockEnabled[2] = true;
                              blockEnabled[3] = false;
                              introInputEnabled = false;
                              break;
                           }

                           case 1: {
                              updateIntro();
                              switch (phase) {

                                 case 0: {
                                    activeBlock = 0;
                                    // Phase 0 waits for confirm, then shows the bonusIcon and bonus
                                    // animations at (120, 115).
                                    if (isValidId(nextPressedKey())) {
                                       clearInput();
                                       phase++;
                                       activeTimer = 0;
                                       bonusIcon.play(1, -1);
                                       activeBlock = 5;
                                       bonusIcon.setPosition(120, 115);
                                       bonusEffect.setPosition(120, 115);
                                    }
                                    break;
                                 }

                                 case 1: {
                                    bonusIcon.render();
                                    bonusIcon.advance(frameDelta);
                                    bonusEffect.render();
                                    bonusEffect.advance(frameDelta);
                                    // Confirm in phase 1 ends the tutorial and continues in mode 1
                                    // at gameState 1.
                                    if (isValidId(nextPressedKey())) {
                                       positionSprites();
                                       clearInput();
                                       bonusIcon.render();
                                       bonusIcon.advance(frameDelta);
                                       gameMode = 1;
                                       gameState = 1;
                                       bonusIcon.play(0, -1);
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
                              if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
                                 currentBoard.focusIndex = -1;
                                 currentBoard.active = true;
                                 gameState = 10;
                                 clearInput();
                              }
                              break;
                           }

                           default:
                              break;
                        }
                        // Any key read this frame is consumed, so it cannot act again on the next
                        // frame.
                        if (keyCode != -1) clearInput();
                     }
                     break;

                  case 5:
                     keyCode = nextPressedKey();
                     checkPause();
                     if (keyCode == 19) {
                        // Back key skips the introduction
                        gameMode = 2;
                        gameState = 1;
                        phase = 3;
                        players[0].owner.playSequence(players[0].owner.idleSequence, -1);
                        controller.active = true;
                        SoundEngine.queueStop(0);
                        SoundEngine.queueStop(0);
                        clearInput();
                        fastMode = false;
                     } else {
                        // The bonus runs while gameState is 9 until bonusActive is set.
                        if (gameState == 9 && !bonusActive) {
                           updateDigitDisplays();
                           drawProgressBar(-1, -1);
                        }
                        switch (gameState) {
                           case 0: {
                              reloadLevel(true);
                              playTrack(false);
                              correctCount = 0;
                              missCount = 0;
                              controller.active = true;
                              effectEmitter.active = true;
                              phase = 0;
                              activeIndex = 0;
                              gameState = 1;
                              controller.playSequence(1, -1);
                              break;
                           }

                           case 1: {

                              switch (phase) {
                                 case 0: {
                                    if (isValidId(nextPressedKey())) {
                                       phase++;
                                       bonusIcon.play(1, -1);
                                       bonusIcon.setPosition(120, 115);
                                       bonusEffect.setPosition(120, 115);
                                    }
                                    break;
                                 }

                                 case 1: {

                                    bonusEffect.render();
                                    bonusEffect.advance(frameDelta);
                                    bonusIcon.render();
                                    bonusIcon.advance(frameDelta);
                                    if (isValidId(nextPressedKey())) {
                                       positionSprites();
                                       phase++;
                                    }
                                    break;
                                 }

                                 // The last phase of the introduction clears the hint and bonus
                                 // flags and moves play to mode 2.
                                 case 2: {
                                    bonusUsed = false;
                                    bonusActive = false;
                                    reloadLevel(true);
                                    gameMode = 2;
                                    gameState = 1;
                                    phase = 0;
                                    controller.active = true;
                                    controller.playSequence(1, -1);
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
                              if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
                                 currentBoard.focusIndex = -1;
                                 currentBoard.active = true;
                                 gameState = 10;
                                 clearInput();
                              }
                              break;
                           }

                           default:
                              break;
                        }
                        if (keyCode != -1) clearInput();
                     }
                     break;

                  case 6:
                     updateQuickPlay();
                     break;

                  case 7:
                     updateStoryMode();
                     break;

                  default:
                     break;
               }
               // All entities update after the mode logic, whichever mode ran.
               GameObject.tickAll(-1);
               break;
            }

            case 12: {
               switch (runMenuLevel()) {
                  case 40:
                     chooseMessage();
                     // In mode 0, before progress reaches 3, play goes to state 42 on easy with
                     // company code 'a'.
                     if (gameMode == 0 && levelProgress < 3) {
                        currentLevel = -1;
                        resourceStep = 0;
                        state = 42;
                        difficultyLevel = 1;
                        beginnerMode = true;
                        trackCode = 'a';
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
               switch (runMenuLevel()) {
                  case 7:
                     // Saves the dialog's choice at the current stack depth.
                     menuSelections[menuDepth] = soundSetting;
                     break;

                  case 29:
                     menuSelections[menuDepth] = soundSetting;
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
               SoundEngine.stopAllChannels();
               prepareLanguageMenu();
               // The first visit marks setup as done and saves at once.
               if (!languageMenuVisited) {
                  languageMenuVisited = true;
                  saveProgress();
               }
               break;
            }

            case 16:
            case 17: {
               ScreenController.update();
               ScreenController.paint(graphics);
               // ScreenController may switch state, and the new screen starts with a full redraw.
               if (state != 16 && state != 17) needsRedraw = true;
               break;
            }
            // Falls through on purpose: the entry frame sets the flag and draws state 19 at once.
            case 18: {
               state = 19;
               needsRedraw = true;
            }
            case 19: {
               drawHelp(1);
               if ((keyCode = nextPressedKey()) != -1) {
                  // Back pops one stack entry. Any key is consumed.
                  if (keyCode == 19) {
                     needsRedraw = true;
                     menuDepth--;
                     state = stateTable[menuStack[menuDepth]][0];
                  }
                  clearInput();
               }
               setSoftKeys(-1, 2);
               drawSoftKeys();
               break;
            }
            case 20: {
               drawCredits();
               break;
            }

            case 21: {
               switch (runMenuLevel()) {
                  case 24:
                     // Answer 24 drops two stack entries.
                     menuDepth -= 2;
                     state = stateTable[menuStack[menuDepth]][0];
                     break;
                  case 25:
                     commandStep = -commandStep;
                     state = 4;
                     break;
                  default:
                     break;
               }
               break;
            }
            case 22: {
               switch (runMenuLevel()) {
                  // Falls through into 24 on purpose. createDefaultRecord runs before
                  // resetProgress, so the separate record keeps the old progress and not the
                  // defaults.
                  case 25: {
                     // Reset settings and progress, keeping the sound setting
                     boolean savedLoaded = soundEnabled;
                     resetSettings();
                     soundEnabled = savedLoaded;
                     saveRecord("glIKTSlb", createDefaultRecord());
                     resetProgress();
                     saveProgress();
                  }
                  case 24:
                     menuDepth -= 2;
                     state = stateTable[menuStack[menuDepth]][0];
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

               initArrays();

               // When paused, the top stack row becomes 13 and the pause menu opens; otherwise the
               // main menu opens.
               if (paused) {
                  menuStack[menuDepth] = 13;
                  state = 26;
               } else {
                  state = 10;
                  restartSound();
               }
               needsRedraw = true;
               break;
            }
            case 26: {
               // Pause menu: pausePage is the page, pauseRow the selected row

               if (canvasReady && (pausePage == 6 || pausePage == 0)) {
                  // On a fresh canvas, pages 0 and 6 restart at their first row.
                  pauseRow = 0;
               }

               if (needsRedraw || menuChanged || canvasReady) {

                  // Only a full redraw clears the frame; a redraw for animation alone paints over
                  // the previous one.
                  if (canvasReady || needsRedraw) drawFrame();
                  setClip(0, 0, 240, 320);
                  if (pausePage == 4) {
                     drawHelp(2);
                  } else {
                     drawPanelsOfHeight(130);
                     drawOption(getText(menuTitleId), canvasWidth >> 1, 8, 1);

                     int itemCount;
                     int top;
                     // Rows are 13 px apart, and top = 126 - (min(n, 5) - 1) * 6 - 5. With 4 rows
                     // they sit at 103, 116, 129 and 142.
                     top = (126 - (((Math.min((itemCount = pausePageSizes[pausePage]), 5)) - 1) * 6)) - 5;

                     int offset = 0;
                     for (int m = 0; m < pausePageSizes[pausePage]; m++) {
                        graphics.setColor(4204448);

                        if (pauseRow == m) {
                           fillRect(50, top + offset - 1, canvasWidth - 100, 11);
                           arrows[0].getSequence().drawFrame(graphics, 0, 50, top + offset + 5);
                           arrows[1].getSequence().drawFrame(graphics, 1, canvasWidth - 50, top + offset + 4);
                        }
                        drawText(pauseRow == m ? 1 : 0, getText(menuTitleId + 1 + m), canvasWidth >> 1, top + offset, 17);
                        offset += 13;
                     }
                  }
                  graphics.setColor(0x000000);
                  // The soft-key strip at y 300..319 is cleared before the labels are drawn.
                  fillRect(0, 300, 240, 20);
                  setSoftKeys(leftSoftKey, rightSoftKey);
                  drawSoftKeys();
                  menuChanged = false;
                  needsRedraw = false;
               }

               // Keys 1 and 2 move the row with wrap-around, except on page 4, which keeps it. 18
               // and 5 confirm, and 19 goes back.
               if ((keyCode = nextPressedKey()) >= 0) {
                  if (keyCode == 1) {
                     if (pausePage != 4) pauseRow--;
                     if (pauseRow < 0) pauseRow = pausePageSizes[pausePage] - 1;
                  } else if (keyCode == 2) {
                     if (pausePage != 4) pauseRow++;
                     if (pauseRow > pausePageSizes[pausePage] - 1) pauseRow = 0;
                  } else {
                     switch (pausePage) {
                        case 0: {
                           if (keyCode == 18 || keyCode == 5) {
                              boolean playClick = true;
                              // Rows are counted from 1 here.
                              switch (pauseRow + 1) {
                                 case 1:

                                    paused = false;
                                    // Resume returns to the state saved in resumeState. Game states 7,
                                    // 8, 9, 10 and 22 wait at gameState 34 for key 5; any other
                                    // reopens the paused screen.
                                    state = resumeState;

                                    if (gameState != 7 && gameState != 8 && gameState != 10 && gameState != 22 && gameState != 9) {
                                       queueSound(lastSoundId, 1, soundVolume, 7);
                                       playClick = false;
                                    } else {
                                       gameState = 34;
                                    }
                                    switch (gameState) {
                                       case 15:
                                       case 16:
                                          queueSound(14, 0, soundVolume, 0);
                                          playClick = false;
                                          break;
                                       default:
                                          break;
                                    }
                                    break;

                                 // Rows 2 and 5 both open confirmation page 6. exitSelected
                                 // records which one, so page 6 either leaves or restarts.
                                 case 2:
                                    exitSelected = false;
                                    pauseRow = 0;
                                    menuTitleId = 42;
                                    pausePage = 6;
                                    break;

                                 case 3: {
                                    menuTitleId = 31;
                                    pausePage = 3;
                                    pauseRow = 0;
                                    break;
                                 }

                                 case 4: {
                                    pausePage = 4;
                                    needsRedraw = true;
                                    leftSoftKey = -1;
                                    rightSoftKey = 2;
                                    break;
                                 }
                                 case 5:
                                    exitSelected = true;
                                    pauseRow = 0;
                                    menuTitleId = 42;
                                    pausePage = 6;
                                    break;

                                 default:
                                    break;
                              }
                              // Plays the click for every choice except a resume that reopened a
                              // screen.
                              if (playClick) playSound(SOUND_CLICK);
                              keyCode = 0;
                           } else if (keyCode == 19) {
                              paused = false;
                              state = resumeState;
                              if (gameState != 7 && gameState != 8 && gameState != 10 && gameState != 11
                                      && gameState != 22 && gameState != 9) {
                                 queueSound(lastSoundId, 1, soundVolume, 7);
                              } else {
                                 gameState = 34;
                              }
                           }
                           break;
                        }

                        case 3: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 opens the sound page 8; other rows open page 7.
                              if (pauseRow == 0) {
                                 pausePage = 8;
                                 menuTitleId = 670;
                              } else {
                                 pausePage = 7;
                                 menuTitleId = 39;
                                 pauseRow = 0;
                              }
                              playSound(SOUND_CLICK);
                           } else if (keyCode == 19) {
                              menuTitleId = 25;
                              pausePage = 0;
                              pauseRow = 0;
                           }
                           break;
                        }

                        case 4: {
                           if (keyCode == 19) {
                              positionSprites();
                              menuTitleId = 25;
                              leftSoftKey = 0;
                              rightSoftKey = 2;
                              pausePage = 0;
                              pauseRow = 0;
                              needsRedraw = true;
                           }
                           break;
                        }

                        case 6: {
                           if (keyCode == 18 || keyCode == 5) {
                              if (pauseRow == 1) {
                                 if (exitSelected) {
                                    commandStep = -commandStep;
                                    state = 4;
                                 } else {
                                    // Restart drops the stack to depth 0, and the transition in
                                    // state 9999 leads to the bottom row's state after a fade.
                                    menuDepth = 0;
                                    stateAfterFade = stateTable[menuStack[menuDepth]][0];
                                    state = 9999;
                                    resourceStep = 0;
                                    paused = false;
                                    startFade(-1, 0);
                                    needsRedraw = true;
                                 }
                              } else {
                                 menuTitleId = 25;
                                 pausePage = 0;
                              }
                              playSound(SOUND_CLICK);
                           } else if (keyCode == 19) {
                              menuTitleId = 25;
                              pausePage = 0;
                              pauseRow = 0;
                           }
                           break;
                        }

                        case 7: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 turns the flag on and any other row turns it off. The
                              // vibration runs either way.
                              vibrationEnabled = pauseRow == 0;
                              vibrate(300);
                              menuTitleId = 31;
                              pausePage = 3;
                              pauseRow = 0;
                              playSound(SOUND_CLICK);
                           } else if (keyCode == 19) {
                              menuTitleId = 31;
                              pausePage = 3;
                              pauseRow = 0;
                           }
                           break;
                        }
                        case 8: {
                           if (keyCode == 18 || keyCode == 5) {
                              // Row 0 turns music off. Rows 1..3 set volume 33, 66 or 100 and
                              // switch sound on.
                              if (pauseRow == 0) {
                                 switchSoundOff();
                              } else {
                                 setSoundVolume(pauseRow == 1 ? 33 : pauseRow == 2 ? 66 : 100);
                                 switchSoundOff();
                                 soundEnabled = true;
                                 playSound(SOUND_CLICK);
                              }
                              menuTitleId = 31;
                              pausePage = 3;
                              pauseRow = 0;
                              playSound(SOUND_CLICK);
                           } else if (keyCode == 19) {
                              menuTitleId = 31;
                              pausePage = 3;
                              pauseRow = 0;
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
                  // Any key marks the menu for redraw on the next frame.
                  menuChanged = true;
                  clearInput();
               }
               break;
            }

            case 27: {
               runMenuLevel();
               break;
            }

            case 28: {
               switch (runMenuLevel()) {
                  case 24:
                     menuDepth -= 2;
                     state = stateTable[menuStack[menuDepth]][0];
                     break;
                  case 25:
                     // Confirm leaves through the transition to state 23.
                     state = 9999;
                     stateAfterFade = 23;
                     resourceStep = 0;
                     break;
                  default:
                     break;
               }
               break;
            }

            case 29: {
               // Sound setup
               switch (runMenuLevel()) {
                  case 24:
                     if (soundEnabled) {
                        switchSoundOff();
                        soundSetting = 0;
                     }
                     // Depth 1 means the dialog came straight from startup, so the title screen
                     // follows; otherwise two entries are popped.
                     if (menuDepth == 1) {
                        state = 9;
                     } else {
                        menuDepth -= 2;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     clearSoftKeys();
                     break;
                  case 25:
                     switchSoundOff();
                     soundEnabled = true;
                     SoundEngine.loadNamedSound("/3", 3);
                     playSound(SOUND_CLICK);
                     SoundEngine.resumeWorker();
                     soundSetting = 1;
                     if (menuDepth == 1) {
                        state = 9;
                     } else {
                        menuDepth -= 2;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     clearSoftKeys();
                     break;
                  case 31:
                     soundSetting = 0;
                     if (soundEnabled) {
                        switchSoundOff();
                     }

                     if (menuDepth == 1) {
                        state = 9;
                     } else {
                        menuDepth -= 2;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     clearSoftKeys();
                     break;
                  case 32:
                  case 33:
                  case 34:
                     switchSoundOff();
                     soundEnabled = true;

                     setSoundVolume(state == 32 ? 33 : state == 33 ? 66 : 100);
                     soundSetting = state == 32 ? 1 : state == 33 ? 2 : 3;
                     SoundEngine.loadNamedSound("/3", 3);
                     playSound(SOUND_CLICK);
                     SoundEngine.resumeWorker();
                     queueSound(13, 0, soundVolume, 7);
                     SoundEngine.resumeWorker();

                     if (menuDepth == 1) {
                        state = 9;
                     } else {
                        menuDepth -= 2;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                     clearSoftKeys();
                     break;

                  default:
                     break;
               }
               break;
            }

            case 30: {
               switch (runMenuLevel()) {
                  case 24:
                  case 25: {
                     vibrationEnabled = state == 25;
                     vibrate(300);
                     clearSoftKeys();
                     menuDepth -= 2;
                     state = stateTable[menuStack[menuDepth]][0];
                     break;
                  }
                  default:
                     break;
               }
               break;
            }

            case 35: {
               // Language selection: translate the pressed keys for the selector
               int buttonId = 0;
               // The last held key in index order wins. Every held key is released, so it is not
               // seen again.
               for (int k = 0; k != keyMap.length; k++) {
                  if (isKeyHeld(k)) {
                     buttonId = keyMap[k];
                     clearOnKey(k);
                  }
               }
               // Keys 18 and 19 override the table, and 18 also releases key 5.
               if (isKeyHeld(18)) {
                  buttonId = 25;
                  clearOnKey(5);
                  clearOnKey(18);
               } else if (isKeyHeld(19)) {
                  buttonId = 26;
                  clearOnKey(19);
               }

               LanguageSelector.paint(graphics);
               // When the selector closes, the stack resets and the transition leads to the main
               // menu.
               if (LanguageSelector.handleKey(buttonId)) {
                  state = 9999;
                  stateAfterFade = 10;
                  resourceStep = 0;
                  menuDepth = 0;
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
               handleMenuKeys(38);
               drawChoiceMenu(38);
               break;
            }

            case 39: {
               // Level selector
               drawLevelList();
               if ((keyCode = nextPressedKey()) == 1) {
                  // cursor wraps within listStart..listEnd - 1.
                  if (--cursor < listStart) cursor = listEnd - 1;
                  loadLevelEntries();
                  if (cursor != 49) {
                  }
               } else if (keyCode == 2) {
                  if (++cursor >= listEnd) cursor = listStart;
                  loadLevelEntries();
                  if (cursor != 49) {
                  }
               } else if (keyCode == 18 || keyCode == 5) {

                  chooseMessage();

                  // The level text is 269 + id. The first character of its token 8 is the code
                  // that picks the level pack in state 44.
                  levelId = cursor;
                  levelData = getText(269 + levelId);
                  state = 41;
                  needsRedraw = true;
                  gameMode = 7;
                  gameState = 0;
                  levelName = scenarioName(cursor);
                  cursor = 0;
                  trackCode = pickField(levelData, 8).charAt(0);
                  if (levelId == 27 || levelId == 45) {
                     // These levels pick their company at random
                     trackCode = "0789pk".charAt(randomRange(0, 9));
                  }
                  levelTimeLeft = -1;
                  playSound(SOUND_CLICK);
               } else if (keyCode == 19) {
                  state = 38;
                  // Back returns to the text screen with cursor = listStart / 7, so a listStart of
                  // 14 gives 2.
                  cursor = listStart / 7;
                  needsRedraw = true;
               }

               if (keyCode != -1) clearInput();
               break;
            }
            case 40:
            case 41: {
               handleMenuKeys(state);
               drawChoiceMenu(state);
               break;
            }

            case 42: {
               updateAvatarSelect();
               break;
            }
            case 43: {
               try {
                  // The break inside try leaves the whole case, so the routing below runs only on
                  // the frame that finishes loading. Exceptions during loading are swallowed, and
                  // routing still runs.
                  if (resourceStep < 9) {
                     loadSprites(9, resourceStep++);
                     drawLoading(resourceStep, 9, false, true, true);
                     break;
                  }
                  drawLoading(9, 9, false, true, true);
                  loadFonts();
               } catch (final Exception ignored) {
               }
               // With a login result of -1, early mode 0 goes to state 12 at depth 1; any other
               // result opens online menu 5.
               if (actionCode == -1) {
                  if (levelProgress < 3 && gameMode == 0) {
                     state = 12;
                     menuDepth = 1;
                     menuSelections[menuDepth] = 0;
                  } else state = 41;
               } else {
                  state = 16;
                  openOnlineScreen(5);
                  cursor = 1;
               }
               break;
            }

            case 44: {
               // Game loading, one step per frame
               final int[] createArgs = {0, 0, 0};
               songCount = -1;
               switch (loadStep) {
                  case 0: {
                     try {
                        // Menu sprites and sprites 10..12 are freed before the game sounds load. A
                        // failure here is ignored and loading continues.
                        unloadPack();
                        sprites[10] = null;
                        sprites[11] = null;
                        sprites[12] = null;
                        System.gc();
                        SoundEngine.loadNamedSound("/3", 0);
                        SoundEngine.loadNamedSound("/3", 1);
                        SoundEngine.loadNamedSound("/3", 2);
                        SoundEngine.loadNamedSound("/3", 3);
                        SoundEngine.loadNamedSound("/3", 12);
                        SoundEngine.queuePrepare(0, 1);
                     } catch (final Exception ignored) {
                     }

                     loadStep++;
                     break;
                  }

                  case 1: {
                     loadSprites(8, -1);
                     loadStep++;
                     break;
                  }

                  case 2: {
                     // This is compared first, so the home level wins when packCode equals
                     // one of the codes below. Each letter and digit pair selects the same pack.
                     if (trackCode == packCode) {
                        loadStoredPack();
                     } else {
                        switch (trackCode) {
                           case 'r':
                           case '0':
                              textPalette = 8;
                              loadPack("/11", 4, 7, 8, 3);
                              break;
                           case 'k':
                           case '9':
                              textPalette = 7;
                              loadPack("/10", 4, 6, 7, 2);
                              break;
                           case 'p':
                           case '8':
                              textPalette = 6;
                              loadPack("/9", 6, 5, 6, 1);
                              break;
                           case 'e':
                           case 'a':
                              textPalette = 9;
                              loadPack("/12", 6, 8, 9, 4);
                              break;
                           case 'd':
                           case '7':
                              textPalette = 5;
                              loadPack("/8", 1, 4, 5, 0);
                              break;
                           default:
                              break;
                        }
                     }

                     loadStep++;
                     break;
                  }

                  case 3: {
                     runCommand(3);
                     midiPlayer = new MidiPlayer();

                     hudAnimation.setPosition(120, 60);

                     // createArgs holds {first value, x, y}, and the same array is refilled before every
                     // create.
                     createArgs[0] = 0;
                     createArgs[1] = 60 + 54;
                     createArgs[2] = 302;
                     controller = GameObject.create(3, sprites[15], createArgs);
                     controller.active = false;

                     createArgs[0] = 0;
                     createArgs[1] = 0;
                     createArgs[2] = 0;
                     carriers[0] = GameObject.create(3, sprites[18], createArgs);
                     carriers[0].active = false;
                     carriers[2] = GameObject.create(3, sprites[18], createArgs);
                     carriers[2].active = false;

                     createArgs[0] = 6;
                     createArgs[1] = 60 + 139;
                     createArgs[2] = 291;
                     cardEntities[3] = GameObject.create(4, sprites[5], createArgs);
                     // A card's stats[0] shifts its player sprite sideways in step 4.
                     cardEntities[3].stats[0] = 10;
                     createArgs[0] = 0;
                     createArgs[1] = -19 + 60;
                     createArgs[2] = 291;
                     cardEntities[0] = GameObject.create(4, sprites[5], createArgs);
                     cardEntities[0].stats[0] = -10;
                     createArgs[0] = 2;
                     createArgs[1] = 32 + 60;
                     createArgs[2] = 282;
                     cardEntities[1] = GameObject.create(4, sprites[5], createArgs);
                     cardEntities[1].stats[0] = -9;
                     createArgs[0] = 4;
                     createArgs[1] = 85 + 60;

                     createArgs[2] = 282;
                     cardEntities[2] = GameObject.create(4, sprites[5], createArgs);
                     cardEntities[2].stats[0] = 10;

                     loadStep++;
                     break;
                  }

                  case 4: {
                     // Players: own stats from the score table, opponents stored or generated
                     final byte[] scores = loadScoreTable();
                     final int[] ownStats = new int[14];
                     // ownStats takes the values unpacked from the int at 350 in its first slots.
                     // The shorts at 0, 35, ..., 315 go into slots 3..12, and slot 13 defaults to
                     // 500.
                     unpackValues(readInt(scores, 350), ownStats);
                     int idx = 3;
                     for (int k = 0; k < 350; k += 35) ownStats[idx++] = readShort(scores, k);
                     ownStats[idx] = 500;
                     if (packCode != ' ') {
                        // Rows from byte 425 are 98 bytes apart. The row whose byte equals
                        // packCode supplies slot 13 from the short 35 bytes before it. A
                        // space separator keeps 500.
                        for (int k = 425; k < scores.length; k += 98) {
                           if ((char) scores[k] == packCode) {
                              ownStats[idx] = readShort(scores, k - 35);
                              break;
                           }
                        }
                     }
                     // Row 0 holds the player's 20 values, with slots 8..13 at zero. Rows 1..3 are
                     // built only for opponents without stored stats.
                     final int[][] statRows = {
                             {ownStats[9], ownStats[11], ownStats[12], ownStats[10], ownStats[8], ownStats[7],
                                     ownStats[13], ownStats[6], 0, 0, 0, 0, 0, 0, ownStats[3], ownStats[4], ownStats[5],
                                     ownStats[0], ownStats[1], ownStats[2]},
                             null,
                             null,
                             null
                     };
                     // generateAny means at least one opponent must be generated. anyStored means at
                     // least one has stored stats.
                     final boolean generateAny = opponentStats[0] == null || opponentStats[1] == null || opponentStats[2] == null;
                     final boolean anyStored = opponentStats[0] != null || opponentStats[1] != null || opponentStats[2] != null;
                     int[] characterIds;
                     if (anyStored) {
                        characterIds = new int[3];
                        for (int k = 0; k < 3; k++) {
                           characterIds[k] = -1;
                           if (opponentStats[k] != null && findIndexOfValue(opponentStats[k][20]) >= 0) {
                              characterIds[k] = opponentStats[k][20];
                           }
                        }
                        for (int k = 0; k < 3; k++) {
                           if (opponentStats[k] != null && characterIds[k] == -1) {
                              final int stored = opponentStats[k][20];
                              // A stored id the table does not know maps to a default row: id % 5
                              // below 64, otherwise id % 10 + 5. So 12 gives row 2 and 70 gives
                              // row 5.
                              final int fallbackRow = stored < 64 ? stored % 5 : stored % 10 + 5;
                              characterIds[k] = avatarIds[fallbackRow];
                           }
                        }
                        if (generateAny) {
                           final int[] picked = pickRandomIndices(avatarId, 3, true, true);
                           int next = 0;
                           // Each missing slot takes the first picked id not yet used. An assigned
                           // id is then in characterIds, so the scan skips it for later slots.
                           for (int k = 0; k < 3; k++) {
                              if (characterIds[k] == -1) {
                                 while (next < 3 && (picked[next] == characterIds[0] || picked[next] == characterIds[1] || picked[next] == characterIds[2])) next++;
                                 characterIds[k] = picked[next];
                              }
                           }
                        }
                     } else {
                        characterIds = pickRandomIndices(avatarId, 3, true, true);
                     }
                     if (generateAny) {
                        openResource("/14");
                        final byte[] table = (byte[]) readObject(0);
                        closeStream();
                        final byte stride = table[0];
                        byte[] extra = null;
                        for (int k = 0; k < 3; k++) {
                           if (opponentStats[k] == null) {
                              final int row = k + 1;
                              final int id = findIndexOfValue(characterIds[k]);
                              statRows[row] = new int[20];
                              byte[] rowSource;
                              int offset;
                              // Ids from 15 up are extra characters from the record store, laid
                              // out with the built-in stride.
                              if (id >= 15) {
                                 // Character from the record store
                                 if (extra == null && (extra = loadRecord("glIKTSepc")) != null && extra.length > 1) {
                                    extra = unpack(extra);
                                 }
                                 playerNames[row] = extraAvatarNames[id - 15];
                                 rowSource = extra;
                                 offset = readInt(extra, 4) + 3 + (id - 15) * stride;
                              } else {
                                 // Built-in character
                                 playerNames[row] = getText(id < 5 ? id + 55 : id + 66);
                                 rowSource = table;
                                 offset = 1 + id * stride;
                              }

                              int j;
                              // Each row supplies 14 bytes scaled by 10: 8 go into slots 0..7 and
                              // 6 into slots 14..19, with 8..13 set to 500. A byte of 45 becomes
                              // 450.
                              for (j = 0; j < 8; j++) statRows[row][j] = rowSource[offset++] * 10;
                              for (; j < 14; j++) statRows[row][j] = 500;
                              for (; j <= 19; j++) statRows[row][j] = rowSource[offset++] * 10;
                           }
                        }
                     }
                     loadSprites(characterIds);
                     openResource("/7");
                     loadSpriteSlot(6, 0, true, false);
                     loadSpriteSlot(29, 1, true, false);
                     loadSpriteSlot(7, 2, true, false);
                     sparkleVariant = randomRange(0, 6);
                     loadSpriteSlot(32, 3 + sparkleVariant, true, true);

                     dialogSprite = new SoundEngine(sprites[32], 0, 0);
                     dialogSprite.play(0, -1);
                     scorePopup = new SoundEngine(sprites[7], 0, 0);
                     scorePopup.play(0, 1);
                     // x is 225, or 175 in mode 6.
                     bonusEffect = new SoundEngine(sprites[7], 255 - 30 + (gameMode == 6 ? -50 : 0), 305);
                     bonusEffect.play(2, -1);
                     songNames = new String[100][2];
                     songInfo = new byte[100][8];
                     songData = new byte[20][];

                     int averageLevel = 0;
                     if (generateAny) {
                        // Generated opponents get the average level of the acting players
                        int divisor = 1;
                        int column = digitValue(trackCode);
                        int total;
                        if (column >= 0) {
                           if (column == 0) {
                              total = ownStats[6];
                           } else {
                              total = ownStats[3 + (column - 7)];
                           }
                           column += 7;
                        } else {
                           // The category order matches the first seven slots of row 0, so the
                           // player's value and stats[column] describe the same slot. Company 0
                           // likewise maps to slot 7, which holds ownStats[6].
                           final int[] categorySlots = {9, 11, 12, 10, 8, 7, 13};
                           column = categoryIndex(trackCode);
                           total = ownStats[categorySlots[column]];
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
                        averageLevel = total / divisor;
                        if (difficultyLevel == 1) {
                           //easy
                           averageLevel -= 100;
                           if (averageLevel < 0) {
                              averageLevel = 0;
                           }
                        } else if (difficultyLevel == 3) {
                           //hard
                           averageLevel += 100;
                           if (averageLevel > 1000) {
                              averageLevel = 1000;
                           }
                        }
                     }
                     // Each player sits at its card's x plus the card offset, 5 px above the card.
                     // Card and player point at each other through owner.
                     for (int k = 0; k < 4; k++) {
                        createArgs[0] = 0;
                        createArgs[1] = cardEntities[k].screenX + cardEntities[k].stats[0];
                        createArgs[2] = cardEntities[k].screenY - 5;
                        players[k] = GameObject.create(3, sprites[k + 9], createArgs);
                        if (k != 0 && opponentStats[k - 1] != null) {
                           players[k].loadStats(opponentStats[k - 1]);
                        } else {
                           // statRows[k] exists exactly when opponentStats[k - 1] is null, the only
                           // case that reads it. Player 0 never passes through scaleCurve.
                           if (k != 0) scaleCurve(statRows[k], averageLevel);
                           players[k].loadStats(statRows[k]);
                        }
                        cardEntities[k].owner = players[k];
                        players[k].owner = cardEntities[k];
                     }
                     swapPartners(players[0], cardEntities[1]);
                     loadStep++;
                     break;
                  }

                  case 5: {

                     flashEffect = GameObject.create(6, sprites[7], null);
                     flashEffect.active = true;
                     cursorHelper = GameObject.create(6, sprites[7], null);
                     cursorHelper.active = true;

                     createArgs[0] = 0;
                     createArgs[1] = -20 + cardEntities[0].screenX;
                     createArgs[2] = -24 + cardEntities[0].screenY;
                     // Arrows sit 20 px outside their card and 24 px above it, and stats[0]
                     // holds the seat 0..3.
                     arrowEntities[0] = GameObject.create(2, sprites[4], createArgs);
                     arrowEntities[0].owner = cardEntities[0];
                     arrowEntities[0].stats[0] = 0;

                     createArgs[0] = 0;
                     createArgs[1] = 20 + cardEntities[3].screenX;
                     createArgs[2] = -24 + cardEntities[3].screenY;
                     arrowEntities[3] = GameObject.create(2, sprites[4], createArgs);
                     arrowEntities[3].owner = cardEntities[3];
                     arrowEntities[3].stats[0] = 3;


                     createArgs[0] = 0;
                     createArgs[1] = 0;
                     createArgs[2] = 0;
                     carriers[1] = GameObject.create(3, sprites[18], createArgs);
                     carriers[1].active = false;
                     carriers[3] = GameObject.create(3, sprites[18], createArgs);
                     carriers[3].active = false;


                     createArgs[0] = 0;
                     createArgs[1] = -20 + cardEntities[1].screenX;
                     createArgs[2] = -24 + cardEntities[1].screenY;
                     arrowEntities[1] = GameObject.create(2, sprites[4], createArgs);
                     arrowEntities[1].owner = cardEntities[1];
                     arrowEntities[1].stats[0] = 1;
                     createArgs[0] = 0;
                     createArgs[1] = 20 + cardEntities[2].screenX;
                     createArgs[2] = -24 + cardEntities[2].screenY;
                     arrowEntities[2] = GameObject.create(2, sprites[4], createArgs);
                     arrowEntities[2].owner = cardEntities[2];
                     arrowEntities[2].stats[0] = 2;

                     resetGame();
                     loadStep++;
                     break;
                  }

                  case 6: {

                     // The finished loader waits for confirm before the game entities are made and
                     // play starts in state 11.
                     if (isValidId(nextPressedKey())) {
                        clearInput();
                        keyCode = -1;

                        overlayEntity = GameObject.create(7, null, null);
                        overlayEntity.active = true;
                        createArgs[0] = 0;
                        createArgs[1] = 0;
                        createArgs[2] = 0;
                        statusEntity = GameObject.create(9, sprites[29], createArgs);
                        statusEntity.active = true;
                        createArgs[0] = 0;
                        createArgs[1] = 0;
                        createArgs[2] = 0;
                        currentBoard = GameObject.create(1, sprites[3], createArgs);
                        currentBoard.active = false;
                        createArgs[2] = 111;
                        stageObject = GameObject.create(0, sprites[1], createArgs);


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
               runMenuLevel();
               break;
            }

            case 46: {
               StageSelectScreen.updateAndDraw();
               break;
            }

            case 47: {
               if ((keyCode = nextPressedKey()) != -1) {
                  // Five rows, wrapping at both ends. Back pops one level into the main menu.
                  if (keyCode == 1 && --cursor < 0) cursor = 4;
                  if (keyCode == 2 && ++cursor >= 5) cursor = 0;

                  if (keyCode == 19) {
                     state = 10;
                     menuDepth--;
                     cursor = 0;
                     clearInput();
                     break;
                  } else if (keyCode == 18 || keyCode == 5) {
                     state = 48;
                  }
                  clearInput();
               }
               final String title = getText(102);
               final String footer = bitCounts[cursor] + getText(261);
               setClip(0, 0, canvasWidth, canvasHeight);
               graphics.setColor(0x000000);
               fillRect(0, 0, canvasWidth, canvasHeight);

               drawStandardPanels();
               drawOption(title, 120, 21, 3);
               graphics.setColor(4204448);
               // The highlight row is at y = 88 + 20 * cursor.
               graphics.fillRect(40, ((cursor * 20) + 90) - 2, 160, 11);
               arrows[0].getSequence().drawFrame(graphics, 0, 40, (((cursor * 20) + 90) - 2) + 1 + 5);
               arrows[1].getSequence().drawFrame(graphics, 1, 193, (((cursor * 20) + 90) - 2) + 1 + 4);

               int rowOffset = 0;
               final int firstRow = ((cursor + 2) >= 5 ? 0 : cursor - 2);
               for (int m = Math.max(0, firstRow); m < Math.min(5, cursor + (cursor < 2 ? 5 - cursor : 3)); m++) {
                  drawText(cursor == m ? 1 : 0, getText(m + 103), 120, 96 + rowOffset * 20, 3);
                  rowOffset++;
               }
               drawTextSavedFont(0, footer, 120, 320 - 80, 3);
               setSoftKeys(0, 2);
               drawSoftKeys();
               break;
            }
            case 48: {
               runBonusStep();
               break;
            }
            case 49: {
               // Item pages: 20 items a page
               if ((keyCode = nextPressedKey()) != -1) {
                  // Keys 1/3 and 2/4 both move the cursor, wrapping over 0..19.
                  if (keyCode == 1 || keyCode == 3) {
                     if (--cursor < 0) cursor = 19;
                     loadTexts();
                     needsRedraw = true;
                  }
                  if (keyCode == 2 || keyCode == 4) {
                     if (++cursor >= 20) cursor = 0;
                     loadTexts();
                     needsRedraw = true;
                  }

                  // Back leaves through the transition to state 47.
                  if (keyCode == 19) {
                     countBits();
                     cursor = 0;
                     state = 9999;
                     stateAfterFade = 47;
                     resourceStep = 0;
                     clearInput();
                     needsRedraw = true;
                     break;
                  }
                  clearInput();
               }
               final int firstItem = 20 * pageIndex;
               setClip(0, 0, canvasWidth, canvasHeight);
               graphics.setColor(0x000000);
               fillRect(0, 0, canvasWidth, canvasHeight);
               GameObject.drawAll(-1);
               // Items are drawn in layers by itemLayers 0..4, so higher ones end on top. itemLayers
               // is indexed by absolute item, firstItem + 0..19.
               for (int layer = 0; layer < 5; layer++) {
                  for (int row = firstItem; row < firstItem + 20; row++) {
                     if (itemLayers[row] == layer) {
                        drawCardSprite(row % 20, false, false);
                        if (testBit(pageIndex, row % 20))
                           drawCardSprite(row, true, false);
                     }
                  }
               }
               String details;
               if (testBit(pageIndex, cursor)) {
                  drawCardSprite(pageIndex * 20 + cursor, true, true);
                  drawCardSprite(pageIndex * 20 + cursor, true, false);
                  drawLocalizedText(0, lowerText, 120, 19, 17);
                  drawText(0, textFont.wrap(upperText, 124), 99, 42, 16);
                  details = middleText;
               } else {
                  drawLocalizedText(0, getText(63), 120, 19, 17);
                  drawCardSprite(pageIndex * 20 + cursor, false, true);
                  drawCardSprite(pageIndex * 20 + cursor, false, false);
                  drawText(0, textFont.wrap(middleText, 124), 99, 42, 16);
                  details = "";
               }
               final String[] lines = new String[3];
               for (int l = 0; l < 3; l++) {
                  lines[l] = "";
               }
               splitLines(textFont.wrap(details, 150), lines, 0, '\n');
               for (int l = 0; l < 3; l++) {
                  drawText(1, lines[l], 120, 134 + (l << 4), 17);
               }
               // Page 4 shows text 64. Other pages show (197 + page) * 10 followed by "$ ": page 0
               // gives "1970$ " and page 3 gives "2000$ ".
               final String price = new StringBuffer().append(pageIndex == 4 ? getText(64) :
                       (197 + pageIndex) * 10 + "$ ").append(getText(65)).toString();
               drawOption(price, 120, 300, 17);
               arrowCursors[2].setPosition(23, 174);
               arrowCursors[3].setPosition(canvasWidth - 23, 174);
               arrowCursors[2].advance(frameDelta >> 1);
               arrowCursors[2].render();
               arrowCursors[3].advance(frameDelta >> 1);
               arrowCursors[3].render();
               setSoftKeys(-1, 2);
               drawSoftKeys();
               needsRedraw = false;
               break;
            }
            case 50: {
               // Result statistics
               boolean drawPanelFlag = true;
               // Confirm goes online through menu 21 except in trial mode, without a service, or
               // on the home level with level index 99; in those cases it pops one level. Back
               // returns to the main menu.
               if ((keyCode = nextPressedKey()) != -1) {
                  if (keyCode == 18 || keyCode == 5) {
                     drawPanelFlag = false;
                     if (!loginDeclined && connection.isSessionReady() && (trackCode != packCode || packTrackIndex != 99)) {
                        openOnlineScreen(21);
                        needsRedraw = true;
                        state = 16;
                        menuDepth = 0;
                     } else {
                        menuDepth--;
                        state = stateTable[menuStack[menuDepth]][0];
                     }
                  } else if (keyCode == 19) {
                     initArrays();
                     state = 10;
                     restartSound();
                     needsRedraw = true;
                  }
                  clearInput();
               }

               if (drawPanelFlag) {
                  setClip(0, 0, 240, 320);
                  drawPanelWithHeader(8, 54, 222, 155);
                  drawOption(getText(319), 120, 21, 3);

                  int rowY = 0;
                  for (int statIndex = 0; statIndex < 8; statIndex++) {
                     String statText = "";
                     switch (statIndex) {

                        case 0:
                           // Values are stored in tenths and shown with one decimal, so 57 prints
                           // as 5.7.
                           statText = (byte) (hitStats[0][0] / 10) + "." + (byte) (hitStats[0][0] - ((byte) (hitStats[0][0] / 10)) * 10);
                           break;
                        case 1:
                           statText = (byte) (hitStats[1][0] / 10) + "." + (byte) (hitStats[1][0] - ((byte) (hitStats[1][0] / 10)) * 10);
                           break;

                        case 2:
                           statText = (byte) (hitStats[2][0] / 10) + "." + (byte) (hitStats[2][0] - ((byte) (hitStats[2][0] / 10)) * 10);
                           break;

                        case 3:
                           statText = (byte) (hitStats[3][0] / 10) + "." + (byte) (hitStats[3][0] - ((byte) (hitStats[3][0] / 10)) * 10);
                           break;

                        case 4:
                           statText = "" + hitStats[0][3];
                           break;

                        case 5:
                           statText = "" + hitStats[0][4];
                           break;
                        case 6:
                           statText = hitStats[0][5] + "x";
                           break;

                        default:
                           break;
                     }
                     // Empty entries are skipped and the rows close up, so case 7 never shows.
                     if (!statText.equals("")) {
                        drawText(0, getText(statIndex + 320), 20, 67 + rowY * 20, 20);
                        drawText(0, statText, 220, 67 + rowY * 20, 24);
                        rowY++;
                     }
                  }

                  graphics.setColor(0xffffff);
                  restoreBackground(0, 222, 240, 400);
                  updateCards();
                  if (!loginDeclined && connection.isSessionReady() && messageCount == 0) {
                     setSoftKeys(10, 3);
                  } else setSoftKeys(4, -1);
                  drawSoftKeys();
               }
               break;
            }

            case 51: {
               // Messages, one page per confirm key
               boolean leaveScreen = false;
               if ((keyCode = nextPressedKey()) != -1) {
                  if (keyCode == 5 || keyCode == 18) {
                     // Confirm steps to the next of up to 20 messages while the next one holds
                     // text. After the last message the screen is left.
                     if ((messageCount + 1) < 20 && messages[messageCount + 1] != null && messages[messageCount + 1] != "") {
                        messages[messageCount] = "";
                        messageCount++;
                        needsRedraw = true;
                     } else leaveScreen = true;
                  }
                  clearInput();
               }
               if (leaveScreen) {
                  messages[messageCount] = "";
                  messageCount = 0;
                  // Mode 6 pops one level, mode 7 returns to the level list, and every other mode
                  // shows the statistics.
                  switch (gameMode) {
                     case 6:
                        menuDepth--;
                        state = stateTable[menuStack[menuDepth]][0];
                        needsRedraw = true;
                        break;
                     case 7:
                        state = 39;
                        elapsedTicks = 0;
                        needsRedraw = true;
                        break;
                     default:
                        state = 50;
                  }
               } else if (needsRedraw) {
                  drawPanel(17, 61, 207, 130, false);
                  // A leading '!' marks free text, and the rest is split over three lines. Other
                  // messages are built from fixed texts around the entry.
                  if (messages[messageCount].charAt(0) == '!') {
                     drawText(0, getText(262), 120, 80 + 43, 33);
                     String[] lineBuf;
                     (lineBuf = new String[3])[0] = (lineBuf[2] = (lineBuf[1] = ""));
                     splitLines(messages[messageCount].substring(1, messages[messageCount].length()), lineBuf, 0, '\n');
                     drawText(1, lineBuf[0], 120, 80 + 58, 33);
                     drawText(1, lineBuf[1], 120, 80 + 73, 33);
                     drawText(1, lineBuf[2], 120, 80 + 88, 33);
                  } else {
                     drawText(0, getText(262) + " " + getText(265), 120, 80 + 43, 33);
                     drawText(1, messages[messageCount] + ".", 120, 80 + 58, 33);
                     drawText(0, getText(263), 120, 80 + 73, 33);
                     drawText(0, getText(264), 120, 80 + 88, 33);
                  }

                  needsRedraw = false;
               }
               setSoftKeys(4, -1);
               drawSoftKeys();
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
         SoundEngine.resumeWorker();
      } catch (final Exception ex) {
         // Any exception in a frame sends the program to state -1, which shuts down on the next
         // frame.
         state = -1;
      }

      // canvasReady lasts one frame. isRunning is released last, so the next paint can run.
      canvasReady = false;
      isRunning = false;
   }

    protected final void keyPressed(int keyCode)
    {
        // Unmapped keys resolve to action 0 and set bit 0. Actions must stay below 32 to fit the
        // int masks, and nextPressedKey only looks at 0..19.
        int bit = 1 << getKeyAction(keyCode);
        newKeys |= bit;
        downKeys |= bit;
    }

    protected final void keyRepeated(int keyCode)
    {
        // Auto-repeat counts as a fresh press.
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        int bit = 1 << getKeyAction(keyCode);
        releasedKeys |= bit;
        downKeys &= ~bit;
    }

    public static void setKeyAction(boolean flag, int keyCode, int action)
    {
        Integer key = new Integer(keyCode);
        // Any existing mapping for keyCode is replaced. This map is consulted before
        // keyActionDefaults, so it overrides them.
        if((Integer)keyActionMap.get(key) != null)
        {
            keyActionMap.remove(key);
        }
        keyActionMap.put(key, new Integer(action));
    }

    private static byte getKeyAction(int keyCode)
    {
        // Negative key codes are folded to positive, so a code and its negation share one action.
        if(keyCode < 0)
        {
            keyCode = -keyCode;
        }
        Integer key = new Integer(keyCode);
        Integer action = null;
        if((action = (Integer)keyActionMap.get(key)) != null)
        {
            // byteValue keeps only the low 8 bits of the stored action.
            return action.byteValue();
        }
        if((action = (Integer)keyActionDefaults.get(key)) != null)
        {
            return action.byteValue();
        } else
        {
            return 0;
        }
    }

    public static void clearInput()
    {
        pressedKeys = 0;
        heldKeys = 0;
        downKeys = 0;
        newKeys = 0;
        releasedKeys = 0;
    }

    private static void clearOnKey(int key)
    {
        // Clears all input state, but only while the given action is held.
        if((heldKeys & 1 << key) != 0)
        {
            pressedKeys = 0;
            heldKeys = 0;
            downKeys = 0;
            newKeys = 0;
            releasedKeys = 0;
        }
    }

    private static boolean isKeyHeld(int key)
    {
        return (heldKeys & 1 << key) != 0;
    }

    public static int nextPressedKey()
    {
        // Returns the lowest pressed action among 0..19, or -1.
        if(pressedKeys == 0)
        {
            return -1;
        }
        for(int i = 0; i < 20; i++)
        {
            if((pressedKeys & 1 << i) != 0)
            {
                return i;
            }
        }

        return -1;
    }

    /** Fills out with distinct random values from lo up to, not including, hi. */
    static void fillRandom(int lo, int hi, int[] out)
    {
        int[] pool = new int[hi - lo];
        for(int i = 0; i < pool.length; i++)
            pool[i] = lo + i;
        for(int i = 0; i < out.length; i++)
        {
            int pick = randomRange(i, pool.length);
            out[i] = pool[pick];
            pool[pick] = pool[i];
        }
    }

    static int      randomRange(int lo, int hi)
    {
        // Equal bounds return hi, avoiding a modulo by zero. When hi is above lo the
        // result is lo plus 0..hi-lo-1, so (3, 7) gives 3..6.
        if(hi != lo)
        {
            int randomValue;
            if((randomValue = random.nextInt()) < 0)
            {
                randomValue = -randomValue;
            }
            return lo + randomValue % (hi - lo);
        } else
        {
            return hi;
        }
    }

    private static int      scaleAngle(int angle)
    {
        return angle * angleScale / 360;
    }

    private static int      cosineValue(int angle)
    {
        return sineValue(quarterTurn - angle);
    }

    // Looks up a quarter-wave table and mirrors it into the other quadrants
    private static int      sineValue(int angle)
    {
        // Folding the sign first makes sineValue(-a) equal sineValue(a).
        if(angle < 0)
        {
            angle = -angle;
        }
        // The mask wraps correctly only because fullTurn is a power of two. sineTable needs
        // quarterTurn + 1 entries (0..64).
        if ((angle &= fullTurn - 1) <= quarterTurn)
        {
            return sineTable[angle];
        }
        if (angle < halfTurn)
        {
            return -sineTable[halfTurn - angle];
        }
        if (angle <= threeQuarterTurn)
        {
            return -sineTable[angle - halfTurn];
        } else
        {
            return sineTable[fullTurn - angle];
        }
    }

    // Sorts sortIndex by the keys in sortKeys, one key per group of groupSize entries
    private static void quickSort(int low, int high)
    {
        int right = high;
        int left = low;
        // The pivot is the first element. The scans move entries into the hole it leaves, and it
        // lands at left where they meet.
        int pivot = sortIndex[low];
        // Keys are read at sortIndex[i] * groupSize, so sortKeys must reach every listed index
        // times groupSize.
        int pivotKey = sortKeys[pivot * groupSize];
        while(left < right)
        {
            for(; sortKeys[sortIndex[right] * groupSize] >= pivotKey && left < right; right--) { }
            if(left != right)
            {
                sortIndex[left] = sortIndex[right];
                left++;
            }
            for(; sortKeys[sortIndex[left] * groupSize] <= pivotKey && left < right; left++) { }
            if(left != right)
            {
                sortIndex[right] = sortIndex[left];
                right--;
            }
        }

        sortIndex[left] = pivot;
        // Recursion depth grows with the range length when the input is already ordered.
        if(low < left)
        {
            quickSort(low, left - 1);
        }
        if(high > left)
        {
            quickSort(left + 1, high);
        }
    }

    private static int      fixedDivide(int dividend, int divisor)
    {
        // Rounds to nearest by keeping one extra fraction bit, adding 1 and shifting it off. For
        // example, fixedDivide(256, 360) = (131072 / 360 + 1) >> 1 = 365 >> 1 = 182.
        return (int)(((long)dividend << 8 << 1) / (long)divisor + 1L) >> 1;
    }

    private static int      fixedMultiply(int value)
    {
        // Multiplies by fixedScale (182), rounding via scaleBase / 2. For example, 90 gives (16380
        // + 128) >> 8 = 64, turning degrees into angle steps.
        return (int)((long)value * (long)fixedScale + (long)(scaleBase >> 1) >> 8);
    }

    static final int clampToZero(int value)
    {
        return Math.max(0, value);
    }

    static final int minOf(int first, int second)
    {
        return Math.min(first, second);
    }

    static void openResource(String filename)
    {
        // Asking for the name already open does nothing and keeps the stream position.
        if(currentResource != null && filename.compareTo(currentResource) == 0)
        {
            return;
        }
        closeStream();
        currentResource = filename;
        resourceStream = openStream(filename);
        // Header: two little-endian shorts, the total entry count and the file count, then each
        // file's first entry index.
        totalEntries = (short)readShort();
        firstEntries = new short[fileCount = (short)readShort()];
        for(int i = 0; i < fileCount; i++)
        {
            firstEntries[i] = (short)readShort();
        }

        currentFile = 0;
        readOffsetTable();
    }

    private static InputStream openStream(String s)
    {
        // Resolved through String's class, so a name without a leading "/" is looked up relative
        // to the java/lang package path.
        return s.getClass().getResourceAsStream(s);
    }

    private static void readOffsetTable()
    {
        int entries;
        // Entry count of the current file is the next file's first index minus this one's, or the
        // total minus it for the last file. For example, starts {0, 10} with 25 entries give 10
        // and 15.
        if(currentFile == fileCount - 1)
        {
            entries = totalEntries - firstEntries[currentFile];
        } else
        {
            entries = firstEntries[currentFile + 1] - firstEntries[currentFile];
        }
        // There is one offset more than entries, so each entry's length is the next offset minus
        // its own.
        entryOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++)
        {
            entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
        }
    }

    private static void closeStream()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception ignored) { }
            resourceStream = null;
        }
        // The position is reset even when no stream was open, so counting restarts at zero on the
        // next open.
        streamPosition = 0;
        System.gc();
    }

    // Positions the stream at the given entry and returns its payload length
    private static int      seekEntry(int entry)
    {
        int file;
        // Picks the last file whose first entry index is at or below entry. Files after the
        // first are opened as "<name>.<n>".
        for(file = fileCount - 1; file >= 0 && firstEntries[file] > entry; file--) { }
        if(currentFile != file)
        {
            currentFile = file;
            closeStream();
            // Reopening file 0 goes through openResource so its header and offset table are read
            // again. currentResource is cleared first to get past the same-name check.
            if(currentFile == 0)
            {
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else
            {
                resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentFile).toString());
                readOffsetTable();
            }
        } else
        if(resourceStream == null)
        {
            if(currentFile == 0)
            {
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else
            {
                resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentFile).toString());
            }
        }
        int offset;
        int length;
        // Offsets count from the start of the file, header and tables included, which is the
        // origin streamPosition restarts from after a reopen.
        offset = entryOffsets[entry -= firstEntries[currentFile]];
        length = entryOffsets[entry + 1] - entryOffsets[entry];
        if(streamPosition != offset)
        {
            // Streams only move forward, so a backward seek reopens the file and skips the whole
            // offset from zero.
            if(streamPosition > offset)
            {
                closeStream();
                if(currentFile == 0)
                {
                    resourceStream = openStream(currentResource);
                } else
                {
                    resourceStream = openStream((new StringBuffer()).append(currentResource).append(".").append(currentFile).toString());
                }
            } else
            {
                offset -= streamPosition;
            }
            skipBytes(offset);
        }
        compressedFlag = false;
        if(length > 0)
        {
            // The first byte of a non-empty entry is a flag: 127 or more marks it compressed and
            // the excess stays in entryFlag (130 gives 3). The returned length excludes this byte.
            if((entryFlag = readByte() & 0xff) >= 127)
            {
                entryFlag -= 127;
                compressedFlag = true;
            }
            length--;
        }
        return length;
    }

    static byte[] readEntry(int index)
    {
        int blockLength = seekEntry(index);
        byte data[] = null;
        // Any exception while decoding leaves data null.
        if(compressedFlag)
        {
            try
            {
                InputStream stream = resourceStream;
                // 13-byte LZMA header: properties, dictionary size, output size
                byte header[] = new byte[13];
                byte packed[] = new byte[blockLength - 13];
                readFully(stream, header, 0, 13);
                readFully(stream, packed, 0, blockLength - 13);
                data = decodeLzma(header, packed);
                streamPosition += blockLength;
            }
            catch(Exception ignored) { }
        } else
        {
            readFully(data = new byte[blockLength], 0, data.length);
        }
        return data;
    }

    /** Decodes LZMA data that follows its 13-byte header: properties, dictionary size, output size. */
    private static byte[] decodeLzma(byte header[], byte packed[])
    {
        int props[] = new int[5];
        for(int i = 0; i < 5; i++)
        {
            props[i] = header[i] & 0xff;
        }
        // Only the low 4 of the 8 size bytes are read, little-endian; header bytes 1..4 go
        // unused.
        int outSize = 0;
        for(int i = 0; i < 4; i++)
        {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int propByte;
        // The properties byte packs (pb * 5 + lp) * 9 + lc. For example, 93 gives pb 2, lp
        // 0, lc 3 and a model of 1846 + (768 << 3) = 7990 entries.
        int posBits = (propByte = props[0]) / 45;
        int rest;
        int literalPosBits = (rest = propByte % 45) / 9;
        int literalContextBits = rest % 9;
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        outputBuffer = new byte[outSize];
        probabilities = new short[probCount];
        // The model's byte size is passed as probCount << 1, which is exactly what
        // decompressLzma checks against.
        decompressLzma(probCount << 1, literalContextBits, literalPosBits, posBits, packed, outSize);
        // The model and input are released before gc, while the decoded output is kept.
        probabilities = null;
        lzmaInput = null;
        System.gc();
        byte data[] = outputBuffer;
        outputBuffer = null;
        return data;
    }

    /**
     * Decodes a record or download laid out as a pack entry: a flag byte, then the data, stored
     * when the flag is below 127, else LZMA with its 13-byte header.
     */
    static byte[] unpack(byte data[])
    {
        if((data[0] & 0xff) < 127)
        {
            byte stored[] = new byte[data.length - 1];
            System.arraycopy(data, 1, stored, 0, stored.length);
            return stored;
        }
        byte header[] = new byte[13];
        byte packed[] = new byte[data.length - 14];
        System.arraycopy(data, 1, header, 0, 13);
        System.arraycopy(data, 14, packed, 0, packed.length);
        return decodeLzma(header, packed);
    }

    private static void skipBytes(int count)
    {
        if(count == 0)
        {
            return;
        }
        if(skipBuffer == null)
        {
            skipBuffer = new byte[256];
        }
        while(count > 256)
        {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if(count > 0)
        {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte()
    {
        int value = 0;
        try
        {
            value = resourceStream.read();
        }
        catch(Exception ignored) { }
        // The byte is counted even when read fails (0) or hits end of stream (-1), so
        // streamPosition tracks bytes requested, not received.
        streamPosition++;
        return value;
    }

    private static int readInt()
    {
        return readShort() | readShort() << 16;
    }

    private static int readShort()
    {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte buffer[], int pos, int size)
    {
        int offset = 0;
        try
        {
            for(int remaining = size; remaining > 0;)
            {
                int count = resourceStream.read(buffer, offset, remaining);
                remaining -= count;
                offset += count;
            }

        }
        catch(Exception ignored) { }
        // Likewise credits the full size, whatever was actually read.
        streamPosition += size;
        return size;
    }

    private static Object readObject(int index)
    {
        seekEntry(index);
        bytesRead = 0;
        Object value;
        if(compressedFlag)
        {
            byte data[] = readEntry(index);
            value = readValue(new ByteArrayInputStream(data));
        } else
        {
            value = readValue(resourceStream);
            // readValue counts into bytesRead instead of moving streamPosition, so the count is
            // added here. For compressed entries, readEntry advances the position
            // itself.
            streamPosition += bytesRead;
        }
        return value;
    }

    static String getString(int idx)
    {
        // An index past the cache or a decoding failure yields "".
        if(idx < chunkCache.length)
        {
            try
            {
                return new String(chunkCache[idx], "UTF-8");
            }
            catch(Exception ignored) { }
        }
        return "";
    }

    private static int      nextInputByte()
    {
        // Past the end of input the decoder is fed 255 bytes rather than failing.
        if(inputPosition == inputLength)
        {
            return 255;
        } else
        {
            return lzmaInput[inputPosition++] & 0xff;
        }
    }

    private static int      decodeBit(int probIndex)
    {
        // Probabilities are 11-bit (0..2048) chances of a 0. A 0 raises the entry by 1/32 of its
        // gap to 2048 and a 1 lowers it by 1/32, so 1024 becomes 1056 after a 0.
        long bound = (rangeValue >> 11) * (long)probabilities[probIndex];
        if(rangeCode < bound)
        {
            rangeValue = bound;
            probabilities[probIndex] += 2048 - probabilities[probIndex] >> 5;
            // Whenever range drops below 2^24, one more input byte is shifted in to keep 32 bits
            // of precision.
            if(rangeValue < 0x1000000L)
            {
                rangeCode = rangeCode << 8 | (long)nextInputByte();
                rangeValue <<= 8;
            }
            return 0;
        } else
        {
            rangeValue -= bound;
            rangeCode -= bound;
            probabilities[probIndex] -= probabilities[probIndex] >> 5;
            if(rangeValue < 0x1000000L)
            {
                rangeCode = rangeCode << 8 | (long)nextInputByte();
                rangeValue <<= 8;
            }
            return 1;
        }
    }

    private static int      decodeBitTree(int probBase, int count)
    {
        // Bit-tree decode, most significant bit first. The running symbol doubles as the tree
        // index, so starting at 1 and subtracting 1 << count yields 0..2^count-1. With count 3 the
        // symbol ends at 8..15 and 0..7 is returned.
        int symbol = 1;
        for(int i = count; i > 0; i--)
        {
            symbol = (symbol << 1) + decodeBit(probBase + symbol);
        }

        return symbol - (1 << count);
    }

    private static int      decodeLength(int probBase, int posState)
    {
        int length;
        // Two choice bits split lengths into 0–7 and 8–15, each with an 8-entry tree per posState,
        // and 16–271 with one 256-leaf tree.
        if(decodeBit(probBase) == 0)
        {
            length = decodeBitTree(probBase + 2 + (posState << 3), 3);
        } else
        if(decodeBit(probBase + 1) == 0)
        {
            length = 8 + decodeBitTree(probBase + 130 + (posState << 3), 3);
        } else
        {
            length = 16 + decodeBitTree(probBase + 258, 8);
        }
        return length;
    }

    private static int      decodeReverseBitTree(int probBase, int count)
    {
        // Same tree walk, but bits are placed least significant first.
        int index = 1;
        int result = 0;
        for(int i = 0; i < count; i++)
        {
            int bit = decodeBit(probBase + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    // LZMA decoder writing into outputBuffer, using probabilities as the model
    private static void decompressLzma(int probBytes, int literalContextBits, int literalPosBits, int posBits, byte input[], int outSize)
    {
        int inputSize = input.length;
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        short probs[] = probabilities;
        int state = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // A model smaller than these parameters need returns at once, leaving outputBuffer as
        // allocated.
        if(probBytes < probCount << 1)
        {
            return;
        }
        for(int i = 0; i < probCount; i++)
        {
            probs[i] = 1024;
        }

        lzmaInput = input;
        inputLength = inputSize;
        inputPosition = 0;
        rangeCode = 0L;
        rangeValue = 0xffffffffL;
        // The first five input bytes prime the 32-bit code value before any bit is decoded.
        for(int i = 0; i < 5; i++)
        {
            rangeCode = rangeCode << 8 | (long)nextInputByte();
        }

        // Decoding ends on the output size alone; no end marker is checked.
        while(outPos < outSize)
        {
            int posState = outPos & posMask;
            // Model layout for the indexes below: 0 match flag, 192/204/216/228 rep choices, 240
            // short-rep flag, 432 distance slots, 688 and 802 distance bits, 818 and 1332 length
            // coders, 1846 literals.
            if(decodeBit(0 + (state << 4) + posState) == 0)
            {
                // Literal context: the low literalPosBits of the position and the top
                // literalContextBits of the previous byte pick one 768-entry table. For example,
                // with 3 context bits, 0 position bits and previous byte 0xE5 this gives table 7,
                // base 1846 + 5376.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                if(state < 4)
                {
                    state = 0;
                } else
                if(state < 10)
                {
                    state -= 3;
                } else
                {
                    state -= 6;
                }
                // Right after a match or rep, the literal is coded against the byte at distance
                // rep0. Once a decoded bit differs from that byte, the rest falls back to the
                // plain tree.
                if(afterMatch != 0)
                {
                    byte matchByte = outputBuffer[outPos - rep0];
                    int symbol = 1;
                    do
                    {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                        symbol = symbol << 1 | bit;
                        if(matchBit != bit)
                        {
                            for(; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) { }
                            break;
                        }
                    } while(symbol < 256);
                    prevByte = symbol & 0xff;
                    afterMatch = 0;
                } else
                {
                    int symbol = 1;
                    while((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) { }
                    prevByte = symbol & 0xff;
                }
                outputBuffer[outPos++] = (byte)prevByte;
                continue;
            }
            afterMatch = 1;
            int length;
            if(decodeBit(state + 192) == 1)
            {
                if(decodeBit(state + 204) == 0)
                {
                    if(decodeBit(240 + (state << 4) + posState) == 0)
                    {
                        // single byte repeated from the last distance
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuffer[outPos - rep0] & 0xff;
                        outputBuffer[outPos++] = (byte)prevByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(state + 216) == 0)
                    {
                        // Using rep1, rep2 or rep3 moves that distance to the front and shifts the
                        // ones before it down one place.
                        distance = rep1;
                    } else
                    {
                        if(decodeBit(state + 228) == 0)
                        {
                            distance = rep2;
                        } else
                        {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                int posSlot;
                // The distance slot is chosen with the coded length capped at 3, so lengths 2, 3,
                // 4 and "5 or more" each get 64 probabilities.
                if((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4)
                {
                    // Slots 4 and up give a base and a count of extra bits. For example, slot 9
                    // has 3 extra bits and base (2|1)<<3 = 24, so distances 24..31.
                    int directBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << directBits;
                    if(posSlot < 14)
                    {
                        rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                    } else
                    {
                        // Large slots take all but the last 4 extra bits straight from the range
                        // coder without a model, then 4 modelled bits at 802.
                        directBits -= 4;
                        long rangeValueLocal = rangeValue;
                        long rangeCodeLocal = rangeCode;
                        int directValue = 0;
                        for (; directBits > 0; directBits--)
                        {
                            rangeValueLocal >>= 1;
                            directValue <<= 1;
                            if (rangeCodeLocal >= rangeValueLocal)
                            {
                                rangeCodeLocal -= rangeValueLocal;
                                directValue |= 1;
                            }
                            if (rangeValueLocal < 0x1000000L)
                            {
                                rangeValueLocal <<= 8;
                                rangeCodeLocal = rangeCodeLocal << 8 | (long)nextInputByte();
                            }
                        }
                        rangeValue = rangeValueLocal;
                        rangeCode = rangeCodeLocal;
                        rep0 = base + (directValue << 4) + decodeReverseBitTree(802, 4);
                    }
                } else
                {
                    rep0 = posSlot;
                }
                // Distances are kept one above the decoded value, so outPos - rep0 indexes the
                // source byte directly.
                rep0++;
            }
            // Coded lengths 0..271 map to 2..273. The copy stops at outSize even if the length
            // runs further. A distance reaching before the start of the output throws, which
            // readEntry turns into a null result.
            length += 2;
            do
            {
                prevByte = outputBuffer[outPos - rep0] & 0xff;
                outputBuffer[outPos++] = (byte)prevByte;
            } while(--length > 0 && outPos < outSize);
        }
    }

    static final int getScreenWidth()
    {
        return canvasWidth;
    }

    static final int getScreenHeight()
    {
        return canvasHeight;
    }

    static final void runGc()
    {
        System.gc();
    }

    static final void setColor(int colorRgb)
    {
        graphics.setColor(colorRgb);
    }

    static final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static final void drawLine(int startX, int startY, int endX, int endY)
    {
        graphics.drawLine(startX, startY, endX, endY);
    }

    static final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawImage(Image img, int x, int y)
    {
        try
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4). Drawing failures are ignored.
            graphics.drawImage(img, x, y, 20);
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    private static void fillTriangle(int xPoint1, int yPoint1, int xPoint2, int yPoint2, int xPoint3, int yPoint3)
    {
        graphics.fillTriangle(xPoint1, yPoint1, xPoint2, yPoint2, xPoint3, yPoint3);
    }

    static final boolean platformRequest(String url)
    {
        try
        {
            return midlet.platformRequest(url);
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("PlatformRequest.Failed with url ").append(url).append(" with exception ").append(exception.getMessage());
        }
        // Any exception reports false.
        return false;
    }

    static void copyArray(Object src, Object dest)
    {
        // Always copies exactly 20 elements from index 0, so both arrays need at least that many
        // and compatible element types.
        System.arraycopy(src, 0, dest, 0, 20);
    }

    // Reads a typed value: low 3 bits give the kind, bit 3 a 16-bit count, high nibble the element size or depth
    private static Object readValue(InputStream inputStream)
    {
        // Any exception leaves the result null.
        Object value = null;
        try
        {
            int header;
            int subType = (header = readUnsignedByte(inputStream)) >> 4;
            int kind = header & 7;
            int count;
            if((header & 8) != 0)
            {
                count = readUnsignedShort(inputStream);
            } else
            {
                count = readUnsignedByte(inputStream);
            }
            switch(kind)
            {
            // Kind 0 is a byte array, 1 a short array and 2 an int array. subType picks the stored
            // width: 0 signed bytes, 1 signed 16-bit, anything higher 32-bit for ints. For
            // example, 0x1A means ints stored as shorts with a 16-bit count.
            case 0:
                byte bytes[] = new byte[count];
                for(int k = 0; k < count; k++)
                {
                    bytes[k] = (byte)readUnsignedByte(inputStream);
                }

                value = bytes;
                break;

            case 1:
                short shorts[] = new short[count];
                if(subType == 0)
                {
                    for(int k = 0; k < count; k++)
                    {
                        // Stored bytes are sign-extended, so 0xFF reads as -1.
                        shorts[k] = (byte)readUnsignedByte(inputStream);
                    }

                } else
                {
                    for(int k = 0; k < count; k++)
                    {
                        shorts[k] = (short)readUnsignedShort(inputStream);
                    }

                }
                value = shorts;
                break;

            case 2:
                int ints[] = new int[count];
                if(subType == 0)
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = (byte)readUnsignedByte(inputStream);
                    }

                } else
                if(subType == 1)
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = (short)readUnsignedShort(inputStream);
                    }

                } else
                {
                    for(int k = 0; k < count; k++)
                    {
                        ints[k] = readInt(inputStream);
                    }

                }
                value = ints;
                break;

            default:
                Object items[];
                // Kinds 3..7 are nested arrays. kind & 3 picks byte, short or int elements (3 is
                // also int). subType 2 makes a 2-D array and anything else 3-D, each element read
                // recursively.
                switch(kind & 3)
                {
                case 0:
                    if(subType == 2)
                    {
                        items = new byte[count][];
                    } else
                    {
                        items = new byte[count][][];
                    }
                    break;

                case 1:
                    if(subType == 2)
                    {
                        items = new short[count][];
                    } else
                    {
                        items = new short[count][][];
                    }
                    break;

                default:
                    if(subType == 2)
                    {
                        items = new int[count][];
                    } else
                    {
                        items = new int[count][][];
                    }
                    break;
                }
                for(int k = 0; k < count; k++)
                {
                    items[k] = readValue(inputStream);
                }

                value = items;
                break;
            }
        }
        catch(Exception ignored) { }
        return value;
    }

    private static int readUnsignedByte(InputStream stream)
        throws IOException
    {
        int value;
        // Only bytes actually read are counted; end of stream returns -1 uncounted.
        if((value = stream.read()) >= 0)
        {
            bytesRead++;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream stream)
        throws IOException
    {
        return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream inputStream)
        throws IOException
    {
        return readUnsignedByte(inputStream) & 0xff | (readUnsignedByte(inputStream) & 0xff) << 8 | (readUnsignedByte(inputStream) & 0xff) << 16 | (readUnsignedByte(inputStream) & 0xff) << 24;
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int remaining = length;
        int position = offset;
        int count;

        try
        {
            while (remaining > 0)
            {
                count = stream.read(buffer, position, remaining);
                remaining -= count;
                position += count;
            }
        }
        catch (Exception exception)
        {
        }

        bytesRead += length;

        return length;
    }

    // Layout: string count, then the end offset of each string, then the packed string bytes.
    private static int readStringTable(InputStream stream)
    {
        try
        {
            stringCount = readInt(stream);
            stringOffsets = new int[stringCount + 1];

            // Slot 0 stays 0 so string i always spans stringOffsets[i] to stringOffsets[i + 1].
            for (int i = 1; i < stringCount + 1; i++)
            {
                stringOffsets[i] = readInt(stream);
            }

            stringData = new byte[stringOffsets[stringCount]];

            readFully(stream, stringData, 0, stringData.length);
        }
        catch (Exception exception)
        {
        }

        // The count int plus one end offset per string makes stringCount + 1 four-byte ints before
        // the data, so 3 strings with 20 data bytes return 16 + 20 = 36.
        return (stringCount + 1 << 2) + stringData.length;
    }

    private static void loadStringSet(String name, int entry)
    {
        // Drops the previous set before loading, so stringCount never describes old data.
        clearStrings();
        openResource(name);
        seekEntry(entry);

        // Compressed blocks are inflated into memory first and parsed from there.
        if (compressedFlag)
        {
            byte[] data = readEntry(entry);
            InputStream stream = new ByteArrayInputStream(data);
            readStringTable(stream);
        }
        else
        {
            readStringTable(resourceStream);
        }

        closeStream();
        cacheStrings();
    }

    static String getText(int index)
    {
        // Once cacheStrings has run, lookups come only from the decoded array.
        if (strings != null)
        {
            return strings[index];
        }

        try
        {
            int length;

            // An empty entry comes back as null, not as an empty string.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0)
            {
                return null;
            }

            return new String(stringData, stringOffsets[index], length, encoding);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private static void cacheStrings()
    {
        // Every string is decoded while strings is still null, so getText reads the raw offsets
        // and bytes; only after that are the raw buffers dropped.
        String[] table = new String[stringCount];

        for (int i = 0; i < stringCount; i++)
        {
            table[i] = getText(i);
        }

        strings = table;
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    private static void clearStrings()
    {
        if (strings != null)
        {
            for (int i = 0; i < stringCount; i++)
            {
                strings[i] = null;
            }

            strings = null;
        }

        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }

        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException exception)
        {
        }

        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name)
    {
        byte[] data = null;

        try
        {
            openStore(name);

            // Only record ID 1 is used; an empty store yields null.
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException exception)
        {
            data = null;
        }

        closeStore();

        return data;
    }

    static void saveRecord(String name, byte[] data)
    {
        try
        {
            openStore(name);

            // Overwrites record 1 when it exists, otherwise adds it as the first record.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException exception)
        {
        }

        // The store is closed even when opening or writing failed.
        closeStore();
    }


    private static void updateAvatarSelect()
    {
        try
        {
            // first loading stage
            if(currentLevel < 0 && resourceStep < 9)
            {
                if(resourceStep == 0)
                {
                    releaseEntities();
                    releaseSprites(9);
                    avatarSprites = null;
                    chosenPalette = avatarPalette;
                }
                loadSprites(2, resourceStep);
                drawLoading(resourceStep, 19, false, true, true);
                resourceStep++;
                return;
            }
            if(avatarSprites == null)
            {
                Sprite.clearGroup(1);
                Sprite.setGroup(1, 60);
                // Slots 0 to 14 hold the built-in avatar pictures. Slots from 15 onward are filled
                // from the stored record, one per extra avatar. Clearing this array anywhere
                // restarts the second loading stage at step 9.
                avatarSprites = new Sprite[15 + packItemCount];
                loadingAvatars = true;
                resourceStep = 9;
            }
            // second loading stage: avatar pictures
            if(loadingAvatars)
            {
                System.gc();
                // This assigns as well as tests. The flag turns false once resourceStep reaches
                // 20, so this stage ends and later frames skip it until avatarSprites is
                // cleared again.
                if(loadingAvatars = resourceStep < 20)
                {
                    // Avatars split into two kinds: avatarIds values below 64 and values of 64 or
                    // above. groupOffset is 0 or 5 and shifts the picture index to the kind. Before
                    // any avatar is chosen, avatarId gives the kind.
                    int groupOffset = currentLevel < 0 ? avatarId >= 64 ? 5 : 0 : avatarIds[currentLevel] >= 64 ? 5 : 0;
                    if(resourceStep == 9)
                    {
                        byte record[];
                        if((record = loadRecord("glIKTSepc")) != null)
                        {
                            byte extraData[] = unpack(record);
                            int slot = 15;
                            do
                            {
                                if(slot >= 15 + packItemCount)
                                    break;
                                if((groupOffset == 0 ? avatarIds[slot] < 64 : avatarIds[slot] >= 64) && avatarSprites[slot] == null)
                                {
                                    avatarSprites[slot] = new Sprite();
                                    // Each slot's frame offset sits in a 4-byte table starting at
                                    // byte 8. Slot 15 reads offset 8 and slot 16 reads offset 12.
                                    avatarSprites[slot].load(extraData, readInt(extraData, (2 + (slot - 15)) << 2));
                                    avatarSprites[slot].setGroup(1);
                                }
                                slot++;
                            } while(true);
                        }
                    } else
                    {
                        // From step 10 onward the index is resourceStep - 10 + l. Step 10 with l =
                        // 5 loads index 5, and step 19 loads 14.
                        cacheSprites(null, true, chosenPalette, (resourceStep - 9) + groupOffset - 1);
                    }
                    if(currentLevel < 0)
                        drawLoading(resourceStep, 19, false, true, true);
                    else
                        drawLoading(resourceStep - 9, 10, true, false, false);
                    resourceStep++;
                    return;
                }
            }
            if(currentLevel < 0)
            {
                cursor = 0;
                if(avatarId < 64)
                {
                    // If the remembered value is not found, fall back to the first avatar and
                    // its value in avatarIds[0].
                    if((leftIndex = findIndexOfValue(avatarId)) < 0)
                        avatarId = avatarIds[leftIndex = 0];
                    rightIndex = 6;
                    currentLevel = leftIndex;
                } else
                {
                    leftIndex = 1;
                    if((rightIndex = findIndexOfValue(avatarId)) < 0)
                        avatarId = avatarIds[rightIndex = 5];
                    currentLevel = rightIndex;
                }
                // 18432 is 72 << 8, and the closing >> 8 drops the same eight fraction bits again.
                // The result is the circle radius that every position below uses, both as the
                // vertical offset of the centre (144 - radius) and as the scale for sine and
                // cosine.
                carouselRadius = fixedDivide(18432, cosineValue(fixedMultiply(30))) >> 8;
                scrollPosition = 0;
                needsRedraw = true;
            }
            int firstGroup = avatarIds[currentLevel] < 64 ? 1 : 0;
            int neighbours[];
            (neighbours = new int[4])[1] = currentLevel;
            neighbours[0] = -1;
            neighbours[2] = -1;
            neighbours[3] = -1;
            neighbours[0] = findNeighbour(currentLevel, -1);
            neighbours[2] = findNeighbour(currentLevel, 1);
            if(scrollPosition < 0)
                neighbours[3] = findNeighbour(neighbours[2], 1);
            else
            if(scrollPosition > 0)
                neighbours[3] = findNeighbour(neighbours[0], -1);
            // leftIndex remembers the last avatar shown of the kind below 64, and rightIndex the
            // last of the other kind. A change of avatar only swaps avatarPreview's picture when it
            // differs from that record.
            if(avatarSprites[currentLevel] == null)
                avatarPreview = null;
            else
            if(avatarPreview == null)
            {
                avatarPreview = new SoundEngine(avatarSprites[currentLevel], 120, 144);
                avatarPreview.play(0, -1);
            } else
            if(firstGroup != 0 && leftIndex != currentLevel)
            {
                leftIndex = currentLevel;
                avatarPreview.setSequence(avatarSprites[currentLevel]);
                avatarPreview.play(0, -1);
            } else
            if(firstGroup == 0 && rightIndex != currentLevel)
            {
                rightIndex = currentLevel;
                avatarPreview.setSequence(avatarSprites[currentLevel]);
                avatarPreview.play(0, -1);
            }
            restoreBackground(0, 122, 240, 198);
            sprites[20].drawModule(graphics, sprites[20].frameModule(firstGroup != 0 ? 1 : 0), 120, 122);
            setClip(0, 0, 240, 320);
            // neighbouring avatars are placed on a circle around the selected one
            int angle = threeQuarterTurn - fixedMultiply(scrollPosition - 30);
            int x = 120 + (carouselRadius * sineValue(angle) >> 8);
            int y = 144 - carouselRadius - (carouselRadius * cosineValue(angle) >> 8);
            Sprite sprite;
            if((sprite = avatarSprites[neighbours[0]]) != null)
            {
                if(!checkCode(neighbours[0]))
                    sprites[19].drawModule(graphics, 0, x, y);
                sprite.drawModule(graphics, sprite.frameModule(0), x, y);
                if(!checkCode(neighbours[0]))
                    sprites[19].drawModule(graphics, 1, x, y);
            }
            angle = threeQuarterTurn - fixedMultiply(scrollPosition + 30);
            x = 120 + (carouselRadius * sineValue(angle) >> 8);
            y = 144 - carouselRadius - (carouselRadius * cosineValue(angle) >> 8);
            if((sprite = avatarSprites[neighbours[2]]) != null)
            {
                if(!checkCode(neighbours[2]))
                    sprites[19].drawModule(graphics, 0, x, y);
                sprite.drawModule(graphics, sprite.frameModule(0), x, y);
                if(!checkCode(neighbours[2]))
                    sprites[19].drawModule(graphics, 1, x, y);
            }
            if (scrollPosition != 0) {
                // The third neighbour is drawn only while sliding, 60 units away on the side the
                // carousel comes from, so a picture is already in place as it moves in.
                angle = threeQuarterTurn - fixedMultiply(scrollPosition + 2 * (scrollPosition <= 0 ? 30 : -30));
                int farX = 120 + (carouselRadius * sineValue(angle) >> 8);
                int farY = 144 - carouselRadius - (carouselRadius * cosineValue(angle) >> 8);
                if ((sprite = avatarSprites[neighbours[3]]) != null) {
                    if (!checkCode(neighbours[3]))
                        sprites[19].drawModule(graphics, 0, farX, farY);
                    sprite.drawModule(graphics, sprite.frameModule(0), farX, farY);
                    if (!checkCode(neighbours[3]))
                        sprites[19].drawModule(graphics, 1, farX, farY);
                }
            }
            if(avatarPreview != null)
            {
                int centerX;
                int centerY;
                if(scrollPosition == 0)
                {
                    centerX = 120;
                    centerY = 144;
                    avatarPreview.setPosition(120, 144);
                } else
                {
                    angle = threeQuarterTurn - fixedMultiply(scrollPosition);
                    centerX = 120 + (carouselRadius * sineValue(angle) >> 8);
                    centerY = 144 - carouselRadius - (carouselRadius * cosineValue(angle) >> 8);
                    avatarPreview.setPosition(centerX, centerY);
                }
                if(!checkCode(currentLevel))
                    sprites[19].drawModule(graphics, 0, centerX, centerY);
                avatarPreview.advance(frameDelta);
                avatarPreview.render();
                int sequenceId = avatarPreview.getSequenceId();
                if(!checkCode(currentLevel))
                    sprites[19].drawModule(graphics, 1, centerX, centerY);
                // Every 16th frame: a finished one-shot animation returns to looping sequence 0,
                // and an idle one may start a random extra sequence. A draw not below
                // idleSequences.length leaves it idle.
                if((frameIndex & 0xf) == 0)
                {
                    if(sequenceId != 0 && avatarPreview.isFinished())
                        avatarPreview.play(0, -1);
                    if(sequenceId == 0 && (sequenceId = randomRange(0, idleSequences.length + 1)) < idleSequences.length)
                        avatarPreview.play(idleSequences[sequenceId], 1);
                }
            }
            if(!checkCode(currentLevel))
            {
                String lockedText = new String();
                String lines[] = new String[3];
                switch(currentLevel)
                {
                case 21:
                    lockedText = getText(331);
                    break;

                case 34:
                    lockedText = getText(332);
                    break;

                case 10:
                    lockedText = getText(334);
                    break;

                case 28:
                    lockedText = getText(333);
                    break;
                }
                // Only the first two wrapped lines are drawn; a third is dropped.
                splitLines(textFont.wrap(lockedText, 230), lines, 0, '\n');
                drawText(1, lines[0], 120, 147, 17);
                drawText(1, lines[1], 120, 161, 17);
            }
            int nameWidth = sprites[21].moduleWidth(sprites[21].frameModule(4));
            // nameCenterX is the centre of the name area. A frame width of 100 gives 171, and the kind
            // arrows sit 11 pixels on either side.
            int nameCenterX = 121 + (nameWidth >> 1);
            drawPlainPanel(7, 5, 226, 30);
            drawOption(getText(51), 120, 21, 3);
            drawFramedPanel(23, 221, 194, 40, false, cursor == 1);
            sprites[21].drawFrame(graphics, 2 + (firstGroup != 0 ? 1 : 0), nameCenterX - 11, 240);
            sprites[21].drawFrame(graphics, 0 + (firstGroup != 0 ? 0 : 1), nameCenterX + 11, 240);
            drawText(cursor != 1 ? 0 : 1, getText(52), 33, 241, 6);
            drawFramedPanel(23, 180, 194, 40, false, cursor == 0);
            nameBox.play(scrollPosition == 0 ? 4 : 5, -1);
            nameBox.advance(frameDelta >> 1);
            nameBox.render();
            drawText(cursor != 0 ? 0 : 1, getText(53), 33, 200, 6);
            if(scrollPosition == 0)
            {
                String playerLabel = null;
                String playerTitle;
                // Avatars 0 to 4 use text ids 55 to 59, and avatars 5 to 14 use 71 to 80 (avatar 7
                // gives 73). Extra avatars use the loaded names and show the player name as well.
                if(currentLevel < 15)
                    playerTitle = getText(currentLevel < 5 ? 55 + currentLevel : 66 + currentLevel);
                else
                {
                    playerTitle = extraAvatarNames[currentLevel - 15];
                    playerLabel = "(" + fitText(textFont, packName, 226, true) + ")";
                }
                if(playerTitle != null)
                {
                    drawText(firstGroup == 0 ? 3 : 2, fitText(textFont, playerTitle, nameWidth - 2, true), nameCenterX, 200, 3);
                    if(playerLabel != null)
                        drawText(firstGroup != 0 ? 2 : 3, playerLabel, 120, 43, 17);
                }
            }
            drawFramedPanel(23, 262, 194, 40, false, cursor == 2);
            drawText(cursor != 2 ? 0 : 1, getText(54), 33, 282, 6);
            sprites[31].drawModule(graphics, 0 + chosenPalette, 159, 281);
            int cursorY = cursor == 1 ? 241 : cursor == 0 ? 200 : 282;
            arrowCursors[2].setPosition(22, cursorY);
            arrowCursors[3].setPosition(217, cursorY);
            arrowCursors[0].setPosition(120, 180);
            arrowCursors[1].setPosition(120, 301);
            arrowCursors[0].setPosition(135, 317);
            arrowCursors[1].setPosition(105, 301);
            // The left selector is -1 while the avatar is locked.
            setSoftKeys(!checkCode(currentLevel) ? -1 : 1, 2);
            drawSoftKeys();
            needsRedraw = false;
            int panelY = cursor == 0 ? 180 : cursor == 1 ? 221 : 262;
            restoreBackground(0, panelY, 23, 40);
            restoreBackground(217, panelY, 23, 40);
            arrowCursors[2].advance(frameDelta >> 1);
            arrowCursors[2].render();
            arrowCursors[3].advance(frameDelta >> 1);
            arrowCursors[3].render();
            arrowCursors[0].advance(frameDelta >> 1);
            arrowCursors[0].render();
            arrowCursors[1].advance(frameDelta >> 1);
            arrowCursors[1].render();
            if((keyCode = nextPressedKey()) != -1)
            {
                if(keyCode == 1)
                {
                    if(cursor > 0)
                        cursor--;
                } else
                if(keyCode == 2)
                {
                    if(cursor < 2)
                        cursor++;
                } else
                if(keyCode == 3 || keyCode == 4)
                {
                    // Switch to the other kind of avatar, returning to the one last shown there.
                    // The decrement makes that index differ from currentLevel, so on the next
                    // frame the branch above rebinds avatarPreview to the new picture. Clearing the
                    // array makes the pictures of the new kind load.
                    if(cursor == 1)
                    {
                        avatarSprites = null;
                        if(firstGroup != 0)
                        {
                            currentLevel = rightIndex;
                            rightIndex--;
                        } else
                        {
                            currentLevel = leftIndex;
                            leftIndex--;
                        }
                    } else
                    if(cursor == 0)
                    {
                        int direction = keyCode != 3 ? 1 : -1;
                        currentLevel = findNeighbour(currentLevel, direction);
                        // Move one avatar and start the slide from 30 (or -30), which decays back
                        // to 0 below.
                        scrollPosition = 30 * direction;
                    } else
                    {
                        // Cycles through 0, 1, 2. Key 4 adds 1; key 3 adds 2, which steps back one
                        // modulo 3, so 0 becomes 2.
                        chosenPalette = (chosenPalette + (keyCode != 3 ? 1 : 2)) % 3;
                        for(int k = 0; k < avatarSprites.length; k++)
                            if(avatarSprites[k] != null)
                                avatarSprites[k].setPalette(chosenPalette);

                    }
                } else if ((keyCode == 5 || keyCode == 18) && checkCode(currentLevel)) {
                    // take the chosen avatar
                    playSound(SOUND_CLICK);
                    sprites[9] = null;
                    // The chosen picture must be taken before the array is cleared on the next
                    // line, or it would be lost with the others.
                    sprites[9] = avatarSprites[currentLevel];
                    avatarSprites = null;
                    releaseSprites(6);
                    // avatarId keeps the chosen avatar's value, so that findIndexOfValue can find
                    // the same avatar again when this screen reopens. progress keeps the palette,
                    // which the first loading step copies back into chosenPalette.
                    avatarId = avatarIds[currentLevel];
                    avatarPalette = chosenPalette;
                    saveProgress();
                    if (connection != null && connection.getPlayerName() != null && connection.getPlayerName().length() > 0)
                        playerNames[0] = connection.getPlayerName();
                    else if (currentLevel < 15)
                        playerNames[0] = getText(currentLevel < 5 ? 55 + currentLevel : 66 + currentLevel);
                    else
                        playerNames[0] = extraAvatarNames[currentLevel - 15];
                    loadStep = 0;
                    state = 44;
                } else if (keyCode == 5 || keyCode == 18) {
                    playSound(SOUND_DENIED);
                } else if (keyCode == 19) {
                    closeStream();
                    releaseSprites(2);
                    // Resetting the step counter makes the whole loading sequence run again the
                    // next time this screen is entered.
                    resourceStep = 0;
                    state = 43;
                    cursor = 0;
                }
                needsRedraw = true;
                clearInput();
            }
            if(scrollPosition != 0)
            {
                // Slide speed is 30 units per 300 of frameDelta. With frameDelta 50, the step is
                // 5, so a slide of 30 takes 6 frames.
                int slideStep = (frameDelta * 30) / 300;
                if(scrollPosition > 0)
                    scrollPosition = Math.max(0, scrollPosition - slideStep);
                else
                    scrollPosition = Math.min(0, scrollPosition + slideStep);
                needsRedraw = true;
            }
        }
        catch(Exception exception)
        {
            // Any failure ends only this frame; the next call runs the same step again.
            return;
        }
    }

    // Steps from the given level in the given direction, wrapping around,
    // to the next level of the same kind.
    private static int findNeighbour(int index, int direction)
    {
        // The walk always stops, at the latest back on i itself, so a level with no other level of
        // its kind returns i. The index wraps past both ends.
        int kind = avatarIds[index] < 64 ? 0 : 1;
        int next = index;
        do
        {
            if((next += direction) < 0)
                next = avatarIds.length - 1;
            if(next >= avatarIds.length)
                next = 0;
        } while(kind != (avatarIds[next] < 64 ? 0 : 1));
        return next;
    }

    /**
     * Counts the set bits among the low 20 of each of the five masks. A mask of 0b1011 gives 3.
     */
    private static void countBits()
    {
        bitCounts = new int[5];
        for (int i = 0; i < 5; i++) {
            int count = 0;

            for (int k = 0; k < 20; k++) {
                if (((bitMasks[i] >> k) & 1) != 0) {
                    count++;
                }
            }

            bitCounts[i] = count;
        }

    }

    private static void initLevelList()
    {
        menuEntries = new String[5];
        cursor = listStart;
        // Start 49 makes a one-entry list; any other start gives a block of 7 entries.
        listEnd = listStart + (cursor == 49 ? 1 : 7);
        loadLevelEntries();
    }

    
    private static void loadLevelEntries()
    {
        needsRedraw = true;
        // The five visible rows start at cursor - 2, clamped to the list. With start 7, length 14
        // and cursor 12: max(7, 10) = 10, then min(10, 9) = 9, so rows 9 to 13 show.
        int first = listStart == 49 ? listStart : Math.min(Math.max(listStart, cursor - 2), listEnd - 5);
        for(int j = 0; j < 5; j++)
            if(j < 50)
                menuEntries[j] = scenarioName(first + j);

        // Entries past 49 get a placeholder text instead of a stored description.
        descriptionText = cursor > 49 ? "Description  " + cursor : pickField(getText(cursor + 269), 1);
        new StringBuffer().append(" subMenuSelection ").append(cursor).append("  scenarioMenuStart ").append(listStart);
    }

    private static void drawLevelList()
    {
        lockIcon.play(6, -1);
        if(needsRedraw)
        {
            new StringBuffer().append(" subMenuSelection ").append(cursor).append("  scenarioMenuStart ").append(listStart);
            stateTimer = 0;
            drawPanelWithHeader(4, 61, 232, 130);
            drawOption(groupTitle, 120, 8, 17);
            int remaining;
            // listStart / 7 is the group number. The remaining-count message shows only for groups
            // 0 to 6 while fewer than 5 of their bits are set.
            if ((remaining = 5 - countGroupBits((listStart / 7))) > 0 && (listStart / 7) < 7) {
                drawText(0, getText(352) + "" + remaining + " " + getText(353), 120, 36, 17);
                drawText(0, getText(354), 120, 51, 17);
            }
            int first = listStart == 49 ? listStart : Math.min(Math.max(listStart, cursor - 2), listEnd - 5);
            int row = 0;
            for(int entry = first; entry < 50 && row < 5; row++)
            {
                graphics.setColor(4204448);
                if(cursor == entry)
                {
                    textFont.measure(menuEntries[row]);
                    graphics.setColor(4204448);
                    fillRect(11, (90 + (row * 20)) - 3 + 2, 218, 12);
                }
                drawText(cursor == entry ? 1 : 0, menuEntries[row], 60, 90 + row * 20, 20);
                // Mask bits 1 to 3 each pick a marker icon. lockIcon is drawn in place of any bit
                // that is not set.
                if(hasProgressBit(entry, 1))
                {
                    easyClearIcon.setPosition(12, 90 + row * 20);
                    easyClearIcon.render();
                } else{
                    lockIcon.setPosition(12, 90 + row * 20);
                    lockIcon.render();
                }
                if(hasProgressBit(entry, 2))
                {
                    mediumClearIcon.setPosition(26, 90 + row * 20);
                    mediumClearIcon.render();
                } else{
                    lockIcon.setPosition(26, 90 + row * 20);
                    lockIcon.render();
                }
                if(hasProgressBit(entry, 3)){
                    hardClearIcon.setPosition(40, 90 + row * 20);
                    hardClearIcon.render();
                } else{
                    lockIcon.setPosition(40, 90 + row * 20);
                    lockIcon.render();
                }
                entry++;
            }

            needsRedraw = false;
        }
        restoreBackground(0, 192, 240, 390);
        setClip(0, 230, 240, 74);
        // the description and the button legend scroll in turn
        if((stateTimer += frameDelta) >= 12000)
            stateTimer = 0;
        if(stateTimer <= 3000)
            drawDescription(238);
        else
        if(stateTimer <= 6000)
        {
            long elapsed = stateTimer - 3000;
            drawDescription(238 - (int)((elapsed * 74L) / 3000L));
            drawMedalLegend((238 - (int)((elapsed * 74L) / 3000L)) + 74);
        } else
        if(stateTimer <= 9000)
            drawMedalLegend(238);
        else
        if(stateTimer <= 12000)
        {
            long elapsed = stateTimer - 9000;
            drawMedalLegend(238 - (int)((elapsed * 74L) / 3000L));
            drawDescription((238 - (int)((elapsed * 74L) / 3000L)) + 74);
        }
        arrowCursors[0].setPosition(140, 217);
        arrowCursors[1].setPosition(100, 196);
        if(cursor - listStart > 2 || ((cursor - listStart < 5 && listStart != 50)))
            restoreArrowArea(101);
        if(cursor - listStart > 2)
        {
            arrowCursors[0].render();
            arrowCursors[0].advance(frameDelta >> 1);
        }
        if (cursor - listStart < 5 && listStart != 50 && 50 - listStart > 1)
        {
            arrowCursors[1].render();
            arrowCursors[1].advance(frameDelta >> 1);
        }
        easyClearIcon.advance(frameDelta);
        mediumClearIcon.advance(frameDelta);
        hardClearIcon.advance(frameDelta);
        setClip(0, canvasHeight - 20, canvasWidth, 20);
        setSoftKeys(0, 2);
        drawSoftKeys();
    }

    private static void drawDescription(int y)
    {
        String lines[] = new String[5];
        textFont.measure(descriptionText);
        // The wrapped text is stored back into descriptionText, so later calls wrap text that
        // already holds line breaks. Only three of the lines are drawn.
        splitLines(descriptionText = textFont.wrap(descriptionText, 210), lines, 0, '\n');
        for(int k = 0; k < 3; k++)
            drawText(0, lines[k], 120, y + k * 15, 17);

    }

    private static void drawMedalLegend(int y)
    {
        drawText(0, getText(46) + " " + getText(50), 61, y, 4);
        easyClearIcon.setPosition(26, y);
        easyClearIcon.render();
        drawText(0, getText(47) + " " + getText(50), 61, y + 20, 4);
        mediumClearIcon.setPosition(26, y + 20);
        mediumClearIcon.render();
        drawText(0, getText(48) + " " + getText(50), 61, y + 40, 4);
        hardClearIcon.setPosition(26, y + 40);
        hardClearIcon.render();
    }

    private static String scenarioName(int index)
    {
        if(index <= 49)
            return pickField(getText(269 + index), 0);
        else
            return "Scenario " + index;
    }

    private static void restoreArrowArea(int area)
    {
        if(area == 1)
            restoreBackground(108, 196, 24, 23);
        else if(area == 0)
            restoreBackground(108, 34, 24, 23);
        else
            restoreBackground(90, 196, 60, 23);
    }

    private static void drawHelp(int page)
    {
        if(page == 1)
            drawPanelWithHeader(17, 61, 207, 220);
        drawPanelsOfHeight(220);
        drawOption(getText(page != 1 ? 642 : 345), 120, 15, 17);
        int y = 87;
        String lines[] = new String[17];
        int lineTotal = 0;
        int paragraphStarts[] = new int[4];
        bonusIcon.setPosition(58, 232);
        // each paragraph start is remembered so that a gap can be left before it
        paragraphStarts[0] = lineTotal = splitLines(textFont.wrap(getText(page != 1 ? 643 : 346), 175), lines, lineTotal, '\n');
        paragraphStarts[1] = lineTotal = splitLines(textFont.wrap(getText(page != 1 ? 644 : 347), 175), lines, lineTotal, '\n');
        paragraphStarts[2] = lineTotal = splitLines(textFont.wrap(getText(page != 1 ? 645 : 348), 175), lines, lineTotal, '\n');
        paragraphStarts[3] = lineTotal = splitLines(textFont.wrap(getText(page != 1 ? 646 : 349), 175), lines, lineTotal, '\n');
        lineTotal = splitLines(textFont.wrap(getText(page != 1 ? 648 : 351), 175), lines, lineTotal, '\n');
        for(int l = 0; l < lineTotal; l++)
        {
            if(l == paragraphStarts[0] || l == paragraphStarts[1] || l == paragraphStarts[2] || l == paragraphStarts[3])
                y += 15;
            drawText(0, lines[l], 120, y + l * 15, 17);
        }

        bonusIcon.render();
    }

    private static void saveSettings()
    {
        byte settings[];
        (settings = new byte[3])[0] = (byte)languageIndex;
        settings[1] = (byte)SoundEngine.masterVolume;
        settings[2] = (byte)(vibrationEnabled ? 1 : 0);
        saveRecord("glIKTS", settings);
    }

    private static void resetSettings()
    {
        languageIndex = 0;
        soundPromptAtStart = true;
        soundEnabled = false;
        vibrationEnabled = true;
        setSoundVolume(100);
        // The defaults are written to storage at once, not only set in memory.
        saveSettings();
    }

    static byte[] loadScoreTable()
    {
        byte scores[];
        if((scores = loadRecord("glIKTSlb")) == null)
            scores = createDefaultRecord();
        return scores;
    }

    // Ten 35-byte entries followed by ten 4-byte values.
    private static byte[] createDefaultRecord()
    {
        byte record[];
        // This zero short must be written first, because the loop copies bytes 0 and 1 into the
        // first 20 bytes of every entry.
        writeShort(record = new byte[390], 0, (short)0);
        for(int entry = 0; entry < 350; entry += 35)
        {
            int pos = entry;
            for(int k = 0; k < 10; k++)
            {
                record[pos++] = record[0];
                record[pos++] = record[1];
            }
            // Each entry after its 20 name bytes: two shorts of 1001, a short 0, two ints 0, and a
            // zero byte, ending at byte 34.
            writeShort(record, entry + 20, (short)1001);
            writeShort(record, entry + 22, (short)1001);
            writeShort(record, entry + 24, (short)0);
            writeInt(record, entry + 26, 0);
            writeInt(record, entry + 30, 0);
            record[entry + 34] = 0;
        }
        // The value at byte 350 is copied into the nine slots from 354 to 386, so all ten trailing
        // values match.
        writeInt(record, 350, packValues(500, 330, 330, avatarId));
        for(int i = 354; i < 390; i += 4)
        {
            record[i] = record[350];
            record[i + 1] = record[351];
            record[i + 2] = record[352];
            record[i + 3] = record[353];
        }
        return record;
    }

}
