/*
 * Tracks autofocus with a state field (0 idle, 1 focusing, 2 focused, 3 failed) and reports
 * results to registered FocusStateListeners. triggerAutoFocus starts a pass through CameraManager,
 * the camera answers through onAutoFocus, and cancelAutoFocus aborts the pass and resets the state
 * to idle. The constructor makes this object the listener of an AutoFocusManager, which
 * startMonitoring and stopMonitoring start and stop. When setEnabled(true) has been called and a
 * handler has been set, onFocusMoving schedules message 4 on that handler; cancelling or stopping
 * sends message 5. For one device id the flash is turned off during focusing and its saved mode is
 * put back afterwards.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cydalin.powerselfie.phototaker.preview.AutoFocusCallback;
import com.cydalin.powerselfie.phototaker.preview.AutoFocusManager;
import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.FocusEventListener;
import com.cydalin.powerselfie.phototaker.preview.FocusMoveListener;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

import java.util.ArrayList;

/**
 * 处理对焦事件.
 */
public class FocusHandler implements FocusMoveListener, AutoFocusCallback, FocusEventListener {

    /**
     * Raw list whose entries are cast to FocusStateListener when notified; a listener added twice
     * is called twice.
     */
    private final ArrayList listeners = new ArrayList();

    // focus
    private final AutoFocusManager focusManager;

    private int focusState = 0; // 0: 未对焦, 1: 对焦中, 2: 对焦成功, 3: 对焦失败.

    private Handler handler;

    private boolean autoFocusActive;

    /**
     * Written only for the matching device id and restored from in each later path that checks
     * that same id.
     */
    private String savedFlashMode;

    public FocusHandler(Context context) {
        focusManager = new AutoFocusManager(context);
        focusManager.setListener(this);
    }

    /**
     * Sends the current focusState, so callers set the state before calling this.
     */
    private void notifyListeners() {
        for (Object listenerObj : listeners) {
            FocusStateListener listener = (FocusStateListener) listenerObj;
            listener.onFocusStateChanged(focusState);
        }
    }

    /**
     * 获取焦点状态.
     *
     * @return 返回值详情见类变量.
     */
    public int getFocusState() {
        return focusState;
    }

    @Override
    public void onFocusEvent(boolean isFocused, CameraManager cameraManager) {
        return;
    }

    @Override
    public void onFocusMoving(float newDist, boolean isMoving) {
        // Acts as a debounce: each call pushes message 4 back to 500ms later, so calls at 0ms and
        // 300ms fire it once, at 800ms.
        if (handler != null && autoFocusActive) {
            if (handler.hasMessages(4)) {
                handler.removeMessages(4);
            }
            handler.sendEmptyMessageDelayed(4, 500);
        }
    }

    // autoFocus，设置模式.
    public boolean triggerAutoFocus() {
        boolean triggered = false;
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null && parameters.isFocusModeSupported("auto")) {
                // While a pass is already running, a second call returns false and does not
                // restart it.
                if (focusState != 1) { // not triggered
                    focusState = 1;
                    try {
                        if (CameraFlags.deviceId == 0x2009900) {
                            savedFlashMode = parameters.getFlashMode();
                            parameters.setFlashMode("off");
                        }
                        cameraManager.autoFocus(this);
                        triggered = true;
                    } catch (RuntimeException re) {
                        if (CameraFlags.deviceId == 0x2009900) {
                            parameters.setFlashMode(savedFlashMode);
                        }
                        focusState = 3;
                        notifyListeners();
                        focusState = 0;
                    }
                }
            }
        }
        return triggered;
    }

    // 对焦结果回调
    @Override
    public void onAutoFocus(boolean success, CameraManager cameraManager) {
        // The flash is restored before the state check, so even a callback that arrives after a
        // cancel puts it back.
        if (CameraFlags.deviceId == 0x2009900 && cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            parameters.setFlashMode(savedFlashMode);
        }
        // A callback that arrives after cancelAutoFocus has reset the state is ignored and
        // notifies no one.
        if (focusState == 1) { // 如果状态为：对焦中
            if (success) {
                focusState = 2;
                Log.v("FocusHandler", "dev onAutoFocus success.");
            } else {
                focusState = 3;
                Log.v("FocusHandler", "dev onAutoFocus failed.");
            }
            notifyListeners();
        }
    }

    /**
     * Sends message 5, cancels the camera only while a pass is running, and ignores any error from
     * that cancel. It then resets the state to 0 without notifying listeners, but only when
     * parameters are available.
     */
    public void cancelAutoFocus() {
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                if (CameraFlags.deviceId == 0x2009900) {
                    parameters.setFlashMode(savedFlashMode);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(5);
                }
                if (parameters.isFocusModeSupported("auto")) {
                    if (focusState == 1) { // 如果当前状态是：对焦中
                        try {
                            cameraManager.cancelAutoFocus();
                        } catch (Exception e) {
                        }
                    }
                }
                focusState = 0;
            }
        }
    }
    /**
     * 开始监控.
     */
    public void startMonitoring() {
        if (focusManager != null) {
            focusManager.start();
        }
    }
    /**
     * 停止监控.
     */
    public void stopMonitoring() {
        if (focusManager != null) {
            focusManager.stop();
        }
        if (handler != null) {
            handler.sendEmptyMessage(5);
        }
    }

    // 设置处理handler
    public void setHandler(Handler h) {
        this.handler = h;
    }

    public void addListener(FocusStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FocusStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only gates onFocusMoving; triggerAutoFocus works either way.
     */
    public void setEnabled(boolean active) {
        autoFocusActive = active;
    }
}
