/*
 * Deletes a friends-list path through FileUtils.delete, and also counts it as success when that
 * call fails but the path no longer exists.
 */
package com.cydalin.powerselfie.phototaker.share.friends;

import com.cydalin.util.FileUtils;

import java.io.File;

/**
 * The files kept per social network under files/friends/ (the signed-in account's friends list).
 */
public class FriendsFileUtils {

    /** Deletes the file or directory at path with all it holds; true when nothing is left. */
    public static boolean delete(String path) {
        return FileUtils.delete(path) || !new File(path).exists();
    }
}
