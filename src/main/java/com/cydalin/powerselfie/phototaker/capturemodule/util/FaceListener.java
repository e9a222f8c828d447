/*
 * Implemented to receive FaceDetectionController results; each call gets a fresh data array, so it
 * may be kept.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

/**
 * Receives each face detection result: faceCount faces of 5 ints each in data, [top, left,
 * height, width, score], in preview frame coordinates. Called on the detection thread.
 */
public interface FaceListener {
    public void onFacesDetected(int faceCount, int[] data);
}
