package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4: new game, the map, the hero under the keys, combat, drops and the HUD. */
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

    @Test
    public void explore() throws Exception {
        d = Driver.play();
        Object h = d.hero();
        System.out.println("hero " + d.x(h) + "," + d.y(h) + " hp " + extra(h, 1) + "/" + extra(h, 2) + " mp " + extra(h, 3) + " cam " + d.get("cameraX") + "," + d.get("cameraY"));
        d.walk(d.down, 3000, () -> d.y(h) > 280);
        System.out.println("hero " + d.x(h) + "," + d.y(h) + " cam " + d.get("cameraX") + "," + d.get("cameraY"));
        d.save("walkdown");
        d.walk(d.right, 3000, () -> d.x(h) > 232);
        d.walk(d.down, 3000, () -> d.y(h) > 400);
        System.out.println("hero " + d.x(h) + "," + d.y(h) + " cam " + d.get("cameraX") + "," + d.get("cameraY"));
        d.save("arena");
        for (int i = 0; i < 40; i++) {
            Object[] a = (Object[]) d.get("actors");
            StringBuilder b = new StringBuilder();
            for (Object o : a) {
                b.append(o == null ? "null" : o.getClass().getSimpleName() + "@" + d.x(o) + "," + d.y(o) + " hp" + extra(o, 1) + " f" + d.get(o, "flags") + " dir" + d.call(o, "getDirection")).append("; ");
            }
            System.out.println(b + " notices " + d.notices());
            Thread.sleep(250);
        }
        d.save("arena2");
    }
}
