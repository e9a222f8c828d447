/*
 * Checks how Size parses "WxH" strings and that it orders by area but compares both sides for
 * equality.
 */
package com.cydalin.powerselfie.phototaker.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SizeTest {
	@Test
	public void parsesSizeStringsIgnoringNonDigitsAroundTheX() {
		Size size = new Size(" 1280 x720p");
		assertEquals(1280, size.width);
		assertEquals(720, size.height);
		// With no x in the string, width comes out 0.
		assertEquals(0, new Size("1280").width);
	}

	@Test
	public void ordersByAreaButComparesBothSidesForEquality() {
		Size landscape = new Size(640, 480);
		Size portrait = new Size(480, 640);
		// Both areas are 307200, so compareTo gives 0 although the sizes differ. 800x600 is
		// 480000, which is larger, so the result is 1.
		assertEquals(0, landscape.compareTo(portrait));
		assertNotEquals(landscape, portrait);
		assertEquals(1, new Size(800, 600).compareTo(landscape));
	}
}
