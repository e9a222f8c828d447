/*
 * Drives the camera screen in collage capture mode through the fixture's launch, view, tap and run
 * helpers, then checks the collage helper's picture count, the intent sent to the photo preview,
 * decoded JPEG sizes and pixels, and stored preferences. setUp stores mode 9, a 2x2 grid, no
 * countdown or interval and a 1:1 preview before any test launches; a test that needs other values
 * overwrites them before its own launch call. tearDown closes the screen and restores the grid and
 * timer values. Shared helpers build finger taps on panel cells and complete 2x2 collages that
 * later tests reuse. The last tests cover sharing, capture requests from other apps and the WeChat
 * request path.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.jni.BitmapEngine;
import com.cydalin.powerselfie.phototaker.capturemodule.CollageCaptureFragment;
import com.cydalin.powerselfie.phototaker.capturemodule.util.CollageCaptureHelper;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** Issue 9: the collage capture mode (9) on the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CollageModeTest extends CameraScreenFixture {

    @Before
    public void setUp() {
        // Written before launch because every test that changes these values does so before
        // calling launch. Capture mode and ratio are rewritten here on every run, so tearDown does
        // not restore them.
        Preferences.putInt("capture_mode", 9);
        Preferences.putString("multi_grid_type", "2x2");
        Preferences.putInt("camera_time_length", 0);
        Preferences.putInt("camera_time_interval_length", 0);
        Preferences.putString("preview_aspect_ratio", "1:1");
        preparePhone(true);
    }

    private void launch() {
        // No intent and no caller component, so the screen starts on its own rather than answering
        // a capture request.
        launch(null, null);
    }

    /** Like run, the screen drawing the progress ring each frame (Robolectric draws no views itself). */
    private void runDrawingRing(int millis) {
        // The 100x100 bitmap is only a drawing target; only the ring's draw calls matter, not the
        // pixels they produce.
        View ring = view(R.id.circle_progress);
        Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // One draw and one 50 ms step per pass, so 2000 ms gives 40 draws and 40 steps of 50 ms.
        for (int t = 0; t < millis; t += 50) {
            ring.draw(screen);
            run(50);
        }
    }

    @After
    public void tearDown() {
        closeScreen();
        // Restored because several tests change the grid and timers before launching.
        Preferences.putString("multi_grid_type", "2x2");
        Preferences.putInt("camera_time_length", 0);
        Preferences.putInt("camera_time_interval_length", 0);
    }

    private int pictures() {
        // Reads the fragment's private collageHelper field by reflection. Renaming that field
        // breaks these tests at run time, not at compile time.
        CollageCaptureHelper helper = ReflectionHelpers.getField(fragment(), "collageHelper");
        return helper.getPictureCount();
    }

    private void shutter() {
        // performClick skips the touch path; tests that need a real finger use tap on the ring at
        // 1/8 of its width instead.
        view(R.id.shutterButton).performClick();
    }

    private Bitmap gridIcon() {
        // Assumes the icon's drawable is a BitmapDrawable; any other drawable makes this cast
        // throw.
        return ((BitmapDrawable) ((ImageView) view(R.id.current_grid)).getDrawable()).getBitmap();
    }

    private static void assertJpeg(String path, int width, int height) {
        // The path is the failure message, so a file that is missing or cannot be decoded names
        // itself.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertNotNull(path, bitmap);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    // Job 1: the grid icon shows the stored layout; the picker stores a new one and redraws the icon.
    @Test
    public void gridPickerStoresTheLayoutAndRedrawsTheIcon() {
        launch();
        assertTrue(fragment() instanceof CollageCaptureFragment);
        // Kept from before the picker opens, so the 2x1 icon can be measured against the 2x2 one.
        Bitmap square = gridIcon();
        tap(view(R.id.current_grid));
        assertEquals(View.VISIBLE, view(R.id.layout_galley_multgrid).getVisibility());
        GridView grid = (GridView) view(R.id.multi_gridview);
        assertEquals(9, grid.getAdapter().getCount());

        // Position 1 holds the 2x1 layout, as the next assertion shows; picking it must also close
        // the panel.
        tap(grid.getChildAt(1));
        assertEquals("2x1", Preferences.getString("multi_grid_type", ""));
        assertEquals(View.GONE, view(R.id.layout_galley_multgrid).getVisibility());
        // a strip of two cells, as wide as the 2x2 square and one cell high
        assertEquals(square.getWidth(), gridIcon().getWidth());
        // The strip keeps the square's width but is lower, since it has one row of cells instead
        // of two.
        assertTrue(gridIcon().getHeight() < square.getHeight());
    }

    // Job 2: with a 1x1 grid the shutter takes one photo as the base mode does.
    @Test
    public void oneCellGridTakesASinglePhoto() {
        Preferences.putString("multi_grid_type", "1x1");
        launch();
        shutter();
        run(1500);
        ArrayList<String> paths = photoPreviewIntent().getStringArrayListExtra("imagePaths");
        assertEquals(1, paths.size());
        // The single path equals the pending item's source path, so a one-cell grid sends the
        // photo itself and composes no collage.
        assertEquals(PhotoPreviewActivity.pendingItem.getSourcePath(), paths.get(0));
        assertTrue(BitmapFactory.decodeFile(paths.get(0)).getWidth() > 0);
    }

    // Job 3: each press fills the next cell from the preview; a press during the countdown cancels it.
    @Test
    public void pressesFillCellsAndAPressDuringTheCountdownCancelsIt() {
        launch();
        shutter();
        run(300);
        assertEquals(1, pictures());
        // After the first cell three of four remain, so the photo preview must not open yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the second press comes while the countdown runs (Robolectric runs a whole animation per idle)
        Preferences.putInt("camera_time_length", 2);
        shutter();
        // The second press lands inside the 2-second countdown that the first press started.
        shutter();
        run(3000);
        // the cancel drops the collage begun before it
        assertEquals(View.GONE, view(R.id.countdownText).getVisibility());
        // The count is 0, not 1: the cancel also drops the cell taken earlier.
        assertEquals(0, pictures());
    }

    // Job 3 with the timer: the countdown runs, then the cell is taken.
    @Test
    public void countdownEndsInTheNextCell() {
        Preferences.putInt("camera_time_length", 2);
        launch();
        final StringBuilder shown = new StringBuilder();
        ((TextView) view(R.id.countdownText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.append(s).append(';');
            }

            public void afterTextChanged(Editable s) {
            }
        });
        shutter();
        // Still 0 right after the press: with a countdown the cell waits until it ends.
        assertEquals(0, pictures());
        run(4000);
        // Exactly two text changes, 2 then 1, so the countdown shows each second once and the cell
        // is taken when it ends.
        assertEquals("2;1;", shown.toString());
        assertEquals(1, pictures());
    }

    // Jobs 4 and 5: one press in interval mode fills the grid; the collage goes to the photo preview.
    @Test
    public void intervalRunFillsTheGridIntoOneCollageJpeg() {
        Preferences.putString("multi_grid_type", "2x1");
        // A 2x1 grid with an interval, so a single press must take both cells without a second
        // press.
        Preferences.putInt("camera_time_interval_length", 5);
        launch();
        shutter();
        run(200);
        assertEquals(View.VISIBLE, view(R.id.circle_progress).getVisibility());
        // The ring is drawn while time passes; by the end of this run both cells are taken and the
        // preview has been started.
        runDrawingRing(2000);

        Intent intent = photoPreviewIntent();
        ArrayList<String> paths = intent.getStringArrayListExtra("imagePaths");
        assertEquals(2, paths.size());
        Bitmap cell = BitmapFactory.decodeFile(paths.get(0));
        // Cells sit side by side in a 2x1 collage: two 480-pixel-wide cells give a 960-pixel-wide
        // JPEG of the same height.
        assertJpeg(PhotoPreviewActivity.pendingItem.getSourcePath(), cell.getWidth() * 2, cell.getHeight());
        // grid full: no further shot
        run(1000);
        assertEquals(2, pictures());

        // coming back from the photo preview resets the grid
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(0, pictures());
    }

    // Job 4: a press while an interval run goes on stops it.
    @Test
    public void pressDuringIntervalRunStopsIt() {
        // A long interval, so the run is still waiting for its second cell when the second press
        // comes.
        Preferences.putInt("camera_time_interval_length", 20);
        launch();
        shutter();
        run(200);
        assertEquals(1, pictures());
        shutter();
        runDrawingRing(2000);
        // Stopping the run discards the cell already taken and starts no preview.
        assertEquals(0, pictures());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 6: ratio toggle, panels, and the grid panel disabling the other controls.
    @Test
    public void ratioButtonPanelsAndGridPanelControls() {
        launch();
        // Each press switches between 4:3 and 1:1 and stores the choice.
        view(R.id.aspectButton).performClick();
        assertEquals("4:3", Preferences.getString("preview_aspect_ratio", ""));
        view(R.id.aspectButton).performClick();
        assertEquals("1:1", Preferences.getString("preview_aspect_ratio", ""));

        view(R.id.frameButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.framePanelContainer).getVisibility());
        view(R.id.filterButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.capturePanelContainer).getVisibility());
        // Opening the filter panel hides the frame panel, so only one panel is shown at a time.
        assertEquals(View.GONE, view(R.id.framePanelContainer).getVisibility());
        tapPreview(180, 240);
        // A tap on the preview with a panel open must not leave the fragment busy.
        assertFalse(fragment().isBusy());

        view(R.id.current_grid).performClick();
        assertFalse(view(R.id.modeButton).isEnabled());
        assertFalse(view(R.id.filterButton).isEnabled());
        assertFalse(view(R.id.aspectButton).isEnabled());
        // Detaching from the container ends the grid panel's hold and re-enables the filter and
        // ratio buttons.
        fragment().attachToContainer(null);
        assertTrue(view(R.id.filterButton).isEnabled());
        assertTrue(view(R.id.aspectButton).isEnabled());
    }

    /**
     * A finger tap on cell k of the panel's grid, at its point nearest the grid icon's column; false when
     * the cell is off screen. (Child 0 is laid out but not attached, so its place is taken from the grid.)
     */
    private boolean tapCell(GridView grid, int k) {
        // Gets the cell's place inside the grid and the grid's place in the window, so both can be
        // joined into screen x values.
        View cell = grid.getChildAt(k);
        View icon = view(R.id.layout_multi_grid);
        int[] gridAt = new int[2];
        int[] iconAt = new int[2];
        grid.getLocationInWindow(gridAt);
        icon.getLocationInWindow(iconAt);
        int screen = grid.getRootView().getWidth();
        // Keeps the cell's span on screen and one pixel inside its edges. A cell wholly off the
        // left or right edge leaves left at or past right.
        float left = Math.max(gridAt[0] + cell.getLeft(), 0) + 1;
        float right = Math.min(gridAt[0] + cell.getRight(), screen) - 1;
        if (left >= right) {
            return false;
        }
        // The icon's centre column, clamped into the cell's span. With a cell spanning 121 to 239
        // and the icon centred at 60, the tap lands at 121.
        float x = Math.min(Math.max(iconAt[0] + icon.getWidth() / 2f, left), right);
        // tap takes fractions of the grid's size, so the x value is made relative to the grid and
        // divided by its width; the y value is the cell's middle row.
        tap(grid, (x - gridAt[0]) / grid.getWidth(), (cell.getTop() + cell.getHeight() / 2f) / grid.getHeight());
        return true;
    }

    // Issue 20: with a panel open, the hidden grid icon takes no tap meant for the panel's cells.
    @Test
    public void panelCellsTakeFingerTapsWhereTheGridIconIs() {
        launch();
        tap(view(R.id.filterButton));
        GridView filters = (GridView) view(R.id.topgrid);
        // Walks cells from 0 until the first one off screen; each tap must store the effect id
        // found at that position.
        for (int k = 0; tapCell(filters, k); k++) {
            assertEquals(EffectManager.getEffectAt(k).id, Preferences.getInt("effect_type_id", -1));
        }
        // Closes the filter panel before the frame panel is opened.
        tapPreview(180, 200);
        tap(view(R.id.frameButton));
        GridView frames = (GridView) view(R.id.ps_capture_effect_overlay_grid);
        // Descending order, so each tap stores a new value, and the stored frame id equals the
        // cell's position.
        for (int k = 2; k >= 0; k--) {
            assertTrue(tapCell(frames, k));
            assertEquals(k, Preferences.getInt("frame_type_id", -1));
        }
    }

    /** Four finger taps on the shutter's ring fill a 2x2 collage: its last cell; then back to the camera. */
    private Bitmap shootCollageCell() {
        for (int i = 0; i < 4; i++) {
            // Each tap is on the ring's left side at mid-height, away from the grid icon drawn in
            // its middle; four taps fill the 2x2 grid.
            tap(view(R.id.shutterButton), 1 / 8f, 0.5f);
        }
        run(1000);
        Intent intent = photoPreviewIntent();
        ArrayList<String> paths = intent.getStringArrayListExtra("imagePaths");
        assertEquals(4, paths.size());
        // The last cell, shot after any filter or frame chosen before this call.
        Bitmap cell = BitmapFactory.decodeFile(paths.get(3));
        // Returns from the preview so the grid is empty and the next call starts a new collage.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        return cell;
    }

    private static void assertNearColor(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) within 12 each and ignores
        // alpha; 0xe0ad6b against 0xd8a570 passes, since the largest gap is 8.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12f);
        }
    }

    // Issue 24: each cell of a collage carries the filter and the frame chosen by finger before it was shot.
    @Test
    public void collageCellsCarryTheChosenFilterAndFrame() {
        // No filter, no frame and a fully opaque frame, so the first collage gives the camera's
        // own colours.
        Preferences.putInt("effect_type_id", 0);
        Preferences.putInt("frame_type_id", 0);
        Preferences.putInt("frame_alpha", 100);
        launch();
        // no filter, no frame: the camera's colours (the stand-in face's middle)
        Bitmap raw = shootCollageCell();
        int x = raw.getWidth() / 2;
        int y = raw.getHeight() / 2;
        assertNearColor(0xe0ad6b, raw.getPixel(x, y));
        Bitmap toned = null;
        // Picks filter positions 2 then 1; toned ends holding the position-1 result, the filter
        // still active when the frame is picked.
        for (int k = 2; k >= 1; k--) {
            tap(view(R.id.filterButton));
            assertTrue(tapCell((GridView) view(R.id.topgrid), k));
            tapPreview(180, 200);
            int id = Preferences.getInt("effect_type_id", 0);
            toned = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            toned.setPixel(0, 0, raw.getPixel(x, y));
            // The expected colour is the raw centre pixel run through the same effect, in a 1x1
            // bitmap.
            BitmapEngine.applyEffect(toned, null, id);
            assertNearColor(toned.getPixel(0, 0), shootCollageCell().getPixel(x, y));
        }
        // Oval V at full opacity: white outside the shape, the filtered picture inside
        tap(view(R.id.frameButton));
        assertTrue(tapCell((GridView) view(R.id.ps_capture_effect_overlay_grid), 2));
        tapPreview(180, 200);
        // the screen draws the frame, as a phone does (Robolectric draws no views itself)
        activity.frameView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        Bitmap framed = shootCollageCell();
        // The corner lies outside the frame's shape, so the fully opaque frame paints it white.
        assertNearColor(0xffffffff, framed.getPixel(2, 2));
        assertNearColor(toned.getPixel(0, 0), framed.getPixel(x, y));
        // The raw corner's blue byte is more than 24 below 0xff, so the white corner above comes
        // from the frame and not from the picture.
        assertTrue(Math.abs((raw.getPixel(2, 2) & 0xff) - 0xff) > 24);
    }

    /** How many pixels are not white on the line a quarter into the cell, across (true) or down. */
    private static int insideRun(Bitmap cell, boolean across) {
        // Counts pixels whose blue byte is under 0xf0 along the row at a quarter of the height, or
        // the column at a quarter of the width.
        int run = 0;
        for (int i = 0; i < (across ? cell.getWidth() : cell.getHeight()); i++) {
            int pixel = across ? cell.getPixel(i, cell.getHeight() / 4) : cell.getPixel(cell.getWidth() / 4, i);
            run += (pixel & 0xff) < 0xf0 ? 1 : 0;
        }
        return run;
    }

    // Issue 28: under 1:1 each cell is the preview's square, the Circle frame round in it; 4:3 keeps 3:4 cells.
    @Test
    public void squarePreviewGivesSquareCellsWithARoundFrame() {
        Preferences.putInt("effect_type_id", 0);
        Preferences.putInt("frame_alpha", 100);
        launch();
        tap(view(R.id.frameButton));
        // Frame position 1 is the round frame this test measures.
        assertTrue(tapCell((GridView) view(R.id.ps_capture_effect_overlay_grid), 1));
        tapPreview(180, 200);
        activity.frameView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        Bitmap cell = shootCollageCell();
        assertEquals(480, cell.getWidth());
        assertEquals(480, cell.getHeight());
        // The 2x2 collage of 480-pixel square cells is 960 by 960.
        assertJpeg(PhotoPreviewActivity.pendingItem.getSourcePath(), 960, 960);
        // Rows and columns at the quarter lines cross the shape over runs that differ by at most 8
        // pixels, so the frame is as wide as it is tall.
        assertEquals(insideRun(cell, true), insideRun(cell, false), 8f);

        tap(view(R.id.aspectButton));
        assertEquals("4:3", Preferences.getString("preview_aspect_ratio", ""));
        Bitmap tall = shootCollageCell();
        // Under 4:3 the cell keeps its 480 width and becomes 640 high, a 3:4 cell.
        assertEquals(480, tall.getWidth());
        assertEquals(640, tall.getHeight());
    }

    private void shootLockedPhoto() {
        Preferences.putString("multi_grid_type", "1x1");
        Preferences.putInt("effect_type_id", 153);
        launch();
        // Set after launch, so the effect is marked when the shot is taken and the preview is told
        // the picture is locked.
        EffectManager.findById(153).newFlag = true;
        shutter();
        run(1500);
        assertTrue(photoPreviewIntent().getBooleanExtra("imageLock", false));
    }

    private void shareResult(boolean success) {
        // The broadcast carries the share outcome, and run gives the screen time to receive it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("notification_shared").putExtra("success", success));
        run(100);
    }

    // Job 7: a successful share of a locked picture unlocks its effect and posts the notification.
    @Test
    public void shareUnlocksTheLockedEffectAndNotifies() {
        shootLockedPhoto();
        shareResult(true);
        // A successful share clears the effect's flag.
        assertFalse(EffectManager.findById(153).newFlag);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1999);
        assertNotNull(notification);
        // The notification's tap intent must reopen the camera screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PhotoTakerActivity.class.getName(), tap.getComponent().getClassName());
    }

    // Job 7, error path: a failed share leaves the collage locked.
    @Test
    public void failedShareLeavesItLocked() {
        shootLockedPhoto();
        shareResult(false);
        assertTrue(EffectManager.findById(153).newFlag);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1999));
        // Clears the flag that shootLockedPhoto set, since this test leaves it set.
        EffectManager.findById(153).newFlag = false;
    }

    // Job 8: another app's capture request gets the processed photo at EXTRA_OUTPUT, then RESULT_OK.
    @Test
    public void captureRequestWritesThePhotoToExtraOutput() {
        Preferences.putString("multi_grid_type", "1x1");
        File output = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "answer.jpg");
        // Deleted first, so a decodable file afterwards can only come from this shot.
        output.delete();
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        // The caller component makes the screen answer the request instead of opening the photo
        // preview.
        launch(request, new ComponentName("com.example", "com.example.Caller"));
        shutter();
        run(3000);
        // The screen finishes with RESULT_OK after writing the photo to the requested file.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(BitmapFactory.decodeFile(output.getPath()).getWidth() > 0);
    }

    // Job 8, error path: a request without EXTRA_OUTPUT still ends with RESULT_OK.
    @Test
    public void captureRequestWithoutExtraOutputStillAnswers() {
        Preferences.putString("multi_grid_type", "1x1");
        launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ComponentName("com.example", "com.example.Caller"));
        shutter();
        run(3000);
        assertTrue(activity.isFinishing());
        // Without EXTRA_OUTPUT no file is named, but the caller still gets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    // Job 9: WeChat's request for a picture opens the camera; the shot answers WeChat and both screens finish.
    @Test
    public void wechatRequestIsAnsweredWithTheShot() throws Exception {
        Preferences.putString("multi_grid_type", "1x1");
        // Installs the WeChat package so the app sees WeChat as present.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // WeChat sends the request through the SDK's channel to this app's .wxapi.WXEntryActivity
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.transaction = "get42";
        req.openId = "o-user";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        // The token key is added by hand alongside the request's own fields.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://getmessage";
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so the message appears to come from WeChat.
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent fromWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The entry activity must be exported, since it is started from another app.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(fromWechat.getComponent(), 0).exported);
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup();

        // The entry activity asks the camera for a picture and waits for its result.
        Intent camera = shadowOf(entry.get()).getNextStartedActivityForResult().intent;
        assertEquals(PhotoTakerActivity.class.getName(), camera.getComponent().getClassName());
        // Launched with the entry activity as caller, so the shot answers it instead of opening
        // the preview.
        launch(camera, entry.get().getComponentName());
        // a finger on the shutter's ring, beside the grid icon drawn in its middle
        tap(view(R.id.shutterButton), 1 / 8f, 0.5f);
        run(2600);

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer goes to the WeChat package and carries back the request's transaction.
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp(sent.getExtras());
        assertEquals("get42", resp.transaction);
        Bitmap photo = BitmapFactory.decodeFile(((WXImageObject) resp.message.mediaObject).imagePath);
        // the shot cropped to the 1:1 preview
        assertEquals(photo.getWidth(), photo.getHeight());
        assertTrue(activity.isFinishing());
        // Relays the camera's result code to the entry activity, which then finishes too.
        shadowOf(entry.get()).receiveResult(camera, shadowOf(activity).getResultCode(), null);
        assertTrue(entry.get().isFinishing());
    }
}
