/*
 * Checks GameScreen.keyToMask for both key tables and for digits, star and pound. It checks that
 * wrapText splits text at '|' and by pixel width. It also checks that skipping stage 102 still
 * shows q1.dat's record for each stage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends Phone {
	@Test
	public void keyToMaskReadsBothKeyTablesDigitsStarAndPound() {
		// Codes for UP, DOWN, LEFT, RIGHT, OK, FIRE and SOFT_LEFT, in the order of masks.
		int[] layout1 = { -1, -6, -2, -5, -20, -22, -21 };
		int[] layout0 = { -1, -2, -3, -4, -5, -6, -7 };
		int[] masks = { GameScreen.KeyMask_UP, GameScreen.KeyMask_DOWN, GameScreen.KeyMask_LEFT,
				GameScreen.KeyMask_RIGHT, GameScreen.KeyMask_OK, GameScreen.KeyMask_FIRE,
				GameScreen.KeyMask_SOFT_LEFT };
		for (int i = 0; i < masks.length; i++)
			assertEquals(masks[i], GameScreen.keyToMask(layout1[i]));
		// -7 is SOFT_LEFT in layout 0 but maps to nothing in layout 1; -20 likewise maps to
		// nothing in layout 0.
		assertEquals(0, GameScreen.keyToMask(-7));
		GameScreen.keyLayout = 0;
		try {
			for (int i = 0; i < masks.length; i++)
				assertEquals(masks[i], GameScreen.keyToMask(layout0[i]));
			assertEquals(0, GameScreen.keyToMask(-20));
		} finally {
			// Restored because keyLayout is static and the class's other tests run in the same JVM
			// with layout 1.
			GameScreen.keyLayout = 1;
		}
		assertEquals(2, GameScreen.keyToMask('0'));
		assertEquals(GameScreen.KeyMask_NUM5, GameScreen.keyToMask('5'));
		// '0' gives 2 and '9' gives 1024.
		assertEquals(1024, GameScreen.keyToMask('9'));
		assertEquals(GameScreen.KeyMask_STAR, GameScreen.keyToMask('*'));
		assertEquals(GameScreen.KeyMask_POUND, GameScreen.keyToMask('#'));
	}

	@Test
	public void wrapTextBreaksAtBarsAndWidth() {
		// Each bar ends a line, so "||" yields an empty line and the trailing bar yields a last
		// empty one.
		assertArrayEquals(new String[] { "ab", "", "c", "" }, GameScreen.wrapText("ab||c|", 150));
		String text = "一二三四五六七八九十一二三四五六七八九十";
		String[] lines = GameScreen.wrapText(text, 50);
		assertTrue(lines.length > 1);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(GameScreen.font.stringWidth(line) <= 50);
			// Every line but the last is full: one more character would pass 50 pixels. The last
			// line is compared by reference.
			assertTrue(GameScreen.font.stringWidth(line + "一") > 50 || line == lines[lines.length - 1]);
			joined.append(line);
		}
		// No characters are lost or added at the breaks.
		assertEquals(text, joined.toString());
	}

	@Test
	public void stage101Answer1SkipsStage102AndKeepsQ1DatInStep() throws Exception {
		// Answer 1 at stage 101 jumps to stage 103, yet each stage still shows record (stage -
		// 100) of q1.dat.
		startNewGame();
		choose("1");
		goOn(101);
		choose("1");
		goOn(103);
		assertEquals(record("/q1.dat", 3), game.text);
		choose("1");
		goOn(104);
		assertEquals(record("/q1.dat", 4), game.text);
	}
}
