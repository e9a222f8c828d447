/*
 * Checks that tagLocation writes GPS EXIF values as whole-number rationals even when the default
 * Locale uses a comma as decimal separator. A small JPEG is written to a temporary folder, tagged
 * under Locale.GERMANY with the locale restored in finally, and read back with ExifInterface.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gpsSecondsAreWholeRationalsInACommaLocale() throws Exception {
		File photo = folder.newFile("shot.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// Worked value for latitude 47.2512345: 47 degrees; 0.2512345 × 60 = 15.074 gives 15
			// minutes; 0.074 × 60 ≈ 4.44 gives 4 seconds, written as 47/1,15/1,4/1.
			ImageProcessManager.tagLocation(photo.getPath(), 0, 8.5, 47.2512345);
		} finally {
			Locale.setDefault(old);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		assertEquals("47/1,15/1,4/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		// A positive latitude gets the reference N.
		assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
	}
}
