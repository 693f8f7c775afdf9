/*
 * Holds a tile set whose frames are stored run-length encoded against ARGB palettes, and turns
 * each frame into an Image the first time it is painted. read parses the header, the palettes, the
 * frame offset table and the packed frame bytes, and selects palette 0. paintFrame decodes a frame
 * into a shared pixel buffer, builds an RGB image with alpha from it, caches that image under
 * frameBase + frame and draws it through Canvas2.
 */
package app.tileset;

import app.graphics.Canvas2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageTileSet extends TileSet {

    /**
     * Shared decode buffer for frames of fewer than 4000 pixels; larger frames get their own
     * array.
     */
    private static int[] pixelCache = new int[4000];
    private static int[] decodeBuffer;
    private boolean hasRects;
    private short frameCount;
    private short[] frameRects;
    private byte columns;
    private short rows;
    private byte shift;
    private int[] palettes;
    private int[] frameOffsets;
    private byte[] frameData;
    private Image[] frameImages;
    private int paletteIndex;
    private int indexBase;
    private int frameBase;
    private int indexMask;
    private int lowMask;
    private int frameWidth,  frameHeight;

    ImageTileSet() {
    }

    @Override
    public final void paintFrame(Canvas2 canvas, int frame, int x, int y, int anchor, int transform) {
        frameWidth = frameRects[frame << 1];
        frameHeight = frameRects[(frame << 1) + 1];
        if (frameImages[frameBase + frame] == null) {
            int frameSize = frameWidth * frameHeight;
            int pixelCount = 0;
            if (frameSize < pixelCache.length) {
                decodeBuffer = pixelCache;
            } else {
                decodeBuffer = new int[frameSize];
            }
            // Each byte is one run: the bits above shift give the run length minus one, and the
            // low shift bits give a palette entry. With shift 4, byte 0x35 paints 4 pixels of
            // entry 5; the mask drops the sign extension, so byte 0xB5 paints 12.
            for (int k = frameOffsets[frame]; k < frameOffsets[frame + 1]; k++) {
                int length = ((frameData[k] >> shift) & indexMask) + 1;
                int value = palettes[indexBase + (frameData[k] & lowMask)];
                while (length-- > 0) {
                    decodeBuffer[pixelCount++] = value;
                }
            }
            frameImages[frameBase + frame] = Image.createRGBImage(decodeBuffer, frameWidth, frameHeight, true);
        }
        if (frameImages[frameBase + frame] != null) {
            canvas.drawImageRegion(frameImages[frameBase + frame], 0, 0, frameWidth, frameHeight, x, y, 20, transform);
        }
    }

    public final int getFrameWidth(int frame) {
        return frameRects[frame << 1];
    }

    public final int getFrameHeight(int frame) {
        return frameRects[(frame << 1) + 1];
    }

    static public TileSet read(DataInputStream stream) throws IOException {
        ImageTileSet tileSet = new ImageTileSet();
        tileSet.hasRects = (stream.readByte() == 0);
        tileSet.frameCount = stream.readShort();
        if (tileSet.hasRects) {
            tileSet.frameRects = new short[tileSet.frameCount << 1];
            for (int k = 0; k < tileSet.frameCount; k++) {
                tileSet.frameRects[k << 1] = stream.readShort();
                tileSet.frameRects[(k << 1) + 1] = stream.readShort();
            }
        }

        tileSet.columns = stream.readByte();
        tileSet.rows = stream.readShort();
        tileSet.shift = stream.readByte();
        int elementCount = tileSet.columns * tileSet.rows;

        tileSet.palettes = new int[elementCount];
        for (int k = 0; k < elementCount; k++) {
            // Each nibble n becomes n * 0x11, so 0x8F0A expands to 0x88FF00AA.
            int value = (stream.readShort() & 0xffff);
            // expand ARGB4444 to ARGB8888
            tileSet.palettes[k] = (((value & 0xf000) >>> 12) * 0x11 << 24) | (((value & 0xf00) >>> 8) * 0x11 << 16) | (((value & 0xf0) >>> 4) * 0x11 << 8) | ((value & 0xf) * 0x11);
        }

        // frameCount + 1 cumulative offsets: frame k's bytes run from entry k up to entry k + 1,
        // and the last entry sizes frameData.
        tileSet.frameOffsets = new int[tileSet.frameCount + 1];
        for (int k = 0; k < tileSet.frameOffsets.length; k++) {
            tileSet.frameOffsets[k] = stream.readInt();
        }
        tileSet.frameData = new byte[tileSet.frameOffsets[tileSet.frameCount]];
        stream.readFully(tileSet.frameData);
        // One cache slot per frame per palette; columns counts the palettes and rows the colors in
        // each, as indexBase shows.
        tileSet.frameImages = new Image[tileSet.frameCount * tileSet.columns];

        tileSet.indexMask = 0xff >> (tileSet.shift);
        tileSet.lowMask = ~(0xffffffff << tileSet.shift);

        // paletteIndex always ends at 0 here, so indexBase and frameBase are 0; a columns value of
        // zero or less throws instead.
        tileSet.paletteIndex = -1;
        if (tileSet.columns > 0) {
            if (tileSet.paletteIndex != 0) {
                tileSet.paletteIndex = 0;
                tileSet.indexBase = tileSet.paletteIndex * tileSet.rows;
                tileSet.frameBase = tileSet.paletteIndex * tileSet.frameCount;
            }
        } else {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        return tileSet;
    }
}
