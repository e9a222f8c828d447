/*
 * Stand-in for the native image engine behind jni.ImageEngine (libraries Common, FlipEngine,
 * CSConvEngine, RotateEngine, PngEngine, BmpEngine, JpegEngine, EffectEngine, ImageEngine*):
 * replaces its static initializer and each native method. Processes a captured picture for real
 * with android.graphics: mirror (option 16 = setOptionA, a flip mode), turn clockwise (option 1 =
 * setRotation, degrees), the current effect (a ShadowEffectEngine handle shared with
 * EffectEngine.set*ById), the overlay bytes of a merge effect, the frame cover, then JPEG at the
 * quality of option 2 (setQuality, default 95).
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydalin.powerselfie.jni.ImageEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one job per handle; its options, current effect handle and copied frame cover all feed
 * process. Both nativeProcess methods decode the source, then mirror, rotate, apply either the raw
 * overlay bytes or the effect (never both), draw the cover, and save at the quality from option 2,
 * or 95 when it is unset. nativeGetEffect releases the old effect handle and creates a new one
 * only when the type changes, so asking twice for the same type gives the same handle. Releasing
 * the job also releases its effect.
 */
@Implements(ImageEngine.class)
public class ShadowImageEngine {
	static final int OPTION_ROTATION = 1, OPTION_QUALITY = 2, OPTION_MIRROR = 16;

	/** The state of one handle. */
	static final class Job {
		final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
		int effectHandle;
		int effectType;
		Bitmap frameCover;
	}

	private static final Map<Integer, Job> jobs = new ConcurrentHashMap<Integer, Job>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Resetter
	public static void reset() {
		jobs.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCreate() {
		int handle = nextHandle.getAndIncrement();
		jobs.put(handle, new Job());
		return handle;
	}

	@Implementation
	protected static int nativeSet(int handle, int what, int[] param) {
		Job job = jobs.get(handle);
		if (job == null || param == null || param.length == 0
				|| (what != OPTION_ROTATION && what != OPTION_QUALITY && what != OPTION_MIRROR)) {
			return -1;
		}
		job.options.put(what, param[0]);
		return 0;
	}

	/** Makes effect the current one and returns its effect handle; 0 for no effect. */
	@Implementation
	protected static int nativeGetEffect(int handle, int effect) {
		Job job = jobs.get(handle);
		if (job == null) {
			return 0;
		}
		if (job.effectType != effect) {
			ShadowEffectEngine.releaseHandle(job.effectHandle);
			job.effectHandle = ShadowEffectEngine.create(effect);
			job.effectType = job.effectHandle != 0 ? effect : 0;
		}
		return job.effectHandle;
	}

	@Implementation
	protected static int nativeGetCurrentEffectID(int handle) {
		Job job = jobs.get(handle);
		return job != null ? job.effectType : 0;
	}

	/** Keeps a copy of the frame picture (the caller recycles it right after). */
	@Implementation
	protected static int nativeSetFrameCover(int handle, Bitmap bmp) {
		Job job = jobs.get(handle);
		if (job == null || bmp == null || bmp.isRecycled()) {
			return -1;
		}
		job.frameCover = bmp.copy(Bitmap.Config.ARGB_8888, false);
		return 0;
	}

	@Implementation
	protected static int nativeProcessSS(int handle, String sourcePath, byte[] bsFrame, int fw, int fh, int effectIds,
			String file) {
		Job job = jobs.get(handle);
		if (job == null) {
			return -1;
		}
		return process(job, ImageWork.decode(sourcePath), bsFrame, fw, fh, file);
	}

	@Implementation
	protected static int nativeProcessBS(int handle, byte[] sourceData, int w, int h, int format, byte[] bsFrame, int fw,
			int fh, int effectIds, String file) {
		Job job = jobs.get(handle);
		if (job == null || sourceData == null) {
			return -1;
		}
		Bitmap source;
		if (format == ImageWork.JPEG) {
			source = BitmapFactory.decodeByteArray(sourceData, 0, sourceData.length);
		} else {
			int[] colors = new int[w * h];
			if (!ImageWork.toColors(sourceData, format, w, h, colors, ImageWork.COLORS)) {
				return -1;
			}
			source = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
		}
		return process(job, source, bsFrame, fw, fh, file);
	}

	private static int process(Job job, Bitmap image, byte[] frame, int fw, int fh, String file) {
		if (image == null) {
			return -1;
		}
		image = ImageWork.mutable(image);
		Integer mirror = job.options.get(OPTION_MIRROR);
		Integer rotation = job.options.get(OPTION_ROTATION);
		Integer quality = job.options.get(OPTION_QUALITY);
		image = ImageWork.flip(image, mirror != null ? mirror : 0);
		image = ImageWork.rotate(image, rotation != null ? rotation : 0);
		ShadowEffectEngine.Effect effect = ShadowEffectEngine.get(job.effectHandle);
		if (frame != null && fw > 0 && fh > 0) {
			ImageWork.drawOver(image, ImageWork.fromRawBytes(frame, fw, fh));
		} else if (effect != null) {
			image = ShadowEffectEngine.apply(effect, image);
		}
		if (job.frameCover != null) {
			ImageWork.drawOver(image, job.frameCover);
		}
		return ImageWork.save(image, file, quality != null ? quality : 95) ? 0 : -1;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		Job job = jobs.remove(handle);
		if (job == null) {
			return -1;
		}
		ShadowEffectEngine.releaseHandle(job.effectHandle);
		return 0;
	}
}
