/*
 * Checks that MaskView rebuilds its mask bitmap when new layout params change only the height.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskViewTest {
	@Test
	public void layoutParamsOfOnlyAnotherHeightResizeTheMask() {
		MaskView view = new MaskView(RuntimeEnvironment.getApplication(), 1, null, 127, 1f, 400, 300);
		// The width stays 400 and the height goes from 300 to 600, and the bitmap follows to
		// 400x600.
		view.setLayoutParams(new ViewGroup.LayoutParams(400, 600));

		Bitmap mask = view.getBitmap(true);
		assertEquals(400, mask.getWidth());
		assertEquals(600, mask.getHeight());
	}
}
