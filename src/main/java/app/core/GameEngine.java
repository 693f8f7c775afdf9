/*
 * Runs a fixed-rate MIDP game loop on a Canvas and holds the shared state of the current level.
 * start2 launches a thread whose run loop repaints once per period, and paint hands a canvas to
 * renderScene and then applies any pending scene switch. Resources must be read with loadHeader
 * before loadLevel, which reads the tile map, the level's sprite sets, brains, texts, colours and
 * strings, then builds actors and triggers from the map's block that the header offsets point to.
 * During a frame a subclass fills the static layer-sorted draw queue with addEffect and paints it
 * with drawEffects, while updateCamera moves cameraX/cameraY inside the rectangle chosen by
 * setCameraTarget. Vars, tasks and per-scene actor saves can be written to streams, and records
 * can be kept in RMS.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.actor.Actor;
import game.sprite.SpriteAnimator;
import game.sprite.SpriteSet;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.sprite.Brain;
import app.sprite.SpriteLoader;
import app.tilemap.TileMap;
import app.util.TrigUtil;

/**
 * Base class for the game engine.
 *
 * Subclasses create the game's specific actor subtype through {@link #createActor} and may
 * mask flag-table writes through {@link #canSetVar}.
 */
public abstract class GameEngine extends Canvas implements Runnable {

    /**
     * Receives notifyDestroyed once the run loop ends.
     */
    private MIDlet midlet;

    /** milliseconds per frame */
    private int period = 70;

    /**
     * Set at the top of each loop pass, so run can subtract the frame's cost from period.
     */
    private long startTime;
    /**
     * Fixed at 240 by 320 by the constructor. The camera clamps, focusOn and the offscreen image
     * size all read these values.
     */
    public final int screenWidth;
    public final int screenHeight;
    private boolean running;

    /** wraps the display graphics */
    private Canvas2 canvas2;
    private Image backBuffer;
    /**
     * nextScene holds -1 while no switch is pending. paint applies a deferred switch only after
     * renderScene returns.
     */
    private byte scene;
    private byte nextScene = -1;

    /** Actors of the current level; null where the actor is inactive or could not be created. */
    public Actor[] actors;

    /**
     * Header actor-definition tables, all sized by spriteCount. They are indexed by the definition
     * index stored in element 0 of each actor record.
     */
    private short spriteCount;
    public short[] spriteIds;

    private short[] actorTypes;
    private byte[] actorKinds;
    private byte[] actorLevels;
    private byte[] actorGroups;

    /** draw queue as a linked list, entries are {prev, id, x, y, layer, next} */
    private static short[][] spritesOnScreen = new short[256][6];
    /**
     * These queue fields are static, so every engine instance shares one draw queue. queueKinds[i]
     * holds the drawEffect kind of node i. queueHead is -1 when the queue is empty, and queueSize
     * is both the node count and the next free slot.
     */
    private static byte[] queueKinds = new byte[256];
    private static int queueHead;
    private static int queueSize;


    /**
     * Top-left of the view in map pixels. setCameraPosition keeps boundsRect in step as left, top,
     * right, bottom.
     */
    public short cameraX, cameraY;
    private short viewWidth, viewHeight;
    /**
     * defaultBounds comes from setClipBounds. It is used when there is no camera target, or when
     * the target leaves an edge disabled. targetBounds is what updateCamera clamps to. It stays
     * null until setCameraTarget runs, so that call must come before the first updateCamera.
     */
    private short[] defaultBounds;
    private short[] boundsRect;
    private short[] targetBounds;
    /**
     * When focusActor is set, updateCamera follows it; cameraTarget only supplies the clamp
     * rectangle.
     */
    private Actor focusActor;
    private SpriteSource cameraTarget;
    public SpriteAnimator effects;
    /** 相机每帧移动的步长 */
    public int followSpeed = 10;
    /** 相机锚点偏移（以十分之一屏为单位） */
    public int deviation = 5;
    /**
     * State of a focusOn move. A destination of -1 means there is no move. The last-destination
     * pair records where the previous step started, so a step that made no progress ends the move.
     */
    private boolean isMoveNearbyCamera = false;
    private short moveNearbyCameraDestination_x = -1;
    private short moveNearbyCameraDestination_y = -1;
    private short moveNearbyCameraLastDestination_x = -1;
    private short moveNearbyCameraLastDestination_y = -1;
    private short focusMoveSpeed = 0;

    /** current map index */
    public byte map_Index;

    public byte level_Index;

    /**
     * mapOffsets has mapsTotalNum + 1 entries. Entry map_Index is the byte offset of that map's
     * block in the actor data file.
     */
    private byte mapsTotalNum;
    private int[] mapOffsets;
    public short mapFullWidth;
    public short mapFullHight;
    /**
     * A negative value makes getDefaultSprite return null.
     */
    public short defaultSpriteIndex;
    /**
     * Indexed by actor attribute 5 in loadActors, which gives a brain its actor and bounds.
     */
    protected Brain[] brains;
    /**
     * varClearModes[i] chooses when updateFlags zeroes vars[i], and is -1 for vars the event table
     * does not list. loadEventTable stores two strings per event id, at 2*id and 2*id + 1, so 256
     * ids need the 512 eventString slots.
     */
    private byte[] varClearModes = new byte[256];
    private byte[] eventLock = new byte[256];
    protected String[] eventString = new String[512];

    /** All scene vars and tasks */
    private short[] vars = new short[256];

    /**
     * Both tables hold 256 shorts, so saveVars and saveTasks always write 512 bytes each, and the
     * load methods read the same amount back.
     */
    private short[] tasks = new short[256];

    /** 精灵图资源表 */
    private SpriteSet[] actorTable;

    /** 精灵图总数 */
    private short maxActor;
    /** 最大背景图列表数 */
    private short maxTile;
    /** 每个关卡的精灵图映射表 */
    private short[][] mapSpriteIds;
    /**
     * Replaced by loadLevel and released by unloadLevel. focusOn and kind-1 draw entries read it.
     */
    public TileMap tileMap;
    /** counter of events */
    private int triggerCount;
    /** event number */
    private short[] triggerIds;
    /** 每个事件包含的条目数 */
    private byte[] triggerEntryCounts;
    /** 每个条目的编号 */
    private short[][] triggerEntryIds;
    /** 每个条目的数据（每组9字节） */
    private byte[][][] triggerEntryData;
    /** 当前文字包的文本 */
    private String[] text;

    /** available color table */
    public static int[] color_list = new int[]{0xffffff, 0xFF0000,
            0x00FF00, 0xFFFF00, 0x000000, 0x808080, 0x008000, 0x00FF00,
            0x800000, 0x80, 0x808000, 0x800080, 0xFF0000, 0xC0C0C0, 0x008080,
            0xFFFFFF, 0xFFFF00};
    /** 颜色表，每项3个值 */
    private short[][] colorTable;
    /**
     * Filled by loadTextTable and indexed [package][string]. Each package has an id list and a
     * name, and each string has a short data array and its text.
     */
    public String[][] textStrings;
    public short[][][] textData;
    public String[] textNames;
    public short[][] textIds;
    /**
     * Reset to all -1 by clearAddress whenever the text table loads.
     */
    protected int[] textPositions;
    /**
     * Resource file names by slot. Each loader joins resourcePrefix with its slot: 0 header, 1
     * tile map, 2 actor data, 3 sprite sets, 4 brains, 5 strings, 7 event table, 11 colour table,
     * 12 text packages.
     */
    public static String[] resourceNames = new String[13];
    /** 当前关卡用到的精灵图编号 */
    private int[] levelSpriteIds;

    /** the index pointing to in the current text package */
    private int stringList_index = -1;

    /** the latest colors of strings */
    private int string_color = 0xffffff;

    /** The roles in each scene of the game have their own information about the saving and reading of levels */
    private byte[][] sceneDatas;

    /**
     * Prepended to every resource name before the stream is opened.
     */
    public static String resourcePrefix = "/";

    /** draw through an offscreen image */
    private boolean useOffscreenBuffer;

    /**
     * Constructs a game engine that will run on the midlet's canvas.
     *
     * @param midlet owning MIDlet, used to exit the game
     * @param width  unused, the screen is always 240 pixels wide
     * @param height unused, the screen is always 320 pixels high
     */
    public GameEngine(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        // Assigned on each construction, so getInstance returns the most recently constructed
        // engine.
        instance = this;
        this.screenWidth = 240;
        this.screenHeight = 320;

        // The view starts at the map origin and covers the whole screen. boundsRect is filled the
        // same way setCameraPosition would fill it.
        this.cameraX = this.cameraY = 0;
        this.viewWidth = (short) this.screenWidth;
        this.viewHeight = (short) this.screenHeight;
        this.boundsRect = new short[4];
        this.boundsRect[0] = this.cameraX;
        this.boundsRect[1] = this.cameraY;
        this.boundsRect[2] = (short) (this.cameraX + this.viewWidth);
        this.boundsRect[3] = (short) (this.cameraY + this.viewHeight);
        // defaultBounds stays all zero until setClipBounds fills it.
        this.defaultBounds = new short[4];
        this.cameraTarget = null;

        // The text scroller gets the same full-screen viewport.
        TextScroller.setViewport(0, 0, 240, 320);

    }

    /** The single running engine instance, set by the constructor. */
    private static GameEngine instance;

    public static GameEngine getInstance() {
        return instance;
    }

    /**
     * A call while running is already true returns without starting another thread. onStart runs
     * before the thread begins.
     */
    public final void start2() {
        if (running) {
            return;
        }
        running = true;
        onStart();
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Only clears the flag. The loop thread finishes its current pass, leaves the loop and then
     * destroys the MIDlet.
     */
    public final void stop() {
        running = false;
    }

    protected void onStart() {
    }

    /**
     * The display wrapper is created from the first Graphics passed in and reused afterwards. With
     * offscreen drawing, the scene goes to backBuffer through a fresh wrapper each frame and is
     * then copied to the screen with one drawImage.
     */
    protected void paint(Graphics g) {
        if (canvas2 == null) {
            canvas2 = new Canvas2(g);
        }
        Canvas2 canvas2;
        if (useOffscreenBuffer) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            canvas2 = new Canvas2(backBuffer.getGraphics());
        } else {
            canvas2 = this.canvas2;
        }
        renderScene(canvas2);
        if (useOffscreenBuffer && backBuffer != null) {
            this.canvas2.drawImage(backBuffer, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        }
        // A switch requested with setScene(id, false) takes effect only here, after the frame is
        // drawn, so the scene never changes partway through a renderScene call.
        if (nextScene >= 0) {
            onSceneLeave(scene);
            scene = nextScene;
            onSceneEnter(scene);
            nextScene = -1;
        }
    }

    /**
     * onSceneExit runs at request time in both modes. When immediate is true, onSceneLeave for the
     * old scene and onSceneEnter for the new one run now; otherwise they run at the end of the
     * next paint. A second deferred call before that paint replaces the pending id.
     */
    protected final void setScene(byte sceneID, boolean immediate) {

        onSceneExit();
        if (immediate) {
            onSceneLeave(scene);
            scene = sceneID;
            onSceneEnter(scene);
        } else {
            nextScene = sceneID;
        }
    }

    protected final byte getScene() {
        return scene;
    }

    protected void onSceneExit() {

    }

    protected void onSceneEnter(byte sceneID) {

    }

    protected void onSceneLeave(byte sceneID) {

    }

    /**
     * Override to paint the scene. Called once per frame with the display or offscreen canvas.
     */
    protected void renderScene(Canvas2 canvas2) {
    }

    /**
     * Each pass requests a repaint, waits in serviceRepaints until paint has run, then sleeps for
     * the rest of period. With period 70 and a 30 ms frame it sleeps 40 ms. A frame of 70 ms or
     * more starts the next pass at once, so the frame rate drops rather than frames being skipped.
     */
    public void run() {
        while (running) {
            startTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long costTime = System.currentTimeMillis() - startTime;
            if (costTime < period) {
                try {
                    Thread.sleep(period - costTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after stop has cleared running.
        midlet.notifyDestroyed();
    }

    /** Calls {@link #onActorLoaded} for every entry, then creates the actors whose active flag is set. */
    private void loadActors(short[][] actorDatas) {
        // One slot per record, so actor indices follow record order in the level file, and
        // getActor and saveScene use the same numbering.
        actors = new Actor[actorDatas.length];
        for (int i = 0; i < actors.length; i++) {
            onActorLoaded((short) i, actorDatas[i]);
            // Bit 0x0002 of record element 2 marks the actor as active, and element 0 indexes the
            // header tables for its type and level. Inactive records, and types for which
            // createActor returns null, leave null slots.
            if ((actorDatas[i][2] & 0x0002) == 0x0002) {
                short type = this.actorTypes[actorDatas[i][0]];
                actors[i] = createActor(type);
                if (actors[i] != null) {
                    actors[i].initialize(actorDatas[i], actorLevels[actorDatas[i][0]]);
                    // 属性16保存角色类型
                    actors[i].setAttribute((short) 16, type);

                    // 属性6为精灵图索引
                    short index = (short) actors[i].getAttribute((short) 6);
                    if (index >= 0) {
                        actors[i].setAnimation(actorTable[index]);
                    }

                    // 属性5为AI索引，属性10-13为其边界
                    index = (short) actors[i].getAttribute((short) 5);
                    // If two actors name the same brain index, the later one in the array ends up
                    // bound to that brain.
                    if (index >= 0 && brains[index] != null) {
                        brains[index].actor = actors[i];
                        brains[index].bounds = new short[]{
                                (short) actors[i].getAttribute((short) 10),
                                (short) actors[i].getAttribute((short) 11),
                                (short) actors[i].getAttribute((short) 12),
                                (short) actors[i].getAttribute((short) 13)};
                    }
                }
            }
        }
    }

    /**
     * 在角色加载之前被调用，在加载角色逻辑开始之前可以通过引擎来调整角色数据。
     */
    protected void onActorLoaded(short actorIndex, short[] actorData) {
    }

    /**
     * 角色对象生成函数（可扩展）
     *
     * @param spriteTypeID 游戏角色typeID
     * @return 需要生成的游戏角色对象
     */
    protected abstract Actor createActor(short spriteTypeID);

    /**
     * 获取在actors[]中指定位置元素
     *
     * @param idx 角色在actors中ID
     * @return 角色对象
     */
    public final Actor getActor(short idx) {
        // Out-of-range indices give null, the same as an empty slot. actors must have been loaded
        // before this is called.
        if (idx >= 0 && idx < actors.length) {
            return actors[idx];
        }
        return null;
    }


    /**
     * Fills every node and every kind with -1, then empties the queue. resetEffectQueue alone only
     * moves the head and size, and old node contents are overwritten as nodes are reused.
     */
    public final void clearEffectTable() {
        for (int i = 0; i < spritesOnScreen.length; i++) {
            queueKinds[i] = -1;
            for (int j = 0; j < spritesOnScreen[i].length; j++) {
                spritesOnScreen[i][j] = -1;
            }
        }
        resetEffectQueue();
    }

    /**
     * Empties the queue in constant time. Later addEffect calls reuse nodes starting from slot 0.
     */
    public static void resetEffectQueue() {
        queueHead = -1;
        queueSize = 0;
    }

    /**
     * Inserts one entry into the draw queue, which stays sorted by layer and then by y, so entries
     * lower on screen are drawn later and cover those above. Nodes are taken from the array in
     * order, so at most 256 can be queued between resets. A full queue returns false and the entry
     * is dropped.
     */
    public final boolean addEffect(short id, byte kind, short x, short y, short layer) {
        // queueSize is the next free node. Once all 256 nodes are used, every entry is refused
        // until a reset.
        if (queueSize >= 0 && queueSize < spritesOnScreen.length) {
            // In an empty queue, the new node becomes the head with no neighbours.
            if (queueHead < 0) {
                spritesOnScreen[queueSize][0] = -1;
                spritesOnScreen[queueSize][1] = id;
                spritesOnScreen[queueSize][2] = x;
                spritesOnScreen[queueSize][3] = y;
                spritesOnScreen[queueSize][4] = layer;
                spritesOnScreen[queueSize][5] = -1;
                queueKinds[queueSize] = kind;
                queueHead = queueSize;
                queueSize++;
                return true;
            } else {
                // Walk from the head to the first node the new entry must go before. Example: with
                // nodes A (layer 0, y 50) then B (layer 0, y 100), adding C (layer 0, y 70) passes
                // A and stops at B. It links A -> C -> B by setting C's prev and next, B's prev
                // and A's next.
                int index = queueHead;
                while (true) {
                    short curY = spritesOnScreen[index][3];
                    short curLayer = spritesOnScreen[index][4];
                    // The comparison is strict, so an entry with the same layer and y as an existing
                    // one goes after it. Entries that tie are drawn in the order they were added.
                    if ((layer < curLayer) || (layer == curLayer && y < curY)) {
                        short prev = spritesOnScreen[index][0];
                        spritesOnScreen[queueSize][0] = prev;
                        spritesOnScreen[queueSize][1] = id;
                        spritesOnScreen[queueSize][2] = x;
                        spritesOnScreen[queueSize][3] = y;
                        spritesOnScreen[queueSize][4] = layer;
                        spritesOnScreen[queueSize][5] = (short) index;
                        queueKinds[queueSize] = kind;
                        // The found node is pointed back at the new one before the predecessor
                        // side is fixed.
                        spritesOnScreen[index][0] = (short) queueSize;

                        // A new node with no predecessor goes before the old head, so it becomes
                        // the head.
                        if (spritesOnScreen[queueSize][0] < 0) {
                            queueHead = queueSize;
                        } else {
                            spritesOnScreen[prev][5] = (short) queueSize;
                        }
                        queueSize++;
                        return true;
                    }
                    // 到达链表末尾时追加
                    else if (spritesOnScreen[index][5] == -1) {
                        spritesOnScreen[queueSize][0] = (short) index;
                        spritesOnScreen[queueSize][1] = id;
                        spritesOnScreen[queueSize][2] = x;
                        spritesOnScreen[queueSize][3] = y;
                        spritesOnScreen[queueSize][4] = layer;
                        spritesOnScreen[queueSize][5] = -1;
                        queueKinds[queueSize] = kind;
                        // 链表下一位指向
                        spritesOnScreen[index][5] = (short) queueSize;
                        queueSize++;
                        return true;
                    }
                    // Follow the next links. Each pass ends in an insertion or a tail append, so
                    // at most queueSize nodes are visited.
                    index = spritesOnScreen[index][5];
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Paints in list order from queueHead. Smaller layers come first, and within a layer smaller y
     * comes first, so later entries are drawn over earlier ones.
     */
    public final void drawEffects(Canvas2 canvas2) {
        if (queueHead < 0) {
            return;
        }
        boolean getlast = false;
        int index = queueHead;
        while (getlast == false) {
            drawEffect(canvas2, spritesOnScreen[index][1],
                    spritesOnScreen[index][2], spritesOnScreen[index][3],
                    spritesOnScreen[index][4],
                    queueKinds[index]);
            index = spritesOnScreen[index][5];
            if (index < 0) {
                getlast = true;
            }
        }

    }


    /**
     * Kind 0 uses id as an actor index and draws the actor at its own position minus the camera,
     * ignoring x and y. Kind 1 passes id to tileMap.paintTiles at x and y shifted by the camera.
     * Kind 2 passes id to SpriteAnimator.updateInstance. Other kinds draw nothing unless a
     * subclass overrides this method.
     */
    protected void drawEffect(Canvas2 canvas2, int id, int x, int y, int layer,
                              int kind) {
        switch (kind) {
            case 0:
                Actor acc = getActor((short) id);
                acc.draw(canvas2, acc.getX() - cameraX, acc.getY()
                        - cameraY);
                break;
            case 1:
                tileMap.paintTiles(canvas2, x - cameraX, y - cameraY, id);
                break;
            case 2:
                SpriteAnimator.updateInstance(canvas2, id);
            default:
                break;
        }
    }

    /**
     * Only width and height are used. defaultBounds becomes the rectangle from 0,0 to
     * width,height, which setCameraTarget uses for a null target or for edges the target leaves
     * disabled.
     */
    public final void setClipBounds(int x, int y, int width, int height) {
        defaultBounds[0] = 0;
        defaultBounds[1] = 0;
        defaultBounds[2] = (short) (width + defaultBounds[0]);
        defaultBounds[3] = (short) (height + defaultBounds[1]);
    }

    public final SpriteSource getCameraTarget() {
        return cameraTarget;
    }

    /**
     * Builds the rectangle that updateCamera clamps to. The flag array is ordered left, right,
     * top, bottom, while the bounds are ordered left, top, right, bottom, so flags[1] picks the
     * right edge and flags[2] the top. An edge whose flag is not 1 takes the matching
     * defaultBounds value.
     */
    public final void setCameraTarget(SpriteSource target, boolean reset) {
        cameraTarget = target;
        short[] rawBounds;
        byte[] flags;
        if (cameraTarget == null) {
            rawBounds = defaultBounds;
            flags = new byte[]{1, 1, 1, 1};
        } else {
            rawBounds = cameraTarget.getCollisionBoxes();
            flags = cameraTarget.getFrameData();
        }
        short boundsLeft;
        if (flags[0] == 1) {
            boundsLeft = rawBounds[0];
        } else {
            boundsLeft = defaultBounds[0];
        }
        short boundsTop;
        if (flags[2] == 1) {
            boundsTop = rawBounds[1];
        } else {
            boundsTop = defaultBounds[1];
        }
        short boundsRight;
        if (flags[1] == 1) {
            boundsRight = rawBounds[2];
        } else {
            boundsRight = defaultBounds[2];
        }
        short boundsBottom;
        if (flags[3] == 1) {
            boundsBottom = rawBounds[3];
        } else {
            boundsBottom = defaultBounds[3];
        }
        short[] bounds = new short[]{boundsLeft, boundsTop, boundsRight,
                boundsBottom};
        // 强制更新
        if (reset) {
            // With reset, the camera jumps into the new bounds now. Otherwise it only moves on the
            // next updateCamera call.
            targetBounds = bounds;
            updateCamera(true);
        } else {
            targetBounds = bounds;
        }
    }

    /**
     * Works in three stages. First, an active focusOn move steps the camera toward its
     * destination. Next, a target position is derived from focusActor. Last, that target is
     * clamped to targetBounds and reached either at once (fly) or by at most followSpeed pixels
     * per axis.
     */
    public final void updateCamera(boolean fly) {
        // 相机对焦
        if (focusActor == null && isMoveNearbyCamera) {
            // 获得需要移动的距离
            boolean isMoveTo = false;
            int x = cameraX;
            int y = cameraY;
            // If the camera is back where the previous step started, that step made no net
            // progress (for instance, the clamp below pulled it back). The move is then treated as
            // arrived rather than being repeated.
            if ((x == moveNearbyCameraLastDestination_x)
                    && (y == moveNearbyCameraLastDestination_y)) {
                isMoveTo = true;
            } else {
                // Within one step of the destination the camera snaps onto it; otherwise it moves
                // focusMoveSpeed pixels toward it. The y difference is negated going into
                // atan2Degrees and the sine is negated coming out, so the two sign flips cancel in
                // screen coordinates.
                if (TrigUtil.approxHypot(
                        moveNearbyCameraDestination_x - x,
                        moveNearbyCameraDestination_y - y) < focusMoveSpeed) {
                    isMoveTo = true;
                    x = moveNearbyCameraDestination_x;
                    y = moveNearbyCameraDestination_y;
                } else {
                    moveNearbyCameraLastDestination_x = (short) x;
                    moveNearbyCameraLastDestination_y = (short) y;
                    int angle = TrigUtil.atan2Degrees(
                            (moveNearbyCameraDestination_x - x), -(moveNearbyCameraDestination_y - y));
                    int dx = TrigUtil
                            .scaledCos(focusMoveSpeed, angle);
                    int dy = -TrigUtil.scaledSin(
                            focusMoveSpeed, angle);
                    x += dx;
                    y += dy;
                }
            }
            setCameraPosition((short) x, (short) y);
            // On arrival, onCameraMoved fires once and the move state is cleared, so this block
            // stops running.
            if (isMoveTo) {
                onCameraMoved();
                moveNearbyCameraDestination_y = -1;
                moveNearbyCameraDestination_x = -1;
                focusMoveSpeed = 0;
                isMoveNearbyCamera = false;
            }
        }
        // With no focus actor, x2 and y2 stay at the current position, and only the clamp below
        // can move the camera.
        int x = cameraX;
        int y = cameraY;
        int x2 = x;
        int y2 = y;
        // 对焦到主角位置
        short focusX = 0, focusY = 0;
        if (focusActor != null) {
            focusX = focusActor.getX();
            focusY = focusActor.getY();
        }
        // 主角开始对焦，属性15为相机锚点方向
        switch (focusActor != null ? focusActor.getAttribute((short) 15)
                : -1) {
            // Direction 0 places the actor deviation tenths of the view from the left edge and
            // direction 1 that many tenths from the right; directions 2 and 3 do the same
            // vertically, and the other axis centres the actor. With viewWidth 240 and deviation
            // 5, case 0 gives x2 = focusX - 120, which centres the actor; deviation 3 gives focusX
            // - 72. Any other attribute value leaves the target unchanged.
            case 0:
                x2 = focusX - viewWidth / 10 * deviation;
                y2 = focusY - viewHeight / 2;
                break;
            case 1:
                x2 = focusX - viewWidth / 10 * (10 - deviation);
                y2 = focusY - viewHeight / 2;
                break;
            case 2:
                y2 = focusY - viewHeight / 10 * deviation;
                x2 = focusX - viewWidth / 2;
                break;
            case 3:
                y2 = focusY - viewHeight / 10 * (10 - deviation);
                x2 = focusX - viewWidth / 2;
                break;
            default:
                break;
        }
        // x2和y2设定到最终位置
        // 限制在目标边界内
        int targetBounds_x = targetBounds[0];
        // If the bounds are no wider than the view, the view is centred on them; otherwise the
        // view is kept inside them. Example: bounds 0..200 with viewWidth 240 give x2 = 0 + 100 -
        // 120 = -20. Bounds 0..1000 with x2 = 900 give 1000 - 240 = 760.
        int targetBounds_y = targetBounds[1];
        int targetBounds_width = (targetBounds[2] - targetBounds[0]);
        int targetBounds_hight = (targetBounds[3] - targetBounds[1]);
        if (targetBounds_width <= viewWidth) {
            x2 = targetBounds_x + targetBounds_width / 2
                    - viewWidth / 2;
        } else if (x2 < targetBounds_x) {
            x2 = targetBounds_x;
        } else if (x2 + viewWidth > targetBounds_x
                + targetBounds_width) {
            x2 = targetBounds_x + targetBounds_width
                    - viewWidth;
        }

        // Same rule vertically, using viewHeight.
        if (targetBounds_hight <= viewHeight) {
            y2 = targetBounds_y + targetBounds_hight / 2
                    - viewHeight / 2;
        } else if (y2 < targetBounds_y) {
            y2 = targetBounds_y;
        } else if (y2 + viewHeight > targetBounds_y
                + targetBounds_hight) {
            y2 = targetBounds_y + targetBounds_hight
                    - viewHeight;
        }

        // 飞抵目标
        if (!fly) {
            // Each axis moves at most followSpeed per call and never overshoots. Going from 100
            // toward 125 with speed 10, the camera reaches 110, then 120, then stops at 125.
            if (x > x2) {
                x -= followSpeed;
                if (x < x2) {
                    x = x2;
                }
            } else if (x < x2) {
                x += followSpeed;
                if (x > x2) {
                    x = x2;
                }
            }
            if (y > y2) {
                y -= followSpeed;
                if (y < y2) {
                    y = y2;
                }
            } else if (y < y2) {
                y += followSpeed;
                if (y > y2) {
                    y = y2;
                }
            }
        } else {
            x = x2;
            y = y2;
        }
        // 相机跑到新位置
        setCameraPosition((short) x, (short) y);
    }

    /**
     * Keeps boundsRect in step with cameraX and cameraY as the visible rectangle left, top, right,
     * bottom.
     */
    public final void setCameraPosition(short x, short y) {
        cameraX = x;
        cameraY = y;
        boundsRect[0] = cameraX;
        boundsRect[1] = cameraY;
        boundsRect[2] = (short) (cameraX + viewWidth);
        boundsRect[3] = (short) (cameraY + viewHeight);
    }

    public final int getCameraX() {
        return cameraX;
    }

    public final int getCameraY() {
        return cameraY;
    }

    /**
     * Assigning the same actor again changes nothing. Passing true as the second argument jumps
     * the camera onto the actor at once and returns true. Passing false leaves the camera for the
     * next updateCamera call and returns false.
     */
    public final boolean setFocusActor(Actor mainSprite, boolean createActor) {
        if (mainSprite != focusActor) {
            focusActor = mainSprite;
        }

        if (createActor) {
            updateCamera(true);
            return true;
        }
        return false;
    }

    public final Actor getFocusActor() {
        return focusActor;
    }

    /**
     * Clamps the point so that a view centred on it stays inside the tile map's pixel size. It
     * then starts a move that updateCamera carries out at speed pixels per call while there is no
     * focusActor. Example: with a map 1000 wide and targetX 50, 50 - 120 is below 0, so targetX
     * becomes 120 and the destination camera x is 0. A map narrower than 240 always centres the
     * camera.
     */
    public final void focusOn(int targetX, int targetY, int speed) {
        // 修复目的地
        int layer0FullWidth = tileMap.getPixelWidth();
        int layer0FullHight = tileMap.getPixelHeight();
        if (layer0FullWidth < screenWidth) {
            targetX = layer0FullWidth / 2;
        } else if (targetX - screenWidth / 2 < 0) {
            targetX = 0 + screenWidth / 2;
        } else if (targetX + screenWidth / 2 > layer0FullWidth) {
            targetX = (short) (layer0FullWidth - screenWidth / 2);
        }
        if (layer0FullHight < screenHeight) {
            targetY = (short) (layer0FullHight / 2);
        } else if (targetY - screenHeight / 2 < 0) {
            targetY = 0 + screenHeight / 2;
        } else if (targetY + screenHeight / 2 > layer0FullHight) {
            targetY = (short) (layer0FullHight - screenHeight / 2);
        }
        isMoveNearbyCamera = true;
        moveNearbyCameraDestination_x = (short) (targetX - screenWidth / 2);
        moveNearbyCameraDestination_y = (short) (targetY - screenHeight / 2);
        // Clearing the last step position keeps the first step from being taken for a stalled one.
        moveNearbyCameraLastDestination_x = -1;
        moveNearbyCameraLastDestination_y = -1;
        focusMoveSpeed = (short) speed;
    }


    protected void onCameraMoved() {

    }

    /**
     * 更新变量
     */
    public final void updateFlags(boolean lift, boolean moveNmemu,
                                  boolean enter, boolean endRole) {
        // Vars with mode 2 or 3 are zeroed on every call, and mode 1 only when enter is true. Mode
        // 0, -1 (not listed in the event table) and any other value keep their current value.
        for (int i = 0; i < vars.length; i++) {
            boolean needChange = false;
            switch (varClearModes[i]) {
                case 0:
                    break;
                case 1:
                    if (enter)
                        needChange = true;
                    break;
                case 2:
                    needChange = true;
                    break;
                case 3:
                    needChange = true;
                    break;
                default:
                    break;
            }

            if (needChange) {
                vars[i] = 0;
            }
        }
    }

    /**
     * Subclass hook that can refuse a write. Returning false leaves the var unchanged.
     */
    protected boolean canSetVar(short id, short newValue) {
        return true;
    }

    /**
     * 设置变量
     */
    public final void setVar(short id, short newValue) {
        // Ids outside 0..255 are ignored.
        if (id >= 0 && id < vars.length) {
            if (canSetVar(id, newValue)) {
                vars[id] = newValue;
            }
        }
    }

    /**
     * 获得变量
     */
    public final short getVar(short id) {
        // Out-of-range ids read as -1, which cannot be told apart from a stored -1.
        if (id >= 0 && id < vars.length) {
            return vars[id];
        } else {
            return -1;
        }
    }

    /**
     * 设置所有任务为0
     *
     */
    public final void clearTasks() {
        // Unlike updateFlags, this clears every task regardless of any mode.
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = 0;
        }
    }

    /**
     * 设置任务
     */
    public final void setTask(short id, short newValue) {
        // Ids outside 0..255 are ignored, and canSetTask can refuse the write.
        if (id < 0 || id >= tasks.length) {
            return;
        }
        if (this.canSetTask(id, newValue)) {
            tasks[id] = newValue;
        }
    }

    /**
     * 获得任务
     */
    public final short getTask(short id) {
        // Uses the same -1 convention as getVar.
        if (id >= 0 && id < tasks.length) {
            return tasks[id];
        } else {
            return -1;
        }
    }

    protected boolean canSetTask(short id, short newValue) {
        return true;
    }

    /**
     * 保存变量
     */
    public final void saveVars(DataOutputStream dos) {
        // Writes all 256 vars in index order, 512 bytes in total, and loadVars reads them back in
        // the same order. An I/O error is logged and leaves a partial write.
        try {
            for (int i = 0; i < this.vars.length; i++) {
                dos.writeShort(this.vars[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.saveSystemVariable()-" + e.toString());
        }
    }

    /**
     * 读出变量
     */
    public final void loadVars(DataInputStream dis) {
        // Expects the 512 bytes that saveVars wrote. A short stream stops at the failing index, so
        // earlier vars hold loaded values and later ones keep their old values.
        try {

            for (int i = 0; i < this.vars.length; i++) {
                this.vars[i] = dis.readShort();
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.loadSystemVariable()-" + e.toString());
        }
    }

    /**
     * 保存任务
     */
    public final void saveTasks(DataOutputStream dos) {
        // Same layout as saveVars: 256 shorts in index order.
        try {
            for (int i = 0; i < this.tasks.length; i++) {
                dos.writeShort(this.tasks[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.saveSystemTask()-" + e.toString());
        }
    }

    /**
     * 读出任务
     */
    public final void loadTasks(DataInputStream dis) {

        // A short stream leaves the tasks partly loaded, as in loadVars.
        try {
            for (int i = 0; i < this.tasks.length; i++) {
                this.tasks[i] = dis.readShort();
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.loadSystemTask()-" + e.toString());
        }
    }

    public final SpriteSet getSprite(int indexes) {
        // Out-of-range indices give null.
        if (indexes >= 0 && indexes < actorTable.length) {
            return actorTable[indexes];
        }
        return null;
    }

    /**
     * 获取当前地图的文本.
     */
    public final String getString(int indexes) {
        // text is replaced by loadStrings for each level and set to null by unloadLevel, so calls
        // are only valid while a level is loaded.
        if (indexes >= 0 && indexes < text.length) {
            return text[indexes];
        }
        return null;
    }

    /**
     * 读取游戏颜色表文件！
     */
    private void loadColorTable() {
        // Layout: a short count, then three shorts per entry. drawText uses element 0 of an entry
        // as an index into color_list. A read failure is printed and can leave the new table
        // partly filled.
        DataInputStream dis = null;
        try {
            // 先读颜色表！
            dis = ScrollWindow.openStream(resourcePrefix + resourceNames[11]);
            short colorList_len = dis.readShort();
            this.colorTable = new short[colorList_len][3];
            for (int i = 0; i < this.colorTable.length; i++) {
                for (int j = 0; j < 3; j++) {
                    this.colorTable[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文字包
     */
    private void loadTextTable() {
        // Layout: a short package count and count + 1 ints read into a local table. Then, per
        // package: an id count and the ids, a UTF name, a string count and, per string, a
        // short-counted data array followed by its UTF text. The int table is read only to move
        // past it in the stream.
        DataInputStream dis = null;
        try {
            dis = ScrollWindow.openStream(resourcePrefix + resourceNames[12]);
            short stringList_len = dis.readShort();
            this.textPositions = new int[stringList_len];
            // textPositions has just been created, so clearAddress sets its entries to -1 instead
            // of the default 0.
            clearAddress();
            int[] lookUpTable = new int[stringList_len + 1];
            this.textNames = new String[stringList_len];

            this.textIds = new short[stringList_len][];
            this.textStrings = new String[stringList_len][];
            this.textData = new short[stringList_len][][];
            for (int i = 0; i < lookUpTable.length; i++) {
                lookUpTable[i] = dis.readInt();
            }
            for (int i = 0; i < textIds.length; i++) {
                short length = dis.readShort();
                this.textIds[i] = new short[length];
                for (int j = 0; j < this.textIds[i].length; j++) {
                    this.textIds[i][j] = dis.readShort();
                }
                String stringListName = dis.readUTF();
                this.textNames[i] = stringListName;
                short bigLength = dis.readShort();
                this.textStrings[i] = new String[bigLength];
                this.textData[i] = new short[bigLength][];
                for (int j = 0; j < this.textData[i].length; j++) {
                    length = dis.readShort();
                    this.textData[i][j] = new short[length];
                    for (int k = 0; k < this.textData[i][j].length; k++) {
                        this.textData[i][j][k] = dis.readShort();
                    }
                    String text = dis.readUTF();
                    this.textStrings[i][j] = text;
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除文字包三级表
     */
    private void clearAddress() {
        if (this.textPositions != null) {
            for (int i = 0; i < this.textPositions.length; i++) {
                this.textPositions[i] = -1;
            }
        }
    }

    /**
     * 读取关卡资源
     *
     */
    protected final void loadLevel() {
        // The order matters. sortedSpriteIds needs the tables from loadHeader, and loadActorData
        // binds actors to actorTable and brains, so both must exist first.
        this.tileMap = TileMap.load(resourcePrefix + resourceNames[1], map_Index,
                maxTile, screenWidth, screenHeight);

        // levelSpriteIds lists, in ascending order, the distinct sprite set ids this map uses, and
        // it is what SpriteSet.load receives.
        this.levelSpriteIds = this.sortedSpriteIds(map_Index);

        this.actorTable = SpriteSet.load(resourcePrefix + resourceNames[3],
                levelSpriteIds);

        this.brains = SpriteLoader.loadSprites(resourcePrefix + resourceNames[4],
                map_Index);
        loadTextTable();
        loadColorTable();
        loadStrings();
        loadActorData();
    }

    /**
     * 由关卡的精灵映射表生成按编号排序的精灵图编号表
     */
    private int[] sortedSpriteIds(int id) {

        // A bitmap with one bit per sprite id up to maxActor, so a duplicate id is counted once.
        // Example: mapSpriteIds [5, -1, 3, 5] sets bits 3 and 5, skips -1, and gives [3, 5]. With
        // maxActor 100 the bitmap is 100 / 64 + 1 = 2 longs.
        long[] usedBits = new long[this.maxActor / 64 + 1];
        int usedCount = 0;
        // 用位图标记用到的精灵图
        for (int i = this.mapSpriteIds[id].length - 1; i >= 0; i--) {
            short spriteId = this.mapSpriteIds[id][i];
            if (spriteId != -1 && (usedBits[spriteId / 64] & (1L << (spriteId % 64))) == 0) {
                usedCount++;
                usedBits[spriteId / 64] |= 1L << (spriteId % 64);
            }
        }
        int[] results = new int[usedCount];
        int next = 0;
        // 扫描位图
        for (int i = 0; i < this.maxActor; i++) {
            if ((usedBits[i / 64] & (1L << (i % 64))) != 0) {
                results[next++] = i;
            }
        }
        return results;
    }

    /**
     * 读取角色精灵图列表文件.
     */
    private void loadActorData() {
        DataInputStream dis = null;
        try {
            // The map's block starts mapOffsets[map_Index] bytes into the file. After the string
            // table index, three fields the engine does not keep are skipped. Then come the actor
            // count and count + 1 int offsets that give each record's byte length.
            dis = ScrollWindow.openStream(resourcePrefix + resourceNames[2]);
            // 先要找到位置！
            dis.skip(mapOffsets[this.map_Index]);
            // 文字包索引
            stringList_index = dis.readShort();
            dis.readShort();
            dis.readInt();
            dis.readShort();
            short actorNum = dis.readShort();
            // 读精灵分割信息！
            int[] actorLookUpTable = new int[actorNum + 1];
            for (int i = 0; i < actorLookUpTable.length; i++) {
                actorLookUpTable[i] = dis.readInt();
            }
            // 开始读精灵
            short[][] actorDatas = new short[actorNum][];
            for (int i = 0; i < actorDatas.length; i++) {
                // The byte span divided by 2 gives the record's short count: offsets 40 and 50
                // mean 5 shorts.
                actorDatas[i] = new short[(actorLookUpTable[i + 1] - actorLookUpTable[i]) >> 1];
                for (int j = 0; j < actorDatas[i].length; j++) {
                    actorDatas[i][j] = dis.readShort();
                }
            }
            // 加载了精灵！
            this.loadActors(actorDatas);
            // 然后是触发器
            loadTriggers(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载触发器.
     */
    private void loadTriggers(DataInputStream dis) throws IOException {
        // Layout: a byte trigger count; per trigger, a short id and a byte entry count; per entry,
        // a short id and a byte group count followed by that many 9-byte groups. A count of 2
        // therefore means 18 bytes.
        this.triggerCount = dis.readByte();
        this.triggerIds = new short[this.triggerCount];
        this.triggerEntryCounts = new byte[this.triggerCount];
        this.triggerEntryIds = new short[this.triggerCount][];
        this.triggerEntryData = new byte[this.triggerCount][][];
        for (int i = 0; i < triggerCount; i++) {
            triggerIds[i] = dis.readShort();
            byte entryCount = dis.readByte();
            triggerEntryCounts[i] = entryCount;
            triggerEntryIds[i] = new short[entryCount];
            triggerEntryData[i] = new byte[entryCount][];
            for (int j = 0; j < entryCount; j++) {
                triggerEntryIds[i][j] = dis.readShort();
                short length = dis.readByte();
                length *= 9;
                triggerEntryData[i][j] = new byte[length];
                dis.read(triggerEntryData[i][j]);
            }
        }
    }

    /**
     * 读出全局触发器
     */
    public final void loadEventTable() {
        DataInputStream dis = null;
        try {
            // 初始化
            for (int i = 0; i < 256; i++) {
                // Every var and event is reset to -1 first, so any the file omits end up unlisted
                // instead of keeping values from an earlier table.
                this.varClearModes[i] = -1;
            }
            for (int i = 0; i < 256; i++) {
                this.eventLock[i] = -1;
            }
            // Layout: a short count of var entries, each an id byte and a clear-mode byte. Then a
            // short count of event entries, each an id byte, a lock byte, and two UTF texts
            // followed by data skipped below.
            dis = ScrollWindow.openStream(resourcePrefix + resourceNames[7]);
            // 读取变量锁
            short eventLock_len = dis.readShort();
            for (int i = 0; i < eventLock_len; i++) {
                // Ids are read as unsigned bytes, 0..255, so they always index within the 256-slot
                // tables.
                int varId = dis.readByte() & 0x000000ff;
                this.varClearModes[varId] = dis.readByte();
            }
            // 读取事件锁及其文本
            eventLock_len = dis.readShort();
            for (int i = 0; i < eventLock_len; i++) {
                int eventId = dis.readByte() & 0x000000ff;
                this.eventLock[eventId] = dis.readByte();
                // 前文本
                this.eventString[eventId << 1] = dis.readUTF();
                // 后文本
                this.eventString[(eventId << 1) + 1] = dis.readUTF();
                // The next two strings and the four optional blocks are read only to keep the
                // stream aligned with the next event. A flag byte equal to 1 is followed by 5, 5,
                // 4 and 4 bytes respectively.
                dis.readUTF();
                dis.readUTF();
                if (dis.readByte() == 1)
                    dis.skipBytes(5);
                if (dis.readByte() == 1)
                    dis.skipBytes(5);
                if (dis.readByte() == 1)
                    dis.skipBytes(4);
                if (dis.readByte() == 1)
                    dis.skipBytes(4);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void loadHeader() {
        DataInputStream dis = null;
        try {
            dis = ScrollWindow.openStream(resourcePrefix + resourceNames[0]);

            // Layout: map count, count + 1 int offsets, width, height, a skipped short, default
            // sprite index, sprite set total, tile total, another skipped short, and each map's
            // sprite id list. Last comes a byte count of actor definitions, each 7 bytes: a short
            // id, a short type, then kind, level and group bytes.
            this.mapsTotalNum = dis.readByte();
            this.mapOffsets = new int[this.mapsTotalNum + 1];
            for (int i = 0; i < mapOffsets.length; i++) {
                mapOffsets[i] = dis.readInt();
            }
            // 层长宽
            this.mapFullWidth = dis.readShort();
            this.mapFullHight = dis.readShort();
            dis.readShort();
            // 默认精灵集id
            this.defaultSpriteIndex = dis.readShort();
            // 精灵总数
            this.maxActor = dis.readShort();
            // actorTable is only created here when none exists. loadLevel later replaces it with
            // the sets that SpriteSet.load returns.
            if (this.actorTable == null) {
                this.actorTable = new SpriteSet[this.maxActor];
            }
            // 背景图总数
            this.maxTile = dis.readShort();
            dis.readShort();

            // 每个关卡的精灵映射表
            this.mapSpriteIds = new short[this.mapsTotalNum][];
            for (int i = 0; i < this.mapsTotalNum; i++) {
                this.mapSpriteIds[i] = new short[dis.readShort()];
                for (int j = 0; j < this.mapSpriteIds[i].length; j++) {
                    this.mapSpriteIds[i][j] = dis.readShort();
                }
            }
            // 角色数据 精灵数个
            this.spriteCount = dis.readByte();
            this.spriteIds = new short[this.spriteCount];
            // 角色类型
            this.actorTypes = new short[this.spriteCount];
            this.actorKinds = new byte[this.spriteCount];
            this.actorLevels = new byte[this.spriteCount];
            this.actorGroups = new byte[this.spriteCount];
            for (int i = 0; i < this.spriteCount; i++) {
                this.spriteIds[i] = dis.readShort();
                this.actorTypes[i] = dis.readShort();
                this.actorKinds[i] = dis.readByte();
                this.actorLevels[i] = dis.readByte();
                this.actorGroups[i] = dis.readByte();
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 场景存档数据
        this.sceneDatas = new byte[mapsTotalNum][];
    }

    /**
     * 释放地图资源
     */
    protected final void unloadLevel() {
        // Drops everything loadLevel built but keeps the header tables, so loadLevel can run again
        // for another map_Index without reloading the header.
        if (this.tileMap != null) {
            this.tileMap.release();
            this.tileMap = null;
        }
        // Each sprite set releases its data before its reference is dropped.
        if (this.actorTable != null) {
            for (int i = 0; i < this.actorTable.length; i++) {
                if (this.actorTable[i] != null) {
                    this.actorTable[i].releaseData();
                    this.actorTable[i] = null;
                }
            }
            this.actorTable = null;
        }
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; i++) {
                if (this.actors[i] != null) {
                    this.actors[i] = null;
                }
            }

            this.actors = null;
        }
        if (this.brains != null) {
            this.brains = null;
        }

        this.triggerIds = null;
        this.triggerEntryCounts = null;
        this.triggerEntryIds = null;
        this.triggerEntryData = null;
        this.text = null;

    }

    /**
     * 绘制游戏中文字包控件中的文字.
     *
     * @return 区域写满时下一个要绘制的字符位置，文本结束时返回-1
     */
    public final int drawText(Canvas2 canvas2, String text,
                                  short[] color_use, short startAdrs, int stringnumber_x,
                                  int charCount, int x, int y, int width, int height, int skipNum) {
        // 控制码: 0 换行, 2 改变颜色, 3 恢复白色
        int nowX = x;
        int nowY = y;
        // Starting at index 0 resets the colour to white. A continuation uses the string_color
        // saved by the call that stopped mid-text, so a colour change carries over to the next
        // page.
        if (stringnumber_x == 0) {
            canvas2.setColor(0xffffff);
        } else {
            canvas2.setColor(string_color);
        }
        for (int i = stringnumber_x; i < stringnumber_x + charCount; i++) {
            boolean next = false;
            // color_use is read in triples {text position, code, argument}, and the position minus
            // startAdrs is compared with i. Code 2 takes colorTable[argument][0] as the index into
            // color_list.
            for (int j = 0; j < color_use.length; j += 3) {
                if (i == (color_use[j] - startAdrs)) {
                    switch (color_use[j + 1]) {
                        case 0:
                            next = true;
                            break;
                        case 2:
                            canvas2
                                    .setColor(color_list[this.colorTable[color_use[j+2]][0]]);
                            break;
                        case 3:
                            canvas2.setColor(0xffffff);
                            break;
                        default:
                            break;
                    }
                }
            }
            char singleChar = text.charAt(i);

            // A line wraps on code 0, or when the glyph would cross the right edge. Each glyph
            // advances charWidth + 1, so with 10-pixel glyphs and width 100 the ninth glyph ends
            // at 98 and the tenth, which would end at 109, wraps.
            if (next
                    || (nowX + Canvas2.charWidth(singleChar) > x
                    + width)) {
                // 重置列坐标
                nowX = x;
                // 行下移
                nowY += (Canvas2.getFontHeight() + 3);

                // Lines are fontHeight + 3 apart. When the next line would not fit, the colour is
                // saved and the current index is returned, so the caller can resume drawing from
                // it.
                if (nowY + Canvas2.getFontHeight() > y + height) {
                    this.string_color = canvas2.getColor();
                    return i;
                }
            }

            // 黑色描边
            int colorTemp = canvas2.getColor();
            // The glyph is drawn in black one pixel to the right, left, down and up, then in its
            // own colour on top, which gives a one-pixel outline.
            canvas2.setColor(0x000000);
            canvas2.drawChar(singleChar, nowX + 1, nowY, Graphics.LEFT
                    | Graphics.TOP);
            canvas2.drawChar(singleChar, nowX - 1, nowY, Graphics.LEFT
                    | Graphics.TOP);
            canvas2.drawChar(singleChar, nowX, nowY + 1, Graphics.LEFT
                    | Graphics.TOP);
            canvas2.drawChar(singleChar, nowX, nowY - 1, Graphics.LEFT
                    | Graphics.TOP);
            canvas2.setColor(colorTemp);
            canvas2.drawChar(singleChar, nowX, nowY, Graphics.LEFT
                    | Graphics.TOP);
            // 列坐标右移
            nowX += Canvas2
                    .charWidth(singleChar) + 1;

            // 末尾终结符
            if (i == (text.length() - 1)) {
                return -1;
            }
        }
        // The whole range fitted without reaching the last character, so the caller continues from
        // this index.
        return stringnumber_x + charCount;
    }

    /** 存档 */
    public final void saveScene(int sceneID) {
        // Only actors with status flag 32 are written, in array order, and the bytes replace the
        // slot for sceneID. loadScene depends on the same actors carrying that flag in the same
        // order.
        try {
            if (sceneDatas == null) {
                TextScroller
                        .logInfo("Engine.saveSceneSaveData() - sceneDatas is null!");
                return;
            }
            if (sceneID < 0 || sceneID >= sceneDatas.length) {
                TextScroller
                        .logInfo("Engine.saveSceneSaveData() - sceneID is illegal!");
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Actor actor = null;
            for (int i = 0; i < actors.length; i++) {
                actor = actors[i];
                // 状态标志32表示需要存档
                if (actor != null && actor.hasStatusFlags(32)) {
                    actor.save(dos);
                    TextScroller
                            .logError("Engine.saveSceneSaveData()-actorID=" + i
                                    + ",save!");
                } else {
                    TextScroller
                            .logError("Engine.saveSceneSaveData()-actorID=" + i
                                    + ",unsave!");
                }
            }
            byte[] sceneData;
            sceneData = baos.toByteArray();
            sceneDatas[sceneID] = null;
            sceneDatas[sceneID] = sceneData;
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.saveSceneSaveData()-" + e.toString());
        }
    }

    /** 读档 */
    public final void loadScene(int SceneID) {
        if (sceneDatas == null) {
            TextScroller
                    .logInfo("Engine.loadSceneSaveData() - sceneDatas is null!sceneID="
                            + SceneID + ".");
            return;
        }
        if (SceneID < 0 || SceneID >= sceneDatas.length) {
            TextScroller
                    .logInfo("Engine.loadSceneSaveData() - sceneID is illegal!sceneID="
                            + SceneID + ".");
            return;
        }
        if (sceneDatas[SceneID] == null) {
            TextScroller
                    .logInfo("Engine.loadSceneSaveData() - scene data is null!sceneID="
                            + SceneID + ".");
            return;
        }
        try {
            // Actors read their state back in the order saveScene wrote it.
            byte[] sceneData = sceneDatas[SceneID];
            ByteArrayInputStream bais = new ByteArrayInputStream(sceneData);
            DataInputStream dis = new DataInputStream(bais);
            Actor actor = null;
            for (int i = 0; i < actors.length; i++) {
                actor = actors[i];
                if (actor != null && actor.hasStatusFlags(32)) {
                    actor.load(dis);
                }
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
            TextScroller.logInfo("Engine.loadSceneSaveData()-" + e.toString());
        }
    }

    /** 清除场景存档数据 */
    public final void clearSceneSave(int SceneID) {
        if (sceneDatas == null) {
            TextScroller
                    .logInfo("Engine.clearSceneSaveData() - sceneDatas is null!sceneID="
                            + SceneID + ".");
            return;
        }
        if (SceneID < 0 || SceneID >= sceneDatas.length) {
            TextScroller
                    .logInfo("Engine.clearSceneSaveData() - sceneID is illegal!sceneID="
                            + SceneID + ".");
            return;
        }
        // After this, loadScene for the same id logs a message and returns without touching any
        // actor.
        sceneDatas[SceneID] = null;
        TextScroller.logError("Engine.clearSceneSaveData()-sceneID=" + SceneID
                + ".");
    }

    /** 返回保存的游戏场景数据 */
    public final byte[][] getSceneSaves() {
        // Returns the engine's own array, so writes through it change the stored saves.
        return sceneDatas;
    }

    /** 设置游戏当前所有场景数据 */
    public final void setSceneSaves(byte[][] saveData) {
        // The new array's length decides which scene ids saveScene, loadScene and clearSceneSave
        // accept.
        this.sceneDatas = saveData;
    }

    public static void writeRecord(String recordName, int recordID,
                                   byte[] recordData) throws RecordStoreException {
        // RMS record ids start at 1, so one-byte filler records are added until the store has
        // recordID records, and then that record is overwritten. Example: an empty store with
        // recordID 3 gets records 1, 2 and 3 added, and record 3 is then replaced.
        RecordStore rs = RecordStore.openRecordStore(recordName, true);
        while (recordID > rs.getNumRecords()) {
            rs.addRecord(new byte[]{0}, 0, 1);
        }
        rs.setRecord(recordID, recordData, 0, recordData.length);
        rs.closeRecordStore();
    }

    public static byte[] readRecord(String recordStoreName, int recordID) throws RecordStoreException {
        byte[] recordData = null;
        // Opened without create, so a missing store throws RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
        recordData = rs.getRecord(recordID);
        rs.closeRecordStore();
        return recordData;
    }

    /*
     * 判断文件是否存在
     */
    public final boolean hasRecord(String recordName, int recordID) {
        try {
            boolean found = false;
            // Listing the stores first means a store that does not exist is never opened. The id
            // must then lie in 1..getNumRecords. Any RecordStoreException gives false.
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].equals(recordName)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            if ((recordID <= 0) || (recordID > rs.getNumRecords())) {
                rs.closeRecordStore();
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
        }
        return false;
    }

    /**
     * 获取默认精灵集
     */
    public final SpriteSet getDefaultSprite() {
        // A negative default index means there is no default sprite set.
        return this.defaultSpriteIndex < 0 ? null
                : getSprite(this.defaultSpriteIndex);
    }

    /**
     * 关闭离屏缓冲（参数不起作用）
     */
    public final void disableOffscreenBuffer(boolean flag) {
        useOffscreenBuffer = false;
    }

    /**
     * 读取游戏文字包文件！
     */
    private void loadStrings() {
        // Layout: a short table count, count + 1 int offsets, then the string tables. The skip is
        // applied after the offsets are read, so offsets count from the end of that header. When
        // stringList_index is negative, the first table right after the offsets is read.
        DataInputStream dis = null;
        try {
            dis = ScrollWindow.openStream(resourcePrefix
                    + resourceNames[5]);
            // 先要找到位置！
            short mapNum = dis.readShort();
            int[] offsets = new int[mapNum + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            if (this.stringList_index >= 0) {
                dis.skip(offsets[this.stringList_index]);
            }
            // Each table is a short count followed by that many UTF strings.
            this.text = new String[dis.readShort()];
            for (int i = 0; i < this.text.length; i++) {
                this.text[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
