import org.junit.Test;

/** J15: Exit asks first; "No" stays, "Yes" shuts the game down and its loop ends. */
public class ExitTest {

	@Test
	public void exitEndsTheMidletOnlyOnYes() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(8);
		Emulator.awaitState(21, 5);
		Emulator.choose(0);
		Emulator.awaitState(10, 5);
		Emulator.choose(8);
		Emulator.awaitState(21, 5);
		Emulator.choose(1);
		Emulator.awaitState(-1, 5);
		Emulator.await("the loop to end", 5, () -> Emulator.get("loop") == null);
	}
}
