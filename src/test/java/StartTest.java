/*
 * Starts on the splash (screen 1) and leaves it with a key press. The five-item menu cursor wraps
 * from the top to the bottom and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone {
	@Test
	public void theSplashGivesWayToTheMenuOnAKeyAndTheCursorWraps() {
		assertEquals(1, game.screen);
		press("SELECT");
		assertEquals(2, game.screen);
		// A key press makes the splash give way well before 50 frames.
		assertTrue("the key, not the idle ticks, left the splash", GameScreen.frameCount < 50);
		assertEquals(0, game.selectedItem);
		press("UP");
		// Five items: UP from 0 wraps to 4.
		assertEquals(4, game.selectedItem);
		press("DOWN");
		assertEquals(0, game.selectedItem);
	}
}
