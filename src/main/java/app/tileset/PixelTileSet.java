/*
 * Holds a tile set whose frames are run-length encoded against 16-bit palettes and drawn with the
 * Nokia DirectGraphics pixel call. read parses the same layout as ImageTileSet but keeps each
 * palette entry as the raw short, and selects palette 0. paintFrame decodes a frame once into a
 * short array cached under frameBase + frame, then draws that array in the 4444 ARGB pixel format
 * on every call.
 */
package app.tileset;

import app.graphics.Canvas2;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

public final class PixelTileSet extends TileSet {

    /**
     * Shared decode buffer for frames of fewer than 4000 pixels; larger frames get their own
     * array.
     */
    private static short[] pixelCache = new short[4000];
    private static short[] decodeBuffer;
    private boolean hasRects;
    private short frameCount;
    private short[] frameRects;
    private byte columns;
    private short rows;
    private byte shift;
    private short[] palettes;
    private int[] frameOffsets;
    private byte[] frameData;
    private short[][] frameCache;
    private int paletteIndex;
    private int indexBase;
    private int frameBase;
    private int indexMask;
    private int lowMask;
    private int frameWidth,  frameHeight;

    PixelTileSet() {
    }

    @Override
    public final void paintFrame(Canvas2 canvas, int frame, int x, int y, int anchor, int transform) {
        frameWidth = frameRects[frame << 1];
        frameHeight = frameRects[(frame << 1) + 1];

        // Decoded only on the first paint; later calls reuse the cached array.
        if (frameCache[frameBase + frame] == null) {
            int frameSize = frameWidth * frameHeight;
            int pixelCount = 0;
            if (frameSize < pixelCache.length) {
                decodeBuffer = pixelCache;
            } else {
                decodeBuffer = new short[frameSize];
            }
            // run-length decode the frame into palette colors
            for (int k = frameOffsets[frame]; k < frameOffsets[frame + 1]; k++) {
                // With shift 3, indexMask is 0x1F and lowMask is 7, so byte 0x2B paints 6 pixels
                // of palette entry 3.
                int length = ((frameData[k] >> shift) & indexMask) + 1;
                short pixel = palettes[indexBase + (frameData[k] & lowMask)];
                while (length-- > 0) {
                    decodeBuffer[pixelCount++] = pixel;
                }
            }
            // Copied into an array of exactly frameSize shorts because the decode buffer may be
            // the larger shared cache, which the next decoded frame overwrites.
            frameCache[frameBase + frame] = new short[frameSize];
            System.arraycopy(decodeBuffer, 0, frameCache[frameBase + frame], 0, frameCache[frameBase + frame].length);
        }
        if (frameCache[frameBase + frame] != null) {
            // Passes transparency on, offset 0, scan length frameWidth, the transform mapped
            // through Canvas2.rotations, and format 4444, which is ARGB with 4 bits per channel.
            DirectUtils.getDirectGraphics(canvas.getGraphics()).drawPixels(
                    frameCache[frameBase + frame],
                    true,
                    0,
                    frameWidth,
                    x,
                    y,
                    frameWidth,
                    frameHeight,
                    Canvas2.rotations[transform],
                    4444);
        }
    }

    public final int getFrameWidth(int frame) {
        return frameRects[frame << 1];
    }

    public final int getFrameHeight(int frame) {
        return frameRects[(frame << 1) + 1];
    }

    static public TileSet read(DataInputStream stream) throws IOException {
        PixelTileSet tileSet = new PixelTileSet();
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
        tileSet.palettes = new short[elementCount];
        for (int k = 0; k < elementCount; k++) {
            tileSet.palettes[k] = stream.readShort();
        }

        tileSet.frameOffsets = new int[tileSet.frameCount + 1];
        for (int k = 0; k < tileSet.frameOffsets.length; k++) {
            tileSet.frameOffsets[k] = stream.readInt();
        }

        tileSet.frameData = new byte[tileSet.frameOffsets[tileSet.frameCount]];
        stream.readFully(tileSet.frameData);
        // One cache slot per frame per palette, with columns palettes of rows colors each.
        tileSet.frameCache = new short[tileSet.frameCount * tileSet.columns][];

        // For shift s, indexMask keeps the 8 - s run bits above the palette bits and lowMask the s
        // low bits; shift 4 gives 0x0F for both.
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
            throw new IllegalArgumentException("ContractionMLG->setImage():Pallette index is illegal!");
        }
        return tileSet;
    }
}
