/*
 * Plain holder of a pixel width and height, with public, mutable fields and no checks.
 */
package com.cydalin.powerselfie.util;

/** Pixel size of an image, read from its header. */
public class ImageInfo {
    public int width;
    public int height;
}
