/*
 * Constant holder with a private constructor; 1041 is the same id CaptureHelper's parameters are
 * described for.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Effect type ids with a name of their own. NIGHTSHOT is the effect whose focus, brightness,
 * level, warmth and intensity parameters ImageItem.process sets (capture mode 5).
 */
public final class EffectType {
    public static final int NIGHTSHOT = 1041;

    private EffectType() {
    }
}
