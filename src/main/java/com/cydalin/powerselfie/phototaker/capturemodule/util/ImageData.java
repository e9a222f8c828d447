/*
 * Plain public-field holder with no checks; for example, a 3 by 2 collage has six cells, with
 * data[0..2] the top row.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * Layout of one collage: width columns by height rows, the file the assembled collage is written
 * to, and one byte per cell (row-major), nonzero for a cell that takes a picture.
 */
public class ImageData {
    public int width;
    public int height;
    public String path;
    public byte[] data;
}
