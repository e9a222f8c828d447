/*
 * Renders one photo for preview with flip, rotation, rounded border and watermark, and exports the
 * same settings at full size. sourceBitmap is the working image that flip and rotate change.
 * applyBorder copies it into borderedBitmap and paints the border natively, and render copies that
 * again to draw the watermark before showing it. The constructor replays the current item's stored
 * flip and rotation, redraws the item's bitmap over the source, then applies the border from
 * preferences. save passes the settings, scaled by ratio, to PhotoExporter against the source
 * file's real size.
 */
package com.cydalin.powerselfie.phototaker.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.widget.ImageView;

import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;

public class SinglePhotoRenderer extends PhotoRenderer {

	private ImageView imageView;

	/**
	 * Working copy that flip and rotate modify; applyBorder always starts from it.
	 */
	private Bitmap sourceBitmap;

	/**
	 * Watermarked copy last shown, replaced on each render.
	 */
	private Bitmap renderedBitmap;

	private Bitmap borderedBitmap;

	public SinglePhotoRenderer(PhotoPreviewActivity activity, ImageView imageView, Bitmap bitmap, float ratio) {
		super(activity);
		this.imageView = imageView;
		this.sourceBitmap = bitmap;
		try {
			// Early copy so that the flip and rotate in applySettings also act on a bordered
			// bitmap; applyBorder later replaces it.
			borderedBitmap = sourceBitmap.copy(Bitmap.Config.RGB_565, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		scale = ratio;
		photoWidth = bitmap.getWidth();
		photoHeight = bitmap.getHeight();
		applySettings();
	}

	private void applySettings() {

		int temp = PhotoPreviewActivity.currentItem.effectId;
		int rot = PhotoPreviewActivity.currentItem.rotation;

		int border_color = Preferences.getInt("color_picker", 0xffffffff);
		int round = Preferences.getInt("round_conner", 0);
		int edge = Preferences.getInt("edge_size", 0);

		// Order matters: flip and rotate set flipMode and rotation first, drawRawPreview reads
		// rotation, and applyBorder copies the finished source.
		flip(temp);
		rotate(rot);
		drawRawPreview();
		applyBorder(round, edge, border_color);

	}

	private void drawRawPreview() {
		if (PhotoPreviewActivity.currentItem.bitmap != null) {
			Canvas mDstCanvas = new Canvas(sourceBitmap);
			mDstCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			Matrix mMatrix = new Matrix();
			Bitmap mBitmap = null;
			// At rotation 90 the item's bitmap is drawn as it is; every other angle first gets a
			// rotated copy, which is recycled after drawing.
			if (rotation != 90) {
				int exifOrientation = 90;
				try {
					// Map the rotation to an EXIF orientation code
					switch (rotation) {
					case 0:
						exifOrientation = 8;
						break;
					case 180:
						exifOrientation = 6;
						break;
					case 270:
						exifOrientation = 3;
						break;
					default:
						exifOrientation = 0;
						break;
					}
					mBitmap = BitmapUtils.rotateByExifOrientation(PhotoPreviewActivity.currentItem.bitmap, exifOrientation);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					BitmapUtils.recycle(mBitmap);
					mBitmap = null;
					return;
				}
				// Stretches the drawn image to the source's size, e.g. a 1200 px wide copy drawn
				// onto a 600 px source is scaled by 0.5.
				float scale = 1.0f * sourceBitmap.getWidth() / mBitmap.getWidth();
				float scaleY = 1.0f * sourceBitmap.getHeight() / mBitmap.getHeight();
				mMatrix.preScale(scale, scaleY);
				mDstCanvas.drawBitmap(mBitmap, mMatrix, null);
				BitmapUtils.recycle(mBitmap);
			} else {
				mBitmap = PhotoPreviewActivity.currentItem.bitmap;
				float scale = 1.0f * sourceBitmap.getWidth() / mBitmap.getWidth();
				float scaleY = 1.0f * sourceBitmap.getHeight() / mBitmap.getHeight();
				mMatrix.preScale(scale, scaleY);
				mDstCanvas.drawBitmap(mBitmap, mMatrix, mPaint);
			}
		}
	}

	@Override
	public void render() {
		// The view is cleared before renderedBitmap is recycled, so it never draws a recycled
		// bitmap.
		imageView.setImageBitmap(null);
		BitmapUtils.recycle(renderedBitmap);
		renderedBitmap = null;
		if(borderedBitmap != null) {
			if(watermark == null) {
				watermark = this.createWatermark(borderedBitmap.getWidth(), borderedBitmap.getHeight());
			}
			if(watermark != null) {
				try {
					renderedBitmap = borderedBitmap.copy(Bitmap.Config.RGB_565, true);
					Canvas mCanvas = new Canvas(renderedBitmap);
					mCanvas.drawBitmap(watermark, renderedBitmap.getWidth() - watermark.getWidth() - margin, renderedBitmap.getHeight() - watermark.getHeight() - margin, null);
					imageView.setImageBitmap(renderedBitmap);
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				// Without a watermark the bordered bitmap is shown directly and no copy is made.
				imageView.setImageBitmap(borderedBitmap);
			}
		}
	}

	private boolean busy = false;

	@Override
	public void rotate(int degree) {
		if (!busy) {
			// Rotation accumulates modulo 360, e.g. 270 plus 180 gives 90.
			rotation = (rotation + degree) % 360;
			busy = true;
			sourceBitmap = BitmapRotator.rotateAndRecycle(sourceBitmap, degree);
			// A quarter turn swaps a horizontal flip with a vertical one
			if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
				flipMode = ((flipMode == 1 || flipMode == 2) ? ((~flipMode) & 0x3) : flipMode);
			}
			// Size is read back from the rotated bitmap, so a 600x800 source becomes 800x600 after
			// a quarter turn.
			photoWidth = sourceBitmap.getWidth();
			photoHeight = sourceBitmap.getHeight();
			int round = Preferences.getInt("round_conner", 0);
			if (borderedBitmap != null) {
				try {
					borderedBitmap = BitmapRotator.rotateAndRecycle(borderedBitmap, degree);
					// Corner radii follow the rotated size while borderSize stays: with round = 50
					// and borderSize 30, an 800 px width gives 50 * 740 / 200 = 185.
					innerWidth = 1.0f * round * (borderedBitmap.getWidth() - 2 * borderSize) / 200;
					innerHeight = 1.0f * round * (borderedBitmap.getHeight() - 2 * borderSize) / 200;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			busy = false;
			
		}
	}

	@Override
	public void applyBorder(int round, int edge, int color) {
		this.borderColor = color;
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		BitmapUtils.recycle(borderedBitmap);
		borderedBitmap = null;
		// Border thickness is a share of the shorter side: 600x800 with edge = 20 gives 600 * 20 /
		// 400 = 30, and round = 50 then gives radii 135 and 185.
		int base_len = (w <= h ? w : h);
		borderSize = base_len * edge / 400;
		innerWidth = 1.0f * round * (w - 2 * borderSize) / 200;
		innerHeight = 1.0f * round * (h - 2 * borderSize) / 200;
		try {
			borderedBitmap = sourceBitmap.copy(Bitmap.Config.RGB_565, true);
			int alpha = Color.alpha(borderColor);
			// Pack the border color as RGB565 for the native engine
			int r = Color.red(borderColor) >> 3;
			int g = Color.green(borderColor) >> 2;
			int b = Color.blue(borderColor) >> 3;
			int RGB565 = ((r << 11) & 0xF800) | ((g << 5) & 0x7E0) | (b & 0x1F);
			BitmapEngine.roundEdgeColor(borderedBitmap, innerWidth, innerHeight, borderSize, RGB565);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		
	}

	private PhotoExporter imageWriter;

	@Override
	public void save() {
		if (imageWriter == null) {
			imageWriter = new PhotoExporter(activity, PhotoPreviewActivity.currentItem, activity);
		}
		// A missing item or an unreadable source size reports failure through onSaveResult instead
		// of exporting.
		if (PhotoPreviewActivity.currentItem == null) {
			activity.onSaveResult(null, false);
		} else {
			ImageInfo info = BitmapUtils.readImageSize(PhotoPreviewActivity.currentItem.getSourcePath());
			if (info == null) {
				activity.onSaveResult(null, false);
			} else {
				// Output is sized from the source file, not the preview, which is why the sizes
				// below are multiplied by scale.
				imageWriter.setTargetSize(info.width, info.height);
				imageWriter.setFlipMode(flipMode);
				imageWriter.setRotation(rotation);
				imageWriter.setBorderColor(borderColor);
				imageWriter.setBorderSize((int) (borderSize * scale));
				imageWriter.setCornerRadius(innerWidth * scale, innerHeight * scale);
				imageWriter.setWatermark(true, (int) (margin * scale));
				imageWriter.export();
			}
		}
	}

	@Override
	public void flip(int mode) {
		if (!busy) {
			busy = true;
			// XOR toggles, so applying the same mode twice cancels it; both bitmaps are flipped so
			// the preview matches without rebuilding the border.
			flipMode ^= mode;
			if (sourceBitmap != null) {
				BitmapEngine.flip(sourceBitmap, mode);
			}
			if (borderedBitmap != null) {
				BitmapEngine.flip(borderedBitmap, mode);
			}
			busy = false;
		}
	}

	@Override
	public void release() {
		// Frees all four bitmaps and nulls them, so the renderer can't be used after this.
		BitmapUtils.recycle(sourceBitmap);
		sourceBitmap = null;
		BitmapUtils.recycle(renderedBitmap);
		renderedBitmap = null;
		BitmapUtils.recycle(watermark);
		watermark = null;
		BitmapUtils.recycle(borderedBitmap);
		borderedBitmap = null;
		System.gc();
	}
}
