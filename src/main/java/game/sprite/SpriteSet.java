/*
 * Loads chosen sprite sets, and the tile banks they reference, from one binary stream, then draws
 * and times their animations. A sequence is a run of two-short steps: the first short names an
 * action and its tick count, and the second packs per-step attributes. drawAction resolves a step
 * to its action, unpacks each frame entry into a cell and an offset, and paints the cell's frame
 * from its part's bank. advanceFrame and isSequenceEnd move a step-and-tick state through a
 * sequence. Banks are static, so every set uses the banks of the latest load.
 */
package game.sprite;

import app.core.TextScroller;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.tileset.TileSet;

import java.io.DataInputStream;

public final class SpriteSet {

    /**
     * Static buffers returned by getFrame for layers 2 and 1. Each call overwrites them, whichever
     * instance makes it.
     */
    private static short[] overlayBuffer = new short[4];
    private static short[] poseBuffer = new short[4];
    /**
     * Filled from partIds at load, so getBank maps a part id to the bank with the same index.
     */
    private short[] bankIndices;
    private short[] defaultOffsets;
    /**
     * Indexed by bank number. Only banks marked used during load are read; the others stay null.
     */
    private static TileSet[] banks;
    private short partCount;
    private short[] partIds;
    private short[][] partSubIds;
    private short[][] partExtraIds;
    private short cellRefCount;
    /**
     * Each int holds a part id in the high 16 bits and a frame index within that part's bank in
     * the low 16.
     */
    private int[] cellRefs;
    private short actionCount;
    /**
     * Two bytes per action: a pose index, read for layer 1, then an overlay index for layer 2.
     * Each is scaled by 4 into the data arrays.
     */
    private byte[] actionFrameIndexBytes;
    private byte[] actionFrameCounts;
    /**
     * Holds actionCount + 1 entries. An action's frame entries start here in frameData, and there
     * are actionFrameCounts[action] of them.
     */
    private short[] actionFrameStarts;
    private short frameDataCount;
    /**
     * Transform sits in bits 28-30, cell in bits 18-27, x offset in bits 9-17 and y offset in bits
     * 0-8.
     */
    private int[] frameData;
    private short seqCount;
    private byte[] seqFlagsA;
    private byte[] seqLengths;
    /**
     * Offset into steps, counted in shorts, of each sequence's first step. Step k of sequence s
     * starts at seqStarts[s] + 2k.
     */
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

    public final void drawAction(Canvas2 canvas2, int sequence, int step, int x, int y, boolean mirrored) {
        // Stays -1 if the step lookup throws. That exception is only logged, so the array read in
        // the loop then throws to the caller.
        int action = -1;
        try {
            action = this.steps[this.seqStarts[sequence] + (step << 1)] & 0x3FF;
        } catch (Exception exception) {
            TextScroller.logInfo(new StringBuffer().append(exception.toString()).append(",actionID=").append(sequence).append("!").toString());
        }
        for (int i = 0; i < this.actionFrameCounts[action]; ++i) {
            int entry = this.actionFrameStarts[action] + i;
            // each entry packs transform, cell reference and signed 9-bit x/y offsets
            int cell = this.frameData[entry] >> 18 & 0x3FF;
            int offsetX = this.frameData[entry] >> 9 & 0x1FF;
            int offsetY = this.frameData[entry] & 0x1FF;
            int transform = this.frameData[entry] >> 28 & 7;
            // Sign-extends the 9-bit value, so 0x1FF becomes -1 and 0x100 becomes -256, giving a
            // range of -256 to 255.
            if ((offsetX & 0x100) != 0) {
                offsetX |= -512;
            }
            if ((offsetY & 0x100) != 0) {
                offsetY |= -512;
            }
            int partId = this.cellRefs[cell] >> 16 & 0xFFFF;
            int frame = this.cellRefs[cell] & 0xFFFF;
            TileSet tileSet = this.getBank(partId);
            if (mirrored) {
                // mirror horizontally: swap the transform and reflect the x offset
                transform = 0 == transform ? 4 : (transform == 4 ? 0 : (2 == transform ? 5 : (5 == transform ? 2 : (1 == transform ? 6 : (3 == transform ? 7 : transform)))));
                // The mapping above swaps 0 with 4 and 2 with 5, sends 1 to 6 and 3 to 7, and
                // leaves 6 and 7 unchanged. For results 6 and 7 the offset is reflected around the
                // frame height instead of the width. For example, offsetX 3 on a frame 16 wide
                // becomes -3 - 16 = -19.
                if (6 == transform || 7 == transform) {
                    offsetX = -offsetX - tileSet.getFrameHeight(frame);
                } else {
                    offsetX = -offsetX - tileSet.getFrameWidth(frame);
                }
            }
            tileSet.paintFrame(canvas2, frame, x + offsetX, y + offsetY, 20, transform);
        }
    }

    /**
     * Searches partIds in order. Because bankIndices mirrors partIds, the result is banks[partId].
     * If no part matches, i ends at partCount and the bankIndices read throws
     * ArrayIndexOutOfBoundsException.
     */
    private TileSet getBank(int partId) {
        int i;
        for (i = 0; i < this.partCount && this.partIds[i] != partId; ++i) {
        }
        return banks[this.bankIndices[i]];
    }

    /**
     * Returns the four shorts of the step action's pose box (layer 1) or overlay box (layer 2) in
     * a shared static buffer, or null for any other layer. For example, an overlay index byte of 3
     * copies overlayData[12..15].
     */
    public final short[] getFrame(byte layer, int sequence, int step) {
        int action = this.steps[this.seqStarts[sequence] + (step << 1)] & 0x3FF;
        switch (layer) {
            case 1: {
                int poseStart = (this.actionFrameIndexBytes[action << 1] & 0xFF) << 2;
                System.arraycopy(this.poseData, poseStart, poseBuffer, 0, 4);
                return poseBuffer;
            }
            case 2: {
                int overlayStart = (this.actionFrameIndexBytes[(action << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.overlayData, overlayStart, overlayBuffer, 0, 4);
                return overlayBuffer;
            }
        }
        return null;
    }

    /**
     * Copies the chosen layer into out. A layer other than 1 or 2 makes getFrame return null, and
     * arraycopy then throws NullPointerException.
     */
    public final void getFrameInto(byte layer, int sequence, int step, short[] out) {
        if (out == null || out.length != 4) {
            out = new short[4];
        }
        System.arraycopy(this.getFrame(layer, sequence, step), 0, out, 0, 4);
    }

    /**
     * The second short of a step packs four 4-bit slots, each 0..15. From the low to the high
     * nibble they are the hit type, the miss ticks, the move step and the frame command.
     */
    public final int getHitType(int sequence, int step) {
        // Step k's attribute short sits at seqStarts[sequence] + 2k + 1; for k = 2 and a start of
        // 10 that is steps[15]. For example, 0x3A52 yields hit type 2, miss ticks 5, move step 10
        // and command 3.
        return this.steps[this.seqStarts[sequence] + (step << 1) + 1] & 0xF;
    }

    public final int getMissTicks(int sequence, int step) {
        return (this.steps[this.seqStarts[sequence] + (step << 1) + 1] & 0xF0) >> 4;
    }

    public final int getMoveStep(int sequence, int step) {
        return (this.steps[this.seqStarts[sequence] + (step << 1) + 1] & 0xF00) >> 8;
    }

    public final int getCommand(int sequence, int step) {
        return (this.steps[this.seqStarts[sequence] + (step << 1) + 1] & 0xF000) >> 12;
    }

    /**
     * Sums the tick counts of every step in the sequence. For example, steps of 3, 2 and 5 ticks
     * give 10.
     */
    public final int getTotalWidth(int sequence) {
        int total = 0;
        for (int i = 0; i < this.seqLengths[sequence]; ++i) {
            // Tick counts come from bits 10-14 of each step's first short. A 0-tick step adds 0
            // here, although advanceFrame still holds it for one tick.
            total += this.steps[this.seqStarts[sequence] + (i << 1)] >> 10 & 0x1F;
        }
        return total;
    }

    /**
     * True when the tick after the current one would wrap the sequence, because the copied tick is
     * raised by one before advanceFrame raises it again. For example, on a last step of 3 ticks,
     * tick 0 gives false and tick 1 gives true. The caller's state is left unchanged.
     */
    public final boolean isSequenceEnd(short sequence, short[] state) {
        SpriteSet.tempState[0] = state[0];
        SpriteSet.tempState[1] = (short) (state[1] + 1);
        this.advanceFrame(sequence, tempState);
        if (SpriteSet.tempState[0] == 0 && SpriteSet.tempState[1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * state[0] is the step index and state[1] the tick within that step. A step whose tick count
     * is 0 still lasts one tick. After the last step the index wraps to 0, so a sequence loops
     * forever.
     */
    public final void advanceFrame(short sequence, short[] state) {
        ++state[1];
        // The tick is incremented before the compare, so tick counts 0 and 1 both last one tick.
        // For example, counts 2, 1, 4 give the states (0,0), (0,1), (1,0), (2,0) through (2,3),
        // and then (0,0).
        if (state[1] >= ((this.steps[this.seqStarts[sequence] + (state[0] << 1)] >> 10 & 0x1F))) {
            state[1] = 0;
            ++state[0];
            if (state[0] >= this.seqLengths[sequence]) {
                state[0] = 0;
                return;
            }
        }
    }

    /**
     * Drops the animation and box arrays. Afterwards drawAction, getFrame, the step getters,
     * getTotalWidth and advanceFrame throw NullPointerException, while partIds, seqStarts and
     * actionFrameStarts remain.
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
     * offsets and the banks. Sets whose index is not in wantedIds are skipped by byte length. wantedIds
     * is sorted in place, so the caller's array is reordered. Any failure prints the trace and
     * returns whatever sets were built so far.
     */
    public static SpriteSet[] load(String fileName, int[] wantedIds) {
        SpriteSet[] spriteSetArray = null;
        try {
            int index;
            int cursor;
            DataInputStream dataInputStream = ScrollWindow.openStream(fileName);
            int setCount = dataInputStream.readShort();
            int bankCount = dataInputStream.readShort();
            spriteSetArray = new SpriteSet[setCount];
            banks = new TileSet[bankCount];
            // One bit per bank: bank b is bit b % 64 of word b / 64, so 130 banks need three
            // longs.
            long[] usedBanks = new long[SpriteSet.banks.length / 64 + 1];
            // There are setCount + 1 offsets, so set i spans setOffsets[i + 1] - setOffsets[i]
            // bytes.
            int[] setOffsets = new int[setCount + 1];
            for (cursor = 0; cursor < setOffsets.length; ++cursor) {
                setOffsets[cursor] = dataInputStream.readInt();
            }
            // A bubble sort into ascending order lets the set loop match wanted ids in a single
            // pass over the file.
            for (cursor = 1; cursor < wantedIds.length; ++cursor) {
                for (index = wantedIds.length - 1; index >= cursor; --index) {
                    if (wantedIds[index] < wantedIds[index - 1]) {
                        int swapped = wantedIds[index - 1];
                        wantedIds[index - 1] = wantedIds[index];
                        wantedIds[index] = swapped;
                    }
                }
            }
            cursor = 0;
            for (index = 0; index < spriteSetArray.length; ++index) {
                // cursor points at the next wanted id. An empty wantedIds loads nothing. Ids below
                // 0 or at or beyond setCount never match, and their slots stay null.
                if (wantedIds.length > 0 && index == wantedIds[cursor]) {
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
                        int subIdCount = dataInputStream.readShort();
                        spriteSet.partSubIds[i] = new short[subIdCount];
                        for (int j = 0; j < subIdCount; ++j) {
                            spriteSet.partSubIds[i][j] = dataInputStream.readShort();
                        }
                    }
                    for (int i = 0; i < spriteSet.partCount; ++i) {
                        // The count is a signed byte, so a stored value above 127 reads as
                        // negative; the array allocation then throws and the catch below ends the
                        // load.
                        int extraIdCount = dataInputStream.readByte();
                        spriteSet.partExtraIds[i] = new short[extraIdCount];
                        for (int j = 0; j < extraIdCount; ++j) {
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
                    // stepCount counts steps, so the array holds two shorts per step.
                    spriteSet.steps = new short[spriteSet.stepCount << 1];
                    for (int i = 0; i < spriteSet.steps.length; ++i) {
                        spriteSet.steps[i] = dataInputStream.readShort();
                    }
                    spriteSet.poseCount = dataInputStream.readShort();
                    spriteSet.overlayCount = dataInputStream.readShort();
                    // Four shorts per pose and overlay box, matching the four-short copies in
                    // getFrame.
                    spriteSet.poseData = new short[spriteSet.poseCount << 2];
                    spriteSet.overlayData = new short[spriteSet.overlayCount << 2];
                    for (int i = 0; i < spriteSet.poseData.length; ++i) {
                        spriteSet.poseData[i] = dataInputStream.readShort();
                    }
                    for (int i = 0; i < spriteSet.overlayData.length; ++i) {
                        spriteSet.overlayData[i] = dataInputStream.readShort();
                    }
                    spriteSet.hitboxCount = dataInputStream.readShort();
                    spriteSet.hitboxData = new byte[spriteSet.hitboxCount * 5];
                    dataInputStream.readFully(spriteSet.hitboxData);
                    if (spriteSet.defaultOffsets == null) {
                        spriteSet.defaultOffsets = new short[spriteSet.partCount];
                    }
                    short[] sArray = new short[spriteSet.partCount];
                    System.arraycopy(spriteSet.defaultOffsets, 0, sArray, 0, spriteSet.partCount);
                    spriteSetArray[index] = spriteSet;
                    ++cursor;
                    // cursor stops at the last wanted id, since no later index can equal it; [1,
                    // 4, 7] gives cursor 1, then 2, then 2 again. A repeated id holds cursor on a
                    // value already passed, so the ids after it are not loaded.
                    if (cursor >= wantedIds.length - 1) {
                        cursor = wantedIds.length - 1;
                    }
                    continue;
                }
                if (index >= setCount) continue;
                dataInputStream.skipBytes(setOffsets[index + 1] - setOffsets[index]);
            }
            // mark every bank referenced by a loaded set
            for (index = 0; index < spriteSetArray.length; ++index) {
                if (spriteSetArray[index] == null) continue;
                SpriteSet spriteSet = spriteSetArray[index];
                int part = 0;
                while (part < spriteSet.partIds.length) {
                    // Marks the part's own bank and the bank of each of its extra ids; for id 70
                    // that is bit 6 of word 1.
                    usedBanks[spriteSet.partIds[part] / 64] = usedBanks[spriteSet.partIds[part] / 64] | 1L << spriteSet.partIds[part] % 64;
                    for (int i = 0; i < spriteSet.partExtraIds[part].length; ++i) {
                        usedBanks[spriteSet.partExtraIds[part][i] / 64] = usedBanks[spriteSet.partExtraIds[part][i] / 64] | 1L << spriteSet.partExtraIds[part][i] % 64;
                    }
                    ++part;
                }
            }
            // The bank offset table follows the last set, and the read-or-skip loop above reaches
            // it by consuming every set.
            int[] bankOffsets = new int[bankCount + 1];
            for (index = 0; index < bankOffsets.length; ++index) {
                bankOffsets[index] = dataInputStream.readInt();
            }
            // Unmarked banks are skipped by byte length and left null. Because banks is static and
            // replaced at the start of each load, sets from an earlier load now index this load's
            // banks.
            for (index = 0; index < SpriteSet.banks.length && index < bankOffsets.length - 1; ++index) {
                if ((usedBanks[index / 64] & 1L << index % 64) != 0L) {
                    SpriteSet.banks[index] = TileSet.read(dataInputStream);
                    continue;
                }
                dataInputStream.skipBytes(bankOffsets[index + 1] - bankOffsets[index]);
            }
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return spriteSetArray;
    }
}
