/*
 * Starts a new game from the splash into the scrolling intro (screen 9). The right soft key then
 * skips it to stage 100, which shows q1.dat's first record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Phone {
	@Test
	public void theIntroScrollsFromIntrDatAndTheRightSoftKeySkipsToStage100() throws Exception {
		press("SELECT", "SELECT");
		assertEquals(9, game.screen);
		// The first intro line is a prefix of the first record, as wrapping may cut it short.
		assertTrue(record("/intr.dat", 0).startsWith(game.introLines[0]));
		press("SOFT2");
		awaitStage(100);
		assertEquals(100, game.stage);
		assertEquals(record("/q1.dat", 0), game.text);
	}
}
