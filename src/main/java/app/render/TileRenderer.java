/*
 * Draws map cells and simple UI pieces on a Canvas2 from the data TileMap loads. A cell is
 * addressed by a key packing layer, column and row into 8-bit fields. drawTiles walks a cell's
 * entry triples and draws each image region centred on its offset from a given point. Rectangles
 * are int arrays whose indices 1..4 hold x, y, width and height. The static scratch arrays and
 * scroll-bar settings are shared, so calls must not overlap, and setScrollBar must run before
 * drawScrollBar.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

import app.core.GameEngine;
import app.graphics.Canvas2;

public abstract class TileRenderer {
    protected int[][] frames;
    protected int[] rect;
    /**
     * Set by TileMap.load to cover the whole screen.
     */
    public static int[] screenRect;
    /**
     * Cell keys for the scroll bar's top cap, body and bottom cap, set in setScrollBar.
     */
    private static int topFrame;

    private static int middleFrame;
    private static int bottomFrame;
    private static int[] scrollBarSpec;
    private static int[] textAnchor = new int[2];
    private static int[] tmpRect = new int[5];

    /**
     * Returns the number of shorts in the cell, three per placed entry.
     */
    public static int cellLength(int cellKey) {
        int layer = (cellKey >> 16) & 0xFF;
        int col = (cellKey >> 8) & 0xFF;
        int row = cellKey & 0xFF;
        short[] cellData = TileMap.layout[layer][col][row];
        return cellData.length;
    }

    public static int[][] getEntries(int cellKey) {
        return (int[][]) TileMap.cells.get(String.valueOf(cellKey));
    }

    /**
     * Copies the cached frame rectangles, moved from the screen centre to (centerX, centerY); the
     * image id at index 0 is left 0 in the copies. A cell with no frames gives an empty array.
     */
    public static int[][] getEntriesCentered(int cellKey, int centerX, int centerY) {
        int[][] src = getEntries(cellKey);
        if (src == null) {
            return new int[0][0];
        }
        int[][] dst = new int[src.length][5];
        for (int i = 0; i < dst.length; i++) {
            // On a 240x320 screen with centre (50, 60), a cached x of 110 becomes 50 - 120 + 110 =
            // 40.
            dst[i][1] = (centerX - (GameEngine.getInstance().screenWidth / 2)) + src[i][1];
            dst[i][2] = (centerY - (GameEngine.getInstance().screenHeight / 2)) + src[i][2];
            dst[i][3] = src[i][3];
            dst[i][4] = src[i][4];
        }
        return dst;
    }

    /**
     * barEntry[0] is the top cap's key and the body and bottom keys follow as +1 and +2;
     * drawScrollBar reads sizes from indices 1, 4, 6 and 7.
     */
    public static void setScrollBar(int[] barEntry) {
        topFrame = barEntry[0];
        middleFrame = barEntry[0] + 1;
        bottomFrame = barEntry[0] + 2;
        scrollBarSpec = barEntry;
    }

    public static void drawTiles(Canvas2 canvas, int cellKey, int x, int y) {
        int layer = (cellKey >> 16) & 0xFF;
        int col = (cellKey >> 8) & 0xFF;
        int row = cellKey & 0xFF;
        short[] cellData = TileMap.layout[layer][col][row];
        int idx = 0;

        // cell data is a list of (entry, x, y) triples
        for (int i = cellData.length; idx < i; ) {
            short entryIdx = cellData[idx++];
            short[] tile = TileMap.entries[entryIdx];
            // Frame entries are skipped together with their x and y, so idx stays on triple
            // boundaries.
            if (tile[0] < 0) {
                idx += 2;
            } else {
                int transform = tile.length > 5 ? tile[5] : 0;
                short relX = cellData[idx++];
                short relY = cellData[idx++];
                // Images not yet acquired are skipped without drawing.
                if (TileMap.images[tile[0]] != null) {
                    // Draws source region tile[1..4] with its centre at (x + relX, y + relY).
                    canvas.drawImageRegion(TileMap.images[tile[0]], tile[1], tile[2], tile[3], tile[4],
                            relX + x - (tile[3] >> 1), relY + y - (tile[4] >> 1), Graphics.LEFT | Graphics.TOP,
                            transform);
                }
            }
        }
    }

    private static void drawScrollPart(Canvas2 canvas, int parentFrame, int x, int y) {
        tmpRect[1] = x;
        tmpRect[2] = y;
        tmpRect[3] = 0;
        tmpRect[4] = 0;
        // Width and height are zero, so drawFrame puts the piece's origin exactly at (x, y).
        drawFrame(canvas, parentFrame, tmpRect);
    }

    public static void drawFrame(Canvas2 canvas, int nodeId, int[] rect) {
        // Cell offsets are measured from the rectangle's centre.
        drawTiles(canvas, nodeId, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    public static void drawFullFrame(Canvas2 canvas, int nodeId) {
        drawFrame(canvas, nodeId, screenRect);
    }

    /**
     * Each field gets 8 bits, so column and row must stay within 0..255 or they spill into
     * the next field. packKey(1, 2, 3) is 0x010203.
     */
    public static int packKey(int layer, int column, int row) {
        return (layer << 16) | (column << 8) | row;
    }

    public static final void fillBlack(Canvas2 canvas, int[] rect, int color) {
        int x = rect[1];
        int y = rect[2];
        int w = rect[3];
        int h = rect[4];

        // The previous colour is restored so later drawing keeps it.
        int prevColor = canvas.getColor();
        canvas.setColor(0);
        canvas.fillRect(x, y, w, h);
        canvas.setColor(prevColor);
    }

    public static void drawScrollBar(Canvas2 canvas, int maxValue, int currentValue, int pageSize, int[] rect) {
        // The bar is centred horizontally in rect using the bar width scrollBarSpec[1].
        int barX = rect[1] + (rect[3] - scrollBarSpec[1]) / 2;
        int barY = rect[2];
        int barHeight = scrollBarSpec[7];

        if (maxValue != 0 && maxValue > pageSize) {
            // The bar is at least scrollBarSpec[7] high and grows to the visible share of the
            // track. With a 100-pixel track, pageSize 10 and maxValue 40, the height is 25 and
            // step 39 moves the bar (100 - 25) * 39 / 39 = 75 pixels, down to the track's bottom.
            int minHeight = (pageSize * rect[4]) / maxValue;
            if (barHeight < minHeight) {
                barHeight = minHeight;
            }

            barY += ((rect[4] - barHeight) * currentValue) / (maxValue - 1);
        } else {
            // When everything fits on one page, the bar fills the whole track.
            barHeight = rect[4];
        }

        // The clip stops repeated body pieces past the bar's end; it is reset to the full screen
        // afterwards, replacing any earlier clip.
        canvas.setClip(barX, barY, scrollBarSpec[1], barHeight);
        // Body pieces repeat every scrollBarSpec[4] pixels, and the caps are drawn after them so
        // they cover the ends.
        for (int i = 0; i < barHeight; i += scrollBarSpec[4]) {
            drawScrollPart(canvas, middleFrame, barX, barY + i);
        }

        drawScrollPart(canvas, topFrame, barX, barY);
        // The bottom cap starts scrollBarSpec[6] pixels above the bar's end.
        drawScrollPart(canvas, bottomFrame, barX, (barY + barHeight) - scrollBarSpec[6]);
        canvas.setClip(0, 0, GameEngine.getInstance().screenWidth, GameEngine.getInstance().screenHeight);
    }

    public static void drawLabel(Canvas2 canvas, String text, int[] rect, int anchor, int color, int shadowColor, int offset) {
        if (text == null) {
            return;
        }

        // Turns the anchor into a point on rect; an anchor not listed keeps the point from the
        // previous call.
        switch (anchor) {
            case Graphics.TOP | Graphics.LEFT:
                textAnchor[0] = rect[1];
                textAnchor[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.HCENTER:
                textAnchor[0] = rect[1] + (rect[3] >> 1);
                textAnchor[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.RIGHT:
                textAnchor[0] = rect[1] + rect[3];
                textAnchor[1] = rect[2];
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                textAnchor[0] = rect[1];
                textAnchor[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
            // BASELINE with HCENTER also uses the bottom edge, and the offset step below does not
            // shift it.
            case Graphics.BASELINE | Graphics.HCENTER:
                textAnchor[0] = rect[1] + (rect[3] >> 1);
                textAnchor[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                textAnchor[0] = rect[1] + rect[3];
                textAnchor[1] = rect[2] + rect[4];
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                textAnchor[0] = rect[1];
                textAnchor[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.HCENTER:
                textAnchor[0] = rect[1] + (rect[3] >> 1);
                textAnchor[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                textAnchor[0] = rect[1] + rect[3];
                textAnchor[1] = rect[2] + (rect[4] >> 1);
                break;
        }

        int x = textAnchor[0];
        int y = textAnchor[1];

        // offset moves the text inward from its anchored edge; centred anchors other than top and
        // bottom get no offset.
        switch (anchor) {
            case Graphics.VCENTER | Graphics.LEFT:
            case Graphics.BOTTOM | Graphics.LEFT:
            case Graphics.TOP | Graphics.LEFT:
                x += offset;
                break;
            case Graphics.TOP | Graphics.RIGHT:
            case Graphics.BOTTOM | Graphics.RIGHT:
            case Graphics.VCENTER | Graphics.RIGHT:
                x -= offset;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                y -= offset;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                y += offset;
                break;
        }

        // A color of -1 keeps the canvas colour, and a shadowColor of -1 draws plain text without
        // an outline.
        if (color == -1) {
            color = canvas.getColor();
        }

        if (shadowColor != -1) {
            canvas.drawOutlinedString(text, x, y, anchor, color, shadowColor);
        } else {
            canvas.setColor(color);
            canvas.drawString(text, x, y, anchor);
        }
    }

    /**
     * A negative colour skips that layer. The fill is one pixel larger because drawRect covers
     * width + 1 pixels, and each later outline steps one pixel inward.
     */
    public static void drawBox(Canvas2 canvas, int x, int y, int width, int height, int fillColor, int borderColor, int innerColor, int highlightColor) {
        if (fillColor >= 0) {
            canvas.setColor(fillColor);
            canvas.fillRect(x, y, width + 1, height + 1);
        }

        if (borderColor >= 0) {
            canvas.setColor(borderColor);
            canvas.drawRect(x, y, width, height);
        }

        if (innerColor >= 0) {
            canvas.setColor(innerColor);
            canvas.drawRect(x + 1, y + 1, width - 2, height - 2);
        }

        if (highlightColor >= 0) {
            canvas.setColor(highlightColor);
            canvas.drawRect(x + 2, y + 2, width - 4, height - 4);
        }
    }
}
