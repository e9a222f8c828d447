/*
 * Callbacks the calibration panel, ResultPanel or CorrectionDialog through it, makes into the
 * activity that implements them.
 */
package com.cydalin.powerselfie.phototaker.dialog;

/** What the calibration panel asks of its activity. */
public interface ActivityEvents {
    /** Turns the preview a quarter. */
    boolean rotatePreview();

    void closeCamera();

    void takePhoto();

    void savePreviewRotation();

    /** Saves the rotation of the picture the user chose, and finishes. */
    void savePhotoRotation(int rotation);
}
