/*
 * Plays the grid mini-game that stage 107 opens. A losing route lowers retries[0] from 3 to 2,
 * while winning with items 2, 3 and 1 costs no try and leads on to stage 108.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridTest extends Phone {
	@Test
	public void aLosingRouteCostsOneTryAndTheOrder231WinsLevel1() throws Exception {
		continueFrom(107, answers(), answers());
		press("0");
		assertEquals(13, game.screen);
		assertTrue(shown().contains("游戏介绍"));
		press("SELECT");

		// Item 3 leads up onto the ghost.
		press("RIGHT", "RIGHT", "SELECT");
		await(() -> game.retries[0] == 2);
		assertTrue(shown().contains("游戏失败"));
		press("SELECT");

		// The cursor stays where the last pick left it, so one RIGHT reaches item 2, another
		// reaches item 3, and LEFT LEFT goes back to item 1.
		press("RIGHT", "SELECT");
		await(() -> !game.moving);
		press("RIGHT", "SELECT");
		await(() -> !game.moving);
		press("LEFT", "LEFT", "SELECT");
		await(() -> shown().contains("过关成功"));
		assertEquals(2, game.retries[0]);
		press("SELECT");
		awaitStage(108);
		// Record 8 of q1.dat belongs to stage 108, record n to stage 100+n.
		assertEquals(record("/q1.dat", 8), game.text);
	}
}
