import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J16 "More games", a Back where the menu has none, and J15 exit. */
public class MoreGamesAndExitTest {

	private static final int MORE_GAMES = 1, EXIT = 8, NO = 0, YES = 1;

	@Test
	public void moreGamesOpensAndClosesAndExitEndsTheMidlet() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());

		// the main menu has no Back: the key does nothing
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(10, Emulator.state());
		assertEquals(0, Emulator.intField("frameCount"));

		// J16: the stand-in page opens (state 35) and its back key returns to the main menu
		Emulator.choose(MORE_GAMES);
		Emulator.awaitState(35, 5);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 10);

		// J15: "No" stays, "Yes" shuts the game down and the loop ends
		Emulator.choose(EXIT);
		Emulator.awaitState(21, 5);
		Emulator.choose(NO);
		Emulator.awaitState(10, 5);
		Emulator.choose(EXIT);
		Emulator.choose(YES);
		Emulator.awaitState(-1, 5);
		Emulator.await("the loop to end", 5, () -> Emulator.get("loop") == null);
	}
}
