/*
 * Stand-in for the camera device behind android.hardware.Camera, building on Robolectric's
 * ShadowCamera (which opens the cameras registered with addCameraInfo but sends no preview frames
 * and an empty picture). After startPreview it delivers NV21 frames (about 30 a second) of a
 * plain scene at the parameters' preview size to the preview callback, through the callback
 * buffers when they are used (a frame with no free buffer is dropped), on the looper of the
 * thread that opened the camera (the main looper when that thread has none). autoFocus is
 * answered there a little later: success while the preview runs. takePicture stops the preview,
 * calls the shutter callback and hands the picture callback a real JPEG of the scene at the
 * parameters' picture size.
 *
 * The scene: four coloured quadrants (red, green / blue, yellow) and in the middle a
 * skin-coloured face with a white smile (no smile after setSmiling(false)).
 */
package com.cydalin.powerselfie.shadows;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	public static final int FRAME_INTERVAL_MS = 33;
	public static final int FOCUS_DELAY_MS = 200;

	private static final Map<String, String> parameterOverrides = new HashMap<String, String>();
	private static volatile boolean smiling = true;

	@RealObject
	private Camera camera;
	private Handler handler;
	private Camera.PreviewCallback callback;
	private boolean withBuffers;
	private final ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();
	private boolean overridesApplied;

	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			if (isPreviewing()) {
				deliverFrame();
				// A new frame follows every 33 ms whatever preview frame rate the parameters set,
				// unlike android.hardware.Camera, whose frame rate follows the preview fps range.
				handler().postDelayed(this, FRAME_INTERVAL_MS);
			}
		}
	};

	/** Registers a back camera (id 0, orientation 90) and a front camera (id 1, orientation 270). */
	public static void addStandInCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		addCameraInfo(1, front);
	}

	/** A parameter value that each camera opened from now on reports (e.g. picture-size-values). */
	public static void overrideParameter(String key, String value) {
		parameterOverrides.put(key, value);
	}

	/** Whether the face in the scene smiles (it does unless told otherwise). */
	public static synchronized void setSmiling(boolean smile) {
		smiling = smile;
		cachedFrame = null;
	}

	@Resetter
	public static void reset() {
		setSmiling(true);
		parameterOverrides.clear();
		clearCameraInfo();
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		ShadowCameraDevice shadow = Shadow.extract(camera);
		Looper looper = Looper.myLooper();
		shadow.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		return camera;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!overridesApplied) {
			overridesApplied = true;
			for (Map.Entry<String, String> entry : parameterOverrides.entrySet()) {
				parameters.set(entry.getKey(), entry.getValue());
			}
		}
		return parameters;
	}

	@Implementation
	@Override
	protected void setPreviewCallback(Camera.PreviewCallback cb) {
		super.setPreviewCallback(cb);
		setCallback(cb, false);
	}

	@Implementation
	@Override
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
		super.setPreviewCallbackWithBuffer(cb);
		setCallback(cb, true);
	}

	private synchronized void setCallback(Camera.PreviewCallback cb, boolean buffered) {
		callback = cb;
		withBuffers = buffered;
		if (!buffered) {
			buffers.clear();
		}
	}

	@Implementation
	@Override
	protected synchronized void addCallbackBuffer(byte[] callbackBuffer) {
		if (callbackBuffer != null) {
			buffers.add(callbackBuffer);
		}
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		handler().removeCallbacks(frameTask);
		handler().postDelayed(frameTask, FRAME_INTERVAL_MS);
	}

	@Implementation
	@Override
	protected void stopPreview() {
		super.stopPreview();
		handler().removeCallbacks(frameTask);
	}

	@Implementation
	@Override
	protected void release() {
		stopPreview();
		super.release();
	}

	private Handler handler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	private void deliverFrame() {
		Camera.PreviewCallback cb;
		byte[] data;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is always NV21 here, even after setPreviewFormat chose another format such as
		// YV12, which android.hardware.Camera would then send instead.
		byte[] frame = sceneNv21(size.width, size.height);
		synchronized (this) {
			cb = callback;
			if (cb == null) {
				return;
			}
			if (withBuffers) {
				data = buffers.poll();
				if (data == null) {
					return;
				}
				// A buffer shorter than the frame gets only the frame's first bytes in this stub;
				// android.hardware.Camera instead passes null to the callback and drops that
				// buffer from the queue.
				System.arraycopy(frame, 0, data, 0, Math.min(data.length, frame.length));
			} else {
				data = frame.clone();
			}
		}
		cb.onPreviewFrame(data, camera);
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
		super.autoFocus(autoFocusCallback);
		handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hasRequestedAutoFocus()) {
					// Focus succeeds whenever the preview runs here, whereas a real camera can
					// report failure.
					invokeAutoFocusCallback(isPreviewing(), camera);
				}
			}
		}, FOCUS_DELAY_MS);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		takePicture(shutter, raw, null, jpeg);
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPictureSize();
		String quality = parameters.get("jpeg-quality");
		// The rotation parameter is not applied to this JPEG, while android.hardware.Camera either
		// turns the picture or sets its EXIF orientation according to it.
		final byte[] picture = sceneJpeg(size.width, size.height, quality != null ? Integer.parseInt(quality) : 90);
		stopPreview();
		handler().post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, camera);
				}
				if (postview != null) {
					postview.onPictureTaken(null, camera);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(picture, camera);
				}
			}
		});
	}

	/** The colour of the scene at (x, y) of a width x height picture. */
	public static int sceneColor(int x, int y, int width, int height) {
		float cx = width / 2f, cy = height / 2f;
		float rx = width * 0.16f, ry = height * 0.26f;
		float dx = (x - cx) / rx, dy = (y - cy) / ry;
		if (dx * dx + dy * dy <= 1) {
			if (smiling && Math.abs(dx) < 0.5f && dy > 0.35f && dy < 0.55f) {
				return 0xffffffff;
			}
			return 0xffe0ac69;
		}
		if (y < cy) {
			return x < cx ? 0xffc82828 : 0xff28a03c;
		}
		return x < cx ? 0xff283cc8 : 0xffdcc828;
	}

	private static byte[] cachedFrame;
	private static int cachedWidth;
	private static int cachedHeight;

	/** The scene as one NV21 frame: the luma plane, then V,U for each 2x2 block. */
	public static synchronized byte[] sceneNv21(int width, int height) {
		int frameSize = width * height;
		if (cachedFrame != null && cachedWidth == width && cachedHeight == height) {
			return cachedFrame;
		}
		byte[] data = new byte[frameSize + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = sceneColor(x, y, width, height);
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				data[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					int i = frameSize + (y >> 1) * 2 * ((width + 1) / 2) + x;
					data[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					data[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		cachedFrame = data;
		cachedWidth = width;
		cachedHeight = height;
		return data;
	}

	/** The scene as a JPEG of width x height. */
	public static byte[] sceneJpeg(int width, int height, int quality) {
		int[] colors = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				colors[y * width + x] = sceneColor(x, y, width, height);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}
}
