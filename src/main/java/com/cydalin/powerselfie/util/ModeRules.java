/*
 * Holds a fixed list of mode ids that are rebuilt even when already current, and answers
 * membership with a linear scan.
 */
package com.cydalin.powerselfie.util;

/** Rules about capture modes. */
public class ModeRules {
    /** The capture modes the app builds (0, 1 panorama, 2 decolor, 5 night shot, 7 smile, 9 collage). */
    private static final int[] FORCED_MODES = { 0, 1, 2, 5, 7, 9 };

    /**
     * Whether selecting this mode builds it even when it is already the current mode id (as at
     * start, where the stored mode is both the current id and the one selected).
     */
    public static boolean isForcedMode(int mode) {
        // Checks each of the six listed ids in turn. An id not in the list, such as 3, falls
        // through to false.
        for (int m : FORCED_MODES) {
            if (m == mode) {
                return true;
            }
        }
        return false;
    }
}
