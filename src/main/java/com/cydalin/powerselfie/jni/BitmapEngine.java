/*
 * Static helpers that run native bitmap edits (rounded edges, color combining, flipping and
 * cropping to a file) and run one effect on a bitmap through a temporary EffectEngine. Each public
 * method returns -1 for a null or recycled bitmap without calling native code, and otherwise
 * returns the native result. Loading the class loads the shared engine libraries plus the ones
 * whose names end in DeviceUtils.getLibrarySuffix.
 */
package com.cydalin.powerselfie.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.effectengineserver.EffectBitmapCache;
import com.cydalin.powerselfie.effectengineserver.EffectCategory;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

public final class BitmapEngine {
    static {
        if (FileUtils.exists("/system/lib/libstdc++.so")) {
            System.load("/system/lib/libstdc++.so");
        } else {
            try {
                System.loadLibrary("stdc++");
            } catch (UnsatisfiedLinkError e) {
            }
        }
        // Unlike libstdc++, jnigraphics has no fallback catch, so its absence, like any later
        // missing library, stops class initialization.
        if (FileUtils.exists("/system/lib/libjnigraphics.so")) {
            System.load("/system/lib/libjnigraphics.so");
        } else {
            System.loadLibrary("jnigraphics");
        }
        System.loadLibrary("Common");
        System.loadLibrary("FlipEngine");
        System.loadLibrary("CSConvEngine");
        System.loadLibrary("RotateEngine");
        System.loadLibrary("JpegEngine");
        System.loadLibrary("PngEngine");
        System.loadLibrary("BmpEngine");
        System.loadLibrary("EffectEngine");
        System.loadLibrary("JpegEngine" + DeviceUtils.getLibrarySuffix());
        System.loadLibrary("EditEngine" + DeviceUtils.getLibrarySuffix());
        System.loadLibrary("BitmapEngine" + DeviceUtils.getLibrarySuffix());
    }

    public static int roundEdgeColor(Bitmap bitmap, float radiusX, float radiusY, int borderSize, int color) {
        int x;
        if (bitmap == null || bitmap.isRecycled()) {
            x = -1;
        } else {
            x = nativeRoundEdgeColor(bitmap, radiusX, radiusY, borderSize, color);
        }
        return x;
    }

    public static int combineColor(Bitmap bitmap, int color) {
        int x;
        if (bitmap == null || bitmap.isRecycled()) {
            x = -1;
        } else {
            x = nativeCombineColor(bitmap, color);
        }
        return x;
    }

    private static native int nativeRoundEdgeColor(Bitmap bitmap, float radiusX, float radiusY, int borderSize, int color);

    private static native int nativeCombineColor(Bitmap bitmap, int color);

    private static native int nativeCropBS(Bitmap bitmap, String path, int[] rect);

    private static native int nativeFlip(Bitmap bitmap, int mode);

    /**
     * A fresh engine is created and released on every call, and the initWithType result is not
     * checked here: if creation fails the handle stays 0 and either path returns -1. Merge types
     * also get -1 when EffectBitmapCache has no overlay for the type.
     */
    public static final int applyEffect(Bitmap bitmap, Rect rect, int type) {
        int result = -1;
        if (bitmap != null && !bitmap.isRecycled()) {
            EffectEngine effectEngine = new EffectEngine();
            effectEngine.initWithType(type);
            if (EffectCategory.isMergeEffect(type)) {
                result = effectEngine.mergeBitmap(bitmap, rect, EffectBitmapCache.getBitmap(type));
            } else {
                result = effectEngine.applyEffect(bitmap, rect);
            }
            if (effectEngine != null) {
                effectEngine.release();
            }
        }
        return result;
    }

    /**
     * A null rect crops the whole bitmap; a null path also gives -1.
     */
    public static final int cropToFile(String path, Bitmap bitmap, Rect rect) {
        int n;
        if (path == null || bitmap == null || bitmap.isRecycled()) {
            n = -1;
        } else {
            n = nativeCropBS(bitmap, path, BitmapEngine.toCropArray(rect, bitmap.getWidth(), bitmap.getHeight()));
        }
        return n;
    }

    /**
     * Builds {left, top, right, bottom}; for a null rect on a 640 by 480 bitmap this is {0, 0,
     * 640, 480}.
     */
    private static int[] toCropArray(Rect rect, int defaultWidth, int defaultHeight) {
        int[] array = new int[4];
        if (rect != null) {
            array[0] = rect.left;
            array[1] = rect.top;
            array[2] = rect.right;
            array[3] = rect.bottom;
        } else {
            array[0] = 0;
            array[1] = 0;
            array[2] = defaultWidth;
            array[3] = defaultHeight;
        }
        return array;
    }

    public static int flip(Bitmap bitmap, int mode) {
        int x;
        if (bitmap == null || bitmap.isRecycled()) {
            x = -1;
        } else {
            x = nativeFlip(bitmap, mode);
        }
        return x;
    }
}
