/*
 * Callback that CameraManager.takePicture runs at the moment the shutter fires.
 */
package com.cydalin.powerselfie.phototaker.preview;

public interface ShutterCallback {
	void onShutter();
}
