/*
 * Drives the MIDlet through the Game harness. Each test presses keys and polls with waitUntil
 * until app fields or numbered state slots reach expected values, then asserts on them. The tests
 * cover the language choice, the sound question, the exit dialog and quit choice, settings kept
 * across two starts with "file", and resume text passed at start.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Starting the MIDlet, its first questions, leaving it, and what it keeps between starts. */
public class StartTest {
	@Test
	public void languagePickerLoadsTheChosenLanguage() throws Exception {
		Game g = Game.start("memory");
		// Polls instead of asserting at once, because the app moves between screens on its own
		// after start.
		g.waitUntil("language picker", () -> g.app.screenState == 0);
		assertEquals(2, g.app.menuItems.length);
		// DOWN moves from the first of the two languages to index 1. FIRE then loads French
		// strings and saves that index as value 41.
		g.press(Game.DOWN);
		assertEquals(1, g.app.menuSelection);
		g.press(Game.FIRE);
		g.waitUntil("strings", () -> g.app.screenState == 2);
		assertEquals("Quitter", g.app.texts[0]);
		assertEquals(1, g.app.loadValue(41));
		g.waitUntil("sound question", () -> g.<Boolean>field("waitingInput"));
		assertEquals("Oui", g.app.softKeyLabels[0]);
		g.press(Game.SOFT2);
		g.waitUntil("title", () -> g.state(0) == 11030);
		assertEquals(107, g.app.imageWidth(2));
		g.stop();
	}

	@Test
	public void soundQuestionYesTurnsMusicOn() throws Exception {
		Game g = Game.toTitle("memory", true);
		assertTrue(g.app.soundEnabled && g.app.effectsEnabled);
		assertEquals(1, g.app.loadValue(1));
		assertEquals(1, g.app.loadValue(2));
		g.waitUntil("title music", () -> g.playing(0));
		g.stop();
	}

	@Test
	public void soundQuestionNoKeepsMusicOff() throws Exception {
		Game g = Game.toTitle("memory", false);
		assertFalse(g.app.soundEnabled || g.app.effectsEnabled);
		assertEquals(0, g.app.loadValue(1));
		// A missing sound can't be waited for, so this gives the title half a second to start
		// music before checking that it didn't.
		Thread.sleep(500);
		assertFalse(g.playing(0));
		g.stop();
	}

	@Test
	public void exitDialogNoGoesBackAndYesEnds() throws Exception {
		Game g = Game.toTitle("memory", false);
		g.press(Game.SOFT1);
		g.waitUntil("dialog", () -> g.state(34) == 10 && g.state(35) == 30);
		// DOWN then FIRE takes the dialog's second option back to the title. FIRE alone later
		// takes the first option, which ends the MIDlet.
		g.press(Game.DOWN);
		g.press(Game.FIRE);
		g.waitUntil("title again", () -> g.state(34) == 0 && g.state(35) == 20);
		assertFalse(g.destroyed());
		g.press(Game.SOFT1);
		g.waitUntil("dialog", () -> g.state(35) == 30);
		g.press(Game.FIRE);
		g.waitUntil("the end", g::destroyed);
	}

	@Test
	public void quitChoiceEndsTheMidlet() throws Exception {
		Game g = Game.toTitle("memory", false);
		g.press(Game.DOWN);
		g.press(Game.LEFT);
		assertEquals(6, g.app.selection[1]);
		g.press(Game.FIRE);
		g.waitUntil("the end", g::destroyed);
	}

	@Test
	public void settingsAndScoresSurviveARestart() throws Exception {
		// Clears the emulator's saved data under the user's home, so the first start sees nothing
		// kept from earlier runs.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		Game g = Game.start("file");
		g.waitUntil("language picker", () -> g.app.screenState == 0);
		g.press(Game.DOWN);
		g.press(Game.FIRE);
		g.waitUntil("sound question", () -> g.<Boolean>field("waitingInput"));
		// Also waits for the French label, so SOFT1 lands on the drawn question.
		g.waitUntil("sound question", () -> "Oui".equals(g.app.softKeyLabels[0]));
		g.press(Game.SOFT1);
		g.waitUntil("title", () -> g.state(0) == 11030);
		// STAR turns sound off after the yes answer. The second start checks that this was kept.
		g.press(Game.STAR);
		assertFalse(g.app.soundEnabled);
		g.locked(() -> g.app.recordScore(12345, 600));
		g.stop();

		Game h = Game.start("file");
		h.waitUntil("language picker", () -> h.app.screenState == 0);
		// The restart starts on the language saved before, so FIRE alone picks it again.
		assertEquals(1, h.app.menuSelection);
		h.press(Game.FIRE);
		h.waitUntil("sound question", () -> h.<Boolean>field("waitingInput"));
		assertFalse(h.app.soundEnabled);
		assertEquals(1, h.<Integer>field("difficulty").intValue());
		assertEquals(12345, h.app.scores[0][2]);
		assertEquals(600, h.app.times[0][2]);
		h.stop();
	}

	@Test
	public void resumeTextOpensTheResults() throws Exception {
		Game g = Game.start("memory", "r: 0012345050000000000302");
		g.waitUntil("language picker", () -> g.app.screenState == 0);
		g.press(Game.FIRE);
		g.waitUntil("sound question", () -> g.<Boolean>field("waitingInput"));
		g.waitUntil("sound question", () -> g.app.softKeyLabels[0].length() > 0);
		g.press(Game.SOFT2);
		g.waitUntil("results", () -> g.state(0) == 110);
		assertEquals(12345, g.state(4));
		assertEquals(5, g.state(6));
		assertEquals(3, g.state(14));
		assertEquals(2, g.state(8));
		g.press(Game.RIGHT);
		g.press(Game.FIRE);
		g.waitUntil("title", () -> g.state(0) == 11030);
		g.stop();
	}

	@Test
	public void shortResumeTextOpensTheTitleOnItsSecondRow() throws Exception {
		// Resume text "r: 1" skips the results and leaves the title on row 1 with choice 3.
		Game g = Game.toTitle("memory", false, "r: 1");
		assertEquals(1, g.state(24));
		assertEquals(3, g.app.selection[1]);
		g.stop();
	}

	private static void deleteAll(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted before their folder.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}
}
