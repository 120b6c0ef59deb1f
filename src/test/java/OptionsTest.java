import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2, J3, J4: Options › Sound, Vibration and Reset data. */
public class OptionsTest {

	private static final int OPTIONS = 2, SOUND = 0, VIBRATION = 1, RESET = 2, NO = 0, YES = 1;

	@Test
	public void soundVibrationAndResetDoWhatTheyAsk() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(OPTIONS);
		Emulator.awaitState(13, 5);

		// J2: sound on, then off; each answer goes back to the options
		Emulator.choose(SOUND);
		Emulator.awaitState(29, 5);
		Emulator.choose(YES);
		Emulator.awaitState(13, 5);
		assertTrue((Boolean) Emulator.get("isLoaded"));
		Emulator.choose(SOUND);
		Emulator.awaitState(29, 5);
		Emulator.choose(NO);
		Emulator.awaitState(13, 5);
		assertFalse((Boolean) Emulator.get("isLoaded"));

		// J3: vibration off, then on
		Emulator.choose(VIBRATION);
		Emulator.awaitState(30, 5);
		Emulator.choose(NO);
		Emulator.awaitState(13, 5);
		assertFalse((Boolean) Emulator.get("pauseRequested"));
		Emulator.choose(VIBRATION);
		Emulator.choose(YES);
		Emulator.awaitState(13, 5);
		assertTrue((Boolean) Emulator.get("pauseRequested"));

		// J4: "No" keeps the data; "Yes" writes the default statistics and progress records
		Emulator.choose(RESET);
		Emulator.awaitState(22, 5);
		Emulator.choose(NO);
		Emulator.awaitState(13, 5);
		assertNull(Emulator.record("glIKTSlb"));
		Emulator.choose(RESET);
		Emulator.choose(YES);
		Emulator.awaitState(13, 5);
		byte[] statistics = Emulator.record("glIKTSlb");
		assertEquals(390, statistics.length);
		assertEquals(0, Emulator.record("glIKTSgp")[0]);
		assertArrayEquals(new byte[] { 0, 100, 1 }, Emulator.record("glIKTS"));
	}
}
