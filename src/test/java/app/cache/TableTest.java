/*
 * Builds a stream in the tables.dat layout: a table name, a column count with one type code per
 * column, a row count, then each row's name and one cell per column, followed by a marker word.
 * The first test checks each type's decoded cell and that reading stops exactly before the marker.
 * The second checks null outside the bounds and after release. The third loads an absent path.
 */
package app.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Table.read and CellValue.read on a stream laid out as tables.dat, which ResourceTable loads, and
 * ResourceTable without its file.
 */
public class TableTest {

    /** Two rows of one column of each type 0-7, then a marker the reader must stop before. */
    private static DataInputStream stream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("roles");
        out.writeShort(8);
        for (int t = 0; t < 8; t++) {
            out.writeByte(t);
        }
        out.writeShort(2);
        for (int row = 0; row < 2; row++) {
            out.writeUTF("row" + row);
            // Cells differ per row so a row mix-up shows, e.g. row 1 writes -5 - 1 = -6.
            out.writeByte(-5 - row);
            out.writeShort(-300 - row);
            out.writeInt(70000 + row);
            out.writeUTF("名字" + row);
            // Type 4 is a short count then that many bytes: {1, row}, so row 0 reads {1, 0} and
            // row 1 {1, 1}.
            out.writeShort(2);
            out.writeByte(1);
            out.writeByte(row);
            // Types 5 and 6 use the same count-then-values form with shorts and ints.
            out.writeShort(1);
            out.writeShort(-2 - row);
            out.writeShort(3);
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(row);
            out.writeBoolean(row == 1);
        }
        // If the reader took too few or too many bytes, this int would not read back as the
        // marker.
        out.writeInt(0x12345678);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readsEveryCellTypeInRowOrder() throws IOException {
        DataInputStream in = stream();
        Table t = new Table();
        t.read(in);
        assertEquals(2, t.getRowCount());
        assertEquals("the next table starts right after", 0x12345678, in.readInt());
        // Scalar types come back as one-element arrays, not as boxed values.
        assertArrayEquals(new byte[] {-6}, (byte[]) t.getValue(1, 0));
        assertArrayEquals(new short[] {-301}, (short[]) t.getValue(1, 1));
        assertArrayEquals(new int[] {70001}, (int[]) t.getValue(1, 2));
        assertEquals("名字1", t.getValue(1, 3));
        assertArrayEquals(new byte[] {1, 1}, (byte[]) t.getValue(1, 4));
        assertArrayEquals(new short[] {-3}, (short[]) t.getValue(1, 5));
        assertArrayEquals(new int[] {1, 2, 1}, (int[]) t.getValue(1, 6));
        assertEquals(true, ((boolean[]) t.getValue(1, 7))[0]);
        assertEquals(false, ((boolean[]) t.getValue(0, 7))[0]);
        assertArrayEquals(new byte[] {1, 0}, (byte[]) t.getValue(0, 4));
    }

    @Test
    public void outOfRangeAndReleasedGiveNull() throws IOException {
        Table t = new Table();
        t.read(stream());
        // Row 2 and column 8 are each one past the two rows and eight columns.
        assertNull(t.getValue(2, 0));
        assertNull(t.getValue(0, 8));
        assertNull(t.getValue(-1, 0));
        t.release();
        assertNull(t.getValue(0, 0));
        assertEquals(0, t.getRowCount());
    }

    @Test
    public void aMissingFileLeavesEveryTableNull() {
        ResourceTable.load("/no-such-tables.dat");
        assertNull(ResourceTable.get((byte) 0));
        ResourceTable.releaseAll();
    }
}
