/*
 * Flash-mode loading without torch for one device.
 */
package com.cydalin.powerselfie.phototaker.preview.camera;

import com.cydalin.powerselfie.phototaker.preview.CameraFlags;

import java.util.List;

class TorchlessFlashParameters extends CameraParameters{
	protected TorchlessFlashParameters() {}

	protected void loadModes(android.hardware.Camera.Parameters clt, String mode, List modes) {
		super.loadModes(clt, mode, modes);
		// Runs after the base additions, so for deviceId 33558528 neither addFlashModes nor
		// setFlashMode can offer or set torch.
		if (CameraFlags.deviceId == 33558528 && "flash-mode-values".equals(mode)) {
			modes.remove("torch");
		}
	}
}
