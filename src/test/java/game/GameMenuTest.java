/*
 * Drives the in-game menu end to end by key presses on a running game, then reads the menu's and
 * GameData's fields by name to check each effect. Most tests call openMenu and then openTab, and
 * walk a sub-list with fire and the arrows. Their exact key sequences therefore depend on the
 * order of the rows and actions that the menu shows. give puts items straight into GameData before
 * a tab is opened, so the tab lists them.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The in-game menu on the left soft key, and each of its seven tabs. */
public class GameMenuTest {
    /**
     * Built by each test's first call; close checks for null in case that call threw.
     */
    private Driver d;
    /**
     * Re-read by talkToShopKeeper, because leaving the menu clears gameMenu, as the first test
     * asserts.
     */
    private Object menu;

    @After
    public void close() throws Exception {
        if (d != null) {
            d.close();
        }
    }

    private Class<?> data() throws Exception {
        return d.cls("game.GameData");
    }

    /** New game, then the left soft key. */
    private void openMenu() throws Exception {
        d = Driver.play();
        d.press(Driver.LSK);
        d.waitFor("the menu", 3000, () -> d.in("sceneGameMenu"));
        menu = d.get("gameMenu");
    }

    /** Right n times on the tab bar (left once for the last), then confirm: the tab opens. */
    private void openTab(int n) throws Exception {
        // For tabs 0 to 5 the cursor moves right n times from tab 0. For tab 6 the loop does
        // nothing and one left press goes from tab 0 to the last tab, which the check below
        // confirms. Example: n = 3 gives three rights, and n = 6 gives one left.
        for (int i = 0; i < n && n < 6; i++) {
            d.press(d.right);
        }
        if (n == 6) {
            d.press(d.left);
        }
        d.press(d.fire);
        // Fails for a tab that has nothing to show, since such a tab stays shut (see the tasks
        // test).
        assertEquals(n, ((Number) d.call(d.get(menu, "tabCursor"), "getCurrent")).intValue());
        assertTrue("the tab opened", (Boolean) d.get(menu, "menuOpen"));
    }

    private boolean is(String field) throws Exception {
        return (Boolean) d.get(menu, field);
    }

    /**
     * For Goods, n is written into maxStack, which these tests read as the stack size. For
     * Equipment, n is ignored and one piece is added. The item is returned so that tests can check
     * identity with ==.
     */
    private Object give(String cls, int id, int n) throws Exception {
        Object item = d.call(d.cls("game.item." + cls), "create", (short) id);
        if (cls.equals("Goods")) {
            d.set(item, "maxStack", (short) n);
        }
        d.call(data(), cls.equals("Goods") ? "addGoods" : "addEquip", item);
        return item;
    }

    private int extra(int i) throws Exception {
        return ((Number) d.call(d.hero(), "getExtra", (short) i)).intValue();
    }

    @Test
    public void menuFreezesTheMapAndClosesBackIntoPlay() throws Exception {
        openMenu();
        Object chaser = null;
        // Keeps the last Chaser found, and its position is compared across a one-second sleep to
        // show the map does not advance under the menu.
        for (Object a : (Object[]) d.get("actors")) {
            if (a != null && a.getClass().getSimpleName().equals("Chaser")) {
                chaser = a;
            }
        }
        int x = d.x(chaser), y = d.y(chaser);
        Thread.sleep(1000);
        assertTrue("the world stands still", d.x(chaser) == x && d.y(chaser) == y);
        d.save("menu");
        // RSK on the tab bar must return to scenePlay and release the menu object.
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        assertNull("the menu is released", d.get("gameMenu"));
        // pausing the MIDlet (pauseApp -> hideNotify) opens the menu as a pause
        org.microemu.MIDletBridge.getMIDletContext(org.microemu.MIDletBridge.getCurrentMIDlet()).getMIDletAccess().pauseApp();
        d.waitFor("the menu on pause", 2000, () -> d.in("sceneGameMenu"));
    }

    @Test
    public void statsTabShowsTheStatsWithTheirDescriptions() throws Exception {
        openMenu();
        openTab(0);
        // Polled, because the box is drawn some frames after the key press.
        d.waitFor("the description box", 3000, () -> d.pixel(20, 280) == 0xf1cb85);
        d.save("stats");
        d.press(d.down);
        assertEquals(1, ((Number) d.get(menu, "selectedStatRow")).intValue());
        // RSK inside an open tab clears menuOpen.
        d.press(Driver.RSK);
        assertFalse(is("menuOpen"));
    }

    @Test
    public void skillsTabBindsAQuickSlotThatWorksInPlay() throws Exception {
        openMenu();
        openTab(1);
        Object[] skills = (Object[]) d.get(menu, "skills");
        int lightFoot = 0;
        // Finds the first skill whose target byte is 3. The down presses then assume the cursor
        // starts at row 0 and follows the skills array order.
        while ((Byte) d.get(skills[lightFoot], "target") != 3) {
            lightFoot++;
        }
        for (int i = 0; i < lightFoot; i++) {
            d.press(d.down);
        }
        assertTrue(d.get(menu, "selectedSkill") == skills[lightFoot]);
        d.press(d.fire);   // 快捷键
        assertTrue(is("inItemMenu"));
        d.press(d.fire);
        assertTrue(is("inSlotPick"));
        d.press(d.fire);   // slot 1 (key 1)
        // slots is indexed from 0, so index 0 is the slot the test maps to key 1.
        assertTrue(((Object[]) d.get(data(), "slots"))[0] == skills[lightFoot]);
        d.press(Driver.RSK, Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.press('1');
        assertTrue("the slot turned light-foot on", (Boolean) d.get(d.hero(), "lightFoot"));
        d.waitFor("its notice", 1000, () -> d.notices().contains("轻功开启"));
    }

    @Test
    public void equipmentTabEquipsComparesUnequipsAndDiscards() throws Exception {
        openMenu();
        // Both pieces are in the bag before the tab opens, so the weapon and armour slot rows each
        // have something to pick.
        Object sword = give("Equipment", 0, 1);
        give("Equipment", 2, 1);   // armour: a second slot
        openTab(2);
        d.press(d.fire);
        assertTrue("the owned weapons", is("inEquipPick"));
        Thread.sleep(200);
        d.save("equip-pick");
        assertTrue("compared with the slot", d.get(menu, "selectedEquip") == sword);
        d.press(d.fire);   // 装备, 锻炼, 丢弃
        assertEquals(3, ((Number) d.call(d.get(menu, "actionMenu"), "getItemCount")).intValue());
        // Attack is read before equipping, so the check below is a difference of 5 whatever the
        // hero's base value.
        int attack = extra(5);
        d.press(d.fire);
        Object hero = d.hero();
        assertTrue(d.call(hero, "getEquipped", (byte) 0) == sword);
        assertEquals("青钢剑 adds its 5 attack", attack + 5, extra(5));
        // The sword has left the bag and only the armour remains, so size minus 1 is 0.
        assertEquals(0, ((Vector<?>) d.get(data(), "equips")).size() - 1);
        // Down moves to the armour slot row, then fire lists the armour, picks it, and runs 装备 as
        // the first action.
        d.press(d.down, d.fire, d.fire, d.fire);   // the armour slot: pick, 装备
        assertNotNull(d.call(hero, "getEquipped", (byte) 1));
        // Up returns to the weapon slot, where key 0 unequips directly and puts the sword back in
        // the bag.
        d.press(d.up, '0');
        assertNull("key 0 unequips", d.call(hero, "getEquipped", (byte) 0));
        assertEquals("and takes the 5 off", attack, extra(5));
        assertTrue(((Vector<?>) d.get(data(), "equips")).contains(sword));
        // Fire twice lists the weapons and opens the sword's actions, then two downs reach the
        // third action.
        d.press(d.fire, d.fire, d.down, d.down, d.fire);   // 丢弃
        assertFalse("discarded", ((Vector<?>) d.get(data(), "equips")).contains(sword));
    }

    @Test
    public void forgeTurnsMaterialsAndAWeaponIntoTheNextStage() throws Exception {
        openMenu();
        give("Equipment", 0, 1);
        give("Goods", 5, 2);   // the forge formula's ore
        openTab(2);
        // Lists the weapons, opens the sword's actions, and moves to the second action.
        d.press(d.fire, d.fire, d.down);
        d.press(d.fire);   // 锻炼
        assertTrue(is("inForge"));
        // Checked before firing, so a missing material fails here rather than as a wait timeout.
        assertTrue("materials owned", is("canForge"));
        Thread.sleep(200);
        d.save("forge");
        d.press(d.fire);
        // The result arrives over frames, so refineDone is polled for up to three seconds.
        d.waitFor("the result", 3000, () -> is("refineDone"));
        Vector<?> equips = (Vector<?>) d.get(data(), "equips");
        // The sword is replaced, not added to: one piece remains, and its index went from 0 to 1.
        assertEquals(1, equips.size());
        assertEquals("the next stage", 1, ((Number) d.call(equips.elementAt(0), "getIndex")).intValue());
        assertNull("the ore is used", d.call(data(), "findGoods", 5));
        d.press(d.fire);
        assertFalse(is("inForge"));
    }

    @Test
    public void itemsTabUsesBindsAndDiscards() throws Exception {
        openMenu();
        // HP is forced to 100 so that one use, adding 100, lands exactly on 200. The stack then
        // drops from 2 to 1.
        Object potion = give("Goods", 0, 2);   // 金创药: +100 HP
        d.call(d.hero(), "setExtra", (short) 1, 100);
        openTab(3);
        d.press(d.fire);
        assertTrue("the medicine list", is("inPillPick"));
        d.press(d.fire, d.fire);   // 使用
        assertEquals(200, extra(1));
        assertEquals(1, ((Number) d.get(potion, "maxStack")).intValue());
        // Reopens the potion's actions and takes the second row. The right press then moves to the
        // second slot, stored at index 1.
        d.press(d.fire, d.down, d.fire);   // 快捷键
        assertTrue(is("inSlotPick"));
        d.press(d.right, d.fire);   // slot 2 (key 3)
        assertTrue(((Object[]) d.get(data(), "slots"))[1] == potion);
        d.press(Driver.RSK);
        // Waits for slot picking to end before the next RSK backs further out.
        d.waitFor("the action menu to close", 1000, () -> !is("inSlotPick"));
        d.press(Driver.RSK);
        // The third action empties the goods list, taking the one potion left in the stack.
        d.press(d.fire, d.fire, d.down, d.down, d.fire);   // 丢弃
        assertEquals(0, ((Vector<?>) d.get(data(), "goods")).size());
        d.press(Driver.RSK, Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.press('3');
        // Key 3 still bound to the potion would have raised HP past 200.
        assertEquals("the discarded potion left key 3", 200, extra(1));
    }

    @Test
    public void aStageUpPillScalesMaxHpButNotTheEquipmentShare() throws Exception {
        openMenu();
        // Equipped directly to slot 2, so the maxHp read next already includes the pendant's 10.
        d.call(d.hero(), "equip", give("Equipment", 3, 1), (byte) 2);   // 玉佩: +10 max HP
        int maxHp = extra(2);
        Object pill = give("Goods", 2, 1);   // 凝元丹: stage 0 to 1
        d.set(pill, "strength", (short) 40);   // with 40 MP
        // MP (extra 3) is set to 0, so an unchanged 0 later shows the first use did nothing.
        d.call(d.hero(), "setExtra", (short) 3, 0);
        // jjValues[0] is used as the edge for stage 0. Setting extra 9 one below it makes the
        // first use fail, and setting it equal lets the second use succeed.
        int edge = ((int[]) d.get(data(), "jjValues"))[0];
        d.call(d.hero(), "setExtra", (short) 9, edge - 1);
        openTab(3);
        d.press(d.fire, d.fire, d.fire);   // 使用, below the stage's edge
        assertEquals("nothing happens", 0, extra(3));
        d.call(d.hero(), "setExtra", (short) 9, edge);
        d.press(d.fire, d.fire);   // 使用 again, at the edge
        assertEquals("the next stage", 1, extra(17));
        int factor = ((byte[]) d.get(data(), "jjFlags"))[0];
        // Only the base share of max HP is scaled by jjFlags[0], and the pendant's 10 is added
        // back unscaled. Example: maxHp 110 with factor 2 expects (110 - 10) * 2 + 10 = 210.
        assertEquals((maxHp - 10) * factor + 10, extra(2));
    }

    @Test
    public void refiningARecipeMakesPillsFromMaterials() throws Exception {
        openMenu();
        give("Goods", 3, 1);   // the recipe (特殊物品)
        give("Goods", 4, 4);   // 灵芝, two a pill
        openTab(3);
        // Right moves from the medicine list to 特殊物品, then fire opens it and picks the recipe.
        d.press(d.right, d.fire, d.fire);   // 特殊物品, the recipe, 炼制
        d.press(d.fire);
        assertTrue(is("inRefine"));
        // Four 灵芝 at two a pill allow two pills, and one right press sets the quantity to 2.
        d.press(d.right);
        assertEquals("quantity 2", 2, ((Number) d.get(menu, "refineCount")).intValue());
        Thread.sleep(200);
        d.save("refine");
        d.press(d.fire);
        d.waitFor("the result", 3000, () -> is("refineDone"));
        Object pill = d.call(data(), "findGoods", 1);
        assertNotNull(pill);
        assertEquals(2, ((Number) d.get(pill, "maxStack")).intValue());
        // Two pills at two 灵芝 each use all four, so goods 4 is gone.
        assertNull("the materials are used", d.call(data(), "findGoods", 4));
        d.press(d.fire);
        assertFalse(is("inRefine"));
    }

    /** Closes the menu, talks to the shop keeper (his talk gives, then completes, task 0), leaves his shop, reopens the menu. */
    private void talkToShopKeeper(String notice) throws Exception {
        // Each scene change is awaited before the next key, so every key reaches the intended
        // scene.
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.talkTo(d.npc(0));
        // The notice is matched as a substring, so callers may pass only its prefix.
        d.waitFor("the task notice", 2000, () -> d.notices().contains(notice));
        d.talkUntil("sceneShop");
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.press(Driver.LSK);
        d.waitFor("the menu", 3000, () -> d.in("sceneGameMenu"));
        menu = d.get("gameMenu");
    }

    @Test
    public void tasksTabListsTheTaskTheShopKeeperGives() throws Exception {
        openMenu();
        // Targets tab 4 without openTab, whose assertions would fail while the tab refuses to
        // open.
        d.press(d.right, d.right, d.right, d.right, d.fire);
        assertFalse("no missions: the tab stays shut", is("menuOpen"));
        talkToShopKeeper("任务接受初入江湖");
        openTab(4);
        assertEquals("初入江湖", ((String[]) d.get(menu, "taskNames"))[0]);
        // The mission is added at state 1, and its description stays empty until state 2.
        d.call(data(), "addMission", "后事", "//#2#//下回", (byte) 1);   // nothing shows before state 2
        assertEquals("", ((String[]) d.call(data(), "getMissionDescs"))[1]);
        Thread.sleep(200);
        d.save("tasks");
    }

    @Test
    public void bookTabPagesThroughTheBookOfADoneTask() throws Exception {
        openMenu();
        d.press(d.right, d.right, d.right, d.right, d.right, d.fire);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is captured around the press so that an exception the game only prints still
        // fails the test. The finally block restores stderr even if the press throws.
        System.setErr(new PrintStream(err, true));
        try {
            d.press(d.fire);   // confirm on the empty book list
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
        assertFalse("no book: no page list", is("inPageScroll"));
        // After backing out, right must still move the bar from tab 5 to tab 6.
        d.press(Driver.RSK, d.right);
        assertEquals("an empty book tab lets the bar move on", 6,
                ((Number) d.call(d.get(menu, "tabCursor"), "getCurrent")).intValue());
        // The first talk accepts task 0 and the second completes it, which lists its book.
        talkToShopKeeper("任务接受");
        talkToShopKeeper("任务完成初入江湖");
        assertTrue("task 0 done", ((boolean[]) d.get(data(), "missionDone"))[0]);
        openTab(5);
        assertEquals(1, ((short[]) d.get(menu, "bookIds")).length);
        d.press(d.fire);
        assertTrue(is("inPageScroll"));
        d.save("book");
        assertTrue("book row 0 spans screens", ((Number) d.get(menu, "pageCount")).intValue() > 1);
        d.press(d.right);
        assertEquals(1, ((Number) d.get(menu, "pageIndex")).intValue());
    }

    @Test
    public void settingsTabHelpSoundAndReturnToTitle() throws Exception {
        openMenu();
        Class<?> sound = d.cls("game.SoundPlayer");
        openTab(6);
        d.press(d.fire);
        assertTrue("help", is("showHelp"));
        // Holding down scrolls the help, seen as the title screen's helpScroll going negative.
        d.hold(d.down, 500);
        assertTrue((Integer) d.get(d.cls("app.menu.MainMenuScreen"), "helpScroll") < 0);
        d.press(Driver.RSK);
        assertFalse(is("showHelp"));
        // The second row turns music off. The check assumes music was on.
        d.press(d.down, d.fire);
        assertFalse("music off", (Boolean) d.call(sound, "isEnabled"));
        boolean sfxOn = (Boolean) d.call(sound, "isSfxOn");
        // Compared with its prior state, so the check holds whichever way sound effects started.
        d.press(d.down, d.fire);
        assertEquals("sound effects toggled", !sfxOn, d.call(sound, "isSfxOn"));
        d.press(d.down, d.fire);
        assertTrue("asks first", is("confirmExit"));
        d.press(Driver.RSK);
        assertFalse(is("confirmExit"));
        assertTrue(d.in("sceneGameMenu"));
        // Fire reopens the question and LSK accepts it. Returning to the title clears the level's
        // scene.
        d.press(d.fire, Driver.LSK);
        d.waitFor("the title", 3000, () -> d.in("sceneMainMenu"));
        assertNull("the level is released", d.get("scene"));
    }

    /** The menus' scroll bar, drawn at the title (which draws none) into a Graphics that records its clips. */
    @Test
    public void scrollBarIsCentredInItsTrackAndItsLastStepReachesTheBottom() throws Exception {
        d = Driver.title();
        List<int[]> clips = new ArrayList<int[]>();
        // Only setClip is overridden, so the clips the scroll bar sets are recorded in call order.
        Graphics g = new Graphics() {
            @Override
            public void setClip(int x, int y, int w, int h) {
                clips.add(new int[] {x, y, w, h});
            }
        };
        Class<?> r = d.cls("app.render.TileRenderer");
        d.call(r, "setScrollBar", (Object) new int[] {(Integer) d.call(r, "packKey", 2, 16, 0), 6, 4, 6, 4, 6, 4, 8});
        // 40 items, 10 a page, the last one current, on a track 8 wide and 100 high at (200, 40)
        d.call(r, "drawScrollBar", d.cls("app.graphics.Canvas2").getConstructor(Graphics.class).newInstance(g),
                40, 39, 10, new int[] {0, 200, 40, 8, 100});
        // Bar height is 100 * 10 / 40 = 25. The last item puts its top at 40 + 100 - 25 = 115, so
        // it ends at 140. A 6-wide bar in an 8-wide track is offset by (8 - 6) / 2 = 1, to x 201.
        assertArrayEquals("a 6-wide bar of 25, at x 201 and ending at y 140", new int[] {201, 115, 6, 25}, clips.get(0));
    }
}
