/*
 * A trigger actor that runs a three-step state machine held in its direction value. In state 0 it
 * waits for the start condition chosen by extra 0, writes one game variable and moves to state 1.
 * In state 1 it waits until every Enemy registered through addAction carries status flag 128, then
 * writes a second variable and moves to state 2, where it stays. With no enemies registered, state
 * 1 passes on its first update.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.render.ScrollWindow;
import java.util.Enumeration;
import java.util.Vector;

public final class ActionQueue extends Actor {
	private Vector actions = new Vector();

	protected final short resolveFrame(short state, short dir) {
		return -1;
	}

	// 设置登记动作
	public final void addAction(Enemy enemy) {
		// Null enemies are dropped here, so the cast in update's scan never meets a null element.
		if (enemy == null) {
			return;
		}

		this.actions.addElement(enemy);
	}

	protected final void parseInitData(short[] values) {
		// Init values 16 to 24 become extras 0 to 8: extra 0 is the condition kind, 1 and 2 the
		// variable index and value compared, 5-6 and 7-8 the variable/value pairs written on each
		// transition; extras 3 and 4 are not read here.
		this.extraValues = new int[9];
		this.extraValues[0] = values[16];
		this.extraValues[1] = values[17];
		this.extraValues[2] = values[18];
		this.extraValues[3] = values[19];
		this.extraValues[4] = values[20];
		this.extraValues[5] = values[21];
		this.extraValues[6] = values[22];
		this.extraValues[7] = values[23];
		this.extraValues[8] = values[24];
	}

	// 检测触发条件
	public final boolean update() {
		switch (this.getDirection()) {
			case 0 :
				boolean triggered = false;
				// Kind 0 fires on the first update, kind 1 when the hero stands inside the rect in
				// attributes 10-13, kind 2 when game variable extra 1 equals extra 2; any other
				// kind never fires.
				switch (this.getExtra((short) 0)) {
					case 0 :
						triggered = true;
						break;
					case 1 :
						if (ScrollWindow.inRect(Hero.instance.getX(), Hero.instance.getY(), this.getAttribute((short) 10), this.getAttribute((short) 11),
								this.getAttribute((short) 12), this.getAttribute((short) 13))) {
							triggered = true;
						}
						break;
					case 2 :
						if (GameEngine.getInstance().getVar((short) this.getExtra((short) 1)) == this.getExtra((short) 2)) {
							triggered = true;
						}
						break;
					default :
						break;
				}

				if (triggered) {
					GameEngine.getInstance().setVar((short) this.getExtra((short) 5), (short) this.getExtra((short) 6));
					this.setDirection((byte) 1);
				}

				return true;
			case 1 :
				// Starts true, so an empty list passes; the first unflagged enemy ends the scan.
				boolean allDone = true;
				Enumeration enemies = this.actions.elements();

				// 所有登记的敌人都带有标志128时触发
				while (enemies.hasMoreElements()) {
					if (!((Enemy) enemies.nextElement()).hasStatusFlags(128)) {
						allDone = false;
						break;
					}
				}

				if (allDone) {
					GameEngine.getInstance().setVar((short) this.getExtra((short) 7), (short) this.getExtra((short) 8));
					this.setDirection((byte) 2);
				}

				return true;
			case 2 :
				return true;
			default :
				// Only states 0 to 2 return true.
				return false;
		}
	}
}
