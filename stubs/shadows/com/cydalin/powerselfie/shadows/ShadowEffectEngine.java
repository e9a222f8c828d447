/*
 * Stand-in for the native effect engine behind effectengineserver.jni.EffectEngine (libraries
 * Common, BmpEngine, JpegEngine, PngEngine, EffectEngine): replaces its static initializer and
 * each native method. The filter effects themselves are a plain stand-in computed from the input:
 * each effect type tones the picture (grey times a tint derived from the type), blended with the
 * original by the PERCENT parameter (type 1, default 100); the decolor effect 63 keeps the
 * colours near the one in the rect parameter (blue, green, red, luma, as the app samples it: within
 * NEAR of it in RGB) and greys the rest; 75 greys those colours and keeps the rest.
 * Merge effects composite the overlay, scaled, by its alpha. Effect handles live in one table that
 * EditEngine and ImageEngine share, as the Java side expects.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;

import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds effect instances in a static table whose handles come from one counter starting at 1;
 * create, get, apply and releaseHandle are public so the edit and image shadows can allocate and
 * run effects in this same table, and reset clears it but not the counter. A parameter is copied
 * when it is set and copied back on get, up to the shorter of the two lengths; a missing handle or
 * parameter gives -1. Worked tint: for type 5, tr = 255 - 185 % 64 = 198, so the red of a
 * 100,100,100 pixel becomes 77 at PERCENT 100 and 88 at PERCENT 50.
 */
@Implements(EffectEngine.class)
public class ShadowEffectEngine {
	/** One effect instance: its type and the parameters set on it, by parameter type. */
	public static final class Effect {
		public final int type;
		public final Map<Integer, int[]> params = new HashMap<Integer, int[]>();

		Effect(int type) {
			this.type = type;
		}
	}

	private static final Map<Integer, Effect> effects = new ConcurrentHashMap<Integer, Effect>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	/** How far (RGB distance) a colour may be from the decolor colour and still be kept. */
	static final int NEAR = 48;

	@Resetter
	public static void reset() {
		effects.clear();
	}

	/** A new effect instance of that type; 0 for "no effect" (type 0 or below). */
	public static int create(int type) {
		if (type <= 0) {
			return 0;
		}
		int handle = nextHandle.getAndIncrement();
		effects.put(handle, new Effect(type));
		return handle;
	}

	public static void releaseHandle(int handle) {
		effects.remove(handle);
	}

	public static Effect get(int handle) {
		return effects.get(handle);
	}

	/** Applies the effect in place to w x h colour ints (0xAARRGGBB). */
	public static void apply(Effect effect, int[] pixels, int w, int h) {
		int[] percent = effect.params.get(1);
		int strength = percent != null ? Math.max(0, Math.min(100, percent[0])) : 100;
		int[] range = effect.params.get(128);
		boolean decolor = effect.type == 63 || effect.type == 75;
		int tr = 255 - effect.type * 37 % 64;
		int tg = 255 - effect.type * 59 % 64;
		int tb = 255 - effect.type * 83 % 64;
		for (int i = 0; i < w * h; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			int er, eg, eb;
			if (decolor) {
				boolean near = false;
				if (range != null) {
					int dr = r - range[2], dg = g - range[1], db = b - range[0];
					near = dr * dr + dg * dg + db * db <= NEAR * NEAR;
				}
				// 63 keeps the colours near the picked one, 75 keeps the others
				if (near == (effect.type == 63)) {
					continue;
				}
				er = eg = eb = grey;
			} else {
				er = grey * tr / 255;
				eg = grey * tg / 255;
				eb = grey * tb / 255;
			}
			r = (r * (100 - strength) + er * strength) / 100;
			g = (g * (100 - strength) + eg * strength) / 100;
			b = (b * (100 - strength) + eb * strength) / 100;
			pixels[i] = (p & 0xff000000) | r << 16 | g << 8 | b;
		}
	}

	/** Applies the effect to a bitmap (mutable copy returned when the input is not). */
	public static Bitmap apply(Effect effect, Bitmap bitmap) {
		bitmap = ImageWork.mutable(bitmap);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		apply(effect, px, w, h);
		bitmap.setPixels(px, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCreate(int type) {
		return create(type);
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		return effects.remove(handle) != null ? 0 : -1;
	}

	@Implementation
	protected static int nativeSetParam(int handle, int paramType, int[] values) {
		Effect effect = effects.get(handle);
		if (effect == null || values == null) {
			return -1;
		}
		effect.params.put(paramType, values.clone());
		return 0;
	}

	@Implementation
	protected static int nativeGetParam(int handle, int paramType, int[] values) {
		Effect effect = effects.get(handle);
		int[] stored = effect != null ? effect.params.get(paramType) : null;
		if (stored == null || values == null) {
			return -1;
		}
		System.arraycopy(stored, 0, values, 0, Math.min(stored.length, values.length));
		return 0;
	}

	@Implementation
	protected static int nativeDoEffectI(int handle, int[] pixels, int width, int height) {
		Effect effect = effects.get(handle);
		if (effect == null || pixels == null || pixels.length < width * height) {
			return -1;
		}
		apply(effect, pixels, width, height);
		return 0;
	}

	@Implementation
	protected static int nativeDoMergeI(int handle, int[] pixels, int width, int height, int[] mergePixels,
			int mergeWidth, int mergeHeight) {
		if (effects.get(handle) == null || pixels == null || mergePixels == null
				|| mergePixels.length < mergeWidth * mergeHeight || mergeWidth <= 0 || mergeHeight <= 0) {
			return -1;
		}
		ImageWork.blend(pixels, width, height, ImageWork.rawToColors(mergePixels), mergeWidth, mergeHeight);
		return 0;
	}

	@Implementation
	protected static int nativeDoEffectS(int handle, String srcPath, String dstPath) {
		Effect effect = effects.get(handle);
		Bitmap bitmap = ImageWork.decode(srcPath);
		if (effect == null || bitmap == null) {
			return -1;
		}
		return ImageWork.save(apply(effect, bitmap), dstPath, 95) ? 0 : -1;
	}

	@Implementation
	protected static int nativeDoMergeS(int handle, String srcPath, String dstPath, byte[] mergeData,
			int mergeWidth, int mergeHeight) {
		Bitmap bitmap = ImageWork.decode(srcPath);
		if (effects.get(handle) == null || bitmap == null || mergeData == null || mergeWidth <= 0
				|| mergeHeight <= 0) {
			return -1;
		}
		ImageWork.drawOver(bitmap, ImageWork.fromRawBytes(mergeData, mergeWidth, mergeHeight));
		return ImageWork.save(bitmap, dstPath, 95) ? 0 : -1;
	}
}
