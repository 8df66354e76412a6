/*
 * From stage 204, 0 starts the mini-game, centre leaves the tutorial and the star key asks for a
 * paid skip. Unpaid, that shows screen 15 and then returns to the mini-game (screen 13) at the
 * same stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidSkipTest extends Phone {
	@Test
	public void anUnpaidSkipReturnsToTheMiniGame() throws Exception {
		continueFrom(204, answers(2), answers());
		press("0", "SELECT", "ASTERISK");
		assertEquals(15, game.screen);
		frames(2);
		assertTrue(shown().contains("发送失败!"));
		press("SELECT");
		assertEquals(13, game.screen);
		assertEquals(204, game.stage);
	}
}
