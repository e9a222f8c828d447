/*
 * Callback through which CameraManager forwards a Camera error code along with itself.
 */
package com.cydalin.powerselfie.phototaker.preview;

/**
 * Receives the camera's error events, e.g. 100 when the camera service died and the camera must
 * be opened again.
 */
public interface CameraEventListener {
	void onCameraEvent(int event, CameraManager camera);
}
