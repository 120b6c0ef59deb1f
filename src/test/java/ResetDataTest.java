/*
 * Opens Options > Reset data twice. The first answer leaves the statistics record absent; the
 * second writes the default records, checked by length and content.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J4: Options > Reset data: "No" keeps the data, "Yes" writes the default records. */
public class ResetDataTest {

	@Test
	public void resetWritesTheDefaultRecordsOnlyOnYes() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(2);
		Emulator.awaitState(13, 5);
		Emulator.choose(2);
		Emulator.awaitState(22, 5);
		Emulator.choose(0);
		Emulator.awaitState(13, 5);
		// The "No" answer wrote nothing.
		assertNull(Emulator.record("glIKTSlb"));
		Emulator.choose(2);
		Emulator.awaitState(22, 5);
		Emulator.choose(1);
		Emulator.awaitState(13, 5);
		// The statistics record is 390 bytes long.
		assertEquals(390, Emulator.record("glIKTSlb").length);
		assertEquals(0, Emulator.record("glIKTSgp")[0]);
		// Byte 1 is the master volume, 100 by default; SettingsRestartTest reads the volume from
		// this same byte.
		assertArrayEquals(new byte[] { 0, 100, 1 }, Emulator.record("glIKTS"));
	}
}
