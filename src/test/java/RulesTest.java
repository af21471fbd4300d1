/*
 * Calls the board and score rules directly on one MIDlet whose frame loop stopped at the title, so
 * no frame changes the board during a test. The class setup builds the board once. Before each
 * test, plainBoard rewrites the state entries these rules read, sets every cell to a settled kind
 * in the two-by-two pattern, clears hints and zeroes the kind counts. Tests then place a few kinds
 * with set, call one rule and inspect states, counts and scores.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board and score rules, called on a MIDlet whose frame loop has stopped at the title, so each
 * test owns the board.
 */
public class RulesTest {
	private static Game g;
	private static ZK_StdApp app;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.stoppedAtTitle();
		app = g.app;
		app.createBoard();
		app.resetBoard();
	}

	@AfterClass
	public static void destroy() {
		app = null;
	}

	/** A board with no line and no move: kinds 0..3 in two-by-two blocks. */
	@Before
	public void plainBoard() {
		int[] s = g.state();
		// 30 is the value PlayTest waits on for play. s[8] picks the kind whose clears score
		// double (one test sets 6), and 7 does not appear on this board.
		s[0] = 30;
		s[6] = 1;
		s[8] = 7;
		s[13] = 0;
		s[23] = 0;
		s[25] = 0;
		s[5] = 0;
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++) {
				set(c, r, c % 2 + 2 * (r % 2));
				g.tile(c, r).hinted = false;
			}
		int[] counts = g.field("slotCounts");
		java.util.Arrays.fill(counts, 0);
	}

	private static void set(int c, int r, int kind) {
		g.tile(c, r).type = kind;
		g.tile(c, r).state = 10;
	}

	@Test
	public void countMatchesMarksRunsOfThreeOfOneKindAtRest() {
		assertEquals(0, app.countMatches());
		set(0, 0, 5); set(1, 0, 5); set(2, 0, 5);
		set(7, 3, 6); set(7, 4, 6); set(7, 5, 6);
		// Two separate runs of three give 6, and the tile just past the row run stays unmarked.
		assertEquals(6, app.countMatches());
		assertTrue(g.tile(1, 0).matched && g.tile(7, 5).matched);
		assertFalse(g.tile(3, 0).matched);
		// A tile that is not at rest (state 20) breaks the column run, leaving only the row's 3.
		g.tile(7, 4).state = 20;
		assertEquals(3, app.countMatches());
		set(7, 4, 100); set(7, 3, 100); set(7, 5, 100);
		assertEquals(3, app.countMatches());
	}

	@Test
	public void moveFinderMarksTheTilesOfEachMove() {
		assertTrue(app.hasNoMoves());
		// X_X in row 4 with an X above the gap
		set(2, 4, 6); set(4, 4, 6); set(3, 3, 6);
		assertFalse(app.hasNoMoves());
		// Every tile of the move gets marked, while tiles that are not part of it stay unmarked.
		assertTrue(g.tile(2, 4).hinted && g.tile(4, 4).hinted && g.tile(3, 3).hinted);
		assertFalse(g.tile(0, 0).hinted);
		plainBoard();
		// XX in column 6 with an X two cells below the pair
		set(6, 1, 5); set(6, 2, 5); set(6, 4, 5);
		assertFalse(app.hasNoMoves());
		assertTrue(g.tile(6, 4).hinted);
	}

	@Test
	public void clearsScoreEachRunOnceAndChainsScoreMore() {
		g.state()[6] = 2;
		set(1, 5, 4); set(2, 5, 4); set(3, 5, 4); set(4, 5, 4);
		app.countMatches();
		app.clearMatches(1);
		// level 2, first match, length 4: 2 * 30 * (0 + 1 + 1)
		assertEquals(120, g.state(5));
		assertEquals(60, g.state(0));
		// Kind 4 gains one count for each tile in the run of four, and the cleared tiles move to
		// state 30.
		assertEquals(4, g.<int[]>field("slotCounts")[4]);
		assertEquals(30, g.tile(2, 5).state);
		plainBoard();
		g.state()[0] = 60;
		g.state()[25] = 2;
		g.state()[6] = 2;
		g.state()[8] = 6;
		set(0, 2, 6); set(0, 3, 6); set(0, 4, 6);
		app.countMatches();
		app.clearMatches(1);
		// second link of a chain, bonus kind: 2 * 30 * (1 + 1) doubled, shown undoubled
		assertEquals(1, g.state(13));
		assertEquals(240, g.state(5));
		int[] types = g.field("effectTypes");
		int[][] data = g.field("effectData");
		boolean shown = false;
		for (int i = 0; i < 40; i++)
			shown |= types[i] == 3 && data[i][3] == 120 && data[i][1] == 0 && data[i][2] == 3;
		assertTrue(shown);
	}

	@Test
	public void highScoresStayOrderedWithTiesBelow() {
		app.scores[0] = new int[] {30000, 20000, 10000, 5000, 2500};
		app.times[0] = new int[] {1, 2, 3, 4, 5};
		// A tie goes below the equal score: 20000 lands at index 2, and its time 9 is inserted at
		// the same index.
		app.recordScore(20000, 9);
		assertArrayEquals(new int[] {30000, 20000, 20000, 10000, 5000}, app.scores[0]);
		assertArrayEquals(new int[] {1, 2, 9, 3, 4}, app.times[0]);
		// 100 is below the lowest entry, so nothing changes.
		app.recordScore(100, 7);
		assertArrayEquals(new int[] {30000, 20000, 20000, 10000, 5000}, app.scores[0]);
		app.recordScore(40000, 8);
		assertEquals(40000, app.scores[0][0]);
		assertEquals(10000, app.scores[0][4]);
		// The new top score is saved as stored value 6.
		assertEquals(40000, app.loadValue(6));
	}

	@Test
	public void levelTargetsAndTheEighthKindFollowTheMode() {
		g.state()[23] = 0;
		g.state()[6] = 1;
		// startLevel is private and is reached by reflection. Mode 0, level 1 sets target 3, gauge
		// 2000, 2 hint uses and no eighth kind.
		g.call("startLevel");
		assertEquals(3, g.state(7));
		assertFalse(g.flag(2));
		assertEquals(2000, g.state(11));
		assertEquals(2, g.state(38));
		g.state()[6] = 7;
		g.call("startLevel");
		// Level 7 raises the target to 9, adds the eighth kind and sets state(12) to 666.
		assertEquals(9, g.state(7));
		assertTrue(g.flag(2));
		assertEquals(666, g.state(12));
		g.state()[23] = 1;
		g.state()[6] = 3;
		g.call("startLevel");
		// Mode 1 uses a target of 100 at level 3, and mode 2 starts its clock at 6000.
		assertEquals(100, g.state(7));
		assertFalse(g.flag(2));
		g.state()[23] = 2;
		g.state()[6] = 1;
		g.call("startLevel");
		assertEquals(6000, g.state(10));
	}

	@Test
	public void settledBoardEndsTheLevelAsItsModeSays() {
		int[] counts = g.field("slotCounts");
		g.state()[7] = 5;
		java.util.Arrays.fill(counts, 5);
		counts[3] = 4;
		g.state()[0] = 60;
		// With kind 3 one short of the target of 5, play continues (state 30) and selectedSlot
		// points at that kind.
		app.onBoardSettled();
		assertEquals(30, g.state(0));
		assertEquals(3, app.selectedSlot);
		counts[3] = 6;
		g.flags()[0] = false;
		g.state()[0] = 60;
		app.onBoardSettled();
		// Once every kind reaches the target, the level ends with state 70, and flag(0) stays
		// false.
		assertEquals(70, g.state(0));
		assertFalse(g.flag(0));
		java.util.Arrays.fill(counts, 0);
		counts[2] = 100;
		g.state()[7] = 100;
		g.state()[23] = 1;
		g.state()[0] = 60;
		// In mode 1, a single kind at 100 is enough to end the level while the others are still at
		// 0.
		app.onBoardSettled();
		assertEquals(70, g.state(0));
	}

	@Test
	public void specialTileComesAfterItsCountdownAndNeverAThird() {
		g.state()[9] = 2;
		// With the countdown at 2, the first pick gives a kind and the second gives -1. The
		// countdown then restarts somewhere from 60 to 179.
		assertTrue(app.pickTile(false) >= 0);
		assertEquals(-1, app.pickTile(false));
		assertTrue(g.state(9) >= 60 && g.state(9) < 180);
		set(0, 0, 100);
		set(1, 1, 100);
		g.state()[9] = 1;
		// With two specials already on the board, an ordinary kind is given and the countdown
		// stays at 1.
		app.assignTileKind(g.tile(5, 5), false);
		assertTrue(g.tile(5, 5).type < 8);
		assertEquals(1, g.state(9));
	}

	@Test
	public void clearedCellPullsItsColumnDown() {
		// State 45 marks a cleared cell. dropTiles moves each tile above it down one row and
		// refills the top.
		g.tile(3, 4).state = 45;
		app.dropTiles();
		// column 3 holds kinds 1 and 3 by turns from the top
		assertEquals(3, g.tile(3, 4).type);
		assertEquals(1, g.tile(3, 3).type);
		assertEquals(20, g.tile(3, 4).state);
		assertEquals(20, g.tile(3, 0).state);
		// The cell below the gap is not touched and stays settled.
		assertEquals(10, g.tile(3, 5).state);
	}

	@Test
	public void swapsNeedSettledTilesAndOneAtATime() {
		app.resetBoard();
		plainBoard();
		g.state()[26] = 0;
		g.state()[27] = 0;
		// Key events: 20 picks up the tile at the cursor (flag 5), 32 goes left and 33 goes right.
		// Left from column 0 has no neighbour, so no swap starts.
		app.handleCursor(20);
		assertTrue(g.flag(5));
		app.handleCursor(32);
		assertEquals(0, g.state(31));
		g.tile(1, 0).state = 20;
		app.handleCursor(33);
		// A neighbour that is still falling (state 20) blocks the swap.
		assertEquals(0, g.state(31));
		g.tile(1, 0).state = 10;
		app.handleCursor(33);
		assertEquals(10, g.state(31));
		assertEquals(70, g.tile(0, 0).state);
		// While one swap is running, startSwap does not start another, so state(28) stays 0.
		app.startSwap(4, 4, 1);
		assertEquals(0, g.state(28));
	}
}
