import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state lives in static fields, so every instance of this canvas shares one game state;
 * lastPaintTime is the only per-instance field.
 */
public final class GameCanvas extends Canvas
                        implements Runnable
{
    static int frameCount;
    static int gameState;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    static int currentScreen;
    static int[] keyStates;
    static int[] keyCodes;
    static int menuSelection;
    private static boolean paused;
    static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image fontImage;
    private static int loadingStep;
    private static int loadingProgress;
    private static String loadingText;
    private static boolean isLoading;
    private static boolean initialized;
    private static byte[] resourceData;
    private static long lastFrameTime;
    private static int frameDelay;
    private static int frameRate;
    private static long startTime;
    static Sprite[] sprites;
    static Sprite auxLayer;
    private static short[] defaultSave;
    static Sprite playerSprite;
    static Sprite cursorSprite;
    static String statusText;
    private static int pendingScreen;
    private static boolean textInputActive;
    static char separatorChar;
    static String playerName;
    static int maxValue;
    static int score;
    private static String inputText;
    private static boolean inputChanged;
    static boolean gameOver;
    private static int[] colors;
    static Animation mainAnimation;
    static Animation titleAnimation;
    static Animation menuAnimation;
    private static int animationFrame;
    private static Entity currentEntity;
    private static Entity targetEntity;
    static Entity[] entities;
    private static Entity[] entityBuffer;
    static Entity[] activeEntities;
    static Entity selectedEntity;
    private static Entity leftEntity;
    private static Entity rightEntity;
    private static Entity topEntity;
    private static Entity bottomEntity;
    private static Entity[] spareEntities;
    private static Entity heldEntity;
    private static boolean entityMoving;
    private static Animation cursorAnimation;
    private static Animation arrowAnimation;
    static Animation effectAnimation;
    static Animation bonusAnimation;
    static String[] entityNames;
    private static Animation[] iconAnimations;
    static Animation[] buttonAnimations;
    static Animation[] softkeyAnimations;
    static Animation[] digitAnimations;
    static Animation frameAnimation;
    private static Animation panelAnimation;
    private static Animation borderAnimation;
    static Animation headerAnimation;
    private static Animation starAnimation;
    private static Animation lockAnimation;
    private static Animation[] extraAnimations;
    static int level;
    private static int levelStep;
    private static ResourceLoader resourceLoader;
    private static long levelStartTime;
    static int lives;
    private static int bonusCount;
    private static int comboCount;
    private static int moveCount;
    static int cursorX;
    static int cursorY;
    static int boardWidth;
    private static int boardHeight;
    static int boardLeft;
    private static int boardTop;
    private static int tileWidth;
    private static int tileHeight;
    static int offsetX;
    static int offsetY;
    static int scrollX;
    private static int scrollY;
    static int targetX;
    private static int targetY;
    private static int speedX;
    static int speedY;
    private static int stepCount;
    private static int waitTime;
    private static int blinkTimer;
    static int selectedIndex;
    static int itemCount;
    private static int[] itemValues;
    static int timeLeft;
    static char lastChar;
    static int textLength;
    static byte[] textBuffer;
    static int textOffset;
    static int textWidth;
    static int textX;
    static int textY;
    static String[] messageLines;
    private static boolean showMessage;
    private static boolean messageDone;
    private static int messageTimer;
    private static String[][] stringTable;
    private static byte[][] recordData;
    static byte[][] levelData;
    static int levelTotal;
    static int unlockedLevels;
    private static String languageCode;
    private static boolean languageLoaded;
    private static String versionText;
    private static int retryCount;
    private static int[] highScores;
    private static int highScoreIndex;
    private static byte[] recordFlags;
    private static int recordIndex;
    private static String[] helpLines;
    private static String helpText;
    private static int helpPage;
    private static int helpPageCount;
    private static String titleText;
    private static String subtitleText;
    private static String leftSoftkeyText;
    private static String rightSoftkeyText;
    private static String centerText;
    private static String[] menuItems;
    private static long menuTime;
    private static int menuResult;
    private static int menuScroll;
    private static boolean[] menuEnabled;
    private static int menuHighlight;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    static boolean menuVisible;
    private static boolean menuLocked;
    private static int menuAnimStep;
    private static long menuAnimTime;
    private static int optionIndex;
    private static int[] optionValues;
    private static byte optionMode;
    private static String[] optionNames;
    private static byte[][] optionRanges;
    private static int optionCount;
    private static boolean optionsChanged;
    static boolean demoMode;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static byte[][] playerStats;
    private static boolean[] achievementsUnlocked;
    private static boolean[] achievementsShown;
    private static int achievementIndex;
    private static int achievementTimer;
    private static int[] statValues;
    private static boolean statsDirty;
    private static int bonusX;
    private static int bonusY;
    private static int bonusType;
    private static int bonusTimer;
    private static int bonusValue;
    static boolean bonusActive;
    private static long pauseTime;
    private static long resumeTime;
    private static long elapsedTime;
    private static short clipX;
    private static short clipY;
    private static short clipWidth;
    private static short clipHeight;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTimer;
    static int layoutHeight;
    private static int layoutWidth;
    static Animation hintAnimation;
    private static Animation pointerAnimation;
    static boolean hintVisible;
    private static int hintTimer;
    private static boolean pointerPressed;
    static long pointerTime;
    private static int pointerStep;
    private static boolean pointerDragged;
    private static boolean firstRun;
    private static int pointerX;
    private static boolean pointerReleased;
    private static int pointerY;
    private static String creditsText;
    private static String[] shopItemNames;
    private static String[] shopItemDescriptions;
    private static int shopIndex;
    private static boolean shopOpen;
    private static int[] shopPrices;
    private static String shopMessage;
    private static int coins;
    private static boolean[] slotUsed;
    private static int slotIndex;
    private static byte[] tileMap;
    private static int tileIndex;
    private static int tileCount;
    private static int[][] spawnPoints;
    private static int spawnDelay;
    private static int spawnStep;
    private static int[][] edgePoints;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathLength;
    private static int[][] pathPoints;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemySpeed;
    private static int[] enemyState;
    private static int[][] enemyPaths;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int[][] particleData;
    private static int particleCount;
    static byte[] saveData;
    private static String[] infoLines;
    static int infoIndex;
    private static int infoTimer;
    private static int[] rgbBuffer;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[] defaultSequence;
    private static byte[] currentSequence;
    static final byte[][] sequences;
    private static char[] keyChars;
    private static int[] keyMapping;
    static Sprite[] extraSprites;
    private static Animation loadingAnimation;
    private static int loadingX;
    private static int loadingY;
    private static int loadingWidth;
    private static int loadingHeight;
    static String[] loadedTexts;
    private static Animation splashAnimation;
    private static boolean splashShown;
    private static int[] soundIds;
    private static int[] soundPriorities;
    private static int[] soundLoops;
    private static int currentSound;
    private static int soundVolume;
    private static int musicVolume;
    private static int soundTimer;
    private static int soundQueue;
    private static boolean soundPlaying;
    /**
     * final fixes only the reference. Since the array is public, any class can still overwrite its
     * elements.
     */
    public static final char[] inputKeys;
    public static int inputKeyCount;
    static int inputKeyIndex;
    static short[] textOffsets;
    static String[][] texts;
    static int[][] glyphWidths;
    static int[][] glyphOffsets;
    static int[][][] glyphData;
    static int fontHeight;
    static int fontSpacing;
    static int[] fontColors;
    static int[][] fontPalettes;
    static boolean fontLoaded;
    static boolean textClipped;
    static int textMode;
    public static GameListener listener;
    public static final int[] promptIds;
    static char pendingChar;
    static String editText;
    static String editPrefix;
    static String editSuffix;
    static int editCursor;
    static byte editMode;
    static long lastKeyTime;
    static int keyRepeat;
    // Letters cycled through on each numeric key, indexed by key digit
    static final char[][] keypadChars;
    public static int lastKey;
    private static int keyPressCount;
    public static int inputCase;
    private static int keyHoldTime;
    private static int keyRepeatDelay;
    private static int previousKey;
    public static int heldKey;
    public static int keysPressed;
    public static int keysReleased;
    public static int gameAction;
    public static int lastGameAction;
    public static String appName;
    public static String appVersion;
    static String vendorText;
    public static boolean soundOn;
    public static boolean musicOn;
    static int languageIndex;
    static String[] languageNames;
    static int[] languageOffsets;
    static char[] languageChars;
    static String suffixText;
    static char padChar;
    static boolean textDirty;
    static int textLines;
    private static String linkText;
    private static String promptText;
    private static String errorText;
    private static int errorCode;
    private static byte[] readBuffer;
    private static int readPosition;
    private static int readLength;
    private static int readMark;
    private static boolean readFailed;
    private static int[] keyMasks;
    private static int lastMask;
    private static int maskState;
    private static boolean hidden;
    static boolean suspended;
    public static Graphics graphics = null;
    private static boolean repaintPending;
    static int tickCount;
    static long tickTime;
    private static boolean running;
    private static int frameSkip = 0;
    private static int frameCounter = 0;
    private static Display display;
    private static boolean exitRequested;
    static MIDlet midlet;
    private static int targetFrameTime = 62;
    /**
     * The only instance field here. A second canvas instance keeps its own value while sharing
     * everything else.
     */
    private long lastPaintTime;
    static int canvasWidth;
    private static long lastTickTime;
    private static int sleepTime;
    static int canvasHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewZoom;
    private static Hashtable imageCache;
    private static Hashtable resourceCache;
    private static int fixedOne = 256;
    private static Random random;
    private static int randomSeed;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] tanTable;
    private static int[] atanTable;
    private static int angleScale = 256;
    // Right angles converted from degrees
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    private static int angle360 = toAngle(360);
    /**
     * This is computed when the class initializes, not at compile time. Code that runs earlier in
     * the initializer sequence sees 0 here.
     */
    private static final int degreeRatio = fixedDiv(256, 360);
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short chunkIndex;
    private static short[] chunkSizes;
    private static int chunkPosition;
    static int chunkLength;
    private static boolean chunkOpen;
    private static byte[] chunkBuffer;
    private static byte[][] chunkCache;
    private static byte[] decodeBuffer;
    private static int decodePosition;
    private static long decodeStart;
    private static long decodeEnd;
    private static byte[] paletteData;
    private static int paletteSize;
    private static short[] paletteColors;
    private static long paletteTime;
    private static int stringCount = 0;
    private static int stringIndex;
    private static String encoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] strings;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static RecordStore recordStore;

    /**
     * Runs once, when the class is initialized, after every field initializer above. sequences,
     * inputKeys, promptIds and keypadChars are blank finals, so this block must assign each of
     * them exactly once.
     */
    static
    {
        currentScreen = 0;
        soundEnabled = false;
        vibrationEnabled = false;
        loadingProgress = 0;
        loadingText = null;
        statusText = "";
        pendingScreen = -1;
        textInputActive = false;
        separatorChar = ' ';
        playerName = "";
        maxValue = 99;
        score = 0;
        inputText = "";
        inputChanged = false;
        gameOver = false;
        // These four arrays, entityNames, slotUsed and the first dimension of playerStats all have
        // length 4. Keep them equal when changing any of them.
        entities = new Entity[4];
        entityBuffer = new Entity[4];
        activeEntities = new Entity[4];
        spareEntities = new Entity[4];
        entityNames = new String[4];
        iconAnimations = new Animation[6];
        buttonAnimations = new Animation[6];
        softkeyAnimations = new Animation[2];
        digitAnimations = new Animation[8];
        level = 0;
        levelStep = 0;
        resourceLoader = null;
        // Starts at -1, which is outside every array index, so it must be range-checked before use
        // as an index.
        selectedIndex = -1;
        itemValues = new int[11];
        textOffset = 0;
        textY = -1;
        messageLines = new String[5];
        stringTable = new String[100][2];
        recordData = new byte[100][8];
        // Only the outer array of 20 is created. Each row stays null until a byte array is
        // assigned to it, so a row must be set before it is indexed.
        levelData = new byte[20][];
        unlockedLevels = 0;
        retryCount = 3;
        highScores = new int[5];
        // Sized from recordData, so it always has one flag per record row (100 here) and follows
        // any change to that row count.
        recordFlags = new byte[recordData.length];
        recordIndex = -1;
        menuResult = -1;
        menuEnabled = new boolean[20];
        menuHighlight = -1;
        menuLocked = false;
        menuAnimStep = 0;
        optionValues = new int[25];
        optionNames = new String[20];
        // Each of the 20 options gets a two-byte row, matching the 20 entries of optionNames and
        // menuEnabled. optionValues has 25 slots.
        optionRanges = new byte[20][2];
        popupX = 0;
        popupY = 0;
        popupTimer = 0;
        playerStats = new byte[4][11];
        // Both flag arrays have 11 entries, the same as the inner rows of playerStats and
        // itemValues.
        achievementsUnlocked = new boolean[11];
        achievementsShown = new boolean[11];
        statValues = new int[22];
        bonusX = 0;
        bonusY = 0;
        bonusTimer = 0;
        bonusActive = false;
        fadeTimer = 0;
        layoutHeight = 344;
        hintVisible = false;
        pointerDragged = false;
        firstRun = true;
        pointerReleased = false;
        // Names and descriptions are parallel arrays of 14. shopPrices stays null until it is
        // assigned elsewhere, so it must be checked before indexing.
        shopItemNames = new String[14];
        shopItemDescriptions = new String[14];
        shopPrices = null;
        shopMessage = "";
        coins = 0;
        slotUsed = new boolean[4];
        tileMap = new byte[]{0, 4, 127, 8, 127, 127, 1, 6, 127, 127, 127, 10, 7, 127, 5, 11, 127, 14, 3, 9, 127, 127, 127,
                13, 2};
        tileIndex = 0;
        tileCount = 0;
        // There are 36 two-value pairs. The second values run from -85 to 119 and are negative in
        // several entries.
        spawnPoints = new int[][]{{10, 110}, {100, 74}, {65, 52}, {120, 72}, {120, -30}, {140, 20}, {55, 100}, {90, -80},
                {200, -40}, {30, 20}, {75, 70}, {180, 90}, {45, 90}, {170, 60}, {210, 100}, {10, 10}, {90, 94},
                {65, 119}, {40, -55}, {129, -75}, {140, -38}, {55, 95}, {90, -85}, {200, 15}, {120, 110}, {15, 30},
                {8, -10}, {135, 90}, {90, -40}, {200, 100}, {100, 110}, {115, 30}, {8, -10}, {35, 90}, {190, -40},
                {70, 100}};
        spawnDelay = 20;
        spawnStep = 2;
        // There are 28 pairs. Entries 7 to 13 repeat entries 0 to 6, and entries 21 to 27 repeat
        // entries 14 to 20. In the first half the first value is negative (-20 to -1); in the
        // second half it is 241 to 260.
        edgePoints = new int[][]{{-5, 40}, {-10, 80}, {-5, 175}, {-20, 60}, {-1, 55}, {-10, 115}, {-15, 90}, {-5, 40},
                {-10, 80}, {-5, 175}, {-20, 60}, {-1, 55}, {-10, 115}, {-15, 90}, {245, 140}, {250, 80}, {245, 75},
                {260, 160}, {241, 55}, {250, 15}, {255, 190}, {245, 140}, {250, 80}, {245, 75}, {260, 160}, {241, 55},
                {250, 15}, {255, 190}};
        particleCount = 0;
        saveData = null;
        // Starts as three empty strings rather than nulls, so each line can be drawn or measured
        // before any text is set.
        infoLines = new String[]{"", "", ""};
        infoTimer = -1;
        rgbBuffer = null;
        bufferHeight = -1;
        // defaultSequence and currentSequence start with equal contents but are separate arrays,
        // so writing into currentSequence leaves defaultSequence unchanged.
        defaultSequence = new byte[]{29, 15, 15, 0, -1, 11, 12};
        currentSequence = new byte[]{29, 15, 15, 0, -1, 11, 12};
        // Holds 30 rows. Row 16 is the defaultSequence array itself, not a copy, so any write to
        // defaultSequence also shows through sequences[16]. Being final only fixes the outer
        // reference; the rows stay writable.
        sequences = new byte[][]{{10, 29, 29, 0, -1, 1, 6, 2, 3, 26, 28, 4, 5, 7}, {12, 33, 33, 0, 2, 21, 22, 23},
                {13, 38, 38, 0, 2, 16, 29, 10}, {16, 37}, {18, 39, 39, 0, 2, 24}, {20, 41, 41, 0, 2, 24}, {15, 34},
                {21, 43, 27, 0, 2, 11, 12}, {7, 15, 14, 0, -1, 11, 12}, {3, 11}, {22, 92, 27, 0, 2, 11, 12}, {24, 7},
                {25, 6}, {26, 93, 93, 0, 2, 14, 4, 15, 7}, {27, 38, 38, 0, 2, 16, 29}, {28, 29, 27, 0, 2, 11, 12}, defaultSequence,
                {31, 21}, {32, 17}, {33, 18}, {34, 19}, {40, 30}, {40, 31}, {38, 32, 32, 0, 2, 24}, {52, 49},
                {45, 35, 35, 0, 2, 26, 27}, {46, 100, 100, 0, 2, 24}, {47, 102, 102, 0, 2, 24}, {17, 36},
                {30, 91, 91, 0, 2, 11, 12}};
        keyChars = new char[]{'7', '8', '9', '0', 'p', 'k', 'e', 'r', 'd', 'a'};
        keyMapping = new int[]{10, 4, 5, 8};
        extraSprites = null;
        loadedTexts = null;
        soundIds = new int[]{3, 6, 9, 10, 11, 12, 13};
        soundLoops = new int[]{5, 0, 0, 2, 0, 0, 2, 2, 2};
        int[] values = {17, 2, 1, 3, 6, 1};
        // Has the same ten characters as keyChars in a different order, plus '#' at the end.
        inputKeys = new char[]{'7', '8', '9', '0', 'a', 'd', 'p', 'r', 'k', 'e', '#'};
        // Must equal inputKeys.length (11). It is a separate, writable field, so it does not
        // follow changes to the array.
        inputKeyCount = 11;
        inputKeyIndex = -1;
        fontColors = new int[3];
        fontPalettes = new int[3][];
        textMode = 0;
        listener = null;
        promptIds = new int[]{151, 148, 153, 156};
        pendingChar = '\0';
        editText = "";
        editPrefix = "";
        editSuffix = "";
        editCursor = 0;
        editMode = 0;
        lastKeyTime = 0L;
        keyRepeat = 0;
        // Rows run from 1 to 5 entries, and each ends with its own digit. An index that cycles
        // through a row must wrap at that row's length, not at a fixed count.
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        lastKey = 0;
        keyPressCount = 0;
        inputCase = 1;
        previousKey = -1;
        heldKey = -1;
        keysPressed = 0;
        keysReleased = 0;
        // MIDP game action constants are positive and getGameAction returns 0 for no action, so -1
        // matches no real game action.
        gameAction = -1;
        lastGameAction = -1;
        soundOn = true;
        musicOn = true;
        languageNames = null;
        languageOffsets = null;
        languageChars = null;
        suffixText = "m";
        padChar = ' ';
        keyMasks = new int[]{15, 1, 3, 4, 5, 13, 17, 33};
        lastMask = -1;
        hidden = false;
        suspended = false;
    }
}
