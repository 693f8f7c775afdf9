/*
 * Tests talking to the three kinds of NPC on the start map, buying and selling in the shop, and
 * saving at the save point then loading from the title. Each test starts its own game through the
 * Driver and reads game state by field name. The tests rely on the start map's NPCs and on actor 5
 * being the silver pickup.
 */
package game;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NPC talk, the shop (buy and sell), the save point, and loading the save from the title. */
public class NpcTest {
    private Driver d;

    @After
    public void close() throws Exception {
        if (d != null) {
            d.close();
        }
    }

    private Class<?> data() throws Exception {
        return d.cls("game.GameData");
    }

    private int money() throws Exception {
        return (Integer) d.get(data(), "money");
    }

    /** Walks onto the 碎银 placed on the map (actor 5) until it is picked up. */
    private void collectSilver() throws Exception {
        // goTo can arrive before the pickup registers, so flag 128 is polled afterwards.
        Object silver = ((Object[]) d.get("actors"))[5];
        d.goTo(d.x(silver), d.y(silver));
        d.waitFor("the silver", 3000, () -> (Boolean) d.call(silver, "hasStatusFlags", 128));
    }

    @Test
    public void eachNpcTalksThenOpensItsFunction() throws Exception {
        d = Driver.play();
        d.talkTo(d.npc(0));
        Thread.sleep(200);
        d.save("talk");
        // Read while still in scenePlay, before talkUntil advances the talk into the shop.
        assertTrue("the shop keeper's words", ((String) d.get("scene.currentText")).startsWith("客官"));
        assertTrue(d.in("scenePlay"));
        d.talkUntil("sceneShop");
        // The keeper opens the shop in mode 0, and the buyer opens the same shop scene in mode -1.
        assertEquals(0, ((Number) d.get("shopMode")).intValue());
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));

        d.talkTo(d.npc(-1));
        assertTrue(((String) d.get("scene.currentText")).contains("收购"));
        d.talkUntil("sceneShop");
        assertEquals("the buyer sells", -1, ((Number) d.get("shopMode")).intValue());
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));

        d.talkTo(d.npc(-2));
        d.talkUntil("sceneSave");
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
    }

    @Test
    public void buyingCostsMoneyAndNeedsEnough() throws Exception {
        d = Driver.play();
        Object keeper = d.npc(0);
        d.talkTo(keeper);
        d.talkUntil("sceneShop");
        d.press(d.fire);
        // With no money, fire on the list sets noMoney instead of opening the quantity panel.
        assertTrue("no money", (Boolean) d.get("shop.noMoney"));
        Thread.sleep(200);
        d.save("no-money");
        d.press(d.fire, Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        collectSilver();
        int before = money();
        d.talkTo(keeper);
        d.talkUntil("sceneShop");
        Object item = d.get("shop.selectedItem");
        // Assumes the first listed item costs no more than the collected silver.
        int price = ((Number) d.call(item, "getPrice")).intValue();
        assertTrue(price <= before);
        // Which list receives the item depends on its class, so that list's size is counted before
        // buying.
        String list = item.getClass().getSimpleName().equals("Equipment") ? "equips" : "goods";
        int owned = ((Vector<?>) d.get(data(), list)).size();
        d.press(d.fire);
        assertTrue("the quantity panel", (Boolean) d.get("shop.buying"));
        d.press(d.fire);
        assertEquals(before - price, money());
        assertEquals("the item arrived", owned + 1, ((Vector<?>) d.get(data(), list)).size());
    }

    @Test
    public void sellingPaysAQuarter() throws Exception {
        d = Driver.play();
        Object goods = d.call(d.cls("game.item.Goods"), "create", (short) 0);
        d.call(data(), "addGoods", goods);   // as if bought or found
        // Index 1 is the slot the menu tests map to key 3.
        d.call(data(), "setSlot", (byte) 1, goods);   // bound to key 3
        int price = ((Number) d.call(goods, "getPrice")).intValue();
        d.talkTo(d.npc(-1));
        d.talkUntil("sceneShop");
        Thread.sleep(200);
        d.save("sell");
        d.press(d.fire);
        assertTrue((Boolean) d.get("shop.buying"));
        d.press(d.fire);
        // Integer division: a price of 50 pays 12. The check assumes the game started with 0
        // money.
        assertEquals(price / 4, money());
        assertEquals(0, ((Vector<?>) d.get(data(), "goods")).size());
        d.waitFor("the sale notice to go", 2000, () -> !(Boolean) d.get("shop.showingBuyResult"));
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.call(d.hero(), "setExtra", (short) 1, 100);
        d.press('3');
        // An unchanged HP shows that selling also cleared the key 3 binding.
        assertEquals("the sold goods left key 3", 100, ((Number) d.call(d.hero(), "getExtra", (short) 1)).intValue());
    }

    @Test
    public void saveAtTheSavePointThenLoadFromTheTitle() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        collectSilver();   // 1000 money; a collected pickup must stay gone after loading
        d.talkTo(d.npc(-2));
        d.talkUntil("sceneSave");
        // HP is lowered by 50 before saving, so the loaded value differs from a fresh hero's.
        int x = d.x(h), y = d.y(h), hp = ((Number) d.call(h, "getExtra", (short) 1)).intValue() - 50;
        d.call(h, "setExtra", (short) 1, hp);
        d.press(d.fire);   // slot 1, empty
        d.waitFor("play", 2000, () -> d.in("scenePlay"));
        d.waitFor("the saved notice", 2000, () -> d.notices().contains("存档"));
        // Zeroed after saving, so 1000 after loading can only come from the save.
        d.set(data(), "money", 0);
        // back to the title through the in-game menu's settings
        d.press(Driver.LSK);
        d.waitFor("the menu", 2000, () -> d.in("sceneGameMenu"));
        // Left reaches the settings tab and fire opens it. Up reaches the return-to-title row,
        // fire asks, and LSK confirms.
        d.press(d.left, d.fire, d.up, d.fire, Driver.LSK);
        d.waitFor("the title", 3000, () -> d.in("sceneMainMenu"));
        d.press(d.right, d.fire);
        Class<?> m = d.cls("app.menu.MainMenuScreen");
        assertTrue("slot 1 is filled", ((boolean[]) d.get(m, "slotHasSave"))[0]);
        assertFalse(((boolean[]) d.get(m, "slotHasSave"))[1]);
        assertEquals("青石村", ((String[]) d.get("saveNames"))[0]);
        assertTrue(((String[]) d.get(m, "saveTimes"))[0].contains("年"));
        Thread.sleep(200);
        d.save("load-slot");
        d.press(d.fire);
        d.waitFor("play", 20000, () -> d.in("scenePlay"));
        Object loaded = d.hero();
        // A new hero object is created, so HP and position must come from the save.
        assertTrue(loaded != h);
        assertEquals(1000, money());
        assertTrue("the collected silver stays gone", (Boolean) d.call(((Object[]) d.get("actors"))[5], "hasStatusFlags", 128));
        assertEquals(hp, ((Number) d.call(loaded, "getExtra", (short) 1)).intValue());
        assertEquals(x, d.x(loaded));
        assertEquals(y, d.y(loaded));
    }
}
