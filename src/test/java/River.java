/*
 * enterRiver snapshots the six figures once, so tests can name them by lane. select finds a figure
 * among the left bank, boat and right bank arrays and steps the cursor towards it. board and land
 * press centre and poll the figure's state until its move ends. sail rows and waits for the boat
 * to stop or a bank to be lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** Plays the river crossing with the keys: picks, boards, lands and sails the figures. */
public abstract class River extends Phone {
	/** The six figures by lane: 0-2 people, 3-5 ghosts. */
	static Actor[] figures;

	/** From a story stage that opens the river: 0 starts it, centre leaves the tutorial. */
	static void enterRiver() {
		press("0");
		assertEquals(14, game.screen);
		assertTrue(shown().contains("游戏介绍"));
		press("SELECT");
		// A copy keeps lane numbers fixed while figures move between arrays; it must be taken
		// again after a loss resets the banks, as RiverTest does.
		figures = game.rightBank.clone();
	}

	/** Moves the selection (left bank, boat, right bank order) onto the figure of that lane. */
	static void select(int lane) {
		while (game.selectedChar != figures[lane]) {
			// The order is rebuilt on each step because positions change as figures move.
			List<Actor> order = new ArrayList<Actor>();
			for (Actor[] part : new Actor[][] { game.leftBank, game.boatSlots, game.rightBank }) {
				for (Actor figure : part) {
					if (figure != null)
						order.add(figure);
				}
			}
			// A target at or after the cursor's slot gets RIGHT, one before it gets LEFT.
			press(order.indexOf(figures[lane]) >= game.selectedSlot ? "RIGHT" : "LEFT");
		}
	}

	static void board(int... lanes) {
		for (int lane : lanes) {
			select(lane);
			press("SELECT");
			// State 2 is seated in the boat, while land waits for state 0, on a bank.
			await(() -> figures[lane].state == 2);
		}
	}

	static void land(int... lanes) {
		for (int lane : lanes) {
			select(lane);
			press("SELECT");
			await(() -> figures[lane].state == 0);
		}
	}

	/** Sails to the other bank, or until a bank is lost. */
	static void sail() {
		press("0");
		// A riverMode other than 0 means a bank was lost, and the boat may still be moving.
		await(() -> !game.moving || game.riverMode != 0);
	}
}
