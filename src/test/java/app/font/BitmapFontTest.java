package app.font;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import game.Driver;

import static org.junit.Assert.assertArrayEquals;

/** BitmapFont.load, in the MIDlet, whose class loader is given a folder with a font file. */
public class BitmapFontTest {
    private Driver d;

    @After
    public void close() throws Exception {
        if (d != null) {
            d.close();
        }
    }

    @Test
    public void glyphsStayWhenDataFollowsThem() throws Exception {
        // 16-pixel glyphs (2 bytes a row, 32 a glyph) for 'A' and 'B', then 4 more bytes
        byte[] glyphs = new byte[64];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (byte) (i + 1);
        }
        File dir = Files.createTempDirectory("font").toFile();
        File f = new File(dir, "test.fnt");
        f.deleteOnExit();
        dir.deleteOnExit();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeByte(16);
        out.writeShort(2);
        out.writeShort('A');
        out.writeShort('B');
        out.write(glyphs);
        out.writeInt(-1);
        out.close();
        d = Driver.start();
        d.call(d.loader, "addURL", dir.toURI().toURL());
        Class<?> font = d.cls("app.font.BitmapFont");
        d.call(font, "load", "/test.fnt");
        assertArrayEquals(glyphs, (byte[]) d.get(font, "bitmap"));
    }
}
