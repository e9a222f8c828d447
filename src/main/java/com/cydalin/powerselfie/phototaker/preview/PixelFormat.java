/*
 * Thin helper that asks Android's ImageFormat how many bits one pixel of a format takes.
 */
package com.cydalin.powerselfie.phototaker.preview;

import android.graphics.ImageFormat;

public final class PixelFormat {
	/**
	 * Bits per pixel of a preview format, e.g. 12 for NV21 and YV12, 16 for RGB_565; -1 when
	 * unknown.
	 */
	public static int getBitsPerPixel(int imageFormat) {
		return ImageFormat.getBitsPerPixel(imageFormat);
	}
}
