/*
 * Loads one map out of a packed resource and draws it. load walks the stream section by section:
 * it jumps through a table of offsets to the chosen map's grids, then to the records picked by
 * animStart and animStart2, whose slot lists mark which tile sets to parse, and skips each
 * unmarked tile set by its size. paintView draws the visible window of the grid through the
 * cellTiles and tileFrames lookups, and paintTiles draws a composed frame through frameData and
 * partFrames. The tile sets and the view padding are static, so each load replaces them for every
 * TileMap instance, and setViewSize has to run after tileWidth and tileHeight are read.
 */
package app.tilemap;

import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.tileset.TileSet;

import java.io.DataInputStream;
import java.util.Vector;

public final class TileMap {

    /**
     * Static: the most recent load replaces this array, and the paint methods of every instance
     * draw with it. It is indexed by tile set number, and entries not marked in load's presence
     * bitset stay null.
     */
    private static TileSet[] tileSet;
    private short columns;
    private short rows;
    private byte tileWidth;
    private byte tileHeight;
    private short pixelWidth;
    private short pixelHeight;
    /**
     * tileIndices, flags and cellIds are grids of columns * rows bytes stored row by row, so cell
     * (col, row) sits at row * columns + col.
     */
    private byte[] tileIndices;
    private byte[] flags;
    private byte[] cellIds;
    private short viewWidth;
    private short viewHeight;
    private byte animStart;
    /**
     * Tile set numbers read from the animStart record; each one marks its tile set for parsing in
     * load, as animSlots2 does for the animStart2 record.
     */
    private short[] animSlots;
    private short[][] animFrames;
    private byte[] tileFrames;
    private byte[] cellTiles;
    private byte animCount;
    private byte animStart2;
    private short[] animSlots2;
    private short[][] animFrames2;
    private byte[] partFrames;
    private byte[][] frameData;
    private byte animCount2;
    
    /**
     * One entry per cell whose flags byte is zero or more, ordered column by column and top to
     * bottom within a column.
     */
    public PlacedTile[] placements;
    
    /**
     * Static scratch state for paintView; padLeft and padTop come from setViewSize and are shared
     * by all instances.
     */
    private static int startCol,  startRow;
    private static int offsetX,  offsetY;
    private static int endCol,  endRow;
    private static byte padLeft,  padTop;

    /**
     * Only the view size is set here; load fills every other field from the stream.
     */
    private TileMap(int width, int height) {
        this.viewWidth = (short) width;
        this.viewHeight = (short) height;
    }


    public final int getPixelWidth() {
        return this.pixelWidth;
    }

    public final int getPixelHeight() {
        return this.pixelHeight;
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }

    /**
     * Draws one composed frame. Each 4-byte record holds a frame number, a transform, an x offset
     * and a y offset. The frame number picks a (tile set, frame) byte pair in partFrames, so entry
     * 3 starts at byte 6.
     */
    public final void paintTiles(Canvas2 canvas, int x, int y, int frame) {
        // Each part takes four bytes, so a 12-byte array holds 3 parts.
        int count = this.frameData[frame].length >> 2;
        for (int f = 0; f < count; f++) {
            int ptr = f << 2;

            byte frameNumber   = this.frameData[frame][ptr++];
            byte transformMode = this.frameData[frame][ptr++];
            byte offX          = this.frameData[frame][ptr++];
            byte offY          = this.frameData[frame][ptr];

            ptr = frameNumber << 1;
            byte tileSetIndex = this.partFrames[ptr++];
            byte mappingIndex = this.partFrames[ptr];
            // The offsets are signed bytes, so a part sits from -128 to 127 pixels away from (x,
            // y); 20 is passed as the anchor, which is TOP | LEFT in MIDP Graphics.
            tileSet[tileSetIndex].paintFrame(canvas, mappingIndex, x + offX, y + offY, 20, transformMode);
        }
    }

    /**
     * Any exception is printed and null is returned, so callers have to check the result.
     * tilesetCount must equal the number of tile sets in the resource, since that many offsets
     * plus one are read and each is parsed or skipped in turn.
     */
    public static TileMap load(String fileName, int mapId, int tilesetCount, int viewWidth, int viewHeight) {
        DataInputStream stream;
        long[] tilePresence;
        TileMap tileMap;
        try {
            // Bitset with one bit per tile set: set k is bit k % 64 of word k / 64, so set 70 is
            // bit 6 of word 1.
            tilePresence = new long[(tilesetCount / 64) + 1];
            stream = ScrollWindow.openStream(fileName);
            // Each table starts with a byte holding its entry count minus one; a byte of 3 gives 4
            // ints.
            int[] mapPadding = new int[stream.readByte() + 1];
            for (int k = 0; k < mapPadding.length; k++) {
                mapPadding[k] = stream.readInt();
            }

            int[] offsetTableA = new int[stream.readByte() + 1];
            for (int k = 0; k < offsetTableA.length; k++) {
                offsetTableA[k] = stream.readInt();
            }
            // offsetTableA holds cumulative offsets into the map section. For the table {0, 120,
            // 300, 410} and mapId 1 this skips 120 bytes, the record fills the next 180, and the
            // later skip moves 410 - 300 = 110 bytes to the section's end, provided the record
            // takes exactly those 180 bytes.
            stream.skipBytes(offsetTableA[mapId]);

            tileMap = new TileMap(viewWidth, viewHeight);
            tileMap.columns = stream.readShort();
            tileMap.rows = stream.readShort();
            tileMap.tileWidth = stream.readByte();
            tileMap.tileHeight = stream.readByte();
            // The pixel size is kept in a short: 40 columns of 16 pixels give 640.
            tileMap.pixelWidth = (short) (tileMap.columns * tileMap.tileWidth);
            tileMap.pixelHeight = (short) (tileMap.rows * tileMap.tileHeight);
            tileMap.animStart = stream.readByte();
            tileMap.animStart2 = stream.readByte();

            tileMap.tileIndices = new byte[tileMap.columns * tileMap.rows];
            stream.readFully(tileMap.tileIndices);

            tileMap.flags = new byte[tileMap.columns * tileMap.rows];
            stream.readFully(tileMap.flags);

            tileMap.cellIds = new byte[tileMap.columns * tileMap.rows];
            stream.readFully(tileMap.cellIds);

            // Moves to the end of the map section so the next table is read where it starts.
            stream.skipBytes(offsetTableA[offsetTableA.length - 1] - offsetTableA[mapId + 1]);
            // This count byte is read unsigned, so 0xFF gives 256 entries.
            int[] offsetTableB = new int[(stream.readByte() & 255) + 1];
            for (int k = 0; k < offsetTableB.length; k++) {
                offsetTableB[k] = stream.readInt();
            }
            // Same scheme as the map section: animStart picks the record, and the skip after the
            // record moves to this section's end.
            stream.skipBytes(offsetTableB[tileMap.animStart]);

            tileMap.animCount = stream.readByte();
            tileMap.animSlots = new short[tileMap.animCount];
            tileMap.animFrames = new short[tileMap.animCount][];
            for (int k = 0; k < tileMap.animCount; k++) {
                tileMap.animSlots[k] = stream.readShort();
                // Marks the tile set named by this slot so the tile set loop at the end parses it
                // instead of skipping it.
                tilePresence[tileMap.animSlots[k] / 64] |= 1L << (tileMap.animSlots[k] % 64);
            }
            for (int k = 0; k < tileMap.animCount; k++) {
                // The frame lists follow all the slots, one per slot in the same order, each a
                // short count and that many shorts.
                short frameCount = stream.readShort();
                tileMap.animFrames[k] = new short[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    tileMap.animFrames[k][f] = stream.readShort();
                }
            }

            // Byte pairs with an unsigned count. paintView reads tileFrames pairs as (tile set,
            // frame) and cellTiles pairs as (tileFrames entry, transform).
            tileMap.tileFrames = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(tileMap.tileFrames);
            tileMap.cellTiles = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(tileMap.cellTiles);

            stream.skipBytes(offsetTableB[offsetTableB.length - 1] - offsetTableB[tileMap.animStart + 1]);
            int[] offsetTableC = new int[stream.readByte() + 1];
            for (int k = 0; k < offsetTableC.length; k++) {
                offsetTableC[k] = stream.readInt();
            }
            // animStart2 picks a record in the third section the same way.
            stream.skipBytes(offsetTableC[tileMap.animStart2]);

            tileMap.animCount2 = stream.readByte();
            tileMap.animSlots2 = new short[tileMap.animCount2];
            tileMap.animFrames2 = new short[tileMap.animCount2][];
            for (int k = 0; k < tileMap.animCount2; k++) {
                tileMap.animSlots2[k] = stream.readShort();
                tilePresence[tileMap.animSlots2[k] / 64] |= 1L << (tileMap.animSlots2[k] % 64);
            }
            for (int k = 0; k < tileMap.animCount2; k++) {
                short frameCount = stream.readShort();
                tileMap.animFrames2[k] = new short[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    tileMap.animFrames2[k][f] = stream.readShort();
                }
            }

            // Another unsigned count of byte pairs; paintTiles reads these by frame number.
            tileMap.partFrames = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(tileMap.partFrames);

            // Composed frames: a count, then for each frame a part count and four bytes per part.
            byte frameCount = stream.readByte();
            tileMap.frameData = new byte[frameCount][];
            for (int k = 0; k < frameCount; k++) {
                byte partCount = stream.readByte();
                tileMap.frameData[k] = new byte[partCount << 2];
                stream.readFully(tileMap.frameData[k]);
            }

            // Moves to the end of the third section, where the tile set offset table starts; this
            // table has no count byte and holds tilesetCount + 1 ints.
            stream.skipBytes(offsetTableC[offsetTableC.length - 1] - offsetTableC[tileMap.animStart2 + 1]);
            int[] offsetTableD = new int[tilesetCount + 1];
            for (int k = 0; k < offsetTableD.length; k++) {
                offsetTableD[k] = stream.readInt();
            }

            tileSet = new TileSet[tilesetCount];
            for (int k = 0; k < tilesetCount; k++) {
                // A marked set is parsed by TileSet.read, which has to consume exactly
                // offsetTableD[k + 1] - offsetTableD[k] bytes to keep later sets aligned; an
                // unmarked set is skipped by that size.
                if ((tilePresence[k / 64] & (1L << (k % 64))) != 0) {
                    tileSet[k] = TileSet.read(stream);
                } else {
                    stream.skipBytes(offsetTableD[k + 1] - offsetTableD[k]);
                }
            }

            stream.close();
            // Runs only now because the padding divides by tileWidth and tileHeight, which the
            // constructor does not have.
            tileMap.setViewSize(tileMap.viewWidth, tileMap.viewHeight);

            // optimization: skipping void cells (-1)
            Vector placedCells = new Vector();

            int row, col;

            for (col = 0; col < tileMap.columns; col++) {
                for (row = 0; row < tileMap.rows; row++) {
                    int tileIndex = row * tileMap.columns + col;
                    byte tileValue = tileMap.flags[tileIndex];

                    // The cell's top-left pixel: with 16 x 16 tiles, column 2 and row 3 give (32,
                    // 48).
                    int x = col * tileMap.tileWidth;
                    int y = row * tileMap.tileHeight;

                    if (tileValue >= 0) placedCells.addElement(new int[] { tileValue, x, y });                
                }
            }                
                
            // The Vector holds int[] {flags value, x, y} triples; each becomes a PlacedTile
            // through narrowing casts to byte and short.
            tileMap.placements = new PlacedTile[placedCells.size()];                    
                        
            for (int k = 0; k < tileMap.placements.length; k++) {                                        
                int[] t = (int[]) placedCells.elementAt(k);
                                
                tileMap.placements[k] = new PlacedTile();
                                
                tileMap.placements[k].index = (byte) t[0];
                tileMap.placements[k].x = (short) t[1];
                tileMap.placements[k].y = (short) t[2];
            }                
                        
            // flags serves only to build placements, so it is dropped before returning.
            tileMap.flags = null;
            return tileMap;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a pixel position to its cell: with 16 x 16 tiles, (40, 20) is row 1, column 2, index
     * columns + 2, and the signed cellIds byte there is returned. x and y must lie within the
     * map's pixel area.
     */
    public final int getCell(byte columnIndex, int x, int y, boolean virtual) {

        int row = y / tileHeight;
        int column = x / tileWidth;
        int index = row * columns + column;
        return cellIds[index];
    }

    /**
     * After this call paintView, paintTiles and getCell can no longer be used, since they read the
     * arrays set to null here; placements and the static tile sets stay as they are.
     */
    public final void release() {
        tileIndices = null;
        flags = null;
        cellIds = null;
        animSlots = null;
        animFrames = null;
        tileFrames = null;
        cellTiles = null;
        animSlots2 = null;
        animFrames2 = null;
        partFrames = null;
        frameData = null;
    }

    /**
     * Each pad is the number of tiles needed to cover the view, rounded up, plus one for the
     * partial tile shown when the view is not aligned to the grid. A 176-pixel view over 16-pixel
     * tiles gives 11 + 1 = 12, and a 180-pixel view gives 12 + 1 = 13. The results are stored in
     * bytes, so they must stay below 128.
     */
    private void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = (short) viewWidth;
        this.viewHeight = (short) viewHeight;
        padLeft = (byte) (this.viewWidth / this.tileWidth);
        padTop = (byte) (this.viewHeight / this.tileHeight);
        if (this.viewWidth % this.tileWidth != 0) {
            padLeft += 1;
        }
        if (this.viewHeight % this.tileHeight != 0) {
            padTop += 1;
        }
        padLeft = (byte) (padLeft + 1);
        padTop = (byte) (padTop + 1);
    }

    /**
     * Draws the cells under a view whose top-left map pixel is (viewX, viewY). For viewX 37 and
     * 16-pixel tiles, startCol is 2 and offsetX is -5, so column 2 is drawn at x -5 and column 3
     * at x 11. Rows and columns outside the grid are passed over, so a view hanging past an edge
     * draws only the cells that exist.
     */
    public final void paintView(Canvas2 canvas, int viewX, int viewY) {
        startRow = viewY / tileHeight;
        startCol = viewX / tileWidth;
        endRow = startRow + padTop;
        endCol = startCol + padLeft;
        offsetY = -(viewY % tileHeight);
        offsetX = -(viewX % tileWidth);

        for (int row = startRow; row < endRow; row++) {
            if (row < 0) {
                continue;
            }
            if (row >= rows) {
                break;
            }

            int lineIndex = row * columns;
            for (int col = startCol; col < endCol; col++) {
                if (col < 0) {
                    continue;
                }
                if (col >= columns) {
                    break;
                }

                byte tileIndex = tileIndices[lineIndex + col];
                int tile = tileIndex & 255;
                if (tile < 0) {
                    continue;
                }

                int tilePosX = (col - startCol) * tileWidth + offsetX;
                int tilePosY = (row - startRow) * tileHeight + offsetY;
                // A cell byte of 0xFF, 255 after masking, is left undrawn.
                if (tile != 255) {
                    // The cell value picks a (tileFrames entry, transform) pair in cellTiles, and
                    // that entry picks a (tile set, frame) pair.
                    int arrayIndex = (tile << 1);
                    // Cell value 3 reads cellTiles[6] and [7]; a tileRef of 5 then reads
                    // tileFrames[10] and [11].
                    int tileRef = cellTiles[arrayIndex++] & 255;
                    int rotation = cellTiles[arrayIndex] & 255;

                    arrayIndex = tileRef << 1;
                    // The tile set number read here must be one that load marked, or its tileSet
                    // entry is null.
                    int tilesetIndex = tileFrames[arrayIndex++] & 255;
                    int frameIndex = tileFrames[arrayIndex] & 255;

                    tileSet[tilesetIndex].paintFrame(canvas, frameIndex, tilePosX, tilePosY, 20, rotation);
                }
            }
        }
    } // end paint        
}
