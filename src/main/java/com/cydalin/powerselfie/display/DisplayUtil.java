/*
 * Turns the Display's rotation constant (0 to 3) into degrees by multiplying by 90, so
 * ROTATION_270, which is 3, gives 270.
 */
package com.cydalin.powerselfie.display;

import android.view.Display;

/** Display helpers. */
public class DisplayUtil {

    /** The display's rotation in degrees: 0, 90, 180 or 270. */
    public static int getRotation(Display display) {
        return display.getRotation() * 90;
    }

    /** Same as getRotation. */
    public static int getDisplayRotation(Display display) {
        return getRotation(display);
    }
}
