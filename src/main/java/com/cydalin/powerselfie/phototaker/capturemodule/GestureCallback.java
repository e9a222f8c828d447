/*
 * Receives gestures from GestureHandler; results of onSingleTap, onDoubleTap and onFling become
 * the detector's handled flag, onTouch's result is ignored.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.view.MotionEvent;
import android.view.View;

public interface GestureCallback {
	public boolean onSingleTap(MotionEvent e, View view);
	public boolean onDoubleTap(MotionEvent e);
	public boolean onFling(MotionEvent e1, MotionEvent e2, 
			float velocityX, float velocityY, View view);
    public boolean onTouch(MotionEvent e, View view);
}
