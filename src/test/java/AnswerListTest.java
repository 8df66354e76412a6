/*
 * Checks the answer list across both chapters. It answers door 2 at stage 100 and goes on to stage
 * 200, where it answers 1. It then opens the list with the right soft key and pays to read each
 * entry. Digits 2 and 8 move the selection, and the left soft key goes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnswerListTest extends Phone {
	@Test
	public void theListHoldsBothChaptersAnswersAndOpensTheSelectedOne() throws Exception {
		startNewGame();
		choose("2");
		goOn(200);
		choose("1");

		press("SOFT2");
		assertEquals(11, game.screen);
		// Entries read "stage:title", one per answered stage, chapter 1 first.
		assertArrayEquals(new String[] { "1001:'木门'寓意", "2002:'青年'寓意" }, game.selectedAnswers);
		assertEquals("the current stage's entry comes selected", 1, game.selectedIndex);

		// Set only after the list opens, so the flags below show that reading an entry is what
		// marks it paid.
		GameData.paid = true;
		press("SELECT");
		frames(2);
		press("SELECT");
		assertEquals(12, game.screen);
		assertTrue(shown().contains(field("/a2.dat", 0, 0)));
		// A read entry's flag turns positive, while the unread chapter 1 entry keeps its unpaid
		// -2.
		assertEquals(1, game.answerFlags[1][0]);
		assertEquals(-2, game.answerFlags[0][0]);

		press("SOFT2");
		assertEquals(11, game.screen);
		press("2");
		assertEquals(0, game.selectedIndex);
		press("SELECT");
		frames(2);
		press("SELECT");
		assertTrue(shown().contains(field("/a1.dat", 0, 1)));
		assertEquals(2, game.answerFlags[0][0]);

		press("SOFT2", "8");
		assertEquals(1, game.selectedIndex);
		// From the list the left soft key returns to screen 10, the confirmation the list was
		// opened from.
		press("SOFT1");
		assertEquals(10, game.screen);
	}
}
