/*
 * Tests Canvas2 on Recorder, a Graphics subclass that logs drawChar and fillRect as strings and
 * stubs colour and clip. Canvas2's mode and native-mode switches are static, so @After sets both
 * back after every test.
 */
package app.graphics;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Canvas2's modes and text calls, on a Graphics that records what reaches it. */
public class Canvas2Test {

    /** Records characters (with position, anchor and colour) and filled rectangles. */
    public static class Recorder extends Graphics {
        public final List<String> calls = new ArrayList<String>();
        /**
         * Kept so that each drawChar records the colour current at that moment, in hex.
         */
        private int color;

        public void drawChar(char ch, int x, int y, int anchor) {
            calls.add(ch + " " + x + "," + y + " " + anchor + " " + Integer.toHexString(color));
        }

        public void fillRect(int x, int y, int width, int height) {
            calls.add("fill " + x + "," + y + " " + width + "x" + height);
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        /**
         * Setting the clip is ignored, and the getters always report a full 240x320 area at the
         * origin, so nothing drawn is clipped.
         */
        public void setClip(int x, int y, int width, int height) {
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 240;
        }

        public int getClipHeight() {
            return 320;
        }
    }

    private final Recorder g = new Recorder();

    @After
    public void reset() {
        Canvas2.setNativeMode(false);
        Canvas2.setMode((byte) 0);
    }

    @Test
    public void systemFontCharsComeBackAndKeepTheirAnchor() {
        // Switching native mode on and then off must leave plain drawChar calls. The anchor
        // recorded is 17, which is HCENTER (1) plus TOP (16), and the colour is 0.
        Canvas2.setNativeMode(true);
        Canvas2.setNativeMode(false);
        new Canvas2(g).drawChar('A', 50, 10, Graphics.HCENTER | Graphics.TOP);
        assertEquals("[A 50,10 17 0]", g.calls.toString());
    }

    @Test
    public void modeOneFillsThroughGraphics() {
        Canvas2.setMode((byte) 1);
        // In mode 1 the alpha value is not used: the call reaches Graphics as a plain fillRect
        // with the same bounds.
        new Canvas2(g).fillAlphaRect(1, 2, 3, 4, 128);
        assertEquals("[fill 1,2 3x4]", g.calls.toString());
    }

    @Test
    public void emptyWrappedTextIsNoHeight() {
        // An empty string lays out no lines, so the height returned is 0.
        assertEquals(0, new Canvas2(g).drawWrappedText("", 0, 10, 30, 100, 50, 1));
    }
}
