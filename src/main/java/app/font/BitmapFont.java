/*
 * Loads a fixed-size monochrome bitmap font from a resource and draws one character at a time
 * through DirectGraphics as ARGB 4444 pixels. load must run before drawChar. drawChar looks up the
 * glyph and fills the shared pixels buffer from its bits. Set bits take the graphics colour plus
 * the level from setAlpha, and clear bits stay transparent. All state is static, so the glyph
 * data, alpha and last-found index are shared by every caller.
 */
package app.font;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
   public static byte glyphSize;
   /**
    * Bytes per glyph row, rounded up to whole bytes; a glyphSize of 12 gives ((11 >> 3) + 1) = 2.
    */
   private static byte rowBytes;
   private static short[] codePoints;
   private static byte[] bitmap;
   private static short[] pixels;
   /**
    * Alpha byte already shifted to 0..240 by setAlpha; it stays 0 until setAlpha is called.
    */
   private static int alpha;
   /**
    * Index of the last matched glyph, so a repeated character skips the search; -1 means nothing
    * is cached.
    */
   private static int lastIndex = -1;

   private BitmapFont() {
   }

   public static void load(String path) {
      // The resource holds a size byte, a short count, count code points, then each glyph's rows.
      // On any read failure the stack trace is printed and the fields may be only partly set.
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));

      try {
         rowBytes = (byte)(((glyphSize = in.readByte()) - 1 >> 3) + 1);
         short count;
         codePoints = new short[count = in.readShort()];

         int i;
         for(i = 0; i < count; ++i) {
            codePoints[i] = in.readShort();
         }

         // Equals count * glyphSize * rowBytes, so glyph i starts at i * glyphSize * rowBytes.
         bitmap = new byte[count * (glyphSize * ((glyphSize - 1 >> 3) + 1))];

         for(i = 0; i < count; ++i) {
            in.readFully(bitmap, i * glyphSize * rowBytes, glyphSize * rowBytes);
         }

         pixels = new short[glyphSize * glyphSize];
         in.close();
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("bitfont init fail!");
      }

   }

   public static final short charWidth(char ch) {
      // Characters below 127 take half the glyph width; a glyphSize of 12 gives 6.
      return ch < 127 ? (short)(glyphSize >> 1) : (short)glyphSize;
   }

   public static final void drawChar(Graphics graphics, char ch, int x, int y) {
      // The alpha level sits in bits 24..31; colour 0xFFFFFF with alpha 240 gives 0xF0FFFFFF.
      int argb = (alpha << 24) + graphics.getColor();
      short color;
      if (argb == -1) {
         color = -1;
      } else {
         // a colour without alpha is drawn fully opaque
         if ((argb & -16777216) == 0) {
            argb = -16777216 | argb;
         }

         // pack into ARGB 4444
         color = (short)((argb & -16777216) >>> 24 >> 4 << 12 | (argb >> 16 & 255) >> 4 << 8 | (argb >> 8 & 255) >> 4 << 4 | (argb & 255) >> 4);
      }

      short code = (short)ch;
      int index;
      if (lastIndex >= 0 && codePoints[lastIndex] == code) {
         index = lastIndex;
      } else {
         lastIndex = -1;
         // binary search over the sorted code points; a miss leaves the last probed slot
         int low = 0;
         int high = codePoints.length - 1;
         int mid = -1;

         while(low <= high) {
            mid = low + high >> 1;
            if (codePoints[mid] == code) {
               lastIndex = mid;
               break;
            }

            if (codePoints[mid] > code) {
               high = mid - 1;
            } else {
               low = mid + 1;
            }
         }

         index = mid;
      }

      int width;
      if (ch < 127) {
         width = glyphSize >> 1;
      } else {
         width = glyphSize;
      }

      // Copies the glyph's first width columns into a width-wide buffer, reading bits most
      // significant first; column 9 reads byte 1 with mask 0x40.
      for(int row = glyphSize - 1; row >= 0; --row) {
         for(int col = width - 1; col >= 0; --col) {
            int offset = index * glyphSize * rowBytes + row * rowBytes + (col >> 3);
            if ((bitmap[offset] & 128 >> (col & 7)) != 0) {
               pixels[col + row * width] = color;
            } else {
               pixels[col + row * width] = 0;
            }
         }
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // Scanlength is width; the true flag makes the 4444 alpha channel take effect, so clear
      // pixels are not painted.
      directGraphics.drawPixels(pixels, true, 0, width, x, y, width, glyphSize, 0, 4444);
   }

   /**
    * Clamps level to 0..15 and stores it as the high nibble of the alpha byte, so level 8 becomes
    * 128.
    */
   public static void setAlpha(int level) {
      if (level >= 16) {
         level = 15;
      } else if (level < 0) {
         level = 0;
      }

      alpha = level << 4;
   }
}
