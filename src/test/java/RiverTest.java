/*
 * From stage 119, the test loses once to check the try count and failure text, then plays a full
 * solution. In it, ghosts and people cross with the boat never leaving a bank where ghosts
 * outnumber people. Landing the last two figures on the left bank wins, and centre then opens the
 * ending at stage 300.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiverTest extends River {
	@Test
	public void aLossCostsOneTryAndAllSixOnTheLeftBankLeadToTheEnding() throws Exception {
		continueFrom(119, answers(1), answers());
		enterRiver();

		// A person rowing off alone leaves two people with three ghosts.
		board(0);
		sail();
		await(() -> game.riverMode == 1);
		assertEquals(2, game.retries[2]);
		assertTrue(shown().contains("游戏失败"));
		press("SELECT");
		// The loss put every figure back, so lanes are read again.
		figures = game.rightBank.clone();

		board(3, 4);
		sail();
		land(3);
		sail();
		board(5);
		sail();
		// Ghosts only on the left bank do not count as a loss.
		assertEquals("three ghosts alone are safe", 0, game.riverMode);
		land(5);
		sail();
		land(4);
		board(0, 1);
		sail();
		land(0);
		board(3);
		sail();
		land(3);
		board(2);
		sail();
		land(1, 2);
		board(5);
		sail();
		board(3);
		sail();
		land(3);
		sail();
		board(4);
		sail();
		land(5, 4);
		await(() -> shown().contains("过关成功"));
		press("SELECT");
		assertEquals(16, game.screen);
		assertEquals(300, game.stage);
	}
}
