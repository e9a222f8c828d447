package com.cydalin.powerselfie.phototaker.collage;

import android.graphics.Bitmap;

import com.cydalin.powerselfie.util.BitmapUtils;

public class BitmapRotator {

	private static Boolean cachedFlagOne = null;
	private static Boolean cachedFlagTwo = null;
	private static Boolean cachedFlagThree = null;

	// Returns the rotated bitmap and recycles the source if a new one was made
	static Bitmap rotateAndRecycle(Bitmap b, int degree) {
		Bitmap target = b;
		// A null bitmap is passed back unchanged.
		if (target != null) {
			Bitmap dstBmp = BitmapUtils.rotate(target, degree, 0);
			// When rotate returns the same instance, it must not be recycled.
			if (dstBmp != target) {
				BitmapUtils.recycle(target);
				target = dstBmp;
			}
		}
		return target;
	}

}
