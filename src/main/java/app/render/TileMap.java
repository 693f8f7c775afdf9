/*
 * Loads a tile map and an image catalogue, keeps images in memory by reference count and
 * precomputes screen rectangles for frame entries. load reads the entry records and the layout
 * indexed by layer, column and row. It sizes images and useCounts from the image file, then fills
 * cells with frame rectangles keyed by the packed cell key. acquire counts the image references of
 * the selected cells and decodes images not yet loaded, and release lowers the counts and drops an
 * image whose count reaches zero. TileRenderer reads images, entries, layout and cells directly.
 */
package app.render;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.core.GameEngine;
import app.core.TextScroller;

public final class TileMap {

    /**
     * Decoded images by image id; a null slot means not loaded.
     */
    static Image[] images;
    /**
     * Number of acquired cell references per image id.
     */
    private static short[] useCounts;
    /**
     * Entry records; index 0 is the image id, negative for frame entries, and drawTiles reads 1..4
     * as the source region and 5 as an optional transform.
     */
    static short[][] entries;
    /**
     * layout[layer][column][row] is a flat list of (entry id, x, y) triples.
     */
    static short[][][][] layout;
    private static String mapPath;
    private static String imagesPath;
    /**
     * Maps packed cell keys, as decimal strings, to arrays of {imageId, drawX, drawY, w, h}.
     */
    static Hashtable cells;

    private TileMap() {
    }

    public static void load(String mapFile, String imageFile) {
        // Full-screen rectangle in the {_, x, y, width, height} form read by the draw methods,
        // which ignore index 0.
        TileRenderer.screenRect = new int[]{
                0, 0, 0,
                GameEngine.getInstance().screenWidth,
                GameEngine.getInstance().screenHeight
        };
        mapPath = mapFile;
        imagesPath = imageFile;

        try {
            DataInputStream in = ScrollWindow.openStream(mapFile);
            entries = new short[in.readShort()][];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = new short[in.readShort()];
                for (int j = 0; j < entries[i].length; j++) {
                    entries[i][j] = in.readShort();
                }
            }

            // Each level of the layout is read as a count followed by its contents.
            layout = new short[in.readShort()][][][];

            for (int i = 0; i < layout.length; i++) {
                layout[i] = new short[in.readShort()][][];
                for (int j = 0; j < layout[i].length; j++) {
                    layout[i][j] = new short[in.readShort()][];
                    for (int k = 0; k < layout[i][j].length; k++) {
                        layout[i][j][k] = new short[in.readShort()];
                        for (int l = 0; l < layout[i][j][k].length; l++) {
                            layout[i][j][k][l] = in.readShort();
                        }
                    }
                }
            }

            in.close();
            DataInputStream imageIn = ScrollWindow.openStream(imageFile);
            // Only the image count is read here; the image data is decoded later by loadImages.
            images = new Image[imageIn.readShort()];

            useCounts = new short[images.length];
            imageIn.close();
        } catch (Exception ex) {
            // On a read failure the stack trace is printed and the frame pass below runs on
            // whatever was read.
            ex.printStackTrace();
        }

        cells = new Hashtable();
        Hashtable frames = new Hashtable();

        // entries with a negative image id describe frames rather than images
        for (int i = 0; i < entries.length; i++) {
            // Keys are strings because Hashtable needs objects.
            if (entries[i][0] < 0) {
                frames.put(String.valueOf(i), entries[i]);
            }
        }

        if (frames.size() != 0) {
            for (int i = 0; i < layout.length; i++) {
                for (int j = 0; j < layout[i].length; j++) {
                    for (int k = 0; k < layout[i][j].length; k++) {
                        Vector cellEntries = new Vector();
                        // Shorts past the last whole triple are ignored by the integer division.
                        int cellCount = layout[i][j][k].length / 3;

                        for (int l = 0; l < cellCount; l++) {
                            String key = String.valueOf(layout[i][j][k][l * 3]);
                            if (frames.containsKey(key)) {
                                short[] entryData = (short[]) frames.get(key);
                                short imageId = entryData[0];
                                short w = entryData[4];
                                short h = entryData[5];
                                short x = layout[i][j][k][l * 3 + 1];
                                short y = layout[i][j][k][l * 3 + 2];
                                // Frame positions are centre offsets from the screen centre,
                                // turned into a top-left corner; on a 240-wide screen, x 10 and
                                // width 40 give 10 - 20 + 120 = 110.
                                int drawX = (x - (w >> 1)) + GameEngine.getInstance().screenWidth / 2;
                                int drawY = (y - (h >> 1)) + GameEngine.getInstance().screenHeight / 2;
                                cellEntries.addElement(new int[]{imageId, drawX, drawY, w, h});
                            }
                        }

                        if (cellEntries.size() != 0) {
                            int[][] cellArray = new int[cellEntries.size()][5];
                            int idx = 0;
                            for (int l = 0; l < cellArray.length; l++) {
                                cellArray[l] = (int[]) cellEntries.elementAt(idx++);
                            }
                            // Same packing as TileRenderer.packKey; only cells holding at least
                            // one frame get a mapping.
                            cells.put(String.valueOf(
                                    (i << 16) | (j << 8) | k
                            ), cellArray);
                        }
                    }
                }
            }
        }
    }

    /**
     * The image file starts with two shorts, then records of id, int size and size bytes. A record
     * whose id is not requested, or whose image is already loaded, is skipped by its size, and a
     * null imageIds loads every record.
     */
    private static void loadImages(String imageFile, int[] imageIds) {
        try {
            DataInputStream in = ScrollWindow.openStream(imageFile);
            in.readShort();
            short totalImages = in.readShort();

            for (int i = 0; i < totalImages; i++) {
                short imageId = in.readShort();
                int dataSize = in.readInt();
                boolean shouldLoad = false;

                if (imageIds != null) {
                    for (int j = 0; j < imageIds.length; j++) {
                        if (imageIds[j] == imageId) {
                            shouldLoad = true;
                            break;
                        }
                    }
                } else {
                    shouldLoad = true;
                }

                if (!shouldLoad || shouldLoad && images[imageId] != null) {
                    in.skipBytes(dataSize);
                } else {
                    byte[] data = new byte[dataSize];
                    in.readFully(data);
                    images[imageId] = Image.createImage(data, 0, data.length);
                }
            }

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * -1 for layer or column selects all of them; each image reference in a matching cell raises
     * useCounts by one, so acquiring twice needs two releases.
     */
    public static void acquire(int layer, int column, int row) {
        Vector entries = new Vector();

        for (int i = 0; i < TileMap.layout.length; i++) {
            if (i == layer || layer == -1) {
                short[][][] faceData = TileMap.layout[i];
                for (int j = 0; j < faceData.length; j++) {
                    if (j == column || column == -1) {
                        short[][] tileData = faceData[j];
                        for (int k = 0; k < tileData.length; k++) {
                            short[] indices = tileData[k];
                            for (int l = 0; l < indices.length; l += 3) {
                                short entryId = indices[l];
                                short imageId = TileMap.entries[entryId][0];
                                if (imageId >= 0) {
                                    TileMap.useCounts[imageId]++;
                                    if (TileMap.images[imageId] == null) {
                                        // An id may be queued more than once; loadImages decodes
                                        // it only once because it skips filled slots.
                                        entries.addElement(new int[]{imageId});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        int[] imageEntries = new int[entries.size()];
        for (int i = 0; i < imageEntries.length; i++) {
            imageEntries[i] = ((int[]) entries.elementAt(i))[0];
        }

        loadImages(imagesPath, imageEntries);
    }

    /**
     * Must mirror an earlier acquire with the same arguments for the counts to come back to zero.
     */
    public static void release(int layer, int column, int row) {
        for (int i = 0; i < TileMap.layout.length; i++) {
            if (i == layer || layer == -1) {
                short[][][] faceData = TileMap.layout[i];
                for (int j = 0; j < faceData.length; j++) {
                    if (j == column || column == -1) {
                        short[][] tileData = faceData[j];
                        for (int k = 0; k < tileData.length; k++) {
                            short[] indices = tileData[k];
                            for (int l = 0; l < indices.length; l += 3) {
                                short entryId = indices[l];
                                short imageId = TileMap.entries[entryId][0];
                                if (imageId >= 0) {
                                    TileMap.useCounts[imageId]--;
                                    // A count below zero is only logged and stays negative.
                                    if (TileMap.useCounts[imageId] < 0) {
                                        TextScroller.logWarning(new StringBuffer().append("UIManager.releaseResource()-imgUseCount[").append(imageId).append("]\u65e0\u6548!").toString());
                                    }

                                    // At zero the image is dropped and the next acquire decodes it
                                    // again.
                                    if (TileMap.useCounts[imageId] == 0 && TileMap.images[imageId] != null) {
                                        TileMap.images[imageId] = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
