import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J7 Career: group 1 stays locked until 5 scenarios of group 0 are done; the first scenario
 * plays with its own rules (3 pop titles) and its medal is kept in the progress record.
 */
public class CareerTest {

	@Test
	public void firstScenarioIsWonAndItsMedalSaved() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenu(server.port());
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(2);
		Emulator.awaitState(38, 5);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("group 1 is locked", 38, Emulator.state());
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(39, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(41, 5);
		assertEquals(7, Emulator.intField("gameMode"));
		assertEquals('p', Emulator.get("trackCode"));
		Emulator.choose(0);
		Emulator.awaitState(42, 10);
		// every other item is unlocked already: this scenario's item completes the collection
		int[] items = (int[]) Emulator.get("bitMasks");
		for (int mask = 0; mask < 5; mask++)
			items[mask] = 0xfffff;
		items[0] &= ~(1 << 10);
		items[4] &= ~(1 << 3);
		Emulator.play("the scenario", 120, () -> true, () -> Emulator.state() == 39);
		assertEquals(3, Emulator.intField("correctCount"));
		assertTrue((Boolean) Emulator.call("GameCanvas", "hasProgressBit", new Class<?>[] { int.class, int.class }, 0, 1));
		byte[] progress = Emulator.record("glIKTSgp");
		assertEquals("the first medal is saved", 1, progress[167] & 1);
		assertTrue("the collection's reward", (Boolean) Emulator.call("GameCanvas", "testBit", new Class<?>[] { int.class, int.class }, 4, 3));

		// medals of levels 32 to 63 are saved too: bit 40 in byte 5 of the long, bit 63 in byte 7
		Emulator.set("progressMask1", 1L | 1L << 40 | 1L << 63);
		Emulator.call("GameCanvas", "saveProgress", new Class<?>[0]);
		progress = Emulator.record("glIKTSgp");
		assertEquals(1, progress[167 + 5]);
		assertEquals((byte) 0x80, progress[167 + 7]);
	}
}
