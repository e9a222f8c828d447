package com.cydalin.powerselfie.phototaker.preview;

/**
 * Facing and sensor orientation of the opened camera; facing 1 is the front camera.
 */
public class CameraInfo extends android.hardware.Camera.CameraInfo {
}
