/*
 * Through Options > Vibration, the first answer turns vibration off and the second turns it on.
 * Each answer returns to the options screen (state 13).
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: Options > Vibration turns vibration off and on. */
public class VibrationTest {

	@Test
	public void vibrationTurnsOffAndOn() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(2);
		Emulator.awaitState(13, 5);
		Emulator.choose(1);
		Emulator.awaitState(30, 5);
		Emulator.choose(0);
		Emulator.awaitState(13, 5);
		assertFalse((Boolean) Emulator.get("vibrationEnabled"));
		Emulator.choose(1);
		Emulator.awaitState(30, 5);
		Emulator.choose(1);
		Emulator.awaitState(13, 5);
		assertTrue((Boolean) Emulator.get("vibrationEnabled"));
	}
}
