/*
 * Creates the shared game data and save manager, copies the stored sound setting into GameScreen,
 * then builds the full-screen canvas and shows it at once. quitApp ends the app through the static
 * instance and then clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance = null;
	public GameData gameData;
	StoryGameCanvas canvas;

	public GameMIDlet() {
		instance = this;
		saveManager = new SaveManager();
		gameData = new GameData();

		// saveManager must already exist here, because the sound flag is read from it before the
		// canvas is built.
		GameScreen.soundOn = saveManager.getSound();
		canvas = new StoryGameCanvas();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}
	public SaveManager saveManager; // 存档与声音设置

	protected void destroyApp(boolean b) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	public static void quitApp() {
		try {
			instance.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
		}
		instance.notifyDestroyed();
		instance = null;
	}
}
