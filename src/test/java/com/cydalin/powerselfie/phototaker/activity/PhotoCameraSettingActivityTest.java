/*
 * Covers the camera settings screen: the switch that stores photo location, its prompt when GPS is
 * off, and the calibration chooser that starts calibration for one camera or clears the stored
 * rotations. GPS state is set on the shadow location manager before the activity starts, because
 * resume reads it. Results are checked through the stored preferences and the next started intent.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.dialog.GpsPromptDialog;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoCameraSettingActivityTest {
	/**
	 * These are the four rotations calibration writes; recover is expected to remove all of them.
	 */
	private static final String[] ROTATION_KEYS = { "front_photo_rotation", "back_photo_rotation",
			"front_preview_rotation", "back_preview_rotation" };

	private static void gps(boolean on) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Must run before start(), since a resume with GPS off clears the location tag.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private static PhotoCameraSettingActivity start() {
		return Robolectric.setupActivity(PhotoCameraSettingActivity.class);
	}

	@Test
	public void gpsTagIsStoredAndSavePathShown() {
		gps(true);
		PhotoCameraSettingActivity activity = start();
		assertEquals(AppInfo.getSavePath(), ((TextView) activity.findViewById(R.id.path_text)).getText().toString());

		// setChecked fires the switch's listener as a user toggle would.
		activity.locationCheck.setChecked(true);

		assertTrue(Preferences.getBoolean("save_photo_location", false));
		// With GPS on, no prompt is expected.
		assertFalse(ShadowDialog.getLatestDialog() instanceof GpsPromptDialog);
	}

	@Test
	public void switchingOnWhileGpsIsOffOffersLocationSettings() {
		gps(false);
		PhotoCameraSettingActivity activity = start();

		activity.locationCheck.setChecked(true);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof GpsPromptDialog && prompt.isShowing());
		// The prompt's button should open the system location settings and dismiss the prompt.
		prompt.findViewById(R.id.gps_button).performClick();

		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(prompt.isShowing());
	}

	@Test
	public void declinedGpsPromptUnchecksTheTag() {
		gps(false);
		PhotoCameraSettingActivity activity = start();

		activity.locationCheck.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_cancel).performClick();

		assertFalse(activity.locationCheck.isChecked());
		// The default of true makes the check prove that false was actually written, not just left
		// unset.
		assertFalse(Preferences.getBoolean("save_photo_location", true));
	}

	@Test
	public void resumeWithGpsOffClearsTheTag() {
		// The tag is stored as on before the screen starts, so resume must turn off both the
		// switch and the preference.
		Preferences.putBoolean("save_photo_location", true);
		gps(false);

		PhotoCameraSettingActivity activity = start();

		assertFalse(activity.locationCheck.isChecked());
		assertFalse(Preferences.getBoolean("save_photo_location", true));
	}

	@Test
	public void calibrationChooserStartsCalibrationForTheChosenCamera() {
		ShadowCameraDevice.addStandInCameras();
		PhotoCameraSettingActivity activity = start();

		activity.findViewById(R.id.setting_row_correction_degree).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.front_correction_tv).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CorrecterActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isfrontcamera", false));
	}

	@Test
	public void recoverRemovesTheFourRotations() {
		for (String key : ROTATION_KEYS) {
			// A value of 90 is written under every key, so reading the -1 default afterwards shows
			// each key was removed.
			Preferences.putInt(key, 90);
		}
		PhotoCameraSettingActivity activity = start();

		activity.findViewById(R.id.setting_row_correction_degree).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.recover_tv).performClick();

		for (String key : ROTATION_KEYS) {
			assertEquals(key, -1, Preferences.getInt(key, -1));
		}
	}

	@Test
	public void withoutFrontCameraOnlyTheBackCanBeCalibrated() {
		// Only a back camera is registered at index 0, so the front row should be hidden.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		PhotoCameraSettingActivity activity = start();

		activity.findViewById(R.id.setting_row_correction_degree).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();

		assertEquals(View.GONE, chooser.findViewById(R.id.front_correction_tv).getVisibility());
		chooser.findViewById(R.id.back_correction_tv).performClick();
		// The default of true means only an extra explicitly set to false passes.
		assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isfrontcamera", true));
	}
}
