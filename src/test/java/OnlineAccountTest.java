import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J11: the automatic login, account creation with a taken name, and renaming, against the stand-in. */
public class OnlineAccountTest {

	@Test
	public void newPlayerTakesASuggestedNameAndRenames() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.start(server.port());
		Emulator.awaitState(5, 30);
		Emulator.press(Emulator.FIRE);
		// an unknown device: the server answers status 2 and the game offers an account
		Emulator.awaitScreen(18);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(30);
		Emulator.type("CPU1", false);
		Emulator.press(Emulator.FIRE);
		Emulator.type("1234567890", true);
		Emulator.press(Emulator.FIRE);
		// CPU1 plays already: status 5, the name-taken entry with the server's suggestion
		Emulator.awaitScreen(31);
		assertEquals(5, Emulator.intField("result"));
		assertEquals("CPU11", Emulator.get("nameInput"));
		Emulator.press(Emulator.FIRE); // to the code, which is kept
		Emulator.press(Emulator.FIRE);
		Emulator.await("the login", 20, () -> Emulator.intField("onlineScreen") == 19 && Emulator.intField("step") == 3);
		assertEquals(0, Emulator.intField("result"));
		assertEquals("CPU11", Emulator.playerName());

		// after the sound question and the title, Online opens the online menu: change name
		Emulator.press(Emulator.FIRE);
		Emulator.soundQuestionToMainMenu();
		Emulator.choose(3);
		Emulator.awaitScreen(3);
		Emulator.chooseOnline(3);
		Emulator.awaitScreen(35);
		Emulator.press('*');
		Emulator.press('*');
		Emulator.type("JAM", false);
		Emulator.press(Emulator.FIRE);
		Emulator.type("1234567890", true);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the rename", 20, () -> Emulator.intField("onlineScreen") == 20 && Emulator.intField("step") == 3);
		assertEquals(0, Emulator.intField("result"));
		assertEquals("CPUJAM", Emulator.playerName());

		// the server restarts and no longer knows the player: a rename goes back to the name entry
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(3);
		int port = server.port();
		server.stop();
		server = new IktsServer(port);
		server.start();
		Emulator.chooseOnline(3);
		Emulator.awaitScreen(35);
		Emulator.type("S", false);
		Emulator.press(Emulator.FIRE);
		Emulator.type("1234567890", true);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the rename's answer", 20, () -> Emulator.intField("onlineScreen") == 35);
		assertEquals(2, Emulator.intField("result"));
	}
}
