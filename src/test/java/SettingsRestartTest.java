import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings survive a restart: the volume set in the pause menu is saved at exit and read at start. */
public class SettingsRestartTest {

	/** Moves the pause menu's cursor to a row and confirms it. */
	private static void pauseRow(int row) throws Exception {
		while (Emulator.intField("pauseRow") != row)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void volumeChosenInGameIsKeptAfterARestart() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		assertEquals(100, Emulator.get("SoundEngine", "masterVolume"));
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(0);
		Emulator.awaitState(42, 10);
		Emulator.await("the game to load", 30, () -> {
			if (Emulator.state() == 42 || Emulator.state() == 44)
				Emulator.press(Emulator.FIRE);
			return Emulator.state() == 11;
		});
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.awaitState(26, 5);
		pauseRow(2); // options
		pauseRow(0); // sound
		pauseRow(1); // volume 33
		assertEquals(33, Emulator.get("SoundEngine", "masterVolume"));
		Emulator.press(Emulator.SOFT_RIGHT);
		pauseRow(4); // exit
		pauseRow(1); // yes
		Emulator.await("the loop to end", 10, () -> Emulator.get("loop") == null);

		Emulator.restart();
		Emulator.awaitState(5, 30);
		assertEquals(33, Emulator.get("SoundEngine", "masterVolume"));
		assertEquals(33, Emulator.record("glIKTS")[1]);
	}
}
