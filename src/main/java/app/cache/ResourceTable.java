/*
 * Keeps a static set of Tables loaded from one resource file and hands them out by index. load
 * reads a short table count, then count+1 int offsets, then each table in order; releaseAll frees
 * every table, after which get returns null until load runs again.
 */
package app.cache;

import app.render.ScrollWindow;
import java.io.DataInputStream;

public final class ResourceTable {

    private static short tableCount;
    private static Table[] tables;

    private ResourceTable() {}

    /**
     * Returns null when nothing is loaded or the index is out of range; since the index is a byte,
     * only the first 128 tables are reachable.
     */
    public static Table get(byte index) {
        if (tables != null && index >= 0 && index < tables.length) {
            return tables[index];
        }
        return null;
    }

    public static void releaseAll() {
        if (tables == null) {
            return;
        }
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] != null) {
                tables[i].release();
            }
        }
        tables = null;
    }

    public static void load(String file) {
        try {
            DataInputStream dis = ScrollWindow.openStream(file);
            tableCount = dis.readShort();
            int[] offsets = new int[tableCount + 1];
            // The offsets are read only to move past them; the tables follow back to back.
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            tables = new Table[tableCount];
            for (int i = 0; i < tableCount; i++) {
                Table table = new Table();
                table.read(dis);
                tables[i] = table;
            }
            dis.close();
        } catch (Exception e) {
            // On failure the error is printed and the tables not read stay null, so get returns
            // null for them, which the caller reports.
            e.printStackTrace();
        }
    }
}
