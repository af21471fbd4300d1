/* =======================================================================
 * Hero — board piece: position, animation state and drawing.
 *
 * States:
 *   state=0  → finished (not drawn)
 *   state=10 → idle (offset settles back to 0)
 *   state=20 → falling (slides from above down to its cell)
 *   state=30 → attack countdown
 *   state=40 → exploding, transitions to 45 after 3 ticks
 *   state=45 → exploded, requests a sort every update (not drawn)
 *   state=50 → stepping off board (pull-off)
 *   state=60 → flying off screen
 *   state=61 → held in place instead of flying off (paused)
 *   state=70 → set by startStun
 *   weaponId=100 → drawn with glyph 130 + rollRandom(true)
 * ======================================================================= */

public class Hero {
    ZK_StdApp game = null;

    public int originX = 0;      // origin offset X
    public int originY = 0;      // origin offset Y
    public int offsetX = 0;      // position offset X
    public int offsetY = 0;      // position offset Y
    public int weaponId = -1;    // weapon type (-1=none)
    public int state = 20;       // see state list above
    public int velocityX = 0;    // velocity X (flyoff)
    public int velocityY = 0;    // velocity Y (fall/flyoff)
    public boolean hidden = false;  // hidden flag
    public boolean paused = false;  // paused flag
    public int timer = 0;        // timer
    public int savedValue = 0;   // saved value
    public boolean needsRedraw = false;   // dirty flag
    /**
     * -99999 marks an empty cache; eraseCached sets it back after erasing.
     */
    public int cachedScreenX = -99999; // cached screen position for erase
    public int cachedScreenY;
    public boolean charged = false;     // attack flag

    // ---------- Lifecycle ----------

    /** Attach hero to game. */
    public final void attach(ZK_StdApp app) {
        game = app;
        // The piece is not drawn until a weapon id of 0 or more is set.
        weaponId = -1;
        state = 10;
    }

    /** Update cached screen position from origin + offset. */
    public final void updateScreenPos() {
        // Caches only when nothing is cached yet, so the stored spot stays where the piece was
        // last drawn until eraseCached clears it. Callers run this before changing offsets so the
        // erase covers the old position.
        if (cachedScreenX == -99999) {
            cachedScreenX = game.boardX + originX + offsetX;
            cachedScreenY = game.boardY + originY + offsetY;
        }
    }

    /** Mark this heroPiece as needing redraw. */
    public final void markRedraw() {
        needsRedraw = true;
    }

    /** Reset hero: start falling from 96 pixels above its cell. */
    public final void reset() {
        updateScreenPos();
        state = 20;
        velocityY = 0;
        offsetX = 0;
        // From -96 the fall moves 2, 4, 6, 8, 10, then 12 per tick, so the piece lands on the 11th
        // update.
        offsetY = -96;
        markRedraw();
    }

    /** Knockback */
    public final void knockBack() {
        game.dirtyTop = true;
        updateScreenPos();
        // If the piece is already falling it goes 12 higher and keeps falling. Otherwise it starts
        // 12 above its cell and lands after 3 updates (2+4+6).
        if (state == 20) {
            offsetY -= 12;
        } else {
            offsetY = -12;
            state = 20;
        }
        velocityY = 0;
        offsetX = 0;
        markRedraw();
    }

    /** Wobble (only while idle) */
    public final void wobble() {
        if (state == 10) {
            updateScreenPos();
            offsetX = game.randomInt(5) - 2;
            offsetY = game.randomInt(5) - 2;
            markRedraw();
        }
    }

    // ---------- State transitions ----------

    /** Start attack countdown */
    public final void startAttack(int speed, boolean fast) {
        updateScreenPos();
        state = 30;
        offsetX = 0;
        offsetY = 0;
        // With speed s, the piece stays in state 30 for s updates and moves to state 40 on update
        // s+1.
        timer = 1 * speed;
        charged = fast;
        markRedraw();
    }

    /** Enter state 70 */
    public final void startStun() {
        updateScreenPos();
        state = 70;
        offsetX = 0;
        offsetY = 0;
        markRedraw();
    }

    /** Return to idle state */
    public final void idle() {
        updateScreenPos();
        state = 10;
        offsetX = 0;
        offsetY = 0;
        markRedraw();
    }

    /** Start pull-off: wait 5 ticks, then slide down */
    public final void startCelebrate() {
        state = 50;
        velocityY = 0;
        // The piece waits 5 updates before it starts sliding down.
        timer = 5;
        markRedraw();
    }

    /** Fly off in a random diagonal, or hold in place when paused */
    public final void startTumble() {
        if (!paused) {
            state = 60;
            // Each result gives a diagonal of speed 4. Any other result keeps the previous
            // velocities.
            switch (game.randomInt(4)) {
                case 0:
                    velocityX = 4;
                    velocityY = 4;
                    break;
                case 1:
                    velocityX = -4;
                    velocityY = 4;
                    break;
                case 2:
                    velocityX = 4;
                    velocityY = -4;
                    break;
                case 3:
                    velocityX = -4;
                    velocityY = -4;
                    break;
            }
        } else {
            state = 61;
            offsetX = 0;
            offsetY = 0;
            velocityX = 0;
            velocityY = 0;
        }
        markRedraw();
    }

    // ---------- Swap ----------

    /** Copy source heroPiece's state (all but origin and charged) into this one. */
    public final void copyFrom(Hero other) {
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        weaponId = other.weaponId;
        state = other.state;
        velocityX = other.velocityX;
        velocityY = other.velocityY;
        hidden = other.hidden;
        paused = other.paused;
        timer = other.timer;
        savedValue = other.savedValue;
        needsRedraw = other.needsRedraw;
        cachedScreenX = other.cachedScreenX;
        cachedScreenY = other.cachedScreenY;
    }

    /** Swap weaponId only with another heroPiece. */
    public final void swapWeapon(Hero other) {
        int tmp = this.weaponId;
        this.weaponId = other.weaponId;
        other.weaponId = tmp;
    }

    // ---------- Update ----------

    /** Update hero state machine. Returns true on the last countdown tick of a charged attack. */
    public final boolean update() {
        boolean jumped = false;

        if (state == 10) {
            // Idle moves each axis back toward 0 by 1 per update, which settles a wobble or other
            // offset.
            if (offsetX < 0 || offsetX > 0 || offsetY < 0 || offsetY > 0) {
                updateScreenPos();
                if (offsetX < 0) offsetX++;
                else if (offsetX > 0) offsetX--;
                if (offsetY < 0) offsetY++;
                else if (offsetY > 0) offsetY--;
                markRedraw();
            }
        } else if (state == 20) {
            updateScreenPos();
            game.dirtyTop = true;
            velocityY += 2;
            if (velocityY > 12) velocityY = 12;
            offsetY += velocityY;
            if (offsetY >= 0) {
                offsetY = 0;
                state = 10;
                game.dirtyBoard = true;
            }
            markRedraw();
        } else if (state == 30) {
            if (timer > 0) {
                // Set on the tick where timer goes from 1 to 0. A speed of 0 or less skips this
                // and goes straight to state 40.
                if (charged && timer == 1) {
                    jumped = true;
                }
                timer--;
            } else {
                state = 40;
                timer = 0;
                markRedraw();
            }
        } else if (state == 40) {
            timer++;
            // Timer was zeroed on entry, so this happens on the third update. The draw step shows
            // frames 40, 41 and 42 along the way.
            if (timer >= 3) {
                state = 45;
                updateScreenPos();
            }
            markRedraw();
        } else if (state == 45) {
            // Exploded: request sort.
            game.pendingSort = true;
        } else if (state == 50) {
            if (timer > 0) {
                timer--;
            } else {
                game.dirtyBottom = true;
                if (originY < 24) {
                    updateScreenPos();
                }
                velocityY += 2;
                if (velocityY > 12) velocityY = 12;
                offsetY += velocityY;
                if (offsetY >= 96) {
                    offsetY = 0;
                    state = 0;
                }
                markRedraw();
            }
        } else if (state == 60) {
            game.dirtyTop = true;
            game.dirtyBottom = true;
            game.dirtyRight = true;
            game.dirtyLeft = true;
            updateScreenPos();
            // At 4 per axis starting from offset 0, it leaves after 24 updates going positive and
            // after 25 going negative, because the limit is below -96.
            offsetX += velocityX;
            offsetY += velocityY;
            if (offsetY >= 96 || offsetX >= 96 ||
                offsetY < -96 || offsetX < -96) {
                state = 0;
            }
            markRedraw();
        } else if (state == 61) {
            markRedraw();
        }

        return jumped;
    }

    // ---------- Draw ----------

    /** Erase 12x12 area at cached screen position with the background color. */
    public final void eraseCached() {
        if (cachedScreenX != -99999) {
            // Fill with background color (248,248,184).
            game.gameScreen.queueSetColor(248, 248, 184);
            game.gameScreen.queueRect(cachedScreenX, cachedScreenY, 12, 12, false, 0);
            // Reset to the sentinel so the next updateScreenPos records the new drawn position.
            cachedScreenX = -99999;
        }
    }

    /** Draw hero on board */
    public final void draw() {
        // Weapon 100 redraws on every call with a new random frame, even when the dirty flag is
        // not set.
        if (weaponId == 100 || needsRedraw) {
            // Nothing is drawn with no weapon, in state 0 or in state 45, but the dirty flag is
            // still cleared.
            if (weaponId >= 0 && state != 45 && (state > 0)) {
                int screenX = game.boardX + originX + offsetX;
                int screenY = game.boardY + originY + offsetY;
                boolean drawPaused = game.boardVisible && paused;

                if (weaponId == 100) {
                    int frame = game.rollRandom(true);
                    // With the bonus unlocked, index 7 is shown with the next glyph.
                    if (game.isBonusUnlocked() && frame == 7) frame++;
                    game.gameScreen.queueGlyph(screenX, screenY, 130 + frame, false, 0);
                } else if (state == 30 || state == 50 || state == 60) {
                    int r = weaponId;
                    if (game.isBonusUnlocked() && r == 7) r = 8;
                    // Active states use the odd glyph of each pair, while the resting draw uses
                    // the even one.
                    game.gameScreen.queueGlyph(screenX, screenY, 11 + r * 2, false, 0);
                } else if (state == 40) {
                    int explodeFrame = 42;
                    if (timer < 1) explodeFrame = 40;
                    else if (timer < 2) explodeFrame = 41;
                    game.gameScreen.queueTile(screenX, screenY, 12, 12, explodeFrame, false, 0);
                } else {
                    game.gameScreen.queueMarker(0,
                        136, 255);
                    if (game.selectedIndex == weaponId) {
                        int r = weaponId;
                        if (game.isBonusUnlocked() && r == 7) r = 8;
                        game.gameScreen.queueGlyph(screenX, screenY, 160 + r, drawPaused, 2);
                    } else {
                        int r = weaponId;
                        if (game.isBonusUnlocked() && r == 7) r = 8;
                        game.gameScreen.queueGlyph(screenX, screenY, 10 + r * 2, drawPaused, 2);
                    }
                }
            }
            needsRedraw = false;
        }
    }
}
