import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RiverRulesTest extends River {
	@Test
	public void ghostsEatWhenTheyOutnumberPeopleOnABankCountingArrivingPassengers() throws Exception {
		continueFrom(215, answers(2), answers());
		enterRiver();
		board(3, 4);
		sail();
		land(3);
		sail();
		board(5);
		sail();
		assertEquals("three ghosts alone are safe", 0, game.riverMode);

		land(5);
		sail();
		land(4);
		board(0);
		sail();
		assertEquals("a person reaching two ghosts is eaten", 2, game.riverMode);
		await(() -> game.riverMode == 1);
		assertEquals(2, game.retries[2]);
	}
}
