/*
 * Builds a Camera.Area from four edge coordinates and a weight, so callers need not build the
 * Rect.
 */
package com.cydalin.powerselfie.phototaker.preview;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * A focus or metering area in the camera's -1000..1000 coordinates with its weight.
 */
public class FocusArea extends Camera.Area {
	public FocusArea(int left, int top, int right, int bottom, int weight) {
		super(new Rect(left, top, right, bottom), weight);
	}
}
