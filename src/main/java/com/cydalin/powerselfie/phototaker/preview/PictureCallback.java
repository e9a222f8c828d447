/*
 * Receives picture data from CameraManager.takePicture, with the manager instead of the raw
 * Camera.
 */
package com.cydalin.powerselfie.phototaker.preview;

public interface PictureCallback {
	void onPictureTaken(byte[] data, CameraManager camera);
}
