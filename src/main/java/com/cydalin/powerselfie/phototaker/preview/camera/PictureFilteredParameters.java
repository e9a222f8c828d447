/*
 * Picture-size handling for one device family: it runs the base loading, then removes one size
 * from the filtered list.
 */
package com.cydalin.powerselfie.phototaker.preview.camera;

import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;

import java.util.ArrayList;
import java.util.Iterator;

class PictureFilteredParameters extends CameraParameters{
	protected PictureFilteredParameters() {}
	
	protected void loadPictureSizes(android.hardware.Camera.Parameters clt) {
		super.loadPictureSizes(clt);
		// Only the first 1280x960 entry is removed from aspectPictureSizes, and only on the front
		// camera with deviceId 83886144. The break right after removal means the iterator is not
		// advanced past a change. pictureSizes keeps the entry.
		if (CameraManager.isFrontCamera() && CameraFlags.deviceId == 83886144) {
			ArrayList sizes = aspectPictureSizes;
			for (Iterator it = aspectPictureSizes.iterator(); it.hasNext();) {
				Size sz = (Size) it.next();
				if (sz.width == 1280 && sz.height == 960) {
					sizes.remove(sz);
					break;
				}
			}
		}
	}
}
