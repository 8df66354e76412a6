/*
 * Answers by digit at stage 100 and again at stage 200. A digit beyond the stage's choices is
 * ignored. An unpaid answer is stored negated, in answerFlags[0] for chapter 1 and answerFlags[1]
 * for chapter 2, and the confirmation names the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends Phone {
	@Test
	public void digitsPickTheStagesChoicesAndZeroGoesOn() throws Exception {
		startNewGame();
		press("3");
		// Nothing changes: still screen 3 with the flag at 0.
		assertEquals("a digit past the two doors is ignored", 3, game.screen);
		assertEquals(0, game.answerFlags[0][0]);

		choose("2");
		assertEquals(10, game.screen);
		assertEquals(-2, game.answerFlags[0][0]);
		assertTrue(game.text.contains("你选择了木门"));
		goOn(200);
		assertEquals(record("/q2.dat", 0), game.text);

		// Stage 200 offers at least three choices, so 3 is accepted here.
		choose("3");
		assertTrue(game.text.contains("你选择了老年"));
		assertEquals(-3, game.answerFlags[1][0]);
		goOn(201);
		assertEquals(record("/q2.dat", 1), game.text);
	}
}
