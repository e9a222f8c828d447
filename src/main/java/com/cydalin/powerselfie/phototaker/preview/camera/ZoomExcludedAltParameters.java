/*
 * Zoom check that reports no zoom for one device.
 */
package com.cydalin.powerselfie.phototaker.preview.camera;

import com.cydalin.powerselfie.phototaker.preview.CameraFlags;

class ZoomExcludedAltParameters extends CameraParameters{
	protected ZoomExcludedAltParameters() {}
	
	public boolean isZoomSupported() {
		boolean supported = super.isZoomSupported();
		// Only deviceId 117440514 is forced to false; others keep the base result.
		switch (CameraFlags.deviceId) {
		case 117440514:
			supported = false;
			break;
		}
		
		return supported;
	}
}
