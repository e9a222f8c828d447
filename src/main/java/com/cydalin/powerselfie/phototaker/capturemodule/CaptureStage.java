/*
 * Constant holder only; the private constructor stops instances.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Stages of the night-shot screen. DEFAULT is the plain night shot, the first entry of the effect
 * picker's SequenceConstants.SEQUENCE.
 */
public final class CaptureStage {
    public static final byte DEFAULT = 1;

    private CaptureStage() {
    }
}
