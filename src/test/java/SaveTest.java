/*
 * Loads a save at stage 105 and checks the stage, flags and tries restored from RMS. It answers
 * once and reads records 3 and 4 back. It then starts a new journey, which clears the flags but
 * keeps the save, and reloads that save from the warning screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Phone {
	@Test
	public void progressIsSavedWhereItChangesAndRestoredFromRms() throws Exception {
		byte[] chapter1 = new byte[20];
		chapter1[0] = 1;
		// A negative flag other than -1 or -2 shows the bytes are restored as stored.
		chapter1[4] = -3;
		continueFrom(105, chapter1, new byte[20]);
		assertEquals(105, game.stage);
		assertArrayEquals(chapter1, game.answerFlags[0]);
		assertArrayEquals(new byte[] { 3, 3, 3 }, game.retries);
		assertEquals(record("/q1.dat", 5), game.text);

		choose("2");
		goOn(106);
		RecordStore store = RecordStore.openRecordStore("rwyljnsamsara", false);
		assertEquals(106, new DataInputStream(new ByteArrayInputStream(store.getRecord(3))).readInt());
		// Answer 2 at stage 105 lands at index 5 of chapter 1 as -2, and the save is already
		// written by stage 106.
		assertEquals(-2, store.getRecord(4)[5]);
		store.closeRecordStore();

		// A new journey resets the game but keeps the save; the warning's left soft key loads it.
		press("SOFT1", "UP", "SELECT");
		assertEquals(0, game.screen);
		press("SOFT2");
		assertEquals(9, game.screen);
		assertEquals(0, game.answerFlags[0][5]);
		press("SOFT2");
		awaitStage(100);
		// The same path to the warning, where SOFT1 loads the save instead of starting over.
		press("SOFT1", "UP", "SELECT", "SOFT1");
		awaitStage(106);
		assertEquals(-2, game.answerFlags[0][5]);
		assertEquals(-3, game.answerFlags[0][4]);
	}
}
