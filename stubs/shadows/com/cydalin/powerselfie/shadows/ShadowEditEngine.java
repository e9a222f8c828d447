/*
 * Stand-in for the native edit engine behind jni.EditEngine (libraries Common, JpegEngine,
 * PngEngine, BmpEngine, EffectEngine, EditEngine*): replaces its static initializer and each
 * native method. Each handle holds one current image, edited step by step for real with
 * android.graphics: load a file, crop, rotate, mirror, border and round corners, frame picture,
 * effect (through ShadowEffectEngine's shared handles), watermark, collage cells, JPEG save.
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cydalin.powerselfie.jni.EditEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each handle's editing state in a static table keyed by ints from a counter that starts at
 * 1, so nativeCreate must come first, and every method answers -1 for an unknown or released
 * handle; the resetter empties the table between tests but leaves the counter running. Crop,
 * rotate, flip and the effect path replace the held bitmap with a new one through ImageWork, while
 * border, frame, watermark and overlay steps draw into it in place. nativeSetEdgeColor stores the
 * width that nativeRoundCorner reuses later. nativeSetCollageFiles must come before
 * nativeCollageFileofIndex, which answers -1 without it and rewrites the whole collage file after
 * every cell.
 */
@Implements(EditEngine.class)
public class ShadowEditEngine {
	/** The state of one handle. */
	static final class Edit {
		Bitmap image;
		int edge;
		Bitmap collage;
		int cellWidth;
		int cellHeight;
		String collagePath;
	}

	private static final Map<Integer, Edit> edits = new ConcurrentHashMap<Integer, Edit>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Resetter
	public static void reset() {
		edits.clear();
	}

	private static Bitmap image(int handle) {
		Edit edit = edits.get(handle);
		return edit != null ? edit.image : null;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeCreate() {
		int handle = nextHandle.getAndIncrement();
		edits.put(handle, new Edit());
		return handle;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		return edits.remove(handle) != null ? 0 : -1;
	}

	@Implementation
	protected static int nativeClear(int handle) {
		Edit edit = edits.get(handle);
		if (edit == null) {
			return -1;
		}
		edit.image = null;
		edit.edge = 0;
		return 0;
	}

	/** Loads the file as the current image (the item count, always 1, is the whole image). */
	@Implementation
	protected static int nativeSetS(int handle, String path, int items) {
		Edit edit = edits.get(handle);
		if (edit == null) {
			return -1;
		}
		edit.image = ImageWork.decode(path);
		return edit.image != null ? 0 : -1;
	}

	@Implementation
	protected static int nativeCrop(int handle, int left, int top, int right, int bottom) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null || left < 0 || top < 0 || right > edit.image.getWidth()
				|| bottom > edit.image.getHeight() || right <= left || bottom <= top) {
			return -1;
		}
		edit.image = ImageWork.mutable(Bitmap.createBitmap(edit.image, left, top, right - left, bottom - top));
		return 0;
	}

	@Implementation
	protected static int nativeRotate(int handle, int degrees) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null) {
			return -1;
		}
		edit.image = ImageWork.rotate(edit.image, degrees);
		return 0;
	}

	@Implementation
	protected static int nativeFlip(int handle, int mode) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null) {
			return -1;
		}
		edit.image = ImageWork.flip(edit.image, mode);
		return 0;
	}

	/** A border edge pixels wide in argbColor on all four sides; edge is kept for roundCorner. */
	@Implementation
	protected static int nativeSetEdgeColor(int handle, int edge, int argbColor) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null) {
			return -1;
		}
		edit.edge = edge;
		ImageWork.border(edit.image, edge, 0, 0, argbColor);
		return 0;
	}

	/** argbColor outside the rounded rectangle inset by the border, corner radii rx, ry. */
	@Implementation
	protected static int nativeRoundCorner(int handle, float rx, float ry, int argbColor) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null) {
			return -1;
		}
		ImageWork.border(edit.image, edit.edge, rx, ry, argbColor);
		return 0;
	}

	/** Composites the frame picture over the current image at once (it is recycled after). */
	@Implementation
	protected static int nativeSetFrameBitmap(int handle, Bitmap bitmap) {
		Bitmap image = image(handle);
		if (image == null || bitmap == null || bitmap.isRecycled()) {
			return -1;
		}
		ImageWork.drawOver(image, bitmap);
		return 0;
	}

	@Implementation
	protected static int nativeDoEffect(int handle, int effectHandle, byte[] data, int width, int height,
			int format) {
		Edit edit = edits.get(handle);
		ShadowEffectEngine.Effect effect = ShadowEffectEngine.get(effectHandle);
		if (edit == null || edit.image == null || effect == null) {
			return -1;
		}
		if (data != null && width > 0 && height > 0) {
			ImageWork.drawOver(edit.image, ImageWork.fromRawBytes(data, width, height));
		} else {
			edit.image = ShadowEffectEngine.apply(effect, edit.image);
		}
		return 0;
	}

	/**
	 * Draws the width x height colour ints at the bottom-right corner, margin pixels in from both
	 * edges (mode 0, the only one used).
	 */
	@Implementation
	protected static int nativeDrawWM(int handle, int[] data, int width, int height, int mode, int margin) {
		Bitmap image = image(handle);
		if (image == null || data == null || data.length < width * height || width <= 0 || height <= 0) {
			return -1;
		}
		Bitmap mark = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
		new Canvas(image).drawBitmap(mark, image.getWidth() - width - margin, image.getHeight() - height - margin,
				new Paint());
		return 0;
	}

	/** Starts a collage of imageNumX x imageNumY cells of width x height, written to file. */
	@Implementation
	protected static void nativeSetCollageFiles(int handle, int width, int height, int imageNumX, int imageNumY,
			String file) {
		Edit edit = edits.get(handle);
		if (edit != null && width > 0 && height > 0 && imageNumX > 0 && imageNumY > 0) {
			edit.collage = Bitmap.createBitmap(width * imageNumX, height * imageNumY, Bitmap.Config.ARGB_8888);
			edit.collage.eraseColor(0xffffffff);
			edit.cellWidth = width;
			edit.cellHeight = height;
			edit.collagePath = file;
		}
	}

	/** Pastes the current image into cell (x, y) and writes the collage so far. */
	@Implementation
	protected static int nativeCollageFileofIndex(int handle, int x, int y) {
		Edit edit = edits.get(handle);
		if (edit == null || edit.image == null || edit.collage == null) {
			return -1;
		}
		Rect cell = new Rect(x * edit.cellWidth, y * edit.cellHeight, (x + 1) * edit.cellWidth,
				(y + 1) * edit.cellHeight);
		new Canvas(edit.collage).drawBitmap(edit.image, null, cell, new Paint(Paint.FILTER_BITMAP_FLAG));
		return ImageWork.save(edit.collage, edit.collagePath, 95) ? 0 : -1;
	}

	@Implementation
	protected static int nativeQSaveS(int handle, String path, int quality) {
		return ImageWork.save(image(handle), path, quality) ? 0 : -1;
	}

	/** File type by its first bytes: 1 JPEG, 2 PNG, 3 BMP, 0 anything else. */
	@Implementation
	protected static int nativeGetType(String path) {
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(path)) {
			if (in.read(head) < 2) {
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
		if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
			return 1;
		} else if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return 2;
		} else if (head[0] == 'B' && head[1] == 'M') {
			return 3;
		}
		return 0;
	}
}
