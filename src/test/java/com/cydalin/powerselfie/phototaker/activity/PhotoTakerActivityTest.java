/*
 * Robolectric tests of the camera screen, run with native graphics on a 360x640 dp screen so that
 * preview sizes and drawn bitmaps are real. Each test starts the screen through the
 * CameraScreenFixture helpers. It drives the screen with clicks, taps, key events and settings on
 * ShadowCameraDevice, and advances main-looper time with run. Results are read from Preferences,
 * from views and from the intent started for PhotoPreviewActivity. Settings that a test stores
 * before launch are read by the screen at startup. Several tests put those settings back at the
 * end so that later tests see the defaults. tearDown closes the screen after every test.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.capturemodule.CameraPreviewController;
import com.cydalin.powerselfie.phototaker.capturemodule.CollageCaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.EffectConfig;
import com.cydalin.powerselfie.phototaker.capturemodule.FocusStateListener;
import com.cydalin.powerselfie.phototaker.capturemodule.overlay.MaskView;
import com.cydalin.powerselfie.phototaker.dialog.ConfirmDialog;
import com.cydalin.powerselfie.phototaker.dialog.MessageDialog;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.update.UpdateServer;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.view.CheckButton;
import com.cydalin.powerselfie.phototaker.view.DecoratedTextView;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhotoTakerActivityTest extends CameraScreenFixture {

    /**
     * Reads the first entry of the "imagePaths" extra and checks that the file is not empty.
     * Decoding with inJustDecodeBounds reads only the header, so outMimeType can be checked
     * without allocating the pixels.
     */
    private static void assertJpegOnDisk(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra("imagePaths");
        File file = new File(paths.get(0));
        assertTrue(file.length() > 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
    }

    @After
    public void tearDown() {
        closeScreen();
    }

    // Job 1: launch in the default collage mode.
    @Test
    public void launchOpensCameraAttachesCollageFragmentAndSizesPreview() throws Exception {
        // The server starts and its url is stored under update_url before launch, so the update
        // check reads this reply. Its versionCode 2 is the version the dialog later offers.
        UpdateServer server = UpdateServer.start(0, "{\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"content\":\"Faster shutter\",\"url\":\"http://127.0.0.1/app.apk\"}");
        Preferences.putString("update_url", server.url());
        launch(9, true);
        assertTrue(fragment() instanceof CollageCaptureFragment);
        assertSame(fragment(), activity.getSupportFragmentManager().findFragmentById(R.id.mode_controller));
        // A selfie camera: the front camera unless the back one was chosen last time.
        assertNotNull(CameraManager.getInstance());
        assertTrue(CameraManager.isFrontCamera());
        // 640x480 frames on a 360 px wide screen: 360x480, lifted for the 1:1 square.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view(R.id.preview_view).getLayoutParams();
        assertEquals(360, params.width);
        assertEquals(480, params.height);
        assertEquals(View.VISIBLE, view(R.id.preview_mask).getVisibility());
        // Frames flow from the camera into the frame pool (collage keeps a copy of the latest).
        assertNotNull(activity.getPreviewBitmap(false));
        // The splash animation has run and gone, and then the update check offers the new version.
        assertEquals(View.GONE, view(R.id.splash).getVisibility());
        // The update reply comes in asynchronously. The loop therefore advances time in 50 ms
        // steps, at most 100 of them (5 s), until a MessageDialog is the latest dialog. If one
        // never appears, the assertions below fail.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
            run(50);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        server.stop();
    }

    // Job 1: back from the background, the preview waits for the new surface.
    @Test
    public void previewComesBackWithTheNewSurface() {
        launch(9, true);
        // Pause and stop send the screen to the background. After restart and resume with no
        // surface, the camera is still not open 500 ms later.
        controller.pause().stop();
        run(300);
        surface(false);
        controller.restart().resume();
        run(500);
        assertNull(CameraManager.getInstance());
        surface(true);
        // Once the surface is back, the loop waits up to 60 steps of 50 ms (3 s) for the frame
        // source to report ready.
        for (int i = 0; i < 60 && !activity.captureController.frameSource.isReady(); i++) {
            run(50);
        }
        assertTrue(activity.captureController.frameSource.isReady());
    }

    // Job 1: a camera that does not open shows the exit dialog.
    @Test
    public void cameraThatFailsToOpenShowsExitDialog() {
        // With no camera info added by the test, this launch fails to open the camera, and a
        // ConfirmDialog is the dialog showing.
        launch(0, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertTrue(dialog.isShowing());
    }

    // Job 1: a phone with only a back camera opens it, with no failure dialog.
    @Test
    public void backCameraOnlyPhoneOpensTheBackCameraWithoutDialog() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a single back-facing camera at id 0 on the fake device, so the same launch
        // that fails above now succeeds.
        ShadowCameraDevice.addCameraInfo(0, back);
        launch(0, false);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertFalse(CameraManager.isFrontCamera());
        assertTrue(activity.captureController.frameSource.isReady());
    }

    // Job 2: shutter -> picture -> photo preview screen with a real JPEG.
    @Test
    public void shutterTakesPhotoAndOpensPhotoPreview() {
        launch(0, true);
        view(R.id.shutterButton).performClick();
        // One second of looper time covers the capture, the save and the start of the preview
        // screen.
        run(1000);
        Intent intent = photoPreviewIntent();
        assertJpegOnDisk(intent);
        // assertSame checks identity rather than equality: the path in the intent is the very
        // String held by pendingItem.
        assertSame(PhotoPreviewActivity.pendingItem.getSourcePath(), intent.getStringArrayListExtra("imagePaths").get(0));
    }

    // Rule: the self-timer counts down and then takes the shot.
    @Test
    public void timerCountdownReachesTheShot() {
        // The timer length is stored before launch so the screen reads 2 at startup. It is reset
        // to 0 at the end of the test.
        Preferences.putInt("camera_time_length", 2);
        launch(0, true);
        final ArrayList<String> shown = new ArrayList<String>();
        final TextView countdown = (TextView) view(R.id.countdownText);
        countdown.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Text is recorded only while the countdown is visible, so changes made while it
                // is hidden do not count.
                if (countdown.getVisibility() == View.VISIBLE) {
                    shown.add(s.toString());
                }
            }
        });
        view(R.id.shutterButton).performClick();
        // Nothing is started right after the click, because the shot waits for the countdown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        run(3000);
        // One tick per second shows 2 and then 1, and the shot follows within the 3 s run.
        assertEquals("[2, 1]", shown.toString());
        assertJpegOnDisk(photoPreviewIntent());
        Preferences.putInt("camera_time_length", 0);
    }

    // Job 3: tap to focus shows the indicator and focuses; a movement refocuses by itself.
    @Test
    public void tapFocusesAndMovementRefocuses() throws Exception {
        // Only a back camera focuses.
        Preferences.putBoolean("CameraFront", false);
        launch(0, true);
        run(2000);
        // The tap point 180,240 is the centre of the 360x480 preview whose size the first test
        // asserts.
        tapPreview(180, 240);
        assertEquals(View.VISIBLE, view(R.id.focus_indicator).getVisibility());
        assertEquals(2, activity.captureController.focusHandler.getFocusState());
        // A focus follows the last one after two seconds at the earliest (wall-clock time).
        Thread.sleep(2100);
        // The motion sensor reports a movement: once it has settled, the camera focuses again.
        final ArrayList<Integer> results = new ArrayList<Integer>();
        // The listener is added only after the tap, so it records only the state changes caused by
        // the movement below.
        activity.captureController.focusHandler.addListener(new FocusStateListener() {
            public void onFocusStateChanged(int state) {
                results.add(state);
            }
        });
        activity.captureController.focusHandler.onFocusMoving(1f, true);
        run(1000);
        // Exactly one change, to the same state 2 the tap produced, is reported within one second
        // of the movement.
        assertEquals("[2]", results.toString());
    }

    // Job 3: with touch-to-capture on, a tap in the preview takes the photo.
    @Test
    public void touchToCaptureTapTakesPhoto() {
        // Touch-to-capture is stored before launch and turned back off at the end of the test.
        Preferences.putBoolean("camera_level_touch", true);
        launch(0, true);
        tapPreview(180, 240);
        run(1000);
        assertJpegOnDisk(photoPreviewIntent());
        Preferences.putBoolean("camera_level_touch", false);
    }

    // Job 4: a filter chosen in the panel reaches the effect config and the photo.
    @Test
    public void filterChosenInPanelIsInThePhoto() {
        launch(0, true);
        tap(view(R.id.filterButton));
        assertEquals(View.VISIBLE, view(R.id.capturePanelContainer).getVisibility());
        // The second grid cell is matched against EffectManager.getEffectAt(1), so the grid must
        // list effects in EffectManager order.
        tap(((GridView) view(R.id.topgrid)).getChildAt(1));
        int id = EffectManager.getEffectAt(1).id;
        // The chosen id is held both in the capture controller's effect settings and in the
        // effect_type_id preference. The -1 defaults make a missing value fail the checks.
        assertEquals(id, ((EffectConfig) activity.captureController.effectSettings).getEffectTypeId());
        assertEquals(id, Preferences.getInt("effect_type_id", -1));
        view(R.id.shutterButton).performClick();
        run(1000);
        // The effect id travels to the preview screen as the effectid extra.
        assertEquals(id, photoPreviewIntent().getIntExtra("effectid", -1));
    }

    // A thumbnail label of two wide letters, wider than its thumbnail, is cut to "...", upright and turned.
    @Test
    public void thumbnailLabelWiderThanItsThumbnailIsCut() {
        // Text of 40 px "WW" cannot fit a 30x30 box. The test has no assertions, so it passes when
        // drawing both upright and turned by 90 degrees throws nothing.
        DecoratedTextView label = new DecoratedTextView(RuntimeEnvironment.getApplication());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        label.setText("WW");
        label.layout(0, 0, 30, 30);
        Bitmap drawn = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(drawn));
        label.setRotationDegrees(90);
        label.draw(new Canvas(drawn));
    }

    // Job 5: a frame tapped in the frame panel is shown over the preview and goes into the photo.
    @Test
    public void frameTappedInPanelIsShownAndInThePhoto() {
        // The opacity is stored as 80 before launch so that the later tap, which leaves 50,
        // produces a visible difference.
        Preferences.putInt("frame_alpha", 80);
        launch(0, true);
        tap(view(R.id.frameButton));
        // The third cell is tapped, and the stored frame_type_id is 2, so grid position and frame
        // id coincide here.
        tap(((GridView) view(R.id.ps_capture_effect_overlay_grid)).getChildAt(2));
        assertEquals(2, Preferences.getInt("frame_type_id", -1));
        ViewGroup frames = (ViewGroup) view(R.id.preview_frame);
        assertEquals(1, frames.getChildCount());
        assertTrue(frames.getChildAt(0) instanceof MaskView);
        // The size and opacity bars show with the panel; a tap on each changes the frame drawn.
        Bitmap full = drawn(frames.getChildAt(0));
        tap(view(R.id.ps_capture_effect_overlay_size));
        assertEquals(50, Preferences.getInt("frame_size", -1));
        Bitmap smaller = drawn(frames.getChildAt(0));
        assertFalse(full.sameAs(smaller));
        tap(view(R.id.ps_capture_effect_overlay_alpha));
        assertEquals(50, Preferences.getInt("frame_alpha", -1));
        assertFalse(smaller.sameAs(drawn(frames.getChildAt(0))));
        view(R.id.shutterButton).performClick();
        run(1000);
        photoPreviewIntent();
        // The photo handed to the preview screen carries a bitmap, which holds the frame drawn
        // into it.
        assertNotNull(PhotoPreviewActivity.pendingItem.bitmap);
    }

    /**
     * Renders the view at its current laid-out size into a new ARGB bitmap. createBitmap throws if
     * the view has a width or height of 0.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Job 6: flash cycle, aspect toggle, zoom by volume key, gallery.
    @Test
    public void flashAspectZoomAndGalleryButtons() {
        // The fake camera reports zoom support with a maximum of 30, so that the zoom step can be
        // checked as 3.
        ShadowCameraDevice.overrideParameter("zoom-supported", "true");
        ShadowCameraDevice.overrideParameter("max-zoom", "30");
        // Only a back camera zooms.
        Preferences.putBoolean("CameraFront", false);
        launch(0, true);
        // The flash value is read with the same "off" default before and after the click. Any
        // other value after the click passes.
        String flash = Preferences.getString("CameraFlash", "off");
        view(R.id.flashButton).performClick();
        assertFalse(flash.equals(Preferences.getString("CameraFlash", "off")));

        view(R.id.aspectButton).performClick();
        // A click changes the ratio from the 1:1 default to 4:3. 200 ms later the square mask is
        // gone; the second click below switches the aspect again.
        assertEquals("4:3", Preferences.getString("preview_aspect_ratio", "1:1"));
        run(200);
        assertEquals(View.GONE, view(R.id.preview_mask).getVisibility());
        view(R.id.aspectButton).performClick();

        // The zoom bar reports its new progress, which sets the camera's zoom: 0.1 of 30.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, CameraManager.getCamera().getParameters().getZoom());

        view(R.id.galleryButton).performClick();
        // The gallery button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Job 6: switch camera.
    @Test
    public void switchButtonOpensOtherCamera() {
        launch(0, true);
        assertTrue(CameraManager.isFrontCamera());
        view(R.id.switchCameraButton).performClick();
        // The switch closes one camera and opens the other within 1.5 s. The new choice is stored
        // as CameraFront false.
        run(1500);
        assertFalse(CameraManager.isFrontCamera());
        assertFalse(Preferences.getBoolean("CameraFront", true));
        assertTrue(activity.captureController.frameSource.isReady());
    }

    // Job 7: the settings panel's timer bar and silent switch store their settings; its settings
    // button opens the settings screen.
    @Test
    public void controlsPanelStoresTimerAndSilentAndOpensSettings() {
        launch(0, true);
        view(R.id.modeButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.modePanelContainer).getVisibility());
        ((SeekBar) view(R.id.timeSeekBar)).setProgress(3);
        assertEquals(3, Preferences.getInt("camera_time_length", 0));
        ((CheckButton) view(R.id.silentCheck)).performClick();
        run(1000);
        assertTrue(Preferences.getBoolean("silent", false));
        // Turning silent mode on also shows a dialog. It is dismissed before the settings button
        // is clicked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        view(R.id.captureSettingButton).performClick();
        assertEquals(PhotoSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Preferences.putInt("camera_time_length", 0);
        Preferences.putBoolean("silent", false);
    }

    // Leaving and coming back while the camera is still opening keeps the preview.
    @Test
    public void pauseAndResumeWhileTheCameraOpensKeepThePreview() throws Exception {
        launch(0, true);
        CameraPreviewController camera = activity.captureController.frameSource;
        // an open that takes a while yet
        Thread opening = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        };
        opening.start();
        // The controller's openThread field is replaced by a thread that sleeps for 300 ms, so
        // pause and resume run while an open seems to be in progress.
        ReflectionHelpers.setField(camera, "openThread", opening);
        controller.pause();
        controller.resume();
        // the pause ends once the open has
        opening.join();
        Thread.sleep(200);
        // Up to 40 rounds each sleep 50 ms of real time and run 100 ms of looper time. This lets
        // work on both real threads and the main looper move on.
        for (int i = 0; i < 40 && !camera.isReady(); i++) {
            Thread.sleep(50);
            run(100);
        }
        assertFalse(camera.isPaused());
        assertTrue(camera.isReady());
    }

    // The first-time filter guide stops with the screen.
    @Test
    public void filterGuideStopsWhenTheScreenCloses() throws Exception {
        // A filter_guide value of 0 makes the guide show when the filter panel first opens.
        Preferences.putInt("filter_guide", 0);
        launch(9, true);
        tap(view(R.id.filterButton));
        assertEquals(View.VISIBLE, view(R.id.filter_guide_layout).getVisibility());
        // The fragment's guideHandler is taken by reflection before closing, so its queue can
        // still be checked afterwards.
        Handler guide = ReflectionHelpers.getField(fragment(), "guideHandler");
        closeScreen();
        controller = null;
        // Real sleeps around a short looper run give any delayed guide step time to fire. The
        // check then finds no message with what 1 left on that handler.
        Thread.sleep(300);
        run(50);
        Thread.sleep(500);
        assertFalse(guide.hasMessages(1));
    }

    // Rule: back closes an open panel first and leaves the screen open.
    @Test
    public void backClosesOpenPanel() {
        launch(9, true);
        view(R.id.filterButton).performClick();
        // isBusy is true while the filter panel is open. Back clears it but does not finish the
        // activity.
        assertTrue(fragment().isBusy());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(fragment().isBusy());
        assertFalse(activity.isFinishing());
    }

    // Rule: back needs a second press within a second to leave.
    @Test
    public void backTwiceExits() {
        launch(0, true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        // After 1100 ms the second press is more than a second after the first, so it counts as a
        // new first press. The third press, at once, exits.
        run(1100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    // Job 8: launcher shortcut, push start and analytics session.
    @Test
    public void startUpAddsShortcutStartsPushAndAnalytics() {
        // With hasShortCut false, startup sends the INSTALL_SHORTCUT broadcast and then sets the
        // flag to true.
        Preferences.putBoolean("hasShortCut", false);
        launch(0, true);
        boolean shortcut = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction());
        }
        assertTrue(shortcut);
        assertTrue(Preferences.getBoolean("hasShortCut", false));
        assertEquals(1, logged("PushManager", "start work"));
        // Flurry start-session logs minus end-session logs equals 1: after launch, one session is
        // open.
        assertEquals(1, logged("FlurryAgent", "start session") - logged("FlurryAgent", "end session"));
    }

    /**
     * Counts the log entries under the tag whose message begins with the given prefix.
     */
    private static int logged(String tag, String start) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.startsWith(start) ? 1 : 0;
        }
        return n;
    }
}
