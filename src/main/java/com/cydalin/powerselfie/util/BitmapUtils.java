/*
 * The size queries decode with inJustDecodeBounds, so no pixels are allocated, and toInfo turns a
 * failed read into null. The sampled decoders read the header first, choose a power-of-two
 * inSampleSize from it, and then decode the file a second time with that sample. rotate builds a
 * Matrix from a flip and a rotation and copies the bitmap through it. Several public methods only
 * forward to another under a different name.
 */
package com.cydalin.powerselfie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap helpers: header reads, sampled decodes, rotation and recycling.
 */
public class BitmapUtils {

    /** Recycles a bitmap; null and already recycled bitmaps are left alone. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // The size read from the header, or null when it is not an image.
    private static ImageInfo toInfo(BitmapFactory.Options options) {
        // BitmapFactory leaves outWidth and outHeight at -1 when it cannot read the header, so
        // unreadable data gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.width = options.outWidth;
        info.height = options.outHeight;
        return info;
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    /** Size of encoded image data (e.g. a JPEG from the camera), or null. */
    public static ImageInfo getImageInfo(byte[] data) {
        BitmapFactory.Options options = boundsOnly();
        // data must not be null, because data.length is read before decoding.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return toInfo(options);
    }

    /** Same as getImageInfo(byte[]). */
    public static ImageInfo readImageInfo(byte[] data) {
        return getImageInfo(data);
    }

    /** Size of an image file, or null. */
    public static ImageInfo getImageInfo(String path) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        return toInfo(options);
    }

    /** Same as getImageInfo(String). */
    public static ImageInfo readFileImageInfo(String path) {
        return getImageInfo(path);
    }

    /** Same as getImageInfo(String). */
    public static ImageInfo readImageSize(String path) {
        return getImageInfo(path);
    }

    /** Size of the image in a stream, or null; the stream is closed. */
    public static ImageInfo getImageInfo(InputStream in) {
        BitmapFactory.Options options = boundsOnly();
        // The stream is closed by decodeStream, so it cannot be read again for the pixels.
        decodeStream(in, options);
        return toInfo(options);
    }

    /** Same as getImageInfo(InputStream). */
    public static ImageInfo decodeImageSize(InputStream in) {
        return getImageInfo(in);
    }

    /** Decodes a stream with the given options and closes it. */
    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        try {
            // A null result for an unreadable stream is passed on as it is, and an error from
            // close is ignored.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Decodes a file, sampled down by a power of two so that it is still at least reqWidth x
     * reqHeight; null when it cannot be decoded. The bitmap is mutable (renderers flip it in place).
     */
    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the next step still meets both sizes. Example: a 4000x3000 file
        // with a request of 1000x700 gives 2000x1500, which passes, then 1000x750, which passes,
        // then 500, which stops. The sample is 4, for a decode of about 1000x750. An unreadable
        // file leaves the sample at 1.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        // Without inMutable the decoded bitmap could not be changed in place.
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Same as decodeSampled. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        return decodeSampled(path, reqWidth, reqHeight, config);
    }

    /** Same as decodeSampled. */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        return decodeSampled(path, reqWidth, reqHeight, config);
    }

    /**
     * Decodes a file, sampled down by a power of two until its pixels take no more than maxBytes;
     * null when it cannot be decoded.
     */
    public static Bitmap decodeLimited(String path, long maxBytes, Bitmap.Config config) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        // Only ARGB_8888 counts as 4 bytes per pixel; every other config is estimated at 2.
        int bytesPerPixel = config == Bitmap.Config.ARGB_8888 ? 4 : 2;
        int sample = 1;
        // The cast to long keeps the byte count from overflowing int. Example: 4000x3000 ARGB_8888
        // with maxBytes 8,000,000 needs 48,000,000 at sample 1, 12,000,000 at 2 and 3,000,000 at
        // 4, so 4 is used. The width guard ends the loop once the sampled width reaches 1.
        while ((long) (options.outWidth / sample) * (options.outHeight / sample) * bytesPerPixel > maxBytes
                && options.outWidth / sample > 1) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns a bitmap clockwise by degree and mirrors it (flip 1 = left-right, 2 = top-bottom,
     * 0 = none). The same bitmap is returned when nothing changes; otherwise a new one.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree, int flip) {
        // When the input comes back unchanged, recycling it as the old bitmap would also recycle
        // the result.
        if (degree % 360 == 0 && flip == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // The flip goes into the matrix before the rotation, because each post call appends to the
        // transforms already there.
        if (flip == 1) {
            matrix.postScale(-1, 1);
        } else if (flip == 2) {
            matrix.postScale(1, -1);
        }
        matrix.postRotate(degree);
        // filter=true smooths pixels wherever the matrix does more than move them.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns a bitmap upright by its EXIF orientation code: 6 = 90, 3 = 180, 8 = 270 degrees; any
     * other code gives the same bitmap.
     */
    public static Bitmap rotateByExifOrientation(Bitmap bitmap, int exifCode) {
        // The codes are EXIF Orientation values; the mirrored codes 2, 4, 5 and 7 fall to default,
        // so such images are returned neither rotated nor mirrored.
        switch (exifCode) {
            case 6:
                return rotate(bitmap, 90, 0);
            case 3:
                return rotate(bitmap, 180, 0);
            case 8:
                return rotate(bitmap, 270, 0);
            default:
                return bitmap;
        }
    }

    /** Same as rotateByExifOrientation. */
    public static Bitmap convertBitmap(Bitmap bitmap, int exifCode) {
        return rotateByExifOrientation(bitmap, exifCode);
    }
}
