/*
 * Composes an image on a native canvas of fixed size: create allocates it, drawColor and
 * drawBitmap paint onto it, saveFile writes it out and release frees it. Each instance keeps the
 * handle and the canvas width and height, and that size fills in for a null destination rect.
 * Drawing and saving return -1 while no canvas exists.
 */
package com.cydalin.powerselfie.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.DeviceUtils;

public final class CollageEngine {

    static {
        if (FileUtils.exists("/system/lib/libstdc++.so")) {
            System.load("/system/lib/libstdc++.so");
        } else {
            try {
                System.loadLibrary("stdc++");
            } catch (UnsatisfiedLinkError e) {
            }
        }
        if (FileUtils.exists("/system/lib/libjnigraphics.so")) {
            System.load("/system/lib/libjnigraphics.so");
        } else {
            System.loadLibrary("jnigraphics");
        }
        System.loadLibrary("JpegEngine" + DeviceUtils.getLibrarySuffix());
        System.loadLibrary("PngEngine");
        System.loadLibrary("CollageEngine" + DeviceUtils.getLibrarySuffix());
    }

    private int handle;
    private int height;
    private int width;

    /**
     * Frees any earlier canvas first, so repeated calls do not keep the old handle alive; width
     * and height are stored even when creation fails and false is returned.
     */
    public boolean create(int width, int height) {
        boolean canCreate;
        release();
        this.handle = nativeCreate(width, height);
        this.width = width;
        this.height = height;
        if (this.handle != 0) {
            canCreate = true;
        } else {
            canCreate = false;
        }
        return canCreate;
    }

    /**
     * A null rect fills the whole canvas as {0, 0, width, height}.
     */
    public int drawColor(int color, Rect rect) {
        int code;
        if (this.handle == 0) {
            code = -1;
        } else {
            code = nativeDrawColor(this.handle, color, toRectArray(rect, this.width, this.height));
        }
        return code;
    }

    private static int[] toRectArray(Rect rect, int defaultWidth, int defaultHeight) {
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

    /**
     * The bitmap check comes first, so a null or recycled bitmap yields -2 even with no canvas. A
     * null src takes the whole bitmap and a null dst the whole canvas; options carry the degree,
     * then 0 for bitmaps with alpha or 255 otherwise, then three zeros.
     */
    public int drawBitmap(Bitmap bitmap, Rect src, Rect dst, int degree) {
        int code = -1;
        if (bitmap == null || bitmap.isRecycled()) {
            code = -2;
        } else if (this.handle != 0) {
            code = nativeDrawBitmap(this.handle, bitmap, toRectArray(src, bitmap.getWidth(), bitmap.getHeight()), toRectArray(dst, this.width, this.height),
                    new int[]{
                            degree,
                            bitmap.hasAlpha() ? 0 : 255,
                            0,
                            0,
                            0,});
        }
        return code;
    }

    public int saveFile(String filePath) {
        int code;
        if (this.handle == 0) {
            code = -1;
        } else {
            // Quality is fixed at 90 for every save.
            code = nativeSaveFile(this.handle, filePath, 90);
        }
        return code;
    }

    public void release() {
        if (this.handle != 0) {
            nativeRelease(this.handle);
            this.handle = 0;
        }
    }

    private static final native int nativeCreate(int width, int height);

    private static final native int nativeDrawBitmap(int handle, Bitmap bitmap, int[] src, int[] dst, int[] options);

    private static final native int nativeDrawColor(int handle, int color, int[] rect);

    private static final native int nativeSaveFile(int handle, String filePath, int quality);

    private static final native int nativeRelease(int handle);

}
