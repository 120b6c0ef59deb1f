import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8 statistics, J9 help, J10 about: each opens from the main menu, works and goes back. */
public class InfoScreensTest {

	private static final int STATISTICS = 4, HELP = 6, ABOUT = 7;

	@Test
	public void statisticsHelpAndAboutOpenAndGoBack() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());

		// J8: opens on the summary (table 10); right and left page through the tables, wrapping
		Emulator.choose(STATISTICS);
		Emulator.awaitState(46, 5);
		assertEquals(10, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(9, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);

		// J9
		Emulator.choose(HELP);
		Emulator.awaitState(19, 5);
		Emulator.press(Emulator.FIRE);
		assertEquals(19, Emulator.state());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);

		// J10: the credits (text set 3) scroll until Back, which restores the menu texts
		Emulator.choose(ABOUT);
		Emulator.awaitState(20, 5);
		assertEquals("Credits", Emulator.text(1));
		Emulator.await("the credits to scroll", 10, () -> Emulator.intField("selectedIndex") > 32);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);
		assertEquals("Main menu", Emulator.text(29));
	}
}
