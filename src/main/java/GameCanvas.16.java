import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

	static int gameState;
	private static int holdTicks;
	private static int bottomIndex;
	static int sharedValue;
	static int[] valueTable;
	static int auxValue;
	private static boolean optionFlag;
	static boolean needsRedraw;
	private static boolean stateFlag;
	private static Image bannerImage;
	private static Image backgroundImage2;
	private static int assetIndex;
	private static String statusText2;
	private static byte[] rawBuffer;
	private static long playStartTime;
	static Sprite[] sprites;
	static Sprite textRenderer;
	private static short[] defaultSave;
	static Sprite auxLayer;
	static Sprite accentFont;
	static String statusText;
	private static int currentLevel2;
	private static boolean alertShown;
	static int extraValue;
	static int extraLength;
	private static String message;
	private static int[] colors;
	static Actor highlight;
	static Actor bitmapCache;
	static Actor hudSprite;
	private static GameObject[] gameObjects;
	private static GameObject effectEmitter;
	private static boolean toggleFlag;
	private static Actor inventoryIcon;
	private static Actor bonusSprite2;
	static String[] textLines;
	private static Actor[] menuSprites;
	static Actor[] arrowCursors;
	static Actor[] arrowSprites;
	static Actor[] borderSprites;
	static Actor bannerAnim;
	private static Actor backgroundSprite;
	private static Actor bossSprite;
	static Actor coinSprite;
	private static Actor bitmapC;
	private static Actor backgroundTile;
	private static DataBlock dataBlock;
	static int difficulty2;
	static int screenParam;
	static int blockParam;
	private static int cardValue;
	static int tickValue;
	static char code;
	static byte[] imageData;
	private static int fadeTimer;
	private static int workValue;
	private static int[] workTable;
	private static int spareValue;
	private static int markValue;
	private static int limitValue;
	private static int stepValue;
	private static int lastActionId;
	private static int baseValue;
	private static int holdValue;
	private static int lastValue;
	private static int[] indexTable;
	private static int[] counts;
	private static int cooldown;
	private static int pendingScreen;
	static Actor menuBackground;
	private static Actor dialogSprite;
	static boolean fastScroll;
	private static int anchorX;
	static Sprite[] cachedBackgrounds;
	private static Actor stateRef;
	private static Actor actionCursor;
	public static final char[] alphabet;
	static String[][] textTable;
	static int[][][] dataGrid;
	public static ServiceSession connection;
	static final char[][] glyphTable;
	private static int fadeStep;
	private static boolean isLoaded;
	private static int[] slotIndexes;
	public static Graphics graphics = null;
	private static boolean busy = false;																// Set while the canvas is hidden
	static int state;
	private static boolean gameActive;
	private static int canvasWidth = 0, canvasHeight = 0;												// Screen dimensions
	private static Display display;
	private static boolean isRunning = false;														// Control thread demon
	static MIDlet midlet;
	private long lastFrameTime;																		// Time used to calculate delta variables
	private static long frameStart;																	// Used to control timer
	private static Hashtable keyActionMap;														// Mapping of key codes to defined actions
	private static Hashtable keyActionDefaults;													// Mapping of default key codes to game actions

	GameCanvas(Object midletArg, Object displayArg)
	{
		super();

		final Object midletObj = midletArg;		// A parameter that introduces this Java midlet
		final Object displayObj = displayArg;	// Used to control screen display

		state = -1; // Game state variable
		isRunning = true; // The core service is running flag
		midlet = (MIDlet) midletObj; // Introducing the object MIDlet
		display = (Display) displayObj; // Hold the instance of the display class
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

		Sprite.initTimer();
		Sprite.setTimeout(0, 60);
		Sprite.setTimeout(1, 60);

		fadeTimer = 1;
	}

	static void drawSelectors() {
		// -1 draws nothing on this side, -2 draws a small downward white triangle in the corner,
		// and 0 or more draws the string at that index.
		if(holdTicks > -1)
			drawText(0, getString2(holdTicks), 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
		else if(holdTicks == -2) {
			graphics.setColor(0xFFFFFF);
			fillTriangle(0, canvasHeight - 10 + 1, 10, canvasHeight - 10 + 1, 5, canvasHeight - 1);
		}
		
		if(bottomIndex > -1)
			drawText(0, getString2(bottomIndex), canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
		else if(bottomIndex == -2) {
			graphics.setColor(0xFFFFFF);
			fillTriangle(canvasWidth - 10 + 1, canvasHeight - 10 + 1, canvasWidth - 1,
										canvasHeight - 10 + 1, canvasWidth - 5 + 1, canvasHeight - 1);
		}
	}

	static void setSelectionIndices(int ticks, int index) {
		holdTicks = ticks;
		bottomIndex = index;
	}

	static void clearSelections() {
		bottomIndex = holdTicks = -1;
	}

	public final void hideNotify()
	{
		GameCanvas.busy = true;
	}

	public final void showNotify()
	{
		initializeCanvas();
		// States 9, 10 and 29 restart loop 13 too, as do the states in the switch below.
		if( GameCanvas.state == 10 || GameCanvas.state == 29
			|| GameCanvas.state == 9 ) {
					setScreenStatus( 13, 0, anchorX, 7 );
		}
		switch( GameCanvas.state )
		{
			case 42:
				GameCanvas.cachedBackgrounds = null;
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
				setScreenStatus( 13, 0, anchorX, 7 );
				break;
		}
		
		initializeCanvas();
		// Play is active after a resume unless gameState is 4.
		gameActive = ( GameCanvas.gameState != 4 ? true : false );

		needsRedraw = true;
		fadeStep = 5;
	}

	private static void stopAudioIfLoaded()
	{
		if( isLoaded )
		{
			Actor.stopAllChannels();
		}
		lastActionId = -1;
		isLoaded = false;
		return;
	}

	private static void initLayers() {
		// Red and green: 0xFF0000 and 0x00FF00.
		GameCanvas.colors = new int[] { 16711680, 65280 };

		GameCanvas.textRenderer = new Sprite();
		GameCanvas.auxLayer = new Sprite();

		openResource("/2");
		// defaultSave must be read before the stream closes; both layers then share the same
		// array.
		defaultSave = (short[]) readObject(0);
		GameCanvas.textRenderer.load(readCompressedBlock(1), 0);
		GameCanvas.auxLayer.load(readCompressedBlock(6), 0);
		closeStream();

		GameCanvas.textRenderer.setData(GameCanvas.defaultSave);
		GameCanvas.textRenderer.setMode(0);
		GameCanvas.auxLayer.setData(GameCanvas.defaultSave);
		GameCanvas.auxLayer.setMode(0);
	}

	static void loadLayer(int layer, String file, int index, boolean freeStream) {
		if(GameCanvas.sprites[layer] == null) {
			GameCanvas.sprites[layer] = new Sprite();
			openResource(file);
			GameCanvas.sprites[layer].load(readCompressedBlock(index), 0);
			closeStream();
			if(freeStream) {
				GameCanvas.sprites[layer].setRegion(0, 0, -1, -1);
				GameCanvas.sprites[layer].reset();
			}
		}
	}

	/**
	 * Reads block res from whichever resource the caller has already opened. An occupied slot is
	 * kept and nothing is read. duplicate closes that stream after the load.
	 */
	private static void loadSpriteSlot(final int id, final int res, final boolean reset, final boolean duplicate) {
		if(GameCanvas.sprites[id] != null)
			return;

		GameCanvas.sprites[id] = new Sprite();
		GameCanvas.sprites[id].load(readCompressedBlock(res), 0);

		if(duplicate)
			closeStream();

		// Slots 15, 17 and 18 get mode 1 and skip the region reset even when reset is requested.
		switch(id) {
			case 15:
			case 17:
			case 18:
				GameCanvas.sprites[id].setMode(1);
				return;
			default:
				if(reset) {
						GameCanvas.sprites[id].setRegion(0, 0, -1, -1);
						GameCanvas.sprites[id].reset();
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
				loadStringSet(GameCanvas.statusText2, 1);
				break;
			case 2:
				// counts must hold at least 22 entries.
				for(int len = 0; len < 22; ++len)
					GameCanvas.counts[len] = 0;
				break;
			case 5:
				Actor.queueNamedSound("/3", 13);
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
				Actor.releaseSound(13);
				Actor.releaseSound(3);
				Actor.releaseSound(2);
				Actor.releaseSound(1);
				Actor.releaseSound(0);
				Actor.shutdown();
				break;
			case -6:
				Actor.queueStop(0);
				break;
		}
		++command;
		return command;
	}

	private static void setBackgroundColor(final int color) {
		// The value sets the master volume and is kept in anchorX. Later queueLoop calls receive
		// anchorX as their third argument.
		Actor.setMasterVolume(color);
		anchorX = color;
	}

	private static void setScreenStatus(final int id, final int loop, final int offset, final int delay) {
		// The id is recorded even when no sound is loaded; stopAudioIfLoaded resets it to -1.
		GameCanvas.lastActionId = id;
		if(GameCanvas.isLoaded)
			Actor.queueLoop(id, loop, offset, delay);
	}

	static void pushStatus(final int id) {
		setScreenStatus(id, 1, GameCanvas.anchorX, 15);
	}

	private static void startPlayback() {
		Actor.seekSound(0L);
		setScreenStatus(14, 1, anchorX, 0);
		// When difficulty2 is 2 the call gets false, 7 skips the call, and every other value gets
		// true.
		if(difficulty2 == 2)
			applyPlayState(false);
		else if(difficulty2 != 7)
			applyPlayState(true);
		playStartTime = System.currentTimeMillis();
	}

	private static void restartSound() {
		if(isLoaded) {
			Actor.queueStop(0);
			Actor.syncChannels();
			// Any exception here, including an interrupted sleep, is swallowed so the closing sync
			// still runs.
			try {
				Thread.sleep(20L);
				Actor.queueNamedSound("/3", 13);
				Actor.seekSound(10L);
				setScreenStatus(13, 0, anchorX, 7);
			} catch (Exception ex) {
			}
			Actor.syncChannels();
		}
	}
	
	/**
	 * Entries from length - extraLength to the end are an unsorted tail, checked first from the
	 * end. The rest must be sorted ascending in signed byte order, so values outside -128..127
	 * never match. Returns -1 when the value is absent.
	 */
	static int findIndexOfValue(final int value) {
		int begin, end;
		begin = 0;
		end = GameCanvas.imageData.length - GameCanvas.extraLength - 1;
		int step;
		// The trailing entries are unsorted and scanned linearly; the rest is binary searched
		for(step = GameCanvas.imageData.length - 1; step >= GameCanvas.imageData.length - GameCanvas.extraLength; --step)
			if(value == GameCanvas.imageData[step])
				return step;
		do {
			// Addition binds before the shift, so this is (begin + end) / 2; begin 0 and end 9
			// give 4.
			step = begin + end >> 1;
			if(value < GameCanvas.imageData[step]) {
				end = step - 1;
			} else {
				if(value <= GameCanvas.imageData[step])
					return step;
				begin = step + 1;
			}
		} while(begin <= end);
		return -1;
	}

	private static void enterScreen(String screenName, final int spriteCount, final int melodyId, final int nextState, final int delay) {

		// Re-entering the screen already shown does nothing. Any other loaded screen is unloaded
		// first.
		if(GameCanvas.statusText.compareTo(screenName) == 0)
			return;
		
		if(GameCanvas.statusText.length() > 0)
			unloadScreen();
		
		boolean fade = false;

		openResource(screenName);

		// A block that seeks to 1 is missing from this screen file. Its slot is cleared here and
		// filled from "/12" in the second pass.
		for(int step = 0; step < GameCanvas.slotIndexes.length; ++step) {
			if (seekBlock(step) == 1) {
				fade = true;
				GameCanvas.sprites[GameCanvas.slotIndexes[step]] = null;
			} else {
				loadSpriteSlot(GameCanvas.slotIndexes[step], step, true, false);
			}
		}

		closeStream();
		fastScroll = ((code == 'a') || (code == 'e'));
		
		if(fade) {
			openResource("/12");

			for(int step = 0; step < GameCanvas.slotIndexes.length; ++step) {
				if(GameCanvas.sprites[GameCanvas.slotIndexes[step]] == null) {
					loadSpriteSlot(GameCanvas.slotIndexes[step], step, true, false);
					if(GameCanvas.slotIndexes[step] == 33)
						fastScroll = true;
				}
			}
			
			closeStream();
		}

		GameCanvas.menuBackground = new Actor(GameCanvas.sprites[33], 0, 0);
		GameCanvas.menuBackground.setCell(0, -1);
		for(int step = 0; step < spriteCount; ++step) {
			GameCanvas.menuSprites[step] = new Actor(GameCanvas.sprites[13], 0, 0);
		}
		
		if(GameCanvas.accentFont == null)
			GameCanvas.accentFont = new Sprite();
		
		// accentFont ends up as the same object as textRenderer, so the two change together.
		GameCanvas.accentFont = GameCanvas.textRenderer;

		// borderSprites needs 8 entries: four at x 0 and four at x 240, all at y 216.
		for(int step = 0; step < 4; ++step) {
			GameCanvas.borderSprites[step] = new Actor(GameCanvas.sprites[17], 0, 216);
			GameCanvas.borderSprites[step + 4] = new Actor(GameCanvas.sprites[17], 240, 216);
		}
		
		openResource("/2");
		GameCanvas.textRenderer.load(readCompressedBlock(1), 0);
		closeStream();
		GameCanvas.textRenderer.setMode(0);
		
		GameCanvas.pendingScreen = nextState;
		Actor.queueNamedSound("/3", melodyId);
		GameCanvas.currentLevel2 = melodyId;
		GameCanvas.statusText = screenName;
		
		// bannerAnim must already exist; loadSprites sets it up for the hero group.
		final Sprite loadedScreen = GameCanvas.bannerAnim.createSprite();
		openResource("/4");
		loadedScreen.load(readCompressedBlock(1), 0);
		closeStream();
		loadedScreen.setRegion(delay, 0, -1, -1);
		loadedScreen.reset();
		loadedScreen.setDelay(delay);
	}

	static void unloadScreen() {
		for(int index = 0; index < slotIndexes.length; ++index) {
			final int id = slotIndexes[index];
			sprites[id] = null;
		}
		menuBackground = null;
		message = "";
		for(int step = 0; step < menuSprites.length; ++step) {
			menuSprites[step] = null;
		}

		for(int step = 0; step < 8; ++step) {
			borderSprites[step] = null;
		}

		accentFont = null;

		// Values of 2 and up are handed to processRows; -1 marks no pending screen.
		if(pendingScreen >= 2)
			processRows(textRenderer, pendingScreen);

		pendingScreen = -1;

		if(currentLevel2 >= 0) {
			Actor.releaseSound(currentLevel2);
			if(alertShown)
				Actor.releaseSound(currentLevel2 + 1);
			currentLevel2 = -1;
		}

		statusText = "";
	}

	private static void loadScreenData() {

		if(GameCanvas.statusText.compareTo("glIKTSepr") == 0)
			return;
		
		if(GameCanvas.statusText.length() > 0)
			unloadScreen();
		
		byte[] array;

		if((array = loadRecord("glIKTSepr")) == null)
			return;

		array = unpackData(array);

		boolean ignore = false;

		// The record starts with a table of 4-byte offsets. Entry i spans from offset[i] to
		// offset[i+1], so slot 2 reads the ints at bytes 8 and 12. A span of 4 bytes or less marks
		// the entry as absent.
		int off = 0;
		for(int id, index = 0; index < 8; ++index) {
			final int start = readBlockInt(array, off);
			off += 4;
			id = GameCanvas.slotIndexes[index];
			
			if((readBlockInt(array, off) - start) > 4) {
				GameCanvas.sprites[id] = new Sprite();
				GameCanvas.sprites[id].load(array, start);
				GameCanvas.sprites[id].setRegion(0, 0, -1, -1);
				GameCanvas.sprites[id].reset();
			} else {
				// Only slot 13 may be absent without forcing the fallback load from "/12". A
				// missing slot 13 leaves menuSprites[0] null.
				if(id != 13)
					ignore = true;
				
				GameCanvas.sprites[id] = null;
			}
		}

		GameCanvas.menuBackground = new Actor(GameCanvas.sprites[33], 0, 0);
		GameCanvas.menuBackground.setCell(0, -1);
		fastScroll = false;
		
		if(GameCanvas.sprites[13] == null)
			GameCanvas.menuSprites[0] = null;
		else
			GameCanvas.menuSprites[0] = new Actor(GameCanvas.sprites[13], 0, 0);
		
		for(int index = 1; index < GameCanvas.menuSprites.length; ++index) {
			GameCanvas.menuSprites[index] = null;
		}
		
		int id;
		
		if(ignore) {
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
			GameCanvas.borderSprites[index] = new Actor(GameCanvas.sprites[17], 0, 216);			
			GameCanvas.borderSprites[index + 4] = new Actor(GameCanvas.sprites[17], 240, 216);
		}

		GameCanvas.cooldown = 0;
		
		if(GameCanvas.accentFont == null)
			GameCanvas.accentFont = new Sprite();
		
		// Four entries follow the slot table: accent font (bytes 32..36), first sound (36..40),
		// second sound (40..44) and message text (44..48).
		final int st = readBlockInt(array, 32);
		
		if(readBlockInt(array, 36) - st > 4) {
			GameCanvas.accentFont.load(array, st);
		} else {
			GameCanvas.accentFont = GameCanvas.textRenderer;
		}

		GameCanvas.accentFont.setData(defaultSave);
		GameCanvas.accentFont.setMode(0);
		
		int start = readBlockInt(array, 36);
		int end = readBlockInt(array, 40);
		int next;
		byte[] data2;
		
		if((end - start) > 4) {
			data2 = new byte[end - start];
			
			System.arraycopy(array, start, data2, 0, data2.length);
			Actor.loadSound(data2, 10);
			// currentLevel2 records which sound id was loaded so unloadScreen can release it,
			// along with the next id when alertShown is set.
			GameCanvas.currentLevel2 = 10;
			
			if(GameCanvas.alertShown = ((next = readBlockInt(array, 44)) - end > 4)) {
				data2 = new byte[next - end];
				System.arraycopy(array, end, data2, 0, data2.length);
				Actor.loadSound(data2, 11);
			}
		} else {
			Actor.queueNamedSound("/3", 8);
			GameCanvas.currentLevel2 = 8;
		}
		
		start = readBlockInt(array, 44);
		
		// The message bytes are decoded with the platform default charset. A span of one byte or
		// less keeps the previous message.
		if((end = readBlockInt(array, 48)) - start > 1)
			GameCanvas.message = new String(array, start, end - start);
		
		GameCanvas.statusText = "glIKTSepr";
		final Sprite loadedScreen = GameCanvas.bannerAnim.createSprite();
		openResource("/4");
		loadedScreen.load(readCompressedBlock(1), 0);
		closeStream();
		loadedScreen.setRegion(3, 0, -1, -1);
		loadedScreen.reset();
		loadedScreen.setDelay(3);
	}

	static Sprite loadTexture(final int value, final int delay) {
		final Sprite loaded;
		int index;

		if((index = findIndexOfValue(value)) == -1)
			return null;

		loaded = new Sprite();
		if(index >= 15) {
			final byte[] src = loadRecord("glIKTSepc");
			byte[] array = null;
			array = unpackData(src);
			// Indices 15 and up read the record's offset table; index 15 takes entry 2, the int at
			// byte 8.
			loaded.load(array, readBlockInt(array, (index - 13) << 2));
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
			loaded.load(readCompressedBlock(off), 0);
			closeStream();
		}
		loaded.setDelay(delay);
		loaded.setMode(1);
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
		final boolean waterBit = (flag & 0x4) != 0;							// 4
		final boolean hero = (flag & 0x8) != 0;						// 8
		final boolean active = (flag & 0x10) != 0;									// 16
		boolean b6 = false;
		b6 = (hudBit || hero || active);
		if(b6) {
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
				// The icon sits at x 225, or at 175 when difficulty2 is 6.
				inventoryIcon = new Actor(GameCanvas.sprites[30], 225 + ((difficulty2 == 6) ? -50 : 0), 316);
				GameCanvas.inventoryIcon.setCell(0, 1);
				if(GameCanvas.bannerAnim == null)
					GameCanvas.bannerAnim = new Actor(GameCanvas.sprites[16], 0, 0);
				
				GameCanvas.hudSprite = new Actor(GameCanvas.sprites[25], 0, 0);
				
				loadSpriteSlot(27, 9, true, false);
				GameCanvas.arrowSprites[0] = new Actor(GameCanvas.sprites[27], 17, 61);
				GameCanvas.arrowSprites[1] = new Actor(GameCanvas.sprites[27], 17, 61);
			}
			if((id < 0 || id == 1) && hudBit) {
					loadSpriteSlot(22, 5, true, false);
					loadSpriteSlot(23, 6, true, false);
					loadSpriteSlot(28, 7, true, false);

					GameCanvas.backgroundSprite = new Actor(GameCanvas.sprites[22], 0, 0);
					GameCanvas.backgroundSprite.init();
					
					GameCanvas.bossSprite = new Actor(GameCanvas.sprites[22], 0, 0);
					GameCanvas.bossSprite.setCell(2, -1);
					
					GameCanvas.coinSprite = new Actor(GameCanvas.sprites[22], 0, 0);
					GameCanvas.coinSprite.setCell(1, -1);
					GameCanvas.coinSprite.setLayer(4);
					
					GameCanvas.bitmapC = new Actor(GameCanvas.sprites[22], 0, 0);
					GameCanvas.bitmapC.setCell(0, -1);
					
					GameCanvas.bossSprite.setLayer(8);
					
					GameCanvas.highlight = new Actor(GameCanvas.sprites[23], 0, 0);
					GameCanvas.highlight.setCell(-1, 1);
					
					GameCanvas.bitmapCache = new Actor(GameCanvas.sprites[23], 0, 0);
					GameCanvas.bitmapCache.setCell(2, -1);
			}
			if((id < 0 || id == 2) && active) {
				loadSpriteSlot(26, 8, true, false);
				for(int i = 0; i < 6; ++i) {
					GameCanvas.arrowCursors[i] = new Actor(GameCanvas.sprites[26], 17, 61);
					GameCanvas.arrowCursors[i].setCell(i, -1);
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

			final int frameId = GameCanvas.sprites[21].findFrame(4);

			// Centres the cursor vertically on y 200; a frame 40 high puts it at 180.
			actionCursor = new Actor(GameCanvas.sprites[21], 121, 200 - (GameCanvas.sprites[21].getFrameHeight(frameId) >> 1));
		}
		if((id < 0 || id == 5) && (hudBit || waterBit)) {

			openResource("/13");

			byte[] array = null;
			if(hudBit) {
				array = readCompressedBlock(0);
				GameCanvas.bannerImage = Image.createImage(array, 0, array.length);
			}
			if(waterBit) {
				array = readCompressedBlock(3);
				assetIndex = 3;
				GameCanvas.backgroundImage2 = Image.createImage(array, 0, array.length);
			}
			closeStream();
		}
	}

	private static void releaseSprites(final int flag) {
		final boolean hudBit = (flag & 0x1) != 0;
		final boolean backgroundBit = (flag & 0x2) != 0;
		final boolean waterBit = (flag & 0x4) != 0;
		final boolean hero = (flag & 0x8) != 0;
		final boolean active = (flag & 0x10) != 0;
		// Releasing the HUD group also drops the hero slots 14, 16, 24, 25 and 27 and resets timer
		// 1.
		if(hudBit) {
			GameCanvas.sprites[22] = null;
			GameCanvas.sprites[23] = null;
			GameCanvas.sprites[28] = null;
			GameCanvas.backgroundSprite = null;
			GameCanvas.bossSprite = null;
			GameCanvas.bitmapC = null;
			GameCanvas.highlight = null;
			GameCanvas.bitmapCache = null;
			processRows(GameCanvas.textRenderer, 4);
			GameCanvas.bannerImage = null;
			GameCanvas.sprites[16] = null;
			GameCanvas.sprites[24] = null;
			GameCanvas.sprites[25] = null;
			GameCanvas.sprites[27] = null;
			GameCanvas.sprites[14] = null;
			GameCanvas.coinSprite = null;
			GameCanvas.hudSprite = null;
			GameCanvas.arrowSprites[0] = null;
			GameCanvas.arrowSprites[1] = null;
			GameCanvas.bannerAnim = null;
			Sprite.clearTimer(1);
			Sprite.setTimeout(1, 60);
		}
		if(waterBit) {
			try {
					GameCanvas.backgroundImage2 = null;
					processRows(GameCanvas.textRenderer, 2);
					processRows(GameCanvas.textRenderer, 3);
					if(Actor.isChannelReady(0)) {
						Actor.queueStop(0);
						Actor.stopAll();
						Actor.releaseSound(13);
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
			GameCanvas.arrowSprites[0] = null;
			GameCanvas.arrowSprites[1] = null;
			GameCanvas.coinSprite = null;

			// sprites[16] and bannerAnim are kept while a screen is loaded, because enterScreen
			// and loadScreenData build their banner sprite from bannerAnim.
			if(statusText.length() == 0) {
				GameCanvas.sprites[16] = null;
				GameCanvas.bannerAnim = null;
			}

			GameCanvas.hudSprite = null;
			clearCardData();
		}
		if(active) {
			GameCanvas.sprites[26] = null;
			
			for(int i = 0; i < 6; ++i)
				GameCanvas.arrowCursors[i] = null;

			processRows(GameCanvas.textRenderer, 0);
			processRows(GameCanvas.textRenderer, 1);
		}
		if(backgroundBit) {
			GameCanvas.sprites[19] = null;
			GameCanvas.sprites[31] = null;
			GameCanvas.sprites[21] = null;
			GameCanvas.sprites[20] = null;
			GameCanvas.stateRef = null;
			GameCanvas.actionCursor = null;
		}
	}

	private static void resetAll() {
		Sprite.clearTimer(0);
		Sprite.setTimeout(0, 60);
		Sprite.clearTimer(1);
		Sprite.setTimeout(1, 60);
		// Replaced with 40 empty slots, enough for every id used here, up to 33.
		GameCanvas.sprites = new Sprite[40];
		GameCanvas.bannerImage = null;
		GameCanvas.backgroundImage2 = null;
		GameCanvas.highlight = null;
		GameCanvas.backgroundSprite = null;
		GameCanvas.bitmapCache = null;
		GameCanvas.bossSprite = null;
		GameCanvas.coinSprite = null;
		GameCanvas.bitmapC = null;
		GameCanvas.cachedBackgrounds = null;
		clearCardData();
		GameObject.head = null;
		GameCanvas.dialogSprite = null;
		GameCanvas.textRenderer = null;
		GameCanvas.auxLayer = null;
		GameCanvas.accentFont = null;
		GameCanvas.hudSprite = null;
		GameCanvas.bonusSprite2 = null;
		GameCanvas.bannerAnim = null;
		GameCanvas.backgroundTile = null;
		clearSprites(menuSprites);
		clearSprites(arrowCursors);
		clearSprites(arrowSprites);
		clearSprites(borderSprites);
		GameCanvas.menuBackground = null;
		GameCanvas.effectEmitter = null;
		GameCanvas.dataBlock = null;
		// Releases every sound id from 0 to 13, which covers the ids 8, 10, 11 and 13 used above.
		for(int i = 0; i < 14; ++i)
			Actor.releaseSound(i);

		runCommand(-1);
		connection.abortConnection();
		connection.reset();
		statusText = "";
	}
}
