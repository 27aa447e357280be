package net.telvira.patch;

public final class TouchLayoutCompat {
    private TouchLayoutCompat() {
    }

    /** Clamps value into [minimum, maximum]; an empty range yields minimum. */
    public static int coerceIn(int value, int minimum, int maximum) {
        // For example, coerceIn(7, 0, 5) is 5 and coerceIn(7, 10, 3) is 10.
        return Math.max(minimum, Math.min(value, Math.max(minimum, maximum)));
    }
}
