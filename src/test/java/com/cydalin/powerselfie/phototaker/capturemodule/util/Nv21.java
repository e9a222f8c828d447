/*
 * Builds NV21 frames of one colour: a full-size luma plane followed by interleaved V and U bytes,
 * width × height × 3 / 2 bytes in all.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

/** Test fixture: plain NV21 frames. */
final class Nv21 {
    private Nv21() {
    }

    /** A frame of one colour (luma y, chroma u and v). */
    static byte[] plain(int width, int height, int y, int u, int v) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) y);
        // For 64x48, luma fills 3072 bytes and the remaining 1536 bytes hold 768 V-then-U pairs.
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }
}
