import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J16 "More games", after a Back where the main menu has none. */
public class MoreGamesTest {

	@Test
	public void moreGamesPageOpensAndClosesBackToTheMenu() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		// the main menu has no Back: the key does nothing
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(10, Emulator.state());
		assertEquals(0, Emulator.intField("menuDepth"));

		Emulator.choose(1);
		Emulator.awaitState(35, 5);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 10);
		assertEquals("Main menu", Emulator.text(29));
	}
}
