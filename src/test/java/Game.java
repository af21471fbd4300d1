import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts ZK_StdApp in MicroEmulator without a display, drives it by key presses on
 * its canvas and reads its state.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, STAR = 42, KEY1 = 49;

	final ZK_StdApp app;

	private Game(ZK_StdApp app) {
		this.app = app;
	}

	/** Starts the MIDlet with the shipped descriptor plus extra "key: value" lines. */
	static Game start(String rms, String... extraProperties) throws Exception {
		File jad = File.createTempFile("zk_std", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(Files.readAllBytes(Paths.get("src/main/resources/ZK_StdApp.jad")), "UTF-8"));
		for (String p : extraProperties) {
			out.write(p + "\n");
		}
		out.close();
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", jad.getPath(), "ZK_StdApp"});
		long end = System.currentTimeMillis() + 20000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof ZK_StdApp) || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		return new Game((ZK_StdApp) MIDletBridge.getCurrentMIDlet());
	}

	/** A MIDlet that reached the title and stopped its frame loop, for calling its rules directly. */
	static Game stoppedAtTitle() throws Exception {
		Game g = toTitle("memory", false);
		g.stop();
		return g;
	}

	/** Starts the MIDlet and answers the language picker and the sound question up to the title. */
	static Game toTitle(String rms, boolean sound, String... extraProperties) throws Exception {
		Game g = start(rms, extraProperties);
		g.waitUntil("language picker", () -> g.app.screenState == 0);
		g.press(FIRE);
		g.waitUntil("sound question", () -> g.<Boolean>field("waitingInput"));
		g.waitUntil("sound question", () -> g.app.softKeyLabels[0] != null && g.app.softKeyLabels[0].length() > 0);
		g.press(sound ? SOFT1 : SOFT2);
		g.waitUntil("title", () -> g.state(0) == 11030);
		return g;
	}

	/** Presses and releases a key, then waits until the frame that handles it has ended. */
	void press(int keyCode) throws InterruptedException {
		app.canvas.keyPressed(keyCode);
		app.canvas.keyReleased(keyCode);
		int[] queue = engineField("registerState");
		Object events = engineField("eventQueue");
		long end = System.currentTimeMillis() + 5000;
		while (queue[4] != queue[5] && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		synchronized (events) {
		}
		synchronized (app) {
		}
		Thread.sleep(60);
	}

	private <T> T engineField(String name) {
		return read(GameEngine.class, app, name);
	}

	int[] state() {
		return field("state");
	}

	int state(int i) {
		return this.<int[]>field("state")[i];
	}

	boolean[] flags() {
		return field("flags");
	}

	boolean flag(int i) {
		return this.<boolean[]>field("flags")[i];
	}

	<T> T field(String name) {
		return read(ZK_StdApp.class, app, name);
	}

	/** Reads a field that owner declares, private ones too. */
	@SuppressWarnings("unchecked")
	private static <T> T read(Class<?> owner, Object target, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls one of the app's own private methods that takes no arguments. */
	void call(String name) {
		try {
			java.lang.reflect.Method m = ZK_StdApp.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(app);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitUntil(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state[0] = " + state(0) + ")");
			}
			Thread.sleep(20);
		}
		// screens drop the keys of their first 100 ms
		Thread.sleep(150);
	}

	/** Starts a game in the given mode (0..2) from the title and waits until play begins. */
	void startGame(int mode) throws Exception {
		choose(0, mode);
		waitUntil("play", () -> state(0) == 30);
	}

	/** On the title, moves to a row (0 game modes, 1 the rest) and a value in it, then opens it. */
	void choose(int row, int value) throws Exception {
		waitUntil("title", () -> state(0) == 11030);
		if (state(24) != row) {
			press(DOWN);
		}
		for (int i = 0; i < 8 && app.selection[row] != value; i++) {
			press(RIGHT);
		}
		assertEquals(value, app.selection[row]);
		press(FIRE);
	}

	/** From play: pause, choose the title and confirm. */
	void quitGame() throws Exception {
		press(SOFT1);
		waitUntil("pause", () -> state(0) == 140);
		press(DOWN);
		press(FIRE);
		waitUntil("confirm", () -> state(35) == 55);
		press(FIRE);
		waitUntil("title", () -> state(0) == 11030);
	}

	/** The level whose seven comments hold the one the results screen shows, or 0. */
	int commentLevel() {
		String shown = this.<String[]>field("scrollText")[0];
		for (int i = 23; i < 107; i++) {
			if (app.texts[i].equals(shown)) {
				return (i - 23) / 7 + 1;
			}
		}
		return 0;
	}

	Sprite tile(int col, int row) {
		return this.<Sprite[][]>field("board")[col][row];
	}

	/** Moves the cursor to a cell with the arrow keys. */
	void moveTo(int col, int row) throws InterruptedException {
		for (int i = 0; i < 8 && state(26) < col; i++) press(RIGHT);
		for (int i = 0; i < 8 && state(26) > col; i++) press(LEFT);
		for (int i = 0; i < 8 && state(27) < row; i++) press(DOWN);
		for (int i = 0; i < 8 && state(27) > row; i++) press(UP);
	}

	/**
	 * Finds a swap of two settled neighbours that lines up three (match true) or does not (match
	 * false): {col, row, key} where key moves the tile at col, row.
	 */
	int[] findSwap(boolean match) {
		int[][] t = new int[8][8];
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				t[c][r] = tile(c, r).state == 10 ? tile(c, r).type : -1;
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				for (int d = 0; d < 2; d++) {
					int c2 = c + (d == 0 ? 1 : 0), r2 = r + (d == 1 ? 1 : 0);
					if (c2 > 7 || r2 > 7 || t[c][r] < 0 || t[c][r] > 7 || t[c2][r2] < 0 || t[c2][r2] > 7 || t[c][r] == t[c2][r2])
						continue;
					int k = t[c][r]; t[c][r] = t[c2][r2]; t[c2][r2] = k;
					boolean lines = lines(t, c, r) || lines(t, c2, r2);
					t[c2][r2] = t[c][r]; t[c][r] = k;
					if (lines == match)
						return new int[] {c, r, d == 0 ? RIGHT : DOWN};
				}
		return null;
	}

	private static boolean lines(int[][] t, int c, int r) {
		int h = 1, v = 1;
		for (int i = c - 1; i >= 0 && t[i][r] == t[c][r]; i--) h++;
		for (int i = c + 1; i < 8 && t[i][r] == t[c][r]; i++) h++;
		for (int i = r - 1; i >= 0 && t[c][i] == t[c][r]; i--) v++;
		for (int i = r + 1; i < 8 && t[c][i] == t[c][r]; i++) v++;
		return h >= 3 || v >= 3;
	}

	/** Picks up the tile at col, row and pushes it with the given direction key. */
	void swap(int[] move) throws InterruptedException {
		moveTo(move[0], move[1]);
		press(FIRE);
		press(move[2]);
	}

	/** Runs code while the frame loop waits, so the board can be set up between two frames. */
	void locked(Runnable r) {
		synchronized (app) {
			r.run();
		}
	}

	/** Another screen takes the display, then the game's canvas comes back. */
	void hide() throws InterruptedException {
		Display.getDisplay(app).setCurrent(new Form("call"));
		Thread.sleep(300);
	}

	void show() throws InterruptedException {
		Display.getDisplay(app).setCurrent(app.canvas);
		Thread.sleep(300);
	}

	/** The texts in the canvas's two command buffers. */
	String[][] canvasTexts() {
		return read(RenderCanvas.class, app.canvas, "texts");
	}

	/** Whether music slot i is playing. */
	boolean playing(int i) {
		Player p = this.<SoundPlayer>field("sound").players[i];
		return p != null && p.getState() == Player.STARTED;
	}

	boolean destroyed() {
		return Game.<Boolean>read(MIDlet.class, app, "destroyed");
	}

	/** Ends the frame loop so the next start owns the emulator. */
	void stop() throws InterruptedException {
		app.quitRequested = true;
		Thread.sleep(200);
	}
}
