/*
 * Picks a camera preview size and a matching picture size, and writes both to the camera through
 * CameraParameters. configure must run first: it stores the parameters object in the parameters
 * field. It then reads the "strategyAspectRatio" preference that the constructor saved and, by
 * that value, either scores the listed preview sizes against a fixed target chosen from screen
 * area (initPreviewSize) or searches for a size of the screen's shape or of 4:3
 * (initPreviewSizeFromScreen). getPictureSize then reads the committed preview size and picks a
 * picture size of the same shape. The lists it searches come sorted largest first, so the first
 * match is the largest match.
 */
package com.cydalin.powerselfie.phototaker.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.util.Log;

import com.cydalin.powerselfie.PowerCamApplication;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

import java.util.ArrayList;
import java.util.List;

public class DeviceStrategy {
	/**
	 * The strict less-than keeps the earliest of tied entries, so on a largest-first list a tie
	 * goes to the larger size; e.g. heights 720 and 480 against 600 both differ by 120 and 720 is
	 * kept. An empty list gives null.
	 */
	private Size findClosestByHeight(List<Size> supportedSizes, int preferredHeight) {
		Size closestSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Size size : supportedSizes) {
			if (Math.abs(size.height - preferredHeight) < minDiff) {
				minDiff = Math.abs(size.height - preferredHeight);
				closestSize = size;
			}
		}
		return closestSize;
	}

	/*
	 * 找到支持的最佳尺寸
	 */
	private Size findBestSize(List<Size> supportedSize, int screenWidth, int screenHeight) {
		// Returns the first listed size smaller than the screen on both axes whose ratio is within
		// 0.01 of the screen's landscape ratio. Sides are swapped so portrait screens count as
		// landscape: a 1080x1920 screen gives 1920x1080 and ratio 1.778, so 1920x1080 itself fails
		// the strict test and 1280x720 passes. A null list gives null.
		if (supportedSize == null) {
			return null;
		}
		Size bestSize = null;
		int preWidth = Math.max(screenWidth, screenHeight);
		int preHeight = Math.min(screenWidth, screenHeight);
		double preRatio = (double) preWidth / preHeight;
		for (Size size : supportedSize) {
			double tempRatio = (double) size.width / size.height;
			if (size.width < preWidth && size.height < preHeight && Math.abs(tempRatio - preRatio) <= 0.01) {
				bestSize = size;
				break;
			}
		}
		if (bestSize == null) {// 没找到刚好比我们预设值要小且符合宽高比的size，那就在所有supportedSize中找比preHeight最接近的值
			bestSize = findClosestByHeight(supportedSize, preHeight);
		}
		return bestSize;
	}

	/*
	 * 从所有的支持的宽高比中找符合输入参数最接近的值
	 */
	private Size findSizeByAspect(List<Size> supportedSize, int screenWidth,
			int screenHeight, boolean exhaustive) {
		// Among sizes whose ratio is within 0.01 of the target's landscape ratio, this keeps the
		// one whose height is nearest the target's shorter side. With exhaustive false the loop
		// stops at the first ratio match, because any first match beats Double.MAX_VALUE, so a
		// largest-first list yields the largest size of that shape. With exhaustive true every
		// match is weighed. A null list returns null.
		final double ASPECT_TOLERANCE = 0.01;
		double preRatio = 0.0;
		if (screenWidth > screenHeight) {
			preRatio = (double) screenWidth / screenHeight;
		} else {
			preRatio = (double) screenHeight / screenWidth;
		}
		Size optimalSize = null;
		if (supportedSize != null) {
			double minDiff = Double.MAX_VALUE;
			int targetHeight = Math.min(screenWidth, screenHeight);
			for (Size size : supportedSize) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - preRatio) > ASPECT_TOLERANCE) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					minDiff = Math.abs(size.height - targetHeight);
					optimalSize = size;
					if (!exhaustive)
						break;
				}
			}
			if (optimalSize == null) {// 没找到就取针对supportedSize中找比targetHeight最接近的值
				optimalSize = findClosestByHeight(supportedSize, targetHeight);
			}
		}

		return optimalSize;
	}
	private boolean containsSize(int width, int height, ArrayList<Size> supportedSize) {
		boolean supported = false;
		for (Size size : supportedSize) {
			if (size.width == width && size.height == height) {
				supported = true;
				break;
			}
		}
		return supported;
	}

	private void initPreviewSize() {
		ArrayList<Size> supportedSize = parameters.getPreviewSizes();
		// getPreviewSize builds a fresh Size, so copyFrom below overwrites it without touching any
		// list entry. If the loop never runs, the current preview size is kept.
		Size screenSize = parameters.getPreviewSize();
		int screenWidth, screenHeight;
		boolean succeeded = false;
		/*
		 * 预设值
		 */
		int screenArea = DeviceUtils.getScreenWidth() * DeviceUtils.getScreenHeight();
		// The target comes from screen area: e.g. a 480x800 screen has area 384000, takes the high
		// branch and targets 640x480. Only the medium branch can set succeeded, and only when
		// 480x320 or 320x240 is listed exactly; every other case goes to the vote.
		if (screenArea < 115200) {// low quality
			screenWidth = 320;
			screenHeight = 240;
		} else if (screenArea < 230400) {// medium
			if (containsSize(480, 320, supportedSize)) {
				screenWidth = 480;
				screenHeight = 320;
				succeeded = true;
			} else if (containsSize(320, 240, supportedSize)) {
				screenWidth = 320;
				screenHeight = 240;
				succeeded = true;
			} else {
				screenWidth = 640;
				screenHeight = 480;
			}
		} else {// high quality
			screenWidth = 640;
			screenHeight = 480;
		}
		// Each size earns a vote for width no farther from the target than the best so far, one
		// for height, and one for a shape ratio nearer 1. Two or more votes make it the new best
		// and tighten all three bounds. The first size always wins because the bounds start at
		// their maxima. E.g. for a 640x480 target, 800x480 scores width 160, height 0 and ratio
		// 800*480/(480*640) = 1.25.
		if (!succeeded) {
			double targetRatio = 1.0f;
			int minWidthDiff = Integer.MAX_VALUE;
			int minHeightDiff = Integer.MAX_VALUE;
			double minRatioDiff = Double.MAX_VALUE;
			for (Size s : supportedSize) {
				int votes = 0;
				int widthDiff = Math.abs(s.width - screenWidth);
				int heightDiff = Math.abs(s.height - screenHeight);
				double ratioDiff = targetRatio * s.width * screenHeight / (s.height * screenWidth);
				if (widthDiff <= minWidthDiff) {
					votes += 1;
				}
				if (heightDiff <= minHeightDiff) {
					votes += 1;
				}
				if (Math.abs(ratioDiff - 1.0) < minRatioDiff) {
					votes += 1;
				}
				if (votes > 1) {
					screenSize.copyFrom(s);
					minRatioDiff = Math.abs(ratioDiff - 1.0);
					minWidthDiff = widthDiff;
					minHeightDiff = heightDiff;
				}
			}
		} else {
			screenSize.width = screenWidth;
			screenSize.height = screenHeight;
		}
		// When CameraFlags.deviceId equals 33591296, both sides are halved before being set. Any
		// exception is logged and not rethrown.
		try{
			if (CameraFlags.deviceId == 33591296) {
				parameters.setPreviewSize(screenSize.width/2,screenSize.height/2);
			} else {
				parameters.setPreviewSize(screenSize.width,screenSize.height);
			}
			Log.v("DeviceStrategy", "preview size = " + parameters.getPreviewSize().toString());
		} catch (Exception ex){
			Log.v("DeviceStrategy", "initialize preview size = " + ex.getMessage());
		}

	}

	/**
	 * The strategy is kept in preferences rather than a field, and configure reads it back: 2
	 * selects the camera-based search and any other value the screen-based one.
	 */
	public DeviceStrategy(int aspectRatio){
		Preferences.putInt("strategyAspectRatio", aspectRatio);
	}
	/**
	 * 根据屏幕尺寸寻找预览尺寸：使用全屏宽高比时按屏幕宽高比找，否则按4:3的宽高比找
	 */
	private void initPreviewSizeFromScreen() {
		Context context  = PowerCamApplication.getContext();
		Point size = DeviceUtils.getScreenSize(context);
		ArrayList<Size> supportedSize = parameters.getPreviewSizes();
		// The full-screen choice is stored separately for each camera side. With no saved value it
		// defaults to whether the camera lists preview and picture sizes of the screen's shape.
		String aspectPrefKey = CameraManager.isFrontCamera() ? "is_front_full_screen_aspect_ratio"
				: "is_back_full_screen_aspect_ratio";
		Point screen = DeviceUtils.getScreenSize(context);
		int widthPixels = screen.x;
		int heightPixels = screen.y;
		boolean aspectRatio = Preferences.getBoolean(aspectPrefKey, parameters.supportsAspectRatio(widthPixels,heightPixels));
		Size optimalSize = null;
		if(aspectRatio){
			optimalSize = findBestSize(supportedSize,size.x,size.y);
		}else {
			// Otherwise the target is 4:3 on the screen's short side: a 1080x1920 screen gives
			// 1440x1080.
			int screenHeight = Math.min(size.x,size.y);
			int screenWidth = screenHeight*4/3;
			optimalSize = findBestSize(supportedSize,screenWidth,screenHeight);
		}
		
		try{
			// Applies the same device-specific halving as initPreviewSize.
			if (CameraFlags.deviceId == 33591296) {
				parameters.setPreviewSize(optimalSize.width/2,optimalSize.height/2);
			} else {
				parameters.setPreviewSize(optimalSize.width,optimalSize.height);
			}
			Log.v("DeviceStrategy", "preview size = " + parameters.getPreviewSize().toString());
		} catch (Exception ex){
			Log.v("DeviceStrategy", "initialize preview size = " + ex.getMessage());
		}
		
	}
	
	public Size getPictureSize() {
		// Returns null before configure has stored parameters. The JPEG format is set before the
		// size is chosen.
		if (parameters == null) {
			return null;
		}
		final int PREFER_WIDTH = 2448;
		parameters.setPictureFormat(ImageFormat.JPEG);
		Size ps = null;
		// With "save_high_resolution" on (the default), the first and thus largest listed size of
		// the preview's shape wins. When it is off, the target is 2448 on the short side in the
		// preview's proportions: a 640x480 preview gives 3264x2448, and the matching size with
		// height nearest 2448 wins.
		boolean saveHighResPic = Preferences.getBoolean("save_high_resolution", true);
		if (saveHighResPic) {
			ps = findSizeByAspect(parameters.getPictureSizes(), parameters.getPreviewSize().width, parameters.getPreviewSize().height, false);
		} else {
			ps = findSizeByAspect(parameters.getPictureSizes(), PREFER_WIDTH * parameters.getPreviewSize().width / parameters.getPreviewSize().height, PREFER_WIDTH, true);
		}
		if(parameters != null){
			// The size is read back so that the returned value is what the camera kept after
			// commit.
			parameters.setPictureSize(ps.width, ps.height);
			ps = parameters.getPictureSize();
		}
		Log.v("DeviceStrategy", "picture size = " + ps.toString());
		return ps;
	}

	/**
	 * Null until configure runs; all the private search methods read it.
	 */
	private CameraParameters parameters;

	/**
	 * 初始化参数，根据机型适配最佳的preview尺寸
	 */
	public Size configure(CameraManager cm) {
		// Returns 0x0 when the camera gives no parameters; otherwise returns the preview size as
		// committed.
		Size size = new Size(0,0);
		parameters = cm.getCameraParameters();
		if(parameters!=null){
			int strategyValue = Preferences.getInt("strategyAspectRatio", 2);
			if(strategyValue==2){//根据摄像头寻找
				initPreviewSize();
			}else {//根据界面寻找
				initPreviewSizeFromScreen();
			}
			size = parameters.getPreviewSize();
		}
		return size;
	}
}
