/*
 * Runs the photo capture screen: it binds the toolbar, panels, guides, exposure bar and countdown
 * views, turns taps, flings and double taps on the preview into focus, effect and frame changes,
 * and drives a shot from the shutter to the preview screen. A shot goes through requestCapture, an
 * optional countdown, captureNow (which may wait for focus), startCapture, then onShutter,
 * onPictureTaken and onImageReady, whose result comes back as handler message 3. One handler
 * carries every timed step as numbered messages decoded in handleMessage. Most settings are read
 * from and written back to Preferences keys on each use rather than cached. The host passes in the
 * preview controller, focus handler, effect config and preview surface through setters.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.feedback.FeedbackManager;
import com.cydalin.common.Logger;
import com.cydalin.common.ToastUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.handler.ActivityHandler;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.activity.ActivityHelper;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.capturemodule.util.SilentModeController;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.powerselfie.phototaker.effect.CaptureItem;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.RotateImageView;
import com.cydalin.powerselfie.phototaker.view.VerticalSeekBar;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 功能说明: 照片拍摄功能实现基类
 */
public class BaseCaptureFragment extends Fragment implements Handler.Callback, View.OnClickListener, ImageItemListener, ImageItemCallback,
        GestureCallback, CaptureCallback, FocusStateListener {

    /**
     * The tag joins the class's simple name with this instance's hash code, so log lines from two
     * fragment instances can be told apart.
     */
    public final Logger log = new Logger(getClass().getSimpleName() + "+" + hashCode());

    protected CaptureModule captureModule;
    protected View rootView;
    protected Context context;
    protected Handler handler;
    protected CapturePanel capturePanel;
    protected FramePanel framePanel;
    protected CameraControlsPanel controlsPanel;

    protected LinearLayout optionsBar;
    protected LinearLayout capturePanelContainer;
    protected LinearLayout framePanelContainer;
    protected LinearLayout modePanelContainer;

    /**
     * The one open panel among the filter, frame and mode containers, or null when none is open;
     * showPanel keeps it in step with visibility, and isBusy reports whether it is set.
     */
    protected ViewGroup currentPanel;

    protected RotateImageView shutterButton;
    protected RotateImageView galleryButton;
    protected RotateImageView filterButton;
    protected RotateImageView modeButton;
    protected RotateImageView frameButton;

    protected ImageView modeIndicator;
    protected ImageView filterIndicator;
    protected ImageView frameIndicator;

    protected RelativeLayout cameraSwitchLayout;
    protected RotateImageView switchCameraButton;
    protected RotateImageView flashButton;
    protected RotateImageView aspectButton;

    protected FocusIndicator focusIndicator;
    protected FocusHandler focusHandler;

    protected VerticalSeekBar exposureBar;
    private ExposureSeekListener exposureListener;
    protected boolean exposureFading;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * captureNow sets captureAfterFocus when a shot has to wait for focus; onFocusStateChanged or
     * onFocusFailed then consume it and start the capture. focusStarted marks a focus started by
     * triggerFocus, so that its result is shown and sounded. focusState holds the last reported
     * state; captureNow refocuses when it is 3, and cancelFocus resets it to 0.
     */
    protected boolean captureAfterFocus = false;
    protected boolean focusStarted = false;
    protected int focusState = 0;

    protected TextView countdownText;
    private Animation countdownAnimation;

    private LoadingDialog loadingDialog;
    /**
     * Flash mode strings filled from the camera parameters; the flash button cycles through them,
     * and currentFlashMode is mirrored in the "CameraFlash" preference by applyFlashMode.
     */
    private ArrayList flashModes;
    private String currentFlashMode;

    /**
     * Replacing it through setStateListener first tells the old listener onStateChanged(false).
     */
    private CaptureStateListener stateListener;

    // [Begin]filter_guide
    protected RelativeLayout filterGuideLayout;
    protected ImageView filterGuideLeft;
    protected ImageView filterGuideRight;
    protected ImageView filterGuideIcon;
    // [End]filter_guide

    // [Begin]frame_guide
    protected RelativeLayout frameGuideLayout;
    protected ImageView frameGuideRight;
    protected ImageView frameGuideLeft;
    protected ImageView frameGuideIcon;
    // [End]frame_guide

    protected RelativeLayout bottomLayout;

    protected RotateImageView soundButton;
    protected RotateImageView timerButton;
    protected RotateImageView feedbackButton;

    /**
     * deviceRotation is pushed in by setDeviceRotation; photoRotation is derived from it or from a
     * stored per-camera value in updatePhotoRotation. The last preview size starts at 0 and is the
     * cache that checkPreviewSizeChanged compares against.
     */
    protected int deviceRotation;
    protected int photoRotation;
    protected int lastPreviewWidth;
    protected int lastPreviewHeight;

    // 静音控制器
    protected SilentModeController silenceController;
    // 效果管理器
    protected AbstractEffectRenderer renderer;
    /**
     * The last item whose processing succeeded, set in handleMessage case 3 just before the
     * preview screen is started.
     */
    protected ImageItem previewItem;

    // 摄像机配置管理
    protected CameraPreviewController previewController;
    // 图片拍摄管理
    protected CaptureManager captureManager;
    /**
     * Shared with captureManager; its effectTypeId is the current effect that fling, double tap,
     * analytics and buildParams all read and write.
     */
    protected EffectConfig effectConfig;
    // 边框管理
    protected FramePool framePool;
    /**
     * savedEffectIndex holds an effect id, not a position: the one double tap returns to.
     * frameIndex is written to "frame_type_id" by selectFrame. countdownRemaining is 0 whenever no
     * countdown runs, which cancelCountdown, stopCountdown and requestCapture rely on.
     * lastFocusTime drives the 2000 ms throttle in triggerFocus.
     */
    protected int savedEffectIndex;
    protected int effectTypeId;
    protected int frameIndex;
    protected int countdownSeconds;
    protected int countdownRemaining;
    protected boolean meteringLocked;
    protected long lastFocusTime;

    protected GestureHandler gestureHandler;
    protected SurfaceView previewSurface;

    // [Begin]filter_guide
    int[] filterGuideIcons = {R.drawable.guide_00, R.drawable.guide_01, R.drawable.guide_02,
            R.drawable.guide_03, R.drawable.guide_02, R.drawable.guide_01, R.drawable.guide_00,
            R.drawable.guide_10, R.drawable.guide_11, R.drawable.guide_12, R.drawable.guide_11,
            R.drawable.guide_10};
    // [End]filter_guide

    // [Begin]frame_guide
    int[] frameGuideIcons = {R.drawable.frame_guide_00, R.drawable.frame_guide_01,
            R.drawable.frame_guide_02, R.drawable.frame_guide_03, R.drawable.frame_guide_02,
            R.drawable.frame_guide_01, R.drawable.frame_guide_00, R.drawable.frame_guide_10,
            R.drawable.frame_guide_11, R.drawable.frame_guide_12, R.drawable.frame_guide_11,
            R.drawable.frame_guide_10};
    // [End]frame_guide

    int guideIndex = 0;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the fragment; the guide threads only post here, and the views are changed in this
     * handler. what 1 drives the filter guide, what 2 the frame guide, and arg1 is the step from 0
     * to 11.
     */
    Handler guideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateFilterGuide(msg.arg1);
                    break;
                case 2:
                    updateFrameGuide(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Answers false when there is no camera manager or no parameters yet, so captureNow then
     * shoots at once instead of refocusing.
     */
    private boolean isAutoFocusSupported() {
        boolean autoSupported = false;
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                autoSupported = parameters.isFocusModeSupported("auto");
            }
        }
        return autoSupported;
    }

    /**
     * Changes nothing unless the current mode is one of the listed modes. Only off, on and torch
     * have their own icons; any other listed mode keeps whatever icon is shown, yet it is still
     * persisted and applied.
     */
    private void updateFlashIcon() {

        if (flashModes.contains(currentFlashMode)) {
            if ("off".equals(currentFlashMode)) {
                flashButton.setImageResource(R.drawable.flash_off);
            } else if ("on".equals(currentFlashMode)) {
                flashButton.setImageResource(R.drawable.flash_on);
            } else if ("torch".equals(currentFlashMode)) {
                flashButton.setImageResource(R.drawable.flash_video_torch);
            }
            applyFlashMode();
        }
    }

    /**
     * The preference is written before the camera is looked at, so the choice is kept even when no
     * camera is open. A camera in torch is set to off before the new mode, so leaving torch always
     * passes through off.
     */
    private void applyFlashMode() {
        Preferences.putString("CameraFlash", currentFlashMode);
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                if ("torch".equals(parameters.getFlashMode())) {
                    parameters.setFlashMode("off");
                }
                parameters.setFlashMode(currentFlashMode);
            }
        }
    }

    /**
     * Fragments are built only through this factory, which stores the module before the fragment
     * is attached; getPreviewWidth and getPreviewHeight read from that module.
     */
    public static Fragment create(CaptureModule module) {
        BaseCaptureFragment fragment = new BaseCaptureFragment();
        fragment.captureModule = module;
        return fragment;
    }

    private void setCaptureMode(int captureMode) {
        switch (captureMode) {
            default:
                return;
        }
    }

    /**
     * The step runs from 0 to 11, matching the 12 guide icons, and the guide thread keeps it in
     * that range with a modulo. Step 0 dims both arrows to 64; steps 1 to 6 raise the left arrow
     * to 255 at step 3 and lower it to 64 again; steps 7 to 11 raise the right arrow to 255 at
     * step 9 and lower it to 128, and the next 0 dims it. Alpha here is on the 0 to 255 scale.
     */
    private void updateFilterGuide(int index) {
        int length = filterGuideIcons.length;
        switch (index) {
            case 0:
                filterGuideLeft.setAlpha(64);
                filterGuideRight.setAlpha(64);
                break;
            case 1:
                filterGuideLeft.setAlpha(128);
                break;
            case 2:
                filterGuideLeft.setAlpha(192);
                break;
            case 3:
                filterGuideLeft.setAlpha(255);
                break;
            case 4:
                filterGuideLeft.setAlpha(192);
                break;
            case 5:
                filterGuideLeft.setAlpha(128);
                break;
            case 6:
                filterGuideLeft.setAlpha(64);
                break;
            case 7:
                filterGuideRight.setAlpha(128);
                break;
            case 8:
                filterGuideRight.setAlpha(192);
                break;
            case 9:
                filterGuideRight.setAlpha(255);
                break;
            case 10:
                filterGuideRight.setAlpha(192);
                break;
            case 11:
                filterGuideRight.setAlpha(128);
                break;

            default:
                break;
        }

        // An OutOfMemoryError while the icon is decoded leaves the previous icon on screen, and
        // the guide goes on with the next step.
        try {
            filterGuideIcon.setImageResource(filterGuideIcons[index]);
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Frame guide counterpart of updateFilterGuide, with the same 0 to 11 step and alpha pattern,
     * applied to the frame arrows and frame icons.
     */
    private void updateFrameGuide(int index) {
        int length = frameGuideIcons.length;
        switch (index) {
            case 0:
                frameGuideLeft.setAlpha(64);
                frameGuideRight.setAlpha(64);
                break;
            case 1:
                frameGuideLeft.setAlpha(128);
                break;
            case 2:
                frameGuideLeft.setAlpha(192);
                break;
            case 3:
                frameGuideLeft.setAlpha(255);
                break;
            case 4:
                frameGuideLeft.setAlpha(192);
                break;
            case 5:
                frameGuideLeft.setAlpha(128);
                break;
            case 6:
                frameGuideLeft.setAlpha(64);
                break;
            case 7:
                frameGuideRight.setAlpha(128);
                break;
            case 8:
                frameGuideRight.setAlpha(192);
                break;
            case 9:
                frameGuideRight.setAlpha(255);
                break;
            case 10:
                frameGuideRight.setAlpha(192);
                break;
            case 11:
                frameGuideRight.setAlpha(128);
                break;

            default:
                break;
        }

        try {
            frameGuideIcon.setImageResource(frameGuideIcons[index]);
        } catch (OutOfMemoryError e) {
        }
    }

    public boolean isBusy() {
        return currentPanel != null;
    }

    /**
     * The filter guide plays at most once per install: the "filter_guide" preference is set to 1
     * before the animation starts, so later calls find it non-zero and show nothing. Any frame
     * guide is hidden first, so only one guide is visible at a time. At 200 ms a step, one full
     * 12-step cycle lasts 2.4 s and repeats until the layout is hidden.
     */
    protected void showFilterGuide() {
        if (frameGuideLayout.getVisibility() == View.VISIBLE) {
            frameGuideLayout.setVisibility(View.GONE);
        }
        int guidePref = Preferences.getInt("filter_guide", 0);
        if (guidePref == 0) {
            guideIndex = 0;
            Preferences.putInt("filter_guide", 1);
            filterGuideLayout.setVisibility(View.VISIBLE);
            filterGuideLeft.setAlpha(64);
            filterGuideRight.setAlpha(64);
            filterGuideIcon.setImageResource(filterGuideIcons[0]);
            // This thread only posts indices. The views are changed in guideHandler. The loop
            // stops once the layout is no longer visible, for example after a fling, or the
            // fragment is gone.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The visibility is read from this background thread; onFling or
                    // showFrameGuide setting the layout to GONE is what ends the loop.
                    while (filterGuideLayout.getVisibility() == View.VISIBLE && isAdded()) {
                        int length = filterGuideIcons.length;
                        // The index wraps after the last icon: 11 becomes 12 % 12 = 0, which
                        // restarts the cycle with both arrows dimmed.
                        guideIndex++;
                        guideIndex = guideIndex % length;
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = guideIndex;
                        guideHandler.sendMessage(message);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Mirror of showFilterGuide for frames, keyed by "frame_guide" and posting what 2; it hides a
     * running filter guide first, so its thread stops too.
     */
    protected void showFrameGuide() {
        if (filterGuideLayout.getVisibility() == View.VISIBLE) {
            filterGuideLayout.setVisibility(View.GONE);
        }
        int guidePref = Preferences.getInt("frame_guide", 0);
        if (guidePref == 0) {
            guideIndex = 0;
            Preferences.putInt("frame_guide", 1);
            frameGuideLayout.setVisibility(View.VISIBLE);
            frameGuideLeft.setAlpha(64);
            frameGuideRight.setAlpha(64);
            frameGuideIcon.setImageResource(frameGuideIcons[0]);
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (frameGuideLayout.getVisibility() == View.VISIBLE && isAdded()) {
                        int length = frameGuideIcons.length;
                        guideIndex++;
                        guideIndex = guideIndex % length;
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = guideIndex;
                        guideHandler.sendMessage(msg);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Hook with an empty body here, called when the countdown reaches zero, from the tick in
     * handleMessage or from the animation end when no seconds are left.
     */
    protected void onCountdownFinished() {
    }

    /**
     * Does nothing unless a countdown is running (countdownRemaining non-zero); otherwise it stops
     * the countdown without taking the shot.
     */
    public void cancelCountdown() {
        if (countdownRemaining != 0) {
            stopCountdown(false);
        }
    }

    /**
     * Sends one "CaptureNum" event and then the settings in force for this shot, read from
     * Preferences with the same defaults used elsewhere in this class. The filter name is logged
     * only when the current effect id is known to EffectManager.
     */
    protected void logCaptureSettings() {
        Analytics.logEvent("CaptureNum");
        CaptureItem item = EffectManager.findById(effectConfig.effectTypeId);
        if (item != null) {
            Analytics.logEventKeyValue("Filter", "Filter", item.name);
        }

        int typeId = Preferences.getInt("frame_type_id", 1);
        Analytics.logEventKeyValue("Frame", "Frame", framePanel.getFrameName(typeId));
        Analytics.logEventKeyValue("Frame Size", "Frame Size", Integer.toString(Preferences
                .getInt("frame_size", 100)));
        Analytics.logEventKeyValue("Frame Alpha", "Frame Alpha", Integer.toString(Preferences
                .getInt("frame_alpha", 50)));
        Analytics.logEventKeyValue("Grids", "Grids", Preferences.getString("multi_grid_type",
                "2x2"));
        Analytics.logEventKeyValue("Scale", "Scale", Preferences.getString
                ("preview_aspect_ratio", "1:1"));
        Analytics.logEventKeyValue("Touch", "Touch", Preferences.getBoolean(
                "camera_level_touch", false) ? "open" : "closed");
        // parameter
        if (Preferences.getBoolean("silent", false)) {
            Analytics.logEventParam("Sound", "closed");
        } else {
            Analytics.logEventParam("Sound", "open");
        }
        if (Preferences.getBoolean("save_photo_location", false)) {
            Analytics.logEventParam("GPS", "open");
        } else {
            Analytics.logEventParam("GPS", "closed");
        }
        if (CameraManager.isFrontCamera()) {
            Analytics.logEventParam("Camera", "front");
        } else {
            Analytics.logEventParam("Camera", "back");
        }
        Analytics.logEventParam("Flash", Preferences.getString("CameraFlash", "off"));
        Analytics.logEventParam("Time", Preferences.getInt(
                        "camera_time_length", 0) + "s");

        // The stored interval position becomes seconds as (position * 20 + 200) / 1000 with two
        // decimals: position 5 gives 300 ms and "0.30s", while position 0 is logged as "0.00s".
        DecimalFormat df = new DecimalFormat("#0.00");
        int position = Preferences.getInt("camera_time_interval_length", 0);
        String interval = "0.00";
        if (position != 0) {
            float interval_tmp = (position * 20 + 200) * 1.0f / 1000;
            try {
                interval = df.format(interval_tmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Analytics.logEventParam("Interval", interval + "s");
    }

    /**
     * Reads the effect from Preferences rather than from effectConfig. Effects with newFlag set
     * always count as enabled; for others the answer is whether the stored frame id is premium in
     * framePanel. updateModeIcon uses it to choose the shutter image.
     */
    protected boolean isFrameEnabled() {
        int effectTypeId = Preferences.getInt("effect_type_id", 153);
        CaptureItem currentItem = EffectManager.getEffectAt(EffectManager.indexOfId
                (effectTypeId));
        if (!currentItem.newFlag) {
            int frameId = Preferences.getInt("frame_type_id", 1);
            return framePanel.isPremium(frameId);
        }
        return true;
    }

    /**
     * Called back by the capture manager when the shutter fires; the loading dialog it shows
     * disables every tool and blocks triggerFocus until hideLoading runs in stopCaptureFlow.
     */
    @Override
    public void onShutter() {
        showLoading();
    }

    /**
     * delta is a fraction of the bar's full range: max 100, progress 40 and delta 0.25 give
     * round(40 + 25) = 65. The result is capped at max, and setProgress is skipped when nothing
     * would change, so the seek listener is not called for a no-op.
     */
    public void adjustExposure(float delta) {
        if (isTouchEnabled() && exposureBar != null) {
            int max = exposureBar.getMax();
            int progress = exposureBar.getProgress();
            int newProgress = Math.round(progress + max * delta);
            if (newProgress > max) {
                newProgress = max;
            }
            if (newProgress != progress) {
                exposureBar.setProgress(newProgress);
            }
        }
    }

    /**
     * A focus starts only when the indicator exists and its controller is not ready, the root view
     * is laid out (non-zero width), no indicator animation runs, no capture holds the loading
     * dialog, and 2000 ms have passed since the last focus or force is set. Without force, a focus
     * at t = 1000 ms followed by one at t = 2500 ms drops the second, since 1500 < 2000.
     * onSingleTap passes force, so taps skip the throttle.
     */
    public void triggerFocus(float x, float y, boolean centered, boolean force) {

        if (focusIndicator != null
                && !focusIndicator.isControllerReady()
                && rootView.getWidth() != 0
                && !focusIndicator.isAnimating()
                && loadingDialog == null
                && (lastFocusTime == 0 || System.currentTimeMillis() - lastFocusTime >= 2000 || force)) {

            focusIndicator.cancelAll();
            // centered ignores the given point and focuses on the middle of the root view.
            if (centered) {
                x = rootView.getWidth() * 0.5f;
                y = rootView.getHeight() * 0.5f;
                focusIndicator.startFocus(x, y, true);
            } else {
                focusIndicator.startFocus(x, y, true);
            }
            // Recording the time and focusStarted here is what lets onFocusStateChanged treat the
            // next state report as the result of this focus.
            lastFocusTime = System.currentTimeMillis();
            focusStarted = true;
        }
    }

    /**
     * Each report is consumed by at most one role, and its flag is cleared before acting. A shot
     * waiting for focus is taken unless the focus handler still reports state 1, the state in
     * which captureNow defers. Otherwise a focus started by triggerFocus has its state shown on
     * the indicator, the indicator is set to hide, and the focus sound plays unless "silent" is
     * on.
     */
    @Override
    public void onFocusStateChanged(int state) {
        focusState = state;
        if (captureAfterFocus) {
            captureAfterFocus = false;
            focusIndicator.cancelFail();
            if (focusHandler.getFocusState() != 1) {
                startCapture();
            }
        } else if (focusStarted) {
            focusStarted = false;
            focusIndicator.cancelFail();
            if (focusIndicator.isVisible()) {
                focusIndicator.setIndicatorState(state);
                focusIndicator.scheduleHide();
                if (!Preferences.getBoolean("silent", false)) {
                    DeviceUtils.playSound(R.raw.focus_done);
                }
            }
        }
    }

    /**
     * Turns every toolbar and bottom icon to the new orientation; each view is null-checked, so
     * this may run before initViews has bound them.
     */
    public void rotateAllIcons(int previous, int orientation, int duration) {
        if (switchCameraButton != null) {
            switchCameraButton.rotateTo(orientation);
        }
        if (flashButton != null) {
            flashButton.rotateTo(orientation);
        }
        if (aspectButton != null) {
            aspectButton.rotateTo(orientation);
        }
        if (timerButton != null) {
            timerButton.rotateTo(orientation);
        }
        if (soundButton != null) {
            soundButton.rotateTo(orientation);
        }
        if (feedbackButton != null) {
            feedbackButton.rotateTo(orientation);
        }
        if (galleryButton != null) {
            galleryButton.rotateTo(orientation);
        }
        if (modeButton != null) {
            modeButton.rotateTo(orientation);
        }
        if (shutterButton != null) {
            shutterButton.rotateTo(orientation);
        }
        if (filterButton != null) {
            filterButton.rotateTo(orientation);
        }
        if (frameButton != null) {
            frameButton.rotateTo(orientation);
        }
    }

    /**
     * The id is stored in effectConfig before anything else, so the effect changes even when the
     * panel is not updated. The panel only follows positions 0 to count - 2: with 20 effects,
     * positions 0 to 18 move it and position 19 does not. With recycling the panel scrolls and
     * animates in the given direction (1 after a left fling, 2 after a right one); otherwise it
     * just shows the item.
     */
    protected void selectEffect(int effectId, boolean recycling, int direction) {
        effectConfig.setEffectTypeId(effectId);
        CaptureItem item = EffectManager.findById(effectConfig.effectTypeId);
        if (item != null) {
            int position = EffectManager.indexOfId(effectConfig.effectTypeId);
            if (position >= 0 && position <= EffectManager.currentCount() - 2) {
                int labelIndex = capturePanel.labelForOffset(position);
                // -1 means the panel has no label for this offset, so the effect's name string
                // is used and text size mode is turned off.
                if (labelIndex == -1) {
                    labelIndex = item.nameResId;
                    capturePanel.setTextSizeMode(false, item.nameResId, recycling);
                } else {
                    capturePanel.setTextSizeMode(true, labelIndex, recycling);
                }
                if (recycling) {
                    capturePanel.selectPosition(position);
                    capturePanel.showItemAnimated(item, labelIndex, direction);
                } else {
                    capturePanel.showItem(item, labelIndex);
                }
            }
            updateModeIcon(false);
        }
    }

    /**
     * The gesture handler reports to this fragment; onResume and onPause attach and detach it, and
     * onDestroy releases it. isTouchInPreview and layoutExposureBar read the surface too, so they
     * need this call first.
     */
    public void setPreviewSurface(SurfaceView previewSurface) {
        this.previewSurface = previewSurface;
        this.gestureHandler = new GestureHandler(previewSurface, this);
    }

    /**
     * Keeps at most one of the three containers visible: the previous one is hidden before the new
     * one is shown, and null just closes the open one. The indicator step runs even when the panel
     * is unchanged; any panel other than the filter and mode containers, in practice the frame
     * container, lights the frame indicator.
     */
    public void showPanel(ViewGroup panel) {
        if (panel != currentPanel) {
            if (currentPanel != null) {
                currentPanel.setVisibility(View.GONE);
            }
            // Closing the mode panel brings the sound and timer icons up to date with its settings.
            if (panel == null && currentPanel == modePanelContainer) {
                updateStatusIcons();
            }
            currentPanel = panel;
            if (currentPanel != null) {
                currentPanel.setVisibility(View.VISIBLE);
            }
        }
        if (panel == null) {
            hideModeIndicators();
        } else if (panel == capturePanelContainer) {
            filterIndicator.setVisibility(View.VISIBLE);
            modeIndicator.setVisibility(View.GONE);
            frameIndicator.setVisibility(View.GONE);
        } else if (panel == modePanelContainer) {
            modeIndicator.setVisibility(View.VISIBLE);
            filterIndicator.setVisibility(View.GONE);
            frameIndicator.setVisibility(View.GONE);
        } else {
            frameIndicator.setVisibility(View.VISIBLE);
            modeIndicator.setVisibility(View.GONE);
            filterIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the same listener again does nothing; passing null drops the current one after
     * telling it false, which onClick does after every click and onSingleTap on every tap inside
     * the preview.
     */
    public void setStateListener(CaptureStateListener listener) {
        if (listener != stateListener) {
            if (stateListener != null) {
                stateListener.onStateChanged(false);
            }
            stateListener = listener;
        }
    }

    void setFramePool(FramePool pool) {
        this.framePool = pool;
    }

    /**
     * Creates the capture manager on demand, so this may run in either order with setFocusHandler;
     * the controller then acts as the manager's frame source.
     */
    public void setPreviewController(CameraPreviewController controller) {
        this.previewController = controller;
        if (captureManager == null) {
            captureManager = new CaptureManager(context);
        }
        captureManager.setFrameSource(previewController);
    }

    public void setRenderer(AbstractEffectRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The dispatcher must be an EffectConfig, or the cast throws ClassCastException. It is handed
     * on to the capture manager only if one exists now; onCreate passes whatever config is set at
     * that time.
     */
    public void setEffectConfig(EventDispatcher dispatcher) {
        this.effectConfig = (EffectConfig) dispatcher;
        if (captureManager != null) {
            captureManager.setEffect(effectConfig);
        }
    }

    public void setFocusHandler(FocusHandler focusHandler) {
        this.focusHandler = focusHandler;
        if (captureManager == null) {
            captureManager = new CaptureManager(context);
        }
        captureManager.setFocusHandler(focusHandler);
    }

    /**
     * Unlike applyFlashMode, this neither writes the preference nor touches currentFlashMode, and
     * it applies only modes that the camera reports as supported.
     */
    protected void setFlashMode(String flashMode) {
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null && parameters.isFlashModeSupported(flashMode)) {
                if ("torch".equals(parameters.getFlashMode())) {
                    parameters.setFlashMode("off");
                }
                parameters.setFlashMode(flashMode);
            }
        }
    }

    public void onOptionChanged(String key, boolean value) {
    }

    /**
     * Undoes what startCountdown and requestCapture set up: the sound mode, the toolbar disabled
     * by disableTools, and the countdown text. Zeroing countdownRemaining last marks the countdown
     * as finished for every other check.
     */
    protected void stopCountdown(boolean completed) {
        restoreSound();
        setToolsEnabled(true, false);
        if (countdownRemaining != 0) {
            hideCountdown();
        }
        countdownRemaining = 0;
    }

    /**
     * Ends a shot whether it succeeded, failed or timed out. The countdown text is reset to the
     * configured length so the next countdown starts from that number, loading is hidden
     * (re-enabling all tools), and the pending timeout message 1 is removed so it cannot fire
     * after the shot. With restart the camera is reopened asynchronously, and showFrames
     * additionally turns preview notification off.
     */
    protected void stopCaptureFlow(boolean restart, boolean showFrames) {

        int length = Preferences.getInt("camera_time_length", 0);
        if (length != 0) {
            countdownText.setText("" + length);
        }
        restoreSound();
        hideLoading();
        handler.removeMessages(1);
        previewController.resetPreview();
        if (restart) {
            previewController.openCameraAsync(false);
            if (showFrames) {
                previewController.setNotifyEnabled(false);
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] bytes, CameraManager cameraManager) {
        // On this device model the flash is switched off and then restored before processing the picture
        if (CameraFlags.deviceId == 33592581 && !"off".equals(Preferences.getString
                ("CameraFlash", "off"))) {
            setFlashMode("off");
            setFlashMode(Preferences.getString("CameraFlash", "off"));
        }

        // The item reports back through onImageReady, which posts the result to the handler
        // as message 3.
        ImageItem item = buildParams();
        item.setListener(this);
        // The front-camera flag passed here is also the value that buildParams stores in
        // item.effectId.
        item.loadFromBytes(context, bytes, CameraManager.isFrontCamera());
    }

    /**
     * Only the 1:1 ratio limits touches, to a square band centred vertically on the surface; every
     * other ratio accepts the whole surface. For a 1080 x 1920 surface, top = (1920 - 1080) / 2 =
     * 420 and bottom = 1500, so a touch at y = 300 is rejected. Coordinates are relative to the
     * surface.
     */
    protected boolean isTouchInPreview(float x, float y) {
        boolean in = true;
        String ratio = Preferences.getString("preview_aspect_ratio", "1:1");
        if ("1:1".equals(ratio)) {
            int surfaceWidth = previewSurface.getWidth();
            int surfaceHeight = previewSurface.getHeight();
            int top = (surfaceHeight - surfaceWidth) / 2;
            int bottom = surfaceHeight - top;
            if (!new RectF(0, top, surfaceWidth, bottom).contains(x, y)) {
                in = false;
            }
        }
        return in;
    }

    /**
     * In normal mode a double tap inside the preview toggles between the current effect and id 0.
     * Starting on 153, the first double tap saves 153 and selects 0, and the next restores 153. If
     * nothing was ever saved, savedEffectIndex is still 0 and the second branch changes nothing.
     * In touch-capture mode the gesture is left alone and true is returned.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!Preferences.getBoolean("camera_level_touch", false)) {
            // 判断手势发生的区域
            if (isTouchInPreview(e.getX(), e.getY())) {
                if (effectConfig.effectTypeId != 0) {
                    savedEffectIndex = effectConfig.effectTypeId;
                    effectConfig.setEffectTypeId(0);
                } else if (savedEffectIndex != effectConfig.effectTypeId) {
                    effectConfig.setEffectTypeId(savedEffectIndex);
                }
                updateModeIcon(false);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both ends of the fling must lie inside the preview. Horizontal flings are checked first and
     * need more than 100 px of travel, a speed past the platform's minimum fling velocity, and a
     * horizontal direction; a vertical fling is taken only when no horizontal case matched.
     * Whichever gesture runs also hides the guide that explains it.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View view) {
        // 判断手势发生位置是否一致
        if (e1 != null && e2 != null && isTouchInPreview(e1.getX(), e1.getY()) && isTouchInPreview(e2.getX(), e2.getY())) {
            int minimumVelocity = ViewConfiguration.getMinimumFlingVelocity();
            if (view == previewSurface) {
                if (e2 != null && e1 != null) {
                    float offsetX = e2.getX() - e1.getX();
                    float offsetY = e2.getY() - e1.getY();
                    boolean isHorizontal = isHorizontal(offsetX, offsetY);
                    // 向左滑
                    if (offsetX < -100 && velocityX < -minimumVelocity && isHorizontal) {
                        // A left fling steps to the next effect and a right fling to the previous
                        // one. When the neighbour's id comes back as 0, the lookup is repeated
                        // from 0, so the no-effect id is skipped while flinging.
                        int nextId = EffectManager.getNextId(effectConfig.effectTypeId);
                        if (nextId == 0) {
                            nextId = EffectManager.getNextId(0);
                        }
                        selectEffect(nextId, true, 1);
                        /* filter_guide */
                        if (filterGuideLayout.getVisibility() == View.VISIBLE) {
                            filterGuideLayout.setVisibility(View.GONE);
                        }
                    } else if (offsetX > 100 && velocityX > minimumVelocity && isHorizontal) {
                        int previousId = EffectManager.getPreviousId(effectConfig.effectTypeId);
                        if (previousId == 0) {
                            previousId = EffectManager.getPreviousId(0);
                        }
                        selectEffect(previousId, true, 2);
                        /* filter_guide */
                        if (filterGuideLayout.getVisibility() == View.VISIBLE) {
                            filterGuideLayout.setVisibility(View.GONE);
                        }
                    } else if (offsetY < -100 && velocityY < -minimumVelocity) {
                        // An up fling selects the next frame and a down fling the previous one,
                        // both wrapping modulo the frame count: with 5 frames, a down fling from
                        // index 0 gives (0 - 1 + 5) % 5 = 4.
                        int count = framePanel.getItemCount();
                        // Jump forward to next frame
                        selectFrame((frameIndex + 1) % count, true, 1);
                        /* frame_guide */
                        if (frameGuideLayout.getVisibility() == View.VISIBLE) {
                            frameGuideLayout.setVisibility(View.GONE);
                        }
                    } else if (offsetY > 100 && velocityY > minimumVelocity) {
                        // Jump back to previous frame
                        int count = framePanel.getItemCount();
                        selectFrame((frameIndex - 1 + count) % count, true, 2);
                        /* frame_guide */
                        if (frameGuideLayout.getVisibility() == View.VISIBLE) {
                            frameGuideLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * A tap inside the preview drops any waiting state listener. In normal mode the focus point
     * gets the surface's top offset added, so it is in the root view's coordinates used by the
     * focus indicator; force skips the focus throttle, and the exposure bar is shown. In
     * touch-capture mode the tap takes a picture instead.
     */
    @Override
    public boolean onSingleTap(MotionEvent e, View v) {
        if (v == previewSurface && isTouchInPreview(e.getX(), e.getY())) {
            // 点击聚焦，那么上一次的回调可以丢弃
            setStateListener(null);
            if (!Preferences.getBoolean("camera_level_touch", false)) {
                float localY = e.getY() + previewSurface.getTop();
                triggerFocus(e.getX(), localY, false, true);
                showExposureBar(false);
            } else {
                requestCapture();
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent event, View view) {
        return true;
    }

    public int getPreviewWidth() {
        return captureModule.getPreviewWidth();
    }

    public int getPreviewHeight() {
        return captureModule.getPreviewHeight();
    }

    /**
     * Ties count as horizontal, so an exact 45 degree fling is treated as an effect swipe.
     */
    protected boolean isHorizontal(float offsetX, float offsetY) {
        return Math.abs(offsetX) >= Math.abs(offsetY);
    }

    /**
     * Reports true only for flag 1.
     */
    @Override
    public boolean onImageProcessed(ImageItem item, int flag) {
        return flag == 1;
    }

    /**
     * Does not act on the result here; it posts the item and a 1 or 0 success flag as message 3,
     * and handleMessage then closes the flow and opens the preview screen.
     */
    @Override
    public boolean onImageReady(ImageItem item, boolean success) {
        Message message = handler.obtainMessage();
        message.obj = item;
        message.what = 3;
        message.arg1 = (success ? 1 : 0);
        message.sendToTarget();
        return success;
    }

    public void setDeviceRotation(int orientation) {
        this.deviceRotation = orientation;
    }

    @Override
    public void onCaptureFinished() {
    }

    /**
     * A new index is stored as "frame_type_id", which isFrameEnabled and logCaptureSettings read
     * back as the frame id, and is then passed to the activity. Scrolling happens whenever animate
     * is set, even for the current index, and the shutter icon is refreshed because it depends on
     * the frame.
     */
    protected void selectFrame(int index, boolean animate, int direction) {
        if (index != frameIndex) {
            frameIndex = index;
            Preferences.putInt("frame_type_id", index);
            framePanel.markSelected(frameIndex);
            ((PhotoTakerActivity) getActivity()).changeFrame(frameIndex, animate, direction);
        }
        if (animate) {
            framePanel.scrollToItem(index);
        }
        updateModeIcon(false);
    }

    protected void disableTools(boolean reserved) {
        setToolsEnabled(false, reserved);
    }

    /**
     * Disables only the top tools; shutter, filter and frame stay usable, so during a countdown a
     * second shutter press still reaches requestCapture and cancels it.
     */
    protected void setToolsEnabled(boolean enabled, boolean reserved) {
        flashButton.setEnabled(enabled);
        aspectButton.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
        modeButton.setEnabled(enabled);
        timerButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);
    }

    /**
     * With count above 1 the list is rebuilt from the camera and "on" is removed, so the button
     * cycles only through the other modes, and a stored "on" falls back to "off". The button is
     * hidden on a front camera when there is more than one camera, or when only one mode is left.
     * Other counts go through resetFlashModes, which keeps "on".
     */
    protected void updateFlashModes(int count) {
        if (count > 1) {
            flashModes.clear();

            CameraManager cameraManager = CameraManager.getInstance();
            if (cameraManager != null) {
                CameraParameters parameters = cameraManager.getParameters();
                if (parameters != null) {
                    parameters.addFlashModes(flashModes);
                }
            }

            if (flashModes.contains("on")) {
                flashModes.remove("on");
            }

            currentFlashMode = "off";
            currentFlashMode = Preferences.getString("CameraFlash",
                    currentFlashMode);

            if (currentFlashMode.equals("on")) {
                currentFlashMode = "off";
            }

            cameraManager = CameraManager.getInstance();
            if (cameraManager != null) {
                if ((CameraManager.getCameraCount() > 1 && CameraManager.isFrontCamera())
                        || flashModes.size() == 1) {
                    flashButton.setVisibility(View.GONE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                }
            }
            updateFlashIcon();
        } else {
            resetFlashModes();
        }
    }

    /**
     * on fades the bar from full to 0.1 alpha over 1 s and hides it in the end listener;
     * exposureFading is true while the fade runs. off stops any running fade and hides the bar at
     * once. The animation is reused, and its listener is set again on each fade.
     */
    protected void fadeExposureBar(boolean on) {
        if (on) {
            if (fadeOutAnimation == null) {
                fadeOutAnimation = new AlphaAnimation(1.0f, 0.1f);
                fadeOutAnimation.setDuration(1000);
                fadeOutAnimation.setRepeatCount(0);
            }
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    exposureFading = false;
                    exposureBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            exposureBar.clearAnimation();
            exposureBar.startAnimation(fadeOutAnimation);
            exposureFading = true;
        } else {
            if (exposureFading) {
                exposureBar.clearAnimation();
            }
            exposureBar.setVisibility(View.GONE);
        }
    }

    /**
     * When the bar is shown it is set to fade out 5000 ms later through message 2, except in
     * touch-capture mode on a fragment whose getType is 9, where it stays. When exposure is not
     * available its progress is reset to 0 and it is hidden without fading.
     */
    protected void showExposureBar(boolean animate) {
        // The exposure bar is not shown on these device models
        if (isTouchEnabled() && CameraFlags.deviceId != 33587810
                && CameraFlags.deviceId != 33591696) {
            exposureBar.setVisibility(View.VISIBLE);
            if (animate) {
                if (fadeInAnimation == null) {
                    fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
                    fadeInAnimation.setDuration(1000);
                    fadeInAnimation.setRepeatCount(0);
                }
                exposureBar.clearAnimation();
                exposureBar.startAnimation(fadeInAnimation);
            }
            if (Preferences.getBoolean("camera_level_touch", false) && getType() == 9) {
                exposureBar.clearAnimation();
            } else {
                handler.sendEmptyMessageDelayed(2, 5000);
            }
        } else {
            exposureBar.setProgress(0);
            fadeExposureBar(false);
        }
    }

    /**
     * Needs rootView already inflated; it binds every view and listener, then syncs the aspect,
     * status and shutter icons with Preferences. The switch-camera button stays visible only when
     * the device has more than one camera.
     */
    protected void initViews() {

        optionsBar = (LinearLayout) rootView.findViewById(R.id.optionsBar);

        shutterButton = (RotateImageView) rootView.findViewById(R.id.shutterButton);
        shutterButton.setOnClickListener(this);

        // 设置采集模型
        setCaptureMode(Preferences.getInt("capture_mode", -1));

        filterButton = (RotateImageView) rootView.findViewById(R.id.filterButton);
        filterButton.setOnClickListener(this);

        galleryButton = (RotateImageView) rootView.findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(this);

        modeButton = (RotateImageView) rootView.findViewById(R.id.modeButton);
        modeButton.setOnClickListener(this);

        frameButton = (RotateImageView) rootView.findViewById(R.id.frameButton);
        frameButton.setOnClickListener(this);

        modeIndicator = (ImageView) rootView.findViewById(R.id.modeIndicator);
        filterIndicator = (ImageView) rootView.findViewById(R.id.filterIndicator);
        frameIndicator = (ImageView) rootView.findViewById(R.id.frameIndicator);

        cameraSwitchLayout = (RelativeLayout) rootView.findViewById(R.id.cameraSwitchLayout);
        switchCameraButton = (RotateImageView) rootView.findViewById(R.id.switchCameraButton);
        switchCameraButton.setOnClickListener(this);
        if (CameraManager.getCameraCount() > 1) {
            switchCameraButton.setEnabled(true);
        } else {
            switchCameraButton.setVisibility(View.GONE);
        }

        // 点击预览屏幕后出现亮度调整seekbar
        exposureListener = new ExposureSeekListener(this);
        exposureBar = (VerticalSeekBar) rootView.findViewById(R.id.exposureBar);
        exposureBar.setThumbOffset(DeviceUtils.dp(15));
        exposureBar.setOnSeekBarChangeListener(exposureListener);
        exposureBar.clearAnimation();

        flashButton = (RotateImageView) rootView.findViewById(R.id.flashButton);
        flashButton.setOnClickListener(this);
        flashModes = new ArrayList();

        aspectButton = (RotateImageView) rootView.findViewById(R.id.aspectButton);
        aspectButton.setOnClickListener(this);

        if ("1:1".equals(Preferences.getString("preview_aspect_ratio", "1:1"))) {
            aspectButton.setImageResource(R.drawable.aspect_1_1);
        } else {
            aspectButton.setImageResource(R.drawable.aspect_full_screen);
        }
        focusIndicator = new FocusIndicator(this, focusHandler, rootView);
        focusIndicator.bindViews();

        countdownText = (TextView) rootView.findViewById(R.id.countdownText);
        RelativeLayout.LayoutParams countdownlp = (RelativeLayout.LayoutParams) countdownText.getLayoutParams();
        if (countdownlp != null) {
            // The countdown number sits 0.382 of the screen height from the top: on a 1920 px
            // screen, (int) 733.44 = 733 px.
            countdownlp.topMargin = (int) (DeviceUtils.getScreenHeight() * 0.382f);
            countdownText.setLayoutParams(countdownlp);
        }
        // [Begin]filter_guide
        filterGuideLayout = (RelativeLayout) rootView.findViewById(R.id.filter_guide_layout);
        filterGuideLeft = (ImageView) rootView.findViewById(R.id.filter_guide_01);
        filterGuideRight = (ImageView) rootView.findViewById(R.id.filter_guide_03);
        filterGuideIcon = (ImageView) rootView.findViewById(R.id.filter_guide_02);
        filterGuideLayout.setVisibility(View.GONE);
        // [End]filter_guide

        capturePanel = new CapturePanel(this, rootView);
        capturePanelContainer = (LinearLayout) rootView.findViewById(R.id.capturePanelContainer);
        capturePanelContainer.setVisibility(View.INVISIBLE);
        // 屏蔽下一层事件，避免遍历到预览层
        capturePanelContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // [Begin]frame_guide
        frameGuideLayout = (RelativeLayout) rootView.findViewById(R.id.frame_guide_layout);
        frameGuideRight = (ImageView) rootView.findViewById(R.id.frame_guide_03);
        frameGuideLeft = (ImageView) rootView.findViewById(R.id.frame_guide_01);
        frameGuideIcon = (ImageView) rootView.findViewById(R.id.frame_guide_02);
        frameGuideLayout.setVisibility(View.GONE);
        // [End]frame_guide

        framePanel = new FramePanel(this, rootView);
        framePanelContainer = (LinearLayout) rootView.findViewById(R.id.framePanelContainer);
        framePanelContainer.setVisibility(View.INVISIBLE);
        // 屏蔽下一层事件，避免遍历到预览层
        framePanelContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        controlsPanel = new CameraControlsPanel(this, rootView);
        controlsPanel.showModePanel(true);

        modePanelContainer = (LinearLayout) rootView.findViewById(R.id.modePanelContainer);
        modePanelContainer.setVisibility(View.GONE);
        // 屏蔽下一层事件，避免遍历到预览层
        modePanelContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // [Begin] Arrange bottomLayout layout
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout
                .getLayoutParams();
        // Keeps the bottom tool row dp(80) + dp(5), 85 dp, above the bottom edge.
        layoutParams.bottomMargin = DeviceUtils.dp(80) + DeviceUtils.dp(5);
        bottomLayout.setLayoutParams(layoutParams);
        // [End]

        feedbackButton = (RotateImageView) rootView.findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(this);

        soundButton = (RotateImageView) rootView.findViewById(R.id.soundButton);
        soundButton.setOnClickListener(this);

        timerButton = (RotateImageView) rootView.findViewById(R.id.timerButton);
        timerButton.setOnClickListener(this);

        updateStatusIcons();

        updateModeIcon(false);
    }

    protected void setSilentMode(boolean silent) {
        if (this.silenceController != null) {
            this.silenceController.enableSilence(silent);
        }
    }

    /**
     * The sound button appears only while silent mode or touch capture is on, with one icon per
     * combination; the timer button appears when either the countdown length or the interval is
     * non-zero.
     */
    protected void updateStatusIcons() {
        boolean isSilence = Preferences.getBoolean("silent", false);
        boolean cameraLevelTouch = Preferences.getBoolean("camera_level_touch", false);
        if (isSilence && cameraLevelTouch) {
            soundButton.setVisibility(View.VISIBLE);
            soundButton.setImageResource(R.drawable.silence_touch_on);
        } else if (isSilence) {
            soundButton.setVisibility(View.VISIBLE);
            soundButton.setImageResource(R.drawable.silence_on);
        } else if (cameraLevelTouch) {
            soundButton.setVisibility(View.VISIBLE);
            soundButton.setImageResource(R.drawable.silence_touch_off);
        } else {
            soundButton.setVisibility(View.GONE);
        }

        int countdown = Preferences.getInt("camera_time_length", 0);
        int interval = Preferences.getInt("camera_time_interval_length", 0);
        if (countdown == 0 && interval == 0) {
            timerButton.setVisibility(View.GONE);
        } else {
            timerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setToolsEnabled, this also covers shutter, frame and filter; showLoading and
     * hideLoading use it so nothing can be pressed while a shot is processed.
     */
    protected void setAllToolsEnabled(boolean enabled) {
        flashButton.setEnabled(enabled);
        aspectButton.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
        modeButton.setEnabled(enabled);
        timerButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);
        shutterButton.setEnabled(enabled);
        frameButton.setEnabled(enabled);
        filterButton.setEnabled(enabled);
    }

    /**
     * urgent shows the waiting shutter; otherwise the icon follows isFrameEnabled.
     */
    protected void updateModeIcon(boolean urgent) {
        if (!urgent) {
            if (isFrameEnabled()) {
                shutterButton.setImageResource(R.drawable.capture_shutter);
            } else {
                shutterButton.setImageResource(R.drawable.shutter_normal);
            }
        } else {
            shutterButton.setImageResource(R.drawable.shutter_wait);
        }
    }

    /**
     * The cached size starts at 0, so the first call that sees a laid-out preview reports a
     * change; after that only a real change in width or height does, and the cache is updated at
     * once.
     */
    protected boolean checkPreviewSizeChanged() {
        boolean changed;
        int width = getPreviewWidth();
        int height = getPreviewHeight();
        if (width != lastPreviewWidth || height != lastPreviewHeight) {
            lastPreviewWidth = width;
            lastPreviewHeight = height;
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * The bar is 32 x 280 dp, anchored bottom-right 10 dp from the edge and centred vertically on
     * the surface. On a 3x screen the bar is 840 px, so a 1440 px surface with a 100 px bottom
     * margin gives 100 + (1440 - 840) / 2 = 400 px. Nothing changes when the surface has no layout
     * params.
     */
    protected void layoutExposureBar() {
        int width = previewSurface.getWidth();
        int height = previewSurface.getHeight();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSurface
                .getLayoutParams();
        if (layoutParams != null) {
            int barWidth = DeviceUtils.dp(32);
            int barHeight = DeviceUtils.dp(280);
            FrameLayout.LayoutParams exposureLayoutParams = new FrameLayout.LayoutParams(barWidth, barHeight, Gravity
                    .BOTTOM | Gravity.RIGHT);
            exposureLayoutParams.bottomMargin = layoutParams.bottomMargin
                    + (height - barHeight) / 2;
            exposureLayoutParams.rightMargin = DeviceUtils.dp(10);
            exposureBar.setLayoutParams(exposureLayoutParams);
        }
    }

    /**
     * Decodes the handler codes: 1 capture timeout, 2 exposure fade, 3 processed picture, 4 open
     * filter panel, 5 and 6 overlay on and off, 7 countdown tick, 8 open frame panel, 9 lay out
     * the exposure bar. Every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        boolean success;
        ImageItem item;
        switch (msg.what) {

            // capture timed out
            case 1:
                stopCaptureFlow(true, false);
                break;
            // fade out the exposure bar
            case 2:
                // Drops any other pending fade, since each showExposureBar call queues one.
                handler.removeMessages(2);
                fadeExposureBar(true);
                break;
            // picture processed
            case 3: {
                success = (msg.arg1 == 1);
                item = (ImageItem) msg.obj;
                if (success) {
                    // On success the flow is closed first, then the preview screen is started with
                    // request code 1. The item object itself travels in the static pendingItem,
                    // and the "flip" extra carries item.effectId, which buildParams sets to 1 for
                    // the front camera and 0 for the back one.
                    stopCaptureFlow(true, true);
                    previewItem = item;
                    ArrayList<String> imagePaths = new ArrayList<>();
                    String sourcePath = item.getSourcePath();
                    imagePaths.add(sourcePath);
                    Intent intent = new Intent(context, PhotoPreviewActivity.class);
                    intent.putStringArrayListExtra("imagePaths", imagePaths);
                    intent.putExtra("effectid", item.effectType);
                    intent.putExtra("flip", item.effectId);
                    intent.putExtra("rotate", item.rotation);
                    PhotoPreviewActivity.pendingItem = item;
                    this.startActivityForResult(intent, 1);
                } else {
                    stopCaptureFlow(true, false);
                }
                break;
            }
            // show the filter panel
            case 4: {
                int position = EffectManager.indexOfId(effectConfig.effectTypeId);
                capturePanel.selectPosition(position);
                showPanel(capturePanelContainer);
                break;
            }
            case 5: {
                ((PhotoTakerActivity) getActivity()).setOverlayVisible(true);
                break;
            }
            case 6: {
                ((PhotoTakerActivity) getActivity()).setOverlayVisible(false);
                break;
            }
            // countdown tick
            case 7: {
                // Each tick while seconds remain shows the number, beeps unless silent, and
                // restarts the enter animation, whose end listener counts down and posts the next
                // tick. The tick that finds 0 hides the text and takes the shot.
                if (countdownRemaining != 0) {
                    if (!Preferences.getBoolean("silent", false)) {
                        DeviceUtils.playSound(R.raw.countdown_beep);
                    }
                    controlsPanel.cancelFadeOut();
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText("" + countdownRemaining);
                    countdownText.startAnimation(countdownAnimation);
                } else {
                    onCountdownFinished();
                    countdownText.clearAnimation();
                    countdownText.setVisibility(View.GONE);
                    captureNow();
                }
                break;
            }
            // show the frame panel
            case 8: {
                frameIndex = Preferences.getInt("frame_type_id", 1);
                framePanel.scrollToItem(frameIndex);
                showPanel(framePanelContainer);
                break;
            }

            // lay out and show the exposure bar
            case 9:
                layoutExposureBar();
                if (isTouchEnabled()) {
                    exposureBar.setProgress(0);
                }
                showExposureBar(false);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Re-lays out the exposure bar and rebuilds the flash mode list for the camera now open.
     */
    public void onRefresh() {
        layoutExposureBar();
        showExposureBar(false);
        resetFlashModes();
    }

    protected boolean hasEnoughStorage() {
        long available = ActivityHelper.getAvailableStorageBytes();
        boolean ok;
        // The threshold is 5 MB (5 x 1024 x 1024 bytes). A negative amount means storage cannot be
        // read and gets its own message; anything else under the threshold is reported as full.
        if (available < 5242880L) {
            int messageId = available < 0L ?
                    R.string.filter_module_storage_not_available : R.string
                            .filter_module_storage_is_full;
            ToastUtils.show(messageId, 1);
            ok = false;
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * When the manager starts the shot, the settings are logged, the overlay is shown and hidden
     * 100 ms later, and timeout message 1 is set for 5000 ms; stopCaptureFlow removes it when the
     * shot ends earlier. If the manager refuses, the flow is closed with a camera restart at once.
     */
    public void startCapture() {
        if (captureManager.startCapture()) {
            logCaptureSettings();
            handler.sendEmptyMessage(5);
            handler.sendEmptyMessageDelayed(6, 100);
            handler.sendEmptyMessageDelayed(1, 5000);
        } else {
            stopCaptureFlow(true, false);
        }
    }

    /**
     * If the focus handler reports state 1 the shot is deferred until the focus result. Otherwise,
     * with autofocus available, a last focus state of 3 leads to a new focus at the centre with
     * the shot after it, and any other state shoots now. Without autofocus it always shoots now.
     */
    public void captureNow() {
        updateModeIcon(false);
        if (focusHandler.getFocusState() != 1) {
            if (isAutoFocusSupported()) {
                if (focusState != 3) {
                    startCapture();
                } else {
                    focusIndicator.startFocus(rootView.getWidth() * 0.5f, rootView.getHeight() *
                            0.5f, false);
                    captureAfterFocus = true;
                }
            } else {
                startCapture();
            }
        } else {
            captureAfterFocus = true;
        }
    }

    /**
     * Does nothing until the preview is ready. The silent setting is applied before the storage
     * check, and stopCountdown or stopCaptureFlow later restore the sound. With a countdown
     * configured, a press starts it and a press during it cancels it; with none the shot is taken
     * at once.
     */
    protected void requestCapture() {
        if (previewController.isReady()) {
            setSilentMode(Preferences.getBoolean("silent", false));
            if (hasEnoughStorage()) {
                countdownSeconds = Preferences.getInt("camera_time_length", 0);
                if (countdownSeconds > 0) {
                    if (countdownRemaining == 0) {
                        startCountdown();
                    } else {
                        stopCountdown(false);
                    }
                } else {
                    captureNow();
                }
            }
        }
    }

    /**
     * Tools are disabled first and re-enabled by stopCountdown or stopCaptureFlow. With 3 seconds,
     * the ticks show 3, 2 and 1, each animation end lowers the count and posts the next tick, and
     * the tick that finds 0 calls captureNow; each step lasts as long as the enter animation.
     */
    public void startCountdown() {
        disableTools(true);
        countdownAnimation = AnimationUtils.loadAnimation(context,
                R.anim.count_down_enter);
        countdownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (countdownRemaining == 0) {
                    onCountdownFinished();
                } else {
                    countdownRemaining--;
                    handler.sendEmptyMessage(7);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        countdownSeconds = Preferences.getInt("camera_time_length", 0);
        countdownRemaining = countdownSeconds;
        handler.sendEmptyMessage(7);
    }

    /**
     * Removing pending ticks (message 7) is what stops the countdown chain; without it a queued
     * tick would show another number or take the shot.
     */
    public void hideCountdown() {
        countdownText.clearAnimation();
        countdownText.setVisibility(View.GONE);
        handler.removeMessages(7);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.filterButton: {
                // [Begin]filter_guide
                showFilterGuide();
                if (capturePanelContainer.getVisibility() == View.VISIBLE) {
                    showPanel(null);
                } else {
                    int position = EffectManager.indexOfId(effectConfig.effectTypeId);
                    capturePanel.selectPosition(position);
                    showPanel(capturePanelContainer);
                }
                break;
            }
            case R.id.galleryButton: {
                Analytics.logEventKeyValue("Capture", "Capture", "gallery");
                Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media
                        .EXTERNAL_CONTENT_URI);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setType("image/*");
                    try {
                        startActivity(intent2);
                    } catch (Exception e2) {

                    }
                }
                break;
            }

            case R.id.modeButton:
                if (modePanelContainer.getVisibility() == View.VISIBLE) {
                    showPanel(null);
                } else {
                    showPanel(modePanelContainer);
                }
                break;
            case R.id.shutterButton:
                requestCapture();
                break;

            case R.id.frameButton: {
                if (framePanelContainer.getVisibility() == View.VISIBLE) {
                    showPanel(null);
                } else {
                    frameIndex = Preferences.getInt("frame_type_id", 1);
                    framePanel.scrollToItem(frameIndex);
                    showPanel(framePanelContainer);
                }
                break;
            }
            case R.id.switchCameraButton:
                // The camera is switched off the UI thread; the focus indicator is hidden right
                // away because its position belongs to the old camera.
                new Thread("Switch Camera Thread") {
                    @Override
                    public void run() {
                        previewController.switchCamera(!CameraManager.isFrontCamera(), false);
                    }
                }.start();

                focusIndicator.setIndicatorVisibility(View.GONE);
                break;

            case R.id.flashButton: {
                if (flashModes.size() != 0) {
                    // Cycles to the next mode and wraps: with [off, auto, torch] and torch
                    // current, the last index resets to 0 and selects off. A current mode missing
                    // from the list also restarts at the first entry.
                    int index = flashModes.indexOf(currentFlashMode);
                    if (index == -1 || index == flashModes.size() - 1) {
                        index = 0;
                    } else {
                        index = index + 1;
                    }
                    currentFlashMode = (String) flashModes.get(index);
                    updateFlashIcon();

                    if (CameraFlags.deviceId == 33592081 && focusHandler.getFocusState() == 1) {
                        focusHandler.cancelAutoFocus();
                    }
                }
                break;
            }

            case R.id.aspectButton: {
                PhotoTakerActivity photoTakerActivity = (PhotoTakerActivity) getActivity();
                // Toggles the stored ratio between "1:1" and "4:3" and swaps the icon, then asks
                // the activity to re-lay out the preview for the new ratio.
                if ("1:1".equals(Preferences.getString("preview_aspect_ratio", "1:1"))) {
                    Preferences.putString("preview_aspect_ratio", "4:3");
                    aspectButton.setImageResource(R.drawable.aspect_full_screen);
                } else {
                    Preferences.putString("preview_aspect_ratio", "1:1");
                    aspectButton.setImageResource(R.drawable.aspect_1_1);
                }
                photoTakerActivity.updatePreviewLayout();
                break;
            }
            case R.id.soundButton: {
                // Both status buttons open the mode panel; the sound button calls
                // showModePanel(false) and the timer button showModePanel(true) first.
                controlsPanel.showModePanel(false);
                showPanel(modePanelContainer);
                break;
            }

            case R.id.timerButton: {
                controlsPanel.showModePanel(true);
                showPanel(modePanelContainer);
                break;
            }

            case R.id.feedbackButton: {
                Analytics.logEventParam("FeedBackAct", "camera");
                FeedbackManager.getInstance(context).startFeedbackActivity();
                Analytics.logEventKeyValue("Capture", "Capture", "feedback");
                break;
            }

            default:
                break;
        }
        // Runs after every click, so any waiting state listener is told false and dropped.
        setStateListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is the host activity, which the casts to PhotoTakerActivity elsewhere in
        // this class also depend on. The handler is built with this fragment, which implements
        // Handler.Callback.
        context = getActivity();
        handler = new ActivityHandler(this);
        // A new capture manager is built here, with the effect config set at this moment and this
        // fragment as its callback; setPreviewController, setFocusHandler and setEffectConfig act
        // on whichever manager is current when they run.
        captureManager = new CaptureManager(context);
        captureManager.setEffect(this.effectConfig);
        captureManager.setCallback(this);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        silenceController = new SilentModeController(audioManager);

        // The same defaults, 1 for the frame and 153 for the effect, are used wherever these keys
        // are read in this class.
        this.frameIndex = Preferences.getInt("frame_type_id", 1);
        this.effectTypeId = Preferences.getInt("effect_type_id", 153);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_take_photo_1, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each helper is released and its field cleared, so later null checks in this class skip
        // it.
        if (gestureHandler != null) {
            gestureHandler.release();
            gestureHandler = null;
        }
        if (capturePanel != null) {
            capturePanel.refreshTopAdapter();
            capturePanel = null;
        }
        if (framePanel != null) {
            framePanel.recycle();
            framePanel = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gestures stop while paused and resume in onResume, as long as a preview surface has been
        // set.
        if (gestureHandler != null) {
            gestureHandler.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gestureHandler != null) {
            gestureHandler.attach();
        }
    }

    /**
     * At most one dialog exists: any earlier one is dismissed before a new one is made. The focus
     * indicator and exposure bar are hidden so they do not sit over the loading screen.
     */
    protected void showLoading() {
        setAllToolsEnabled(false);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(context);
        loadingDialog.show(true, false);
        focusIndicator.setIndicatorVisibility(View.GONE);
        fadeExposureBar(false);
    }

    protected void hideLoading() {
        setAllToolsEnabled(true);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /** The photo's rotation for the camera in use, also kept in photoRotation. */
    protected int updatePhotoRotation() {
        // The stored per-camera value is used only when it is a multiple of 90; the -1 default
        // gives -1 % 90 = -1 in Java, so the device rotation is used instead. A stored 270 gives
        // (270 + 90) % 360 = 0, and a device rotation of 90 gives 180.
        int stored, next, orientation;
        if (CameraManager.isFrontCamera()) {
            stored = Preferences.getInt("front_photo_rotation", -1);
        } else {
            stored = Preferences.getInt("back_photo_rotation", -1);
        }
        if (stored % 90 == 0) {
            photoRotation = (next = (stored + 90)) % 360;
            orientation = photoRotation;
        } else {
            photoRotation = (next = (deviceRotation + 90)) % 360;
            orientation = photoRotation;
        }
        return orientation;
    }

    /**
     * Collects everything the processed photo needs at shutter time: the rotation from
     * updatePhotoRotation, the raw device angle, the save, edit and time-stamp preferences, the
     * current effect, and the activity's frame bitmap.
     */
    protected ImageItem buildParams() {
        int orientation = updatePhotoRotation();
        boolean saveOriginal = Preferences.getBoolean("save_original_photo", true);
        boolean skipEdit = Preferences.getBoolean("preview", false);
        boolean timeStamp = Preferences.getBoolean("time_stamp", false);

        ImageItem item = ImageItem.newInstance();
        item.effectId = CameraManager.isFrontCamera() ? 1 : 0;
        item.rotation = orientation;
        item.angle = deviceRotation;
        item.skipEdit = skipEdit;
        item.locked = timeStamp;
        item.setPersist(saveOriginal);
        item.effectType = effectConfig.effectTypeId;
        item.bitmap = ((PhotoTakerActivity) getActivity()).getFrameBitmap(true);

        return item;
    }

    /**
     * Returns 0 here; showExposureBar keeps the bar on screen in touch-capture mode only for a
     * type of 9.
     */
    public int getType() {
        return 0;
    }

    /**
     * Removes the pending fade as well as hiding the bar, so an earlier message 2 cannot start a
     * fade on a hidden bar.
     */
    protected void hideExposureBar() {
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        if (exposureFading) {
            exposureBar.clearAnimation();
        }
        exposureBar.setVisibility(View.GONE);
    }

    /**
     * True only when the camera supports zoom and is not a front camera on a device that reports
     * front cameras. Zoom with the back camera gives true; zoom with a front camera and at least
     * one front camera gives false; no zoom is always false. adjustExposure and showExposureBar
     * depend on it.
     */
    protected boolean isTouchEnabled() {
        boolean isSupported = false;
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = CameraManager.getInstance().getParameters();
            if (parameters != null) {
                boolean zoomSupported = parameters.isZoomSupported();
                if (!zoomSupported || !CameraManager.isFrontCamera()
                        || CameraManager.getFrontCameraCount() <= 0) {
                    isSupported = zoomSupported;
                }
            }
        }
        return isSupported;
    }

    /**
     * Fills the full mode list, "on" included, and takes the stored mode as is. The button is
     * hidden only for the front camera on a multi-camera device; a single-mode list still shows
     * it.
     */
    protected void resetFlashModes() {
        flashModes.clear();

        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                parameters.addFlashModes(flashModes);
            }
        }
        currentFlashMode = "off";
        currentFlashMode = Preferences.getString("CameraFlash", currentFlashMode);
        cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            if (CameraManager.getCameraCount() > 1 && CameraManager.isFrontCamera()) {
                flashButton.setVisibility(View.GONE);
            } else {
                flashButton.setVisibility(View.VISIBLE);
            }
        }
        updateFlashIcon();
    }

    /**
     * Drops any shot waiting on focus and resets focusState to 0, so the next captureNow no longer
     * refocuses because of an earlier state 3.
     */
    public void cancelFocus() {
        if (captureAfterFocus) {
            captureAfterFocus = false;
        }
        focusState = 0;
        if (focusIndicator != null && focusIndicator.isVisible()) {
            focusIndicator.setIndicatorVisibility(View.GONE);
            Log.v("FragmentBase", "cancel Focus");
        }
    }

    /**
     * A shot that was waiting for focus is still taken when the focus fails.
     */
    protected void onFocusFailed() {
        if (captureAfterFocus) {
            captureAfterFocus = false;
            startCapture();
        }
    }

    /**
     * The silent mode set in requestCapture is undone by the controller's scheduled restore rather
     * than right away.
     */
    protected void restoreSound() {
        if (silenceController != null) {
            silenceController.scheduleRestore();
        }
    }

    public void hideModeIndicators() {
        modeIndicator.setVisibility(View.GONE);
        filterIndicator.setVisibility(View.GONE);
        frameIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows panel as the one open panel, or closes the open one for null (see showPanel).
     */
    public void attachToContainer(ViewGroup panel) {
        showPanel(panel);
    }

    /**
     * Opens or closes the settings panel; the status icons then follow the settings as they are
     * now.
     */
    public void setSettingsVisible(boolean visible) {
        showPanel(visible ? modePanelContainer : null);
        updateStatusIcons();
    }

    /**
     * The host is pausing and the camera is about to be released: a running countdown must not
     * reach the shot.
     */
    public void onPreviewStopped() {
        cancelCountdown();
    }

    /**
     * Same values as getPreviewWidth and getPreviewHeight, read from the capture module.
     */
    public int getViewWidth() {
        return getPreviewWidth();
    }

    public int getViewHeight() {
        return getPreviewHeight();
    }
}
