/*
 * Wraps a native face detector held by an integer handle, where 0 means none: create opens one and
 * replaces any earlier one, detect runs on a frame only while a handle exists, and release frees
 * the handle and zeroes it so a second call does nothing.
 */
package com.cydalin.powerselfie.jni;

import com.cydalin.util.FileUtils;

public class FaceEngine {

	private int handle;

	static {
		// A missing stdc++ is tolerated, but a failed FaceEngine load is not caught, so the class
		// then fails to initialize.
		if (FileUtils.exists("/system/lib/libstdc++.so")) {
			System.load("/system/lib/libstdc++.so");
		} else {
			try {
				System.loadLibrary("stdc++");
			} catch (UnsatisfiedLinkError e) {

			}
		}

		System.loadLibrary("FaceEngine");
	}

	private static final native int nativeCreate();

	private static final native int nativeDetect(int handle, byte[] pixels,
			int[] info, int[] result);

	private static final native int nativeSetSensitivity(int handle,
			int sensitivity);

	private static final native int nativeRelease(int handle);

	public FaceEngine() {
		handle = 0;
	}

	public int create() {
		release();
		handle = nativeCreate();
		return handle;
	}

	public int detect(byte[] pixels, int width, int height, int rotation,
			int stride, int[] result) {

		int ret = 0;
		if (handle != 0 && result != null) {
			int[] info = new int[] { width, height, rotation, stride };
			ret = nativeDetect(handle, pixels, info, result);
		}

		return ret;
	}

	public void setSensitivity(int sensitivity) {
		nativeSetSensitivity(handle, sensitivity);
	}

	public void release() {
		if (handle != 0) {
			nativeRelease(handle);
			handle = 0;
		}
	}
}
