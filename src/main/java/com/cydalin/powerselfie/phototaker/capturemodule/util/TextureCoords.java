/*
 * Pure array arithmetic: forRotation derives each corner order from TEXTURE_COORDS by moving
 * vertex pairs around, never by changing a coordinate value.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * Texture coordinates (u, v) for the four corners of TextureProgram.VERTICES, in its strip order:
 * bottom-left, bottom-right, top-left, top-right. Texture row 0 (v = 0) is the first row of the
 * camera frame.
 */
public class TextureCoords {
    /** The frame as it is: its first row at the top of the screen. */
    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Rotation index i turns the frame i quarter turns clockwise on the screen (index 1 is the
     * usual turn of a sensor mounted at 90 degrees, the default with no saved rotation), so for 1
     * and 3 u runs along the screen's y axis. flipX mirrors the frame left to right and flipY
     * top to bottom before the turn, as Android mirrors a front camera's frame before turning it.
     */
    public static float[] forRotation(int rotationIndex, boolean flipX, boolean flipY) {
        // Works on a copy so the public constant is never changed through the returned array.
        float[] coords = TEXTURE_COORDS.clone();
        if (flipX) {
            // Swaps the left and right corners: BL gets (1,1), BR (0,1), TL (1,0) and TR (0,0).
            coords = new float[] {
                    coords[2], coords[3], coords[0], coords[1],
                    coords[6], coords[7], coords[4], coords[5]
            };
        }
        if (flipY) {
            // Swaps the bottom pair of corners with the top pair.
            coords = new float[] {
                    coords[4], coords[5], coords[6], coords[7],
                    coords[0], coords[1], coords[2], coords[3]
            };
        }
        // Only the low two bits count: index 5 turns once, and -1 turns three times (-1 & 3 = 3).
        // Index 1 without flips gives BL (1,1), BR (1,0), TL (0,1), TR (0,0).
        for (int i = 0; i < (rotationIndex & 3); i++) {
            // One clockwise quarter turn: each corner takes the coordinates of the corner before
            // it going counter-clockwise (BL <- BR <- TR <- TL <- BL).
            coords = new float[] {
                    coords[2], coords[3],
                    coords[6], coords[7],
                    coords[0], coords[1],
                    coords[4], coords[5]
            };
        }
        return coords;
    }
}
