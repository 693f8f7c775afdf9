/*
 * Holds one typed grid of cells read from a stream, with a name per row. read fills cells row by
 * row, and each column's type code decides how CellValue decodes it. release drops the data, after
 * which getValue returns null and getRowCount returns 0.
 */
package app.cache;

import java.io.DataInputStream;
import java.io.IOException;

public final class Table {

    private CellValue[][] cells;
    private String[] names;
    private byte[] columnTypes;
    private boolean released = false;

    protected Table() {}

    /**
     * Layout: a discarded UTF name, a short column count, one type byte per column, a short row
     * count, then for each row a UTF name followed by its cells in column order.
     */
    protected final void read(DataInputStream dis) throws IOException {
        dis.readUTF();
        columnTypes = new byte[dis.readShort()];
        for (int i = 0; i < columnTypes.length; i++) {
            columnTypes[i] = dis.readByte();
        }
        short rowCount = dis.readShort();
        cells = new CellValue[rowCount][columnTypes.length];
        names = new String[rowCount];
        for (int row = 0; row < cells.length; row++) {
            names[row] = dis.readUTF();
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col] = new CellValue();
                cells[row][col].type = columnTypes[col];
                cells[row][col].read(dis);
            }
        }
        // Clearing the flag lets a released table be read again.
        released = false;
    }

    public final void release() {
        for (int i = 0; cells != null && i < cells.length; i++) {
            cells[i] = null;
        }
        cells = null;
        names = null;
        released = true;
    }

    public final Object getValue(int row, int col) {
        if (released) {
            return null;
        }
        if (row < 0 || row >= cells.length || col < 0 || col >= cells[row].length) {
            return null;
        }
        return cells[row][col].value;
    }

    public final int getRowCount() {
        return cells != null ? cells.length : 0;
    }
}
