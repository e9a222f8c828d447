/*
 * Runs the panorama capture mode: requestCapture starts a sweep in PanoramaController, and the
 * engine's callbacks for frame status, end of capture and assembly are each packed into a Message
 * for handler and acted on in handleMessage. captureState ties the steps together: 0 is idle, 1 is
 * sweeping (set by startSweep), 2 is stitching (set by finishCapture), and handleResult returns it
 * to 0. During a sweep, a guide bar matching the screen angle shows an arrow that the engine's
 * rate moves along. The finished file is queued to ImageProcessManager with an ImageItem built
 * from preferences.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.powerselfie.PowerCamApplication;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.PanoramaEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.util.PanoramaCallback;
import com.cydalin.powerselfie.phototaker.capturemodule.util.PanoramaController;
import com.cydalin.powerselfie.phototaker.capturemodule.util.PanoramaListener;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.RotateTextView;
import com.cydalin.powerselfie.sensor.OrientationSensor;

public class PanoramaCaptureFragment extends BaseCaptureFragment implements
        PanoramaListener, PanoramaCallback {
    private RotateTextView angleText;
    private PanoramaController panoramaController;
    private int captureState;
    /**
     * Last guide status accepted by handleStatus. It starts at 0, becomes 240 when the engine
     * reports rate 1 at status 240, and becomes 242 on the first 242 status after that.
     */
    private int pendingStatus;
    /**
     * Time of the last request that passed the one-second debounce in requestCapture.
     */
    private long lastTickTime = 0;
    /**
     * Orientation code read from the sensor in adjustOrientation; buildSettings stores it as the
     * ImageItem's effectType.
     */
    private int orientation;

    private FrameLayout horizontalGuide;
    private FrameLayout verticalGuide;
    private ImageView horizontalIndicator;
    private ImageView verticalIndicator;
    private CameraSession session;
    /**
     * Set when a capture request arrives while the focus state is 1; onFocusStateChanged consumes
     * it.
     */
    private boolean pendingCapture;
    private final OrientationSensor orientationSensor = PowerCamApplication.getInstance()
            .getOrientationSensor();
    /** The device rotation the sweep's guide follows, kept with each rotation. */
    private int angle;

    /**
     * Sets zoom to 0 on the CameraManager parameters only when a manager and parameters exist and
     * zoom is supported; called when the view is created and when the preview stops.
     */
    private void resetZoom() {
        if (CameraManager.getInstance() != null) {
            CameraParameters parameters = CameraManager.getInstance().getParameters();
            if (parameters != null) {

                if (parameters.isZoomSupported()) {
                    parameters.setZoom(0);

                }
            }
        }
    }

    @Override
    public int getType() {
        // This mode reports type 1 to the base fragment.
        return 1;
    }

    @Override
    protected boolean isTouchEnabled() {
        // Touch is off in this mode, and every gesture callback below also returns false.
        return false;
    }

    /**
     * Stops an active sweep: plays the end sound unless "silent" is set, clears the hint, hides
     * both guides and asks the controller to finish with this as the callback. captureState is not
     * changed here; it changes only in startSweep, finishCapture and handleResult.
     */
    private void resetCapture() {
        if (!Preferences.getBoolean("silent", false)) {
            DeviceUtils.playSound(R.raw.take_video_end);
        }
        angleText.setText("");
        horizontalGuide.setVisibility(View.GONE);
        verticalGuide.setVisibility(View.GONE);
        panoramaController.finishCapture(this);
    }

    @Override
    public void requestCapture() {
        long currentTime = System.currentTimeMillis();
        // Requests less than 1000 ms after the last accepted one are dropped. With lastTickTime
        // 5000, a tap at 5600 returns here because 6000 > 5600, while a tap at 6000 goes through.
        if (lastTickTime + 1000 > currentTime) {
            return;
        }

        // The time is recorded before the remaining checks, so a request refused below for
        // readiness or storage still restarts the one-second window.
        lastTickTime = currentTime;
        // Any non-idle state, sweeping or stitching, turns the request into a stop.
        if (captureState != 0) {
            resetCapture();
            return;
        }

        if (!previewController.isReady() || !hasEnoughStorage()) {
            return;
        }

        // While the focus handler reports state 1, the start is deferred: the hint is cleared,
        // pendingCapture is set, and onFocusStateChanged retries.
        if (focusHandler.getFocusState() == 1) {
            angleText.setText(R.string.common_none_content);
            pendingCapture = true;
            return;
        }

        tryCapture();
    }

    @Override
    public void onFocusStateChanged(int result) {
        // A deferred request is handled once only: the flag is cleared before the check, so if the
        // focus state is still 1 the request is dropped rather than retried.
        if (pendingCapture) {
            pendingCapture = false;
            if (focusHandler.getFocusState() != 1) {
                tryCapture();
            }
        }
    }

    /**
     * Reads the sensor orientation into the field. For device rotations 90 and 270 it swaps 19
     * with 20 and 22 with 23 (for example, 20 becomes 19); other codes and other rotations pass
     * through unchanged.
     */
    private void adjustOrientation() {
        orientation = orientationSensor.getOrientation();
        // In portrait rotations the left/right and up/down directions are swapped
        if (deviceRotation == 90 || deviceRotation == 270) {
            switch (orientation) {
                case 20:
                    orientation = 19;
                    break;
                case 19:
                    orientation = 20;
                    break;
                case 22:
                    orientation = 23;
                    break;
                case 23:
                    orientation = 22;
                    break;
            }
        }
    }

    /**
     * Starts a sweep in this order: shows the guide for the current angle, plays the start sound
     * unless silent, sets the arrow image, fixes the orientation, then starts the engine with the
     * effect type, a mirror flag of 1 for the front camera, and the device rotation. captureState
     * becomes 1 only after start; until then handleStatus ignores frames.
     */
    private void startSweep() {
        setGuideVisibility(angle);
        if (!Preferences.getBoolean("silent", false)) {
            DeviceUtils.playSound(R.raw.take_video_start);
        }
        angleText.setText(R.string.common_none_content);
        updateIndicator(angle, 242);

        adjustOrientation();

        boolean isMirror = (CameraManager.isFrontCamera());
        panoramaController
                .start(effectTypeId, isMirror ? 1 : 0, deviceRotation, this);
        captureState = 1;
    }

    private void tryCapture() {
        // The indicator goes back to the start of the guide (rate 1) before any check, so this
        // happens even when the preview is not ready.
        layoutGuide(angle, false, 1);

        if (!previewController.isReady()) {
            return;
        }

        // A deferred call from onFocusStateChanged arrives later than the check in requestCapture,
        // so the state is checked again here; a non-idle state stops instead of starting.
        if (captureState != 0) {
            resetCapture();
        } else {
            startSweep();
        }
    }

    /**
     * Clears the hint and puts the arrow back at the start of its guide; used when the view is
     * created and after a result that is not queued.
     */
    private void showReady() {
        angleText.setText(R.string.common_none_content);
        layoutGuide(angle, false, 1);
    }

    /** The engine is stitching: the busy indicator shows until the result is handled. */
    private void completeCapture() {
        showLoading();
    }

    /** The sweep's result is handled (saved or refused): the screen is usable again. */
    private void cleanupCapture() {
        hideLoading();
    }

    /**
     * State 2 keeps the capture counted as active while stitching, so a stop message or another
     * requestCapture during it calls resetCapture.
     */
    private void finishCapture() {
        captureState = 2;
        completeCapture();
    }

    /**
     * The session is kept only in this field; onCreateView reads it to choose and record the
     * camera.
     */
    public static Fragment newInstance(CameraSession session) {
        PanoramaCaptureFragment fragment = new PanoramaCaptureFragment();
        fragment.session = session;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Chooses the arrow for the sweep direction: 90 up and 270 down on the vertical indicator, 0
     * right and 180 left on the horizontal one. Any other angle leaves both images as they are.
     */
    private void updateIndicator(int angle, int lastStatus) {
        if (angle == 90) {
            verticalIndicator.setImageResource(R.drawable.move_t);
        } else if (angle == 270) {
            verticalIndicator.setImageResource(R.drawable.move_b);
        } else if (angle == 0) {
            horizontalIndicator.setImageResource(R.drawable.move_r);
        } else if (angle == 180) {
            horizontalIndicator.setImageResource(R.drawable.move_l);
        }
    }

    /**
     * Returns to idle first, whatever the result. Only result 0 with a file the ImageItem accepts
     * is queued, and then the busy indicator stays until onImageProcessed. Any other outcome hides
     * it at once and restores the ready state.
     */
    private void handleResult(int resultState, String filePath) {
        captureState = 0;
        if (resultState == 0) {
            ImageItem imageItem = buildSettings();
            if (imageItem.processFile(filePath, true)) {
                ImageProcessManager.getInstance().setCallback(this);
                ImageProcessManager.getInstance().enqueue(imageItem);
                return;
            }
        }
        cleanupCapture();
        showReady();
    }

    // Maps the engine's frame status to the guide status codes 240..244
    private int mapStatus(int status) {
        switch (status) {
            case 1:
                return 243;
            case 2:
                return 241;
            case 3:
                return 242;
            case 4:
                return 244;
            default:
                return 240;
        }
    }

    /**
     * Turns a frame report into an arrow move or a stop. Stops go through message 2101 instead of
     * calling resetCapture directly, and reports are ignored unless a sweep is running (state 1).
     */
    private void handleStatus(int status, int rate) {
        if (captureState != 1) {
            return;
        }

        int realStatus = mapStatus(status);
        // Status 240: rate 1 arms the sweep (pendingStatus 240) and puts the arrow at the start; a
        // negative rate stops.
        if (realStatus == 240) {
            if (rate == 1) {
                pendingStatus = 240;
                layoutGuide(angle, false, rate);
            } else if (rate < 0) {
                handler.sendEmptyMessage(2101);
            }
        } else if (realStatus == 241) {
            handler.sendEmptyMessage(2101);
        } else if (realStatus == 242) {

            // Status 242 moves the arrow by rate. The first 242 after arming switches
            // pendingStatus to 242 and refreshes the arrow image, and a negative rate stops.
            if (pendingStatus == 241) {
                handler.sendEmptyMessage(2101);
            } else {
                if (pendingStatus == 240) {
                    pendingStatus = 242;
                    updateIndicator(angle, pendingStatus);
                }

                if (rate > 0) {
                    layoutGuide(angle, false, rate);
                } else if (rate < 0) {
                    handler.sendEmptyMessage(2101);
                }
            }

            // Rate 12 is the last step layoutGuide places, so the arrow reaches the far end of its
            // guide and then the sweep stops.
            if (rate == 12) {
                handler.sendEmptyMessage(2101);
            }
        } else if (realStatus == 243 || realStatus == 244) {
            // Statuses 243 and 244 are ignored only while pendingStatus is 240; in any other case,
            // including the initial 0, they stop the sweep.
            if (pendingStatus != 240) {
                handler.sendEmptyMessage(2101);
            }
        }
    }

    /**
     * Places the arrow at step rate of its guide, for rates 1 to 12; other rates do nothing. The
     * free length is split into 11 steps: with a guide of 1000 and an indicator of 120, 880/11 =
     * 80, so rate 1 gives margin 0 and rate 12 gives 880, the far end. Because the division runs
     * before the multiply, a free length of 885 still ends at 880; the clamp matters only if the
     * margin overshoots.
     */
    private void layoutGuide(int angle, boolean isRTL, int rate) {
        // Angles 180 and 270 measure from the right or top edge, so the arrow travels left or
        // down; 0 and 90 measure from the left or bottom, so it travels right or up. This matches
        // the images chosen in updateIndicator.
        boolean rtl = isRTL || (angle == 180 || angle == 270);
        if ((rate > 0) && (rate < 13)) {
            if ((angle == 90) || (angle == 270)) {
                int parentHeight = verticalGuide.getHeight();
                int indicatorHeight = verticalIndicator.getHeight();
                int leftMargin = (parentHeight - indicatorHeight) / 11 * (rate - 1);
                if (indicatorHeight + leftMargin > parentHeight) {
                    leftMargin = parentHeight - indicatorHeight;
                }

                // New params on each call, with both margins set explicitly, so a margin left from
                // the other direction never carries over.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
                if (layoutParams != null) {
                    layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    if (rtl) {
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = leftMargin;
                        layoutParams.bottomMargin = 0;
                    } else {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = 0;
                        layoutParams.bottomMargin = leftMargin;
                    }
                    verticalIndicator.setLayoutParams(layoutParams);
                }
            } else {
                int parentWidth = horizontalGuide.getWidth();
                int indicatorWidth = horizontalIndicator.getWidth();
                int leftMargin = (parentWidth - indicatorWidth) / 11 * (rate - 1);
                if (indicatorWidth + leftMargin > parentWidth) {
                    leftMargin = parentWidth - indicatorWidth;
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
                if (layoutParams != null) {
                    layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    if (rtl) {
                        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = leftMargin;
                    } else {
                        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        layoutParams.leftMargin = leftMargin;
                        layoutParams.rightMargin = 0;
                    }
                    horizontalIndicator.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Angles 0 and 180 use the horizontal guide; every other value, not only 90 and 270, shows the
     * vertical one.
     */
    private void setGuideVisibility(int angle) {

        if (angle == 0 || angle == 180) {
            horizontalGuide.setVisibility(View.VISIBLE);
            verticalGuide.setVisibility(View.GONE);

        } else {
            horizontalGuide.setVisibility(View.GONE);
            verticalGuide.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(int errorcode) {

    }

    @Override
    public void onCaptureFinished() {
        // The engine callbacks only post messages; the work happens in handleMessage as each
        // message is handled.
        Message message = new Message();
        message.what = 2103;
        handler.sendMessage(message);
    }

    @Override
    public void onFrameProcessed(int status, int rate) {
        // Message 2102 carries the status in arg1 and the rate in arg2 for handleStatus.
        Message message = new Message();
        message.what = 2102;
        message.arg1 = status;
        message.arg2 = rate;
        handler.sendMessage(message);
    }

    @Override
    public void onAssembled(int result, String filePath) {
        // Message 2104 carries the result code in arg1 and the file path in obj for handleResult.
        Message message = new Message();
        message.what = 2104;
        message.arg1 = result;
        message.obj = filePath;
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2101:
                // Removes other queued stop messages, so several stop requests from consecutive
                // frames reset only once; a stop that arrives while idle does nothing.
                handler.removeMessages(2101);
                if (captureState != 0) {
                    resetCapture();
                }
                break;
            case 2103:
                finishCapture();
                break;

            case 2104:
                handleResult(msg.arg1, (String) msg.obj);
                break;
            case 2102:
                handleStatus(msg.arg1, msg.arg2);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        // Every message counts as handled, including those passed to the base class.
        return true;
    }

    /**
     * Keeps angle in step with the screen rotation, fades the hint in over 1000 ms, and posts a
     * stop, so a running sweep ends when the device turns, since the guide and arrow depend on
     * angle.
     */
    @Override
    public void rotateAllIcons(int deviceDir, int screenAngle, int angleDiff) {
        super.rotateAllIcons(deviceDir, screenAngle, angleDiff);
        angle = screenAngle;
        angleText.setAngle(screenAngle);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        angleText.startAnimation(alphaAnimation);
        handler.sendEmptyMessage(2101);
    }

    /**
     * Zoom is reset whenever the preview stops, on top of the base behaviour.
     */
    @Override
    public void onPreviewStopped() {
        super.onPreviewStopped();
        resetZoom();
    }

    /**
     * Hides the busy indicator that handleResult left showing for a queued panorama, and returns
     * whether error equals 1.
     */
    @Override
    public boolean onImageProcessed(ImageItem item, int error) {
        cleanupCapture();
        return error == 1;
    }

    @Override
    public boolean onSingleTap(MotionEvent e, View offsetView) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent e, View v) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY,
                           View v) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: the controller exists and angle is set before initViews, which looks up
        // views in rootView, and showReady needs angleText and the guides found by initViews.
        rootView = inflater.inflate(R.layout.fragment_panorama, container, false);
        gestureHandler = new GestureHandler(previewSurface, this);
        panoramaController = new PanoramaController(new PanoramaEngine());
        panoramaController.setFrameSource(framePool);
        // angle follows the device rotation until rotateAllIcons updates it.
        angle = deviceRotation;
        initViews();
        resetZoom();
        showReady();

        // With more than one camera, the camera is switched only when a front camera is in use and
        // the session's current id differs from its default; in every case the session id is then
        // set to the default.
        if (CameraManager.getCameraCount() > 1) {
            if (CameraManager.isFrontCamera()) {
                if (session.getCurrentCameraId() != session.getDefaultCameraId()) {
                    boolean keepState = false;
                    boolean skipSwitch = false;
                    previewController.switchCamera(keepState, skipSwitch);
                }
            }
        }

        session.setCameraId(session.getDefaultCameraId()); //Finally set it.

        return rootView;
    }

    /**
     * The controller created in onCreateView is stopped when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        panoramaController.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The bottom bar is hidden and the shutter is disabled in this mode.
     */
    @Override
    protected void initViews() {
        super.initViews();
        bottomLayout.setVisibility(View.GONE);
        shutterButton.setEnabled(false);
        angleText = (RotateTextView) rootView.findViewById(R.id.info_text);
        horizontalGuide = (FrameLayout) rootView.findViewById(R.id.horizontal_guide);
        verticalGuide = (FrameLayout) rootView.findViewById(R.id.vertical_guide);
        horizontalIndicator = (ImageView) rootView.findViewById(R.id.indicator_horizontal);
        verticalIndicator = (ImageView) rootView.findViewById(R.id.indicator_vertical);

        // Both guides start hidden; startSweep shows the one that matches angle, and resetCapture
        // hides them again.
        horizontalGuide.setVisibility(View.GONE);
        verticalGuide.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) horizontalGuide
                .getLayoutParams();
        // The horizontal guide gets a bottom margin of 85 dp (80 + 5).
        int defaultMargin = DeviceUtils.dp(80);
        int titlebarHeight = DeviceUtils.dp(5);
        layoutParams.bottomMargin = defaultMargin + titlebarHeight;
        horizontalGuide.setLayoutParams(layoutParams);
    }

    /**
     * Builds the ImageItem for a stitched file from preferences that each default to false:
     * "preview" goes to skipEdit, "time_stamp" to locked and "save_original_photo" to setPersist.
     * It also stores orientation as effectType and the current angle, with effectId and rotation 0
     * and keepOriginal true.
     */
    protected ImageItem buildSettings() {
        boolean previewPhoto = Preferences.getBoolean("preview",
                false);
        boolean savePhoto = Preferences.getBoolean("save_original_photo",
                false);
        boolean waterMark = Preferences.getBoolean("time_stamp",
                false);

        ImageItem item = ImageItem.newInstance();
        item.effectType = orientation;
        item.effectId = 0;
        item.rotation = 0;
        item.keepOriginal = true;
        item.angle = angle;
        item.skipEdit = previewPhoto;
        item.locked = waterMark;
        item.setPersist(savePhoto);
        // A panorama is kept as stitched: copied to the photos, never cropped to the 1:1 preview.
        item.setCopyOnly(true);
        return item;
    }


}
