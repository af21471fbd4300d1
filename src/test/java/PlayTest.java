/*
 * Plays real games: each test starts its own MIDlet with sound off and enters a mode, and the
 * After method stops the frame loop so the next start owns the emulator. Moves are made with key
 * presses through Game, while shortcuts such as a near-finished level or an almost empty gauge are
 * written inside locked, which holds the app monitor that the frame loop waits on. This keeps
 * every edit between two frames. Progress is then observed by waiting on state(0) and other state
 * entries.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Games played by key presses, some set up between two frames to reach a rule quickly. */
public class PlayTest {
	private Game g;

	@After
	public void stop() throws Exception {
		g.stop();
	}

	private void play(int mode) throws Exception {
		g = Game.toTitle("memory", false);
		g.startGame(mode);
	}

	/** Every kind one short of done, so the next match clears the level. */
	private void levelAlmostDone(int level) {
		g.locked(() -> {
			// Only the level number changes here. The target in state(7) is read in the same lock,
			// so every count is set equal to the target in force right now.
			g.state()[6] = level;
			int[] counts = g.field("slotCounts");
			for (int i = 0; i < 8; i++) {
				counts[i] = g.state(7);
			}
		});
	}

	@Test
	public void swapThatLinesUpThreeClearsCountsAndScores() throws Exception {
		play(0);
		// findSwap only takes tiles in state 10 and returns a move that lines up three, which the
		// game must then clear.
		g.swap(g.findSwap(true));
		g.waitUntil("the board to settle", () -> {
			// The three reads are taken under the lock so that they come from the same frame.
			// state(5) at 0 means no points are still waiting to be added to state(4).
			synchronized (g.app) {
				return g.state(15) >= 1 && g.state(0) == 30 && g.state(5) == 0;
			}
		});
		g.locked(() -> {
			// A single run of three at level 1 earns 30 (1 * 30, with no chain and no extra
			// length), which is the smallest possible gain.
			assertTrue(g.state(4) >= 30);
			int sum = 0;
			for (int c : g.<int[]>field("slotCounts")) {
				sum += c;
			}
			assertTrue(sum >= 3);
			// state(16) must equal the total cleared across all kinds.
			assertEquals(sum, g.state(16));
		});
	}

	@Test
	public void swapWithoutMatchSlidesBack() throws Exception {
		play(0);
		int[] move = g.findSwap(false);
		// The two sprite objects are kept so that their kinds can be compared after the slide
		// back.
		Sprite a = g.tile(move[0], move[1]);
		Sprite b = move[2] == Game.RIGHT ? g.tile(move[0] + 1, move[1]) : g.tile(move[0], move[1] + 1);
		int ta = a.type, tb = b.type;
		g.swap(move);
		// state(31) is nonzero while a swap is animating, so the test waits for it to start and
		// then to finish.
		g.waitUntil("the swap to start", () -> g.state(31) != 0);
		g.waitUntil("the swap to end", () -> g.state(31) == 0);
		assertEquals(ta, a.type);
		assertEquals(tb, b.type);
		assertEquals(0, g.state(15));
		assertEquals(0, g.state(4));
	}

	@Test
	public void pauseResumesOrReturnsToTheTitle() throws Exception {
		play(0);
		g.press(Game.SOFT1);
		g.waitUntil("pause", () -> g.state(0) == 140);
		g.press(Game.SOFT1);
		g.waitUntil("play", () -> g.state(0) == 30);
		// Another screen taking the display pauses the game by itself. FIRE on the pause screen
		// then resumes play.
		g.hide();
		g.waitUntil("pause", () -> g.state(0) == 140);
		g.show();
		g.press(Game.FIRE);
		g.waitUntil("play", () -> g.state(0) == 30);
		g.quitGame();
	}

	@Test
	public void emptyGaugeEndsTheGameAndTheScoreEntersTheTable() throws Exception {
		play(0);
		g.locked(() -> {
			// state(11) is the gauge. Setting it to 1 empties it within a few frames, and the
			// score of 12345 must enter table 0 below 30000 and 20000.
			g.state()[4] = 12345;
			g.state()[11] = 1;
		});
		g.waitUntil("game over", () -> g.state(0) == 80);
		g.locked(() -> {
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++) {
					Sprite t = g.tile(c, r);
					// At game over, tiles marked as hints go to state 61 and every other tile to
					// 60 or 0.
					assertTrue(t.hinted ? t.state == 61 : t.state == 60 || t.state == 0);
				}
		});
		g.waitUntil("results", () -> g.state(0) == 100);
		// The results comment comes from texts 23 to 29, the group that commentLevel maps to level
		// 1.
		assertEquals(1, g.commentLevel());
		assertEquals(12345, g.app.scores[0][2]);
		assertEquals(10000, g.app.scores[0][3]);
		assertEquals(12345, g.app.loadValue(6 + 2 * 3));
		g.press(Game.FIRE);
		g.waitUntil("retry or title", () -> g.state(0) == 110);
		g.press(Game.FIRE);
		// FIRE on the retry screen starts a new game with the score back at 0.
		g.waitUntil("a new game", () -> g.state(0) == 30 && g.state(4) == 0);
	}

	@Test
	public void clearedLevelLeadsToTheNextWithABiggerTarget() throws Exception {
		play(0);
		levelAlmostDone(1);
		g.swap(g.findSwap(true));
		g.waitUntil("level end", () -> g.state(0) == 70);
		g.waitUntil("level 2", () -> g.state(6) == 2 && g.state(0) == 30);
		// The target rises from 3 at level 1 to 4 at level 2, and the kind counts start again from
		// 0.
		assertEquals(4, g.state(7));
		assertEquals(0, g.<int[]>field("slotCounts")[0]);
	}

	@Test
	public void specialTileClearsAWholeKind() throws Exception {
		play(0);
		// Kind 100 is the special tile. Pressing FIRE on it sets flag(1) and gives it one of kinds
		// 0 to 7, and every tile of that kind must then be in state 30 or 40.
		g.locked(() -> g.tile(g.state(26), g.state(27)).type = 100);
		Sprite special = g.tile(g.state(26), g.state(27));
		g.press(Game.FIRE);
		g.waitUntil("the special tile", () -> g.flag(1));
		g.locked(() -> {
			int kind = special.type;
			assertTrue(kind >= 0 && kind < 8);
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++) {
					Sprite t = g.tile(c, r);
					assertEquals(t.type == kind, t.state == 30 || t.state == 40);
				}
		});
	}

	@Test
	public void keyOneFlashesTheMovesTwiceAndOnceMorePast50000() throws Exception {
		play(0);
		g.press(Game.KEY1);
		// state(38) counts hint uses: a level starts with 2 and each press of key 1 spends one.
		// With 0 left, the third press shows nothing.
		assertEquals(1, g.state(38));
		assertTrue(g.app.hintShowing);
		g.locked(() -> {
			int flashes = 0, hints = 0;
			for (int t : g.<int[]>field("effectTypes")) {
				flashes += t == 4 ? 1 : 0;
			}
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
					hints += g.tile(c, r).hinted ? 1 : 0;
			assertTrue(flashes > 0);
			// one flash a marked tile, out of a pool of 40 effects
			assertEquals(Math.min(hints, 40), flashes);
		});
		g.waitUntil("the flash to end", () -> !g.app.hintShowing);
		g.press(Game.KEY1);
		g.waitUntil("the flash to end", () -> !g.app.hintShowing);
		g.press(Game.KEY1);
		assertEquals(0, g.state(38));
		assertFalse(g.app.hintShowing);
		// Pending points of 60000 carry the score past 50000, which grants exactly one more use.
		g.locked(() -> g.state()[5] = 60000);
		g.waitUntil("the extra use", () -> g.state(38) == 1);
		g.waitUntil("the points", () -> g.state(5) == 0);
		assertEquals(1, g.state(38));
	}

	@Test
	public void boardWithoutMovesIsReshuffled() throws Exception {
		play(0);
		g.locked(() -> {
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
					g.tile(c, r).type = c % 2 + 2 * (r % 2);
			g.state()[25] = 2;
		});
		g.waitUntil("reshuffle", () -> g.state(0) == 40);
		g.locked(() -> assertEquals(1000, g.state(4) + g.state(5)));
		g.waitUntil("play", () -> g.state(0) == 30);
		g.locked(() -> assertFalse(g.app.hasNoMoves()));
	}

	@Test
	public void levelSixPlaysTheBonusAndLevelSevenAddsAKind() throws Exception {
		play(0);
		levelAlmostDone(6);
		g.swap(g.findSwap(true));
		g.waitUntil("bonus", () -> g.state(0) == 170);
		g.waitUntil("level 7", () -> g.state(6) == 7 && g.state(0) == 30);
		// Clearing level 6 runs the bonus screen, which adds at least 10000 points, and level 7
		// adds an eighth kind (flag 2).
		g.locked(() -> assertTrue(g.state(4) + g.state(5) >= 10000));
		assertTrue(g.flag(2));
	}

	@Test
	public void levelTwelveLeadsToTheEndingThenTheResults() throws Exception {
		play(2);
		levelAlmostDone(12);
		g.swap(g.findSwap(true));
		// In mode 2, clearing level 12 leads to the ending pages with the level already at 13;
		// twelve FIRE presses page through to the results.
		g.waitUntil("ending", () -> g.state(0) == 10210);
		assertEquals(13, g.state(6));
		for (int page = 0; page < 12; page++) {
			g.press(Game.FIRE);
		}
		g.waitUntil("results", () -> g.state(0) == 100);
		assertEquals(12, g.commentLevel());
	}
}
