package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * Progress of a panorama sweep, called on the controller's thread.
 */
public interface PanoramaListener {

    /** The engine could not be started (code: the engine's answer). */
    public void onError(int errorCode);

    /**
     * One preview frame went to the engine: status is the engine's sweep status (1..4), rate the
     * number of frames taken so far (1..12), or -1 when the engine refused the frame.
     */
    public void onFrameProcessed(int status, int rate);
}
