/*
 * Tests KeyState's static input latch: pressRaw and releaseRaw change raw bits at any time, and
 * poll copies them into the state that isKeyDown, isHeld and isDoubleTap read. Because that state
 * is static, @Before clears it before every test. The frames helper runs one poll per boolean, so
 * timing is counted in polls.
 */
package app.core;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** KeyState: raw bits change at any time, poll() latches them once a frame. */
public class KeyStateTest {
    /**
     * FIRE is also what toKeyMask('5') returns.
     */
    private static final int LEFT = 4, RIGHT = 8, FIRE = 0x4000;

    @Before
    public void clear() {
        KeyState.clearState();
    }

    /** Frames: key up/down per poll. */
    private static void frames(int mask, boolean... down) {
        // Each element sets or clears the raw bits and then polls, so frames(RIGHT, true, false,
        // true) means press and poll, release and poll, then press and poll.
        for (int i = 0; i < down.length; i++) {
            if (down[i]) {
                KeyState.pressRaw(mask);
            } else {
                KeyState.releaseRaw(mask);
            }
            KeyState.poll();
        }
    }

    @Test
    public void pollLatchesPressesOnceAndHoldsUntilRelease() {
        KeyState.pressRaw(FIRE);
        assertFalse("nothing is seen before poll", KeyState.isKeyDown(FIRE) || KeyState.isHeld(FIRE));
        KeyState.poll();
        assertTrue(KeyState.isKeyDown(FIRE));
        assertTrue(KeyState.isHeld(FIRE));
        // Right after a new press, mask 0 is false, because mask 0 asks whether nothing was newly
        // pressed.
        assertFalse(KeyState.isKeyDown(0));
        KeyState.poll();
        assertFalse("a held key is newly pressed only on its first poll", KeyState.isKeyDown(FIRE));
        assertTrue(KeyState.isHeld(FIRE));
        assertTrue("mask 0 asks whether nothing was newly pressed", KeyState.isKeyDown(0));
        // a press and release between two polls is lost; one held over a poll is not
        KeyState.pressRaw(LEFT);
        KeyState.releaseRaw(FIRE);
        KeyState.poll();
        assertTrue(KeyState.isKeyDown(LEFT));
        assertFalse(KeyState.isHeld(FIRE));
        // clearState also drops the raw bits, so the next poll sees LEFT up.
        KeyState.clearState();
        KeyState.poll();
        assertFalse("clearState forgets held raw keys", KeyState.isHeld(LEFT));
    }

    @Test
    public void doubleTapNeedsTheSameKeyAgainWithinSixPolls() {
        // The first press is on poll 1 and the second on poll 3, two polls apart.
        frames(RIGHT, true, false, true);
        assertTrue(KeyState.isDoubleTap(RIGHT));
        frames(RIGHT, true);
        assertFalse("reported on the second press's poll only", KeyState.isDoubleTap(RIGHT));
        frames(RIGHT, false, true);
        assertFalse("a third press starts a new pair", KeyState.isDoubleTap(RIGHT));

        KeyState.clearState();
        // Presses on poll 1 and poll 6 are five polls apart; the next case puts the second press
        // on poll 7, six apart.
        frames(RIGHT, true, false, false, false, false, true);
        assertTrue("five polls apart still counts", KeyState.isDoubleTap(RIGHT));
        KeyState.clearState();
        frames(RIGHT, true, false, false, false, false, false, true);
        assertFalse("six polls apart is too slow", KeyState.isDoubleTap(RIGHT));

        KeyState.clearState();
        // The LEFT tap between the two RIGHT presses resets the pairing.
        frames(RIGHT, true, false);
        frames(LEFT, true, false);
        frames(RIGHT, true);
        assertFalse("another key in between breaks the pair", KeyState.isDoubleTap(RIGHT));
    }

    @Test
    public void keyCodesMapToMasks() {
        assertEquals(0x0001, KeyState.toKeyMask('2'));
        assertEquals(0x4000, KeyState.toKeyMask('5'));
        assertEquals(0x0010, KeyState.toKeyMask('0'));
        assertEquals(0x0800, KeyState.toKeyMask('#'));
        // These device codes are static and shared, so they are saved here and restored in
        // finally.
        int one = KeyState.keyCodeOne, six = KeyState.keyCodeSix, seven = KeyState.keyCodeSeven;
        try {
            KeyState.keyCodeOne = -1;
            KeyState.keyCodeSix = -6;
            KeyState.keyCodeSeven = -7;
            assertEquals("device codes set by the game", 1, KeyState.toKeyMask(-1));
            assertEquals(0x1000, KeyState.toKeyMask(-6));
            assertEquals(0x2000, KeyState.toKeyMask(-7));
            // A code that matches neither a digit nor a configured device code maps to 0.
            assertEquals(0, KeyState.toKeyMask(-99));
            // soft keys match the menus' confirm (combined) and back (secondary) masks
            assertTrue((KeyState.combinedMask & KeyState.toKeyMask(-6)) != 0);
            assertTrue((KeyState.combinedMask & KeyState.toKeyMask('5')) != 0);
            assertTrue((KeyState.secondaryMask & KeyState.toKeyMask(-7)) != 0);
        } finally {
            KeyState.keyCodeOne = one;
            KeyState.keyCodeSix = six;
            KeyState.keyCodeSeven = seven;
        }
    }
}
