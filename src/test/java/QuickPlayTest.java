import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6 Quick Play: the 10 s questions come one after another; the joker ('1') spends a life; the
 * game ends at the misses the difficulty allows (5 on the first), and 5 right unlock a reward.
 */
public class QuickPlayTest {

	private static int correct() throws Exception {
		Object[] players = (Object[]) Emulator.get("players");
		return ((int[]) Emulator.field(players[0], "stats"))[24];
	}

	@Test
	public void playsUntilTheMissesRunOutAndRewardsFiveRight() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenu(server.port());
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(1);
		Emulator.awaitState(40, 5);
		Emulator.choose(0);
		Emulator.awaitState(41, 5);
		Emulator.choose(0);
		Emulator.awaitState(42, 10);
		Emulator.await("the first question", 60, () -> {
			boolean waiting = Emulator.state() == 11 && Emulator.intField("gameState") == 8;
			if (!waiting && (Emulator.state() != 11 || Emulator.intField("gameState") == 1 || Emulator.intField("gameState") == 18))
				Emulator.press(Emulator.FIRE);
			return waiting;
		});
		assertEquals(1, Emulator.intField("lives"));
		Emulator.press('1'); // the joker starts the question and spends the life
		assertEquals(0, Emulator.intField("lives"));
		Emulator.play("five right", 120, () -> true, () -> correct() == 5 && Emulator.intField("gameState") != 9);
		assertEquals("the fifth right answer gives a life", 1, Emulator.intField("lives"));
		Emulator.play("the misses to run out", 120, () -> false, () -> Emulator.intField("gameState") == 28);
		assertEquals(5, correct());
		assertEquals(5, Emulator.intField("missCount"));
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(51, 20); // the reward's message
		int score = (Integer) Emulator.field(((Object[]) Emulator.get("players"))[0], "fill");
		assertTrue(score + " points", score > 5000 && score < 100000);
		assertFalse("the top score's reward", (Boolean) Emulator.call("GameCanvas", "testBit", new Class<?>[] { int.class, int.class }, 2, 7));
	}
}
