/*
 * Stand-in for the native bitmap engine behind jni.BitmapEngine (libraries jnigraphics, Common,
 * FlipEngine, CSConvEngine, RotateEngine, JpegEngine, PngEngine, BmpEngine, EffectEngine,
 * EditEngine*, BitmapEngine*): replaces its static initializer and each native method, working in
 * place on the caller's Bitmap with android.graphics: border and round corners in a colour given
 * as RGB565, colour blend, cropping a region of an image file into a bitmap, mirroring.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cydalin.powerselfie.jni.BitmapEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapEngine.class)
public class ShadowBitmapEngine {
	@Implementation
	protected static void __staticInitializer__() {
	}

	/** An edge-wide border and corners rounded by rx, ry inside it, in the RGB565 colour. */
	@Implementation
	protected static int nativeRoundEdgeColor(Bitmap bitmap, float radiusX, float radiusY, int edge, int color) {
		if (!bitmap.isMutable()) {
			return -1;
		}
		ImageWork.border(bitmap, edge, radiusX, radiusY, ImageWork.rgb565ToColor(color));
		return 0;
	}

	/** Blends the colour over the bitmap by the colour's alpha. */
	@Implementation
	protected static int nativeCombineColor(Bitmap bitmap, int color) {
		if (!bitmap.isMutable()) {
			return -1;
		}
		new Canvas(bitmap).drawColor(color);
		return 0;
	}

	/** Draws the region {left, top, right, bottom} of the image file into the bitmap, scaled to it. */
	@Implementation
	protected static int nativeCropBS(Bitmap bitmap, String path, int[] rect) {
		Bitmap source = ImageWork.decode(path);
		if (source == null || !bitmap.isMutable() || rect == null || rect.length < 4) {
			return -1;
		}
		Rect region = new Rect(rect[0], rect[1], rect[2], rect[3]);
		if (!region.intersect(0, 0, source.getWidth(), source.getHeight())) {
			return -1;
		}
		new Canvas(bitmap).drawBitmap(source, region, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return 0;
	}

	/** Mirrors the bitmap's own pixels: 1 left-right, 2 top-bottom, 3 both. */
	@Implementation
	protected static int nativeFlip(Bitmap bitmap, int mode) {
		if (!bitmap.isMutable()) {
			return -1;
		}
		ImageWork.flipInPlace(bitmap, mode);
		return 0;
	}
}
