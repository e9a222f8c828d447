/*
 * Stand-in for the native face and smile detector behind jni.FaceEngine (library FaceEngine):
 * replaces its static initializer and each native method with a plain detector computed from
 * the preview frame (NV21): the skin-coloured pixels (Cb 77..127, Cr 133..173) make one face,
 * their bounding box; its smile score is the percentage of bright pixels (luma > 200) in the lower
 * third of the box. Up to one face; none when skin covers less than 1% of the frame.
 */
package com.cydalin.powerselfie.shadows;

import com.cydalin.powerselfie.jni.FaceEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps a sensitivity per handle, which nativeDetect uses only to check that the handle exists.
 * The scan reads every second pixel of every second row, so the skin count covers a quarter of the
 * frame: for 640x480, the test skin*4*100 < width*height needs at least 768 sampled skin pixels.
 * Every failed check returns 0 faces, not an error.
 */
@Implements(FaceEngine.class)
public class ShadowFaceEngine {
	private static final Map<Integer, Integer> sensitivities = new ConcurrentHashMap<Integer, Integer>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Resetter
	public static void reset() {
		sensitivities.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCreate() {
		int handle = nextHandle.getAndIncrement();
		sensitivities.put(handle, 1);
		return handle;
	}

	@Implementation
	protected static int nativeSetSensitivity(int handle, int sensitivity) {
		if (!sensitivities.containsKey(handle)) {
			return -1;
		}
		sensitivities.put(handle, sensitivity);
		return 0;
	}

	/**
	 * info = {width, height, rotation, stride}. Fills result with {centre along the view's
	 * vertical axis, centre along its horizontal axis, height, width, smile score}: with rotation
	 * 90 or 270 the view's vertical axis is the frame's x axis, otherwise its y axis.
	 */
	@Implementation
	protected static int nativeDetect(int handle, byte[] pixels, int[] info, int[] result) {
		if (!sensitivities.containsKey(handle) || pixels == null || info == null || info.length < 4) {
			return 0;
		}
		int width = info[0];
		int height = info[1];
		int stride = info[3] > 0 ? info[3] : width;
		int chroma = stride * height;
		if (pixels.length < chroma + stride * (height / 2)) {
			return 0;
		}
		int left = width, top = height, right = -1, bottom = -1, skin = 0;
		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				int i = chroma + (y >> 1) * stride + (x & ~1);
				int v = pixels[i] & 0xff;
				int u = pixels[i + 1] & 0xff;
				if (u >= 77 && u <= 127 && v >= 133 && v <= 173) {
					skin++;
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (skin * 4 * 100 < width * height || result.length < 5) {
			return 0;
		}
		int bright = 0, counted = 0;
		for (int y = bottom - (bottom - top) / 3; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				counted++;
				if ((pixels[y * stride + x] & 0xff) > 200) {
					bright++;
				}
			}
		}
		int cx = (left + right) / 2, cy = (top + bottom) / 2, w = right - left + 1, h = bottom - top + 1;
		boolean portrait = info[2] % 180 != 0;
		result[0] = portrait ? cx : cy;
		result[1] = portrait ? cy : cx;
		result[2] = portrait ? w : h;
		result[3] = portrait ? h : w;
		result[4] = counted > 0 ? bright * 100 / counted : 0;
		return 1;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		return sensitivities.remove(handle) != null ? 0 : -1;
	}
}
