/*
 * Callback that CameraManager feeds each preview frame, with itself as the camera.
 */
package com.cydalin.powerselfie.phototaker.preview;

/**
 * Receives each preview frame, in the preview format set in the parameters (NV21 by default).
 */
public interface CaptureListener {
	void onPreviewFrame(byte[] data, CameraManager camera);
}
