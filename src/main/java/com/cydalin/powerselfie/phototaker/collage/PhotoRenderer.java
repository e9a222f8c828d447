/*
 * Base for the preview renderers: holds the edit state (flip mode, rotation, border size and
 * colour, corner radii, watermark choice) that subclasses change and export, and builds the
 * watermark bitmap. takeSnapshot copies that state into the saved fields, and isSameAsSnapshot
 * compares against them, so callers can tell whether anything changed since the last snapshot.
 */
package com.cydalin.powerselfie.phototaker.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;

public abstract class PhotoRenderer {

	protected PhotoPreviewActivity activity;
	protected Bitmap watermark;
	protected int photoWidth;
	protected int photoHeight;
	protected int borderSize;
	protected float scale;

	protected int borderColor;
	protected float innerWidth;
	protected float innerHeight;
	protected int flipMode;

	protected int rotation;
	protected int watermarkIndex;
	public final int margin = 5;

	protected int savedFlipMode;
	protected int savedRotation;
	protected float savedInnerWidth;
	protected float savedInnerHeight;
	protected int savedBorderSize;
	protected int savedBorderColor;
	/**
	 * Starts at -1, so before the first takeSnapshot, isSameAsSnapshot is false whenever the
	 * watermark index is 0 or more.
	 */
	protected int savedWatermarkIndex = -1;

	public PhotoRenderer(PhotoPreviewActivity activity) {
		this.activity = activity;
	};

	/**
	 * Returns null when the water_mark preference is 0, when the resource fails to decode or when
	 * memory runs out; otherwise returns a copy scaled so its width is 15% of the shorter target
	 * side.
	 */
	protected Bitmap createWatermark(int targetWidth, int targetHeight) {
		watermarkIndex = Preferences.getInt("water_mark", 1);
		if (watermarkIndex == 0) {
			return null;
		}
		Bitmap mBitmap0 = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		try {
			mBitmap0 = BitmapFactory.decodeResource(activity.getResources(), PhotoPreviewActivity.waterMarkResIds[watermarkIndex], options);
			if(mBitmap0 == null) {
				return null;
			}
			int width = mBitmap0.getWidth();
			int height = mBitmap0.getHeight();
			Matrix matrix = new Matrix();
			// The watermark width becomes 15% of the shorter target side
			float scale = 0.15F;
			if (targetWidth > targetHeight) {
				scale *= (float) targetHeight;
			} else {
				scale *= (float) targetWidth;
			}
			// Example: a 1200x900 target gives 0.15 * 900 = 135 px, so a 270 px wide resource is
			// scaled by 0.5.
			scale /= width;
			matrix.postScale(scale, scale);
			Bitmap mBitmap = Bitmap.createBitmap(mBitmap0, 0, 0, width, height, matrix, true);
			// createBitmap can return the source itself, which must then stay unrecycled.
			if(mBitmap != mBitmap0) {
				BitmapUtils.recycle(mBitmap0);
			}
			return mBitmap;
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	public abstract void rotate(int degree);

	public abstract void applyBorder(int round, int edge, int color);

	public abstract void render();

	public void save() {}

	public abstract void flip(int mode);

	/**
	 * Drops the cached watermark so render rebuilds it from the current preference.
	 */
	public void reset() {
		BitmapUtils.recycle(watermark);
		watermark = null;
		render();
	}

	public abstract void release();

	public boolean isSameAsSnapshot() {
		return savedFlipMode == flipMode && savedRotation == rotation && savedInnerWidth == innerWidth && savedInnerHeight == innerHeight
				&& savedBorderSize == borderSize && savedBorderColor == borderColor && savedWatermarkIndex == watermarkIndex;
	}

	public void takeSnapshot() {
		savedFlipMode = flipMode;
		savedRotation = rotation;
		savedInnerWidth = innerWidth;
		savedInnerHeight = innerHeight;
		savedBorderSize = borderSize;
		savedBorderColor = borderColor;
		savedWatermarkIndex = watermarkIndex;
	}
}
