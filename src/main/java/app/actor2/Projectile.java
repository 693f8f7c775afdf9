/*
 * A pickup actor. create builds it in state 1 showing the spawn sprite from param, and once that
 * animation ends update swaps to the sprite named in data and enters state 0. In state 0 it waits
 * for the hero to come within 16 units, then adds goods (extra 0 = 0) or equipment (extra 0 = 1)
 * with id extra 1 to GameData and shows a message. Either that pickup or the countdown in extra 2
 * reaching zero clears flags 8 and 16 and sets flag 128. update returns false in every state.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.util.TrigUtil;
import game.GameCanvas;
import game.GameData;
import game.item.Equipment;
import game.item.Goods;

public final class Projectile extends Actor {
	/**
	 * Two bytes, a sprite slot index and a frame, giving the resting look applied when leaving
	 * state 1.
	 */
	private byte[] data;

	protected final short resolveFrame(short state, short dir) {
		return 0;
	}

	// 建立状态
	protected final void parseInitData(short[] values) {
		// Pickups built from init data skip the spawn animation and start in state 0, with extras
		// 0-2 taken from init values 16-18.
		super.extraValues = new int[3];
		super.extraValues[0] = values[16];
		super.extraValues[1] = values[17];
		super.extraValues[2] = values[18];
		super.setDirection((byte) 0);
	}

	// 存活检测
	public final boolean update() {
		switch (this.getDirection()) {
			case 0 :
				if (TrigUtil.approxHypot(Hero.instance.getX() - this.getX(), Hero.instance.getY() - this.getY()) < 16) {
					switch (this.extraValues[0]) {
						case 0 :
						Goods goods = Goods.create((short) this.extraValues[1]);
						GameData.addGoods(goods);
						// Type 3 goods show value times maxStack as one amount with message kind
						// 2; other goods show their name and stack count.
						if (goods.type == 3) {
							((GameCanvas) GameEngine.getInstance()).scene.showMessage((byte) 2, (byte )0, goods.value * goods.maxStack + "",
									"");
							} else {
							((GameCanvas) GameEngine.getInstance()).scene.showMessage((byte) 1, (byte)0, goods.name,
									goods.maxStack + "");
							}
						break;
						case 1 :
						Equipment equipment = Equipment.create((short) this.extraValues[1]);
						GameData.addEquip(equipment);
						((GameCanvas) GameEngine.getInstance()).scene.showMessage((byte) 1, (byte)0,equipment.name, equipment.stackLimit + "");
						break;
						default :
						break;
					}

					this.clearStatusFlags(8);
					this.clearStatusFlags(16);
					this.addStatusFlags(128);
					break;
				}

				// Post-decrement compares the old value, so the 1000 set by create allows 1000
				// updates in state 0 and expiry on the 1001st.
				if (this.extraValues[2]-- <= 0) {
					this.clearStatusFlags(8);
					this.clearStatusFlags(16);
					this.addStatusFlags(128);
					break;
					}
				break;
			case 1 :
				if (this.isAnimationDone()) {
					this.setDirection((byte) 0);
					short spriteId = ((GameCanvas) GameEngine.getInstance()).spriteIds[this.data[0]];
					this.animation = ((GameCanvas) GameEngine.getInstance()).getSprite(spriteId);
					this.setFrameIndex(this.data[1]);
				}
				break;
			default :
				break;
		}
		return false;
	}

	public static Projectile create(byte kind, short layer, byte[] param, byte[] position, short x,  short y)
	{
		Projectile projectile = new Projectile();
		projectile.clearAttributes();
		projectile.extraValues = new int[3];
		projectile.data = position;
		projectile.setDirection((byte) 1);
		projectile.setFrameIndex((short) param[0]);
		projectile.setAttribute((short) 8, x);
		projectile.setAttribute((short) 9, y);
		// param[0] selects the sprite slot through spriteIds and param[1] the starting frame; kind
		// and layer land in extras 0 and 1, which update reads as item category and item id.
		short spriteId = GameEngine.getInstance().spriteIds[param[0]];
		projectile.animation = GameEngine.getInstance().getSprite(spriteId);
		projectile.setFrameIndex((short) param[1]);
		projectile.setExtra((short) 0, kind);
		projectile.setExtra((short) 1, layer);
		projectile.extraValues[2] = 1000;
		projectile.setDirection((byte) 1);
		return projectile;
	}
}
