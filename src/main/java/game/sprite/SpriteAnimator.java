/*
 * Plays one sequence of a SpriteSet, drawing its current step each tick and counting each time it
 * wraps back to the start. update draws, then advances frameState through SpriteSet.advanceFrame.
 * getBounds offsets the current step's overlay box by the last position given to update.
 * updateInstance drives animators held in a static table of 127 slots and clears a slot's active
 * flag once its animator reports finished.
 */
package game.sprite;

import app.core.GameEngine;
import app.graphics.Canvas2;

public class SpriteAnimator {

    /**
     * Step index and tick within that step. The constructor resets both to 0, and only
     * SpriteSet.advanceFrame moves them.
     */
    public short[] frameState = new short[2];
    private short actionId = 0;
    private boolean finished;
    /**
     * Loops left before finished is set. A value of 0 or less is never decremented, so the
     * animation repeats without end.
     */
    private short remainingLoops;
    private boolean relative;
    private SpriteSet spriteSet;
    private short posX;
    private short posY;
    private boolean flipped;
    private short[] boundsBuffer = new short[4];
    /**
     * Slot table read by updateInstance. activeFlags runs parallel to it, and a slot is drawn only
     * while it holds an animator and its flag is set.
     */
    private static SpriteAnimator[] instances = new SpriteAnimator[127];
    private static boolean[] activeFlags = new boolean[127];

    public SpriteAnimator(SpriteSet spriteSet, int n, int n2, int n3, int n4, boolean bl) {
        this.spriteSet = spriteSet;
        this.actionId = (short) n;
        this.frameState[0] = 0;
        this.frameState[1] = 0;
        this.remainingLoops = (short) n2;
        this.finished = false;
        this.relative = bl;
        this.posX = (short) n3;
        this.posY = (short) n4;
    }

    public final boolean update(Canvas2 canvas2, int n, int n2, int n3, boolean bl) {
        // The position is stored before the camera shift, so getBounds and updateInstance see the
        // caller's coordinates.
        this.posX = (short) n;
        this.posY = (short) n2;
        this.flipped = false;
        if (this.spriteSet == null) {
            return true;
        }
        try {
            if (this.relative) {
                n -= GameEngine.getInstance().getCameraX();
                n2 -= GameEngine.getInstance().getCameraY();
            }
            this.spriteSet.drawAction(canvas2, this.actionId, this.frameState[0], n, n2, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (this.spriteSet != null) {
            this.spriteSet.advanceFrame(this.actionId, this.frameState);
        }
        boolean bl2 = false;
        // Both are zero only right after advanceFrame wraps past the last step. For example, with
        // remainingLoops 2 the first wrap leaves 1 and the second sets finished.
        if (this.frameState[0] == 0 && this.frameState[1] == 0) {
            bl2 = true;
        }
        if (bl2 && this.remainingLoops > 0) {
            --this.remainingLoops;
            if (this.remainingLoops == 0) {
                this.finished = true;
            }
        }
        return this.finished;
    }

    public final short[] getBounds() {
        if (this.spriteSet == null) {
            return null;
        }
        // Layer 2 returns SpriteSet's shared overlay buffer, which the flip below edits in place.
        // The result goes into boundsBuffer, which is reused, so callers must copy it before the
        // next call.
        short[] sArray = this.spriteSet.getFrame((byte) 2, this.actionId, this.frameState[0]);
        if (this.flipped) {
            // The flip shifts both x edges left by the absolute value of their sum; x0 = -10 and
            // x2 = 4 give -16 and -2.
            short s = (short) (sArray[0] + sArray[2]);
            if (s < 0) {
                s = (short) (-s);
            }
            sArray[0] = (short) (sArray[0] - s);
            sArray[2] = (short) (sArray[2] - s);
        }
        this.boundsBuffer[0] = (short) (sArray[0] + this.posX);
        this.boundsBuffer[1] = (short) (sArray[1] + this.posY);
        this.boundsBuffer[2] = (short) (sArray[2] + this.posX);
        this.boundsBuffer[3] = (short) (sArray[3] + this.posY);
        return this.boundsBuffer;
    }

    public static void updateInstance(Canvas2 canvas2, int n) {
        if (n >= 0 && n < instances.length) {
            if (instances[n] == null) {
                return;
            }
            if (!activeFlags[n]) {
                return;
            }
            if (instances[n].update(canvas2, instances[n].posX, instances[n].posY, 0, false)) {
                if (n < 0 || n >= instances.length) {
                    return;
                }
                if (instances[n] != null && activeFlags[n]) {
                    activeFlags[n] = false;
                }
                return;
            }
        }
    }

}
