import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a computer player: its rating follows its skills and the song. */
public class GameObjectTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.device();
	}

	@Test
	public void ratingOfAnAverageRivalOnAnAverageSong() {
		// every skill 500, a song of difficulty 500, as many wins as the leader, bonus 500:
		// 1000 + 0 (skills) - 0 (song) + 0 (stats[17]) + 0 (wins) + 500 (stats[22]) = 1500
		GameObject rival = new GameObject();
		rival.stats = new int[28];
		java.util.Arrays.fill(rival.stats, 500);
		GameCanvas.songLevel = 500;
		rival.evaluate(500, true);
		assertEquals(1500, rival.rating);
	}
}
