/*
 * Holds one captured photo: its source file, size, effect settings and output file. loadFromBytes,
 * processFile or setCollageSource puts the source in place, records width and height and reports
 * through ImageItemListener.onImageReady. process, run by ImageProcessWorker, returns early for
 * skipEdit, copies for copyOnly, or crops to a square when the aspect preference is 1:1,
 * configures the ImageEngine with effect, rotation, quality, frame bitmap and effect parameters,
 * and writes a new output file. After a successful write the source is renamed into the work
 * directory under the output's name when persist is set and keepOriginal is not, and deleted
 * otherwise.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.effectengineserver.jni.EffectEngine;
import com.cydalin.powerselfie.jni.EditEngine;
import com.cydalin.powerselfie.jni.ImageEngine;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;

import java.io.File;

/**
 * 
 * A captured image together with the settings used when it is processed
 *
 */
public class ImageItem {
    
    private static final String TAG = "ImageItem";
    
    /**
     * Native engine wrapper kept for the item's life; each use is bracketed by create and release.
     */
    private final ImageEngine imageEngine;
    private boolean persist;
    /**
     * Four values passed in order to the engine as a rectangle for effect types 75 and 63; when
     * null those types get focusX and focusY instead.
     */
    public int[] cropRect;
    
    private ImageItem self;
    private ImageItemListener listener;
    
    /**
     * Frame image set by the caller; loadBitmap either hands it to the engine unchanged or
     * recycles it after converting, and release frees what is left.
     */
    public Bitmap bitmap;
    /**
     * Zero until a loader reads the image header; process refuses to run while either is zero.
     */
    private int width;
    private int height;
    public int level;
    public boolean fromCamera = false;
    
    private String sourcePath;
    private String outputPath;
    
    public int effectType;

    public int effectId;
    /**
     * brightness, warmth, level and intensity are read only for the NIGHTSHOT effect, all
     * truncated to int except intensity, which is skipped when NaN.
     */
    public float brightness;
    public float warmth;
    public float focusX;
    public float focusY;
    public float intensity;
    private boolean deleteTemp;
    public boolean keepOriginal;
    public boolean copyOnly;
    
    public boolean skipEdit;
    
    /**
     * 90 and 270 make process swap width and height; loadBitmap also branches on it.
     */
    public int rotation;
    public int angle;
    
    public boolean locked;

    public static ImageItem newInstance() {
        return new ImageItem();
    }

    protected ImageItem() {
        Log.v(TAG, "create ImageItem");
        imageEngine = new ImageEngine();
        persist = true;
        self = this;
    }

    public void setListener(ImageItemListener listener) {
        this.listener = listener;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    /**
     * Writes the bytes to a new work-dir photo file only if their header reads, then reports the
     * write result; an unreadable header writes nothing and reports false. The listener must
     * already be set, and true is returned in both branches.
     */
    protected boolean loadFromBytes(Context context, byte[] data, boolean fromCamera) {
        this.fromCamera  = fromCamera;
        boolean success = false;
        ImageInfo info = BitmapUtils.readImageInfo(data);
        if (info != null) {
            sourcePath = AppInfo.createFilePath(AppInfo.getWorkDir(), AppInfo.MEDIA_TYPE_PHOTO);
            success = FileUtils.writeBytes(data, sourcePath);
            this.width = info.width;
            this.height = info.height;
            listener.onImageReady(self, success);
        } else {
            listener.onImageReady(self, false);
        }
        return true;
    }

    /**
     * With a nonzero effectId the engine renders srcPath into a new work-dir file and effectId is
     * cleared so process does not apply it again; otherwise the file is moved there. Width and
     * height keep old values if the new header cannot be read.
     */
    protected boolean processFile(String srcPath, boolean success) {
        if (!success) {
            if (listener != null) {
                listener.onImageReady(self, false);
            }
            return false;
        }

        persist = true;
        this.sourcePath = AppInfo.createFilePath(AppInfo.getWorkDir(), AppInfo.MEDIA_TYPE_PHOTO);

        if (effectId != 0) {
            imageEngine.create();
            imageEngine.setOptionA(effectId);
            success = true;
            if (imageEngine.processFile(srcPath, sourcePath) != 0) {
                success = false;
            }
            imageEngine.release();
            effectId = 0;
        } else {
            success = FileUtils.moveFile(srcPath, sourcePath);
        }

        ImageInfo info = BitmapUtils.readFileImageInfo(sourcePath);
        if (info != null) {
            width = info.width;
            height = info.height;
        }
        
        if (listener != null) {
            listener.onImageReady(self, success);
        }
         return success;
    }

    /**
     * Adopts an assembled collage: path is its JPEG file and data the same JPEG's bytes, from whose
     * header the size is read. The listener is told as after loadFromBytes.
     */
    public boolean setCollageSource(String path, byte[] data) {
        ImageInfo info = data != null ? BitmapUtils.readImageInfo(data) : null;
        sourcePath = path;
        if (info != null) {
            width = info.width;
            height = info.height;
        }
        listener.onImageReady(self, info != null);
        return info != null;
    }

    /**
     * Frees the frame bitmap; the files stay.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setCopyOnly(boolean copy) {
        copyOnly = copy;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * This copies the source to a fresh output path, then moves the source into the work dir under
     * the output's name or deletes it; a failed copy deletes nothing. Exceptions and Errors are
     * swallowed, and only the copy result is returned.
     */
    protected boolean copyToOutput() {
        boolean success = false;
        try {
            outputPath = AppInfo.createOutputPath(AppInfo.MEDIA_TYPE_PHOTO);
            File output = new File(outputPath);
            
            success = FileUtils.copyFile(sourcePath, outputPath);
            if (success) {
                if (deleteTemp) {
                    AppInfo.clearTempFiles();
                }
            }                   
            
            if (persist && !keepOriginal) {
                String pathNew = AppInfo.pathInDirectory(AppInfo.getWorkDir(), outputPath);
                FileUtils.moveFile(sourcePath, pathNew);
                if (persist) {
                    sourcePath = pathNew;
                }
            } else if (success) {
                FileUtils.deleteFile(sourcePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return success;
    }
    
    protected boolean process() {
        boolean success = true;
        // The size was never read, so there is nothing to process.
        if (width == 0 || height == 0) {
            return false;
        }
        
        // Reports success without writing an output file or touching the source.
        if (skipEdit) {
            return success;
        }
        
        if (copyOnly) {
            return copyToOutput();
        }
        
        boolean cropped = false;
        try {
            // Crops only when the saved ratio, default 1:1, is 1:1 and the image is not square; a
            // failed crop aborts before the engine is created.
            String ratioStr = Preferences.getString("preview_aspect_ratio", "1:1");
            if ("1:1".equals(ratioStr) && width != height) {
                cropped = cropToSquare(sourcePath);
                if (!cropped) {
                    return false;
                }
            }
                
            // Swapped after the crop so width and height describe the rotated result.
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            imageEngine.create();

            imageEngine.setOptionA(effectId);
            imageEngine.setRotation(rotation);
            
            int quality = 95;
            imageEngine.setQuality(quality);
            
            int size = (width + height) / 2;
            int max = (int) (size * 0.25 * 0.618);
            if (max < 80) max = 80;
            
            outputPath = AppInfo.createOutputPath(AppInfo.MEDIA_TYPE_PHOTO);
            // The frame bitmap is set after the engine options and before the effect parameters
            // and the render.
            loadBitmap();
            final int effectHandle = imageEngine.getEffect(effectType);
            if (effectType == EffectType.NIGHTSHOT) {
                final int cx = (int) focusX;
                final int cy = (int) focusY;
                final int brightness = (int) this.brightness;
                final int warmth = (int) this.warmth;
                final int level = this.level;
                final float intensity = this.intensity;
                
                EffectEngine.setIntPairParamById(effectHandle, cx, cy);
                EffectEngine.setFlagParamById(effectHandle, brightness);
                EffectEngine.setParam2048ById(effectHandle, level);
                EffectEngine.setParam1024ById(effectHandle, warmth);
                if (!Float.isNaN(intensity)) {
                    EffectEngine.setFloatParamById(effectHandle, intensity);
                }
            } else if (effectType == 75 || effectType == 63) {
                if (cropRect != null) {
                    EffectEngine.setRectParamById(effectHandle, cropRect[0], cropRect[1],
                            cropRect[2], cropRect[3]);
                } else {
                    EffectEngine.setFloatPairParamById(effectHandle, focusX, focusY);
                }
            }
            // A nonzero engine return means failure and leaves the source where it is. Any
            // Exception or Error in this block releases the engine and returns false, also leaving
            // the source.
            if (imageEngine.processFile(sourcePath, outputPath) != 0) {
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageEngine.release();
            return false;
        } catch (Error e) {
            e.printStackTrace();
            imageEngine.release();
            return false;
        }

        try {
            if (success) {
                File output = new File(outputPath);
                if (output.exists()) {
                    if (deleteTemp) {
                        AppInfo.clearTempFiles();
                    }
                }                   
                
                if (persist && !keepOriginal) {
                    String pathNew = AppInfo.pathInDirectory(AppInfo.getWorkDir(), outputPath);
                    FileUtils.moveFile(sourcePath, pathNew);
                    if (persist) {
                        sourcePath = pathNew;
                    }
                } else {
                    FileUtils.deleteFile(sourcePath);
                }
            }
            // The engine is released on every path out of this block.
            imageEngine.release();
        } catch (Exception e) {
            e.printStackTrace();
            imageEngine.release();
        } catch (Error e) {
            e.printStackTrace();
            imageEngine.release();
        }
    
        return success;
    }

    /**
     * Does nothing and reports false; the worker and manager call it for successful results no
     * callback receives.
     */
    public boolean commit() {
        return false;
    }
    
    /**
     * Called by the worker and manager when processing fails and no callback takes the result.
     */
    public void deleteFiles() {
        FileUtils.deleteFile(sourcePath);
        FileUtils.deleteFile(outputPath);
    }

    /**
     * Any nonzero rotation except 180 on a non-square image hands the frame bitmap to the engine
     * unchanged and keeps it. For rotation 0, or 180 on a non-square image, a converted copy is
     * passed and then recycled, and the original is recycled; if conversion runs out of memory no
     * frame is set, but the original is still recycled.
     */
    private void loadBitmap() {
        Bitmap bmp = null;
        if (rotation != 0 && (rotation != 180 || width == height)) {
            bmp = bitmap;
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    bmp = BitmapUtils.convertBitmap(bitmap, 6);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                    }
                }
                bitmap.recycle();
            }
        }
        if (bmp != null && !bmp.isRecycled()) {
            imageEngine.setFrameCover(bmp);
            if (bmp != bitmap) {
                bmp.recycle();
            }
        }
    }

    /**
     * This crops a centered square and overwrites the same file at quality 95. For example,
     * 1080x1920 gives rect (0,420,1080,1500) and height 1080. The size is changed only when the crop
     * is saved.
     */
    private boolean cropToSquare(String path) {
        boolean result = false;
        Rect rect;
        
        if (width < height) {
            rect = new Rect(0, (height - width)/2, width, height - (height - width)/2);
        } else {
            rect = new Rect((width - height)/2, 0, width - (width - height)/2, height);
        }

        long s = System.currentTimeMillis();
        EditEngine engine = new EditEngine();
        engine.create();
        engine.setSource(path, 1);
        engine.crop(rect.left, rect.top, rect.right, rect.bottom);
        result = engine.saveToFile(path, 95);
        engine.release();
        if (result) {
            width = height = Math.min(width, height);
        }
        long e = System.currentTimeMillis();
        Log.v(TAG, "crop time =" + (e - s));
        
        return result;
    }
}
