import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the MIDlet starts, its loop runs GameCanvas frames, and the user reaches the main menu. */
public class StartTest {

	@Test
	public void startsThroughLogoLoadingLoginAndTitleToTheMainMenu() throws Exception {
		Emulator.start(Emulator.closedPort());
		int frame = Emulator.intField("frameIndex");
		Emulator.await("the logo and loading", 30, () -> Emulator.state() == 5);
		assertTrue("the loop runs frames", Emulator.intField("frameIndex") > frame + 10);
		Emulator.press(Emulator.FIRE);
		// the automatic login fails without the server: its error screen (40)
		Emulator.await("the login error", 30, () -> Emulator.state() == 16 && Emulator.intField("onlineScreen") == 40);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(29, 10);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(9, 10);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(10, 10);
		assertEquals("Main menu", Emulator.text(29));
	}
}
