import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs the game (target/classes) in MicroEmulator headless through its MIDlet loader,
 * as the phone does, with a JAD whose online services point at the given port; presses keys and
 * reads the game's static fields. One game per JVM (surefire forks one JVM per test class).
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Common emulator;
	private static Class<?> game;

	static void start(int serverPort) throws Exception {
		File jad = File.createTempFile("IKTS", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: IKTS\nMIDlet-Vendor: IKTS\nMIDlet-Version: 1.0.0\nMIDlet-1: IKTS, , GloftIKTS\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "XPlayerURL: http://127.0.0.1:" + serverPort + "/player\n"
				+ "XPlayDWURL: http://127.0.0.1:" + serverPort + "/download\n"
				+ "XPlayBuyURL: http://127.0.0.1:" + serverPort + "/buy?\nGGI: IKTS\n");
		out.close();
		System.setProperty("java.awt.headless", "true");
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(new Headless());
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", jad.getPath(),
				"--appclasspath", "target/classes", "GloftIKTS")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// the phone's platformRequest: the URLs the game hands to the phone are kept
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		final Object phone = context.get(emulator);
		context.set(emulator, Proxy.newProxyInstance(Emulator.class.getClassLoader(), new Class<?>[] { EmulatorContext.class },
				(proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requestedUrls.add((String) args[0]);
						return Boolean.FALSE;
					}
					return method.invoke(phone, args);
				}));
		restart();
	}

	/** The URLs the game asked the phone to open (platformRequest). */
	static final List<String> requestedUrls = new ArrayList<String>();

	/** Starts the MIDlet again in the same phone, whose record stores are kept. */
	static void restart() throws Exception {
		MIDlet previous = midlet();
		emulator.initMIDlet(true);
		for (int i = 0; midlet() == previous || !midlet().getClass().getName().equals("GloftIKTS"); i++) {
			if (i > 300)
				throw new IllegalStateException("the MIDlet did not start");
			Thread.sleep(100);
		}
		game = midlet().getClass().getClassLoader().loadClass("GameCanvas");
	}

	/** A port where nothing listens: the online services fail with a connection error. */
	static int closedPort() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Starts the game and goes the way a user does to the main menu: a key at the prompt, the
	 * automatic login (which fails without a server and shows its error, or offers an account,
	 * declined), sound off, the title.
	 */
	static void toMainMenu(int serverPort) throws Exception {
		start(serverPort);
		awaitState(5, 30);
		press(FIRE);
		await("the login's outcome", 30, () -> state() == 16 && (intField("onlineScreen") >= 40 || intField("onlineScreen") == 18) || state() == 29);
		if (state() == 16)
			press(intField("onlineScreen") == 18 ? SOFT_RIGHT : FIRE); // an account offered: no
		soundQuestionToMainMenu();
	}

	/** From the sound question after the login (sound off), through the title, to the main menu. */
	static void soundQuestionToMainMenu() throws Exception {
		awaitState(29, 10);
		press(FIRE);
		awaitState(9, 10);
		press(FIRE);
		awaitState(10, 10);
	}

	/** As toMainMenu, but the startup login creates the account 'name' on the server first. */
	static void toMainMenuWithAccount(int serverPort, String name) throws Exception {
		start(serverPort);
		awaitState(5, 30);
		press(FIRE);
		awaitScreen(18);
		press(FIRE);
		type(name, false);
		press(FIRE);
		type("1234567890", true);
		press(FIRE);
		await("the login", 20, () -> intField("onlineScreen") == 19 && intField("step") == 3 && intField("result") == 0);
		press(FIRE);
		soundQuestionToMainMenu();
	}

	/** Waits for an online screen (states 16 and 17 run them). */
	static void awaitScreen(int screen) throws Exception {
		await("online screen " + screen, 20, () -> (state() == 16 || state() == 17) && intField("onlineScreen") == screen);
	}

	/** Picks row 'row' of an online menu. */
	static void chooseOnline(int row) throws Exception {
		while (intField("menuIndex") != row)
			press(DOWN);
		press(FIRE);
	}

	/** Picks row 'row' of the menu on screen (menus remember their row). */
	static void choose(int row) throws Exception {
		while (((int[]) get("menuSelections"))[intField("menuDepth")] != row)
			press(DOWN);
		press(FIRE);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A static field of GameCanvas. */
	static Object get(String field) throws Exception {
		return get("GameCanvas", field);
	}

	/** A static field of a game class. */
	static Object get(String className, String field) throws Exception {
		Field f = game.getClassLoader().loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Sets a static field of GameCanvas. */
	static void set(String field, Object value) throws Exception {
		Field f = game.getClassLoader().loadClass("GameCanvas").getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static int state() throws Exception {
		return ((Integer) get("state")).intValue();
	}

	static int intField(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	/** A static no-argument method of a game class, such as GameCanvas's text lookup. */
	static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
		Method m = game.getClassLoader().loadClass(className).getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** The name the game's online session holds. */
	static String playerName() throws Exception {
		Object session = get("connection");
		Method m = session.getClass().getDeclaredMethod("getPlayerName");
		m.setAccessible(true);
		return (String) m.invoke(session);
	}

	static String text(int id) throws Exception {
		return (String) call("GameCanvas", "getText", new Class<?>[] { int.class }, id);
	}

	/** Presses and releases a key, giving the game a few frames for each. */
	static void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/**
	 * Types text in a name field: multi-tap on the number keys (A is 2 once, B twice...), waiting
	 * over a second between two letters of the same key; in a code field a digit is one press.
	 */
	static void type(String text, boolean code) throws Exception {
		String[] keys = { "0", "_1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
		int last = -1;
		for (char c : text.toCharArray()) {
			for (int key = 0; key < keys.length; key++) {
				int taps = code ? (c == '0' + key ? 1 : 0) : keys[key].indexOf(c) + 1;
				if (taps == 0)
					continue;
				if (key == last)
					Thread.sleep(1100);
				for (int i = 0; i < taps; i++)
					press('0' + key);
				last = key;
				break;
			}
		}
	}

	/** An instance field of a game object. */
	static Object field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	interface Choice {
		boolean right() throws Exception;
	}

	/**
	 * Plays until 'done' holds: on the player's turn to answer (game state 9) the cursor goes to
	 * the right answer, or one row past it when 'right' says no, and Fire confirms; at any other
	 * time Fire buzzes in or goes on, and while the player is out of a round-1 question the
	 * right soft key lets the rivals answer at once (fast mode).
	 */
	static void play(String what, int seconds, Choice right, Condition done) throws Exception {
		await(what, seconds, () -> {
			if (state() == 11 && intField("gameState") == 9 && intField("activeIndex") == 0) {
				Object board = get("currentBoard");
				for (int i = 0; i < 6 && (Integer) field(board, "focusIndex") != intField("correctIndex"); i++)
					press(DOWN);
				if (!right.right())
					press(DOWN);
			}
			if (!done.holds())
				press(state() == 11 && intField("gameMode") == 0 && intField("gameState") == 8
						&& !(Boolean) field(((Object[]) get("players"))[0], "selected") ? SOFT_RIGHT : FIRE);
			return done.holds();
		});
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails after the given seconds. */
	static void await(String what, int seconds, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			Thread.sleep(50);
		}
	}

	static void awaitState(int state, int seconds) throws Exception {
		await("state " + state, seconds, () -> state() == state);
	}

	/** The saved record of a record store, or null. */
	static byte[] record(String name) throws Exception {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(name, false);
		} catch (javax.microedition.rms.RecordStoreNotFoundException none) {
			return null;
		}
		try {
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}
}
