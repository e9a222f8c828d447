/*
 * Adds only a factory that returns this subtype; all state and behaviour come from ImageItem.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * The night-shot fragment's name for an ImageItem: the same record of one capture and its
 * settings, processed by ImageProcessManager like any other item.
 */
public class CaptureRequest extends ImageItem {

    public static CaptureRequest newInstance() {
        return new CaptureRequest();
    }
}
