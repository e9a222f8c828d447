/*
 * Stand-in for the native colour-space converter behind jni.CSConvEngine (libraries Common,
 * CSConvEngine): replaces its static initializer and both native methods. Converts one preview
 * frame (NV21, NV12, YV12 and its variants, RGB565, ARGB bytes) to colour ints 0xAARRGGBB (8193)
 * or to ints whose memory bytes are R,G,B,A (8209), no rotation, no scaling.
 */
package com.cydalin.powerselfie.shadows;

import com.cydalin.powerselfie.jni.CSConvEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CSConvEngine.class)
public class ShadowCSConvEngine {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void convertBI(byte[] src, int[] desc, int srcFmt, int dstFmt, int width, int height) {
		ImageWork.toColors(src, srcFmt, width, height, desc, dstFmt);
	}

	/** Into bytes: R,G,B,A per pixel for 8193 and 8209 alike (the memory of an ARGB_8888 bitmap). */
	@Implementation
	protected static void convertBB(byte[] src, byte[] desc, int srcFmt, int dstFmt, int width, int height) {
		int[] colors = new int[width * height];
		if (ImageWork.toColors(src, srcFmt, width, height, colors, ImageWork.COLORS)) {
			for (int i = 0; i < colors.length; i++) {
				desc[4 * i] = (byte) (colors[i] >> 16);
				desc[4 * i + 1] = (byte) (colors[i] >> 8);
				desc[4 * i + 2] = (byte) colors[i];
				desc[4 * i + 3] = (byte) (colors[i] >>> 24);
			}
		}
	}
}
