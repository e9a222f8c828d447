/*
 * Runs one still capture on the CameraManager singleton and relays its events to a
 * CaptureCallback. startCapture calls onShutter at once, then builds a picture callback that
 * forwards image data and a shutter callback that reports the camera's shutter event as
 * onCaptureFinished. It then issues takePicture. setCallback must be called before startCapture,
 * because the callback is used without a null check. The frame source, effect and focus handler
 * setters only store their values here.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;

import com.cydalin.common.Logger;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.PictureCallback;
import com.cydalin.powerselfie.phototaker.preview.ShutterCallback;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

/**
 * 拍摄管理类。
 */
public class CaptureManager {
    /** 记录类的名称和对象唯一编号（哈希码）。 */
    public final Logger log = new Logger(getClass().getSimpleName() + "+"
            + hashCode());
    /** 上下文对象。 */
    private final Context context;
    /** 相机预览控制器。 */
    private CameraPreviewController frameSource;
    /** 逻辑回调。 */
    CaptureCallback callback;
    /** 特效配置参数 */
    private EffectConfig effect;
    /** 对焦处理。 */
    private FocusHandler focusHandler;

    public CaptureManager(Context context) {
        this.context = context;
    }

    /**
     * 设置预览控制器。
     * 
     * @param frameSource 预览控制器。
     */
    public void setFrameSource(CameraPreviewController frameSource) {
        this.frameSource = frameSource;
    }

    public void setCallback(CaptureCallback callback) {
        this.callback = callback;
    }

    /**
     * The argument must really be an EffectConfig; any other EventDispatcher makes the cast throw
     * ClassCastException.
     */
    public void setEffect(EventDispatcher effect) {
        this.effect = (EffectConfig) effect;
    }

    public void setFocusHandler(FocusHandler focusHandler) {
        this.focusHandler = focusHandler;
    }

    /**
     * 开始拍摄。
     * 
     * @return true-成功，false-失败。
     */
    public boolean startCapture() {
        // onShutter fires before the camera is checked, so it has already run even when this
        // method then returns false.
        callback.onShutter();
        PictureCallback pictureCallback = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, CameraManager camera) {
                callback.onPictureTaken(data, camera);
            }
        };
        ShutterCallback shutterCallback = new ShutterCallback() {
            @Override
            public void onShutter() {
                // The camera's shutter event reaches the caller as onCaptureFinished, not
                // onShutter. In silent mode this callback is not passed, so onCaptureFinished is
                // not called for that capture.
                callback.onCaptureFinished();
            }
        };
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                String flashMode = parameters.getFlashMode();
                // Torch mode is switched to "off" on the returned parameters object only when
                // CameraFlags.deviceId equals this exact value; every other device keeps its flash
                // mode.
                if ("torch".equals(flashMode)
                        && CameraFlags.deviceId == 83886176) {
                    parameters.setFlashMode("off");
                }
            }
            // The preview and error callbacks are detached before the picture is requested.
            cameraManager.setPreviewCallback(null);
            cameraManager.setErrorCallback(null);
            try {
                // 静音模式下不传快门回调
                if (!Preferences.getBoolean("silent", false)) {
                    cameraManager.takePicture(shutterCallback, null,
                            pictureCallback);
                } else {
                    cameraManager.takePicture(null, null, pictureCallback);
                }
                // True only means takePicture was issued without throwing; the image itself
                // arrives later through onPictureTaken.
                return true;
            } catch (Exception e) {
                // Any exception from takePicture is swallowed and reported as false, as is the
                // case of no CameraManager instance.
                return false;
            }
        }
        return false;
    }
}
