/*
 * Static helpers over java.io for existence checks, deletion, writing, copying and moving, each
 * reporting success as a boolean instead of throwing. The write, copy and move helpers first try
 * to create the destination's parent directories without checking the result, and let the later
 * open fail if that did not work. Streams are closed in finally through a helper that drops close
 * errors. moveFile tries a rename and otherwise falls back on copyFile followed by deleteFile.
 */
package com.cydalin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers. Paths are plain strings; the boolean results say whether the job was done.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Deletes a file, or a directory with everything in it. */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and only that file is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each child's result is ignored. If a child is left behind, the final delete of
                // the non-empty directory returns false.
                delete(child);
            }
        }
        return file.delete();
    }

    /** Deletes a file; a null path (nothing made yet) deletes nothing. */
    public static boolean deleteFile(String path) {
        // The null check comes first because building a File from a null path would throw.
        return path != null && new File(path).delete();
    }

    /** Writes data to path, creating its parent directory; false if it could not be written. */
    public static boolean writeBytes(byte[] data, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The result is ignored. If the directory still doesn't exist, the FileOutputStream
            // constructor throws and false is returned.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // Opening the stream truncates any existing file at path.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /** Same as writeBytes. */
    public static boolean writeFile(byte[] data, String path) {
        return writeBytes(data, path);
    }

    /** Copies src to dest, creating dest's parent directory; false if it could not be copied. */
    public static boolean copyFile(String src, String dest) {
        File file = new File(dest);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream. Copying an empty file writes nothing and
            // still returns true.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /** Same as copyFile. */
    public static boolean copy(String src, String dest) {
        return copyFile(src, dest);
    }

    /** Moves src to dest: a rename, or a copy and delete across file systems. */
    public static boolean moveFile(String src, String dest) {
        File to = new File(dest);
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // renameTo fails across file systems, among other cases, and then the copy runs. The
        // source is deleted only after the whole copy has succeeded.
        if (new File(src).renameTo(to)) {
            return true;
        }
        return copyFile(src, dest) && deleteFile(src);
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // A failed close is dropped, and the result already decided stands.
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
