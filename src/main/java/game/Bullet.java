/*
 * Runs every projectile from a fixed pool of 64 reused objects. initBulletTable copies per-id data
 * out of a Table into static arrays, and addBullet fills free pool slots from those arrays,
 * including any split ids. updateBullets moves each live bullet, handles commands carried by its
 * animation frames, and checks map edges, blocking tiles and units. On a hit it switches the
 * bullet to its impact animation, and the slot is freed when that animation ends. Drawing takes
 * two steps: drawBullets registers each live slot with GameEngine as effect type 4, and drawBullet
 * later draws the bullet for that slot index.
 */
package game;

import app.actor.Actor;
import app.actor2.Unit;
import app.cache.Table;
import app.core.GameEngine;
import app.core.TextScroller;
import app.graphics.Canvas2;
import app.util.TrigUtil;
import game.sprite.SpriteSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 子弹 Bullet
 * 
 */
public final class Bullet {

    /**
     * 子弹：飞行动画、命中动画、飞行特效、命中特效、施放特效
     */
    private byte[] flightAnim, impactAnim, trailFrames, hitFrames, fireFrames;

    /**
     * 本体伤害
     */
    public int damage;

    /**
     * 子弹主人
     */
    public Unit owner;

    /**
     * 子弹飞行角度
     */
    private short angle;

    /**
     * 子弹飞行速度
     */
    private short speed;

    /**
     * 子弹状态
     */
    private byte state;

    /**
     * 动画帧状态
     */
    private short[] frameState = new short[2];

    /**
     * 子弹绘图数据
     */
    private SpriteSet animator;

    /**
     * 绘制包编号
     */
    private short action;

    /**
     * 子弹池中的存储位置
     */
    private byte poolIndex;

    /**
     * 施放特效计数
     */
	private byte fireEffectCount;

    /**
     * 飞行特效计数
     */
	private byte trailEffectCount;

    /**
     * 命中时特效计数
     */
	private byte hitEffectCount;
	
    /**
     * 现实坐标
     */
    public short posX;

    /**
     * 现实坐标
     */
    public short posY;

    /**
     * 记录命中单位
     */
	private Actor[] hitTargets = new Actor[16];
	
	/**
     * 总命中数量
     */
	private int hitCount;

    /**
     * Collision box as left, top, right, bottom; refilled on each moving step from the frame's box
     * and shifted by posX and posY into map coordinates.
     */
    public short[] bounds = new short[4];

    // 以下属于子弹的静态数据，用子弹编号来读取
    private static int tableSize;

    /**
     * 是否同时发射附加子弹
     */
    private static boolean[] splits;

    /**
     * 附加发射的子弹编号(分裂)
     */
    private static byte[][] splitIds;

    /**
     * 子弹飞行：绘图编号,动作编号
     */
    private static byte[][] flightAnims;

    /**
     * 子弹命中：绘图编号,动作编号
     */
    private static byte[][] impactAnims;

    /**
     * 子弹移动速度
     */
    private static byte[] speedTable;

    /**
     * 子弹移动角度
     * 
     */
    private static short[] angleTable;

    /**
     * 子弹伤害(主人攻击力的百分比)
     * 
     */
    private static short[] damageTable;

    /**
     * 击中目标时的序列动画
     */
    private static byte[][] hitTable;

    /**
     * 子弹运动中特效
     */
    private static byte[][] trailTable;

    /**
     * 子弹施放时特效
     */
    private static byte[][] fireTable;

    /**
     * 子弹类型
     */
    private static byte[] typeTable;

    // 子弹对象池
    private static Bullet[] pool = new Bullet[64];

    /**
     * Parallel to pool: true while that slot holds a live bullet; addBullet sets it, and the end
     * of the impact sequence or clearBullets resets it.
     */
    private static boolean[] activeFlags = new boolean[64];

    /**
     * Scratch list of ids reused by addBullet; it is cleared at the start of each call.
     */
    private static Vector indexQueue = new Vector();

    // 初始化子弹对象池
    static {
        // Each bullet records its own slot, so updateBullets can clear its flag through poolIndex.
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new Bullet();
            pool[i].poolIndex = (byte) i;
        }
    }

    /**
     * Instances are created only by the static block, so the pool holds every Bullet there is.
     */
    private Bullet() {
    }

    /**
     * 初始化子弹表
     */
    public static void initBulletTable(Table table) {
        // With a null table the previous arrays are kept; on a first call tableSize stays 0, so
        // addBullet rejects every id.
        if (table == null) {
            TextScroller.logInfo("Bullet.initBulletTable()-table is null!");
            return;
        }
        tableSize = table.getRowCount();
        // 初始化子弹静态属性
        splits = new boolean[tableSize];
        splitIds = new byte[tableSize][];
        flightAnims = new byte[tableSize][];
        impactAnims = new byte[tableSize][];
        speedTable = new byte[tableSize];
        angleTable = new short[tableSize];
        damageTable = new short[tableSize];
        trailTable = new byte[tableSize][];
        hitTable = new byte[tableSize][];
        fireTable = new byte[tableSize][];
        typeTable = new byte[tableSize];
        // 从 Table 读取子弹属性数据
        Object o = null;
        boolean[] bs = null;
        byte[] bb = null;
        short[] ss = null;
        // Scalar columns store arrays whose first element is used. Column order is 0 split flag, 1
        // split ids, 2 flight, 3 impact, 4 speed, 5 angle, 6 damage percent, 7 type, 8 hit, 9
        // fire, 10 trail.
        for (int i = 0; i < tableSize; ++i) {
            o = table.getValue(i, 0);
            bs = (boolean[]) o;
            splits[i] = bs[0];
            o = table.getValue(i, 1);
            splitIds[i] = (byte[]) o;
            o = table.getValue(i, 2);
            flightAnims[i] = (byte[]) o;
            o = table.getValue(i, 3);
            impactAnims[i] = (byte[]) o;
            o = table.getValue(i, 4);
            bb = (byte[]) o;
            speedTable[i] = bb[0];
            o = table.getValue(i, 5);
            ss = (short[]) o;
            angleTable[i] = ss[0];
            o = table.getValue(i, 6);
            ss = (short[]) o;
            damageTable[i] = ss[0];
            o = table.getValue(i, 8);
            hitTable[i] = (byte[]) o;
            o = table.getValue(i, 9);
            fireTable[i] = (byte[]) o;
            o = table.getValue(i, 10);
            trailTable[i] = (byte[]) o;
            o = table.getValue(i, 7);
            bb = (byte[]) o;
            typeTable[i] = bb[0];
        } // end for i
    }

    /**
     * 添加子弹
     * 
     * @param bulletId 子弹编号
     * @param master 子弹施放者
     * @param posX 发射位置
     * @param posY 发射位置
     */
    public static void addBullet(byte bulletId, Unit master, short posX,
            short posY) {
        // This also rejects every id until initBulletTable has set tableSize.
        if (bulletId < 0 || bulletId >= tableSize) {
            return;
        }
        // Example: id 3 with splits[3] true and splitIds[3] = {5, 6} queues "3", "5", "6" and
        // spawns three bullets at the same point, each with its own speed and angle.
        indexQueue.removeAllElements();
        // The primary id comes first, followed by the split ids only when the split flag is set.
        indexQueue.addElement(String.valueOf(bulletId));
        if (splits[bulletId]) {
            for (int i = 0; i < splitIds[bulletId].length; ++i) {
                indexQueue.addElement(String
                        .valueOf(splitIds[bulletId][i]));
            }
        }
        for (Enumeration enu = indexQueue.elements(); enu.hasMoreElements();) {
            String index = (String) enu.nextElement();
            bulletId = (byte) Integer.parseInt(index);
            // 寻找未使用的子弹对象来使用
            short speed = speedTable[bulletId];
            short angle = angleTable[bulletId];
            byte[] flightAnim = flightAnims[bulletId];
            byte[] impactAnim = impactAnims[bulletId];
            // Takes the lowest free slot; if all 64 are live, this id gets no bullet.
            for (int i = 0; i < pool.length; ++i) {
                if (activeFlags[i] == false) {
                    activeFlags[i] = true;
                    Bullet b = pool[i];
                    b.owner = master;
                    b.posX = posX;
                    b.posY = posY;
                    b.angle = angle;
                    b.speed = speed;
                    // Owner's attack scaled by the percent column with integer division, e.g.
                    // attack 80 at 150 gives 80*150/100 = 120.
                    b.damage = master.computeAttack(true) * damageTable[bulletId] / 100;
                    b.flightAnim = flightAnim;
                    b.impactAnim = impactAnim;
                    // Every per-flight field is reset because slots are reused from earlier
                    // bullets.
                    b.state = 0;
                    b.frameState[0] = 0;
                    b.frameState[1] = 0;
                    b.fireFrames = fireTable[bulletId];
                    b.hitFrames = hitTable[bulletId];
                    b.trailFrames = trailTable[bulletId];
                    b.hitCount = 0;
                    b.fireEffectCount = b.trailEffectCount = b.hitEffectCount = 0;
                    // flightAnim[0] indexes spriteIds and flightAnim[1] is the action played in
                    // flight.
                    short spriteId = GameEngine.getInstance().spriteIds[b.flightAnim[0]];
                    b.animator = GameEngine.getInstance()
                            .getSprite(spriteId);
                    b.action = b.flightAnim[1];
                    break;
                } else {
                    TextScroller.logWarning("Bullet.addBullet()-bullet pool is full!");
                }
            } // end for i

        } // end for enumeration

    }

    /**
     * 绘制子弹
     * 
     */
    public static void drawBullets() {
        Bullet bullet = null;
        for (int i = 0; i < pool.length; ++i) {
            if (activeFlags[i]) {
                bullet = pool[i];
                GameEngine.getInstance().addEffect((short) i, (byte) 4,
                        bullet.posX, bullet.posY, (short) 0);
            }
        }

    }

    /**
     * 用GameEngine集中绘制子弹效果
     * 
     */
    public static void drawBullet(Canvas2 g, int index) {
        if (activeFlags[index] == false) {
            return;
        }
        Bullet b = pool[index];
        b.animator.drawAction(g, b.action, b.frameState[0],
                b.posX - GameEngine.getInstance().getCameraX(),
                b.posY - GameEngine.getInstance().getCameraY(), false);
        // Frames advance here, after drawing, so the animation moves as GameEngine draws it, and
        // updateBullets reads the command of the frame that comes next.
        b.animator.advanceFrame(b.action, b.frameState);
    }

    /**
     * 更新子弹
     * 
     */
    public static void updateBullets() {
        Bullet b = null;
        int x, y;
        byte slot = 0;
        Unit u = null;
        for (int i = 0; i < pool.length; ++i) {
            if (activeFlags[i]) {
                b = pool[i];
                // 检查动画当前帧是否带有要处理的事件
                if (b.animator != null) {
                    // The current frame may carry a command number: 1 to 3 spawn effect frames, 5
                    // to 10 start screen fades, and 11 and 12 call startShake. A command is
                    // handled only while frameState[1] is 0.
                    slot = (byte) b.animator.getCommand(b.action,
                            b.frameState[0]);
                    if (slot > 0 && b.frameState[1] == 0) {
                        byte j = 0;
                        byte[] slotFrames = null;
                        short spriteId = -1;
                        switch (slot) {
                        case 1: // 命中序列
                            slotFrames = b.hitFrames;
                            j = b.hitEffectCount ++;
                            break;
                        case 2: // 飞行特效
                            slotFrames = b.trailFrames;
                            j = b.trailEffectCount ++;
                            break;
                        case 3: // 施放动画
                            slotFrames = b.fireFrames;
                            j = b.fireEffectCount++;
                            break;
                        }
                        // 取得绘图编号 / 动作编号，按计数循环使用序列
                        if (slot <= 3 && slotFrames[0] >= 0) {
                            spriteId = GameEngine.getInstance().spriteIds[slotFrames[(j << 1)
                                    % slotFrames.length]];
                            byte frame = slotFrames[((j << 1) + 1)
                                    % slotFrames.length];
                            SpriteSet sprite = GameEngine.getInstance()
                                    .getSprite(spriteId);
                            
                            // Only slot 2 is applied: each unit recorded in hitTargets during the
                            // last moving step gets a new TrackingBullet overlay built from that
                            // pair.
                            if (slot == 2){
                            	// 飞行特效附加到已命中的单位上
                            	for (int ix = 0; ix < b.hitCount; ++ix){
                            		b.hitTargets[ix].overlay = new TrackingBullet(sprite, frame, 1, -1, -1, false, null);
                            	}
                            }
                        }
                        // 画面淡入淡出及震动
                        switch (slot) {
                        // Commands 5 to 10 pair a fade out and a fade in for each colour: black,
                        // white and red. Commands 11 and 12 call startShake with (3, 100) and with
                        // (0, 0).
                        case 5:
                            ((GameCanvas) GameEngine.getInstance()).startFadeOut(1, 0);
                           break;
                        case 6:
                            ((GameCanvas) GameEngine.getInstance()).startFadeIn(1, 0);
                            break;
                        case 7:
                            ((GameCanvas) GameEngine.getInstance()).startFadeOut(1, 0xFFFFFF);
                           break;
                        case 8:
                            ((GameCanvas) GameEngine.getInstance()).startFadeIn(1, 0xFFFFFF);
                            break;
                        case 9:
                            ((GameCanvas) GameEngine.getInstance()).startFadeOut(1, 0xFF0000);
                            break;
                        case 10:
                            ((GameCanvas) GameEngine.getInstance()).startFadeIn(1, 0xFF0000);
                            break;
                        case 11:
                            ((GameCanvas) GameEngine.getInstance()).startShake(3, 100);
                            break;
                        case 12:
                            ((GameCanvas) GameEngine.getInstance()).startShake(0 ,0);
                            break;
                        }
                    }
                }
                
                switch (b.state) {
                case 0: // 移动状态
                    // 移动子弹
                    x = b.posX;
                    y = b.posY;
                    int speed = b.speed;
                    // Screen y grows downward, so the sine term is subtracted, and a positive sine
                    // moves the bullet up.
                    x += TrigUtil.scaledCos(speed, b.angle);
                    y -= TrigUtil.scaledSin(speed, b.angle);
                    // The position is stored as short, while the edge and tile tests below use the
                    // unconverted int values.
                    b.posX = (short) x;
                    b.posY = (short) y;
                    // 检查墙壁碰撞
                    boolean done = false;
                    // Leaving the map, or entering a cell whose layer-2 value is 2, ends flight,
                    // but unit collision is still tested on this step.
                    if (x < 0 || x >= GameEngine.getInstance().tileMap.getPixelWidth() || y < 0 || y >= GameEngine.getInstance().tileMap.getPixelHeight()) {
                    	done = true;//out of map
                    } else {
                    	int wall = GameEngine.getInstance().tileMap.getCell((byte) 2, x, y, true);
                    	if (wall == 2){
                    		done = true; //hit on a block tile.
                    	}
                    }

                    // 检查 Actor 碰撞
                    b.animator.getFrameInto((byte) 2, b.action, b.frameState[0],
                            b.bounds);
                    b.bounds[0] += b.posX;
                    b.bounds[1] += b.posY;
                    b.bounds[2] += b.posX;
                    b.bounds[3] += b.posY;
                    if (b.bounds[0] != b.bounds[2] || b.bounds[1] != b.bounds[3]){
                    	// bullet occupy at least 1 pixel.

                    	boolean collided = false;
                        // Reset each step, so hitTargets lists only this step's hits. At most 16
                        // are recorded, but every overlapping unit still gets onCollide.
                        b.hitCount = 0;
                        GameCanvas canvas = (GameCanvas) GameEngine.getInstance();
                        // Scans the first nearActorCount entries of the canvas actor array. Units
                        // with status flag 128 are skipped, and only units with flag 8 are tested
                        // with checkHit.
                        for (int ix = 0; ix < canvas.nearActorCount; ++ix){
                        	Actor actor = canvas.actors[ix];
                        	if (actor != null){
                        		if (actor instanceof Unit){
                        			 u = (Unit) actor;
                                     if (u.hasStatusFlags(128)) {
                                         continue;
                                     }
                                     if (u.hasStatusFlags(8)) {
                                    	 if (u.checkHit(b)){
	                                    	 u.onCollide(b);
	                                    	 if (b.hitCount < b.hitTargets.length){
	                                    		 b.hitTargets[b.hitCount] = actor;
	                                    		 b.hitCount ++;
	                                    	 }
	                                    	 collided = true;
                                    	 }
                                     }
                        		}
                        	}
                        }
                        done = collided || done;
                    }
                	
                    // Any hit on a unit, the map edge or a blocking tile ends flight for the whole
                    // bullet, so it does not pass through.
                    if (done) { // 命中目标或墙壁，切换到命中动画
                    	b.state = 1;
                    	// Switches to the hit sprite and action from impactAnim and restarts its
                    	// frames.
                    	short spriteId = GameEngine.getInstance().spriteIds[b.impactAnim[0]];
	                    b.animator = GameEngine.getInstance()
	                            .getSprite(spriteId);
	                    b.action = b.impactAnim[1];
	                    b.frameState[0] = 0;
	                    b.frameState[1] = 0;
                    }
                    break;
                case 1: // 命中状态
                    // Once the impact sequence ends, the slot is freed and addBullet can reuse it.
                    if (b.animator.isSequenceEnd(b.action, b.frameState)) {
                        activeFlags[b.poolIndex] = false;
                    }
                    break;
                }
            } // end if
        } // end for

    }

    /**
     * 清除所有子弹
     * 
     */
    public static void clearBullets() {
        // 将所有子弹标记为未使用
        for (int i = 0; i < activeFlags.length; ++i) {
            // Only flags are cleared; stale fields stay until addBullet refills the slot.
            activeFlags[i] = false;
        }
    }
}
