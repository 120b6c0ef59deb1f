import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	static int gameState;
	static int stateStep;
	static int menuStackSize;
	static int[] menuStack;
	static int[] menuOffsets;
	static int scrollOffset;
	static boolean bonusAwarded;
	private static String statusText;
	private static boolean paused;
	private static long splashStartTime;
	private static int answerTimer;
	private static long questionStartTime;
	static Sprite cursorSprite;
	static Sprite backgroundSprite;
	private static boolean vibrationEnabled;
	static char customCategoryKey;
	private static GameObject answerBox;
	static GameObject[] players;
	private static GameObject[] hostObjects;
	private static GameObject[] resultObjects;
	private static boolean randomAnswerUsed;
	private static SoundEngine menuSound;
	static SoundEngine effectSound;
	static String[] playerNames;
	static SoundEngine musicSound;
	private static MidiPlayer midiPlayer;
	static int round;
	private static int questionCount;
	private static int questionType;
	private static int hintTimer;
	static int correctAnswer;
	static int highlightedAnswer;
	static int currentPlayer;
	private static int rivalPlayer;
	static int questionCategory;
	static int questionDecade;
	static int questionExtra;
	static int lastCategory;
	static int difficulty;
	static char categoryKey;
	static byte[] resourceData;
	static int optionsLeft;
	static int usedOptions;
	static int questionIndex;
	static String[] answerTexts;
	private static boolean tieForSecond;
	private static boolean fastMode;
	private static int awardFlags;
	private static String[][] songNames;
	private static byte[][] songInfo;
	static byte[][] songData;
	static int introPage;
	private static boolean introReady;
	private static int pickOffset;
	private static int[] pickedAnswers;
	private static int requiredMatches;
	private static byte[] songUsage;
	private static int songCount;
	private static String revealTitle;
	private static String revealArtist;
	private static String revealYear;
	private static int eventId;
	private static int pendingAnswer;
	private static int newUnlocks;
	static boolean autoGuess;
	private static byte[][] roundStats;
	private static boolean[] awardsWon;
	private static boolean[] perfectRounds;
	private static int perfectCount;
	private static int awardCount;
	private static int[] scoreTicks;
	static boolean wildcardMode;
	static long frameTime;
	private static String[] feedbackLines;
	static final byte[][] menuDefinitions;
	static int[][] resultBars;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int lastKey;
	public static int keyRepeat;
	public static String correctClipName;
	public static String wrongClipName;
	static int fieldWidth;
	static int fieldHeight;
	private static int menuScroll;
	private static int currentMenu;
	static int menuCursor;
	static int frameDelta;

	private static void prepareQuestion() {
		resetCurrentAnimation();
		if (round != 7) {
			int roll = random(0, 100);
			// After five questions, hard difficulty makes 20% of questions year questions (type 2)
			// and medium makes 10%. Otherwise it is a coin flip between types 1 and 0. Round 7
			// keeps the type already set.
			questionType = questionCount > 5 && (difficulty == 3 && roll < 20 || difficulty == 2 && roll < 10) ? 2 : (roll & 1) == 0 ? 1 : 0;
		}
		byte yearCode = songInfo[questionIndex][3];
		questionDecade = yearCode / 10;
		questionCategory = songInfo[questionIndex][2];
		questionExtra = songInfo[questionIndex][4];
		// A digit category key means questions share a category, so a repeat is judged by
		// category; otherwise it is judged by decade. A repeat in round 0 shifts the skills of
		// rivals 1 to 3 whose strong or weak area matches.
		if (categoryKey >= '0' && categoryKey <= '9') {
			if (round == 0 && questionCategory == lastCategory) {
				for (int i = 1; i < 4; i++) {
					if (strongCategory(i) == questionCategory) {
						players[i].adjustSkill(1, 1, -1);
					} else if (weakCategory(i) == questionCategory) {
						players[i].adjustSkill(-1, -1, 1);
					}
				}
			}
			lastCategory = questionCategory;
		} else {
			if (round == 0 && questionDecade == lastCategory) {
				for (int i = 1; i < 4; i++) {
					if (strongCategory(i) == questionDecade) {
						players[i].adjustSkill(1, 1, -1);
					} else if (weakCategory(i) == questionDecade) {
						players[i].adjustSkill(-1, -1, 1);
					}
				}
			}
			lastCategory = questionDecade;
		}
		byte[] audio;
		SoundEngine.load(audio = unpackAudio(songData[questionIndex]), 14);
		midiPlayer.load(audio);
		for (int i = 0; i < 22; i++) {
			scoreTicks[i] = 0;
		}
		// The packed audio is released once decoded, so each songData entry serves one question
		// only.
		songData[questionIndex] = null;
		System.gc();
		SoundEngine.play(14, 0);
		for (int i = 0; i < 5; i++) {
			pickedAnswers[i] = -1;
		}
		// Sets how many of the four attributes a wrong answer must share with the correct song: 1
		// on easy, 2 on medium, 4 otherwise.
		requiredMatches = difficulty == 1 ? 1 : difficulty == 2 ? 2 : 4;
		int song = questionIndex;
		String[] options = answerTexts;
		int type = questionType;
		pickOffset = random(0, songCount);
		// Slot 0 holds the prompt line when there is one, so the answer goes in slots 1 to 4.
		int answerSlot = random(!hasPromptLine() ? 0 : 1, 5);
		byte year = songInfo[song][3];
		// Marks the correct song as used for both question types so it is never offered as a wrong
		// answer later.
		songUsage[song] |= 1;
		songUsage[song] |= 2;
		if (hasPromptLine()) {
			if (round == 7 && eventId == 44) {
				options[0] = text(16);
			} else {
				options[0] = text(13 + type);
			}
		}
		for (int slot = !hasPromptLine() ? 0 : 1; slot < 5; slot++) {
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
							pickOffset = random(0, songCount);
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
							if (matches == requiredMatches || round == 7) {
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
				if (round == 7 && eventId == 44) {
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
					int code = year;
					int guess;
					switch (difficulty) {
					case 1: {
						int candidate;
						// On easy, a wrong year is drawn from 1970 onward and must lie at least 5
						// years from the correct one.
						while (abs((candidate = 1900 + random(70, 108)) - (code + (code > 10 ? 1900 : 2000))) < 5) {}
						guess = candidate;
						break;
					}
					case 2:
						// Codes below 10 are moved past 99 so that decade arithmetic works, so 5
						// becomes 105 and its decade 100 means 2000. Slots 0 and 1 get a year from
						// the same decade; later slots draw from min(1970, that decade) onward.
						if (code < 10) {
							code += 100;
						}
						guess = slot < 2 ? 1900 + code / 10 * 10 + random(0, 10)
								: 1900 + random(Math.min(70, code / 10 * 10), 108);
						break;
					case 3: {
						if (code < 10) {
							code += 100;
						}
						int decadeStart = code / 10 * 10;
						// On hard, every wrong year comes from the correct decade, capped at code
						// 107.
						guess = 1900 + random(decadeStart, Math.min(107, decadeStart + 9));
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
		correctAnswer = answerSlot;
		usedOptions = 0;
		optionsLeft = 5;
		if (hasPromptLine()) {
			optionsLeft--;
		}
		feedbackLines[0] = "";
		feedbackLines[1] = "";
	}

	private static void resetCurrentAnimation() {
		if (currentPlayer != -1) {
			players[currentPlayer].owner.setAnimation(players[currentPlayer].owner.baseAnimation, -1);
		}
	}

	private static void endTurn() {
		resetCurrentAnimation();
		answerBox.showing = false;
		highlightedAnswer = -1;
		pendingAnswer = -1;
		for (int i = 0; i < 4; i++)
			if (players[i].inPlay)
				players[i].setAnimation(0, 1);
	}

	private static void updateAnswering() {
		if (players[currentPlayer].owner.sprite.currentAnimation() == players[currentPlayer].owner.baseAnimation)
			players[currentPlayer].owner.setAnimation(players[currentPlayer].owner.baseAnimation / 2 + 8, -1);
		if (currentPlayer == 0 && (lastKey = pollKey()) != -1) {
			if ((players[0].sprite.currentAnimation() == 0 || players[0].sprite.currentAnimation() == 1) && 20 < random(0, 100))
				players[0].queueAnimation(2, 1);
			if (lastKey == 5) {
				if (round == 2) {
					// running average of the answer time in tenths of a second
					int total = roundStats[3][0] * roundStats[3][2];
					int elapsedTotal = (int) (total + (System.currentTimeMillis() - questionStartTime) / 100L);
					roundStats[3][0] = (byte) (elapsedTotal / ++roundStats[3][2]);
				}
				SoundEngine.stop(0);
				playSound(3);
				gameState = 14;
				stateStep = 10;
				answerTimer = fastMode ? 200 : 1000;
				if (answerBox.selected >= 0) {
					// optionsLeft drops only the first time an option is chosen; the bit in
					// usedOptions keeps repeat choices from counting twice.
					if ((usedOptions & 1 << answerBox.selected) == 0) {
						optionsLeft--;
					}
					usedOptions |= 1 << answerBox.selected;
				}
			} else if (lastKey == 1) {
				scrollOffset = 0;
				answerBox.selected--;
				// Selection wraps around and skips slot 0 when it holds the prompt.
				if (answerBox.selected < (!hasPromptLine() ? 0 : 1)) {
					answerBox.selected = answerBox.optionCount - 1;
				}
			} else if (lastKey == 2) {
				scrollOffset = 0;
				answerBox.selected++;
				if (answerBox.selected >= answerBox.optionCount) {
					answerBox.selected = !hasPromptLine() ? 0 : 1;
				}
			}
			refresh();
		}
		if (currentPlayer != 0 && answerTimer <= 0 && gameState != 23) {
			if (autoGuess && (round == 0 || round == 3)) {
				autoGuess = false;
				randomAnswerUsed = true;
				answerBox.selected = random(!hasPromptLine() ? 0 : 1, 5);
			} else if (fastMode && round == 0)
				answerBox.selected = correctAnswer;
			else {
				// Passes 10000 divided by the options left (2500 with four left) and passes 10000
				// when none remain, so there is never a division by zero.
				answerBox.selected = players[currentPlayer].chooseAnswer(optionsLeft > 0 ? 10000 / optionsLeft : 10000, 9500);
			}
			gameState = 14;
			stateStep = 10;
			answerTimer = fastMode ? 200 : 1000;
			if (answerBox.selected >= 0) {
				if ((usedOptions & 1 << answerBox.selected) == 0) {
					optionsLeft--;
				}
				usedOptions |= 1 << answerBox.selected;
			}
		}
		answerTimer -= frameDelta;
		if ((hintTimer -= frameDelta) <= 0) {
			hintTimer = 0;
		}
	}

	private static void revealAnswer() {
		// The value 31 means all five option bits are set. When every other option has been tried,
		// the correct one is selected automatically.
		if ((usedOptions | 1 << correctAnswer) == 31) {
			answerBox.selected = correctAnswer;
		}
		gameState = 11;
		answerBox.showing = true;
		answerTimer = fastMode ? 200 : 2000;
	}

	private static void clearSongs() {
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
		correctClipName = rightClip > 0 ? buildClipName(rightClip) + "_R1" : null;
		if (wrongClip > 0) {
			wrongClipName = buildClipName(wrongClip) + "_R0";
			setMessage(75);
		} else {
			wrongClipName = null;
			setMessage(74);
		}
		stateStep = 18;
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
		if (categoryKey >= '0' && categoryKey <= '9') {
			yearPattern = "[y!]" + categoryKey + ".";
		} else if (categoryKey != 'a') {
			if (categoryKey == 'm') {
				suffix = "_Mm";
			} else {
				categoryPattern = "" + categoryKey + "(!*)";
			}
		}
		if (wildcardMode) {
			char key;
			if (categoryKey == 'a') {
				key = 's';
			} else {
				key = categoryKey;
			}
			return "G" + categoryPattern + "_Y" + yearPattern + "_L1(.*)" + key + "(.*)" + suffix + "_X" + clip;
		}
		if (difficulty == 1) {
			return "G" + categoryPattern + "_Y" + yearPattern + "_L1.*" + suffix + "_X" + clip;
		}
		return "G" + categoryPattern + "_Y" + yearPattern + "_L" + difficulty + suffix + "_X" + clip;
	}

	private static void prepareReveal() {
		revealTitle = songNames[questionIndex][1];
		revealArtist = songNames[questionIndex][0];
		// Year codes below 10 belong to the 2000s.
		revealYear = "" + (songInfo[questionIndex][3] + (songInfo[questionIndex][3] < 10 ? 2000 : 1900));
		scrollOffset = 0;
	}

	private static void updateReveal() {
		if ((lastKey = pollKey()) != -1) {
			if (lastKey == 5) {
				recordRound(difficulty, round);
				gameState = 27;
				SoundEngine.stop(0);
			}
			refresh();
		}
	}

	private static void updateResults() {
		if (acceptKey(pollKey())) {
			releaseObject(resultObjects[0]);
			releaseObject(resultObjects[1]);
			releaseObject(resultObjects[2]);
			if (lastKey == 19) {
				for (int i = 0; i < 3; i++) {
					resultBars[i] = null;
					playerNames[i + 1] = null;
				}
				menuCursor = 9999;
				menuScroll = 0;
				// Pops the menu stack and reopens the previous menu.
				menuStackSize--;
				currentMenu = menuDefinitions[menuStack[menuStackSize]][0];
				openMenu(-1, 0);
			}
			if (lastKey == 5 || lastKey == 18) {
				for (int i = 0; i < 3; i++) {
					resultBars[i] = null;
					playerNames[i + 1] = null;
				}
				int roundsPlayed = round + 1;
				for (int i = 1; i <= roundsPlayed; i++) {
					roundStats[roundsPlayed][0] = (byte) (100 - roundStats[roundsPlayed][0]);
					if (hasAward(i)) {
						awardsWon[i] = true;
						awardCount++;
					}
					if (roundStats[i][1] == roundStats[i][2]) {
						perfectRounds[i] = true;
						perfectCount++;
					}
				}
				// The combined time is the three round averages divided by the number of rounds
				// played.
				roundStats[0][0] = (byte) ((roundStats[1][0] + roundStats[2][0] + roundStats[3][0]) / roundsPlayed);
				roundStats[0][1] = (byte) (roundStats[1][1] + roundStats[2][1] + roundStats[3][1]);
				roundStats[0][2] = (byte) (roundStats[1][2] + roundStats[2][2] + roundStats[3][2]);
				roundStats[0][4] = (byte) (roundStats[1][4] + roundStats[2][4] + roundStats[3][4]);
				roundStats[0][3] = (byte) (roundStats[1][3] + roundStats[2][3] + roundStats[3][3]);
				menuCursor = 9999;
				menuScroll = 0;
				// New unlocks open menu 51 and set bonusAwarded; otherwise menu 50 opens.
				if (newUnlocks > 0) {
					newUnlocks = 0;
					currentMenu = 51;
					bonusAwarded = true;
				} else {
					currentMenu = 50;
				}
				openMenu(-1, 0);
			}
			refresh();
		}
	}

	private static void updateIntro() {
		if ((lastKey = pollKey()) != -1 && introReady) {
			introPage++;
			// Clearing the start time restarts the timing for the next intro page.
			splashStartTime = 0L;
			refresh();
		}
	}

	/**
	 * Bubble-sorts the numeric years in pickedAnswers and moves answerSlot along with each swap.
	 * The option strings are then rebuilt from the sorted numbers, so every slot must be filled
	 * first.
	 */
	private static int sortYearOptions(int answerSlot, String[] options) {
		for (int i = !hasPromptLine() ? 0 : 1; i < 5; i++) {
			for (int k = !hasPromptLine() ? 0 : 1; k < 4; k++) {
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
		for (int i = !hasPromptLine() ? 0 : 1; i < 5; i++)
			options[i] = Integer.toString(pickedAnswers[i]);
		return answerSlot;
	}

	/**
	 * Sorts the options with String.compareTo, which is case-sensitive, and keeps answerSlot on
	 * the correct text.
	 */
	private static int sortTextOptions(int answerSlot, String[] options) {
		for (int i = !hasPromptLine() ? 0 : 1; i < 5; i++) {
			for (int k = !hasPromptLine() ? 0 : 1; k < 4; k++) {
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
				rivalPlayer = random(0, 2) == 0 ? rivalPlayer : third;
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
	static void unpackValues(int packed, int[] is) {
		is[3] = packed & 0x7f;
		int rest = packed >> 7;
		is[2] = (rest & 0xff) << 2;
		int upper = rest >> 8;
		is[1] = (upper & 0xff) << 2;
		is[0] = (upper >> 8 & 0xff) << 2;
	}

	/**
	 * Remaps the first 17 entries (0 to 1000) so that 500 lands on pivot, scaling each half
	 * linearly. A pivot below 500 is first moved halfway toward 500, so 300 becomes 400. Example
	 * with pivot 700: 250 becomes 350 and 750 becomes 850.
	 */
	private static void scaleCurve(int[] is, int pivot) {
		if (pivot < 500)
			pivot = pivot + 500 >> 1;
		int upperRange = 1000 - pivot;
		for (int i = 0; i <= 16; i++) {
			if (is[i] < 500)
				is[i] = is[i] * pivot / 500;
			else
				is[i] = pivot + (is[i] - 500) * upperRange / 500;
		}
	}

	static int digitValue(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		return -1;
	}

	static int categoryIndex(char c) {
		if (c == customCategoryKey)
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

	private static void swapPartners(GameObject gameobject, GameObject other) {
		// Partners point at each other through owner. Swapping relinks both pairs and moves each
		// object beside its new partner. The facing direction is chosen by which side of x 120 the
		// object ends on.
		if (gameobject.owner == other)
			return;
		gameobject.moveTo(other.screenX + other.stats[0], other.screenY - 5);
		if (other.owner != null) {
			other.owner.moveTo(gameobject.owner.screenX + gameobject.owner.stats[0], gameobject.owner.screenY - 5);
			other.owner.owner = gameobject.owner;
		}
		gameobject.owner.owner = other.owner;
		gameobject.owner = other;
		other.owner = gameobject;
		if (gameobject.screenX > 120) {
			gameobject.sprite.setFacing(2);
		} else {
			gameobject.sprite.setFacing(0);
		}
	}

	private static void clearAward(int index) {
		awardFlags &= ~(1 << index);
	}

	private static boolean hasAward(int index) {
		boolean bool = false;
		// Each award is one bit of awardFlags, selected by index.
		if ((awardFlags & 1 << index) == 1 << index)
			bool = true;
		return bool;
	}
}
