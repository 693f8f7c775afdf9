package app.tileset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TileSet.read on streams that hand over at most two bytes a read, as jar and compressed streams
 * may: each set must take all of its bytes, and the next data must start right after.
 */
public class TileSetTest {
    private static final int NEXT = 0x12345678;
    /** PNG bytes handed to Image.createImage. */
    private final List<byte[]> decoded = new ArrayList<byte[]>();

    /** A device whose display records the PNG bytes it is given; it builds no image. */
    @Before
    public void device() {
        final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DeviceDisplay.class}, (p, m, a) -> {
                    if (m.getName().equals("createImage") && a[0] instanceof byte[]) {
                        decoded.add(Arrays.copyOfRange((byte[]) a[0], (Integer) a[1], (Integer) a[1] + (Integer) a[2]));
                    }
                    return null;
                });
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Device.class}, (p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
    }

    private static DataInputStream chunked(ByteArrayOutputStream bytes) {
        return new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        });
    }

    /** One frame of ten run bytes over a two-colour palette, then the next data. */
    private static DataInputStream runLengthSet() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);       // no frame sizes
        out.writeShort(1);
        out.writeByte(1);
        out.writeShort(2);
        out.writeByte(4);
        out.writeShort(0xf000);
        out.writeShort(0xffff);
        out.writeInt(0);
        out.writeInt(10);
        out.write(new byte[] {0x10, 0x01, 0x20, 0x01, 0x30, 0x01, 0x40, 0x01, 0x50, 0x01});
        out.writeInt(NEXT);
        return chunked(bytes);
    }

    @Test
    public void formatsOneAndTwoReadAllTheirRunBytes() throws IOException {
        try {
            TileSet.setFormat((byte) 1);
            DataInputStream in = runLengthSet();
            assertTrue(TileSet.read(in) instanceof ImageTileSet);
            assertEquals("the next data starts right after", NEXT, in.readInt());
            TileSet.setFormat((byte) 2);
            in = runLengthSet();
            assertTrue(TileSet.read(in) instanceof PixelTileSet);
            assertEquals("the next data starts right after", NEXT, in.readInt());
        } finally {
            TileSet.setFormat((byte) 0);
        }
    }

    @Test
    public void pngSetsDecodeTheWholePngWithOrWithoutPalettes() throws IOException {
        // signature, then a PLTE chunk of one colour with its CRC, then the rest of the image
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 3, 'P', 'L', 'T', 'E',
                1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', 1, 2, 3, 4};
        byte[] palette = {0x40, 0x20, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int stride = 0; stride <= 3; stride += 3) {
            out.writeByte(1);   // no frame rects
            out.writeShort(1);
            out.writeByte(1);
            out.writeShort(stride);
            if (stride > 0) {
                out.write(palette);
            }
            out.writeInt(png.length);
            out.write(png);
        }
        out.writeInt(NEXT);
        DataInputStream in = chunked(bytes);
        PngTileSet.read(in);
        PngTileSet.read(in);
        assertEquals("the next data starts right after", NEXT, in.readInt());
        assertArrayEquals("stored as it is", png, decoded.get(0));
        assertArrayEquals("palette 0 in the PLTE chunk", palette, Arrays.copyOfRange(decoded.get(1), 16, 19));
        assertArrayEquals("the rest as stored", Arrays.copyOfRange(png, 23, png.length),
                Arrays.copyOfRange(decoded.get(1), 23, png.length));
    }
}
