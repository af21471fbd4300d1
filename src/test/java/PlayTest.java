import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
	private Game g;

	@After
	public void stop() throws Exception {
		g.stop();
	}

	@Test
	public void swapThatLinesUpThreeClearsAndScores() throws Exception {
		g = Game.toTitle("memory", false);
		g.startGame(0);
		int[] move = g.findSwap(true);
		g.swap(move);
		g.waitUntil("a match", () -> g.state(15) == 1);
		g.waitUntil("the score", () -> g.state(4) > 0 && g.state(5) == 0);
		assertTrue(g.state(4) >= 30 && g.state(4) % 30 == 0);
		assertTrue(g.state(16) >= 3);
	}

	@Test
	public void swapWithoutMatchSlidesBack() throws Exception {
		g = Game.toTitle("memory", false);
		g.startGame(0);
		int[] move = g.findSwap(false);
		Sprite a = g.tile(move[0], move[1]);
		Sprite b = move[2] == Game.RIGHT ? g.tile(move[0] + 1, move[1]) : g.tile(move[0], move[1] + 1);
		int ta = a.type, tb = b.type;
		g.swap(move);
		g.waitUntil("the swap to start", () -> g.state(31) != 0);
		g.waitUntil("the swap to end", () -> g.state(31) == 0);
		assertEquals(ta, a.type);
		assertEquals(tb, b.type);
		assertEquals(0, g.state(15));
		assertEquals(0, g.state(4));
	}
}
