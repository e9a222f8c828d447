/*
 * Wraps the android.hardware.Camera.Parameters of the camera that CameraManager holds. The
 * constructor reads the parameter strings once into size lists, sorted largest first, and into
 * mode lists. Each setter writes to the cached object and passes it through commit, which swaps in
 * the camera's own parameters if the camera rejects the change. create picks a subclass from the
 * high byte of CameraFlags.deviceId; subclasses override load or query methods, and their load
 * overrides run inside this constructor. After reset the setters do nothing and the getters return
 * defaults.
 */
package com.cydalin.powerselfie.phototaker.preview.camera;

import android.hardware.Camera;
import android.util.Log;

import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.FocusArea;
import com.cydalin.powerselfie.phototaker.preview.Size;

import java.util.ArrayList;
import java.util.List;

public class CameraParameters {
	/**
	 * Null when there is no camera or after reset; each setter checks it.
	 */
	private android.hardware.Camera.Parameters parameters = null;
	/**
	 * Size lists hold Size objects, mode lists hold Strings, and zoomRatios holds Integers.
	 */
	protected ArrayList previewSizes = new ArrayList();
	protected ArrayList pictureSizes = new ArrayList();
	/**
	 * Filtered subsets of the size lists, built by filterSizes.
	 */
	protected ArrayList aspectPreviewSizes = new ArrayList();
	protected ArrayList aspectPictureSizes = new ArrayList();
	protected ArrayList flashModes = new ArrayList();
	protected ArrayList focusModes = new ArrayList();
	protected ArrayList zoomRatios = new ArrayList();
	protected ArrayList cameraModes = new ArrayList();
	protected ArrayList sceneModes = new ArrayList();
	protected ArrayList meterModes = new ArrayList();

	public static CameraParameters create() {
		CameraParameters params;
		// The mask clears the low 24 bits: 16777225 becomes 16777216 and selects
		// ZoomExcludedParameters.
		switch (CameraFlags.deviceId & ~0xffffff) {
			case 16777216:
				params = new ZoomExcludedParameters();
				break;
			case 33554432:
				params = new TorchlessFlashParameters();
				break;
			case 83886080:
				params = new PictureFilteredParameters();
				break;
			case 117440512:
				params = new ZoomExcludedAltParameters();
				break;
			default:
				params = new CameraParameters();
		}
		return params;
	}
	
	protected CameraParameters() {
		Camera cm = CameraManager.getCamera();
		if (cm != null){
			// Any exception stops loading with no log, leaving the remaining lists empty.
			try{
				parameters = cm.getParameters();
				loadPreviewSizes(parameters);
				loadPictureSizes(parameters);
				loadModes(parameters, "focus-mode-values", focusModes);
				loadModes(parameters, "flash-mode-values", flashModes);
				loadModes(parameters, "camera-mode-values", cameraModes);
				loadModes(parameters, "scene-mode-values", sceneModes);
				loadModes(parameters, "meter-mode-values", meterModes);
				loadIntModes(parameters, "zoom-ratios", zoomRatios);
			} catch (Exception ex){

			}
		}
	}
	private void setArea(String key, FocusArea area) {
		if(area==null){
			// A null area sends "(0,0,0,0,0)"; otherwise the string has the form
			// "(left,top,right,bottom,weight)".
			setParameter(key,"(0,0,0,0,0)");
		}else {
			String sz = "(" + area.rect.left+ "," + area.rect.top+ "," + area.rect.right+ "," + area.rect.bottom+ "," + area.weight + ")";
			Log.v("CameraParameters",key + " : " + sz);
			setParameter(key, sz);
		}
	}

	private void filterSizes(ArrayList sizes, ArrayList aspect_sizes) {
		// 取4:3、16:9或宽高都能被100整除的size，一个都没有时再取宽高都能被16整除的
		int i;
		// E.g. 1280x720 is kept as 16:9, 800x600 as 4:3 and 1000x500 as multiples of 100. 176x144
		// is kept only by the fallback, as a multiple of 16.
		for (i = 0; i < sizes.size(); ++i) {
			Size sz = (Size)sizes.get(i);
			if (sz.width*3 == sz.height*4 || sz.width*9 == sz.height*16 ||
					(sz.width%100 == 0 && sz.height%100 == 0)) {
				aspect_sizes.add(sz);
			}
		}
		if (aspect_sizes.size() == 0) {
			for (i = 0; i < sizes.size(); ++i) {
				Size sz = (Size)sizes.get(i);
				if (sz.width%16 == 0 && sz.height%16 == 0) {
					aspect_sizes.add(sz);
				}
			}
		}
	}

	public void setZoom(int value) {
		// Uses the "taking-picture-zoom" key whenever the camera lists it.
		if (hasParameter("taking-picture-zoom"))
			setInt("taking-picture-zoom", value);
		else
			setInt("zoom", value);
	}
	public void setPreviewSize(int width, int height) {
		if (parameters != null) {
			parameters.setPreviewSize(width,height);
			parameters = commit(parameters);
		}
	}

	protected void loadPreviewSizes(android.hardware.Camera.Parameters clt) {
		try{
			// The list is cleared so a reload does not add to old entries. If parsing finds
			// nothing, the current preview size keeps the list non-empty; filtering still runs
			// after an exception.
			previewSizes.clear();
			String sz = clt.get("preview-size-values");
			Log.v("CameraParameters","preview Sizes = " + sz);
			parseSizes(sz, previewSizes);
			sortSizes(previewSizes);
			if (previewSizes.size() == 0) {
				previewSizes.add(getPreviewSize());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		filterSizes(previewSizes, aspectPreviewSizes);
		if (aspectPreviewSizes.size() == 0) {
			aspectPreviewSizes.add(getPreviewSize());
		}
	}
	protected void loadModes(android.hardware.Camera.Parameters clt, String key, List modes) {
		if (clt != null) {
			String ms = clt.get(key);
			Log.v("CameraParameters", key + " Modes = " + ms);
			// "unsupported" counts as absent, and values are appended without removing duplicates.
			// For deviceId 33593600, auto, off and on are added to the flash list if missing.
			if (ms != null && !ms.equals("unsupported")) {
				String[] modeArray = ms.split(",");
				for (String mode:modeArray) {
					modes.add(mode);
				}
				if (key == "flash-mode-values" && CameraFlags.deviceId == 33593600) {
					if (!modes.contains("auto")) modes.add("auto");
					if (!modes.contains("off")) modes.add("off");
					if (!modes.contains("on")) modes.add("on");
				}
			}
		}
	}
	public void setFocusArea(FocusArea area) {
		setArea("focus-areas",area);
	}


	public void setOrientation(String orientation,int degree) {
		if (parameters != null) {
			parameters.set("orientation", orientation);
			parameters.set("rotation", "" + degree);
			parameters = commit(parameters);
		}
	}
	public void setParameter(String key, String value) {
		if (parameters != null) {
			parameters.set(key, value);
			parameters = commit(parameters);
		}
	}
	protected void parseSizes(String sz, ArrayList sizes) {
		// Splits on commas and keeps each parsed size with both sides positive, once:
		// "640x480,320x240,640x480" adds two entries.
		if (sz != null && sz.length() > 0) {
			int offset = 0;
			int pos = 0;
			do {
				pos = sz.indexOf(",", offset);
				// With no comma left, the piece runs to the end and the loop stops after it.
				if (pos == -1) pos = sz.length();

				Size szt = new Size(sz.substring(offset, pos));
				if (szt != null && szt.width > 0 && szt.height > 0 && !sizes.contains(szt))
					sizes.add(szt);

				offset = pos + 1;
			} while (pos != sz.length());
		}
	}
	public void addFlashModes(ArrayList flash_modes) {
		// Appends in the order torch, on, off, for modes the camera lists; the target list is not
		// checked for duplicates.
		if(flashModes.contains("torch")) {
			flash_modes.add("torch");
		}

		if(flashModes.contains("on")) {
			flash_modes.add("on");
		}

		if(flashModes.contains("off")) {
			flash_modes.add("off");
		}
	}
	public boolean isFlashModeSupported(String value) {
		return flashModes.contains(value);
	}

	public String getString(String key, String default_val) {
		// The default is used only when no parameters are held; a key that is absent yields null
		// from Camera.Parameters.get.
		return parameters != null ? parameters.get(key) : default_val;
	}
	public void reset(){
		// Clears everything, so later setters do nothing until new parameters are loaded.
		parameters = null;
		previewSizes.clear();
		pictureSizes.clear();
		aspectPreviewSizes.clear();
		aspectPictureSizes.clear();
		focusModes.clear();
		flashModes.clear();
		zoomRatios.clear();
		cameraModes.clear();;
		sceneModes.clear();
		meterModes.clear();;
	}
	public void setPreviewFormat(int format) {
		if (parameters != null) {
			parameters.setPreviewFormat(format);
			parameters = commit(parameters);
		}
	}
	public void setPictureSize(int width, int height) {
		if (parameters != null) {
			parameters.setPictureSize(width,height);
			parameters = commit(parameters);
		}
	}

	protected void loadPictureSizes(android.hardware.Camera.Parameters clt) {
		try{
			pictureSizes.clear();
			String sz = clt.get("picture-size-values");
			Log.v("CameraParameters", "picture Sizes = " + sz);
			parseSizes(sz, pictureSizes);
			sortSizes(pictureSizes);
			if (pictureSizes.size() == 0) {
				pictureSizes.add(getPictureSize());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		filterSizes(pictureSizes, aspectPictureSizes);
		if (aspectPictureSizes.size() == 0) {
			aspectPictureSizes.add(getPictureSize());
		}
	}
	protected void loadIntModes(android.hardware.Camera.Parameters clt, String key, List modes) {
		if (clt != null) {
			String ms = clt.get(key);
			Log.v("CameraParameters", key + " Modes = " + ms);
			if (ms != null && !ms.equals("unsupported")) {
				String[] modeArray = ms.split(",");
				for (String mode:modeArray) {
					try{
						// Entries that are not integers are skipped.
						modes.add(Integer.parseInt(mode));
					}catch (NumberFormatException nfe) {

					}
				}
			}
		}
	}

	public void setFlashMode(String flash_mode) {
		// Modes the camera did not list are ignored, and so are focus and metering modes below.
		if (flashModes.contains(flash_mode)) {
			setParameter("flash-mode", flash_mode);
		}
	}

	public void setInt(String key, int value) {
		if (parameters != null) {
			parameters.set(key, value);
			parameters = commit(parameters);
		}
	}
	protected void sortSizes(ArrayList sizes) {
		// An insertion sort, largest first by width, then by height: [640x480, 1280x720, 1280x960]
		// becomes [1280x960, 1280x720, 640x480].
		for (int i = 1; i < sizes.size(); ++i) {
			Size st = (Size)sizes.get(i);
			for (int j = i - 1; j >= 0; --j) {
				Size sa = (Size)sizes.get(j);
				if (st.width > sa.width || (st.width == sa.width && st.height > sa.height)) {
					sizes.set(j+1, sa);
					sizes.set(j, st);
				} else {
					break;
				}
			}
		}
	}

	public int getInt(String key, int default_val) {
		if (parameters != null) {
			String value = parameters.get(key);
			if (value != null) {
				try{
					// A value that cannot be parsed leaves the default in place.
					default_val = Integer.parseInt(value);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return default_val;
	}


	protected Camera.Parameters commit(Camera.Parameters params) {
		Camera cm = CameraManager.getCamera();
		if (cm != null) {
			try {
				// If the camera rejects params, the camera's current parameters are returned
				// instead, so the cache matches what the camera holds.
				cm.setParameters(params);
			} catch (Exception ex) {
				Log.e("CameraParameters", "setParameters " + ex.getMessage());
				// fall back to the camera's current parameters
				try {
					params = cm.getParameters();
				}catch (Exception e){

				}
			}
		}
		return params;
	}
	public void setPictureFormat(int format) {
		if (parameters != null) {
			parameters.setPictureFormat(format);
			parameters = commit(parameters);
		}
	}
	public boolean isZoomSupported(){
		// Needs "zoom-supported" present and not "unsupported", and a maximum zoom above 1.
		boolean supported = hasParameter("zoom-supported");
		if (supported) {
			supported = getMaxZoom() > 1;
		}
		return supported;
	}
	public boolean supportsAspectRatio(int width, int height) {
		final double ASPECT_TOLERANCE = 0.1;
		// Needs at least one preview size and at least two picture sizes within 0.1 of the
		// landscape ratio: 1080x1920 gives 1.778, which 1280x720 matches.
		double targetRatio = (double) Math.max(width,height) / Math.min(width, height);

		int count = 0;
		for (Object o : previewSizes) {
			Size size = (Size) o;
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
				count++;
			}
		}
		if (count >= 1) {
			count=0;
			for (Object o : pictureSizes) {
				Size size = (Size) o;
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
					count++;
				}
			}
			if (count >= 2) {
				return true;
			}
		}
		return false;
	}
	public boolean isFocusModeSupported(String value) {
		return focusModes.contains(value);
	}
	
	public int getMaxZoom() {
		// Prefers "taking-picture-zoom-max" over "max-zoom"; when neither can be read, the result
		// is 1.
		return hasParameter("taking-picture-zoom-max") ?
				getInt("taking-picture-zoom-max", 1) : getInt("max-zoom", 1);
	}
	
	public void setFocusMode(String focus_mode) {
		if (focusModes.contains(focus_mode)) {
			setParameter("focus-mode", focus_mode);
		}
	}

	public void setMeteringMode(String meter_mode) {
		if (meterModes.contains(meter_mode)) {
			setParameter("meter-mode", meter_mode);
		}
	}
	
	public String getFlashMode(){
		return getString("flash-mode", null);
	}
	
	public int getPreviewFormat() {
		return parameters != null ? parameters.getPreviewFormat() : 0;
	}
	
	public boolean hasParameter(String key) {
		boolean supported = false;
		if (parameters != null) {
			String value = parameters.get(key);
			supported = value != null && !value.equals("unsupported");
		}
		
		return supported;
	}
	
	public Size getPreviewSize() {
		// Falls back to 640x480 when no parameters are held or reading fails. The "preview-size"
		// string is parsed first.
		Size sz = new Size(640,480);;
		if (parameters != null) {
			try{
				String newsize = parameters.get("preview-size");
				if (newsize != null) {
					sz = new Size(newsize);
				} else {
					Camera.Size szt = parameters.getPreviewSize();
					sz = new Size(szt.width, szt.height);
				}
			}catch (Exception e){

			}
		}
		return sz;
	}
	
	public Size getPictureSize() {
		if (parameters != null) {
			try{
				String sz = getString("picture-size", null);
				if (sz != null) {
					return new Size(sz);
				}else {
					Camera.Size szt = parameters.getPictureSize();
					return new Size(szt.width, szt.height);
				}
			}catch (Exception e){

			}
		}
		return new Size(640,480);
	}
	
	public ArrayList getPreviewSizes() {
		// ArrayList.clone is shallow: callers may reorder the copy, but the Size objects are
		// shared.
		return (ArrayList) previewSizes.clone();
	}
	
	public ArrayList getPictureSizes() {
		return (ArrayList) pictureSizes.clone();
	}

	public List<Size> getSupportedPictureSizes() {
		// Returns the same copy as getPictureSizes, typed for callers.
		return getPictureSizes();
	}
}
