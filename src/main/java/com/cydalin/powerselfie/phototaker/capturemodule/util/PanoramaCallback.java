package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * End of a panorama sweep, called on the controller's thread.
 */
public interface PanoramaCallback {

    /** No more frames are taken; the stitching starts. */
    public void onCaptureFinished();

    /** The stitched picture: result 0 and its JPEG file, or the engine's error code. */
    public void onAssembled(int result, String filePath);
}
