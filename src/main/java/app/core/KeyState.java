/*
 * Tracks keypad input as bit masks. pressRaw and releaseRaw edit the live key bits, and poll,
 * called once per frame, turns them into the held set, the keys newly pressed since the previous
 * poll and a double-tap set that lasts one poll. Queries read those polled sets while buffered
 * input is on and the live bits otherwise. toKeyMask maps device key codes to bits, and the public
 * masks group bits into actions.
 */
package app.core;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
    /**
     * Default is 0x5080, the union of the tertiary and primary masks, as resetMasks also rebuilds
     * it.
     */
    public static int combinedMask = 0x4080 | 0x1000;
    public static int keyCodeOne = 1;
    public static int keyCodeTwo = 2;
    public static int keyCodeThree = 3;
    public static int keyCodeFour = 4;
    public static int keyCodeFive = 5;
    public static int keyCodeSix = 6;
    public static int keyCodeSeven = 7;
    public static int primaryMask = 0x1000;
    public static int secondaryMask = 0xA000;
    public static int tertiaryMask = 0x4080;
    private static int noKey = -1;
    private static int heldKeys;
    private static int pressedKeys;
    private static int doubleTapKeys;
    private static int pendingKeys;
    private static int pressFrames;
    private static int rawKeys;
    private static int[] keyHistory = new int[6];
    private static int historyLength;
    private static int historyIndex;
    private static boolean bufferedInput = true;

    /**
     * Restores the four masks to their defaults whatever the argument.
     */
    public static void resetMasks(byte mask) {
        primaryMask = 0x1000;
        secondaryMask = 0xA000;
        tertiaryMask = 0x4080;
        combinedMask = 0x4080 | primaryMask;
    }

    public static void clearState() {
        heldKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        pendingKeys = 0;
        pressFrames = 0;
        rawKeys = 0;

        for (int i = 0; i < 6; i++) {
            keyHistory[i] = 0;
        }

        historyIndex = 0;
        historyLength = 0;
    }

    public static void pressRaw(int mask) {
        rawKeys |= mask;
    }

    public static void releaseRaw(int mask) {
        rawKeys &= ~mask;
    }

    public static void poll() {
        if (!bufferedInput) {
            return;
        }

        int nextState;
        // historyIndex 0 reads the live keys; any other value replays a stored state and moves
        // through the 6-slot ring.
        if (historyIndex == 0) {
            nextState = rawKeys;
        } else {
            nextState = keyHistory[historyIndex];
            historyIndex = (historyIndex + 1) % 6;
        }

        // Only bits absent at the previous poll count as pressed, so a held key is reported once.
        int newlyPressed = nextState & ~heldKeys;
        heldKeys = nextState;
        pressedKeys = newlyPressed;
        pressFrames++;

        // the same key pressed again within 6 polls counts as a double tap
        if (newlyPressed != 0) {
            // Example: a press on poll N sets pending and resets the counter to 0; after a
            // release, the same press on poll N+2 finds the counter at 2 and reports a double tap
            // for that poll. The whole pressed set must equal pending.
            if (pendingKeys != 0 && pressFrames < 6 && pendingKeys == newlyPressed) {
                doubleTapKeys = newlyPressed;
                pendingKeys = 0;
            } else {
                pressFrames = 0;
                doubleTapKeys = 0;
                pendingKeys = newlyPressed;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(int mask) {
        if (bufferedInput) {
            return (heldKeys & mask) != 0;
        }

        return (rawKeys & mask) != 0;
    }

    public static boolean isDoubleTap(int mask) {
        if (bufferedInput) {
            return (doubleTapKeys & mask) != 0;
        }

        return false;
    }

    /**
     * With mask 0 this is true when nothing was newly pressed at the last poll.
     */
    public static boolean isKeyDown(int mask) {
        if (bufferedInput) {
            if (mask == 0 && pressedKeys == 0) {
                return true;
            }

            return (pressedKeys & mask) != 0;
        }

        return (rawKeys & mask) != 0;
    }

    /**
     * The keypad constants are checked first, so a keyCodeN set to one of them never reaches its
     * own branch; keypad 2, 8, 4, 6 and 5 share bits with configured keys one to five.
     */
    public static int toKeyMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 0x10;
            case Canvas.KEY_NUM1:
                return 0x20;
            case Canvas.KEY_NUM2:
                return 0x0001;
            case Canvas.KEY_NUM3:
                return 0x40;
            case Canvas.KEY_NUM4:
                return 0x0004;
            case Canvas.KEY_NUM5:
                return 0x4000;
            case Canvas.KEY_NUM6:
                return 0x0008;
            case Canvas.KEY_NUM7:
                return 0x0100;
            case Canvas.KEY_NUM8:
                return 0x0002;
            case Canvas.KEY_NUM9:
                return 0x0200;
            case Canvas.KEY_STAR:
                return 0x0400;
            case Canvas.KEY_POUND:
                return 0x0800;
        }

        if (keyCode == keyCodeOne) {
            return 1;
        } else if (keyCode == keyCodeTwo) {
            return 2;
        } else if (keyCode == keyCodeThree) {
            return 4;
        } else if (keyCode == keyCodeFour) {
            return 8;
        } else if (keyCode == keyCodeFive) {
            return 0x4000;
        } else if (keyCode == keyCodeSix) {
            return 0x1000;
        } else if (keyCode == keyCodeSeven) {
            return 0x2000;
        } else if (keyCode == noKey) {
            return 0x8000;
        }

        return 0;
    }
}
