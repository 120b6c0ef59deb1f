import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that keeps all game state in static fields. updateState() advances one frame of a state
 * machine selected by gameState.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int gameState, tickCounter;
    private static int delayCount, waitTicks, menuOffset;
    static int holdTicks;
    static int[] keyBuffer;
    static int selectedIndex;
    static boolean needsRedraw;
    private static Image backgroundImage, bannerImage, backgroundImage2;
    private static String statusText2;
    private static boolean paused2;
    private static long elapsedTicks2;
    private static int cooldown2;
    private static int elapsedTicks;
    static Sprite[] sprites;
    static Sprite textRenderer, accentFont;
    private static int currentLevel2;
    private static boolean alertShown;
    private static String message;
    private static GameObject bonusSprite, currentBoard;
    static GameObject[] players;
    private static GameObject[] cardEntities;
    static GameObject[] arrowEntities;
    private static GameObject effectEmitter, controller;
    private static GameObject[] slots;
    private static SoundEngine drawer;
    static SoundEngine soundEngine2;
    private static SoundEngine soundEngine3, scorePopup;
    static int difficulty2;
    private static int counter;
    private static int timeLimit;
    static int chosenIndex;
    static int pendingKey;
    static int activeIndex;
    private static int displaySeconds;
    static int roundTime;
    static int correctCount;
    private static int checksum, mode;
    static int wrongCount;
    private static int[] keyBuffer2;
    static int genreTier;
    static char genreCode;
    static int baseY, bitmask, levelIndex, currentIndex;
    private static boolean fastMode;
    static int phase;
    private static boolean active;
    private static int lastChoice;
    private static byte levelProgress;
    private static String[] inputBuffer;
    private static int messageCount;
    private static boolean bonusUsed;
    static boolean bonusActive;
    private static byte[][] hitStats;
    private static int scrollOffset;
    static boolean hardMode2;
    private static short genreFlagsA, genreFlagsB, genreFlagsC, genreFlagsD;
    static int boardOffset;
    private static int barWidth;
    static SoundEngine boardAnimation;
    private static SoundEngine dialogSprite;
    static boolean fastScroll;
    private static int bonusValue;
    private static boolean meterDone;
    private static int pendingAction;
    private static boolean finished;
    private static int[] chartData;
    private static int[][] chartGrid;
    private static String[] labels2;
    static int layoutX, layoutY, layoutWidth, layoutHeight;
    public static int bestScore, attempts, gridRows, keyCode;
    static int subState, frameIndex, frameDelta, dataFlag, frameTotal;

    /**
     * Reads one pressed key into keyCode and runs down the round clock by frameDelta. It then runs
     * the handler for gameState and draws any active score popup last.
     */
    private static void updateState() {
        GameCanvas.keyCode = nextPressedKey();
        startGame();
        // -999 means the clock is stopped, and only state 12 sets it. States 3, 5, 34 and 18 also
        // freeze the clock, so no time is lost while they are shown.
        if (elapsedTicks != -999 && gameState != 3 && gameState != 5 && gameState != 34 && gameState != 18) {
            elapsedTicks -= frameDelta;
            if (gameState != 26 && gameState != 25 && gameState != 27 && !bonusActive) {
                showScoreBoard();
                drawProgressBar(-1, -1);
            }
            // Time ran out outside the result screens: end the round
            if ((elapsedTicks <= 0 && gameState != 25 && gameState != 26 && gameState != 27 ? 1 : 0) != 0) {
                // Setting gameState to 12 here means the switch below handles the timeout in this
                // same call. State 12 then sets elapsedTicks to -999, which stops this countdown
                // from the next frame on.
                elapsedTicks = 0;
                gameState = 12;
                GameObject board = currentBoard;
                int placeholderInt = 0;
                Object placeholderObj = null;
                board.active = false;
            }
        }
        switch (gameState) {
        case 0: {
            resetPanels();
            // boardOffset is the pan coordinate that phases 103 to 106 step. With fastScroll it is
            // the y; otherwise it is the x.
            if (fastScroll) {
                boardOffset = 50;
                boardAnimation.setPan(120, boardOffset);
            } else {
                boardOffset = 344;
                boardAnimation.setPan(boardOffset, 270);
            }
            reloadLevel(false);
            markRowThree();
            GameObject ctrl = controller;
            int placeholderInt = 0;
            Object placeholderObj = null;
            ctrl.active = true;
            controller.setPosition(202, 305);
            controller.playFrame(1, -1);
            correctCount = 0;
            wrongCount = 0;
            if (players[0] != null) {
                players[0].selected = true;
            }
            players[0].playFrame(0, 1);
            // players, cardEntities and arrowEntities must each hold at least 4 entries.
            for (int i = 0; i < 4; i++) {
                players[i].active = false;
                cardEntities[i].active = false;
                arrowEntities[i].active = false;
                arrowEntities[i].stats[1] = 10;
            }
            swapCursors(players[0], cardEntities[1]);
            players[0].owner.setPosition(120, 287);
            players[0].setPosition(120 + players[0].owner.stats[0], 282);
            players[0].active = true;
            players[0].owner.active = true;
            players[0].owner.setActive(true);
            // Overrides the stats[1] value of 10 set in the loop, only for arrow 2.
            arrowEntities[2].stats[1] = 5;
            arrowEntities[2].active = true;
            arrowEntities[2].setPosition(165, 282);
            arrowEntities[1].setPosition(72, 282);
            elapsedTicks2 = 0L;
            activeIndex = 0;
            // This value is passed to addDifficultyBonus on every correct answer.
            displaySeconds = 1000;
            active = true;
            stopPiece(slots[0]);
            stopPiece(slots[1]);
            stopPiece(slots[2]);
            stopPiece(slots[3]);
            fastMode = true;
            gameState = 1;
            break;
        }

        case 1: {
            GameObject effect = effectEmitter;
            int placeholderInt = 0;
            Object placeholderObj = null;
            effect.active = false;
            markRowThree();
            drawer.play(0, 1);
            handleTimeout();
            switch (phase) {
            case -1:
                if (elapsedTicks2 <= 3000L && !isSkipKey(nextPressedKey())) {
                    break;
                }
                elapsedTicks2 += (long) frameDelta;
                phase++;
                break;
            case 0:
                setScrollOffset(100);
                controller.playFrame(1, -1);
                break;
            case 1:
                // The first pass sets levelProgress to 3, saves it and queues a message. It then
                // restarts setup in state 0 at difficulty 5. The return skips the score-popup
                // drawing at the end of this method for this frame.
                if (levelProgress < 3) {
                    levelProgress = 3;
                    saveProgress();
                    difficulty2 = 5;
                    gameState = 0;
                    clearInput();
                    phase = 0;
                    inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(649)).append(" ")
                    .append(getString2(653)).append("\n").append(getString2(654)).append("!").toString();
                    messageCount++;
                    return;
                }
                // Falls through into case 2 on purpose, so the scroll starts in the same frame the
                // phase advances.
                phase++;
            case 2:
                showScoreBoard();
                // The scroll shrinks by 48 units per 1000 of frameDelta. A frameDelta of 50 gives
                // 2 per frame. Integer division makes the step 0 for any frameDelta under 21.
                int target = scrollOffset - frameDelta * 48 / 1000;
                int placeholderInt2 = 0;
                drawPowerBar(scrollOffset = Math.max(0, target));
                break;
            }
            // The intro ends only after phase 3, or at once on key 19.
            if (phase < 3 && keyCode != 19) {
                break;
            }
            clearInput();
            resetPanels();
            fastMode = false;
            controller.playFrame(0, -1);
            showScoreBoard();
            setScrollOffset(0);
            GameObject ctrl = controller;
            Object placeholderObj2 = null;
            ctrl.active = true;
            controller.setPosition(202, 305);
            // This branch leaves gameState unchanged. showResult gets 20 - currentIndex, which is
            // 7 to 20 for indexes 0 to 13.
            if (counter <= 0 && currentIndex < 14) {
                showResult(20  - currentIndex, 0);
                effectEmitter.active = true;
                bonusSprite.active = true;
                elapsedTicks = getDifficultyDelay();
                break;
            }
            effectEmitter.active = true;
            gameState = 2;
            bonusSprite.active = true;
            elapsedTicks = getDifficultyDelay();
            break;
        }

        case 2:
            markRowThree();
            resetCounters();
            break;

        case 3:
            MenuScreen.handleInput();
            break;

        case 5:
            MenuScreen.handleInput();
            break;

        case 6:
            setupRound();
            gameState = 7;
            break;

        case 7:
            resetCursors();
            resetTimer();
            roundTime = 10000;
            SoundEngine.queuePlay(0, 1);
            // States 7, 8 and 9 fall through on purpose, so a round is set up, armed and updated
            // in one frame.
            gameState = 8;
        case 8: {
            gameState = 9;
            // timeLimit starts 999 above roundTime. The correct-answer score in state 10 is 10000
            // - timeLimit.
            timeLimit = 10999;
            // Which index counts as correct depends on the stage. State 10 compares chosenIndex
            // against focusIndex.
            currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
            GameObject board = currentBoard;
            int placeholderInt = 0;
            Object placeholderObj = null;
            board.active = true;
        }
        case 9:
            updateHeat();
            // The bonus can be used once; nothing in this method clears bonusUsed.
            if (!bonusUsed && (GameCanvas.keyCode == 7 || GameCanvas.keyCode == 9)) {
                clearInput();
                bonusUsed = true;
                bonusActive = true;
                activateBonus();
            }
            updateRound();
            if (timeLimit <= 0) {
            }
            break;

        case 10:
            bonusActive = false;
            resetPositions();
            chartData = null;
            chartGrid = null;
            // activeIndex -1 means no player is active, so scoring is skipped.
            if (activeIndex != -1) {
                if (chosenIndex == currentBoard.focusIndex) {
                    pushStatus(1);
                    controller.playFrame(3, 1);
                    // A correct answer adds 5000 to the clock but never lifts it above
                    // getDifficultyDelay(). A wrong one takes 3000 and can leave the clock
                    // negative. The check at the top of the next frame then ends the round.
                    int raised = elapsedTicks += 5000;
                    int maxAe = getDifficultyDelay();
                    int placeholderInt = 0;
                    elapsedTicks = Math.min(raised, maxAe);
                    // The popup x runs from 47 (clock full) to 194 (clock empty). For example,
                    // with a delay of 60000 and 30000 left, x is 47 + 30000 * 147 / 60000 = 120. A
                    // negative clock would push the ratio past 147, so min clamps it at 194.
                    // getDifficultyDelay() must not return 0 here.
                    scorePopup.setPan(47 + Math.min(147, (getDifficultyDelay() - elapsedTicks) * 147 / getDifficultyDelay()),
                    		122);
                    scorePopup.play(0, 1);
                    addDifficultyBonus(players[activeIndex], displaySeconds);
                    players[activeIndex].playFrame(3, 1);
                    awardScore(0, 10000 - timeLimit);
                    correctCount++;
                    pendingAction = 1;
                    accumulateStats(23040, 5, timeLimit, -1);
                    hitStats[3][1]++;
                } else {
                    pushStatus(2);
                    controller.playFrame(4, 1);
                    int lowered = elapsedTicks - 3000;
                    int maxAe = getDifficultyDelay();
                    int placeholderInt = 0;
                    elapsedTicks = Math.min(lowered, maxAe);
                    scorePopup.setPan(47 + Math.min(147, (getDifficultyDelay() - elapsedTicks) * 147 / getDifficultyDelay()),
                            122);
                    scorePopup.play(2, 1);
                    vibrate(400);
                    players[activeIndex].queueFrame(4, 1);
                    wrongCount++;
                    pendingAction = 1;
                    awardScore(-1, 0);
                    // After a miss, pendingKey keeps the index that was correct and focusIndex is
                    // moved to the player's choice.
                    pendingKey = currentBoard.focusIndex;
                    currentBoard.focusIndex = chosenIndex;
                    accumulateStats(0, -1, -1, -1);
                }
            }
            endRound();
            // State 11 counts this down by frameDelta and moves on at 0 or earlier, on a skip key.
            cooldown2 = 1000;
            break;

        case 11: {
            if (isSkipKey(nextPressedKey()) || cooldown2 <= 0) {
                // A match ends at 10 correct or 5 wrong answers. Otherwise play returns to state 2
                // for another question.
                if (correctCount < 10 && wrongCount < 5) {
                    gameState = 2;
                } else {
                    gameState = 12;
                }
                GameObject board = currentBoard;
                int placeholderInt = 0;
                Object placeholderObj = null;
                board.active = false;
            }
            cooldown2 -= frameDelta;
            break;
        }

        case 12: {
            cooldown2 = 0;
            SoundEngine.queueStop(0);
            // Stops the countdown at the top of the method.
            elapsedTicks = -999;
            if (correctCount >= 10) {
                gameState = 17;
                cooldown2 = 0;
                GameObject ctrl = controller;
                int placeholderInt = 0;
                Object placeholderObj = null;
                ctrl.active = true;
                controller.playFrame(1, -1);
                players[0].playFrame(8, -1);
                players[activeIndex].playFrame(6, 1);
                // elapsedTicks was set to -999 a few lines up, so this bonus works out to 10000 +
                // (-999 / 10) * 3 = 10000 - 297 = 9703, whatever time was left.
                addDifficultyBonus(players[activeIndex], 10000 + elapsedTicks / 10 * 3);
                phase = 100;
            } else if (elapsedTicks <= 0 || wrongCount >= 5) {
                phase = correctCount >= 5 ? 200 : 0;
                controller.playFrame(1, -1);
                gameState = 17;
                players[activeIndex].playFrame(7, 1);
            }
            // labelIndex is the next free line in labels2, so labels2 needs at least 3 entries.
            // The flawless bonus takes line 0 when it applies, and the flag bonus goes on the
            // following line.
            int labelIndex = 0;
            labels2[0] = "";
            labels2[1] = "";
            labels2[2] = "";
            if (wrongCount == 0) {
                if (mode == 0) {
                    if (checksum == 0) {
                        addDifficultyBonus(players[0], 7500);
                        labels2[0] = getString2(549);
                    } else {
                        addDifficultyBonus(players[0], 3000);
                        labels2[0] = getString2(549);
                    }
                } else {
                    addDifficultyBonus(players[0], 5000);
                    labels2[0] = getString2(549);
                }
                labelIndex++;
            }
            // Flag bonuses go on the next free label line after the flawless line.
            if (hasFlag(2)) {
                if (hasFlag(6)) {
                    if (hasFlag(7)) {
                        addDifficultyBonus(players[0], 15000);
                        labels2[labelIndex] = getString2(553);
                    } else {
                        addDifficultyBonus(players[0], 5000);
                        labels2[labelIndex] = getString2(550);
                    }
                } else {
                    addDifficultyBonus(players[0], 7500);
                    labels2[labelIndex] = getString2(550);
                }
            }
            removeEntry(36, 0);
            break;
        }

        case 34: {
        	bonusActive = false;
        	markRowThree();
            currentBoard.active = false;
        	if((keyCode = nextPressedKey()) != -1 && keyCode == 5){
        		// State 10 compares focusIndex -1 against chosenIndex to decide the answer.
        		currentBoard.focusIndex = -1;
        		currentBoard.active = true;
        		gameState =  10;
        		clearInput();
        	}
            break;
        }

        case 14:
            // tickCounter holds the state to return to.
            gameState = tickCounter;
            break;

        case 17:

        	// Key 19 skips the remaining result sequence. Phases from 200 go to state 25, phases
        	// 100 to 199 go to setupBoard(), and phases 0 to 99 go to state 25. A negative phase
        	// stays put.
        	if(keyCode == 19){
        		clearInput();
        		cooldown2 = 0;
        		if(phase >=200){
        			stopPiece(slots[0]);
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
            // In state 17 cooldown2 counts up, and each phase waits for it to pass its limit (500,
            // 5000 or 8000). Every phase resets it to 0 when it advances.
            cooldown2 += frameDelta;
            switch (phase) {
            case 0: {
                GameObject ctrl = controller;
                int placeholderInt = 0;
                Object placeholderObj = null;
                ctrl.active = true;
                 effectEmitter.active = true;
                controller.playFrame(1, -1);
                phase++;
                cooldown2 = 0;
                break;
            }

            case 1:
                if (keyCode == 5 || cooldown2 > 8000) {
                    cooldown2 = 0;
                    phase++;
                    clearInput();
                }
                break;

            case 2:
                if (keyCode == 5 || cooldown2 > 8000) {
                    cooldown2 = 0;
                    phase++;
                    markRowOne();
                    clearInput();
                }
                break;

            case 3: {
                if (keyCode == 5 || cooldown2 > 8000) {
                    GameObject effect = effectEmitter;
                    int placeholderInt = 0;
                    Object placeholderObj = null;
                    effect.active = false;
                    phase++;
                    players[0].playFrame(0, 1);
                    controller.queueFrame(3, 1);
                    clearInput();
                    setOverlay(false);
                }
                break;
            }

            case 4:

                // Setting gameState does not leave this switch. The cooldown check below can still
                // advance the phase in the same frame.
                if (keyCode == 5) {
                	gameState = 25;
                }
                if (cooldown2 > 500) {
                    markRowThree();
                    players[0].queueFrame(11, 1);
                    phase++;
                    cooldown2 = 0;
                }
                break;

            case 5:

                 if (keyCode == 5) {
                 	gameState = 25;
                 }
                if (cooldown2 > 500) {
                    players[0].playFrame(13, -1);
                    phase++;
                    cooldown2 = 0;
                }
                break;

            case 6:

               if (keyCode == 5) {
               	gameState = 25;
               }
                if (isSkipKey(nextPressedKey()) || cooldown2 > 8000) {
                    cooldown2 = 0;
                    gameState = 25;
                    clearInput();
                }
                break;

            case 100:
                if ((keyCode == 5 || cooldown2 > 5000)) {
                    cooldown2 = 0;
                    phase++;
                    setOverlay(true);
                    markRowOne();
                    players[0].playFrame(13, -1);
                    clearInput();
                }
                break;

            case 101: {
                if ((keyCode == 5 || cooldown2 > 5000)) {
                    cooldown2 = 0;
                    markRowThree();
                    phase++;
                    GameObject effect = effectEmitter;
                    int placeholderInt = 0;
                    Object placeholderObj = null;
                    effect.active = true;
                    resetSprites();
                    clearInput();
                }
                break;
            }

            case 102: {
                if ((keyCode == 5 || cooldown2 > 5000)) {
                    cooldown2 = 0;
                    GameObject effect = effectEmitter;
                    int placeholderInt = 0;
                    Object placeholderObj = null;
                    effect.active = false;
                    markRowOne();
                    phase++;
                    players[1].setPosition(-25, 282);
                    players[2].setPosition(265, 282);
                    players[3].setPosition(265, 291);
                    players[1].active = true;
                    players[2].active = true;
                    players[3].active = true;
                    players[1].playFrame(13, -1);
                    stopPiece(slots[0]);
                    stopPiece(slots[1]);
                    stopPiece(slots[2]);
                    stopPiece(slots[3]);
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
                animateShot(slots[1], arrowEntities[2], true, 265, 282);
                animateShot(slots[3], arrowEntities[1], false, -25, 282);
                // Slots 1 and 3 must finish their shots before slot 0 starts. The phase then waits
                // for slot 0 and for 5000 of cooldown.
                if (isPieceDone(slots[1]) && isPieceDone(slots[3])) {
                    animateShot(slots[0], cardEntities[1], true, 265, 282);
                    if (isPieceDone(slots[0]) && cooldown2 > 5000) {
                        cooldown2 = 0;
                        markRowThree();
                        GameObject effect = effectEmitter;
                        int placeholderInt = 0;
                        Object placeholderObj = null;
                        effect.active = false;
                        phase++;
                        stopPiece(slots[0]);
                        stopPiece(slots[1]);
                        stopPiece(slots[2]);
                        stopPiece(slots[3]);
                        players[2].playFrame(13, -1);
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
                animateShot(slots[0], players[0], false, 41, 291);
                animateShot(slots[2], players[2], false, 145, 282);
                if (isPieceDone(slots[2]) && isPieceDone(slots[0])) {
                    if (cooldown2 > 5000) {
                        cooldown2 = 0;
                        markRowOne();
                        players[0].playFrame(13, -1);
                        phase++;
                        stopPiece(slots[0]);
                        stopPiece(slots[2]);
                        players[2].playFrame(13, -1);
                        players[3].playFrame(13, -1);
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
                animateShot(slots[0], players[1], true, 92, 282);
                animateShot(slots[2], players[3], false, 199, 291);
                if (isPieceDone(slots[2]) && isPieceDone(slots[0])) {
                    if (cooldown2 > 5000) {
                        phase++;
                        markRowOne();
                        controller.playFrame(2, 1);
                        cooldown2 = 0;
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
                if (keyCode == 5 || cooldown2 > 5000) {
                    cooldown2 = 0;
                    markRowThree();
                    clearInput();
                    gameState = 26;
                }
                break;

            case 200:
                if ((keyCode == 5 || cooldown2 > 5000)) {
                    cooldown2 = 0;
                    markRowThree();
                    clearInput();
                    phase++;
                }
                break;

            case 201: {
                if ((keyCode == 5 || cooldown2 > 5000)) {
                    cooldown2 = 0;
                    markRowThree();
                    clearInput();
                    phase++;
                    // barWidth starts at -5 to match the dialog pan x set below.
                    barWidth = -5;
                    stopPiece(slots[0]);
                    cooldown2 = 0;
                    meterDone = false;
                    // The dialog loops for every bonusValue except 5. For 5 it plays once, and
                    // case 202 switches it to sequence 1 once the bar reaches 120.
                    dialogSprite.play(0, bonusValue == 5 ? 1 : -1);
                    dialogSprite.setPan(-5, slots[0].screenY);
                    GameObject effect = effectEmitter;
                    int placeholderInt = 0;
                    Object placeholderObj = null;
                    effect.active = false;
                }
                break;
            }

            case 202:
                // Only bonusValue 0 to 6 ever sets meterDone. For any other value the phase waits
                // for key 5.
                switch (bonusValue) {
                case 0:
                case 1:
                case 2:
                case 4:
                    slideIn(slots[0], true);
                    if (barWidth < 120) {
                        // For these values the bar follows the slot's x plus 39 and stops at 120.
                        // Case 3 follows x itself.
                        if ((barWidth = slots[0].screenX + 39) > 120) {
                            barWidth = 120;
                        }
                        dialogSprite.setPan(barWidth, slots[0].screenY);
                        break;
                    }
                    if (isPieceDone(slots[0])) {
                        meterDone = true;
                    }
                    break;
                case 3:
                    slideIn(slots[0], true);
                    if (slots[0].screenX < 120) {
                        int barSize = slots[0].screenX;
                        int placeholderInt = 0;
                        int placeholderInt2 = 0;
                        barWidth = Math.min(barSize, 120);
                        dialogSprite.setPan(barWidth, slots[0].screenY);
                        break;
                    }
                    if (isPieceDone(slots[0])) {
                        meterDone = true;
                    }
                    break;
                case 5:
                    if (barWidth < 120) {
                        barWidth += 10;
                        dialogSprite.setPan(barWidth, 305);
                        if (barWidth >= 120) {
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
                if (keyCode == 5 || (meterDone && cooldown2 > 5000)) {
                    cooldown2 = 0;
                    markRowThree();
                    clearInput();
                    phase++;
                }
                break;

            case 203:
                drawStatus();

                cooldown2 = 0;

                gameState = 25;
                stopPiece(slots[0]);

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
            resetSelection();
            break;
        case 25:
        	if (correctCount >= 5) {
                drawStatus();
        	}
        	handleMenuKey();
        	break;
        case 26:
            if (keyCode == 5) {
                computeResults(genreTier, -1);
                gameState = 27;
                int tier = genreTier;
                char codeChar = genreCode;
                // Only the first completion of this genre at this tier records a flag and queues a
                // message.
                if (!hasLetterFlag(codeChar, tier, true)) {

                    int bit = 0;
                    // An unmatched codeChar keeps bit 0 and this default label.
                    String label = "this Genre!";

                    // Bits 1 to 10 all fit in the short flag fields: 1 << 10 is 1024.
                    switch (codeChar) {

                        case '0':
                            bit = 0x04;
                            label = getString2(665);
                            break;

                        case '7':
                            bit = 0x01;
                            label = getString2(662);
                            break;

                        case '8':
                            bit = 0x02;
                            label = getString2(663);
                            break;

                        case '9':
                            bit = 0x03;
                            label = getString2(664);
                            break;

                        case 'a':
                            bit = 0x0A;
                            label = getString2(666);
                            break;

                        case 'd':
                            bit = 0x09;
                            label = getString2(23);
                            break;

                        case 'e':
                            bit = 0x07;
                            label = getString2(21);
                            break;

                        case 'k':
                            bit = 0x06;
                            label = getString2(20);
                            break;

                        case 'p':
                            bit = 0x05;
                            label = getString2(19);
                            break;

                        case 'r':
                            bit = 0x08;
                            label = getString2(22);
                            break;
                    }

                    // Tier 1 writes genreFlagsA in hard mode and genreFlagsB otherwise. Tier 2
                    // writes C, and tier 3 writes D. Any other tier records nothing but still
                    // saves.
                    switch (tier) {

                        case 1:
                            if(hardMode2){
                               // inputBuffer must have room at messageCount, since every queued
                               // message increments it without a bound check.
                               inputBuffer[messageCount] = new StringBuffer().append("!")
                                                                      .append(getString2(650))
                            		.append(" ")
                                                                      .append(getString2(653))
                            		.append("\n")
                                                                      .append(label)
                                                                      .append(".")
                                                                      .toString();
                            messageCount++;

                            	genreFlagsA |= (1 << bit);
                            	break;
                            }

                            inputBuffer[messageCount] = new StringBuffer().append("!")
                                                                  .append(getString2(651))
                                                                  .append(" ")
                                                                  .append(getString2(653))
                                                                  .append("\n")
                                                                  .append(label)
                                                                  .append(".")
                                                                  .toString();
                            messageCount++;
                            genreFlagsB |= (1 << bit);
                            break;

                        case 2:
                            inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(652)).append(" ").append(getString2(653)).append("\n").append(label).append(".").toString();
                            messageCount++;
                            genreFlagsC |= (1 << bit);
                            break;

                        case 3:
                            genreFlagsD |= (1 << bit);

                            // A message once both genres of a pair are complete
                            if (codeChar == '7' || codeChar == 'd') {
                                if (hasLetterFlag('7', 3, false) && hasLetterFlag('d', 3, false)) {
                                    inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(660)).append(",\n").append(getString2(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == 'a' || codeChar == 'e') {
                                if (hasLetterFlag('a', 3, false) && hasLetterFlag('e', 3, false)) {
                                    inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(659)).append(",\n").append(getString2(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == '9' || codeChar == 'k') {
                                if (hasLetterFlag('9', 3, false) && hasLetterFlag('k', 3, false)) {
                                    inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(658)).append(",\n").append(getString2(656)).toString();
                                    messageCount++;
                                }
                            } else if (codeChar == '0' || codeChar == 'r') {
                                if (hasLetterFlag('0', 3, false) && hasLetterFlag('r', 3, false)) {
                                    inputBuffer[messageCount] = new StringBuffer().append("!").append(getString2(657)).append(",\n").append(getString2(656)).toString();
                                    messageCount++;
                                }
                            }
                            break;
                    }

                    saveProgress();
                }
                // Badges are awarded only outside hardMode2.
                if (!hardMode2) {
                    int difficulty = -1;
                    // These are char codes: 112 'p', 107 'k', 101 'e', 114 'r', 100 'd', 97 'a',
                    // 57 '9', 56 '8', 55 '7', 48 '0'. difficulty stays -1 unless genreTier is 3.
                    switch (genreCode) {
                    case 112:
                        switch (genreTier) {
                        case 3:
                            difficulty = 1;
                            break;
                        }
                        markBadge(1, difficulty);
                        break;
                    case 107:
                        switch (genreTier) {
                        case 3:
                            difficulty = 1;
                            break;
                        }
                        markBadge(2, difficulty);
                        break;
                    case 101:
                        switch (genreTier) {
                        case 3:
                            difficulty = 0;
                            break;
                        }
                        markBadge(4, difficulty);
                        break;
                    case 114:
                        switch (genreTier) {
                        case 3:
                            difficulty = 1;
                            break;
                        }
                        markBadge(3, difficulty);
                        break;
                    case 100:
                        switch (genreTier) {
                        case 3:
                            difficulty = 1;
                            break;
                        }
                        markBadge(0, difficulty);
                        break;
                    case 97:
                        switch (genreTier) {
                        case 3:
                            difficulty = 1;
                            break;
                        }
                        markBadge(4, difficulty);
                        break;
                    case 57:
                        switch (genreTier) {
                        case 3:
                            difficulty = 0;
                            break;
                        }
                        markBadge(2, difficulty);
                        break;
                    case 56:
                        switch (genreTier) {
                        case 3:
                            difficulty = 0;
                            break;
                        }
                        markBadge(1, difficulty);
                        break;
                    case 55:
                        switch (genreTier) {
                        case 3:
                            difficulty = 0;
                            break;
                        }
                        markBadge(0, difficulty);
                        break;
                    case 48:
                        switch (genreTier) {
                        case 3:
                            difficulty = 0;
                            break;
                        }
                        markBadge(3, difficulty);
                        break;
                    }
                    // The thresholds add up: a count of 15 marks the badges for 3, 5, 10 and 15
                    // together.
                    if (hitStats[0][5] >= 3) {
                        markBadge(4, 7);
                    }
                    if (hitStats[0][5] >= 5) {
                        markBadge(0, 5);
                    }
                    if (hitStats[0][5] >= 10) {
                        markBadge(1, 5);
                    }
                    if (hitStats[0][5] >= 15) {
                        markBadge(2, 5);
                    }
                    if (hitStats[0][5] >= 18) {
                        markBadge(3, 5);
                    }
                    // keyBuffer2 needs at least 10 entries. The thresholds add up like the ones
                    // above.
                    if (keyBuffer2[9] >= 50) {
                        markBadge(0, 4);
                    }
                    if (keyBuffer2[9] >= 60) {
                        markBadge(1, 4);
                    }
                    if (keyBuffer2[9] >= 70) {
                        markBadge(2, 4);
                    }
                    if (keyBuffer2[9] >= 80) {
                        markBadge(3, 4);
                    }
                    if (keyBuffer2[9] >= 90) {
                        markBadge(4, 6);
                    }
                    saveProgress();
                }
                SoundEngine.queueStop(0);
                // currentLevel2 10 keeps its sound. Other levels release sound currentLevel2 + 1.
                if (currentLevel2 >= 0 && currentLevel2 != 10) {
                    SoundEngine.releaseSound(currentLevel2 + 1);
                    alertShown = false;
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
            	drawTextSavedFont(0,new StringBuffer().append(scorePopup.getSequenceId() == 0 ? "+ 5" : "- 3").append(getString2(554)).toString(), 120, 150, 1);
            }
        }
    }
}
