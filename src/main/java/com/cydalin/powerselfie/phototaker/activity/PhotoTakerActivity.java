/*
 * Runs the camera screen: it sizes the live preview and keeps a decorative frame, a square mask,
 * an overlay image and a level view laid out to match it, and plays a short splash animation on a
 * fresh start. The capture module owns the camera and reports back through uiHandler with numeric
 * codes that handleMessage switches on. Code 1 starts the chain updatePreviewSize, then
 * updatePreviewLayout, then a delayed code 7 that resizes the mask, frame, overlay and level view
 * to the new preview. Preference values such as aspect ratio, frame type, size and transparency
 * are read again on every pass, so a change shows on the next layout. Lifecycle callbacks pause
 * and resume the preview, and onResume resumes it only once the camera surface exists; at creation
 * the activity also adds a launcher shortcut once, starts push notifications and, after the
 * splash, checks for updates.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.android.feedback.FeedbackManager;
import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.cydalin.util.FileUtils;
import com.cydalin.common.Logger;
import com.cydalin.common.ToastUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.handler.ActivityHandler;
import com.cydalin.powerselfie.jni.CSConvEngine;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceCheck;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.capturemodule.CaptureModule;
import com.cydalin.powerselfie.phototaker.capturemodule.Frame;
import com.cydalin.powerselfie.phototaker.capturemodule.ModeChangeListener;
import com.cydalin.powerselfie.phototaker.capturemodule.overlay.MaskView;
import com.cydalin.powerselfie.phototaker.capturemodule.util.SilentModeController;
import com.cydalin.powerselfie.phototaker.dialog.ConfirmDialog;
import com.cydalin.powerselfie.phototaker.dialog.DialogListener;
import com.cydalin.powerselfie.phototaker.dialog.MessageDialog;
import com.cydalin.powerselfie.phototaker.update.UpdateChecker;
import com.cydalin.powerselfie.phototaker.update.UpdateInfo;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.push.PushTags;
import com.cydalin.powerselfie.phototaker.view.MaskImageView;
import com.cydalin.powerselfie.phototaker.view.PreviewSurfaceView;

import java.util.List;

public class PhotoTakerActivity extends FragmentActivity implements Handler.Callback, SurfaceHolder.Callback,
        ModeChangeListener {
    /**
     * Tagged with the simple class name plus this instance's hash code, so log lines from two
     * instances of the activity can be told apart.
     */
    final public Logger logger;

    private FrameLayout rootLayout;
    private SurfaceView cameraSurface;
    private PreviewSurfaceView previewView;

    protected ImageView overlayView;
    private MaskImageView maskView;
    private View cameraLevelView;
    protected RelativeLayout frameContainer;
    protected MaskView frameView;
    protected MaskView nextFrameView;
    private Animation frameOutAnimation;
    private Animation frameInAnimation;
    /**
     * The two running flags are set when switchFrame starts its slide animations and cleared by
     * their end listeners; isAnimating reads them to refuse a new switch mid-slide.
     */
    boolean frameOutRunning;
    boolean frameInRunning;

    /**
     * True only when onCreate gets no saved state; it decides whether the splash is shown and is
     * cleared by the first code 1 message, so the splash logic runs once.
     */
    private boolean firstLaunch = true;

    /**
     * Preview size in pixels chosen by updatePreviewSize, each rounded up to a multiple of 4; 0
     * until the first pass.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * Guards the camera key so that repeated key-down events while it is held call
     * captureController.onPause only once; onKeyUp clears it.
     */
    private boolean cameraKeyDown = false;

    CaptureModule captureController;
    private SilentModeController captureHelper;

    /**
     * Created in initCapture only when the capture module has a frame source; the frame source,
     * focus handler, back-key timer and layout code all post their message codes to it.
     */
    private Handler uiHandler;
    private TakerReceiver notificationReceiver;

    private boolean hasEnoughMemory = false;
    /**
     * Lets the first code 2 message enable the focus handler, which later code 2 messages leave
     * alone.
     */
    private boolean firstFrame = true;
    private boolean backPressed;
    /**
     * Tracks whether the camera surface exists, set in surfaceCreated and cleared in
     * surfaceDestroyed; onResume checks it before resuming the preview.
     */
    private boolean surfaceReady = false;

    public PhotoTakerActivity() {
        logger = new Logger(getClass().getSimpleName() + "+" + hashCode());
    }

    ImageView splashView;
    /**
     * The eight splash images frameAnimator shows in turn; frameBitmaps is filled in the same
     * order.
     */
    int[] frameResIds = {
            R.drawable.frame_01,
            R.drawable.frame_02,
            R.drawable.frame_03,
            R.drawable.frame_04,
            R.drawable.frame_05,
            R.drawable.frame_06,
            R.drawable.frame_07,
            R.drawable.frame_08
    };
    Bitmap splashBitmap, frameBitmaps[];

    Handler animHandler = new Handler();
    int frameIndex = 0;
    /**
     * Shows one splash image per run and reschedules itself every 60 ms; with 8 images the
     * sequence takes about 420 ms after the 1000 ms start delay from scheduleFrameAnimation.
     */
    Runnable frameAnimator = new Runnable() {

        @Override
        public void run() {
            showFrame(frameIndex++);
            if (frameIndex < frameResIds.length) {
                animHandler.postDelayed(this, 60);
            } else {
                splashView.setVisibility(View.GONE);
                BitmapUtils.recycle(splashBitmap);
                frameIndex = 0;
                for (int i = 0; i < frameResIds.length; i++) {
                    BitmapUtils.recycle(frameBitmaps[i]);
                }

                checkUpdate();
            }
        }

    };

    private void showFrame(int num) {
        splashView.setImageBitmap(frameBitmaps[num]);
    }

    /**
     * Rebuilds the overlay frame view for the resource id resid from the current preferences and
     * preview size, replacing and releasing any earlier frame view.
     */
    private void placeFrame(int resid) {
        if (frameView != null) {
            frameView.release();
            frameView = null;
        }

        int alpha = Preferences.getInt("frame_alpha", 50);
        // Maps the size preference (0 to 100) onto a scale from 1/3 to 1: 100 gives 1/3 + 2/3 =
        // 1.0, 0 gives 1/3, 50 gives 2/3.
        float scale = 1f / 3 + Preferences.getInt("frame_size", 100) / 100f * 2f / 3;
        // Converts the percentage to a 0 to 255 alpha: the default 50 gives (int) 127.5 = 127.
        alpha = (int) (alpha / 100f * 255);

        // These read the laid-out size of the preview view, so they reflect the layout params only
        // after a layout pass; this is why code 7 is posted with a delay.
        int pvW = previewView.getWidth();
        int pvH = previewView.getHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        if (params != null) {
            String ratio = Preferences.getString("preview_aspect_ratio", "1:1");

            // In 1:1 mode the frame covers a square the size of the preview's shorter side,
            // centred on it: with the preview 1080 x 1440 and a bottom margin of B, the square is
            // 1080 wide and its bottom margin is B + 180, leaving 180 px of preview above and
            // below.
            if ("1:1".equals(ratio)) {
                FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(params.width, params.height,
                        params.gravity);
                int width = pvW < pvH ? pvW : pvH;
                lpt.width = width;
                lpt.height = width;
                lpt.leftMargin = params.leftMargin;
                lpt.rightMargin = params.rightMargin;
                lpt.topMargin = params.topMargin;
                lpt.bottomMargin = params.bottomMargin + Math.abs((pvH - pvW) / 2);

                frameView = new MaskView(this, resid, captureController.modeController, alpha, scale, width, width);
                frameView.setLayoutParams(lpt);
                frameContainer.setLayoutParams(lpt);
            } else {
                frameView = new MaskView(this, resid, captureController.modeController, alpha, scale, pvW, pvH);
                frameView.setLayoutParams(params);
                frameContainer.setLayoutParams(params);
            }
        }

        // Only the new frame view stays in the container, which also drops any view left from an
        // earlier switchFrame.
        frameContainer.removeAllViews();
        frameContainer.addView(frameView);
    }

    /**
     * Must run before initCapture, which hands cameraSurface and previewView to the capture
     * module.
     */
    private void initViews() {
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);
        cameraSurface = (SurfaceView) findViewById(R.id.camera_surface);
        cameraSurface.getHolder().addCallback(this);
        previewView = (PreviewSurfaceView) findViewById(R.id.preview_view);
        maskView = (MaskImageView) findViewById(R.id.preview_mask);
        frameContainer = (RelativeLayout) findViewById(R.id.preview_frame);
        overlayView = (ImageView) findViewById(R.id.overlay_view);
        cameraLevelView = findViewById(R.id.surface_view);

        SurfaceHolder holder = cameraSurface.getHolder();
        holder.addCallback(this);
        // Marks the surface for buffers pushed from outside, as the camera preview needs on older
        // Android releases.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        splashView = (ImageView) findViewById(R.id.splash);
        // On a fresh start the full-size splash picture is decoded at once in RGB_565, which needs
        // half the memory of ARGB_8888; if decoding runs out of memory the view is given whatever
        // splashBitmap holds.
        if (firstLaunch) {
            splashView.setVisibility(View.VISIBLE);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                splashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash, options);
            } catch (OutOfMemoryError e) {
                BitmapUtils.recycle(splashBitmap);
            }
            splashView.setImageBitmap(splashBitmap);

            // The eight animation images are decoded only when hasEnoughMemory passes; otherwise
            // handleMessage hides the splash without animating.
            hasEnoughMemory = hasEnoughMemory();
            if (hasEnoughMemory) {
                frameBitmaps = new Bitmap[frameResIds.length];
                // Decodes the animation images off the UI thread at a quarter of their width and
                // height (inSampleSize 4), so each takes 1/16 of the pixels; an image that fails
                // with OutOfMemoryError is left unset.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        long now = System.currentTimeMillis();
                        for (int i = 0; i < frameResIds.length; i++) {
                            try {
                                frameBitmaps[i] = BitmapFactory.decodeResource(getResources(), frameResIds[i], options);
                            } catch (OutOfMemoryError e) {
                                BitmapUtils.recycle(frameBitmaps[i]);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * A device counts as supported when the device check's result code is 0.
     */
    private boolean isSupportedDevice() {
        return DeviceCheck.resultCode == 0;
    }

    /**
     * Asks the launcher's favourites provider whether a shortcut titled with this app's name
     * exists; releases before Froyo use a different provider authority. Any exception or an empty
     * or null cursor gives false; the cursor is always closed.
     */
    private boolean hasLauncherShortcut() {
        String AUTHORITY = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "com.android.launcher.settings"
                : "com.android.launcher2.settings";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "favorites" + "?notify=true");

        Cursor cursor = null;
        boolean result = true;
        try {
            ContentResolver cr = getContentResolver();
            cursor = cr.query(CONTENT_URI, new String[]{"title", "iconResource"}, "title=?",
                    new String[]{getString(R.string.app_name).trim()}, null);
            if (cursor == null || cursor.getCount() <= 0)
                result = false;
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;

    }

    /**
     * The shortcut is only added on a supported device, and only while the hasShortCut preference
     * is unset; addShortcut sets it, so the launcher is asked at most once per install unless the
     * preference is cleared.
     */
    private void createShortcutIfNeeded() {
        boolean hasCreatedShortcut = Preferences.getBoolean("hasShortCut", false);
        if (isSupportedDevice() && !hasCreatedShortcut) {
            if (!hasLauncherShortcut()) {
                addShortcut();
            }
        }
    }

    /**
     * Removes any existing shortcut first, then asks the launcher to install one that opens this
     * activity as a launcher entry, with duplicates turned off.
     */
    private void addShortcut() {
        removeShortcut();

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                R.drawable.app_icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(this, PhotoTakerActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);
        Preferences.putBoolean("hasShortCut", true);
    }

    /**
     * The uninstall request describes the shortcut by an intent whose component is built from the
     * package name and this activity's local class name.
     */
    private void removeShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        String packageName = getPackageName();
        String className = packageName + "." + getLocalClassName();
        ComponentName comp = new ComponentName(packageName, className);

        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(this, PhotoTakerActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setComponent(comp);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);
    }

    /**
     * Sets up the push service: it starts push work with the application key, registers the
     * feedback manager with the same key, installs a custom notification layout and tags the
     * device by country.
     */
    private void initPush() {
        PushSettings.enableDebugMode(this, true);
        Resources resource = getResources();
        String pkgName = getPackageName();

        PushManager.startWork(getApplicationContext(), 0,
                "YOUR_BAIDU_API_KEY");
        FeedbackManager.getInstance(this).register("YOUR_BAIDU_API_KEY");

        // Layout and view ids are looked up by name at run time through getIdentifier, which
        // returns 0 for a name the package does not have.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(getApplicationContext(),
                resource.getIdentifier("notification_custom_builder", "layout", pkgName),
                resource.getIdentifier("notification_icon", "id", pkgName),
                resource.getIdentifier("notification_title", "id", pkgName),
                resource.getIdentifier("notification_text", "id", pkgName));
        // Notifications built with this builder cancel themselves when tapped and use the default
        // sound and vibration; the builder is registered under id 1.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
        PushManager.setNotificationBuilder(this, 1, cBuilder);

        // 设置 tag
        List<String> tags = PushTags.forCountry(getResources().getConfiguration().locale.getCountry());
        PushManager.setTags(getApplicationContext(), tags);
    }

    /**
     * Runs the update check only while the is_update preference is true, which is its default; the
     * checker reports back through messageHandler.
     */
    final void checkUpdate() {
        if (Preferences.getBoolean("is_update", true)) {
            // 检查是否需要更新
            new UpdateChecker(this, messageHandler).check();
        }
    }

    /**
     * Handles the update checker's reply: a message with code 4128 that carries an UpdateInfo
     * opens a dialog showing its content; any other message is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4128:
                    if (msg.obj != null && msg.obj instanceof UpdateInfo) {
                        UpdateInfo updateInfo = (UpdateInfo) msg.obj;
                        MessageDialog dialog = new MessageDialog(PhotoTakerActivity.this,
                                R.style.progress_dialog_style, updateInfo);
                        dialog.setMessage(updateInfo.content);
                        dialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Chooses a preview size from the camera's preview size and the screen size, then lays out the
     * preview and passes the size to the capture module. The camera size is landscape, so its
     * width is matched against the screen height; with no camera parameters 640 x 480 is assumed.
     */
    private void updatePreviewSize() {
        if (captureController == null || captureController.frameSource == null) {
            return;
        }

        CameraManager manager = CameraManager.getInstance();
        if (manager == null) {
            return;
        }

        DeviceUtils.init(this);
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getScreenHeight();
        int viewHeight = screenHeight;

        Size previewSize = new Size(640, 480);
        CameraParameters parameters = manager.getParameters();
        if (parameters != null) {
            previewSize = parameters.getPreviewSize();
        }

        previewWidth = 0;
        previewHeight = 0;
        int pvH = previewSize.height;
        int pvW = previewSize.width;
        // Case 1, the scaled preview is over 2% taller than the screen: it fills the height and
        // its width shrinks. For a 2000 x 1000 camera size on a 1080 x 1920 screen, 2000*1080/1000
        // = 2160 > 1958.4, so the result is 960 x 1920.
        if (pvW * screenWidth / pvH > viewHeight * 1.02) {
            previewHeight = viewHeight;
            previewWidth = pvH * viewHeight / pvW;
            // Rounds up to a multiple of 4: 1081 becomes 4 * (1084 / 4) = 1084, while 1080 stays
            // 1080.
            previewWidth = 4 * ((previewWidth + 3) / 4);
            previewHeight = 4 * ((previewHeight + 3) / 4);
        } else if (pvW * screenWidth / pvH > viewHeight * 0.98) {
            previewWidth = screenWidth;
            previewHeight = viewHeight;
        } else {
            // Case 3, more than 2% shorter than the screen: a 640 x 480 camera size on 1080 x 1920
            // gives 691200 against 921600, so the width fills the screen and the height is
            // 640*1080/480 = 1440.
            if (pvW * screenWidth > pvH * viewHeight) {
                previewWidth = pvH * viewHeight / pvW;
                previewHeight = viewHeight;
            } else {
                previewWidth = screenWidth;
                previewHeight = pvW * screenWidth / pvH;
            }
            previewWidth = 4 * ((previewWidth + 3) / 4);
            previewHeight = 4 * ((previewHeight + 3) / 4);
        }

        // Lays out the view before handing the size to the capture module; updatePreviewLayout
        // also schedules the code 7 pass that fits the mask, frame, overlay and level view to the
        // result.
        updatePreviewLayout();

        captureController.setPreviewSize(previewWidth, previewHeight);
    }

    /**
     * Builds the capture module from the saved capture mode (default 9), wires the preview views
     * and handlers into it and shows its mode controller fragment.
     */
    private void initCapture() {
        captureController = new CaptureModule();
        captureController.setPreviewView(this.previewView);

        int modeType = Preferences.getInt("capture_mode", 9);
        captureController.setPreviousMode(modeType);
        captureController.setCaptureModeId(modeType);
        captureController.setMode(modeType);
        if (captureController.frameSource != null) {
            uiHandler = new ActivityHandler(this);
            captureController.frameSource.setPreviewViews(this.cameraSurface, this.previewView);
            captureController.frameSource.setCallbackHandler(uiHandler);
        }
        if (captureController.focusHandler != null) {
            captureController.focusHandler.setHandler(uiHandler);
        }
        captureController.addListener(this);
        // commitAllowingStateLoss lets the fragment swap go through even after the activity state
        // has been saved, where commit would throw.
        if (captureController.modeController != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mode_controller, captureController.modeController).commitAllowingStateLoss();
        }
    }

    /**
     * Multiplies both memory readings by 1024 and passes if the free figure then reaches
     * 512,000,000 or the total reaches 1,024,000,000.
     */
    private boolean hasEnoughMemory() {
        long mem = DeviceUtils.getFreeMemory() * 1024L;
        long s = DeviceUtils.getTotalMemory() * 1024L;

        return (mem >= 512 * 1000 * 1000) || (s >= 1024 * 1000 * 1000);
    }

    /**
     * Shows a dialog that cannot be cancelled and whose confirm button closes the activity;
     * nothing is shown while the activity is already finishing.
     */
    private void showExitDialog() {
        if (isFinishing())
            return;
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.progress_dialog_style);
        dialog.setMessage(R.string.app_is_running);
        dialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the bundled SDK agent before the layout is set.
        com.thirdparty.sdk.SdkAgent.init(this);

        setContentView(R.layout.activity_camera);

        // Saved state means the activity is being recreated, so the splash is skipped.
        if (savedInstanceState != null) {
            firstLaunch = false;
        } else {
            firstLaunch = true;
        }

        // Order matters: the views must exist before initCapture uses them, and the capture module
        // must exist before anything can post to uiHandler.
        initViews();
        initCapture();
        createShortcutIfNeeded();
        // Listens for the notification_shared broadcast until onDestroy unregisters the receiver.
        notificationReceiver = new TakerReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("notification_shared");
        registerReceiver(notificationReceiver, filter);
        initPush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera through the capture module, then deletes the app and trash
        // directories, so files kept there do not outlive the activity.
        captureController.release();
        captureController = null;
        captureHelper = null;

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }

        FileUtils.delete(AppInfo.getAppDir());
        FileUtils.delete(AppInfo.getTrashDir());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Volume keys zoom in or out by 0.1 per press and are consumed, so the system volume
            // does not change.
            case KeyEvent.KEYCODE_VOLUME_UP:
                captureController.setZoom(0.1f);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                captureController.setZoom(-0.1f);
                return true;
            // Back first leaves a busy capture module by detaching its view; otherwise the first
            // press shows a hint and arms backPressed, and a second press within one second,
            // before code 6 clears it, finishes the activity.
            case KeyEvent.KEYCODE_BACK:
                if (captureController.isBusy()) {
                    captureController.detachView();
                    return handled;
                } else if (backPressed) {
                    finish();
                    handled = super.onKeyDown(keyCode, event);
                    return handled;
                } else {
                    ToastUtils.show(R.string.back_press_info, 1 * 1000);
                    backPressed = true;
                    // resets backPressed after one second
                    uiHandler.sendEmptyMessageDelayed(6, 1000);
                    return handled;
                }
            // Each press of the hardware camera key calls captureController.onPause once and is
            // consumed; key repeats are ignored until the key is released.
            case KeyEvent.KEYCODE_CAMERA:
                if (!cameraKeyDown) {
                    cameraKeyDown = true;
                    captureController.onPause();
                }
                return true;
            default:
                handled = super.onKeyDown(keyCode, event);
                return handled;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                if (cameraKeyDown) {
                    cameraKeyDown = false;
                }
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The preview is paused before the superclass pause.
        captureController.pausePreview();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface is not ready yet, surfaceCreated resumes the preview instead, so the
        // preview starts whichever comes last.
        if (surfaceReady) {
            captureController.resumePreview();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the codes posted to uiHandler and always returns true, so no other handler processes
     * them.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (captureController != null && captureController.modeController != null) {
                    // On the first code 1 after a fresh start the splash either animates, when the
                    // images were decoded, or is hidden at once, and in that case the update check
                    // runs straight away.
                    if (firstLaunch) {
                        firstLaunch = false;
                        if (hasEnoughMemory) {
                            scheduleFrameAnimation();
                        } else {
                            splashView.setVisibility(View.GONE);
                            BitmapUtils.recycle(splashBitmap);

                            checkUpdate();
                        }
                    }
                    updatePreviewSize();
                }
                break;
            // Codes 2 and 4 start a focus at (0, 0) unless the frame source is already focusing.
            case 2:
            case 4:
                if (captureController != null && captureController.modeController != null
                        && captureController.frameSource != null) {
                    if (!captureController.frameSource.isFocusing()) {
                        captureController.modeController.triggerFocus(0f, 0f, true, false);
                    }
                }

                if (msg.what == 2 && firstFrame) {
                    firstFrame = false;
                    captureController.focusHandler.setEnabled(true);
                }
                break;
            // Sent by onModeChanged, so the mode controller fragment is replaced on the handler's
            // thread.
            case 3:
                if (captureController != null && captureController.modeController != null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mode_controller, captureController.modeController).commitAllowingStateLoss();
                }
                break;
            case 5:
                if (captureController != null && captureController.modeController != null) {
                    captureController.modeController.cancelFocus();
                }
                break;
            case 6:
                backPressed = false;
                break;
            // Sent 100 ms after updatePreviewLayout, once the new preview layout has been applied,
            // so each overlay layer is sized from the current preview.
            case 7:
                if (captureController != null && captureController.modeController != null) {
                    updateMask();
                    updateFrame();
                    updateOverlay();
                    updateCameraLevel();
                }
                break;
            case 8:
                showExitDialog();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        Analytics.startSession(this);
        Analytics.logEvent("CaptureAct");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Analytics.endSession(this);
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        captureController.resumePreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Returns the current frame's picture, or null when there is no frame view or the saved frame
     * transparency is 0, so a fully transparent frame adds nothing.
     */
    public Bitmap getFrameBitmap(boolean mask) {
        int alpha = Preferences.getInt("frame_alpha", 50);
        Bitmap frameBitmap = null;
        if (frameView != null && alpha != 0)
            frameBitmap = frameView.getBitmap(mask);
        return frameBitmap;
    }

    /**
     * The latest preview frame as a picture, as the camera delivers it (not turned or mirrored),
     * or null while there is none. The frame copy is kept only in the modes that turn it on
     * (1, 2, 7 and 9). The picture has no frame mask of its own; mask is getFrameBitmap's argument
     * form and is not used.
     */
    public Bitmap getPreviewBitmap(boolean mask) {
        Frame frame = captureController.framePool.copyFrame();
        if (frame == null || frame.data == null || frame.width == 0) {
            return null;
        }
        // The frame keeps the camera's native pixel format where a rotation would be (see
        // PreviewGlRenderer); 8193 gives colour ints.
        int[] colors = new int[frame.width * frame.height];
        CSConvEngine.convertBI(frame.data.array(), colors, frame.rotation, 8193, frame.width, frame.height);
        return Bitmap.createBitmap(colors, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A frame chosen by a fling slides in (switchFrame); a frame tapped in the frame panel is
     * shown at once.
     */
    public void changeFrame(int type, boolean animate, int style) {
        if (animate) {
            switchFrame(type, true, style);
        } else {
            updateFrame();
        }
    }

    /**
     * Starts the splash animation after a 1000 ms pause.
     */
    public void scheduleFrameAnimation() {
        animHandler.postDelayed(frameAnimator, 1000);
    }

    public void setFrameScale(float scale) {
        if (frameView != null) {
            frameView.setScale(scale);
        }
    }

    public void setFrameAlpha(int alpha) {
        if (frameView != null) {
            frameView.setAlpha(alpha);
        }
    }

    private boolean isAnimating() {
        return frameInRunning || frameOutRunning;
    }

    /**
     * Slides a new frame view for type in while the current one slides out; style 1 picks the left
     * animations, any other value the right ones. A call while a slide runs, without animation, or
     * before any frame exists does nothing.
     */
    public void switchFrame(int type, boolean animate, int style) {
        if (animate && !isAnimating() && frameView != null) {
            int alpha = Preferences.getInt("frame_alpha", 50);
            float scale = 1f / 3 + Preferences.getInt("frame_size", 100) / 100f * 2f / 3;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
            ViewGroup.MarginLayoutParams paramsNew = new ViewGroup.MarginLayoutParams(params);
            // The new view starts one frame height below the current one and is added at index 0,
            // behind it.
            paramsNew.topMargin = params.topMargin + params.height;

            nextFrameView = new MaskView(this, type, captureController.modeController, (int) (alpha / 100f * 255),
                    scale, frameView.getWidth(), frameView.getHeight());
            nextFrameView.setLayoutParams(paramsNew);
            frameContainer.addView(nextFrameView, 0);

            frameInAnimation = AnimationUtils.loadAnimation(this,
                    style == 1 ? R.anim.frame_in_left : R.anim.frame_in_right);
            frameInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameInRunning = false;
                }
            });
            nextFrameView.startAnimation(frameInAnimation);
            frameInRunning = true;

            frameOutAnimation = AnimationUtils.loadAnimation(this,
                    style == 1 ? R.anim.frame_out_left : R.anim.frame_out_right);
            frameOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                // When the outgoing slide ends the old view is removed and released and the
                // incoming view becomes frameView, so later switches, scale and alpha changes act
                // on it.
                @Override
                public void onAnimationEnd(Animation animation) {
                    frameOutRunning = false;
                    frameContainer.removeView(frameView);

                    if (frameView != null) {
                        frameView.release();
                        frameView = null;
                    }
                    frameView = nextFrameView;
                }
            });
            frameView.startAnimation(frameOutAnimation);
            frameOutRunning = true;
        }
    }

    @Override
    public void onModeChanged() {
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Loading the overlay picture can fail with OutOfMemoryError; the visibility is still applied
     * either way.
     */
    public void setOverlayVisible(boolean visible) {
        if (overlayView != null) {
            try {
                overlayView.setBackgroundResource(R.drawable.overlay_pic);
            } catch (OutOfMemoryError error) {
            }
            if (visible) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the level view only while the camera_level_touch preference is on, and fits it to the
     * preview like the frame, but from previewWidth and previewHeight rather than the laid-out
     * view size.
     */
    public void updateCameraLevel() {
        if (cameraLevelView == null) {
            cameraLevelView = findViewById(R.id.surface_view);
        }

        boolean showLevel = Preferences.getBoolean("camera_level_touch", false);
        if (showLevel) {
            cameraLevelView.setVisibility(View.VISIBLE);
        } else {
            cameraLevelView.setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        if (params != null) {
            String ratio = Preferences.getString("preview_aspect_ratio", "1:1");
            if ("1:1".equals(ratio)) {
                FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(params.width, params.height,
                        params.gravity);
                int width = previewWidth < previewHeight ? previewWidth : previewHeight;
                lpt.width = width;
                lpt.height = width;
                lpt.leftMargin = params.leftMargin;
                lpt.rightMargin = params.rightMargin;
                lpt.topMargin = params.topMargin;
                // Raises the square by half the size difference so it sits centred on the preview:
                // 1080 x 1440 adds 180 px.
                lpt.bottomMargin = params.bottomMargin + Math.abs((previewHeight - previewWidth) / 2);

                cameraLevelView.setLayoutParams(lpt);
            } else {
                cameraLevelView.setLayoutParams(params);
            }
        }
        cameraLevelView.invalidate();
    }

    /**
     * The mask is shown only in 1:1 mode and always takes the preview's own layout params, so it
     * covers the whole preview.
     */
    public void updateMask() {
        if (maskView == null) {
            maskView = (MaskImageView) findViewById(R.id.preview_mask);
        }

        String ratio = Preferences.getString("preview_aspect_ratio", "1:1");
        if ("1:1".equals(ratio)) {
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        if (params != null) {
            maskView.setLayoutParams(params);
        }
        maskView.invalidate();
    }

    /**
     * Pins the preview to the bottom of the root layout. In 1:1 mode the bottom margin is
     * dpToPx(140) minus half the size difference, so the centred square that placeFrame and
     * updateOverlay add it back to ends exactly dpToPx(140) above the bottom; otherwise the margin
     * is dpToPx(80).
     */
    public void updatePreviewLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        if (params != null) {
            params.width = previewWidth;
            params.height = previewHeight;
            String ratio = Preferences.getString("preview_aspect_ratio", "1:1");
            if ("1:1".equals(ratio)) {
                params.bottomMargin = DeviceUtils.dpToPx(140) - Math.abs((previewHeight - previewWidth) / 2);
            } else {
                params.bottomMargin = DeviceUtils.dpToPx(80);
            }
            params.gravity = Gravity.BOTTOM;

            previewView.setLayoutParams(params);
        }

        previewView.invalidate();

        // The delay gives the layout pass time to apply the new size before code 7 reads
        // previewView.getWidth and getHeight.
        uiHandler.sendEmptyMessageDelayed(7, 100);
    }

    /**
     * 根据 frame_type_id 设置相框
     */
    public void updateFrame() {
        if (frameContainer == null) {
            frameContainer = (RelativeLayout) findViewById(R.id.preview_frame);
        }
        // Frame type 1 is used when no frame has been chosen.
        final int res = Preferences.getInt("frame_type_id", 1);
        placeFrame(res);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Fits the overlay image to the preview the same way placeFrame fits the frame: a centred
     * square of the shorter side in 1:1 mode, otherwise the preview's own layout params.
     */
    public void updateOverlay() {
        if (overlayView == null) {
            overlayView = (ImageView) findViewById(R.id.overlay_view);
        }

        int pvW = previewView.getWidth();
        int pvH = previewView.getHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        if (params != null) {
            String ratio = Preferences.getString("preview_aspect_ratio", "1:1");
            if ("1:1".equals(ratio)) {
                FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(params.width, params.height,
                        params.gravity);
                int width = pvW < pvH ? pvW : pvH;
                lpt.width = width;
                lpt.height = width;
                lpt.leftMargin = params.leftMargin;
                lpt.rightMargin = params.rightMargin;
                lpt.topMargin = params.topMargin;
                lpt.bottomMargin = params.bottomMargin + Math.abs((pvH - pvW) / 2);

                overlayView.setLayoutParams(lpt);
            } else {
                overlayView.setLayoutParams(params);
            }
        }

        overlayView.invalidate();
    }
}
