/*
 * Runs an enemy as a per-frame state machine whose current state is the value passed to
 * setDirection: idle, wandering, chasing, attacking, being hit, dying, waiting to appear, waiting
 * to respawn, and two scripted states driven by a Brain. parseInitData copies the loaded record
 * into extraValues, then initState puts the enemy at its origin and either makes it active or
 * parks it in the waiting state 7, depending on the trigger type in slot 22. Each update first
 * tests the hero's position against two sectors in front of the enemy, then runs one step of the
 * current state. Hits from units or bullets lower the health held in slot 1 and switch to state 3.
 * A killing hit also sets flag 64, so the hit state hands over to state 5, where stop handles
 * drops, respawns and the final flag 128.
 */
package app.actor2;

import app.actor.Actor;
import app.core.GameEngine;
import app.core.TextScroller;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.sprite.Brain;
import app.util.TrigUtil;
import game.Bullet;
import game.GameCanvas;
import game.GameData;
import game.item.Equipment;
import game.item.Goods;

/**
 * Enemy base class.
 * 
 * Extra values: 0- role id
 * 16- detection length 17- detection width 18- approach length
 * 19- approach width 20- approach %(percent) 21- chase %(percent) 22 -occur
 * trigger type:
 *     0- appear at init
 *     1- appear when queue ready
 *     2- appear close to player
 *     3- appear when another enemy killed
 *     4- appear after a delay
 *     5- appear when activated by another actor
 * 23 -occur trigger parameter 24 -occur trigger monitor enemy id 25
 * -occur trigger activate queue id 26 -occur trigger duration(frames)
 * 27 -respawns remaining 28 -respawn delay(frames) 29 -drop
 * goods id 30 -drop goods probability
 * 31 -dead animation index 32 -maximum health contribution
 */
public class Enemy extends Unit {

    /**
     * 休息方向
     */
    private short restDirection = -1;
    /**
     * 休息动作
     */
    private short restAction = -1;
    /**
     * 游走剩余帧数
     */
    private int attackCooldown;
    /**
     * 触发延迟帧数
     */
    private short delayFrames;
    /**
     * 是否就绪
     */
    private boolean ready;
    /**
     * 等待帧数
     */
    private int waitFrames;
    /**
     * Angle in degrees from atan2Degrees, written only on a killing hit; state 3 moves the enemy
     * along it while hit animation 9 plays.
     */
    private int lastDirection;
    /**
     * 是否接近
     */
    private boolean targetNear;
    /**
     * 是否找到实体
     */
    private boolean targetFound;
    /**
     * 暂停帧数
     */
    private int pauseFrames;

    /**
     * Copies the record into the extraValues slots read through getExtra; record and slot indexes
     * differ, for example data[23] lands in slot 16. The array has 33 slots so that index 32 fits,
     * and a record with fewer than 35 entries throws an index exception. initState runs last
     * because it reads slots 0, 22 and 23, which must already be filled.
     */
    @Override
    protected final void parseInitData(short[] data) {
        // 休息动作
        restAction = data[15];
        // 休息方向
        restDirection = data[7];
        extraValues = new int[33];
        // 角色索引
        extraValues[0] = data[16];
        // 侦测长度
        extraValues[16] = data[23];
        // 侦测宽度
        extraValues[17] = data[24];
        // 接近长度
        extraValues[18] = data[25];
        // 接近宽度
        extraValues[19] = data[26];
        // Percentages rolled by update: slot 20 decides whether chasing turns into an attack, and
        // slot 21 whether wandering turns into a chase.
        extraValues[20] = data[27];
        extraValues[21] = data[28];
        // 出现触发方式
        extraValues[22] = data[17];
        // Slot 23 is the starting delay for trigger type 4, slot 24 the actor id watched by
        // trigger type 3, and slot 25 the actor id polled as an ActionQueue by trigger type 1.
        extraValues[23] = data[18];
        extraValues[24] = data[19];
        extraValues[25] = data[20];
        // 触发持续帧数
        extraValues[26] = data[21];
        // 复活次数
        extraValues[27] = data[29];
        // 复活帧数
        extraValues[28] = data[30];
        // 死亡掉落道具
        extraValues[29] = data[31];
        // 掉落几率
        extraValues[30] = data[32];

        // 死亡动画索引、最大血量数值
        extraValues[31] = data[33];
        // Slot 31 offsets the dying animation, played as 11 plus this value; slot 32 goes to the
        // hero's recalcMaxHealth on each death in stop.
        extraValues[32] = data[34];

        initState();

    }

    /**
     * 初始化状态
     */
    public final void initState() {
        // Clearing flags 128 and 64 lets a respawning enemy count as neither finished nor dead
        // again, before it returns to its origin. Both parseInitData and the respawn wait in state
        // 8 call this.
        clearStatusFlags(128);
        clearStatusFlags(64);
        setX((short) getOriginX());
        setY((short) getOriginY());
        // A negative role id skips fillRole and keeps whatever values the unit already holds.
        if (extraValues[0] >= 0) {
            // 初始化角色配置
            GameData.fillRole(this, (byte) extraValues[0]);
        }
        // Type 0 becomes active at once; type 5 returns before the state is touched, so only the
        // flag clearing and the move to the origin above apply.
        if (getExtra((short) 22) == 0) {
            resetToDefault();
        } else {
            if (getExtra((short) 22) == 5) {
                return;
            }
            // For type 4 the countdown is loaded from slot 23 here, and state 7 decrements it.
            if (getExtra((short) 22) == 4) {
                delayFrames = (short) getExtra((short) 23);
            }
            // Every other trigger type waits in state 7 with flag 16 cleared and flag 8 set;
            // collidesWith returns false for any enemy without flag 8.
            setDirection((byte) 7);
            clearStatusFlags(16);
            addStatusFlags(8);
        }
    }

    /**
     * 每帧更新状态
     */
    public boolean update() {
        // When the base update reports the frame as handled, none of the enemy states run this
        // frame.
        if (super.update()) {
            return true;
        }
        short playerX = Hero.instance.getX();
        short playerY = Hero.instance.getY();
        // Whether the hero lies within the sector of radius slot 18 and angular width slot 19,
        // centred on the facing's angle from directionAngles. Example: facing 1 maps to angle 0,
        // and a width of 60 gives a span of -30 to 30.
        targetNear = ScrollWindow.isInSector(getX(), getY(),
                getExtra((short) 18), directionAngles[getRotation()]
                        - getExtra((short) 19) / 2,
                directionAngles[getRotation()]
                        + getExtra((short) 19) / 2,
                playerX, playerY);
        short playerX2 = Hero.instance.getX();
        short playerY2 = Hero.instance.getY();
        // The same test, using slots 16 and 17; wandering and chasing read this flag, and
        // attacking reads targetNear.
        targetFound = ScrollWindow.isInSector(getX(), getY(),
                getExtra((short) 16), directionAngles[getRotation()]
                        - getExtra((short) 17) / 2,
                directionAngles[getRotation()]
                        + getExtra((short) 17) / 2,
                playerX2, playerY2);
        // Every listed state returns true after doing one frame of work; only a state value not
        // listed here returns false.
        switch (getDirection()) {
            // Idle: getIndex counts down pauseFrames, then starts wandering.
            case 0:
                getIndex();
                return true;
            case 1:
                int walkStep = getMoveStep();
                // Wandering: with the hero in the detection sector, a slot 21 percent roll starts
                // a chase in state 6. Otherwise the enemy takes one step, uses up one frame of
                // attackCooldown, and when the cooldown is spent it goes idle with a pause of 4
                // plus a random amount.
                if (targetFound
                        && TrigUtil.rollChance(
                                getExtra((short) 21), 100)) {
                    setDirection((byte) 6);
                    playAnimation((short) 1,
                            getRotation());
                } else {
                    ((GameCanvas) GameEngine.getInstance()).moveActorDir(this,
                            getRotation(), (short) walkStep);
                    if (attackCooldown > 0) {
                        attackCooldown--;
                    } else {
                        pauseFrames
                                = 4 + TrigUtil.randomBelow(4);
                        setDirection((byte) 0);
                        playAnimation((short) 0,
                                getRotation());
                    }
                }
                return true;
            case 2:
                // Attacking: the enemy keeps stepping forward while the attack animation plays,
                // then goes idle.
                int attackStep = getMoveStep();
                ((GameCanvas) GameEngine.getInstance()).moveActorDir(this,
                        getRotation(), (short) attackStep);
                if (isAnimationDone()) {
                    setDirection((byte) 0);
                    playAnimation((short) 0,
                            getRotation());
                }
                return true;
            case 3:
                int hitStep = getMoveStep();
                // The enemy faces its attacker after a hit. For animations 7 and 8 it is pushed
                // away along the opposite rotation, and for animation 9 it moves along
                // lastDirection.
                switch (animationSlot) {
                    case 7:
                    case 8:
                        ((GameCanvas) GameEngine.getInstance()).moveActorDir(
                                this, getOppositeRotation(),
                                (short) hitStep);
                        break;
                    case 9:
                        ((GameCanvas) GameEngine.getInstance()).moveActorAngle(this,
                                lastDirection, hitStep);
                        break;
                }
                if (isAnimationDone()) {
                    // Once the hit animation ends, an enemy with flag 64 moves to the dying state
                    // 5 with animation 11 plus slot 31; any other enemy goes idle.
                    if (hasStatusFlags(64)) {
                        setDirection((byte) 5);
                        playAnimation(
                                (short) (11 + extraValues[31]),
                                getRotation());
                    } else {
                        setDirection((byte) 0);
                        playAnimation((short) 0,
                                getRotation());
                    }
                }
                return true;
            case 4:
                return true;
            case 5:
                // Dying: stop does nothing until the dying animation has finished.
                stop();
                return true;
            case 6:
                int chaseStep = getMoveStep();
                // Chasing: with the hero in the approach sector, a slot 20 percent roll starts an
                // attack in state 2. A random entry from tiles supplies both the attack sequence
                // and, through its flag, the animation; if there are no tiles, animation -1 is
                // played.
                if (targetNear
                        && TrigUtil.rollChance(
                                getExtra((short) 20), 100)) {
                    setDirection((byte) 2);
                    byte animationFrame = -1;
                    if (tiles != null && tiles.length != 0) {
                        int idx = TrigUtil.randomBelow(tiles.length);
                        sequence = tiles[idx];
                        animationFrame = tiles[idx].flag;
                    }
                    playAnimation(animationFrame,
                            getRotation());
                } else {
                    // Once the hero leaves the detection sector, the enemy gives up and goes idle
                    // with a fixed pause of 8 frames.
                    if (!targetFound) {
                        pauseFrames = 8;
                        setDirection((byte) 0);
                        playAnimation((short) 0,
                                getRotation());
                    } else {
                        // The enemy turns toward the hero only after the current animation
                        // finishes, but it steps forward on every frame.
                        if (isAnimationDone()) {
                            short dir = getDirectionTo(
                                    (int) Hero.instance.getX(),
                                    (int) Hero.instance.getY());
                            if (dir != getRotation()) {
                                setRotation(dir);
                                updateAnimationFrame(
                                        getRotation());
                            }
                        }
                        ((GameCanvas) GameEngine.getInstance()).moveActorDir(
                                this, getRotation(), (short) chaseStep);
                    }
                }
                return true;
            case 7:
                // Waiting to appear: until ready, the trigger for slot 22 is checked each frame.
                // After that, delayFrames, reloaded from slot 26, runs down before resetToDefault.
                // Example: with slot 26 at 3, the counter goes 3, 2, 1, 0 on the next frames, and
                // the enemy activates on the fourth frame after the trigger.
                if (ready) {
                    if (delayFrames <= 0) {
                        resetToDefault();
                        ready = false;
                    } else {
                        delayFrames--;
                    }
                } else {
                    ready = false;
                    // Type 5 has no case here, so an enemy in state 7 with that type never becomes
                    // ready through this switch.
                    switch (getExtra((short) 22)) {
                        case 0:
                            ready = true;
                            break;
                        case 1:
                            Actor actor2;
                            // Type 1 becomes ready when the actor with id slot 25 is an
                            // ActionQueue whose state value is 1.
                            if ((actor2 = GameEngine.getInstance()
                                    .getActor((short) getExtra(
                                                    (short) 25)))
                                    != null
                                    && actor2 instanceof ActionQueue) {
                                ActionQueue q = (ActionQueue) actor2;
                                if (q.getDirection() == 1? true : false) {
                                    ready = true;
                                }
                            }
                            break;
                        case 2:
                            // Type 2 becomes ready when the hero stands inside the rectangle given
                            // by attributes 10 to 13.
                            if (ScrollWindow.inRect(Hero.instance.getX(),
                                    Hero.instance.getY(),
                                    getAttribute((short) 10),
                                    getAttribute((short) 11),
                                    getAttribute((short) 12),
                                    getAttribute((short) 13))) {
                                ready = true;
                            }
                            break;
                        case 3:
                            Actor actor;
                            // Type 3 becomes ready when the actor with id slot 24 carries flag 64,
                            // the flag a killing hit sets.
                            if ((actor = GameEngine.getInstance().getActor(
                                    (short) getExtra((short) 24)))
                                    != null
                                    && actor.hasStatusFlags(64)) {
                                ready = true;
                            }
                            break;
                        case 4:
                            // The counter is decremented before the test, so slot 23 set to 5
                            // becomes ready on the fifth frame, and a value of 0 or less becomes
                            // ready on the first frame.
                            delayFrames--;
                            if (delayFrames <= 0) {
                                ready = true;
                            }
                            break;
                    }
                    if (ready) {
                        // The same counter is reused for the post-trigger duration, which
                        // overwrites whatever remains of the type 4 delay.
                        delayFrames
                                = (short) getExtra((short) 26);
                    }
                }
                return true;
            case 8:
                // Respawn wait: stop loads waitFrames from slot 28. With 2, the counter reads 2,
                // 1, 0, and initState runs on the third frame.
                if (waitFrames <= 0) {
                    initState();
                } else {
                    waitFrames--;
                }
                return true;
            case 9:
                // State 9 is entered from resetToDefault for non-zero trigger types; the enemy
                // holds its rest pose until the animation finishes, then goes idle.
                if (isAnimationDone()) {
                    setDirection((byte) 0);
                    playAnimation((short) 0,
                            getRotation());
                }
                return true;
            case 10:
                /**
                 * 移动速度
                 */
                final int speed = maxStep;
                short curX = getX();
                short curY = getY();
                int newDir;
                int from;
                int to;

                // The enemy moves along x first, then y, so a diagonal target is reached along an
                // L-shaped path. Example: at (100, 50) with target (130, 80) and maxStep 8, it steps
                // east until x is 130, then south.
                if (moveX > curX) {
                    // east
                    newDir = 1;
                    from = curX;
                    to = moveX;
                } else if (moveX < curX) {
                    // west
                    newDir = 0;
                    from = moveX;
                    to = curX;
                } else if (moveY > curY) {
                    // south
                    newDir = 3;
                    from = curY;
                    to = moveY;
                } else if (moveY < curY) {
                    // north
                    newDir = 2;
                    from = moveY;
                    to = curY;
                } else {
                    // Once both coordinates are reached, the rotation saved in endRotation is restored,
                    // the brain is told the action is done, and the enemy parks in state 99. That
                    // state does nothing until a new state is set.
                    setRotation(endRotation);
                    playAnimation((short) 0,
                            getRotation());
                    brain.reset();
                    setDirection((byte) 99);
                    return true;
                }
                // The step is capped at maxStep, so the last step lands exactly on the target. With
                // 5 left and maxStep 8, it moves 5.
                int diff = to - from;
                if (diff > speed) {
                    diff = speed;
                }
                // The animation frame is rebuilt only when the axis change actually turns the
                // enemy.
                if (newDir != getRotation()) {
                    setRotation((short) newDir);
                    updateAnimationFrame(
                            getRotation());
                }
                ((GameCanvas) GameEngine.getInstance()).moveActorDir(this,
                        getRotation(), (short) diff);
                return true;
            case 11:
                // playCount serves as a count of animation plays. The brain is notified when
                // it reaches 0, and the enemy returns to idle only if loopAnimation is set.
                if (isAnimationDone()) {
                    playCount--;
                    if (playCount == 0) {
                        if (loopAnimation) {
                            setDirection((byte) 0);
                            playAnimation((short) 0,
                                    getRotation());
                        }
                        brain.reset();
                    }
                }
                return true;
            case 99:
                return true;
        }
        return false;
    }

    /**
     * 空闲状态：暂停结束后随机转向并开始游走
     */
    protected void getIndex() {
        // While a pause remains, the idle step only counts it down. After that it starts wandering
        // with animation 1 and a cooldown of 6 plus a random amount, and picks a random facing
        // from randomBelow(4), which directionAngles' four entries cover.
        if (pauseFrames > 0) {
            pauseFrames--;
            return;
        }
        setDirection((byte) 1);
        playAnimation((short) 1, (short) getRotation());
        attackCooldown = 6 + TrigUtil.randomBelow(6);
        int newDir = TrigUtil.randomBelow(4);
        if (getRotation() != newDir) {
            setRotation((short) newDir);
            updateAnimationFrame((short) getRotation());
        }
    }

    /**
     * 处理敌人死亡逻辑
     * 当敌人的生命值降到0或以下时调用此方法
     */
    protected void stop() {
        // 死亡动画结束
        if (isAnimationDone()) {
            // 根据掉落概率决定是否掉落物品
            if (extraValues[29] >= 0 && TrigUtil.rollPercent(extraValues[30])) {
                // A negative slot 29 means no drop. Otherwise the slot 30 roll must pass, and an
                // id at or past dropGoodsCount only writes a log line instead of creating a drop.
                if (extraValues[29] >= GameData.dropGoodsCount) {
                    TextScroller.logInfo("Enemy.doDie()-drop goods id is illegal!");
                } else {
                    // drop goods
                    Projectile p = createDrop(extraValues[29]);
                    ((GameCanvas) GameEngine.getInstance()).addDropGoods(p);
                }
            }
            Hero hero = Hero.instance;
            // Runs on every finished death, including deaths followed by a respawn, so slot 32
            // reaches recalcMaxHealth once per death.
            hero.recalcMaxHealth(extraValues[32], false);

            // 检查复活机会
            if (getExtra((short) 27) > 0) {
                // Slot 27 counts the respawns left, and each death spends one. Example: with 2,
                // the enemy dies and respawns twice, and the third death is final.
                setExtra((short) 27,
                        getExtra((short) 27) - 1);
                // 设置为复活等待状态
                setDirection((byte) 8);
                // 设置复活等待时间
                waitFrames = getExtra((short) 28);  // 获取复活延迟时间
                // 清除状态标志
                clearStatusFlags(16);
            } else {
                // Final death: the enemy goes idle with flags 8 and 16 cleared and 128 set.
                // Without flag 8, collidesWith reports no hits, and only initState clears 128
                // again.
                setDirection((byte) 0);
                playAnimation((short) 0, (short) getRotation());
                clearStatusFlags(8);
                clearStatusFlags(16);
                addStatusFlags(128);
            }
        }
    }

    /**
     * 创建掉落物品
     *
     * @param index 掉落数据索引
     * @return 创建的投射物对象（代表掉落的物品）
     *         根据概率从普通物品和装备中随机选择掉落物
     */
    protected final Projectile createDrop(int index) {
        // 获取普通物品和装备的掉落列表长度
        int basicCount = GameData.dropGoods[index][0] != -1 ? GameData.dropGoods[index].length : 0;
        // A list whose first entry is -1 counts as empty, and one random index spans both lists.
        // Example: 3 goods and 2 equipment give indexes 0 to 4; 0 to 2 pick goods, and 3 picks
        // equipment entry 0.
        int totalCount = basicCount
                + (GameData.dropGoodsExtra[index][0] != -1 ? GameData.dropGoodsExtra[index].length : 0);
        // 随机选择掉落物品
        int rand = TrigUtil.randomBelow(totalCount);
        Projectile obj;
        // 根据随机数决定掉落物品类型
        if (rand < basicCount) {
            // 掉落普通物品
            short id = GameData.dropGoods[index][rand];
            // Type byte 0 marks goods and 1 marks equipment; both are created at the enemy's
            // current position with the icon and sound for their id.
            obj = Projectile.create((byte) 0, id, Goods.iconData[id],
                    Goods.soundData[id], getX(), getY());
        } else {
            // 掉落装备
            short id = GameData.dropGoodsExtra[index][rand - basicCount];
            obj = Projectile.create((byte) 1, id, Equipment.iconData[id],
                    Equipment.soundData[id], getX(), getY());
        }

        return obj;
    }

    /**
     * 重置为默认状态
     * 根据不同的状态触发类型设置敌人的初始状态
     */
    public final void resetToDefault() {
        // 如果状态触发类型为0（默认），则设置方向为0
        if (getExtra((short) 22) == 0) {
            setDirection((byte) 0);
            playAnimation((short) 0, (short) getRotation());
        } else {
            // 否则设置方向为9，旋转方向，帧索引
            setDirection((byte) 9);
            // restAction, loaded from data[15], becomes the rotation, and restDirection, loaded
            // from data[7], becomes the frame index; state 9 then waits for the animation to
            // finish.
            setRotation(restAction);
            setFrameIndex(restDirection);
        }
        // 添加状态标志
        addStatusFlags(16);
        addStatusFlags(8);
    }

    /**
     * 检查是否撞到目标
     *
     * @param unit 目标单位
     * @return 是否撞到目标
     */
    public boolean checkHit(Unit unit) {
        // 检查是否已移动且方向不是7
        if (!isShifted() || getDirection() == 7) {
            return false;
        }
        // 判断是否相交
        if (ScrollWindow.rectsIntersect(getBodyBox(), unit.getAttackBox())) {
            // The enemy's body box is tested against the unit's attack box, so only the attacking
            // part of the unit counts.
            return true;
        }
        return false;
    }

    /**
     * 碰撞处理
     *
     * @param unit 碰撞单位
     */
    public void onCollide(Unit unit) {
        // The attacker's hit type selects the hit animation through toAnimation.
        byte dmgType = unit.getHitType();
        // 获取攻击力
        int dmg = unit.computeAttack(false);
        // 计算伤害：1-伤害抵抗
        if ((dmg = Unit.applyDefense(dmg, getExtra((short) 6)) + TrigUtil.randomInRange(0, 9)) <= 0) {
            // 至少伤害为1
            dmg = 1;
        }
        // 显示伤害数字
        queueMessage(unit.moved ? (byte) 2 : (byte) 1, "-" + dmg);
        // After defense, damage gets a random bonus from randomInRange(0, 9), and any total of
        // zero or less becomes 1, so every hit removes at least 1 health from slot 1. The message
        // type is 2 when the attacker's moved field is set, otherwise 1.
        int remaining;
        // 计算是否死亡
        if ((remaining = getExtra((short) 1) - dmg) <= 0) {
            // 死亡标志
            addStatusFlags(64);
            setExtra((short) 1, 0);
            // A killing blow forces hit type 2 whatever the attacker's own type, so animation 9
            // plays and the knockback angle below is recorded.
            dmgType = 2;
        } else {
            setExtra((short) 1, remaining);
        }
        // 朝向角色
        setRotation((short) getDirectionTo(
                (int) unit.getX(),
                (int) unit.getY()
        ));
        // 设置为受击状态
        setDirection((byte) 3);
        // 播放动画
        playAnimation((short) toAnimation(dmgType), (short) getRotation());
        // 计算击退方向
        if (dmgType == 2) {
            // This is the angle from the attacker to the enemy, with the y difference negated
            // before atan2Degrees; state 3 moves the enemy along it while the animation plays.
            this.lastDirection = TrigUtil.atan2Degrees(
                    getX() - unit.getX(),
                    -(getY() - unit.getY())
            );
        }
    }

    /**
     * 碰撞动画映射
     *
     * @param dmgType 碰撞类型
     */
    protected static byte toAnimation(byte dmgType) {
        // Hit types 0, 1 and 2 map to animations 7, 8 and 9, and any other value falls back to 7.
        // State 3 pushes the enemy back for 7 and 8 and follows lastDirection for 9.
        switch (dmgType) {
            case 0:
                // 轻微碰撞动画
                return 7;
            case 1:
                // 中度碰撞动画
                return 8;
            case 2:
                // 重度碰撞动画
                return 9;
        }
        return 7;
    }

    /**
     * 子弹碰撞检测
     *
     * @param bullet 子弹
     * @return 是否碰撞
     */
    public final boolean checkHit(Bullet bullet) {
        // 检查是否已移动且方向不是7
        if (!isShifted() || getDirection() == 7) {
            return false;
        }
        // 敌人发射的子弹不会击中敌人
        if (bullet.owner instanceof Enemy) {
            return false;
        }
        // 判断是否相交
        if (ScrollWindow.rectsIntersect(getBodyBox(), bullet.bounds)) {
            return true;
        }
        return false;
    }

    /**
     * 子弹碰撞处理
     *
     * @param bullet 碰撞子弹
     */
    public final void onCollide(Bullet bullet) {
        // Works like the unit version, but a bullet always starts at hit type 0, the message type
        // is always 1, and the enemy turns toward the bullet's position.
        int dmgType = 0;
        // 获取攻击力
        int dmg = bullet.damage;
        // 计算伤害：1-伤害抵抗
        if ((dmg = Unit.applyDefense(dmg, getExtra((short) 6)) + TrigUtil.randomInRange(0, 9)) <= 0) {
            // 至少伤害为1
            dmg = 1;
        }
        // 显示伤害值
        queueMessage((byte) 1, "-" + dmg);
        // 计算是否死亡
        int remaining;
        if ((remaining = getExtra((short) 1) - dmg) <= 0) {
            // 死亡标志
            addStatusFlags(64);
            setExtra((short) 1, 0);
            dmgType = 2;
        } else {
            setExtra((short) 1, remaining);
        }
        // 朝向子弹位置
        setRotation((short) getDirectionTo(
                (int) bullet.posX,
                (int) bullet.posY
        ));
        // 设置为受击状态
        setDirection((byte) 3);
        // 播放动画
        playAnimation((short) toAnimation((byte) dmgType), (short) getRotation());
        // 计算击退方向
        if (dmgType == 2) {
            this.lastDirection = TrigUtil.atan2Degrees(
                    getX() - bullet.posX,
                    -(getY() - bullet.posY)
            );
        }
    }

    /**
     * 检测是否击中玩家，击中时记录玩家为目标
     *
     * @return 是否击中
     */
    public final boolean scanHits() {
        // neighborCount is reset on every call, so neighbors holds at most the player.
        neighborCount = 0;
        // No hero, or a hero with flag 128, means no hit. On a hit the hero's own onCollide
        // applies the effect, and the hero is stored as neighbors[0].
        if (Hero.instance == null) {
            return false;
        }
        if (Hero.instance.hasStatusFlags(128)) {
            return false;
        }
        if (Hero.instance.checkHit(this)) {
            Hero.instance.onCollide(this);
            neighbors[neighborCount++] = Hero.instance;
            return true;
        }
        return false;
    }

    /**
     * 帧索引数组
     */
    protected byte[] frameIndices = new byte[4];

    /**
     * 按动作和步数取帧索引
     *
     * @param key   动作
     * @param index 步数
     * @return 帧索引，未知动作返回-1
     */
    protected short resolveFrame(short key, short index) {
        // Each known action fills frameIndices with four steps, where steps 0 and 1 share a frame,
        // and index picks one. Example: key 1 with index 2 returns 4. Unknown keys such as 2 or 17
        // return -1 without touching the array, key 10 yields -1 through the table, and an index
        // outside 0 to 3 throws.
        switch (key) {
            case 0:
                this.frameIndices[0] = 0;
                this.frameIndices[1] = 0;
                this.frameIndices[2] = 1;
                this.frameIndices[3] = 2;
                break;
            case 1:
                this.frameIndices[0] = 3;
                this.frameIndices[1] = 3;
                this.frameIndices[2] = 4;
                this.frameIndices[3] = 5;
                break;
            case 3:
                this.frameIndices[0] = 6;
                this.frameIndices[1] = 6;
                this.frameIndices[2] = 7;
                this.frameIndices[3] = 8;
                break;
            case 4:
                this.frameIndices[0] = 9;
                this.frameIndices[1] = 9;
                this.frameIndices[2] = 10;
                this.frameIndices[3] = 11;
                break;
            case 5:
                this.frameIndices[0] = 12;
                this.frameIndices[1] = 12;
                this.frameIndices[2] = 13;
                this.frameIndices[3] = 14;
                break;
            case 6:
                this.frameIndices[0] = 15;
                this.frameIndices[1] = 15;
                this.frameIndices[2] = 16;
                this.frameIndices[3] = 17;
                break;
            case 7:
                this.frameIndices[0] = 18;
                this.frameIndices[1] = 18;
                this.frameIndices[2] = 19;
                this.frameIndices[3] = 20;
                break;
            case 8:
                this.frameIndices[0] = 21;
                this.frameIndices[1] = 21;
                this.frameIndices[2] = 22;
                this.frameIndices[3] = 23;
                break;
            case 9:
                this.frameIndices[0] = 24;
                this.frameIndices[1] = 24;
                this.frameIndices[2] = 25;
                this.frameIndices[3] = 26;
                break;
            case 10:
                this.frameIndices[0] = -1;
                this.frameIndices[1] = -1;
                this.frameIndices[2] = -1;
                this.frameIndices[3] = -1;
                break;
            case 11:
                this.frameIndices[0] = 27;
                this.frameIndices[1] = 27;
                this.frameIndices[2] = 28;
                this.frameIndices[3] = 29;
                break;
            case 12:
                this.frameIndices[0] = 30;
                this.frameIndices[1] = 30;
                this.frameIndices[2] = 31;
                this.frameIndices[3] = 32;
                break;
            case 13:
                this.frameIndices[0] = 33;
                this.frameIndices[1] = 33;
                this.frameIndices[2] = 34;
                this.frameIndices[3] = 35;
                break;
            case 14:
                this.frameIndices[0] = 36;
                this.frameIndices[1] = 36;
                this.frameIndices[2] = 37;
                this.frameIndices[3] = 38;
                break;
            case 15:
                this.frameIndices[0] = 39;
                this.frameIndices[1] = 39;
                this.frameIndices[2] = 40;
                this.frameIndices[3] = 41;
                break;
            case 16:
                this.frameIndices[0] = 42;
                this.frameIndices[1] = 42;
                this.frameIndices[2] = 43;
                this.frameIndices[3] = 44;
                break;
            case 21:
                this.frameIndices[0] = 45;
                this.frameIndices[1] = 45;
                this.frameIndices[2] = 46;
                this.frameIndices[3] = 47;
                break;
            case 22:
                this.frameIndices[0] = 48;
                this.frameIndices[1] = 48;
                this.frameIndices[2] = 49;
                this.frameIndices[3] = 50;
                break;
            default:
                return -1;
        }
        return (short) this.frameIndices[index];
    }

    /**
     * 设置移动目标
     *
     * @param brain 大脑
     * @param x     目标x
     * @param y     目标y
     * @param spd   帧索引，小于0时播放移动动画
     */
    public final void setMoveTarget(Brain brain, int x, int y,
                                    int spd, int type, int p5) {
        super.setMoveTarget(brain, x, y, spd, type, p5);
        // State 10 hands movement to the scripted step in update.
        setDirection((byte) 10);
        // A negative spd plays walking animation 1 while state 10 moves the enemy; any other value
        // is used directly as a fixed frame index.
        if (spd < 0) {
            playAnimation((short) 1, (short) getRotation());
        } else {
            setFrameIndex((short) spd);
        }
    }

    /**
     * 初始化大脑
     *
     * @param playBrain 大脑
     * @param param1    帧索引
     */
    public final void initBrain(Brain playBrain, int param1, int param2, boolean param3) {
        super.initBrain(playBrain, param1, param2, param3);
        // In state 11, update counts finished animation plays down through playCount and resets
        // the brain at zero; param1 is the frame index shown meanwhile.
        setDirection((byte) 11);
        setFrameIndex((short) param1);
    }

    /**
     * 是否可以操作
     */
    protected final boolean canAct() {
        // True only in state 11, the scripted animation state that initBrain enters.
        return getDirection() == 11 ? true : false;
    }

    /**
     * 绘制
     * 在游戏画布上绘制敌人
     *
     * @param g      画布
     * @param offset 偏移量
     */
    @Override
    public final void draw(Canvas2 g, int offset, int flash) {
        super.draw(g, offset, flash);
        // Damage messages queued by onCollide are drawn after the base drawing, so they sit over
        // the enemy's image.
        drawMessages(g, offset, flash);
    }

    @Override
    public final boolean collidesWith(Actor actor, int param2, int param3) {
        int hit = 0;
        // Only enemies with flag 8 are tested. initState sets it for enemies that wait to appear,
        // resetToDefault sets it on activation, and a final death clears it.
        if (!hasStatusFlags(8)) {
            return false;
        }
        // Attribute 3 set to 7 or 8 excludes the enemy from this test altogether.
        if (getAttribute((short) 3) == 7
                || getAttribute((short) 3) == 8) {
            return false;
        }
        short[] array;
        if ((array = getHitBox()) != null) {
            // The point (param2, param3) must lie inside the hit box, and a Hero whose state value
            // is 2 never counts as colliding.
            if (ScrollWindow.inRect(param2, param3, array[0],
                    array[1], array[2], array[3])) {
                if (actor instanceof Hero
                        && actor.getDirection() == 2) {
                    return false;
                }
                hit = 1;
            }
        }
        return hit != 0;
    }

    /**
     * 方向角度
     */
    private static int[] directionAngles = {180, 0, 90, 270};

}
