import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: Options > Sound turns the sound on and off, each answer going back to the options. */
public class SoundTest {

	@Test
	public void soundTurnsOnAndOff() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(2);
		Emulator.awaitState(13, 5);
		Emulator.choose(0);
		Emulator.awaitState(29, 5);
		Emulator.choose(1);
		Emulator.awaitState(13, 5);
		assertTrue((Boolean) Emulator.get("soundEnabled"));
		Emulator.choose(0);
		Emulator.awaitState(29, 5);
		Emulator.choose(0);
		Emulator.awaitState(13, 5);
		assertFalse((Boolean) Emulator.get("soundEnabled"));
	}
}
