/**
 * Runs a match-three game on an 8x8 grid of Sprite tiles, together with its startup, title, menu,
 * pause and results screens, using GameEngine's canvas, input, storage and image loading.
 * runStartup runs once and blocks while it polls processInput itself. After that, runFrame draws
 * each frame: it drains input, steps a top-level phase held in state[35], and while that phase is
 * 20 hands the frame to tickPlay, which steps the screen phase held in state[0]. Nearly all shared
 * state lives in the state and flags arrays, whose slots many methods read and write, so a slot
 * must keep one meaning wherever it is used. The board is repainted piece by piece: methods queue
 * rectangles with addDirtyRect and set the dirty panel flags, and drawDirtyRegions and the end of
 * tickPlay repaint only those areas.
 */
public final class ZK_StdApp extends GameEngine {
	/**
	 * Key codes that must arrive in this order on the title screens. handleKey counts progress in
	 * state[21], and the eighth match sets flags[10], which switches the tile and slot images read
	 * by isAltTileSet, drawPanels and drawCurtain.
	 */
	private static final int[] cheatKeys = {30, 30, 31, 31, 30, 31, 30, 31};
	/**
	 * Highest index for each title row in selection. Row 0 picks one of three game modes and row 1
	 * one of the other entries. handleKey skips entry 3, and runStartup lowers row 1's maximum by
	 * one when no ExternalLink is found.
	 */
	private static final int[] maxSelection = {2, 6};
	/**
	 * Shared integer slots. Among them: [0] the screen phase stepped by tickPlay, [1] and [2]
	 * per-phase counters, [4] the shown score and [5] score still to count up, [6] the level, [7]
	 * the per-kind target, [10] time in frames, [11] the gauge from 0 to 2000, [23] the game mode
	 * 0..2, [26] and [27] cursor column and row, [33] the number of queued dirty rectangles, [35]
	 * the top-level phase of runFrame.
	 */
	private int[] state = new int[39];
	/**
	 * Shared booleans. From the code: [0] set on a clear where every kind ends exactly on target,
	 * [1] a special tile was used this run, [2] an eighth tile kind is in play, [3] a full redraw
	 * is due, [4] the cursor is drawn, [5] a tile is picked up for swapping, [10] the alternate
	 * tile images, [11] a tick request is pending this frame, [12] a blink toggle for the low
	 * gauge, [14] the 50000-point hint bonus was given.
	 */
	private boolean[] flags = new boolean[15];
	/**
	 * Panel-repaint requests, set when a dirty rectangle spills past a board edge or a value shown
	 * in that panel changes. The end of tickPlay redraws each flagged panel once and clears its
	 * flag.
	 */
	public boolean dirtyTop = false;
	public boolean dirtyBottom = false;
	public boolean dirtyRight = false;
	public boolean dirtyLeft = false;
	/**
	 * Tiles collected per kind 0..7, compared with the target in state[7] to decide when a level
	 * is cleared.
	 */
	private int[] slotCounts = new int[8];
	/**
	 * Pool of 40 board effects. Type 0 marks a free entry; the code uses 1 for a score popup, 3
	 * for a doubled score popup and 4 for a hint flash. effectData holds, for each entry, its age
	 * in frames, column, row and an argument: points or tile kind.
	 */
	private int[] effectTypes = new int[40];
	private int[][] effectData = new int[40][4];
	/**
	 * Only entry 0 is drawn, as the text that scrolls across the results screen.
	 */
	private String[] scrollText = new String[2];
	private String[] extraTexts = new String[72];
	/**
	 * Canvas position of the board's top-left cell. Both values stay 0 until tickPlay's loading
	 * phase sets them.
	 */
	public int boardLeft = 0;
	public int boardTop = 0;
	public boolean showHints;
	/**
	 * Tile kind singled out when it is the only one still short of its target, or -1 for none.
	 * Changing it redraws the whole board.
	 */
	public int selectedSlot;
	public boolean pendingClear;
	public boolean pendingFall;
	/**
	 * Grid indexed [column][row]. createBoard creates each Sprite once, and the grid then reuses
	 * it: fillBoard, dropTiles and clearKind rewrite its type and state.
	 */
	private Sprite[][] board = new Sprite[8][8];
	/**
	 * Special tile confirmed with key 20. updateBoard uses it on its next pass, after the tiles
	 * have updated.
	 */
	private Sprite pendingSpecial;
	/**
	 * Up to 40 queued repaint rectangles as x, y, width and height. state[33] holds the count.
	 */
	private int[][] dirtyRects = new int[40][4];
	/**
	 * Action type bound to soft keys 40, 41 and 42 (indices 0..2). Type 0 does nothing, 1 opens
	 * the quit menu, 4 jumps to the results phase, and the other types fall through to handleKey.
	 * refreshMenuText turns each type into a label.
	 */
	private int[] menuActions = new int[3];
	/**
	 * Texts for the overlay drawn by drawMenuBox: 0 is the title, 1..3 the body lines, 4..6 the
	 * answers.
	 */
	private String[] menuLabels = new String[7];
	/**
	 * High-score table per game mode (rows 0..2), five ranks each, highest first. times holds the
	 * record that goes with each score: frames played for modes 0 and 1, and animals collected for
	 * mode 2, as commitScore passes them.
	 */
	public int[][] scores = new int[3][5];
	public int[][] times = new int[3][5];
	/**
	 * Chosen entry for each of the two title rows. state[24] says which row the left and right
	 * keys change.
	 */
	public int[] selection = new int[2];
	/**
	 * Set while a hint flash runs, so key 1 cannot start another until tickPlay ends the flash.
	 */
	public boolean hintShowing = false;
	/**
	 * Hint uses this run. Any use withholds the two 20000 additions of the bonus paid after level
	 * 6.
	 */
	private int hintsUsed = 0;
	/**
	 * Bonus kind (state[8]) of the level just cleared. The bonus animation uses it to pick its
	 * images and drawing routine.
	 */
	private int lastKind = 0;
	/**
	 * 0, 1 or 2. It picks the rank row drawAnimation shows and is set together with the bonus
	 * amount in tickPlay.
	 */
	private int bonusTier = 0;
	/**
	 * 0 or 1, kept in storage slot 36. With 1, every key works while matches resolve, and a swap
	 * that was played back still clears any match it leaves.
	 */
	private int difficulty = 0;
	/**
	 * Display type of the open overlay, from openMenu. Type 5 is the two-answer list, where
	 * menuCursor (0 or 1) marks the highlighted answer.
	 */
	int menuMode = 0;
	int menuCursor = 0;
	/**
	 * File base name per sound slot. loadSounds appends a dot and the matching soundTypes entry,
	 * so slot 0 becomes "500.mid".
	 */
	private final String[] soundIds = {"500", "501", "502", "503", "504", "505", "600", "601", "602", "603", "604", "605",
			"606", "607", "609", "611", "612", "613", "614", "622"};
	private boolean suppressMatchSound = false;
	/**
	 * Only the first six slots are enabled. Every play and resume path checks this first, so slots
	 * 6..19 produce no calls to playSound.
	 */
	static final boolean[] enabledSlots = {true, true, true, true, true, true, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false};
	private final String[] soundTypes = {"mid", "mid", "mid", "mid", "mid", "mid", "", "", "", "", "", "", "", "", "", "", "",
			"", "", ""};
	/**
	 * Group id per slot, passed to initSounds.
	 */
	final int[] soundGroups = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private SoundPlayer sound;
	/**
	 * soundEnabled gates tracks in startSound and effectsEnabled gates short sounds in playEffect.
	 * Both are kept in storage slots 1 and 2.
	 */
	boolean soundEnabled = false;
	boolean effectsEnabled = false;
	/**
	 * Last slot passed to startSound; pause and hide handling stop and resume this slot.
	 */
	private int currentSound;
	/**
	 * True while the startup sound question waits for key 40 or 41; onKey clears it.
	 */
	private boolean waitingInput = false;
	/**
	 * First visible row of a scrolling text list on the menu pages. Every page change resets it to
	 * 0.
	 */
	private int listScroll = 0;
	/**
	 * Rows shown at once on each of the nine pages of menu screen 0. A longer list gets a scroll
	 * bar and narrower text.
	 */
	private final int[] visibleRows = {4, 6, 6, 6, 4, 6, 4, 6, 6};
	/**
	 * Pixel distance the results text has moved; drawResults adds 3 per call.
	 */
	private int scrollOffset = 0;
	/**
	 * Cached seven-digit score string for drawResults. null makes it rebuild, which happens when
	 * the results phase starts.
	 */
	private String scoreText = null;
	/**
	 * Effect slot for each combo depth in state[13]. Deeper combos reuse the last entry, so depth
	 * 7 plays slot 17.
	 */
	private final int[] comboSounds = {13, 11, 14, 12, 16, 17};

	/**
	 * Builds the file names and loop settings for every enabled slot and hands them to the
	 * SoundPlayer. It then keeps creating players until createNextPlayer reports 0. Disabled slots
	 * keep null names.
	 */
	public void loadSounds() {
		String names[] = new String[20];
		int loops[] = new int[20];
		for (int i = 0; i < 20; i++) {
			if (!enabledSlots[i]) {
				continue;
			}
			names[i] = (new StringBuffer()).append(soundIds[i]).append(".").append(soundTypes[i]).toString();
			// Slots 0, 1, 3, 4 and 5 loop without end (0); slot 2 and every later slot play once (1).
			loops[i] = (i < 6 && i != 2) ? 0 : 1;
		}
		sound.initSounds(names, soundGroups, null, loops);
		int readResult = -1;
		// Repeats until createNextPlayer returns 0. An exception sets the result back to -1, so it
		// does not end the loop.
		while (readResult != 0) {
			try {
				readResult = sound.createNextPlayer();
			} catch (Exception e) {
				readResult = -1;
			}
		}
	}

	public void startSound(int index, boolean restart) {
		// currentSound changes even when the call returns early below. resumeCurrentSound and
		// onHide then act on this slot.
		currentSound = index;
		if (sound.isPlaying(index) || !enabledSlots[index]) {
			return;
		}

		// Tracks are exclusive: any of slots 0..5 still playing stops before the new one starts.
		stopMusicSlots();

		if (!soundEnabled) {
			sound.disable();
		}
		sound.playSound(index, restart);
	}

	/**
	 * Plays currentSound again with false for the restart argument. It is used when leaving pause
	 * and by onResumeRequest.
	 */
	public void resumeCurrentSound() {
		if (!enabledSlots[currentSound]) {
			return;
		}
		sound.playSound(currentSound, false);

	}

	/**
	 * Stops slots 0..5, the ones startSound treats as tracks.
	 */
	public void stopMusicSlots() {
		for (int i = 0; i < 6; i++) {
			sound.stopSound(i);
		}
	}

	public void playEffect(int index) {
		// Short sounds are gated by effectsEnabled, while tracks are gated by soundEnabled in
		// startSound. Starting one stops any other short sound in slots 6..19.
		if (sound.isPlaying(index) || !effectsEnabled || !enabledSlots[index]) {
			return;
		}
		stopEffectSounds();
		sound.playSound(index, true);
	}

	/**
	 * Stops slots 6 through 19 (6 + 0 up to 6 + 13).
	 */
	public void stopEffectSounds() {
		for (int i = 0; i < 14; i++) {
			sound.stopSound(6 + i);
		}
	}

	/**
	 * Flips tracks and effects together, and only when both flags agree. A mixed pair, one on and
	 * one off, is left unchanged.
	 */
	public final void toggleSound() {
		if (soundEnabled && effectsEnabled) {
			soundEnabled = effectsEnabled = false;
			sound.disable();
		} else if (!soundEnabled && !effectsEnabled) {
			soundEnabled = effectsEnabled = true;
			sound.enable();
		}
	}

	/**
	 * Resumes the track unless the pause screen (state 140) is showing; there, the pause keys
	 * resume it. Returns whether it resumed.
	 */
	public boolean onResumeRequest() {
		if (state[0] != 140 && sound != null) {
			resumeCurrentSound();
			return true;
		}

		return false;
	}

	/**
	 * The game clocks count frames and divide by 20 for seconds.
	 */
	public final void onGameStart() {
		setFrameDelay(50);
	}

	/**
	 * Blocking startup: language picker and string load, sound setup, the storage version check or
	 * first-run defaults, splash image, sound question, and finally a cleared soft-key strip. It
	 * polls processInput itself while it waits.
	 */
	public final void runStartup() {
		int selected = -1;
		boolean needRedraw = true;
		initLanguage(readProperty("NAMCO-AVAILABLE-LANGUAGES"), fonts[18], null, screenWidth, screenHeight);

		// screenState 0 shows the language list until onKey confirms a choice. State 1 loads that
		// language's strings and moves to 2, which ends the loop.
		while (screenState < 2) {
			if (screenState == 0) {
				processInput();
				if (menuSelection != selected) {
					needRedraw = true;
					selected = menuSelection;
				}
				if (needRedraw) {
					needRedraw = false;
					canvas.clear();
					setFont(14);
					canvas.setForegroundColor(0, 0, 0);
					canvas.addFrame(0, 0, screenWidth, canvas.getHeight(), false, 0);
					// Total list height: each row is a font height plus 3 px, with no gap after
					// the last row, and y centres the list. fonts[state[0]] is font 0 here, since
					// state is still all zeros. Three languages with a 15 px font give 45 + 6 = 51
					// px.
					int nameHeight = (menuItems.length * fonts[state[0]].getHeight()) + ((menuItems.length - 1) * 3);
					int y = (canvas.getHeight() - nameHeight) / 2;
					for (int i = 0; i < menuItems.length; i++) {
						String label;
						if (menuSelection != i) {
							canvas.setForegroundColor(255, 255, 255);
							label = languages[menuItems[i]][1];
						} else {
							canvas.setForegroundColor(255, 0, 0);
							label = (new StringBuffer()).append(">  ").append(languages[menuItems[i]][1]).append("  <").toString();
						}
						canvas.addText(0, y + ((fonts[state[0]].getHeight() + 3) * i), screenWidth, fonts[state[0]].getHeight() + 3, label, 14);
					}
					canvas.swapBuffers();
				}
			} else if (screenState == 1) {
				canvas.clear();
				setFont(14);
				canvas.setForegroundColor(0, 0, 0);
				canvas.addFrame(0, 0, screenWidth, canvas.getHeight(), false, 0);
				canvas.setForegroundColor(255, 255, 255);
				canvas.addText(0, 0, screenWidth, canvas.getHeight(), waitText, 17);
				canvas.swapBuffers();
				// Stores the chosen language index in slot 41 before its file is read.
				saveValue(41, menuSelection);
				byte buffer[] = new byte[10240];
				try {
					// Reads at most 10240 bytes of /local_<code>.txt, where code is column 0 of
					// the chosen language row. A missing resource ends runStartup at once; a read
					// error keeps whatever bytes were read so far.
					java.io.InputStream inStream = getClass().getResourceAsStream((new StringBuffer()).append("/local_").append(languages[menuItems[menuSelection]][0]).append(".txt").toString());
					if (inStream == null) {
						return;
					}
					java.io.DataInputStream inDat = new java.io.DataInputStream(inStream);
					int i = 0;
					int readResult;
					// read may return fewer bytes than asked, so this loops until end of stream or
					// a full buffer.
					do {
						readResult = inDat.read(buffer, i, buffer.length - i);
						i += readResult;
					} while (readResult != -1 && i < buffer.length);
					inDat.close();
				} catch (Exception ignore) {
				}
				// Thirty-eight length values for loadStrings: 150 for the first three and 143 for
				// the rest.
				int lengths[] = new int[38];
				for (int i = 0; i < lengths.length; i++) {
					lengths[i] = i < 3 ? 150 : 143;
				}
				loadStrings(buffer, 145, lengths);
				// Maps each localized image id to itself.
				for (int i = 0; i < localizedImageIds.length; i++) {
					localizedImages.put(new Integer(localizedImageIds[i]), new Integer(localizedImageIds[i]));
				}
				screenState++;

				// Drops the buffer reference and asks for a collection before sound and image
				// loading start.
				buffer = null;
				System.gc();
			}
		}

		// Without an ExternalLink the last title-row entry is dropped and maxSelection[1] goes from 6
		// to 5. selection[1] then never reaches 6, which is the quit choice in handleKey.
		if (ExternalLink.find(this, null) == null) {
			--maxSelection[1];
		}

		sound = new SoundPlayer();
		loadSounds();


		// Slot 0 holds the stored version. A mismatch with property 0, which includes a first run,
		// seeds the default score tables and settings.
		if (loadValue(0) != parseNumber(getIndexedProperty(0))) {
			saveValue(5, 0);
			scores[0][0] = 30000;
			// Mode 0 and 1 records are frame counts at 20 per second: 20 * 420 = 8400 frames,
			// shown as 07:00.
			times[0][0] = 20 * 420;
			scores[0][1] = 20000;
			times[0][1] = 20 * 360;
			scores[0][2] = 10000;
			times[0][2] = 20 * 300;
			scores[0][3] = 5000;
			times[0][3] = 20 * 240;
			scores[0][4] = 2500;
			times[0][4] = 20 * 180;

			scores[1][0] = 30000;
			times[1][0] = 20 * 420;
			scores[1][1] = 20000;
			times[1][1] = 20 * 360;
			scores[1][2] = 10000;
			times[1][2] = 20 * 300;
			scores[1][3] = 5000;
			times[1][3] = 20 * 240;
			scores[1][4] = 2500;
			times[1][4] = 20 * 180;

			scores[2][0] = 30000;
			// Mode 2 records are animal counts, so these are plain numbers.
			times[2][0] = 250;
			scores[2][1] = 20000;
			times[2][1] = 200;
			scores[2][2] = 10000;
			times[2][2] = 150;
			scores[2][3] = 5000;
			times[2][3] = 100;
			scores[2][4] = 2500;
			times[2][4] = 50;

			// The defaults are written to storage and then read back by the loop below, like on
			// every other start.
			saveScores();
			saveValue(3, 0);
			saveValue(4, 0);

			difficulty = 1;

			saveValue(36, 1);
			flags[8] = true;
		} else {
			boolean storedSound = true;
			boolean storedEffects = true;
			if (loadValue(1) == 0) {
				storedSound = false;
			}
			if (loadValue(2) == 0) {
				storedEffects = false;
			}
			// Brings the live flags to the stored pair by toggling. toggleSound only changes a
			// matching pair, so a mixed stored pair is never reached and the cap of 10 ends the
			// loop.
			int invokeCount = 0;
			while (invokeCount < 10 && (soundEnabled != storedSound || effectsEnabled != storedEffects)) {
				toggleSound();
				++invokeCount;
				refreshMenuText();
			}

			// Folds any stored non-negative value into 0 or 1.
			difficulty = loadValue(36);
			difficulty %= 2;
		}

		// Storage keys: the score for mode i, rank j is at 6 + i + 3j (6..20) and its record at 21
		// + i + 3j (21..35). Mode 1, rank 2 uses keys 13 and 28. saveScores writes the same
		// layout.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				scores[i][j] = loadValue(6 + i + j * 3);
				times[i][j] = loadValue(21 + i + j * 3);
			}
		}

		// Centres the 160x160 game area. Later drawing uses coordinates relative to it, and
		// full-screen frames start at -originX, -originY. A 240x320 screen gives (40, 80).
		originX = (screenWidth - 160) / 2;
		originY = (screenHeight - 160) / 2;

		canvas.clear();
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		queueImage(9, 1);
		reloadImages(true);
		canvas.addSprite(0, 0, 160, 160, 9, false, 0);
		canvas.swapBuffers();
		// Shows the splash image for 2.5 seconds by spinning on the clock.
		long endTime = System.currentTimeMillis() + 2500L;
		while (System.currentTimeMillis() < endTime) ;
		resetInput();
		// Soft keys get the answer labels (types 7 and 8). processInput then runs until onKey sees
		// key 40 or 41.
		setMenuItem(0, 7);
		setMenuItem(1, 8);
		drawSoundQuestion();
		waitingInput = true;
		while (waitingInput) {
			processInput();
		}
		setMenuItem(0, 0);
		setMenuItem(1, 0);
		canvas.clear();
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		// Blanks the soft-key strip: one font-17 row that ends 1 px above the canvas bottom.
		int y = (canvas.getHeight() - fonts[17].getHeight()) - 1;
		canvas.addFrame(-originX, (y - originY) + 1, screenWidth, fonts[17].getHeight(), false, 0);
		canvas.swapBuffers();

		refreshMenuText();
	}

	/**
	 * Draws the question text and both soft-key labels. onShow also calls it, so the prompt comes
	 * back after the app was hidden.
	 */
	public void drawSoundQuestion() {
		canvas.clear();
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		canvas.setForegroundColor(255, 255, 255);
		canvas.addText(0, 0, 160, 160, texts[3], 17);
		int y = canvas.getHeight() - fonts[17].getHeight() - 1;
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, y - originY + 1, screenWidth, fonts[17].getHeight(), false, 0);
		canvas.setForegroundColor(255, 255, 255);
		canvas.addText(-originX + 5, y - originY + 1, fonts[17].stringWidth(softKeyLabels[0]), fonts[17].getHeight(), softKeyLabels[0], 17);
		canvas.addText(-originX + screenWidth - 5 - fonts[17].stringWidth(softKeyLabels[1]), y - originY + 1, fonts[17].stringWidth(softKeyLabels[1]), fonts[17].getHeight(), softKeyLabels[1], 17);
		canvas.swapBuffers();
	}

	/**
	 * Stops the current sound and requests a full redraw. During play phases 10..80 it pauses the
	 * same way key 40 does in handleKey: the phase is saved in state[1], state 140 shows the pause
	 * screen, and the choice state[17] starts at 0.
	 */
	public final void onHide() {
		flags[3] = true;
		if (sound != null) {
			sound.stopSound(currentSound);
		}
		if (state[0] >= 10 && state[0] <= 80) {
			setMenuItem(0, 6);
			state[1] = state[0];
			state[0] = 140;
			state[17] = 0;
		}
	}

	/**
	 * Repaints what is needed after the app is shown again: the sound prompt, a black backdrop
	 * while runFrame has not yet stepped, and the open overlay. Unless paused, it asks for a sound
	 * resume through resumeRequested; any held key is dropped.
	 */
	public final void onShow() {
		if (waitingInput) {
			drawSoundQuestion();
		}
		if (state[35] == 0) {
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			int y = canvas.getHeight() - fonts[17].getHeight() - 1;
			canvas.addFrame(-originX, y - originY + 1, screenWidth, fonts[17].getHeight(), false, 0);
		}
		if (state[0] != 140 && sound != null) {
			resumeRequested = true;
		}
		state[18] = -1;
		redrawOverlay();
	}

	/**
	 * One frame: drain input, step state[35], draw the sound icon and soft-key bar, swap buffers.
	 * Phases 0, 4 and 10 each pass in one frame. Phase 11 runs once to pick the first screen, and
	 * 20 hands the frame to tickPlay. Phases 30, 40, 50 and 55 wait for an overlay answer, and 60
	 * turns the mode set by showScreen into a screen phase.
	 */
	public final void runFrame() {
		canvas.clear();
		// processInput is called until it reports nothing more, so every queued key is handled
		// before drawing.
		while (processInput()) {
		}
		if (state[35] == 0) {
			state[35] = 4;
		} else if (state[35] == 4) {
			state[35] = 10;
		} else if (state[35] == 10) {
			int progress = 100;
			if (progress >= 100) {
				flags[13] = false;
				state[35] = 11;
				return;
			}
		} else if (state[35] == 11) {
			// Storing the version here is what lets runStartup skip the first-run defaults next
			// time.
			saveValue(0, parseNumber(getIndexedProperty(0)));
			refreshMenuText();
			selection[0] = 0;
			selection[1] = 0;
			state[24] = 0;
			// Property r chooses the first screen. If it is absent, the title opens. One character
			// opens the title with row 1 focused on entry 3. Two or more characters reopen the
			// results choice from fields packed in the string.
			String resume = readProperty("r");
			int resumeKind;
			if (resume == null) {
				resumeKind = 0;
			} else {
				resumeKind = 1;
				if (resume.length() >= 2) {
					resumeKind = 2;
				}
			}
			if (resumeKind == 1) {
				selection[0] = 0;
				selection[1] = 3;
				state[24] = 1;
			}
			if (resumeKind == 0 || resumeKind == 1) {
				showScreen(-1);
			} else if (resumeKind == 2) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[0] = 110;
				// Fixed-width fields: chars 0-6 score, 7-8 level, 9 the perfect flag, 10-19 best
				// combo, 20 game mode, 21 bonus kind. The string needs at least 22 characters for
				// these substrings.
				state[4] = parseNumber(resume.substring(0, 7));
				state[6] = parseNumber(resume.substring(7, 9));
				if (parseNumber(resume.substring(9, 10)) == 0) {
					flags[0] = false;
				} else {
					flags[0] = true;
				}
				state[14] = parseNumber(resume.substring(10, 20));
				state[23] = parseNumber(resume.substring(20, 21));
				state[8] = parseNumber(resume.substring(21, 22));
				state[35] = 20;
				// Same results-image choice as tickPlay's phase 90: the perfect flag first, then a
				// best combo of 5 or more.
				if (flags[0]) {
					loadScreenImages(4, true);
				} else if (state[14] + 1 >= 6) {
					loadScreenImages(3, true);
				} else {
					loadScreenImages(1, true);
				}
				stopMusicSlots();
				// Plays track 5 in the same case where tickPlay ends a run at the last level:
				// level 13 or more outside mode 1.
				if (state[6] >= 13 && state[23] != 1) {
					startSound(5, true);
				}
				drawResults(3);
			}
		} else if (state[35] == 20) {
			tickPlay();
		} else if (state[35] == 30) {
			// Quit menu opened by soft key type 1. Answer 0 stops all sound and asks to quit, 1
			// closes the menu and redraws the game, and -1 means no answer yet.
			int result = takeMenuResult();
			if (result == 0) {
				stopMusicSlots();
				stopEffectSounds();
				quitRequested = true;
			} else if (result == 1) {
				flags[3] = true;
				state[35] = 20;
			}
		} else if (state[35] == 40) {
			// Answer 0 returns to the game; 1 stops the track and opens the title.
			int result = takeMenuResult();
			if (result == 0) {
				state[35] = 20;
			} else if (result == 1) {
				stopMusicSlots();
				showScreen(-1);
			}
		} else if (state[35] == 50) {
			// Answer 0 opens the title; 1 redraws page layer 2 and returns.
			int result = takeMenuResult();
			if (result == 0) {
				stopMusicSlots();
				showScreen(-1);
			} else if (result == 1) {
				drawMenuLevels(2);
				state[35] = 20;
			}
		} else if (state[35] == 55) {
			// Confirmation from the pause screen's second choice. Answer 0 stops every sound,
			// plays the confirm effect and sets state 150, which tickPlay turns into the title
			// screen. Answer 1 returns to the pause screen.
			int result = takeMenuResult();
			if (result == 0) {
				stopMusicSlots();
				sound.stopAll();
				playEffect(10);
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[0] = 150;
				redrawScreen();
				state[35] = 20;
			} else if (result == 1) {
				state[35] = 20;
			}
		} else if (state[35] == 60) {
			// state[37] comes from showScreen. -1 opens the title (11000) and -2 a new game (phase
			// 0, whose state[1] 0 starts loading). Any other value opens a menu screen: phase
			// 10900 loads it, then opens it at 10000 + mode * 100.
			if (state[37] == -1) {
				state[0] = 11000;
			} else if (state[37] == -2) {
				state[0] = 0;
				state[1] = 0;
			} else {
				state[0] = 10900;
			}
			state[35] = 20;
		}
		// Drawn on every frame from phase 10 on. The sound icon appears on play and title screens
		// while no overlay is open and no full redraw is pending. The soft-key bar is drawn below
		// the game area.
		if (state[35] >= 10) {
			if ((state[0] >= 20 && state[0] <= 90 || state[0] == 11030) && state[34] != 10 && !flags[3]) {
				if (state[0] == 11030) {
					// Icon 151 is shown only when sound and effects are both off.
					canvas.addSprite(-originX + screenWidth - 12 - 1, -originY + 1, !soundEnabled && !effectsEnabled ? 151 : 150, false, 0);
				} else {
					canvas.addSprite(147, 1, !soundEnabled && !effectsEnabled ? 151 : 150, false, 0);
				}
			}
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, screenHeight - originY, screenWidth, softKeyHeight, false, 0);
			canvas.setForegroundColor(255, 255, 255);
			canvas.addText(-originX + 5, screenHeight - originY + 1, fonts[softKeyFont].stringWidth(softKeyLabels[0]), softKeyHeight, softKeyLabels[0], softKeyFont);
			canvas.addText(-originX + screenWidth - 5 - fonts[softKeyFont].stringWidth(softKeyLabels[1]), screenHeight - originY + 1, fonts[softKeyFont].stringWidth(softKeyLabels[1]), softKeyHeight, softKeyLabels[1], softKeyFont);
		}
		canvas.swapBuffers();
		// flags[12] flips only on frames without a tick request; drawPanels uses it to blink a low
		// gauge.
		if (!flags[11]) {
			flags[12] = !flags[12];
		}
		// flags[9] remembers whether this frame had a request, so the next onTick
		// refreshes immediately instead of waiting a frame.
		flags[9] = flags[11];
		flags[11] = false;
	}

	/**
	 * While flags[11] is set, tickPlay skips dirty-region repainting, popups and panel redraws for
	 * that frame.
	 */
	public void onTick() {
		if (flags[9]) {
			refresh();
		} else {
			flags[11] = true;
		}
	}

	/**
	 * With no overlay open, a play screen only requests a full redraw. With an overlay open, the
	 * menu box is redrawn and shown at once.
	 */
	public void redrawOverlay() {
		if (state[34] == 0) {
			if (state[35] == 20) {
				flags[3] = true;
			}
		} else if (state[34] == 10) {
			canvas.clear();
			drawMenuBox();
			canvas.swapBuffers();
		}
	}

	/**
	 * Routes keys in this order: language picker, sound question, open overlay, soft keys, then
	 * handleKey while state[35] is 20. Most paths act only on action 0; the language picker acts
	 * on any other action.
	 */
	public void onKey(int keyCode, int action) {
		if (screenState == 0) {
			if (action != 0) {
				if (keyCode == 30) {
					// Adding the length before subtracting keeps the index non-negative: with 3
					// items, 0 wraps to 2.
					menuSelection = ((menuSelection + menuItems.length) - 1) % menuItems.length;
				} else if (keyCode == 31) {
					menuSelection = (menuSelection + 1) % menuItems.length;
				} else if (keyCode == 20) {
					waitText = languages[menuItems[menuSelection]][2];
					screenState = 1;
				}
			}
		} else if (waitingInput) {
			if (action == 0) {
				if (keyCode == 40) {
					soundEnabled = true;
					effectsEnabled = true;

					saveValue(1, 1);
					saveValue(2, 1);

					waitingInput = false;
				} else if (keyCode == 41) {
					soundEnabled = false;
					effectsEnabled = false;

					saveValue(1, 0);
					saveValue(2, 0);

					waitingInput = false;
				}
			}
		} else if (action == 0) {
			if (state[34] == 10) {
				// Overlay types below 5 have no cursor. Waiting state -2 takes 20 or 42 as answer
				// 0, and -3 also takes 41 as answer 1. Types above 5 take 20 as answer 0.
				if (menuMode < 5) {
					if (state[36] == -2) {

						if (keyCode == 20 || keyCode == 42) {
							state[36] = 0;
						}
					} else if (state[36] == -3) {
						if (keyCode == 20 || keyCode == 42) {
							state[36] = 0;
						} else if (keyCode == 41) {
							state[36] = 1;
						}

					}
				} else if (menuMode == 5) {
					if (keyCode == 20) {
						state[36] = menuCursor;
						playEffect(10);
					} else if (keyCode == 30 || keyCode == 31) {
						// With two answers, either direction toggles between 0 and 1.
						menuCursor = (menuCursor + 1) % 2;
						playEffect(9);
						drawMenuBox();
					}
				} else if (keyCode == 20) {
					state[36] = 0;
					playEffect(10);
				}
			} else {
				// Soft keys 40..42 look up their bound action. Types 0, 1 and 4 are handled here;
				// the others reach handleKey.
				if (keyCode >= 40 && keyCode <= 42) {
					int slotAction = menuActions[keyCode - 40];
					if (slotAction == 0) {
						return;
					}
					if (slotAction == 1) {
						openMenu(0, 5);
						state[35] = 30;
						return;
					}
					if (slotAction == 4) {
						setMenuItem(0, 0);
						setMenuItem(1, 0);
						state[17] = 0;
						state[0] = 90;
						state[1] = 0;
						return;
					}
				}
				if (state[35] == 20) {
					handleKey(keyCode);
				}
			}
		} else if (state[34] != 10 && state[35] != 0 && state[35] != 10 && state[35] == 20 && state[18] == keyCode) {
			state[18] = -1;
		}
	}

	/**
	 * Binds sprite resources for a menu type. The bindings after the branches apply to every type,
	 * and reloadImages commits them.
	 */
	public final void loadScreenImages(int menuType, boolean immediate) {
		// Type 0 is the play screen; 1, 3 and 4 are the three results variants; 2 is the title; 5
		// is the menu screens, keyed by state[37]. When immediate is false, type 0 also binds
		// slots 188 and 189.
		if (menuType == 0) {
			queueImage(0, 10);
			queueImage(1, 11);
			queueImage(2, 12);
			queueImage(3, 13);
			queueImage(5, 50);
			queueImage(6, 51);
			if (!immediate) {
				queueImage(188, 350);
				queueImage(189, 351);
			}
			queueImage(170, 300);
			queueImage(171, 301);
			queueImage(172, 302);
			queueImage(173, 303);
			queueImage(179, 52);
			queueImage(28, 263);
			queueImage(29, 264);
			queueImage(40, 200);
			queueImage(41, 201);
			queueImage(42, 202);
			queueImage(157, 407);
			queueImage(158, 408);
		} else if (menuType == 1 || menuType == 3 || menuType == 4) {
			// Leaving the play screen first unbinds the play-only slot ranges.
			clearImages(10, 27);
			clearImages(90, 107);
			clearImages(130, 138);
			clearImages(160, 168);
			clearImages(157, 158);
			queueImage(0, 20);
			if (menuType == 1) {
				queueImage(1, 21);
				queueImage(2, 22);
				queueImage(3, 23);
			} else if (menuType == 3) {
				queueImage(1, 24);
				queueImage(2, 25);
				queueImage(3, 26);
			} else if (menuType == 4) {
				queueImage(1, 27);
				queueImage(2, 28);
				queueImage(3, 29);
			}
			queueImage(5, 17);
			queueImage(6, 16);
			queueImage(10, 265);
		} else if (menuType == 2) {
			clearImages(10, 27);
			clearImages(90, 107);
			clearImages(130, 138);
			clearImages(160, 168);
			clearImages(157, 158);
			queueImage(0, 410);
			queueImage(3, 409);
			queueImage(1, 250);
			queueImage(2, 254);
			queueImage(10, 253);
		} else if (menuType == 5) {
			clearImages(10, 27);
			clearImages(90, 107);
			clearImages(130, 138);
			clearImages(160, 168);
			clearImages(157, 158);
			if (state[37] == 0) {
				queueImage(10, 350);
				queueImage(11, 257);
				queueImage(40, 290);
				queueImage(41, 291);
			} else if (state[37] == 1) {
				queueImage(10, 257);
			} else if (state[37] == 2) {
				queueImage(10, 257);
			} else if (state[37] == 3) {
				queueImage(1, 250);
				queueImage(10, 257);
			} else if (state[37] == 4) {
				queueImage(10, 256);
			} else if (state[37] == 5) {
				queueImage(10, 255);
			}
		}
		queueImage(50, 30);
		queueImage(70, 60);
		queueImage(110, 80);
		queueImage(140, 230);
		queueImage(150, 400);
		queueImage(151, 401);
		queueImage(152, 402);
		queueImage(153, 403);
		queueImage(154, 404);
		queueImage(155, 405);
		queueImage(156, 406);
		reloadImages(immediate);
		if (immediate) {
			refresh();
		}
	}

	/**
	 * Leaves the current screen. It stores the target mode in state[37] for runFrame's phase 60,
	 * resets the canvas, blanks the soft keys and zeroes the per-phase counters. The switch
	 * happens on a later frame, so callers return right after.
	 */
	public final void showScreen(int mode) {
		state[37] = mode;
		canvas.reset();
		System.gc();
		setMenuItem(0, 0);
		setMenuItem(1, 0);
		state[35] = 60;
		state[1] = 0;
		state[2] = 0;
		listScroll = 0;
	}

	/**
	 * Fills menuLabels from text list menuType and the title and answer texts for displayType. It
	 * sets state[36] to that type's waiting value and puts refreshMenuText in overlay mode
	 * (state[34] = 10).
	 */
	public final void openMenu(int menuType, int displayType) {
		menuMode = displayType;
		menuCursor = 0;
		menuLabels[1] = "";
		menuLabels[2] = "";
		menuLabels[3] = "";
		// Body lines fill slots 1 onward; slots 4..6 are set below, so only three body lines
		// remain.
		for (int i = 0; i < textLists[menuType].length; i++) {
			menuLabels[1 + i] = textLists[menuType][i];
		}
		menuLabels[4] = "";
		menuLabels[5] = texts[7];
		menuLabels[6] = "";
		state[36] = -2;
		if (displayType == 1) {
			menuLabels[0] = texts[8];
		} else if (displayType == 2) {
			menuLabels[0] = texts[9];
		} else if (displayType == 3) {
			menuLabels[0] = texts[10];
			menuLabels[5] = texts[11];
			menuLabels[6] = texts[12];
			state[36] = -3;
		} else if (displayType == 4) {
			menuLabels[0] = texts[13];
			menuLabels[5] = "";
			state[36] = -4;
		} else if (displayType == 5) {
			menuLabels[0] = texts[10];
			menuLabels[5] = texts[11];
			menuLabels[6] = texts[12];
		} else {
			menuLabels[0] = texts[14];
		}
		state[34] = 10;
		refreshMenuText();
		drawMenuBox();
	}

	/**
	 * Returns -1 while the overlay still waits (-2, -3 or -5). Otherwise it closes the overlay and
	 * returns the answer, mapping -4 to 0. Closing restores the soft-key labels and, during play,
	 * requests a full redraw to remove the box.
	 */
	public final int takeMenuResult() {
		if (state[36] == -2 || state[36] == -3 || state[36] == -5) {
			return -1;
		}
		int result;
		if (state[36] == -4) {
			result = 0;
		} else {
			result = state[36];
		}

		state[34] = 0;
		refreshMenuText();
		if (state[35] == 20) {
			flags[3] = true;
		}
		return result;
	}

	/**
	 * Binds an action type to soft-key slot 0..2 and updates the labels at once.
	 */
	public final void setMenuItem(int slot, int type) {
		menuActions[slot] = type;
		refreshMenuText();
	}

	/**
	 * Three layouts: types above 5 draw a small framed dialog, type 5 a full-screen list with a
	 * highlighted answer row, and the rest a full-screen page with three answers along row 7.
	 */
	private final void drawMenuBox() {
		if (menuMode > 5) {
			int h = 20;
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(24, 70, 192, 104, false, 0);
			canvas.setForegroundColor(255, 255, 255);
			canvas.addFrame(26, 72, 188, 100, false, 0);
			canvas.setForegroundColor(0, 0, 0);
			canvas.addText(0, 72, 160, h, menuLabels[1], 18);
			canvas.addText(0, 102, 160, h, menuLabels[2], 18);
			canvas.addFrame(84, 133, 72, 20, false, 0);
			canvas.setForegroundColor(255, 255, 255);
			canvas.addText(0, 132, 160, h, menuLabels[3], 18);
		} else if (menuMode == 5) {
			int lines = 2;
			int h = 20;
			canvas.setForegroundColor(120, 180, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(17, 100, 0);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			canvas.setForegroundColor(255, 153, 0);
			canvas.addText(0, 0, 160, h, menuLabels[0], 18);
			canvas.setForegroundColor(255, 255, 255);

			canvas.addText(0, h * lines, 160, h, menuLabels[1], 18);
			// lines counts the non-empty body lines, so the answers sit right below the last one.
			// With one body line they land at y 60 and 80.
			if (menuLabels[1] != "") {
				++lines;
			}
			canvas.addText(0, h * lines, 160, h, menuLabels[2], 18);
			if (menuLabels[2] != "") {
				++lines;
			}
			canvas.addText(0, h * lines, 160, h, menuLabels[3], 18);
			if (menuLabels[3] != "") {
				++lines;
			}
			canvas.setForegroundColor(0, 0, 0);
			if (menuCursor == 0) {
				canvas.addFrame(-originX, h * lines, screenWidth, h, false, 0);
			} else {
				canvas.addFrame(-originX, h * (lines + 1), screenWidth, h, false, 0);
			}
			canvas.setForegroundColor(255, 255, 255);
			canvas.addText(0, h * lines, 160, h, menuLabels[5], 18);
			canvas.addText(0, h * (lines + 1), 160, h, menuLabels[6], 18);
		} else {
			int w = 32;
			int h = 20;
			canvas.setForegroundColor(120, 180, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(17, 100, 0);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			canvas.addFrame(0, h * 7, w, h, false, 0);
			canvas.addFrame(w * 2, h * 7, w, h, false, 0);
			canvas.addFrame(w * 4, h * 7, w, h, false, 0);
			canvas.setForegroundColor(255, 153, 0);
			canvas.addText(0, 0, 160, h, menuLabels[0], 18);
			canvas.addText(0, h * 7, w, h, menuLabels[4], 18);
			canvas.addText(w * 2, h * 7, w, h, menuLabels[5], 18);
			canvas.addText(w * 4, h * 7, w, h, menuLabels[6], 18);
			canvas.setForegroundColor(255, 255, 255);
			canvas.addText(0, h * 2, 160, h, menuLabels[1], 18);
			canvas.addText(0, h * 3, 160, h, menuLabels[2], 18);
			canvas.addText(0, h * 4, 160, h, menuLabels[3], 18);
		}
	}

	/**
	 * Loading bar in the band starting 48 px above the bottom of the 160 px area. The inner bar is
	 * 150 * p / 100 px wide, so 50 percent draws 75 px. p of 0 or less only blanks the band.
	 */
	public final void drawProgress(int p) {
		int h = 16;
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(0, 160 - (h * 3), 160, h, false, 0);
		if (p <= 0)
			return;
		canvas.setForegroundColor(255, 255, 255);
		canvas.addFrame(2, 160 - (h * 3), 156, h, false, 0);
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(3, 160 - (h * 3) + 1, 154, h - 2, false, 0);
		canvas.setForegroundColor(255, 255, 255);
		canvas.addFrame(5, 160 - (h * 3) + 3, 150 * p / 100, h - 6, false, 0);
	}

	/**
	 * Rewrites the three soft-key labels. With no overlay (state[34] 0), each slot's action type
	 * picks its text; type 2 shows the sound-on or sound-off text. With an overlay open (10), all
	 * labels are blank.
	 */
	private final void refreshMenuText() {
		switch (state[34]) {
			default:
				break;

			case 0:
				for (int i = 0; i < 3; i++) {
					switch (menuActions[i]) {
						case 0:
							setSoftKeyLabel(i, "");
							break;

						case 1:
							setSoftKeyLabel(i, texts[0]);
							break;

						case 2:
							if (soundEnabled || effectsEnabled) {
								setSoftKeyLabel(i, texts[1]);
							} else {
								setSoftKeyLabel(i, texts[2]);
							}
							break;

						case 3:
							setSoftKeyLabel(i, texts[4]);
							break;

						case 4:
							setSoftKeyLabel(i, texts[22]);
							break;

						case 5:
							setSoftKeyLabel(i, texts[6]);
							break;

						case 6:
							setSoftKeyLabel(i, texts[5]);
							break;

						case 7:
							setSoftKeyLabel(i, texts[11]);
							break;

						case 8:
							setSoftKeyLabel(i, texts[12]);
							break;
					}
				}

				break;

			case 10:
				for (int i = 0; i < 3; i++) {
					setSoftKeyLabel(i, "");
				}

				break;
		}
	}

	/**
	 * Inserts a score and its record into the current mode's top five, then saves both tables; a
	 * score equal to a listed one goes below it. With 30000, 20000, 10000, 5000 and 2500 listed, a
	 * new 10000 takes position 3, 5000 moves to 4 and 2500 drops out. A score not above 2500
	 * changes nothing.
	 */
	public final void recordScore(int score, int records) {
		int position = 0;
		while (position < 5 && score <= scores[state[23]][position]) {
			++position;
		}
		if (position < 5) {
			for (int i = 5 - 1; i > position; i--) {
				scores[state[23]][i] = scores[state[23]][i - 1];
				times[state[23]][i] = times[state[23]][i - 1];
			}
			scores[state[23]][position] = score;
			times[state[23]][position] = records;
		}
		saveScores();
	}

	/**
	 * Writes both tables in the key layout runStartup reads back.
	 */
	public final void saveScores() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				saveValue(6 + i + j * 3, scores[i][j]);
				saveValue(21 + i + j * 3, times[i][j]);
			}
		}
	}

	/**
	 * Draws the title screen: field, status strip, sky image and the two selectable rows with
	 * their pointer.
	 */
	private void drawScreen(int layer) {
		final int STATUS_H = 13;
		int statusY = -originY + screenHeight - STATUS_H;
		// The sky takes a third of the height above the status strip when images 3 and 0 both fit,
		// else exactly image 3's height. On a 320 px screen that third is 307 / 3 = 102 px.
		int skyH = (imageHeight(3) + imageHeight(0) < screenHeight - STATUS_H) ? ((screenHeight - STATUS_H) / 3) : imageHeight(3);
		int skyY = -originY;
		int fieldH = screenHeight - STATUS_H - skyH;
		int fieldY = -originY + skyH;

		canvas.setForegroundColor(1, 167, 31);
		canvas.addFrame(-originX, fieldY, screenWidth, fieldH, false, 0);

		canvas.setForegroundColor(48, 200, 248);
		canvas.addFrame(-originX, fieldY, screenWidth, fieldH / 2, false, 0);
		canvas.addSprite((160 - imageWidth(0)) / 2, fieldY + ((fieldH - imageHeight(0)) / 2), 0, false, 0);

		canvas.setForegroundColor(72, 4, 4);
		canvas.addFrame(-originX, statusY, screenWidth, STATUS_H, false, 0);
		canvas.addSprite((160 - imageWidth(156)) / 2, statusY, 156, false, 0);
		canvas.setForegroundColor(48, 200, 248);
		canvas.addFrame(-originX, skyY, screenWidth, skyH, false, 0);

		canvas.addSprite((160 - imageWidth(3)) / 2, skyY + ((skyH - imageHeight(3)) / 2), 3, false, 0);
		// As state[20] runs 0..7 the frame goes 0,0,1,1,2,2,1,1, because index 3 is folded back to
		// 1.
		int frame = (state[20] / 2) % 4;
		frame = (frame == 3) ? 1 : frame;

		// centre the two menu rows vertically in the field area
		int y4 = fieldY + Math.max(0, (((fieldH * 2 / 5) < 42 ? (fieldH * 7 / 10) : (fieldH / 2)) - 42) / 2);
		// state[24] decides which row sits on top with the pointer. Each row is cut from a strip
		// by its selection, with row 1 offset three entries further.
		if (state[24] == 0) {
			canvas.addSprite(26, y4 + 22, 0, (selection[1] + 3) * 20, 107, 20, 2, false, 0);
			canvas.addSprite(13, y4, 0, frame * 20, 133, 20, 1, false, 0);
			canvas.addSprite(28, y4 + 3, 103, 15, 0, selection[0] * 11, 97, 11, 10, false, 0);
		} else {
			canvas.addSprite(26, y4, 0, selection[0] * 20, 107, 20, 2, false, 0);
			canvas.addSprite(13, y4 + 22, 0, frame * 20, 133, 20, 1, false, 0);
			canvas.addSprite(28, y4 + 25, 103, 15, 0, (selection[1] + 3) * 11, 97, 11, 10, false, 0);
		}
	}

	private void drawListScroll(int x, int y, int width, int height, int row, int rows, int total) {
		canvas.setForegroundColor(255, 255, 255);
		canvas.addFrame(x, y, width, height, false, 0);
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(x + 1, y + 1, width - 2, height - 2, false, 0);
		// total is the entry count and rows the visible count. With height 116 and 12 entries,
		// rh = 9, and a 6-row thumb is 54 px tall.
		int rh = (height - 4) / total;
		canvas.setForegroundColor(255, 255, 255);
		canvas.addFrame(x + 2, (row < total - rows) ? (y + 2 + rh * row) : (y + 2 + height - 4 - rh * rows), width - 4, rh * rows, false, 0);
	}

	/**
	 * Draws one page of a menu screen, chosen by layer (0..5) and page state[22]. A text list that
	 * does not fit gets a scroll bar, a 3 px indent and a 143 px width, and listScroll picks its
	 * first shown row.
	 */
	private final void drawMenuLevels(int layer) {
		int h = 20;
		int tq = 0;
		int tw = 160;
		if (layer == 0) {
			canvas.setForegroundColor(120, 180, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(17, 100, 0);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			// Page p uses title list 20 + 2p and body list 21 + 2p; page 2 uses lists 24 and 25.
			int q = 20 + state[22] * 2;
			canvas.setForegroundColor(255, 153, 0);
			canvas.addText(0, 0 * h, 160, h, textLists[q][0], 17);
			tq = 0;
			tw = 160;
			if (textLists[q + 1].length > visibleRows[state[22]]) {
				tq = 3;
				tw = 143;
				drawListScroll(150, h + 2, 7, (h * 6) - 4, listScroll, visibleRows[state[22]], textLists[q + 1].length);
			}
			canvas.setForegroundColor(255, 255, 255);
			for (int i = 0; i < Math.min(textLists[q + 1].length, visibleRows[state[22]]); i++) {
				canvas.addText(tq, (i + 1) * h, tw, h, textLists[q + 1][listScroll + i], 17);
			}
			if (state[22] == 0) {
				canvas.addSprite(tq, 5 * h, tw, h * 2, 40, false, 0);
			} else if (state[22] == 4) {
				state[1] = 0;
				drawAnimFrame(0);
			} else if (state[22] == 6) {
				canvas.addSprite(tq, 5 * h, tw, h * 2, 41, false, 0);
			}
		} else if (layer == 1) {
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			tq = 0;
			tw = 160;
			if (textLists[3 + state[22]].length > 3) {
				tq = 3;
				tw = 143;
				drawListScroll(150, h * 4 + 2, 7, (h * 3) - 4, listScroll, 3, textLists[3 + state[22]].length);
			}
			canvas.setForegroundColor(255, 255, 255);
			for (int i = 0; i < Math.min(textLists[3 + state[22]].length, 3); i++) {
				canvas.addText(tq, (i + 4) * h, tw, h, textLists[3 + state[22]][listScroll + i], 17);
			}
			// Slot 0 is rebound to the page picture 270 + page and loaded before drawing; layer 2
			// does the same from 275.
			queueImage(0, 270 + state[22]);
			reloadImages(true);
			canvas.addSprite(0, 0, 160, h * 4, 0, false, 0);
		} else if (layer == 2) {
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			tq = 0;
			tw = 160;
			if (textLists[8 + state[22]].length > 3) {
				tq = 3;
				tw = 143;
				drawListScroll(150, h * 4 + 2, 7, (h * 3) - 4, listScroll, 3, textLists[8 + state[22]].length);
			}
			canvas.setForegroundColor(255, 255, 255);
			for (int i = 0; i < Math.min(textLists[8 + state[22]].length, 3); i++) {
				canvas.addText(tq, (i + 4) * h, tw, h, textLists[8 + state[22]][listScroll + i], 17);
			}
			queueImage(0, 275 + state[22]);
			reloadImages(true);
			canvas.addSprite(0, 0, 160, h * 4, 0, false, 0);
		} else if (layer == 3) {
			canvas.setForegroundColor(236, 198, 105);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(188, 102, 24);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			canvas.addSprite(0, 0 * h, 160, h, 0, 0, 104, 16, 10, false, 0);
			if (state[22] == 0 || state[22] == 1) {
				for (int k = 0; k < 5; k++) {
					// Records for modes 0 and 1 are frames: 8400 / 20 = 420 s, shown as 07:00.
					int seconds = (times[state[22]][k] / 20) % 60;
					int minutes = (times[state[22]][k] / 20) / 60;
					canvas.addSprite(13, (2 + k) * h, 0, h, 0, 68, 9, 11, 9, formatNumber(k + 1, 1, "0"), 10, 0);
					canvas.addSprite(66, (2 + k) * h, 0, h, 0, 68, 9, 11, 9, formatNumber(scores[state[22]][k], 7, "*"), 10, 0);
					canvas.addSprite(133, (2 + k) * h, 0, h, 0, 79, 7, 10, 7, (new StringBuffer()).append("-").append(formatNumber(minutes, 2, "0")).append(" ").append(formatNumber(seconds, 2, "0")).append("x").toString(), 10, 0);
				}
			} else if (state[22] == 2) {
				for (int k = 0; k < 5; k++) {
					canvas.addSprite(13, (2 + k) * h, 0, h, 0, 68, 9, 11, 9, formatNumber(k + 1, 1, "0"), 10, 0);
					canvas.addSprite(66, (2 + k) * h, 0, h, 0, 68, 9, 11, 9, formatNumber(scores[state[22]][k], 7, "*"), 10, 0);

					// Mode 2 records are animal counts, shown as five digits.
					canvas.addSprite(133, (2 + k) * h, 0, h, 0, 79, 7, 10, 7, (new StringBuffer()).append("-").append(formatNumber(times[state[22]][k], 5, "0")).append("x").toString(), 10, 0);
				}
			}
			drawAnimFrame(3);
		} else if (layer == 4) {
			canvas.setForegroundColor(106, 236, 105);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(14, 146, 86);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			canvas.addSprite(0, 0 * h, 160, h, 10, false, 0);
			canvas.setForegroundColor(255, 255, 255);
			String name = "ZOO KEEPER";
			String ver = "0.0.0";
			try {
				// Name and version come from the application properties; the fallbacks stay when a
				// lookup throws.
				name = getAppProperty("MIDlet-Name");
			} catch (Exception ignore) {
			}
			try {
				ver = getAppProperty("MIDlet-Version");
			} catch (Exception ignore) {
			}
			canvas.addText(0, 2 * h, 160, h, name, 17);
			canvas.addText(0, 3 * h, 160, h, texts[20], 17);
			canvas.addText(0, 4 * h, 160, h, texts[21], 17);
			canvas.addText(0, 5 * h, 160, h, ver, 17);
		} else if (layer == 5) {
			canvas.setForegroundColor(236, 198, 105);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			canvas.setForegroundColor(24, 164, 188);
			canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
			canvas.addSprite(0, 0 * h, 160, h, 0, 17, 120, 17, 10, false, 0);
			canvas.addSprite(0, 2 * h, 160, h, 0, 0, 112, 17, 10, false, 0);
			canvas.addSprite(0, 3 * h, 160, h, 0, 34 + 11 * difficulty, 120, 11, 10, false, 0);
			// The text list is drawn only when all of it fits below row 5 in the visible height.
			if ((textLists[2].length * h) < screenHeight - originY - (5 * h)) {
				canvas.setForegroundColor(255, 255, 255);
				int y = 5 * h;
				for (int i = 0; i < textLists[2].length; i++) {
					canvas.addText(0, y + i * h, 160, h, textLists[2][i], 17);
				}
			}
		}
	}

	/**
	 * Animated parts of menu pages: page-turn arrows that bob with state[20], plus a looping
	 * eight-frame picture on page 4 of screen 0, and the ranking header for index 3. The left
	 * arrow is hidden on the first page and the right one on the last: 8, 4 or 11.
	 */
	private final void drawAnimFrame(int index) {
		int h = 20;
		int th = 20;
		int tw = 160;
		if (index == 0) {
			if (state[22] == 4) {
				int fr = state[1];
				// The alternate tile set has an extra picture at 8, so frame 7 draws 8 instead.
				if (flags[10] && state[1] == 7) {
					++fr;
				}
				if (textLists[20 + state[22] * 2 + 1].length <= visibleRows[state[22]]) {
					canvas.addSprite(0, 5 * h, tw, h * 2, 0 + fr * 16, 48, 16, 16, 10, false, 0);
				} else {
					canvas.addSprite(3, 5 * h, 143, h * 2, 0 + fr * 16, 48, 16, 16, 10, false, 0);
				}
				// The picture frame counter wraps at 8.
				state[1] = (state[1] + 1) % 8;
			}
			state[20] = (state[20] + 1) % 8;
			int fr = ((state[20] / 2) % 4);
			fr = (fr == 3) ? 1 : fr;
			canvas.setForegroundColor(120, 180, 0);
			canvas.addFrame(0, 7 * h, 160, h, false, 0);
			if (state[22] > 0) {
				canvas.addSprite(-57 - fr, 7 * h, tw, th, 0, 89, 8, 11, 11, false, 0);
			}
			if (state[22] < 8) {
				canvas.addSprite(57 + fr, 7 * h, tw, th, 8, 89, 8, 11, 11, false, 0);
			}
		} else if (index == 1) {
			state[20] = (state[20] + 1) % 8;
			int fr = ((state[20] / 2) % 4);
			fr = (fr == 3) ? 1 : fr;
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(0, 7 * h, 160, h, false, 0);
			if (state[22] > 0) {
				canvas.addSprite(-57 - fr, 7 * h, tw, th, 0, 89, 8, 11, 10, false, 0);
			}
			if (state[22] < 4) {
				canvas.addSprite(57 + fr, 7 * h, tw, th, 8, 89, 8, 11, 10, false, 0);
			}
		} else if (index == 2) {
			state[20] = (state[20] + 1) % 8;
			int fr = ((state[20] / 2) % 4);
			fr = (fr == 3) ? 1 : fr;
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(0, 7 * h, 160, h, false, 0);
			if (state[22] > 0) {
				canvas.addSprite(-57 - fr, 7 * h, tw, th, 0, 89, 8, 11, 10, false, 0);
			}
			if (state[22] < 11) {
				canvas.addSprite(57 + fr, 7 * h, tw, th, 8, 89, 8, 11, 10, false, 0);
			}
		} else if (index == 3) {
			canvas.setForegroundColor(236, 198, 105);
			canvas.addFrame(0, 1 * h, 160, h, false, 0);
			int fr = ((state[20] / 2) % 4);
			fr = (fr == 3) ? 1 : fr;
			canvas.addSprite(-59 - fr, 1 * h, tw, th, 0, 89, 8, 11, 10, false, 0);
			canvas.addSprite(59 + fr, 1 * h, tw, th, 8, 89, 8, 11, 10, false, 0);
			canvas.addSprite(0, 1 * h, tw, th, 0, 16 + state[22] * 17, 104, 17, 10, false, 0);
		}
	}

	/**
	 * Draws the panels around the board: layer 0 the top bar, 1 the right column, 2 the bottom
	 * bar, 3 the board background and left filler, 4 the left strip. A negative layer draws all of
	 * them. Any exception while drawing is swallowed.
	 */
	private final void drawPanels(int layer, int index) {
		try {

			if (layer == 0 || layer < 0) {
				canvas.setForegroundColor(107, 25, 11);
				canvas.addFrame(-originX, -originY, screenWidth, originY + imageHeight(1), false, 0);
				canvas.addSprite(0, 0, 1, false, 0);
				canvas.addSprite(8, 2, 0, 0, 6, 7, formatNumber(state[4], 7, "0"), 110, 1);
				canvas.addSprite(125, 1, 0, 0, 10, 10, (new StringBuffer()).append("").append(state[6]).toString(), 70, -1);
				// One icon per hint charge in state[38], 13 px apart.
				for (int i = 0; i < state[38]; i++) {
					canvas.addSprite(66 + 13 * i, 0, 179, false, 0);
				}
				canvas.addSprite((160 - imageWidth(157)) / 2, -imageHeight(157), 157, false, 0);
			}

			if (layer == 1 || layer < 0) {
				// The header with the target is drawn on a full redraw or for index 999. Index
				// 0..998 redraws only that kind's row, 999 no rows, and a negative index all
				// eight.
				if (index < 0 || index == 999 || layer < 0) {
					canvas.setForegroundColor(246, 171, 0);
					canvas.addFrame(134, 0 + imageHeight(1), screenWidth - originX - 134, 160 - imageHeight(1) - imageHeight(2), false, 0);
					canvas.addSprite(134, 13, 0, false, 0);
					int q = state[7];
					// Only two digits fit, so the loop keeps the value below 100: 123 shows as 23.
					while (q >= 100) {
						q -= 100;
					}
					canvas.addSprite(144, 16, 0, 0, 7, 9, formatNumber(q, 2, "0"), 50, -1);
				}
				int i0;
				int i1;
				if (index >= 0 && layer >= 0) {
					if (index < 999) {
						i0 = index;
						i1 = index;
					} else {
						i0 = 0;
						i1 = -1;
					}
				} else {
					i0 = 0;
					i1 = 7;
				}
				// Row 7 is a live kind only when flags[2] allows eight kinds; otherwise it shows
				// image 3.
				int lim = 7;
				if (flags[2]) {
					++lim;
				}
				for (int i = i0; i <= i1; i++) {
					if (i < lim) {
						int ic = i;
						ic = flags[10] && i == 7 ? i + 1 : ic;
						// Image 91 + 2k marks a kind that reached its target, 90 + 2k one that is
						// still short.
						if (slotCounts[i] >= state[7]) {
							canvas.addSprite(134, 29 + 14 * i, 91 + ic * 2, false, 0);
						} else {
							canvas.addSprite(134, 29 + 14 * i, 90 + ic * 2, false, 0);
						}
						int q = slotCounts[i];
						while (q >= 100) {
							q -= 100;
						}
						canvas.addSprite(147, 32 + 14 * i, 0, 0, 7, 9, formatNumber(q, 2, "0"), 50, -1);
					} else {
						canvas.addSprite(134, 29 + 14 * i, 3, false, 0);
					}
				}
			}

			if (layer == 2 || layer < 0) {
				canvas.setForegroundColor(246, 171, 0);
				canvas.addFrame(-originX, 160 - imageHeight(2), screenWidth, screenHeight - originY - 160 + imageHeight(2), false, 0);
				canvas.addSprite(0, 146, 2, false, 0);
				int seconds = (state[10] / 20) % 60;
				int minutes = (state[10] / 20) / 60;
				canvas.addSprite(128, 147, 0, 0, 7, 9, (new StringBuffer()).append(formatNumber(minutes, 2, "0")).append("-").append(formatNumber(seconds, 2, "0")).toString(), 50, -1);
				// Under 200 the gauge blinks white on frames where flags[12] is set. A full gauge
				// of 2000 is 120 px wide, so 1000 draws 60 px.
				if (state[11] < 200 && flags[12]) {
					canvas.setForegroundColor(255, 255, 255);
				} else {
					canvas.setForegroundColor(255, 255, 0);
				}
				canvas.addFrame(4, 148, 120 * state[11] / 2000, 7, false, 0);

				canvas.addSprite((160 - imageWidth(158)) / 2, 160, 158, false, 0);
			}
			if (layer == 3 || layer < 0) {
				canvas.setForegroundColor(248, 248, 184);
				canvas.addFrame(0, 13, 134, 133, false, 0);
				canvas.setForegroundColor(246, 171, 0);
				canvas.addFrame(-originX, (0 + imageHeight(1)), originX, 160 - imageHeight(1) - imageHeight(2), false, 0);
			}

			if (layer == 4 || layer < 0) {
				canvas.setForegroundColor(246, 171, 0);
				canvas.addFrame(-originX, 13, originX, 133, false, 0);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Results screen. index 0..2 pick a pose image and run the scrolling text; 3 shows the
	 * two-answer cursor state[17] instead. The extra image shows when no special tile was used
	 * this run and the level is above 10.
	 */
	private void drawResults(int index) {
		canvas.setForegroundColor(126, 19, 4);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		canvas.addSprite(0, 0, 0, false, 0);
		if (scoreText == null) {
			scoreText = formatNumber(state[4], 7, "0");
		}
		canvas.addSprite(67, (160 - 17), 90, 14, 0, 0, 10, 10, 10, scoreText, 70, 0);
		int offset = 0;
		if (index <= 2) {
			canvas.setForegroundColor(0, 0, 0);
			int x = 140;
			// The text starts at the right edge of a 140 px clip and moves 3 px left per call.
			// Once it has moved past the clip width plus its own width, it restarts.
			canvas.addText(10 + x - scrollOffset, (18 - offset) + 8, scrollText[0], 17, 10, 0, x, 160);
			scrollOffset += 3;
			if (scrollOffset > (x + fonts[17].stringWidth(scrollText[0]))) {
				scrollOffset = 0;
			}
		} else {
			canvas.addSprite(7 + (state[17] % 2) * 81, (18 - offset) + 5 + (state[17] / 2) * 14, 0, 0, 10, 10, 10, false, 0);
			canvas.addSprite(21, (18 - offset) + 5, 11, state[17] == 0 ? 0 : 10, 48, 10, 10, false, 0);
			canvas.addSprite(99, (18 - offset) + 5, 59, state[17] == 1 ? 0 : 10, 53, 10, 10, false, 0);
		}
		if (index == 0) {
			canvas.addSprite(67, 51 - offset, 3, false, 0);
		} else if (index == 1) {
			canvas.addSprite(110, 28 - offset, 1, false, 0);
		} else if (index >= 2) {
			canvas.addSprite(51, 97 - offset, 2, false, 0);
		}
		if (!flags[1] && state[6] > 10) {
			canvas.addSprite(104, 69 - offset, 5, false, 0);
		}
	}

	/**
	 * Pause page: match count state[15], animals state[16], time (mode 2 has its own label), and
	 * the answer image picked by state[17].
	 */
	private final void drawPauseScreen() {
		int h = 20;
		int lineNo = 2;
		canvas.setForegroundColor(120, 180, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		canvas.setForegroundColor(17, 100, 0);
		canvas.addFrame(-originX, -originY, screenWidth, originY + h, false, 0);
		canvas.setForegroundColor(255, 153, 0);


		canvas.addText(0, 0 * h, 160, h, texts[15], 17);
		canvas.setForegroundColor(255, 255, 255);
		canvas.addText(0, lineNo * h, 160, h, (new StringBuffer()).append(texts[16]).append(formatNumber(state[15], 7, " ")).toString(), 17);
		lineNo++;
		canvas.addText(0, lineNo * h, 160, h, (new StringBuffer()).append(texts[17]).append(formatNumber(state[16], 7, " ")).toString(), 17);
		lineNo++;


		int seconds = (state[10] / 20) % 60;
		int minutes = (state[10] / 20) / 60;

		String label;
		if (state[23] != 2) {
			label = (new StringBuffer()).append(texts[18]).append("     ").toString();
		} else {
			label = (new StringBuffer()).append(texts[19]).append("     ").toString();
		}
		label = (new StringBuffer()).append(label).append(formatNumber(minutes, 2, "0")).append(":").append(formatNumber(seconds, 2, "0")).toString();
		canvas.addText(0, lineNo * h, 160, h, label, 17);
		lineNo++;
		lineNo++;


		canvas.addSprite(0, lineNo * h, 160, h, 28 + state[17], false, 0);
	}

	/**
	 * Bonus animation after clearing level 6, one step of state[3] per frame. kind is the cleared
	 * level's bonus kind and picks one of nine picture routines. The icon drops in over steps
	 * 0..19, the score slides up over 20..39, the rank settles over 40..59, and after step 80 the
	 * rank rises 10 px per step.
	 */
	private final void drawAnimation(int mode, int kind) {
		int iconY = 10;
		int scoreY = 138;
		int rankY = 124;
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		canvas.addSprite(0, 0, 187, false, 0);
		if (state[3] < 20) {
			// Per-step y offsets for the dropping icon; past the table it stays at its base y.
			int[] aq = {153, 139, 126, 113, 99, 86, 73, 59, 46, 33, 19, 6, -1, 1, -1, 0};
			if (state[3] < aq.length) {
				iconY += aq[state[3]];
			}
		} else if (state[3] < 40) {
			scoreY += 20 - (state[3] - 20);
		} else if (state[3] < 60) {
			int[] aq = {35, 32, 29, 25, 22, 19, 15, 12, 9, 5, 2, 0, 1, -1, 1, 0};
			if (state[3] - 40 < aq.length) {
				rankY += aq[state[3] - 40];
			}
		}
		if (state[3] > 80) {
			rankY -= (state[3] - 80) * 10;
		}
		// q changes every 10 steps, and its parity makes most pictures blink.
		int q = state[3] / 10;
		if (kind == 0) {
			if (q % 2 == 1) {
				canvas.addSprite(34, 42, 185, false, 0);
			}
		} else if (kind == 1) {
			if (state[3] < 80) {
				if (q % 2 == 0) {
					canvas.addSprite(0, 37, 45, 101, 17, 19, 185, false, 0);
				} else {
					canvas.addSprite(46, 36, 0, 0, 63, 101, 185, false, 0);
					canvas.addSprite(105, 4, 27, 101, 18, 20, 185, false, 0);
				}
			} else {
				canvas.addSprite(47, 30, 63, 0, 63, 106, 185, false, 0);
				canvas.addSprite(67, 0, 0, 101, 27, 26, 185, false, 0);
			}
		} else if (kind == 2) {
			if ((state[3] % 15) == 0 || (state[3] % 18) == 0) {
				canvas.addSprite(62, 48, 0, 37, 19, 22, 185, false, 0);
			}
			if (((state[3] / 2) % 2) == 1) {
				canvas.addSprite(8, 51, 0, 0, 26, 37, 185, false, 0);
			}
		} else if (kind == 3) {
			if (q % 2 != 0) {
				canvas.addSprite(0, 0, 0, 0, 134, 138, 185, false, 0);
			}
			canvas.addSprite(133, 160 - (state[3] % 100) * 3, 58, 138, 23, 23, 185, false, 0);
			canvas.addSprite(13 - (state[3] / 10), 160 - ((state[3] % 100) * 3), 0, 138, 58, 58, 185, false, 0);
			if (((state[3] / 20) % 2) == 0) {
				canvas.addSprite(120 - (state[3] % 20), 160 + 80 - ((state[3] % 100) * 3), 0, 138, 58, 58, 185, false, 0);
			} else {
				canvas.addSprite(120 - 13 + (state[3] % 20), 160 + 80 - ((state[3] % 200) * 3), 0, 138, 58, 58, 185, false, 0);
			}
		} else if (kind == 4) {
			if (state[3] < 80) {
				if (q % 2 == 1) {
					canvas.addSprite(32, 33, 0, 0, 101, 117, 185, false, 0);
				}
			} else {
				canvas.addSprite(8, 0, 101, 0, 138, 149, 185, false, 0);
			}
		} else if (kind == 5) {
			if (state[3] < 80) {
				if (q % 2 == 1) {
					canvas.addSprite(48, 68, 0, 0, 72, 52, 185, false, 0);
				}
			} else {
				canvas.addSprite(44, 30, 72, 0, 80, 102, 185, false, 0);
			}
		} else if (kind == 6) {
			int start = 10;
			if (state[3] >= start && state[3] < 20) {
				int qe = 20 - start;
				canvas.addSprite(0 - 136 * (qe - (state[3] - start)) / qe, 31, 0, 0, 136, 111, 182, false, 0);
			} else if (state[3] >= 20) {
				canvas.addSprite(0, 31, 0, 0, 132, 111, 185 - ((q % 2) * 3), false, 0);
			}
		} else if (kind == 7) {
			if (q % 2 == 1) {
				canvas.addSprite(58, 35, 0, 0, 55, 81, 185, false, 0);
			}
			canvas.addSprite(0 + state[3] + 0, (-13 + state[3] * 2), 0, 81, 24, 24, 185, false, 0);
			canvas.addSprite(0 + 86 + state[3], (-39 + state[3] * 2), 24, 81, 19, 20, 185, false, 0);
			canvas.addSprite(0 + 66 + (-state[3]), (-66 + state[3] * 2), 25, 101, 15, 15, 185, false, 0);
			canvas.addSprite(0 + 186 - state[3], (-119 + state[3] * 2), 0, 81, 24, 24, 185, false, 0);
			canvas.addSprite(0 + 146 - state[3] / 2, (6 + state[3] * 2), 20, 105, 5, 5, 185, false, 0);
			canvas.addSprite(0 + state[3] - 26, (-93 + state[3] * 2), 15, 105, 5, 4, 185, false, 0);
			canvas.addSprite(0 + 146, (6 + 29), 12, 105, 3, 3, 185, false, 0);
		} else if (kind == 8) {
			if (q % 2 == 1) {
				canvas.addSprite(35, 27, 185, false, 0);
			}
		}
		canvas.addSprite(14, iconY, 186, false, 0);
		if (state[3] >= 20) {
			canvas.addSprite(66, scoreY, 90, 18, 0, 0, 12, 18, 12, formatNumber(state[4], 7, "0"), 183, 0);
		}
		if (state[3] >= 40) {
			canvas.addSprite(13, 0 + rankY + 12, 0, 10 + bonusTier * 12, 57, 12, 184, false, 0);
			canvas.addSprite(13, 0 + rankY, 0, 0, 57, 10, 184, false, 0);
		}
		canvas.setForegroundColor(0, 0, 0);
		// Black bars around the 160x160 area cover sprites that moved outside it.
		canvas.addFrame(-originX, -originY, originX, screenHeight, false, 0);
		canvas.addFrame(160, -originY, screenWidth - originX - 160, screenHeight, false, 0);
		canvas.addFrame(-originX, -originY, screenWidth, originY, false, 0);
		canvas.addFrame(-originX, 160, screenWidth, screenHeight - originY - 160, false, 0);
	}

	/**
	 * Draws a banner over the board. index 1 is the level intro with level number, bonus kind
	 * picture and target; 2, 3 and 4 are single pictures. With start set, the needed images are
	 * bound and loaded first, so callers pass true on the first frame and false afterwards.
	 */
	private final void drawCurtain(int index, boolean start) {
		if (index == 1) {
			if (start) {
				queueImage(7, 209);
				int gr = state[8];
				if (flags[10] && gr == 7) {
					++gr;
				}
				// Kind picture at 106 + 10 * kind; the alternate set moves kind 7 to 8.
				queueImage(8, 106 + gr * 10);
				if (flags[2]) {
					if (flags[10]) {
						queueImage(9, 18);
					} else {
						queueImage(9, 15);
					}
				} else {
					queueImage(9, 14);
				}
				reloadImages(true);
			}
			canvas.addSprite(3, 89, 128, 0, 9, false, 0);
			// Levels of 10 and above shift the label and number left.
			if (state[6] < 10) {
				canvas.addSprite(-9, 47, 128, 0, 0, 0, 65, 24, 7, false, 0);
				canvas.addSprite(23 + 14, 47, 128, 0, 0, 24, 17, 24, 17, (new StringBuffer()).append("").append(state[6]).toString(), 7, 0);
			} else {
				canvas.addSprite(-16 + 3, 47, 128, 0, 0, 0, 65, 24, 7, false, 0);
				canvas.addSprite(21 + 14, 47, 128, 0, 0, 24, 17, 24, 17, (new StringBuffer()).append("").append(state[6]).toString(), 7, 0);
			}
			canvas.addSprite(87, 111, 8, false, 0);

			canvas.addSprite(3, 102 - 17, 128, 0, 0, 0, 10, 10, 10, (new StringBuffer()).append("-").append(state[7]).toString(), 70, 0);
		} else if (index == 2) {
			if (start) {
				queueImage(7, 222);
				reloadImages(true);
			}
			canvas.addSprite(3, 6 + 10, 128, 128, 7, false, 0);
		} else if (index == 3) {
			if (start) {
				queueImage(7, 224);
				reloadImages(true);
			}
			canvas.addSprite(3, 6 + 10, 128, 128, 7, false, 0);
		} else if (index == 4) {
			if (start) {
				queueImage(7, 223);
				reloadImages(true);
			}
			canvas.addSprite(3, 6 + 10, 128, 128, 7, false, 0);
		}
	}

	/**
	 * Prepares a level: loads play images, decides the kinds in play and the bonus kind, fills a
	 * new board and sets the target. Level 1 also resets the whole run; later levels queue a 666
	 * gauge refill instead. Ends in phase 10 with state[1] at 0.
	 */
	private final void startLevel() {
		loadScreenImages(0, true);
		if (state[23] == 1) {
			// Mode 1 uses eight kinds on even levels; the other modes from level 7 on.
			flags[2] = state[6] % 2 == 0;
		} else {
			flags[2] = state[6] >= 7;
		}
		state[8] = pickTile(true);
		state[9] = 60 + randomInt(120);
		setShowHints(false);
		selectSlot(-1);
		fillBoard();
		// Mode 1 needs 100 of one kind. The other modes need level + 2 of every kind, such as 5 at
		// level 3, counted from zero each level.
		if (state[23] == 1) {
			state[7] = 100;
		} else {
			state[7] = state[6] + 2;
			for (int i = 0; i < 8; i++) {
				slotCounts[i] = 0;
			}
		}
		if (state[6] == 1) {
			state[14] = 0;
			flags[0] = false;
			flags[1] = false;
			state[15] = 0;
			state[16] = 0;
			state[11] = 2000;
			hintsUsed = 0;
			state[38] = 2;
			flags[14] = false;
			hintShowing = false;
			// Mode 2 counts down from 6000 frames (05:00); the others count up from 0.
			if (state[23] == 2) {
				state[10] = 20 * 300;
			} else {
				state[10] = 0;
			}
			if (state[23] == 1) {
				for (int i = 0; i < 8; i++) {
					slotCounts[i] = 0;
				}
			}
			setHighlight(false);
		} else {
			state[12] = 666;
			// Mode 1 keeps progress toward 100 across levels and resets only a kind that reached
			// it.
			if (state[23] == 1) {
				for (int i = 0; i < 8; i++) {
					if (slotCounts[i] >= state[7]) {
						slotCounts[i] = 0;
					}
				}
			}
		}
		drawPanels(-1, 0);
		state[0] = 10;
		state[1] = 0;
		state[18] = -1;
	}

	/**
	 * Moves any score still counting up into the total at once, capped at 9,999,999, and files it.
	 * Mode 2 files animals collected; the other modes file the frame count in state[10].
	 */
	private final void commitScore() {
		if (state[5] > 0) {
			state[4] += state[5];
			state[5] = 0;
			if (state[4] > 9999999) {
				state[4] = 9999999;
			}
		}
		if (state[23] == 2) {
			recordScore(state[4], state[16]);
		} else {
			recordScore(state[4], state[10]);
		}
	}

	/**
	 * Takes the first free entry of the pool. With all 40 busy, the effect is dropped.
	 */
	private final void addEffect(int type, int c, int r, int arg) {
		for (int i = 0; i < 40; i++) {
			if (effectTypes[i] == 0) {
				effectTypes[i] = type;
				effectData[i][0] = 0;
				effectData[i][1] = c;
				effectData[i][2] = r;
				effectData[i][3] = arg;
				break;
			}
		}
	}

	/**
	 * Advances the screen phase in state[0] by one frame. Below 10000 it handles full redraws, key
	 * repeat, score and gauge counting, board updates, effects and the clock; from 10000 up it
	 * serves the title and menu screens. Many phases do one-time setup when state[1] is 0 and
	 * count frames in state[1] to move on.
	 */
	public void tickPlay() {
		if (state[0] < 10000) {
			if (flags[3]) {
				redrawScreen();
				flags[3] = false;
			}
			// A newly held key starts the counter at -4, so the first repeat comes after 6 frames
			// and later ones every 2.
			if (state[18] >= 0) {
				state[19]++;
				if (state[19] >= 2) {
					state[19] = 0;
					handleKey(state[18]);
				}
			}
			if (state[0] >= 20 && state[0] <= 80) {
				// Pending score flows into the shown score one step per frame, the step being
				// 10000, 1000, 100, 10 or 1 by size. 12345 takes one step of 10000, two of 1000,
				// three of 100, four of 10 and five of 1.
				if (state[5] > 0) {
					if (state[5] > 10000) {
						state[4] += 10000;
						state[5] -= 10000;
					} else if (state[5] > 1000) {
						state[4] += 1000;
						state[5] -= 1000;
					} else if (state[5] > 100) {
						state[4] += 100;
						state[5] -= 100;
					} else if (state[5] > 10) {
						state[4] += 10;
						state[5] -= 10;
					} else {
						++state[4];
						--state[5];
					}
					if (state[4] > 9999999) {
						state[4] = 9999999;
					}
					// The first time the score passes 50000 in a run, one extra hint charge is
					// given.
					if (!flags[14] && state[4] > 50000) {
						playEffect(19);
						++state[38];
						flags[14] = true;
					}
					dirtyTop = true;
				}
				// The gauge refill is paid out at 100 per frame and capped at 2000, so a
				// three-tile match (300) takes three frames.
				if (state[12] > 0) {
					if (state[12] > 100) {
						state[11] += 100;
						state[12] -= 100;
					} else {
						state[11] += state[12];
						state[12] = 0;
					}
					if (state[11] > 2000) {
						state[11] = 2000;
					}
					dirtyBottom = true;
				}
				updateBoard();
			}
			for (int i = 0; i < 40; i++) {
				if (effectTypes[i] == 1) {
					// Popups last 10 frames; then their area is queued for repaint, at 8 px per
					// character, so 180 needs 24 px.
					if (effectData[i][0] >= 10) {
						effectTypes[i] = 0;

						String s = (new StringBuffer()).append("").append(effectData[i][3]).toString();
						int width = 0;
						for (int j = 0; j < s.length(); j++) {
							width += 8;
						}
						addDirtyRect(16 * effectData[i][1] + boardLeft + (16 - width) / 2, 16 * effectData[i][2] + boardTop + (16 - imageHeight(140)) / 2, width, imageHeight(140));
					}
					effectData[i][0]++;
				} else if (effectTypes[i] == 3) {
					if (effectData[i][0] >= 10) {
						effectTypes[i] = 0;

						String s = (new StringBuffer()).append("").append(effectData[i][3]).append("-").toString();
						int width = 0;
						for (int j = 0; j < s.length(); j++) {
							width += 8;
						}
						// The doubled popup has a trailing '-' and 4 more pixels, so 180- needs 36
						// px.
						width += 4;
						addDirtyRect(16 * effectData[i][1] + boardLeft + (16 - width) / 2, 16 * effectData[i][2] + boardTop + (16 - imageHeight(140)) / 2, width, imageHeight(140));
					}
					effectData[i][0]++;
				} else if (effectTypes[i] == 4) {
					// t = age / 2. The flash lasts until t reaches 7, or 14 frames, and then frees
					// hintShowing for the next use of key 1.
					int t = effectData[i][0] / 2;
					if (t == 0 || t == 2 || t == 4 || t == 6) {
						addDirtyRect(16 * effectData[i][1] + boardLeft - 4, 16 * effectData[i][2] + boardTop - 4, 24, 24);
					} else if (t == 3) {
						addDirtyRect(16 * effectData[i][1] + boardLeft - 4, 16 * effectData[i][2] + boardTop - 4, 24, 24);
					} else if (t != 1 && t != 5) {
						effectTypes[i] = 0;
						hintShowing = false;
					}
					effectData[i][0]++;
				}
			}
			// Dirty areas are repainted only in play phases and not while a tick request is
			// pending; popups are drawn on top afterwards.
			if (!flags[11] && state[0] >= 20 && state[0] <= 80) {
				drawDirtyRegions();
			}
			for (int i = 0; i < 40; i++) {
				if (effectTypes[i] == 1) {
					if (!flags[11]) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft, 16 * effectData[i][2] + boardTop, 16, 16, 0, 0, 12, 12, 8, (new StringBuffer()).append("").append(effectData[i][3]).toString(), 140, 0);
					}
				} else if (effectTypes[i] == 3) {
					if (!flags[11]) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft, 16 * effectData[i][2] + boardTop, 16, 16, 0, 0, 12, 12, 8, (new StringBuffer()).append("").append(effectData[i][3]).append("-").toString(), 140, 0);
					}
				} else if (effectTypes[i] == 4) {
					// The flash image grows and shrinks with t: 18 px at 2, 20 px at 0, 3 and 6,
					// 22 px at 4, and 24 px at 1 and 5.
					int t = effectData[i][0] / 2;
					int ty = effectData[i][3];
					if (flags[10] && ty == 7) {
						++ty;
					}
					if (t == 2) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft - 2, 16 * effectData[i][2] + boardTop - 2, 18 * ty, 0, 18, 18, 170, false, 0);
					} else if (t == 0 || t == 3 || t == 6) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft - 2, 16 * effectData[i][2] + boardTop - 2, 20 * ty, 0, 20, 20, 171, false, 0);
					} else if (t == 4) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft - 3, 16 * effectData[i][2] + boardTop - 3, 22 * ty, 0, 22, 22, 172, false, 0);
					} else if (t == 1 || t == 5) {
						canvas.addSprite(16 * effectData[i][1] + boardLeft - 4, 16 * effectData[i][2] + boardTop - 4, 24 * ty, 0, 24, 24, 173, false, 0);
					}
				}
			}
			// The clock and gauge drain run only while playing (30) or resolving matches (60).
			if (state[0] == 30 || state[0] == 60) {
				if (state[23] == 2) {
					state[10]--;
					if (state[10] < 0) {
						state[10] = 0;
					}
				} else {
					++state[10];
					// Time counting up wraps to 0 at 120000 frames, 100 minutes.
					if (state[10] >= 20 * 6000) {
						state[10] = 0;
					}
				}
				// Drain per frame is 2 + 3 * level / 10, doubled while the gauge is above 400, and
				// raised 5 or 10 percent at levels 11 and 12. Level 5 drains 3, or 6 above 400.
				// Level 12 above 400 drains 5 * 2 = 10, then 11.
				int drain = 2 + (state[6] * 3) / 10;
				if (state[11] > 400) {
					drain *= 2;
				}
				if (state[6] == 11) {
					drain = (drain * 105) / 100;
				}
				if (state[6] == 12) {
					drain = (drain * 110) / 100;
				}
				state[11] -= drain;
				if (state[11] <= 0) {
					state[11] = 0;
				}
				dirtyBottom = true;
				// A low gauge shakes more tiles each frame: 1 under 400, 11 under 200, 41 under
				// 100.
				if (state[11] < 400) {
					shakeTiles(1);
					playEffect(7);
				}
				if (state[11] < 200) {
					shakeTiles(10);
				}
				if (state[11] < 100) {
					shakeTiles(30);
				}
			}
		} else {
			// Menu screens redraw fully only on request: the title from 11030 on, and menu pages
			// with layer (phase - 10000) / 100.
			if (flags[3]) {
				canvas.setForegroundColor(0, 0, 0);
				canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
				if (state[0] >= 11000) {
					if (state[0] >= 11030) {
						drawScreen(0);
					}
				} else if (state[0] >= 10010 && state[0] <= 10510) {
					drawMenuLevels((state[0] - 10000) / 100);
				}
				flags[3] = false;
			}
		}
		if (state[0] == 0) {
			// Phase 0: the first frame shows the wait text and starts loading play images. Later
			// frames wait for loadProgress to reach 100, then build and place the board and move
			// to phase 10.
			if (state[1] == 0) {
				stopMusicSlots();
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				canvas.setForegroundColor(0, 0, 0);
				canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
				canvas.setForegroundColor(255, 255, 255);
				canvas.addText(0, 0, 160, 160, waitText, 17);
				loadScreenImages(0, false);
				state[1] = 1;
				state[2] = 0;
				refresh();
			} else if (state[1] == 1) {
				int progress = loadProgress();
				// Progress bar rule shared by every loading phase: after 20 frames with progress
				// at 50 or less, state[2] becomes -1 and the bar is drawn each frame. If loading
				// passes 50 first, no bar appears.
				if (state[2] >= 0) {
					if (state[2] >= 20 && progress <= 50) {
						state[2] = -1;
					} else {
						state[2]++;
					}
				}
				if (state[2] == -1) {
					drawProgress(progress);
				}
				if (progress >= 100) {

					createBoard();

					boardLeft = 3;
					// The 128x128 board starts at (3, 16).
					boardTop = 16;

					resetBoard();

					state[0] = 10;
				}


			}
		} else if (state[0] == 10) {

			// Phase 10 starts a run at level 1 with a zero score and plays the track for the game
			// mode.
			state[4] = 0;
			state[5] = 0;
			state[12] = 0;
			state[6] = 1;
			startLevel();
			state[0] = 20;
			state[1] = 0;

			drawCurtain(1, true);
			if (state[23] == 0) {
				startSound(1, true);
			} else if (state[23] == 1) {
				startSound(3, true);
			} else {
				startSound(4, true);
			}
		} else if (state[0] == 20) {

			// Phase 20 shows the intro for 40 frames, then draws the panels and brings the tiles
			// in. Play starts 20 frames later, through phase 21.
			drawCurtain(1, false);
			state[1]++;
			if (state[1] == 40) {
				drawPanels(-1, 0);
				initBoard();

				playEffect(15);

				state[0] = 21;
				state[1] = 0;

			}
		} else if (state[0] == 21) {
			state[1]++;
			if (state[1] > 20) {
				setMenuItem(0, 5);
				setHighlight(true);
				state[0] = 30;
			}
		} else if (state[0] == 30) {

			// The run ends when the gauge is empty or, in mode 2, the time is out.
			if (state[11] == 0 || (state[23] == 2 && state[10] == 0)) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[0] = 80;
				state[1] = 0;
			}
		} else if (state[0] == 40) {
			// Phase 40 follows a reshuffle: tiles drop out while curtain 4 shows for 40 frames.
			// Phase 50 then refills the board and brings the tiles back over 20 frames.
			if (state[1] == 0) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				dropAll();
				setHighlight(false);
				drawCurtain(4, true);
			}
			drawCurtain(4, false);
			state[1]++;
			if (state[1] >= 40) {
				drawPanels(3, 0);
				state[0] = 50;
				state[1] = 0;
			}
		} else if (state[0] == 50) {
			if (state[1] == 0) {
				fillBoard();
				initBoard();
			}
			state[1]++;
			if (state[1] >= 20) {
				setMenuItem(0, 5);
				setHighlight(true);
				state[0] = 30;
			}
		} else if (state[0] == 70) {
			// Phase 70, level clear. The clear bonus is gauge * 1000 / 2000, so a full gauge gives
			// 1000, plus level * 3000 in mode 1.
			if (state[1] == 0) {
				dropAll();
				setHighlight(false);


				playEffect(12);

				state[5] += (state[11] * 1000) / 2000;
				if (state[23] == 1) {
					state[5] += state[6] * 3000;
				}
				drawCurtain(2, true);
				state[3] = 0;
				lastKind = state[8];
			}
			drawCurtain(2, false);
			state[1]++;
			if (state[1] >= 40) {
				// After level 6, phase 170 plays the bonus animation. It comes back here with
				// state[3] above 120 and state[1] still at 40 or more, so this pass skips it and
				// goes on to the next level.
				if (state[6] == 6 && state[3] == 0) {


					state[0] = 170;
					if (state[5] > 0) {
						state[4] += state[5];
						state[5] = 0;
						if (state[4] > 9999999) {
							state[4] = 9999999;
						}
					}
					// The bonus is 10000, plus 20000 with no hints used, plus another 20000 if the
					// best combo also reached 5, so at most 50000.
					state[5] = 10000;
					bonusTier = 0;
					if (hintsUsed == 0) {
						state[5] += 20000;
						bonusTier = 1;
						if (state[14] >= 5) {
							state[5] += 20000;
							bonusTier = 2;
						}
					}

					// Images 185 and 187 depend on the cleared bonus kind; kind 6 also needs image
					// 182 for its slide-in.
					queueImage(183, 367);
					queueImage(184, 368);
					queueImage(186, 369);
					queueImage(187, 370 + lastKind);
					queueImage(185, 380 + lastKind);
					if (lastKind == 6) {
						queueImage(182, 389);
					}
					reloadImages(true);
					return;
				}
				clearImages(182, 187);
				drawPanels(3, 0);
				if (state[6] < 99) {
					++state[6];
				}
				// Outside mode 1, a level above 12 ends the run: the score is filed here and
				// screen 2 opens.
				if (state[6] >= 13 && state[23] != 1) {
					commitScore();
					stopMusicSlots();
					showScreen(2);
					return;
				}
				startLevel();
				state[0] = 20;
				state[1] = 0;
				drawCurtain(1, true);
			}
		} else if (state[0] == 80) {

			stopMusicSlots();


			// Phase 80, end of run: tiles scatter for 60 frames, with curtain 3 while the clock is
			// at zero or below.
			if (state[1] == 0) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				setHighlight(false);
				if (state[10] <= 0) {
					drawCurtain(3, true);
				}
				scatterAll();

				playEffect(6);
			}
			++state[1];
			if (state[1] < 60) {
				if (state[10] <= 0) {
					drawCurtain(3, false);
				}
			} else if (state[1] >= 60) {
				state[0] = 90;
				state[1] = 0;
			}
		} else if (state[0] == 90) {

			if (state[1] == 0) {
				// The score is filed unless phase 70 already filed it when the level went above 12
				// outside mode 1.
				if (state[6] < 13 || state[23] == 1) {
					commitScore();
				}
				canvas.setForegroundColor(0, 0, 0);
				canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
				if (flags[0]) {
					loadScreenImages(4, true);
				} else if ((state[14] + 1) >= 6) {
					loadScreenImages(3, true);
				} else {
					loadScreenImages(1, true);
				}
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[1] = 1;
				state[2] = 0;
				if (state[6] < 13 || state[23] == 1) {
					stopMusicSlots();
				}
			} else {
				int progress = loadProgress();
				if (state[2] >= 0) {
					if (state[2] >= 20 && progress <= 50) {
						state[2] = -1;
					} else {
						state[2]++;
					}
				}
				if (state[2] == -1) {
					drawProgress(progress);
				}
				if (progress >= 100) {
					setMenuItem(0, 3);
					canvas.setForegroundColor(0, 0, 0);
					canvas.addFrame(0, 0, 160, 160, false, 0);
					int i = state[6];
					if (i >= 12) {
						i = 12;
					}
					// Picks one of seven texts per level, with levels above 12 sharing level 12's
					// group. Level 1 gives 23 + randomInt(7); level 3 gives 37 + randomInt(7).
					i = (i - 1) * 7 + randomInt(7) + 23;
					scrollText[0] = "";
					scrollText[1] = "";
					scrollText[0] = texts[i];
					state[1] = 0;
					state[2] = 0;
					state[3] = 0;
					state[0] = 100;
					scrollOffset = 0;
					scoreText = null;
					if (state[6] < 13 || state[23] == 1) {
						startSound(2, false);
					}

				}
			}
		} else if (state[0] == 100) {

			state[1]++;
			// The pose counter advances every 2 frames, and its values 0, 1, 2, 3 draw poses 2, 0,
			// 1, 0.
			if (state[1] % 2 == 0) {
				state[2] = (state[2] + 1) % 4;
			}
			if (state[2] == 0) {
				drawResults(2);
			} else if (state[2] == 1 || state[2] == 3) {
				drawResults(0);
			} else if (state[2] == 2) {
				drawResults(1);
			}
			// handleKey sets state[3] on key 20 or 40, which moves on to the answer choice in
			// phase 110.
			if (state[3] != 0) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[17] = 0;
				state[0] = 110;
				drawResults(3);
			}
		} else if (state[0] == 110) {
			drawResults(3);

		} else if (state[0] == 140) {
			drawPauseScreen();
		} else if (state[0] == 150) {
			showScreen(-1);
			return;
		} else if (state[0] == 160) {
			showScreen(-2);
			return;
		} else if (state[0] == 170) {

			drawAnimation(0, lastKind);
			state[3]++;
			// After step 60 the bonus counts into the score in the same steps as during play;
			// after step 120 the phase returns to 70.
			if (state[3] > 60 && state[5] > 0) {
				if (state[5] > 10000) {
					state[4] += 10000;
					state[5] -= 10000;
				} else if (state[5] > 1000) {
					state[4] += 1000;
					state[5] -= 1000;
				} else if (state[5] > 100) {
					state[4] += 100;
					state[5] -= 100;
				} else if (state[5] > 10) {
					state[4] += 10;
					state[5] -= 10;
				} else {
					++state[4];
					--state[5];
				}
				if (state[4] > 9999999) {
					state[4] = 9999999;
				}
			}
			if (state[3] > 120) {
				state[0] = 70;
				canvas.setForegroundColor(0, 0, 0);
				canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			}
		} else if (state[0] == 11000) {
			// Phase 11000 opens the title: the key-sequence progress and alternate tiles reset,
			// title images start loading, and 11010 waits for them.
			flags[10] = false;
			state[21] = 0;
			setMenuItem(0, 0);
			setMenuItem(1, 0);
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			stopMusicSlots();

			loadScreenImages(2, true);
			state[0] = 11010;
			state[1] = 0;
			state[2] = 0;
		}
		if (state[0] == 11010) {
			int progress = loadProgress();
			if (state[2] >= 0) {
				if (state[2] >= 20 && progress <= 50) {
					state[2] = -1;
				} else {
					state[2]++;
				}
			}
			if (state[2] == -1) {
				drawProgress(progress);
			}
			state[1]++;
			// Once loading is done, and after at least 40 frames when flags[13] is set, the title
			// track starts and phase 11030 animates the title.
			if (progress >= 100 && (!flags[13] || state[1] >= 10 * 4)) {
				delay(200L);
				flags[13] = false;
				setMenuItem(0, 1);
				setMenuItem(1, 0);
				startSound(0, true);
				state[20] = 0;
				state[0] = 11030;
				drawScreen(0);
			}
		} else if (state[0] == 11030) {
			state[20] = (state[20] + 1) % 8;
			drawScreen(1);
		} else if (state[0] == 10900) {
			stopMusicSlots();
			setMenuItem(0, 0);
			setMenuItem(1, 0);
			canvas.setForegroundColor(0, 0, 0);
			canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
			loadScreenImages(5, true);
			canvas.blockInputBriefly();
			discardInput();
			state[0] = 10910;
			state[2] = 0;
			refresh();
		}
		if (state[0] == 10910) {
			int progress = loadProgress();
			if (state[2] >= 0) {
				if (state[2] >= 20 && progress <= 50) {
					state[2] = -1;
				} else {
					state[2]++;
				}
			}
			if (state[2] == -1) {
				drawProgress(progress);
			}
			if (progress >= 100) {
				delay(200L);
				// A menu screen opens at 10000 + mode * 100; mode 3 gives 10300, whose first frame
				// draws the page and moves to 10310.
				state[0] = 10000 + state[37] * 100;
				state[22] = 0;
				// Modes 0 and 3 play track 1; the others play track 5.
				if (state[37] != 0 && state[37] != 3) {
					startSound(5, true);
					canvas.blockInputBriefly();
					discardInput();
				} else {
					startSound(1, true);
					canvas.blockInputBriefly();
					discardInput();
				}
			}

		}
		if (state[0] == 10000) {
			setMenuItem(0, 6);
			drawMenuLevels(0);
			state[0] = 10010;
			state[20] = 0;
		} else if (state[0] == 10010) {
			drawAnimFrame(0);
		} else if (state[0] == 10100) {
			setMenuItem(0, 6);
			drawMenuLevels(1);
			state[0] = 10110;
			state[20] = 0;
		} else if (state[0] == 10110) {
			drawAnimFrame(1);
		} else if (state[0] == 10200) {
			setMenuItem(0, 4);
			drawMenuLevels(2);
			state[0] = 10210;
			state[20] = 0;
		} else if (state[0] == 10210) {
			drawAnimFrame(2);
		} else if (state[0] == 10300) {
			setMenuItem(0, 6);
			drawMenuLevels(3);
			state[0] = 10310;
			state[20] = 0;
		} else if (state[0] == 10310) {
			state[20] = (state[20] + 1) % 8;
			drawAnimFrame(3);
		} else if (state[0] == 10400) {
			setMenuItem(0, 6);
			drawMenuLevels(4);
			state[0] = 10410;
		} else if (state[0] == 10500) {
			setMenuItem(0, 6);
			drawMenuLevels(5);
			state[0] = 10510;
		}
		// Panels flagged this frame are redrawn last, over any board repaint, and only when no
		// tick request is pending.
		if (state[0] < 10000) {
			if (!flags[11]) {
				if (dirtyTop) {
					drawPanels(0, 0);
					dirtyTop = false;
				}
				if (dirtyBottom) {
					drawPanels(2, 0);
					dirtyBottom = false;
				}
				if (dirtyRight) {
					drawPanels(1, -1);
					dirtyRight = false;
				}
				if (dirtyLeft) {
					drawPanels(4, 0);
					dirtyLeft = false;
				}
			}
		}
	}

	/**
	 * Game key handler for the title, menu, play, pause and results screens, chosen by state[0];
	 * tickPlay also calls it for auto-repeat. Key 44 toggles sound on any screen and stores the
	 * new flags.
	 */
	public void handleKey(int keyCode) {
		if (keyCode == 44) {
			toggleSound();
			saveValue(1, soundEnabled ? 1 : 0);
			saveValue(2, effectsEnabled ? 1 : 0);
			canvas.blockInputBriefly();
			discardInput();
		}
		boolean sequenceDone = false;
		// Any key from phase 11000 up is checked against cheatKeys. A wrong key parks state[21] at
		// 9999, so no later key counts until phase 11000 resets it. The key that completes the
		// sequence plays effect 12, and its row-switch sound is skipped.
		if (state[0] >= 11000) {
			if (state[21] < cheatKeys.length) {
				if (keyCode == cheatKeys[state[21]]) {
					state[21]++;
					if (state[21] == cheatKeys.length) {
						flags[10] = true;
						playEffect(12);
						sequenceDone = true;
					}
				} else {
					state[21] = 9999;
				}
			}
			if (state[0] == 11030) {
				if (keyCode == 30 || keyCode == 31) {
					if (!sequenceDone) {
						playEffect(9);
					}
					state[24] = 1 - state[24];
				}
				// Left and right wrap within the row and skip entry 3. In row 1, right from 2 goes
				// to 4 and left from 4 goes to 2.
				if (keyCode == 32) {
					selection[state[24]]--;
					playEffect(9);
					if (selection[state[24]] < 0) {
						selection[state[24]] = maxSelection[state[24]];
					}
					if (selection[state[24]] == 3) {
						selection[state[24]]--;
					}
				} else if (keyCode == 33) {
					selection[state[24]]++;
					playEffect(9);
					if (selection[state[24]] > maxSelection[state[24]]) {
						selection[state[24]] = 0;
					}
					if (selection[state[24]] == 3) {
						selection[state[24]]++;
					}
				} else if (keyCode == 20) {
					// Row 0 starts a run in mode 0, 1 or 2 through showScreen(-2). Row 1 opens
					// menu screen 0, 1, 3, 5 or 4, or asks to quit.
					if (state[24] == 0) {
						if (selection[0] == 0) {
							setMenuItem(0, 0);
							setMenuItem(1, 0);
							state[23] = 0;
							stopMusicSlots();
							playEffect(10);
							showScreen(-2);
							return;
						}
						if (selection[0] == 1) {
							setMenuItem(0, 0);
							setMenuItem(1, 0);
							state[23] = 1;
							stopMusicSlots();
							playEffect(10);
							showScreen(-2);
							return;
						}
						if (selection[0] == 2) {
							setMenuItem(0, 0);
							setMenuItem(1, 0);
							state[23] = 2;
							stopMusicSlots();
							playEffect(10);
							showScreen(-2);
							return;
						}
					} else {
						if (selection[1] == 0) {
							stopMusicSlots();
							playEffect(10);
							showScreen(0);
							return;
						}
						if (selection[1] == 1) {
							stopMusicSlots();
							playEffect(10);
							showScreen(1);
							return;
						}
						if (selection[1] == 2) {
							stopMusicSlots();
							playEffect(10);
							showScreen(3);
							return;
						}
						if (selection[1] == 5) {
							stopMusicSlots();
							playEffect(10);
							showScreen(4);
							return;
						}
						if (selection[1] == 6) {
							quitRequested = true;
						} else if (selection[1] == 4) {
							stopMusicSlots();
							playEffect(10);
							showScreen(5);
							return;
						}
					}
				}
			}
		} else if (state[0] >= 10000) {
			// Screen 0 pages: left and right step through pages 0..8; 20 moves on and leaves after
			// the last page; 40 goes back to the title; up and down scroll a long list from 0 to
			// its length minus the visible rows.
			if (state[0] == 10010) {
				if (keyCode == 32) {
					if (state[22] > 0) {
						state[22]--;
						listScroll = 0;
						drawMenuLevels(0);
						playEffect(9);
					}
				} else if (keyCode == 33) {
					if (state[22] < 8) {
						state[22]++;
						listScroll = 0;
						drawMenuLevels(0);
						playEffect(9);
					}
				} else if (keyCode == 20) {
					if (state[22] >= 8) {
						stopMusicSlots();
						playEffect(10);
						showScreen(-1);
						return;
					}
					state[22]++;
					listScroll = 0;
					drawMenuLevels(0);
					playEffect(9);
				} else if (keyCode == 40) {
					showScreen(-1);
					return;
				} else if (keyCode == 30 && textLists[20 + state[22] * 2 + 1].length > visibleRows[state[22]]) {
					listScroll = Math.max(listScroll - 1, 0);
					drawMenuLevels(0);
				} else if (keyCode == 31 && textLists[20 + state[22] * 2 + 1].length > visibleRows[state[22]]) {
					// A 10-line list with 6 rows shown stops scrolling at 4.
					listScroll = Math.min(listScroll + 1, textLists[20 + state[22] * 2 + 1].length - visibleRows[state[22]]);
					drawMenuLevels(0);
				}
			}
			if (state[0] == 10110) {
				if (keyCode == 32) {
					if (state[22] > 0) {
						state[22]--;
						listScroll = 0;
						drawMenuLevels(1);
						playEffect(9);
					}
				} else if (keyCode == 33) {
					if (state[22] < 4) {
						state[22]++;
						listScroll = 0;
						drawMenuLevels(1);
						playEffect(9);
					}
				} else if (keyCode == 20) {
					if (state[22] >= 4) {
						stopMusicSlots();
						playEffect(10);
						showScreen(-1);
						return;
					}
					state[22]++;
					listScroll = 0;
					drawMenuLevels(1);
					playEffect(9);
				} else if (keyCode == 40) {
					showScreen(-1);
					return;
				} else if (keyCode == 30 && textLists[3 + state[22]].length > 3) {
					listScroll = Math.max(listScroll - 1, 0);
					drawMenuLevels(1);
				} else if (keyCode == 31 && textLists[3 + state[22]].length > 3) {
					listScroll = Math.min(listScroll + 1, textLists[3 + state[22]].length - 3);
					drawMenuLevels(1);
				}
			}
			if (state[0] == 10210) {
				if (keyCode == 32) {
					if (state[22] > 0) {
						state[22]--;
						listScroll = 0;
						drawMenuLevels(2);
						playEffect(9);
					}
				} else if (keyCode == 33) {
					if (state[22] < 11) {
						state[22]++;
						listScroll = 0;
						drawMenuLevels(2);
						playEffect(9);
					}
				} else if (keyCode == 20) {
					// On the last page of screen 2, key 20 moves to the results phase 90.
					if (state[22] >= 11) {
						setMenuItem(0, 0);
						setMenuItem(1, 0);
						state[17] = 0;
						state[0] = 90;
						state[1] = 0;
						return;
					}
					state[22]++;
					listScroll = 0;
					drawMenuLevels(2);
					playEffect(9);
				} else if (keyCode == 30 && textLists[8 + state[22]].length > 3) {
					listScroll = Math.max(listScroll - 1, 0);
					drawMenuLevels(2);
				} else if (keyCode == 31 && textLists[8 + state[22]].length > 3) {
					listScroll = Math.min(listScroll + 1, textLists[8 + state[22]].length - 3);
					drawMenuLevels(2);
				}
			}
			// Ranking pages 0..2, one per game mode, cycle in both directions.
			if (state[0] == 10310) {
				if (keyCode == 32) {
					state[22]--;
					if (state[22] < 0) {
						state[22] = 2;
					}
					drawMenuLevels(3);
					playEffect(9);
				} else if (keyCode == 33 || keyCode == 20) {
					state[22]++;
					if (state[22] > 2) {
						state[22] = 0;
					}
					drawMenuLevels(3);
					playEffect(9);
				} else if (keyCode == 40) {
					showScreen(-1);
					return;
				}
			}
			if (state[0] == 10410) {
				if (keyCode == 40 || keyCode == 20) {
					showScreen(-1);
					return;
				}
			}
			if (state[0] == 10510) {
				if (keyCode == 32) {
					// Both directions toggle between the two difficulty values. The choice is
					// saved only when leaving with 40 or 20.
					difficulty = (difficulty + 1) % 2;
					drawMenuLevels(5);
					playEffect(9);
				} else if (keyCode == 33) {
					difficulty = (difficulty + 1) % 2;
					drawMenuLevels(5);
					playEffect(9);
				}
				if (keyCode == 40 || keyCode == 20) {
					saveValue(36, difficulty);
					showScreen(-1);
					return;
				}
			}
		} else if (state[0] >= 10 && state[0] <= 80) {
			// Key 40 pauses: the phase is kept in state[1] for resuming, and the current sound
			// stops.
			if (keyCode == 40) {
				setMenuItem(0, 6);
				state[1] = state[0];
				state[0] = 140;
				state[17] = 0;

				sound.stopSound(currentSound);

			}

			// Key 1 spends one use to flash every hint tile that hasNoMoves marked.
			// hintShowing blocks another use until the flash ends.
			if (keyCode == 1 && !hintShowing && state[0] == 30 && state[38] > 0) {

				playEffect(7);
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						Sprite t = board[i][j];
						// Only settled normal tiles get a flash, with the tile kind as the effect
						// argument.
						if (t.hinted && t.state == 10 && t.type >= 0 && t.type < 8) {
							addEffect(4, i, j, t.type);
						}
					}
				}
				--state[38];
				++hintsUsed;
				dirtyTop = true;
				hintShowing = true;
			}

			// Cursor keys work while playing. During match resolving they depend on difficulty: 0
			// blocks key 20 there, 1 allows every key. A newly held arrow key is recorded for
			// auto-repeat.
			if (state[0] == 30 || (difficulty == 0 && state[0] == 60 && keyCode != 20) || (difficulty == 1 && state[0] == 60)) {
				if (keyCode >= 30 && keyCode <= 33) {
					if (state[18] != keyCode) {
						state[19] = -4;
						state[18] = keyCode;
					}
				}
				handleCursor(keyCode);
			}
		} else if (state[0] == 140) {
			// Pause: 40 resumes at once, up and down switch the choice, and 20 resumes or opens
			// the quit confirmation.
			if (keyCode == 40) {
				resumeCurrentSound();
				setMenuItem(0, 5);
				state[0] = state[1];
				redrawScreen();
			}
			if (keyCode == 30) {
				state[17]--;
				playEffect(9);
				if (state[17] < 0) {
					state[17] = 1;
				}
			} else if (keyCode == 31) {
				state[17]++;
				playEffect(9);
				if (state[17] > 1) {
					state[17] = 0;
				}
			} else if (keyCode == 20) {
				if (state[17] == 0) {

					resumeCurrentSound();
					playEffect(10);

					setMenuItem(0, 5);
					state[0] = state[1];
					redrawScreen();
				} else if (state[17] == 1) {
					openMenu(1, 5);
					state[35] = 55;
				}
			}
		} else if (state[0] == 100) {
			if (keyCode == 20 || keyCode == 40) {
				state[3] = 1;
				playEffect(10);
			}
		} else if (state[0] == 110) {
			// Results answer: either arrow flips between 0 (play again through phase 160) and 1
			// (title through phase 150).
			if (keyCode == 32) {
				playEffect(9);
				state[17]++;
				state[17] %= 2;
			} else if (keyCode == 33) {
				playEffect(9);
				state[17]++;
				state[17] %= 2;
			} else if (keyCode == 20) {
				if (state[17] == 0) {

					stopMusicSlots();
					playEffect(10);
					state[0] = 160;
				} else if (state[17] == 1) {

					stopMusicSlots();
					playEffect(10);
					state[0] = 150;
				}
			}
		}
	}

	/**
	 * Full repaint of the current phase. During play, the board background and whole board are
	 * queued and every panel is flagged, so the next tickPlay draws them.
	 */
	public void redrawScreen() {
		canvas.setForegroundColor(0, 0, 0);
		canvas.addFrame(-originX, -originY, screenWidth, screenHeight, false, 0);
		if (state[0] >= 10 && state[0] <= 80) {
			drawPanels(3, 0);
			redrawBoard();
			dirtyTop = true;
			dirtyBottom = true;
			dirtyRight = true;
			dirtyLeft = true;
		}
		if (state[0] == 100) {
			drawResults(0);
		}
		if (state[0] == 110) {
			drawResults(3);
		}
		if (state[0] == 140) {
			drawPauseScreen();
		}
	}

	/**
	 * True once the cheatKeys sequence has completed on the title, until phase 11000 runs again.
	 */
	public boolean isAltTileSet() {
		return flags[10];
	}

	/**
	 * Chooses a tile kind. Unforced calls count down state[9]; when it reaches 0 they return -1
	 * for a special tile and restart the countdown at 60 + randomInt(120). Otherwise the kind is
	 * randomInt(7), or randomInt(8) when the eighth kind is on.
	 */
	public int pickTile(boolean force) {
		if (!force) {
			state[9]--;
			if (state[9] <= 0) {
				state[9] = 60 + randomInt(120);
				return -1;
			}
		}
		int kinds = 7;
		if (flags[2]) {
			kinds++;
		}
		return randomInt(kinds);
	}

	public void onSwapStarted(int col, int row, int dir) {
	}

	public void onSwapFinished() {
	}

	/**
	 * First clear of a chain: resets the combo depth, counts one match and enters phase 60. After
	 * a special tile, its own sound replaces the match sound once.
	 */
	public void onMatchStart() {
		if (suppressMatchSound) {
			suppressMatchSound = false;
		} else {
			playEffect(13);
		}
		state[13] = 0;
		state[15]++;
		state[0] = 60;
		state[1] = 0;
	}

	/**
	 * Each later clear in the same chain deepens the combo during phase 60 and plays that depth's
	 * sound from comboSounds.
	 */
	public void onComboMatch() {
		if (state[0] == 60) {
			state[13]++;
			state[15]++;
		}
		if (suppressMatchSound) {
			suppressMatchSound = false;
		} else {
			playEffect(comboSounds[Math.min(state[13], comboSounds.length - 1)]);
		}
	}

	/**
	 * Runs once a chain has fully settled. It updates the best combo, then checks the level goal:
	 * mode 1 clears when any kind reaches 100, the other modes when no kind is below target. When
	 * exactly one kind is short, that kind is singled out.
	 */
	public void onBoardSettled() {
		if (state[0] == 60) {
			if (state[13] > state[14]) {
				state[14] = state[13];
			}
			int remaining = 0;
			int lastSlot = 0;
			int kinds = 7;
			if (flags[2]) {
				kinds++;
			}
			if (state[23] == 1) {
				remaining = 100;
				for (int i = 0; i < kinds; i++) {
					if (slotCounts[i] >= state[7]) {
						remaining = 0;
						break;
					}
				}
			} else {
				for (int i = 0; i < kinds; i++) {
					if (slotCounts[i] < state[7]) {
						remaining++;
						lastSlot = i;
					}
				}
			}
			if (remaining == 0) {
				setMenuItem(0, 0);
				setMenuItem(1, 0);
				state[0] = 70;
				state[1] = 0;
				if (!flags[0]) {
					// perfect clear only when every slot hit the target exactly
					flags[0] = true;
					for (int i = 0; i < kinds; i++) {
						if (slotCounts[i] != state[7]) {
							flags[0] = false;
							return;
						}
					}
					return;
				}
			} else {
				// selectSlot returns true only when the singled-out kind changes, so effect 8
				// plays once per change.
				if (remaining == 1 && selectSlot(lastSlot)) {
					playEffect(8);
				}
				state[0] = 30;
				state[1] = 0;
			}
		}
	}

	/**
	 * Points are level * 30 * (combo + 1 + (length - 3)^2). At level 3, a first clear of length 4
	 * gives 3 * 30 * 2 = 180. A run of the bonus kind shows 180 in a type 3 popup and scores
	 * double, 360.
	 */
	public void addMatchScore(int col, int row, int length, int kind) {
		int points = state[6] * 30 * (state[13] + 1 + (length - 3) * (length - 3));
		if (state[8] == kind) {
			addEffect(3, col, row, points);
			points *= 2;
		} else {
			addEffect(1, col, row, points);
		}
		state[5] += points;
	}

	public void onTileCleared(int col, int row) {
	}

	/**
	 * Counts cleared tiles of kinds 0..7 only, so special tiles add nothing. Each tile adds 100 to
	 * the gauge refill, and that kind's row is redrawn.
	 */
	public void collectAnimal(int kind, int count) {
		if (kind < 8) {
			slotCounts[kind] += count;
			state[16] += count;
			drawPanels(1, kind);
			state[12] += 100 * count;
		}
	}

	/**
	 * Clears every tile of one random kind. flags[1] records that a special tile was used, which
	 * hides the extra results image.
	 */
	public void useSpecialTile(Sprite tile) {
		suppressMatchSound = true;
		playEffect(19);
		clearKind(tile);
		flags[1] = true;
	}

	/**
	 * Called when no move remains after settling, but skipped during a level clear. It pays level
	 * * 1000 and starts the drop-and-refill phase 40.
	 */
	public void reshuffle() {
		if (state[0] != 70) {
			playEffect(11);
			state[5] += state[6] * 1000;
			state[0] = 40;
			state[1] = 0;
		}
	}

	public void createBoard() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j] = new Sprite();
			}
		}
	}

	/**
	 * Places each tile at 16 px per cell and attaches it to this game. The cursor goes to (4, 4),
	 * and swap, selection and pending work are cleared.
	 */
	public final void resetBoard() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				Sprite tile = board[i][j];
				tile.x = i * 16;
				tile.y = j * 16;
				tile.attach(this);
			}
		}
		state[26] = 4;
		state[27] = 4;
		flags[5] = false;
		state[31] = 0;
		state[25] = 0;
		showHints = false;
		selectedSlot = -1;
		pendingClear = false;
		pendingFall = false;
		pendingSpecial = null;
	}

	/**
	 * Queues the whole 128x128 board for repaint.
	 */
	public void redrawBoard() {
		addDirtyRect(boardLeft, boardTop, 128, 128);
	}

	/**
	 * The queue holds 40 rectangles; further requests are dropped, and drawDirtyRegions then
	 * repaints the whole board instead.
	 */
	public final void addDirtyRect(int x, int y, int w, int h) {
		if (state[33] >= 40) {
			return;
		}
		dirtyRects[state[33]][0] = x;
		dirtyRects[state[33]][1] = y;
		dirtyRects[state[33]][2] = w;
		dirtyRects[state[33]][3] = h;
		state[33]++;
	}

	/**
	 * Queues the old cursor area, drops any picked-up tile and moves with wrap-around: column -1
	 * becomes 7 and 8 becomes 0.
	 */
	public final void moveCursor(int col, int row) {
		addDirtyRect(boardLeft + state[26] * 16 - 2, boardTop + state[27] * 16 - 2, imageWidth(5), imageHeight(5));
		setTileSelected(false);
		if (col < 0) {
			col = 7;
		}
		if (row < 0) {
			row = 7;
		}
		if (col >= 8) {
			col = 0;
		}
		if (row >= 8) {
			row = 0;
		}
		state[26] = col;
		state[27] = row;
	}

	/**
	 * Picks up the tile under the cursor only when it is settled (state 10) and the cursor is on
	 * the board. false always drops it.
	 */
	public final void setTileSelected(boolean selected) {
		if (selected) {
			if (state[26] >= 0 && state[27] >= 0 && state[26] < 8 && state[27] < 8) {
				if (board[state[26]][state[27]].state == 10) {
					flags[5] = true;
				} else {
					flags[5] = false;
				}
			}
		} else {
			flags[5] = false;
		}
	}

	/**
	 * Acts only on a change; hiding queues the cursor area so it is erased.
	 */
	public final void setHighlight(boolean visible) {
		if (flags[4] != visible) {
			flags[4] = visible;
			if (!flags[4]) {
				addDirtyRect(boardLeft + state[26] * 16 - 2, boardTop + state[27] * 16 - 2, imageWidth(5), imageHeight(5));
			}
		}
	}

	public final void setShowHints(boolean show) {
		if (show != showHints) {
			showHints = show;
			redrawBoard();
		}
	}

	/**
	 * Returns true only for a change to a real kind (0 or above); any change redraws the board.
	 */
	public final boolean selectSlot(int slot) {
		if (this.selectedSlot != slot) {
			this.selectedSlot = slot;
			redrawBoard();
			if (slot >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives a tile its kind through pickTile. With two or more special tiles (type 100) already on
	 * the board the pick is forced, so no further special tile is added. A -1 from pickTile
	 * becomes type 100.
	 */
	public final void assignTileKind(Sprite tile, boolean force) {
		if (!force) {
			int specials = 0;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (board[i][j].type == 100) {
						specials++;
					}
				}
			}
			if (specials >= 2) {
				force = true;
			}
		}
		int kind = pickTile(force);
		if (kind >= 0) {
			tile.type = kind;
		} else {
			tile.type = 100;
		}
	}

	public final void fillBoard() {
		// Fills the board so no match is ready-made, and refills it while no move exists, for at
		// most five passes; the last board is kept even if it has no move. Tiles are marked
		// settled during the fill so countMatches sees them; unfilled tiles have type -1 and never
		// match.
		int attempt = 0;
		do {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					board[i][j].computeDrawPos();
					board[i][j].state = 10;
					board[i][j].type = -1;
				}
			}
			for (int i = 0; i < 8; i++) {
				int j = 0;
				while (j < 8) {
					Sprite tile = board[i][j];
					boolean force = false;
					// reroll until the new tile forms no ready-made match
					while (true) {
						assignTileKind(tile, force);
						if (countMatches() == 0) {
							j++;
							break;
						}
						force = true;
					}
				}
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					board[i][j].state = 0;
				}
			}
		} while (++attempt <= 4 && hasNoMoves());
	}

	public final void initBoard() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].appear();
			}
		}
	}

	public final void dropAll() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].startDrop();
			}
		}
	}

	public final void scatterAll() {
		// Called for its side effect of marking hint tiles before they scatter.
		hasNoMoves();
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].scatter();
			}
		}
	}

	public final void shakeTiles(int count) {
		for (int i = 0; i < count; i++) {
			int col = randomInt(8);
			int row = randomInt(8);
			board[col][row].shake();
		}
	}

	/**
	 * Marks each settled normal tile (type 0..99) that lies in a line of three or more: first
	 * along its row, then along its column. Returns the number marked. Each scan stops at 3, which
	 * is enough to decide. Special type 100 and empty -1 never match.
	 */
	public final int countMatches() {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				Sprite tile = board[i][j];
				tile.matched = false;
				if (tile.type >= 0 && tile.type <= 99 && tile.state == 10) {
					int run = 1;
					for (int k = i - 1; k >= 0 && run < 3 && board[k][j].type == tile.type && board[k][j].state == 10; k--, run++) {
					}
					for (int k = i + 1; k < 8 && run < 3 && board[k][j].type == tile.type && board[k][j].state == 10; k++, run++) {
					}
					if (run >= 3) {
						tile.matched = true;
						count++;
					} else {
						int vrun = 1;
						for (int k = j - 1; k >= 0 && vrun < 3 && board[i][k].type == tile.type && board[i][k].state == 10; k--, vrun++) {
						}
						for (int k = j + 1; k < 8 && vrun < 3 && board[i][k].type == tile.type && board[i][k].state == 10; k++, vrun++) {
						}
						if (vrun >= 3) {
							tile.matched = true;
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Turns the special tile into a random normal kind, marks every settled tile of that kind (the
	 * former special included) and clears them with mode 4.
	 */
	public final void clearKind(Sprite tile) {
		tile.state = 10;
		tile.type = pickTile(true);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board[i][j].state == 10 && board[i][j].type == tile.type) {
					board[i][j].matched = true;
				} else {
					board[i][j].matched = false;
				}
			}
		}
		clearMatches(4);
	}

	/**
	 * Clears old hint marks, then looks for moves of two shapes along rows and columns. One is a
	 * gap pair X.X with a matching tile beside the gap; the other is an adjacent pair XX with a
	 * matching tile one step past either end. Every tile that takes part is hinted for key 1's
	 * flash. Returns true when no move was found.
	 */
	public final boolean hasNoMoves() {
		boolean noMoves = true;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board[i][j].hinted) {
					board[i][j].hinted = false;
					board[i][j].markDirty();
				}
			}
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 6; j++) {
				Sprite first = board[j][i];
				Sprite second = board[j + 2][i];
				// The checks are added with + rather than joined with ||, so every check runs and
				// every matching neighbour gets marked.
				if (first.type == second.type && markHint(j + 1, i - 1, first.type) + markHint(j + 1, i + 1, first.type) > 0) {
					first.hinted = true;
					first.markDirty();
					second.hinted = true;
					second.markDirty();
					noMoves = false;
				}
			}
			for (int j = 0; j < 7; j++) {
				Sprite first = board[j][i];
				Sprite second = board[j + 1][i];
				// For a pair at columns j and j+1, the candidates are the cells two away in line
				// (j-2, j+3) and the cells diagonally one row up or down at columns j-1 and j+2.
				if (first.type == second.type && markHint(j - 2, i, first.type) + markHint(j - 1, i - 1, first.type) + markHint(j - 1, i + 1, first.type)
						+ markHint(j + 3, i, first.type) + markHint(j + 2, i - 1, first.type) + markHint(j + 2, i + 1, first.type) > 0) {
					first.hinted = true;
					first.markDirty();
					second.hinted = true;
					second.markDirty();
					noMoves = false;
				}
			}
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 6; j++) {
				Sprite first = board[i][j];
				Sprite second = board[i][j + 2];
				if (first.type == second.type && markHint(i - 1, j + 1, first.type) + markHint(i + 1, j + 1, first.type) > 0) {
					first.hinted = true;
					first.markDirty();
					second.hinted = true;
					second.markDirty();
					noMoves = false;
				}
			}
			for (int j = 0; j < 7; j++) {
				Sprite first = board[i][j];
				Sprite second = board[i][j + 1];
				if (first.type == second.type && markHint(i, j - 2, first.type) + markHint(i - 1, j - 1, first.type) + markHint(i + 1, j - 1, first.type)
						+ markHint(i, j + 3, first.type) + markHint(i - 1, j + 2, first.type) + markHint(i + 1, j + 2, first.type) > 0) {
					first.hinted = true;
					first.markDirty();
					second.hinted = true;
					second.markDirty();
					noMoves = false;
				}
			}
		}
		return noMoves;
	}

	/**
	 * Marks the cell and returns 1 when it is on the board and holds the kind; off-board cells
	 * return 0.
	 */
	private final int markHint(int col, int row, int kind) {
		if (col >= 0 && col < 8 && row >= 0 && row < 8 && board[col][row].type == kind) {
			board[col][row].hinted = true;
			board[col][row].markDirty();
			return 1;
		}
		return 0;
	}

	/**
	 * Removes every marked tile, counting it for its kind, then starts or continues the chain and
	 * scores runs. Scoring scans each column, then each row, for runs of three or more of one type
	 * continuing into tiles in state 30, and scores each run at its middle cell. A run of 4
	 * starting at index 2 scores at index 4.
	 */
	public final void clearMatches(int mode) {
		int cleared = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board[i][j].matched) {
					onTileCleared(i, j);
					collectAnimal(board[i][j].type, 1);
					if (mode == 4) {
						board[i][j].vanish(mode, false);
					} else {
						board[i][j].vanish(mode, true);
					}
					cleared++;
				}
			}
		}
		if (cleared > 0) {
			// Setting state[25] to 2 arms the settle countdown in updateBoard. The first clear of
			// a chain starts the chain; later clears count as combos.
			if (state[25] == 0) {
				onMatchStart();
				state[25] = 2;
			} else {
				onComboMatch();
				state[25] = 2;
			}
			for (int i = 0; i < 8; i++) {
				int run;
				// The step j += run - 1, j++ jumps past a scored run so each is scored once.
				// Starts stop at index 5 because a shorter tail cannot hold three.
				for (int j = 0; j < 6; j += run - 1, j++) {
					run = 1;
					for (int k = j + 1; k < 8 && board[i][j].type == board[i][k].type && board[i][k].state == 30; k++) {
						run++;
					}
					if (run > 2) {
						addMatchScore(i, j + run / 2, run, board[i][j].type);
					}
				}
			}
			for (int i = 0; i < 8; i++) {
				int run;
				for (int j = 0; j < 6; j += run - 1, j++) {
					run = 1;
					for (int k = j + 1; k < 8 && board[j][i].type == board[k][i].type && board[k][i].state == 30; k++) {
						run++;
					}
					if (run > 2) {
						addMatchScore(j + run / 2, i, run, board[j][i].type);
					}
				}
			}
		}
	}

	/**
	 * For each tile in state 45, if every tile above it is settled (10) or in state 20, the column
	 * above moves down one cell over it and a new tile with a fresh kind enters at row 0. Every
	 * moved tile starts falling.
	 */
	public final void dropTiles() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board[i][j].state == 45) {
					boolean canFall = true;
					for (int k = 0; k < j; k++) {
						if (board[i][k].state != 10 && board[i][k].state != 20) {
							canFall = false;
							break;
						}
					}
					if (canFall) {
						for (int k = j; k > 0; k--) {
							board[i][k].copyFrom(board[i][k - 1]);
							board[i][k].startFall();
						}
						assignTileKind(board[i][0], false);
						board[i][0].startFall();
					}
				}
			}
		}
	}

	/**
	 * Starts a swap only when none is running. state[28..30] hold the cell and direction (0 up, 1
	 * down, 2 left, 3 right), state[31] = 10 marks the forward swap, and state[32] holds the
	 * offset in pixels. Both tiles begin moving.
	 */
	public final void startSwap(int col, int row, int dir) {
		if (state[31] != 0) {
			return;
		}
		state[28] = col;
		state[29] = row;
		state[30] = dir;
		state[31] = 10;
		state[32] = 0;
		board[col][row].beginMove();
		if (state[30] == 0) {
			board[col][row - 1].beginMove();
		} else if (state[30] == 1) {
			board[col][row + 1].beginMove();
		} else if (state[30] == 2) {
			board[col - 1][row].beginMove();
		} else if (state[30] == 3) {
			board[col + 1][row].beginMove();
		}
		onSwapStarted(col, row, dir);
	}

	/**
	 * Arrow keys move the cursor with wrap-around; with a settled tile picked up, they swap it
	 * with the settled neighbour in that direction instead. An arrow toward the board edge or an
	 * unsettled tile then does nothing.
	 */
	public final void handleCursor(int keyCode) {
		int col = state[26];
		int row = state[27];
		Sprite tile = board[col][row];
		if (keyCode == 30) {
			if (flags[5] && tile != null && tile.state == 10) {
				if (row > 0 && board[col][row - 1].state == 10) {
					startSwap(col, row, 0);
					playEffect(18);
				}
			} else {
				moveCursor(col, row - 1);
			}
		} else if (keyCode == 31) {
			if (flags[5] && tile != null && tile.state == 10) {
				if (row < 7 && board[col][row + 1].state == 10) {
					startSwap(col, row, 1);
					playEffect(18);
				}
			} else {
				moveCursor(col, row + 1);
			}
		} else if (keyCode == 32) {
			if (flags[5] && tile != null && tile.state == 10) {
				if (col > 0 && board[col - 1][row].state == 10) {
					startSwap(col, row, 2);
					playEffect(18);
				}
			} else {
				moveCursor(col - 1, row);
			}
		} else if (keyCode == 33) {
			if (flags[5] && tile != null && tile.state == 10) {
				if (col < 7 && board[col + 1][row].state == 10) {
					startSwap(col, row, 3);
					playEffect(18);
				}
			} else {
				moveCursor(col + 1, row);
			}
		} else if (keyCode == 20) {
			// Confirming on a special tile defers its use to updateBoard, after the board
			// update.
			if (tile != null && tile.type == 100 && tile.state == 10) {
				pendingSpecial = tile;
			} else if (!flags[5] && tile != null && tile.state == 10) {
				setTileSelected(true);
				playEffect(18);
			} else {
				setTileSelected(false);
				playEffect(18);
			}
		}
	}

	/**
	 * One board step: drop the picked-up tile if it stopped being settled, animate any swap,
	 * update every tile, run the settle countdown, and then apply a pending special tile, clear
	 * and fall, in that order.
	 */
	public final void updateBoard() {
		if (state[26] >= 0 && state[27] >= 0 && state[26] < 8 && state[27] < 8 && board[state[26]][state[27]].state != 10) {
			setTileSelected(false);
		}
		if (state[31] != 0) {
			// The offset grows 6, 12, 16, so a swap takes three frames each way.
			state[32] += 6;
			if (state[32] > 16) {
				state[32] = 16;
			}
			Sprite first = board[state[28]][state[29]];
			first.computeDrawPos();
			Sprite second;
			if (state[30] == 0) {
				second = board[state[28]][state[29] - 1];
				second.computeDrawPos();
				first.offsetY = -state[32];
				second.offsetY = state[32];
			} else if (state[30] == 1) {
				second = board[state[28]][state[29] + 1];
				second.computeDrawPos();
				first.offsetY = state[32];
				second.offsetY = -state[32];
			} else if (state[30] == 2) {
				second = board[state[28] - 1][state[29]];
				second.computeDrawPos();
				first.offsetX = -state[32];
				second.offsetX = state[32];
			} else {
				second = board[state[28] + 1][state[29]];
				second.computeDrawPos();
				first.offsetX = state[32];
				second.offsetX = -state[32];
			}
			first.markDirty();
			second.markDirty();
			if (state[32] >= 16) {
				first.swapWith(second);
				first.endMove();
				second.endMove();
				if (state[31] == 10) {
					// a swap without a match is played back once
					if (countMatches() == 0) {
						state[31] = 20;
						state[32] = 0;
						first.beginMove();
						second.beginMove();
					} else {
						onSwapFinished();
						state[31] = 0;
						pendingClear = true;
					}
				} else {
					onSwapFinished();
					state[31] = 0;
					if (difficulty == 1 && countMatches() != 0) {
						pendingClear = true;
					}
				}
			}
		}
		int settled = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].update();
				if (board[i][j].state == 10) {
					settled++;
				}
			}
		}
		// The chain ends only after the board has been fully settled (all 64 tiles in state 10) on
		// two frames in a row; any movement resets the count to 2.
		if (state[25] > 0) {
			if (settled == 64) {
				state[25]--;
				if (state[25] == 0) {
					onBoardSettled();
					if (hasNoMoves()) {
						reshuffle();
					}
				}
			} else {
				state[25] = 2;
			}
		}
		if (pendingSpecial != null) {
			if (pendingSpecial.type == 100) {
				useSpecialTile(pendingSpecial);
			}
			pendingSpecial = null;
		}
		if (pendingClear) {
			countMatches();
			clearMatches(1);
			pendingClear = false;
		}
		if (pendingFall) {
			dropTiles();
			pendingFall = false;
		}
	}

	/**
	 * Repaints the queued areas. Each rectangle is filled with the board background, flags any
	 * panel it spills into, and marks every tile that overlaps it. Then all tiles are erased and
	 * drawn, and the cursor is drawn on top: image 5 while a tile is picked up, 6 otherwise.
	 */
	public final void drawDirtyRegions() {
		// An overflowed queue collapses into one rectangle covering the whole board.
		if (state[33] >= 40) {
			dirtyRects[0][0] = boardLeft;
			dirtyRects[0][1] = boardTop;
			dirtyRects[0][2] = 128;
			dirtyRects[0][3] = 128;
			state[33] = 1;
		}
		for (int i = 0; i < state[33]; i++) {
			int x = dirtyRects[i][0];
			int y = dirtyRects[i][1];
			int w = dirtyRects[i][2];
			int h = dirtyRects[i][3];
			if (x < boardLeft) {
				dirtyLeft = true;
			}
			if (y < boardTop) {
				dirtyTop = true;
			}
			if (x + w > boardLeft + 128) {
				dirtyRight = true;
			}
			if (y + h > boardTop + 128) {
				dirtyBottom = true;
			}
			canvas.setForegroundColor(248, 248, 184);
			canvas.addFrame(x, y, w, h, false, 0);
			for (int c = 0; c < 8; c++) {
				for (int r = 0; r < 8; r++) {
					int tx = boardLeft + board[c][r].x + board[c][r].offsetX;
					int ty = boardTop + board[c][r].y + board[c][r].offsetY;
					if (tx <= x + w && ty <= y + h && tx + 16 > x && ty + 16 > y) {
						board[c][r].markDirty();
					}
				}
			}
		}
		state[33] = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].erase();
			}
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board[i][j].draw();
			}
		}
		if (flags[4]) {
			int image = 5;
			if (!flags[5]) {
				image++;
			}
			canvas.addSprite(boardLeft + state[26] * 16 - 2, boardTop + state[27] * 16 - 2, image, false, 0);
		}
	}
}
