package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import app.actor.Actor;
import app.actor2.ActionQueue;
import app.actor2.Breakable;
import app.actor2.Chaser;
import app.actor2.Cursor;
import app.actor2.Enemy;
import app.actor2.Hero;
import app.actor2.Projectile;
import app.actor2.Trigger;
import app.actor2.Turret;
import app.actor2.Unit;
import app.core.GameEngine;
import app.core.KeyState;
import app.graphics.Canvas2;
import app.menu.GameMenuScreen;
import app.menu.HudPanel;
import app.menu.MainMenuScreen;
import app.menu.TradeScreen;
import app.render.TileMap;
import app.splash.GameView;
import app.tilemap.PlacedTile;
import app.util.TrigUtil;

/**
 * The game: scene flow (title menu, loading, play, in-game menu, shop, save dialog), level
 * loading, the hero's keys, the actor services the actors call back into, screen effects, sound
 * effects and the two save slots.
 *
 * Scene 0 is "none", so the first setScene does not leave a real scene.
 */
public class GameCanvas extends GameEngine implements GameView {

    private static final byte sceneMainMenu = 1;
    private static final byte sceneLoading = 2;
    private static final byte scenePlay = 3;
    private static final byte sceneGameMenu = 4;
    private static final byte sceneShop = 5;
    private static final byte sceneSave = 6;

    /** RMS store of the two save slots, records 1 and 2 */
    private static final String storeName = "ARPG_GAME";

    /** Key mask of each rotation: 0 = -x (left), 1 = +x (right), 2 = -y (up), 3 = +y (down). */
    private static final int[] dirMasks = {4, 8, 1, 2};

    /** Sound effect ids in use: attack miss/hit pairs 2/5 and 8/9, menu tab 6, menu closed 7. */
    private static final byte[] sfxIds = {2, 5, 6, 7, 8, 9};

    /** The in-game HUD and message queues. Exists while a level is loaded. */
    public HudPanel scene;

    /** Number of valid actors slots, 0 when no level is loaded. */
    public int nearActorCount;

    /** Actor index whose HP bar the HUD draws, or -1. */
    public short hpBarActor = -1;

    /** Summary of each save slot, shared with the title menu's save menu. */
    public long[] saveTimes = new long[2];
    public byte[] saveLevels = new byte[2];
    public String[] saveNames = new String[]{"", ""};

    /** Loading percentage shown by the loading screen. */
    private byte progress;

    private MainMenuScreen mainMenu;
    private GameMenuScreen gameMenu;
    private TradeScreen shop;
    /** TradeScreen mode: a shop table row, or negative to sell */
    private byte shopMode;

    /** The level's own actor count. Dropped pickups go in the slots after it. */
    private int levelActorCount;
    /** Raw record words of the level's actors, by actor index (NPC words 16 and 17). */
    private Vector records = new Vector();

    /** Rest of a save being loaded: the hero's state and the scene saves, read after the level. */
    private DataInputStream saveStream;

    /** NPC talk: text package, current line, and the function run when the talk ends. */
    private boolean talking;
    private int talkPackage;
    private int talkLine;
    private int npcFunction;

    /** Fade overlay: colour, alpha 0-255 and alpha change per frame. */
    private int fadeRgb;
    private int fadeAlpha;
    private int fadeStep;

    /** Shake: amplitude in pixels, frames left, and the mode stored by frame command 13. */
    private int shakeAmp;
    private int shakeFrames;
    private byte shakeMode;

    private SoundPlayer music;
    private Player[] sfx = new Player[10];

    public GameCanvas(MIDlet m) {
        super(m, 240, 320);
        setFullScreenMode(true);
        resourceNames = new String[]{"header.dat", "map.dat", "actors.dat", "sprites.dat",
                "brains.dat", "strings.dat", "tables.dat", "events.dat", "ui.dat", "uiimg.dat",
                null, "colors.dat", "texts.dat"};
        // The keypad digits are mapped by toKeyMask itself. These give the device's arrows, fire
        // and the two soft keys the same masks as 2/8/4/6/5 and the menus' confirm and back.
        KeyState.keyCodeOne = getKeyCode(UP);
        KeyState.keyCodeTwo = getKeyCode(DOWN);
        KeyState.keyCodeThree = getKeyCode(LEFT);
        KeyState.keyCodeFour = getKeyCode(RIGHT);
        KeyState.keyCodeFive = getKeyCode(FIRE);
        KeyState.keyCodeSix = -6;
        KeyState.keyCodeSeven = -7;
    }

    /** The splash's sound prompt was answered yes. */
    public void start() {
        SoundPlayer.startAll();
    }

    /**
     * Called once by the splash when it ends: the global loads, then the title menu and the
     * engine loop. The UI layout and the tables must exist before any screen or actor is built.
     */
    public void reset() {
        TileMap.load(resourcePrefix + resourceNames[8], resourcePrefix + resourceNames[9]);
        GameData.loadTables(resourcePrefix + resourceNames[6]);
        loadHeader();
        loadEventTable();
        music = SoundPlayer.load("music.mid", false);
        // The sound prompt ran startAll before the music was loaded, so it is started here. play
        // does nothing while sound is off.
        music.play(-1, false);
        for (int i = 0; i < sfxIds.length; i++) {
            sfx[sfxIds[i]] = SoundPlayer.createPlayer("sfx" + sfxIds[i] + ".mid");
        }
        setScene(sceneMainMenu, true);
        start2();
    }

    public Canvas getCanvas() {
        return this;
    }

    /** Pausing the MIDlet forgets held keys, and during play opens the in-game menu. */
    public void hideNotify() {
        KeyState.clearState();
        if (getScene() == scenePlay) {
            setScene(sceneGameMenu, false);
        }
    }

    protected void keyPressed(int keyCode) {
        KeyState.pressRaw(KeyState.toKeyMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyState.releaseRaw(KeyState.toKeyMask(keyCode));
    }

    static void setProgress(GameCanvas g, byte pct) {
        g.progress = pct;
    }

    protected Actor createActor(short type) {
        switch (type) {
            case 0:
                // Nothing else assigns Hero.instance, and the HUD, menus and enemies read it.
                Hero.instance = new Hero();
                return Hero.instance;
            case 1:
                return new Enemy();
            case 2:
                return new Breakable();
            case 3:
                return new ActionQueue();
            case 4:
            case 5:
                // 4 is plain (a blocker or an NPC), 5 a region; Trigger tells them apart by
                // attribute 16.
                return new Trigger();
            case 6:
                return new Turret();
            case 7:
                return new Projectile();
            case 8:
                return new Cursor();
            case 9:
            case 10:
            case 11:
                // Chaser modes 1 wander, 2 straight with wrap-around, 3 flee.
                return new Chaser((byte) (type - 8));
            default:
                return null;
        }
    }

    /** Runs for every record before its actor is created, in index order. */
    protected void onActorLoaded(short actorIndex, short[] actorData) {
        records.addElement(actorData);
    }

    protected void onSceneEnter(byte id) {
        switch (id) {
            case sceneMainMenu:
                releaseLevel();
                mainMenu = new MainMenuScreen();
                mainMenu.resetEnemies();
                break;
            case sceneLoading:
                MainMenuScreen.initShare();
                progress = 0;
                new GameThread(this).start();
                break;
            case scenePlay:
                KeyState.clearState();
                break;
            case sceneGameMenu:
                gameMenu = new GameMenuScreen();
                gameMenu.load();
                break;
            case sceneShop:
                shop = new TradeScreen(shopMode);
                shop.loadItems();
                break;
            case sceneSave:
                TileMap.acquire(0, 7, -1);
                MainMenuScreen.loadSaveSlots();
                MainMenuScreen.saveSummary = "保存存档";
                break;
        }
    }

    protected void onSceneLeave(byte id) {
        switch (id) {
            case sceneMainMenu:
                mainMenu.releaseResources();
                mainMenu = null;
                break;
            case sceneLoading:
                MainMenuScreen.releaseShare();
                break;
            case sceneGameMenu:
                gameMenu.unload();
                gameMenu = null;
                break;
            case sceneShop:
                shop.release();
                shop = null;
                break;
            case sceneSave:
                TileMap.release(0, 7, -1);
                break;
        }
    }

    /**
     * Keys are latched once here, before any screen reads them. Scene switches made during the
     * frame take effect at its end.
     */
    protected void renderScene(Canvas2 g) {
        KeyState.poll();
        byte r;
        switch (getScene()) {
            case sceneMainMenu:
                r = mainMenu.handleInput();
                mainMenu.render(g);
                if (r == 1) {
                    newGame();
                    setScene(sceneLoading, false);
                } else if (r == 2) {
                    loadGame(MainMenuScreen.saveSlotIndex + 1);
                    setScene(sceneLoading, false);
                }
                break;
            case sceneLoading:
                MainMenuScreen.drawShareScreen(g, progress);
                if (progress >= 100) {
                    setScene(scenePlay, false);
                }
                break;
            case scenePlay:
                // The world stands still while an NPC talks.
                if (!talking) {
                    if (KeyState.isKeyDown(KeyState.primaryMask)) {
                        setScene(sceneGameMenu, false);
                    } else {
                        updateWorld();
                    }
                }
                drawWorld(g);
                scene.paint(g);
                if (talking) {
                    // drawText records what advanceText reads, so it comes first.
                    scene.drawText(g);
                    if (scene.advanceText()) {
                        nextTalk();
                    }
                }
                break;
            case sceneGameMenu:
                // render records the state handleInput reads, so it comes first.
                drawWorld(g);
                gameMenu.render(g);
                r = gameMenu.handleInput();
                if (r == -1) {
                    setScene(scenePlay, false);
                } else if (r == -2) {
                    setScene(sceneMainMenu, false);
                }
                break;
            case sceneShop:
                drawWorld(g);
                r = shop.handleInput();
                shop.paintScreen(g);
                if (r == 1) {
                    setScene(scenePlay, false);
                }
                break;
            case sceneSave:
                MainMenuScreen.drawSaveMenu(g);
                r = MainMenuScreen.handleSaveMenuInput();
                // 1 a filled slot, 2 an empty one: both are written. 3 is back.
                if (r == 1 || r == 2) {
                    writeSave(MainMenuScreen.saveSlotIndex + 1);
                }
                if (r != 0) {
                    setScene(scenePlay, false);
                }
                break;
        }
    }

    /**
     * One play tick: the hero's keys, the hero and every actor that is not gone (flag 128),
     * bullets, the HUD's quick slots, the camera, then the fade and shake counters.
     */
    private void updateWorld() {
        Hero hero = Hero.instance;
        int d = 0;
        while (d < 4 && !KeyState.isHeld(dirMasks[d])) {
            d++;
        }
        // The first rule that applies wins. An NPC in front takes fire instead of the attack.
        if (KeyState.isKeyDown(0x4000)) {
            if (!startTalk()) {
                hero.setPosition(20, -1);
            }
        } else if (KeyState.isKeyDown(0x10)) {
            hero.setPosition(27, -1);
        } else if (d < 4) {
            // A double tap runs (when light-foot is on), a held direction walks.
            hero.setPosition((KeyState.isDoubleTap(dirMasks[d]) ? 16 : 8) + d, d);
        } else {
            // Not 0: repeated every tick, stand would restart the idle animation.
            hero.setPosition(-1, -1);
        }

        for (int i = 0; i < nearActorCount; i++) {
            Actor a = actors[i];
            // The hero at 0 health carries flag 128 too, and still runs on into his death state.
            if (a != null && (a == hero || !a.hasStatusFlags(128))) {
                a.update();
                a.updateAnimation();
            }
        }
        Bullet.updateBullets();
        scene.tick();
        updateCamera(false);

        if (fadeStep != 0) {
            fadeAlpha += fadeStep;
            if (fadeAlpha >= 255 || fadeAlpha <= 0) {
                // A fade-out stays opaque until the next fade-in; a fade-in ends at 0.
                fadeAlpha = fadeAlpha > 0 ? 255 : 0;
                fadeStep = 0;
            }
        }
        if (shakeFrames > 0) {
            shakeFrames--;
        }
    }

    /**
     * Tiles, then actors, placed tiles and bullets sorted on world y, then the full-screen effect,
     * all offset by the shake; then the fade overlay.
     */
    private void drawWorld(Canvas2 g) {
        // Mode 13 keeps a light shake going until command 14.
        int amp = shakeFrames > 0 ? shakeAmp : (shakeMode != 0 ? 1 : 0);
        int dx = TrigUtil.randomInRange(-amp, amp + 1);
        int dy = TrigUtil.randomInRange(-amp, amp + 1);
        Graphics gr = g.getGraphics();
        gr.translate(dx, dy);
        tileMap.paintView(g, cameraX, cameraY);

        // Queue entries are (id, kind, worldX, worldY, 0): the queue sorts on its last value, then
        // the one before, so this is a depth sort on world y.
        resetEffectQueue();
        for (int i = 0; i < nearActorCount; i++) {
            Actor a = actors[i];
            if (a != null && a.hasStatusFlags(16) && inView(a.getX(), a.getY())) {
                addEffect((short) i, (byte) 0, a.getX(), a.getY(), (short) 0);
            }
        }
        for (int i = 0; i < tileMap.placements.length; i++) {
            PlacedTile p = tileMap.placements[i];
            if (inView(p.getX(), p.getY())) {
                addEffect((short) p.getIndex(), (byte) 1, p.getX(), p.getY(), (short) 0);
            }
        }
        Bullet.drawBullets();
        drawEffects(g);
        // Frame command 3's effect is placed at the screen centre, not relative to the camera.
        if (effects != null && effects.update(g, screenWidth / 2, screenHeight / 2, 0, false)) {
            effects = null;
        }
        gr.translate(-dx, -dy);

        if (fadeAlpha > 0) {
            g.setColor(fadeRgb);
            g.fillAlphaRect(0, 0, screenWidth, screenHeight, fadeAlpha);
        }
    }

    /** Roughly in view; the effect queue holds at most 256 entries. */
    private boolean inView(int x, int y) {
        return x > cameraX - 80 && x < cameraX + screenWidth + 80
                && y > cameraY - 80 && y < cameraY + screenHeight + 80;
    }

    /** Bullets are queued as kind 4, which the base switch does not draw. */
    protected void drawEffect(Canvas2 g, int id, int a, int b, int c, int kind) {
        if (kind == 4) {
            Bullet.drawBullet(g, id);
        } else {
            super.drawEffect(g, id, a, b, c, kind);
        }
    }

    /**
     * The level loader, run on the GameThread while the loading screen shows. map_Index is set,
     * and a pending save is applied once the actors exist.
     */
    void prepareLevel() {
        releaseLevel();
        loadLevel();
        nearActorCount = levelActorCount = actors.length;
        // Wave enemies (appear trigger 1) wait for the ActionQueue named by their extra 25.
        for (int i = 0; i < nearActorCount; i++) {
            if (actors[i] instanceof Enemy && actors[i].getExtra((short) 22) == 1) {
                Actor q = getActor((short) actors[i].getExtra((short) 25));
                if (q instanceof ActionQueue) {
                    ((ActionQueue) q).addAction((Enemy) actors[i]);
                }
            }
        }
        if (saveStream != null) {
            try {
                // Hero.load appends the items.
                Hero.instance.items.removeAllElements();
                Hero.instance.load(saveStream);
                byte[][] saves = getSceneSaves();
                for (int i = 0; i < saves.length; i++) {
                    int length = saveStream.readInt();
                    saves[i] = length < 0 ? null : new byte[length];
                    if (length > 0) {
                        saveStream.readFully(saves[i]);
                    }
                }
                loadScene(map_Index);
            } catch (IOException e) {
                e.printStackTrace();
            }
            GameData.rebuildSlots();
            saveStream = null;
        }
        scene = new HudPanel(Hero.instance);
        // setCameraTarget must precede any updateCamera.
        setClipBounds(0, 0, tileMap.getPixelWidth(), tileMap.getPixelHeight());
        setCameraTarget(null, false);
        setFocusActor(Hero.instance, true);
        updateFlags(false, false, true, false);
    }

    /** Drops the current level, if any, with its HUD, bullets, drops and screen effects. */
    private void releaseLevel() {
        Bullet.clearBullets();
        if (scene != null) {
            scene.release();
            scene = null;
        }
        unloadLevel();
        records.removeAllElements();
        nearActorCount = levelActorCount = 0;
        hpBarActor = -1;
        effects = null;
        talking = false;
        fadeAlpha = fadeStep = shakeFrames = shakeMode = 0;
    }

    /**
     * The first actor that blocks a at (x, y): its index, nearActorCount for the map's edge or a
     * wall (collision value 2), or -1 when the way is free. Each actor's collidesWith carries its
     * own exceptions (a running hero passes enemies, regions need flag 8, flag 8 does not block).
     */
    private int blockerAt(Actor a, int x, int y) {
        if (x < 0 || y < 0 || x >= tileMap.getPixelWidth() || y >= tileMap.getPixelHeight()
                || tileMap.getCell((byte) 2, x, y, true) == 2) {
            return nearActorCount;
        }
        for (int i = 0; i < nearActorCount; i++) {
            Actor b = actors[i];
            if (b != null && b != a && !b.hasStatusFlags(128) && b.collidesWith(a, x, y)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves a up to step pixels in dir (0 -x, 1 +x, 2 -y, 3 +y), stopping before a blocker. */
    public void moveActorDir(Actor a, short dir, short step) {
        int dx = dir == 0 ? -1 : (dir == 1 ? 1 : 0);
        int dy = dir == 2 ? -1 : (dir == 3 ? 1 : 0);
        for (int i = 0; i < step; i++) {
            int x = a.getX() + dx;
            int y = a.getY() + dy;
            if (blockerAt(a, x, y) >= 0) {
                return;
            }
            a.setX((short) x);
            a.setY((short) y);
        }
    }

    /** Moves a step pixels along an angle in degrees (0 = +x, 90 = -y), x first, then y. */
    public void moveActorAngle(Actor a, int angleDeg, int step) {
        int dx = TrigUtil.scaledCos(step, angleDeg);
        int dy = -TrigUtil.scaledSin(step, angleDeg);
        moveActorDir(a, (short) (dx < 0 ? 0 : 1), (short) Math.abs(dx));
        moveActorDir(a, (short) (dy < 0 ? 2 : 3), (short) Math.abs(dy));
    }

    /**
     * A dropped pickup becomes an actor after the level's own slots, whose indices scripts and
     * getActor rely on: in a free or finished slot, or a new one.
     */
    public void addDropGoods(Projectile p) {
        p.addStatusFlags(8 | 16);
        int i = levelActorCount;
        while (i < actors.length && actors[i] != null && !actors[i].hasStatusFlags(128)) {
            i++;
        }
        if (i == actors.length) {
            Actor[] grown = new Actor[i + 1];
            System.arraycopy(actors, 0, grown, 0, i);
            actors = grown;
        }
        actors[i] = p;
        nearActorCount = actors.length;
    }

    /** Overlay alpha 0 to 255 toward rgb; it stays until the next fade-in. */
    public void startFadeOut(int speed, int rgb) {
        fadeRgb = rgb;
        fadeAlpha = 0;
        fadeStep = 64 * speed;
    }

    /** Overlay alpha 255 to 0, then it is gone. */
    public void startFadeIn(int speed, int rgb) {
        fadeRgb = rgb;
        fadeAlpha = 255;
        fadeStep = -64 * speed;
    }

    /** Offsets the world draw by up to amplitude pixels for frames frames; (0, 0) stops. */
    public void startShake(int amplitude, int frames) {
        shakeAmp = amplitude;
        shakeFrames = frames;
    }

    /** Frame command 13: the HUD shows u's HP bar. */
    public void showHpBar(Unit u) {
        for (short i = 0; i < nearActorCount; i++) {
            if (actors[i] == u) {
                hpBarActor = i;
            }
        }
    }

    public void setShakeMode(byte mode) {
        shakeMode = mode;
    }

    /** Frame command 14 undoes command 13. */
    public void clearHpBar() {
        hpBarActor = -1;
        shakeMode = 0;
    }

    /** Plays only while the menus show sound effects on ("音效 开"), which is isSfxOn(). */
    public void playSfx(byte id) {
        if (SoundPlayer.isSfxOn() && id >= 0 && id < sfx.length && sfx[id] != null) {
            try {
                sfx[id].setMediaTime(0);
                sfx[id].start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fire while the hero faces a plain Trigger (type 4) whose record has words 16 (function) and
     * 17 (text package or -1): its talk, then its function. False when no NPC is there.
     */
    private boolean startTalk() {
        Hero hero = Hero.instance;
        int r = hero.getRotation();
        int i = blockerAt(hero, hero.getX() + (r == 0 ? -4 : (r == 1 ? 4 : 0)),
                hero.getY() + (r == 2 ? -4 : (r == 3 ? 4 : 0)));
        if (i < 0 || i >= records.size() || actors[i].getAttribute((short) 16) != 4
                || ((short[]) records.elementAt(i)).length < 18) {
            return false;
        }
        short[] words = (short[]) records.elementAt(i);
        npcFunction = words[16];
        talkPackage = words[17];
        // Word 18, where present, is a task the talk gives (state 0 to 1) or completes (to 100).
        if (words.length > 18 && words[18] >= 0) {
            setTask(words[18], (short) (getTask(words[18]) == 0 ? 1 : 100));
        }
        talkLine = -1;
        KeyState.clearState();
        nextTalk();
        return true;
    }

    /** Shows the next line of the talk; after the last one, runs the NPC's function. */
    private void nextTalk() {
        talkLine++;
        talking = talkPackage >= 0 && talkLine < textStrings[talkPackage].length;
        if (talking) {
            scene.setTextSource((byte) 0, textNames[talkPackage], textStrings[talkPackage][talkLine],
                    null, (byte) -1, textData[talkPackage][talkLine], (short) 0, false);
        } else if (npcFunction >= -1) {
            // >= 0 buys from that shop row, -1 sells.
            shopMode = (byte) npcFunction;
            setScene(sceneShop, false);
        } else if (npcFunction == -2) {
            setScene(sceneSave, false);
        }
    }

    /**
     * A task's state is mirrored into GameData's missions, which the menu's task tab lists, with
     * the event table's texts. State 100 or more is done and unlocks the book pages of its id.
     */
    protected boolean canSetTask(short id, short newValue) {
        if (getTask(id) == 0) {
            GameData.addMission(eventString[id << 1], eventString[(id << 1) + 1], (byte) id);
        }
        GameData.setMissionState((byte) id, (byte) newValue);
        if (newValue >= 100 && id < GameData.missionDone.length) {
            GameData.missionDone[id] = true;
        }
        scene.showMessage((byte) (newValue >= 100 ? 12 : getTask(id) == 0 ? 10 : 11), (byte) 1,
                eventString[id << 1], "");
        return true;
    }

    /** Fresh game state; the first map. */
    private void newGame() {
        GameData.clearAll();
        GameData.money = 0;
        clearTasks();
        for (short i = 0; i < 256; i++) {
            setVar(i, (short) 0);
        }
        setSceneSaves(new byte[getSceneSaves().length][]);
        map_Index = 0;
        saveStream = null;
    }

    /**
     * Reads save record n up to the hero's state, which prepareLevel reads once the hero exists.
     * A record that cannot be read leaves a new game.
     */
    private void loadGame(int n) {
        newGame();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord(storeName, n)));
            dis.readLong();
            dis.readByte();
            dis.readUTF();
            map_Index = dis.readByte();
            GameData.load(dis);
            loadVars(dis);
            loadTasks(dis);
            saveStream = dis;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record layout: time, realm (hero extra 17), location (string 0 of the map), map, GameData,
     * vars, tasks, the hero's state, then per map the scene save's length (-1 none) and bytes.
     */
    private void writeSave(int n) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeLong(System.currentTimeMillis());
            dos.writeByte(Hero.instance.getExtra((short) 17));
            dos.writeUTF(getString(0) == null ? "" : getString(0));
            dos.writeByte(map_Index);
            GameData.save(dos);
            saveVars(dos);
            saveTasks(dos);
            Hero.instance.save(dos);
            saveScene(map_Index);
            byte[][] saves = getSceneSaves();
            for (int i = 0; i < saves.length; i++) {
                dos.writeInt(saves[i] == null ? -1 : saves[i].length);
                if (saves[i] != null) {
                    dos.write(saves[i]);
                }
            }
            writeRecord(storeName, n, bytes.toByteArray());
            scene.showMessage((byte) 0, (byte) 0, "存档成功", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the summary of save record n (time, realm, location) for the title menu's save
     * menu. writeRecord pads lower ids with 1-byte placeholders, which read as empty.
     */
    public void readSaveSummary(byte n) {
        saveTimes[n - 1] = 0;
        saveLevels[n - 1] = 0;
        saveNames[n - 1] = "";
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord(storeName, n)));
            saveTimes[n - 1] = dis.readLong();
            saveLevels[n - 1] = dis.readByte();
            saveNames[n - 1] = dis.readUTF();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
