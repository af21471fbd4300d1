/*
 * Queues drawing commands in one of two fixed-size buffers and replays the other buffer in paint,
 * handing every actual draw to the GameEngine. Callers fill the write buffer with addSprite,
 * addText, addFrame and colour calls, then call swapBuffers, which makes that buffer the read
 * buffer and forces an immediate repaint. The write buffer keeps its old count after a swap, so
 * clear or reset must be called before queuing the next frame. Key events are forwarded to the
 * engine unless blocked by blockInputBriefly, and show/hide notifications are passed on to it as
 * well.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RenderCanvas extends Canvas implements Runnable
{
    // Mecanismo del doble buffer
    private GameEngine engine;
    // Dos buffers de comandos de dibujo
    private int writeBuffer, readBuffer;
    /**
     * Number of queued commands per buffer, indexed by writeBuffer or readBuffer (each 0 or 1); it
     * never exceeds 300 because commitCommand swaps when it reaches 300.
     */
    private int counts[] = new int[2];
    /**
     * Command code per slot, read by paint: 0 sprite, 1 text, 2 filled frame, 3 per-character
     * sprite text, 4 foreground colour, 5 background colour, 6 sprite region, 7 sprite-sheet text,
     * 8 transformed region.
     */
    private int types[][] = new int[2][300];
    /**
     * Fourteen integer arguments per command; [0],[1] are the position, [4] the image, font or
     * border thickness, and [7]..[11] source-region values, but the meaning of each slot depends
     * on the command type.
     */
    private int params[][][] = new int[2][300][14];
    /**
     * Single boolean per command: for sprites and frames it turns on the border, for text it turns
     * on the four-way outline.
     */
    private boolean flags[][][] = new boolean[2][300][1];
    /**
     * String argument of text commands; other command types leave the slot holding whatever was
     * stored there before.
     */
    private String texts[][] = new String[2][300];
    // --- Dormir la entrada (input) ---
    private long inputBlockUntil = 0;
    /**
     * Set only by hideNotify and cleared by showNotify, so engine.onShow runs only after a real
     * hide.
     */
    public volatile boolean hidden = false;

 /**
  * Maps a character to a glyph index within a digit strip: '0'..'9' give 0..9, '-' gives 10, 'x'
  * 11, space 12, '*' 13, and any other character falls back to 0, the same glyph as '0'.
  */
 private static final int charIndex(String s, int pos)
 {
  char c = s.charAt(pos);
  if (c >= '0' && c <= '9') return c - '0';
  switch (c)
  {
   case '*':
   return 13;
   case '-':
   return 10;
   case 'x':
   return 11;
   case ' ':
   return 12;
   default :
   return 0;
  }
 }

    /**
     * Runs the engine's image loading and reports the result; the write to screenRequest holds the
     * engine lock so another thread waiting on it sees a consistent value.
     */
    public final void run()
    {
        int r = 0;
        // When nextScreen is not -1 nothing is loaded and screenRequest is set to 0.
        if (engine.nextScreen == -1) {
            r = engine.loadImages();
        }
        synchronized (engine) {
            engine.screenRequest = r;
        }
    }

    /**
     * Both buffers start empty and writing begins in buffer 0; readBuffer defaults to 0 as well
     * until the first swap.
     */
    public RenderCanvas(GameEngine ge)
    {
        engine = ge;
        writeBuffer = 0;
        counts[0] = 0;
        counts[1] = 0;
    }

    /**
     * Empties only the write buffer; the read buffer keeps its commands so a repaint can still
     * replay the last frame.
     */
    public final void clear()
    {
        counts[writeBuffer] = 0;
    }

    /**
     * Does exactly what clear does.
     */
    public final void reset()
    {
        counts[writeBuffer] = 0;
    }

    // Avanza al siguiente comando; si el buffer se llena, lo muestra y empieza de nuevo.
    private final void commitCommand()
    {
        // Slot 299 is the last one; after it is filled the buffer is shown at once and writing
        // continues in the other, now emptied, buffer. Because paint restarts colours at white,
        // colour commands queued before such an overflow do not apply to the commands after it.
        counts[writeBuffer]++;
        if (counts[writeBuffer] == 300)
        {
            swapBuffers();
            clear();
        }
    }

    /**
     * Queues a whole image fr at (x,y); b requests a border c pixels thick in the background
     * colour.
     */
    public final void addSprite(int x, int y, int fr, boolean b, int c)
    {
        types[writeBuffer][counts[writeBuffer]] = 0;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = c;
        flags[writeBuffer][counts[writeBuffer]][0] = b;
        commitCommand();
    }

    public final void addSprite(int x, int y, int w, int h, int fr, boolean b, int c)
    {
        types[writeBuffer][counts[writeBuffer]] = 0;
        // Centres the image inside the box w by h: x=10, w=100 and an image 30 wide give
        // 10+(100-30)/2 = 45; integer division rounds an odd gap down.
        params[writeBuffer][counts[writeBuffer]][0] = x + (w - engine.imageWidth(fr)) / 2;
        params[writeBuffer][counts[writeBuffer]][1] = y + (h - engine.imageHeight(fr)) / 2;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = c;
        flags[writeBuffer][counts[writeBuffer]][0] = b;
        commitCommand();
    }

    /**
     * Queues only the source rectangle (srx,sry,srw,srh) of image fr, drawn with its top-left at
     * (x,y).
     */
    public final void addSprite(int x, int y, int srx, int sry, int srw, int srh, int fr, boolean b, int c)
    {
        types[writeBuffer][counts[writeBuffer]] = 6;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = c;
        flags[writeBuffer][counts[writeBuffer]][0] = b;
        // Ancho, alto, y posiciones para recortar (para dibujar un sprite solo recortado).
        params[writeBuffer][counts[writeBuffer]][7] = srx;
        params[writeBuffer][counts[writeBuffer]][8] = sry;
        params[writeBuffer][counts[writeBuffer]][9] = srw;
        params[writeBuffer][counts[writeBuffer]][10] = srh;
        commitCommand();
    }

    public final void addSprite(int x, int y, int w, int h, int srx, int sry, int srw, int srh, int fr, boolean b, int c)
    {
        types[writeBuffer][counts[writeBuffer]] = 6;
        // Centres by the region size rather than the whole image: w=50, srw=20 and x=0 give x=15.
        params[writeBuffer][counts[writeBuffer]][0] = x + (w - srw) / 2;
        params[writeBuffer][counts[writeBuffer]][1] = y + (h - srh) / 2;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = c;
        flags[writeBuffer][counts[writeBuffer]][0] = b;
        params[writeBuffer][counts[writeBuffer]][7] = srx;
        params[writeBuffer][counts[writeBuffer]][8] = sry;
        params[writeBuffer][counts[writeBuffer]][9] = srw;
        params[writeBuffer][counts[writeBuffer]][10] = srh;
        commitCommand();
    }

    /**
     * Slots [5] through [11] are zeroed so paint sees [7]==0 and takes the plain drawString path;
     * the outline flag is always off here.
     */
    public final void addText(int x, int y, int w, int h, String t, int fr) // Texto simple.
    {
        types[writeBuffer][counts[writeBuffer]] = 1;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][2] = w;
        params[writeBuffer][counts[writeBuffer]][3] = h;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = 0;
        params[writeBuffer][counts[writeBuffer]][6] = 0;
        params[writeBuffer][counts[writeBuffer]][7] = 0;
        params[writeBuffer][counts[writeBuffer]][8] = 0;
        params[writeBuffer][counts[writeBuffer]][9] = 0;
        params[writeBuffer][counts[writeBuffer]][10] = 0;
        params[writeBuffer][counts[writeBuffer]][11] = 0;
        flags[writeBuffer][counts[writeBuffer]][0] = false; // Sin marco (tipo 'negrita')
        texts[writeBuffer][counts[writeBuffer]] = t;
        commitCommand();
    }

    /**
     * Sets [7]=1 so paint uses drawClippedString with the clip rectangle in [8]..[11]; width and
     * height are 0 because the clipped path does not read them.
     */
    public final void addText(int x, int y, String t, int fr, int srx, int sry, int srw, int srh) // Texto especial.
    {
        types[writeBuffer][counts[writeBuffer]] = 1;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][2] = 0;
        params[writeBuffer][counts[writeBuffer]][3] = 0;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = 0;
        params[writeBuffer][counts[writeBuffer]][6] = 0;
        params[writeBuffer][counts[writeBuffer]][7] = 1;
        params[writeBuffer][counts[writeBuffer]][8] = srx;
        params[writeBuffer][counts[writeBuffer]][9] = sry;
        params[writeBuffer][counts[writeBuffer]][10] = srw;
        params[writeBuffer][counts[writeBuffer]][11] = srh;
        flags[writeBuffer][counts[writeBuffer]][0] = false;
        texts[writeBuffer][counts[writeBuffer]] = t;
        commitCommand();
    }

    /**
     * Queues a rectangle filled in the foreground colour; here [4] holds the border thickness c,
     * not an image.
     */
    public final void addFrame(int x, int y, int w, int h, boolean b, int c)
    {
        types[writeBuffer][counts[writeBuffer]] = 2;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][2] = w;
        params[writeBuffer][counts[writeBuffer]][3] = h;
        params[writeBuffer][counts[writeBuffer]][4] = c;
        flags[writeBuffer][counts[writeBuffer]][0] = b;
        commitCommand();
    }

    /**
     * Queues text drawn from a horizontal strip of glyphs in image fr: each character picks the
     * cell srx + charIndex*srw, and the pen then moves by srw plus sp.
     */
    public final void addSprite(int x, int y, int srx, int sry, int srw, int srh, String t, int fr, int sp)
    {
        types[writeBuffer][counts[writeBuffer]] = 7;
        params[writeBuffer][counts[writeBuffer]][0] = x;
        params[writeBuffer][counts[writeBuffer]][1] = y;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = sp; /// Distancia/espacio entre letras.
        texts[writeBuffer][counts[writeBuffer]] = t;
        // Recorte (proporciona el ancho y alto de letra).
        params[writeBuffer][counts[writeBuffer]][7] = srx;
        params[writeBuffer][counts[writeBuffer]][8] = sry;
        params[writeBuffer][counts[writeBuffer]][9] = srw;
        params[writeBuffer][counts[writeBuffer]][10] = srh;
        // Avance por cada letra
        params[writeBuffer][counts[writeBuffer]][11] = srw;
        commitCommand();
    }

    /**
     * Centred variant of the sprite-sheet text; ws is stored in [11] as the per-letter advance
     * paint uses.
     */
    public final void addSprite(int x, int y, int w, int h, int srx, int sry, int srw, int srh, int ws, String t, int fr, int sp)
    {
        types[writeBuffer][counts[writeBuffer]] = 7;
        // Total width is the spacing between letters plus one advance per letter: "123" with sp=2
        // and srw=8 gives 2*2+3*8 = 28. An empty string yields -sp, but paint draws nothing for
        // it.
        int tw = (t.length() - 1) * sp; // Ancho del texto (largo)
        for (int i = 0; i < t.length(); i++)
        {
            // Only when fr is 140 does the measured width use ws; otherwise it uses srw, while
            // paint always advances by ws.
            if (fr != 140)
            { tw += srw; }
            else
            { tw += ws; }
        }
        // Using the width above, x=0 and w=100 put the text at (100-28)/2 = 36.
        params[writeBuffer][counts[writeBuffer]][0] = x + (w - tw) / 2;
        params[writeBuffer][counts[writeBuffer]][1] = y + (h - srh) / 2;
        params[writeBuffer][counts[writeBuffer]][4] = fr;
        params[writeBuffer][counts[writeBuffer]][5] = sp;
        texts[writeBuffer][counts[writeBuffer]] = t;
        params[writeBuffer][counts[writeBuffer]][7] = srx;
        params[writeBuffer][counts[writeBuffer]][8] = sry;
        params[writeBuffer][counts[writeBuffer]][9] = srw;
        params[writeBuffer][counts[writeBuffer]][10] = srh;
        params[writeBuffer][counts[writeBuffer]][11] = ws;
        commitCommand();
    }

    /**
     * Queues a foreground colour change that affects text and frame fills queued after it in the
     * same buffer.
     */
    public final void setForegroundColor(int r, int g, int b)
    {
        types[writeBuffer][counts[writeBuffer]] = 4;
        params[writeBuffer][counts[writeBuffer]][0] = r;
        params[writeBuffer][counts[writeBuffer]][1] = g;
        params[writeBuffer][counts[writeBuffer]][2] = b;
        commitCommand();
    }

    /**
     * Queues a background colour change used by borders and by the text outline queued after it.
     */
    public final void setBackgroundColor(int r, int g, int b)
    {
        types[writeBuffer][counts[writeBuffer]] = 5;
        params[writeBuffer][counts[writeBuffer]][0] = r;
        params[writeBuffer][counts[writeBuffer]][1] = g;
        params[writeBuffer][counts[writeBuffer]][2] = b;
        commitCommand();
    }

    /**
     * The buffer just written becomes the one paint reads, then serviceRepaints waits until the
     * pending repaint has been handled, so the commands are drawn before the caller starts
     * refilling the other buffer.
     */
    public final void swapBuffers()
    {
        readBuffer = writeBuffer;
        writeBuffer = 1 - writeBuffer;
        repaint();
        serviceRepaints();
    }

    /**
     * Replays the read buffer in order between attachGraphics and detachGraphics; colour commands
     * only change local variables, so their effect depends on their position in the list.
     */
    public final void paint(Graphics gr)
    {
        engine.attachGraphics(gr);
        // Both colours start as white at every paint, so each frame must set its own colours
        // before using them.
        int fr = 255, fg = 255, fb = 255;
        int br = 255, bg = 255, bb = 255;

        for (int i = 0; i < counts[readBuffer]; i++)
        {
            if (types[readBuffer][i] == 0) // Dibujar el sprite simple.
            {
                engine.drawSprite(params[readBuffer][i][4], params[readBuffer][i][0], params[readBuffer][i][1]);
                // The border is sized from the full image, and each pass draws one rectangle inset
                // by one more pixel: thickness 3 on a 20x10 image draws 20x10, 18x8 and 16x6 at
                // offsets 0, 1 and 2.
                if (flags[readBuffer][i][0])
                {
                    // Borde (Frame).
                    int sw = engine.imageWidth(params[readBuffer][i][4]);
                    int sh = engine.imageHeight(params[readBuffer][i][4]);
                    engine.setColor(br, bg, bb);
                    for (int j = 0; j < params[readBuffer][i][5]; j++)
                    {
                        engine.drawRect(params[readBuffer][i][0] + j, params[readBuffer][i][1] + j, sw - j * 2, sh - j * 2);
                    }
                }
            }

            else if (types[readBuffer][i] == 1) // Dibujar el texto (negrita, delgada, etc.).
            {
                engine.setFont(params[readBuffer][i][4]);
                // The outline is four copies shifted one pixel left, right, up and down in the
                // background colour, then overdrawn by the foreground copy below.
                if (flags[readBuffer][i][0]) // Texto grueso.
                { 	// Negrita al fondo.
                    engine.setColor(br, bg, bb);
                    engine.drawString(texts[readBuffer][i], params[readBuffer][i][0] + 1, params[readBuffer][i][1], params[readBuffer][i][2], params[readBuffer][i][3], params[readBuffer][i][5], params[readBuffer][i][6]);
                    engine.drawString(texts[readBuffer][i], params[readBuffer][i][0], params[readBuffer][i][1] + 1, params[readBuffer][i][2], params[readBuffer][i][3], params[readBuffer][i][5], params[readBuffer][i][6]);
                    engine.drawString(texts[readBuffer][i], params[readBuffer][i][0] - 1, params[readBuffer][i][1], params[readBuffer][i][2], params[readBuffer][i][3], params[readBuffer][i][5], params[readBuffer][i][6]);
                    engine.drawString(texts[readBuffer][i], params[readBuffer][i][0], params[readBuffer][i][1] - 1, params[readBuffer][i][2], params[readBuffer][i][3], params[readBuffer][i][5], params[readBuffer][i][6]);
                }

                engine.setColor(fr, fg, fb);
                // [7] tells the two addText forms apart: 0 for the boxed drawString, non-zero for
                // the clipped form.
                if (params[readBuffer][i][7] == 0) // Texto estándar.
                {
                    engine.drawString(texts[readBuffer][i], params[readBuffer][i][0], params[readBuffer][i][1], params[readBuffer][i][2], params[readBuffer][i][3], params[readBuffer][i][5], params[readBuffer][i][6]);
                }
                else // Efecto de texto con recorte.
                {
                    engine.drawClippedString(texts[readBuffer][i], params[readBuffer][i][0], params[readBuffer][i][1], params[readBuffer][i][8], params[readBuffer][i][9], params[readBuffer][i][10], params[readBuffer][i][11]);
                }
            }

            else if (types[readBuffer][i] == 2) // Dibujar un marco (recuadro).
            {
                // The frame interior uses the foreground colour, its border the background colour.
                engine.setColor(fr, fg, fb);

                engine.fillRect(params[readBuffer][i][0], params[readBuffer][i][1], params[readBuffer][i][2], params[readBuffer][i][3]);
                if (flags[readBuffer][i][0]) // Borde del recuadro.
                {
                 engine.setColor(br, bg, bb);
	         // Thickness comes from [4] here, unlike sprites which keep it in [5]; a thickness of
	         // 0 draws no border even when the flag is set.
	         for(int j=0;j<params[readBuffer][i][4];j++)
	         {
	          engine.drawRect(params[readBuffer][i][0]+j,params[readBuffer][i][1]+j,params[readBuffer][i][2]-j*2,params[readBuffer][i][3]-j*2);
	         }
                }
            }

            // Texto con un sprite por carácter.
            else if (types[readBuffer][i] == 3)
            {
                // Empezar a escribir en un lugar específico:
                int sx = params[readBuffer][i][0];
		// Each character is a separate image at index [4]+charIndex, so the pen advances by that
		// image's own width plus the spacing in [5].
		for(int j=0;j<texts[readBuffer][i].length();j++)
 		{
		 if(j>0) // Separación entre caracteres.
		 {
		  sx+=params[readBuffer][i][5];
		 }
		 // Sprite del carácter.
		 int off=params[readBuffer][i][4]+charIndex(texts[readBuffer][i],j);
		 // The spacing is added before every character except the first, so n characters get n-1
		 // gaps.
		 engine.drawSprite(off,sx,params[readBuffer][i][1]);
		 sx+=engine.imageWidth(off);
		}
            }

            else if (types[readBuffer][i] == 4)
            {
                // Only updates the colour used by later commands in this same replay.
                fr = params[readBuffer][i][0];
                fg = params[readBuffer][i][1];
                fb = params[readBuffer][i][2];
            }
            else if (types[readBuffer][i] == 5)
            {
                br = params[readBuffer][i][0];
                bg = params[readBuffer][i][1];
                bb = params[readBuffer][i][2];
            }
            else if (types[readBuffer][i] == 6) // Dibujar una región recortada de un sprite.
            {
                // Border drawing below again uses the whole image size, not the region size.
                engine.drawSpriteRegion(params[readBuffer][i][4], params[readBuffer][i][0], params[readBuffer][i][1], params[readBuffer][i][7], params[readBuffer][i][8], params[readBuffer][i][9], params[readBuffer][i][10]);

                if (flags[readBuffer][i][0]) // Borde alrededor del sprite.
                {
                    int sw = engine.imageWidth(params[readBuffer][i][4]);
                    int sh = engine.imageHeight(params[readBuffer][i][4]);
                    engine.setColor(br, bg, bb);
                    for (int j = 0; j < params[readBuffer][i][5]; j++)
                    {
                        engine.drawRect(params[readBuffer][i][0] + j, params[readBuffer][i][1] + j, sw - j * 2, sh - j * 2);
                    }
                }
            }
            else if (types[readBuffer][i] == 7) // Dibujar texto con fuentes de sprite.
            {
                // Texto horizontal que funciona con números, la separación se encuentra en [5]
                int sx = params[readBuffer][i][0];
		// Pen position for the sprite-sheet text; [11] is the advance per letter and [5] the extra
		// gap.
		for(int j=0;j<texts[readBuffer][i].length();j++)
 		{
		 if(j>0) 
		 {
		  sx+=params[readBuffer][i][5];
		 }
		 // The source x is the strip origin plus charIndex times the cell width [9]: with srx=0
		 // and srw=8, '2' reads from x=16 and '-' from x=80.
		 engine.drawSpriteRegion(params[readBuffer][i][4],sx,params[readBuffer][i][1],params[readBuffer][i][7]+charIndex(texts[readBuffer][i],j)*params[readBuffer][i][9],params[readBuffer][i][8],params[readBuffer][i][9],params[readBuffer][i][10]);
		 sx+=params[readBuffer][i][11];
		}
            }

            else if (types[readBuffer][i] == 8) // Región recortada con parámetros adicionales.
            {
                // Like type 6 but also passes [12] and [13] through to drawTransformedRegion.
                engine.drawTransformedRegion(params[readBuffer][i][4], params[readBuffer][i][0], params[readBuffer][i][1], params[readBuffer][i][7], params[readBuffer][i][8], params[readBuffer][i][9], params[readBuffer][i][10], params[readBuffer][i][12], params[readBuffer][i][13]);

                if (flags[readBuffer][i][0]) // Dibujado de recuadros (como en las imágenes recortadas).
                {
                    int sw = engine.imageWidth(params[readBuffer][i][4]);
                    int sh = engine.imageHeight(params[readBuffer][i][4]);
                    engine.setColor(br, bg, bb);
                    for (int j = 0; j < params[readBuffer][i][5]; j++)
                    {
                        engine.drawRect(params[readBuffer][i][0] + j, params[readBuffer][i][1] + j, sw - j * 2, sh - j * 2);
                    }
                }
            }
        }
        // Called after the loop so the engine releases the Graphics object paint received.
        engine.detachGraphics(gr);
    }

    /**
     * Starts a 100 ms window during which key presses and releases are dropped.
     */
    public void blockInputBriefly()
    {
        inputBlockUntil = System.currentTimeMillis() + 100;
    }

    /**
     * A press is reported to the engine with state 0 after mapping the device key code.
     */
    public final void keyPressed(int k)
    {
        if (System.currentTimeMillis() < inputBlockUntil) return; // Para no despertar el input...
        // The first key event after a block window clears the deadline and resets the engine's
        // input state once, so events dropped during the window cannot leave keys looking held.
        if (inputBlockUntil != 0)
        {
            inputBlockUntil = 0;
            engine.resetInput();
        }
        engine.onKeyEvent(engine.mapKey(k), 0);
    }

    /**
     * A release follows the same blocking rule as a press but is reported with state 1.
     */
    public final void keyReleased(int k)
    {
        if (System.currentTimeMillis() < inputBlockUntil) return; // Para no entrar nada.
        if (inputBlockUntil != 0)
        {
            inputBlockUntil = 0;
            engine.resetInput();
        }
        engine.onKeyEvent(engine.mapKey(k), 1); // Cuando sueltas el botón (tecla) pone un 1 en 'state'.
    }

    protected void showNotify()
    {
        // Ignored unless hideNotify ran first, so the initial show of the canvas does not call
        // onShow.
        if (!hidden) return;
        hidden = false;

        engine.onShow();
    }

    /**
     * Marks the canvas hidden before telling the engine, so the next showNotify calls onShow.
     */
    protected void hideNotify()
    {
        hidden = true;
        engine.onHide();
    }
}
