/*
 * Receives the outcome of CameraManager.autoFocus together with the manager that ran it.
 */
package com.cydalin.powerselfie.phototaker.preview;

public interface AutoFocusCallback {
	void onAutoFocus(boolean success, CameraManager camera);
}
