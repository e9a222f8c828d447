/*
 * A plain mutable holder with no logic; the focus starts at 50/50, the centre in CaptureSettings'
 * percent terms, and every other value starts at zero.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Live parameters of effect 1041, as PreviewGlRenderer applies them for "TILTSHIFT_PARAM": the
 * focus point, the brightness flag, warmth (1024 scale), level (2048 scale) and intensity.
 */
public class CaptureHelper {
    public int intParamX = 50;
    public int intParamY = 50;
    public int flag;
    public int param1024;
    public int param2048;
    public float floatParam;
}
