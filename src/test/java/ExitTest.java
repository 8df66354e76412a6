/*
 * Exits through the last main-menu item, reached by wrapping UP from the top, and waits for the
 * MIDlet to drop its instance.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends Phone {
	@Test
	public void theLastMenuItemEndsTheMIDlet() {
		press("SELECT", "UP", "SELECT");
		await(() -> GameMIDlet.instance == null);
		assertNull(GameMIDlet.instance);
	}
}
