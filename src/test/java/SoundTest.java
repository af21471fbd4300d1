/*
 * Checks the player class on its own, then whole games with sound on that watch which music slot
 * plays on each screen, what the * key does and what happens when the app is hidden. Every player
 * is created before it is played by looping on createNextPlayer until it returns 0. The After
 * method stops a MIDlet only if the test started one.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The player on its own, which track each screen starts, the * key, and hiding the app. */
public class SoundTest {
	private Game g;

	@After
	public void stop() throws Exception {
		if (g != null) {
			g.stop();
		}
	}

	@Test
	public void playersWithoutPrioritiesOrLoopCountsStillPlay() throws Exception {
		SoundPlayer once = new SoundPlayer();
		// Priorities and loop counts are passed as null, and the track must still play.
		once.initSounds(new String[] {"/500.mid"}, null, null, null);
		while (once.createNextPlayer() != 0) {
		}
		once.playSound(0, true);
		assertTrue(once.isPlaying(0));
		once.stopAll();
		// a second track in the same slot takes over from the first
		SoundPlayer tracks = new SoundPlayer();
		// Zero priorities and zero loop counts. Starting slot 1 then stops slot 0.
		tracks.initSounds(new String[] {"/500.mid", "/501.mid"}, new int[2], null, new int[2]);
		while (tracks.createNextPlayer() != 0) {
		}
		tracks.playSound(0, true);
		tracks.playSound(1, true);
		assertTrue(tracks.isPlaying(1));
		assertFalse(tracks.isPlaying(0));
		tracks.stopAll();
	}

	@Test
	public void eachScreenStartsItsTrack() throws Exception {
		g = Game.toTitle("memory", true);
		g.waitUntil("title track", () -> g.playing(0));
		g.startGame(0);
		// Title uses slot 0, mode 0 slot 1, mode 1 slot 3, mode 2 slot 4, results slot 2 and the
		// mode pages slot 5.
		g.waitUntil("mode 0 track", () -> g.playing(1) && !g.playing(0));
		g.quitGame();
		g.waitUntil("title track", () -> g.playing(0));
		g.startGame(1);
		g.waitUntil("mode 1 track", () -> g.playing(3));
		assertEquals(100, g.state(7));
		g.quitGame();
		g.startGame(2);
		g.waitUntil("mode 2 track", () -> g.playing(4));
		// The mode 2 clock starts at most 6000 and counts down. Setting it to 1 ends the game and
		// brings up the results.
		int clock = g.state(10);
		assertTrue(clock <= 6000);
		g.waitUntil("the clock", () -> g.state(10) < clock);
		g.locked(() -> g.state()[10] = 1);
		g.waitUntil("results track", () -> g.state(0) == 100 && g.playing(2));
		g.press(Game.FIRE);
		g.waitUntil("retry or title", () -> g.state(0) == 110);
		// RIGHT then FIRE on the retry screen chooses the title instead of a new game.
		g.press(Game.RIGHT);
		g.press(Game.FIRE);
		g.waitUntil("title", () -> g.state(0) == 11030);
		g.choose(1, 1);
		g.waitUntil("pages track", () -> g.state(0) == 10110 && g.playing(5));
	}

	@Test
	public void starTogglesSoundAndHidingStopsTheTrack() throws Exception {
		g = Game.toTitle("memory", true);
		g.waitUntil("title track", () -> g.playing(0));
		g.press(Game.STAR);
		// * turns both music and effects off and saves 0 in stored values 1 and 2. The second
		// press turns them back on.
		assertFalse(g.app.soundEnabled || g.app.effectsEnabled);
		assertEquals(0, g.app.loadValue(1));
		assertEquals(0, g.app.loadValue(2));
		assertFalse(g.playing(0));
		// the * key drops the keys of the next 100 ms
		Thread.sleep(150);
		g.press(Game.STAR);
		g.waitUntil("sound on", () -> g.app.loadValue(1) == 1);
		g.waitUntil("title track", () -> g.playing(0));
		// Hiding the canvas stops the track, and showing it again restarts it.
		g.hide();
		g.waitUntil("silence", () -> !g.playing(0));
		g.show();
		g.waitUntil("title track again", () -> g.playing(0));
	}
}
