/*
 * Callback from AutoFocusManager, which passes the movement size and always true.
 */
package com.cydalin.powerselfie.phototaker.preview;

/**
 * Told when the device moves far enough that the focus may be lost.
 */
public interface FocusMoveListener {
	void onFocusMoving(float newDist, boolean isMoving);
}
