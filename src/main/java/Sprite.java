/**
 * Holds one board tile's type, slot position and animation state, and steps it through a numeric
 * state machine that the owning app drives. Transition methods set a state code and offsets.
 * update then advances one frame, moving the offsets and raising the app's pendingClear,
 * pendingFall and edge-dirty flags. erase and draw repaint the cell. drawX doubles as a marker:
 * -99999 means no painted area is recorded. computeDrawPos records the area before offsets change
 * so erase can clear it. attach must run first, since most methods dereference app.
 */
public class Sprite {

    ZK_StdApp app = null;
    public int x = 0;
    public int y = 0;
    /**
     * Pixel displacement from the slot; the screen position is boardLeft + x + offsetX, and
     * likewise for y.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int type = -1;
    /**
     * Numeric state code; attach resets it to 10, and update only changes it from 20, 30, 40, 50
     * and 60.
     */
    public int state = 20;
    public int speedX = 0;
    public int speedY = 0;
    public boolean matched = false;
    public boolean hinted = false;
    public int timer = 0;
    public int variant = 0;
    /**
     * draw repaints only when this is set or type is 100, and clears it afterwards.
     */
    public boolean dirty = false;      
    public int drawX = -99999;  
    public int drawY; 

    public final void attach(ZK_StdApp _app)
      {
        this.app = _app;
        this.type = -1;
        this.state = 10;
    }
    public final void computeDrawPos()
      {
        // Records the area only once per erase cycle, so the position from before the first change
        // is kept even if several moves happen before erase runs.
        if (this.drawX == -99999) {
            this.drawX = this.app.boardLeft + this.x + this.offsetX;
            this.drawY = this.app.boardTop + this.y + this.offsetY;
        }
    }
    public final void markDirty()
      {
        this.dirty = true;
    }
    public final void appear()
      {
        computeDrawPos();
        this.state = 20;
        this.speedY = 0;
        this.offsetX = 0;
        // Starts 192 pixels above the slot. With speed growing by 4 per frame up to 24, the offset
        // reaches zero on frame 11 (4+8+12+16+20, then six steps of 24, gives 204).
        this.offsetY = -192;
        markDirty();
    }
    public final void startFall()
      {
        this.app.dirtyTop = true;
        computeDrawPos();
        // A tile already in state 20 is lifted a further 24 pixels from wherever it is. Any other
        // tile restarts 24 pixels above its slot.
        if (this.state == 20) {
            this.offsetY -= 24;
        } else {
            this.offsetY = -24;
            this.state = 20;
        }
        this.speedY = 0;
        this.offsetX = 0;
        markDirty();
    }
    public final void shake()
      {
        // Only tiles in state 10 shake. update then eases each offset one pixel per frame back to
        // zero.
        if (this.state == 10) {
            computeDrawPos();
            this.offsetX = app.randomInt(5)- 2;
            this.offsetY = app.randomInt(5) - 2;
            markDirty();
        }
    }
    public final void vanish(int time, boolean show)
      {
        computeDrawPos();
        this.state = 30;
        this.offsetX = 0;
        this.offsetY = 0;
        // State 30 decrements once per frame, so time = 3 gives 6 waiting frames before state 40.
        this.timer = time * 2;
        this.reportWaitEnd = show;
        markDirty();
    }
    public final void beginMove()
      {
        computeDrawPos();
        this.state = 70;
        this.offsetX = 0;
        this.offsetY = 0;
        markDirty();
    }
    public final void endMove()
      {
        computeDrawPos();
        this.state = 10;
        this.offsetX = 0;
        this.offsetY = 0;
        markDirty();
    }
    public final void startDrop()
      {
        // Waits 10 frames, then falls with the same acceleration as state 20. It calls no
        // computeDrawPos here; update records the area only for rows with y below 48.
        this.state = 50;
        this.speedY = 0;
        this.timer  = 10;
        markDirty();
    }
    public final void scatter()
      {
        // Hinted tiles freeze in state 61 at their slot. Others fly along one of four diagonals at
        // 8 pixels per frame.
        if (!this.hinted) {
            this.state = 60;
            switch (app.randomInt(4)) {
                case 0:
                    this.speedX = 8;
                    this.speedY = 8;
                    break;
                case 1:
                    this.speedX = -8;
                    this.speedY = 8;
                    break;
                case 2:
                    this.speedX = 8;
                    this.speedY = -8;
                    break;
                case 3:
                    this.speedX = -8;
                    this.speedY = -8;
                    break;
                default:
                    break;
            }
        } else {
            this.state = 61;
            this.offsetX = 0;
            this.offsetY = 0;
            this.speedX = 0;
            this.speedY = 0;
        }
        markDirty();
    }
    /**
     * x, y and app are left alone, so the content lands at this sprite's own slot.
     */
    public final void copyFrom(Sprite p)
      {
        offsetX = p.offsetX;
        offsetY = p.offsetY;
        type = p.type;
        state = p.state;
        speedX = p.speedX;
        speedY = p.speedY;
        matched = p.matched;
        hinted = p.hinted;
        timer = p.timer;
        variant = p.variant;
        dirty = p.dirty;
        drawX = p.drawX;
        drawY = p.drawY;
    }
    public final void swapWith(Sprite other)
      {
        // Only the type is exchanged; offsets, state and flags stay with each sprite.
        int sk = type;
        type = other.type;
        other.type = sk;
    }
    public boolean reportWaitEnd = false;
    /**
     * Advances one frame. Returns true once, on the last waiting frame, when vanish was called
     * with show set.
     */
    public final boolean update()
      {
        boolean waitEnding = false;
        if (state == 10) {
            // Eases a shake back one pixel per axis per frame, and repaints only while an offset
            // is nonzero.
            if (offsetX < 0 || offsetX > 0 || offsetY < 0 || offsetY > 0) {
                computeDrawPos();
                if (offsetX < 0)
                    offsetX++;
                else if (offsetX > 0)
                    offsetX--;
                if (offsetY < 0)
                    offsetY++;
                else if (offsetY > 0)
                    offsetY--;
                markDirty();
            }
        } else if (state == 20) {
            computeDrawPos();
            app.dirtyTop = true;
            speedY += 4;
            if (speedY > 24)
                speedY = 24;
            offsetY += speedY;
            if (offsetY >= 0) {
                offsetY = 0;
                state = 10;
                // Landing asks the app to check for clears.
                app.pendingClear = true;
            }
            markDirty();
        } else if (state == 30) {
            if (timer > 0) {
                // Fires only on the frame where timer goes from 1 to 0, and only if vanish was
                // called with show set.
                if (reportWaitEnd && timer == 1)
                    waitEnding = true;
                timer--;
            } else {
                state = 40;
                timer = 0;
                markDirty();
            }
        } else if (state == 40) {
            timer++;
            // State 40 lasts 6 frames; draw shows frame 40 for timer below 2, 41 below 4, and 42
            // otherwise.
            if (timer >= 6) {
                state = 45;
                computeDrawPos();
            }
            markDirty();
        } else if (state == 45) {
            // Keeps requesting a fall on every frame until another transition changes the state;
            // draw skips state 45.
            app.pendingFall = true;
        } else if (state == 50) {
            if (timer > 0) {
                timer--;
            } else {
                app.dirtyBottom = true;
                if (y < 48) {
                    computeDrawPos();
                }
                speedY += 4;
                if (speedY > 24)
                    speedY = 24;
                offsetY += speedY;
                // Past 192 pixels the tile is finished in state 0, which draw skips.
                if (offsetY >= 192) {
                    offsetY = 0;
                    state = 0;
                }
                markDirty();
            }
        } else if (state == 60) {
            app.dirtyTop = true;
            app.dirtyBottom = true;
            app.dirtyRight = true;
            app.dirtyLeft = true;
            computeDrawPos();
            offsetX += speedX;
            offsetY += speedY;
            // A positive diagonal reaches 192 after 24 frames. A negative one needs 25, because
            // -192 is not below -192.
            if (offsetY >= 192 || offsetX >= 192 || offsetY < -192 || offsetX < -192)
                state = 0;
            markDirty();
        } else if (state == 61) {
            markDirty();
        }
        return waitEnding;
    }
    public final void erase()
      {
        // Clears only a recorded area, then resets the marker so the next computeDrawPos records
        // afresh.
        if (drawX != -99999) {
            app.canvas.setForegroundColor(248, 248, 184);
            // Erases a 16x16 cell with the board background colour.
            app.canvas.addFrame(drawX, drawY, 16, 16, false, 0);    
            drawX = -99999;
        }
    }
    public final void draw()
      {
        // Type 100 is repainted on every call; negative types, state 0 and state 45 are never
        // painted, but dirty is still cleared.
        if (type == 100 || dirty) {
            if (type >= 0 && state != 45 && state > 0) {
                int sX = app.boardLeft + x + offsetX;
                int sY = app.boardTop + y + offsetY;
                boolean bordered = app.showHints && hinted;
                if (type == 100) {
                    int fr = app.pickTile(true);
                    // With the alternate tile set, index 7 becomes 8 in every branch.
                    if (app.isAltTileSet() && fr == 7)
                        fr++;
                    app.canvas.addSprite(sX, sY, 130 + fr, false, 0);
                } else if (state == 30 || state == 50 || state == 60) {
                    int fr = type;
                    if (app.isAltTileSet() && fr == 7)
                        fr = 8;
                    app.canvas.addSprite(sX, sY, 11 + fr * 2, false, 0);
                } else if (state == 40) {
                    int fr = 42;
                    if (timer < 2)
                        fr = 40;
                    else if (timer < 4)
                        fr = 41;
                    app.canvas.addSprite(sX, sY, 16, 16, fr, false, 0);
                } else { 
                    app.canvas.setBackgroundColor(0, 136, 255);
                    // The tile whose type equals selectedSlot uses image 160 + type. Others use 10
                    // + type × 2, bordered when hints are shown and the tile is hinted.
                    if (app.selectedSlot == type) {
                        int fr = type;
                        if (app.isAltTileSet() && fr == 7)
                            fr = 8;
                        app.canvas.addSprite(sX, sY, 160 + fr, bordered, 2);
                    } else {
                        int ph = type;
                        if (app.isAltTileSet() && ph == 7)
                            ph = 8;
                        app.canvas.addSprite(sX, sY, 10 + ph * 2, bordered, 2);
                    }
                }
            }
            dirty = false;
        }
    }
}
