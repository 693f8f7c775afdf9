package game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

import static org.junit.Assert.fail;

/**
 * Runs the real MIDlet in MicroEmulator's Headless launcher, in this JVM, as the README's start
 * command does: the game's classes come from MicroEmulator's MIDlet class loader (which serves
 * their resources), so they are reached here by reflection. Saves live in memory (--rms memory,
 * the Headless default) and die with the emulator.
 */
public final class Driver {
    public static final int LSK = -6, RSK = -7;
    /** Messages MicroEmulator reported (platformRequest URLs, errors) and logged throwables. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private static boolean listening;
    private static MIDlet last;

    public final int up, down, left, right, fire;
    public final ClassLoader loader;
    private final MIDlet midlet;

    public interface Check {
        boolean ok() throws Exception;
    }

    private Driver(MIDlet m) {
        midlet = m;
        loader = m.getClass().getClassLoader();
        up = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.UP);
        down = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.DOWN);
        left = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.LEFT);
        right = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.RIGHT);
        fire = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE);
    }

    /** Starts midlet.CMIDlet on a 240x320 device; the splash is showing when this returns. */
    public static Driver start() throws Exception {
        if (!listening) {
            listening = true;
            Message.addListener((level, title, text, t) -> log.add(title + ": " + text + (t != null ? " " + t : "")));
            Logger.addAppender(e -> {
                if (e.getThrowable() != null) {
                    log.add(e.getMessage() + " " + e.getThrowable());
                }
            });
        }
        log.clear();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "midlet.CMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == last || !m.getClass().getName().equals("midlet.CMIDlet")) {
            if (System.currentTimeMillis() > end) {
                fail("CMIDlet did not start; " + log);
            }
            Thread.sleep(50);
        }
        last = m;
        return new Driver(m);
    }

    /** start(), then yes to the splash's sound prompt, until the title menu is on. */
    public static Driver title() throws Exception {
        Driver d = start();
        d.waitFor("the splash's sound prompt", 10000, () -> d.isSplash() && (Boolean) d.get(d.cls("app.splash.SplashScreen"), "menuActive")
                && !(Boolean) d.get(d.cls("app.splash.SplashScreen"), "firstPhase"));
        d.press(LSK);
        d.waitFor("the title menu", 15000, () -> d.in("sceneMainMenu") && d.display().getCurrent() == d.engine());
        return d;
    }

    /** title(), then new game, until the map plays. */
    public static Driver play() throws Exception {
        Driver d = title();
        d.press(d.fire);
        d.waitFor("play after new game", 20000, () -> d.in("scenePlay"));
        return d;
    }

    /** Stops the game loop through the MIDlet's destroyApp; MicroEmulator then shows its launcher. */
    public void close() throws Exception {
        try {
            MIDletBridge.getMIDletContext(midlet).getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // already gone
        }
        Thread.sleep(200);
    }

    /** The MIDlet's display, null once it is destroyed. */
    public DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    public boolean isSplash() {
        Object c = display() == null ? null : display().getCurrent();
        return c != null && c.getClass().getName().equals("app.splash.SplashScreen");
    }

    /** Pressed until the game loop has polled it, then released until it has polled that. */
    public void press(int... codes) throws Exception {
        for (int code : codes) {
            hold(code, 0);
        }
    }

    public void hold(int code, long ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        frames(2);
        if (display() != null) {
            display().keyReleased(code);
        }
        frames(2);
    }

    /**
     * Waits until n more frames of the game loop have started (GameEngine.startTime), so a key
     * change has been latched by KeyState.poll; before the loop runs (the splash), 150 ms.
     */
    private void frames(int n) throws Exception {
        Object e = engine();
        if (e == null || display() == null || display().getCurrent() != e || !(Boolean) get(e, "running")) {
            Thread.sleep(150);
            return;
        }
        long t = (Long) get(e, "startTime");
        long end = System.currentTimeMillis() + 3000;
        for (int i = 0; i < n && System.currentTimeMillis() < end; Thread.sleep(5)) {
            long s = (Long) get(e, "startTime");
            if (s != t) {
                t = s;
                i++;
            }
        }
    }

    /** Holds a key until the check holds (or ms pass), then releases it; true if it held. */
    public boolean walk(int code, long ms, Check until) throws Exception {
        display().keyPressed(code);
        long end = System.currentTimeMillis() + ms;
        boolean ok;
        while (!(ok = until.ok()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        display().keyReleased(code);
        frames(2);
        return ok;
    }

    /** Walks the hero along x, then along y, to about (x, y), or until something blocks him. */
    public void goTo(int x, int y) throws Exception {
        goTo(x, y, () -> false);
    }

    /** goTo(x, y) that stops as soon as the check holds. */
    public void goTo(int x, int y, Check stop) throws Exception {
        Object h = hero();
        for (int axis = 0; axis < 2 && !stop.ok(); axis++) {
            boolean horizontal = axis == 0;
            int[] last = {horizontal ? x(h) : y(h)};
            long[] moved = {System.currentTimeMillis()};
            int target = horizontal ? x : y;
            if (Math.abs(last[0] - target) < 6) {
                continue;
            }
            walk(horizontal ? (x < x(h) ? left : right) : (y < y(h) ? up : down), 8000, () -> {
                int now = horizontal ? x(h) : y(h);
                if (now != last[0]) {
                    last[0] = now;
                    moved[0] = System.currentTimeMillis();
                }
                return stop.ok() || Math.abs(now - target) < 6 || System.currentTimeMillis() - moved[0] > 600;
            });
        }
    }

    /** The NPC whose record word 16 (its function) is f: 0.. shop row, -1 buyer, -2 save point. */
    public Object npc(int f) throws Exception {
        java.util.Vector<?> records = (java.util.Vector<?>) get("records");
        Object[] actors = (Object[]) get("actors");
        for (int i = 0; i < records.size(); i++) {
            short[] w = (short[]) records.elementAt(i);
            if (w.length > 17 && w[16] == f && actors[i].getClass().getSimpleName().equals("Trigger")) {
                return actors[i];
            }
        }
        return null;
    }

    /** Walks up to the NPC from below and presses fire: its talk starts. */
    public void talkTo(Object npc) throws Exception {
        Object h = hero();
        goTo(x(h), y(npc) + 30);
        goTo(x(npc), y(npc) + 30);
        goTo(x(npc), y(npc));
        press(fire);
        waitFor("the talk", 2000, () -> (Boolean) get("talking"));
    }

    /** Confirms the talk's lines until the NPC's function opens the scene named. */
    public void talkUntil(String scene) throws Exception {
        for (int i = 0; i < 10 && !in(scene); i++) {
            press(fire);
        }
        waitFor(scene, 2000, () -> in(scene));
    }

    public void waitFor(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; scene " + scene() + "; log " + log);
            }
            Thread.sleep(10);
        }
    }

    // ---- the screen ----

    public BufferedImage image() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    public int pixel(int x, int y) {
        return image().getRGB(x, y) & 0xffffff;
    }

    /** Pixels of the rectangle whose colour differs from before (a copy from snap()). */
    public int changed(int[] before, int x, int y, int w, int h) {
        int[] now = snap();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (now[j * 240 + i] != before[j * 240 + i]) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Writes the screen to target/screens/name.png, for looking at. */
    public void save(String name) throws IOException {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(image(), "png", f);
    }

    public int[] snap() {
        return image().getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** Number of distinct colours in the rectangle: 1 means blank. */
    public int colours(int x, int y, int w, int h) {
        Set<Integer> s = new HashSet<Integer>();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                s.add(pixel(i, j));
            }
        }
        return s.size();
    }

    // ---- the game's objects, by reflection ----

    /** app.actor2.Hero.instance */
    public Object hero() throws Exception {
        return get(cls("app.actor2.Hero"), "instance");
    }

    public int x(Object actor) throws Exception {
        return ((Number) call(actor, "getX")).intValue();
    }

    public int y(Object actor) throws Exception {
        return ((Number) call(actor, "getY")).intValue();
    }

    /** Texts of the HUD notices showing now, without their colour marks, '|' between them. */
    public String notices() throws Exception {
        StringBuilder b = new StringBuilder();
        Object hud = get("scene");
        for (int q = 0; hud != null && q < 2; q++) {
            for (Object e : (Object[]) get(hud, (q == 0 ? "messageQueueA" : "messageQueueB") + ".items")) {
                if (e != null) {
                    b.append(get(((Object[]) e)[0], "text")).append('|');
                }
            }
        }
        return b.toString().replaceAll("/#[^#]*#/", "");
    }

    public Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    public Object engine() throws Exception {
        return call(cls("app.core.GameEngine"), "getInstance");
    }

    public int scene() {
        try {
            return ((Number) call(engine(), "getScene")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Whether the scene is GameCanvas's constant of that name (sceneMainMenu, scenePlay, ...). */
    public boolean in(String name) throws Exception {
        return engine() != null && scene() == ((Number) get(cls("game.GameCanvas"), name)).intValue();
    }

    /** A field by name, a dotted path of them ("scene.messages"); on a Class, a static one. */
    public Object get(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            o = f.get(o instanceof Class ? null : o);
        }
        return o;
    }

    public Object get(String path) throws Exception {
        return get(engine(), path);
    }

    public void set(Object o, String name, Object value) throws Exception {
        field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
    }

    /** A method by name and argument count; on a Class, a static one. */
    public Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
