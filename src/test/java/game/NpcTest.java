package game;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6: NPC talk, the shop (buy and sell), the save point, and loading the save from the title. */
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

    /** The NPC whose record word 16 (its function) is f: 0.. shop row, -1 buyer, -2 save point. */
    private Object npc(int f) throws Exception {
        Vector<?> records = (Vector<?>) d.get("records");
        Object[] actors = (Object[]) d.get("actors");
        for (int i = 0; i < records.size(); i++) {
            short[] w = (short[]) records.elementAt(i);
            if (w.length > 17 && w[16] == f && actors[i].getClass().getSimpleName().equals("Trigger")) {
                return actors[i];
            }
        }
        return null;
    }

    /** Walks up to the NPC from below and presses fire: its talk starts. */
    private void talkTo(Object npc) throws Exception {
        Object h = d.hero();
        d.goTo(d.x(h), d.y(npc) + 30);
        d.goTo(d.x(npc), d.y(npc) + 30);
        d.goTo(d.x(npc), d.y(npc));
        d.press(d.fire);
        d.waitFor("the talk", 2000, () -> (Boolean) d.get("talking"));
    }

    /** Confirms the talk's lines until the NPC's function opens the scene named. */
    private void talkUntil(String scene) throws Exception {
        for (int i = 0; i < 10 && !d.in(scene); i++) {
            d.press(d.fire);
        }
        d.waitFor(scene, 2000, () -> d.in(scene));
    }

    @Test
    public void eachNpcTalksThenOpensItsFunction() throws Exception {
        d = Driver.play();
        talkTo(npc(0));
        Thread.sleep(200);
        d.save("talk");
        assertTrue("the shop keeper's words", ((String) d.get("scene.currentText")).startsWith("客官"));
        assertTrue(d.in("PLAY"));
        talkUntil("SHOP");
        assertEquals(0, ((Number) d.get("shopMode")).intValue());
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("PLAY"));

        talkTo(npc(-1));
        assertTrue(((String) d.get("scene.currentText")).contains("收购"));
        talkUntil("SHOP");
        assertEquals("the buyer sells", -1, ((Number) d.get("shopMode")).intValue());
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("PLAY"));

        talkTo(npc(-2));
        talkUntil("SAVE");
        d.press(Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("PLAY"));
    }

    @Test
    public void buyingCostsMoneyAndNeedsEnough() throws Exception {
        d = Driver.play();
        Object keeper = npc(0);
        talkTo(keeper);
        talkUntil("SHOP");
        d.press(d.fire);
        assertTrue("no money", (Boolean) d.get("shop.noMoney"));
        Thread.sleep(200);
        d.save("no-money");
        d.press(d.fire, Driver.RSK);
        d.waitFor("play", 2000, () -> d.in("PLAY"));
        // the silver on the map
        Object silver = null;
        for (Object a : (Object[]) d.get("actors")) {
            if (a != null && a.getClass().getSimpleName().equals("Projectile")) {
                silver = a;
            }
        }
        d.goTo(d.x(silver), d.y(silver));
        d.waitFor("the silver", 3000, () -> money() > 0);
        int before = money();
        talkTo(keeper);
        talkUntil("SHOP");
        Object item = d.get("shop.selectedItem");
        int price = ((Number) d.call(item, "getDirection")).intValue();
        assertTrue(price <= before);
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
        int price = ((Number) d.call(goods, "getDirection")).intValue();
        talkTo(npc(-1));
        talkUntil("SHOP");
        Thread.sleep(200);
        d.save("sell");
        d.press(d.fire);
        assertTrue((Boolean) d.get("shop.buying"));
        d.press(d.fire);
        assertEquals(price / 4, money());
        assertEquals(0, ((Vector<?>) d.get(data(), "goods")).size());
    }

    @Test
    public void saveAtTheSavePointThenLoadFromTheTitle() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        talkTo(npc(-2));
        talkUntil("SAVE");
        int x = d.x(h), y = d.y(h), hp = ((Number) d.call(h, "getExtra", (short) 1)).intValue() - 50;
        d.call(h, "setExtra", (short) 1, hp);
        d.set(data(), "money", 1234);
        d.press(d.fire);   // slot 1, empty
        d.waitFor("play", 2000, () -> d.in("PLAY"));
        d.waitFor("the saved notice", 2000, () -> d.notices().contains("存档"));
        d.set(data(), "money", 0);
        // back to the title through the in-game menu's settings
        d.press(Driver.LSK);
        d.waitFor("the menu", 2000, () -> d.in("GAME_MENU"));
        d.press(d.left, d.fire, d.up, d.fire, Driver.LSK);
        d.waitFor("the title", 3000, () -> d.in("MAIN_MENU"));
        d.press(d.right, d.fire);
        Class<?> m = d.cls("app.menu.MainMenuScreen");
        assertTrue("slot 1 is filled", ((boolean[]) d.get(m, "slotHasSave"))[0]);
        assertFalse(((boolean[]) d.get(m, "slotHasSave"))[1]);
        assertEquals("青石村", ((String[]) d.get("saveNames"))[0]);
        assertTrue(((String[]) d.get(m, "saveTimes"))[0].contains("年"));
        Thread.sleep(200);
        d.save("load-slot");
        d.press(d.fire);
        d.waitFor("play", 20000, () -> d.in("PLAY"));
        Object loaded = d.hero();
        assertTrue(loaded != h);
        assertEquals(1234, money());
        assertEquals(hp, ((Number) d.call(loaded, "getExtra", (short) 1)).intValue());
        assertEquals(x, d.x(loaded));
        assertEquals(y, d.y(loaded));
    }
}
