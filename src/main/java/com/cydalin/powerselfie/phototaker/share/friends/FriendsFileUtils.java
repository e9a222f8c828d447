package com.cydalin.powerselfie.phototaker.share.friends;

import java.io.File;

/**
 * The files kept per social network under files/friends/ (the signed-in account's friends list).
 */
public class FriendsFileUtils {

    /** Deletes the file or directory at path with all it holds; true when nothing is left. */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
