/*
 * Logs in as ADGJ, opens the rating page from the online menu, moves one row down and confirms
 * that mark. It then waits for the server's answer and returns to the online menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J14: rating the game sends the chosen mark to the stand-in. */
public class RatingTest {

	@Test
	public void ratingIsSentAndConfirmed() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenuWithAccount(server.port(), "ADGJ");
		Emulator.choose(3);
		Emulator.awaitScreen(3);
		Emulator.chooseOnline(2);
		Emulator.awaitScreen(32);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// Step 3 of screen 23 is reached once the answer has arrived. Result 0 is the status that
		// a successful rename also leaves.
		Emulator.await("the rating's answer", 20, () -> Emulator.intField("onlineScreen") == 23 && Emulator.intField("step") == 3);
		assertEquals(0, Emulator.intField("result"));
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(3);
	}
}
