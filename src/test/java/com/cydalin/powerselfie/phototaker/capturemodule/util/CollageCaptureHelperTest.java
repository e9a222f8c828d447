/*
 * Tests grid capture in CollageCaptureHelper. The helper builds ImageData for a columns × rows
 * grid with every cell byte set to 1 and an output path in a temporary folder, and its listener
 * appends each event to a string. Pictures are added one by one. Once the grid is full, the helper
 * writes a single JPEG and reports finished and then saved. The tests check the layout, the
 * front-camera orientation, the effect and the refused additions.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.cydalin.powerselfie.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageCaptureHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StringBuilder events = new StringBuilder();

    private CollageCaptureHelper helper(int columns, int rows) {
        // 4:3 cells keep the camera picture's shape (1:1 cuts its centre square)
        Preferences.putString("preview_aspect_ratio", "4:3");
        ImageData data = new ImageData();
        data.width = columns;
        data.height = rows;
        data.path = new File(folder.getRoot(), "collage.jpg").getPath();
        // One byte per cell, so 2x1 gives two bytes.
        data.data = new byte[columns * rows];
        java.util.Arrays.fill(data.data, (byte) 1);
        CollageCaptureHelper helper = new CollageCaptureHelper(data);
        helper.setListener(new CollageListener() {
            public void onCaptureInterrupted() {
                events.append("interrupted;");
            }

            public void postCaptureFinished() {
                events.append("finished;");
            }

            public boolean onSaved(boolean success, String error) {
                events.append("saved ").append(success).append(';');
                return success;
            }

            public void onShareResult(String target, boolean shared) {
            }
        });
        return helper;
    }

    private static Bitmap plain(int color) {
        // 40x30 is 4:3, the same shape as the cells.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void fullGridIsWrittenAsOneJpegOfTheCellsInRowOrder() throws Exception {
        CollageCaptureHelper helper = helper(2, 1);
        assertTrue(helper.addPicture(0, 0, 0, 0, plain(Color.RED)));
        // After the first of two cells, nothing has been reported yet.
        assertEquals("", events.toString());
        assertTrue(helper.addPicture(0, 0, 0, 108, plain(Color.BLUE)));

        // finished comes before saved, and the save succeeded.
        assertEquals("finished;saved true;", events.toString());
        File file = new File(folder.getRoot(), "collage.jpg");
        // getPictureData returns exactly the bytes written to the file.
        assertArrayEquals(Files.readAllBytes(file.toPath()), helper.getPictureData());
        Bitmap collage = BitmapFactory.decodeFile(file.getPath());
        // Two 40x30 cells side by side give an 80x30 collage.
        assertEquals(80, collage.getWidth());
        assertEquals(30, collage.getHeight());
        // (10, 15) lies in the left cell, which holds the first picture, red.
        assertTrue(Color.red(collage.getPixel(10, 15)) > 200 && Color.blue(collage.getPixel(10, 15)) < 50);
        // the second cell, blue, went through effect 108's dark grey tone
        assertTrue(Color.blue(collage.getPixel(70, 15)) < 50 && Color.red(collage.getPixel(70, 15)) < 50);

        // Each cell keeps a PictureItem with its effect type and its own file, 40 pixels wide.
        CollageCaptureHelper.PictureItem second = (CollageCaptureHelper.PictureItem) helper.getPictures().get(1);
        assertEquals(108, second.effectType);
        assertEquals(40, BitmapFactory.decodeFile(second.path).getWidth());
    }

    private static android.graphics.Paint white() {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        return paint;
    }

    @Test
    public void frontCameraCellIsMirroredAndTurned() {
        CollageCaptureHelper helper = helper(1, 1);
        Bitmap picture = plain(Color.BLACK);
        new android.graphics.Canvas(picture).drawRect(0, 0, 10, 10, white());
        helper.addPicture(0, 1, 90, 0, picture);

        Bitmap cell = BitmapFactory.decodeFile(
                ((CollageCaptureHelper.PictureItem) helper.getPictures().get(0)).path);
        // The 40x30 picture turned a quarter becomes a 30x40 cell.
        assertEquals(30, cell.getWidth());
        assertEquals(40, cell.getHeight());
        // mirrored, the top-left corner goes to the top right; a quarter turn then takes it to the bottom right
        assertTrue(Color.red(cell.getPixel(25, 35)) > 200);
        assertTrue(Color.red(cell.getPixel(5, 5)) < 50);
    }

    @Test
    public void fullGridOrMissingPictureTakesNoCell() {
        CollageCaptureHelper helper = helper(1, 1);
        // A null picture is refused, reported as interrupted, and takes no cell.
        assertFalse(helper.addPicture(0, 0, 0, 0, null));
        assertEquals("interrupted;", events.toString());
        assertTrue(helper.addPicture(0, 0, 0, 0, plain(Color.GREEN)));
        assertTrue(helper.isFinished());
        // The one-cell grid is already full, so the third add is refused and the count stays 1.
        assertFalse(helper.addPicture(0, 0, 0, 0, plain(Color.GREEN)));
        assertEquals(1, helper.getPictureCount());

        // A grid change drops the pictures taken so far.
        helper.notifyGridChanged();
        assertEquals(0, helper.getPictureCount());
    }
}
