/*
 * Drives engine routines directly on one MIDlet that reached the title and then stopped its frame
 * loop, so no frame runs between a call and the assertions that follow it. The one shared app is
 * kept across tests, which means loaded strings, image slots, the input queue and the record store
 * carry over from one test to the next. Each test feeds plain values into a public method and
 * checks the fields or return values it leaves behind.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine under the game: strings, input queue, keys, image slots, numbers, record store. */
public class EngineTest {
	private static Game g;
	private static ZK_StdApp app;

	@BeforeClass
	public static void start() throws Exception {
		// stoppedAtTitle answers the sound question with "off" before stopping, which is the
		// starting point the * key check below relies on.
		g = Game.stoppedAtTitle();
		app = g.app;
	}

	private static byte[] bytes(String s) throws Exception {
		// The built string below holds no accented text, but the same charset is used so that it
		// is read like the resource file.
		return s.getBytes("UTF-8");
	}

	@Test
	public void stringsFillTextsThenWrappedListsAndKeepEmptyEntries() throws Exception {
		// Copies the packaged French strings byte by byte; if the resource is absent, in is null
		// and read throws.
		InputStream in = ZK_StdApp.class.getResourceAsStream("/local_fr.txt");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			file.write(b);
		}
		// One wrap width for each list, 38 in all, so lists up to index 37 exist after loading.
		int[] widths = new int[38];
		java.util.Arrays.fill(widths, 143);
		app.loadStrings(file.toByteArray(), 145, widths);
		assertEquals("Quitter", app.texts[0]);
		assertEquals("Niveau 12. Vous êtes le champion.", app.texts[106]);
		assertEquals("Aide", app.textLists[36][0]);
		assertTrue(app.textLists[37].length > 3);
		// Built data: a language line, then texts 0 to 106 on CRLF lines with entry 5 left empty,
		// then the lists. A backslash before a newline keeps "two" in list 0, while a plain
		// newline starts list 1 ("three"). The empty line becomes list 2 as {""} and "four" is
		// list 3.
		StringBuilder s = new StringBuilder("fr\r\n");
		for (int i = 0; i < 107; i++) {
			s.append(i == 5 ? "" : "t" + i).append("\r\n");
		}
		s.append("one\\\ntwo\nthree\n\nfour\n");
		// Kept so an identity check can show that list 4 is not rebuilt when the data ends early.
		String[] before = app.textLists[4];
		app.loadStrings(bytes(s.toString()), 145, widths);
		assertEquals("", app.texts[5]);
		assertEquals("t106", app.texts[106]);
		assertArrayEquals(new String[] {"one", "two"}, app.textLists[0]);
		assertArrayEquals(new String[] {"three"}, app.textLists[1]);
		assertArrayEquals(new String[] {""}, app.textLists[2]);
		assertArrayEquals(new String[] {"four"}, app.textLists[3]);
		// the end of the data stops the loading and keeps the later lists
		assertSame(before, app.textLists[4]);
	}

	@Test
	public void wrappingBreaksAtTheLastFittingSpaceAndKeepsMarkers() {
		javax.microedition.lcdui.Font f = app.fonts[18];
		// The width fits "aaa bbb" exactly, so a third word must go to the next line.
		int w = f.stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, app.wrapLines(f, w, new String[] {"aaa bbb ccc"}, 0));
		// The marker is not measured: "%CENTER%aaa bbb" still fits the width of "aaa bbb", and
		// each wrapped line gets its own copy of the marker.
		assertArrayEquals(new String[] {"%CENTER%aaa bbb", "%CENTER%ccc"}, app.wrapLines(f, w, new String[] {"%CENTER%aaa bbb ccc"}, 0));
		// A lone "?" is not a break point, so "bbb" moves down together with it instead of leaving
		// "?" alone on a line.
		assertArrayEquals(new String[] {"aaa", "bbb ?"}, app.wrapLines(f, w, new String[] {"aaa bbb ?"}, 0));
		// %INDENT% turns into two spaces on every line, and those spaces count toward the width.
		assertArrayEquals(new String[] {"  aaa", "  bbb"}, app.wrapLines(f, f.stringWidth("  aaa"), new String[] {"%INDENT%aaa bbb"}, 0));
		// A word wider than the width is kept whole on one line rather than cut.
		assertArrayEquals(new String[] {"aaaaaaaaaaaa"}, app.wrapLines(f, w, new String[] {"aaaaaaaaaaaa"}, 0));
	}

	@Test
	public void inputQueueKeepsTheNewest18AndHandlersCanDropTheRest() {
		app.resetInput();
		// -1 is the value mapKey gives for an unmapped key, and queuing it leaves processInput
		// with nothing to handle.
		app.onKeyEvent(-1, 0);
		assertFalse(app.processInput());
		// 25 events are queued but only 18 are handled, so seven are lost once the queue is full.
		for (int i = 0; i < 25; i++) {
			app.onKeyEvent(99, 0);
		}
		int handled = 0;
		while (app.processInput()) {
			handled++;
		}
		assertEquals(18, handled);
		app.onKeyEvent(99, 0);
		app.onKeyEvent(99, 0);
		app.discardInput();
		assertFalse(app.processInput());
		// the * key turns the sound over and drops what is queued behind it
		app.onKeyEvent(44, 0);
		app.onKeyEvent(99, 0);
		app.onKeyEvent(99, 0);
		assertTrue(app.processInput());
		assertFalse(app.processInput());
		// Sound started off (see the start method), so one toggle leaves it on.
		assertTrue(app.soundEnabled);
	}

	@Test
	public void keysMapToGameEvents() {
		// Pairs of {key code, expected event}: digit keys, * and #, the two soft keys and the
		// negative arrow and fire codes. Key 48 has no event and gives -1.
		int[][] pairs = {{49, 1}, {50, 30}, {52, 32}, {53, 20}, {54, 33}, {56, 31}, {42, 44}, {35, 45}, {-6, 40}, {-7, 41},
				{Game.UP, 30}, {Game.DOWN, 31}, {Game.LEFT, 32}, {Game.RIGHT, 33}, {Game.FIRE, 20}, {48, -1}};
		for (int[] p : pairs) {
			assertEquals("key " + p[0], p[1], app.mapKey(p[0]));
		}
	}

	@Test
	public void imageSlotsCountOnlyNewLoadsAndCutTheTileSheet() {
		// Empties slots 0 to 199 so that loadProgress counts only the loads queued in this test.
		app.clearImages(0, 199);
		app.queueImage(0, 10);
		app.queueImage(1, 12);
		app.reloadImages(true);
		// After reloadImages(true), every queued load has finished, so progress reads 100.
		assertEquals(100, app.loadProgress());
		assertEquals(26, app.imageWidth(0));
		assertEquals(14, app.imageHeight(1));
		// a slot that holds its id already is no work
		app.queueImage(0, 10);
		assertEquals(100, app.loadProgress());
		// An id that fails to load still counts as done for progress, and its slot stays empty
		// with width 0.
		app.queueImage(2, 9999);
		app.reloadImages(true);
		assertEquals(100, app.loadProgress());
		assertEquals(0, app.imageWidth(2));
		// The ids queued in slots 188 and 189 fill 12-pixel pieces into slots 10 to 27, 90 to 107,
		// 130 to 138 and 160 to 168, while slot 188 itself stays empty.
		app.queueImage(188, 350);
		app.queueImage(189, 351);
		app.queueImage(3, 254);
		app.reloadImages(true);
		for (int j = 0; j < 9; j++) {
			assertEquals(12, app.imageWidth(10 + 2 * j));
			assertEquals(12, app.imageHeight(11 + 2 * j));
			assertEquals(12, app.imageWidth(160 + j));
			assertEquals(12, app.imageWidth(130 + j));
			assertEquals(12, app.imageWidth(90 + 2 * j));
		}
		// The loop only reaches the even slots from 90 upward, so one odd slot is checked on its
		// own.
		assertEquals(12, app.imageWidth(91));
		assertEquals(107, app.imageWidth(3));
		assertEquals(0, app.imageWidth(188));
	}

	@Test
	public void numbersArePaddedAndParsed() {
		// Pads on the left with the given string up to the minimum width. 12345 is already wider
		// than 3 and is returned unchanged.
		assertEquals("007", GameEngine.formatNumber(7, 3, "0"));
		assertEquals("12345", GameEngine.formatNumber(12345, 3, "0"));
		assertEquals("   42", GameEngine.formatNumber(42, 5, " "));
		// Reads leading digits and stops at the first other character, giving 0 when there are
		// none, as with "" or "x1".
		assertEquals(7, GameEngine.parseNumber("0007"));
		assertEquals(42, GameEngine.parseNumber("42ab"));
		assertEquals(0, GameEngine.parseNumber(""));
		assertEquals(0, GameEngine.parseNumber("x1"));
	}

	@Test
	public void recordStoreKeepsFiftyNumberedValues() {
		app.saveValue(45, 123);
		assertEquals(123, app.loadValue(45));
		// Number 60 lies outside the fifty stored values, so the save has no effect and the load
		// gives 0.
		app.saveValue(60, 5);
		assertEquals(0, app.loadValue(60));
	}
}
