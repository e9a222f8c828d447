/*
 * Static helpers for MediaStore image rows: one turns a content Uri into the file path in its DATA
 * column, and the other deletes the row whose DATA equals a given path.
 */
package com.cydalin.powerselfie.phototaker.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 与媒体有关的工具类
 * 
 */
public final class MediaUtils {

    /**
     * 根据媒体文件的uri获得绝对路径，仅支持获得本地文件的绝对路径
     * 
     * @param uri
     *            媒体文件的uri
     * @param context
     *            context
     * @return uri指向的媒体文件的绝对路径，如果没有指向本地文件，返回null
     */
    public static String getImagePath(Uri uri, Context context) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Only the DATA column is queried. A null cursor, no rows or an exception all give
            // null, and finally closes the cursor even after the early return.
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * 根据媒体文件的绝对路径，从media库中删除媒体文件
     * 
     * @param context
     *            context
     * @param imagePath
     *            媒体文件的绝对路径
     */
    public static void deleteImage(Context context, String imagePath) {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                try {
                    String[] args = { imagePath };
                    // The path is passed as a selection argument, so "in (?)" matches exactly one
                    // path string; a null context or resolver does nothing, and exceptions are
                    // only printed.
                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA
                            + " in " + "(?)", args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final void closeCursor(Cursor cursor) {
        // Checking isClosed first means a cursor that is already closed is left alone.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
