import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static int screenMode;
	private static boolean paused;
	static boolean needsRedraw;
	private static Image bannerImage;
	private static String statusText2;
	static Sprite[] sprites;
	static Sprite textRenderer;
	private static short[] defaultSave;
	static Sprite auxLayer;
	static Sprite accentFont;
	private static boolean alertShown;
	static char separatorChar;
	static String playerName;
	static int savedLevel;
	private static String statusText;
	private static boolean hideMarker;
	private static GameObject bonusSprite;
	private static GameObject currentBoard;
	static GameObject[] players;
	private static GameObject[] cardEntities;
	static GameObject[] arrowEntities;
	static GameObject background;
	private static GameObject cursorHelper;
	private static GameObject overlayEntity;
	private static GameObject controller;
	private static GameObject[] slots;
	private static GameObject statusEntity;
	static String[] labels;
	static SoundEngine[] arrowCursors;
	private static SoundEngine bossSprite;
	static int lastSelection;
	private static int choiceA;
	private static int choiceB;
	private static int choiceC;
	static int frameTime;
	static byte[] imageData;
	static int frameCount2;
	private static int timerA;
	private static String[][] songTitles; // name & author
	private static byte[][] byteTable;
	static int cursor;
	private static int zAxis;
	private static int lastChoice;
	private static int zAxis2;
	private static int zAxis3;
	private static int[] bitMasks;
	private static byte colorCode;
	private static String[] inputBuffer;
	private static byte[][] slotData;
	private static int messageCount; // # elements in the two arrays above
	private static long collectedBits;
	private static long collectedMid;
	private static long collectedHigh;
	private static short genreFlagsA;
	private static short genreFlagsB;
	private static short genreFlagsC;
	private static short genreFlagsD;
	private static boolean saveAlertState;
	public static final char[] alphabet;
	static String[][] textTable;
	static int[][][] layoutTable;
	static int frameCount;
	static final char[][] glyphTable;
	public static int levelIndex;
	public static int attemptCount;
	static int frameLimit;
	private static String upperText;
	private static String middleText;
	private static String lowerText;
	private static int pageIndex;
	private static byte[] imageBytes;
	private static int settingsLength;
	private static int settingsPos;
	private static int bonusCounter;
	public static Graphics graphics = null;
	static int state;

	/**
	 * The record is 199 bytes. Byte 0 is colorCode, 1 the alert flag, 2 frameTime, 3 frameCount2,
	 * 4 separatorChar, 5 name length and 6-65 the name. Byte 66 is savedLevel, 67-166 hold the 25
	 * masks, 167-190 three 8-byte longs and 191-198 four shorts.
	 */
	static void saveProgress() {

		byte[] data;
		// An existing record is loaded first, so any byte not written here keeps its stored value.
		if ((data = loadRecord("glIKTSgp")) == null)
			data = new byte[199];
		data[1] = saveAlertState ? (byte) 1 : 0;
		data[0] = colorCode;
		data[2] = (byte) frameTime;
		data[3] = (byte) frameCount2;
		data[4] = (byte) separatorChar;

		byte[] nameBytes = playerName.getBytes();
		data[5] = (byte) nameBytes.length;
		// Only 60 name bytes fit before the level byte at 66.
		System.arraycopy(nameBytes, 0, data, 6, Math.min(nameBytes.length, 60));
		data[66] = (byte) savedLevel;
		for (int i = 0; i < 25; i++)
			writeInt(data, 67 + (i << 2), bitMasks[i]);
		writeLong(data, 167, collectedBits);
		writeLong(data, 175, collectedMid);
		writeLong(data, 183, collectedHigh);
		writeShort(data, 191, genreFlagsA);
		writeShort(data, 193, genreFlagsB);
		writeShort(data, 195, genreFlagsC);
		writeShort(data, 197, genreFlagsD);
		saveRecord("glIKTSgp", data);
	}

	private static void resetProgress() {
		colorCode = 0;
		// Leaves playerName, savedLevel and the other saved bytes unchanged.
		frameTime = imageData[1];
		// 25 masks, matching the 25 ints stored by saveProgress.
		bitMasks = new int[25];
		collectedBits = 0;
		collectedMid = 0;
		collectedHigh = 0;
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
		data[pos + 4] = (byte) ((l & 0xFF00l) >> 32);
		data[pos + 5] = (byte) ((l & 0xFF0000l) >> 40);
		data[pos + 6] = (byte) ((l & ~0xFFFFFFl) >> 48);
		data[pos + 7] = 0;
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
		return (long) ((0xFF & data[pos + 7]) << 56) | (0xFF & data[pos + 6]) << 48 | (0xFF & data[pos + 5]) << 40
				| (0xFF & data[pos + 4]) << 32 | (0xFF & data[pos + 3]) << 24 | (0xFF & data[pos + 2]) << 16
				| (0xFF & data[pos + 1]) << 8 | (0xFF & data[pos]);
	}

	static int readIndexedInt(byte[] data, int index) {
		// The index counts ints, so index 3 reads bytes 12-15.
		return readInt(data, index << 2);
	}

	private static void startLevel(int level) {
		levelIndex = level;
		attemptCount = 0;
		// Levels 73, 74 and 75 get twice the usual frame limit.
		frameLimit = ((level == 73) || (level == 74) || (level == 75)) ? 60000 : 30000;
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

		int p = name.indexOf('_') + 1, p2 = name.indexOf('_', p);
		if (!name.startsWith("song"))
			return false;
		try {
			// Every field, the artist included, must be followed by '_'. A missing one leaves p2
			// at -1, so substring throws and the name is rejected. Pass 10 only advances the
			// pointers.
			for (int i = 0; i < 11; i++) {
				switch (i) {
					case 0:
						title = name.substring(p, p2);
						break;
					case 1:
						category = name.substring(p, p + 1);
						break;
					case 2:
						// Starts one past p, so "_x42_" yields 42.
						general = name.substring(p + 1, p2);
						if ((Integer.parseInt(general) > 100) || (Integer.parseInt(general) < 0))
							return false;
						break;
					case 3:
						tempo = name.substring(p, p2);
						if ((!tempo.equals("m")) && (!tempo.equals("f")) && (!tempo.equals("b")))
							return false;
						break;
					case 4:
						variation = name.substring(p, p2);
						if ((!variation.equals("g")) && (!variation.equals("s")))
							return false;
						break;
					case 5:
						ending = name.substring(p, p2);
						if ((!ending.equals("a")) && (!ending.equals("f")))
							return false;
						break;
					case 6:
						intro = name.substring(p, p2);
						if ((!intro.equals("o")) && (!intro.equals("p")))
							return false;
						break;
					case 7:
						chord = name.substring(p, p2);
						if ((!chord.equals("r")) && (!chord.equals("m")))
							return false;
						break;
					case 8:
						level = name.substring(p, p2);
						if ((Integer.parseInt(level) < 0) || (Integer.parseInt(level) > 10))
							return false;
						break;
					case 9:
						artist = name.substring(p, p2);
						break;
				}
				p = p2 + 1;
				p2 = name.indexOf('_', p);
			}
		} catch (final Exception ex) {
			return false;
		}
		// The arrays are written only after every field has been validated, so a rejected name
		// leaves this slot unchanged.
		songTitles[index][0] = title;
		songTitles[index][1] = artist;
		// Per-song codes: [0] s=0 g=1, [1] m=0 else 1, [2] p0 k1 e2 r3 d4, separatorChar 6,
		// anything else 7, [3] the 0-100 number, [4] level, [5] a=0 f=1, [6] m=1 r=0, [7] o=0 p=1.
		byteTable[index][0] = (byte) (variation.compareTo("s") == 0 ? 0 : 1);
		byteTable[index][1] = (byte) (tempo.compareTo("m") == 0 ? 0 : 1);
		byteTable[index][2] = (byte) (category.compareTo("p") == 0 ? 0
				: category.compareTo("e") == 0 ? 2
				: category.compareTo("k") == 0 ? 1
				: category.compareTo("d") == 0 ? 4
				: category.compareTo("r") == 0 ? 3
				: category.compareTo(new StringBuffer().append("").append(separatorChar).toString()) == 0 ? 6
				: 7);
		byteTable[index][3] = (byte) Integer.parseInt(general);
		byteTable[index][4] = (byte) Integer.parseInt(level);
		byteTable[index][5] = (byte) (ending.compareTo("a") == 0 ? 0 : 1);
		byteTable[index][7] = (byte) (intro.compareTo("o") == 0 ? 0 : 1);
		byteTable[index][6] = (byte) (chord.compareTo("m") == 0 ? 1 : 0);
		// lastChoice keeps the highest index ever accepted.
		if (lastChoice < index)
			lastChoice = index;
		return true;
	}

	private static String pickField(String str, int n) {
		int p = 0, p2 = 0;
		do {
			// 124 is '|'. Fields count from 0 and are returned only when a '|' ends them: "a|b|c"
			// gives "b" for n=1 but "" for n=2 and beyond.
			p2 = str.indexOf(124, p);
			if ((n--) == 0) {
				if (p2 == -1)
					break;
				return str.substring(p, p2);
			}
			p = p2 + 1;
		} while (p2 != -1);
		return "";
	}

	// Runs one loading step per call and advances the step counter
	private static void runBonusStep() {
		System.gc();
		// Steps depend on earlier ones: step 9 loads sprites[26] for step 14, step 10 loads
		// sprites[34] for step 13, and step 15 reads the pageIndex set in step 1. The counter
		// keeps advancing past 15, where only the screen is redrawn.
		switch (bonusCounter) {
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
				settingsPos = seekBlock(1);
				settingsLength = seekBlock(2);
				break;
			case 2:
				if (settingsPos != 1)
					loadSpriteSlot(1, 1, true, false);
				break;
			case 3:
				if (settingsLength != 1)
					loadSpriteSlot(3, 2, true, true);
				closeStream();
				break;
			case 4:
				if ((settingsPos == 1) || (settingsLength == 1))
					openResource("/12");
				break;
			case 5:
				if (settingsPos == 1)
					loadSpriteSlot(1, 1, true, false);
				break;
			case 6:
				if (settingsLength == 1)
					loadSpriteSlot(3, 2, true, true);
				closeStream();
				break;
			case 7:
				openResource("/2");
				accentFont = null;
				switch (pageIndex) {
					case 0:
						if (seekBlock(3) != 1)
							(accentFont = new Sprite()).loadData(readCompressedBlock(3), 0);
						break;
					case 1:
						if (seekBlock(5) != 1)
							(accentFont = new Sprite()).loadData(readCompressedBlock(5), 0);
						break;
					case 2:
						if (seekBlock(4) != 1)
							(accentFont = new Sprite()).loadData(readCompressedBlock(4), 0);
						break;
					case 3:
					case 4:
						if (seekBlock(2) != 1)
							(accentFont = new Sprite()).loadData(readCompressedBlock(2), 0);
						break;
				}
				// Falls back to block 1 when the page's block seeks to 1 or pageIndex is outside
				// 0-4.
				if (accentFont == null)
					(accentFont = new Sprite()).loadData(readCompressedBlock(1), 0);
				// textRenderer shares the same Sprite as accentFont.
				textRenderer = accentFont;

				(auxLayer = new Sprite()).loadData(readCompressedBlock(6), 0);
				closeStream();
				break;

			case 8:
				auxLayer.loadFrames(defaultSave);
				auxLayer.setFrame(0);
				accentFont.loadFrames(defaultSave);
				accentFont.setFrame(0);
				break;
			case 9:
				openResource("/4");
				loadSpriteSlot(26, 8, true, false);
				closeStream();
			case 10:
				openResource("/6");
				sprites[34] = new Sprite();
				sprites[34].loadData(readCompressedBlock(0 + pageIndex), 0);
				closeStream();
				break;
			case 11:
				openResource("/14");
				imageBytes = (byte[]) readObject(1);
				closeStream();
				break;
			case 12:
				loadStringSet(statusText2, 2);
				break;
			case 13:
				for (int i = 0; i < sprites[34].emptyString; i++)
					sprites[34].setFrameParams(i, 0, -1, -1);
				sprites[34].reset();
				break;
			case 14:
				for (int i = 0; i < 6; i++) {
					arrowCursors[i] = new SoundEngine(sprites[26], 17, 61);
					arrowCursors[i].play(i, -1);
				}
				break;

			case 15:
				int[] p = { 0, 0, 0 };
				p[0] = 0;
				p[1] = 0;
				p[2] = 0;
				currentBoard = GameObject.create(1, sprites[3], p);
				currentBoard.active = false;

				// 84 + 26 + 1 = 111.
				p[2] = 84 + 26 + 1;
				bonusSprite = GameObject.create(0, sprites[1], p);
				bonusSprite.active = true;
				state = 49;
				loadTexts();
				break;
			default:
		}
		graphics.setColor(0);
		// Clears the full 240x320 screen before drawing progress out of 15.
		fillRect(0, 0, 240, 320);
		drawLoading(bonusCounter, 15, true, false, false);
		bonusCounter++;
	}

	private static void releaseEntities() {
		// An exception from any unlink skips the remaining releases. Fields already nulled stay
		// null, so a repeat call skips them.
		try {
			if (bonusSprite != null) {
				bonusSprite.unlink();
				bonusSprite = null;
			}
			if (overlayEntity != null) {
				overlayEntity.unlink();
				overlayEntity = null;
			}

			if (currentBoard != null) {
				currentBoard.unlink();
				currentBoard = null;
			}
			if (background != null) {
				background.unlink();
				background = null;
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

				if (slots[i] != null) {
					slots[i].unlink();
					slots[i] = null;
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
		upperText = getString2(67 + pageIndex * 60 + cursor * 3);
		middleText = getString2(68 + pageIndex * 60 + cursor * 3);
		lowerText = getString2(66 + pageIndex * 60 + cursor * 3);
	}

	private static void drawCardSprite(final int c, final boolean front, final boolean sfx) {
		// Mode 0 for the front face, 1 for the back.
		sprites[34].setMode(front ? 0 : 1);
		if (sfx) {
			// The frame is c % 20, so c = 23 draws frame 3. The sfx path paints at (58,73);
			// otherwise the frame is drawn at (120,294).
			sprites[34].paintAt(graphics, c % 20, 58, 73);
			return;
		}
		sprites[34].drawAt(graphics, c % 20, 120, 294);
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
			resetCounters();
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
			resetCounters();
			checkCompletion();
		}
	}

	/**
	 * Each new unlock takes the next slot of inputBuffer and slotData, so both need room for every
	 * bit that can be unlocked.
	 */
	private static void addEntry(int index, int bitNum) {
		// Text id is 66 + index*60 + bitNum*3, the same layout loadTexts reads: 60 ids per page, 3
		// per entry.
		inputBuffer[messageCount] = getString2(66 + index * 60 + bitNum * 3);
		slotData[messageCount][0] = (byte) index;
		slotData[messageCount++][1] = (byte) bitNum;
	}

	private static void unlockForIndex(int id) {
		int index = -1, bitNum = -1, barIndex = -1;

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
		barIndex = id / 7;
		final int limit = barIndex * 7 + 7;
		int counter2 = 0;
		long bitSum = (collectedBits | collectedMid | collectedHigh);
		for (int i = barIndex * 7; i < limit; i++)
			if (((bitSum >> i) & 1) != 0)
				counter2++;

		if ((barIndex != 7) ? (counter2 >= 7) : (counter2 >= 1))
			switch (barIndex) {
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
		int bloodBonusMask, codeBonusMask;
		bloodBonusMask = codeBonusMask = 0;
		// Both masks end up as bits 0-19, 0xFFFFF.
		for (int i = 0; i < 20; i++) {
			bloodBonusMask |= 1 << i;
			codeBonusMask |= 1 << i;
		}

		if (((bitMasks[0] & bloodBonusMask) == 0) &&
				((bitMasks[1] & bloodBonusMask) == 0) &&
				((bitMasks[2] & bloodBonusMask) == 0) &&
				((bitMasks[3] & bloodBonusMask) == 0) &&
				((bitMasks[4] & codeBonusMask & ~(1 << 3)) == 0)) {
			// unlockAndSave calls back into this method; by then bit 3 of mask 4 is set, so
			// testBit stops a second pass.
			unlockAndSave(4, 3);
		}
	}

	/**
	 * Codes 10, 21, 28 and 34 need both of their listed letter flags; any other code passes.
	 */
	private static boolean checkCode(int passwordCode) {
		switch (passwordCode) {
			case 10:
				if (hasLetterFlag('0', 3, false) && hasLetterFlag('r', 3, false)) {
					return true;
				}
				break;
			case 21:
				if (hasLetterFlag('7', 3, false) && hasLetterFlag('d', 3, false)) {
					return true;
				}
				break;
			case 28:
				if (hasLetterFlag('9', 3, false) && hasLetterFlag('k', 3, false)) {
					return true;
				}
				break;
			case 34:
				if (hasLetterFlag('e', 3, false) && hasLetterFlag('a', 3, false)) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

}
