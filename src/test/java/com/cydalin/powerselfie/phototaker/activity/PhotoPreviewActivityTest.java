/*
 * Exercises the photo preview and edit screen on real decoded bitmaps: single shots and four-photo
 * collages, rotation, flips, borders, watermark, saving to JPEG, location tags, and failure paths.
 * Test images are quadrant-coloured or solid-cell JPEGs written through PreviewFixtures. Colours
 * are compared channel by channel with a tolerance, to absorb JPEG loss. setUp turns the watermark
 * off and fixes the aspect ratio so sizes and corner pixels are predictable. Saving goes through
 * the save button and waits until the activity finishes before reading savedImagePath.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.await;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.idle;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.open;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.openShot;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.quadrants;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.simulateLocation;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.view.CollageView;
import com.cydalin.powerselfie.phototaker.view.ResultListener;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewActivityTest {

    @Before
    public void setUp() {
        // Preferences persist, so each test starts with the watermark off unless it turns it on.
        Preferences.putInt("water_mark", 0);
        Preferences.putString("preview_aspect_ratio", "4:3");
    }

    private static Bitmap shown(PhotoPreviewActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_pic)).getDrawable()).getBitmap();
    }

    private static void assertColor(int expected, int actual) {
        // Each of red, green and blue may differ by at most 59; alpha is ignored.
        assertTrue(String.format("expected %08x, was %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 60
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }

    // Colour at the centre of a quadrant (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right).
    private static int quadrant(Bitmap b, int q) {
        // For a 640x480 bitmap and q=3: x = 1*320 + 160 = 480 and y = 1*240 + 120 = 360.
        return b.getPixel((q % 2) * b.getWidth() / 2 + b.getWidth() / 4, (q / 2) * b.getHeight() / 2 + b.getHeight() / 4);
    }

    @Test
    public void opensOnePhoto() throws Exception {
        Bitmap b = shown(openShot(quadrants(640, 480)));
        assertEquals(640, b.getWidth());
        assertColor(Color.RED, quadrant(b, 0));
        assertColor(Color.YELLOW, quadrant(b, 3));
    }

    /**
     * The order matches the quadrant index, so photo i of a 2x2 grid is expected in quadrant i.
     */
    private static final int[] CELL_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

    // A 2x2 collage of 200x150 cells in CELL_COLORS.
    private static PhotoPreviewActivity openCollage() throws Exception {
        return openCollage("2x2");
    }

    // The four CELL_COLORS photos in a grid of the given type.
    private static PhotoPreviewActivity openCollage(String gridType) throws Exception {
        Preferences.putString("multi_grid_type", gridType);
        String[] paths = new String[4];
        for (int i = 0; i < 4; i++) {
            // Four 200x150 cells in a 2x2 grid give the 400x300 collage checked below.
            Bitmap solid = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            solid.eraseColor(CELL_COLORS[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            solid.compress(Bitmap.CompressFormat.JPEG, 95, out);
            paths[i] = write(out.toByteArray(), "cell" + i + ".jpg");
        }
        return open(paths);
    }

    private static void assertCollage(Bitmap b, int width, int height) {
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        for (int q = 0; q < 4; q++) {
            assertColor(CELL_COLORS[q], quadrant(b, q));
        }
    }

    @Test
    public void opensFourPhotoCollage() throws Exception {
        assertCollage(shown(openCollage()), 400, 300);
    }

    @Test
    public void collageHalfTurnKeepsTheCellShape() throws Exception {
        PhotoPreviewActivity activity = openCollage();
        // Called directly rather than through the button, so render() must follow; a half turn is
        // expected to leave every cell in place and keep the 400x300 size.
        activity.photoEditor.rotate(180);
        activity.photoEditor.render();
        assertCollage(shown(activity), 400, 300);
    }

    @Test
    public void turnedCollageIsSavedWithTurnedCells() throws Exception {
        PhotoPreviewActivity activity = openCollage();
        // The rotate button swaps the collage to 300x400 while the cells keep their quadrant
        // order, on screen and in the saved file.
        activity.findViewById(R.id.img_rotate).performClick();
        assertCollage(shown(activity), 300, 400);
        assertCollage(BitmapFactory.decodeFile(save(activity)), 300, 400);
    }

    // With more photos than cells, the watermarked bottom-right cell shows its own photo, on screen and saved.
    @Test
    public void collageWithMorePhotosThanCellsKeepsEachCellsPhoto() throws Exception {
        Preferences.putInt("water_mark", 1);
        // A 2x1 grid gets four photos, so the shown width is 400 and (300, 75) lies in the right
        // cell, which must show photo 1 (green).
        PhotoPreviewActivity activity = openCollage("2x1");
        Bitmap shown = shown(activity);
        assertEquals(400, shown.getWidth());
        assertColor(CELL_COLORS[1], shown.getPixel(300, 75));
        Bitmap saved = BitmapFactory.decodeFile(save(activity));
        assertColor(CELL_COLORS[1], saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2));
        boolean marked = false;
        // Scans the bottom-right tenth of the width by fifth of the height. red + (255 - green) +
        // blue is 0 for pure green, 510 for white and 255 for black, so anything drawn over the
        // green cell counts as a mark.
        for (int x = saved.getWidth() * 9 / 10; x < saved.getWidth(); x++) {
            for (int y = saved.getHeight() * 8 / 10; y < saved.getHeight(); y++) {
                int p = saved.getPixel(x, y);
                marked |= Color.red(p) + 255 - Color.green(p) + Color.blue(p) > 150;
            }
        }
        assertTrue("watermark in the bottom-right corner", marked);
    }

    // The collage view's save, single photo and grid, reports failure when its file can't be opened.
    @Test
    public void collageViewSaveToAFileThatCannotBeOpenedReportsFailure() throws Exception {
        Preferences.putString("multi_grid_type", "2x1");
        // AppInfo.outputDir is static, so it is saved here and restored in finally.
        String saveDir = AppInfo.outputDir;
        File notAFolder = new File(write(quadrants(8, 8), "not-a-folder"));
        // The output folder is placed under a plain file, so no output file can be created.
        AppInfo.outputDir = new File(notAFolder, "out").getPath();
        try {
            String photo = write(quadrants(200, 150), "collage.jpg");
            // A count of 1 takes the single-photo save, and 2 takes the grid save.
            for (int count = 1; count <= 2; count++) {
                CollageView view = new CollageView(RuntimeEnvironment.getApplication());
                // Without a layout the view has no size to draw the collage into.
                view.layout(0, 0, 400, 300);
                view.setCollageData(new ArrayList<String>(Collections.nCopies(count, photo)), 0, 0);
                // The array slot stays null until the listener runs, which is what await polls
                // for.
                final Boolean[] result = new Boolean[1];
                view.setEditListener(new ResultListener() {
                    public void onResult(boolean success, String path) {
                        result[0] = success;
                    }
                });
                view.save();
                await(new Callable<Boolean>() {
                    public Boolean call() {
                        return result[0] != null;
                    }
                });
                assertFalse(count + " photo(s)", result[0]);
            }
        } finally {
            AppInfo.outputDir = saveDir;
        }
    }

    @Test
    public void flipsMirrorThePhoto() throws Exception {
        PhotoPreviewActivity activity = openShot(quadrants(640, 480));
        // By the colours these tests expect, the horizontal flip brings the top-right green into
        // the top-left, and the vertical flip then brings the bottom-right yellow there.
        activity.findViewById(R.id.img_horizontal_flip).performClick();
        assertColor(Color.GREEN, quadrant(shown(activity), 0));
        activity.findViewById(R.id.img_vertical_flip).performClick();
        assertColor(Color.YELLOW, quadrant(shown(activity), 0));
    }

    @Test
    public void borderBarDrawsABorderInTheChosenColour() throws Exception {
        PhotoPreviewActivity activity = openShot(quadrants(640, 480));
        // With the bar at 40, the corner pixel must be the black border while (100, 100) is still
        // photo.
        activity.findViewById(R.id.color_image).performClick();
        ((SeekBar) activity.findViewById(R.id.edge_seekbar)).setProgress(40);
        Bitmap b = shown(activity);
        assertColor(Color.BLACK, b.getPixel(10, 10));
        assertColor(Color.RED, b.getPixel(100, 100));
    }

    @Test
    public void watermarkChoiceMarksTheCorner() throws Exception {
        PhotoPreviewActivity activity = openShot(quadrants(640, 480));
        // The copy keeps the earlier pixels for the comparison.
        Bitmap before = shown(activity).copy(Bitmap.Config.ARGB_8888, false);
        activity.findViewById(R.id.img_water_mark).performClick();
        assertEquals(1, Preferences.getInt("water_mark", 0));
        Bitmap after = shown(activity);
        // An unchanged pixel away from the corner shows the watermark is only local.
        assertEquals(before.getPixel(100, 100), after.getPixel(100, 100));
        boolean marked = false;
        // The region spans x 560..634 and y 420..474, the bottom-right corner of the 640x480
        // image.
        for (int x = 560; x < 635; x++) {
            for (int y = 420; y < 475; y++) {
                marked |= before.getPixel(x, y) != after.getPixel(x, y);
            }
        }
        assertTrue(marked);
    }

    /**
     * savedImagePath is read only after the activity finishes.
     */
    private static String save(final PhotoPreviewActivity activity) throws Exception {
        activity.findViewById(R.id.save_btn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity.savedImagePath;
    }

    @Test
    public void saveWritesTheEditedJpeg() throws Exception {
        PhotoPreviewActivity activity = openShot(quadrants(640, 480));
        // One tap is a clockwise quarter turn: the width becomes 480 and the bottom-left blue
        // moves to the top-left, in the saved JPEG as well.
        activity.findViewById(R.id.img_rotate).performClick();
        Bitmap shown = shown(activity);
        assertEquals(480, shown.getWidth());
        assertColor(Color.BLUE, quadrant(shown, 0));
        String path = save(activity);
        assertEquals(new File(AppInfo.getSavePath()), new File(path).getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertColor(Color.BLUE, quadrant(saved, 0));
        assertColor(Color.GREEN, quadrant(saved, 3));
    }

    @Test
    public void savedPhotoIsTaggedWithTheLocationWhenOn() throws Exception {
        Preferences.putBoolean("save_photo_location", true);
        simulateLocation(39.9042, 116.4074);
        final String path = save(openShot(quadrants(320, 240)));
        final float[] latLong = new float[2];
        // Polls until latitude and longitude can be read, so the tag may be written after the
        // activity finishes.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new ExifInterface(path).getLatLong(latLong);
            }
        });
        assertEquals(39.9042, latLong[0], 0.001);
        assertEquals(116.4074, latLong[1], 0.001);
    }

    @Test
    public void savedPhotoHasNoLocationWhenOff() throws Exception {
        Preferences.putBoolean("save_photo_location", false);
        simulateLocation(39.9042, 116.4074);
        String path = save(openShot(quadrants(320, 240)));
        // The sleep and the idle give any late write a chance to happen before absence is checked.
        Thread.sleep(200);
        idle();
        assertFalse(new ExifInterface(path).getLatLong(new float[2]));
    }

    // Issue 29: a second Save tap, handled after the first export is done but before its result, writes nothing.
    @Test
    public void secondSaveTapBeforeTheResultWritesNoSecondFile() throws Exception {
        final PhotoPreviewActivity activity = openShot(quadrants(320, 240));
        File folder = new File(AppInfo.getSavePath());
        // listFiles returns null if the folder does not exist yet, which the final count handles.
        File[] before = folder.listFiles();
        View save = activity.findViewById(R.id.save_btn);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        // Taps at the centre of the button in window coordinates.
        float x = at[0] + save.getWidth() / 2f;
        float y = at[1] + save.getHeight() / 2f;
        // two quick finger taps: both clicks queued, the first one run
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            // Touches go to the root view so both taps become real queued clicks rather than
            // direct performClick calls.
            save.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            save.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Main-looper tasks run one at a time, at most 20, until saving is set, so the second
        // click is still queued.
        for (int i = 0; i < 20 && !activity.saving; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(activity.saving);
        // Waits up to 10 s of real time for the first export to report its path.
        for (int i = 0; i < 200 && activity.savedImagePath == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The extra sleep and idle let the queued second click run, and the count must then be
        // exactly one new file.
        Thread.sleep(500);
        idle();
        assertEquals((before == null ? 0 : before.length) + 1, folder.listFiles().length);
    }

    @Test
    public void saveWithoutCurrentItemFails() throws Exception {
        PhotoPreviewActivity activity = openShot(quadrants(320, 240));
        // currentItem is static, and clearing it makes the save fail with a toast and finish the
        // activity.
        PhotoPreviewActivity.currentItem = null;
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals("save failed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
