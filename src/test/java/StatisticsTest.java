import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J8: the statistics open on the summary (table 10); right and left page through the tables. */
public class StatisticsTest {

	@Test
	public void statisticsPageThroughTheTablesAndGoBack() throws Exception {
		Emulator.toMainMenu(Emulator.closedPort());
		Emulator.choose(4);
		Emulator.awaitState(46, 5);
		assertEquals(10, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(9, Emulator.intField("tableIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(10, 5);
	}
}
