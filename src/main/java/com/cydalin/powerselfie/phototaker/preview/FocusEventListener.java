/*
 * Callback interface reporting whether focus was reached, with the camera concerned.
 */
package com.cydalin.powerselfie.phototaker.preview;

public interface FocusEventListener {
	void onFocusEvent(boolean isFocused, CameraManager camera);
}
