/*
 * Builds ItemText in the running MIDlet through Driver, reaching its classes by reflection from
 * the MIDlet's class loader. It draws marked-up text onto a Recorder and checks where the later
 * characters land and in what colour.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

import app.graphics.Canvas2Test.Recorder;
import game.Driver;

import static org.junit.Assert.assertEquals;

/** ItemText's markers as drawn; in the MIDlet, whose font measures the text. */
public class ItemTextTest {
    /**
     * The Driver is closed after each test so that the emulated MIDlet stops.
     */
    private Driver d;

    @After
    public void close() throws Exception {
        if (d != null) {
            d.close();
        }
    }

    @Test
    public void colourThenBreakOnOneCharacterBothApply() throws Exception {
        d = Driver.start();
        Object text = d.cls("app.menu.ItemText").getConstructor(String.class)
                .newInstance("a/#c=0xff0000#//#nl#/b/#c=0xff00#/c");
        Recorder g = new Recorder();
        Class<?> canvas = d.cls("app.graphics.Canvas2");
        d.call(text, "drawText", canvas.getConstructor(Graphics.class).newInstance(g), 10, 20, 200, 0);
        // The second line starts one pixel below the first line's font height, so a font height of
        // 14 would give y = 35.
        int next = 20 + (Integer) d.call(canvas, "getFontHeight") + 1;
        // Entry 0 is 'a'. The red colour set just before the break marker still applies to 'b'.
        // The anchor 20 is TOP (16) plus LEFT (4).
        assertEquals("b starts the second line, in red", "b 10," + next + " 20 ff0000", g.calls.get(1));
        // 'c' sits one 'b' width to the right of x 10, in the colour set by its own marker.
        assertEquals("c " + (10 + (Integer) d.call(canvas, "charWidth", 'b')) + "," + next + " 20 ff00", g.calls.get(2));
    }
}
