/*
 * Implements a colour-pick capture mode. A circle over the camera preview marks a point, and a
 * handler loop samples the preview colour under that point every 100 ms, tints the circle with it
 * and passes the point and colour to effectConfig through focusData. Touches move the circle, and
 * sendFocusParams recomputes the point as percentages of the camera frame. The pause button locks
 * the colour, parks the circle on itself and stops the loop until it is pressed again. The mode
 * button switches effectConfig between two effect type ids. On capture, the colour and point
 * travel in the ImageItem from buildParams, which ImageProcessManager processes before the result
 * is shown.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.DecolorCircleView;
import com.cydalin.powerselfie.phototaker.view.ViewAnimationHelper;

public class DecolorCaptureFragment extends BaseCaptureFragment implements Handler.Callback {

	private static final int MSG_PAGE_ACTION_TIMEOUT = 2401;
	private static final int MSG_FOCUS_VIEW_UPDATE = 2402;

	private LinearLayout focusFrame;
	private RelativeLayout bottomLayout;

    /**
     * Handed to effectConfig.setParams. offsetX and offsetY get yPercent and xPercent, and satMin,
     * hueMax, hueMin and satMax get colorValues[0..3] (blue, green, red, luma).
     */
    protected EffectParams focusData;
    /**
     * Circle position as percentages of the camera frame; sendFocusParams sets it, and sampleColor
     * and buildParams read it.
     */
    private float xPercent, yPercent;

	/**
	 * Last circle centre in root-view pixels, set by placeFocusFrame, which uses the root's centre
	 * on a reset.
	 */
	private int focusX, focusY;
	/**
	 * Circle diameter in pixels, a tenth of the shorter view side. It stays 0 until the view has a
	 * size, and that 0 makes onRefresh set it up.
	 */
	private int circleSize;
	
	private int modeValue;
	private ImageView modeButton;
	private DecolorCircleView decolorCircle;
	private ImageView pauseButton;
	private ImageView loadingIcon;

    /**
     * Holds blue, green, red and luma, each 0..255; all are 0 until the first successful sample.
     */
    private int[] colorValues;
	/**
	 * True while the pause button is selected: the sampling loop is stopped, and touches no longer
	 * move the circle or change the point.
	 */
	private boolean manualMode;
	private int viewWidth, viewHeight;

    /**
     * Moves the circle onto the pause button's centre, taken from the button's on-screen location.
     * The pause click sets manualMode first, so placeFocusFrame does not recompute the focus
     * percentages for this position.
     */
    private void centerOnPauseButton() {
		int[] coord = new int[2];
		pauseButton.getLocationOnScreen(coord);
		int viewX = coord[0];
		int viewY = coord[1];
		placeFocusFrame(viewX + pauseButton.getWidth() / 2,
				viewY + pauseButton.getHeight() / 2, circleSize, circleSize,
				false);
	}

	/**
	 * Reads the preview colour under the circle from the latest frame copy (NV21) into
	 * colorValues: blue, green, red and the luma. The focus percentages are those of
	 * sendFocusParams, where yPercent runs along the camera frame's width and xPercent along its
	 * height. The front camera's preview shows its frames mirrored along their width. False
	 * while there is no frame.
	 */
	private boolean sampleColor() {
		Frame frame = framePool != null ? framePool.copyFrame() : null;
		if (frame == null || frame.data == null || frame.width == 0 || frame.height == 0) {
			return false;
		}
		// Both coordinates are clamped into the frame, so a point off the preview samples the
		// nearest edge pixel. Example: yPercent 25 on a 640-wide frame gives x 160 for the back
		// camera and (100-25)*640/100 = 480 for the front camera.
		int x = Math.max(0, Math.min(frame.width - 1,
				(int) ((CameraManager.isFrontFacing() ? 100 - yPercent : yPercent) * frame.width / 100)));
		int y = Math.max(0, Math.min(frame.height - 1, (int) (xPercent * frame.height / 100)));
		byte[] nv21 = frame.data.array();
		int luma = nv21[y * frame.width + x] & 0xff;
		// NV21 stores the full-size Y plane first, then one interleaved V,U pair per 2x2 block.
		// Example on 640x480 at (320,240): the luma index is 240*640+320 = 153920 and the pair
		// index is 307200 + 120*640 + 160*2 = 384320.
		int uv = frame.width * frame.height + (y / 2) * frame.width + (x / 2) * 2;
		// Returns false when the buffer is shorter than a full NV21 frame of the reported size,
		// instead of reading past its end.
		if (uv + 1 >= nv21.length) {
			return false;
		}
		// Chroma is stored offset by 128, and V comes first in each NV21 pair.
		int v = (nv21[uv] & 0xff) - 128;
		int u = (nv21[uv + 1] & 0xff) - 128;
		// Full-range BT.601 YUV to RGB conversion; clampColor rounds each result and limits it to
		// 0..255.
		colorValues[0] = clampColor(luma + 1.772f * u);
		colorValues[1] = clampColor(luma - 0.344f * u - 0.714f * v);
		colorValues[2] = clampColor(luma + 1.402f * v);
		colorValues[3] = luma;
		return true;
	}

	/**
	 * Rounds to the nearest int, then limits the result to 0..255; for example, 270.4 gives 255
	 * and -3.2 gives 0.
	 */
	private static int clampColor(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}

	/**
	 * Restarts the loading icon as an endless one-second linear spin about its centre; clearing
	 * first drops any running animation.
	 */
	private void startRotation() {
		loadingIcon.clearAnimation();
		RotateAnimation animation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		animation.setInterpolator(getActivity(),
				android.R.anim.linear_interpolator);
		loadingIcon.startAnimation(animation);
	}

	/**
	 * Turns a root-view point into percentages of the camera frame, stores them with the current
	 * colour in focusData and pushes that to effectConfig. It does nothing when there is no camera
	 * instance or no parameters.
	 */
	private void sendFocusParams(int focusX, int focusY) {
		CameraManager cm = CameraManager.getInstance();
		if (cm != null) {
			CameraParameters params = cm.getParameters();
			if (params != null) {

				// The point is in the root's pixels; the preview view may sit lower than the root's top.
				focusX = previewSurface.getRight() - focusX;
				focusY = focusY - previewSurface.getTop();
				int height = previewSurface.getHeight();
				int width = previewSurface.getWidth();

				// The camera frame's width lies along the view's height. The frame is scaled to
				// cover the view at its own aspect, and the overflow is split equally on both
				// sides. focusX is already mirrored, so 270 px from the left of a 1080-wide
				// preview becomes 810. Example: view 1080x1800 and preview 1920x1080: 1920*1080 is
				// not below 1080*1800, so realHeight = 1920, offsetX = 60 and offsetY = 0. A
				// focusY of 900 then gives yPercent (60+900)*100/1920 = 50, and xPercent is
				// 810*100/1080 = 75.
				Size previewSize = params.getPreviewSize();
				int cameraWidth = previewSize.width;
				int cameraHeight = previewSize.height;
				int realWidth = width;
				int realHeight = height;
				int offsetX = 0;
				int offsetY = 0;
				if (cameraWidth * width < cameraHeight * height) {
					realWidth = cameraHeight * height / cameraWidth;
				} else {
					realHeight = cameraWidth * width / cameraHeight;
				}

				offsetX = (realHeight - height) / 2;
				offsetY = (realWidth - width) / 2;

				DecolorCaptureFragment.this.yPercent = (offsetX + focusY) * 100f / realHeight;
				DecolorCaptureFragment.this.xPercent = (offsetY + focusX) * 100f
						/ realWidth;
				DecolorCaptureFragment.this.focusData.offsetX = DecolorCaptureFragment.this.yPercent;
                DecolorCaptureFragment.this.focusData.offsetY = DecolorCaptureFragment.this.xPercent;
                // The colour is whatever the last successful sample left, so moving the circle
                // sends the old colour until the loop samples again.
                DecolorCaptureFragment.this.focusData.satMin = colorValues[0];
                DecolorCaptureFragment.this.focusData.hueMax = colorValues[1];
                DecolorCaptureFragment.this.focusData.hueMin = colorValues[2];
                DecolorCaptureFragment.this.focusData.satMax = colorValues[3];

                DecolorCaptureFragment.this.effectConfig
						.setParams(focusData);
			}
		}
	}

	/**
	 * Sizes the circle and centres it on (focusX, focusY). When reset is true it is centred in its
	 * parent instead, the given point is ignored and the stored centre becomes the root's middle.
	 * Example: circleSize 108 at (540, 900) gives margins 486 and 846.
	 */
	private void placeFocusFrame(int focusX, int focusY, int dimensionX,
			int dimensionY, boolean reset) {
		if (!reset) {
			this.focusX = focusX;
			this.focusY = focusY;
		} else {
			this.focusX = rootView.getWidth() / 2;
			this.focusY = rootView.getHeight() / 2;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dimensionX, dimensionY);
		if (params != null) {
			if (!reset) {
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.leftMargin = focusX - dimensionX / 2;
				params.topMargin = focusY - dimensionY / 2;
			} else {
				params.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL;
			}
			params.width = dimensionX;
			params.height = dimensionY;
			focusFrame.setLayoutParams(params);
		}
		// Skipped while the colour is locked, so parking the circle on the pause button leaves the
		// locked point in focusData.
		if (!manualMode) {
			sendFocusParams(this.focusX, this.focusY);
		}
	}
	
	/**
	 * Pushes the stored percentages and colorValues again without recomputing them from the
	 * circle's position.
	 */
	private void sendColorParams(int[] colors) {
		DecolorCaptureFragment.this.focusData.offsetX = DecolorCaptureFragment.this.yPercent;
        DecolorCaptureFragment.this.focusData.offsetY = DecolorCaptureFragment.this.xPercent;
        DecolorCaptureFragment.this.focusData.satMin = colorValues[0];
        DecolorCaptureFragment.this.focusData.hueMax = colorValues[1];
        DecolorCaptureFragment.this.focusData.hueMin = colorValues[2];
        DecolorCaptureFragment.this.focusData.satMax = colorValues[3];
		
        DecolorCaptureFragment.this.effectConfig
                .setParams(focusData);
	}

	/**
	 * The module is set on the instance directly, not through fragment arguments.
	 */
	public static Fragment newInstance(CaptureModule module) {
		DecolorCaptureFragment fragment = new DecolorCaptureFragment();
		fragment.captureModule = module;
		return fragment;
	}
	
	/**
	 * Stores the values joined by commas; for example, {30, 120, 200, 110} becomes
	 * "30,120,200,110". A null array leaves the preference unchanged.
	 */
	private void saveColors(int[] colors) {
		if ( colors != null ) {
			String str = "";
			for (int i = 0; i < colors.length; i++) {
				 str += colors[i];
				 if (i < colors.length - 1) {
					 str += ",";
				 }
			}
			Preferences.putString("key_tmp_decolor", str);
		}
	}

	/**
	 * Hides the circle and stops the spinner for the shot; stopCaptureFlow shows them again.
	 */
	@Override
	public void onShutter() {
		super.onShutter();
		focusFrame.setVisibility(View.GONE);
		loadingIcon.clearAnimation();
	}

	@Override
	public void onPictureTaken(final byte[] data, CameraManager cm) {

		ImageItem item = buildParams();
		item.setListener(this);

		if (item.loadFromBytes(context, data,
				CameraManager.isFrontFacing())) {

			ImageProcessManager.getInstance().setCallback(this);
			ImageProcessManager.getInstance()
					.enqueue(item);
			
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
		// Only a result of 1 counts as success when the item is handed to the base onImageReady.
		return super.onImageReady(item, result == 1);
	}

	@Override
	public void rotateAllIcons(int previewScale, int previewOffset,
			int duration) {
		super.rotateAllIcons(previewScale, previewOffset, duration);
		// Icons turn by the opposite angles, 360 minus each given value.
		int scaleAngle = 360 - previewScale;
		int offsetAngle = 360 - previewOffset;
		ViewAnimationHelper.rotateView(modeButton, scaleAngle, offsetAngle,
				duration);
		ViewAnimationHelper.rotateView(pauseButton, scaleAngle, offsetAngle,
				duration);
	}
	
	/**
	 * Double taps and flings are not handled in this mode.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent stop, float xSpeed,
			float ySpeed, View v) {

		return false;
	}
	
	@Override
	protected void stopCaptureFlow(boolean started, boolean smooth) {
		// Once the base ends the flow, the circle comes back and the spinner restarts, undoing
		// onShutter.
		super.stopCaptureFlow(started, smooth);
		focusFrame.setVisibility(View.VISIBLE);

		startRotation();
	}

	@Override
	public boolean onSingleTap(MotionEvent event, View v) {
		// A tap on the preview clears the state listener and hides the exposure bar.
		if (v == previewSurface) {
			setStateListener(null);
            showExposureBar(false);
		}
		return false;
	}

	@Override
	public void onCaptureFinished() {

		super.onCaptureFinished();
	}

	@Override
	public boolean onTouch(final MotionEvent ev, View v) {

		// Event coordinates are relative to the preview, so its left and top are added to get the
		// root-view pixels that placeFocusFrame and sendFocusParams expect. Every path returns
		// false.
		if (v == previewSurface) {

			setStateListener(null);

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!manualMode) {
					placeFocusFrame((int) ev.getX() + previewSurface.getLeft(),
							(int) ev.getY() + previewSurface.getTop(), circleSize,
							circleSize, false);

					// While pressed, the circle grows to twice its size in 100 ms; on release it
					// shrinks back over 500 ms.
					ViewAnimationHelper.scaleView(focusFrame, 1, 2, 1, 2, 100);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!manualMode) {
					placeFocusFrame((int) ev.getX() + previewSurface.getLeft(),
							(int) ev.getY() + previewSurface.getTop(), circleSize,
							circleSize, false);
					rootView.invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:

				int focusX = (int) ev.getX();
				int focusY = (int) ev.getY();
							
				if (!manualMode) {
					ViewAnimationHelper.scaleView(focusFrame, 2, 1, 2, 1, 500);
				}

				return false;
			}
		}
		return false;
	}

	@Override
	protected void initViews() {
		super.initViews();

		bottomLayout = (RelativeLayout) rootView.findViewById(R.id.r2);

		modeButton = (ImageView) rootView.findViewById(R.id.r2_mode);
		modeButton.setOnClickListener(this);

		decolorCircle = (DecolorCircleView) rootView
				.findViewById(R.id.decolor_circle);

		pauseButton = (ImageView) rootView.findViewById(R.id.r2_pause);
		pauseButton.setOnClickListener(this);

		focusFrame = (LinearLayout) rootView.findViewById(R.id.focus_frame);
		loadingIcon = (ImageView) rootView.findViewById(R.id.loading_icon);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomLayout
				.getLayoutParams();
		// Lifts the bottom controls 85 dp above the parent's bottom edge.
		lp.bottomMargin = DeviceUtils.dpToPx(80) + DeviceUtils.dpToPx(5);
		bottomLayout.setLayoutParams(lp);

		viewWidth = getViewWidth();
		viewHeight = getViewHeight();

		// Without a measured size, circle setup is left to onRefresh, which sees circleSize still
		// 0. Example: a 1080x1920 view gives circleSize 108.
		if (viewWidth != 0 && viewHeight != 0) {
			circleSize = Math.min(viewWidth, viewHeight) / 10;
			placeFocusFrame(0, 0, circleSize, circleSize, true);
			startRotation();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PAGE_ACTION_TIMEOUT:
			// The circle is tinted even when sampling fails, using the last colour, which is
			// translucent black before any sample. The message reposts itself every 100 ms until
			// manualMode is set, and the pause click also removes the pending one.
			if (sampleColor()) {
				sendColorParams(colorValues);
			}
			
			// sampled color packed as ARGB with a fixed alpha
			int color = colorValues[0] | colorValues[1] << 8 | colorValues[2] << 16 | 0xaa000000;
			decolorCircle.setColor(color);
			if ( !manualMode )
				handler.sendEmptyMessageDelayed(MSG_PAGE_ACTION_TIMEOUT, 100);
			break;
			
		case MSG_FOCUS_VIEW_UPDATE:
			// Re-parks the circle on the pause button and repaints it with the stored colour,
			// without sampling.
			centerOnPauseButton();
			int circleColor = colorValues[0] | colorValues[1] << 8 | colorValues[2] << 16 | 0xaa000000;
			decolorCircle.setColor(circleColor);
			break;
			
		default:
			super.handleMessage(msg);
		}
		// Returns true for every message, including the ones passed to the base.
		return true;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		viewWidth = getViewWidth();
		viewHeight = getViewHeight();

		// Recomputes the circle when it has no size yet or the preview size changed, then
		// recentres it and restarts the spinner.
		if (circleSize == 0 || checkPreviewSizeChanged() ) {
			circleSize = Math.min(viewWidth, viewHeight) / 10;
			placeFocusFrame(0, 0, circleSize, circleSize, true);
			startRotation();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.r2_mode:
			// Selected gives effect type 75, unselected gives 63. The current point and colour are
			// pushed again right after the type change.
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				modeValue = 75;
			} else {
				modeValue = 63;
			}
			effectConfig.setEffectTypeId(modeValue);
			
			if (manualMode) {
				sendColorParams(colorValues);
			}else{
				sendFocusParams(focusX, focusY);
			}
			
			break;


		case R.id.r2_pause:
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				// manualMode is set before centerOnPauseButton, so the move does not overwrite the
				// locked point; the locked colour is also saved to preferences.
				manualMode = true;
				sendColorParams(colorValues);
				saveColors(colorValues);
				centerOnPauseButton();
				handler.removeMessages(MSG_PAGE_ACTION_TIMEOUT);
			} else {
				// Unlocking recentres the circle, recomputes the point and restarts sampling at
				// once.
				manualMode = false;
				placeFocusFrame(0, 0, circleSize, circleSize, true);
				handler.sendEmptyMessage(MSG_PAGE_ACTION_TIMEOUT);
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
		rootView = inflater.inflate(R.layout.decolor_capture_layout, container,
				false);

		this.gestureHandler = new GestureHandler(previewSurface, this);
		
		// colorValues and focusData must exist before initViews, because initViews can reach
		// sendFocusParams through placeFocusFrame, which reads both.
		colorValues = new int[4];
		manualMode = false;
		modeValue = 63;
		
		focusData = new EffectParams();
		initViews();
		
		effectConfig.setEffectTypeId(modeValue);
		
		// The first sample comes one second after creation; until then focusData holds the point
		// with all-zero colours.
		if (!manualMode) {
			sendFocusParams(focusX, focusY);
			handler.sendEmptyMessageDelayed(
					DecolorCaptureFragment.MSG_PAGE_ACTION_TIMEOUT, 1000);
		} else {
			sendColorParams(colorValues);
			handler.removeMessages(DecolorCaptureFragment.MSG_PAGE_ACTION_TIMEOUT);
		}
		
		if (modeValue == 75) {
			modeButton.setSelected(true);
		} else {
			modeButton.setSelected(false);
		}
		
		captureModule.setPreviousMode(captureModule.getCaptureModeId());
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the spinner and drops both pending messages so nothing runs against the paused
		// view; onResume restarts them.
		loadingIcon.clearAnimation();
		handler.removeMessages(MSG_PAGE_ACTION_TIMEOUT);
		handler.removeMessages(MSG_FOCUS_VIEW_UPDATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause stopped the sampling loop and the rotation; the loop runs again unless the
		// colour is locked.
		if (!manualMode && !handler.hasMessages(MSG_PAGE_ACTION_TIMEOUT)) {
			handler.sendEmptyMessage(MSG_PAGE_ACTION_TIMEOUT);
		}
		startRotation();
	}

	@Override
	protected ImageItem buildParams() {
		// Flags come from preferences with the defaults shown; effectId is 1 for the front camera
		// and 0 otherwise.
		boolean saveOriginal = Preferences.getBoolean("save_original_photo", true);
		boolean skipEdit = Preferences.getBoolean("preview", false);
		boolean isLocked = Preferences.getBoolean("time_stamp", false);
		
		ImageItem item = ImageItem.newInstance();
		
		item.effectId = CameraManager.isFrontFacing() ? 1 : 0;
		item.rotation = updatePhotoRotation();
		item.angle = this.deviceRotation;
		item.skipEdit = skipEdit;
		item.locked = isLocked;
		item.setPersist(saveOriginal);
		// cropRect carries colorValues (blue, green, red, luma), and focusX/focusY get
		// yPercent/xPercent, the same pairing as in focusData.
		item.cropRect = new int[4];
		item.cropRect[0] = colorValues[0];
		item.cropRect[1] = colorValues[1];
		item.cropRect[2] = colorValues[2];
		item.cropRect[3] = colorValues[3];
		item.focusX = this.yPercent;
		item.focusY = this.xPercent;
		item.effectType = this.effectConfig.effectTypeId;
		
		return item;
	}

	@Override
	public int getType() {
		return 2;
	}

}
