/*
 * Base type for the tile set formats; read picks a parser by the static format, so setFormat must
 * be called before any tile set is read.
 */
package app.tileset;

import app.graphics.Canvas2;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class TileSet {

    abstract public void paintFrame(Canvas2 canvas, int frame, int x, int y, int anchor, int transform);

    abstract public int getFrameWidth(int frame);

    abstract public int getFrameHeight(int frame);

    static public TileSet read(DataInputStream res) throws IOException {
        // 0, the default, reads a PngTileSet, 1 an ImageTileSet and 2 a PixelTileSet; any other
        // value returns null.
        switch (format) {
            case 0:
                return PngTileSet.read(res);
            case 1:
                return ImageTileSet.read(res);
            case 2:
                return PixelTileSet.read(res);
        }
        return null;
    }
    private static byte format = 0;

    public static void setFormat(byte format) {
        TileSet.format = format;
    }
}
