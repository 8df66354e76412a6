/*
 * Wraps one endlessly looping MIDI player loaded from /0.mid. Creation errors leave player null,
 * which stop and play check. play stops and then starts the player only while GameScreen.soundOn
 * is set.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private Player player;

	public MusicPlayer() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/0.mid"), "audio/midi");

			player.setLoopCount(-1);
		} catch (MediaException ex) {
		} catch (IOException ex) {
		}
	}

	final void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (MediaException ex) {
		}
	}

	public final void play() {

		if (GameScreen.soundOn) {
			try {
				if (player != null)
					player.stop();
				player.start();
			} catch (Exception ex) {
			}
		}
	}
}
