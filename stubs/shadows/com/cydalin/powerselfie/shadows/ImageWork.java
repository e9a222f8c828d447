/*
 * Plain image work shared by the stand-ins of the native engines (ShadowEditEngine,
 * ShadowImageEngine, ShadowBitmapEngine, ShadowCollageEngine, ShadowPanoramaEngine, ...): decode and
 * encode files, turn, mirror, borders and round corners, compositing, and the colour conversions
 * of the engines' pixel formats. Done for real with android.graphics.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageWork {
	/** Engine pixel formats (CSConvEngine.toNativeFormat). */
	public static final int YV12 = 4097, YUV_A = 4098, YUV_B = 4099, NV12 = 4114, NV21 = 4115,
			COLORS = 8193, RGB565 = 8195, RAW_RGBA = 8209, JPEG = 61441;

	private ImageWork() {
	}

	/** A mutable ARGB_8888 copy of an image file, or null when it cannot be read. */
	public static Bitmap decode(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}

	public static boolean save(Bitmap bitmap, String path, int quality) {
		if (bitmap == null || path == null) {
			return false;
		}
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			return false;
		}
	}

	public static int normalizeDegrees(int degrees) {
		return ((degrees % 360) + 360) % 360;
	}

	/** Turned clockwise by degrees; the same bitmap when no turn is needed. */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		degrees = normalizeDegrees(degrees);
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return mutable(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	/** Mirrored by flip mode: 1 left-right, 2 top-bottom, 3 both; the same bitmap for 0. */
	public static Bitmap flip(Bitmap bitmap, int mode) {
		if ((mode & 3) == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((mode & 1) != 0 ? -1 : 1, (mode & 2) != 0 ? -1 : 1);
		return mutable(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	/** Mirrors the pixels of a mutable bitmap in place. */
	public static void flipInPlace(Bitmap bitmap, int mode) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			int sy = (mode & 2) != 0 ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int sx = (mode & 1) != 0 ? w - 1 - x : x;
				out[y * w + x] = px[sy * w + sx];
			}
		}
		bitmap.setPixels(out, 0, w, 0, 0, w, h);
	}

	public static Bitmap mutable(Bitmap bitmap) {
		if (bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
			return bitmap;
		}
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Paints color over everything outside the rounded rectangle inset by edge with corner radii
	 * rx, ry: an edge-wide border with rounded inner corners (square ones when the radii are 0).
	 */
	public static void border(Bitmap bitmap, int edge, float rx, float ry, int color) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, w, h, Path.Direction.CW);
		RectF inner = new RectF(edge, edge, w - edge, h - edge);
		if (rx > 0 && ry > 0) {
			path.addRoundRect(inner, rx, ry, Path.Direction.CW);
		} else {
			path.addRect(inner, Path.Direction.CW);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		new Canvas(bitmap).drawPath(path, paint);
	}

	/** Draws overlay over the whole of dst, scaled to it, blended by the overlay's alpha. */
	public static void drawOver(Bitmap dst, Bitmap overlay) {
		Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(overlay, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/** ARGB_8888 raw memory (bytes R,G,B,A) or RGB_565 raw memory (little-endian) as a bitmap. */
	public static Bitmap fromRawBytes(byte[] data, int w, int h) {
		int[] colors = new int[w * h];
		boolean rgba = data.length >= w * h * 4;
		int rowBytes = data.length / h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c;
				if (rgba) {
					int i = y * rowBytes + x * 4;
					c = (data[i + 3] & 0xff) << 24 | (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8
							| (data[i + 2] & 0xff);
				} else {
					int i = y * rowBytes + x * 2;
					c = rgb565ToColor((data[i] & 0xff) | (data[i + 1] & 0xff) << 8);
				}
				colors[y * w + x] = c;
			}
		}
		return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}

	/** Ints read from ARGB_8888 raw memory (0xAABBGGRR) as colour ints (0xAARRGGBB). */
	public static int[] rawToColors(int[] raw) {
		int[] colors = new int[raw.length];
		for (int i = 0; i < raw.length; i++) {
			colors[i] = swapRedBlue(raw[i]);
		}
		return colors;
	}

	public static int swapRedBlue(int c) {
		return (c & 0xff00ff00) | (c & 0xff) << 16 | (c >> 16) & 0xff;
	}

	public static int rgb565ToColor(int v) {
		int r = (v >> 11) & 0x1f;
		int g = (v >> 5) & 0x3f;
		int b = v & 0x1f;
		return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
	}

	/** Blends overlay (ow x oh colour ints), scaled to w x h, over pixels by its alpha. */
	public static void blend(int[] pixels, int w, int h, int[] overlay, int ow, int oh) {
		for (int y = 0; y < h; y++) {
			int oy = y * oh / h;
			for (int x = 0; x < w; x++) {
				int o = overlay[oy * ow + x * ow / w];
				int a = o >>> 24;
				if (a == 0) {
					continue;
				}
				int p = pixels[y * w + x];
				int r = (((o >> 16) & 0xff) * a + ((p >> 16) & 0xff) * (255 - a)) / 255;
				int g = (((o >> 8) & 0xff) * a + ((p >> 8) & 0xff) * (255 - a)) / 255;
				int b = ((o & 0xff) * a + (p & 0xff) * (255 - a)) / 255;
				pixels[y * w + x] = (p & 0xff000000) | r << 16 | g << 8 | b;
			}
		}
	}

	public static int yuvToColor(int y, int u, int v) {
		int c = y - 16 < 0 ? 0 : y - 16;
		int d = u - 128;
		int e = v - 128;
		int r = clamp((298 * c + 409 * e + 128) >> 8);
		int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
		int b = clamp((298 * c + 516 * d + 128) >> 8);
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/**
	 * One frame of width x height in format srcFmt as colour ints: 0xAARRGGBB for COLORS, or ints
	 * whose memory bytes are R,G,B,A (0xAABBGGRR) for RAW_RGBA. false for an unknown format.
	 */
	public static boolean toColors(byte[] src, int srcFmt, int width, int height, int[] dst, int dstFmt) {
		int frame = width * height;
		switch (srcFmt) {
			case NV21:
			case NV12:
				for (int y = 0; y < height; y++) {
					int uv = frame + (y >> 1) * width;
					for (int x = 0; x < width; x++) {
						int i = uv + (x & ~1);
						int v = src[srcFmt == NV21 ? i : i + 1] & 0xff;
						int u = src[srcFmt == NV21 ? i + 1 : i] & 0xff;
						dst[y * width + x] = yuvToColor(src[y * width + x] & 0xff, u, v);
					}
				}
				break;
			case YV12:
			case YUV_A:
			case YUV_B: {
				int yStride = (width + 15) / 16 * 16;
				int cStride = (yStride / 2 + 15) / 16 * 16;
				int vStart = yStride * height;
				int uStart = vStart + cStride * height / 2;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int c = (y >> 1) * cStride + (x >> 1);
						dst[y * width + x] = yuvToColor(src[y * yStride + x] & 0xff, src[uStart + c] & 0xff,
								src[vStart + c] & 0xff);
					}
				}
				break;
			}
			case RGB565:
				for (int i = 0; i < frame; i++) {
					dst[i] = rgb565ToColor((src[2 * i] & 0xff) | (src[2 * i + 1] & 0xff) << 8);
				}
				break;
			case COLORS:
				for (int i = 0; i < frame; i++) {
					dst[i] = (src[4 * i + 3] & 0xff) << 24 | (src[4 * i] & 0xff) << 16
							| (src[4 * i + 1] & 0xff) << 8 | (src[4 * i + 2] & 0xff);
				}
				break;
			default:
				return false;
		}
		if (dstFmt == RAW_RGBA) {
			for (int i = 0; i < frame; i++) {
				dst[i] = swapRedBlue(dst[i]);
			}
		}
		return true;
	}

	/** An NV21 frame as a mutable ARGB_8888 bitmap. */
	public static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
		int[] colors = new int[width * height];
		toColors(data, NV21, width, height, colors, COLORS);
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}
}
