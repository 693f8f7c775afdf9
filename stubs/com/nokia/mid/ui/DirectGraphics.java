/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only the
 * members this game calls; DirectUtils returns the one implementation, drawing on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws img with a Nokia manipulation: counter-clockwise angles 90/180/270, 0x2000 flip horizontal, 0x4000 flip vertical. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws ARGB 4444 pixels (format 4444), with the same manipulations as drawImage. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    /** Fills the polygon's bounding box with an ARGB colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
