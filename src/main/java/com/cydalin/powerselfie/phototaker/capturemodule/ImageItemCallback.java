/*
 * Receives each processed ImageItem; result is 1 on success, 0 on failure.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

public interface ImageItemCallback {
    public boolean onImageProcessed(ImageItem item, int result);
}
