import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so this class holds one shared game session; any other code that reads
 * these fields sees the same values that stepState changes.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int nextState;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int scrollLimit;
    static int frameCount;
    static int[] keyStates;
    static int selectedIndex;
    static boolean needsRedraw;
    private static Image backgroundImage;
    private static Image bannerImage;
    private static Image backgroundImage2;
    private static String statusText;
    private static boolean paused;
    private static byte[] saveData;
    private static long elapsedTicks2;
    private static int delayCount;
    private static int elapsedTicks;
    static Sprite[] sprites;
    static Sprite textRenderer;
    static Sprite accentFont;
    static char separatorChar;
    private static String message;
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
    private static boolean animating;
    private static SoundEngine drawer;
    static SoundEngine bitmapA;
    private static SoundEngine[] bitmapArray;
    static int difficulty2;
    private static int counter;
    private static int timeLimit;
    static int chosenIndex;
    static int pendingKey;
    static int activeIndex;
    private static int displaySeconds;
    private static int lastPlayer;
    private static int activeTimer;
    private static int frameCounter;
    static int eraIndex;
    static int decadeIndex;
    private static int mode;
    private static int choiceB;
    static int difficulty3;
    static char code;
    static int frame;
    static int baseY;
    static int currentIndex;
    private static boolean fastMode;
    private static byte[][] levelData;
    static int phase;
    private static boolean active;
    private static int xOffset;
    private static String[] menuTexts;
    private static long startTime2;
    private static boolean waitingForInput;
    private static int currentLevel;
    private static byte levelProgress;
    private static boolean bonusUsed;
    static boolean bonusActive;
    private static byte[][] hitStats;
    static boolean hardMode2;
    private static int durationA;
    private static int durationB;
    private static int durationC;
    static long randomSeed;
    private static int pendingAction;
    private static boolean finished;
    private static int anchorX;
    private static int sideFlag;
    private static boolean[] blockEnabled;
    private static int blockState;
    private static int bottomIndex;
    private static String[] labels;
    static int displayPitch;
    static int displayVolume;
    static int displaySample;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int viewBottom;
    public static int keyCode;
    static int bottomY;
    static int leftX;
    static int rightX;
    static int frameDelta;

    /**
     * Runs one frame of the game state machine. The transitions the shown code makes are 0→1, 1→2,
     * 2→6, 6→20, 20→21 (falling through in the same frame), 21→7, 7→22, 22→9 or 11, 9→10, 11→16 or
     * 22, 16→15, 15→2 or 12, 12→17, and 17→25 or 0.
     */
    private static void stepState() { // handle state machine.

        // The key is read once per frame, and every state below looks at this value. The
        // clearInput at the end of the method drops it so that it does not carry into the next
        // frame.
        GameCanvas.keyCode = GameCanvas.nextPressedKey();
        startGame();
        // The controller shows frame 2 while player 0 holds the turn and frame 0 otherwise. Some
        // states below override this frame later in the same call.
        if (GameCanvas.activeIndex == 0){
            GameCanvas.controller.sprite.setFrame(2);
        }else{
            GameCanvas.controller.sprite.setFrame(0);
        }

        int value1;
        int value2;
        int i;
        states:
        switch(GameCanvas.gameState) {
            case 0: {
                markRowThree();
                resetPanels();
                // 5 lies outside the 0–3 range that state 22 gives to blockState, so it marks that
                // no block is current yet.
                GameCanvas.blockState = 5;
                if(GameCanvas.difficulty3 == 1 && GameCanvas.hardMode2) {
                    GameCanvas.durationA = 2500;
                    GameCanvas.durationB = 2500;
                    GameCanvas.durationC = 2500;
                }
                else {
                    GameCanvas.durationA = 2500;
                    GameCanvas.durationB = 2000;
                    GameCanvas.durationC = 1500;
                }

                GameCanvas.bitmapArray = new SoundEngine[8];
                i = 0;
                while(i < 8) {
                    GameCanvas.bitmapArray[i] = new SoundEngine(GameCanvas.sprites[6], 0x78, 0xAD);
                    ++i;
                }

                // These values split a span that runs from 60 to 180 at 120 units per 10000 of
                // duration, in the order C, B, A. With durations of 2500, 2000 and 1500, this
                // gives value1 = 1500*120/10000 + 60 = 78, value2 = 78 + 24 = 102 and i = 102 + 30
                // = 132. In hard mode all three durations are 2500, which gives 90, 120 and 150.
                value1 = GameCanvas.durationC * 120 / 10000 + 60;
                value2 = value1 + GameCanvas.durationB * 120 / 10000;
                i = value2 + GameCanvas.durationA * 120 / 10000;
                GameCanvas.bitmapArray[0].play(0, -1);
                GameCanvas.bitmapArray[1].play(9, 1);
                // Each engine is placed at the midpoint of its segment. With the default durations
                // these are (132+180)/2 = 156, 117, 90 and (60+78)/2 = 69. Block 0 therefore sits
                // under entry 4, block 1 under 3, block 2 under 2 and block 3 under 1, and state
                // 10 relies on this same mapping.
                GameCanvas.bitmapArray[1].setPan(i + 180 >> 1, 173);
                GameCanvas.bitmapArray[2].play(7, 1);
                GameCanvas.bitmapArray[2].setPan(value2 + i >> 1, 173);
                GameCanvas.bitmapArray[3].play(5, 1);
                GameCanvas.bitmapArray[3].setPan(value1 + value2 >> 1, 173);
                GameCanvas.bitmapArray[4].play(3, 1);
                GameCanvas.bitmapArray[4].setPan(value1 + 60 >> 1, 173);
                GameCanvas.bitmapArray[5].play(15, 1);
                GameCanvas.bitmapArray[6].play(25, 1);
                GameCanvas.bitmapArray[7].play(1, -1);
                resetItemStates();
                GameCanvas.reloadLevel(false);
                GameCanvas.menuTexts = new String[4];
                GameCanvas.bottomIndex = 9;
                GameCanvas.menuTexts[3] = "";
                GameCanvas.menuTexts[2] = "";
                GameCanvas.menuTexts[1] = "";
                GameCanvas.menuTexts[0] = "";
                GameCanvas.mode = 0;
                // The next state is set here, but the rest of the setup still runs in this frame.
                GameCanvas.gameState = 1;
                i = 0;
                // All four seats are cleared first, and then only player 0 and lastPlayer are
                // turned back on. This requires lastPlayer to be in the range 0–3.
                while(i < 4) {
                    GameCanvas.players[i].active = false;
                    GameCanvas.cardEntities[i].active = false;
                    GameCanvas.arrowEntities[i].active = false;
                    GameCanvas.arrowEntities[i].stats[1] = 10;
                    ++i;
                }

                GameCanvas.bonusSprite.active = true;
                GameCanvas.swapCursors(GameCanvas.players[0], GameCanvas.cardEntities[0]);
                GameCanvas.swapCursors(GameCanvas.players[GameCanvas.lastPlayer],
                GameCanvas.cardEntities[3]);
                GameCanvas.players[0].active = true;
                GameCanvas.players[0].owner.active = true;
                GameCanvas.players[0].owner.setActive(true);
                GameCanvas.players[GameCanvas.lastPlayer].active = true;
                GameCanvas.players[GameCanvas.lastPlayer].owner.active = true;
                GameCanvas.players[GameCanvas.lastPlayer].owner.setActive(true);
                GameCanvas.effectEmitter.active = true;
                GameCanvas.controller.setPosition(120, 280);
                GameCanvas.active = true;
                GameCanvas.bonusUsed = false;
                GameCanvas.bonusActive = false;
                break;
            }
            case 1: {
                handleTimeout();
                if(GameCanvas.phase == 0) {
                    GameCanvas.controller.playFrame(1, -1);
                }

                // Once phase reaches 1, the intro has finished. On the first pass, progress below
                // 2 is raised to 2 and saved, and the whole setup restarts at state 0 before any
                // of the code below runs.
                if(GameCanvas.phase >= 1) {
                    if(GameCanvas.levelProgress < 2) {
                        GameCanvas.levelProgress = 2;
                        saveProgress();
                        GameCanvas.difficulty2 = 4;
                        GameCanvas.gameState = 0;
                        break;
                    }

                    resetPanels();
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.controller.active = true;
                    GameCanvas.controller.setPosition(120, 285);
                    GameCanvas.fastMode = false;
                    // While currentIndex is below 10, showResult is given 20 - currentIndex, which
                    // runs from 20 down to 11. From index 10 onward the machine moves straight to
                    // state 2.
                    if(GameCanvas.currentIndex < 10) {
                        showResult(20 - GameCanvas.currentIndex, 0);
                        ++GameCanvas.counter;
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
                GameCanvas.controller.playFrame(0, 1);
                GameCanvas.gameState = 6;
                updateSplash();
                break;
            }
            case 6: {
                setupRound();
                // The opponent plays frame 10 only when randomRange(0, 4) returns 0.
                if(randomRange(0, 4) == 0) {
                    GameCanvas.players[GameCanvas.lastPlayer].playFrame(10, 1);
                }

                GameCanvas.gameState = 20;
                break;
            }
            case 5: {
                ScreenController.handleInput();
                break;
            }
            case 7: {
                markRowThree();
                GameCanvas.effectEmitter.active = true;
                resetSelection();
                resetTimer();
                GameCanvas.currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
                GameCanvas.gameState = 22;
                GameCanvas.blockState = 0;
                break;
            }
            case 9: {
                GameCanvas.delayCount = 0;
                // timeLimit starts at 10000 when someone triggers in state 22. Once it drops below
                // 1000, the turn counts as unanswered: it scores with index -1, counts a miss in
                // mode and sets focusIndex to -3, which state 10 checks for.
                if(GameCanvas.timeLimit < 1000) {
                    GameCanvas.gameState = 10;
                    GameCanvas.players[GameCanvas.activeIndex].queueFrame(4, 1);
                    awardScore(-1, 0);
                    ++GameCanvas.mode;
                    GameCanvas.currentBoard.focusIndex = -3;
                    // This is a byte counter, so it wraps past 127.
                    GameCanvas.hitStats[2][3] = (byte)(GameCanvas.hitStats[2][3] + 1);
                    GameCanvas.pendingKey = -2;
                }

                updateRound();
                break;
            }
            case 3: {
                ScreenController.handleInput();
                break;
            }
            case 10: {
                updateScreen2();
                if(GameCanvas.chosenIndex == GameCanvas.currentBoard.focusIndex) {
                    pushStatus(1);
                    GameCanvas.controller.playFrame(3, 1);
                    new StringBuffer().append("CurrentBlock = ").append(GameCanvas.blockState);
                    // Maps the current block to points and to the index of its engine: block 0
                    // gives 4, block 1 gives 3, block 2 gives 2 and any other value gives 1. An
                    // earlier block is worth more.
                    value1 = GameCanvas.blockState != 0 ? (GameCanvas.blockState == 1 ? 3 : (GameCanvas.blockState == 2 ? 2 : 1)) : 4;
                    // Every segment engine except the one for the scoring block is switched to its
                    // follow-up frame.
                    if(value1 != 1) {
                        GameCanvas.bitmapArray[1].play(10, 1);
                    }

                    if(value1 != 2) {
                        GameCanvas.bitmapArray[2].play(8, 1);
                    }

                    if(value1 != 3) {
                        GameCanvas.bitmapArray[3].play(6, 1);
                    }

                    i = value1 == 4 ? 1 : 0;
                    if(i == 0) {
                        GameCanvas.bitmapArray[4].play(4, 1);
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
                    GameCanvas.displaySeconds = GameCanvas.players[GameCanvas.activeIndex].stats[25] >= 3 ?
                    5000 : (GameCanvas.players[GameCanvas.activeIndex].stats[25] == 2 ? 3250 : 1750);
                    // rating holds the timer value left at the trigger, so 10000 - rating is the
                    // time that had passed. For example, a rating of 7300 scores 2700.
                    awardScore(GameCanvas.activeIndex, 10000 -
                    GameCanvas.players[GameCanvas.activeIndex].rating);
                    addDifficultyBonus(GameCanvas.players[GameCanvas.activeIndex],
                    GameCanvas.displaySeconds);
                    GameCanvas.players[GameCanvas.activeIndex == 0 ? GameCanvas.lastPlayer :
                    0].queueFrame(5, 1);
                    GameCanvas.players[GameCanvas.activeIndex].queueFrame(3, 1);
                    if(GameCanvas.activeIndex != 0) {
                        clearFlag(1);
                    }
                    else {
                        accumulateStats(0x5A00, GameCanvas.baseY + 1, 10000 -
                        GameCanvas.players[0].rating, -1);
                        GameCanvas.hitStats[2][1] = (byte)(GameCanvas.hitStats[2][1] + 1);
                    }
                    GameCanvas.currentLevel = GameCanvas.activeIndex;
                }
                else {
                    pushStatus(2);
                    markRowTwo();
                    GameCanvas.controller.playFrame(4, 1);
                    GameCanvas.players[GameCanvas.activeIndex].queueFrame(4, 1);
                    if(GameCanvas.activeIndex == 0) {
                        vibrate(400);
                        ++GameCanvas.mode;
                        awardScore(-1, 0);
                        accumulateStats(GameCanvas.players[0].rating == 10000 ? 2560 : 0, -1,
                        GameCanvas.players[0].rating, -1);
                        // Once activeTimer is at or below frameCounter, state 22 fires for the
                        // opponent at once. The threshold is pulled 500–1000 below the current
                        // timer so the opponent does not answer in the very next frame.
                        if(GameCanvas.frameCounter > GameCanvas.activeTimer) {
                            GameCanvas.frameCounter = GameCanvas.activeTimer - randomRange(500, 1000);
                        }
                    }
                    else {
                        GameCanvas.players[GameCanvas.lastPlayer].evaluate(
                        GameCanvas.players[0].stats[25], false);
                        // The opponent's new threshold scales with the time left. For example, a
                        // rating of 5000 and a timer of 8000 give 5000*8000/10000 = 4000. The
                        // largest product, 10000*10000, fits in an int.
                        GameCanvas.frameCounter = GameCanvas.players[GameCanvas.lastPlayer].rating *
                        GameCanvas.activeTimer / 10000;
                    }

                    GameCanvas.pendingKey = GameCanvas.currentBoard.focusIndex;
                    // Flipping the flag hands the current block to the other side after a wrong
                    // answer.
                    GameCanvas.blockEnabled[GameCanvas.blockState] =
                    !GameCanvas.blockEnabled[GameCanvas.blockState];
                }

                if(GameCanvas.currentBoard.focusIndex == -3 && GameCanvas.activeIndex == 0) {
                    vibrate(400);
                }

                endRound();
                break;
            }
            case 11: {
                updateAnswer();
                // delayCount is reduced at the bottom of this case every frame, so state 11 moves
                // on when a key is pressed or when that countdown runs out.
                if(isValidKey(nextPressedKey()) || GameCanvas.delayCount <= 0) {
                    clearInput();
                    if(GameCanvas.currentBoard.focusIndex == GameCanvas.chosenIndex) {
                        SoundEngine.setMediaTime2(0L);
                        setScreenStatus(14, 0, GameCanvas.anchorX, 0);
                        GameCanvas.gameState = 16;
                        if(GameCanvas.currentLevel != -1) {
                            GameCanvas.players[GameCanvas.currentLevel].playFrame(13, -1);
                        }

                        if(GameCanvas.pendingKey == -1) {
                            markRowOne();
                            GameCanvas.waitingForInput = true;
                        }
                        else {
                            GameCanvas.waitingForInput = false;
                        }
                    }
                    else {
                        markRowThree();
                        GameCanvas.currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
                        // On a wrong answer, the stored media position is moved back by 1000000
                        // and activeTimer gets 1000 back, capped at its starting value of 10000.
                        // The position is never set below 0.
                        GameCanvas.startTime2 = Math.max(0L, GameCanvas.startTime2 - 1000000L);
                        GameCanvas.activeTimer += 1000;
                        GameCanvas.activeTimer = Math.min(10000, GameCanvas.activeTimer);
                        SoundEngine.setMediaTime2(GameCanvas.startTime2);
                        setScreenStatus(14, 1, GameCanvas.anchorX, 0);
                        // Setting the position again after setScreenStatus makes startTime2 the
                        // value that stays in effect, whatever that call did to it.
                        SoundEngine.setMediaTime2(GameCanvas.startTime2);
                        if(GameCanvas.frameCounter > GameCanvas.activeTimer) {
                            GameCanvas.frameCounter = GameCanvas.activeTimer - randomRange(300, 800);
                        }

                        GameCanvas.gameState = 22;
                        GameCanvas.currentBoard.active = false;
                        GameCanvas.currentBoard.highlighted = false;
                        GameCanvas.effectEmitter.active = false;
                    }
                }

                GameCanvas.delayCount -= GameCanvas.frameDelta;
                break;
            }
            case 12: {
                if(GameCanvas.keyCode == 5) {
                    GameCanvas.hitStats[2][2] = (byte)(GameCanvas.counter + 1);
                    SoundEngine.queueStop(0);
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.currentBoard.highlighted = false;
                    GameCanvas.controller.active = true;
                    GameCanvas.controller.playFrame(1, -1);
                    GameCanvas.controller.setPosition(120, GameCanvas.controller.screenY);
                    // stats[25] is capped at 10 in state 10, so reaching exactly 10 means the game
                    // is won.
                    if(GameCanvas.players[0].stats[25] < 10) {
                        GameCanvas.choiceB = 0;
                        GameCanvas.gameState = 17;
                        markRowOne();
                    }
                    else {
                        recordWin(GameCanvas.difficulty3, 2);
                        // choiceB keeps the opponent's index before lastPlayer is set to 0. In
                        // this branch, state 17 uses choiceB to address that seat.
                        GameCanvas.choiceB = GameCanvas.lastPlayer;
                        GameCanvas.lastPlayer = 0;
                        GameCanvas.gameState = 17;
                        markRowOne();
                        // Each listed code character unlocks one fixed pair of arguments, and any
                        // other character unlocks nothing.
                        switch(GameCanvas.code) {
                            case '0':
                                unlockItem(3, 2);
                                break;
                            case '7':
                                unlockItem(0, 2);
                                break;
                            case '8':
                                unlockItem(1, 2);
                                break;
                            case '9':
                                unlockItem(2, 2);
                                break;
                            case 'a':
                                unlockItem(4, 5);
                                break;
                            case 'd':
                                unlockItem(0, 3);
                                break;
                            case 'e':
                                unlockItem(4, 4);
                                break;
                            case 'k':
                                unlockItem(2, 3);
                                break;
                            case 'p':
                                unlockItem(1, 3);
                                break;
                            case 'r':
                                unlockItem(3, 3);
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
                showSummary();
                break;
            }
            case 15: {
                markRowThree();
                if(GameCanvas.keyCode == 5) {
                    clearInput();
                    SoundEngine.queueStop(0);
                    if(GameCanvas.currentLevel != -1) {
                        GameCanvas.players[GameCanvas.currentLevel].playFrame(0, 1);
                        GameCanvas.currentLevel = -1;
                    }

                    GameCanvas.bonusActive = false;
                    GameCanvas.bottomIndex = 9;
                    GameCanvas.menuTexts[3] = "";
                    GameCanvas.menuTexts[2] = "";
                    GameCanvas.menuTexts[1] = "";
                    GameCanvas.menuTexts[0] = "";
                    // sideFlag switches between 0 and lastPlayer after each round, so the side
                    // that opens the round alternates. If lastPlayer is 0, it stays 0.
                    if(GameCanvas.sideFlag == 0) {
                        GameCanvas.sideFlag = GameCanvas.lastPlayer;
                    }
                    else {
                        GameCanvas.sideFlag = 0;
                    }

                    GameCanvas.activeIndex = GameCanvas.sideFlag;
                    GameCanvas.blockState = 5;
                    setBlockFlags();
                    clearInput();
                    // The game continues with another round only while neither side has reached
                    // 10.
                    if(GameCanvas.players[0].stats[25] < 10 && GameCanvas.players[GameCanvas.lastPlayer].stats[25] < 10) {
                        GameCanvas.gameState = 2;
                        break;
                    }

                    GameCanvas.bonusActive = false;
                    GameCanvas.gameState = 12;
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.players[0].marked = true;
                    GameCanvas.fastMode = false;
                    if(GameCanvas.players[0].stats[25] < 10) {
                        GameCanvas.players[0].playFrame(7, 1);
                        GameCanvas.players[GameCanvas.lastPlayer].playFrame(6, 1);
                    }
                    else {
                        GameCanvas.players[GameCanvas.lastPlayer].playFrame(7, 1);
                        GameCanvas.players[0].playFrame(6, 1);
                    }

                    // labelIndex makes the second bonus label take slot 0 when the first bonus is
                    // not earned.
                    int labelIndex = 0;
                    GameCanvas.labels[0] = "";
                    GameCanvas.labels[1] = "";
                    // mode is still 0 only if, since state 0, no turn ran out in state 9 and
                    // player 0 never answered wrongly in state 10.
                    if(GameCanvas.mode == 0) {
                        addDifficultyBonus(GameCanvas.players[0], 3000);
                        GameCanvas.labels[0] = getText(549);
                        labelIndex++;
                    }

                    if(checkBonus(1)) {
                        addDifficultyBonus(GameCanvas.players[0], 5000);
                        GameCanvas.labels[labelIndex] = getText(550);
                    }
                }

                break;
            }
            case 16: {
                // fastMode is set when the timer runs out in state 22, so in that case this state
                // moves on without waiting for a key.
                if(!GameCanvas.waitingForInput || (isValidKey(nextPressedKey())) || GameCanvas.fastMode) {
                    resetSprites();
                    markRowThree();
                    if(GameCanvas.keyCode != -1) {
                        clearInput();
                    }

                    GameCanvas.gameState = 15;
                    GameCanvas.controller.playFrame(1, -1);
                    GameCanvas.currentBoard.active = false;
                    GameCanvas.effectEmitter.active = false;
                    GameCanvas.currentBoard.highlighted = false;
                    GameCanvas.delayCount = 10000;
                }

                break;
            }
            case 17: {
                handleTimeout();
                GameCanvas.elapsedTicks += GameCanvas.frameDelta;
                switch(GameCanvas.phase) {
                    case 0: {
                        if(GameCanvas.controller.sprite.isFinished() ||
                        GameCanvas.controller.sprite.getFrame() == 0) {
                            GameCanvas.controller.sprite.setFrame(0);
                            GameCanvas.controller.playFrame(1, -1);
                        }

                        GameCanvas.active = false;
                        GameCanvas.effectEmitter.active = true;
                        // Phase 0 waits until key 5 is pressed or more than 8000 ticks have
                        // passed.
                        if(GameCanvas.keyCode != 5 && GameCanvas.elapsedTicks <= 8000) {
                            break states;
                        }

                        GameCanvas.elapsedTicks = 0;
                        ++GameCanvas.phase;
                        GameCanvas.players[GameCanvas.lastPlayer].queueFrame(13, -1);
                        markRowTwo();
                        GameCanvas.controller.playFrame(0, 1);
                        clearInput();
                        break states;
                    }
                    case 1: {
                        GameCanvas.elapsedTicks = 0;
                        markRowThree();
                        ++GameCanvas.phase;
                        clearInput();
                        if(GameCanvas.choiceB == 0) {
                            GameCanvas.controller.sprite.setFrame(2);
                        }

                        GameCanvas.controller.playFrame(4, 1);
                        GameCanvas.players[GameCanvas.choiceB].queueFrame(7, 1);
                        // A plain break, not break states, so phase 1 also runs the shared wait
                        // code after this switch.
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 4: {
                        GameCanvas.controller.playFrame(0, 1);
                        markRowOne();
                        if(GameCanvas.choiceB == 0) {
                            GameCanvas.players[GameCanvas.lastPlayer].playFrame(13, -1);
                            setScreenStatus(12, 1, GameCanvas.anchorX, 7);
                        }
                        else {
                            GameCanvas.players[0].playFrame(13, -1);
                            computeResults(false);
                        }

                        ++GameCanvas.phase;
                        stopPiece(GameCanvas.slots[0]);
                        stopPiece(GameCanvas.slots[1]);
                        stopPiece(GameCanvas.slots[2]);
                        stopPiece(GameCanvas.slots[3]);
                        GameCanvas.active = false;
                        break states;
                    }
                    case 5: {
                        if(GameCanvas.keyCode == 5) {
                            clearInput();
                            if(GameCanvas.choiceB == 0) {
                                finishRound();
                                break states;
                            }

                            GameCanvas.elapsedTicks = -999;
                            GameCanvas.difficulty2 = 2;
                            GameCanvas.gameState = 0;
                            GameCanvas.phase = 0;
                            break states;
                        }

                        animateShot(GameCanvas.slots[0], GameCanvas.players[GameCanvas.choiceB].owner,
                        false, -25, GameCanvas.players[GameCanvas.choiceB].owner.screenY);
                        animateShot(GameCanvas.slots[1],
                        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.choiceB].owner.findSlot()],
                        true, 265,
                        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.choiceB].owner.findSlot()]
                        .screenY);
                        // && binds tighter than ||, so the phase moves on when both pieces are
                        // done or when any valid key is pressed.
                        if(!(isPieceDone(GameCanvas.slots[0]) &&
                        isPieceDone(GameCanvas.slots[1]) || isValidKey(nextPressedKey()))) {
                            break states;
                        }

                        GameCanvas.players[GameCanvas.choiceB].owner.active = false;
                        GameCanvas.players[GameCanvas.choiceB].owner.setActive(false);
                        ++GameCanvas.phase;
                        GameCanvas.players[GameCanvas.choiceB].queueFrame(5, 1);
                        GameCanvas.controller.playFrame(2, 1);
                        stopPiece(GameCanvas.slots[0]);
                        stopPiece(GameCanvas.slots[1]);
                        stopPiece(GameCanvas.slots[2]);
                        stopPiece(GameCanvas.slots[3]);
                        break states;
                    }
                    case 6: {
                        if(GameCanvas.keyCode == 5) {
                            clearInput();
                            if(GameCanvas.choiceB == 0) {
                                finishRound();
                                break states;
                            }

                            GameCanvas.elapsedTicks = -999;
                            GameCanvas.difficulty2 = 2;
                            GameCanvas.gameState = 0;
                            GameCanvas.phase = 0;
                            break states;
                        }

                        animateShot(GameCanvas.slots[2], GameCanvas.players[GameCanvas.choiceB], true, 265,
                        GameCanvas.players[GameCanvas.choiceB].screenY);
                        if(GameCanvas.choiceB != 0) {
                            animateShot(GameCanvas.slots[1], GameCanvas.arrowEntities[0], false, -25,
                            GameCanvas.arrowEntities[0].screenY);
                        }

                        // When choiceB is 0, the game ends as soon as slot 2 finishes. Otherwise
                        // the four pieces are reset and the drag step in phase 8 runs before phase
                        // 7.
                        if((GameCanvas.choiceB == 0) && isPieceDone(GameCanvas.slots[2])) {
                            GameCanvas.gameState = 25;
                            GameCanvas.controller.playFrame(4, 1);
                            break states;
                        }

                        if(isPieceDone(GameCanvas.slots[2]) && isPieceDone(GameCanvas.slots[1])) {
                            animateShot(GameCanvas.slots[0], GameCanvas.cardEntities[0], true, 265, 291);
                            if(isPieceDone(GameCanvas.slots[0])) {
                                GameCanvas.players[GameCanvas.choiceB].active = false;
                                stopPiece(GameCanvas.slots[0]);
                                stopPiece(GameCanvas.slots[1]);
                                stopPiece(GameCanvas.slots[2]);
                                stopPiece(GameCanvas.slots[3]);
                                GameCanvas.players[0].active = true;
                                GameCanvas.players[0].owner.active = true;
                                GameCanvas.players[0].owner.setActive(true);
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
                            if(GameCanvas.choiceB == 0) {
                                finishRound();
                            }
                            else {
                                GameCanvas.elapsedTicks = -999;
                                GameCanvas.difficulty2 = 2;
                                GameCanvas.gameState = 0;
                                GameCanvas.phase = 0;
                            }
                        }
                        else {
                            markRowThree();
                            GameCanvas.players[GameCanvas.choiceB].active = false;
                            if(GameCanvas.choiceB == 0) {
                                animateShot(GameCanvas.slots[0], GameCanvas.players[0], false, -25,
                                GameCanvas.players[0].screenY);
                                if(isPieceDone(GameCanvas.slots[0])) {
                                    GameCanvas.controller.playFrame(0, -1);
                                    GameCanvas.gameState = 25;
                                    GameCanvas.controller.playFrame(4, 1);
                                    markRowThree();
                                }
                            }
                            else {
                                animateShot(GameCanvas.slots[2], GameCanvas.cardEntities[1], true, 120, 287);
                                if(isPieceDone(GameCanvas.slots[2])) {
                                    animateShot(GameCanvas.slots[1], GameCanvas.arrowEntities[1], true, 72, 282);
                                    animateShot(GameCanvas.slots[3], GameCanvas.arrowEntities[2], false, 165, 282);
                                    if(isPieceDone(GameCanvas.slots[1]) && isPieceDone(GameCanvas.slots[3])) {
                                        animateShot(GameCanvas.slots[0], GameCanvas.players[0], true, 120, 287);
                                        if(isPieceDone(GameCanvas.slots[0])) {
                                            GameCanvas.elapsedTicks = -999;
                                            GameCanvas.difficulty2 = 2;
                                            GameCanvas.gameState = 0;
                                            markRowThree();
                                            GameCanvas.phase = -1;
                                        }
                                    }
                                }
                            }
                        }

                        break states;
                    }
                    case 8: {
                        dragPointer(202, 305);
                        // Waits until the drag finishes or key 5 skips it.
                        if(!isDragFinished() && GameCanvas.keyCode != 5) {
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
                if(GameCanvas.controller.sprite.isFinished() ||
                GameCanvas.controller.sprite.getFrame() == 0) {
                    GameCanvas.controller.sprite.setFrame(0);
                    GameCanvas.controller.playFrame(1, -1);
                }

                if(GameCanvas.keyCode != 5 && GameCanvas.elapsedTicks <= 8000) {
                    break;
                }

                GameCanvas.elapsedTicks = 0;
                // Moves the phase on by two: when the wait ends here, phase is 2 and becomes 4.
                GameCanvas.phase += 2;
                GameCanvas.players[GameCanvas.choiceB].queueFrame(7, 1);
                markRowThree();
                GameCanvas.controller.playFrame(4, 1);
                clearInput();
                GameCanvas.active = true;
                break;
            }
            case 18: {
                if(GameCanvas.keyCode == 5) {
                    GameCanvas.gameState = 6;
                }

                break;
            }
            case 20: {
                // levelData is signed byte data, so the division truncates toward zero. For
                // example, 47 gives 4.
                GameCanvas.decadeIndex = GameCanvas.levelData[GameCanvas.currentIndex][3] / 10;
                GameCanvas.eraIndex = GameCanvas.levelData[GameCanvas.currentIndex][2];
                GameCanvas.gameState = 21;
                GameCanvas.activeTimer = 10000;
                GameCanvas.blockState = 5;
                // There is no break here, so the first frame of state 21 runs at once and a key 5
                // read this frame starts the round right away.
                resetItemStates();
            }
            case 21: {
                if(GameCanvas.keyCode != -1 && GameCanvas.keyCode == 5) {
                    pushStatus(3);
                    GameCanvas.gameState = 7;
                    GameCanvas.activeTimer = 10000;
                    // Both ratings are set to -9999 before evaluate is called. frameCounter then
                    // takes whatever rating evaluate leaves for the opponent.
                    GameCanvas.players[0].rating = -9999;
                    GameCanvas.players[GameCanvas.lastPlayer].rating = -9999;
                    GameCanvas.players[GameCanvas.lastPlayer].evaluate(
                    GameCanvas.players[0].stats[25], false);
                    GameCanvas.frameCounter = GameCanvas.players[GameCanvas.lastPlayer].rating;
                    clearInput();
                }

                break;
            }
            case 22: {
                markRowThree();
                // activeTimer counts down from 10000. The first durationC of that time is block 0,
                // the next durationB is block 1, the next durationA is block 2, and the rest is
                // block 3. This matches the segment layout built in state 0.
                if(GameCanvas.activeTimer > 10000 - GameCanvas.durationC) {
                    GameCanvas.blockState = 0;
                }
                else if(GameCanvas.activeTimer > 10000 - (GameCanvas.durationC + GameCanvas.durationB)) {
                    GameCanvas.blockState = 1;
                }
                else if(GameCanvas.activeTimer >
                10000 - (GameCanvas.durationC + GameCanvas.durationB + GameCanvas.durationA)) {
                    GameCanvas.blockState = 2;
                }
                else {
                    GameCanvas.blockState = 3;
                }

                // A block with its flag set belongs to player 0. Otherwise the turn passes to the
                // opponent.
                if(GameCanvas.blockEnabled[GameCanvas.blockState]) {
                    GameCanvas.activeIndex = 0;
                }
                else {
                    // When the turn passes to the opponent with its threshold already reached, the
                    // threshold is moved 500–1000 lower so the opponent does not fire the instant
                    // the turn passes.
                    if(GameCanvas.activeIndex == 0 && GameCanvas.activeTimer <= GameCanvas.frameCounter) {
                        GameCanvas.frameCounter =
                        GameCanvas.activeTimer - randomRange(500, 1000);
                    }

                    GameCanvas.activeIndex = GameCanvas.lastPlayer;
                }

                // This marks the last 500 before the opponent's threshold is reached.
                if(GameCanvas.activeTimer - GameCanvas.frameCounter < 500) {
                    if(GameCanvas.difficulty3 == 1 || GameCanvas.difficulty3 == 2) {
                        GameCanvas.background.sprite.moveTo(GameCanvas.players[GameCanvas.lastPlayer].screenX +
                        7, GameCanvas.players[GameCanvas.lastPlayer].screenY - 63);
                        GameCanvas.background.playFrame(GameCanvas.lastPlayer, 1);
                    }

                    if(GameCanvas.difficulty3 == 1) {
                        // This is the number of frames in 500 at the current frame length.
                        // frameDelta must not be 0 here.
                        GameCanvas.players[GameCanvas.lastPlayer].stats[27] = 500 / GameCanvas.frameDelta;
                    }

                    GameCanvas.players[GameCanvas.lastPlayer].queueFrame(10, 1);
                }

                int triggered = 0;
                if(GameCanvas.activeIndex == 0 && GameCanvas.keyCode == 5) {
                    // Because of operator precedence, this is hitStats[2][0]*counter + 1 +
                    // activeTimer/100, and that sum is divided by counter + 1. For example, 50, 2
                    // and 7300 give (100 + 1 + 73)/3 = 58. The result is cast to a byte, so values
                    // above 127 wrap.
                    int total = GameCanvas.hitStats[2][0] * GameCanvas.counter + 1 + GameCanvas.activeTimer /
                    100;
                    GameCanvas.hitStats[2][0] = ((byte)(total / (GameCanvas.counter + 1)));
                    clearInput();
                    triggered = 1;
                }
                else if(GameCanvas.activeIndex != 0 && (GameCanvas.keyCode == 7 ||
                GameCanvas.keyCode == 9) && !GameCanvas.bonusUsed) {
                    clearInput();
                    resetCounters();
                    GameCanvas.activeIndex = 0;
                    GameCanvas.bonusUsed = true;
                    GameCanvas.bonusActive = true;
                    GameCanvas.blockEnabled[GameCanvas.blockState] = true;
                }
                else if(GameCanvas.activeIndex == GameCanvas.lastPlayer &&
                GameCanvas.activeTimer <= GameCanvas.frameCounter) {
                    triggered = 1;
                }

                if(triggered != 0) {
                    pushStatus(3);
                    GameCanvas.players[GameCanvas.activeIndex].queueFrame(1, 1);
                    // The remaining time becomes the rating. A trigger after the timer has passed
                    // 0 is rated 0.
                    GameCanvas.players[GameCanvas.activeIndex].rating = Math.max(0,
                    GameCanvas.activeTimer);
                    GameCanvas.startTime2 = SoundEngine.getMediaTime2();
                    SoundEngine.queueStop(0);
                    GameCanvas.gameState = 9;
                    GameCanvas.pendingKey = -1;
                    GameCanvas.timeLimit = 10000;
                    GameCanvas.currentBoard.active = true;
                }

                // This check runs before the decrement below, and the clamp holds the timer at
                // -500. Reaching -500 therefore always leads to the timeout on a following frame.
                // If a trigger happened in the same frame, the timeout overrides its move to state
                // 9.
                if(GameCanvas.activeTimer <= -500) {
                    GameCanvas.currentBoard.focusIndex = GameCanvas.chosenIndex;
                    GameCanvas.currentBoard.active = true;
                    GameCanvas.gameState = 11;
                    GameCanvas.pendingKey = -1;
                    GameCanvas.fastMode = true;
                }

                GameCanvas.activeTimer -= GameCanvas.frameDelta;
                GameCanvas.bitmapArray[7].advance(GameCanvas.frameDelta);
                if(GameCanvas.activeTimer < -500) {
                    GameCanvas.activeTimer = -500;
                }

                break;
            }
            case 25: {
                GameCanvas.effectEmitter.active = false;
                showRoundEnd();
                break;
            }
            case 27: {
                handleScores();
                break;
            }
            case 34: {
                GameCanvas.currentBoard.active = false;
                GameCanvas.keyCode = GameCanvas.nextPressedKey();
                if(GameCanvas.keyCode != -1 && GameCanvas.keyCode == 5) {
                    GameCanvas.activeIndex = GameCanvas.lastPlayer;
                    GameCanvas.currentBoard.focusIndex = GameCanvas.chosenIndex;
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
     * Used only when choiceB is 0. It hides player 0, that player's owner and the arrow at the
     * owner's slot, resets all four pieces and moves to state 25.
     */
    private static void finishRound() {
        GameCanvas.players[0].active = false;
        GameCanvas.players[0].owner.active = false;
        GameCanvas.arrowEntities[GameCanvas.players[GameCanvas.choiceB].owner.findSlot()].active = false;
        stopPiece(GameCanvas.slots[0]);
        stopPiece(GameCanvas.slots[1]);
        stopPiece(GameCanvas.slots[2]);
        stopPiece(GameCanvas.slots[3]);
        GameCanvas.gameState = 25;
        GameCanvas.controller.playFrame(4, 1);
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
}
