/*
 * From stage 215, two ghosts cross and one is landed. The boat brings the other back, and a person
 * boards and sails with it to the bank where the landed ghost waits. That loss shows riverMode 2,
 * then 1, and lowers the river's try count, retries[2].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RiverRulesTest extends River {
	@Test
	public void ghostsEatWhenTheyOutnumberPeopleOnABankCountingArrivingPassengers() throws Exception {
		continueFrom(215, answers(2), answers());
		enterRiver();
		board(3, 4);
		sail();
		assertEquals("ghosts without people are safe", 0, game.riverMode);
		land(3);
		sail();
		board(0);
		sail();
		assertEquals("a person arriving with a ghost where one waits is eaten", 2, game.riverMode);
		await(() -> game.riverMode == 1);
		assertEquals(2, game.retries[2]);
	}
}
