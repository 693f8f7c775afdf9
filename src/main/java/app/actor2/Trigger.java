/*
 * Actor that does nothing on update, reads no init data and always shows frame 0. It exists for
 * its collision test, which can use an area rectangle instead of the usual one.
 */
package app.actor2;

import app.actor.Actor;
import app.render.ScrollWindow;

public final class Trigger extends Actor {
    public final boolean update() {
        return false;
    }

    protected final void parseInitData(short[] params) {
    }

    protected final short resolveFrame(short dir, short index) {
        return (short) 0;
    }

    public final boolean collidesWith(Actor target, int cx, int cy) {
        // When attribute 16 is 5, a hit needs status flag 8 and cx, cy inside the rectangle from
        // attributes 10 to 13.
        if (this.getAttribute((short) 16) != 5) {
            return super.collidesWith(target, cx, cy);
        } else if (!this.hasStatusFlags(8)) {
            return false;
        } else {
            boolean inside;
            if (ScrollWindow.inRect(cx, cy, this.getAttribute((short) 10), this.getAttribute((short) 11), this.getAttribute((short) 12), this.getAttribute((short) 13))) {
                inside = true;
            } else {
                inside = false;
            }

            return inside;
        }
    }
}
