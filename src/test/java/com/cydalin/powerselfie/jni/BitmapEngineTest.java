/*
 * Runs BitmapEngine on real bitmaps with Robolectric's native graphics. applyEffect with effect
 * 153 must return 0 and change a red pixel. flip, roundEdgeColor and applyEffect must each return
 * -1 for a recycled bitmap.
 */
package com.cydalin.powerselfie.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapEngineTest {
	@Test
	public void applyEffectReportsTheEffectsResult() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);

		assertEquals(0, BitmapEngine.applyEffect(bitmap, null, 153));
		// Any change to the pixel passes; the exact resulting colour is not checked.
		assertNotEquals(Color.RED, bitmap.getPixel(5, 5));
	}

	@Test
	public void recycledBitmapIsRefused() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The bitmap is recycled before any call, so every call below must refuse instead of
		// working on freed pixels.
		bitmap.recycle();
		assertEquals(-1, BitmapEngine.flip(bitmap, 1));
		assertEquals(-1, BitmapEngine.roundEdgeColor(bitmap, 2, 2, 1, 0));
		assertEquals(-1, BitmapEngine.applyEffect(bitmap, null, 153));
	}
}
