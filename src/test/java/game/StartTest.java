/*
 * Drives the game from launch through each title menu entry, reading its fields and calling its
 * methods through the Driver by class or field name, and checking pixels and colour counts on the
 * 240 x 320 screen. Each test either starts its own Driver at the splash with start() or starts it
 * at the title menu with title(), keeps it in d, and close() shuts it after every test. Menu
 * entries are reached by pressing right, so choose(n) needs the cursor at 0 when the menu appears.
 * The last test writes a small binary layout file and loads it through TileMap.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The splash, the sound prompt and every title menu entry, from the MIDlet's start. */
public class StartTest {
    private Driver d;

    @After
    public void close() throws Exception {
        // JUnit makes a new instance for each test, so d is still null here when Driver.start or
        // Driver.title threw before assigning it.
        if (d != null) {
            d.close();
        }
    }

    private boolean sound() throws Exception {
        // Called on the SoundPlayer class rather than on an instance, so the flag is read from the
        // class itself.
        return (Boolean) d.call(d.cls("game.SoundPlayer"), "isEnabled");
    }

    private Object menu() throws Exception {
        return d.get("mainMenu");
    }

    /** From the title menu, right n times, then fire. */
    private void choose(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            d.press(d.right);
        }
        // Checks that every right press moved the cursor by exactly one, so fire lands on entry n:
        // choose(3) expects menuCursor 3.
        assertEquals(n, ((Number) d.get(menu(), "menuCursor")).intValue());
        d.press(d.fire);
    }

    @Test
    public void splashAsksForSoundThenTitleMenuShows() throws Exception {
        d = Driver.start();
        // The soft key is pressed only after the splash leaves its first phase.
        d.waitFor("the sound prompt", 10000, () -> d.isSplash() && !(Boolean) d.get(d.cls("app.splash.SplashScreen"), "firstPhase"));
        d.save("splash");
        // More than two distinct colours over the whole screen means more than a plain fill was
        // drawn.
        assertTrue("logo and prompt drawn", d.colours(0, 0, 240, 320) > 2);
        d.press(Driver.LSK);
        assertTrue("yes turns sound on", sound());
        // Requires the engine to be the display's current screen as well as the scene name.
        d.waitFor("the title menu", 15000, () -> d.in("sceneMainMenu") && d.display().getCurrent() == d.engine());
        d.waitFor("the title drawn", 3000, () -> d.colours(0, 0, 240, 320) > 3);
        d.save("title");
        int[] before = d.snap();
        // A later frame that differs from the snapshot in at least one pixel shows the title keeps
        // repainting.
        d.waitFor("the title to animate", 3000, () -> d.changed(before, 0, 0, 240, 320) > 0);
    }

    @Test
    public void noToSoundStillReachesTheTitleMenu() throws Exception {
        d = Driver.start();
        // Both menuActive and the end of firstPhase must hold before RSK is pressed.
        d.waitFor("the sound prompt", 10000, () -> d.isSplash() && (Boolean) d.get(d.cls("app.splash.SplashScreen"), "menuActive")
                && !(Boolean) d.get(d.cls("app.splash.SplashScreen"), "firstPhase"));
        d.press(Driver.RSK);
        d.waitFor("the title menu", 15000, () -> d.in("sceneMainMenu"));
        // After 300 ms in the title scene, the loop must still be running.
        Thread.sleep(300);
        assertTrue("the loop runs", (Boolean) d.get("running"));
        assertFalse(sound());
    }

    @Test
    public void loadGameShowsTwoEmptySlotsOnAFreshStore() throws Exception {
        d = Driver.title();
        Class<?> m = d.cls("app.menu.MainMenuScreen");
        choose(1);
        d.waitFor("the save menu", 3000, () -> (Boolean) d.get(menu(), "saveMenuVisible"));
        // Waits for a fixed colour at (5, 5), so the saved picture shows the save menu rather than
        // the title.
        d.waitFor("the save menu background", 3000, () -> d.pixel(5, 5) == 10533010);
        d.save("load-menu");
        // slotHasSave is read from the class and holds two slots; on a fresh store both are false.
        boolean[] has = (boolean[]) d.get(m, "slotHasSave");
        assertFalse(has[0] || has[1]);
        d.press(d.fire);
        // Fire on an empty slot keeps the save menu open and the scene unchanged.
        assertTrue("an empty slot loads nothing", (Boolean) d.get(menu(), "saveMenuVisible"));
        assertTrue(d.in("sceneMainMenu"));
        d.press(Driver.RSK);
        assertFalse((Boolean) d.get(menu(), "saveMenuVisible"));
    }

    @Test
    public void moreGamesStopsAndOpensTheUrl() throws Exception {
        d = Driver.title();
        choose(2);
        // The more-games address must show up in the text Driver.log collects.
        d.waitFor("the platform request", 5000, () -> Driver.log.toString().contains("http://gamestudio.example"));
        d.waitFor("the loop to stop", 3000, () -> !(Boolean) d.get("running"));
    }

    @Test
    public void helpScrollsAndBackCloses() throws Exception {
        d = Driver.title();
        choose(3);
        Class<?> m = d.cls("app.menu.MainMenuScreen");
        assertTrue((Boolean) d.get(menu(), "helpVisible"));
        d.waitFor("the help panel background", 3000, () -> d.pixel(2, 2) == 16050123);
        d.save("help");
        // Holding down for 1000 ms must move helpScroll below -20; the shorter 300 ms up hold only
        // has to raise it, not bring it back to 0.
        d.hold(d.down, 1000);
        int scrolled = (Integer) d.get(m, "helpScroll");
        assertTrue("down scrolls the text up", scrolled < -20);
        d.hold(d.up, 300);
        assertTrue("up scrolls back", (Integer) d.get(m, "helpScroll") > scrolled);
        d.press(Driver.RSK);
        assertFalse((Boolean) d.get(menu(), "helpVisible"));
    }

    @Test
    public void aboutShowsAndBackCloses() throws Exception {
        d = Driver.title();
        choose(4);
        assertTrue((Boolean) d.get(menu(), "aboutVisible"));
        d.waitFor("the about panel background", 3000, () -> d.pixel(2, 2) == 16050123);
        d.press(Driver.RSK);
        assertFalse((Boolean) d.get(menu(), "aboutVisible"));
        // After back, the pixel at (2, 2) must lose the panel colour, so the title has been
        // redrawn.
        d.waitFor("the title", 3000, () -> d.pixel(2, 2) != 16050123);
    }

    @Test
    public void musicTurnsOffAndOn() throws Exception {
        d = Driver.title();
        // loaded and played as the title music is, a sound of a type it cannot play is skipped
        d.call(d.call(d.cls("game.SoundPlayer"), "load", "none.ogg", false), "play", -1, false);
        assertTrue(sound());
        choose(5);
        // Entry 5 turns sound off, and fire again with the cursor still on 5 turns it back on.
        assertFalse(sound());
        d.press(d.fire);
        assertTrue(sound());
    }

    @Test
    public void soundEffectsTurnOnAndOff() throws Exception {
        d = Driver.title();
        Class<?> sp = d.cls("game.SoundPlayer");
        boolean before = (Boolean) d.call(sp, "isSfxOn");
        int[] shown = d.snap();
        choose(6);
        assertEquals(!before, d.call(sp, "isSfxOn"));
        // The pause lets the frame after the first toggle be drawn before the snapshot; toggling
        // back must then change over 100 pixels in the 120 x 50 area at (60, 240).
        Thread.sleep(200);
        int[] after = d.snap();
        d.press(d.fire);
        assertEquals(before, d.call(sp, "isSfxOn"));
        d.waitFor("the entry's on/off icon to change", 3000, () -> d.changed(after, 60, 240, 120, 50) > 100);
    }

    @Test
    public void exitAsksThenShowsThePromoThenQuits() throws Exception {
        d = Driver.title();
        d.press(d.left);
        // One left press from entry 0 wraps to entry 7.
        assertEquals("the cursor wraps to exit", 7, ((Number) d.get(menu(), "menuCursor")).intValue());
        d.press(d.fire);
        assertTrue((Boolean) d.get(menu(), "exitConfirmVisible"));
        d.waitFor("the black confirm screen", 2000, () -> d.pixel(5, 5) == 0);
        d.press(Driver.RSK);
        assertFalse("back cancels", (Boolean) d.get(menu(), "exitConfirmVisible"));
        // The first fire reopens the confirm, and the second accepts it and sets capturePending.
        d.press(d.fire, d.fire);
        assertTrue((Boolean) d.get(menu(), "capturePending"));
        // The promo is told from the black confirm screen by more than one colour and a non-black
        // centre pixel.
        d.waitFor("the more-games promo", 3000, () -> d.colours(0, 0, 240, 320) > 1 && d.pixel(120, 160) != 0);
        d.save("promo");
        d.press(Driver.RSK);
        d.waitFor("the loop to stop", 3000, () -> !(Boolean) d.get("running"));
        d.waitFor("the MIDlet to be gone", 3000, () -> d.display() == null);
        // Quitting with back must leave no http address in the log.
        assertFalse("back quits without the URL", Driver.log.toString().contains("http://"));
    }

    @Test
    public void uiLayoutWithAnEmptyCellLoads() throws Exception {
        d = Driver.start();
        // one frame entry, 20 x 10; layer 0, column 0: row 0 empty, row 1 the frame at (5, 6)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {1, 6, -1, 0, 0, 0, 20, 10, 1, 1, 2, 0, 3, 0, 5, 6}) {
            // DataOutputStream writes each value as a big-endian 16-bit short, so -1 becomes the
            // two bytes 0xFF 0xFF.
            out.writeShort(v);
        }
        // beside ui.dat, where the MIDlet's resources are served from, for this load only
        File f = new File(new File(d.loader.getResource("ui.dat").toURI()).getParentFile(), "ui-empty-cell.dat");
        Files.write(f.toPath(), bytes.toByteArray());
        Class<?> map = d.cls("app.render.TileMap");
        try {
            d.call(map, "load", "/ui-empty-cell.dat", "/uiimg.dat");
        } finally {
            // In finally, so the extra file is removed even when load throws.
            f.delete();
        }
        // cells is read from the TileMap class and keyed by row as a string.
        Hashtable<?, ?> cells = (Hashtable<?, ?>) d.get(map, "cells");
        assertEquals("only row 1 holds a frame", 1, cells.size());
        // The expected entry is -1, then 5 - 10 + 120 = 115 and 6 - 5 + 160 = 161, then 20 and 10:
        // the stored point minus half the 20 x 10 size, moved to the screen centre (120, 160).
        assertArrayEquals("its top-left on a 240 x 320 screen", new int[] {-1, 5 - 10 + 120, 6 - 5 + 160, 20, 10},
                ((int[][]) cells.get("1"))[0]);
    }
}
