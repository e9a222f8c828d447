package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * Receives the progress of a CollageCaptureHelper.
 */
public interface CollageListener {

    /** A cell picture could not be taken (no preview picture): the run in progress may stop. */
    public void onCaptureInterrupted();

    /** Every cell holds a picture. */
    public void postCaptureFinished();

    /** The collage was written to ImageData.path (success), or why not (error). */
    public boolean onSaved(boolean success, String error);

    /**
     * The photo preview screen shared the picture to target (null when not known): a collage
     * held back for a locked effect or frame is unlocked by a successful share.
     */
    public void onShareResult(String target, boolean shared);
}
