/*
 * Keeps one decoded overlay per effect id in a static SparseArray behind a synchronized method, so
 * two callers cannot decode the same asset at the same time.
 */
package com.cydalin.powerselfie.effectengineserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.cydalin.powerselfie.PowerCamApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Overlay pictures of the merge effects, decoded once per effect id from the asset
 * effect/overlay_<id>.png and kept. null when the effect has no overlay picture.
 */
public final class EffectBitmapCache {
    private static final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    public static synchronized Bitmap getBitmap(int effectId) {
        Bitmap bitmap = bitmaps.get(effectId);
        // A cached bitmap that was recycled elsewhere is decoded again and replaces the stale
        // entry.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = null;
            try {
                InputStream in = PowerCamApplication.getContext().getAssets()
                        .open("effect/overlay_" + effectId + ".png");
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                bitmap = null;
            }
            // A missing asset or an undecodable file is not cached, so every later call for that
            // id opens the asset again and returns null again.
            if (bitmap != null) {
                bitmaps.put(effectId, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(int effectId) {
        return getBitmap(effectId);
    }
}
