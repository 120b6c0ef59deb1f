import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * J13: the expansion list comes from the stand-in; a pack the game does not own opens the buy
 * prompt, whose page answers unpaid; an owned pack downloads, installs and shows as a category.
 */
public class DownloadTest {

	private static final int DOWNLOAD = 5, QUICK_PLAY = 1;

	@Test
	public void buyPromptIsUnpaidAndAnOwnedPackInstalls() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenu(server.port());
		Emulator.choose(DOWNLOAD);
		Emulator.await("the pack list", 20, () -> Emulator.intField("onlineScreen") == 72 && Emulator.intField("step") == 3);

		// the second pack ("n") is not owned: Yes hands the buy URL to the phone, which gets "not paid"
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(77);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the buy request", 5, () -> !Emulator.requestedUrls.isEmpty());
		String url = Emulator.requestedUrls.get(0);
		assertEquals("http://127.0.0.1:" + server.port() + "/buy?N", url);
		InputStream page = new URL(url).openStream();
		assertTrue(new Scanner(page, "ISO-8859-1").useDelimiter("\\A").next().contains("not paid"));
		page.close();
		assertEquals(77, Emulator.intField("onlineScreen"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(72);

		// the first pack ("m") downloads and installs: its records, its name and its character
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.await("the install", 20, () -> Emulator.intField("onlineScreen") == 73 && Emulator.intField("step") == 3);
		assertEquals(0, Emulator.intField("result"));
		assertTrue(Emulator.record("glIKTSepr").length > 13 * 4);
		assertEquals('m', Emulator.get("packCode"));
		assertEquals("Remix", Emulator.get("packName"));
		assertEquals(1, Emulator.intField("packItemCount"));
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(10, 5);

		// Play > Quick Play: the category list has the pack as its 11th row
		Emulator.choose(0);
		Emulator.awaitState(12, 5);
		Emulator.choose(QUICK_PLAY);
		Emulator.awaitState(40, 5);
		for (int i = 0; i < 10; i++)
			Emulator.press(Emulator.DOWN);
		assertEquals(10, Emulator.intField("cursor"));
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(41, 5);
		assertEquals('m', Emulator.get("trackCode"));
	}
}
