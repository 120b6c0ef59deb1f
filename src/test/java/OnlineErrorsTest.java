import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the stand-in stopped, each online screen shows the game's connection error and returns. */
public class OnlineErrorsTest {

	/** Waits for the connection error (screen 40, status -2), then confirms it. */
	private static void errorShownAndConfirmed() throws Exception {
		Emulator.awaitScreen(40);
		assertEquals(-2, Emulator.intField("result"));
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void leaderboardsRatingAndDownloadsFailBackToTheirMenus() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenuWithAccount(server.port(), "ADGJ");
		server.stop();
		Emulator.choose(3);
		Emulator.awaitScreen(3);

		Emulator.chooseOnline(1);
		Emulator.awaitScreen(6);
		Emulator.press(Emulator.FIRE);
		errorShownAndConfirmed();
		Emulator.awaitScreen(3);

		Emulator.chooseOnline(2);
		Emulator.awaitScreen(32);
		Emulator.press(Emulator.FIRE);
		errorShownAndConfirmed();
		Emulator.awaitScreen(3);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);
		Emulator.choose(5);
		errorShownAndConfirmed();
		Emulator.awaitState(10, 5);
	}
}
