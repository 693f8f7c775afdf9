/*
 * An actor with no animation or update logic whose Positionable calls act on its own coordinates.
 * setPosition actions 8 to 11 step it 4 units in directions 0 to 3 through
 * GameCanvas.moveActorDir. setSpeed and setLayer write X and Y, and getWidth and getHeight read
 * those same values back.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import game.GameCanvas;
import game.Positionable;

public final class Cursor extends Actor implements Positionable {
	protected final short resolveFrame(short state, short dir)
	{
			return 0;
	}
	protected final void parseInitData(short[] values) {
		
	}

	public final boolean update() {
		return false;
	}

	public final void setPosition(int action, int param) {
		GameCanvas canvas = (GameCanvas) GameEngine.getInstance();
		// Actions other than 8 to 11 are ignored.
		switch (action) {
			case 8 :
				canvas.moveActorDir(this, (short) 0, (short) 4);
				break;
			case 9 :
				canvas.moveActorDir(this, (short) 1, (short) 4);
				break;
			case 10 :
				canvas.moveActorDir(this, (short) 2, (short) 4);
				break;
			case 11 :
				canvas.moveActorDir(this, (short) 3, (short) 4);
				break;
			default :
				break;
		}

	}

	public final void setAlpha(int alpha) {
	}

	public final void setSpeed(int value) {
		this.setX((short) value);
	}

	public final void setLayer(int value) {
		this.setY((short) value);
	}

	public final int getWidth() {
		return this.getX();
	}

	public final int getHeight() {
		return this.getY();
	}
}
