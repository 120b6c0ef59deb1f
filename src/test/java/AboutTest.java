import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J10: the credits (text set 3) scroll until Back, which restores the menus' texts. */
public class AboutTest {

	@Test
	public void creditsScrollUntilBack() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(7);
		Emulator.awaitState(20, 5);
		assertEquals("Credits", Emulator.text(1));
		Emulator.await("the credits to scroll", 10, () -> Emulator.intField("scrollPosition") > 32);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);
		assertEquals("Main menu", Emulator.text(29));
	}
}
