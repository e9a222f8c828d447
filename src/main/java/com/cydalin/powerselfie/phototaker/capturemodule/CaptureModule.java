/*
 * Builds and wires the capture pipeline for the current capture mode. setMode creates a fresh
 * effect config, frame pool and mode controller for the chosen mode id; applyMode connects them to
 * the shared renderer, preview controller and focus handler. setMode then saves the mode and
 * notifies listeners. Sensor orientation changes are passed on to the current controller. Pause
 * and resume each run on their own thread, and a resume joins the last pause thread before it
 * reopens the camera. Most methods use modeController without a null check, so setMode must run
 * before them.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.view.ViewGroup;

import com.cydalin.common.DeviceCompat;
import com.cydalin.powerselfie.PowerCamApplication;
import com.cydalin.powerselfie.sensor.OrientationListener;
import com.cydalin.powerselfie.sensor.OrientationSensor;
import com.cydalin.powerselfie.util.ModeRules;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.view.PreviewSurfaceView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 拍摄模块。
 */
public class CaptureModule implements OrientationListener, CameraSession {
    /** 模式列表。 */
    public static final ArrayList MODES = new ArrayList();
    static {
        MODES.add(9); // 多图拼接
    }
    /** 拍摄模式控制器。 */
    public BaseCaptureFragment modeController;
    /** 帧池。 */
    public FramePool framePool;
    /** 对焦处理。 */
    public final FocusHandler focusHandler = new FocusHandler(PowerCamApplication.getContext());
    /** 相机预览控制器。 */
    public final CameraPreviewController frameSource = new CameraPreviewController();
    /** 拍摄模块视图。 */
    private PreviewSurfaceView previewView;
    /** 监听器引用列表。 */
    private final HashSet listeners = new HashSet();
    /** 设备方向传感器。 */
    private final OrientationSensor orientationSensor;
    /** 特效效果渲染器。 */
    public final AbstractEffectRenderer renderer;
    /** 特效配置参数 */
    public EventDispatcher effectSettings;
    /** 当前拍摄模式。 */
    private int captureMode = -1;
    /** 上一个拍摄模式。 */
    private int previousMode = -1;
    /**
     * Stored by setPreviewSize and only read back through the getters.
     */
    private int previewWidth;
    private int previewHeight;
    /** The latest pause thread; a resume waits for it to end before reopening the camera. */
    private Thread pauseThread;

    /**
     * Either GLES 3 or GLES 2 support selects the GL renderer; without either, a no-op renderer is
     * used. This constructor also starts the ImageProcessManager singleton and registers with the
     * orientation sensor, and release undoes both.
     */
    public CaptureModule() {
        if (DeviceCompat.isGlEs3(PowerCamApplication.getContext())) {
            renderer = new PreviewGlRenderer();
        } else if (DeviceCompat.isGlEs2(PowerCamApplication.getContext())) {
            renderer = new PreviewGlRenderer();
        } else {
            renderer = new NoopPreviewRenderer();
        }
        ImageProcessManager.getInstance().start();
        orientationSensor = PowerCamApplication.getInstance().getOrientationSensor();
        orientationSensor.addListener(this);
    }

    /** 应用当前拍摄模式。 */
    private void applyMode() {
        // Requires setMode to have set modeController, framePool and effectSettings, because all
        // of them are handed on here without checks.
        modeController.setEffectConfig(effectSettings);
        modeController.setPreviewSurface(previewView);
        modeController.setRenderer(renderer);
        modeController.setPreviewController(frameSource);
        modeController.setFramePool(framePool);
        modeController.setFocusHandler(focusHandler);
        modeController.setDeviceRotation(orientationSensor.getOrientation());

        // The frame pool is the frame listener of both the renderer and the preview controller, so
        // both feed the same per-mode pool.
        renderer.setListener(framePool);
        renderer.setSource(effectSettings);

        frameSource.setFrameListener(framePool);
        frameSource.setStateListener(focusHandler);

        // setMode removes the previous controller from the focus handler before it replaces it, so
        // only the current controller receives focus events.
        focusHandler.addListener(modeController);
    }

    public void release() {
        // Callbacks are cleared before the image process manager is stopped, and the sensor
        // listener is removed so the sensor no longer holds this module.
        focusHandler.setHandler(null);
        ImageProcessManager.getInstance().setCallback(null);
        ImageProcessManager.getInstance().stop();
        orientationSensor.removeListener(this);
        listeners.clear();
    }

    public void setZoom(float zoom) {
        // The zoom value is passed to the controller's adjustExposure.
        modeController.adjustExposure(zoom);
    }

    public void setCaptureModeId(int captureModeId) {
        // Only the field changes and no controller is rebuilt. A later setMode with the same id
        // therefore returns early unless that mode is forced.
        captureMode = captureModeId;
    }

    @Override
    public void onOrientationChanged(int rotationDegrees, int orientation) {
        if (modeController != null) {
            // Normalises angles down to -360. For example, -90 gives 270 % 360 = 270, and 400
            // gives 760 % 360 = 40.
            int newOrientation = (orientation + 360) % 360; // [0,360)
            modeController.setDeviceRotation(newOrientation);
            modeController.rotateAllIcons(rotationDegrees, newOrientation, 500);
        }
    }

    public void setPreviewView(PreviewSurfaceView view) {
        previewView = view;
        // view must be non-null; the module's renderer is attached to it at once.
        previewView.setRenderer(renderer);
    }

    public boolean addListener(ModeChangeListener l) {
        // Backed by a HashSet, so adding the same listener twice returns false and it is notified
        // once. release empties the set.
        return listeners.add(l);
    }

    public int getCaptureModeId() {
        return captureMode;
    }

    public void setPreviousMode(int mode) {
        previousMode = mode;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        // Requires a mode controller; the new size is stored before the controller refreshes, so
        // the getters already return it.
        modeController.onRefresh();
    }

    public int getPreviousMode() {
        return previousMode;
    }

    public void setMode(int mode) {
        // Selecting the current mode again is a no-op unless ModeRules marks that mode as forced;
        // a forced mode is rebuilt from scratch.
        if (mode == captureMode && !ModeRules.isForcedMode(mode)) {
            return;
        }
        if (modeController != null) {
            focusHandler.removeListener(modeController);
        }

        // The old mode is saved before captureMode is overwritten, so getPreviousMode returns the
        // mode that was active before this call.
        previousMode = captureMode;
        captureMode = mode;
        // Each switch gets a new frame pool, so the new controller never shares a pool with the
        // old one.
        framePool = new FramePool(2);

        switch (mode) {
            case 0:
                effectSettings = new EffectConfig(153, true);
                // The effect group is set before containsId is checked, so the stored effect id is
                // tested against this mode's group and replaced by that group's default when it is
                // missing.
                EffectManager.setGroupId(11001);
                EffectConfig effect = (EffectConfig) effectSettings;
                if (!EffectManager.containsId(effect.getEffectTypeId())) {
                    effect.effectTypeId = EffectManager.getDefaultId();
                }
                framePool.setCopyEnabled(false);
                modeController = (BaseCaptureFragment) BaseCaptureFragment.create(this);
                break;
            case 1:
                effectSettings = new EffectConfig(0, true);
                EffectManager.setGroupId(11000);
                // Frame copying is on only for modes 1, 2, 7 and 9.
                framePool.setCopyEnabled(true);
                modeController = (BaseCaptureFragment) PanoramaCaptureFragment.newInstance(this);
                break;
            case 2:
                effectSettings = new EffectConfig();
                EffectManager.setGroupId(11012);
                effect = (EffectConfig) effectSettings;
                if (!EffectManager.containsId(effect.getEffectTypeId())) {
                    effect.effectTypeId = EffectManager.getDefaultId();
                }
                framePool.setCopyEnabled(true);
                modeController = (BaseCaptureFragment) DecolorCaptureFragment.newInstance(this);
                break;
            case 5:
                effectSettings = new EffectConfig(EffectType.NIGHTSHOT, true);
                EffectManager.setGroupId(11013);
                framePool.setCopyEnabled(false);
                modeController = (BaseCaptureFragment) CaptureFragment.newInstance(this);
                break;
            case 7:
                effectSettings = new EffectConfig();
                EffectManager.setGroupId(11001);
                effect = (EffectConfig) effectSettings;
                if (!EffectManager.containsId(effect.getEffectTypeId())) {
                    effect.effectTypeId = EffectManager.getDefaultId();
                }
                framePool.setCopyEnabled(true);
                modeController = (BaseCaptureFragment) SmileCaptureFragment.newInstance(this);
                break;
            case 9:
                effectSettings = new EffectConfig();
                EffectManager.setGroupId(11001);
                effect = (EffectConfig) effectSettings;
                if (!EffectManager.containsId(effect.getEffectTypeId())) {
                    effect.effectTypeId = EffectManager.getDefaultId();
                }
                framePool.setCopyEnabled(true);
                modeController = (BaseCaptureFragment) CollageCaptureFragment.newInstance(this);
                break;
            // Any id not listed, such as 3 or -1, gets the same effect as mode 1 but with frame
            // copying off and the base fragment.
            default:
                effectSettings = new EffectConfig(0, true);
                EffectManager.setGroupId(11000);
                framePool.setCopyEnabled(false);
                modeController = (BaseCaptureFragment) BaseCaptureFragment.create(this);
                break;
        }
        // Wiring happens before the mode is saved and listeners run, so listeners see a fully
        // connected controller. They are called on this thread in HashSet order.
        applyMode();
        Preferences.putInt("capture_mode", captureMode);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((ModeChangeListener) it.next()).onModeChanged();
        }
    }

    /** 暂停预览。 */
    public void pausePreview() {
        // onPreviewStopped runs on this thread. Waiting for the open thread and releasing the
        // camera happen on a new thread, so the caller is not blocked.
        modeController.onPreviewStopped();
        // Each call replaces the stored thread, so a resume waits only for the most recent pause.
        pauseThread = new Thread("Pause Preview Thread") {
            @Override
            public void run() {
                frameSource.waitForOpenThread();
                frameSource.setPaused(true);
                frameSource.stopPreviewAndRelease();
            }
        };
        pauseThread.start();
    }

    /** 恢复预览。 */
    public void resumePreview() {
        // The thread is copied to a local so that a pause started after this call cannot change
        // which thread this resume joins.
        final Thread pause = pauseThread;
        new Thread("Resume Preview Thread") {
            @Override
            public void run() {
                try {
                    if (pause != null) {
                        pause.join();
                    }
                } catch (InterruptedException e) {
                    // If the join is interrupted, the camera is still reopened without waiting for
                    // the pause to finish.
                    e.printStackTrace();
                }
                frameSource.setPaused(false);
                frameSource.openCameraAsync(false);
            }
        }.start();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * 检查模块是否忙碌。
     * 
     * @return true-忙，false-闲。
     */
    public boolean isBusy() {
        // Delegates to the mode controller, which must exist.
        return modeController.isBusy();
    }

    public void detachView() {
        // Detaches the controller's view by passing a null container.
        modeController.attachToContainer((ViewGroup) null);
    }

    public void onPause() {
        // Pausing the module calls the controller's requestCapture.
        modeController.requestCapture();
    }
}
