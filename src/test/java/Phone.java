import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts GameMIDlet in MicroEmulator's headless launcher with the key layout 1 device profile and
 * memory RMS, and presses that profile's buttons on the game's canvas. Surefire gives each test
 * class a JVM of its own, since the game keeps its state in statics.
 */
public abstract class Phone {
	static StoryGameCanvas game;

	@BeforeClass
	public static void startMIDlet() {
		Headless.main(new String[] { "--device", "org/microemu/device/default/keylayout1.xml",
				"--appclassloader", "system", "GameMIDlet" });
		game = GameScreen.game;
		frames(3);
	}

	/** The key code the device profile gives the named button. */
	static int code(String button) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(button))
				return ((J2SEButton) b).getKeyCode();
		}
		throw new IllegalArgumentException(button);
	}

	/** Presses and releases each button, holding it for two frames. */
	static void press(String... buttons) {
		for (String button : buttons) {
			int code = code(button);
			// Presses in the idle middle of a frame, away from the loop's key latch.
			frames(1);
			sleep(15);
			game.keyPressed(code);
			frames(2);
			game.keyReleased(code);
			frames(1);
		}
	}

	static void frames(int n) {
		long end = GameScreen.frameCount + n;
		while (GameScreen.frameCount < end)
			sleep(2);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Record number index of a data file, read the way the game reads it. */
	static String record(String file, int index) throws IOException {
		DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(file));
		String text = null;
		for (int i = 0; i <= index; i++)
			text = in.readUTF();
		in.close();
		return text;
	}
}
