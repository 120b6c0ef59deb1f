/*
 * Opens help from main menu row 6 with no server listening; Fire leaves it showing, and Back
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J9: the help page stays until Back. */
public class HelpTest {

	@Test
	public void helpShowsUntilBack() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(6);
		Emulator.awaitState(19, 5);
		Emulator.press(Emulator.FIRE);
		assertEquals(19, Emulator.state());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);
	}
}
