import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int gameState;
    static int gameStateBuffer;
    private static int holdTicks;
    private static int bottomIndex;
    static int stackDepth;
    static int[] stateStack;
    static int selectedIndex;
    static boolean needsRedraw;
    private static Image backgroundImage;
    private static Image bannerImage;
    private static Image backgroundImage2;
    private static String statusText;
    private static boolean paused;
    private static int cooldown2;
    static Sprite[] sprites;
    static Sprite textRenderer;
    static Sprite accentFont;
    static char separatorChar;
    private static GameObject bonusSprite;
    private static GameObject currentBoard;
    static GameObject[] players;
    private static GameObject[] cardEntities;
    static GameObject[] arrowEntities;
    private static GameObject cursorHelper;
    private static GameObject effectEmitter;
    private static GameObject controller;
    private static GameObject[] slots;
    private static SoundEngine drawer;
    static SoundEngine bitmapA;
    private static SoundEngine[] menuSprites;
    private static SoundEngine bossSprite;
    private static int timeLimit;
    static int chosenIndex;
    static int pendingKey;
    static int activeIndex;
    private static int displaySeconds;
    static int angleScaleBase;
    static int blockIndex;
    static int blockCount;
    static int difficulty3;
    static char code;
    private static boolean fastMode;
    static int cursor;
    private static int choiceIndex;
    private static boolean waitingForInput;
    private static int animTick;
    private static long startTime3;
    private static int messageCount;
    static boolean bonusActive;
    private static int lives;
    private static int levelCount;
    static int boardOffset;
    static long savedTime;
    private static boolean finished;
    private static int anchorX;
    private static boolean hasSave;
    private static int lastChoice;
    private static int stepCounter;
    private static int[][] spawnTable;
    private static int lineCount;
    private static int[][] starPositions;
    private static int[] dropType;
    private static int[] dropVelocity;
    private static int[] dropDrift;
    private static int[][] dropPos;
    private static int[] dropFloor;
    private static int[] bulletType;
    private static int[] bulletVelocity;
    private static int[] bulletDrift;
    private static int[][] bulletPos;
    private static int[] bulletFloor;
    private static int[] obstaclePos;
    private static int[][] obstacleGrid;
    // the first byte of each row is the state to switch to
    static final byte[][] stateTable;
    private static boolean gameOverFlag;
    private static boolean confirmed;
    static int cellSize;
    static int lastSelection;
    static int bonusValue;
    static int bonusCount;
    public static int difficulty2;
    public static int selectedLevel;
    public static int selectedMode;
    public static int layoutIndex;
    public static int keyCode;
    static int resultCode;
    private static int transitionStep;
    private static int nextState;
    public static Graphics graphics = null;
    static int transitionTimer;
    static int frameDelta;
    static int frameIndex;

    // update game
    private static void update()
    {
    	// -1 is passed as the second argument of the controller's playFrame calls. State 15 passes
    	// 1 instead.
    	int RY = -1;
		startGame();
		// States that leave the switch with break reach clearInput at the end. States that return
		// keep their pending input.
		switch (gameState) {
		    case 0: {
				reloadLevel(true);
		
				blockIndex = 0;
				blockCount = 0;
				levelCount = 1;
		
				bonusSprite.fill = 1;
				bonusSprite.active = true;
		
				resetPanels();
		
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
		
				swapCursors(players[0], cardEntities[1]);
		
				players[0].owner.setLocation(126, 287);
				players[0].setPosition((126 + players[0].owner.frameOffsets[0]),282);
				
				players[0].active = true;
				players[0].owner.shown = true;
				players[0].owner.setVisible(true);
		
				// the number of allowed misses depends on the difficulty
				switch(difficulty3) {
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
				controller.playFrame(1, RY);
				controller.sprite.setMode(2);
				controller.active = true; 
		
				return;
		    }

			case 1 : {
				effectEmitter.active = false;
				effectEmitter.active = true;
				
				// Only key 5 leaves state 1. Other keys are dropped without clearing input.
				if ((keyCode = nextPressedKey()) != -1 && keyCode == 5) {
				    controller.playFrame(0, RY);
				    gameState = 2;
				    bonusSprite.active = true;
				    break;
				}
				return;
	  	    }

			case 2 : {
				refreshMenu();
				resetPanels();
				updateSplash();
				return;
			}
			
			case 3 : {
				ScreenController.handleInput();
				return;
			}
			
			case 5 : {
				ScreenController.handleInput();
				return;
			}
			case 6 : {
				setupRound();
				gameState = 7;
				controller.playFrame(1, RY);
				return;
			}
		
			case 7 : {
				resetPanels();
				resetCursors();
				resetTimer();
				angleScaleBase = 10000;
				SoundEngine.queuePlay(0, 1);
				gameState = 8;
				return;
			}
		
			case 8 : {
				updateHeat();
				// Key 5 starts the round. Keys 7 or 9 also start it, but only while lives > 0, and
				// they spend a life and set bonusActive.
				if ((keyCode = nextPressedKey()) == 5 || ((keyCode == 7 || keyCode == 9) && lives > 0)) {
				    if ((keyCode == 7 || keyCode == 9) && lives > 0) {
				        lives--;
				        bonusActive = true;
				        resetCounters();
				    }
				    
				    vibrate(200);
				    gameState = 9;
				    players[0].queueFrame(1, 1);
				    players[0].owner.playFrame(players[0].owner.frame + 1, 1);
				    currentBoard.focusIndex = !isSpecialStage() ? 0 : 1;
				    SoundEngine.queueStop(0);
				    setScreenStatus(0, 1, anchorX, 1);
				    currentBoard.active = true;
				    // State 9 ends the round once timeLimit drops below 1000.
				    timeLimit = 10999;
				    clearInput();
				} else if ((angleScaleBase -= frameDelta) <= 0) {
				    angleScaleBase = 0;
				    currentBoard.focusIndex = -1;
				    gameState = 10;
				    awardScore(-1,0);
				}
				
				// For example, 7350 left shows as 735.
				displaySeconds = angleScaleBase / 10;
				return;
			}
			
			case 9 : {
				// keyCode is not read again here, so it holds the last key stored. The bonusActive
				// check lets this spend at most one life per round.
				if (lives > 0 && !bonusActive && (keyCode == 7 || keyCode == 9)) {
					lives--;
					bonusActive = true;
					resetCounters();
				}
				if (timeLimit < 1000) {
					players[0].queueFrame(4, 1);
					currentBoard.focusIndex = -1;
					gameState = 10;
					awardScore(-1, 0);
					vibrate(400);
				}
				updateRound();
				return;
			}
			
			case 10 : {
				resetPositions();
				obstaclePos = null;
				obstacleGrid = null;
				bonusActive = false;
				
				// The answer counts as correct only when the chosen index matches the board's
				// focus index. A timeout leaves focusIndex at -1.
				if (chosenIndex == currentBoard.focusIndex) {
				    
				    pushStatus(1);
				    addDifficultyBonus(players[0], displaySeconds);
				    players[0].playFrame(3, 1);
				    players[0].stats[24]++;
				    int answered = players[0].stats[24];
				    int levels = levelCount;
				    int needed = 0;
				    // needed is levels + (levels - 1) + ... + 1, which is levels * (levels + 1) /
				    // 2.
				    for (int step = 0; step < levels; step++) {
				    	needed += (levels - step);
				    }
				    
				    // a bonus life and a new level each time the count reaches the next threshold
				    if (answered == needed * 5) {
				        lives++;
				        levelCount++;
				    }

					// This is the time used since the countdown began. For example, 2500 left
					// awards 7500.
					awardScore(0, 10000 - angleScaleBase);
					
					// State 11 moves on after a key or once this cooldown reaches zero. A wrong
					// answer waits twice as long.
					cooldown2 = 1000;
				} else {
					pushStatus(2);
					players[0].queueFrame(4, 1);
					// The wrong choice is kept in pendingKey before the board focus moves to the
					// correct index.
					pendingKey = currentBoard.focusIndex;
					vibrate(400);
					blockCount++;
					awardScore(-1, 0);
					currentBoard.focusIndex = chosenIndex;
					currentBoard.active = true;
					
					cooldown2 = 2000;
				}
				endRound();
				return;
			}
			
			case 11 : {
				updateResult();
				if (isValidKey(nextPressedKey()) || cooldown2 <= 0) {
					// Play continues while misses stay below the limit set in state 0 from the
					// difficulty.
					if (blockCount < arrowEntities[2].stats[1]) {
						SoundEngine.setMediaTime2(0L);
						setScreenStatus(14, 0, anchorX, 0);
						gameState = 15;
						controller.playFrame(1, RY);
					} else {
						gameState = 12;
						controller.playFrame(1, RY);
					}
					clearInput();
					currentBoard.active = false;
				}
				cooldown2 -= frameDelta;
				return;
			}
			
			case 12 : {
				SoundEngine.queueStop(0);
				gameState = 28;
				currentBoard.active = false;
				players[0].queueFrame(4, 1);
		
				new StringBuffer().append("QP score = ").append(players[0].stats[24]);
				// Each threshold is tested on its own, so a high count unlocks every lower reward
				// as well.
				if (players[0].stats[24] >= 5) {unlockReward(3, 6);}
				if (players[0].stats[24] >= 10) {unlockReward(4, 8);}
				if (players[0].stats[24] >= 25) {unlockReward(0, 6);} 
				if (players[0].stats[24] >= 50) {unlockReward(1, 6);}
				if (players[0].stats[24] >= 100) {unlockReward(2, 6);}
				if (players[0].fill > 10000) {unlockReward(3, 7);}
				if (players[0].fill > 25000) {unlockReward(4, 9);}
				if (players[0].fill > 50000) {unlockReward(0, 7);}
				if (players[0].fill > 100000) {unlockReward(1, 7);}
				if (players[0].fill > 5000) {unlockReward(2, 7);}
					
				saveRewards();
				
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
				    controller.playFrame(0, 1);
				    gameState = 2;
				    
				    SoundEngine.queueStop(0);
				}
				return;
			}
			case 18 : {
				if ((keyCode = nextPressedKey()) != -1) {
				    if (keyCode == 5) {
				        gameState = 6;
				        controller.playFrame(0, RY);
				        resetPanels();
				        break;
				    }
				    return;
				}
				return;
			}
			case 24 : {
				if (isValidKey(nextPressedKey())) {
				    controller.playFrame(0, RY);
				    resetPanels();
				    gameState = 7;
				    break;
				}
				return;
			}
			case 28 : {
				if ((keyCode = nextPressedKey()) != -1) {
				    if (keyCode == 5) {
				        // Set together with nextState. Where needed, the message queue takes
				        // priority over returning to the stacked state.
				        transitionTimer = 9999;
				        transitionStep = 0;
				        if (messageCount > 0) {
				            messageCount = 0;
				            nextState = 51;
				        } else {
				            // go back to the state saved on the stack
				            stackDepth--;
				            nextState = stateTable[stateStack[stackDepth]][0];
				        }
				        awardScore(-1, 0);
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

    private static void updateSubGame() {
		
    	// Nothing below runs unless waitingForInput is set and fastMode is clear. The drawing half
    	// is inside the same block, so a skipped frame also draws nothing. lastChoice is the step
    	// number of the running sequence, and each step advances it by one.
    	if (waitingForInput && !fastMode) {
    		// When code equals separatorChar, the single menuSprites[0] sequence plays instead of
    		// the per-code sequences below.
    		boolean isBitmapFont = (code == separatorChar);

    		if (isBitmapFont) {
    			if (menuSprites[0] != null) {
    				switch (lastChoice) {
    					case 0 :
    						menuSprites[0].play(0, 1);
    						menuSprites[0].setPan(120, 160);
    						lastChoice++;
    						break;
    					case 1 :
    						if (menuSprites[0].isFinished()) 
    							lastChoice++;
    						break;
    					case 2 :
    						menuSprites[0].play(1, -1);
    						// The hold time comes from the sequence data in tenths of a second.
    						// For example, a value of 25 waits 2500 ms.
    						startTime3 = System.currentTimeMillis() + menuSprites[0].getSequence().getValue(0) * 100;
    						lastChoice++;
    						break;
    					case 3 :
    						if (System.currentTimeMillis() >= startTime3) {
    							lastChoice++;
    							// An index value of 0 skips step 4, so the closing play(2, 1)
    							// never runs and the sequence goes straight to resetSprites.
    							if (menuSprites[0].getSequence().getIndexValue(0) == 0)
    								lastChoice++;
    						}
    						break;
    					case 4 :
    						menuSprites[0].play(2, 1);
    						lastChoice++;
    						break;
    					// The last step calls resetSprites on every frame it is reached.
    					case 5 :
    						resetSprites();
    						break;
    				}
    			}
	    		} else {
	    			switch (code) {
	    				case 'r' :
	    				case '0' :
	    					switch (lastChoice) {
	    						case 0 :
	    							stepCounter = 0;
	    							bulletType = new int[100];
	    							bulletVelocity = new int[100];
	    							bulletDrift = new int[100];
	    							bulletPos = new int[100][2];
	    							bulletFloor = new int[100];
	    							
	    							for (int k = 0; k < bulletType.length; k++) bulletType[k] = 0;
	    							menuSprites[0].play(0, -1);
	    							menuSprites[1].play(2, -1);
	    							menuSprites[2].play(1, -1);
	    							menuSprites[3].play(4, 1);
	    							lastChoice++;
	    							startTime3 = System.currentTimeMillis();
	    							break;
	    						case 1 :
	    							updateBullets();
	    							if (menuSprites[3].isFinished()) {
	    								lastChoice++;
	    								menuSprites[3].play(5, -1);
	    							}
	    							break;
	    						case 2 :
	    							// stepCounter cycles 0, 1, 2, 3 while this step lasts.
	    							stepCounter = (stepCounter + 1 ) % 4;
	    							updateBullets();
	    							if ((System.currentTimeMillis() - startTime3) > 7500) {
	    								lastChoice++;
	    								stepCounter = 0;
	    								menuSprites[3].play(6, 1);
	    							}
	    							break;
	    						case 3 :
	    							updateBullets();
	    							stepCounter = 0;
	    							if (menuSprites[3].isFinished()) {
	    								lastChoice++;
	    								startTime3 = System.currentTimeMillis();
	    							}
	    							break;
	    						case 4 :
	    							updateBullets();
	    							if ((System.currentTimeMillis() - startTime3) > 1500) {
	    								lastChoice++;
	    								stopPiece(slots[0]);
	    							}
	    							break;
	    						case 5 :
	    							updateBullets();
	    							slideIn(slots[0], true);
	    							// Bullets left of the slot edge (screenX + 25) are pulled onto
	    							// that edge and given a new drift from randomRange(0, 7).
	    							for (int k = 0; k < 100; k++) {
	    								if ((bulletPos[k][0]) < (slots[0].screenX + 25)) {
	    									bulletPos[k][0] = (slots[0].screenX + 25);
	    									bulletDrift[k] = randomRange(0, 7);
	    								}
	    							}
	    							if (isPieceDone(slots[0])) {
	    								lastChoice++;
	    							}
	    							break;
	    						case 6 :
	    							resetSprites();
	    							break;
	    					}
				        break;
	    				case '8' :
	    				case 'p' :
	    					animTick++;
	    					switch (lastChoice) {
	    						case 0 :
	    							menuSprites[0].play(5, -1);
	    							menuSprites[0].seek(13);
	    							menuSprites[1].play(5, -1);
	    							menuSprites[2].play(0, -1);
	    							menuSprites[3].play(1, -1);
	    							menuSprites[4].play(2, -1);
	    							menuSprites[5].play(9, -1);
	    							startTime3 = System.currentTimeMillis();
	    							lastChoice++;
	    							break;
	    						case 1 :
	    							if ((System.currentTimeMillis() - startTime3) > 7500) {
	    								lastChoice++;
	    							}
	    							break;
	    						case 2 :
	    							resetSprites();
	    							break;
	    					}
	    					break;
	    				case '7' :
	    				case 'd' :
	    					// Steps by 4 modulo 25: 0, 4, 8, ..., 24, then 3, 7, and so on.
	    					animTick = (animTick + 4) % 25;
	    					switch (lastChoice) {
	    						case 0 :
	    							toggleStars(true);
	    							menuSprites[0].play(0, 1);
	    							menuSprites[0].setPan(120, 120);
	    							lastChoice++;
	    							break;
	    						case 1 :
	    							moveStars();
	    							if (menuSprites[0].isFinished()) {
	    								lastChoice++;
	    							}
	    							break;
	    						case 2 :
	    							moveStars();
	    							menuSprites[0].play(1, -1);
	    							startTime3 = System.currentTimeMillis();
	    							lastChoice++;
	    							break;
	    						case 3 :
	    							moveStars();
	    							if ((System.currentTimeMillis() - startTime3) > 5000) {
	    								lastChoice++;
	    								effectEmitter.active = false;
	    							}
	    							break;
	    						case 4 :
	    							menuSprites[0].play(2, 1);
	    							lastChoice++;
	    							break;
	    						case 5 :
	    							resetSprites();
	    							break;
	    					}
							break;
	    				case '9' :
	    				case 'k' :
	    					switch (lastChoice) {
	    						case 0 :
	    							// The five drop arrays share one index and hold 28 entries.
	    							// The update and render loops below use the literal 28, so
	    							// they must stay in step with this size.
	    							dropType = new int[28];
	    							dropVelocity = new int[28];
	    							dropDrift = new int[28];
	    							dropPos = new int[28][2];
	    							dropFloor = new int[28];
	    							for (int k = 0; k < dropType.length; k++) dropType[k] = 0;
	    							menuSprites[0].play(1, -1);
	    							menuSprites[1].play(3, -1);
	    							menuSprites[2].play(4, -1);
	    							menuSprites[3].play(5, 1); 
	    							lastChoice++;
	    							break;
	    						case 1 :
	    							// stepCounter is not reset on entry here, so this wait depends
	    							// on its value left from earlier.
	    							if (stepCounter > 1) {
	    								lastChoice++;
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
	    								lastChoice++;
	    								stepCounter = 0;
	    							} else {
	    								stepCounter++;
	    							}
	    							// fall through: keep the animation running until it ends
	    						case 4 :
	    							if (menuSprites[3].isFinished()) {
	    								lastChoice++;
	    								startTime3 = System.currentTimeMillis();
	    							}
	    							// In this sequence menuSprites[3] is advanced here in the
	    							// update, not in the drawing code.
	    							menuSprites[3].advance(frameDelta);
	    							break;
	    						case 5 :
	    							updateDrops();
	    							if ((System.currentTimeMillis() - startTime3) > 7500) {
	    								lastChoice++;
	    								stopPiece(slots[0]);
	    							}
	    							break;
	    						case 6 :
	    							updateDrops();
	    							slideIn(slots[0], true);
	    							for (int k = 0; k < 28; k++) {
	    								// Same edge clamp as the bullets. Type 1 drops get drift
	    								// from randomRange(1, 10), the others from randomRange(1,
	    								// 5).
	    								if ((dropPos[k][0]) < (slots[0].screenX + 25)) {
	    									dropPos[k][0] = (slots[0].screenX + 25);
	    									if (dropType[k] == 1) {
	    										dropDrift[k] = randomRange(1, 10);
	    									} else {
	    										dropDrift[k] = randomRange(1, 5);
	    									}
	    								}
	    							}
	    							if (isPieceDone(slots[0])) {
	    								lastChoice++;
	    							}
	    							break;
	    						case 7 :
	    							resetSprites();
	    							break;
	    					}
	    					break;
	    				case 'a' :
	    				case 'e' :
	    					animTick++;
	    					switch (lastChoice) {
	    						case 0 :
	    							menuSprites[0].play(0, -1);
	    							menuSprites[0].seek(5);
	    							menuSprites[1].play(0, -1);
	    							menuSprites[2].play(1, -1);
	    							menuSprites[3].play(3, -1);
	    							menuSprites[4].play(2, -1);
	    							menuSprites[5].play(3, -1);
	    							menuSprites[5].seek(3);
	    							startTime3 = System.currentTimeMillis();
	    							lastChoice++;
	    							break;
	    						case 1 :
	    							if ((System.currentTimeMillis() - startTime3) > 7500) {
	    								lastChoice++;
	    							}
	    							break;
	    						case 2 :
	    							resetSprites();
								break;
	    					}
	    					break;
	    			}
	    		}	
    		
    	// Render :
    		if (code == separatorChar) {
    			// A nonzero width or height from the sequence data narrows the clip. The full
    			// 240x320 clip is restored after drawing.
    			if (menuSprites[0] != null) {
    				Sprite tempFrame = menuSprites[0].getSequence();
    				int xPan, yPan;
    				xPan = tempFrame.getValue(2);
    				yPan = tempFrame.getIndexValue(2);
    				if(xPan != 0 || yPan != 0) {
    					setClip(tempFrame.getValue(1), tempFrame.getIndexValue(1), xPan, yPan);
    				}
    				menuSprites[0].advance(frameDelta);
    				menuSprites[0].render();
    				setClip(0, 0, 240, 320);
    			}
    			return;
    		}
    		switch (code) {
    			case 'r' :
    			case '0' :
    				setClip(0, 120, 240, 200);
    				for (int k = 0; k < 100; k++) {
    					// bulletType stays null until step 0 of this sequence allocates it.
    					if (bulletType != null) {
    						switch (bulletType[k]) {
    							case 1 :
    								menuSprites[0].setPan(bulletPos[k][0], bulletPos[k][1]);
    								menuSprites[0].render();
    								break;
    							case 2 :
    								menuSprites[1].setPan(bulletPos[k][0], bulletPos[k][1]);
    								menuSprites[1].render();
    								break;
    							case 3 :
    								menuSprites[2].setPan(bulletPos[k][0], bulletPos[k][1]);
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
    				menuSprites[3].setPlayMode(0);
    				menuSprites[3].setPan(50, 120); 
    				menuSprites[3].render();
    				menuSprites[3].setPlayMode(2);
    				menuSprites[3].setPan(190, 120); 
    				menuSprites[3].render();
    				return;
    			case '7' :
    			case 'd' :
    				// Stars are drawn only during steps 1 to 3.
    				if (lastChoice > 0 && lastChoice < 4) {
    					setClip(0, 120, 240, 200);
    					for (int row = 0; row < 4; row++) {
    						// Four copies of the star field, each shifted 60 px right and 80 px
    						// down. x wraps at 240 and y at 320.
    						int offset = row * 80;
    						for (int point = 0; point < lineCount; point++) {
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
    						menuSprites[i].setPan(spawnTable[(j + 1) * (i + 1) - 1][0], spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1));
    						menuSprites[1].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 3;
    						menuSprites[2].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 2);
    						menuSprites[5].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 5;
    						menuSprites[i].render();
    					}
    				}
    				return;
    			case '9' :
    			case 'k' :
    				switch (lastChoice) {
    					// Step 1 draws nothing.
    					case 1 :
    						return;
    					case 2 :
    					case 3 :
    						menuSprites[3].setPan(48, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(96, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(144, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(192, 312);
    						menuSprites[3].render();
    						return;
    					case 4 :
    						menuSprites[3].setPan(48, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(96, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(144, 312);
    						menuSprites[3].render();
    						menuSprites[3].setPan(192, 312);
    						menuSprites[3].render();
    						// fall through: the drops are drawn as well
    					case 5 :
    					case 6 :
    						setClip(0, 120, 240, 200);
    						for (int k = 0; k < 28; k++) {
    							if (dropType != null) {
    								switch (dropType[k]) {
    									case 1 :
    										menuSprites[0].setPan(dropPos[k][0], dropPos[k][1]);
    										menuSprites[0].render();
    										break;
    									case 2 :
    										menuSprites[1].setPan(dropPos[k][0], dropPos[k][1]);
    										menuSprites[1].render();
    										break;
    									case 3 :
    										menuSprites[2].setPan(dropPos[k][0], dropPos[k][1]);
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
    						menuSprites[i].setPan(spawnTable[(j + 1) * (i + 1) - 1][0], spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1));
    						menuSprites[0].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 1);
    						menuSprites[1].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + animTick * 3;
    						menuSprites[4].gain = spawnTable[(j + 1) * (i + 1) - 1][1] + (animTick << 2);
    						menuSprites[i].render();
    					}
    				}
    				break;
    		}
    		return;
		}
	}
}
