package com.cydalin.powerselfie.sensor;

/** Told when the device turns to another quarter. */
public interface OrientationListener {
    /**
     * @param rotationDegrees the turn from the previous orientation: 90, -90 or 180
     * @param orientation the previous orientation plus that turn (may lie outside [0,360))
     */
    void onOrientationChanged(int rotationDegrees, int orientation);
}
