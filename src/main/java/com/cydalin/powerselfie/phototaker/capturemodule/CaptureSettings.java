/*
 * Only the focus can change after construction, and only from this package through setFocus, as
 * CapturePreview does on a tap; everything else keeps its construction default.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Night-shot settings chosen on the CapturePreview: warmth, brightness, the focus point in percent
 * of the preview (0..100, 50/50 is the centre), the mode (2 uses the intensity, 3 sets level 1) and
 * the intensity, NaN while unset.
 */
public class CaptureSettings {
    private final int mode;
    private int warmth;
    private float brightness;
    private float focusX = 50f;
    private float focusY = 50f;
    /**
     * NaN never equals itself, so test for unset with Float.isNaN, not ==.
     */
    private float intensity = Float.NaN;

    public CaptureSettings(byte mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getWarmth() {
        return warmth;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getIntensity() {
        return intensity;
    }

    void setFocus(float x, float y) {
        focusX = x;
        focusY = y;
    }
}
