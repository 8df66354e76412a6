/*
 * Asks for the meaning of answer 1 at stage 100. Unpaid, the request shows screen 15 and leaves
 * the flag at -1. Once paid, the 5 key shows screen 12 with a1.dat's text and sets the flag to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeaningTest extends Phone {
	@Test
	public void theMeaningIsShownOnlyOncePaid() throws Exception {
		startNewGame();
		choose("1");

		// Centre on the confirmation screen sends the request.
		press("SELECT");
		assertEquals(15, game.screen);
		assertTrue(shown().contains("发送失败!"));
		press("SELECT");
		assertEquals(10, game.screen);
		assertEquals(-1, game.answerFlags[0][0]);

		GameData.paid = true;
		press("5");
		assertTrue(shown().contains("查询请求成功!"));
		press("SELECT");
		assertEquals(12, game.screen);
		assertEquals(1, game.answerFlags[0][0]);
		assertTrue(shown().contains(field("/a1.dat", 0, 0)));
	}
}
