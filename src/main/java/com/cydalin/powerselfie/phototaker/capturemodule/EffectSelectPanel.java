/*
 * Shows a toggle with the current effect's icon. Tapping it expands the container to show five
 * options. Tapping an option records SequenceConstants.SEQUENCE at that option's index and
 * collapses the container. When the collapse finishes, selectEffect sets the toggle icon and
 * notifies the owning fragment. Expanding makes this the owner's active panel and collapsing
 * clears it, while onStateChanged lets the owner open or close the panel.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.effectengineserver.SequenceConstants;
import com.cydalin.powerselfie.phototaker.view.RotateImageView;
import com.cydalin.powerselfie.phototaker.view.ViewAnimationHelper;
import com.cydalin.powerselfie.handler.ActivityHandler;

/**
 * Collapsible effect picker. The select container grows and shrinks in steps driven by handler
 * messages, and animState is 0 only when no step is running.
 */
public final class EffectSelectPanel extends CaptureStateListener
		implements Handler.Callback, View.OnClickListener {
	private RotateImageView[] optionViews = new RotateImageView[5];
	private ViewGroup optionsContainer, selectContainer;
	private RotateImageView toggleButton;
	/**
	 * Index i pairs the icon with optionViews[i] and SEQUENCE[i].
	 */
	private int[] optionIcons = new int[5];
	private byte selectedEffect = -1;

	private CaptureFragment owner;
	private Handler animHandler;
	
	/**
	 * Taken from the toggle background's intrinsic size, so they are known before layout;
	 * toggleHeight is one row of the list.
	 */
	private int toggleWidth, toggleHeight;

	private int targetSize, currentSize, stepSize;
	/**
	 * 1 while expanding, -1 while collapsing, 0 when idle.
	 */
	private int animState;

	protected EffectSelectPanel(CaptureFragment owner, final View rootView) {
		this.owner = owner;

		selectContainer = (ViewGroup) rootView.findViewById(R.id.effectSelectContainer);
		optionsContainer = (ViewGroup) rootView.findViewById(R.id.effectOptionsContainer);
		toggleButton = (RotateImageView) rootView.findViewById(
				R.id.effectToggle);

		optionViews[0] = (RotateImageView) rootView.findViewById(R.id.effectOption0);
		optionViews[1] = (RotateImageView) rootView.findViewById(R.id.effectOption1);
		optionViews[2] = (RotateImageView) rootView.findViewById(R.id.effectOption2);
		optionViews[3] = (RotateImageView) rootView.findViewById(R.id.effectOption3);
		optionViews[4] = (RotateImageView) rootView.findViewById(R.id.effectOption4);

		optionIcons[0] = R.drawable.capture_effect_heart;

		optionIcons[1] = R.drawable.capture_effect_eye;

		optionIcons[2] = R.drawable.capture_effect_thinner;

		optionIcons[3] = R.drawable.capture_effect_skin;
		
		optionIcons[4] = R.drawable.capture_effect_smooth;

		optionViews[0].setOnClickListener(this);
		optionViews[1].setOnClickListener(this);
		optionViews[2].setOnClickListener(this);
		optionViews[3].setOnClickListener(this);
		optionViews[4].setOnClickListener(this);

		toggleButton.setOnClickListener(this);

		animHandler = new ActivityHandler(this);
		
		toggleWidth = toggleButton.getBackground().getIntrinsicWidth();
		toggleHeight = toggleButton.getBackground().getIntrinsicHeight();
	}

	/**
	 * Only starts from idle. It grows from one row to five rows, and each tick adds stepSize*4,
	 * which is two rows. With a toggleHeight of 80 the target is 400, reached as 80, 240, 400. The
	 * toggle is hidden while the options are shown.
	 */
	private void expand() {
		if (animState == 0) {
			targetSize = toggleHeight * optionViews.length;
			currentSize = toggleHeight;
			stepSize = toggleHeight / 2;

			animHandler.removeMessages(MSG_COLLAPSE);
			animHandler.sendEmptyMessage(MSG_EXPAND);
			animState = 1;

			toggleButton.setImageResource(R.drawable.capture_effect_none);
			toggleButton.setVisibility(View.GONE);
			selectContainer.setBackgroundResource(R.drawable.bg_effect_select);
			selectContainer.setPadding(0, 0, 0, 0);
			
			ViewAnimationHelper.resizeView(selectContainer, toggleWidth, currentSize);
			owner.setActivePanel(this);
		}
	}

	/**
	 * The icon comes from the effect's index in SEQUENCE. If nothing matches, the toggle keeps its
	 * current icon. The owner is notified on every call.
	 */
	private void selectEffect(byte effectType) {
		for (int i = 0; i < SequenceConstants.SEQUENCE.length; ++i) {
			if (SequenceConstants.SEQUENCE[i] == effectType) {
				toggleButton.setImageResource(optionIcons[i]);
			}
		}
		toggleButton.setVisibility(View.VISIBLE);
		optionsContainer.setVisibility(View.GONE);
		selectContainer.setBackgroundResource(R.drawable.capture_bg_effect_mode);
		selectContainer.setPadding(0, 0, 0, 0);
		owner.onEffectSelected(effectType);
	}

	/**
	 * Shrinks from the expanded size back to one row in the same two-row steps, clamped at the
	 * target: 400, 240, 80 for a toggleHeight of 80.
	 */
	private void collapse() {
		if (animState == 0) {
			currentSize = targetSize;
			targetSize = toggleHeight;
			stepSize = toggleHeight / 2;

			animHandler.removeMessages(MSG_EXPAND);
			animHandler.sendEmptyMessage(MSG_COLLAPSE);
			animState = -1;

			owner.setActivePanel(null);
		}
	}

	/**
	 * Skips unchanged effects, so the owner is not notified again for the same selection.
	 */
	protected void setEffect(byte effectType) {
		if (selectedEffect != effectType) {
			selectedEffect = effectType;
			selectEffect(effectType);
		}
	}

	protected void updateRotation(int oldAngle, int newAngle, long anim) {
		toggleButton.rotateTo(newAngle);

		if (optionsContainer.getVisibility() != View.VISIBLE) {
		}

		for (int i = 0; i < optionViews.length; ++i) {
			optionViews[i].rotateTo(newAngle);
		}
	}

	@Override
	protected void onStateChanged(boolean newState) {
		// targetSize drops to one row as soon as a collapse starts, so a collapsing panel already
		// counts as closed here.
		boolean state = isExpanded();

		if (state && !newState) {
			collapse();
		} else if (!state && newState) {
			expand();
		}
	}

	protected boolean isExpanded() {
		return targetSize > toggleHeight;
	}

	private static final int
			MSG_EXPAND = 0x01,
			MSG_COLLAPSE = 0x02;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_EXPAND:
				// The tick that finds the size at its target ends the run and does not reschedule.
				// It sets animState back to 0, which re-enables expand and collapse.
				if (targetSize == currentSize) {
					optionsContainer.setVisibility(View.VISIBLE);
					animState = 0;
					break;
				}

				if (currentSize != targetSize) {
					currentSize += (stepSize * 4);
				}

				if (currentSize > targetSize) {
					currentSize = targetSize;
				}

				ViewAnimationHelper.resizeView(selectContainer, toggleWidth, currentSize);
				animHandler.sendEmptyMessageDelayed(MSG_EXPAND, 2);
				break;

			case MSG_COLLAPSE:
				if (targetSize == currentSize) {
					animState = 0;
					// Applies the recorded selection and notifies the owner, including when the
					// toggle was tapped open and closed without picking an option.
					selectEffect(selectedEffect);
					break;
				}

				if (currentSize != targetSize) {
					currentSize -= (stepSize * 4);
				}

				if (currentSize < targetSize) {
					currentSize = targetSize;
				}

				ViewAnimationHelper.resizeView(selectContainer, toggleWidth, currentSize);
				animHandler.sendEmptyMessageDelayed(MSG_COLLAPSE, 2);
				break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// An option's effect is recorded before collapse, so the collapse's final tick applies it.
		for (int i = 0; i < optionViews.length; ++i) {
			if (optionViews[i] == v) {
				selectedEffect = SequenceConstants.SEQUENCE[i];
				break;
			}
		}

		if (v == toggleButton) {
			expand();
		} else {
			
			collapse();
		}
	}
}
