/*
 * Told once an ImageItem's source is in place, with whether that worked.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

public interface ImageItemListener {
    public boolean onImageReady(ImageItem item, boolean success);
}
