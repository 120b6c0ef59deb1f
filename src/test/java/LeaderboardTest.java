import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J12: the scores of the statistics record are uploaded and ranked, the top list and the ranks
 * around the player come from the stand-in, and a challenge picks three nearby players.
 */
public class LeaderboardTest {

	private static final int CHALLENGE = 0, LEADERBOARDS = 1;

	@Test
	public void scoresUploadRankAndAChallengeStarts() throws Exception {
		IktsServer server = new IktsServer(0);
		server.start();
		Emulator.toMainMenuWithAccount(server.port(), "ADGJ");

		// the statistics hold three new scores in table 0: 500, 600 and 700
		byte[] record = (byte[]) Emulator.call("GameCanvas", "createDefaultRecord", new Class<?>[0]);
		int[] scores = { 500, 600, 700 };
		for (int i = 0; i < scores.length; i++) {
			record[2 * i] = (byte) scores[i];
			record[2 * i + 1] = (byte) (scores[i] >> 8);
		}
		record[24] = 3;
		record[34] = 1;
		// and two expansions, ids 20 and 21, one new score each
		record = Arrays.copyOf(record, 390 + 2 * 98);
		for (int i = 0; i < 2; i++) {
			int at = 390 + i * 98;
			record[at] = (byte) 200;
			record[at + 24] = 1;
			record[at + 34] = 1;
			record[at + 35] = (byte) ('x' + i);
			record[at + 36] = 1;
			record[at + 37] = 'X';
			record[at + 97] = (byte) (20 + i);
		}
		RecordStore store = RecordStore.openRecordStore("glIKTSlb", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();

		// Online > Leaderboards > top list: the upload runs first, then table 10 is fetched
		Emulator.choose(3);
		Emulator.awaitScreen(3);
		Emulator.chooseOnline(LEADERBOARDS);
		Emulator.awaitScreen(6);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(25);
		Emulator.await("table 10", 20, () -> Emulator.get("rowCounts") != null && ((short[]) Emulator.get("rowCounts"))[10] > 0);
		byte[] uploaded = Emulator.record("glIKTSlb");
		assertEquals("the new scores are no longer marked", 0, uploaded[34]);
		int rank = (uploaded[30] & 0xff) | (uploaded[31] & 0xff) << 8;
		assertTrue("the rank of table 0 is kept", rank > 0);
		assertTrue("the rank of expansion 20 is kept", uploaded[390 + 30] > 0);
		assertTrue("the rank of expansion 21 is kept in its own record", uploaded[488 + 30] > 0);
		assertArrayEquals("the colours are left as they were", Arrays.copyOfRange(record, 350, 390), Arrays.copyOfRange(uploaded, 350, 390));

		// right, past the expansions' tables: table 0, where the player now stands
		while (Emulator.intField("tableIndex") != 0)
			Emulator.press(Emulator.RIGHT);
		Emulator.await("table 0", 20, () -> ((short[]) Emulator.get("rowCounts"))[0] > 0);
		String[] names = ((String[][]) Emulator.get("rowNames"))[0];
		assertTrue(Arrays.toString(names), Arrays.asList(names).contains("ADGJ"));

		// back to the online menu; a challenge in the 1970s picks three players ranked near
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitScreen(3);
		Emulator.chooseOnline(CHALLENGE);
		Emulator.awaitScreen(4);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitScreen(5);
		Object[] opponents = (Object[]) Emulator.get("opponentStats");
		String[] players = (String[]) Emulator.get("playerNames");
		for (int i = 0; i < 3; i++) {
			assertNotNull(opponents[i]);
			assertTrue(players[i + 1], players[i + 1].startsWith("CPU"));
		}
		// the difficulty list opens on row 1, locked until the easy row of the category is done
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(42, 20);
	}
}
