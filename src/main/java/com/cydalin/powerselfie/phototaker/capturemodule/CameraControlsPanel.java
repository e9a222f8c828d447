/*
 * Wires the capture screen's setting controls. Two check buttons save toggles to Preferences, the
 * mode buttons swap two panels, the settings button opens PhotoSettingActivity, and two seek bars
 * save their progress and show it in a floating label. showValue shows the label and schedules a
 * fade after 2 s. If a value arrives while that fade runs, it is kept as pending and the animation
 * is cleared. The end listener then shows the pending value.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.activity.PhotoSettingActivity;
import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.cydalin.powerselfie.phototaker.dialog.ConfirmDialog;
import com.cydalin.powerselfie.phototaker.dialog.DialogListener;
import com.cydalin.powerselfie.phototaker.view.CheckButton;

import java.text.DecimalFormat;

public class CameraControlsPanel implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {
	private BaseCaptureFragment fragment;
	private View rootView;
	private CheckButton silentCheck;
	private CheckButton levelTouchCheck;
	TextView valueText;
	boolean animating = false;
	private Handler uiHandler = new Handler();
	private Runnable fadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(1000);
			anim.setAnimationListener(fadeListener);
			valueText.startAnimation(anim);
		}
	};
	/**
	 * -1 means nothing is pending; seek bar progress is never negative, so it cannot collide with
	 * a real value.
	 */
	int pendingValue = -1;
	boolean pendingIsTime = false;

	final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			// Replays the value that arrived mid-fade. animating is already false here, so
			// showValue takes its display path and saves the value then.
			if (pendingValue != -1) {
				showValue(pendingValue, pendingIsTime);
				pendingValue = -1;
			} else {
				if (valueText.getVisibility() == View.VISIBLE) {
					valueText.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}
	};

	public CameraControlsPanel(BaseCaptureFragment fragment, View view) {
		this.fragment = fragment;
		this.rootView = view;

		settingsButton = (ImageView) rootView.findViewById(R.id.captureSettingButton);
		modeButtonLeft = (ImageView) rootView.findViewById(R.id.modeButtonLeft);
		modeButtonRight = (ImageView) rootView.findViewById(R.id.modeButtonRight);
		timeSeekBar = (SeekBar) rootView.findViewById(R.id.timeSeekBar);
		intervalSeekBar = (SeekBar) rootView.findViewById(R.id.intervalSeekBar);

		levelTouchCheck = (CheckButton) rootView.findViewById(R.id.levelTouchCheck);
		silentCheck = (CheckButton) rootView.findViewById(R.id.silentCheck);
		// Checked states are restored before the listeners are attached, so startup does not
		// re-save them or pop the silent-mode dialog.
		levelTouchCheck.setChecked(Preferences.getBoolean("camera_level_touch", false));
		silentCheck.setChecked(Preferences.getBoolean("silent", false));
		levelTouchCheck.setOnCheckedChangeListener(this);
		silentCheck.setOnCheckedChangeListener(this);

		settingsButton.setOnClickListener(this);
		modeButtonLeft.setOnClickListener(this);
		modeButtonRight.setOnClickListener(this);
		valueText = (TextView) rootView.findViewById(R.id.valueText);


		int time = Preferences.getInt("camera_time_length", 0);
		// Progress is likewise restored before the seek bar listeners are set, so startup neither
		// shows the label nor rewrites the preferences.
		timeSeekBar.setProgress(time);
		int interval = Preferences.getInt("camera_time_interval_length", 0);
		intervalSeekBar.setProgress(interval);
		timeSeekBar.setOnSeekBarChangeListener(this);
		intervalSeekBar.setOnSeekBarChangeListener(this);
	}

	protected void cancelFadeOut() {
		uiHandler.removeCallbacks(fadeOutRunnable);
	}

	/**
	 * isTickChanged selects the time bar (true) or the interval bar (false). Besides showing the
	 * text, this also saves the value under that bar's preference key, but only on the display
	 * path, not while deferring.
	 */
	protected void showValue(int value, boolean isTickChanged) {
		if (animating) {
			pendingValue = value;
			pendingIsTime = isTickChanged;
			valueText.clearAnimation();
		} else {
			// Removing before posting restarts the 2 s timer, so the label stays up while the user
			// keeps dragging.
			uiHandler.removeCallbacks(fadeOutRunnable);
			uiHandler.postDelayed(fadeOutRunnable, 2000);

			if (valueText.getVisibility() == View.GONE) {
				valueText.setVisibility(View.VISIBLE);
			}

			String text = "";

			if (isTickChanged) {
				// A whole-number format, so a progress of 7 is shown as "7".
				DecimalFormat decimalFormat = new DecimalFormat("#0");
				long tmpTime = value;
				try {
					text = decimalFormat.format(tmpTime);
				} catch (Exception e) {
					text = "0";
					e.printStackTrace();
				}
				Preferences.putInt("camera_time_length", value);
			} else {
				DecimalFormat decimalFormat = new DecimalFormat("#0.00");
				if (value == 0) {
					text = fragment.getActivity().getString(R.string.none);
				} else {
					// Progress is turned into seconds as 200 ms plus 20 ms per step. For example,
					// 5 gives 300 ms, shown as "0.30" plus the seconds label.
					float tmpTime = (value * 20 + 200) * 1.0f / 1000;
					try {
						text = decimalFormat.format(tmpTime) + " " + fragment.getActivity()
								.getString(R.string.capture_photo_seconds);
					} catch (Exception e) {
						text = "0.00 " + fragment.getActivity().getString(R.string.capture_photo_seconds);
						e.printStackTrace();
					}
				}
				Preferences.putInt("camera_time_interval_length", value);
			}

			valueText.setText(text);
		}
	}

	/**
	 * The left mode button leads to the second panel and the right one to the first. Whichever
	 * button's panel is showing gets the "check" icon.
	 */
	public void showModePanel(boolean firstPage) {
		View firstPanel = rootView.findViewById(R.id.firstPanel);
		View secondPanel = rootView.findViewById(R.id.secondPanel);

		if (firstPage) {
			firstPanel.setVisibility(View.VISIBLE);
			secondPanel.setVisibility(View.GONE);
			modeButtonRight.setImageResource(R.drawable.capture_timer_mode_check);
			modeButtonLeft.setImageResource(R.drawable.capture_action_mode_normal);
		} else {
			firstPanel.setVisibility(View.GONE);
			secondPanel.setVisibility(View.VISIBLE);
			modeButtonRight.setImageResource(R.drawable.capture_timer_mode_normal);
			modeButtonLeft.setImageResource(R.drawable.capture_action_mode_check);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.levelTouchCheck:
				Preferences.putBoolean("camera_level_touch", isChecked);
				((PhotoTakerActivity) fragment.getActivity()).updateCameraLevel();
				fragment.setSettingsVisible(false);
				break;
			case R.id.silentCheck:
				Preferences.putBoolean("silent", isChecked);
				// The tip appears only when silent mode is switched on. It cannot be cancelled, so
				// only confirming dismisses it.
				if (isChecked) {
					final ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity(),
							R.style.ConfirmDialogTransparent);
					dialog.setMessageText(R.string.silent_photo_tip);
					dialog.setListener(new DialogListener() {
						@Override
						public void onConfirm() {
							dialog.dismiss();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.captureSettingButton:
				fragment.showPanel((ViewGroup) null);
				Intent intent = new Intent(fragment.getActivity(), PhotoSettingActivity.class);
				fragment.startActivity(intent);

				Analytics.logEventKeyValue("Capture", "Capture", "setting");
				break;

			case R.id.modeButtonLeft:
				showModePanel(false);

				break;
			case R.id.modeButtonRight:
				showModePanel(true);

				break;
			default:
				break;
		}
	}

	private SeekBar timeSeekBar, intervalSeekBar;
	private ImageView settingsButton;
	private ImageView modeButtonLeft, modeButtonRight;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so programmatic progress changes after construction also show
		// the label and save the value.
		switch (seekBar.getId()) {
			case R.id.timeSeekBar:
				showValue(progress, true);
				break;
			case R.id.intervalSeekBar:
				showValue(progress, false);
				break;

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}


}
