/*
 * Wraps one native effect engine behind an integer handle: initWithType creates it for an effect
 * type, the setters pass parameters, the apply and merge methods run it on bitmaps, int pixel
 * arrays or image files, and release frees it. Native calls are made only while the handle is
 * nonzero, and -1 is returned otherwise, so initWithType must succeed first. The static ById
 * helpers take a raw handle and do the same parameter work without an instance.
 */
package com.cydalin.powerselfie.effectengineserver.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.cydalin.util.FileUtils;
import com.cydalin.common.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class EffectEngine {
	public final Logger logger = new Logger(getClass().getSimpleName()+"+"+hashCode());

	/**
	 * 0 means no engine exists; initWithType sets it and release clears it.
	 */
	private int handle;
	private int engineType;

    static {
        // A system copy of libstdc++ is loaded by path, otherwise by name, and failure of that
        // lookup is ignored; the later loads are unguarded, so any missing library makes class
        // initialization fail.
        if (FileUtils.exists("/system/lib/libstdc++.so")) {
            System.load("/system/lib/libstdc++.so");
        } else {
            try {
                System.loadLibrary("stdc++");
            } catch (UnsatisfiedLinkError libstdcLinkError) {
            }
        }
		System.loadLibrary("Common");
		System.loadLibrary("BmpEngine");
		System.loadLibrary("JpegEngine");
		System.loadLibrary("PngEngine");
		System.loadLibrary("EffectEngine");
	}

	public static final native int nativeCreate(int type);

	public static final native int nativeRelease(int handle);

	public static final native int nativeDoMergeS(int handle, String srcPath, String dstPath, byte[] mergeData, int mergeWidth, int mergeHeight);

	public static final native int nativeDoMergeI(int handle, int[] pixels, int width, int height, int[] mergePixels, int mergeWidth, int mergeHeight);

	public static final native int nativeDoEffectS(int handle, String srcPath, String dstPath);

	public static final native int nativeDoEffectI(int handle, int[] pixels, int width, int height);

	public static final native int nativeGetParam(int handle, int paramType, int[] values);

	public static final native int nativeSetParam(int handle, int paramType, int[] values);

	public int setFloatParam(float value) {
		return EffectEngine.setFloatParamById(this.handle, value);
	}

	public int setFloatPairParam(float first, float second) {
		return EffectEngine.setFloatPairParamById(this.handle, first, second);
	}

	/**
	 * Example: with type 3 loaded, initWithType(5) releases that engine, stores 5 and creates a
	 * new one; calling initWithType(5) again keeps the handle and returns 0. A failed nativeCreate
	 * returns -1 but leaves engineType set to the new type.
	 */
	public int initWithType(int type) {
		int result;
		if (this.engineType != type) {
			this.release();
			this.engineType = type;
		}
		if (this.handle == 0) {
			this.handle = EffectEngine.nativeCreate(type);
		}
		if (this.handle == 0) {
			result = -1;
			return result;
		}
		result = 0;
		return result;
	}

	public int setRectParam(int left, int top, int right, int bottom) {
		return EffectEngine.setRectParamById(this.handle, left, top, right, bottom);
	}

	/**
	 * A null rect means the whole bitmap; a given rect must lie inside it or Bitmap.getPixels
	 * throws. Example: rect (10, 20, 110, 70) copies a 100 by 50 region into 5000 ints, packed row
	 * after row. Pixels are written back only when the native result is 0.
	 */
	public int applyEffect(Bitmap bitmap, Rect rect) {
		int result = -1;
		if (bitmap != null && this.handle != 0) {
			int height;
			int top;
			int left = 0;
			int width = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			if (rect != null) {
				left = rect.left;
				top = rect.top;
				width = rect.right - rect.left;
				height = rect.bottom - rect.top;
			} else {
				height = bitmapHeight;
				top = 0;
			}
			int size = width * height;
			int[] pixels = null;
			try {
				pixels = new int[size];
			}
			catch (OutOfMemoryError outOfMemoryError) {
				outOfMemoryError.printStackTrace();
			}
			if (pixels != null) {
				bitmap.getPixels(pixels, 0, width, left, top, width, height);
				result = EffectEngine.nativeDoEffectI(this.handle, pixels, width, height);
				if (result == 0) {
					bitmap.setPixels(pixels, 0, width, left, top, width, height);
				}
			}
		}
		return result;
	}

	/**
	 * Same region handling as applyEffect, also refusing recycled bitmaps; the overlay's full
	 * pixel data and its own width and height go to the native merge, and a failed overlay copy
	 * returns -1.
	 */
	public int mergeBitmap(Bitmap bitmap, Rect rect, Bitmap mergeBitmap) {
		int width;
		IntBuffer intBuffer;
		int[] pixels;
		int result = -1;
		if (this.handle != 0 && bitmap != null && !bitmap.isRecycled() && mergeBitmap != null && !mergeBitmap.isRecycled()) {
			int top;
			int left;
			int height = 0;
			width = bitmap.getWidth();
			int size = bitmap.getHeight();
			if (rect != null) {
				left = rect.left;
				top = rect.top;
				width = rect.right - rect.left;
				height = rect.bottom - rect.top;
			} else {
				height = size;
				top = 0;
				left = 0;
			}
			size = width * height;
			pixels = null;
			try {
				pixels = new int[size];
			}
			catch (OutOfMemoryError outOfMemoryError) {
				outOfMemoryError.printStackTrace();
			}
			intBuffer = EffectEngine.toIntBuffer(mergeBitmap);
			if (pixels != null && intBuffer != null) {
				bitmap.getPixels(pixels, 0, width, left, top, width, height);
				result = EffectEngine.nativeDoMergeI(this.handle, pixels, width, height, intBuffer.array(), mergeBitmap.getWidth(), mergeBitmap.getHeight());
				if (result == 0) {
					bitmap.setPixels(pixels, 0, width, left, top, width, height);
				}
			}
		}
		return result;
	}

	/**
	 * Native code reads srcPath and writes dstPath; a null or empty path, or no engine, returns -1
	 * without a native call.
	 */
	public int applyEffectFile(String srcPath, String dstPath) {
		int result;
		if (this.handle != 0 && srcPath != null && srcPath.length() > 0 && dstPath != null && dstPath.length() > 0) {
			Log.i("EffectEngine", "Use native JPEGEngine, PNGEngine or BmpEngine");
			result = EffectEngine.nativeDoEffectS(this.handle, srcPath, dstPath);
		} else {
			result = -1;
		}
		return result;
	}

	public int mergeFile(String srcPath, String dstPath, Bitmap bitmap) {
		ByteBuffer byteBuffer;
		int result = -1;
		if (this.handle != 0 && srcPath != null && srcPath.length() > 0 && dstPath != null
				&& dstPath.length() > 0 && bitmap != null && !bitmap.isRecycled()) {
			Log.i("EffectEngine", "Use native JPEGEngine, PNGEngine or BmpEngine");
			// The overlay goes over as raw bytes in the bitmap's own pixel layout.
			byteBuffer = EffectEngine.toByteBuffer(bitmap);
			if (byteBuffer != null) {
				result = EffectEngine.nativeDoMergeS(this.handle, srcPath, dstPath, byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight());
			}
		}
		return result;
	}

	/**
	 * Always reads parameter type 128, the same code setRectParam writes.
	 */
	public int getParam(int[] values) {
		return EffectEngine.getParamById(this.handle, values);
	}

	/**
	 * The engine edits the array in place, which applyEffect relies on when it writes pixels back.
	 */
	public int applyEffectPixels(int[] pixels, int width, int height) {
		int result;
		result = -1;
		if (this.handle != 0) {
			result = EffectEngine.nativeDoEffectI(this.handle, pixels, width, height);
		}
		return result;
	}

	/**
	 * A null array or no engine returns -1 before any native call.
	 */
	public int mergePixels(int[] pixels, int width, int height, int[] mergePixels, int mergeWidth, int mergeHeight) {
		int result;
		result = -1;
		if (this.handle != 0 && pixels != null && mergePixels != null) {
			result = EffectEngine.nativeDoMergeI(this.handle, pixels, width, height, mergePixels, mergeWidth, mergeHeight);
		}
		return result;
	}

	public void release() {
		// engineType is cleared only when an engine existed.
		if (this.handle != 0) {
			EffectEngine.nativeRelease(this.handle);
			this.handle = 0;
			this.engineType = 0;
		}
	}

	public int getType() {
		return this.engineType;
	}

	// Floats are passed as an integer part and a fractional part scaled by 1e8
	public static final int setFloatParamById(int handle, float value) {
		// Example: 1.25 becomes {1, 25000000} and -1.5 becomes {-1, -50000000}, so both parts
		// carry the sign; the fraction is only as exact as float allows.
		int result = handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 32768, new int[]{(int)value, (int)((value - (int)value) * 1.0E8f)});
		return result;
	}

	/**
	 * Each float is split the same way, giving four ints, first pair then second, under type 64.
	 */
	public static final int setFloatPairParamById(int handle, float first, float second) {
		int result = handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 64, new int[]{(int)first, (int)((first - (int)first) * 1.0E8f), (int)second, (int)((second - (int)second) * 1.0E8f)});
		return result;
	}

	/**
	 * Each ById setter sends its values under its own parameter type code and returns -1 without a
	 * native call when handle is 0.
	 */
	public static final int setIntParamById(int handle, int value) {
		return handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 1, new int[]{value});
	}

	public int setIntParam(int value) {
		return EffectEngine.setIntParamById(this.handle, value);
	}

	public static final int setIntPairParamById(int handle, int first, int second) {
		return handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 256, new int[]{first, second});
	}

	public int setIntPairParam(int first, int second) {
		return EffectEngine.setIntPairParamById(this.handle, first, second);
	}

	public static final int setRectParamById(int handle, int left, int top, int right, int bottom) {
		return handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 128, new int[]{left, top, right, bottom});
	}

	public static final int setFlagParamById(int handle, int value) {
		return handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 512, new int[]{value});
	}

	public int setFlagParam(int value) {
		return EffectEngine.setFlagParamById(this.handle, value);
	}

	public static final int getParamById(int handle, int[] values) {
		return handle == 0 ? -1 : EffectEngine.nativeGetParam(handle, 128, values);
	}

	/**
	 * Allocates rowBytes times height on the heap so array() can expose the copy, set to native
	 * byte order; returns null when allocation fails.
	 */
	public static ByteBuffer toByteBuffer(Bitmap bitmap) {
		ByteBuffer byteBuffer;
		try {
			byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		}
		catch (OutOfMemoryError outOfMemoryError) {
			Log.e("EffectEngine", outOfMemoryError.getStackTrace().toString());
			byteBuffer = null;
		}
		if (byteBuffer != null) {
			byteBuffer.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(byteBuffer);
		}
		return byteBuffer;
	}

	/**
	 * One int per pixel, filled by copyPixelsToBuffer, so the ints hold raw pixel data as stored
	 * in the bitmap, which need not match the ARGB ints getPixels returns; null when allocation
	 * fails.
	 */
	public static IntBuffer toIntBuffer(Bitmap bitmap) {
		IntBuffer intBuffer;
		try {
			intBuffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
		}
		catch (OutOfMemoryError outOfMemoryError) {
			Log.e("EffectEngine", outOfMemoryError.getStackTrace().toString());
			intBuffer = null;
		}
		if (intBuffer != null) {
			bitmap.copyPixelsToBuffer(intBuffer);
		}
		return intBuffer;
	}

	public static final int setParam1024ById(int handle, int value) {
		int result;
		if (handle == 0) {
			result = -1;
			return result;
		}
		result = EffectEngine.nativeSetParam(handle, 1024, new int[]{value});
		return result;
	}

	public int setParam1024(int value) {
		return EffectEngine.setParam1024ById(this.handle, value);
	}

	public static final int setParam2048ById(int handle, int value) {
		return handle == 0 ? -1 : EffectEngine.nativeSetParam(handle, 2048, new int[]{value});
	}

	public int setParam2048(int value) {
		return EffectEngine.setParam2048ById(this.handle, value);
	}

}
