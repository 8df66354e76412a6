/*
 * Every helper sends input only as key events on the canvas, then polls GameScreen.frameCount or
 * the canvas's public fields until the game loop has caught up. press, frames and await are the
 * primitives. startNewGame, continueFrom, choose and goOn chain them into the story positions
 * tests start from, while shown, record and field give the actual and expected texts.
 */
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Starts GameMIDlet in MicroEmulator's headless launcher with the key layout 1 device profile and
 * memory RMS, and presses that profile's buttons on the game's canvas. Surefire gives each test
 * class a JVM of its own, since the game keeps its state in statics.
 */
public abstract class Phone {
	/**
	 * Taken from GameScreen.game once the MIDlet is running; helpers read and call it directly
	 * from the test thread.
	 */
	static StoryGameCanvas game;

	@BeforeClass
	public static void startMIDlet() {
		// The system class loader lets the game's classes share the tests' statics, such as
		// GameScreen and GameData.paid.
		Headless.main(new String[] { "--device", "org/microemu/device/default/keylayout1.xml",
				"--appclassloader", "system", "GameMIDlet" });
		game = GameScreen.game;
		// Lets the loop run a few frames before the first press.
		frames(3);
	}

	/** The key code the device profile gives the named button. */
	static int code(String button) {
		// Buttons are matched by their name in keylayout1.xml; an unknown name throws
		// IllegalArgumentException carrying that name.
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
			// The trailing frame lets the loop handle the release before the next button or
			// assertion.
			frames(1);
		}
	}

	/** Waits n frames of the game loop, or until the loop has ended. */
	static void frames(int n) {
		// Counts from the current frame, so frames(1) may last only part of a frame: at frame 10,
		// frames(2) returns once frameCount reaches 12. The quit check stops the wait once the
		// loop has ended, as in ExitTest.
		long end = GameScreen.frameCount + n;
		while (GameScreen.frameCount < end && !game.quit)
			sleep(2);
	}

	static void await(BooleanSupplier condition) {
		// Polls every 10 ms and fails the test after 90 seconds, long enough for typing and move
		// animations.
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
			// Rethrown unchecked, so the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** From the splash: a new game, the intro skipped, stage 100 typed out. */
	static void startNewGame() {
		// The first SELECT leaves the splash and the second picks new game; SOFT2 then skips the
		// intro.
		press("SELECT", "SELECT");
		press("SOFT2");
		awaitStage(100);
	}

	/** Waits for the story to show the stage's text, typed out. */
	static void awaitStage(int stage) {
		await(() -> game.stage == stage && game.screen == 3 && !game.typing);
	}

	/** Picks a numbered answer and waits for the confirmation to be typed out. */
	static void choose(String digit) {
		press(digit);
		// Waits only for the typing to finish; callers check which screen it left them on.
		await(() -> !game.typing);
	}

	/** 0 on a typed confirmation: on to the given stage. */
	static void goOn(int stage) {
		press("0");
		awaitStage(stage);
	}

	/**
	 * From the splash: leaves a save in RMS as an earlier session would have (stage, both
	 * chapters' answers, tries 3, 3, 3), then continues it from the menu.
	 */
	static void continueFrom(int stage, byte[] chapter1, byte[] chapter2) throws Exception {
		// With false the store is not created here, so it must already exist, and setRecord needs
		// records 2 to 6 to be there.
		RecordStore store = RecordStore.openRecordStore("rwyljnsamsara", false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A 4-byte big-endian int, the form SaveTest reads back with readInt.
		new DataOutputStream(bytes).writeInt(stage);
		store.setRecord(3, bytes.toByteArray(), 0, 4);
		store.setRecord(4, chapter1, 0, chapter1.length);
		store.setRecord(5, chapter2, 0, chapter2.length);
		store.setRecord(6, new byte[] { 3, 3, 3 }, 0, 3);
		store.setRecord(2, new byte[] { 0 }, 0, 1);
		store.closeRecordStore();
		// SELECT leaves the splash, DOWN moves to the second item (continue), and SELECT loads the
		// save.
		press("SELECT", "DOWN", "SELECT");
		// Stage 300 resumes on the ending, screen 16, rather than the story.
		await(() -> (game.screen == 3 || game.screen == 16) && !game.typing);
	}

	/** A chapter's answer flags, the given ones first. */
	static byte[] answers(int... flags) {
		// Twenty flags per chapter, with the rest 0: answers(1, 2, -1) gives {1, 2, -1, 0, ...}.
		byte[] chapter = new byte[20];
		for (int i = 0; i < flags.length; i++)
			chapter[i] = (byte) flags[i];
		return chapter;
	}

	/** The texts the game draws for its current screen. */
	static String shown() {
		final StringBuilder texts = new StringBuilder();
		// Only drawString is overridden, so the texts are collected one per line in drawing order.
		// Other drawing goes to the throwaway image.
		Graphics2D screen = new BufferedImage(176, 204, BufferedImage.TYPE_INT_RGB).createGraphics();
		screen.setClip(0, 0, 176, 204);
		game.render(new J2SEDisplayGraphics(screen, null) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.append(text).append('\n');
			}
		});
		return texts.toString();
	}

	/** Record number index of a data file, read the way the game reads it. */
	static String record(String file, int index) throws IOException {
		DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(file));
		String text = null;
		// The file is a run of UTF strings with no index, so records 0 to index are read in turn.
		// An index past the end throws EOFException.
		for (int i = 0; i <= index; i++)
			text = in.readUTF();
		in.close();
		return text;
	}

	/** Field n (from 0) of a '|'-separated record. */
	static String field(String file, int index, int n) throws IOException {
		// split drops trailing empty fields, so n past the last non-empty field throws
		// ArrayIndexOutOfBoundsException.
		return record(file, index).split("\\|")[n];
	}
}
