/*
 * Builds an ImageItem from JPEG bytes through newInstance, a listener and loadFromBytes, so tests
 * can start from a loaded item without repeating that setup.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;

/** Test fixture: a captured item whose source file holds the given JPEG, made as the capture path makes it. */
public class PreviewItems {
    public static ImageItem captured(Context context, byte[] jpeg) {
        ImageItem item = ImageItem.newInstance();
        item.setListener(new ImageItemListener() {
            @Override
            public boolean onImageReady(ImageItem i, boolean success) {
                // Hands back the load's own success flag.
                return success;
            }
        });
        item.loadFromBytes(context, jpeg, true);
        return item;
    }
}
