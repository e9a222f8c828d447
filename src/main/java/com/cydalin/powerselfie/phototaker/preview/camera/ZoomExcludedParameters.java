package com.cydalin.powerselfie.phototaker.preview.camera;

import com.cydalin.powerselfie.phototaker.preview.CameraFlags;

/**
 * Zoom check that reports no zoom for one device.
 */
class ZoomExcludedParameters extends CameraParameters{
	protected ZoomExcludedParameters() {}
	
	public boolean isZoomSupported() {
		boolean supported = super.isZoomSupported();
		// Only deviceId 16777225 is forced to false; others keep the base result.
		switch (CameraFlags.deviceId) {
		case 16777225:
			supported = false;
			break;
		}
		
		return supported;
	}
}
