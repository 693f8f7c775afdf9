/*
 * Reads one selected block from a packed resource stream and turns it into Brain sprites. The
 * stream holds two sections laid out the same way: a short block count, then count + 1 int
 * offsets, then the blocks. voiceSet picks the block in each section and the other blocks are
 * skipped. The first section gives each sprite its frame and mask byte chunks, and the second
 * fills the public stringTable and shortTable. All results pass through static fields, so each
 * call replaces the previous load's data.
 */
package app.sprite;

import java.io.DataInputStream;
import app.render.ScrollWindow;

// Loader for packed sprite resource bundles.
public final class SpriteLoader {
   // Number of sprites loaded by the last call.
   private static short frameCount;
   // Per-sprite byte chunks from the last load.
   private static byte[][][] frameData;
   /**
    * Mask chunks per sprite, indexed in step with frameData.
    */
   private static byte[][][] maskData;
   // Loaded string table block.
   public static String[] stringTable;
   /**
    * Short values read for each table entry; shortTable[i] goes with stringTable[i].
    */
   public static short[][] shortTable;
   // Scratch arrays for the sprite currently being read.
   private static byte[][] spriteFrames;
   private static byte[][] spriteMasks;

   private SpriteLoader() {
   }

   // Loads the sprite block at index into a Brain array.
   public static Brain[] loadSprites(String resourceName, int voiceSet) {
      try {
         DataInputStream stream = ScrollWindow.openStream(resourceName);
         short blockCount;
         // Offsets count from the end of this table, since offsets[voiceSet] bytes are skipped
         // right after it to reach the chosen block.
         int[] offsets = new int[(blockCount = stream.readShort()) + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         stream.skipBytes(offsets[voiceSet]);
         short spriteCount;
         byte[][][] frames = new byte[spriteCount = stream.readShort()][][];
         byte[][][] masks = new byte[spriteCount][][];

         for(int sprite = 0; sprite < spriteCount; ++sprite) {
            short chunkCount;
            spriteFrames = new byte[chunkCount = stream.readShort()][];
            spriteMasks = new byte[chunkCount][];

            int chunk;
            for(chunk = 0; chunk < chunkCount; ++chunk) {
               // Reads the stored length plus two bytes, so each length field counts two fewer
               // bytes than follow it; mask chunks below add one instead.
               byte[] bytes = new byte[stream.readInt() + 2];
               stream.readFully(bytes);
               spriteFrames[chunk] = bytes;
            }

            for(chunk = 0; chunk < chunkCount; ++chunk) {
               byte[] bytes = new byte[stream.readInt() + 1];
               stream.readFully(bytes);
               spriteMasks[chunk] = bytes;
            }

            frames[sprite] = spriteFrames;
            masks[sprite] = spriteMasks;
            spriteFrames = null;
            spriteMasks = null;
         }

         frameData = frames;
         maskData = masks;
         frameCount = (short)frameData.length;
         // Skips from the end of the chosen block to the end of the section, which lines up only
         // if that block ended exactly at offsets[voiceSet + 1].
         stream.skipBytes(offsets[blockCount] - offsets[voiceSet + 1]);
         short tableBlockCount;
         int[] tableOffsets = new int[(tableBlockCount = stream.readShort()) + 1];

         int entry;
         for(entry = 0; entry < tableOffsets.length; ++entry) {
            tableOffsets[entry] = stream.readInt();
         }

         stream.skipBytes(tableOffsets[voiceSet]);
         short entryCount;
         stringTable = new String[entryCount = stream.readShort()];
         shortTable = new short[entryCount][];

         for(entry = 0; entry < entryCount; ++entry) {
            short valueCount = stream.readShort();
            shortTable[entry] = new short[valueCount];

            for(int value = 0; value < valueCount; ++value) {
               shortTable[entry][value] = stream.readShort();
            }

            String text = stream.readUTF();
            stringTable[entry] = text;
         }

         stream.skipBytes(tableOffsets[tableBlockCount] - tableOffsets[voiceSet + 1]);
         stream.close();
      } catch (Exception e) {
         // A failure is only printed; the Brains below then come from whatever frameData and
         // frameCount hold at this point, which is none on a first call.
         e.printStackTrace();
      }

      Brain[] sprites = new Brain[frameCount];

      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = new Brain();
         sprites[i].loadFrames(frameData[i], maskData[i]);
      }

      return sprites;
   }
}
