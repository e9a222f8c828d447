/*
 * Drives a native image encoder through one integer handle, where 0 means none. create opens it
 * once, the set methods pass single-value options by code, and processFile or processBytes render
 * a file or a raw buffer to an output path. Before each render the native side is asked for the
 * current effect id, and ids above 2048 pull a bitmap from EffectBitmapCache and send its bytes
 * along. release must come last, and afterwards the other calls return their no-handle values.
 */
package com.cydalin.powerselfie.jni;

import android.graphics.Bitmap;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.effectengineserver.EffectBitmapCache;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

import java.nio.ByteBuffer;

public class ImageEngine {

	static {
		if (FileUtils.exists("/system/lib/libstdc++.so")) {
			System.load("/system/lib/libstdc++.so");
		} else {
			try {
				System.loadLibrary("stdc++");
			} catch (UnsatisfiedLinkError e) {

			}
		}

		// Unlike stdc++ above, a missing jnigraphics is not caught, so its failure stops the class
		// from initializing.
		if (FileUtils.exists("/system/lib/libjnigraphics.so")) {
			System.load("/system/lib/libjnigraphics.so");
		} else {
			System.loadLibrary("jnigraphics");
		}
		System.loadLibrary("Common");
		System.loadLibrary("FlipEngine");
		System.loadLibrary("CSConvEngine");
		System.loadLibrary("RotateEngine");
		System.loadLibrary("PngEngine");
		System.loadLibrary("BmpEngine");
		System.loadLibrary("JpegEngine");
		System.loadLibrary("EffectEngine");
		// These two names are built with DeviceUtils.getAbiSuffix() and load after the shared
		// engine libraries.
		System.loadLibrary("JpegEngine" + DeviceUtils.getAbiSuffix());
		System.loadLibrary("ImageEngine" + DeviceUtils.getAbiSuffix());
	}

	private static final native int nativeCreate();

	private static final native int nativeSet(int handle, int what, int[] param);

	private static final native int nativeProcessBS(int handle, byte[] bso,
			int w, int h, int format, byte[] bsFrame, int fw, int fh,
			int effectIds, String file);

	private static final native int nativeProcessSS(int handle, String sso,
			byte[] bsFrame, int fw, int fh, int effectIds, String file);

	private static final native int nativeRelease(int handle);

	private static final native int nativeGetCurrentEffectID(int handle);

	private static final native int nativeSetFrameCover(int handle, Bitmap bmp);

	private static final native int nativeGetEffect(int handle, int effect);

	private int handle;

	public ImageEngine() {
		this.handle = 0;
	}

	/**
	 * Keeps an existing handle rather than replacing it, so repeat calls return the same handle.
	 */
	public int create() {
		if (this.handle == 0) {
			this.handle = nativeCreate();
		}

		return handle;
	}

	public int setQuality(int quality) {
		// The setters return -1 without a handle and otherwise the native result. They differ only
		// in the `what` code passed: 2 here, 1 in setRotation, 16 in setOptionA.
		int res = -1;
		if (this.handle != 0) {
			int[] param = new int[] { quality };
			res = nativeSet(this.handle, 2, param);
		}
		return res;
	}

	public int setRotation(int degrees) {
		int res = -1;
		if (this.handle != 0) {
			int[] param = new int[] { degrees };
			res = nativeSet(this.handle, 1, param);
		}

		return res;
	}

	public int setOptionA(int flip) {
		int res = -1;

		if (this.handle != 0) {
			int[] param = new int[] { flip };
			res = nativeSet(this.handle, 16, param);
		}

		return res;
	}

	/**
	 * Returns 0 with no handle, not the -1 that the setters use.
	 */
	public int setFrameCover(Bitmap bmp) {
		if (this.handle != 0) {
			return nativeSetFrameCover(this.handle, bmp);
		}

		return 0;
	}

	public int processFile(String src, String output) {
		if (this.handle != 0) {

			int res = -1;

			// The id is read on every call, so the effect current on the native side at render
			// time decides whether a frame is attached.
			int effectId = nativeGetCurrentEffectID(handle);

			// effect ids above 2048 come with a frame bitmap
			if (effectId > 2048) {
				Bitmap frameCover = EffectBitmapCache.getBitmap(effectId);
				ByteBuffer byteBuffer = null;

				// If the cache has no bitmap or the conversion gives null, the render still runs
				// with a null frame, zero size and effect argument 0. For example, effect 2049
				// with a cached 640x480 bitmap sends its bytes with 640, 480 and 8193.
				if (frameCover != null) {
					byteBuffer = EffectEngine.toByteBuffer(frameCover);
				}

				if (byteBuffer != null) {
					res = nativeProcessSS(this.handle, src,
							byteBuffer.array(), frameCover.getWidth(),
							frameCover.getHeight(),
							8193, output);

				} else {
					res = nativeProcessSS(this.handle, src, null, 0, 0, 0,
							output);
				}
			} else {
				res = nativeProcessSS(this.handle, src, null, 0, 0, 0, output);
			}

			return res;
		}

		return -1;
	}

	public int processBytes(byte[] bso, int w, int h, int format, String output) {
		if (this.handle != 0) {

			int res = -1;

			// Frame selection is the same as in processFile, and only the source differs: a byte
			// array with its width, height and format.
			int effectId = nativeGetCurrentEffectID(handle);

			// effect ids above 2048 come with a frame bitmap
			if (effectId > 2048) {
				Bitmap frameCover = EffectBitmapCache.getBitmap(effectId);
				ByteBuffer byteBuffer = null;

				if (frameCover != null) {
					byteBuffer = EffectEngine.toByteBuffer(frameCover);
				}

				if (byteBuffer != null) {
					res = nativeProcessBS(this.handle, bso, w, h, format,
							byteBuffer.array(), frameCover.getWidth(),
							frameCover.getHeight(),
							8193, output);

				} else {
					res = nativeProcessBS(this.handle, bso, w, h, format, null,
							0, 0, 0, output);
				}
			} else {
				res = nativeProcessBS(this.handle, bso, w, h, format, null, 0,
						0, 0, output);
			}

			return res;

		}

		return -1;

	}

	public int release() {
		int ret = 0;
		if (this.handle != 0) {
			// The field is cleared before the native call, so even if nativeRelease throws, no
			// later call reaches the old handle.
			int handle = this.handle;
			this.handle = 0;
			ret = nativeRelease(handle);

		}

		return ret;
	}

	public int getEffect(int effect) {
		if (this.handle != 0) {
			return nativeGetEffect(this.handle, effect);
		}

		return 0;
	}

}
