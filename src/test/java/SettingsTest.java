/*
 * Opens settings as the fourth menu item (screen 5) and switches music off. Centre stores the
 * change in both GameScreen.soundOn and the save manager. The left soft key leaves without
 * storing, even when the shown value was changed back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends Phone {
	@Test
	public void centreStoresTheMusicSettingAndTheLeftSoftKeyCancels() {
		press("SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
		assertEquals(5, game.screen);
		assertTrue(shown().contains("开"));
		press("LEFT");
		assertTrue(shown().contains("关"));
		press("SELECT");
		assertEquals(2, game.screen);
		assertFalse(GameScreen.soundOn);
		assertFalse(GameMIDlet.instance.saveManager.getSound());

		// The cursor is still on settings; UP switches the shown value back on before cancelling.
		press("SELECT", "UP");
		assertTrue(shown().contains("开"));
		press("SOFT1");
		assertEquals(2, game.screen);
		assertFalse(GameScreen.soundOn);
		assertFalse(GameMIDlet.instance.saveManager.getSound());
	}
}
