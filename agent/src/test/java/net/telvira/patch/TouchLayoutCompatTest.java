/*
 * Checks that coerceIn clamps a value into the range, and that it returns the minimum when the
 * minimum exceeds the maximum, as with 10 and 3.
 */
package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TouchLayoutCompatTest {
    @Test
    void clampsIntoTheRangeAndGivesTheMinimumForAnEmptyOne() {
        assertEquals(3, TouchLayoutCompat.coerceIn(3, 0, 5));
        assertEquals(5, TouchLayoutCompat.coerceIn(7, 0, 5));
        assertEquals(0, TouchLayoutCompat.coerceIn(-2, 0, 5));
        assertEquals(10, TouchLayoutCompat.coerceIn(7, 10, 3));
    }
}
