/*
 * Implementers supply three abstract methods and the default methods only rename them:
 * getCurrentCameraId returns the previous mode, the target and default ids both return the capture
 * mode, and setCameraId stores the previous mode.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * The capture module as the collage and panorama fragments see it: the mode that was active before
 * (the "current camera id") against the mode being shown (the "target" or "default" id). A changed
 * mode makes the fragment pick its camera again, and then the shown mode is recorded as the
 * previous one. CaptureModule implements it with its own three methods.
 */
public interface CameraSession {

    int getPreviousMode();

    int getCaptureModeId();

    void setPreviousMode(int mode);

    default int getCurrentCameraId() {
        return getPreviousMode();
    }

    default int getTargetCameraId() {
        return getCaptureModeId();
    }

    default int getDefaultCameraId() {
        return getCaptureModeId();
    }

    default void setCameraId(int id) {
        setPreviousMode(id);
    }
}
