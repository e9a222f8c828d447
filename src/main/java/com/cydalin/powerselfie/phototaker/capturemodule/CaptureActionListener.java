/*
 * CapturePreview calls onAction on the UI thread when a touch held 800 ms or more ends.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Told when the user asks a CapturePreview to close.
 */
public interface CaptureActionListener {
    public void onAction();
}
