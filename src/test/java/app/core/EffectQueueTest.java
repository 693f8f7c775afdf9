/*
 * Exercises GameEngine's effect queue through a small subclass whose drawEffect records each entry
 * as "id:a,b,c/kind", so one draw pass yields the queue's order as a single string. The queue is
 * static and shared, so each test calls resetEffectQueue first. From the recorded strings,
 * addEffect takes (id, kind, a, b, c).
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

import app.actor.Actor;
import app.graphics.Canvas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GameEngine's draw queue: addEffect keeps it sorted on c, then b; drawEffects hands entries back. */
public class EffectQueueTest {
    private static Engine engine;

    /**
     * createActor returns null because no actors are needed, and drawEffect only records its
     * arguments.
     */
    static class Engine extends GameEngine {
        final List<String> drawn = new ArrayList<String>();

        Engine() {
            super(null, 240, 320);
        }

        protected Actor createActor(short type) {
            return null;
        }

        protected void drawEffect(Canvas2 g, int id, int a, int b, int c, int kind) {
            drawn.add(id + ":" + a + "," + b + "," + c + "/" + kind);
        }
    }

    @BeforeClass
    public static void device() {
        // a Canvas needs a device for its UI peer
        DeviceFactory.setDevice(new J2SEDevice());
        engine = new Engine();
    }

    /**
     * The record is cleared first so the result holds one pass only; a null Canvas2 is fine
     * because the overridden drawEffect never touches it.
     */
    private static String draw() {
        engine.drawn.clear();
        engine.drawEffects(null);
        return engine.drawn.toString();
    }

    @Test
    public void entriesComeBackSortedOnCThenBWithTiesInOrder() {
        GameEngine.resetEffectQueue();
        assertEquals("[]", draw());
        engine.addEffect((short) 1, (byte) 0, (short) 7, (short) 50, (short) 20);
        engine.addEffect((short) 2, (byte) 1, (short) 7, (short) 10, (short) 30);   // after all
        engine.addEffect((short) 3, (byte) 4, (short) 7, (short) 5, (short) 10);    // new head
        engine.addEffect((short) 4, (byte) 0, (short) 7, (short) 40, (short) 20);   // before 1
        engine.addEffect((short) 5, (byte) 2, (short) 7, (short) 50, (short) 20);   // tie: after 1
        engine.addEffect((short) 6, (byte) 1, (short) -8, (short) 0, (short) 25);   // before 2
        // Sorted on c, then b: 3 (c 10) is first, then c 20 ordered by b (4 at 40, 1 at 50, 5 at
        // 50 after 1 as it came later), then 6 (c 25), then 2 (c 30).
        assertEquals("[3:7,5,10/4, 4:7,40,20/0, 1:7,50,20/0, 5:7,50,20/2, 6:-8,0,25/1, 2:7,10,30/1]", draw());
        assertEquals("drawing does not consume the queue", 6, engine.drawn.size());
        // A second pass must still see all six entries.
        draw();
        assertEquals(6, engine.drawn.size());
    }

    @Test
    public void aFullQueueDropsEntriesUntilReset() {
        GameEngine.resetEffectQueue();
        // Each entry has a smaller c than the last (255 down to 0), so every add becomes the new
        // head; the queue accepts exactly 256 and the next add returns false.
        for (int i = 0; i < 256; i++) {
            assertTrue(engine.addEffect((short) i, (byte) 0, (short) 0, (short) 0, (short) (255 - i)));
        }
        assertFalse(engine.addEffect((short) 999, (byte) 0, (short) 0, (short) 0, (short) 0));
        draw();
        assertEquals(256, engine.drawn.size());
        // The last entry added, id 255 with c 0, is drawn first.
        assertEquals("255:0,0,0/0", engine.drawn.get(0));
        GameEngine.resetEffectQueue();
        assertEquals("[]", draw());
        assertTrue(engine.addEffect((short) 9, (byte) 1, (short) 0, (short) 0, (short) 0));
        assertEquals("[9:0,0,0/1]", draw());
    }
}
