/*
 * Holds a tile set drawn from PNG images, whose frames are regions of one image, optionally
 * recolored by writing a stored palette into the PNG's PLTE chunk before the image is decoded.
 * read takes either a palette-swappable PNG (stride above zero), patching in palette 0 and
 * recomputing that chunk's CRC, or a plain PNG used as stored. paintFrame draws a region of
 * singleImage, or, when singleImage is null, the whole frame image from sheetImages.
 */
package app.tileset;

import app.graphics.Canvas2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngTileSet extends TileSet {

    private boolean hasRects;
    private short frameCount;
    private short[] srcRects;
    private short[] dstRects;
    private byte imageCount;
    private short stride;
    private byte[] palettes;
    private byte[] pngBuffer;
    private Image[] frameImages;
    private Image[] sheetImages;
    private int paletteIndex;
    private Image singleImage;

    PngTileSet() {
    }

    // CRC32 lookup table for rewriting PNG chunk checksums
    private static int[] crcTable;

    /**
     * The buffer must contain a PLTE chunk, since the chunk walk has no other exit. length bytes,
     * the PLTE data size, are copied from palettes starting at paletteIndex * stride.
     */
    private static void patchPngPalette(byte[] image, byte[] palettes, int paletteIndex, int stride) {
        // Chunks start after the 8-byte PNG signature; each is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so a chunk that is not PLTE is passed with
        // length + 8 more bytes.
        int ptr = 8;
        int length = 0;
        // we need only palette
        while (true) {
            length = ((image[ptr] & 255) << 24) + ((image[ptr + 1] & 255) << 16) + ((image[ptr + 2] & 255) << 8) + (image[ptr + 3] & 255);
            ptr += 4;
            if (image[ptr] == 'P' && image[ptr + 1] == 'L' && image[ptr + 2] == 'T' && image[ptr + 3] == 'E') {
                ptr += 4;
                break;
            }
            ptr += length + 8;
        }
        System.arraycopy(palettes, paletteIndex * stride, image, ptr, length);

        // Back to the chunk type: the PNG CRC covers the type and the data, 4 + length bytes, and
        // is written big-endian right after the data.
        ptr -= 4;
        // pre-computed CRC32
        if (crcTable == null) {
            // CRC-32 table for the reflected polynomial 0xEDB88320, as PNG uses.
            crcTable = new int[256];
            int c;
            for (int n = 0; n < 256; n++) {
                c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1 /*odd*/) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = 0xffffffff;
        for (int n = ptr; n < ptr + 4 + length; n++) {
            // crc ^ image[n] sign-extends the byte, but & 0xff keeps only the low 8 bits, so the
            // table index is unaffected.
            crc = crcTable[(crc ^ image[n]) & 0xff] ^ (crc >>> 8);
        }
        crc = crc ^ 0xffffffff;
        image[ptr + 4 + length] = (byte) ((crc & 0xff000000) >> 24);
        image[ptr + 4 + length + 1] = (byte) ((crc & 0x00ff0000) >> 16);
        image[ptr + 4 + length + 2] = (byte) ((crc & 0x0000ff00) >> 8);
        image[ptr + 4 + length + 3] = (byte) (crc & 0x000000ff);
    }

    @Override
    public final void paintFrame(Canvas2 canvas, int frame, int x, int y, int anchor, int transform) {
        int width = srcRects[frame << 1];
        int height = srcRects[(frame << 1) + 1];
        if (singleImage == null) {
            canvas.drawImageRegion(sheetImages[frame + frameCount * paletteIndex], 0, 0, width, height, x, y, 20, transform);
        } else {
            // Here dstRects gives the region's x and y inside singleImage and srcRects its width
            // and height; width and height are reused to hold that x and y.
            width = dstRects[frame << 1];
            height = dstRects[(frame << 1) + 1];
            canvas.drawImageRegion(singleImage, width, height, srcRects[frame << 1], srcRects[(frame << 1) + 1], x, y, 20, transform);
        }
    }

    public final int getFrameWidth(int frame) {
        return srcRects[frame << 1];
    }

    public final int getFrameHeight(int frame) {
        return srcRects[(frame << 1) + 1];
    }

    static public TileSet read(DataInputStream stream) throws IOException {
        PngTileSet tileSet = new PngTileSet();
        tileSet.hasRects = (stream.readByte() == 0);
        tileSet.frameCount = stream.readShort();
        if (tileSet.hasRects) {
            tileSet.srcRects = new short[tileSet.frameCount << 1];
            for (int k = 0; k < tileSet.frameCount; k++) {
                tileSet.srcRects[k << 1] = stream.readShort();
                tileSet.srcRects[(k << 1) + 1] = stream.readShort();
            }
            tileSet.dstRects = new short[tileSet.frameCount << 1];
            for (int k = 0; k < tileSet.frameCount; k++) {
                tileSet.dstRects[k << 1] = stream.readShort();
                tileSet.dstRects[(k << 1) + 1] = stream.readShort();
            }
        }

        // Each image owns stride palette bytes, so palette k starts at byte k * stride.
        tileSet.imageCount = stream.readByte();
        tileSet.frameImages = new Image[tileSet.imageCount];
        tileSet.stride = stream.readShort();
        if (tileSet.stride > 0) {
            tileSet.palettes = new byte[tileSet.imageCount * tileSet.stride];
            stream.readFully(tileSet.palettes);
            tileSet.pngBuffer = new byte[stream.readInt()];
            stream.readFully(tileSet.pngBuffer);
            tileSet.sheetImages = new Image[tileSet.frameCount * tileSet.imageCount];

            tileSet.paletteIndex = -1;
            // paletteIndex always ends at 0, so palette 0 is patched in and the decoded image is
            // kept as both frameImages[0] and singleImage.
            if (tileSet.imageCount > 0) {
                if (tileSet.paletteIndex != 0) {
                    tileSet.paletteIndex = 0;
                    tileSet.singleImage = null;
                    if (tileSet.frameImages[tileSet.paletteIndex] == null) {
                        patchPngPalette(tileSet.pngBuffer, tileSet.palettes, tileSet.paletteIndex, tileSet.stride);
                        tileSet.singleImage = tileSet.frameImages[tileSet.paletteIndex] = Image.createImage(tileSet.pngBuffer, 0, tileSet.pngBuffer.length);
                        // With imageCount 1 no slot is left null, so the palette bytes and PNG
                        // buffer are released; with imageCount 2 slot 1 is still null and read
                        // returns keeping them.
                        for (int k = 0; k < tileSet.imageCount; k++) {
                            if (tileSet.frameImages[k] == null) {
                                return tileSet;
                            }
                        }
                        tileSet.palettes = null;
                        tileSet.pngBuffer = null;
                    } else {
                        tileSet.singleImage = tileSet.frameImages[tileSet.paletteIndex];
                    }
                }
            } else {
                throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
            }

        } else {
            // A stride of zero or less means the PNG is decoded as stored, with no palette patch.
            int length = stream.readInt();
            byte[] pngBuffer = new byte[length];
            stream.readFully(pngBuffer);
            tileSet.singleImage = Image.createImage(pngBuffer, 0, pngBuffer.length);
        }
        return tileSet;
    }
}
