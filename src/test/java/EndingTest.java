/*
 * Loads a save at stage 300, which goes straight to the ending screen 16. The ending text is built
 * from r1.dat: record i, field |flag|-1, for each answer flag i. The right soft key then restarts
 * at stage 100 with cleared answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends Phone {
	@Test
	public void theEndingIsBuiltFromR1DatByTheAnswersAndStartsOver() throws Exception {
		byte[] chapter1 = answers(1, 2, -1);
		// Flag -5 at index 14 picks field 4 of record 14; flags 1, 2 and -1 pick fields 0, 1 and 0
		// of records 0, 1 and 2.
		chapter1[14] = -5;
		continueFrom(300, chapter1, answers());
		assertEquals(16, game.screen);
		assertTrue(game.text.startsWith(field("/r1.dat", 0, 0)));
		assertTrue(game.text.contains(field("/r1.dat", 1, 1)));
		assertTrue(game.text.contains(field("/r1.dat", 2, 0)));
		assertTrue(game.text.contains(field("/r1.dat", 14, 4)));
		assertTrue(game.text.contains("你选择了石门"));
		assertTrue(shown().contains("重新探寻"));

		press("SOFT2");
		awaitStage(100);
		assertArrayEquals(answers(), game.answerFlags[0]);
		assertEquals(record("/q1.dat", 0), game.text);
	}
}
