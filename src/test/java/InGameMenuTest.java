/*
 * Opens the in-game menu from stage 100 with the left soft key; its cursor starts on item 1, whose
 * centre press returns to the story at the same stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest extends Phone {
	@Test
	public void continueReturnsToTheStory() {
		startNewGame();
		press("SOFT1");
		assertEquals(2, game.screen);
		assertEquals(1, game.selectedItem);
		press("SELECT");
		assertEquals(3, game.screen);
		assertEquals(100, game.stage);
	}
}
