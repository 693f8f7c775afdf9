/*
 * Sprite animator that can hold an owning unit; canHit is false while frameState[1] is above zero,
 * and true only when its bounds are not collapsed to a single point.
 */
package game;

import app.actor2.Unit;
import game.sprite.SpriteAnimator;
import game.sprite.SpriteSet;

public final class TrackingBullet extends SpriteAnimator{

	public Unit owner;
		
	public TrackingBullet(SpriteSet sprite, int action, int frame, int loop, int state,
            boolean flip, Unit owner) {
		super(sprite, action, frame,
				loop, state, flip);
		this.owner = owner;
	}

	public final boolean canHit(){
		if (frameState[1] > 0)
			return false;
        short[] bounds = getBounds();
        if (bounds != null && (bounds[0] != bounds[2] || bounds[1] != bounds[3])){
        	return true;
        }
        return false;
		
	}
}
