/*
 * Tests MaskFactory shapes by drawing a mask onto a bitmap and reading back the alpha and colour
 * of single pixels.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskFactoryTest {
	@Test
	public void circleMaskCutsAHoleOfHalfTheShorterSideTimesScale() {
		BaseMask mask = MaskFactory.createMask(1);
		mask.setSize(400, 300);
		mask.setScale(0.8f);
		Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		mask.drawMask(new Canvas(screen));

		// Worked value: the shorter side 300, halved, is 150, and 150 × 0.8 gives a radius of 120.
		// A point 115 right of the centre is inside the hole and transparent, while one 125 right
		// is outside and white.
		assertEquals(0, Color.alpha(screen.getPixel(200, 150)));
		assertEquals(0, Color.alpha(screen.getPixel(200 + 115, 150)));
		assertEquals(Color.WHITE, screen.getPixel(200 + 125, 150));
		assertEquals(Color.WHITE, screen.getPixel(2, 2));
	}

	@Test
	public void unknownTypeGivesNoMask() {
		// Type 11 yields no mask at all. Type 0 yields a mask whose bitmap is null.
		assertNull(MaskFactory.createMask(11));
		assertNull(MaskFactory.createMask(0).getBitmap(true));
	}
}
