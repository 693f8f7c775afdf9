/*
 * Runs the player unit: each tick, update refills the pool in extraValues[3] every 20 ticks and
 * the pool in extraValues[12] every 10 ticks, lets super.update take the tick if it can, and
 * otherwise steps the state machine. Input reaches it through setPosition, which stores a rotation
 * and an action type for the idle, walk and run states to act on. Hits arrive through the two
 * onCollide overloads, which dodge, drain the guard pool in [12], or cut health in [1] and start
 * knockback. useItem spends goods and skills; a stage-up rewrites the stats and skill lists and
 * sets swapPending, which the next update plays as state 100. All stats live in the shared
 * extraValues array: recalcStats derives [4], [10] and [11] from [9], [19] and [20], while save
 * and load write and read the skills, light-foot and equipment in matching order.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.core.KeyState;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.sprite.Brain;
import app.util.TrigUtil;
import game.Bullet;
import game.GameCanvas;
import game.GameData;
import game.Positionable;
import game.TrackingBullet;
import game.item.Equipment;
import game.item.Goods;
import game.item.Item;
import game.item.Skill;
import game.sprite.SpriteSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player unit. Each tick update runs a state machine keyed by getDirection(): 0 idle, 1 walk,
 * 2 run, 3 skill, 4 knockback, 5 scripted move, 6 scripted animation, 8 dodge, 99 hold, 100
 * stage-up animation. Any other state makes update return false.
 */
public final class Hero extends Unit implements Positionable {
   /**
    * Scratch table that resolveFrame refills for one animation. Entries 0 and 1 always hold the
    * same frame, and resolveFrame returns frameTable[index], so index must be 0..3.
    */
   private byte[] frameTable = new byte[4];
   /**
    * Four equipment slots indexed by slotIndex. equip and unequip add and subtract each piece's
    * bonuses in extraValues [2], [5], [6], [15] and [18], and save writes one index per slot.
    */
   private Equipment[] equipped = new Equipment[4];
   /**
    * While set, hits drain [12] instead of health, computeDamage uses its guarded formula, the
    * 10-tick refill of [12] pauses, and the 20-tick refill of [3] is one point lower.
    */
   private boolean guarding;
   /**
    * Set when the guard absorbs a hit. draw then plays action 9 until chargeProgress returns to
    * (0,0).
    */
   private boolean charging;
   /**
    * Set when a hit breaks the guard. It keeps the action 9 overlay drawing after guarding has
    * been cleared, until that animation wraps.
    */
   private boolean recovering;
   /**
    * Animation cursor passed to sprite.advanceFrame; entry 0 is the frame that draw shows.
    */
   private short[] chargeProgress = new short[2];
   /**
    * Toggled by skills with target 3. It allows running (actionType 2) and dodge rolls, lowers the
    * regen of [3] by one point, and is saved.
    */
   public boolean lightFoot;
   /**
    * Skill 51, looked up in parseInitData; its flag is the animation played for a stage-up.
    */
   private Skill stageUpSkill;
   /**
    * Set by useItem after a stage-up and cleared by update once it starts the stage-up animation.
    */
   public boolean swapPending;
   public static Hero instance;
   /**
    * Holds Skill objects only, since every reader casts its elements to Skill. setSkills replaces
    * the contents, a stage-up upgrades and extends them, and save and load carry them.
    */
   public Vector items = new Vector();
   /**
    * Counts updates up to 20 between refills of [3].
    */
   private int regenTicks;
   /**
    * Counts updates up to 10 between refills of [12]; it only advances while not guarding.
    */
   private int restTicks;
   /**
    * Set by setPosition. After mapping, 0 means idle, 1 walk, 2 run and 3 skill; other codes, such
    * as -1, are kept as given.
    */
   private int actionType;
   private int requestedRotation;
   /**
    * Index into tiles of the last skill chosen by selectItem; it only advances while chainNext is
    * set.
    */
   private byte selectedIndex;
   /**
    * Set by command 15. It ends after 8 updates without a frame change, or when action 20 turns it
    * into a chain request.
    */
   private boolean hiding;
   private boolean chainNext;
   private short hideTicks;

   /**
    * extraValues is sized to 22 here, and every other method indexes into it, so this must run
    * before them. Index [0] holds the role id copied from data[16]; when it is non-negative,
    * fillRole fills the rest.
    */
   protected final void parseInitData(short[] data) {
      this.extraValues = new int[22];
      this.extraValues[0] = data[16];
      if (this.extraValues[0] >= 0) {
         GameData.fillRole(this, (byte)this.extraValues[0]);
      }

      // The base values for [4], [10] and [11] are copied into [19], [21] and [20] before
      // recalcStats overwrites [4], [10] and [11] with derived values. Reversing the order would
      // store derived values as the base.
      this.extraValues[19] = this.extraValues[4];
      this.extraValues[21] = this.extraValues[10];
      this.extraValues[20] = this.extraValues[11];
      this.recalcStats();
      // The pools start full: [3] and [16] at [4], and [12] at [11].
      this.extraValues[16] = this.extraValues[3] = this.extraValues[4];
      this.extraValues[12] = this.extraValues[11];
      // [18] is a percentage: recalcMaxHealth scales a non-raw amount by it, so 100 leaves the
      // amount unchanged, and equipment weight adds to it.
      this.extraValues[18] = 100;
      this.recovering = false;
      this.stageUpSkill = Skill.getAttribute((short)51);
   }

   /**
    * Clears items and adds the given skills in array order; only the elements are kept, not the
    * array.
    */
   public final void setSkills(Skill[] skills) {
      this.items.removeAllElements();

      for(int i = 0; i < skills.length; ++i) {
         this.items.addElement(skills[i]);
      }

   }

   /**
    * Returns true when super.update handled the tick or a listed state ran. The regen timers
    * advance before super.update, so they keep counting even on ticks where super.update returns
    * true and the state switch is skipped.
    */
   public final boolean update() {
      // The stage-up animation is entered here, not in useItem. If stageUpSkill is null,
      // swapPending stays set.
      if (this.swapPending && this.stageUpSkill != null) {
         this.sequence = this.stageUpSkill;
         this.setDirection((byte)100);
         this.playAnimation((short)this.stageUpSkill.flag, (short)this.getRotation());
         this.swapPending = false;
      }

      ++this.regenTicks;
      if (this.regenTicks >= 20) {
         // Every 20 ticks, [3] regains [15] percent of [4], minus one point each for guarding and
         // light-foot. For example (5 - 1) * 200 / 100 = 8. A negative result drains [3], and
         // addMp clamps it at 0.
         this.addMp((this.extraValues[15] - (this.guarding ? 1 : 0) - (this.lightFoot ? 1 : 0)) * this.extraValues[4] / 100);
         this.regenTicks = 0;
      }

      if (!this.guarding) {
         ++this.restTicks;
         if (this.restTicks >= 10) {
            // [12] regains one percent of [11], rounded down, and is capped at [11]. For example,
            // [11] = 350 gives +3 every 10 ticks; an [11] below 100 gives nothing.
            this.extraValues[12] += this.extraValues[11] / 100;
            if (this.extraValues[12] > this.extraValues[11]) {
               this.extraValues[12] = this.extraValues[11];
            }

            this.restTicks = 0;
         }
      }

      if (super.update()) {
         return true;
      } else {
         // onFrameChanged resets hideTicks, so hiding only times out after 8 consecutive updates
         // with no frame change.
         if (this.hiding) {
            ++this.hideTicks;
            if (this.hideTicks >= 8) {
               this.hiding = false;
               this.hideTicks = 0;
            }
         }

         switch(this.getDirection()) {
         case 0:
            // A negative requestedRotation leaves rotation
            // unchanged.
            if (this.requestedRotation >= 0 && this.requestedRotation != this.getRotation()) {
               this.setRotation((short)this.requestedRotation);
               this.playAnimation((short)0, (short)this.getRotation());
            }

            switch(this.actionType) {
            case 0:
               this.playAnimation((short)0, (short)this.getRotation());
               break;
            case 1:
               this.setDirection((byte)1);
               this.playAnimation((short)1, (short)this.getRotation());
               break;
            case 2:
               if (this.lightFoot) {
                  this.setDirection((byte)2);
                  this.playAnimation((short)2, (short)this.getRotation());
               }
               break;
            case 3:
               // Game variable 106, when non-zero, blocks starting a skill from idle and shows
               // message 15.
               if (GameEngine.getInstance().getVar((short)106) == 0) {
                  this.sequence = this.selectItem();
                  // A skill can cost more than [3] holds. Half of the shortfall must then be
                  // strictly less than [16]. For example, duration 30 with [3] = 20 gives a
                  // shortfall of 10, so 5 must be below [16].
                  int shortfall = this.sequence.duration - this.extraValues[3];
                  boolean affordable;
                  if (shortfall > 0) {
                     affordable = (shortfall >> 1) < this.extraValues[16];
                  } else {
                     affordable = true;
                  }

                  if (affordable) {
                     this.setDirection((byte)3);
                     this.playAnimation((short)this.sequence.flag, (short)this.getRotation());
                     this.chainNext = false;
                     // addMp clamps [3] at 0, so a skill costing more than [3] empties [3]. Half
                     // of the shortfall is then taken from [16].
                     this.addMp(-this.sequence.duration);
                     if (shortfall > 0) {
                        // the missing amount is drawn from the reserve
                        this.addStamina(-(shortfall >> 1));
                        ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)0, (byte)0, "\u900f\u652f\u65bd\u5c55\u6b66\u529f", "");
                     }
                  } else {
                     ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)9, (byte)0, "", "");
                  }
               } else {
                  ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)15, (byte)0, "", "");
               }
               break;
            default:
               break;
            }

            return true;
         case 1:
            // A turn while walking only refreshes the frame for the new rotation; unlike idle and
            // run, it does not restart the animation.
            if (this.requestedRotation >= 0 && this.requestedRotation != this.getRotation()) {
               this.setRotation((short)this.requestedRotation);
               this.updateAnimationFrame((short)this.getRotation());
            }

            switch(this.actionType) {
            // Only -1 returns to idle. Every other actionType, including 0, keeps walking 6 units
            // per tick in the facing rotation.
            case -1:
               this.setDirection((byte)0);
               this.playAnimation((short)0, (short)this.getRotation());
               break;
            default:
               ((GameCanvas)GameEngine.getInstance()).moveActorDir(this, (short)this.getRotation(), (short)6);
            }

            return true;
         case 2:
            if (this.requestedRotation >= 0 && this.requestedRotation != this.getRotation()) {
               this.setRotation((short)this.requestedRotation);
               this.playAnimation((short)2, (short)this.getRotation());
            }

            // The run step comes from the animation's move step for attribute 7 at the current
            // frame. Running ends when the animation finishes, not when the input changes.
            int runStep = this.animation.getMoveStep(this.getAttribute((short)7), this.animationState[0]);
            ((GameCanvas)GameEngine.getInstance()).moveActorDir(this, (short)this.getRotation(), (short)runStep);
            if (this.isAnimationDone()) {
               this.setDirection((byte)0);
               this.playAnimation((short)0, (short)this.getRotation());
            }

            return true;
         case 3:
            // The skill state also moves the hero by the animation's per-frame step, in the facing
            // rotation.
            int attackStep = this.animation.getMoveStep(this.getAttribute((short)7), this.animationState[0]);
            ((GameCanvas)GameEngine.getInstance()).moveActorDir(this, (short)this.getRotation(), (short)attackStep);
            if (this.isAnimationDone()) {
               if (this.chainNext) {
                  // chain into the next skill if it can be paid for
                  this.sequence = this.selectItem();
                  // A chained skill is paid only from [3]. It is subtracted directly, without
                  // addMp and with no fallback to [16], so a cost above [3] ends the chain.
                  if (this.sequence.duration <= this.extraValues[3]) {
                     this.extraValues[3] -= this.sequence.duration;
                     this.playAnimation((short)this.sequence.flag, (short)this.getRotation());
                     this.chainNext = false;
                  } else {
                     this.setDirection((byte)0);
                     this.playAnimation((short)0, (short)this.getRotation());
                  }
               } else {
                  this.setDirection((byte)0);
                  this.playAnimation((short)0, (short)this.getRotation());
               }
            }

            return true;
         case 4:
            // Knockback moves away from the facing direction by the frame value. If flag 128 is
            // set when it ends, the hero enters state 7, which has no case here, so update
            // returns false while in it.
            int frame = this.getMoveStep();
            ((GameCanvas)GameEngine.getInstance()).moveActorDir(this, (short)this.getOppositeRotation(), (short)frame);
            if (this.isAnimationDone()) {
               if (this.hasStatusFlags(128)) {
                  this.setDirection((byte)7);
                  this.playAnimation((short)11, (short)this.getRotation());
               } else {
                  this.setDirection((byte)0);
                  this.playAnimation((short)0, (short)this.getRotation());
               }
            }

            return true;
         case 5:
            // Moves along x first, then y, by at most maxStep per tick. Rotation codes are 0 for -x,
            // 1 for +x, 2 for -y and 3 for +y. For example, from (10,5) to (25,5) with maxStep 4,
            // the hero moves 4 in rotation 1.
            short currentX = this.getX();
            short currentY = this.getY();
            int moveDirection;
            int to;
            int from;
            if (this.moveX > currentX) {
               moveDirection = 1;
               to = this.moveX;
               from = currentX;
            } else if (this.moveX < currentX) {
               moveDirection = 0;
               to = currentX;
               from = this.moveX;
            } else if (this.moveY > currentY) {
               moveDirection = 3;
               to = this.moveY;
               from = currentY;
            } else {
               if (this.moveY >= currentY) {
                  // target reached
                  this.setRotation(this.endRotation);
                  this.playAnimation((short)0, (short)this.getRotation());
                  // After the brain resets, state 99 does nothing until another call changes the
                  // direction.
                  this.brain.reset();
                  this.setDirection((byte)99);
                  return true;
               }

               moveDirection = 2;
               to = currentY;
               from = this.moveY;
            }

            int distance = to - from;
            int step = distance > maxStep ? maxStep : distance;
            // Only a change of axis direction refreshes the frame; the walk animation keeps
            // running between steps.
            if (moveDirection != this.getRotation()) {
               this.setRotation((short)moveDirection);
               this.updateAnimationFrame((short)this.getRotation());
            }

            ((GameCanvas)GameEngine.getInstance()).moveActorDir(this, (short)this.getRotation(), (short)step);
            return true;
         case 6:
            if (this.isAnimationDone()) {
               // playCount is decremented once per completed play. At zero the brain resets,
               // and the hero returns to idle only when loopAnimation is set.
               --this.playCount;
               if (this.playCount == 0) {
                  if (this.loopAnimation) {
                     this.setDirection((byte)0);
                     this.playAnimation((short)0, (short)this.getRotation());
                  }

                  this.brain.reset();
               }
            }

            return true;
         // The dodge state waits for animation 21, which onCollide starts, to finish.
         case 8:
            if (this.isAnimationDone()) {
               this.setDirection((byte)0);
               this.playAnimation((short)0, (short)this.getRotation());
            }

            return true;
         // Hold state; update keeps returning true without acting.
         case 99:
            return true;
         case 100:
            if (this.isAnimationDone()) {
               this.setDirection((byte)0);
               this.playAnimation((short)0, (short)this.getRotation());
            }

            return true;
         default:
            return false;
         }
      }
   }

   /**
    * Checks the first nearActorCount entries of the canvas actors. Each qualifying unit, one other
    * than the hero that lacks flag 128, has flag 8 and whose checkHit(this) passes, receives
    * onCollide(this). Hits beyond the neighbors capacity still set the result but are not
    * recorded.
    */
   public final boolean scanHits() {
      boolean hit = false;
      this.neighborCount = 0;
      GameCanvas canvas = (GameCanvas)GameEngine.getInstance();

      for(int i = 0; i < canvas.nearActorCount; ++i) {
         Actor actor;
         if (canvas.actors[i] != null && (actor = canvas.actors[i]) instanceof Unit && actor != this && !actor.hasStatusFlags(128) && actor.hasStatusFlags(8) && ((Unit)actor).checkHit(this)) {
            ((Unit)actor).onCollide(this);
            if (this.neighborCount < this.neighbors.length) {
               this.neighbors[this.neighborCount] = actor;
               ++this.neighborCount;
            }

            hit = true;
         }
      }

      return hit;
   }

   /**
    * Only a shifted hero can be hit; the hero's body box is tested against the other unit's attack
    * box.
    */
   public final boolean checkHit(Unit other) {
      if (!this.isShifted()) {
         return false;
      } else {
         return ScrollWindow.rectsIntersect(this.getBodyBox(), other.getAttackBox());
      }
   }

   /**
    * When guarding, damage is attack * (power / resistance + 1), with integer division. For
    * example, attack 12, attacker extra 9 = 5 and defender extra 10 = 3 give 12 * (5 / 6 + 1) =
    * 12.
    */
   public final int computeDamage(Unit attacker, Unit defender) {
      int attack = attacker.computeAttack(false);
      if (!this.guarding) {
         return super.computeDamage(attacker, defender);
      } else {
         int power = attacker.getExtra((short)9);
         int resistance = 2 * defender.getExtra((short)10);
         return attack * (power / resistance + 1);
      }
   }

   /**
    * rollPercent is evaluated before lightFoot, so a dodge roll happens on every hit, even when
    * light-foot is off and the dodge cannot succeed.
    */
   public final void onCollide(Unit attacker) {
      System.out.println(new StringBuffer().append("jink=").append(this.extraValues[8]).toString());
      // dodge roll, only possible while light-foot is active
      if (TrigUtil.rollPercent(this.extraValues[8]) && this.lightFoot) {
         System.out.println(new StringBuffer().append("jink success=").append(this.extraValues[8]).toString());
         this.setDirection((byte)8);
         this.playAnimation((short)21, (short)this.getRotation());
         byte spriteId = (byte)GameEngine.getInstance().spriteIds[7];
         // The dodge attaches a TrackingBullet built from the sprite at spriteIds[7] as the hero's
         // overlay, passing the hero itself as the last argument.
         this.overlay = new TrackingBullet(GameEngine.getInstance().getSprite(spriteId), 6, 1, -1, -1, false, this);
      } else {
         byte hitType = attacker.getHitType();
         int damage = this.computeDamage(attacker, this);
         // Each hit that is not dodged costs at least 1.
         if (damage <= 0) {
            damage = 1;
         }

         if (this.guarding) {
            // the guard pool absorbs the hit until it breaks
            int guard = this.getExtra((short)12);
            // The guard absorbs only damage strictly below [12]. For example, guard 10 and damage
            // 10 break it: [12] drops to 0 and [16] loses [4] / 10.
            if (guard > damage) {
               this.setExtra((short)12, guard - damage);
               // A hit during an ongoing charge animation does not restart it.
               if (!this.charging) {
                  this.charging = true;
                  this.chargeProgress[0] = 0;
                  this.chargeProgress[1] = 0;
               }
            } else {
               this.setExtra((short)12, 0);
               this.recovering = true;
               this.charging = false;
               this.guarding = false;
               this.chargeProgress[0] = 0;
               this.chargeProgress[1] = 0;
               // For example, [4] = 200 takes 20 from [16], and addStamina then lowers [3] if it
               // now exceeds [16].
               this.addStamina(-this.extraValues[4] / 10);
            }

         } else {
            int health = this.getExtra((short)1) - damage;
            // Health floors at 0 and sets flag 128. The knockback state and scanHits both test
            // this flag.
            if (health <= 0) {
               this.addStatusFlags(128);
               this.setExtra((short)1, 0);
            } else {
               this.setExtra((short)1, health);
            }

            // The hero turns to face the attacker, and knockback state 4 then moves it the
            // opposite way.
            this.setRotation(this.getDirectionTo(attacker.getX(), attacker.getY()));
            this.setDirection((byte)4);
            // The attacker's hit type picks the knockback animation.
            this.playAnimation((short)frameForDirection(hitType), (short)this.getRotation());
         }
      }
   }

   /**
    * Maps hit types 0, 1 and 2 to knockback animations 7, 8 and 9; any other value gets 7.
    */
   private static byte frameForDirection(byte direction) {
      switch(direction) {
      case 0:
         return 7;
      case 1:
         return 8;
      case 2:
         return 9;
      default:
         return 7;
      }
   }

   /**
    * The hero's own bullets never hit it, and only a shifted hero is hit.
    */
   public final boolean checkHit(Bullet bullet) {
      if (this.isShifted() && bullet.owner != this) {
         return ScrollWindow.rectsIntersect(this.getBodyBox(), bullet.bounds);
      }

      return false;
   }

   /**
    * Same flow as onCollide. Here damage comes from Unit.applyDefense with the bullet damage and extra
    * 6, and knockback always uses animation 7.
    */
   public final void onCollide(Bullet bullet) {
      System.out.println(new StringBuffer().append("jink=").append(this.extraValues[8]).toString());
      if (TrigUtil.rollPercent(this.extraValues[8]) && this.lightFoot) {
         System.out.println(new StringBuffer().append("jink success=").append(this.extraValues[8]).toString());
         this.setDirection((byte)8);
         this.playAnimation((short)21, (short)this.getRotation());
         byte spriteId = (byte)GameEngine.getInstance().spriteIds[7];
         this.overlay = new TrackingBullet(GameEngine.getInstance().getSprite(spriteId), 6, 1, -1, -1, false, this);
      } else {
         int bulletDamage = bullet.damage;
         // Bullet damage is reduced by the hero's extra 6 through applyDefense, not through
         // computeDamage, so the guarded formula does not apply to bullets.
         int damage = Unit.applyDefense(bulletDamage, this.getExtra((short)6));
         if (damage <= 0) {
            damage = 1;
         }

         if (this.guarding) {
            int guard = this.getExtra((short)12);
            if (guard > damage) {
               this.setExtra((short)12, guard - damage);
               if (!this.charging) {
                  this.charging = true;
                  this.chargeProgress[0] = 0;
                  this.chargeProgress[1] = 0;
               }
            } else {
               this.setExtra((short)12, 0);
               this.recovering = true;
               this.charging = false;
               this.guarding = false;
               this.chargeProgress[0] = 0;
               this.chargeProgress[1] = 0;
               this.addStamina(-this.extraValues[4] / 10);
            }

         } else {
            int health = this.getExtra((short)1) - damage;
            if (health <= 0) {
               this.addStatusFlags(128);
               this.setExtra((short)1, 0);
            } else {
               this.setExtra((short)1, health);
            }

            // Knockback turns the hero toward the bullet's position.
            this.setRotation(this.getDirectionTo(bullet.posX, bullet.posY));
            this.setDirection((byte)4);
            this.playAnimation((short)frameForDirection((byte)0), (short)this.getRotation());
         }
      }
   }

   /**
    * Enters scripted-move state 5. A negative animation plays walk animation 1; otherwise it is
    * set as the frame index.
    */
   public final void setMoveTarget(Brain brain, int x, int y, int animation, int endRotation, int maxStep) {
      super.setMoveTarget(brain, x, y, animation, endRotation, maxStep);
      this.setDirection((byte)5);
      if (animation < 0) {
         this.playAnimation((short)1, (short)this.getRotation());
      } else {
         this.setFrameIndex((short)animation);
      }

   }

   /**
    * Enters scripted-animation state 6, which counts plays against the count passed here.
    */
   public final void initBrain(Brain brain, int animation, int count, boolean loop) {
      super.initBrain(brain, animation, count, loop);
      this.setDirection((byte)6);
      this.setFrameIndex((short)animation);
   }

   /**
    * True only in scripted-animation state 6.
    */
   protected final boolean canAct() {
      return this.getDirection() == 6;
   }

   /**
    * requestedRotation is stored unmapped, so a negative rotation leaves facing alone. Codes
    * outside the listed groups stay in actionType as given, and the idle and walk switches either
    * ignore them or treat them as moving.
    */
   public final void setPosition(int actionCode, int rotation) {
      this.requestedRotation = rotation;
      this.actionType = actionCode;
      switch(this.actionType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.actionType = 0;
         break;
      case 8:
      case 9:
      case 10:
      case 11:
         this.actionType = 1;
         break;
      case 16:
      case 17:
      case 18:
      case 19:
         this.actionType = 2;
         break;
      case 20:
         this.actionType = 3;
         // Action 20 while hiding asks selectItem to advance to the next tile and ends hiding.
         if (this.hiding) {
            this.chainNext = true;
            this.hiding = false;
         }
         break;
      case 27:
         // Code 27 toggles the guard. Starting it needs [12] above 0 and clears the key state
         // first.
         if (this.guarding) {
            this.stopGuard();
         } else if (this.getExtra((short)12) > 0) {
            KeyState.clearState();
            this.startGuard();
         }
      }

   }

   /**
    * Sets the rotation and refreshes its frame without restarting the animation.
    */
   public final void setAlpha(int value) {
      this.setRotation((short)value);
      this.updateAnimationFrame((short)value);
   }

   /**
    * Writes the value to X, truncated to short.
    */
   public final void setSpeed(int value) {
      this.setX((short)value);
   }

   /**
    * Writes the value to Y, truncated to short.
    */
   public final void setLayer(int value) {
      this.setY((short)value);
   }

   /**
    * Returns the current X.
    */
   public final int getWidth() {
      return this.getX();
   }

   /**
    * Returns the current Y.
    */
   public final int getHeight() {
      return this.getY();
   }

   /**
    * Returns null when there are no tiles. With chainNext set, the index advances and wraps:
    * index 2 of 3 tiles goes to 0. Without it, selection restarts at 0.
    */
   private Skill selectItem() {
      if (this.tiles != null && this.tiles.length != 0) {
         if (this.chainNext) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.tiles.length) {
               this.selectedIndex = 0;
            }

            return this.tiles[this.selectedIndex];
         }

         this.selectedIndex = 0;
         return this.tiles[0];
      } else {
         return null;
      }
   }

   /**
    * Command 15 starts hiding and drops any pending chain; every other command goes to Unit.
    */
   protected final void runCommand(byte command) {
      switch(command) {
      case 15:
         this.hiding = true;
         this.chainNext = false;
         break;
      default:
         super.runCommand(command);
      }

   }

   /**
    * Each frame change while hiding restarts the 8-tick timeout in update.
    */
   protected final void onFrameChanged(short animation, short frame) {
      super.onFrameChanged(animation, frame);
      if (this.hiding) {
         this.hideTicks = 0;
      }

   }

   /**
    * Returns -1 for animations 10, 12 and any unlisted value, without reading index. Otherwise it
    * fills frameTable and returns the entry at index. For example, animation 3 with index 2 gives
    * 10, and animation 21 with index 0 gives 68.
    */
   protected final short resolveFrame(short animation, short index) {
      switch(animation) {
      case 0:
         this.frameTable[0] = 0;
         this.frameTable[1] = 0;
         this.frameTable[2] = 1;
         this.frameTable[3] = 2;
         break;
      case 1:
         this.frameTable[0] = 3;
         this.frameTable[1] = 3;
         this.frameTable[2] = 4;
         this.frameTable[3] = 5;
         break;
      case 2:
         this.frameTable[0] = 6;
         this.frameTable[1] = 6;
         this.frameTable[2] = 7;
         this.frameTable[3] = 8;
         break;
      case 3:
         this.frameTable[0] = 9;
         this.frameTable[1] = 9;
         this.frameTable[2] = 10;
         this.frameTable[3] = 11;
         break;
      case 4:
         this.frameTable[0] = 12;
         this.frameTable[1] = 12;
         this.frameTable[2] = 13;
         this.frameTable[3] = 14;
         break;
      case 5:
         this.frameTable[0] = 15;
         this.frameTable[1] = 15;
         this.frameTable[2] = 16;
         this.frameTable[3] = 17;
         break;
      case 6:
         this.frameTable[0] = 18;
         this.frameTable[1] = 18;
         this.frameTable[2] = 19;
         this.frameTable[3] = 20;
         break;
      case 7:
         this.frameTable[0] = 21;
         this.frameTable[1] = 21;
         this.frameTable[2] = 22;
         this.frameTable[3] = 23;
         break;
      case 8:
         this.frameTable[0] = 24;
         this.frameTable[1] = 24;
         this.frameTable[2] = 25;
         this.frameTable[3] = 26;
         break;
      case 9:
         this.frameTable[0] = 27;
         this.frameTable[1] = 27;
         this.frameTable[2] = 28;
         this.frameTable[3] = 29;
         break;
      case 10:
      case 12:
      default:
         return -1;
      case 11:
         this.frameTable[0] = 30;
         this.frameTable[1] = 30;
         this.frameTable[2] = 31;
         this.frameTable[3] = 32;
         break;
      case 13:
         this.frameTable[0] = 33;
         this.frameTable[1] = 33;
         this.frameTable[2] = 34;
         this.frameTable[3] = 35;
         break;
      case 14:
         this.frameTable[0] = 36;
         this.frameTable[1] = 36;
         this.frameTable[2] = 37;
         this.frameTable[3] = 38;
         break;
      case 15:
         this.frameTable[0] = 39;
         this.frameTable[1] = 39;
         this.frameTable[2] = 40;
         this.frameTable[3] = 41;
         break;
      case 16:
         this.frameTable[0] = 42;
         this.frameTable[1] = 42;
         this.frameTable[2] = 43;
         this.frameTable[3] = 44;
         break;
      case 17:
         this.frameTable[0] = 45;
         this.frameTable[1] = 45;
         this.frameTable[2] = 46;
         this.frameTable[3] = 47;
         break;
      case 18:
         this.frameTable[0] = 48;
         this.frameTable[1] = 48;
         this.frameTable[2] = 49;
         this.frameTable[3] = 50;
         break;
      case 19:
         this.frameTable[0] = 51;
         this.frameTable[1] = 51;
         this.frameTable[2] = 52;
         this.frameTable[3] = 53;
         break;
      case 20:
         this.frameTable[0] = 54;
         this.frameTable[1] = 54;
         this.frameTable[2] = 55;
         this.frameTable[3] = 56;
         break;
      case 21:
         this.frameTable[0] = 68;
         this.frameTable[1] = 68;
         this.frameTable[2] = 69;
         this.frameTable[3] = 70;
      }

      return (short)this.frameTable[index];
   }

   /**
    * An occupied slot is first emptied through unequip, which returns its piece, so the bonuses
    * are never added twice. One copy of the new piece is then removed from the stock by index.
    */
   public final void equip(Equipment equipment, byte slotIndex) {
      if (this.equipped[slotIndex] != null) {
         this.unequip(slotIndex);
      }

      this.equipped[slotIndex] = equipment;
      GameData.removeEquipById(equipment.getIndex(), 1);
      this.extraValues[2] += equipment.reqLevel;
      this.extraValues[5] += equipment.attack;
      this.extraValues[6] += equipment.defense;
      this.extraValues[15] += equipment.slot;
      this.extraValues[18] += equipment.weight;
   }

   /**
    * The slot must be occupied, since its equipment is read without a null check. The piece goes
    * back to the stock and its bonuses are subtracted.
    */
   public final void unequip(byte slotIndex) {
      Equipment equipment = this.equipped[slotIndex];
      this.equipped[slotIndex] = null;
      GameData.addEquip(equipment);
      this.extraValues[2] -= equipment.reqLevel;
      this.extraValues[5] -= equipment.attack;
      this.extraValues[6] -= equipment.defense;
      this.extraValues[15] -= equipment.slot;
      this.extraValues[18] -= equipment.weight;
      // Losing the bonus to [2] caps [1] at the new [2].
      if (this.extraValues[1] > this.extraValues[2]) {
         this.extraValues[1] = this.extraValues[2];
      }

   }

   public final Equipment getEquipped(byte slotIndex) {
      return this.equipped[slotIndex];
   }

   /**
    * Clears charging and recovering so that draw shows the looping guard action 8.
    */
   public final void startGuard() {
      this.guarding = true;
      this.charging = false;
      this.recovering = false;
      ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)4, (byte)0, "", "");
   }

   /**
    * charging and recovering are left as they are; with guarding false, draw shows the overlay
    * only while recovering.
    */
   public final void stopGuard() {
      this.guarding = false;
      ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)5, (byte)0, "", "");
   }

   public final boolean isGuarding() {
      return this.guarding;
   }

   /**
    * The guard overlay is drawn after the unit and before the messages. Charging takes precedence
    * over recovering, and both over the plain guard loop.
    */
   public final void draw(Canvas2 canvas, int x, int y) {
      super.draw(canvas, x, y);
      SpriteSet sprite = GameEngine.getInstance().getDefaultSprite();
      if (this.guarding || this.recovering) {
         if (this.charging) {
            sprite.drawAction(canvas, 9, this.chargeProgress[0], x, y, false);
            sprite.advanceFrame((short)9, this.chargeProgress);
            // advanceFrame returning the cursor to (0,0) marks a completed play, which ends the
            // charge and falls back to the guard loop.
            if (this.chargeProgress[0] == 0 && this.chargeProgress[1] == 0) {
               this.charging = false;
            }
         } else if (this.recovering) {
            sprite.drawAction(canvas, 9, this.chargeProgress[0], x, y, false);
            sprite.advanceFrame((short)9, this.chargeProgress);
            if (this.chargeProgress[0] == 0 && this.chargeProgress[1] == 0) {
               this.recovering = false;
            }
         } else {
            sprite.drawAction(canvas, 8, this.chargeProgress[0], x, y, false);
            sprite.advanceFrame((short)8, this.chargeProgress);
         }
      }

      this.drawMessages(canvas, x, y);
   }

   /**
    * Returns true only when goods are consumed or a skill is started or toggled; null and other
    * item types return false.
    */
   public final boolean useItem(Item item) {
      if (item == null) {
         return false;
      } else if (item instanceof Goods) {
         Goods goods = (Goods)item;
         // A stage-up (kind 0..3) needs the current stage [17] to equal kind and [9] to reach
         // jjValues[kind]; otherwise the goods do nothing and stay.
         if (goods.kind >= 0 && goods.kind <= 3
               && (this.extraValues[17] != goods.kind || this.extraValues[9] < GameData.jjValues[goods.kind])) {
            return false;
         }

         this.isFlagged(goods.level);
         this.addMp(goods.strength);
         this.setExtra((short)2, this.getExtra((short)2) + goods.range);
         // [16] gains duration percent of [4]. For example, [4] = 200 and duration 25 add 50,
         // capped at [4].
         this.addStamina(this.extraValues[4] * goods.duration / 100);
         this.recalcMaxHealth(goods.cost, true);
         // goods of kind 0..3 raise the hero to the next stage
         if (goods.kind >= 0 && goods.kind <= 3) {
            // The factor is taken for the stage before [17] is incremented.
            byte factor = GameData.jjFlags[this.extraValues[17]];
            int equipBonus = 0;

            for(int i = 0; i < this.equipped.length; ++i) {
               if (this.equipped[i] != null) {
                  equipBonus += this.equipped[i].reqLevel;
               }
            }

            ++this.extraValues[17];
            // Only the base part of [2] is multiplied. For example, [2] = 150 with an equipment
            // bonus of 30 and factor 2 gives 120 * 2 + 30 = 270, and [1] is refilled to 270.
            this.extraValues[2] = (this.extraValues[2] - equipBonus) * factor + equipBonus;
            this.extraValues[1] = this.extraValues[2];
            this.extraValues[9] *= factor;
            this.recalcStats();
            // recalcStats runs after [9] is scaled, so [4], [10] and [11] grow with it and both
            // pools refill to the new [4].
            this.extraValues[16] = this.extraValues[3] = this.extraValues[4];

            // Each skill with a non-negative reqLevel is replaced at the same position by the
            // skill with that index, keeping the old layer.
            for(int i = 0; i < this.items.size(); ++i) {
               Skill skill = (Skill)this.items.elementAt(i);
               if (skill.reqLevel >= 0) {
                  Skill upgraded = Skill.getAttribute(skill.reqLevel);
                  upgraded.layer = skill.layer;
                  this.items.removeElement(skill);
                  this.items.insertElementAt(upgraded, i);
               }
            }

            GameData.rebuildSlots();

            // Tile skills are replaced the same way, but without copying layer.
            for(int i = 0; i < this.tiles.length; ++i) {
               Skill skill = this.tiles[i];
               if (skill.reqLevel >= 0) {
                  this.tiles[i] = Skill.getAttribute(skill.reqLevel);
               }
            }

            // jjData for the new stage lists skills to add; a negative first entry means there are
            // none.
            int stage = this.extraValues[17];
            if (GameData.jjData[stage][0] >= 0) {
               for(int i = 0; i < GameData.jjData[stage].length; ++i) {
                  Skill skill = Skill.getAttribute(GameData.jjData[stage][i]);
                  this.items.addElement(skill);
               }
            }

            this.swapPending = true;
         }

         // Using goods sets their cooldown to sellPrice and spends one of maxStack; the goods are
         // removed when it reaches 0.
         goods.cooldown = goods.sellPrice;
         --goods.maxStack;
         if (goods.maxStack <= 0) {
            GameData.removeGoods(goods);
         }

         return true;
      } else if (item instanceof Skill) {
         Skill skill = (Skill)item;
         // Skills can only be started from idle state 0.
         if (this.getDirection() != 0) {
            return false;
         } else if (GameEngine.getInstance().getVar((short)106) != 0 && skill.target == 0) {
            ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)15, (byte)0, "", "");
            return false;
         } else if (skill.cooldown > 0) {
            ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)8, (byte)0, "", "");
            return false;
         } else {
            int shortfall = skill.duration - this.extraValues[3];
            // Here the skill is refused only when half the shortfall exceeds [16]. For example,
            // duration 40 with [3] = 30 and [16] = 5 gives half of 10 = 5, which is accepted.
            if (skill.duration > this.extraValues[3] && shortfall >> 1 > this.extraValues[16]) {
               ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)9, (byte)0, "", "");
               return false;
            }

            this.addMp(-skill.duration);
            if (shortfall > 0) {
               this.addStamina(-(shortfall >> 1));
               ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)0, (byte)0, "\u900f\u652f\u65bd\u5c55\u6b66\u529f", "");
            }

            // The cost is paid before the target is checked, so toggling light-foot costs the same
            // both on and off.
            switch(skill.target) {
            case 3:
               // toggles light-foot
               this.lightFoot = !this.lightFoot;
               if (this.lightFoot) {
                  // [8] is the dodge chance that onCollide rolls. The skill level is added while
                  // light-foot is on and removed when it is turned off.
                  this.setExtra((short)8, this.getExtra((short)8) + skill.level);
               } else {
                  this.setExtra((short)8, this.getExtra((short)8) - skill.level);
               }

               ((GameCanvas)GameEngine.getInstance()).scene.showMessage((byte)0, (byte)0, this.lightFoot ? "\u8f7b\u529f\u5f00\u542f" : "\u8f7b\u529f\u5173\u95ed", "");
               break;
            default:
               // Any other target starts skill state 3 and plays the skill's flag animation.
               this.setDirection((byte)3);
               this.sequence = skill;
               this.playAnimation((short)skill.flag, (short)this.getRotation());
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * The layout is: super state; tile count, then index, cooldown and layer for each tile; the
    * same for items; lightFoot; then four equipment indices, with -1 for an empty slot. load
    * must read in exactly this order. tiles must not be null.
    */
   public final void save(DataOutputStream out) throws IOException {
      super.save(out);
      out.writeInt(this.tiles.length);

      for(int i = 0; i < this.tiles.length; ++i) {
         Skill skill = this.tiles[i];
         out.writeShort(skill.getIndex());
         out.writeShort(skill.cooldown);
         out.writeByte(skill.layer);
      }

      out.writeInt(this.items.size());

      for(int i = 0; i < this.items.size(); ++i) {
         Skill skill = (Skill)this.items.elementAt(i);
         out.writeShort(skill.getIndex());
         out.writeShort(skill.cooldown);
         out.writeByte(skill.layer);
      }

      out.writeBoolean(this.lightFoot);

      for(int i = 0; i < this.equipped.length; ++i) {
         Equipment equipment = this.equipped[i];
         if (equipment == null) {
            out.writeShort(-1);
         } else {
            out.writeShort(equipment.getIndex());
         }
      }

   }

   public final void load(DataInputStream in) throws IOException {
      super.load(in);
      // tiles is replaced with a new array, but loaded items are appended to whatever the vector
      // already holds.
      this.tiles = new Skill[in.readInt()];

      for(int i = 0; i < this.tiles.length; ++i) {
         Skill skill = Skill.getAttribute(in.readShort());
         skill.cooldown = in.readShort();
         skill.layer = in.readByte();
         this.tiles[i] = skill;
      }

      int count = in.readInt();

      for(int i = 0; i < count; ++i) {
         Skill skill = Skill.getAttribute(in.readShort());
         skill.cooldown = in.readShort();
         skill.layer = in.readByte();
         this.items.addElement(skill);
      }

      this.lightFoot = in.readBoolean();

      // Slots are filled directly through Equipment.create; unlike equip, load adds none of their
      // bonuses to extraValues.
      for(int i = 0; i < this.equipped.length; ++i) {
         short index = in.readShort();
         if (index >= 0) {
            this.equipped[i] = Equipment.create(index);
         } else {
            this.equipped[i] = null;
         }
      }

   }

   /**
    * Keeps [3] within 0..[16]. For example, [3] = 40 and [16] = 50 with +20 gives 50.
    */
   public final void addMp(int amount) {
      int value = this.extraValues[3] + amount;
      if (value > this.extraValues[16]) {
         value = this.extraValues[16];
      }

      if (value < 0) {
         value = 0;
      }

      this.setExtra((short)3, value);
   }

   /**
    * Keeps [16] within 0..[4] and then lowers [3] to fit under it. For example, [16] = 50 and [3]
    * = 45 with -10 gives 40 and 40.
    */
   public final void addStamina(int amount) {
      int value = this.extraValues[16] + amount;
      if (value > this.extraValues[4]) {
         value = this.extraValues[4];
      } else if (value < 0) {
         value = 0;
      }

      this.setExtra((short)16, value);
      if (this.extraValues[3] > value) {
         this.setExtra((short)3, value);
      }

   }

   public final void recalcMaxHealth(int amount, boolean raw) {
      // A raw amount is added as is; otherwise it is scaled by [18] percent first. For example,
      // amount 50 with [18] = 120 adds 60 to [9].
      int value = !raw ? amount * this.extraValues[18] / 100 + this.extraValues[9] : amount + this.extraValues[9];
      // The result is capped by the jjCosts entry for the current stage [17].
      int cap = GameData.jjCosts[this.extraValues[17]];
      if (value > cap) {
         value = cap;
      }

      this.setExtra((short)9, value);
      this.recalcStats();
   }

   /**
    * For example, [19] = 100 and [9] = 250 give [4] = 125 and [10] = 750, and [11] becomes [20] +
    * 750.
    */
   private void recalcStats() {
      this.extraValues[4] = this.extraValues[19] + this.extraValues[9] / 10;
      this.extraValues[10] = 3 * this.extraValues[9];
      this.extraValues[11] = this.extraValues[20] + this.extraValues[10];
   }

   public final boolean collidesWith(Actor other, int x, int y) {
      // While running (state 2), Enemy actors do not block the hero; every other collision is
      // decided by Unit.
      return super.collidesWith(other, x, y) && (other == null || !(other instanceof Enemy) || this.getDirection() != 2);
   }
}
