/*
 * Every getter builds its path under the external files directory, or under internal files when
 * external storage is missing. Each call also creates the directory, so callers get the path of a
 * directory that should exist. createFilePath names new files by the current time to the
 * millisecond and appends _1, _2 and so on until the name is free. getMediaType and getSuffix map
 * between file names and the MEDIA_TYPE constants.
 */
package com.cydalin.powerselfie.util;

import android.content.Context;
import android.os.Environment;

import com.cydalin.powerselfie.PowerCamApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application's directories and file names.
 * <p>
 * The app directory holds the work, temp and photo directories; it and the trash directory are
 * deleted when the camera screen closes. Saved photos go to the save directory (DCIM/PowerSelfie),
 * which is outside both.
 */
public class AppInfo {
    public static final int MEDIA_TYPE_PHOTO = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final String PHOTO_SUFFIX = ".jpg";
    public static final String FILE_NAME = "photo" + PHOTO_SUFFIX;

    /** Directory of saved photos. */
    public static String outputDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PowerSelfie").getPath();

    private static String dir(File file) {
        // The result of mkdirs is ignored, so the path is returned even when the directory could
        // not be made.
        file.mkdirs();
        return file.getPath();
    }

    private static File root() {
        Context context = PowerCamApplication.getContext();
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, and internal storage
        // is used then.
        return root != null ? root : context.getFilesDir();
    }

    public static String getAppDir() {
        return dir(new File(root(), "app"));
    }

    public static String getWorkDir() {
        return dir(new File(getAppDir(), "work"));
    }

    public static String getTempDirectory() {
        return dir(new File(getAppDir(), "temp"));
    }

    public static String getPhotoDir() {
        return dir(new File(getAppDir(), "photo"));
    }

    public static String getTrashDir() {
        return dir(new File(root(), "trash"));
    }

    public static String getSavePath() {
        return dir(new File(outputDir));
    }

    public static String buildPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** The path of a file of that name (the last part of path) in dir. */
    public static String pathInDirectory(String dir, String path) {
        return buildPath(dir, new File(path).getName());
    }

    /** A new, not yet existing file path in dir, named by the time, ending with suffix. */
    public static String createFilePath(String dir, String suffix) {
        dir(new File(dir));
        // Uses time to the millisecond: a photo taken at 14:03:07.512 gets a name ending in
        // _140307_512.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + suffix);
        // Files created in the same millisecond get _1, _2 and so on, until no file of that name
        // exists.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + suffix);
        }
        return file.getPath();
    }

    public static String createFilePath(String dir, int mediaType) {
        return createFilePath(dir, getSuffix(mediaType));
    }

    /** A new photo path in the save directory. */
    public static String createOutputPath(int mediaType) {
        return createFilePath(getSavePath(), mediaType);
    }

    /** A new photo path in dir. */
    public static String createOutputPath(String dir) {
        return createFilePath(dir, PHOTO_SUFFIX);
    }

    /** A new path in the save directory with the suffix of the given path. */
    public static String makeOutputPath(String path) {
        int dot = path.lastIndexOf('.');
        // The suffix is taken only when the last dot comes after the last slash: /dir/x.png gives
        // .png, while /a.b/photo and a name with no dot both give .jpg.
        return createFilePath(getSavePath(), dot > path.lastIndexOf('/') ? path.substring(dot) : PHOTO_SUFFIX);
    }

    private static String getSuffix(int mediaType) {
        // Any type other than MEDIA_TYPE_IMAGE, including 0, gets .jpg.
        return mediaType == MEDIA_TYPE_IMAGE ? ".png" : PHOTO_SUFFIX;
    }

    /** MEDIA_TYPE_PHOTO for JPEG files, MEDIA_TYPE_IMAGE for other pictures, else 0. */
    public static int getMediaType(String path) {
        // Locale.US keeps case folding the same in every locale, so PHOTO.JPG still matches .jpg.
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return MEDIA_TYPE_PHOTO;
        }
        if (name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".gif") || name.endsWith(".webp")) {
            return MEDIA_TYPE_IMAGE;
        }
        return 0;
    }

    /** Deletes the files in the temp directory. */
    public static void clearTempFiles() {
        // listFiles gives null when the directory cannot be listed; then nothing is deleted.
        File[] files = new File(getTempDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct entries go; a non-empty subdirectory stays, because File.delete does
                // not remove it.
                file.delete();
            }
        }
    }
}
