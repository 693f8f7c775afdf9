/*
 * Tracks a selected item and a fixed-size window of visible indices over a list, as used by
 * scrolling menus, and also holds static helpers for resources, byte decoding, hit tests and
 * strings. next and previous move current and shift firstVisible..lastVisible to keep current
 * inside the window. getVisibleIndices fills the reused window array from firstVisible, and
 * setCount clamps the window and selection after the list changes size. An empty list is marked by
 * count 0 and -1 for current and both bounds.
 */
package app.render;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.util.TrigUtil;

public class ScrollWindow {

    private short count;
    private short capacity;
    private short firstVisible;
    private short lastVisible;
    private short current;
    /**
     * Reused array returned by getVisibleIndices, so each call overwrites what an earlier caller
     * holds.
     */
    private short[] window;
    private boolean wrap;

    public ScrollWindow(int itemCount, int windowSize, boolean wrapAround) {
        count = (short) itemCount;
        capacity = (short) windowSize;
        window = new short[capacity];
        wrap = wrapAround;
        reset();
    }

    public final void reset() {
        if (count <= 0) {
            count = 0;
            current = -1;
            firstVisible = -1;
            lastVisible = -1;
        } else {
            firstVisible = 0;
            // With 10 items and capacity 4 the window starts at 0..3; with 3 items it is 0..2.
            lastVisible = (short) (count > capacity ? capacity - 1 : count - 1);
            current = 0;
        }
    }

    public final void next() {
        if (count <= 1) {
            return;
        }

        short next = (short) (current + 1);
        // Past the end, wrapping jumps to the first item and page, otherwise current stays on the
        // last item.
        if (next >= count) {
            if (wrap) {
                next = 0;
                firstVisible = 0;
                lastVisible = (short) (capacity - 1);
            } else {
                next = current;
            }
        }

        current = next;
        // Scrolls by one so current becomes the bottom row; with capacity 4, moving to item 4
        // gives window 1..4.
        if (current > lastVisible) {
            firstVisible = (short) (current - capacity + 1);
            lastVisible = current;
        }
    }

    public final void previous() {
        if (count <= 1) {
            return;
        }

        short prev = (short) (current - 1);
        if (prev < 0) {
            if (wrap) {
                prev = (short) (count - 1);
                // Wrapping to the last item shows the final page, e.g. 10 items and capacity 4
                // gives 6..9.
                if (count >= capacity) {
                    firstVisible = (short) (prev - capacity + 1);
                    lastVisible = prev;
                }
            } else {
                prev = current;
            }
        }

        current = prev;
        // Scrolls up so current becomes the top row of the window.
        if (current < firstVisible) {
            firstVisible = current;
            lastVisible = (short) (firstVisible + capacity - 1);
        }
    }

    public final short[] getVisibleIndices() {
        for (int i = 0; i < window.length; i++) {
            if (count <= 0) {
                window[i] = -1;
            } else {
                // Slots past the end hold -1; with firstVisible 8, count 10 and capacity 4 the
                // result is 8, 9, -1, -1.
                window[i] = (short) ((firstVisible + i) < count ? (firstVisible + i) : -1);
            }
        }
        return window;
    }

    public final short getCurrent() {
        if (count <= 0) {
            return -1;
        }
        return current;
    }

    public final short getCount() {
        return count;
    }

    /**
     * Keeps the window and current inside the new range; a count of 0 or less empties the window
     * through reset.
     */
    public final void setCount(short n) {
        if (n == count) {
            return;
        }

        short old = count;
        count = n;

        if (n <= 0) {
            reset();
        } else {
            if (count < capacity) {
                firstVisible = 0;
                lastVisible = (short) (count - 1);
            } else {
                // If shrinking left the window past the end, it snaps to the last full page;
                // growing from below capacity reopens the first full page.
                if (lastVisible >= count) {
                    firstVisible = (short) (count - capacity);
                    lastVisible = (short) (count - 1);
                } else if (old < capacity) {
                    firstVisible = 0;
                    lastVisible = (short) (capacity - 1);
                }
            }

            // current is pulled to whichever window edge it fell outside.
            if (current < firstVisible) {
                current = firstVisible;
            } else if (current > lastVisible) {
                current = lastVisible;
            }
        }
    }

    public final short getCapacity() {
        return capacity;
    }

    /**
     * Builds an empty window with capacity 0, for which getVisibleIndices returns an empty array.
     */
    public ScrollWindow() {
        this(0, 0, false);
    }

    public static DataInputStream openStream(String path) {
        // The resource is looked up through String's class, so a resource at the root needs a
        // leading slash.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Reads len bytes from off_in as a big-endian number, last byte least significant; {0x12,
     * 0x34} gives 0x1234.
     */
    public static int readBigEndian(byte[] arr16, int off_in, int len) {
        int value = 0;
        int shift = 0;

        for (int index = len - 1; index >= 0; index--) {
            shift = (len - index - 1) << 3;
            // The mask clears the sign-extension bits a negative byte brings into the shift.
            value |= ((arr16[off_in + index] << shift) & (255 << shift));
        }

        // sign-extend one- and two-byte values
        switch (len) {
            // A single byte 0xFF gives -1 rather than 255; four-byte values already fill the int.
            case 1:
                value = (byte) value;
                break;
            case 2:
                value = (short) value;
                break;
        }

        return value;
    }

    public static Image loadImage(String resourceName) {
        try {
            // Returns null when the image cannot be read, so callers must check the result.
            return Image.createImage(resourceName);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Bounds are inclusive and may come in either order, so (5, 5) lies inside (10, 0)-(0, 10).
     */
    public static boolean inRect(int px, int py, int rx1, int ry1, int rx2, int ry2) {
        if (rx1 > rx2) {
            if (px > rx1 || px < rx2) {
                return false;
            }
        } else if (px < rx1 || px > rx2) {
            return false;
        }

        if (ry1 > ry2) {
            if (py > ry1 || py < ry2) {
                return false;
            }
        } else if (py < ry1 || py > ry2) {
            return false;
        }

        return true;
    }

    public static boolean isInSector(int originX, int originY, int radius, int fromAngle, int toAngle, int targetX, int targetY) {
        int dx = targetX - originX;
        int dy = targetY - originY;
        int distance = TrigUtil.approxHypot(dx, dy);

        // Targets farther than radius are outside whatever their heading.
        if (distance > radius) {
            return false;
        }

        int from = fromAngle;
        int to = toAngle;
        int heading = TrigUtil.atan2Degrees(dx, -dy);

        // A sector ending at or past 360 is shifted down a full turn, so 300..400 becomes -60..40.
        if (toAngle >= 360) {
            to -= 360;
            from -= 360;
        }

        // a sector crossing 0 degrees is tested by its complement
        if (from < 0) {
            // For -60..40 only headings strictly between 40 and 300 are outside, so both edges
            // count as inside.
            if (heading > to && heading < from + 360) {
                return false;
            }
            return true;
        }

        // In this case the edges are excluded: a heading equal to from or to returns false.
        if (heading > from && heading < to) {
            return true;
        }

        return false;
    }

    /**
     * Each rectangle is {left, top, right, bottom}; touching edges count as intersecting.
     */
    public static boolean rectsIntersect(short[] a, short[] b) {
        if (a == null || b == null) {
            return false;
        }

        if (a[0] > b[2] || b[0] > a[2] || a[1] > b[3] || b[1] > a[3]) {
            return false;
        }

        return true;
    }

    /**
     * Every delimiter occurrence ends a piece, so "a,,b" gives three pieces, and a leading or
     * trailing delimiter gives an empty string. With no match or a null or empty delimiter, the
     * result is the text alone.
     */
    public static String[] split(String text, String delimiter) {
        if (delimiter == null || delimiter.length() == 0) {
            return new String[]{text};
        }

        int current = text.indexOf(delimiter, 0);
        if (current < 0) {
            return new String[]{text};
        }

        Vector results = new Vector();
        results.addElement(text.substring(0, current));

        int start = current + delimiter.length();
        while (true) {
            current = text.indexOf(delimiter, start);
            if (current < 0) {
                break;
            }
            results.addElement(text.substring(start, current));
            start = current + delimiter.length();
        }

        results.addElement(text.substring(start, text.length()));

        String[] output = new String[results.size()];
        int pos = 0;
        Enumeration elements = results.elements();

        while (elements.hasMoreElements()) {
            output[pos] = (String) elements.nextElement();
            pos++;
        }

        return output;
    }

    /**
     * Joins the split pieces with targetString, so replaceAll("a-b-c", "-", "+") gives "a+b+c". An
     * empty sourceString leaves the text as it is, because split then returns a single piece.
     */
    public static String replaceAll(String text, String sourceString, String targetString) {
        if (sourceString == null) {
            return text;
        }

        if (text.indexOf(sourceString) < 0) {
            return text;
        }

        String[] buffers = split(text, sourceString);
        if (buffers.length == 1) {
            return text;
        }

        String output = buffers[0];

        for (int index = 1; index < buffers.length; index++) {
            output = output + targetString + buffers[index];
        }

        return output;
    }
}
