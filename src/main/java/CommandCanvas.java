/*
 * Records drawing operations into one of two fixed-size command lists and replays the other list
 * when the canvas paints, so game code builds a frame with queue calls and shows it with
 * swapBuffers. Each queue method writes an opcode into commandTypes, up to twelve integer
 * arguments into commandArgs and sometimes a string, then advanceCommand moves to the next slot
 * and flushes the list early when it fills. paint walks the last swapped list in order through
 * GameEngine drawing calls, carrying a running color that starts white on each paint. Key events
 * go to the engine's event queue, optionally muted for a short window, and show and hide
 * notifications become resume and pause calls.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class CommandCanvas
extends FullCanvas
implements Runnable
{

    private GameEngine game;
    /**
     * Index (0 or 1) of the list that queue methods currently write into; swapBuffers flips it
     * with 1 - activeBuffer.
     */
    private int activeBuffer;
    /**
     * List that paint replays; set to the previous activeBuffer on each swap, so after a swap it
     * always differs from the list being filled.
     */
    private int lastBuffer;
    /**
     * Number of queued commands per list, which is also the index of the next free slot;
     * advanceCommand flushes when it reaches 275.
     */
    private int commandCounts[] = new int[2];
    /**
     * Opcode per slot: 0 image, 1 text, 2 fillBox, 3 image-per-character string, 4 color change, 5
     * three stored values, 6 clipped image, 7 strip-font string, 9 and 10 stepped slash shapes, 11
     * drawBox.
     */
    private int commandTypes[][] = new int[2][275];
    /**
     * Twelve integer arguments per command whose meaning depends on the opcode; slots a queue
     * method does not write keep whatever an earlier command in that slot left there.
     */
    private int commandArgs[][][] = new int[2][275][12];
    /**
     * Strings for text opcodes 1, 3 and 7, indexed like commandTypes; clearStrings nulls them so
     * old text is not held between frames.
     */
    private String commandStrings[][] = new String[2][275];
    /**
     * Wall-clock deadline in milliseconds before which key events are dropped; 0 means no
     * suppression is pending.
     */
    private long inputSuppressUntil = 0L;
    /**
     * Set by hideNotify and cleared by showNotify; volatile so a write on one thread is visible to
     * reads on another.
     */
    public volatile boolean hidden = false;

    /**
     * Asks the engine to load images only when its nextScreen is -1, otherwise reports 0, and
     * publishes the result in screenRequest while holding the game object's monitor so code
     * synchronizing on the same object sees it.
     */
    public final void run()
    {
        int screenRequest = 0;
        if(game.nextScreen == -1)
            screenRequest = game.loadImages();
        synchronized(game)
        {
            game.screenRequest = screenRequest;
        }
    }

    /**
     * Maps the character at position i to a glyph offset: digits '0' to '9' give 0 to 9, '-' gives
     * 10, 'x' 11, ' ' 12 and '*' 13, and any other character falls back to 0, the same as '0'. For
     * "4x" the offsets are 4 and 11.
     */
    private static final int charToIndex(String s, int i)
    {
        char c = s.charAt(i);
        if(c >= '0' && c <= '9')
            return c - 48;
        switch(c)
        {
        default:
            return 0;

        case 32: // ' '
            return 12;

        case 120: // 'x'
            return 11;

        case 45: // '-'
            return 10;

        case 42: // '*'
            return 13;
        }
    }

    /**
     * Both lists start empty with list 0 active; lastBuffer defaults to 0, so a paint before the
     * first swap replays the list still being filled.
     */
    public CommandCanvas(GameEngine g)
    {
        game = g;
        activeBuffer = 0;
        commandCounts[0] = 0;
        commandCounts[1] = 0;
    }

    /**
     * Only the first commandCounts slots of the active list are cleared, so this must run before
     * the count is zeroed, as reset and clearQueue do.
     */
    public final void clearStrings()
    {
        for(int i = 0; i < commandCounts[activeBuffer]; i++)
            commandStrings[activeBuffer][i] = null;

    }

    /**
     * Empties the active list. After swapBuffers the newly active list still holds its count from
     * two swaps earlier, so it needs a reset or clearQueue before the next frame is queued, or new
     * commands append after the old ones.
     */
    public final void reset()
    {
        clearStrings();
        commandCounts[activeBuffer] = 0;
    }

    /**
     * Same effect as reset: drops the active list's strings and count.
     */
    public final void clearQueue()
    {
        clearStrings();
        commandCounts[activeBuffer] = 0;
    }

    /**
     * Every queue method ends here after filling the slot at the current count. When the count
     * reaches 275 the full list is swapped out and painted at once and the other list is emptied,
     * so a frame with more than 275 commands reaches the screen in several paints and no write
     * goes past index 274.
     */
    private final void advanceCommand()
    {
        commandCounts[activeBuffer]++;
        if(commandCounts[activeBuffer] == 275)
        {
            swapBuffers();
            reset();
        }
    }

    /**
     * Opcode 0 draws image imageId with its top-left corner at (x, y); slots 0, 1, 4 and 5 are
     * written and paint reads slots 0, 1 and 4.
     */
    public final void queueGlyph(int x, int y, int imageId, boolean flag, int extra)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = extra;
        advanceCommand();
    }

    public final void queueCenteredGlyph(int x, int y, int width, int height, int imageId, boolean flag, int extra)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 0;
         // Centers the image inside the width-by-height box using the engine's image size: for a
         // 40-wide box and a 10-wide image, x becomes x + 15. Integer division truncates, and an
         // image larger than the box gives a negative offset.
         commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x + (width - game.getImageWidth(imageId)) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y + (height - game.getImageHeight(imageId)) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = extra;
        advanceCommand();
    }

    /**
     * Opcode 6 draws only the srcX, srcY, width, height region of the image at (x, y) through
     * drawImageClipped; the region goes in slots 7 to 10.
     */
    public final void queueScaledGlyph(int x, int y, int srcX, int srcY, int width, int height, int imageId, boolean flag, int extra)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 6;
                commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = extra;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = srcX;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = srcY;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = height;
        advanceCommand();
    }

    public final void queueCenteredScaledGlyph(int x, int y, int width, int height, int srcX, int srcY, int clipWidth, int clipHeight, int imageId, boolean flag, int extra)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 6;
         // Centers the clip region rather than the whole image, so a 12-high region in a 30-high
         // box lands at y + 9.
         commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x + (width - clipWidth) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y + (height - clipHeight) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = extra;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = srcX;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = srcY;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = clipWidth;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = clipHeight;
        advanceCommand();
    }

    /**
     * Opcode 1 with slot 7 set to 0 makes paint call drawAlignedString with the box from slots 2
     * and 3 and zeros from slots 5 and 6; all twelve slots are written so no value left by an
     * earlier command reaches the text branch.
     */
    public final void queueText(int x, int y, int width, int height, String s, int fontIndex)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 1;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = height;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = fontIndex;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][6] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][11] = 0;
        commandStrings[activeBuffer][commandCounts[activeBuffer]] = s;
        advanceCommand();
    }

    /**
     * Same opcode with slot 7 set to 1, which makes paint call drawClippedString at (x, y) with
     * the clip rectangle from slots 8 to 11 instead of a layout box.
     */
    public final void queueTextBox(int x, int y, String s, int fontIndex, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 1;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = fontIndex;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][6] = 0;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = 1;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = clipX;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = clipY;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = clipWidth;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][11] = clipHeight;
        commandStrings[activeBuffer][commandCounts[activeBuffer]] = s;
        advanceCommand();
    }

    /**
     * Opcode 2 is painted with fillBox in the color current at that point in the list.
     */
    public final void queueRect(int x, int y, int width, int height, boolean flag, int extra)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = height;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = extra;
        advanceCommand();
    }

    /**
     * Opcode 9; paint draws it column by column, so width and height bound a stepped triangle
     * rather than giving a line's end point.
     */
    public final void queueSlashLine(int x, int y, int width, int height)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 9;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = height;
        advanceCommand();
    }

    /**
     * Opcode 10, the mirror image of opcode 9: the tallest column sits at x instead of at x +
     * width - 1.
     */
    public final void queueBackslashLine(int x, int y, int width, int height)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 10;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = height;
        advanceCommand();
    }

    /**
     * Opcode 11; paint hands the rectangle to drawBox in the current color, while opcode 2 uses
     * fillBox.
     */
    public final void queueFillRect(int x, int y, int width, int height)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 11;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = width;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][3] = height;
        advanceCommand();
    }

    /**
     * Opcode 7 with a strip font: each character picks a glyphWidth-wide cell of the image
     * starting at srcX. Slot 11 holds the per-character advance, here the glyph width itself, and
     * spacing is added between characters.
     */
    public final void queueScrollText(int x, int y, int srcX, int srcY, int glyphWidth, int glyphHeight, String s, int imageId, int spacing)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 7;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = spacing;
        commandStrings[activeBuffer][commandCounts[activeBuffer]] = s;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = srcX;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = srcY;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = glyphWidth;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = glyphHeight;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][11] = glyphWidth;
        advanceCommand();
    }

    public final void queueCenteredText(int x, int y, int width, int height, int srcX, int srcY, int glyphWidth, int glyphHeight, int advance, String s, int imageId, int spacing)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 7;
        // Rendered width is one spacing between each pair of characters plus one advance per
        // character, where the advance is glyphWidth except for image 140, which uses advance. For
        // "12" with spacing 2 and glyphWidth 8 it is 2 + 16 = 18, so in a 40-wide box x becomes x
        // + 11; an empty string gives -spacing.
        int textWidth = (s.length() - 1) * spacing;
        for(int n = 0; n < s.length(); n++)
            if(imageId != 140)
                textWidth += glyphWidth;
            else
                textWidth += advance;

         commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = x + (width - textWidth) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = y + (height - glyphHeight) / 2;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][4] = imageId;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][5] = spacing;
        commandStrings[activeBuffer][commandCounts[activeBuffer]] = s;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][7] = srcX;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][8] = srcY;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][9] = glyphWidth;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][10] = glyphHeight;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][11] = advance;
        advanceCommand();
    }

    /**
     * Opcode 4 changes no pixels itself; it sets the color used by later text, box and slash
     * commands in the same list, and only for the rest of that paint.
     */
    public final void queueSetColor(int red, int green, int blue)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 4;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = red;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = green;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = blue;
        advanceCommand();
    }

    /**
     * Opcode 5 stores three values in slots 0 to 2 and occupies a slot toward the 275 limit; paint
     * draws nothing for it.
     */
    public final void queueMarker(int first, int second, int third)
    {
        commandTypes[activeBuffer][commandCounts[activeBuffer]] = 5;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][0] = first;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][1] = second;
        commandArgs[activeBuffer][commandCounts[activeBuffer]][2] = third;
        advanceCommand();
    }

    /**
     * The list just filled becomes lastBuffer and the other becomes active before repainting;
     * serviceRepaints makes this call wait until the pending paint has run, so the caller's next
     * queue calls come after that frame is drawn.
     */
    public final void swapBuffers()
    {
        lastBuffer = activeBuffer;
        activeBuffer = 1 - activeBuffer;
        repaint();
        serviceRepaints();
    }

    /**
     * Replays lastBuffer in queue order between attachGraphics and detachGraphics on the engine.
     * The running color r, g, b starts as white on every paint, so a frame that draws colored text
     * or boxes needs its queueSetColor earlier in the same list.
     */
    public final void paint(Graphics graphics)
    {
        game.attachGraphics(graphics);
        int r = 255;
        int g = 255;
        int b = 255;
        for(int i = 0; i < commandCounts[lastBuffer]; i++)
            if(commandTypes[lastBuffer][i] == 0)
                game.drawImage(commandArgs[lastBuffer][i][4], commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1]);
            else
            if(commandTypes[lastBuffer][i] == 1)
            {
                game.setFontIndex(commandArgs[lastBuffer][i][4]);
                game.setColor(r, g, b);
                if(commandArgs[lastBuffer][i][7] == 0)
                {
                    game.drawAlignedString(commandStrings[lastBuffer][i], commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][2], commandArgs[lastBuffer][i][3], commandArgs[lastBuffer][i][5], commandArgs[lastBuffer][i][6]);
                } else {
                    game.drawClippedString(commandStrings[lastBuffer][i], commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][8], commandArgs[lastBuffer][i][9], commandArgs[lastBuffer][i][10], commandArgs[lastBuffer][i][11]);
                }
            } else
            if(commandTypes[lastBuffer][i] == 2)
            {
                game.setColor(r, g, b);
                game.fillBox(commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][2], commandArgs[lastBuffer][i][3]);
            } else
            if(commandTypes[lastBuffer][i] == 3)
            {
                // Opcode 3 draws each character as a separate image whose id is the base in slot 4
                // plus the character's offset, moving by that image's own width plus slot 5
                // between characters; base 50 and "3x" draw images 53 and 61.
                int glyphX = commandArgs[lastBuffer][i][0];
                for(int n = 0; n < commandStrings[lastBuffer][i].length(); n++)
                {
                    if(n > 0)
                        glyphX += commandArgs[lastBuffer][i][5];
                    int glyphImage = charToIndex(commandStrings[lastBuffer][i], n);
                    glyphImage += commandArgs[lastBuffer][i][4];
                    game.drawImage(glyphImage, glyphX, commandArgs[lastBuffer][i][1]);
                    glyphX += game.getImageWidth(glyphImage);
                }

            } else
            if(commandTypes[lastBuffer][i] == 4)
            {
                r = commandArgs[lastBuffer][i][0];
                g = commandArgs[lastBuffer][i][1];
                b = commandArgs[lastBuffer][i][2];
            } else
            if(commandTypes[lastBuffer][i] == 5)
            {
                int first = commandArgs[lastBuffer][i][0];
                int second = commandArgs[lastBuffer][i][1];
                int third = commandArgs[lastBuffer][i][2];
            } else
            if(commandTypes[lastBuffer][i] == 6)
                game.drawImageClipped(commandArgs[lastBuffer][i][4], commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][7], commandArgs[lastBuffer][i][8], commandArgs[lastBuffer][i][9], commandArgs[lastBuffer][i][10]);
            else
            if(commandTypes[lastBuffer][i] == 7)
            {
                // Each character copies the strip cell at srcX + offset * glyphWidth, then moves
                // by slot 11 plus slot 5. For "3x" with srcX 0, glyphWidth 8, advance 8 and
                // spacing 1, cells start at 24 and 88 and are drawn at x and x + 9.
                int glyphX = commandArgs[lastBuffer][i][0];
                for(int n = 0; n < commandStrings[lastBuffer][i].length(); n++)
                {
                    if(n > 0)
                        glyphX += commandArgs[lastBuffer][i][5];
                    int glyphIndex = charToIndex(commandStrings[lastBuffer][i], n);
                    game.drawImageClipped(commandArgs[lastBuffer][i][4], glyphX, commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][7] + glyphIndex * commandArgs[lastBuffer][i][9], commandArgs[lastBuffer][i][8], commandArgs[lastBuffer][i][9], commandArgs[lastBuffer][i][10]);
                    glyphX += commandArgs[lastBuffer][i][11];
                }

            } else
            if(commandTypes[lastBuffer][i] == 9)
            {
                // With height 5 and width 4 the columns drawn are x+3 from y to y+4, x+2 from y+1
                // to y+3 and x+1 at y+2 only; the length then drops to -2 and the loop stops
                // before x, so it ends on whichever limit, width or height, comes first.
                int slashX = commandArgs[lastBuffer][i][0];
                int slashY = commandArgs[lastBuffer][i][1];
                int slashWidth = commandArgs[lastBuffer][i][2];
                int slashHeight = commandArgs[lastBuffer][i][3];
                game.setColor(r, g, b);
                int lineOffset = 0;
                int lineLength = slashHeight - 1;
                // Columns right to left, each one shorter by two pixels
                for(int column = slashWidth - 1; column >= 0; column--)
                {
                    game.drawLine(slashX + column, slashY + lineOffset, slashX + column, slashY + lineOffset + lineLength);
                    lineOffset++;
                    lineLength -= 2;
                    if(lineLength < 0)
                        break;
                }

            } else
            if(commandTypes[lastBuffer][i] == 10)
            {
                // Same stepping as opcode 9 but starting at column 0, so the tallest column is on
                // the left; height 5 and width 4 cover x, x+1 and x+2.
                int slashX = commandArgs[lastBuffer][i][0];
                int slashY = commandArgs[lastBuffer][i][1];
                int slashWidth = commandArgs[lastBuffer][i][2];
                int slashHeight = commandArgs[lastBuffer][i][3];
                game.setColor(r, g, b);
                int lineOffset = 0;
                int lineLength = slashHeight - 1;
                // Columns left to right, each one shorter by two pixels
                for(int column = 0; column < slashWidth; column++)
                {
                    game.drawLine(slashX + column, slashY + lineOffset, slashX + column, slashY + lineOffset + lineLength);
                    lineOffset++;
                    lineLength -= 2;
                    if(lineLength < 0)
                        break;
                }

            } else
            if(commandTypes[lastBuffer][i] == 11)
            {
                game.setColor(r, g, b);
                game.drawBox(commandArgs[lastBuffer][i][0], commandArgs[lastBuffer][i][1], commandArgs[lastBuffer][i][2], commandArgs[lastBuffer][i][3]);
            }

        game.detachGraphics(graphics);
    }

    /**
     * Opens a 100 ms window during which keyPressed and keyReleased drop events.
     */
    public void suppressInput()
    {
        inputSuppressUntil = System.currentTimeMillis() + 100L;
    }

    public final void keyPressed(int keyCode)
    {
        // Events inside the window are discarded. The first event after it clears the engine's
        // event queue and resets the deadline to 0, so the clearing happens once per window; then
        // the key is mapped and enqueued with 0 for a press.
        if(System.currentTimeMillis() < inputSuppressUntil)
            return;
        if(inputSuppressUntil != 0L)
        {
            inputSuppressUntil = 0L;
            game.clearEvents();
        }
        game.enqueueEvent(game.mapKeyCode(keyCode), 0);
    }

    public final void keyReleased(int keyCode)
    {
        if(System.currentTimeMillis() < inputSuppressUntil)
            return;
        if(inputSuppressUntil != 0L)
        {
            inputSuppressUntil = 0L;
            game.clearEvents();
        }
        // Releases are enqueued with 1, under the same suppression rules as keyPressed.
        game.enqueueEvent(game.mapKeyCode(keyCode), 1);
    }

    /**
     * Calls onResume only after a hideNotify, so the first show after construction, when hidden is
     * still false, does not resume the game.
     */
    protected void showNotify()
    {
        if(!hidden)
            return;
        hidden = false;
        game.onResume();
    }

    /**
     * Every hide pauses the game and records it for the matching showNotify.
     */
    protected void hideNotify()
    {
        hidden = true;
        game.onPause();
    }
}
