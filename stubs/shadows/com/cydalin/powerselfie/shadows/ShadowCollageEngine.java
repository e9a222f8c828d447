/*
 * Stand-in for the native collage canvas behind jni.CollageEngine (libraries jnigraphics,
 * JpegEngine*, PngEngine, CollageEngine*): replaces its static initializer and each native method
 * with a Bitmap canvas drawn with android.graphics and saved as JPEG.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cydalin.powerselfie.jni.CollageEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each canvas as an ARGB_8888 Bitmap in a static map under handles counted from 1 (0 means
 * bad size); draw and release calls give -1 for an unknown handle, and reset empties the map but
 * keeps the counter.
 */
@Implements(CollageEngine.class)
public class ShadowCollageEngine {
	private static final Map<Integer, Bitmap> canvases = new ConcurrentHashMap<Integer, Bitmap>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Resetter
	public static void reset() {
		canvases.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCreate(int width, int height) {
		if (width <= 0 || height <= 0) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		canvases.put(handle, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		return handle;
	}

	@Implementation
	protected static int nativeDrawColor(int handle, int color, int[] rect) {
		Bitmap canvas = canvases.get(handle);
		if (canvas == null) {
			return -1;
		}
		Paint paint = new Paint();
		paint.setColor(color);
		new Canvas(canvas).drawRect(new Rect(rect[0], rect[1], rect[2], rect[3]), paint);
		return 0;
	}

	/** Draws the src region turned by options[0] degrees about its centre into the dst rect. */
	@Implementation
	protected static int nativeDrawBitmap(int handle, Bitmap bitmap, int[] src, int[] dst, int[] options) {
		Bitmap canvas = canvases.get(handle);
		if (canvas == null) {
			return -1;
		}
		Rect to = new Rect(dst[0], dst[1], dst[2], dst[3]);
		Canvas c = new Canvas(canvas);
		c.save();
		c.rotate(options[0], to.exactCenterX(), to.exactCenterY());
		c.drawBitmap(bitmap, new Rect(src[0], src[1], src[2], src[3]), to, new Paint(Paint.FILTER_BITMAP_FLAG));
		c.restore();
		return 0;
	}

	@Implementation
	protected static int nativeSaveFile(int handle, String filePath, int quality) {
		return ImageWork.save(canvases.get(handle), filePath, quality) ? 0 : -1;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		return canvases.remove(handle) != null ? 0 : -1;
	}
}
