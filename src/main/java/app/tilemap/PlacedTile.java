/*
 * Holds one map cell's pixel origin and its non-negative flags byte, filled in by TileMap.load.
 */
package app.tilemap;

public final class PlacedTile {

    short x;
    short y;
    byte index;

    PlacedTile() { }

    public final short getX() {
        return x;
    }

    public final short getY() {
        return y;
    }

    public final byte getIndex() {
        return index;
    }
}
