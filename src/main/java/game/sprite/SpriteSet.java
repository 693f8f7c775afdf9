package game.sprite;

import app.core.TextScroller;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.tileset.TileSet;

import java.io.DataInputStream;

public final class SpriteSet {

    private static short[] scratchA = new short[4];
    private static short[] scratchB = new short[4];
    private short[] bankIndices;
    private short[] defaultOffsets;
    private static TileSet[] banks;
    private short partCount;
    private short[] partIds;
    private short[][] partSubIds;
    private short[][] partExtraIds;
    private short cellRefCount;
    private int[] cellRefs;
    private short actionCount;
    private byte[] actionFrameIndexBytes;
    private byte[] actionFrameCounts;
    private short[] actionFrameStarts;
    private short frameDataCount;
    private int[] frameData;
    private short seqCount;
    private byte[] seqFlagsA;
    private byte[] seqLengths;
    private short[] seqStarts;
    private short stepCount;
    private short[] steps;
    private short poseCount;
    private short overlayCount;
    private short[] poseData;
    private short[] overlayData;
    private short hitboxCount;
    private byte[] hitboxData;
    private static short[] tempState = new short[2];

    public final void drawAction(Canvas2 canvas2, int n, int n2, int n3, int n4, boolean bl) {
        int n5 = -1;
        try {
            // The first short of a step holds the action index in its low 10 bits and the step's
            // tick count in bits 10-14.
            n5 = this.steps[this.seqStarts[n] + (n2 << 1)] & 0x3FF;
        } catch (Exception exception) {
            TextScroller.logInfo(new StringBuffer().append(exception.toString()).append(",actionID=").append(n).append("!").toString());
        }
        for (int i = 0; i < this.actionFrameCounts[n5]; ++i) {
            int n6 = this.actionFrameStarts[n5] + i;
            // each entry packs transform, cell reference and signed 9-bit x/y offsets
            int n7 = this.frameData[n6] >> 18 & 0x3FF;
            int n8 = this.frameData[n6] >> 9 & 0x1FF;
            int n9 = this.frameData[n6] & 0x1FF;
            int n10 = this.frameData[n6] >> 28 & 7;
            // Sign-extends the 9-bit value. For example, 0x1F0 (496) becomes 496 - 512 = -16.
            if ((n8 & 0x100) != 0) {
                n8 |= -512;
            }
            if ((n9 & 0x100) != 0) {
                n9 |= -512;
            }
            // The high 16 bits select the part id, which picks the bank. The low 16 bits are the
            // frame index within that bank.
            int n11 = this.cellRefs[n7] >> 16 & 0xFFFF;
            int n12 = this.cellRefs[n7] & 0xFFFF;
            TileSet tileSet = this.getBank(n11);
            if (bl) {
                // mirror horizontally: swap the transform and reflect the x offset
                n10 = 0 == n10 ? 4 : (n10 == 4 ? 0 : (2 == n10 ? 5 : (5 == n10 ? 2 : (1 == n10 ? 6 : (3 == n10 ? 7 : n10)))));
                if (6 == n10 || 7 == n10) {
                    // Reflects the whole cell, not just its origin. With x = 10 and an extent of
                    // 16, the cell spans 10..26 and is redrawn over -26..-10.
                    n8 = -n8 - tileSet.getFrameHeight(n12);
                } else {
                    n8 = -n8 - tileSet.getFrameWidth(n12);
                }
            }
            tileSet.paintFrame(canvas2, n12, n3 + n8, n4 + n9, 20, n10);
        }
    }

    /**
     * The id must appear in partIds. Because load copies partIds into bankIndices, the part id
     * itself is the index into the shared banks array.
     */
    private TileSet getBank(int n) {
        int i;
        for (i = 0; i < this.partCount && this.partIds[i] != n; ++i) {
        }
        return banks[this.bankIndices[i]];
    }

    /**
     * Each action owns two bytes in actionFrameIndexBytes. The even byte indexes a 4-short pose
     * record and the odd byte a 4-short overlay record. The returned array is a shared static
     * buffer that the next call overwrites, so copy it before calling again. Any other selector
     * returns null.
     */
    public final short[] getFrame(byte by, int n, int n2) {
        int n3 = this.steps[this.seqStarts[n] + (n2 << 1)] & 0x3FF;
        switch (by) {
            case 1: {
                int n4 = (this.actionFrameIndexBytes[n3 << 1] & 0xFF) << 2;
                System.arraycopy(this.poseData, n4, scratchB, 0, 4);
                return scratchB;
            }
            case 2: {
                int n5 = (this.actionFrameIndexBytes[(n3 << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.overlayData, n5, scratchA, 0, 4);
                return scratchA;
            }
        }
        return null;
    }

    public final void getFrameInto(byte by, int n, int n2, short[] sArray) {
        if (sArray == null || sArray.length != 4) {
            sArray = new short[4];
        }
        short[] sArray2 = this.getFrame(by, n, n2);
        System.arraycopy(sArray2, 0, sArray, 0, 4);
    }

    /**
     * The second short of a step packs four 4-bit slots, each 0..15. A, B, C and D are the low to
     * high nibbles.
     */
    public final int getSlotA(int n, int n2) {
        return this.steps[this.seqStarts[n] + (n2 << 1) + 1] & 0xF;
    }

    public final int getSlotB(int n, int n2) {
        return (this.steps[this.seqStarts[n] + (n2 << 1) + 1] & 0xF0) >> 4;
    }

    public final int getSlotC(int n, int n2) {
        return (this.steps[this.seqStarts[n] + (n2 << 1) + 1] & 0xF00) >> 8;
    }

    public final int getSlotD(int n, int n2) {
        return (this.steps[this.seqStarts[n] + (n2 << 1) + 1] & 0xF000) >> 12;
    }

    /**
     * Sums the tick counts of every step in sequence n. For example, steps of 3, 2 and 5 ticks
     * give 10.
     */
    public final int getTotalWidth(int n) {
        int n2 = 0;
        for (int i = 0; i < this.seqLengths[n]; ++i) {
            n2 += this.steps[this.seqStarts[n] + (i << 1)] >> 10 & 0x1F;
        }
        return n2;
    }

    /**
     * Works on the shared tempState copy so the caller's state is left unchanged. Returns true
     * only when the projection lands on step 0, tick 0, which happens only when the sequence
     * wraps.
     */
    public final boolean isSequenceEnd(short s, short[] sArray) {
        SpriteSet.tempState[0] = sArray[0];
        SpriteSet.tempState[1] = (short) (sArray[1] + 1);
        this.advanceFrame(s, tempState);
        if (SpriteSet.tempState[0] == 0 && SpriteSet.tempState[1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * sArray[0] is the step index and sArray[1] the tick within that step. A step whose tick count
     * is 0 still lasts one tick. After the last step the index wraps to 0, so a sequence loops
     * forever.
     */
    public final void advanceFrame(short s, short[] sArray) {
        ++sArray[1];
        if (sArray[1] >= ((this.steps[this.seqStarts[s] + (sArray[0] << 1)] >> 10 & 0x1F))) {
            sArray[1] = 0;
            ++sArray[0];
            if (sArray[0] >= this.seqLengths[s]) {
                sArray[0] = 0;
                return;
            }
        }
    }

    /**
     * Keeps the index tables but drops the per-frame data. After this, drawing, frame lookups and
     * advancing throw NullPointerException.
     */
    public final void releaseData() {
        this.cellRefs = null;
        this.actionFrameIndexBytes = null;
        this.actionFrameCounts = null;
        this.frameData = null;
        this.seqFlagsA = null;
        this.seqLengths = null;
        this.steps = null;
        this.poseData = null;
        this.overlayData = null;
        this.hitboxData = null;
    }

    /**
     * File layout: set count, bank count, setCount+1 int offsets, the sets, then bankCount+1 int
     * offsets and the banks. Sets whose index is not in nArray are skipped by byte length. nArray
     * is sorted in place, so the caller's array is reordered. Any failure prints the trace and
     * returns whatever sets were built so far.
     */
    public static SpriteSet[] load(String string, int[] nArray) {
        SpriteSet[] spriteSetArray = null;
        try {
            int n;
            int n2;
            DataInputStream dataInputStream = ScrollWindow.openStream(string);
            int n3 = dataInputStream.readShort();
            int n4 = dataInputStream.readShort();
            spriteSetArray = new SpriteSet[n3];
            banks = new TileSet[n4];
            // One bit per bank. For example, 130 banks need 130/64 + 1 = 3 longs.
            long[] lArray = new long[SpriteSet.banks.length / 64 + 1];
            int[] nArray2 = new int[n3 + 1];
            for (n2 = 0; n2 < nArray2.length; ++n2) {
                nArray2[n2] = dataInputStream.readInt();
            }
            // Ascending order lets one cursor walk the wanted ids in step with the set index.
            for (n2 = 1; n2 < nArray.length; ++n2) {
                for (n = nArray.length - 1; n >= n2; --n) {
                    if (nArray[n] < nArray[n - 1]) {
                        int n5 = nArray[n - 1];
                        nArray[n - 1] = nArray[n];
                        nArray[n] = n5;
                    }
                }
            }
            n2 = 0;
            for (n = 0; n < spriteSetArray.length; ++n) {
                // Ids must be distinct. A repeated id leaves the cursor on a value already passed,
                // so no later set loads.
                if (nArray.length > 0 && n == nArray[n2]) {
                    SpriteSet spriteSet = new SpriteSet();
                    spriteSet.partCount = dataInputStream.readShort();
                    spriteSet.partIds = new short[spriteSet.partCount];
                    spriteSet.bankIndices = new short[spriteSet.partCount];
                    spriteSet.partSubIds = new short[spriteSet.partCount][];
                    spriteSet.partExtraIds = new short[spriteSet.partCount][];
                    for (int i = 0; i < spriteSet.partCount; ++i) {
                        spriteSet.partIds[i] = dataInputStream.readShort();
                        spriteSet.bankIndices[i] = spriteSet.partIds[i];
                    }
                    for (int i = 0; i < spriteSet.partCount; ++i) {
                        int n6 = dataInputStream.readShort();
                        spriteSet.partSubIds[i] = new short[n6];
                        for (int j = 0; j < n6; ++j) {
                            spriteSet.partSubIds[i][j] = dataInputStream.readShort();
                        }
                    }
                    for (int i = 0; i < spriteSet.partCount; ++i) {
                        int n7 = dataInputStream.readByte();
                        spriteSet.partExtraIds[i] = new short[n7];
                        for (int j = 0; j < n7; ++j) {
                            spriteSet.partExtraIds[i][j] = dataInputStream.readShort();
                        }
                    }
                    spriteSet.cellRefCount = dataInputStream.readShort();
                    spriteSet.cellRefs = new int[spriteSet.cellRefCount];
                    for (int i = 0; i < spriteSet.cellRefCount; ++i) {
                        spriteSet.cellRefs[i] = dataInputStream.readInt();
                    }
                    spriteSet.actionCount = dataInputStream.readShort();
                    spriteSet.actionFrameIndexBytes = new byte[spriteSet.actionCount << 1];
                    dataInputStream.readFully(spriteSet.actionFrameIndexBytes);
                    spriteSet.actionFrameCounts = new byte[spriteSet.actionCount];
                    dataInputStream.readFully(spriteSet.actionFrameCounts);
                    spriteSet.actionFrameStarts = new short[spriteSet.actionCount + 1];
                    for (int i = 0; i < spriteSet.actionFrameStarts.length; ++i) {
                        spriteSet.actionFrameStarts[i] = dataInputStream.readShort();
                    }
                    spriteSet.frameDataCount = dataInputStream.readShort();
                    spriteSet.frameData = new int[spriteSet.frameDataCount];
                    for (int i = 0; i < spriteSet.frameDataCount; ++i) {
                        spriteSet.frameData[i] = dataInputStream.readInt();
                    }
                    spriteSet.seqCount = dataInputStream.readShort();
                    spriteSet.seqFlagsA = new byte[spriteSet.seqCount];
                    dataInputStream.readFully(spriteSet.seqFlagsA);
                    spriteSet.seqLengths = new byte[spriteSet.seqCount];
                    dataInputStream.readFully(spriteSet.seqLengths);
                    spriteSet.seqStarts = new short[spriteSet.seqCount + 1];
                    for (int i = 0; i < spriteSet.seqStarts.length; ++i) {
                        spriteSet.seqStarts[i] = dataInputStream.readShort();
                    }
                    spriteSet.stepCount = dataInputStream.readShort();
                    spriteSet.steps = new short[spriteSet.stepCount << 1];
                    for (int i = 0; i < spriteSet.steps.length; ++i) {
                        spriteSet.steps[i] = dataInputStream.readShort();
                    }
                    spriteSet.poseCount = dataInputStream.readShort();
                    spriteSet.overlayCount = dataInputStream.readShort();
                    spriteSet.poseData = new short[spriteSet.poseCount << 2];
                    spriteSet.overlayData = new short[spriteSet.overlayCount << 2];
                    for (int i = 0; i < spriteSet.poseData.length; ++i) {
                        spriteSet.poseData[i] = dataInputStream.readShort();
                    }
                    for (int i = 0; i < spriteSet.overlayData.length; ++i) {
                        spriteSet.overlayData[i] = dataInputStream.readShort();
                    }
                    spriteSet.hitboxCount = dataInputStream.readShort();
                    // Hitbox records are 5 bytes each.
                    spriteSet.hitboxData = new byte[spriteSet.hitboxCount * 5];
                    dataInputStream.readFully(spriteSet.hitboxData);
                    if (spriteSet.defaultOffsets == null) {
                        spriteSet.defaultOffsets = new short[spriteSet.partCount];
                    }
                    short[] sArray = new short[spriteSet.partCount];
                    System.arraycopy(spriteSet.defaultOffsets, 0, sArray, 0, spriteSet.partCount);
                    spriteSetArray[n] = spriteSet;
                    ++n2;
                    // Clamping keeps the cursor on the last wanted id, which is now below every
                    // remaining index, so nothing further matches.
                    if (n2 >= nArray.length - 1) {
                        n2 = nArray.length - 1;
                    }
                    continue;
                }
                if (n >= n3) continue;
                // Offsets are cumulative. With offsets 0, 120 and 300, set 1 occupies 180 bytes.
                dataInputStream.skipBytes(nArray2[n + 1] - nArray2[n]);
            }
            // mark every bank referenced by a loaded set
            for (n = 0; n < spriteSetArray.length; ++n) {
                if (spriteSetArray[n] == null) continue;
                SpriteSet spriteSet = spriteSetArray[n];
                long[] lArray2 = lArray;
                SpriteSet spriteSet2 = spriteSet;
                int n8 = 0;
                while (n8 < spriteSet2.partIds.length) {
                    lArray2[spriteSet2.partIds[n8] / 64] = lArray2[spriteSet2.partIds[n8] / 64] | 1L << spriteSet2.partIds[n8] % 64;
                    for (int i = 0; i < spriteSet2.partExtraIds[n8].length; ++i) {
                        lArray2[spriteSet2.partExtraIds[n8][i] / 64] = lArray2[spriteSet2.partExtraIds[n8][i] / 64] | 1L << spriteSet2.partExtraIds[n8][i] % 64;
                    }
                    ++n8;
                }
            }
            // These offsets follow all the set data, so every set must have been read or skipped
            // before this point.
            int[] nArray3 = new int[n4 + 1];
            for (n = 0; n < nArray3.length; ++n) {
                nArray3[n] = dataInputStream.readInt();
            }
            for (n = 0; n < SpriteSet.banks.length && n < nArray3.length - 1; ++n) {
                // Unmarked banks are skipped and stay null. banks is static, so a later load
                // replaces the banks for every set.
                if ((lArray[n / 64] & 1L << n % 64) != 0L) {
                    SpriteSet.banks[n] = TileSet.read(dataInputStream);
                    continue;
                }
                dataInputStream.skipBytes(nArray3[n + 1] - nArray3[n]);
            }
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return spriteSetArray;
    }
}
