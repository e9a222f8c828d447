/*
 * Runs a smile-triggered capture mode: the capture button starts or stops face detection on
 * preview frames, and once enough smiling faces have been reported the photo is taken. A
 * FaceDetectionController created in onCreateView reports through SmileResultRelay, which posts
 * MSG_FACES_DETECTED to the handler. handleMessage scales each face from camera-frame to view
 * pixels with the factors from updatePreviewScale. showFaces places one overlay per face and feeds
 * a three-slot tally of smiling faces. When the tally passes one, MSG_SMILE_DELAYED stops
 * detection and captures, first waiting if the focus handler is in state 1. Shots go through
 * ImageProcessManager before the base class shows them.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.FaceEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.util.FaceDetectionController;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.BitmapLayerView;
import com.cydalin.powerselfie.phototaker.view.RotateImageView;

public class SmileCaptureFragment extends BaseCaptureFragment {

	static final int MSG_SMILE_DELAYED = 2501;
	static final int MSG_HIDE_SENSITIVITY_STATUS = 2502;
	static final int MSG_FACES_DETECTED = 2503;

	/**
	 * Caps both the number of overlay views and the faces copied per report; extra faces are
	 * dropped.
	 */
	private static final int MAX_DETECTED_FACES = 16;

	// each detected face is stored as 5 ints
	private static final int FACE_DATA_STRIDE = 5;
	/**
	 * Offsets within a face's five-int slot: top, left, height, width, score.
	 */
	private static final int FD_TOP_INDEX = 0;
	private static final int FD_LEFT_INDEX = 1;
	private static final int FD_HEIGHT_INDEX = 2;
	private static final int FD_WIDTH_INDEX = 3;
	private static final int FD_SCORE_INDEX = 4;

	private final int SMILE_STATE_DELAY = 1000;
	
	private FaceDetectionController faceDetector;
	private SmileResultRelay faceListener;
	
	private RotateImageView sensitivityButton;
	/**
	 * Minimum score that counts as a smile: 1 or 3, toggled by the sensitivity button and stored
	 * in preferences. The lower value is labelled as high sensitivity.
	 */
	private int smileSensitivity;
	/**
	 * Reused buffer of view-space faces: MAX_DETECTED_FACES slots of FACE_DATA_STRIDE ints each.
	 */
	private int[] faceData;
	private FrameLayout overlayLayout;
	private BitmapLayerView[] faceViews;
	private Bitmap smileOffBitmap;
	private Bitmap smileOnBitmap;
	private LinearLayout controlsLayout;
	private TextView statusText;
	/**
	 * True between startDetection and stopDetection; both check it, so a repeated call does
	 * nothing.
	 */
	private boolean detecting;
	/**
	 * Set when a capture is due while the focus handler reports state 1; onFocusStateChanged then
	 * takes the shot.
	 */
	private boolean pendingShutter;
	private TextView modeLabel;
	
	/**
	 * Scale and crop offsets that map camera-frame face coordinates to view pixels, set by
	 * updatePreviewScale.
	 */
	private float offsetX, offsetY;
	private float previewScale;
	
	/**
	 * Smiling-face counts of the last three reports, written in a ring at bufferIndex.
	 */
	private final int[] smileBuffer = new int[3];
	private int bufferIndex = 0;
	
	/**
	 * The camera frame's width lies along the view's height, so src is the view turned sideways.
	 * The larger axis ratio is chosen so the frame covers the view, and the overflow on the other
	 * axis is split into the offsets. Example: view 1080x1800 and preview 1920x1080: 1920*1080 is
	 * not below 1080*1800, so previewScale = 1.0, dstWidth = 1920, offsetY = 60 and offsetX = 0.
	 * Nothing changes when the view has no size or there is no camera.
	 */
	private void updatePreviewScale() {
		if (getViewHeight() == 0 || getViewWidth() == 0)
			return;

		CameraManager cm = CameraManager.getInstance();
		if (cm != null) {
			CameraParameters params = cm.getParameters();
			if (params != null) {
				Size previewSize = params.getPreviewSize();
				int srcWidth = getViewHeight();
				int srcHeight = getViewWidth();
				int cameraWidth = previewSize.width;
				int cameraHeight = previewSize.height;
				int dstWidth = srcWidth;
				int dstHeight = srcHeight;
				if (cameraWidth * srcHeight < cameraHeight * srcWidth) {
					previewScale = 1.0f * srcWidth / cameraWidth;
					dstHeight = cameraHeight * srcWidth / cameraWidth;
				} else {
					previewScale = 1.0f * srcHeight / cameraHeight;
					dstWidth = cameraWidth * srcHeight / cameraHeight;
				}
				offsetY = (dstWidth - srcWidth) * 0.5f;
				offsetX = (dstHeight - srcHeight) * 0.5f;
			}
		}
	}
	
	private void clearSmileBuffer() {
		bufferIndex = 0;
		for(int i=0; i<smileBuffer.length; i++) {
			smileBuffer[i] = 0;
		}
	}
	
	/**
	 * Starts the detector on the frame pool, passing 1 for the front camera, and the current
	 * photoRotation. It resets the tally and decodes the two face bitmaps, which stopDetection
	 * recycles.
	 */
	private void startDetection() {
		if (!detecting) {
			boolean frontFacing = CameraManager.isFrontFacing();
			faceDetector.startDetection(framePool, frontFacing?1:0, photoRotation);
			faceDetector.setSensitivity(smileSensitivity);
			clearSmileBuffer();

			smileOffBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.smile_face_nosmile);
			smileOnBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.smile_face_havesmile);
			
			String str = context.getString(R.string.mode_smile);
			String hint = context.getString(R.string.smile_status);
			modeLabel.setText(String.format(hint, str));
			detecting = true;
		}
	}
	
	/**
	 * A face's top and left fields hold its centre: the overlay is offset by half its size, and
	 * left is mirrored against the view width. Example: width 1080, left 300 and face width 200
	 * give leftMargin 1080-300-100 = 680.
	 */
	private void showFaces(int faceCount, int[] faceData) {
		int previewWidth = getViewWidth();
		int hasSmileCount = 0;
		
		for (int i = 0; i < faceCount; i++) {
			int faceOffset = i * FACE_DATA_STRIDE;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) faceViews[i]
					.getLayoutParams();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.topMargin = faceData[faceOffset + FD_TOP_INDEX]
					- faceData[faceOffset + FD_HEIGHT_INDEX] / 2;
			params.leftMargin = previewWidth
					- faceData[faceOffset + FD_LEFT_INDEX]
					- faceData[faceOffset + FD_WIDTH_INDEX] / 2;
			params.height = faceData[faceOffset + FD_HEIGHT_INDEX];
			params.width = faceData[faceOffset + FD_WIDTH_INDEX];
			faceViews[i].setLayoutParams(params);
			faceViews[i].setVisibility(View.VISIBLE);
			// A score at or above smileSensitivity counts as smiling.
			if (faceData[faceOffset + FD_SCORE_INDEX] >= smileSensitivity) {
				faceViews[i].setContentBitmap(smileOnBitmap);
				hasSmileCount++;
			} else {
				faceViews[i].setContentBitmap(smileOffBitmap);
			}
		}
		// Overlays beyond faceCount are hidden, so a faceCount of 0 clears them all.
		for (int i = faceCount; i < faceViews.length; i++) {
			faceViews[i].setVisibility(View.GONE);
		}
		
		// The tally adds smiling faces, not frames. With three slots the shot fires once the sum
		// reaches 2, for example after reports of 0, 1 and 1 smiles, or after one report with two
		// smiling faces. Clearing the tally keeps the next reports from firing again at once.
		bufferIndex = (bufferIndex + 1) % smileBuffer.length;
		smileBuffer[bufferIndex] = hasSmileCount;
		int sum = 0;
		for(int i=0; i<smileBuffer.length; i++) {
			sum += smileBuffer[i];
		}
		
		// take the picture once smiles were seen in most recent frames
		if (sum > (smileBuffer.length / 2)) {
			clearSmileBuffer();
			handler.sendEmptyMessage(MSG_SMILE_DELAYED);
		}
	}
	
	/**
	 * Skips null and already recycled bitmaps.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	public static Fragment newInstance(CaptureModule module) {
		SmileCaptureFragment fragment = new SmileCaptureFragment();
		fragment.captureModule = module;
		return fragment;
	}

	/**
	 * immediate is true for a smile trigger: it captures now, or sets pendingShutter while the
	 * focus handler reports state 1. Otherwise the label returns to the plain status text.
	 * showFaces(0) hides the overlays and also writes a 0 into the tally.
	 */
	private void stopDetection(boolean immediate) {
		if (detecting) {
			recycleBitmap(smileOffBitmap);
			recycleBitmap(smileOnBitmap);
			smileOffBitmap = null;
			smileOnBitmap = null;
			showFaces(0, faceData);
			faceDetector.stopDetection();

			if (immediate) {
				if (focusHandler.getFocusState() == 1)
					pendingShutter = true;
				else
					startCapture();
			} else {
				String str = context.getResources().getString(R.string.smile_status);
				modeLabel.setText(str);
			}
			detecting = false;
		}
	}

	@Override
	public void onShutter() {
		super.onShutter();
	}
	
	/**
	 * Acts only on a deferred shot and takes it if the state is no longer 1; the flag is cleared
	 * on the first report, whatever state it brings.
	 */
	@Override
	public void onFocusStateChanged(int focusState) {
		if (pendingShutter) {
			pendingShutter = false;
			if (focusHandler.getFocusState() != 1) {
				startCapture();
			}
		}
	}
	
	@Override
	public void onPictureTaken(final byte[] data, CameraManager cm) {

		ImageItem item = buildParams();
		item.setListener(this);

		if (item.loadFromBytes(context, data, CameraManager.isFrontFacing())) {
			ImageProcessManager.getInstance().setCallback(this);
			ImageProcessManager.getInstance().enqueue(item);
		} else {
			stopCaptureFlow(true, false);
		}
	}

	// The shot goes to the preview screen once ImageProcessManager has processed it (the load
	// report only queues it), so the screen gets the file where processing left it.
	@Override
	public boolean onImageReady(ImageItem item, boolean success) {
		return success;
	}

	@Override
	public boolean onImageProcessed(ImageItem item, int result) {
		// Only a result of 1 counts as success for the base onImageReady.
		return super.onImageReady(item, result == 1);
	}
	
	@Override
	public void onCaptureFinished() {

		super.onCaptureFinished();
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		statusText = (TextView) rootView.findViewById(R.id.smile_status);
		modeLabel = (TextView) rootView.findViewById(R.id.smile_mode_label);
		
		sensitivityButton = (RotateImageView) rootView
				.findViewById(R.id.smile_sensitivity);
		sensitivityButton.setOnClickListener(this);
		
		controlsLayout = (LinearLayout) rootView.findViewById(R.id.smile_control);
		overlayLayout = (FrameLayout) rootView.findViewById(R.id.smile_overlay);
		// Creates all 16 overlay views up front, hidden, so showFaces only has to reposition them.
		faceViews = new BitmapLayerView[MAX_DETECTED_FACES];
		faceData = new int[MAX_DETECTED_FACES * FACE_DATA_STRIDE];
		for (int i = 0; i < faceViews.length; i++) {
			faceViews[i] = new BitmapLayerView(context);
			overlayLayout.addView(faceViews[i]);
			faceViews[i].setVisibility(View.GONE);
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)controlsLayout.getLayoutParams();
		// Lifts the controls 85 dp above the bottom.
		params.bottomMargin = DeviceUtils.dpToPx(80) + DeviceUtils.dpToPx(5);
		controlsLayout.setLayoutParams(params);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_HIDE_SENSITIVITY_STATUS:
			statusText.setVisibility(View.GONE);
			break;
		case MSG_FACES_DETECTED:
			int faceCount = msg.arg1;
			int[] data = (int[]) msg.obj;
			// Copies at most 16 faces and maps each into view pixels: position times previewScale
			// minus the crop offset, size times previewScale, score unchanged. Example: left 100
			// and top 200 with scale 1.5, offsetX 0 and offsetY 60 give left 150 and top 240.
			int numRects = Math.min(faceCount, faceData.length / FACE_DATA_STRIDE);
			for (int i = 0; i < numRects; i++) {
				int faceOffset = i * FACE_DATA_STRIDE;
				faceData[faceOffset + FD_LEFT_INDEX] = (int) (data[faceOffset
						+ FD_LEFT_INDEX]
						* previewScale - offsetX);
				faceData[faceOffset + FD_TOP_INDEX] = (int) (data[faceOffset
						+ FD_TOP_INDEX]
						* previewScale - offsetY);
				faceData[faceOffset + FD_WIDTH_INDEX] = (int) (data[faceOffset
						+ FD_WIDTH_INDEX]
						* previewScale);
				faceData[faceOffset + FD_HEIGHT_INDEX] = (int) (data[faceOffset
						+ FD_HEIGHT_INDEX]
						* previewScale);
				faceData[faceOffset + FD_SCORE_INDEX] = data[faceOffset
						+ FD_SCORE_INDEX];
			}
			showFaces(numRects, faceData);
			break;
		case MSG_SMILE_DELAYED:
			// Smile trigger: stop detecting and capture.
			stopDetection(true);
			break;
		default:
			super.handleMessage(msg);
		}
		return true;
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		updatePreviewScale();
	}
	
	@Override
	protected void requestCapture() {
		// The capture button toggles detection instead of shooting. Nothing happens until the
		// preview is ready, and detection starts only while the preview is not paused.
		if (previewController.isReady()) {
			if (detecting) {
				stopDetection(false);
			} else if (!previewController.isPaused()) {
				startDetection();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smile_sensitivity:
			// Toggles between 1 and 3, saves the value, and shows the matching label for
			// SMILE_STATE_DELAY ms.
			int value = smileSensitivity == 1 ? 3 : 1;
			Preferences.putInt("smile_detection_sensitivity",
					value);
			smileSensitivity = value;
			statusText.setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(MSG_HIDE_SENSITIVITY_STATUS,
					SMILE_STATE_DELAY);
			if (value == 1) {
				statusText.setText(context.getResources().getString(
						R.string.smile_sensitivity_high));
				sensitivityButton.setImageResource(R.drawable.smile_sensitive_2);
			} else {
				statusText.setText(context.getResources().getString(
						R.string.smile_sensitivity_low));
				sensitivityButton.setImageResource(R.drawable.smile_sensitive_1);
			}
			break;
		
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.smile_capture_layout, container,
				false);

		this.gestureHandler = new GestureHandler(previewSurface, this);
		
		// The detector is created and started with the view and released in onDestroy; the relay
		// is its listener.
		faceDetector = new FaceDetectionController(new FaceEngine());
		faceDetector.start();
		faceListener = new SmileResultRelay(this);
		faceDetector.addListener(faceListener);
		
		initViews();
		
		smileSensitivity = Preferences.getInt(
				"smile_detection_sensitivity",
				1);
		
		if (smileSensitivity == 1) {
			sensitivityButton.setImageResource(R.drawable.smile_sensitive_2);
		} else {
			sensitivityButton.setImageResource(R.drawable.smile_sensitive_1);
		}
		
		// Needs the view size; while that is 0, the factors wait for onRefresh.
		updatePreviewScale();
		
		String str = context.getResources().getString(R.string.smile_status);
		modeLabel.setText(str);

		// On entering this mode from another one with the back camera active and more than one
		// camera, switchCamera is called. Recording the mode afterwards keeps a re-entry from
		// switching again.
		int cameraCount = CameraManager.getCameraCount();
        if(cameraCount > 1 && !CameraManager.isFrontFacing()) {
            if (captureModule.getPreviousMode() != captureModule.getCaptureModeId()) {
                previewController.switchCamera(true, false);
            }
        }
		
		captureModule.setPreviousMode(captureModule.getCaptureModeId());
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the relay before releasing the detector.
		faceDetector.removeListener(faceListener);
		faceDetector.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stops detection without taking a photo.
		stopDetection(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int getType() {
		return 7;
	}

}
