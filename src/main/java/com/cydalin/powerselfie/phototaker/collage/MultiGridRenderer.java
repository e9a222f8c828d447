/*
 * Shows several photos as one grid image and keeps their edit state for export. The constructor
 * decodes each path, takes the cell size from the first photo, reads the grid shape from
 * preferences and builds bordered display copies. rotate, flip and applyBorder change the
 * per-photo bitmaps, and render then tiles the display copies into a new grid bitmap with the
 * watermark on the last cell. save hands PhotoExporter the paths plus the accumulated flip,
 * rotation, border and watermark settings, scaled by the display ratio, so the saved grid is
 * rebuilt from the files.
 */
package com.cydalin.powerselfie.phototaker.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.preview.Size;

import java.util.ArrayList;
import java.util.List;

public class MultiGridRenderer extends PhotoRenderer {

	private PhotoExporter imageWriter;

	private ImageView imageView;

	/**
	 * Decoded photos, one per path and in the same order; the display bitmap at the same index is
	 * a bordered copy of each.
	 */
	private List<Bitmap> photoBitmaps;
	private List<Bitmap> displayBitmaps;
	/**
	 * Copy of the last cell with the watermark drawn on it, rebuilt by each render.
	 */
	private Bitmap lastWithWatermark;

	private Bitmap gridBitmap;
	private int columns;
	private int rows;
	private List photoPaths;

	/**
	 * Precondition: list holds at least one path, since the cell size is read from the first
	 * decoded photo.
	 */
	public MultiGridRenderer(PhotoPreviewActivity activity, ImageView imageView, int displayWidth, int displayHeight, List list, float ratio) {
		super(activity);
		photoPaths = list;
		photoBitmaps = new ArrayList<Bitmap>();
		for (int i = 0; i < photoPaths.size(); i++) {
			Bitmap photo = BitmapUtils.decodeFile((String) photoPaths.get(i), displayWidth, displayHeight, Bitmap.Config.RGB_565);
			photoBitmaps.add(photo);
		}
		photoWidth = photoBitmaps.get(0).getWidth();
		photoHeight = photoBitmaps.get(0).getHeight();
		this.imageView = imageView;
		displayBitmaps = new ArrayList<Bitmap>(photoBitmaps.size());
		String gridType = Preferences.getString("multi_grid_type", "2x2");
		Size gridSize = new Size(gridType);
		columns = gridSize.width;
		rows = gridSize.height;
		// Filled with plain copies first because applyBorder removes the entry at each index
		// before putting its bordered version back.
		for (int i = 0; i < photoBitmaps.size(); i++) {
			displayBitmaps.add(photoBitmaps.get(i).copy(Bitmap.Config.RGB_565, true));
		}
		// ratio converts display pixels to saved-file pixels; save multiplies border, corner and
		// margin sizes by it.
		scale = ratio;
		int border_color = Preferences.getInt("color_picker", 0xffffffff);
		applyBorder(Preferences.getInt("round_conner", 0), Preferences.getInt("edge_size", 0), border_color);
	}

	@Override
	public void render() {
		// Bitmaps from the previous render are recycled before new ones are made, so only one grid
		// is held at a time.
		BitmapUtils.recycle(lastWithWatermark);
		lastWithWatermark = null;
		BitmapUtils.recycle(gridBitmap);
		gridBitmap = null;
		if(watermark == null) {
			int dw = displayBitmaps.get(0).getWidth();
			int dh = displayBitmaps.get(0).getHeight();
			// Built once and kept in watermark until reset clears it, sized for the whole grid,
			// e.g. 2x2 cells of 300x400 give a 600x800 target.
			watermark = this.createWatermark(columns * dw, rows * dh);
		}
		if (watermark != null) {
			// The watermark is drawn only on the bottom-right cell of the grid
			Bitmap image = displayBitmaps.get(rows * columns - 1);
			lastWithWatermark = image.copy(Bitmap.Config.RGB_565, true);
			Canvas canvas = new Canvas(lastWithWatermark);
			// Bottom-right placement with the 5 px margin: a 300 px wide cell and a 45 px wide
			// watermark put it at x = 250.
			canvas.drawBitmap(watermark, lastWithWatermark.getWidth() - watermark.getWidth() - margin, lastWithWatermark.getHeight() - watermark.getHeight() - margin, null);
		}
		try {
			// On OutOfMemoryError gridBitmap stays null and the view, which showed the grid recycled
			// above, is cleared.
			gridBitmap = Bitmap.createBitmap(photoWidth * columns, photoHeight * rows, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(gridBitmap);
			// Row-major tiling: in a 2x2 grid with 300x400 cells, i = 1 and j = 0 draw display
			// index 2 at (0, 400).
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					if (i == rows - 1 && j == columns - 1) {
						if (lastWithWatermark != null) {
							canvas.drawBitmap(lastWithWatermark, photoWidth * j, photoHeight * i, null);
						} else {
							canvas.drawBitmap(displayBitmaps.get(i * columns + j), photoWidth * j, photoHeight * i, null);
						}
					} else {
						canvas.drawBitmap(displayBitmaps.get(i * columns + j), photoWidth * j, photoHeight * i, null);
					}
				}
			}
			imageView.setImageBitmap(gridBitmap);
		} catch (OutOfMemoryError e) {
			imageView.setImageBitmap(null);
		}
		
	}

	private boolean busy = false;
	@Override
	public void rotate(int degree) {
		if (!busy) {
			// Rotation accumulates modulo 360, e.g. 270 plus 180 gives 90.
			rotation = (rotation + degree) % 360;
			busy = true;
			// Only a quarter turn changes the cells' shape.
			if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
				int tmp = photoWidth;
				photoWidth = photoHeight;
				photoHeight = tmp;
			}
			// A quarter turn swaps a horizontal flip with a vertical one
			if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
				// Only modes 1 and 2 trade places (~1 & 3 is 2, ~2 & 3 is 1); 0 and 3 stay as they
				// are.
				flipMode = ((flipMode == 1 || flipMode == 2) ? (~flipMode) & 0x3
						: flipMode);
			}
			for (int i = 0; i < photoBitmaps.size(); i++) {
				// Each entry is removed, rotated and put back at the same index, so list order
				// still matches the paths. Both lists turn because applyBorder recopies from
				// photoBitmaps.
				Bitmap rotatedImg = BitmapRotator.rotateAndRecycle(photoBitmaps.remove(i), degree);
				Bitmap rotatedDisplay = BitmapRotator.rotateAndRecycle(displayBitmaps.remove(i), degree);
				photoBitmaps.add(i, rotatedImg);
				displayBitmaps.add(i, rotatedDisplay);
			}
			busy = false;
		}
	}

	@Override
	public void applyBorder(int round, int edge, int color) {
		this.borderColor = color;
		for (int i = 0; i < displayBitmaps.size(); i++) {
			Bitmap current = displayBitmaps.remove(i);
			BitmapUtils.recycle(current);
			Bitmap original = photoBitmaps.get(i);
			Bitmap newInstance = original.copy(Bitmap.Config.RGB_565, true);
			int w = photoWidth;
			int h = photoHeight;
			if (newInstance != null) {
				w = newInstance.getWidth();
				h = newInstance.getHeight();
			}
			// Border and corner sizes scale with the cell width: w = 400 and edge = 20 give
			// borderSize 20, and round = 50 then gives innerWidth 50 * 360 / 200 = 90. The fields
			// end with the last cell's values, which save scales.
			borderSize = w * edge / 400;
			innerWidth = 1.0f * round * (w - 2 * borderSize) / 200;
			innerHeight = 1.0f * round * (h - 2 * borderSize) / 200;
			int alpha = Color.alpha(borderColor);
			// Pack the border color as RGB565 for the native engine
			int r = Color.red(borderColor) >> 3;
			int g = Color.green(borderColor) >> 2;
			int b = Color.blue(borderColor) >> 3;
			// White 0xffffffff packs to 31, 63 and 31 in the three fields, giving 0xFFFF.
			int RGB565 = ((r << 11) & 0xF800) | ((g << 5) & 0x7E0) | (b & 0x1F);
			BitmapEngine.roundEdgeColor(newInstance, innerWidth, innerHeight, borderSize, RGB565);
			displayBitmaps.add(i, newInstance);
		}
	}

	@Override
	public void save() {
		if (imageWriter == null) {
			imageWriter = new PhotoExporter(activity, PhotoPreviewActivity.currentItem, activity);
		}
		String gridType = Preferences.getString("multi_grid_type", "2x2");
		Size gridSize = new Size(gridType);
		// The exporter gets the file paths rather than the display bitmaps, so it works from the
		// full photos.
		imageWriter.prepareGrid(gridSize.width, gridSize.height, photoPaths);
		imageWriter.setFlipMode(flipMode);
		imageWriter.setRotation(rotation);
		imageWriter.setBorderColor(this.borderColor);
		// Display-space sizes are scaled to output pixels, e.g. a 20 px border at ratio 2.5
		// becomes 50.
		imageWriter.setBorderSize((int) (borderSize * scale));
		imageWriter.setCornerRadius(innerWidth * scale, innerHeight * scale);
		imageWriter.setWatermark(true, (int) (margin * scale));
		imageWriter.exportGrid();
	}

	@Override
	public void flip(int mode) {
		if (!busy) {
			busy = true;
			// XOR toggles, so flipping twice with mode 1 returns flipMode to its start.
			flipMode ^= mode;
			for (int i = 0; i < photoBitmaps.size(); i++) {
				// Both the photo and its display copy are flipped, so a later applyBorder, which
				// recopies from photoBitmaps, keeps the flip.
				BitmapEngine.flip(photoBitmaps.get(i), mode);
				BitmapEngine.flip(displayBitmaps.get(i), mode);
			}

			busy = false;
		}
	}

	@Override
	public void release() {

		// Frees every photo and display bitmap, then the watermark, the watermarked cell and the
		// grid; the lists are set to null, so the renderer can't be used afterwards.
		for (int i = 0; i < photoBitmaps.size(); i++) {
			Bitmap pb = photoBitmaps.get(i);
			BitmapUtils.recycle(pb);
			pb = null;
			Bitmap db = displayBitmaps.get(i);
			BitmapUtils.recycle(db);
			db = null;
		}
		if (photoBitmaps != null) {
			photoBitmaps.clear();
			photoBitmaps = null;
		}
		if (displayBitmaps != null) {
			displayBitmaps.clear();
			displayBitmaps = null;
		}
		BitmapUtils.recycle(lastWithWatermark);
		lastWithWatermark = null;
		BitmapUtils.recycle(watermark);
		watermark = null;
		BitmapUtils.recycle(gridBitmap);
		gridBitmap = null;
		// Only a hint to the collector to reclaim the freed bitmaps.
		System.gc();
	}

}
