/*
 * Opens help as the third menu item (screen 6) and pages through help.dat's '|'-separated lines in
 * pages of seven. The 5 key then returns to the menu, screen 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends Phone {
	@Test
	public void helpDatIsShownInPagesOfSevenLines() throws Exception {
		press("SELECT", "DOWN", "DOWN", "SELECT");
		assertEquals(6, game.screen);
		String[] lines = record("/help.dat", 0).split("\\|");
		// Rounds up: for example 15 lines give (15+6)/7 = 3 pages.
		int pages = (game.helpLines.length + 6) / 7;
		String page = shown();
		assertTrue(page.startsWith("帮助"));
		// The first screen line is lines[0], followed by the start of lines[1].
		assertTrue(page.contains(lines[0] + "\n" + lines[1].substring(0, 5)));
		assertTrue(page.contains("1/" + pages));

		// DOWN is pressed once more than there are pages to step through, so this also checks that
		// paging stops at the last page.
		for (int i = 0; i < pages; i++)
			press("DOWN");
		page = shown();
		assertTrue(page.contains(pages + "/" + pages));
		String last = lines[lines.length - 1];
		// Newlines are removed because the last line may be wrapped over two screen lines.
		assertTrue(page.replace("\n", "").contains(last.substring(last.length() - 4)));
		press("UP");
		assertTrue(shown().contains((pages - 1) + "/" + pages));

		press("5");
		assertEquals(2, game.screen);
	}
}
