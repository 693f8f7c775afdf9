/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * through MIDP 2.0 Graphics: pixels and translucent fills become images made with
 * Image.createRGBImage, because the emulator's drawRGB ignores alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        // The format argument is ignored here, and every pixel is read as ARGB
                        // 4444, whereas the Nokia API also takes other pixel formats.
                        int c = ((p >> 12 & 15) * 0x11) << 24 | ((p >> 8 & 15) * 0x11) << 16
                                | ((p >> 4 & 15) * 0x11) << 8 | (p & 15) * 0x11;
                        argb[row * width + col] = transparency ? c : c | 0xFF000000;
                    }
                }
                g.drawRegion(Image.createRGBImage(argb, width, height, true), 0, 0, width, height,
                        transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    x1 = Math.min(x1, xPoints[i] + xOffset);
                    x2 = Math.max(x2, xPoints[i] + xOffset);
                    y1 = Math.min(y1, yPoints[i] + yOffset);
                    y2 = Math.max(y2, yPoints[i] + yOffset);
                }
                // The Nokia fillPolygon fills the polygon's own shape, but this stub fills its
                // whole bounding box.
                if (x2 <= x1 || y2 <= y1) {
                    return;
                }
                int[] argb = new int[(x2 - x1) * (y2 - y1)];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = argbColor;
                }
                g.drawImage(Image.createRGBImage(argb, x2 - x1, y2 - y1, true), x1, y1, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    /** Turns a Nokia manipulation into the MIDP transform that gives the same picture. */
    private static int transform(int manipulation) {
        switch (manipulation) {
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case 0x2000:
                return Sprite.TRANS_MIRROR;
            case 0x4000:
                return Sprite.TRANS_MIRROR_ROT180;
            case 0x2000 + 90:
                return Sprite.TRANS_MIRROR_ROT90;
            case 0x2000 + 270:
                return Sprite.TRANS_MIRROR_ROT270;
            // The Nokia API combines manipulations bit by bit, but any value not listed here, such
            // as a flip together with 180, draws untransformed in this stub.
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
