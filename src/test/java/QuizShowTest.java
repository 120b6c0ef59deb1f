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
		return Emulator.intField("gameMode");
	}

	private static int score() throws Exception {
		return (Integer) Emulator.field(((Object[]) Emulator.get("players"))[0], "fill");
	}

	/** Points as the difficulty scales them. */
	private static int scaled(int points) throws Exception {
		int difficulty = Emulator.intField("difficultyLevel");
		return difficulty == 1 ? (points << 3) / 10 : difficulty == 2 ? points * 9 / 10 : points;
	}

	private static boolean award(int index) throws Exception {
		return (Boolean) Emulator.call("GameCanvas", "hasAward", new Class<?>[] { int.class }, index);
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
		// round 2 won: left to itself, the way to the final and the final's intro go on with no key
		Emulator.play("round 2 to end", 120, () -> true, () -> mode() == 1 && Emulator.intField("gameState") == 17 && Emulator.intField("phase") >= 5);
		Emulator.await("the final's intro to go on by itself", 30, () -> mode() == 2 && Emulator.intField("gameState") != 0
				&& (Emulator.intField("gameState") != 1 || Emulator.intField("phase") != -1));
		// the tenth right answer wins; beside the flawless and award bonuses, the win's bonus
		// counts the time left: more than the 9703 that no time left gives
		Emulator.play("the tenth right answer", 120, () -> true, () -> Emulator.intField("gameState") == 11 && Emulator.intField("correctCount") == 10);
		int before = score();
		Emulator.await("the final's end", 10, () -> Emulator.intField("gameState") == 17);
		int flawless = Emulator.intField("missCount") > 0 ? 0 : Emulator.intField("lostTurns") != 0 ? 5000 : Emulator.intField("wrongAnswers") == 0 ? 7500 : 3000;
		int awards = !award(2) ? 0 : !award(6) ? 7500 : award(7) ? 15000 : 5000;
		assertTrue("the win's bonus", score() - before - scaled(flawless) - scaled(awards) > scaled(9703));
		Emulator.play("the final to end", 120, () -> true, () -> Emulator.state() == 51 || Emulator.state() == 50);
		assertEquals(10, Emulator.intField("correctCount"));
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
		assertNotNull("the menus' background is back", Emulator.get("menuBackground"));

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
		assertEquals(5, Emulator.intField("missCount"));
		assertEquals(0, Emulator.intField("correctCount"));
	}
}
