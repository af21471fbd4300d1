/*
 * Acts as the abstract MIDlet base for a game: a subclass supplies onGameStart, runStartup and
 * runFrame, and may override the empty hooks. startApp builds a font table by pixel height,
 * installs the RenderCanvas, pads the "int" record store and calls onGameStart; the first
 * setFrameDelay call starts a thread that runs run(), which calls runFrame at a fixed period. Key
 * presses go into a 20-slot ring buffer through onKeyEvent, and processInput passes them to onKey
 * one at a time. Images are requested per slot with queueImage, loaded by loadImages, and reported
 * through loadProgress. The drawing helpers shift every coordinate by originX and originY and draw
 * on screenGraphics, which attachGraphics sets and detachGraphics clears.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine extends MIDlet implements Runnable
{
    // [0] font index, [4]/[5] event queue read/write, [6]/[7] images queued/loaded, [8] frame delay
    private int[] registerState;
    public Graphics screenGraphics;
    /**
     * Indexed by pixel height from 0 to 32. startApp fills each entry with the largest of three
     * system fonts whose height fits, or with the small font where none fits.
     */
    public Font[] fonts = new Font[33];
    /**
     * Image per slot, addressed by slot index in the draw helpers. A null entry draws nothing and
     * reports zero size.
     */
    private Image[] images;
    /**
     * Scheduled time of the current frame. run advances it by the frame delay each loop, and
     * refresh resets it to now.
     */
    private long lastFrameTime;
    private Random random;
    public RenderCanvas canvas;
    public int screenWidth;
    public int screenHeight;
    public int originX = 0;
    public int originY = 0;
    public boolean resumeRequested = false;
    public boolean quitRequested = false;
    /**
     * Twenty pairs of event and param. The array's own monitor guards it together with the read
     * and write indexes in registerState[4] and [5].
     */
    private int[][] eventQueue;
    public int nextScreen;
    public int screenRequest;
    /**
     * For each slot, [0] is the wanted image id and [1] the id currently loaded, with -1 meaning
     * none. loadImages works only on slots where the two differ.
     */
    public int[][] imageKeys;
    private Display display = null;
    private Command[] commands;
    public final String centerMarker = "%CENTER%";
    public final String indentMarker = "%INDENT%";
    public final int defaultMargin = 5;
    public final int defaultPadding = 3;
    public final byte stateNone = 0;
    public final byte stateActive = 1;
    public final byte stateDone = 2;
    public String[] texts;
    public String[][] textLists;
    /**
     * Each row holds a language code, display name, waiting message and the folder name used for
     * localized image paths.
     */
    public final String[][] languages;
    /**
     * Indexes into languages, set by initLanguage. menuSelection picks one entry, and loadImages
     * uses it to choose the localized folder.
     */
    public int[] menuItems;
    public int screenState;
    public int menuSelection;
    public String okLabel;
    public String waitText;
    public Font textFont;
    public String textLabel;
    public int lineWidth;
    public int lineHeight;
    int[] localizedImageIds;
    public Hashtable localizedImages;
    /**
     * Holds two labels. setSoftKeyLabel ignores index 2 and higher.
     */
    protected String[] softKeyLabels;
    protected int softKeyFont;
    protected int softKeyHeight;
    public static boolean debugMode = false;
    
    
    
    /**
     * Allocates fixed-size tables: 200 image slots, 20 event slots, 107 texts and 38 wrapped
     * pages. registerState[0] = -1 means no font has been chosen until startApp calls setFont, and
     * registerState[8] = -1 tells setFrameDelay that the frame thread has not started.
     */
    public GameEngine() {
        this.registerState = new int[9];
        this.images = new Image[200];
        this.random = new Random();
        this.eventQueue = new int[20][2];
        this.imageKeys = new int[200][2];
        this.commands = new Command[2];
        this.texts = new String[107];
        this.textLists = new String[38][];
        this.languages = new String[][] { { "en", "ENGLISH", "Please wait...", "_English" }, { "fr", "FRAN\u00c7AIS", "Chargement...", "_French" }, { "de", "DEUTSCH", "Bitte warten ...", "_German" }, { "it", "ITALIANO", "Attendi...", "_Italian" }, { "es", "ESPA\u00d1OL", "Cargando...", "_Spanish" }, { "nl", "NEDERLANDS", "Even geduld...", "_Dutch" }, { "cs", "\u010cE\u0160TINA", "Nahr\u00e1v\u00e1n\u00ed", "_Czech" }, { "da", "DANSK", "Please wait...", "_Danish" } };
        this.menuItems = null;
        this.screenState = 2;
        this.menuSelection = -1;
        this.okLabel = "OK";
        this.waitText = "";
        this.textFont = null;
        this.textLabel = "";
        this.lineWidth = 0;
        this.lineHeight = 0;
        this.localizedImageIds = new int[] { 11, 14, 15, 18, 209, 222, 223, 224, 253, 254, 255, 256, 257, 263, 264, 265, 291, 368, 369 };
        this.localizedImages = new Hashtable();
        this.softKeyLabels = new String[2];
        this.softKeyFont = 0;
        this.softKeyHeight = 0;
        this.registerState[0] = -1;
        this.registerState[1] = -1;
        this.registerState[3] = -1;
        this.registerState[8] = -1;
    }
    
    /**
     * Records the target screen and clears screenRequest, then runs the canvas either on a new
     * thread or, when immediate is true, on the caller's thread. In the immediate case this
     * returns only after canvas.run finishes.
     */
    public final void showScreen(final int screen, final boolean immediate) {
        this.nextScreen = screen;
        this.screenRequest = -1;
        if (!immediate) {
            new Thread(this.canvas).start();
        }
        else {
            this.canvas.run();
        }
    }
    
    /**
     * Asks for imageId in a slot; the load happens on the next loadImages. When every earlier
     * queued image has been counted (queued equals loaded), both counters restart at zero, so
     * progress covers only the new batch. Example: counts 3/3, then two new requests give 2/0 and
     * loadProgress reports 0. A slot that already holds imageId is not counted.
     */
    public final void queueImage(final int slot, final int imageId) {
        if (this.registerState[6] == this.registerState[7]) {
            this.registerState[6] = 0;
            this.registerState[7] = 0;
        }
        if (this.imageKeys[slot][1] != imageId) {
            this.imageKeys[slot][0] = imageId;
            ++this.registerState[6];
        }
    }
    
    /**
     * Zeroes the loaded count so progress starts over, then shows screen -1 through showScreen.
     */
    public final void reloadImages(final boolean immediate) {
        this.registerState[7] = 0;
        this.showScreen(-1, immediate);
    }
    
    /**
     * Clears an inclusive range of slots. Both keys go to -1 so loadImages leaves them alone until
     * they are queued again.
     */
    public final void clearImages(final int from, final int to) {
        for (int i = from; i <= to; ++i) {
            this.imageKeys[i][0] = -1;
            this.imageKeys[i][1] = -1;
            this.images[i] = null;
        }
        System.gc();
    }
    
    /**
     * Percentage of queued images loaded, read under this monitor because loadImages increments
     * the loaded count under the same lock. Example: 3 of 4 loaded gives 75. No queued images
     * reports 100, and a negative count is returned unchanged.
     */
    public final int loadProgress() {
        synchronized (this) {
            if (this.registerState[6] < 0) {
                return this.registerState[6];
            }
            if (this.registerState[6] == 0) {
                return 100;
            }
            return this.registerState[7] * 100 / this.registerState[6];
        }
    }
    
    /**
     * Walks all 200 slots and handles each slot whose wanted id differs from its loaded id. After
     * the attempt the loaded id is set to the wanted id whether or not it succeeded, so a failed
     * load is not retried and leaves the slot null. A negative wanted id only empties the slot.
     * Always returns 0.
     */
    public final int loadImages() {
        for (int i = 0; i < 200; ++i) {
            if (this.imageKeys[i][0] != this.imageKeys[i][1]) {
                try {
                    this.images[i] = null;
                    if (this.imageKeys[i][0] >= 0) {
                        // Ids in localizedImages load from the current language's folder, for example
                        // "/_French/12.png". Other ids load from the root as "/12.png". A cached
                        // id needs menuItems and menuSelection set by initLanguage first.
                        String path = (this.localizedImages.containsKey(new Integer(this.imageKeys[i][0])) ? ("/" + this.languages[this.menuItems[this.menuSelection]][3] + "/") : "/") + this.imageKeys[i][0] + ".png";
                        // Slots 188 and 189 act as triggers: instead of loading into themselves,
                        // they fill groups of other slots. Row 0 of the sheet goes to even slots
                        // 10 to 26, row 1 to slots 160 to 168 and row 2 to slots 130 to 138, and
                        // each odd slot 11 to 27 shares the Image of its even neighbour. Example:
                        // j=2 cuts the tile at x=24 into slots 14, 15, 162 and 132.
                        if (i == 188) {
                            // slot 188 is a sprite sheet split into 12x12 tiles
                            final Image image = Image.createImage("/350.png");
                            for (int j = 0; j < 9; ++j) {
                                this.images[10 + j * 2] = null;
                                this.images[11 + j * 2] = null;
                                this.images[160 + j] = null;
                                this.images[130 + j] = null;
                                this.imageKeys[10 + j * 2][1] = 188;
                                this.imageKeys[10 + j * 2][0] = 188;
                                this.imageKeys[11 + j * 2][1] = 188;
                                this.imageKeys[11 + j * 2][0] = 188;
                                this.imageKeys[160 + j][1] = 188;
                                this.imageKeys[160 + j][0] = 188;
                                this.imageKeys[130 + j][1] = 188;
                                this.imageKeys[130 + j][0] = 188;
                                this.images[10 + j * 2] = Image.createImage(12, 12);
                                this.images[160 + j] = Image.createImage(12, 12);
                                this.images[130 + j] = Image.createImage(12, 12);
                                final Graphics graphics = this.images[10 + j * 2].getGraphics();
                                final Graphics graphics2 = this.images[160 + j].getGraphics();
                                final Graphics graphics3 = this.images[130 + j].getGraphics();
                                // Drawing the sheet shifted by -12*j horizontally and by -12 per
                                // row into a 12x12 image leaves exactly that tile. Anchor 20 is
                                // TOP|LEFT.
                                graphics.drawImage(image, -12 * j, 0, 20);
                                graphics2.drawImage(image, -12 * j, -12, 20);
                                graphics3.drawImage(image, -12 * j, -24, 20);
                                this.images[11 + j * 2] = this.images[10 + j * 2];
                            }
                            // The trigger slot's keys end at -1, and the copy of [0] into [1]
                            // after the try keeps both at -1. The slot holds no image, so queueing
                            // 188 again rebuilds the tiles.
                            this.imageKeys[i][0] = -1;
                            this.imageKeys[i][1] = -1;
                        }
                        else if (i == 189) {
                            // Slot 91 gets /351.png, and even slots 90 to 106 get ids that step by
                            // ten from 106; for example, k=3 loads /136.png into slot 96. These
                            // paths never use the localized folder.
                            this.imageKeys[91][0] = 189;
                            this.imageKeys[91][1] = 189;
                            this.images[91] = Image.createImage("/351.png");
                            for (int k = 0; k < 9; ++k) {
                                this.images[90 + k * 2] = null;
                                this.imageKeys[90 + k * 2][1] = 189;
                                this.imageKeys[90 + k * 2][0] = 189;
                                this.images[90 + k * 2] = Image.createImage("/" + (106 + k * 10) + ".png");
                            }
                            this.imageKeys[i][0] = -1;
                            this.imageKeys[i][1] = -1;
                        }
                        else {
                            this.images[i] = Image.createImage(path);
                        }
                        // Counted under the monitor to match loadProgress. Nothing is counted when
                        // the id is negative or when an exception occurs earlier in the try.
                        synchronized (this) {
                            ++this.registerState[7];
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure, including a missing resource, leaves the slot empty and
                    // uncounted.
                    this.images[i] = null;
                }
                this.imageKeys[i][1] = this.imageKeys[i][0];
            }
        }
        // Zeroing the queued count makes loadProgress report 100 even when some loads failed.
        this.registerState[6] = 0;
        System.gc();
        return 0;
    }
    
    public static final String formatNumber(final int value, final int width, final String pad) {
        String result;
        // Pads on the left, and pad must not be empty or the loop never ends. Example:
        // formatNumber(7, 3, "0") gives "007". A value already width characters long comes back
        // unchanged.
        for (result = "" + value; result.length() < width; result = pad + result) {}
        return result;
    }
    
    /**
     * Maps nextInt into 0 to range-1 by taking the remainder and flipping its sign. Example:
     * nextInt -17 with range 5 gives -2, then 2. A range of zero throws ArithmeticException.
     */
    public final int randomInt(final int range) {
        int value = this.random.nextInt() % range;
        if (value < 0) {
            value = -value;
        }
        return value;
    }
    
    /**
     * Reads only the leading run of decimal digits and stops at the first other character; no
     * digits gives 0. Example: "42abc" gives 42 and "-3" gives 0. A run too long for an int makes
     * parseInt throw NumberFormatException.
     */
    public static final int parseNumber(final String s) {
        String rest = s;
        String digits = "";
        while (rest.length() > 0) {
            final String ch = rest.substring(0, 1);
            if (rest.length() == 1) {
                rest = "";
            }
            else {
                rest = rest.substring(1, rest.length());
            }
            if (ch.charAt(0) < '0' || ch.charAt(0) > '9') {
                break;
            }
            digits = digits + ch;
        }
        if (digits.length() == 0) {
            return 0;
        }
        // Strips leading zeros but keeps at least two characters, so "0007" becomes "07", which
        // parseInt reads as 7.
        while (digits.length() > 2 && digits.charAt(0) == '0') {
            digits = digits.substring(1, digits.length());
        }
        return Integer.parseInt(digits);
    }
    
    /**
     * An interruption is swallowed, so the sleep may end early.
     */
    public final void delay(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the application property whose name is the decimal index, so index 3 reads property
     * "3". getAppProperty returns null when it is absent.
     */
    public final String getIndexedProperty(final int index) {
        return this.getAppProperty("" + index);
    }
    
    public final String readProperty(final String key) {
        return this.getAppProperty(key);
    }
    
    /**
     * Called by run, holding this monitor, when a frame starts behind schedule. The default does
     * nothing.
     */
    public void onTick() {
    }
    
    /**
     * Called by processInput for each event while the queue lock is held. The default ignores
     * input.
     */
    public void onKey(final int event, final int param) {
    }
    
    /**
     * Calls destroyApp, which is empty here, then notifyDestroyed.
     */
    public final void quit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
    
    /**
     * The first call, while registerState[8] is still -1, stores the period and starts the frame
     * thread running run(). Later calls only change the period, which run reads on its next loop.
     * The monitor keeps two first calls from starting two threads.
     */
    public final void setFrameDelay(final int delay) {
        synchronized (this) {
            if (this.registerState[8] < 0) {
                this.registerState[8] = delay;
                new Thread(this).start();
            }
            else {
                this.registerState[8] = delay;
            }
        }
    }
    
    /**
     * Restarts frame pacing from now. Without this, a stale lastFrameTime makes run see negative
     * remaining time for many loops and run frames back to back.
     */
    public final void refresh() {
        synchronized (this) {
            this.lastFrameTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Setting the read index equal to the write index empties the queue without touching the
     * slots.
     */
    public final void discardInput() {
        synchronized (this.eventQueue) {
            this.registerState[4] = this.registerState[5];
        }
    }
    
    /**
     * Zeroes every slot and both indexes.
     */
    public final void resetInput() {
        synchronized (this.eventQueue) {
            for (int i = 0; i < 20; ++i) {
                this.eventQueue[i][0] = 0;
                this.eventQueue[i][1] = 0;
            }
            this.registerState[4] = 0;
            this.registerState[5] = 0;
        }
    }
    
    /**
     * Returns false when the queue is empty and true after delivering one event, so callers loop
     * until false to drain it.
     */
    public final boolean processInput() {
        synchronized (this.eventQueue) {
            if (this.registerState[4] == this.registerState[5]) {
                return false;
            }
            // onKey runs while the queue lock is held, so an onKeyEvent from the input
            // thread waits until the handler returns. Each call handles exactly one event, taken
            // off the queue first so a handler that drops the pending input leaves it empty.
            final int[] event = this.eventQueue[this.registerState[4]];
            this.registerState[4] = (this.registerState[4] + 1) % 20;
            this.onKey(event[0], event[1]);
        }
        return true;
    }
    
    /**
     * In the list branch, codes are two letters each, three characters apart. Example: "en,fr,de"
     * has length 8, giving (8+1)/3 = 3 entries read at offsets 0, 3 and 6. A code that matches no
     * language leaves its entry at 0, the first row.
     */
    public void initLanguage(final String codes, final Font textFont, final String textLabel, final int lineWidth, final int lineHeight) {
        this.textFont = textFont;
        this.textLabel = textLabel;
        this.lineWidth = lineWidth;
        this.lineHeight = lineHeight;
        // A single two-letter code fixes the language: screenState becomes 1 and waitText takes its
        // waiting message. An unknown code leaves menuItems null.
        if (codes.length() == 2) {
            for (int i = 0; i < this.languages.length; ++i) {
                if (codes.compareTo(this.languages[i][0]) == 0) {
                    (this.menuItems = new int[1])[0] = i;
                    this.menuSelection = 0;
                    this.screenState = 1;
                    this.waitText = this.languages[i][2];
                    return;
                }
            }
        }
        else {
            // codes are two-letter entries separated by one character
            this.menuItems = new int[(codes.length() + 1) / 3];
            int pos = 0;
            for (int j = 0; j < this.menuItems.length; ++j) {
                for (int k = 0; k < this.languages.length; ++k) {
                    if (codes.substring(pos, pos + 2).compareTo(this.languages[k][0]) == 0) {
                        this.menuItems[j] = k;
                        break;
                    }
                }
                pos += 3;
            }
            // Restores the saved menu position from record index 41. loadValue gives 0 when the
            // store cannot be read.
            this.menuSelection = this.loadValue(41);
            this.screenState = 0;
        }
    }
    
    /**
     * Decodes UTF-8 by hand, starting at byte offset 4 (2 plus the length of CR LF). LF ends a
     * line and CR is dropped. Any exception, such as reading past the end of data, stops loading
     * silently and leaves later entries unset.
     */
    public void loadStrings(final byte[] data, final int count, final int[] widths) {
        try {
            final String newline = "\r\n";
            char ch = ' ';
            int pos = 2 + newline.length();
            new String(data, pos, data.length - pos);
            for (int i = 0; i < count; ++i) {
                String line = "";
                final Vector<String> vector = new Vector<String>(0, 1);
                // a line ending in a backslash continues on the next one
                for (int first = 1; first != 0 || line.endsWith("\\"); first = 0) {
                    line = "";
                    boolean endOfLine = false;
                    while (!endOfLine) {
                        if (data[pos] == 10) {
                            endOfLine = true;
                        }
                        else if (data[pos] != 13) {
                            // Handles one-, two- and three-byte UTF-8 forms. Example: bytes C3 A9
                            // give (0x03<<6)|0x29 = 0xE9, which is é.
                            if ((data[pos] & 0xFF) >> 7 == 0) {
                                ch = (char)data[pos];
                            }
                            else if ((data[pos] & 0xFF) >> 5 == 6) {
                                ch = (char)(((data[pos] & 0x1F) << 6) | ((data[pos + 1] & 0x3F) << 0));
                                // Skips the continuation byte that was just consumed. The ++pos at
                                // the end of the loop then moves to the next character.
                                ++pos;
                            }
                            else if ((data[pos] & 0xFF) >> 4 == 14) {
                                ch = (char)(((data[pos] & 0xF) << 12) | ((data[pos + 1] & 0x3F) << 6) | ((data[pos + 2] & 0x3F) << 0));
                                pos += 2;
                            }
                            line = line + ch;
                        }
                        ++pos;
                    }
                    // Entries 0 to 106 go to texts. From 107 on, each entry becomes page i-107,
                    // wrapped to widths[i-107], so at most 38 pages fit.
                    if (i < 107) {
                        this.texts[i] = line;
                    }
                    else {
                        vector.addElement(line.substring(0, line.length() + (line.endsWith("\\") ? -1 : 0)));
                    }
                }
                if (i >= 107) {
                    this.textLists[i - 107] = new String[vector.size()];
                    for (int j = 0; j < vector.size(); ++j) {
                        this.textLists[i - 107][j] = vector.elementAt(j);
                    }
                    // Pages pass an index of 0 or more, so wrapLines adds no separator lines to
                    // them.
                    this.textLists[i - 107] = this.wrapLines(this.textFont, widths[i - 107], this.textLists[i - 107], i - 107);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Breaks each source line at spaces into pieces that fit width pixels. A leading %CENTER% is
     * removed before measuring and put back on every piece. Each leading %INDENT% adds two spaces,
     * repeated at the start of every continuation. Only index -1 adds separators, and a single
     * word wider than width stays on its own over-wide line.
     */
    public String[] wrapLines(final Font font, final int width, final String[] source, final int index) {
        String separator = null;
        if (index >= -1 && index <= -1) {
            // The dash run grows until it is at least 80% of lineWidth, not of width. Example:
            // with lineWidth 100 it stops at the first dash count measuring 80 pixels or more.
            for (separator = "-"; font.stringWidth(separator) < this.lineWidth * 80 / 100; separator += "-") {}
            separator = "%CENTER%" + separator;
        }
        final Vector<String> vector = new Vector<String>(0, 1);
        for (int j = 0; j < source.length; ++j) {
            int done = 0;
            // Leading and trailing blanks are trimmed after the %CENTER% marker is removed, before
            // %INDENT% markers are counted.
            String text = ((source[j].indexOf("%CENTER%") == 0) ? source[j].substring("%CENTER%".length()) : source[j]).trim();
            String indent = "";
            while (text.indexOf("%INDENT%") == 0) {
                text = text.substring("%INDENT%".length());
                indent += "  ";
            }
            String remaining = indent + text;
            while (done == 0) {
                int breakAt = -1;
                if (font.stringWidth(remaining) > width && remaining.indexOf(' ', 0) != -1) {
                    int found = 0;
                    int searchFrom = 0;
                    while (found == 0) {
                        // prevSpace is the last space whose prefix fitted. Example: "the quick
                        // brown fox" where "the quick" fits but "the quick brown" does not: spaces
                        // at 3 and 9 fit, the space at 15 fails, so the break is at 9 and "brown
                        // fox" continues on the next line. If even the first word does not fit,
                        // the break falls at the first space.
                        final int prevSpace = searchFrom - 1;
                        searchFrom = remaining.indexOf(' ', searchFrom);
                        if (searchFrom != -1 && font.stringWidth(remaining.substring(0, searchFrom)) <= width) {
                            ++searchFrom;
                            continue;
                        }
                        found = 1;
                        breakAt = ((prevSpace != -1) ? prevSpace : searchFrom);
                        // keep punctuation attached to the preceding word
                        if (remaining.charAt(breakAt + 1) == '?' || remaining.charAt(breakAt + 1) == ':' || remaining.charAt(breakAt + 1) == '!') {
                            breakAt = remaining.lastIndexOf(' ', breakAt - 1);
                        }
                    }
                }
                final String line = (breakAt == -1) ? remaining : remaining.substring(0, breakAt);
                // The center marker is prefixed to every piece but was not counted in the width
                // check.
                vector.addElement(((source[j].length() >= "%CENTER%".length() && source[j].substring(0, "%CENTER%".length()).compareTo("%CENTER%") == 0) ? "%CENTER%" : "") + line);
                if (breakAt == -1) {
                    done = 1;
                }
                else {
                    remaining = indent + remaining.substring(breakAt + 1);
                }
            }
            // With index -1, a separator follows every centered source line.
            if (separator != null && source[j].indexOf("%CENTER%") == 0) {
                vector.addElement(separator);
            }
        }
        final String[] result = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            result[k] = vector.elementAt(k);
        }
        System.gc();
        return result;
    }
    
    /**
     * Stores the value as decimal text in record index+1, because RMS record ids start at 1. The
     * store is opened without creating it, so valid indexes are 0 to 49 after startApp's padding.
     * Any failure is swallowed and nothing is saved.
     */
    public final void saveValue(final int index, final int value) {
        try {
            final RecordStore store = RecordStore.openRecordStore("int", false);
            final byte[] bytes = ("" + value).getBytes();
            store.setRecord(index + 1, bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns 0 on any failure. Text that parseNumber cannot read, including a leading minus sign,
     * also yields 0.
     */
    public final int loadValue(final int index) {
        int value = 0;
        try {
            final RecordStore store = RecordStore.openRecordStore("int", false);
            value = parseNumber(new String(store.getRecord(index + 1)));
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        return value;
    }
    
    /**
     * Called once, from the first startApp, while holding this monitor.
     */
    public abstract void onGameStart();
    
    /**
     * Returns 0 for an empty slot, as imageHeight does.
     */
    public final int imageWidth(final int index) {
        if (this.images[index] != null) {
            return this.images[index].getWidth();
        }
        return 0;
    }
    
    public final int imageHeight(final int index) {
        if (this.images[index] != null) {
            return this.images[index].getHeight();
        }
        return 0;
    }
    
    /**
     * Needs attached Graphics; without it this throws NullPointerException.
     */
    public final void setColor(final int red, final int green, final int blue) {
        this.screenGraphics.setColor(red, green, blue);
    }
    
    /**
     * The index is a pixel height into fonts, from 0 to 32, and repeating the current index does
     * nothing. With no Graphics attached only the index is kept, and attachGraphics applies it
     * later.
     */
    public final void setFont(final int index) {
        if (this.registerState[0] == index) {
            return;
        }
        this.registerState[0] = index;
        if (this.screenGraphics != null) {
            this.screenGraphics.setFont(this.fonts[this.registerState[0]]);
        }
    }
    
    /**
     * alignX 1 is left, 2 is right and any other value centers; alignY works the same way with the
     * font height. Example: width 100 and a 40-pixel string centered give drawX = x + 30. The
     * result is then shifted by the origin.
     */
    public final void drawString(final String s, final int x, final int y, final int width, final int height, final int alignX, final int alignY) {
        final int stringWidth = this.fonts[this.registerState[0]].stringWidth(s);
        final int fontHeight = this.fonts[this.registerState[0]].getHeight();
        int drawX = 0;
        int drawY = 0;
        if (alignX == 1) {
            drawX = x;
        }
        else if (alignX == 2) {
            drawX = x + (width - stringWidth);
        }
        else {
            drawX = x + (width - stringWidth) / 2;
        }
        if (alignY == 1) {
            drawY = y;
        }
        else if (alignY == 2) {
            drawY = y + (height - fontHeight);
        }
        else {
            drawY = y + (height - fontHeight) / 2;
        }
        this.screenGraphics.drawString(s, drawX + this.originX, drawY + this.originY, 20);
    }
    
    /**
     * Saves the clip, limits drawing to the given rectangle shifted by the origin, draws, then
     * restores the clip, so text outside the rectangle is hidden.
     */
    public final void drawClippedString(final String s, final int x, final int y, final int clipLeft, final int clipTop, final int clipW, final int clipH) {
        final int clipX = this.screenGraphics.getClipX();
        final int clipY = this.screenGraphics.getClipY();
        final int clipWidth = this.screenGraphics.getClipWidth();
        final int clipHeight = this.screenGraphics.getClipHeight();
        this.screenGraphics.setClip(clipLeft + this.originX, clipTop + this.originY, clipW, clipH);
        this.screenGraphics.drawString(s, x + this.originX, y + this.originY, 20);
        this.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Exceptions are swallowed, so an empty slot, where drawImage throws NullPointerException,
     * draws nothing.
     */
    public final void drawSprite(final int index, final int x, final int y) {
        try {
            this.screenGraphics.drawImage(this.images[index], x + this.originX, y + this.originY, 20);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Clips to the destination rectangle and draws the whole image shifted by -srcX and -srcY, so
     * only the source rectangle shows. Example: srcX 24 with width 12 shows the third 12-pixel
     * column.
     */
    public final void drawSpriteRegion(final int index, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        try {
            final int clipX = this.screenGraphics.getClipX();
            final int clipY = this.screenGraphics.getClipY();
            final int clipWidth = this.screenGraphics.getClipWidth();
            final int clipHeight = this.screenGraphics.getClipHeight();
            this.screenGraphics.setClip(x + this.originX, y + this.originY, width, height);
            this.screenGraphics.drawImage(this.images[index], x + this.originX - srcX, y + this.originY - srcY, 20);
            this.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Transform and anchor go straight to MIDP drawRegion. Its exceptions, such as a region
     * outside the image, are swallowed.
     */
    public final void drawTransformedRegion(final int index, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int transform, final int anchor) {
        try {
            this.screenGraphics.drawRegion(this.images[index], srcX, srcY, width, height, transform, x + this.originX, y + this.originY, anchor);
        }
        catch (Exception ex) {}
    }
    
    /**
     * A width or height below 1 draws nothing.
     */
    public final void fillRect(final int x, final int y, final int width, final int height) {
        if (width < 1 || height < 1) {
            return;
        }
        this.screenGraphics.fillRect(x + this.originX, y + this.originY, width, height);
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        if (width < 1 || height < 1) {
            return;
        }
        // Graphics.drawRect covers width+1 pixels, so passing width-1 gives an outline exactly
        // width by height pixels.
        this.screenGraphics.drawRect(x + this.originX, y + this.originY, width - 1, height - 1);
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.screenGraphics.drawLine(x1 + this.originX, y1 + this.originY, x2 + this.originX, y2 + this.originY);
    }
    
    /**
     * A negative index throws ArrayIndexOutOfBoundsException.
     */
    public final void setSoftKeyLabel(final int index, final String value) {
        if (index >= 2) {
            return;
        }
        this.softKeyLabels[index] = value;
    }
    
    /**
     * Runs first on the frame thread, before the loop and outside the monitor.
     */
    public abstract void runStartup();
    
    /**
     * MIDP calls this on the first start and on every resume, and a non-null display marks a
     * resume: pending input is dropped, pacing is reset so no burst of frames follows, and onShow
     * runs. The font calls use face 32 (proportional) and style 0 (plain), with sizes 16 (large),
     * 0 (medium) and 8 (small).
     */
    protected final void startApp() {
        if (this.display != null) {
            this.discardInput();
            this.refresh();
            synchronized (this) {
                this.onShow();
            }
            return;
        }
        int size = 32;
        Font font = Font.getFont(32, 0, 16);
        if (font != null) {
            while (size >= font.getHeight()) {
                this.fonts[size] = font;
                --size;
            }
        }
        font = Font.getFont(32, 0, 0);
        if (font != null) {
            while (size >= font.getHeight()) {
                this.fonts[size] = font;
                --size;
            }
        }
        font = Font.getFont(32, 0, 8);
        if (font != null) {
            while (size >= 0) {
                this.fonts[size] = font;
                --size;
            }
        }
        // attachGraphics and drawString index fonts by this value, so it must be set before
        // either runs. The constructor leaves it at -1.
        this.setFont(12);
        this.display = Display.getDisplay(this);
        this.canvas = new RenderCanvas(this);
        this.display.setCurrent(this.canvas);
        for (int i = 0; i < 200; ++i) {
            this.imageKeys[i][0] = -1;
            this.imageKeys[i][1] = -1;
        }
        this.registerState[6] = 0;
        this.registerState[7] = 0;
        final int height = this.canvas.getHeight();
        final long startTime = System.currentTimeMillis();
        // wait up to five seconds for the screen size to settle
        while (height == this.canvas.getHeight() && System.currentTimeMillis() - startTime <= 5000L) {}
        // Sets a fixed 8-pixel soft key bar that screenHeight excludes. Example: canvas height 208
        // gives screenHeight 200. softKeyFont is the fonts index for 8 pixels.
        this.softKeyFont = (this.softKeyHeight = 8);
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight() - this.softKeyHeight;
        try {
            // Opened with create set to true; saveValue and loadValue open with false.
            final RecordStore store = RecordStore.openRecordStore("int", true);
            final byte[] bytes = "0".getBytes();
            // setRecord cannot create records, so the store is padded to 50 records of "0".
            // saveValue and loadValue rely on indexes 0 to 49 existing.
            while (store.getNumRecords() < 50) {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("RMS init error.");
            ex.printStackTrace();
        }
        // onGameStart, runFrame, onTick, onHide and onShow all run while holding this, so they
        // never overlap.
        synchronized (this) {
            this.onGameStart();
        }
    }
    
    /**
     * Per-frame hook, called each loop while holding this monitor.
     */
    public abstract void runFrame();
    
    protected final void destroyApp(final boolean unconditional) {
    }
    
    public void onShow() {
    }
    
    /**
     * Drops pending input, then calls onHide under the monitor so it cannot overlap a frame.
     */
    protected final void pauseApp() {
        this.discardInput();
        synchronized (this) {
            this.onHide();
        }
    }
    
    public void onHide() {
    }
    
    /**
     * Called by run when resumeRequested is set. run ignores the result.
     */
    public boolean onResumeRequest() {
        return false;
    }
    
    /**
     * Fixed-rate loop: the schedule advances by the delay every frame, so time spent in runFrame
     * counts against the period. Example: delay 50 and a 20 ms frame leave 30 ms of sleep. When
     * behind, it calls onTick instead of sleeping, and the next runFrame follows immediately.
     */
    public final void run() {
        this.runStartup();
        this.lastFrameTime = System.currentTimeMillis();
        while (true) {
            synchronized (this) {
                this.runFrame();
                // A quit request (the title's quit choice, yes in the exit dialog) ends the MIDlet
                // and this loop. Showing the app again outside the pause screen restarts its music.
                if (this.quitRequested) {
                    this.quit();
                    return;
                }
                if (this.resumeRequested) {
                    this.resumeRequested = false;
                    this.onResumeRequest();
                }
            }
            final long currentTimeMillis = System.currentTimeMillis();
            final long remaining = this.lastFrameTime + this.registerState[8] - currentTimeMillis;
            this.lastFrameTime += this.registerState[8];
            if (remaining > 0L) {
                this.delay(remaining);
                continue;
            }
            // behind schedule
            synchronized (this) {
                this.onTick();
            }
        }
    }
    
    public final void attachGraphics(final Graphics screenGraphics) {
        this.screenGraphics = screenGraphics;
        // Applies the remembered font index to the new Graphics, so a setFont made while detached
        // takes effect here.
        this.screenGraphics.setFont(this.fonts[this.registerState[0]]);
    }
    
    /**
     * The argument is ignored. Helpers without a try, such as setColor, fillRect and drawString,
     * throw NullPointerException until the next attach.
     */
    public final void detachGraphics(final Graphics graphics) {
        this.screenGraphics = null;
    }
    
    /**
     * Digit keys form a grid: 1, 3, 7 and 9 map to themselves; 2, 8, 4 and 6 give the same codes
     * as the UP, DOWN, LEFT and RIGHT game actions (30, 31, 32, 33); 5 and FIRE both give 20. Key
     * 0 has no direct entry and falls through to getGameAction.
     */
    public final int mapKey(final int keyCode) {
        if (keyCode == 49) {
            return 1;
        }
        if (keyCode == 50) {
            return 30;
        }
        if (keyCode == 51) {
            return 3;
        }
        if (keyCode == 52) {
            return 32;
        }
        if (keyCode == 53) {
            return 20;
        }
        if (keyCode == 54) {
            return 33;
        }
        if (keyCode == 55) {
            return 7;
        }
        if (keyCode == 56) {
            return 31;
        }
        if (keyCode == 57) {
            return 9;
        }
        if (keyCode == 35) {
            return 45;
        }
        if (keyCode == 42) {
            return 44;
        }
        if (keyCode == -6) {
            return 40;
        }
        if (keyCode == -7) {
            return 41;
        }
        // Canvas game actions: FIRE is 8, UP 1, DOWN 6, LEFT 2 and RIGHT 5.
        final int gameAction = this.canvas.getGameAction(keyCode);
        if (gameAction == 8) {
            return 20;
        }
        if (gameAction == 1) {
            return 30;
        }
        if (gameAction == 6) {
            return 31;
        }
        if (gameAction == 2) {
            return 32;
        }
        if (gameAction == 5) {
            return 33;
        }
        // Unmapped keys give -1, which onKeyEvent ignores.
        return -1;
    }
    
    public void onKeyEvent(final int event, final int param) {
        // Only non-negative events are stored, and param is kept alongside.
        if (event < 0) {
            return;
        }
        synchronized (this.eventQueue) {
            this.eventQueue[this.registerState[5]][0] = event;
            this.eventQueue[this.registerState[5]][1] = param;
            this.registerState[5] = (this.registerState[5] + 1) % 20;
            // The buffer drops its oldest event rather than the new one. The read index is moved
            // before it could equal the write index, which processInput would take as empty. With 20
            // slots at most 18 events stay pending: the 19th write pushes the read index forward
            // by one.
            if (this.registerState[4] == (this.registerState[5] + 1) % 20) {
                this.registerState[4] = (this.registerState[4] + 1) % 20;
            }
        }
    }

}
