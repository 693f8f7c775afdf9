/*
 * Runs one of three behaviours chosen by mode, driven by a state read with getDirection and
 * changed with setDirection. State 0 idles or patrols by mode. State 1 walks or rises. State 2
 * steps toward moveX and moveY after setMoveTarget. State 3 plays animations that initBrain
 * starts. State 4 waits to respawn. Mode 3 cycles through states 0, 1, 4 and back to 0, and
 * offsetY is shared between update and draw.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.sprite.Brain;
import app.util.TrigUtil;
import game.GameCanvas;

/**
 * Actor with three behaviours chosen by mode: wandering (1), moving straight
 * with wrap-around outside the camera (2), and rising away once the hero enters
 * its area (3).
 */
public final class Chaser extends Actor {

	private byte mode;           // Behaviour selected at construction (1-3)
	private int timer;           // Idle ticks counted by mode 1 before turning and walking

	private int offsetY;         // Upward draw offset while mode 3 rises away

	private byte facing;         // Direction toward the hero chosen by mode 3

	private byte[] frameTable = new byte[4]; // Frame lookup filled by resolveFrame

	public Chaser(byte mode) {
		this.mode = mode;
	}


	protected final void parseInitData(short[] params) {
		this.extraValues = new int[0];
	}


	public final boolean update() {
		// Behaviour per current state
		switch (this.getDirection()) {
			// Idle state. Mode 1 counts ticks here, mode 2 keeps patrolling, and mode 3 waits for
			// the hero.
			case 0: {
				GameCanvas canvas = (GameCanvas) GameEngine.getInstance();
				switch (this.mode) {
					case 1:
						// Mode 1 turns to a random rotation on tick 7. On tick 15 it resets the
						// timer and starts walking, so it pauses 15 ticks between walks.
						if (++this.timer == 7) {
							final byte newDir;
							this.setRotation(newDir = (byte) TrigUtil.randomBelow(4));
							this.updateAnimationFrame(newDir);
						}

						if (this.timer == 15) {
							this.timer = 0;
							this.setDirection((byte) 1);
							this.playAnimation((short) 1, this.getRotation());
						}
						break;
					case 2:
						// Moves 4 pixels a tick and wraps once more than 100 pixels past the 240
						// by 320 camera view. For example, with camera X 0 moving left, x below
						// -100 becomes 340.
						canvas.moveActorDir(this, this.getRotation(), (short) 4);
						switch (this.getRotation()) {
							case 0:
								if (this.getX() < canvas.getCameraX() - 100) {
									this.setX( (short) (canvas.getCameraX() + 240 + 100));
								}
								break;
							case 1:
								if (this.getX() > canvas.getCameraX() + 240 + 100) {
									this.setX( (short) (canvas.getCameraX() - 100));
								}
								break;
							case 2:
								if (this.getY() < canvas.getCameraY() - 100) {
									this.setY( (short) (canvas.getCameraY() + 320 + 100));
								}
								break;
							case 3:
								if (this.getY() > canvas.getCameraY() + 320 + 100) {
									this.setY( (short) (canvas.getCameraY() - 100));
								}
								break;
						}
						break;
					case 3:
						// Attributes 10 to 13 give the area rectangle. Facing is 0 when the hero
						// is level with or right of the actor, otherwise 1.
						if (ScrollWindow.inRect(Hero.instance.getX(), Hero.instance.getY(), this.getAttribute((short) 10),
								this.getAttribute((short) 11), this.getAttribute((short) 12), this.getAttribute((short) 13))) {
							if (Hero.instance.getX() >= this.getX()) {
								this.facing = 0;
							} else {
								this.facing = 1;
							}

							this.setRotation(this.facing);
							this.offsetY = 0;
							this.setDirection((byte) 1);
							this.playAnimation((short) 3, this.getRotation());
						}
						break;

				}
				return true;
			}
			case 1: {
				final int moveStep = this.getMoveStep();
				GameCanvas canvas = (GameCanvas) GameEngine.getInstance();
				switch (this.mode) {
					case 1:

						canvas.moveActorDir(this, this.getRotation(), (short) moveStep);
						// The mode 1 walk lasts exactly as long as animation 1, then it returns to
						// idle.
						if (this.isAnimationDone()) {
							this.setDirection((byte) 0);
							this.playAnimation((short) 0, this.getRotation());
						}
						break;
					case 3:
						canvas.moveActorDir(this, this.getRotation(), (short) moveStep);
						// Each tick raises the drawn sprite 6 more pixels. Once the actor leaves
						// the camera view, it parks in state 4 with status flag 16 cleared.
						this.offsetY += 6;
						if (!ScrollWindow.inRect(this.getX(), this.getY(), canvas.getCameraX(), canvas.getCameraY(),
								canvas.getCameraX() + 240, canvas.getCameraY() + 320)) {
							this.setDirection((byte) 4);
							this.clearStatusFlags(16);
						}
						break;
				}
				return true;
			}
			case 2: {
				int fn;
				int far;
				int near;
				// Only one axis moves per tick, and X is finished before Y. The rotation is 1 for
				// right, 0 for left, 3 for down and 2 for up.
				final int d = this.maxStep;
				final short ux = this.getX();
				final short uy = this.getY();
				if (this.moveX > ux) {
					fn = 1;
					far = this.moveX;
					near = ux;
				} else if (this.moveX < ux) {
					fn = 0;
					far = ux;
					near = this.moveX;
				} else if (this.moveY > uy) {
					fn = 3;
					far = this.moveY;
					near = uy;
				} else if (this.moveY < uy) {
					fn = 2;
					far = uy;
					near = this.moveY;
				} else {
					// Target reached: the rotation in endRotation is restored, the brain is reset, and
					// state 99 holds.
					this.setRotation(this.endRotation);
					this.playAnimation((short) 0, this.getRotation());
					this.brain.reset();
					this.setDirection((byte) 99);
					return true;
				}

				int step;
				// Step is clamped to maxStep. For example, a gap of 10 with maxStep 4 moves 4.
				if ((step = far - near) > d) {
					step = d;
				}

				// The animation frame is refreshed only when the heading changes.
				if (fn != this.getRotation()) {
					this.setRotation((short) fn);
					this.updateAnimationFrame(this.getRotation());
				}

				((GameCanvas) GameEngine.getInstance()).moveActorDir(this, this.getRotation(), (short) step);
				return true;
			}
			case 3: {
				if (this.isAnimationDone()) {
					// playCount counts down completed plays. At zero the actor returns to
					// idle only when loopAnimation is set.
					this.playCount--;
					if (this.playCount == 0) {
						if (this.loopAnimation) {
							this.setDirection((byte) 0);
							this.playAnimation((short) 0, this.getRotation());
						}

						this.brain.reset();
					}
				}
				return true;
			}
			case 4: {
				// Waits until the hero is more than 320 away, then restores the origin, idle
				// state, zero offset and flag 16, so mode 3 can trigger again.
				if (TrigUtil.approxHypot(this.getX() - Hero.instance.getX(), this.getY() - Hero.instance.getY()) > 320) {
					this.setDirection((byte) 0);
					this.playAnimation((short) 0, this.getRotation());
					this.setX((short) this.getOriginX());
					this.setY((short) this.getOriginY());
					this.offsetY = 0;
					this.addStatusFlags(16);
				}
				return true;
			}
			// State 99 keeps update returning true. Any unlisted state returns false.
			case 99:
				return true;
			default:
				return false;
		}
	}

	public final void setMoveTarget(Brain b, int dx, int dy, int d, int p3, int p4) {
		super.setMoveTarget(b, dx, dy, d, p3, p4);
		this.setDirection((byte) 2);
		// A negative d plays walk animation 1. Otherwise d itself becomes the frame index.
		if (d < 0) {
			this.playAnimation((short) 1, (short) this.getRotation());
		} else {
			this.setFrameIndex((short) d);
		}
	}

	public final void initBrain(Brain b, int dir, int frames, boolean loop) {
		super.initBrain(b, dir, frames, loop);
		this.setDirection((byte) 3);
		this.setFrameIndex((short) dir);
	}

	protected final short resolveFrame(short dir, short i) {
		// Each dir case fills the four slots that i selects, so i must be 0 to 3. A dir outside 0
		// to 3 reuses the previous table. Mode 2 shows frame 0 for every slot of dir 0.
		switch (dir) {
			case 0:
				if (this.mode == 2) {
					this.frameTable[0] = 0;
					this.frameTable[1] = 0;
					this.frameTable[2] = 0;
					this.frameTable[3] = 0;
				} else {
					this.frameTable[0] = 0;
					this.frameTable[1] = 0;
					this.frameTable[2] = 1;
					this.frameTable[3] = 2;
				}
				break;
			case 1:
				this.frameTable[0] = 3;
				this.frameTable[1] = 3;
				this.frameTable[2] = 4;
				this.frameTable[3] = 5;
				break;
			case 2:
				this.frameTable[0] = 0;
				this.frameTable[1] = 0;
				this.frameTable[2] = 0;
				this.frameTable[3] = 0;
				break;
			case 3:
				this.frameTable[0] = 1;
				this.frameTable[1] = 1;
				this.frameTable[2] = 1;
				this.frameTable[3] = 1;
		}
		return (short) this.frameTable[i];
	}

	public final void draw(Canvas2 g, int cx, int cy) {
		switch (this.mode) {
			case 3:
				// Only mode 3 shifts its drawing, lifting it by offsetY.
				super.draw(g, cx, cy - this.offsetY);
				break;
			default:
				super.draw(g, cx, cy);
		}
	}
}
