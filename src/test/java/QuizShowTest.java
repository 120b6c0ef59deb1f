import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5 Quiz Show: round 1 draws the answers on the player's turn and ends when the player has 5
 * right, round 2 and the final follow, the final ends at 10 right, and the results and statistics
 * record follow, then the menus with their texts and background; a second show's final ends at 5
 * wrong; the difficulty rows above a tier not yet done refuse.
 */
public class QuizShowTest {

	private static int correct(int player) throws Exception {
		Object[] players = (Object[]) Emulator.get("players");
		return ((int[]) Emulator.field(players[player], "stats"))[24];
	}

	private static int mode() throws Exception {
		return Emulator.intField("hitCount");
	}

	@Test
	public void showPlaysThroughItsRoundsToTheResults() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenu(server.port());
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(0);
		// the first show goes straight to the characters: easy, every category ('a', table 4)
		Emulator.awaitState(42, 10);
		Emulator.play("round 1 to end", 120, () -> {
			assertTrue("the answer rows are drawn", (Boolean) Emulator.field(Emulator.get("currentBoard"), "active"));
			return true;
		}, () -> Emulator.state() == 11 && mode() == 1);
		assertEquals(5, correct(0));
		Emulator.play("the final", 120, () -> true, () -> mode() == 2);
		Emulator.play("the final to end", 120, () -> true, () -> Emulator.state() == 51 || Emulator.state() == 50);
		assertEquals(10, Emulator.intField("blockIndex"));
		assertEquals((byte) 3, Emulator.get("levelProgress"));
		byte[] statistics = Emulator.record("glIKTSlb");
		int table = 4 * 35;
		assertTrue("games counted", statistics[table + 24] > 0);
		assertEquals("marked for the upload", 1, statistics[table + 34]);
		Emulator.await("the results", 10, () -> {
			Emulator.press(Emulator.FIRE);
			return Emulator.state() == 50;
		});
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 20);
		assertEquals("the menus' texts are back", "Main menu", Emulator.text(29));
		assertNotNull("the menus' background is back", Emulator.get("backgroundImage2"));

		// now the lists show: the 1970s, whose easy tier is not done, refuse "normal"
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(0);
		Emulator.awaitState(40, 5);
		Emulator.choose(0);
		Emulator.awaitState(41, 5);
		while (Emulator.intField("cursor") != 1)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(41, Emulator.state());
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(42, 5);
		// a final answered wrong ends at 5 wrong
		Emulator.play("the final", 150, () -> true, () -> mode() == 2);
		Emulator.play("the final to end", 120, () -> false, () -> Emulator.state() == 51 || Emulator.state() == 50);
		assertEquals(5, Emulator.intField("blockCount"));
		assertEquals(0, Emulator.intField("blockIndex"));
	}
}
