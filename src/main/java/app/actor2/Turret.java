/*
 * An actor that takes the camera while the hero is inside the rect in attributes 10-13 and
 * releases it when the hero leaves. update reads its state from attribute 3 and changes it with
 * setDirection. As a SpriteSource it hands the engine that rect as its collision boxes and four
 * init-data bytes as its frame data.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.core.SpriteSource;
import app.render.ScrollWindow;

public final class Turret extends Actor implements SpriteSource {
	private short[] cells;
	private byte[] tags;

	protected final short resolveFrame(short state, short dir) {
		return 0;
	}

	protected final void parseInitData(short[] values) {
		super.extraValues = new int[0];
		// Cells copy the rect in attributes 10-13, the same rect update tests. They are returned
		// as the collision boxes.
		this.cells = new short[4];
		this.cells[0] = this.getAttribute((short) 10);
		this.cells[1] = this.getAttribute((short) 11);
		this.cells[2] = this.getAttribute((short) 12);
		this.cells[3] = this.getAttribute((short) 13);
		this.tags = new byte[4];
		// Tags reorder init values: 17 and 18 come first, then 15 and 16.
		this.tags[0] = (byte) values[17];
		this.tags[1] = (byte) values[18];
		this.tags[2] = (byte) values[15];
		this.tags[3] = (byte) values[16];
	}

	// 玩家进入区域时切换镜头目标，离开时取消
	public final boolean update() {
		switch (this.getAttribute((short) 3)) {
			case 0 :
				// The camera is claimed only when this actor is not already the target and the
				// hero is inside the rect.
				if (GameEngine.getInstance().getCameraTarget() != this
						&& ScrollWindow.inRect(Hero.instance.getX(), Hero.instance.getY(), this.getAttribute((short) 10), this.getAttribute((short) 11),
								this.getAttribute((short) 12), this.getAttribute((short) 13))) {
					GameEngine.getInstance().setCameraTarget(this, false);
					this.setDirection((byte) 1);
				}
				break;
			case 1 :
				if (GameEngine.getInstance().getCameraTarget() == this
						&& !ScrollWindow.inRect(Hero.instance.getX(), Hero.instance.getY(), this.getAttribute((short) 10), this.getAttribute((short) 11),
								this.getAttribute((short) 12), this.getAttribute((short) 13))) {
					GameEngine.getInstance().setCameraTarget((SpriteSource) null, false);
				}

				// Also catches the camera being taken by another target, so the state drops back
				// to 0 whenever this actor no longer holds the camera and can reclaim it on the
				// hero's next entry.
				if (GameEngine.getInstance().getCameraTarget() != this) {
					this.setDirection((byte) 0);
				}
				break;
			default :
				break;
		}
		// Returns true in every state.
		return true;
	}

	public final byte[] getFrameData() {
		return this.tags;
	}

	public final short[] getCollisionBoxes() {
		return this.cells;
	}
}
