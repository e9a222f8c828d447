/*
 * Runs an orientation calibration screen: a camera preview sits behind a CorrectionDialog, whose
 * ActivityEvents callbacks let the user rotate the preview, shoot a photo and pick the right photo
 * rotation, each stored in Preferences per camera. surfaceCreated starts the preview on a thread,
 * and the synchronized openCamera, startPreview and releaseCamera share the camera,
 * cameraParameters and previewing state. A capture writes the JPEG to the photo directory, then a
 * worker thread crops it square, runs ImageEngine on it and builds four rotated thumbnails.
 * Message 2 carries these through handleMessage to showResults, which restarts the preview;
 * message 1 resizes the SurfaceView after each preview start.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.display.DisplayUtil;
import com.cydalin.powerselfie.handler.ActivityHandler;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.jni.ImageEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.util.SilentModeController;
import com.cydalin.powerselfie.phototaker.dialog.ActivityEvents;
import com.cydalin.powerselfie.phototaker.dialog.CorrectionDialog;
import com.cydalin.powerselfie.phototaker.dialog.CustomDialog;
import com.cydalin.powerselfie.phototaker.dialog.ResultPanel;
import com.cydalin.powerselfie.phototaker.preview.CameraEventListener;
import com.cydalin.powerselfie.phototaker.preview.CameraException;
import com.cydalin.powerselfie.phototaker.preview.CameraFlags;
import com.cydalin.powerselfie.phototaker.preview.CameraInfo;
import com.cydalin.powerselfie.phototaker.preview.CaptureListener;
import com.cydalin.powerselfie.phototaker.preview.DeviceStrategy;
import com.cydalin.powerselfie.phototaker.preview.PictureCallback;
import com.cydalin.powerselfie.phototaker.preview.ShutterCallback;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CorrectActivity extends BaseActivity implements Handler.Callback, SurfaceHolder.Callback, CaptureListener,
        CameraEventListener, ActivityEvents {
    private SurfaceView surfaceView;
    /**
     * Receives message 1 (resize preview) and message 2 (results list), both handled by
     * handleMessage.
     */
    Handler          handler;
    /**
     * Null whenever no camera is open; set by openCamera and cleared by releaseCamera.
     */
    private CameraManager camera;
    /**
     * Starts as the "isfrontcamera" extra; after each open, openCamera overwrites it with the
     * camera that actually opened. It picks which preference keys are read and written.
     */
    private boolean    frontCamera;
    /**
     * True only between a successful startPreview and the next takePhoto or releaseCamera;
     * takePhoto ignores taps while it is false.
     */
    private boolean    previewing;
    private CameraParameters cameraParameters;
    private Dialog     waitDialog;
    // 校准窗口
    private CorrectionDialog correctionPanel;
    /**
     * Preview display rotation in degrees, fed to applyCameraRotation; rotatePreview keeps it
     * within 0, 90, 180 or 270.
     */
    private int        oriID;
    protected SilentModeController audioHelper;

    /**
     * Returns a new bitmap rotated by the given degrees with filtering and leaves the source
     * untouched; for 90 and 270 the width and height swap.
     */
    private Bitmap rotateBitmap(int angel, Bitmap bitmap) {
        Bitmap rBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angel);
        rBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rBitmap;
    }

    /**
     * 显示姿态校准结果
     * 
     * @param bitmapList
     */
    @SuppressWarnings("unchecked")
    private void showResults(ArrayList bitmapList) {
        // Counterpart of setSilent in takePicture.
        resetAudio();
        // The list has either no entries or four thumbnails in the order 0, 90, 180, 270 degrees,
        // as built in takePhoto.
        correctionPanel.setResults(bitmapList);
        // No pictures (the shot was not saved): the panel offers the shot again.
        correctionPanel.setMode(bitmapList.isEmpty() ? ResultPanel.OPERATION_SHOOT : ResultPanel.OPERATION_RESULTS);
        correctionPanel.show();
        dismissWaitDialog();
        try {
            // Reopens the preview, which takePhoto stopped, so the user can shoot again or compare
            // with the live image.
            startPreview();
        } catch (CameraException e) {
            e.printStackTrace();
        }
    }

    private boolean processImage(String srcPath) {
        ImageEngine processor = new ImageEngine();
        processor.create();
        // Option A is 1 for the front camera and 0 otherwise; the file is rotated by 90 and
        // re-encoded at quality 95.
        processor.setOptionA(CameraManager.isFrontCamera() ? 1 : 0);
        processor.setRotation(90);
        processor.setQuality(95);
        // Source and destination are the same path, so the file is replaced in place; a native
        // return of 0 counts as success.
        boolean ok = (0 == processor.processFile(srcPath, srcPath));
        processor.release();
        return ok;
    }

    /**
     * 裁减为正方形
     * 
     * @param destPath
     *            待操作的图像的路径
     * @param srcWidth
     *            源图像的宽
     * @param srcHeight
     *            源图像的高
     * @return
     */
    final boolean cropToSquare(String destPath, int srcWidth, int srcHeight) {
        // An already square image needs no crop, so its file is left as it is.
        if (srcWidth == srcHeight) {
            return true;
        }
        int roundWidth, roundHeight;
        Rect roundRect;
        // 边长为短边
        if (srcWidth < srcHeight) {
            roundWidth = roundHeight = srcWidth;
            roundRect = new Rect(0, (srcHeight - roundWidth) / 2, srcWidth, srcHeight - (srcHeight - roundWidth) / 2);
        } else {
            roundWidth = roundHeight = srcHeight;
            roundRect = new Rect((srcWidth - roundWidth) / 2, 0, srcWidth - (srcWidth - roundWidth) / 2, srcHeight);
        }
        Bitmap srcBmp = null;
        try {
            srcBmp = Bitmap.createBitmap(roundWidth, roundHeight, Bitmap.Config.ARGB_8888);
            // 直接过JNI截图
            BitmapEngine.cropToFile(destPath, srcBmp, roundRect);
            try {
                FileOutputStream out = new FileOutputStream(destPath);
                srcBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                // The bitmap is recycled on every return path. Errors from compress or close reach
                // the outer catch, which also returns false.
                if (srcBmp != null && srcBmp.isRecycled() == false) {
                    srcBmp.recycle();
                    srcBmp = null;
                }
                return true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (srcBmp != null && srcBmp.isRecycled() == false) {
                    srcBmp.recycle();
                    srcBmp = null;
                }
                return false;
            }
        } catch (Exception e) {
            if (srcBmp != null && srcBmp.isRecycled() == false) {
                srcBmp.recycle();
                srcBmp = null;
            }
            return false;
        }
    }

    // 显示等待对话框
    private void showWaitDialog() {
        float size = getResources().getDimension(R.dimen.filter_item_width);
        // Dismisses any earlier dialog first, so waitDialog only ever holds the one currently
        // shown.
        dismissWaitDialog();
        waitDialog = new CustomDialog(this, R.style.shareToFriendDialog);
        waitDialog.setContentView(R.layout.progress_dialog);
        // Not cancelable; only dismissWaitDialog, called from showResults, removes it.
        waitDialog.setCancelable(false);
        WindowManager.LayoutParams wl = waitDialog.getWindow().getAttributes();
        wl.gravity = Gravity.CENTER;
        waitDialog.onWindowAttributesChanged(wl);
        waitDialog.show();
    }

    /**
     * Shares the activity monitor with startPreview and releaseCamera, so the preview thread from
     * surfaceCreated and the call from showResults cannot open the camera twice.
     */
    private synchronized boolean openCamera() {
        if (camera == null) {
            if (frontCamera) {
                try {
                    // A failed open leaves camera null, and the method then returns false.
                    camera = CameraManager.openFrontCamera();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    camera = CameraManager.openBackCamera();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            }
            // Takes the state reported by CameraManager, so savePreviewRotation and
            // savePhotoRotation use the keys of the camera that really opened.
            frontCamera = CameraManager.isFrontCamera();
        }
        // Runs on every call, even when the camera was already open, so parameters and picture
        // size are applied again.
        setupParameters();
        return (camera != null);
    }

    private void setupParameters() {
        if (camera == null) {
            return;
        }
        cameraParameters = camera.getParameters();
        new DeviceStrategy(2).configure(camera);
        // Runs after DeviceStrategy has configured the camera.
        choosePictureSize();
    }

    final synchronized boolean startPreview() {
        if (!openCamera()) {
            return false;
        }
        try {
            // The display holder and rotation are set before startPreview, and capture callbacks
            // after it.
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.setEventListener(this);
            camera.setCaptureListener(this);
            applyCameraRotation(oriID);
            camera.startPreview();
            camera.setCaptureCallback(this);
            previewing = true;
            // The view is resized through handleMessage instead of here, because this method also
            // runs on the thread started in surfaceCreated.
            handler.sendEmptyMessage(1);
        } catch (RuntimeException e) {
            // A runtime failure closes the camera, so the next startPreview opens it again from
            // scratch.
            releaseCamera();
        }
        return previewing;

    }

    private synchronized void releaseCamera() {
        if (camera != null) {
            // Listeners are detached and the preview stopped only when a preview is running; the
            // camera is closed either way.
            if (previewing) {
                camera.setEventListener(null);
                camera.setCaptureListener(null);
                camera.stopPreview();
                previewing = false;
            }
            camera.close();
            camera = null;
            if (cameraParameters != null) {
                cameraParameters.reset();
                cameraParameters = null;
            }
        }
    }

    private void updatePreviewLayout() {
        DeviceUtils.init(this);
        int maxPreviewWidth = DeviceUtils.getScreenWidth();
        int maxPreviewHeight = DeviceUtils.getScreenHeight();
        // Falls back to 640x480 when CameraManager has no parameters.
        Size size = new Size(640, 480);
        CameraParameters cp = CameraManager.getInstance().getParameters();
        if (cp != null) {
            size = cp.getPreviewSize();
        }
        int outWidth = maxPreviewWidth;
        int outHeight = maxPreviewHeight;
        int h = size.height;
        int w = size.width;
        // Height the view would need if the preview, turned to portrait, filled the screen width.
        // Example: preview 640x480 on a 1080x1920 screen gives cal = 640*1080/480 = 1440.
        int cal = w * maxPreviewWidth / h;
        // 比例相差在2%以内时直接铺满屏幕，否则按预览比例缩放并对齐到4的倍数
        if (cal > maxPreviewHeight * 1.02) {
            outWidth = (h * maxPreviewHeight / w + 3) / 4 * 4;
            outHeight = (maxPreviewHeight + 3) / 4 * 4;
        } else if (cal > maxPreviewHeight * 0.98) {
            outHeight = maxPreviewHeight;
            outWidth = maxPreviewWidth;
        } else {
            // In the 1080x1920 example with a 640x480 preview, cal 1440 falls through to here, the
            // height becomes 640*1080/480 = 1440, and the view ends up 1080x1440, centred.
            if (h * maxPreviewHeight < w * maxPreviewWidth) {
                outWidth = h * maxPreviewHeight / w;
            } else {
                outHeight = w * maxPreviewWidth / h;
            }
            outWidth = (outWidth + 3) / 4 * 4;
            outHeight = (outHeight + 3) / 4 * 4;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (lp != null) {
            lp.width = outWidth;
            lp.height = outHeight;
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
        }
        surfaceView.invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // startPreview runs off this callback's thread; its monitor orders it against
        // releaseCamera from onPause.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    startPreview();
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is only reopened through startPreview, which is called from surfaceCreated
        // and showResults; onResume does not reopen it.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCameraEvent(int state, CameraManager camera) {

    }

    @Override
    public void onPreviewFrame(byte[] imgBytes, CameraManager camera) {

    }

    @Override
    public void savePreviewRotation() {
        if (frontCamera) {
            // Read back in onCreate as the starting oriID for this camera.
            Preferences.putInt("front_preview_rotation", oriID);
        } else {
            Preferences.putInt("back_preview_rotation", oriID);
        }
    }

    @Override
    public void savePhotoRotation(int photoRotation) {
        if (frontCamera) {
            Preferences.putInt("front_photo_rotation", photoRotation);
        } else {
            Preferences.putInt("back_photo_rotation", photoRotation);
        }
        // Storing the photo rotation ends the calibration and closes the screen.
        finish();
    }

    @Override
    public boolean rotatePreview() {
        // Steps the preview 90 degrees counter-clockwise and wraps, so 0 goes to 270, then 180, 90
        // and back to 0.
        oriID = (oriID - 90 + 360) % 360;
        applyCameraRotation(oriID);
        return false;
    }

    @Override
    public void closeCamera() {
        finish();
    }

    public void applyCameraRotation(int displayRotation) {
        if (camera == null) {
            return;
        }
        CameraInfo info = camera.getCameraInfo();
        if (info == null) {
            return;
        }
        // An orientation of 0 is replaced: below Honeycomb by 270 for the front camera and 90 for
        // the back, and by 180 for one specific CameraFlags.deviceId.
        if (info.orientation == 0) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    info.orientation = 270;
                } else {
                    info.orientation = 90;
                }
            }
            if (CameraFlags.deviceId == 16777225) {
                info.orientation = 180;
            }
        }
        int result;
        // The front camera is mirrored, so its sum is negated. Example: orientation 270 and
        // display 90 give (270+90)%360 = 0, and 0 after negation. Back camera with orientation 90
        // and display 0 gives 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + displayRotation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - displayRotation + 360) % 360;
        }
        // Below Froyo the rotation goes through the "portrait" parameter, skipped for one device
        // family selected by the upper bits of deviceId; newer systems use setDisplayOrientation.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            if ((CameraFlags.deviceId & ~0xffffff) != 83886080
                    && cameraParameters != null) {
                cameraParameters.setOrientation("portrait", result);
            }
        } else {
            if (camera != null) {
                camera.setDisplayOrientation(result);
            }
        }
    }

    @Override
    public void takePhoto() {
        // Drops repeated taps: previewing is cleared below and only set again once startPreview
        // succeeds.
        if (!previewing) {
            return;
        }
        ShutterCallback shutter = new ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
        PictureCallback pictcb = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, CameraManager camera) {
                // 得到拍摄图像的尺寸
                final ImageInfo imgInfo = BitmapUtils.getImageInfo(bytes);
                if (imgInfo == null) {
                    // 如果为null，放弃此次拍摄
                    handler.obtainMessage(2, new ArrayList()).sendToTarget();
                    return;
                }
                final int w = imgInfo.width;
                final int h = imgInfo.height;
                final String path = AppInfo.buildPath(AppInfo.getPhotoDir(), AppInfo.FILE_NAME);
                if (FileUtils.writeBytes(bytes, path) == false) {
                    // 存盘失败，放弃拍摄
                    handler.obtainMessage(2, new ArrayList()).sendToTarget();
                    return;
                }
                // 以下步骤放入工作线程执行
                new Thread(new Runnable() {
                    public void run() {
                        // 裁切为正方形并压缩为JPEG存盘
                        if (cropToSquare(path, w, h)) {
                            processImage(path);
                        }
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        float size = getResources().getDimension(R.dimen.filter_item_width);
                        // 压缩图像至缩略图尺寸
                        Bitmap bitmap = BitmapUtils.decodeSampled(path, (int) (72 * size), (int) (72 * size),
                                Bitmap.Config.RGB_565);
                        // 定义变量，用于保存生成的图片
                        Bitmap rBitmap90 = null;
                        Bitmap rBitmap180 = null;
                        Bitmap rBitmap270 = null;
                        // 当照片生成时，生成4个图像结果
                        if (bitmap != null) {
                            rBitmap90 = rotateBitmap(90, bitmap);
                            rBitmap180 = rotateBitmap(180, bitmap);
                            rBitmap270 = rotateBitmap(270, bitmap);
                        }
                        // 将姿态校准所需的图片加入到列表中
                        ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
                        // The list always gets four entries; if decoding failed all four are null,
                        // the list is still non-empty, and showResults picks results mode.
                        bitmapList.add(bitmap);
                        bitmapList.add(rBitmap90);
                        bitmapList.add(rBitmap180);
                        bitmapList.add(rBitmap270);
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = bitmapList;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        };
        // Callbacks are cleared before the capture so no preview frames arrive while the picture
        // is taken.
        camera.setPreviewCallback(null);
        camera.setCaptureCallback(null);
        // Silence follows the "silent" preference and is undone by resetAudio in showResults.
        setSilent(Preferences.getBoolean("silent", false));
        camera.takePicture(shutter, null, pictcb);
        previewing = false;
        correctionPanel.hide();
        showWaitDialog();
    }

    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    public void choosePictureSize() {
        if (cameraParameters != null) {
            Size sz = new Size(0, 0);
            cameraParameters.setPictureFormat(ImageFormat.JPEG);
            @SuppressWarnings("unchecked")
            ArrayList<Size> list = (ArrayList<Size>) cameraParameters.getPictureSizes();
            // Keeps replacing the choice whenever an entry is narrower or lower. Example:
            // [1920x1080, 640x480, 800x600] ends at 640x480. An empty list leaves 0x0, which is
            // passed on as is.
            for (Size s : list) {
                if (sz.width == 0 && sz.height == 0) {
                    sz.copyFrom(s);
                } else {
                    if (sz.width > s.width || sz.height > s.height) {
                        sz.copyFrom(s);
                    }
                }
            }
            cameraParameters.setPictureSize(sz.width, sz.height);
        }
    }

    protected void resetAudio() {
        if (audioHelper != null) {
            audioHelper.scheduleRestore();
        }
    }

    protected void setSilent(boolean silent) {
        if (audioHelper != null) {
            audioHelper.enableSilence(silent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every code, including unknown ones, which are ignored.
        switch (msg.what) {
        default:
            break;
        case 1:
            updatePreviewLayout();
            break;
        case 2:
            ArrayList<Bitmap> bitmapList = (ArrayList<Bitmap>) msg.obj;
            showResults(bitmapList);
            break;
        }
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.correction);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioHelper = new SilentModeController(am);
        surfaceView = (SurfaceView) findViewById(R.id.cameraPreview);
        handler = new ActivityHandler(this);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are what camera previews needed on old Android versions; newer versions
        // ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            frontCamera = extras.getBoolean("isfrontcamera");
        }
        if (frontCamera) {
            oriID = Preferences.getInt("front_preview_rotation", -1);
        } else {
            oriID = Preferences.getInt("back_preview_rotation", -1);
        }
        // A missing preference reads as -1, which is not a multiple of 90, so the current display
        // rotation is used instead.
        if (oriID % 90 != 0) {
            oriID = DisplayUtil.getRotation(getWindowManager().getDefaultDisplay());
        }
        // The panel starts in shoot mode; takePhoto and showResults later hide it, fill it and
        // show it again.
        correctionPanel = new CorrectionDialog(this, R.style.DialogStyle, ResultPanel.OPERATION_SHOOT);
        correctionPanel.setListener(this);
    }
}
