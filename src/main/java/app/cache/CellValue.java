/*
 * Holds one decoded table cell: Table sets the type code first, then read decodes exactly that one
 * value from the stream and stores it in value for later lookup.
 */
package app.cache;

import java.io.DataInputStream;
import java.io.IOException;

final class CellValue {

    /**
     * Type code that must be set before read; it alone decides how many bytes are consumed.
     */
    protected byte type;
    protected Object value;

    protected CellValue() {}

    protected final void read(DataInputStream dis) throws IOException {
        // Scalars (codes 0, 1, 2, 7) are wrapped in one-element arrays, codes 4 to 6 are arrays
        // and code 3 is a String; an unknown code reads nothing and leaves value null.
        switch (type) {
            case 0: {
                byte[] arr = new byte[1];
                arr[0] = dis.readByte();
                value = arr;
                break;
            }
            case 1: {
                short[] arr = new short[1];
                arr[0] = dis.readShort();
                value = arr;
                break;
            }
            case 2: {
                int[] arr = new int[1];
                arr[0] = dis.readInt();
                value = arr;
                break;
            }
            case 3:
                value = dis.readUTF();
                break;
            case 4: {
                // Array lengths come from a signed short prefix, so at most 32767 elements; a
                // negative length throws NegativeArraySizeException.
                byte[] arr = new byte[dis.readShort()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = dis.readByte();
                }
                value = arr;
                break;
            }
            case 5: {
                short[] arr = new short[dis.readShort()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = dis.readShort();
                }
                value = arr;
                break;
            }
            case 6: {
                int[] arr = new int[dis.readShort()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = dis.readInt();
                }
                value = arr;
                break;
            }
            case 7: {
                boolean[] arr = new boolean[1];
                arr[0] = dis.readBoolean();
                value = arr;
                break;
            }
        }
    }
}
