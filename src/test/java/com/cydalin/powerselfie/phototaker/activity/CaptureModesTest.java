/*
 * Robolectric tests that start the camera screen in one capture mode at a time through
 * CameraScreenFixture, then check the mode's fragment class, its effect group and its output. They
 * cover a panorama sweep stitched into a landscape JPEG, decolor picking, toggling and shooting,
 * smile-triggered shots and their sensitivity, night shot toning, and the base mode's filter
 * group. Results are awaited by polling, with real time and looper time advanced together, for the
 * preview screen's intent or for a new file in the save directory. Colours are read at the middle
 * of each quarter of the photo, where the camera shadow shows four distinct colours.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.capturemodule.BaseCaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.CaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.DecolorCaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.EffectConfig;
import com.cydalin.powerselfie.phototaker.capturemodule.EffectType;
import com.cydalin.powerselfie.phototaker.capturemodule.PanoramaCaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.SmileCaptureFragment;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Issue 10: capture modes 1 (panorama), 2 (decolor), 5 (night shot), 7 (smile) and 0 (base). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CaptureModesTest extends CameraScreenFixture {

    /**
     * Launches with cameras and returns whatever fragment the controller built, so the caller can
     * check its class.
     */
    private BaseCaptureFragment launch(int mode) {
        launch(mode, true);
        return fragment();
    }

    @After
    public void tearDown() {
        closeScreen();
        // Leaves mode 9 stored after every test, whatever mode the test ran in.
        Preferences.putInt("capture_mode", 9);
    }

    private void cameraKey() {
        // A down and an up of the hardware camera key, sent straight to the activity's key
        // handlers rather than through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        activity.onKeyUp(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
    }

    /**
     * Newest by modification time; >= lets a file listed later win a tie. A missing directory
     * gives null.
     */
    private static File newestPhoto() {
        File newest = null;
        File[] files = new File(AppInfo.getSavePath()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    private static boolean saved(File before) {
        File newest = newestPhoto();
        // A file counts as new only if it differs from the newest one seen before the shot. With
        // no earlier photo (before is null), any file counts.
        return newest != null && !newest.equals(before);
    }

    /** Lets the background processing finish the shot (at most 10 s); the preview screen's intent. */
    private Intent processedShot() {
        // Up to 100 rounds of 100 ms real sleep plus 100 ms looper time. peek leaves the intent in
        // place for photoPreviewIntent to take.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            sleep(100);
            run(100);
        }
        return photoPreviewIntent();
    }

    /** The photo's colour at the middle of its quarter (column qx, row qy). */
    private static int quarter(Bitmap photo, int qx, int qy) {
        // For a 400x300 photo, qx 1 and qy 0 read (300, 75), the middle of the top right quarter.
        return photo.getPixel(photo.getWidth() * (2 * qx + 1) / 4, photo.getHeight() * (2 * qy + 1) / 4);
    }

    private static int brightness(int colour) {
        // Sum of the three channels, 0 to 765; only used to order colours.
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    private static boolean grey(int colour) {
        // Grey when each neighbouring channel pair differs by less than 10. (128, 137, 128) is
        // grey; (128, 160, 128) is not.
        return Math.abs(Color.red(colour) - Color.green(colour)) < 10 && Math.abs(Color.green(colour) - Color.blue(colour)) < 10;
    }

    /** The scene as the front camera's screen shows it, green at the top right kept, the rest grey. */
    private static void assertOnlyGreenKept(String path) {
        Bitmap photo = BitmapFactory.decodeFile(path);
        int green = quarter(photo, 1, 0);
        // Green must lead red by more than 80. The hex colour is the failure message, so a failing
        // run shows what was read.
        assertTrue(Integer.toHexString(green), Color.green(green) - Color.red(green) > 80);
        for (int colour : new int[] { quarter(photo, 0, 0), quarter(photo, 0, 1), quarter(photo, 1, 1) }) {
            assertTrue(Integer.toHexString(colour), grey(colour));
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Job 1: the camera key starts the sweep; the guide follows the engine; the stitched JPEG is saved.
    @Test
    public void panoramaSweepIsStitchedAndSaved() {
        BaseCaptureFragment fragment = launch(1);
        assertTrue(fragment instanceof PanoramaCaptureFragment);
        assertEquals(1, fragment.getType());
        File before = newestPhoto();
        cameraKey();
        // Gives the sweep time to start and show its guide before polling begins.
        run(300);
        assertEquals(View.VISIBLE, view(R.id.horizontal_guide).getVisibility());
        // the sweep's thread takes a frame each 100 ms of real time: 12 taken frames, then the stitching
        int farthest = 0;
        // Polls up to 10 s for the stitched file, keeping the largest left margin the indicator
        // reached on the way.
        for (int i = 0; i < 100 && !saved(before); i++) {
            sleep(100);
            run(100);
            farthest = Math.max(farthest,
                    ((FrameLayout.LayoutParams) view(R.id.indicator_horizontal).getLayoutParams()).leftMargin);
        }
        // the indicator went along the guide with the engine's frames
        assertTrue(farthest > 0);
        assertEquals(View.GONE, view(R.id.horizontal_guide).getVisibility());
        File saved = newestPhoto();
        assertNotNull(saved);
        assertFalse(saved.equals(before));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        // Only the header is decoded; a stitched sweep must come out wider than it is tall.
        assertTrue(options.outWidth > options.outHeight);
    }

    // Job 1, error path: a wrong-direction status from the engine aborts the sweep.
    @Test
    public void panoramaAbortedByABadStatus() {
        PanoramaCaptureFragment fragment = (PanoramaCaptureFragment) launch(1);
        cameraKey();
        run(300);
        // Feeds the fragment a frame result directly, as if from the engine; the test expects
        // these values to end the sweep.
        fragment.onFrameProcessed(2, 3);
        run(300);
        assertEquals(View.GONE, view(R.id.horizontal_guide).getVisibility());
        // An aborted sweep must also leave the info text empty, not just hide the guide.
        assertEquals("", ((TextView) view(R.id.info_text)).getText().toString());
    }

    // Job 2: the loop colours the swatch from the preview; 63/75 toggle; pause stores the colour; the shot
    // carries it.
    @Test
    public void decolorSamplesTogglesPausesAndShootsWithTheColour() {
        BaseCaptureFragment fragment = launch(2);
        assertTrue(fragment instanceof DecolorCaptureFragment);
        // the mode's effect group has no filters: only "none"
        assertEquals(1, EffectManager.currentCount());
        // dragging moves the colour point
        View preview = view(R.id.preview_view);
        long now = SystemClock.uptimeMillis();
        // A tap at (170, 230) in the preview's own coordinates, sent to the preview view directly.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 170, 230, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 170, 230, 0));
        FrameLayout.LayoutParams point = (FrameLayout.LayoutParams) view(R.id.focus_frame).getLayoutParams();
        // The focus frame must be centred on the finger: its left margin plus half its width
        // equals 170.
        assertEquals(170, point.leftMargin + point.width / 2);
        run(1500);
        // The fragment's private sampled colour, read by reflection. At least one of its first
        // three channels must be non-zero, so something was sampled.
        int[] colour = ReflectionHelpers.getField(fragment, "colorValues");
        assertTrue(colour[0] + colour[1] + colour[2] > 0);
        Paint swatch = ReflectionHelpers.getField(view(R.id.decolor_circle), "paint");
        // The swatch packs channel 0 into the low byte, then channels 1 and 2, under alpha 0xaa.
        // For channels 16, 32, 48 that is 0xaa302010, so channel 0 is the blue byte of the colour.
        assertEquals(colour[0] | colour[1] << 8 | colour[2] << 16 | 0xaa000000, swatch.getColor());

        // the keep-colour and lock buttons stand level with the swatch between them
        View circle = view(R.id.decolor_circle);
        for (int id : new int[] {R.id.r2_mode, R.id.r2_pause}) {
            // Comparing top*2 + height compares vertical centres without halving, so odd heights
            // cause no rounding.
            assertEquals(circle.getTop() * 2 + circle.getHeight(), view(id).getTop() * 2 + view(id).getHeight());
        }

        // The cast asserts that this mode's effect settings are an EffectConfig.
        EffectConfig config = (EffectConfig) activity.captureController.effectSettings;
        view(R.id.r2_mode).performClick();
        // Two clicks return to 63, so the shot below is taken with 63.
        assertEquals(75, config.getEffectTypeId());
        view(R.id.r2_mode).performClick();
        assertEquals(63, config.getEffectTypeId());

        view(R.id.r2_pause).performClick();
        // Pause stores all four channels as one comma-separated string under key_tmp_decolor.
        assertEquals(colour[0] + "," + colour[1] + "," + colour[2] + "," + colour[3],
                Preferences.getString("key_tmp_decolor", ""));

        view(R.id.shutterButton).performClick();
        // The shutter press plus 1.5 s is expected to be enough here, without polling.
        run(1500);
        // the preview screen gets the shot where the background processing left it
        assertTrue(new File(photoPreviewIntent().getStringArrayListExtra("imagePaths").get(0)).exists());
        // The sampled colour reaches the preview through pendingItem.cropRect, not through the
        // intent.
        assertArrayEquals(colour, PhotoPreviewActivity.pendingItem.cropRect);
        assertEquals(63, PhotoPreviewActivity.pendingItem.effectType);
    }

    // Job 2: the colour under the finger (green, top right on the front camera's screen) is kept in the shot
    // and in the photo saved from the preview; red, yellow and blue turn grey.
    @Test
    public void decolorKeepsTheColourUnderTheFinger() throws Exception {
        launch(2);
        View preview = view(R.id.preview_view);
        // A tap through the window at 75% across and 30% down lands in the top right quarter,
        // where the screen shows green.
        tap(preview, 0.75f, 0.3f);
        // the colour circle sits under the finger
        View circle = view(R.id.focus_frame);
        int[] at = new int[2], point = new int[2];
        preview.getLocationInWindow(at);
        circle.getLocationInWindow(point);
        // Within 1 px on both axes, the circle's centre in window coordinates is where the finger
        // went.
        assertEquals(at[0] + preview.getWidth() * 0.75f, point[0] + circle.getWidth() / 2f, 1);
        assertEquals(at[1] + preview.getHeight() * 0.3f, point[1] + circle.getHeight() / 2f, 1);

        tap(view(R.id.shutterButton), 0.5f, 0.5f);
        Intent shot = processedShot();
        assertOnlyGreenKept(PhotoPreviewActivity.pendingItem.getOutputPath());
        // A real preview screen is built from the shot intent, so the photo it saves can be
        // checked as well.
        final PhotoPreviewActivity photoPreview = Robolectric.buildActivity(PhotoPreviewActivity.class, shot).setup()
                .get();
        tap(photoPreview.findViewById(R.id.save_btn), 0.5f, 0.5f);
        // Waits until the preview screen reports a saved path before reading the file.
        PreviewFixtures.await(() -> photoPreview.savedImagePath != null);
        assertOnlyGreenKept(photoPreview.savedImagePath);
    }

    /** The swatch's colour once the loop has sampled the point under a finger at fx, fy of the preview. */
    private int pickColour(float fx, float fy) {
        tap(view(R.id.preview_view), fx, fy);
        // 1.5 s for the sampling loop to pick up the new point and repaint the swatch.
        run(1500);
        Paint swatch = ReflectionHelpers.getField(view(R.id.decolor_circle), "paint");
        return swatch.getColor();
    }

    /** The shot's colour (cropRect: blue, green, red) after a finger on the shutter; then back from the preview. */
    private int shootAndComeBack() {
        tap(view(R.id.shutterButton), 0.5f, 0.5f);
        Intent shot = processedShot();
        int[] colour = PhotoPreviewActivity.pendingItem.cropRect;
        // Pause and stop, then restart and deliver a RESULT_OK result with the shot intent before
        // resume, the sequence of coming back from another screen.
        controller.pause().stop();
        run(300);
        controller.restart();
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        controller.resume();
        run(1500);
        // cropRect holds blue, green and red, so the channels are reversed into an opaque colour.
        return Color.rgb(colour[2], colour[1], colour[0]);
    }

    // Issue 29: back on the camera screen from the photo preview, front and back, a finger picks a new colour
    // that the swatch and the next shot take.
    @Test
    public void decolorPicksANewColourAfterThePhotoPreview() {
        launch(2);
        for (int camera = 0; camera < 2; camera++) {
            int first = pickColour(0.75f, 0.3f);
            // Only the RGB bits are compared, because the swatch carries alpha 0xaa and the
            // rebuilt shot colour is opaque.
            assertEquals(first & 0xffffff, shootAndComeBack() & 0xffffff);
            int second = pickColour(0.25f, 0.7f);
            // The two picks must differ by more than 100 summed over the channels, so a colour
            // that failed to update is caught.
            assertTrue(Math.abs(Color.red(first) - Color.red(second)) + Math.abs(Color.green(first) - Color.green(second))
                    + Math.abs(Color.blue(first) - Color.blue(second)) > 100);
            assertEquals(second & 0xffffff, shootAndComeBack() & 0xffffff);
            // The second round runs on the other camera, with 2.5 s for it to open.
            tap(view(R.id.switchCameraButton));
            run(2500);
        }
    }

    // Issue 29: in remove mode the colour under the finger (green) turns grey in the shot; the others stay.
    @Test
    public void decolorRemoveModeGreysTheColourUnderTheFinger() {
        launch(2);
        tap(view(R.id.r2_mode));
        // A selected button means remove mode; the shot below must then use effect 75.
        assertTrue(view(R.id.r2_mode).isSelected());
        pickColour(0.75f, 0.3f);
        tap(view(R.id.shutterButton), 0.5f, 0.5f);
        processedShot();
        assertEquals(75, PhotoPreviewActivity.pendingItem.effectType);
        Bitmap photo = BitmapFactory.decodeFile(PhotoPreviewActivity.pendingItem.getOutputPath());
        // The picked quarter must turn grey, and the other three must keep their colour.
        assertTrue(grey(quarter(photo, 1, 0)));
        for (int colour : new int[] { quarter(photo, 0, 0), quarter(photo, 0, 1), quarter(photo, 1, 1) }) {
            assertFalse(Integer.toHexString(colour), grey(colour));
        }
    }

    // Each time back on the screen after leaving it, the decolor circle turns again.
    @Test
    public void decolorCircleTurnsAgainAfterPauseAndResume() {
        launch(2);
        for (int i = 0; i < 2; i++) {
            controller.pause();
            run(300);
            controller.resume();
            run(1500);
            // An animation on the loading icon shows that the circle is turning; it is checked
            // after each of two resumes.
            assertNotNull(view(R.id.loading_icon).getAnimation());
        }
    }

    // Job 3: the sensitivity toggle shows its own text for each setting.
    @Test
    public void smileSensitivityToggleHasItsOwnText() {
        assertTrue(launch(7) instanceof SmileCaptureFragment);
        view(R.id.smile_sensitivity).performClick();
        // Each click stores the next setting and rewrites the status text: 3 shows the low text,
        // and 1 the high text.
        assertEquals(3, Preferences.getInt("smile_detection_sensitivity", 0));
        TextView status = (TextView) view(R.id.smile_status);
        assertEquals(activity.getString(R.string.smile_sensitivity_low), status.getText().toString());
        view(R.id.smile_sensitivity).performClick();
        assertEquals(1, Preferences.getInt("smile_detection_sensitivity", 0));
        assertEquals(activity.getString(R.string.smile_sensitivity_high), status.getText().toString());
    }

    // Job 3: the shutter starts smile detection; the stand-in face smiles and the photo is taken.
    @Test
    public void smileOfTheStandInFaceTakesThePhoto() {
        launch(7);
        view(R.id.shutterButton).performClick();
        // 3 s of looper time for detection to see the smile and take the shot.
        run(3000);
        assertNotNull(photoPreviewIntent());
    }

    // Job 3, rule: a face scoring below the sensitivity (no smile) takes no photo.
    @Test
    public void smileBelowSensitivityTakesNoPhoto() {
        // Set before launch, so the camera reports no smile from the start. It is set back at the
        // end so later tests get a smiling face again.
        ShadowCameraDevice.setSmiling(false);
        launch(7);
        view(R.id.shutterButton).performClick();
        run(3000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowCameraDevice.setSmiling(true);
    }

    // Job 4: night shot (mode 5) picks a beauty option and shoots with effect 1041, upright as the screen shows it.
    @Test
    public void nightShotTakesAnUprightPhotoWithEffect1041() {
        BaseCaptureFragment fragment = launch(5);
        assertTrue(fragment instanceof CaptureFragment);
        assertEquals(5, fragment.getType());
        // the mode's effect group has no filters: only "none"
        assertEquals(1, EffectManager.currentCount());
        // Opens the options, picks the second one, and expects the container to close after the
        // pick.
        view(R.id.effectToggle).performClick();
        run(200);
        assertEquals(View.VISIBLE, view(R.id.effectOptionsContainer).getVisibility());
        view(R.id.effectOption2).performClick();
        run(200);
        assertEquals(View.GONE, view(R.id.effectOptionsContainer).getVisibility());

        view(R.id.shutterButton).performClick();
        assertTrue(new File(processedShot().getStringArrayListExtra("imagePaths").get(0)).exists());
        assertEquals(EffectType.NIGHTSHOT, PhotoPreviewActivity.pendingItem.effectType);
        // the front camera's screen shows yellow, green over blue, red: toned, brightest to darkest
        Bitmap photo = BitmapFactory.decodeFile(PhotoPreviewActivity.pendingItem.getOutputPath());
        // Quarter brightness must fall from top left to top right, to bottom right, to bottom
        // left. This order only holds if the photo keeps the screen's orientation after toning.
        assertTrue(brightness(quarter(photo, 0, 0)) > brightness(quarter(photo, 1, 0)));
        assertTrue(brightness(quarter(photo, 1, 0)) > brightness(quarter(photo, 1, 1)));
        assertTrue(brightness(quarter(photo, 1, 1)) > brightness(quarter(photo, 0, 1)));
    }

    // Job 5: the base mode (0) with the filter group 11001.
    @Test
    public void baseModeUsesTheFilterGroup() {
        BaseCaptureFragment fragment = launch(0);
        // The exact base class and not a subclass: mode 0 builds no special fragment.
        assertEquals(BaseCaptureFragment.class, fragment.getClass());
        assertTrue(fragment.isAdded());
        // A frame can be taken from the controller's pool, so frame buffers were set up for the
        // preview.
        assertNotNull(activity.captureController.framePool.acquire());
        // The number of effects offered equals the size of group 11001, and that group holds more
        // than the single "none" entry.
        assertEquals(EffectManager.getEffectsForGroup(11001).size(), EffectManager.currentCount());
        assertTrue(EffectManager.currentCount() > 1);
    }
}
