/*
 * Opens the about screen and checks that it shows the version text and finishes when the back view
 * is clicked.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydalin.powerselfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoAboutActivityTest {

	@Test
	public void showsTheVersionAndGoesBack() {
		PhotoAboutActivity activity = Robolectric.setupActivity(PhotoAboutActivity.class);

		assertEquals("V1.0", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
		// The view is found by a raw resource id, so this test depends on that generated value.
		activity.findViewById(2131427341).performClick();

		assertTrue(activity.isFinishing());
	}
}
