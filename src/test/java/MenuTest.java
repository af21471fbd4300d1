/*
 * Walks the title menu with key presses on one MIDlet, started in the class setup with sound off
 * and stopped when the class ends. Each test opens a screen with choose, checks the page, scroll
 * or setting fields that Game reads by reflection, then presses its way back. JUnit fixes no test
 * order, so every test must end on the title, because the next choose starts by waiting for it
 * there.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu and each information screen, back to the title each time. */
public class MenuTest {
	private static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.toTitle("memory", false);
	}

	@AfterClass
	public static void stop() throws Exception {
		g.stop();
	}

	private static void backAtTitle() throws Exception {
		g.waitUntil("title", () -> g.state(0) == 11030);
	}

	@Test
	public void titleRowsWrapAndSkipTheSpareValue() throws Exception {
		// state(24) is the highlighted title row, the same field choose checks; UP returns to row
		// 0 if a previous test left row 1.
		if (g.state(24) != 0) {
			g.press(Game.UP);
		}
		g.app.selection[0] = 0;
		// Row 0 holds modes 0 to 2, so LEFT from 0 wraps to 2 and RIGHT wraps back to 0.
		g.press(Game.LEFT);
		assertEquals(2, g.app.selection[0]);
		g.press(Game.RIGHT);
		assertEquals(0, g.app.selection[0]);
		g.press(Game.DOWN);
		assertEquals(1, g.state(24));
		g.app.selection[1] = 2;
		// Row 1 skips value 3: RIGHT from 2 goes to 4 and LEFT comes back to 2. RIGHT from 6 wraps
		// to 0.
		g.press(Game.RIGHT);
		assertEquals(4, g.app.selection[1]);
		g.press(Game.LEFT);
		assertEquals(2, g.app.selection[1]);
		g.app.selection[1] = 6;
		g.press(Game.RIGHT);
		assertEquals(0, g.app.selection[1]);
	}

	@Test
	public void howToPlayTurnsAndScrollsItsPages() throws Exception {
		g.choose(1, 0);
		g.waitUntil("how to play", () -> g.state(0) == 10010);
		g.press(Game.RIGHT);
		// state(22) is the page number on these screens.
		assertEquals(1, g.state(22));
		// The page must be longer than the screen shows, so DOWN has something to scroll.
		assertTrue(g.app.textLists[23].length > 6);
		g.press(Game.DOWN);
		assertEquals(1, g.<Integer>field("listScroll").intValue());
		g.press(Game.LEFT);
		assertEquals(0, g.state(22));
		// FIRE moves on by one page, and nine presses are enough to pass the last one and leave.
		for (int page = 0; page < 9; page++) {
			g.press(Game.FIRE);
		}
		backAtTitle();
	}

	@Test
	public void gameModePagesEndAtTheTitle() throws Exception {
		g.choose(1, 1);
		g.waitUntil("pages", () -> g.state(0) == 10110);
		for (int page = 1; page < 5; page++) {
			g.press(Game.RIGHT);
			assertEquals(page, g.state(22));
		}
		g.press(Game.RIGHT);
		// RIGHT on the last page (4) does not wrap, so the page stays at 4.
		assertEquals(4, g.state(22));
		g.press(Game.FIRE);
		backAtTitle();
	}

	@Test
	public void highScoresCycleThreeTables() throws Exception {
		g.choose(1, 2);
		g.waitUntil("scores", () -> g.state(0) == 10310);
		// Three tables: LEFT from 0 wraps to 2, RIGHT wraps back to 0 and FIRE also steps forward.
		// SOFT1 leaves the screen.
		g.press(Game.LEFT);
		assertEquals(2, g.state(22));
		g.press(Game.RIGHT);
		assertEquals(0, g.state(22));
		g.press(Game.FIRE);
		assertEquals(1, g.state(22));
		g.press(Game.SOFT1);
		backAtTitle();
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		g.choose(1, 5);
		g.waitUntil("about", () -> g.state(0) == 10410);
		// Both command buffers are searched, so the check does not depend on which one was drawn
		// last.
		String[][] drawn = g.canvasTexts();
		assertTrue(contains(drawn, "Critter Rows"));
		assertTrue(contains(drawn, "1.0.0"));
		g.press(Game.FIRE);
		backAtTitle();
	}

	@Test
	public void difficultyTogglesAndIsSaved() throws Exception {
		g.choose(1, 4);
		g.waitUntil("difficulty", () -> g.state(0) == 10510);
		// The setting holds 0 or 1, so RIGHT turns it into 1 - before, and leaving writes it to
		// stored value 36.
		int before = g.<Integer>field("difficulty");
		g.press(Game.RIGHT);
		assertEquals(1 - before, g.<Integer>field("difficulty").intValue());
		g.press(Game.FIRE);
		backAtTitle();
		assertEquals(1 - before, g.app.loadValue(36));
	}

	private static boolean contains(String[][] drawn, String s) {
		for (String[] buffer : drawn)
			for (String t : buffer)
				if (s.equals(t))
					return true;
		return false;
	}
}
