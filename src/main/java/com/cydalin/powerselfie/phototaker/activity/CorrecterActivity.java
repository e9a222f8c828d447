/*
 * Runs a calibration screen for one camera: it shows the live preview, lets the user turn it in
 * 90-degree steps, takes a small shot, and stores the chosen preview and photo rotations per
 * camera in preferences. The shot goes from the camera's picture callback to a temp file, then a
 * worker thread crops and processes it and decodes four rotated thumbnails into the shared
 * `bitmaps` list. The worker then sends message 2 to the main-thread handler. The handler shows
 * the thumbnails in the result panel and restarts the preview. The handler is also given to the
 * capture controller, and message 1 fits the preview view to the camera frame ratio.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cydalin.common.DeviceCompat;
import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.PowerCamApplication;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.display.DisplayUtil;
import com.cydalin.powerselfie.handler.ActivityHandler;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.EditEngine;
import com.cydalin.powerselfie.jni.ImageEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.AbstractEffectRenderer;
import com.cydalin.powerselfie.phototaker.capturemodule.CameraPreviewController;
import com.cydalin.powerselfie.phototaker.capturemodule.EffectConfig;
import com.cydalin.powerselfie.phototaker.capturemodule.EventDispatcher;
import com.cydalin.powerselfie.phototaker.capturemodule.FramePool;
import com.cydalin.powerselfie.phototaker.capturemodule.NoopPreviewRenderer;
import com.cydalin.powerselfie.phototaker.capturemodule.PreviewGlRenderer;
import com.cydalin.powerselfie.phototaker.capturemodule.util.SilentModeController;
import com.cydalin.powerselfie.phototaker.dialog.ActivityEvents;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.powerselfie.phototaker.dialog.ResultPanel;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.PictureCallback;
import com.cydalin.powerselfie.phototaker.preview.ShutterCallback;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.PreviewSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class CorrecterActivity extends BaseActivity implements Handler.Callback,
		SurfaceHolder.Callback, ActivityEvents {
	private SurfaceView surfaceView;
	private PreviewSurfaceView previewView;
	Handler handler;
	CameraPreviewController captureController;
	private FramePool captureParams;
	private AbstractEffectRenderer renderer;
	private EventDispatcher overlay;
	private ResultPanel resultPanel;
	/**
	 * Comes from the "isfrontcamera" extra and picks which front or back preference keys are read
	 * and written.
	 */
	private boolean frontCamera;
	/**
	 * Holds degrees; `rotatePreview` only ever sets it to 0, 90, 180 or 270.
	 */
	private int previewRotation;
	private LoadingDialog loadingDialog;
	protected SilentModeController soundHelper;
	/**
	 * Temp file of the latest capture; it is deleted before the next capture and in `onDestroy`.
	 */
	String photoPath;
	/**
	 * Filled by the worker thread under its own lock and read on the main thread once message 2
	 * arrives.
	 */
	ArrayList bitmaps = new ArrayList<Bitmap>();

	/**
	 * Returns a new filtered bitmap and leaves `bmp` as it was; a 96x72 source turned 90 degrees
	 * comes back 72x96.
	 */
	final Bitmap rotateBitmap(int rotation, Bitmap bmp) {
		Matrix rotationMatrix = new Matrix();
		rotationMatrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), rotationMatrix, true);
		return rotated;
	}

	/**
	 * Reads and writes the same file, so the JPEG is replaced in place with rotation 90 and
	 * quality 95, and front-facing cameras set option A to 1. Success means the engine returned 0.
	 */
	private boolean compressImage(String src) {
		ImageEngine imgEngine = new ImageEngine();
		imgEngine.create();
		imgEngine.setOptionA(CameraManager.isFrontFacing() ? 1 : 0);
		imgEngine.setRotation(90);
		imgEngine.setQuality(95);
		int ret = imgEngine.processFile(src, src);
		imgEngine.release();
		return ret == 0;
	}

	/**
	 * Keeps the largest centred square and overwrites `src` at quality 95. For example, 640x480
	 * gives rect (80, 0, 560, 480), a 480x480 square, and 480x640 gives (0, 80, 480, 560).
	 */
	final boolean cropCenterSquare(String src, int width, int height) {
		final Rect rect;
		if (width < height) {
			rect = new Rect(0, (height - width) / 2, width, height
					- (height - width) / 2);
		} else {
			rect = new Rect((width - height) / 2, 0, width - (width - height)
					/ 2, height);
		}
		EditEngine editEngine = new EditEngine();
		editEngine.create();
		editEngine.setSource(src, 1);
		editEngine.crop(rect.left, rect.top, rect.right, rect.bottom);
		boolean ret = editEngine.saveToFile(src, 95);
		editEngine.release();
		return ret;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any other `what` is ignored but still reported as handled.
		switch (msg.what) {
		case 1:
			adjustPreviewSize();
			break;
		case 2:
			showCaptureResult();
			break;
		}
		return true;
	}

	protected void setSilent(boolean silent) {
		if (soundHelper != null) {
			soundHelper.enableSilence(silent);
		}
	}

	/**
	 * Runs on the main thread after every capture, whether or not it succeeded. It restores the
	 * sound state, shows the panel, removes the spinner and reopens the camera so a new preview
	 * runs.
	 */
	private void showCaptureResult() {
		releaseSound();
		resultPanel.setBitmaps(bitmaps);
		// No pictures (the shot was not saved): the panel offers the shot again.
		resultPanel.setOperation(bitmaps.isEmpty() ? ResultPanel.OPERATION_SHOOT : ResultPanel.OPERATION_RESULTS);
		resultPanel.show();
		if (loadingDialog != null) {
			loadingDialog.dismissLoading();
			loadingDialog = null;
		}
		captureController.resetPreview();
		captureController.setPaused(false);
		captureController.openCameraAsync(false);
	}

	/**
	 * For a 640x480 preview on a 720x1280 screen: the camera sizes become 480x640, and
	 * `scaledHeight` is 640*720/480 = 960. That is below 98% of 1280, so the height is fitted to
	 * 960 and the view becomes 720x960. Within plus or minus 2% of the screen height, the screen
	 * size is kept unrounded.
	 */
	private void adjustPreviewSize() {
		CameraManager cm = CameraManager.getInstance();
		// With no camera instance the view keeps its current layout.
		if (cm == null)
			return;
		DeviceUtils.initScreenSize(this);
		int viewWidth = DeviceUtils.getScreenWidth();
		int viewHeight = DeviceUtils.getScreenHeight();

		// Used only when the camera has no parameters.
		Size previewSize = new Size(640, 480);
		CameraParameters parameters = cm.getParameters();
		if (parameters != null) {
			previewSize = parameters.getPreviewSize();
		}

		// Width and height are swapped, treating the camera frame as turned 90 degrees against the
		// view.
		int cameraWidth = previewSize.height;
		int cameraHeight = previewSize.width;

		// Fit the view to the camera ratio; sizes are rounded up to multiples of 4
		int scaledHeight = cameraHeight * viewWidth / cameraWidth;
		if (scaledHeight > viewHeight * 1.02) {
			viewWidth = (cameraWidth * viewHeight / cameraHeight + 3) / 4 * 4;
			viewHeight = (viewHeight + 3) / 4 * 4;
		} else if (!(scaledHeight > viewHeight * 0.98)) {
			if (cameraWidth * viewHeight < cameraHeight * viewWidth) {
				viewWidth = cameraWidth * viewHeight / cameraHeight;
			} else {
				viewHeight = cameraHeight * viewWidth / cameraWidth;
			}
			viewWidth = (viewWidth + 3) / 4 * 4;
			viewHeight = (viewHeight + 3) / 4 * 4;
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewView
				.getLayoutParams();
		if (layoutParams != null) {
			int width = viewWidth;
			int height = viewHeight;

			layoutParams.width = width;
			layoutParams.height = height;
			layoutParams.gravity = Gravity.CENTER;

			previewView.setLayoutParams(layoutParams);
		}

	}

	@Override
	public boolean rotatePreview() {
		// Steps anticlockwise, 0, 270, 180, 90, 0; adding 360 keeps the result from going
		// negative.
		previewRotation = (previewRotation - 90 + 360) % 360;
		int rotationValue = toEngineRotation(previewRotation);
		previewView.renderer.setRotation(rotationValue);
		return false;
	}

	@Override
	public void closeCamera() {
		this.finish();
	}

	@Override
	public void takePhoto() {
		// Does nothing until the controller reports it is ready, so no spinner appears for a tap
		// that takes no picture.
		if (captureController.isReady()) {
			ShutterCallback shutterCallback = new ShutterCallback() {
				@Override
				public void onShutter() {

				}
			};
			PictureCallback pictureCallback = new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] jpegdata, CameraManager cm) {
					// The worker thread runs only when the JPEG header parses and the file write
					// succeeds; otherwise message 2 comes with no pictures.
					ImageInfo info = BitmapUtils.readImageInfo(jpegdata);
					if (info != null) {
						final int width = info.width;
						final int height = info.height;
						String saveDir = AppInfo.getTempDirectory();
						// Deleting the last file before making a new path means at most one temp
						// photo exists at a time.
						FileUtils.deleteFile(photoPath);
						photoPath = AppInfo.createFilePath(saveDir, AppInfo.PHOTO_SUFFIX);
						boolean ok = FileUtils.writeFile(jpegdata, photoPath);
						if (ok) {
							new Thread(new Runnable() {
								public void run() {
									// Runs off the main thread; processing is skipped if the crop
									// failed, but decoding still happens.
									boolean succ = cropCenterSquare(photoPath,
											width, height);
									if (succ) {
										compressImage(photoPath);
									}

									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(photoPath, options);
									float densityDpi = getResources()
											.getDimension(
													R.dimen.timer_propmt_y);
									final int height = 72;
									final int width = 72;
									// The target side is 72 times the dimension resource, so the
									// thumbnail size scales with that resource; decoding uses
									// RGB_565.
									Bitmap bitmap = BitmapUtils.decodeSampledBitmap(photoPath,
											(int) (width * densityDpi),
											(int) (height * densityDpi),
											Bitmap.Config.RGB_565);
									Bitmap bitmap90 = null;
									Bitmap bitmap180 = null;
									Bitmap bitmap270 = null;
									if (bitmap != null) {
										bitmap90 = rotateBitmap(90, bitmap);
										bitmap180 = rotateBitmap(180, bitmap);
										bitmap270 = rotateBitmap(270, bitmap);
									}
									// Always adds four entries in the order 0, 90, 180, 270. If
									// decoding failed, all four entries are null. Each capture
									// replaces the last four.
									synchronized (bitmaps) {
										bitmaps.clear();
										bitmaps.add(bitmap);
										bitmaps.add(bitmap90);
										bitmaps.add(bitmap180);
										bitmaps.add(bitmap270);
									}
									Message msg = new Message();
									msg.what = 2;
									// Sent from the worker thread; the handler runs
									// `showCaptureResult` on the main thread.
									handler.sendMessage(msg);
								}
							}).start();
							return;
						}
					}
					synchronized (bitmaps) {
						bitmaps.clear();
					}
					handler.sendEmptyMessage(2);
				}
			};
			CameraManager cm = CameraManager.getInstance();

			if (cm != null) {
				CameraParameters params = cm.getParameters();
				boolean findSize = false;
				if (params != null) {
					List<Size> pictureSizes = params.getSupportedPictureSizes();
					// Looks only for an exact 640x480 entry; if there is none, the picture size
					// stays as configured.
					for (int i = 0, count = pictureSizes.size(); i < count; ++i) {
						Size pictureSize = pictureSizes.get(i);
						if (pictureSize.width == 640 && pictureSize.height == 480) {
							findSize = true;
							break;
						}
					}
					if (findSize)
						params.setPictureSize(640, 480);
				}

				// Clears the other capture callbacks so only `pictureCallback` handles this shot.
				cm.setCaptureCallback(null);
				cm.setPostCaptureCallback(null);
				// The "silent" preference is read on each shot; when it is set, no shutter
				// callback is passed.
				setSilent(Preferences.getBoolean("silent", false));
				if (!Preferences.getBoolean("silent", false)) {
					cm.takePicture(shutterCallback, null, pictureCallback);
				} else {

					cm.takePicture(null, null, pictureCallback);
				}

			}
			// Any earlier spinner is dismissed first so only one shows; the new one stays up until
			// message 2.
			resultPanel.hide();
			if (loadingDialog != null) {
				loadingDialog.dismissLoading();
				loadingDialog = null;
			}
			loadingDialog = new LoadingDialog(this);
			loadingDialog.showLoading(true, false);

		}
	}

	/**
	 * Pairs with `setSilent` in `takePhoto`; it runs when the result is shown.
	 */
	protected void releaseSound() {
		if (soundHelper != null) {
			soundHelper.scheduleRestore();
		}
	}

	/**
	 * Maps 90 to 0, 180 to 3 and 270 to 2; 0 and any other value map to 1.
	 */
	private int toEngineRotation(int rotationDegrees) {
		int orientation = 1;
		switch (rotationDegrees) {
		case 90:
			orientation = 0;
			break;
		case 180:
			orientation = 3;
			break;
		case 270:
			orientation = 2;
			break;
		}
		return orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.correcter_layout);
		AudioManager audioService = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		soundHelper = new SilentModeController(audioService);
		surfaceView = (SurfaceView) findViewById(R.id.correcter_surface_view);
		previewView = (PreviewSurfaceView) findViewById(R.id.preview_view);
		handler = new ActivityHandler(this);

		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			frontCamera = bundle
					.getBoolean("isfrontcamera");
		}
		captureController = new CameraPreviewController(frontCamera);
		captureController.setUseEffects(false);
		// Both GL checks choose the GL renderer; only devices that pass neither get the no-op
		// renderer.
		if (DeviceCompat.isGlSupported(PowerCamApplication.getInstance())) {
			renderer = new PreviewGlRenderer();
		} else if (DeviceCompat.isGlCompatible(PowerCamApplication.getInstance())) {
			renderer = new PreviewGlRenderer();
		} else {
			renderer = new NoopPreviewRenderer();
		}
		previewView.setRenderer(renderer);
		// The same two-frame pool is the renderer's listener and the controller's frame listener,
		// so frames pass from the camera to the renderer through it.
		captureParams = new FramePool(2);
		overlay = new EffectConfig(0, false);
		renderer.setListener(captureParams);
		renderer.setSource(overlay);

		captureController.setFrameListener(captureParams);
		captureController.setPreviewViews(surfaceView, previewView);
		captureController.setCallbackHandler(handler);
		if (frontCamera) {
			previewRotation = Preferences.getInt(
					"front_preview_rotation", -1);
		} else {
			previewRotation = Preferences.getInt(
					"back_preview_rotation", -1);
		}
		// -1 means no rotation has been saved for this camera yet, for example after the settings
		// screen's recover option.
		if (previewRotation == -1) {
			previewRotation = DisplayUtil.getDisplayRotation(getWindowManager()
					.getDefaultDisplay());
		}

		resultPanel = new ResultPanel(this, R.style.timer_style, ResultPanel.OPERATION_SHOOT);
		resultPanel.setEventListener(this);

	}

	@Override
	protected void onDestroy() {
		// Only the most recent capture's temp file is left; each capture deletes the one before.
		if (photoPath != null)
			FileUtils.deleteFile(photoPath);
		// Recycles the last four thumbnails under the same lock the worker uses.
		synchronized (bitmaps) {
			for (Object bitmap : bitmaps) {
				Bitmap b = (Bitmap) bitmap;
				BitmapUtils.recycle(b);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Waits for any pending open before releasing, so a camera opened in the background is not
		// left open after pause.
		captureController.waitForOpenThread();
		captureController.setPaused(true);
		captureController.stopPreviewAndRelease();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening runs on a new thread to keep the main thread free; `surfaceCreated` starts the
		// same open, so both can run on a resume.
		new Thread("Resume Preview Thread") {
			@Override
			public void run() {
				captureController.setPaused(false);
				captureController.openCameraAsync(false);
			}
		}.start();
	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		new Thread("Resume Preview Thread") {
			@Override
			public void run() {
				captureController.setPaused(false);
				captureController.openCameraAsync(false);
			}
		}.start();
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	/**
	 * Read back in `onCreate` under the same key for this camera.
	 */
	@Override
	public void savePreviewRotation() {
		if (frontCamera) {
			Preferences.putInt("front_preview_rotation", previewRotation);
		} else {
			Preferences.putInt("back_preview_rotation", previewRotation);
		}
	}

	/**
	 * Stores the rotation under the camera's key and closes the screen.
	 */
	@Override
	public void savePhotoRotation(int rotation) {
		if (frontCamera) {
			Preferences.putInt("front_photo_rotation", rotation);
		} else {
			Preferences.putInt("back_photo_rotation", rotation);
		}
		finish();
	}

}
