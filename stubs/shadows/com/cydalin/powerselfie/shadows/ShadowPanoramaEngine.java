/*
 * Stand-in for the native panorama stitcher behind jni.PanoramaEngine (libraries FlipEngine,
 * EffectEngine, JpegEngine*, PanoramaEngine*): replaces its static initializer and each native
 * method with a plain stitcher computed from its input: a preview frame (NV21, w x h) is taken as
 * the next strip when at least `step` frames (1 at least) came since the last one taken (4097),
 * a frame too short for w x h is fatal (4098), others are skipped (0). The sweep reports
 * direction 3 (progressing) once a strip is taken. Stitching writes the central half of each
 * strip side by side, mirrored when flip is set, as a JPEG.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cydalin.powerselfie.jni.PanoramaEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the frame size, the step and a frame counter for each handle; create sets the counter
 * equal to step, so the first preview frame is always taken as a strip. Stitching needs at least
 * one strip. The output is mirrored when either setFlip or the flip argument is non-zero.
 */
@Implements(PanoramaEngine.class)
public class ShadowPanoramaEngine {
	/** One sweep. */
	static final class Sweep {
		int width;
		int height;
		int step;
		int sinceLast;
		int flip;
		final List<Bitmap> strips = new ArrayList<Bitmap>();
	}

	private static final Map<Integer, Sweep> sweeps = new ConcurrentHashMap<Integer, Sweep>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Resetter
	public static void reset() {
		sweeps.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int create(int w, int h, int step, int shift, String cover) {
		if (w <= 0 || h <= 0) {
			return 0;
		}
		Sweep sweep = new Sweep();
		sweep.width = w;
		sweep.height = h;
		sweep.step = Math.max(1, step);
		sweep.sinceLast = sweep.step;
		int handle = nextHandle.getAndIncrement();
		sweeps.put(handle, sweep);
		return handle;
	}

	@Implementation
	protected static int preProcessB(int handle, byte[] samples) {
		Sweep sweep = sweeps.get(handle);
		if (sweep == null || samples == null || samples.length < sweep.width * sweep.height * 3 / 2) {
			return 4098;
		}
		if (++sweep.sinceLast < sweep.step) {
			return 0;
		}
		sweep.sinceLast = 0;
		Bitmap frame = ImageWork.nv21ToBitmap(samples, sweep.width, sweep.height);
		sweep.strips.add(Bitmap.createBitmap(frame, sweep.width / 4, 0, sweep.width / 2, sweep.height));
		return 4097;
	}

	@Implementation
	protected static int wholeProcessS(int handle, String output, int flip) {
		Sweep sweep = sweeps.get(handle);
		if (sweep == null || sweep.strips.isEmpty()) {
			return 4098;
		}
		int stripWidth = sweep.width / 2;
		Bitmap result = Bitmap.createBitmap(stripWidth * sweep.strips.size(), sweep.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		for (int i = 0; i < sweep.strips.size(); i++) {
			canvas.drawBitmap(sweep.strips.get(i), null,
					new Rect(i * stripWidth, 0, (i + 1) * stripWidth, sweep.height), new Paint());
		}
		result = ImageWork.flip(result, flip != 0 || sweep.flip != 0 ? 1 : 0);
		return ImageWork.save(result, output, 95) ? 0 : -1;
	}

	@Implementation
	protected static int setFlip(int handle, int flip) {
		Sweep sweep = sweeps.get(handle);
		if (sweep == null) {
			return -1;
		}
		sweep.flip = flip;
		return 0;
	}

	@Implementation
	protected static int getDirection(int handle) {
		Sweep sweep = sweeps.get(handle);
		return sweep != null && !sweep.strips.isEmpty() ? 3 : 0;
	}

	@Implementation
	protected static int release(int handle) {
		return sweeps.remove(handle) != null ? 0 : -1;
	}
}
