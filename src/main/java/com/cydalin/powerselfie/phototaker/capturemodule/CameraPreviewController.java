/*
 * Runs the camera preview. It opens the front or back camera, requests NV21 with auto focus, flash
 * off and average metering, and passes each preview frame to a FramePool through one reused
 * callback buffer. Open success or failure goes to callbackHandler. openCameraAsync does the
 * opening on a background thread that takes the instance monitor and then cameraLock before
 * startPreview; stopPreviewAndRelease takes them in the same order. paused blocks starting and
 * frame delivery, and opening rejects a second open while one is in progress. If starting fails on
 * the front camera, the thread falls back to the back camera.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.cydalin.common.DeviceCompat;
import com.cydalin.common.Logger;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.CSConvEngine;
import com.cydalin.powerselfie.phototaker.preview.CameraEventListener;
import com.cydalin.powerselfie.phototaker.preview.CameraException;
import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.CaptureListener;
import com.cydalin.powerselfie.phototaker.preview.DeviceStrategy;
import com.cydalin.powerselfie.phototaker.preview.PixelFormat;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.PreviewSurfaceView;
import com.cydalin.powerselfie.handler.ActivityHandler;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class CameraPreviewController
        implements Handler.Callback, CaptureListener, CameraEventListener {
    public final Logger log = new Logger(getClass().getSimpleName() + "+" + hashCode());

    /**
     * Counts frames since the last preview start. The first frame posts MSG_TAKE_PROFILE, and
     * isReady needs more than 15.
     */
    private long frameCount = 0;
    private boolean useEffects = true;
    private boolean notifyEnabled = true;
    /**
     * One permit, held by the open thread around startPreview and by stopPreviewAndRelease around
     * teardown.
     */
    final Semaphore cameraLock = new Semaphore(1);
    private final AtomicBoolean opening = new AtomicBoolean(false);
    final AtomicBoolean paused = new AtomicBoolean(false);
    boolean previewing;
    private final Handler workHandler = new ActivityHandler(this);
    private int previewFormat;
    /**
     * Native conversion format from CSConvEngine, passed with every frame to the sink.
     */
    private int convMode;
    private SurfaceView surfaceView;
    private PreviewSurfaceView previewView;
    private CameraParameters cameraParams;
    /**
     * Kept across restarts and only reallocated when a larger frame is needed.
     */
    private byte[] frameBuffer;
    private Size previewSize;
    Handler callbackHandler;
    FocusHandler stateListener;
    private FramePool frameSink;
    private CameraManager camera;
    Thread openThread;
    boolean frontCamera;


    public CameraPreviewController() {
        frontCamera = Preferences.getBoolean("CameraFront", true);
    }

    public CameraPreviewController(boolean front) {
        frontCamera = front;
    }

    // Some device types need the preview converted from format 18 instead of the reported one.
    private int resolveMode(int mode) {
        switch (CameraFlags.deviceId) {

            case 16777225:
                if (!DeviceCompat.isSupported()) {
                    mode = 18;
                }
                break;
            case 184549377:
                mode = 18;
                break;

            default:
                break;
        }
        return mode;
    }

    /**
     * Turns a stored rotation in degrees into the renderer's rotation index. An unset preference
     * (-1) or 0 gives 1, the renderer's reset value.
     */
    private int mapRotationToIndex(int degree) {
        int index;
        switch (degree) {
            case 90:
                index = 0;
                break;
            case 180:
                index = 3;
                break;
            case 270:
                index = 2;
                break;
            default:
                index = 1;
                break;
        }
        return index;
    }

    /**
     * Reuses a camera that is already open, and configures only a freshly opened one. An open
     * failure is caught and leaves camera null, so the method returns false. frontCamera is
     * re-read from CameraManager, so it names the camera that actually opened.
     */
    private synchronized boolean openCamera() {
        if (camera == null) {
            if (frontCamera) {
                try {
                    camera = CameraManager.openFront();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    camera = CameraManager.openBack();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            }
            frontCamera = CameraManager.isFrontCamera();
            if (frontCamera) {
            }
            configureCamera();
        }
        return camera != null;
    }

    private synchronized void releaseCamera() {
        // Clearing previewing along with the camera makes the next startPreview reopen and
        // reconfigure.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        if (cameraParams != null) {
            cameraParams.reset();
            cameraParams = null;
        }

        previewing = false;
    }

    /**
     * Computes one frame's size. YV12 uses 16-byte-aligned strides: for 640x480, Y is 640*480 =
     * 307200, the chroma stride is 320, and chroma is 480*320/2*2 = 153600, giving 460800. Other
     * formats use bits per pixel times pixels, divided by 8. On OutOfMemoryError the field becomes
     * null and null is returned.
     */
    private byte[] allocateFrameBuffer() {
        int frameSize;
        Size sz = cameraParams.getPreviewSize();
        int fmt = cameraParams.getPreviewFormat();

        if (fmt == ImageFormat.YV12) {
            int YWidth = (int) Math.ceil(sz.width / 16.0) * 16;
            int UVWidth = (int) Math.ceil((YWidth / 2) / 16.0) * 16;
            int YSize = YWidth * sz.height;
            int UVSize = sz.height * UVWidth / 2 * 2;
            frameSize = UVSize + YSize;
        } else {
            int rowBits = PixelFormat.getBitsPerPixel(fmt) * sz.width;
            frameSize = sz.height * rowBits / 8;
        }

        if (frameBuffer == null || frameBuffer.length < frameSize) {
            try {
                frameBuffer = new byte[frameSize];
            } catch (OutOfMemoryError e) {
                frameBuffer = null;
            }
        }
        return frameBuffer;
    }

    /**
     * Does nothing if the preview is already running. It returns false when paused or when no
     * camera opens; the second case also sends MESSAGE_OPEN_FAIL. Only one callback buffer is
     * queued, and onPreviewFrame hands it back after each frame.
     */
    final synchronized boolean startPreview() {
        if (!previewing) {
            if (paused.get()) {
                return false;
            }

            if (!openCamera()) {
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(MESSAGE_OPEN_FAIL);
                }
                return false;
            }

            opening.set(true);

            try {
                camera.setPreviewDisplay(surfaceView.getHolder());

                byte[] buffer = allocateFrameBuffer();
                camera.addCallbackBuffer(buffer);

                camera.setPreviewCallback(this);
                camera.setCaptureListener(this);
                camera.setEventListener(this);

                camera.startPreview();

                previewing = true;
                // Resetting the count makes isReady wait another 15 frames after every start.
                frameCount = 0;

                // The camera side is saved and success reported only if nothing paused the
                // controller during setup. setNotifyEnabled(false) also silences the success
                // message.
                if (!paused.get()) {
                    Preferences.putBoolean("CameraFront", frontCamera);
                    if (callbackHandler != null && notifyEnabled) {
                        callbackHandler.sendEmptyMessage(MESSAGE_OPEN_SUCC);
                    }
                }
            } catch (RuntimeException e) {
                // The open thread holds cameraLock here, so stopPreviewAndRelease would wait for
                // it forever; the preview has not started, so releasing the camera is enough.
                releaseCamera();
                // Only the back camera reports it; the open thread falls back from the front one.
                if (!frontCamera && callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(MESSAGE_OPEN_FAIL);
                }
            }

            opening.set(false);
        }
        return previewing;
    }

    /**
     * Listeners are detached before the camera stops, so no late frame reaches the sink. With
     * effects on, the renderer transform is reset and frames still queued in the sink are drained.
     */
    private synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setEventListener(null);
            camera.setPreviewCallback(null);
            camera.setCaptureListener(null);
            camera.stopPreview();

            if (useEffects) {
                previewView.renderer.reset();
                frameSink.drain();
            }

            previewing = false;
        }
    }

    private void configureCamera() {
        if (camera != null) {
            cameraParams = camera.getParameters();
            if (cameraParams != null) {
                cameraParams.setPreviewFormat(ImageFormat.NV21);
                // Requests NV21, then lets resolveMode override the format used for conversion on
                // specific devices.
                previewFormat = resolveMode(cameraParams.getPreviewFormat());
                convMode = CSConvEngine.toNativeFormat(previewFormat);

                cameraParams.setFocusMode("auto");
                cameraParams.setFlashMode("off");
                cameraParams.setMeteringMode("meter-average");
            }

            DeviceStrategy strategy = new DeviceStrategy(0x02);

            // DeviceStrategy picks the preview size from what the camera offers.
            previewSize = strategy.configure(camera);
            strategy.getPictureSize();

            if (previewView != null) {
                int rotation = frontCamera ? Preferences.getInt("front_preview_rotation", -1) : Preferences
                        .getInt("back_preview_rotation", -1);
                previewView.renderer.setRotation(mapRotationToIndex(rotation));

                // The front camera is mirrored horizontally (flip mode 1) except on one device id,
                // where it is left unflipped; the back camera is never flipped.
                boolean frontScreen = CameraFlags.deviceId == 33591297 && frontCamera;
                if (frontScreen) {
                    previewView.renderer.setFlipMode(0);
                } else {
                    int flipX = frontCamera ? 1 : 0;
                    previewView.renderer.setFlipMode(flipX);
                }
            }
        }
    }

    @Override
    public void onCameraEvent(int event, CameraManager camera) {
        switch (event) {
            case CAMERA_EVENT_DEMOTED:
                // A demoted camera is reopened with waitClose true, so the running preview is
                // stopped and released first.
                openCameraAsync(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, CameraManager camera) {
        if (data != null && camera != null) {
            // Only the first frame of each start posts the profile message.
            if (++frameCount == 1 && workHandler != null) {
                workHandler.sendEmptyMessage(MSG_TAKE_PROFILE);
            }

            if (!paused.get() && frameSink != null) {
                frameSink.offer(data, previewSize.width, previewSize.height, convMode);
            }

            // The buffer always goes back to the camera, even while paused; with a single buffer,
            // frames would stop arriving without this.
            camera.addCallbackBuffer(data);
        }
    }


    public boolean isReady() {
        return previewing && frameCount > 15;
    }

    /**
     * True while an autofocus started by the state listener is running.
     */
    public boolean isFocusing() {
        return stateListener != null && stateListener.getFocusState() == 1;
    }

    /**
     * Only clears flags and cancels autofocus; the camera stays open. The next startPreview
     * therefore reruns setup on the same camera, since openCamera reuses it.
     */
    public void resetPreview() {
        previewing = false;
        frameCount = 0;

        if (stateListener != null) {
            stateListener.cancelAutoFocus();
        }
    }

    public void setNotifyEnabled(boolean notify) {
        notifyEnabled = notify;
    }

    public void setPaused(boolean hide) {
        paused.set(hide);

        // Focus monitoring and the GL view follow the pause state only once both the view and the
        // state listener are set.
        if (previewView != null && stateListener != null) {
            if (hide) {
                stateListener.stopMonitoring();
                previewView.onPause();
            } else {
                stateListener.startMonitoring();
                previewView.onResume();
            }
        }
    }

    public boolean isPaused() {
        return paused.get();
    }

    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    public void setPreviewViews(SurfaceView surface, PreviewSurfaceView renderer) {
        surfaceView = surface;
        previewView = renderer;
    }

    public void setFrameListener(final FramePool listener) {
        frameSink = listener;
    }

    public void setStateListener(final FocusHandler listener) {
        stateListener = listener;
    }

    public void setUseEffects(boolean use) {
        useEffects = use;
    }

    public synchronized void switchCamera(boolean front, boolean togglePreview) {
        if (CameraManager.canSwitchCamera()) {
            // While the old camera is torn down, paused is forced true so that arriving frames are
            // not offered to the sink; the caller's value is restored afterwards.
            if (frontCamera != front) {
                boolean wasPaused = paused.getAndSet(true);
                stopPreviewAndRelease();
                paused.set(wasPaused);

                frontCamera = front;
            }

            // togglePreview starts the new camera on the calling thread, which is how the open
            // thread falls back to the back camera. Otherwise MSG_SWITCH_CAMERA leads to
            // openCameraAsync(false).
            if (togglePreview) {
                try {
                    startPreview();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            } else {
                workHandler.sendEmptyMessage(MSG_SWITCH_CAMERA);
            }
        }
    }

    /**
     * Waits at most 2 s and forgets the thread either way, so a later openCameraAsync can start a
     * new one.
     */
    public void waitForOpenThread() {
        if (openThread != null) {
            try {
                openThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            openThread = null;
        }
    }

    /**
     * Turns success notifications back on. It is ignored while paused or while an open is in
     * progress. If the preview is already running, it either restarts it (waitClose) or returns.
     * Only one open thread exists at a time, and the thread clears the field when it ends.
     */
    public synchronized void openCameraAsync(boolean waitClose) {
        notifyEnabled = true;

        if (!paused.get() && !opening.get()) {
            if (previewing) {
                if (waitClose) {
                    stopPreviewAndRelease();
                } else {
                    return;
                }
            }

            if (openThread == null) {
                openThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;

                        // The monitor is taken before cameraLock, the order stopPreviewAndRelease
                        // and switchCamera take them in, so the two threads cannot block each other.
                        synchronized (CameraPreviewController.this) {
                            try {
                                cameraLock.acquire();

                                success = startPreview();

                                cameraLock.release();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                cameraLock.release();
                            } catch (RuntimeException e) {
                                e.printStackTrace();

                                if (!paused.get() && callbackHandler != null) {
                                    callbackHandler.sendEmptyMessage(MESSAGE_OPEN_FAIL);
                                }
                                cameraLock.release();
                            }
                        }

                        // Falls back to the back camera only after the lock is released, because
                        // switchCamera takes cameraLock itself through stopPreviewAndRelease.
                        if (!success) {
                            if (frontCamera) {
                                switchCamera(false, true);
                            }
                        }

                        openThread = null;
                    }
                });
                openThread.setName("openCamera");
                openThread.start();
            }
        }
    }

    /**
     * Waits for any open in progress through cameraLock, and cancels autofocus before stopping the
     * preview and releasing the camera.
     */
    public synchronized void stopPreviewAndRelease() {
        try {
            cameraLock.acquire();
            final long start = System.currentTimeMillis();

            if (stateListener != null) {
                stateListener.cancelAutoFocus();
            }

            stopPreview();
            releaseCamera();

            cameraLock.release();
            Log.w("1111", "stopPreviewAndFreeCamera time" +
                    (System.currentTimeMillis() - start));
        } catch (InterruptedException e) {
            e.printStackTrace();
            cameraLock.release();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TAKE_PROFILE:
                // 200 ms after the first frame, if the preview is still running with a state
                // listener, it forwards MSG_TAKE_PROFILE's value (2) to callbackHandler one second
                // later.
                workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null && previewing) {
                            if (callbackHandler != null) {
                                callbackHandler.sendEmptyMessageDelayed(
                                        CameraPreviewController.MSG_TAKE_PROFILE, 1000);
                            }
                        }
                    }
                }, 200);
                break;

            case MSG_SWITCH_CAMERA:
                openCameraAsync(false);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * These go to callbackHandler, while the MSG_ values go to workHandler. So MESSAGE_OPEN_SUCC
     * and MSG_SWITCH_CAMERA sharing the value 1 do not clash.
     */
    public static final int
            MESSAGE_OPEN_SUCC = 1,
            MESSAGE_OPEN_FAIL = 8;

    private static final int
            MSG_TAKE_PROFILE = 2,
            MSG_SWITCH_CAMERA = 1;

    public static final int
            CAMERA_EVENT_DEMOTED = 100;
}
