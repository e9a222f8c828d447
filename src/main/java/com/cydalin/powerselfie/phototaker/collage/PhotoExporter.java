/*
 * Renders a captured image, or a grid of image files, through the native EditEngine on a
 * background thread, then reports the saved path through ExportCallback on that thread. The
 * setters fill fields that export() and exportGrid() read only when their threads run, so every
 * setting must be made before an export starts. export() loads the capture's source, may crop it
 * square and apply its effect, then rotates, flips, adds border, corners and watermark, and saves
 * to a fresh output path. prepareGrid must run before exportGrid: it copies each file under an
 * index name, and exportGrid edits those copies into one collage and then deletes them.
 */
package com.cydalin.powerselfie.phototaker.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;
import com.cydalin.powerselfie.jni.EditEngine;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.capturemodule.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoExporter {
	ExportCallback callback;

	private Context context = null;
	private boolean watermarkEnabled;
	private int watermarkMargin;
	ImageItem capture = null;
	public int rotation;
	public int flipMode;
	int borderSize = 0, borderColor = 0;
	float cornerRadiusX = 0, cornerRadiusY = 0;
	int targetWidth = 0, targetHeight = 0;
	String outputPath;
	int columns, rows;
	/**
	 * Paths of the copies made by prepareGrid, in input order; exportGrid clears the list on both
	 * success and failure.
	 */
	List outputFiles = new ArrayList();

	public PhotoExporter(Context pContext, ImageItem capture,
			ExportCallback callback) {
		this.context = pContext;
		this.capture = capture;
		this.callback = callback;
		watermarkEnabled = false;
		watermarkMargin = 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setBorderSize(int size) {
		this.borderSize = size;
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	/**
	 * Returns the text before the last '/', or null when the path has none.
	 */
	private String parentDir(String pPath) {
		int index = pPath.lastIndexOf("/");
		String parentDir = null;
		if (-1 != index) {
			parentDir = pPath.substring(0, index);
		}
		return parentDir;
	}

	/**
	 * Works only when the capture still holds a live bitmap: it rotates that bitmap 90 degrees
	 * when effectId is 1 and 270 otherwise, then hands it to the engine with setFrame. Returns the
	 * engine's result, or -1 when there is no bitmap or memory runs out. The rotated bitmap is
	 * recycled only when it is a new object, so the capture's own bitmap stays usable.
	 */
	private int loadSourceBitmap(EditEngine mEditEngine) {
		int nRet = -1;
		Bitmap bmpRotated = null;
		if (null != capture.bitmap && !capture.bitmap.isRecycled()) {
			try {
				bmpRotated = BitmapUtils.rotate(capture.bitmap,
						capture.effectId == 1 ? 90 : 270, capture.effectId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				BitmapUtils.recycle(bmpRotated);
				return nRet;
			}
			nRet = mEditEngine.setFrame(bmpRotated);
			if (bmpRotated != capture.bitmap) {
				BitmapUtils.recycle(bmpRotated);
				bmpRotated = null;
			}
		}
		return nRet;
	}

	public void export() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				EditEngine mEditEngine = new EditEngine();

				mEditEngine.create();
				mEditEngine.setSource(capture.getSourcePath(), 1);

				// The crop uses the target size before that size shrinks to the shorter side;
				// 1080x1920 is cropped to rect (0,420,1080,1500) and the target becomes 1080x1080.
				if ("1:1".equals(Preferences.getString("preview_aspect_ratio", "1:1"))) {
					cropSquare(mEditEngine, targetWidth, targetHeight);
					targetWidth = targetHeight = targetWidth < targetHeight ? targetWidth
							: targetHeight;
				}
				// An effectType of 0 means no effect, and no effect handle is created.
				if (capture.effectType != 0) {
					int effectHandle = mEditEngine.initEffect(capture.effectType);
					// The decolor effects keep the colour the shot was taken with, as its processing did.
					if ((capture.effectType == 75 || capture.effectType == 63) && capture.cropRect != null) {
						EffectEngine.setRectParamById(effectHandle, capture.cropRect[0], capture.cropRect[1],
								capture.cropRect[2], capture.cropRect[3]);
					}
					mEditEngine.doEffect();
				}

				loadSourceBitmap(mEditEngine);
				// Transpose width&height
				if (rotation == 90 || rotation == 270) {
					// Swapping here sizes the watermark below against the rotated output rather
					// than the unrotated target.
					int t = targetWidth;
					targetWidth = targetHeight;
					targetHeight = t;
				}

				// The rotation, flip, border and corner steps run in this order on the engine's
				// current image, and the rounded corners are filled with the border colour.
				mEditEngine.rotate(rotation);
				mEditEngine.flip(flipMode);
				if (0 != borderSize) {
					mEditEngine.setEdgeColor(borderSize, borderColor);
				}
				// Corners are rounded only when both radii are non-zero.
				if (0 != cornerRadiusX && 0 != cornerRadiusY) {
					mEditEngine.roundCorner(cornerRadiusX, cornerRadiusY, borderColor);
				}
				// Watermark.
				applyWatermark(mEditEngine, targetWidth, targetHeight);

				// Each export gets a new output path, and both releases run whether or not the
				// save succeeded, before the callback receives that result.
				outputPath = AppInfo.createOutputPath(AppInfo.outputDir);
				boolean bSaved = mEditEngine.saveToFile(outputPath, 95);
				mEditEngine.releaseEffect();
				mEditEngine.release();
				if (null != callback) {
					callback.onComplete(outputPath, bSaved);
				}
			}
		}).start();
	}

	public void setCornerRadius(float x, float y) {
		this.cornerRadiusX = x;
		this.cornerRadiusY = y;
	}

	public void setFlipMode(int flipMode) {
		this.flipMode = flipMode;
	}

	public void setTargetSize(int width, int height) {
		this.targetWidth = width;
		this.targetHeight = height;
	}

	/**
	 * Copies each file into its own directory, named by its list index plus the original
	 * extension: "/d/x.jpg" at index 2 becomes "/d/2.jpg". It appends to outputFiles, so a second
	 * call without exportGrid adds to the earlier copies.
	 */
	public void prepareGrid(int col, int row, List files) {
		this.columns = col;
		this.rows = row;
		for (int i = 0; i < files.size(); i++) {
			String src = (String) files.get(i);
			String dest = this.parentDir(src) + "/" + i + this.getExtension(src);
			FileUtils.copy(src, dest);
			this.outputFiles.add(dest);
		}
	}

	/**
	 * The result keeps the dot (".jpg"), or is null when the name has no dot.
	 */
	private String getExtension(String src) {
		int index = src.lastIndexOf(".");
		String extension = null;
		if (-1 != index) {
			extension = src.substring(index);
		}
		return extension;
	}

	public void setWatermark(boolean watermarkEnabled, int watermarkMargin) {
		this.watermarkEnabled = watermarkEnabled;
		this.watermarkMargin = watermarkMargin;
	}

	/**
	 * The first copy's size sets the cell size, so prepareGrid must have added at least one file;
	 * otherwise outputFiles.get(0) throws on the worker thread.
	 */
	public void exportGrid() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageInfo mImageInfo = BitmapUtils
						.getImageInfo((String) outputFiles.get(0));
				int nRet = -1;

				// If the first image can't be read, the callback gets a null path and false, and
				// the copies are still deleted.
				if (null == mImageInfo) {
					if (null != callback) {
						nRet = -1;
						callback.onComplete(null, nRet == 0 ? true : false);
					}
					for (int i = 0; i < outputFiles.size(); i++) {
						FileUtils.delete((String) outputFiles.get(i));
					}
					outputFiles.clear();
					return;
				}
				EditEngine mEditEngine = new EditEngine();
				mEditEngine.create();

				outputPath = AppInfo.createOutputPath(AppInfo.outputDir);
				int width = 0, height = 0;
				// Cells take the rotated size of the first image, so the collage measures
				// width*columns by height*rows.
				if (rotation == 90 || rotation == 270) {
					width = mImageInfo.height;
					height = mImageInfo.width;
				} else {
					width = mImageInfo.width;
					height = mImageInfo.height;
				}
				mEditEngine.setCollageFiles(width, height, columns, rows,
						outputPath);
				// Each copy is edited and then saved over itself before it is placed at column i %
				// columns and row i / columns; with 2 columns, i = 3 goes to (1,1).
				for (int i = 0; i < outputFiles.size(); i++) {
					mEditEngine.setSource((String) (outputFiles.get(i)), 1);
					mEditEngine.rotate((rotation));
					nRet = mEditEngine.flip(flipMode);
					if (0 != borderSize) {
						nRet = mEditEngine.setEdgeColor(borderSize, borderColor);
					}
					if (0 != cornerRadiusX && 0 != cornerRadiusY) {
						nRet = mEditEngine.roundCorner(cornerRadiusX, cornerRadiusY,
								borderColor);
					}
					// Watermark.
					if (i == columns * rows - 1) {
						applyWatermark(mEditEngine, width * columns, height * rows);
					}

					boolean bSaved = mEditEngine.saveToFile(
							(String) outputFiles.get(i), 95);
					if (bSaved) {
						int x = i % columns;
						int y = i / columns;
						// nRet keeps only the last engine result, so the success flag passed to
						// the callback comes from the final step run for the last file.
						nRet = mEditEngine.collageFileOfIndex(x, y);
					}
				}
				mEditEngine.release();

				if (null != callback) {
					callback.onComplete(outputPath, nRet == 0 ? true : false);
				}

				for (int i = 0; i < outputFiles.size(); i++) {
					FileUtils.delete((String) outputFiles.get(i));
				}
				outputFiles.clear();
			}
		}).start();
	}

	/**
	 * Clips a centred square whose side is the shorter dimension; 1920x1080 gives rect
	 * (420,0,1500,1080).
	 */
	final int cropSquare(EditEngine mEditEngine, int width, int height) {
		Rect mClipRect = null;
		int nRet = -1;

		if (width < height) {
			mClipRect = new Rect(0, ((height - width) / 2), width, height
					- ((height - width) / 2));
		} else {
			mClipRect = new Rect(((width - height) / 2), 0, width
					- ((width - height) / 2), height);
		}
		nRet = mEditEngine.crop(mClipRect.left, mClipRect.top, mClipRect.right,
				mClipRect.bottom);
		return nRet;
	}

	/**
	 * Returns true when the watermark is off, and false when no watermark bitmap could be made.
	 * Otherwise it copies the bitmap's pixels into an int array row by row, passes them to the
	 * engine with 0 and the margin, and recycles the bitmap.
	 */
	private boolean applyWatermark(EditEngine mEditEngine, int bitmapWidth,
			int bitmapHeight) {
		boolean bRet = false;

		if (watermarkEnabled) {
			Bitmap bitmap = createWatermark(bitmapWidth, bitmapHeight);
			if (bitmap != null && !bitmap.isRecycled()) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int pix[] = new int[width * height];

				bitmap.getPixels(pix, 0, width, 0, 0, width, height);

				bRet = mEditEngine.drawWatermark(pix, width, height, 0,
						watermarkMargin);

				BitmapUtils.recycle(bitmap);
				bitmap = null;
			}
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * The "water_mark" preference indexes PhotoPreviewActivity.waterMarkResIds, and 0 means no
	 * watermark (null). The resource is decoded as RGB_565 and scaled evenly so its width is 15%
	 * of the box's shorter side: a 1080x1920 box and a 300-pixel-wide image give 162/300 = 0.54.
	 * Running out of memory also returns null.
	 */
	private Bitmap createWatermark(float pBoxWidth, float pBoxHeight) {
		int effectID = Preferences.getInt("water_mark", 1);

		if (effectID != 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(),
						PhotoPreviewActivity.waterMarkResIds[effectID], opts);
				if (null != bitmap) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					Matrix matrix = new Matrix();
					// Watermark takes 15% of the shorter side.
					float expectImageSize = pBoxWidth > pBoxHeight ? pBoxHeight
							* 0.15F : pBoxWidth
							* 0.15F;
					float scale = expectImageSize / bitmapWidth;
					matrix.postScale(scale, scale);

					Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0,
							bitmapWidth, bitmapHeight, matrix, true);
					// createBitmap may return the source itself, so the original is recycled only
					// when a new bitmap was made.
					if (newbmp != bitmap) {
						BitmapUtils.recycle(bitmap);
						bitmap = null;
					}
					bitmap = newbmp;
					return bitmap;
				}
			} catch (OutOfMemoryError ooe) {

			}
		}
		return null;
	}

}
