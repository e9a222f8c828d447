/*
 * Keeps two parallel lists, PictureItems and cell bitmaps, that grow together in addPicture. The
 * grid comes from ImageData: its data array marks cells with non-zero entries in row-major order,
 * so the expected picture count is the number of non-zero entries. The call that fills the last
 * cell also builds, encodes and writes the collage on the caller's thread and reports through the
 * listener; recycle frees only the bitmaps, while reset starts over.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Collects the cell pictures of one collage. Each added picture gets its effect, is turned upright,
 * gets the frame picture over it (setFrame), is kept as a bitmap and (unless another app asked for
 * the photo) saved as its own JPEG for the photo preview screen. When the last cell is filled the
 * cells are drawn row by row into one picture, encoded as JPEG (getPictureData) and written to
 * ImageData.path; the listener is then told.
 */
public class CollageCaptureHelper {
    private static final String TAG = "CollageCaptureHelper";
    private static final int QUALITY = 95;

    /**
     * One cell picture: its JPEG file and the effect and frame it was taken with.
     */
    public static class PictureItem {
        public int effectType;
        public int frameType;
        public String path;
    }

    private final ImageData imageData;
    private CollageListener listener;
    /**
     * Raw list of PictureItem in the order the cells were taken; its size decides isFinished.
     */
    private final ArrayList pictures = new ArrayList();
    /**
     * Same order and length as pictures; buildCollage draws from it.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private boolean externalRequest;
    private byte[] pictureData;
    private Bitmap frame;

    public CollageCaptureHelper(ImageData imageData) {
        this.imageData = imageData;
    }

    public void setListener(CollageListener listener) {
        this.listener = listener;
    }

    /** An external request wants only the collage back, so the cells are not saved on their own. */
    public void setExternalRequest(boolean external) {
        externalRequest = external;
    }

    /** The frame picture drawn over each cell that is added from now on (null for none). */
    public void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    private int getCellCount() {
        int count = 0;
        // Zero entries are gaps in the grid. Example: data {1,1,0,1} expects three pictures.
        for (int i = 0; i < imageData.data.length; i++) {
            if (imageData.data[i] != 0) {
                count++;
            }
        }
        return count;
    }

    public int getPictureCount() {
        return pictures.size();
    }

    /** The PictureItems taken so far, in cell order. */
    public ArrayList getPictures() {
        return pictures;
    }

    public PictureItem createItem() {
        return new PictureItem();
    }

    public boolean isFinished() {
        // With no non-zero cell the count is 0, so the helper is finished from the start and
        // addPicture refuses every picture.
        return pictures.size() >= getCellCount();
    }

    /** The JPEG bytes of the last assembled collage, or null. */
    public byte[] getPictureData() {
        return pictureData;
    }

    /**
     * Adds the next cell. flipMode (1 horizontal, 2 vertical) and flip (1 for the front camera,
     * which mirrors) are combined, then the picture, with effectId's effect applied (0 for none), is
     * turned by rotation degrees and the frame is drawn over it. Returns false when
     * the grid is already full or there is no picture.
     */
    public boolean addPicture(int flipMode, int flip, int rotation, int effectId, Bitmap bitmap) {
        // A full grid returns false silently; only a missing picture tells the listener the
        // capture was interrupted.
        if (isFinished()) {
            return false;
        }
        if (bitmap == null) {
            if (listener != null) {
                listener.onCaptureInterrupted();
            }
            return false;
        }
        // The effect and all later steps work on a mutable ARGB_8888 copy, leaving the caller's
        // bitmap unchanged.
        Bitmap shot = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (effectId != 0) {
            BitmapEngine.applyEffect(shot, null, effectId);
        }
        // XOR merges the two mirror requests: flipMode 1 with flip 1 gives 0, as two horizontal
        // mirrors cancel, while flipMode 2 with flip 1 gives 3, both mirrors.
        Bitmap cell = orient(shot, flipMode ^ flip, rotation);
        if ("1:1".equals(Preferences.getString("preview_aspect_ratio", "1:1"))) {
            // Crops the centred square: a 1200x1600 cell becomes 1200x1200 taken from y 200.
            int side = Math.min(cell.getWidth(), cell.getHeight());
            cell = Bitmap.createBitmap(cell, (cell.getWidth() - side) / 2, (cell.getHeight() - side) / 2, side, side);
        }
        if (frame != null) {
            // The frame is stretched over the whole cell with bitmap filtering.
            new Canvas(cell).drawBitmap(frame, null, new Rect(0, 0, cell.getWidth(), cell.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        PictureItem item = createItem();
        item.effectType = effectId;
        item.frameType = Preferences.getInt("frame_type_id", 1);
        if (!externalRequest) {
            // Cell files serve only the preview screen, so an external request skips them and
            // item.path stays null; a failed write also leaves it null, but the item is still
            // kept.
            String path = AppInfo.createFilePath(AppInfo.getWorkDir(), AppInfo.MEDIA_TYPE_PHOTO);
            if (writeJpeg(cell, path) != null) {
                item.path = path;
            }
        }
        pictures.add(item);
        bitmaps.add(cell);

        // Building runs right after the listener hears that the capture finished and before
        // onSaved reports whether the collage file was written.
        if (isFinished()) {
            if (listener != null) {
                listener.postCaptureFinished();
            }
            boolean saved = buildCollage();
            if (listener != null) {
                listener.onSaved(saved, saved ? null : "collage not written");
            }
        }
        return true;
    }

    private static Bitmap orient(Bitmap source, int flipMode, int rotation) {
        Matrix matrix = new Matrix();
        // The mirrors are post-concatenated before the rotation, so the picture is mirrored on its
        // own axes and then turned.
        if ((flipMode & 1) != 0) {
            matrix.postScale(-1, 1);
        }
        if ((flipMode & 2) != 0) {
            matrix.postScale(1, -1);
        }
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** The cells drawn width by height at the first cell's size, written to ImageData.path. */
    private boolean buildCollage() {
        Bitmap collage = null;
        try {
            Bitmap first = bitmaps.get(0);
            int cellWidth = first.getWidth();
            int cellHeight = first.getHeight();
            // The collage is sized from the first cell only, and other cells are scaled into that
            // size. Example: a grid 2 wide and 2 high of 1200x1200 cells gives 2400x2400.
            collage = Bitmap.createBitmap(cellWidth * imageData.width, cellHeight * imageData.height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(collage);
            int cell = 0;
            // Walks the grid in row-major order and skips zero entries, so the k-th picture lands
            // in the k-th marked cell; unmarked cells stay unpainted.
            for (int index = 0; index < imageData.data.length && cell < bitmaps.size(); index++) {
                if (imageData.data[index] == 0) {
                    continue;
                }
                // Example: with width 3, index 4 is column 1, row 1.
                int col = index % imageData.width;
                int row = index / imageData.width;
                Rect target = new Rect(col * cellWidth, row * cellHeight, (col + 1) * cellWidth,
                        (row + 1) * cellHeight);
                canvas.drawBitmap(bitmaps.get(cell), null, target, null);
                cell++;
            }
            pictureData = writeJpeg(collage, imageData.path);
            return pictureData != null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "collage too large", e);
            return false;
        } finally {
            // The collage bitmap is freed on every path; only its JPEG bytes survive in
            // pictureData.
            if (collage != null) {
                collage.recycle();
            }
        }
    }

    /** Encodes the bitmap and writes it to path; the JPEG bytes, or null when it was not written. */
    private static byte[] writeJpeg(Bitmap bitmap, String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encoding into memory first lets the same bytes be written to the file and returned to
        // the caller.
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, bytes);
        byte[] jpeg = bytes.toByteArray();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(jpeg);
            return jpeg;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Frees the cell bitmaps; the picture items stay. */
    public void recycle() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // pictures is kept, so isFinished still counts the cells already taken after a recycle.
        bitmaps.clear();
    }

    /** Drops every picture, so the next one starts a new collage. */
    public void reset() {
        recycle();
        pictures.clear();
        // Clears all three pieces of state, so isFinished is false again for any grid that has
        // cells.
        pictureData = null;
    }

    /** The grid type changed: pictures taken for the old grid are dropped. */
    public void notifyGridChanged() {
        reset();
    }
}
