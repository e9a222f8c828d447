/*
 * Checks two ActivityHelper functions. A file URI for a name with a space and an accented letter
 * must map back to the exact file path. finishActivitiesOfClass must finish an open
 * PhotoAboutActivity.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

	@Test
	public void fileUriGivesThePathOnDisk() {
		// Uri.fromFile percent-encodes the space and the accent, so the path only matches if it
		// comes back decoded.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my photo é.jpg");

		assertEquals(file.getPath(), ActivityHelper.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
	}

	@Test
	public void openScreensOfTheClassAreFinished() {
		PhotoAboutActivity about = Robolectric.buildActivity(PhotoAboutActivity.class).setup().get();

		ActivityHelper.finishActivitiesOfClass(PhotoAboutActivity.class);

		assertTrue(about.isFinishing());
	}
}
