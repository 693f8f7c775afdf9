package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.graphics.Canvas2;
import app.util.TrigUtil;
import game.Bullet;
import game.GameCanvas;
import game.TrackingBullet;
import game.item.Skill;
import game.sprite.SpriteSet;

import java.util.Vector;

public abstract class Unit extends Actor {

	protected Skill[] tiles;           // Skills assigned through setTiles
	protected Skill sequence;          // Skill whose data drives commands 1-4 and the attack values
	protected Actor[] neighbors = new Actor[16]; // Actors that receive the overlay of command 2
	protected int neighborCount;       // Number of entries used in neighbors
	protected boolean moved;           // Set when the last attack roll succeeded; consumed by update

	private byte fireCount;            // Step counter for command 3
	private byte stepCounterA;         // Step counter for command 2
	private byte stepCounterB;         // Step counter for command 1
	private byte stepCounterC;         // Step counter for command 4
	private Vector pendingMessages = new Vector(8); // Queued floating text messages

	/**
	 * Sets the skills assigned to this unit.
	 */
	public final void setTiles(Skill[] tiles) {
		this.tiles = tiles;
	}


	/** Hook for subclasses; does nothing by default. */
	public void setSkills(Skill[] ti) {
	}


	// Per-tick update: runs command 16 on an active attack box or an overlay that can hit,
	// then the command stored in the current animation frame.
	public boolean update() {
		if (!canAct()) {
			short[] attackBox;
			// Command 16 runs only while animationState[1] is not positive and the attack box has
			// two distinct corners.
			if (animationState[1] <= 0 && (attackBox = this.getAttackBox()) != null
					&& (attackBox[0] != attackBox[2] || attackBox[1] != attackBox[3])) {
				runCommand((byte) 16);
			}

			if (overlay != null) {
				if (((TrackingBullet) overlay).canHit()) {
					runCommand((byte) 16);
				}
			}

			if (animation != null) {
				// Consumed here so command 3 runs once per successful attack roll.
				if (moved) {
					moved = false;
					runCommand((byte) 3);
				}
				byte act = (byte) animation.getCommand(getAttribute((short) 7), animationState[0]);
				// The frame's own command runs only when animationState[1] is exactly zero.
				if (act > 0 && animationState[1] == 0) {
					runCommand(act);
				}
			}
		}
		return false;
	}

	protected boolean canAct() {
		return false;
	}


	protected void runCommand(byte act) {
		GameCanvas gc = (GameCanvas) GameEngine.getInstance();
		switch (act) {
			case 15:
				break;

			case 1:   // overlay on this unit
			case 2:   // overlay on every neighbor
			case 3:   // screen-centred effect
			{
				byte wordId;
				byte variant;
				if (this.sequence != null) {
					byte[] steps;
					byte idx;
					if (act == 3) {
						steps = this.sequence.animData;
						idx = this.fireCount++;
					} else if (act == 1) {
						steps = this.sequence.iconBytes;
						idx = this.stepCounterB++;
					} else {
						steps = this.sequence.auxData;
						idx = this.stepCounterA++;
					}
					// A negative first byte disables the effect. Otherwise steps holds (sprite
					// slot, variant) pairs, and idx << 1 picks a pair that wraps with the array.
					// For example, idx 4 in a 6-byte array reads bytes 2 and 3.
					if (steps[0] >= 0) {
						wordId = (byte) GameEngine.getInstance().spriteIds[steps[(idx << 1) % steps.length]];
						variant = steps[((idx << 1) + 1) % steps.length];
						SpriteSet word = GameEngine.getInstance().getSprite(wordId);

						if (act == 3) {
							((GameCanvas) GameEngine.getInstance()).effects = new TrackingBullet(word, variant, 1, GameEngine.getInstance().screenWidth / 2, GameEngine.getInstance().screenHeight / 2,
									false, this);
						} else if (act == 1) {
							this.overlay = new TrackingBullet(word, variant, 1, -1, -1, false, this);
						} else if (act == 2) {
							for (int i = 0; i < this.neighborCount; ++i) {
								this.neighbors[i].overlay = new TrackingBullet(word, variant, 1, -1, -1, false, this);
							}
						}
					}
				}
			}
			break;
			case 4:  // spawns a bullet picked by step counter and rotation
			{
				try {
					byte dir;
					if (this.sequence.extraBytes[0] >= 0) {
						// extraBytes holds four entries per step, one per rotation. For example,
						// counter 2 and rotation 1 read index 9 modulo the length.
						dir = this.sequence.extraBytes[((this.stepCounterC << 2) + this.getRotation()) % this.sequence.extraBytes.length];
						Bullet.addBullet(dir, this, this.getX(), this.getY());
						// The counter advances only after a bullet is added, so a thrown exception
						// retries the same entry next time.
						stepCounterC++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case 5:
				gc.startFadeOut(1, 0x00000000);
				break;
			case 6:
				gc.startFadeIn(1, 0x00000000);
				break;
			case 7:
				gc.startFadeOut(1, 0xFFFFFF);
				break;
			case 8:
				gc.startFadeIn(1, 0xFFFFFF);
				break;
			case 9:
				gc.startFadeOut(1, 0xFF0000);
				break;
			case 10:
				gc.startFadeIn(1, 0xFF0000);
				break;
			case 11:
				gc.startShake(3, 100);
				break;
			case 12:
				gc.startShake(0, 0);
				break;
			case 13:
				gc.showHpBar(this);
				gc.setShakeMode((byte) 2);
				break;
			case 14:
				gc.clearHpBar();
				break;
			case 16:
				if (!this.scanHits()) {
					// animationState[1] grows by the step's miss ticks (bits 4-7 of its second short).
					// Game variable 108 chooses between the two sound effect pairs.
					this.animationState[1] += this.animation.getMissTicks(this.getAttribute((short) 7), this.animationState[0]);
					if (this instanceof Hero) {
						if (gc.getVar((short) 108) == 0) {
							gc.playSfx((byte) 8);
						} else {
							gc.playSfx((byte) 2);
						}
					}
				} else if (this instanceof Hero) {
					if (gc.getVar((short) 108) == 0) {
						gc.playSfx((byte) 9);
					} else {
						gc.playSfx((byte) 5);
					}
				}
				break;
			default:
				break;
		}
	}

	public final void isFlagged(int pips) {
		int v;
		// Capped above at extra value 2. Negative amounts are not floored.
		if ((v = this.extraValues[1] + pips) > this.extraValues[2]) {
			v = this.extraValues[2];
		}
		this.setExtra((short) 1, v);
	}


	public void addMp(int n) {
		int v;
		// Capped above at extra value 4. Negative amounts are not floored.
		if ((v = this.extraValues[3] + n) > this.extraValues[4]) {
			v = this.extraValues[4];
		}
		this.setExtra((short) 3, v);
	}

	public boolean scanHits() {
		return false;
	}


	public abstract void onCollide(Unit other);

	public abstract boolean checkHit(Unit other);

	public abstract boolean checkHit(Bullet other);

	public abstract void onCollide(Bullet other);

	/**
	 * Computes attack damage from extra value 5 and the current sequence.
	 * Unless defending, a successful roll scales it by extra value 9 (at most 5x)
	 * and sets moved.
	 */
	public final int computeAttack(boolean isDefending) {
		int base;
		// Cleared first so that a defending call or a failed roll leaves moved false.
		this.moved = false;
		// Base damage is extra value 5 scaled by the power percentage, plus range. For example,
		// 200 * 150 / 100 + 10 = 310.
		base = this.extraValues[5] * this.sequence.power / 100 + this.sequence.range;
		if (!isDefending && TrigUtil.rollPercent(this.sequence.maxLevel)) {
			// The multiplier is in tenths and capped at 50, so at most 5x. For example, extra
			// value 9 of 30 with damage 10 gives 30, which triples base. Values below 10 shrink
			// the result.
			int rangeAdj = this.extraValues[9] * 10 / this.sequence.damage;
			if (rangeAdj > 50) {
				rangeAdj = 50;
			}
			base = base * rangeAdj / 10;
			this.moved = true;
		}

		return base;
	}

	/**
	 * Computes the damage attacker deals to def, reduced by def's defense value.
	 */
	public int computeDamage(Unit attacker, Unit def) {
		int dmg = attacker.computeAttack(false);
		return applyDefense(dmg, def.getExtra((short) 6));
	}

	/**
	 * Scales power down by defense: power * 500 / (500 + defense); 500 defense halves it.
	 */
	public static int applyDefense(int power, int defense) {
		int v;
		// For example, power 100 gives 100 at defense 0 and 50 at defense 500.
		v = (power * 500) / (500 + defense);
		return v;
	}

	/**
	 * Returns true if the unit has a hit box whose corners differ.
	 */
	public final boolean isShifted() {
		short[] hitBox = this.getHitBox();
		return hitBox != null && (hitBox[0] != hitBox[2] || hitBox[1] != hitBox[3]);
	}

	public final byte getHitType() {
		return (byte) this.animation.getHitType(this.getAttribute((short) 7), this.animationState[0]);
	}

	/**
	 * Restarting every counter makes each new frame begin at the first entry of each step table.
	 */
	protected void onFrameChanged(short nf, short of) {
		this.fireCount = 0;
		this.stepCounterA = 0;
		this.stepCounterB = 0;
		this.stepCounterC = 0;
	}

	public final void queueMessage(byte type, String s) {
		// Entry layout: byte[]{type, progress} plus the text. Progress starts at 0.
		Object[] ent = new Object[]{new byte[2], s};
		((byte[]) ent[0])[0] = type;
		((byte[]) ent[0])[1] = 0;
		this.pendingMessages.addElement(ent);
	}

	public final void drawMessages(Canvas2 g, int cx, int cy) {
		SpriteSet gfx = GameEngine.getInstance().getSprite(GameEngine.getInstance().defaultSpriteIndex);
		for (int i = 0; i < this.pendingMessages.size(); i++) {
			Object[] ent = (Object[]) this.pendingMessages.elementAt(i);
			byte[] progress = (byte[]) ent[0];
			String message = (String) ent[1];
			int wordId = -1;
			switch (progress[0]) {
				case 0:
					drawText(g, gfx, (byte) 13, message, progress[1], cx, cy);
					wordId = 13;
					break;
				case 1:
					drawText(g, gfx, (byte) 13, message, progress[1], cx, cy);
					wordId = 13;
					break;
				case 2:
					drawText(g, gfx, (byte) 25, message, progress[1], cx, cy);
					wordId = 25;
					break;
				case 3:
					drawText(g, gfx, (byte) 13, message, progress[1], cx, cy);
					wordId = 13;
					break;
			}
			// Progress advances once per draw. An entry leaves the queue once progress reaches its
			// sprite's total width. Types outside 0-3 draw nothing and stay queued.
			++progress[1];
			if (wordId >= 0 && progress[1] >= gfx.getTotalWidth(wordId)) {
				this.pendingMessages.removeElementAt(i--);
			}
		}
	}

	// Draws a numeric string centred on cx, one sprite action per character starting at wordId, 12 pixels apart.
	private static void drawText(Canvas2 g, SpriteSet gfx, byte wordId, String s, byte offset, int cx, int cy) {
		// Centres text using 12 pixels per character. For example, "123" at cx 100 starts at x 82.
		int startX = cx - s.length() * 12 / 2;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			int wordTag = -1;
			switch (c) {
				case '-':
					wordTag = wordId + 11;
					break;
				case '+':
					wordTag = wordId + 10;
					break;
				case '0':
					wordTag = wordId;
					break;
				case '1':
					wordTag = wordId + 1;
					break;
				case '2':
					wordTag = wordId + 2;
					break;
				case '3':
					wordTag = wordId + 3;
					break;
				case '4':
					wordTag = wordId + 4;
					break;
				case '5':
					wordTag = wordId + 5;
					break;
				case '6':
					wordTag = wordId + 6;
					break;
				case '7':
					wordTag = wordId + 7;
					break;
				case '8':
					wordTag = wordId + 8;
					break;
				case '9':
					wordTag = wordId + 9;
					break;
			}
			// Characters other than digits and signs draw nothing but still take up 12 pixels.
			if (wordTag >= 0) {
				gfx.drawAction(g, wordTag, offset, startX, cy, false);
			}
			startX += 12;
		}
	}

}
