/*
 * Wraps the path of a saved picture and asks the media scanner to index that file. fromPath checks
 * that the file exists first, so a record is only ever made for a path that existed when it was
 * created.
 */
package com.cydalin.powerselfie.util;

import android.media.MediaScannerConnection;

import com.cydalin.powerselfie.PowerCamApplication;

import java.io.File;

/** The media store's record of a saved picture. */
public class MediaRecord {
    private final String path;

    private MediaRecord(String path) {
        this.path = path;
    }

    /** The record of an existing file, or null when there is no such file. */
    public static MediaRecord fromPath(String path) {
        return new File(path).exists() ? new MediaRecord(path) : null;
    }

    /** Writes the record: the media store (re)reads the file, so the gallery shows it as it is now. */
    public void save() {
        // The scan runs asynchronously. The two nulls pass no MIME type hint and no completion
        // callback, so the caller never learns when the scan ends.
        MediaScannerConnection.scanFile(PowerCamApplication.getContext(), new String[] { path }, null, null);
    }
}
