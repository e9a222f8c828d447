/*
 * Shows camera settings: a location-tagging switch saved as "save_photo_location", the save path,
 * and a correction row. The correction row opens a dialog that starts the calibration screen for
 * the front or back camera, or clears all four saved rotation keys. Turning the switch on while
 * the GPS provider is off brings up a prompt to open the system location settings. `onResume`
 * turns the switch off whenever GPS is disabled.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.dialog.DialogChoiceListener;
import com.cydalin.powerselfie.phototaker.dialog.GpsPromptDialog;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.view.CheckButton;

public class PhotoCameraSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private RelativeLayout locationRow;
	private RelativeLayout correctionRow;
	private RelativeLayout storageRow;
	private RelativeLayout infoRow;
	private ImageView backButton;
	private TextView pathText;
	CheckButton locationCheck;
	GpsPromptDialog gpsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		locationRow = (RelativeLayout) findViewById(R.id.setting_row_location);
		correctionRow = (RelativeLayout) findViewById(R.id.setting_row_correction_degree);
		storageRow = (RelativeLayout) findViewById(R.id.setting_row_save_path);
		infoRow = (RelativeLayout) findViewById(R.id.setting_row_info);
		backButton = (ImageView) findViewById(R.id.setting_back);
		pathText = (TextView) findViewById(R.id.path_text);
		locationCheck = (CheckButton) findViewById(R.id.location_check);
		locationCheck.setChecked(Preferences.getBoolean(
				"save_photo_location", false));
		locationCheck.setOnCheckedChangeListener(this);

		locationRow.setOnClickListener(this);
		correctionRow.setOnClickListener(this);
		storageRow.setOnClickListener(this);
		infoRow.setOnClickListener(this);
		backButton.setOnClickListener(this);
		pathText.setText(AppInfo.getSavePath());
	}

	/**
	 * The dialog is shown before its listeners are set up; each of its three options dismisses it
	 * first.
	 */
	private void showCorrectionDialog() {
		final Dialog dialog = new Dialog(this, R.style.timer_style);
		dialog.setContentView(R.layout.correction_dialog);
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView frontText = (TextView) dialog
				.findViewById(R.id.front_correction_tv);
		TextView backText = (TextView) dialog
				.findViewById(R.id.back_correction_tv);
		TextView recoverText = (TextView) dialog
				.findViewById(R.id.recover_tv);
		frontText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent intent = new Intent(PhotoCameraSettingActivity.this,
						CorrecterActivity.class);
				Bundle bundle = new Bundle();
				// Read by the calibration screen's `onCreate` to pick the camera and its
				// preference keys.
				bundle.putBoolean("isfrontcamera",
						true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent intent = new Intent(PhotoCameraSettingActivity.this,
						CorrecterActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isfrontcamera",
						false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		recoverText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Removes both the preview and photo rotations for both cameras, so the
				// calibration screen goes back to the display rotation.
				Preferences
						.remove("front_photo_rotation");
				Preferences.remove("back_photo_rotation");
				Preferences
						.remove("front_preview_rotation");
				Preferences
						.remove("back_preview_rotation");
			}
		});
		// Without a front camera, the front option and its divider are hidden and disabled.
		if (!CameraManager.hasFrontCamera()) {
			View diver = dialog.findViewById(R.id.diver);
			frontText.setVisibility(View.GONE);
			diver.setVisibility(View.GONE);
			frontText.setEnabled(false);
			frontText.setTextColor(getResources().getColor(R.color.setting_text_gray));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_row_correction_degree:
			showCorrectionDialog();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// A prompt appears only when the switch is turned on and the GPS provider is off.
		if (arg1) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager
					.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
				gpsDialog = new GpsPromptDialog(
						PhotoCameraSettingActivity.this, R.style.timer_style);
				gpsDialog.setMessage(R.string.gps_dialog_text);
				gpsDialog.setButtonText(R.string.gps_setting_btn);
				FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) gpsDialog
						.getContentView().getLayoutParams();
				layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.gravity = Gravity.LEFT;
				gpsDialog.getContentView().setLayoutParams(layoutParams);

				gpsDialog
						.setOnChoiceListener(new DialogChoiceListener() {
							@Override
							public void onChoice(int choice, Dialog dialog) {
								// Choice 0 opens the system location settings and leaves the
								// switch on; any other choice turns it off.
								if (choice == 0) {
									Intent intent = new Intent(
											"android.settings.LOCATION_SOURCE_SETTINGS");
									startActivity(intent);
								} else {
									locationCheck.setChecked(false);
								}
								gpsDialog.dismiss();
							}
						});
				gpsDialog.show();
			}
		}
		// Saves the new state at once, even while the prompt is still open.
		Preferences.putBoolean("save_photo_location", arg1);
	}

	@Override
	protected void onResume() {
		// Checked on every resume, for example when the user comes back from settings without
		// turning GPS on.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			locationCheck.setChecked(false);
		}
		super.onResume();
	}
}
