/*
 * Draws a text buffer line by line inside a clipped viewport, breaking at '&' and wherever the
 * running width would pass the viewport width. Once the lines outgrow the viewport height it
 * scrolls them up and trims old text from the front. All state is static; setViewport sets the
 * area drawText uses, and the log methods have empty bodies.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    private static String text = "";
    private static int scrollOffset;
    private static byte scrollState;
    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * The default viewport is 240 by 320 at the origin.
     */
    private static int clipWidth = 240;
    private static int clipHeight = 320;
    private static int trimChunk = 400;

    private TextScroller() {
    }

    public static final void logInfo(String message) {
    }

    public static final void logWarning(String message) {
    }

    public static final void logError(String message) {
    }

    public static void resetScrollState(byte flags) {
        scrollState = 0;
    }

    public static void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public static void drawText(Graphics g) {
        g.setColor(0xFF0000);
        String segment = null;

        int viewportHeight = clipHeight;
        int viewportWidth = clipWidth;
        int viewportY = clipY;
        int viewportX = clipX;
        int originY = viewportY;
        int lastLineBottom = 0;
        int segmentStart = 0;

        int lineWidth = 0;

        int lineHeight;
        for (int i = 0; i < text.length(); i += 1) {
            lineWidth += g.getFont().charWidth(text.charAt(i));

            // '&' forces a line break; overly wide lines are wrapped
            if (text.charAt(i) == '&') {
                segment = text.substring(segmentStart, i);
                segmentStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > viewportWidth) {
                // Steps back one character so the one that overflowed starts the next line; with
                // 10-pixel characters and width 240, the 25th character triggers this and 24 are
                // drawn.
                i -= 1;
                segment = text.substring(segmentStart, i + 1);
                lineWidth = 0;
                segmentStart = i + 1;
            } else if (i == text.length() - 1) {
                segment = text.substring(segmentStart, i + 1);
                lineWidth = 0;
            }

            if (segment != null) {
                g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
                // Each line is shifted by scrollOffset as set by the previous call, so a new
                // overflow shows from the next draw on.
                g.drawString(segment, viewportX, originY + scrollOffset, Graphics.TOP | Graphics.LEFT);
                lineHeight = g.getFont().getHeight() + 1;
                originY += lineHeight;
                lastLineBottom = originY;
                segment = null;
            }
        }

        // once the text overflows the viewport, scroll up and drop old text
        int renderedHeight = lastLineBottom - viewportY;
        // Example: 30 lines of 13 pixels give 390, so with height 320 the lines shift up by 70 and
        // the last one ends at the bottom.
        if (renderedHeight > clipHeight) {
            scrollOffset = -(renderedHeight - clipHeight);

            // Text longer than 800 characters loses its first 400.
            if (text.length() > (trimChunk << 1)) {
                text = text.substring(trimChunk, text.length());
            }
        }
    }
}
