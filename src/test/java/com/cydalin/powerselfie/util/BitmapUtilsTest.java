/*
 * Encodes a red 640x480 bitmap as JPEG in memory and checks BitmapUtils reading its size, decoding
 * it sampled, and rotating it, where a zero turn returns the same bitmap.
 */
package com.cydalin.powerselfie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void readsCameraJpegSizeAndDecodesItSampledToTheAskedSize() throws Exception {
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();

        ImageInfo info = BitmapUtils.readImageInfo(data);
        assertEquals(640, info.width);
        assertEquals(480, info.height);
        // Three bytes are no image, so getImageInfo gives null rather than throwing.
        assertNull(BitmapUtils.getImageInfo(new byte[] { 1, 2, 3 }));

        File file = File.createTempFile("shot", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        // The expected 320x240 is a sample of 2: a sample of 4 would give 160x120, under 150 in
        // height, so 2 is the largest power of two keeping both sides at least 150.
        Bitmap thumb = BitmapUtils.decodeSampled(file.getPath(), 150, 150, Bitmap.Config.RGB_565);
        assertEquals(320, thumb.getWidth());
        assertEquals(240, thumb.getHeight());
    }

    @Test
    public void rotatesByDegreesOrExifCodeAndKeepsTheBitmapWhenNothingTurns() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // assertSame means a zero turn returns the very same instance, not a copy.
        assertSame(b, BitmapUtils.rotate(b, 0, 0));
        assertSame(b, BitmapUtils.rotateByExifOrientation(b, 0));
        // EXIF orientation 6 is a quarter turn, so 40x30 comes back as 30x40.
        Bitmap turned = BitmapUtils.convertBitmap(b, 6);
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }
}
