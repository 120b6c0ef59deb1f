import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5 Quiz Show, the player out: a remembered player no longer in the list gives way to the first
 * of its kind; when the player answers wrong in round 1, the two rivals with most right answers
 * go on, the leader among them.
 */
public class QuizShowOutTest {

	private static int correct(int player) throws Exception {
		Object[] players = (Object[]) Emulator.get("players");
		return ((int[]) Emulator.field(players[player], "stats"))[24];
	}

	@Test
	public void theTwoLeadingRivalsGoOn() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenu(server.port());
		Emulator.set("avatarId", 100);
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(0);
		Emulator.awaitState(42, 10);
		Emulator.await("the player list", 10, () -> Emulator.intField("currentLevel") >= 0);
		assertEquals("the first player of the second kind", 5, Emulator.intField("currentLevel"));

		Emulator.play("round 1 to end", 300, () -> false, () -> Emulator.intField("gameState") == 17);
		int leader = Emulator.intField("rivalPlayer");
		int second = Emulator.intField("otherFinalist");
		assertTrue("the leader goes on", correct(leader) >= 5);
		assertNotEquals("two finalists", leader, second);
		for (int i = 1; i < 4; i++)
			assertTrue("the second has the most right answers after the leader", i == leader || correct(i) <= correct(second));
	}
}
