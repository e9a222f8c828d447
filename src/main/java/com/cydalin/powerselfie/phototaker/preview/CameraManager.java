/*
 * Keeps at most one opened android.hardware.Camera behind a static instance. open finds the first
 * camera id with the requested facing, opens it, publishes the manager and only then builds its
 * CameraParameters; the many paired methods are aliases. Callers then set the surface,
 * orientation, buffers and listeners, start the preview, focus or take pictures, and finally
 * release. Every callback of this package is adapted from Camera's own and passes the manager
 * instead of the raw Camera.
 */
package com.cydalin.powerselfie.phototaker.preview;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

import java.io.IOException;

/**
 * The opened camera, over android.hardware.Camera. One camera is open at a time: getInstance and
 * getCamera return it until release, then null. Callbacks reach the listeners on the looper of
 * the thread that opened the camera (the main looper when that thread has none).
 */
public class CameraManager {
	/**
	 * volatile so that getInstance and getCamera on other threads see the latest open or release.
	 */
	private static volatile CameraManager instance;
	private static volatile boolean frontCamera;

	private final Camera camera;
	private final int cameraId;
	private CameraParameters parameters;
	private CaptureListener captureListener;
	/**
	 * Read at each takePicture call, so a change applies from the next picture on.
	 */
	private PictureCallback postCaptureCallback;

	private CameraManager(Camera camera, int cameraId) {
		this.camera = camera;
		this.cameraId = cameraId;
	}

	public static CameraManager getInstance() {
		return instance;
	}

	public static Camera getCamera() {
		CameraManager manager = instance;
		return manager != null ? manager.camera : null;
	}

	/**
	 * Whether the camera asked for last faces the user, also when it failed to open; it keeps its
	 * value after release.
	 */
	public static boolean isFrontCamera() {
		return frontCamera;
	}

	public static boolean isFrontFacing() {
		return isFrontCamera();
	}

	public static int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public static int getFrontCameraCount() {
		int count = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// One CameraInfo is refilled per id; with a back camera at id 0 and a front one at id 1,
		// the count is 1.
		for (int id = 0; id < getCameraCount(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				count++;
			}
		}
		return count;
	}

	public static boolean hasFrontCamera() {
		return getFrontCameraCount() > 0;
	}

	/**
	 * Whether any camera can be opened; switching to a missing front camera ends on the back one.
	 */
	public static boolean canSwitchCamera() {
		return getCameraCount() > 0;
	}

	/** Opens the front camera, or the back one on a phone without a front camera. */
	public static CameraManager openFront() {
		return open(hasFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public static CameraManager openFrontCamera() {
		return openFront();
	}

	public static CameraManager openBack() {
		return open(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public static CameraManager openBackCamera() {
		return openBack();
	}

	/**
	 * Opens the first camera with that facing. Throws CameraException when there is none or the
	 * camera refuses to open.
	 */
	private static synchronized CameraManager open(int facing) {
		frontCamera = facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The lowest matching id wins: with ids 0 back, 1 front and 2 front, a front request opens
		// id 1.
		for (int id = 0; id < getCameraCount(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				Camera camera;
				try {
					// Camera.open throws a RuntimeException when the camera is busy or cannot
					// connect; it is rethrown as CameraException with the cause kept.
					camera = Camera.open(id);
				} catch (RuntimeException e) {
					throw new CameraException(e);
				}
				// CameraParameters reads the camera through getCamera, so the instance comes first.
				instance = new CameraManager(camera, id);
				instance.parameters = CameraParameters.create();
				return instance;
			}
		}
		// Reached when no id has that facing, including on a device with no cameras.
		throw new CameraException("no camera with facing " + facing);
	}

	public CameraParameters getParameters() {
		return parameters;
	}

	public CameraParameters getCameraParameters() {
		return getParameters();
	}

	public CameraInfo getCameraInfo() {
		// A new object is made on each call and filled from the stored id, so callers may keep or
		// change it.
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			throw new CameraException(e);
		}
	}

	public void setDisplayOrientation(int degrees) {
		camera.setDisplayOrientation(degrees);
	}

	public void addCallbackBuffer(byte[] buffer) {
		camera.addCallbackBuffer(buffer);
	}

	/**
	 * Frames go to the listener through the buffers given to addCallbackBuffer, each buffer once;
	 * the listener hands a buffer back to get it filled again. null stops the frames.
	 */
	public void setCaptureListener(CaptureListener listener) {
		captureListener = listener;
		// The wrapper reads the field on every frame rather than the captured argument, so
		// clearing captureListener, as release does, stops delivery at once.
		camera.setPreviewCallbackWithBuffer(listener == null ? null : new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera c) {
				CaptureListener current = captureListener;
				if (current != null) {
					current.onPreviewFrame(data, CameraManager.this);
				}
			}
		});
	}

	public void setPreviewCallback(CaptureListener listener) {
		setCaptureListener(listener);
	}

	public void setCaptureCallback(CaptureListener listener) {
		setCaptureListener(listener);
	}

	/**
	 * Receives the postview image of the next pictures, when the camera makes one.
	 */
	public void setPostCaptureCallback(PictureCallback callback) {
		postCaptureCallback = callback;
	}

	/**
	 * Camera errors reach the listener as events (100: the camera service died).
	 */
	public void setEventListener(final CameraEventListener listener) {
		// null removes Camera's error callback; otherwise errors go to this listener.
		camera.setErrorCallback(listener == null ? null : new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera c) {
				listener.onCameraEvent(error, CameraManager.this);
			}
		});
	}

	public void setErrorCallback(CameraEventListener listener) {
		setEventListener(listener);
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	/**
	 * The camera stops its preview for the shot; the JPEG reaches jpeg. Throws when the preview
	 * is not running.
	 */
	public void takePicture(final ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
		// Camera receives shutter, raw, postview and jpeg in that order, and each null stage is
		// simply skipped.
		camera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				shutter.onShutter();
			}
		}, wrap(raw), wrap(postCaptureCallback), wrap(jpeg));
	}

	private Camera.PictureCallback wrap(final PictureCallback callback) {
		return callback == null ? null : new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				callback.onPictureTaken(data, CameraManager.this);
			}
		};
	}

	public void autoFocus(final AutoFocusCallback callback) {
		// callback must be non-null: the wrapper calls it without a check when focusing ends.
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera c) {
				callback.onAutoFocus(success, CameraManager.this);
			}
		});
	}

	public void cancelAutoFocus() {
		camera.cancelAutoFocus();
	}

	public void release() {
		// Cleared first so that a frame already queued finds no listener.
		captureListener = null;
		camera.release();
		// Only clears the static when it still points here, so releasing a manager that a later
		// open replaced leaves the newer one published.
		if (instance == this) {
			instance = null;
		}
	}

	public void close() {
		release();
	}
}
