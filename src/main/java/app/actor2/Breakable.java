/*
 * An Enemy subclass for destructible objects whose health is kept in extra 1. onCollide lowers
 * that health and picks the hurt state 3 or the dying state 5. stop runs once the death animation
 * ends: it either spends one respawn from extra 27 and reinitialises, or enters final state 12,
 * may spawn a drop and calls Hero.recalcMaxHealth with extra 32. update returns true while the
 * Enemy logic does or while in state 12.
 */
package app.actor2;

import app.core.GameEngine;
import app.core.TextScroller;
import app.render.ScrollWindow;
import app.util.TrigUtil;
import game.GameCanvas;
import game.GameData;

/**
 * 可破坏物体
 */
public final class Breakable extends Enemy {

	// 判定存活
	public final boolean update() {
		if (super.update()) {
			return true;
		}
		switch (this.getDirection()) {
			case 12 :
				return true;
			default :
				return false;
		}
	}

	// 状态图片
	protected final short resolveFrame(short state, short dir) {
		// Each handled state fills four direction slots, with dirs 0 and 1 sharing a frame; e.g.
		// state 7, dir 2 gives frame 4. Unhandled states return -1 without touching frameIndices.
		switch (state) {
			case 0 :
				frameIndices[0] = 0;
				frameIndices[1] = 0;
				frameIndices[2] = 1;
				frameIndices[3] = 2;
				break;
			case 7 :
				frameIndices[0] = 3;
				frameIndices[1] = 3;
				frameIndices[2] = 4;
				frameIndices[3] = 5;
				break;
			case 11 :
				frameIndices[0] = 6;
				frameIndices[1] = 6;
				frameIndices[2] = 7;
				frameIndices[3] = 8;
				break;
			case 12 :
				frameIndices[0] = 9;
				frameIndices[1] = 9;
				frameIndices[2] = 10;
				frameIndices[3] = 11;
				break;
			default :
				return -1;
		}
		return (short) frameIndices[dir];
	}

	// 判定被击中
	public final boolean checkHit(Unit attacker) {
		// Hits count only while isShifted holds and the object is neither in state 7 nor in final
		// state 12.
		if (this.isShifted() && this.getDirection() != 7 && this.getDirection() != 12) {
			if (ScrollWindow.rectsIntersect(this.getBodyBox(), attacker.getAttackBox())) {
				return true;
			}
			return false;
		}

		return false;
	}

	// 被攻击
	public final void onCollide(Unit attacker) {
		// A random bonus from randomInRange(0, 9) is added and the sum floored at 1, so each hit
		// costs at least one point. E.g. damage 3 plus roll 4 is 7; against health 5 that leaves
		// -2, so health is set to 0 and animation 11 plays.
		int points = this.computeDamage(attacker, this) + TrigUtil.randomInRange(0, 9);
		if (points <= 0) {
			points = 1;
		}

		if ((points = this.getExtra((short) 1) - points) <= 0) {
			this.setExtra((short) 1, 0);
			this.setDirection((byte) 5);
			this.playAnimation((short) 11, (short) this.getRotation());
		}

		else {
			this.setExtra((short) 1, points);
			this.setDirection((byte) 3);
			this.playAnimation((short) Enemy.toAnimation((byte) 0), (short) this.getRotation());
		}
	}

	/**
	 * Empty override.
	 */
	protected final void getIndex() {
	}

	// 死亡状态
	protected final void stop() {
		if (this.isAnimationDone()) {
			if (this.getExtra((short) 27) > 0) {
				this.setExtra((short) 27, this.getExtra((short) 27) - 1);
				this.initState();
			}

			else {
				this.setDirection((byte) 12);
				this.playAnimation((short) 12, (short) this.getRotation());
				// Extra 29 is the drop index, with a negative value meaning no drop, and extra 30
				// is the percent chance; an index at or past GameData.dropGoodsCount is only
				// logged.
				if (this.extraValues[29] >= 0 && TrigUtil.rollPercent(this.extraValues[30])) {
					if (this.extraValues[29] >= GameData.dropGoodsCount) {
						TextScroller.logInfo("Breakable.doDie()-drop goods id is illegal!");
					} else {
						Projectile drop = createDrop(this.extraValues[29]);
						((GameCanvas) GameEngine.getInstance()).addDropGoods(drop);
					}
				}
				Hero.instance.recalcMaxHealth(this.extraValues[32], false);
			}
		}
	}
}
