/*
 * Holds an actor's shared state in a 17-entry short attribute array, with position, frame and
 * status bits at fixed indices, and ties it to a SpriteSet that supplies frames, move steps and
 * collision boxes. Subclasses decode extra init data and map a slot plus a direction to a frame.
 * Every frame change goes through setFrame, which resets the step state and calls the
 * onFrameChanged hook. Drawing renders the main action, then up to two overlays sharing one
 * SpriteSet, then an optional SpriteAnimator. The main action advances only through
 * updateAnimation, while overlays advance inside draw, and save and load write and read the
 * attributes and extras in one fixed order.
 */
package app.actor;

import app.core.TextScroller;
import app.sprite.Brain;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import game.sprite.SpriteAnimator;
import game.sprite.SpriteSet;
import app.util.TrigUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Actor {
    public SpriteAnimator overlay;
    protected SpriteSet animation;
    /**
     * Step state of the current action: index 0 is passed as the current step to drawing and box
     * lookups, and both entries are advanced by SpriteSet.advanceFrame and set to zero on every
     * frame change.
     */
    protected short[] animationState = new short[2];
    /**
     * Slot last started through playAnimation; it is -1 after setFrameIndex, which makes
     * updateAnimationFrame do nothing.
     */
    protected short animationSlot;
    protected int moveX;
    protected int moveY;
    protected int maxStep;
    protected short endRotation;
    protected int playCount;
    protected boolean loopAnimation;
    /**
     * Optional per-actor integers; while null, getExtra returns -1 and setExtra does nothing.
     */
    protected int[] extraValues;
    protected Brain brain;
    /**
     * Fixed layout used below: 1 is logged as actor id, 2 holds status bits, 3 direction, 4
     * health, 7 current frame, 8 and 9 x and y, 15 rotation, and 16 is logged as AI id.
     */
    private short[] attributes;
    private short[] overlayState = new short[2];
    private int originX;
    private int originY;
    private SpriteSet overlayAnimation;
    /**
     * Bits passed to initialize and tested by hasFlag, kept apart from the status bits in
     * attribute 2.
     */
    private short flags;
    /**
     * Boxes are written into these reused arrays, so each getter call overwrites what the previous
     * call to the same getter returned.
     */
    private short[] hitBoxCache = new short[4];
    private short[] attackBoxCache = new short[4];
    private short[] bodyBoxCache = new short[4];
    private short overlaySlot;
    private boolean overlayActive;
    private boolean secondaryActive;
    /**
     * Slot drawn by the secondary overlay; 9 until setSecondaryOverlay replaces it.
     */
    private short secondarySlot = 9;
    private short[] secondaryState = new short[2];

    public final void initialize(short[] data, short flags) {
        this.flags = flags;
        attributes = new short[17];

        // data must hold at least 15 entries: with exactly 15 only those are copied, with 16 or
        // more the first 16 are, so index 16 is never taken from data.
        int limit = data.length < 16 ? 15 : 16;
        System.arraycopy(data, 0, attributes, 0, limit);

        // The start position is kept apart from attributes 8 and 9, which change as the actor
        // moves, and direction is zeroed before the subclass parses the rest.
        originX = attributes[8];
        originY = attributes[9];
        attributes[3] = 0;

        // Runs last, so the subclass sees the copied attributes and may overwrite them.
        parseInitData(data);
    }

    public final void clearAttributes() {
        attributes = new short[17];
    }

    protected abstract void parseInitData(short[] data);

    /**
     * Out-of-range indices and a null array both give -1, which cannot be told apart from a stored
     * -1.
     */
    public final short getAttribute(short index) {
        if (attributes != null && index >= 0 && index < attributes.length) {
            return attributes[index];
        }

        return -1;
    }

    public final void setAttribute(short index, short value) {
        if (attributes != null && index >= 0 && index < attributes.length) {
            attributes[index] = value;
        }
    }

    /**
     * Both actors need their attribute arrays in place; all 17 entries are copied, position and
     * frame included.
     */
    public static void copyAttributes(Actor source, Actor target) {
        System.arraycopy(source.attributes, 0, target.attributes, 0, 17);
    }

    public final int getExtra(short index) {
        if (extraValues != null && index >= 0 && index < extraValues.length) {
            return extraValues[index];
        }

        return -1;
    }

    public final void setExtra(short index, int value) {
        if (extraValues != null && index >= 0 && index < extraValues.length) {
            extraValues[index] = value;
        }
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void addStatusFlags(int mask) {
        attributes[2] = (short) (attributes[2] | mask);
    }

    public final void clearStatusFlags(int mask) {
        attributes[2] = (short) (attributes[2] & ~mask);
    }

    public final boolean hasStatusFlags(int mask) {
        return (attributes[2] & mask) != 0;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final short getX() {
        return attributes[8];
    }

    public final void setX(short x) {
        attributes[8] = x;
    }

    public final short getY() {
        return attributes[9];
    }

    public final void setY(short y) {
        attributes[9] = y;
    }

    public final short getHealth() {
        return attributes[4];
    }

    public abstract boolean update();

    public final void setDirection(byte direction) {
        attributes[3] = direction;
    }

    public final byte getDirection() {
        return (byte) attributes[3];
    }

    public final void setRotation(short rotation) {
        attributes[15] = rotation;
    }

    /**
     * Re-resolves the frame for the slot that playAnimation started, using a new direction
     * argument.
     */
    public final void updateAnimationFrame(short frame) {
        if (animationSlot >= 0) {
            short resolvedFrame = resolveFrame(animationSlot, frame);
            setFrame(resolvedFrame);
        }
    }

    public final byte getRotation() {
        return (byte) attributes[15];
    }

    /**
     * A negative frame from resolveFrame leaves slot and frame unchanged; the slot is narrowed to
     * a byte, so only values from -128 to 127 keep their value.
     */
    public final void playAnimation(short slot, short direction) {
        short frame = resolveFrame(slot, direction);
        if (frame >= 0) {
            animationSlot = (byte) slot;
            setFrame(frame);
        }
    }

    protected abstract short resolveFrame(short slot, short direction);

    /**
     * Selects a frame directly and detaches it from any slot, so later updateAnimationFrame calls
     * have no effect.
     */
    public final void setFrameIndex(short frame) {
        animationSlot = -1;
        setFrame(frame);
    }

    /**
     * Each frame change restarts the step state at zero so the new action plays from its start,
     * then calls the subclass hook; the slot passed is -1 when reached from setFrameIndex.
     */
    private void setFrame(short frame) {
        attributes[7] = frame;
        animationState[1] = 0;
        animationState[0] = 0;
        onFrameChanged(animationSlot, frame);
    }

    protected void onFrameChanged(short slot, short frame) {
    }

    /**
     * Sorts the angle into four 90-degree sectors: below 45 or from 315 gives 1, 45 to 134 gives
     * 2, 135 to 224 gives 0, 225 to 314 gives 3. For example 370 is reduced once to 10 and gives
     * 1; a negative angle, or 720 and up, gives -1.
     */
    public final short getDirectionTo(int x, int y) {
        int deltaX = x - attributes[8];
        int deltaY = y - attributes[9];
        int angle = TrigUtil.atan2Degrees(deltaX, -deltaY);

        if (angle >= 360) {
            angle -= 360;
        }

        if ((angle >= 0 && angle < 45) || (angle >= 315 && angle < 360)) {
            return 1;
        } else if (angle >= 45 && angle < 135) {
            return 2;
        } else if (angle >= 135 && angle < 225) {
            return 0;
        } else if (angle >= 225 && angle < 315) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Pairs rotations 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value gives -1.
     */
    public final byte getOppositeRotation() {
        switch (attributes[15]) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return -1;
        }
    }

    public void draw(Canvas2 graphics, int x, int y) {
        if (animation != null) {
            // Mirroring follows the rotation in attribute 15; the main action is drawn but not
            // advanced here, see updateAnimation.
            animation.drawAction(graphics, attributes[7], animationState[0], x, y, isMirrored(getRotation()));
        }

        if (secondaryActive && overlayAnimation != null && secondaryActive) {
            // The secondary overlay loops until cleared, moving one step per draw call; both
            // overlays draw from overlayAnimation, the set given by whichever setter ran last.
            overlayAnimation.drawAction(graphics, secondarySlot, secondaryState[0], x, y, false);
            overlayAnimation.advanceFrame(secondarySlot, secondaryState);
        }

        if (overlayActive && overlayAnimation != null && overlayActive) {
            overlayAnimation.drawAction(graphics, overlaySlot, overlayState[0], x, y, false);
            overlayAnimation.advanceFrame(overlaySlot, overlayState);

            // one-shot overlay stops once its sequence has wrapped around
            if (overlayState[0] == 0 && overlayState[1] == 0) {
                overlayActive = false;
            }
        }

        // A SpriteAnimator whose update reports true is dropped after this draw.
        if (overlay != null && overlay.update(graphics, x, y, 0, false)) {
            overlay = null;
        }
    }

    /**
     * Advances the main action one step; with no animation set it logs a warning and leaves the
     * step state alone.
     */
    public final void updateAnimation() {
        if (animation == null) {
            TextScroller.logWarning(new StringBuffer().append("Actor.updateASC()-animation is null!actorID=")
                    .append(attributes[1]).toString());
            return;
        }
        animation.advanceFrame(attributes[7], animationState);
    }

    /**
     * An actor with no animation counts as finished.
     */
    public final boolean isAnimationDone() {
        if (animation == null) {
            return true;
        } else {
            return animation.isSequenceEnd(attributes[7], animationState);
        }
    }

    /**
     * Rotations 0, 4 and 6 are drawn flipped and have their boxes mirrored.
     */
    private static boolean isMirrored(short rotation) {
        switch (rotation) {
            case 0:
            case 4:
            case 6:
                return true;
            default:
                return false;
        }
    }

    public final SpriteSet getAnimation() {
        return animation;
    }

    public final void setAnimation(SpriteSet set) {
        animation = set;
    }

    /**
     * Returns 0 with no animation, else the move step of the current frame and step.
     */
    public final int getMoveStep() {
        if (animation == null) {
            return 0;
        } else {
            return animation.getMoveStep(attributes[7], animationState[0]);
        }
    }

    public byte getHitType() {
        return (byte) animation.getHitType(getAttribute((short) 7), animationState[0]);
    }

    /**
     * Status bit 8 turns the test off; otherwise the point x, y is tested against the hit box,
     * which is already offset by the actor position.
     */
    public boolean collidesWith(Actor other, int x, int y) {
        if (hasStatusFlags(8)) {
            return false;
        } else {
            short[] box = getHitBox();
            if (box == null) {
                return false;
            } else {
                return ScrollWindow.inRect(x, y, box[0], box[1], box[2], box[3]);
            }
        }
    }

    public final boolean intersects(short[] otherBox) {
        if (otherBox == null) {
            return false;
        } else {
            short[] box = getHitBox();
            return ScrollWindow.rectsIntersect(box, otherBox);
        }
    }

    /**
     * Box type 1 of the current frame and step, offset by attributes 8 and 9; null with no
     * animation.
     */
    public final short[] getHitBox() {
        if (animation == null) {
            return null;
        }

        short[] frame = animation.getFrame((byte) 1, getAttribute((short) 7), animationState[0]);

        // mirrored sprites shift the box horizontally by its width offset
        if (isMirrored(getRotation())) {
            // Example: edges -10 and 6 give |(-10) + 6| = 4, so both move left by 4, to -14 and 2.
            short negated = (short) (frame[0] + frame[2]);
            if (negated < 0) {
                negated = (short) (-negated);
            }

            frame[0] = (short) (frame[0] - negated);
            frame[2] = (short) (frame[2] - negated);
        }

        hitBoxCache[0] = (short) (frame[0] + attributes[8]);
        hitBoxCache[1] = (short) (frame[1] + attributes[9]);
        hitBoxCache[2] = (short) (frame[2] + attributes[8]);
        hitBoxCache[3] = (short) (frame[3] + attributes[9]);
        return hitBoxCache;
    }

    /**
     * Same steps as getHitBox, but with box type 2 and its own cache array.
     */
    public final short[] getAttackBox() {
        if (animation == null) {
            return null;
        }

        short[] frame = animation.getFrame((byte) 2, getAttribute((short) 7), animationState[0]);

        if (isMirrored(getRotation())) {
            short negated = (short) (frame[0] + frame[2]);
            if (negated < 0) {
                negated = (short) (-negated);
            }

            frame[0] = (short) (frame[0] - negated);
            frame[2] = (short) (frame[2] - negated);
        }

        attackBoxCache[0] = (short) (frame[0] + attributes[8]);
        attackBoxCache[1] = (short) (frame[1] + attributes[9]);
        attackBoxCache[2] = (short) (frame[2] + attributes[8]);
        attackBoxCache[3] = (short) (frame[3] + attributes[9]);
        return attackBoxCache;
    }

    /**
     * Same box type as getHitBox, but written to bodyBoxCache, so the two results do not overwrite
     * each other.
     */
    public final short[] getBodyBox() {
        if (animation == null) {
            return null;
        }

        short[] frame = animation.getFrame((byte) 1, getAttribute((short) 7), animationState[0]);

        if (isMirrored(getRotation())) {
            short negated = (short) (frame[0] + frame[2]);
            if (negated < 0) {
                negated = (short) (-negated);
            }

            frame[0] = (short) (frame[0] - negated);
            frame[2] = (short) (frame[2] - negated);
        }

        bodyBoxCache[0] = (short) (frame[0] + attributes[8]);
        bodyBoxCache[1] = (short) (frame[1] + attributes[9]);
        bodyBoxCache[2] = (short) (frame[2] + attributes[8]);
        bodyBoxCache[3] = (short) (frame[3] + attributes[9]);
        return bodyBoxCache;
    }

    public void initBrain(Brain brain, int frame, int count, boolean looping) {
        playCount = count;
        loopAnimation = looping;
        this.brain = brain;
    }

    /**
     * endRotation is narrowed to a byte before it is stored.
     */
    public void setMoveTarget(Brain brain, int x, int y, int frame, int endRotation, int maxStep) {
        this.endRotation = (byte) endRotation;
        moveX = x;
        moveY = y;
        this.maxStep = maxStep;
        this.brain = brain;
    }

    /**
     * Starts a one-shot overlay from its first step; the set also becomes the one the secondary
     * overlay draws from.
     */
    public final void setOverlay(SpriteSet overlay, short slot) {
        overlayAnimation = overlay;
        overlaySlot = slot;
        overlayState[0] = 0;
        overlayState[1] = 0;
        overlayActive = true;
    }

    public final void clearOverlay() {
        overlayActive = false;
    }

    /**
     * Replaces overlayAnimation as well, so an active one-shot overlay then draws from this set.
     */
    public final void setSecondaryOverlay(SpriteSet overlay, short slot) {
        overlayAnimation = overlay;
        secondarySlot = slot;
        secondaryActive = true;
        secondaryState[0] = 0;
        secondaryState[1] = 0;
    }

    public final void clearSecondaryOverlay() {
        secondaryActive = false;
    }

    /**
     * Layout: each attribute as a short, then a short count and that many ints, or a count of -1
     * when there are no extras; load reads in the same order.
     */
    public void save(DataOutputStream stream) throws IOException {
        for (int i = 0; i < attributes.length; i++) {
            stream.writeShort(attributes[i]);
        }

        if (extraValues != null) {
            stream.writeShort(extraValues.length);

            for (int i = 0; i < extraValues.length; i++) {
                stream.writeInt(extraValues[i]);
            }
        } else {
            stream.writeShort(-1);
        }

        TextScroller.logWarning(new StringBuffer().append("Actor.save() - NotImplemented! actorID=")
                .append(getAttribute((short) 1)).append(",aiID=").append(getAttribute((short) 16))
                .append(".").toString());
    }

    /**
     * attributes must already exist, since its current length sets how many shorts are read; a
     * count of zero or less keeps whatever extraValues held before.
     */
    public void load(DataInputStream stream) throws IOException {
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = stream.readShort();
        }

        short count;
        if ((count = stream.readShort()) > 0) {
            extraValues = new int[count];

            for (int i = 0; i < count; i++) {
                extraValues[i] = stream.readInt();
            }
        }

        TextScroller.logWarning(new StringBuffer().append("Actor.load() - NotImplemented! actorID=")
                .append(getAttribute((short) 1)).append(",aiID=").append(getAttribute((short) 16))
                .append(".").toString());
    }
}
