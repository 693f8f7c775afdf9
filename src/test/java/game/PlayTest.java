/*
 * Plays the start map through real key presses, from the title through moving, guarding, fighting,
 * drops and death. The helpers find actors by class and by extra 22, walk the hero toward a
 * target, and poll state against time limits. The game advances in its own frames while a test
 * waits, so each effect is checked only after it has had time to show.
 */
package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** New game, the map, the hero under the keys, combat, drops and the HUD. */
public class PlayTest {
    private Driver d;

    @After
    public void close() throws Exception {
        if (d != null) {
            d.close();
        }
    }

    private int extra(Object actor, int i) throws Exception {
        return ((Number) d.call(actor, "getExtra", (short) i)).intValue();
    }

    /**
     * The tests read mask 128 as dead, broken or collected, and mask 16 as having appeared.
     */
    private boolean flag(Object actor, int mask) throws Exception {
        return (Boolean) d.call(actor, "hasStatusFlags", mask);
    }

    /** The first of the level's actors of that class whose extra 22 (appear trigger) is as given, or -1 for any. */
    private Object actor(String simpleName, int trigger) throws Exception {
        for (Object a : (Object[]) d.get("actors")) {
            // Scans in array order and skips empty slots. Any negative trigger disables the
            // trigger match.
            if (a != null && a.getClass().getSimpleName().equals(simpleName) && (trigger < 0 || extra(a, 22) == trigger)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Grows when a drop spawns, which the crate and bandit tests use to detect the drop.
     */
    private int actorCount() throws Exception {
        return (Integer) d.get("nearActorCount");
    }

    @Test
    public void newGameShowsTheLoadingScreenThenTheMap() throws Exception {
        d = Driver.title();
        d.press(d.fire);
        d.waitFor("play", 20000, () -> d.in("scenePlay"));
        // A shareAnimTick above 0 is taken as proof that the loading screen ran.
        assertTrue("the loading screen was drawn", ((Number) d.get(d.cls("app.menu.MainMenuScreen"), "shareAnimTick")).intValue() > 0);
        Object h = d.hero();
        assertNotNull("Hero.instance is set", h);
        assertEquals(0, d.get(d.cls("game.GameData"), "money"));
        assertNotNull("the HUD", d.get("scene"));
        // Trigger 0 marks the bandit present from the start, and trigger 1 marks the wave enemy.
        assertNotNull(actor("Enemy", 0));
        assertNotNull(actor("Breakable", -1));
        d.waitFor("the HUD's HP bar", 3000, () -> d.pixel(60, 10) == 0xe02020);
        d.save("play");
        // More than three distinct colours in the map area shows tiles were drawn.
        assertTrue("the map is drawn", d.colours(0, 60, 240, 200) > 3);
    }

    @Test
    public void heroWalksAndTheCameraFollows() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        int y = d.y(h), camera = ((Number) d.get("cameraY")).intValue();
        int[] before = d.snap();
        // Stops after 120 px or 3 s, whichever comes first. The checks only need 100 px for the
        // hero and 60 px for the camera.
        d.walk(d.down, 3000, () -> d.y(h) > y + 120);
        assertTrue("the hero walked down", d.y(h) > y + 100);
        assertTrue("the camera followed", ((Number) d.get("cameraY")).intValue() > camera + 60);
        assertTrue(d.changed(before, 0, 60, 240, 200) > 1000);
        int x = d.x(h);
        d.walk(d.left, 300, () -> false);
        assertTrue("the hero walked left", d.x(h) < x);
    }

    @Test
    public void doubleTapRunsOnlyWithLightFoot() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        boolean[] ran = {false};
        doubleTap(d.down, h, ran);
        assertFalse("no run without light-foot", ran[0]);
        // light-foot is a skill the player binds to a quick slot (GameMenuTest); here it is on
        d.set(h, "lightFoot", true);
        int y = d.y(h);
        doubleTap(d.up, h, ran);
        assertTrue("a double tap runs", ran[0]);
        assertTrue(d.y(h) < y - 20);
    }

    private void doubleTap(int key, Object h, boolean[] ran) throws Exception {
        d.hold(key, 100);
        // The hold is the first tap and walk gives the second, polling direction 2 as the run. The
        // assignment records the result and ends the walk once it is true. On a timeout, ran keeps
        // the last poll's value.
        d.walk(key, 600, () -> (ran[0] = ((Number) d.call(h, "getDirection")).intValue() == 2));
    }

    @Test
    public void key0TogglesTheGuard() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        d.press('0');
        assertTrue((Boolean) d.call(h, "isGuarding"));
        d.waitFor("the guard notice", 1000, () -> d.notices().contains("护体罩开启"));
        d.press('0');
        assertFalse((Boolean) d.call(h, "isGuarding"));
        d.waitFor("the guard-off notice", 1000, () -> d.notices().contains("护体罩关闭"));
    }

    @Test
    public void breakableBreaksAndItsDropIsPickedUp() throws Exception {
        d = Driver.play();
        Object crate = actor("Breakable", -1);
        int levelActors = actorCount();
        d.goTo(d.x(crate), d.y(crate) - 40);
        // The first step comes from 40 px above, so walking down ends blocked by the crate while
        // facing it.
        d.goTo(d.x(crate), d.y(crate));   // blocked by the crate, facing it
        // Up to 30 attacks, stopping as soon as the actor count grows.
        for (int i = 0; i < 30 && actorCount() == levelActors; i++) {
            d.press(d.fire);
        }
        d.save("crate");
        assertTrue("the crate broke", flag(crate, 128) || extra(crate, 1) <= 0);
        assertTrue("it dropped something", actorCount() > levelActors);
        // Assumes the drop took the first new slot, at index levelActors.
        pickUp(levelActors);
        // drop row 1: 灵芝, 铁矿石 or 金创药, one of them
        java.util.Vector<?> goods = (java.util.Vector<?>) d.get(d.cls("game.GameData"), "goods");
        assertEquals(1, goods.size());
        String name = (String) d.get(goods.elementAt(0), "name");
        assertTrue(name, java.util.Arrays.asList("灵芝", "铁矿石", "金创药").contains(name));
        assertTrue(d.notices().contains("获得" + name + "x1"));
    }

    /** Walks onto the drop that is actor i until it is picked up. */
    private Object pickUp(int i) throws Exception {
        Object drop = ((Object[]) d.get("actors"))[i];
        // Passing the flag check stops goTo the moment the drop is collected. The wait covers a
        // pickup that lands after goTo returns.
        d.goTo(d.x(drop), d.y(drop), () -> flag(drop, 128));   // its notice shows for 30 frames only
        d.waitFor("the pick-up", 3000, () -> flag(drop, 128));
        return drop;
    }

    /** Walks to the bandit below the village wall (through the gap in it). */
    private Object toBandit() throws Exception {
        Object e = actor("Enemy", 0);
        Object h = d.hero();
        d.goTo(240, d.y(h));
        // Goes to x 240 at the hero's height, then down through the gap to y 345, then along to 40
        // px right of the bandit.
        d.goTo(240, 345);
        d.goTo(d.x(e) + 40, 345);
        return e;
    }

    /** Steps toward the enemy until next to it, then faces it and attacks if told to; until done or ms pass. */
    private void fight(Object e, long ms, boolean attack, Driver.Check done) throws Exception {
        Object h = d.hero();
        long end = System.currentTimeMillis() + ms;
        while (!done.ok() && System.currentTimeMillis() < end) {
            int dx = d.x(e) - d.x(h), dy = d.y(e) - d.y(h);
            // Moves along the larger axis. Within 20 px across and 12 px vertically it only taps
            // for 30 ms to face, then attacks. Example: dx 30, dy 5 holds right for 120 ms; dx
            // -15, dy 5 taps left, then fires.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? d.left : d.right) : (dy < 0 ? d.up : d.down);
            if (Math.abs(dx) > 20 || Math.abs(dy) > 12) {
                d.hold(key, 120);
            } else {
                d.hold(key, 30);
                if (attack) {
                    d.press(d.fire);
                }
            }
        }
    }

    @Test
    public void banditDiesAndDrops() throws Exception {
        d = Driver.play();
        Object e = toBandit();
        int levelActors = actorCount();
        StringBuilder seen = new StringBuilder();   // a drop under the hero is picked up in the fight
        // Notices are short-lived, so every poll appends them to seen.
        fight(e, 40000, true, () -> {
            seen.append(d.notices());
            return extra(e, 1) <= 0;
        });
        d.save("bandit");
        assertTrue("the bandit died", extra(e, 1) <= 0);
        d.waitFor("its drop", 3000, () -> actorCount() > levelActors);
        pickUp(levelActors);   // drop row 0: 碎银, money type 3
        assertEquals(1000, d.get(d.cls("game.GameData"), "money"));
        String n = seen.append(d.notices()).toString();
        assertTrue(n, n.contains("获得1金钱"));
    }

    @Test
    public void aHitTurnsTheHeroToTheAttackerAndPushesHimAway() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        Object e = toBandit();
        d.goTo(d.x(e) + 30, d.y(e));   // beside it, away from the wall
        // Extra 16 is the MP cap, as in the skill test, and a hit must leave it unchanged.
        int cap = extra(h, 16);
        d.call(h, "setRotation", (short) 2);   // facing up; the bandit is at his side
        int[] at = new int[2];   // where the strike found him
        d.waitFor("the bandit's strike", 20000, () -> {
            boolean hit = ((Number) d.call(h, "getDirection")).intValue() == 4;
            // Updated on every poll until direction 4 appears, so at holds the last position
            // before the strike.
            at[0] = hit ? at[0] : d.x(h);
            at[1] = hit ? at[1] : d.y(h);
            return hit;
        });
        int toward = ((Number) d.call(h, "getDirectionTo", d.x(e), d.y(e))).intValue();
        assertEquals("turned to the attacker", toward, ((Number) d.call(h, "getRotation")).intValue());
        d.waitFor("the knockback", 3000, () -> ((Number) d.call(h, "getDirection")).intValue() != 4);
        // For directions 0 and 1 the x movement counts, and for 2 and 3 the y movement. The sign
        // is flipped for 0 and 2, so a push away from the facing comes out positive. Example:
        // facing 2, moving from y 300 to 310 gives (300 - 310) * -1 = 10.
        int away = toward < 2 ? (at[0] - d.x(h)) * (toward == 0 ? -1 : 1) : (at[1] - d.y(h)) * (toward == 2 ? -1 : 1);
        assertTrue("pushed away from it", away > 0);
        assertEquals("the MP cap is untouched", cap, extra(h, 16));
    }

    @Test
    public void aSkillTakesItsMpAndHalfTheShortfallFromTheCap() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        Object palm = null;
        for (Object s : (java.util.Vector<?>) d.get(h, "items")) {
            // Keeps the last item named 烈焰掌 and binds it to slot 0, the one key 1 uses.
            palm = "烈焰掌".equals(d.get(s, "name")) ? s : palm;   // 20 MP
        }
        d.call(d.cls("game.GameData"), "setSlot", (byte) 0, palm);
        d.call(h, "setExtra", (short) 3, 10);
        int cap = extra(h, 16);
        d.press('1');
        assertEquals("the MP", 0, extra(h, 3));
        // MP 10 against a cost of 20: MP drops to 0, and the shortfall of 10 takes 10 / 2 = 5 off
        // the cap.
        assertEquals("half the shortfall of 10", cap - 5, extra(h, 16));
        d.waitFor("its notice", 1000, () -> d.notices().contains("透支施展武功"));
    }

    @Test
    public void heroDiesWhenHisHealthRunsOut() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        Object e = toBandit();
        // With HP 1, the bandit's first strike kills. fight is told not to attack.
        d.call(h, "setExtra", (short) 1, 1);   // one hit from death
        fight(e, 30000, false, () -> flag(h, 128));   // the hero would kill it first at times
        assertEquals("the bandit's strike", 0, extra(h, 1));
        // flag 128 is set; the knockback then runs on into the death state 7
        d.waitFor("the death state", 3000, () -> ((Number) d.call(h, "getDirection")).intValue() == 7);
        int x = d.x(h);
        // Holding right for half a second must leave a dead hero's x unchanged.
        d.walk(d.right, 500, () -> false);
        assertEquals("a dead hero does not walk", x, d.x(h));
    }

    @Test
    public void aWaveEnemyAppearsAndTheArenaHoldsTheCamera() throws Exception {
        d = Driver.play();
        Object wave = actor("Enemy", 1);
        // Flag 16 stays clear until the hero enters the wave enemy's zone.
        assertFalse("the wave enemy waits", flag(wave, 16));
        d.goTo(240, d.y(d.hero()));
        // Passes the wall gap at x 240, then goes down at x 250 to y 420, inside the zone.
        d.goTo(250, 345);
        d.goTo(250, 420);
        d.waitFor("the wave enemy", 3000, () -> flag(wave, 16));
        d.save("arena");
        // Once the arena holds, cameraX stays at 240 and cameraY at 320 or more.
        d.waitFor("the camera in the zone", 3000, () -> ((Number) d.get("cameraX")).intValue() == 240
                && ((Number) d.get("cameraY")).intValue() >= 320);
    }

    /** sprites.dat's hero set, loaded again at the splash: selector 1 names the body box. */
    @Test
    public void frameIntoCopiesTheBoxItsSelectorNames() throws Exception {
        d = Driver.start();
        // Index 0 is passed to load, and the first entry of the returned array is used as the hero
        // set.
        Object hero = ((Object[]) d.call(d.cls("game.sprite.SpriteSet"), "load", "/sprites.dat", new int[] {0}))[0];
        short[] box = new short[4];
        // Fills the four shorts with the box that selector 1 names for frame 0.
        d.call(hero, "getFrameInto", (byte) 1, 0, 0, box);
        assertArrayEquals("the standing hero's body box", new short[] {-13, -14, 13, 6}, box);
    }
}
