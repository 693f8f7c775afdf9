/*
 * Wraps one lcdui Graphics and routes drawing through back ends picked by static switches that
 * every instance shares. nativeMode false uses the small system font and true draws glyph by glyph
 * with BitmapFont. mode 1 uses plain MIDP calls for images and fills, while any other value uses
 * Nokia DirectGraphics. Text methods turn the anchor into a top-left corner with align, then
 * advance by charWidth.
 */
package app.graphics;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import app.font.BitmapFont;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvas2 {

    private Graphics graphics;

    /**
     * Scratch (x, y) pair that align rewrites in place; it is static, so all instances share it.
     */
    private static int[] position = new int[2];
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Indexed by the same 0 to 7 transform index as rotations; drawImageRegion passes the entry to
     * drawRegion when mode is 1.
     */
    private static int[] flipMap = new int[]{
        0, 6, 3, 5, 2, 1, 7, 4
    };

    /**
     * DirectGraphics angle or flip for each transform index: 8192 and 16384 are the horizontal and
     * vertical flips, and 8282 and 8462 are a horizontal flip plus 90 or 270.
     */
    public static final int[] rotations = new int[]{
        0, 90, 180, 270, 8192, 16384, 8282, 8462
    };
    private static boolean nativeMode;
    private static byte mode = 0;

    public Canvas2(Graphics g) {
        graphics = g;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        if (!nativeMode) {
            // Graphics.drawString rejects VCENTER, so anchors 3, 6 and 10 become their TOP forms
            // and y moves up a fixed 8 pixels; anchor 3 at y=40 draws with anchor 17 at y=32.
            switch (anchor) {
                case 3:
                    anchor = 17;
                    y -= 8;
                    break;
                case 6:
                    anchor = 20;
                    y -= 8;
                    break;
                case 10:
                    anchor = 24;
                    y -= 8;
                    break;
                default:
                    break;
            }
            graphics.drawString(text, x, y, anchor);
            return;
        }
        // Bitmap path: the whole string is aligned once, then each glyph is placed at the running
        // x.
        position[0] = x;
        position[1] = y;
        align(position, stringWidth(text), anchor);
        for (int i = 0; i < text.length(); i++) {
            BitmapFont.drawChar(graphics, text.charAt(i), position[0], position[1]);
            position[0] += charWidth(text.charAt(i));
        }
    }

    public final void drawChar(char ch, int x, int y, int anchor) {
        if (!nativeMode) {
            graphics.drawChar(ch, x, y, anchor);
            return;
        }
        position[0] = x;
        position[1] = y;
        align(position, BitmapFont.charWidth(ch), anchor);
        BitmapFont.drawChar(graphics, ch, position[0], position[1]);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Turns an anchor point into the top-left corner of a box width wide and one font height tall.
     * Bits 4, 8 and 1 pick left, right or centre; 16, 2 and 32 pick top, middle or bottom. A later
     * check wins, and unset bits keep the coordinate. Example: anchor 17, x=100, width 30 gives
     * x=85.
     */
    private static void align(int[] pos, int width, int anchor) {
        int left = pos[0];
        int top = pos[1];
        int x = left;
        int y = top;

        if ((anchor & 4) == 4) {
            x = left;
        }
        if ((anchor & 8) == 8) {
            x = left - width;
        }
        if ((anchor & 1) == 1) {
            x = left - width / 2;
        }
        if ((anchor & 16) == 16) {
            y = top;
        }
        if ((anchor & 2) == 2) {
            y = top - getFontHeight() / 2;
        }
        if ((anchor & 32) == 32) {
            y = top - getFontHeight();
        }
        pos[0] = x;
        pos[1] = y;
    }

    public static final int stringWidth(String text) {
        if (!nativeMode) {
            return font.stringWidth(text);
        }
        short width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public static final int charWidth(char ch) {
        if (!nativeMode) {
            return font.charWidth(ch);
        }
        return BitmapFont.charWidth(ch);
    }

    public static final int getFontHeight() {
        if (!nativeMode) {
            return font.getHeight();
        }
        return BitmapFont.glyphSize;
    }

    /**
     * Wraps text into a box at (x, y) of the given width, one font height per line, with '&' as a
     * forced break. dy only shifts where lines are drawn, and the return is the total line height:
     * three lines at height 12 return 36.
     */
    public final int drawWrappedText(String text, int dy, int x, int y, int width, int height, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int lineWidth = 0;
        int lineX = x;
        int lineY = y;
        int line = y;
        String lineText = null;
        int startIndex = 0;

        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            lineWidth += charWidth(text.charAt(charIndex));

            // The '&' ends the line and is not drawn; the width just added for it is discarded by
            // the reset.
            if (text.charAt(charIndex) == '&') {
                lineText = text.substring(startIndex, charIndex);
                startIndex = charIndex + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // The overflowing character is left for the next line, because stepping back makes
                // the loop revisit it with lineWidth 0. With glyphs 6 wide and width 20, "abcd"
                // reaches 24 at d, emits "abc", then d starts the next line.
                charIndex--;
                lineText = text.substring(startIndex, charIndex + 1);
                lineWidth = 0;
                startIndex = charIndex + 1;
            } else if (charIndex == text.length() - 1) {
                lineText = text.substring(startIndex, charIndex + 1);
                lineWidth = 0;
            }

            if (lineText != null) {
                // Each line is drawn clipped to the box, then the caller's clip saved above is put
                // back.
                graphics.setClip(x, y, width, height);
                if (lineY + getFontHeight() >= y || lineY < y + height) {
                    // Anchor 0 centres the line and 1 left-aligns it; other values draw nothing
                    // but still advance.
                    switch (anchor) {
                        case 0: // centered
                            lineX = x + width / 2;
                            drawString(lineText, lineX, lineY + dy, 17);
                            break;
                        case 1: // left aligned
                            drawString(lineText, lineX, lineY + dy, 20);
                            break;
                    }
                }
                line = lineY += getFontHeight();
                lineText = null;
                graphics.setClip(clipX, clipY, clipW, clipH);
            }
        }
        return line - y;
    }

    /**
     * Outlines text: each glyph is stamped in outlineColor at the four one-pixel neighbours, then
     * in fillColor on top, and the previous colour is restored.
     */
    public final void drawOutlinedString(String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        position[0] = x;
        position[1] = y;
        align(position, stringWidth(text), anchor);

        int oldColor = graphics.getColor();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!nativeMode) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch, position[0] - 1, position[1], 20);
                graphics.drawChar(ch, position[0] + 1, position[1], 20);
                graphics.drawChar(ch, position[0], position[1] - 1, 20);
                graphics.drawChar(ch, position[0], position[1] + 1, 20);
                graphics.setColor(fillColor);
                graphics.drawChar(ch, position[0], position[1], 20);
            } else {
                graphics.setColor(outlineColor);
                BitmapFont.drawChar(graphics, ch, position[0] - 1, position[1]);
                BitmapFont.drawChar(graphics, ch, position[0] + 1, position[1]);
                BitmapFont.drawChar(graphics, ch, position[0], position[1] - 1);
                BitmapFont.drawChar(graphics, ch, position[0], position[1] + 1);
                graphics.setColor(fillColor);
                BitmapFont.drawChar(graphics, ch, position[0], position[1]);
            }
            position[0] += charWidth(text.charAt(i));
        }
        graphics.setColor(oldColor);
    }

    /**
     * With mode 1 the rectangle is filled opaque and alpha is ignored; otherwise DirectGraphics
     * fills it as a polygon with an ARGB colour.
     */
    public final void fillAlphaRect(int x, int y, int width, int height, int alpha) {
        if (mode == 1) {
            graphics.fillRect(x, y, width, height);
        } else {
            int[] xPoints = new int[]{x, x + width, x + width, x};
            int[] yPoints = new int[]{y, y, y + height, y + height};
            // getColor returns 0x00RRGGBB, so adding alpha shifted into the top byte builds ARGB:
            // alpha 128 over 0x00FF00 gives 0x8000FF00.
            int color = graphics.getColor() + (alpha << 24);
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
        }
    }

    /**
     * Draws the source rectangle of img at (destX, destY) with one of eight transforms indexed as
     * in rotations, keeping the caller's clip as it was.
     */
    public final void drawImageRegion(Image img, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int anchor, int transform) {
        Graphics g = graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (mode == 1) {
            // Negative source origins clamp to 0 and the right and bottom edges stop at the image
            // size; srcX=-4, srcWidth=20 on a 64-wide image draws columns 0 to 15.
            int clampedX = srcX < 0 ? 0 : srcX;
            int clampedY = srcY < 0 ? 0 : srcY;
            int imgW = img.getWidth();
            int imgH = img.getHeight();

            if (clampedX >= 0 && clampedY >= 0 && clampedX <= imgW && clampedY <= imgH) {
                int drawSrcW = imgW < srcX + srcWidth ? imgW : srcX + srcWidth;
                int drawSrcH = imgH < srcY + srcHeight ? imgH : srcY + srcHeight;
                g.drawRegion(img, clampedX, clampedY,
                        drawSrcW - clampedX, drawSrcH - clampedY,
                        flipMap[transform], destX, destY, anchor);
            }
            return;
        } else {
            // DirectGraphics draws whole images, so the region is cut out by narrowing the clip to
            // the destination and offsetting the transformed image so that the region lands there.
            DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
            int imgW = img.getWidth();
            int imgH = img.getHeight();

            switch (transform) {
                case 0:
                    g.clipRect(destX, destY, srcWidth, srcHeight);
                    g.drawImage(img, destX - srcX, destY - srcY, anchor);
                    break;
                case 1:
                    // A 90 or 270 turn swaps the region's width and height, so the clip is
                    // srcHeight by srcWidth.
                    g.clipRect(destX, destY, srcHeight, srcWidth);
                    // After this turn, the columns right of the region (imgW - srcX - srcWidth)
                    // end up above it, so that distance becomes the vertical offset.
                    dg2.drawImage(img, destX - srcY, destY - (imgW - srcX - srcWidth), anchor, 90);
                    break;
                case 2:
                    g.clipRect(destX, destY, srcWidth, srcHeight);
                    dg2.drawImage(img, destX - (imgW - srcX - srcWidth), destY - (imgH - srcY - srcHeight), anchor, 180);
                    break;
                case 3:
                    g.clipRect(destX, destY, srcHeight, srcWidth);
                    dg2.drawImage(img, destX - (imgH - srcY - srcHeight), destY - srcX, anchor, 270);
                    break;
                case 4:
                    g.clipRect(destX, destY, srcWidth, srcHeight);
                    dg2.drawImage(img, destX - (imgW - srcX - srcWidth), destY - srcY, anchor, 8192);
                    break;
                case 5:
                    g.clipRect(destX, destY, srcWidth, srcHeight);
                    dg2.drawImage(img, destX - srcX, destY - (imgH - srcY - srcHeight), anchor, 16384);
                    break;
                case 6:
                    g.clipRect(destX, destY, srcHeight, srcWidth);
                    dg2.drawImage(img, destX - (imgH - srcY - srcHeight), destY - (imgW - srcX - srcWidth), anchor, 8282);
                    break;
                case 7:
                    g.clipRect(destX, destY, srcHeight, srcWidth);
                    dg2.drawImage(img, destX - srcY, destY - srcX, anchor, 8462);
                    break;
            }
        }
        // Restores the saved clip, since clipRect above only narrows it and would otherwise limit
        // later drawing.
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public static void setNativeMode(boolean enabled) {
        nativeMode = enabled;
    }

    public static void setMode(byte value) {
        mode = value;
    }
}
