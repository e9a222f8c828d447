/*
 * Drives a native edit session on one source image, plus an optional native effect engine for it.
 * setSource or create opens the session. The edit methods crop, rotate, flip, round corners, and
 * draw watermarks or collage cells on it; doEffect runs the effect made by initEffect, and
 * saveToFile writes the result. The two handles are separate: release frees both, releaseEffect
 * only the effect. Most methods return -1 or false while the session handle is 0.
 */
package com.cydalin.powerselfie.jni;

import android.graphics.Bitmap;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.effectengineserver.EffectBitmapCache;
import com.cydalin.powerselfie.effectengineserver.EffectCategory;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

import java.nio.ByteBuffer;

public class EditEngine {
    /**
     * Native session handle, 0 when none; protected, so subclasses see it.
     */
    protected int handle;
    /**
     * Handle from EffectEngine.nativeCreate, owned here and freed through
     * EffectEngine.nativeRelease; effectType records its type.
     */
    private int effectHandle;
    private int effectType;
    /**
     * Set by setSource to the last file and items value passed.
     */
    private String savedPath;
    private int savedQuality;

    static {
        if (FileUtils.exists("/system/lib/libstdc++.so")) {
            System.load("/system/lib/libstdc++.so");
        } else {
            try {
                System.loadLibrary("stdc++");
            } catch (UnsatisfiedLinkError e) {
            }
        }
        System.loadLibrary("Common");
        System.loadLibrary("JpegEngine");
        System.loadLibrary("PngEngine");
        System.loadLibrary("BmpEngine");
        System.loadLibrary("EffectEngine");
        System.loadLibrary("JpegEngine" + DeviceUtils.getLibrarySuffix());
        System.loadLibrary("EditEngine" + DeviceUtils.getLibrarySuffix());
    }

    protected static final native int nativeCreate();

    protected static final native int nativeClear(int handle);

    protected static final native int nativeCrop(int handle, int left, int top, int right, int bottom);

    protected static final native int nativeDoEffect(int handle, int effectHandle, byte[] data, int width, int height, int format);

    public static final native int nativeGetType(String path);

    protected static final native int nativeRotate(int handle, int degrees);

    protected static final native int nativeFlip(int handle, int mode);

    protected static final native int nativeRoundCorner(int handle, float radiusX, float radiusY, int color);

    protected static final native int nativeSetEdgeColor(int handle, int borderSize, int color);

    protected static final native void nativeSetCollageFiles(int handle, int width, int height, int imageNumX, int imageNumY, String file);

    protected static final native int nativeSetFrameBitmap(int handle, Bitmap bitmap);

    protected static final native int nativeSetS(int handle, String file, int items);

    protected static final native int nativeQSaveS(int handle, String file, int quality);

    protected static final native int nativeCollageFileofIndex(int handle, int x, int y);

    protected static final native int nativeDrawWM(int handle, int[] data, int width, int height, int mode, int margin);

    protected static final native int nativeRelease(int handle);

    /**
     * Public Methods
     */
    public int create() {
        // An existing session is kept; the return value is the handle, 0 if creation failed.
        if (handle == 0) {
            handle = nativeCreate();
        }
        return handle;
    }

    public int roundCorner(float radiusX, float radiusY, int color) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            x = nativeRoundCorner(handle, radiusX, radiusY, color);
        }
        return x;
    }

    public int rotate(int degrees) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            x = nativeRotate(handle, degrees);
        }
        return x;
    }

    public int setEdgeColor(int borderSize, int color) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            x = nativeSetEdgeColor(handle, borderSize, color);
        }
        return x;
    }

    public int crop(int left, int top, int right, int bottom) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            x = nativeCrop(handle, left, top, right, bottom);
        }
        return x;
    }

    public int setFrame(Bitmap bitmap) {
        int x;
        if (handle == 0) {
            // Returns 0 rather than -1 when no session exists.
            x = 0;
        } else {
            x = nativeSetFrameBitmap(handle, bitmap);
        }
        return x;
    }

    public void setCollageFiles(int width, int height, int imageNumX, int imageNumY, String file) {
        // Does nothing without a session, giving the caller no sign of it.
        if (handle != 0) {
            nativeSetCollageFiles(handle, width, height, imageNumX, imageNumY, file);
        }
    }

    /**
     * Creates the session if needed and clears its old content before loading the new file, so no
     * create call is required first. The quality argument goes to the native side as its items
     * value.
     */
    public void setSource(String file, int quality) {
        if (handle == 0) {
            handle = nativeCreate();
        }
        nativeClear(handle);
        nativeSetS(handle, file, quality);
        savedPath = file;
        savedQuality = quality;
    }

    public boolean drawWatermark(int[] data, int width, int height, int mode, int margin) {
        boolean success;
        if (handle == 0) {
            success = false;
        } else if (nativeDrawWM(handle, data, width, height, mode, margin) == 0) {
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public int flip(int mode) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            x = nativeFlip(handle, mode);
        }
        return x;
    }

    public int collageFileOfIndex(int index, int options) {
        int x;
        if (handle == 0) {
            x = -1;
        } else {
            // Index and options pass through as the native x and y arguments.
            x = nativeCollageFileofIndex(handle, index, options);
        }
        return x;
    }

    /**
     * Frees the effect engine as well, so a released EditEngine holds no native handles.
     */
    public void release() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
        releaseEffect();
    }

    public boolean saveToFile(String file, int quality) {
        boolean success;
        // The check short-circuits, so nativeQSaveS never runs on a 0 handle.
        if (handle == 0 || nativeQSaveS(handle, file, quality) != 0) {
            success = false;
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Keeps the current effect engine when the type matches; otherwise frees it and creates one
     * for the new type. Example: initEffect(3) then initEffect(5) releases the type-3 engine and
     * creates a type-5 one, and initEffect(5) again returns the same handle. A failed creation
     * returns 0 while effectType still records the type.
     */
    public int initEffect(int type) {
        if (effectType != type && effectHandle != 0) {
            EffectEngine.nativeRelease(effectHandle);
            effectHandle = 0;
            effectType = 0;
        }
        if (effectHandle == 0) {
            effectHandle = EffectEngine.nativeCreate(type);
            effectType = type;
        }
        return effectHandle;
    }

    public void releaseEffect() {
        if (effectHandle != 0) {
            EffectEngine.nativeRelease(effectHandle);
            effectHandle = 0;
            effectType = 0;
        }
    }

    /**
     * Needs both a session and an effect engine, else -1. Merge effects also send the cached
     * overlay's raw bytes and size with format code 8193; when the overlay is missing or cannot be
     * copied, the call gets null data and zero sizes, as plain effects do.
     */
    public int doEffect() {
        int code;
        if (handle == 0 || effectHandle == 0) {
            code = -1;
        } else if (EffectCategory.isMergeEffect(effectType)) {
            Bitmap bitmap = EffectBitmapCache.getBitmap(effectType);
            ByteBuffer byteBuffer = null;
            if (bitmap != null) {
                byteBuffer = EffectEngine.toByteBuffer(bitmap);
            }
            if (byteBuffer != null) {
                code = nativeDoEffect(handle, effectHandle, byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), 8193);
            } else {
                code = nativeDoEffect(handle, effectHandle, null, 0, 0, 0);
            }
        } else {
            code = nativeDoEffect(handle, effectHandle, null, 0, 0, 0);
        }
        return code;
    }
}
