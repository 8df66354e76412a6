/*
 * Reads the game's private MusicPlayer player by reflection. It checks that the player is started
 * during the story and only prefetched in the menu, and that it stays prefetched after music is
 * turned off and the story resumes.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends Phone {
	static int playerState() throws Exception {
		// The field is private, so setAccessible is needed before get.
		Field player = MusicPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return ((Player) player.get(game.music)).getState();
	}

	@Test
	public void musicPlaysOnTheStoryWhileOnAndStopsInTheMenu() throws Exception {
		startNewGame();
		assertEquals(Player.STARTED, playerState());
		press("SOFT1");
		assertEquals(Player.PREFETCHED, playerState());

		// Music off in the settings; continue returns to the story without starting it.
		press("DOWN", "DOWN", "SELECT", "UP", "SELECT", "UP", "UP", "SELECT");
		assertEquals(3, game.screen);
		assertEquals(Player.PREFETCHED, playerState());
	}
}
