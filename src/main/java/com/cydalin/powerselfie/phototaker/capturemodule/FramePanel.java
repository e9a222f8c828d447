/*
 * Drives the frame-overlay picker panel: a single scrolling row of frame thumbnails from
 * FrameAdapter, plus seek bars for the overlay's size and transparency. The constructor sizes the
 * cells from the screen's shorter side and the aspect ratio of frame_none.png, so computeLayout
 * runs before the adapter and grid are sized. Tapping a different cell marks it and calls
 * host.selectFrame, and scrolling updates the visible index range that scrollToItem checks. Moving
 * a seek bar saves its value to Preferences and pushes a scale or alpha to PhotoTakerActivity;
 * releasing it fades the number label out over one second.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.cydalin.powerselfie.phototaker.view.BoundsChangeListener;
import com.cydalin.powerselfie.phototaker.view.HScrollView;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;

public class FramePanel implements SeekBar.OnSeekBarChangeListener {
	private int firstVisible = 0;
	private int lastVisible = 0;
	/**
	 * These 217 px defaults hold only until computeLayout reads the real size of frame_none.png;
	 * they stay if that read fails.
	 */
	private int baseWidth = 217;
	private int baseHeight = 217;
	private int frameWidth;
	private int frameHeight;
	private int spacing;
	private int gap;
	private float textScale;
	private int selectedIndex = -1;
	private boolean scrolling = false;
	BaseCaptureFragment host;

	private View root;
	protected HScrollView scroller;
	protected TextView indicator;
	protected GridView grid;
	FrameAdapter adapter;
	private Handler handler = new Handler();
	TextView progressLabel;
	TextView alphaLabel;
	protected TextView title;

    protected LinearLayout infoBar;
	private int itemCount;
	 
	private SeekBar frameSizeBar;
	private SeekBar alphaBar;

	protected FramePanel(BaseCaptureFragment host, View container) {
		this.host = host;
		this.root = container;
		final TextView textView = indicator = (TextView) root
				.findViewById(R.id.ps_capture_effect_indicator);
		textView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        if(layoutParams != null)
        {
            // The indicator sits at 0.382 of the screen height, for example 733 px on a 1920 px
            // screen.
            layoutParams.topMargin = (int)(0.382f * DeviceUtils.getScreenHeight());
            textView.setLayoutParams(layoutParams);
        }
		infoBar = (LinearLayout) root.findViewById(R.id.ps_capture_effect_info);
		infoBar.setVisibility(View.GONE);
		title = (TextView) root.findViewById(R.id.ps_capture_effect_overlay_title);
		progressLabel = (TextView) root.findViewById(R.id.ps_capture_effect_overlay_progress);
		frameSizeBar = (SeekBar) root.findViewById(R.id.ps_capture_effect_overlay_size);
		frameSizeBar.setMax(100);
		// Progress is restored before the listener is attached, so restoring the saved values
		// writes nothing to Preferences and sends nothing to the activity.
		frameSizeBar.setProgress(Preferences.getInt("frame_size",100));
		frameSizeBar.setOnSeekBarChangeListener(this);
		alphaLabel = (TextView) root.findViewById(R.id.ps_capture_effect_overlay_alpha_progress);
		alphaBar = (SeekBar) root.findViewById(R.id.ps_capture_effect_overlay_alpha);
		alphaBar.setMax(100);
		alphaBar.setProgress(Preferences.getInt("frame_alpha",50));
		alphaBar.setOnSeekBarChangeListener(this);
		// Must run before the adapter and grid sizing below, which read frameWidth, frameHeight
		// and spacing.
		computeLayout();
		final HScrollView scrollView = scroller = (HScrollView) root
				.findViewById(R.id.ps_capture_effect_overlay_scroll);
		GridView gridView = grid = (GridView) root
				.findViewById(R.id.ps_capture_effect_overlay_grid);
		scrollView.setPadding(0, 20, 0, 20);

		adapter = new FrameAdapter(host.getActivity());
		itemCount = adapter.getCount();
		// The adapter pads each side with half the spacing, so each cell is frameWidth + spacing
		// wide.
		adapter.setFrameSize(frameWidth, frameHeight, spacing / 2);
		gridView.setSelector(new ColorDrawable(0x00000000));
		// One column per frame puts every cell in a single row, which HScrollView scrolls
		// sideways.
		gridView.setNumColumns(itemCount); // 图案个数。
		ViewGroup.LayoutParams lp = gridView.getLayoutParams();
		if (lp != null) {
			lp.height = frameHeight;
			// The width is cell count times cell width; for example, 11 * (240 + 30) = 2970 px.
			lp.width = itemCount * (frameWidth + spacing);
			gridView.setLayoutParams(lp);
		}
		gridView.setAdapter(adapter);
		gridView.setVisibility(View.VISIBLE);

		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Tapping the cell that is already selected does nothing; host.selectFrame runs
				// only on a change.
				if (adapter.getSelected() != position) {
					adapter.setSelected(position);
					FramePanel.this.host.selectFrame(position, false, 0);
				}
			}
		});
		scrollView.setOnScrollChangeListener(new BoundsChangeListener() {
			@Override
			public void onBoundsChanged(int left, int top, int newRight,
					int newBottom) {
				updateVisibleRange(left);
			}
		});
		// The range starts at 0 to 3 until the first scroll callback recalculates it.
		firstVisible = 0;
		lastVisible = 3;
	}

	private void computeLayout() {
		frameWidth = baseWidth;
		frameHeight = baseHeight;
		gap = frameWidth / 40;
		textScale = 18; // dimension text size

		DisplayMetrics dm = new DisplayMetrics();
		host.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		int refSize = dm.widthPixels < dm.heightPixels ? dm.widthPixels
				: dm.heightPixels;
		try {
			ImageInfo info = BitmapUtils.getImageInfo(host.getActivity()
					.getAssets().open("effect/frame_none.png"));
			if (info != null) {
				baseWidth = info.width;
				baseHeight = info.height;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		int itemNum = 3;
		if (refSize >= 480) {
			itemNum = 4;
		}
		// Fits itemNum cells plus an eighth of spacing each across the shorter side. For 1080 px,
		// itemNum is 4 and the width is 1080 * 8 / 36 = 240, spacing is 30, and 4 * 270 = 1080.
		// For 320 px, it is 3 cells of 94 with spacing 11.
		frameWidth = refSize * 8 / (itemNum * 8 + itemNum);
		// The height keeps the asset's aspect ratio; a square asset gives a height equal to the
		// width.
		frameHeight = frameWidth * baseHeight / baseWidth;
		gap = 0;
		spacing = frameWidth / 8;
		// Scales the 18 text size by frameWidth / baseWidth.
		textScale = (float) frameWidth * (float) 18 / baseWidth;
	}

    private boolean isVisible(int index)
    {
		return index >= firstVisible && index <= lastVisible;
	}

	final void updateVisibleRange(int left) {
		// Before the scroller is laid out, its width is 0, so the root width is used instead.
		int containerWidth = scroller.getWidth();
		if(containerWidth == 0)
		{
			containerWidth = root.getWidth();
		}
		// With cells of 270 px, left 540 and width 1080, the start is 540 / 270 = 2 and the end is
		// 1620 / 270 - 1 = 5.
		int startIndex = left / (frameWidth + spacing);
		int endIndex = (containerWidth + left) / (frameWidth + spacing) - 1;
		int count = adapter.getCount();
		if (endIndex > count) {
			endIndex = count;
		}
		// The adapter is redrawn only when either bound changes.
		if (lastVisible != endIndex || firstVisible != startIndex) {
			lastVisible = endIndex;
			firstVisible = startIndex;
            adapter.notifyDataSetChanged();
		}
	}

    protected int getItemCount()
    {
		return itemCount;
	}

	protected void scrollToItem(int index) {
		// An index outside 0 to itemCount-1 clears the selection with -1; a valid one scrolls,
		// only when it is outside the visible range, to put that cell at the left edge.
		if (index >= 0 && index <= itemCount - 1) {
			if (!isVisible(index)) {
				scroller.scrollTo((frameWidth + spacing) * index, 0);
			}
			adapter.setSelected(index);
		} else {
			adapter.setSelected(-1);
		}
	}
	
	public void showValue(TextView view, int value){
		// reset the alpha to 1
		view.clearAnimation();
		view.setText(value + "");
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000L);
		animation.setAnimationListener(fadeListener);
		view.setAnimation(animation);
	}

	public void recycle() {
		adapter.recycle();
	}

	private final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// At the end of any fade, every label still visible is set to INVISIBLE, whichever one
			// was animating.
			if (alphaLabel.getVisibility() == View.VISIBLE)
			{
				alphaLabel.setVisibility(View.INVISIBLE);
			}
			if (progressLabel.getVisibility() == View.VISIBLE)
			{
				progressLabel.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private Runnable hideTextTask = new Runnable()
	{
		@Override
		public void run()
		{
			if(indicator.getVisibility() == View.VISIBLE)
			{
				indicator.setVisibility(View.GONE);
			}
		}
	};

	protected void showIndicator(int tapIndex) {
		// Removing before posting restarts the one-second timer, so the indicator hides a second
		// after the last call.
		handler.removeCallbacks(hideTextTask);
		handler.postDelayed(hideTextTask, 1000L);
		if (indicator.getVisibility() == View.GONE) {
			indicator.setVisibility(View.VISIBLE);
		}
		indicator.setText("");
	}

	/**
	 * Marks the frame's cell as the selected one without scrolling to it.
	 */
	protected void markSelected(int index) {
		adapter.setSelected(index);
	}

	public boolean isPremium(int which) {
		return adapter.isPremium(which);
	}

	public void clearPremium(int which) {
		// Preferences is written only when the frame is currently premium.
		if (isPremium(which)) {
			adapter.clearPremium(which);
		}
	}
	
	public String getFrameName(int which){
		return adapter.getFrameName(which);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId())
		{
		case R.id.ps_capture_effect_overlay_size:
			Preferences.setInt("frame_size", progress);
			// Maps progress 0 to 100 onto a scale of 1/3 to 1: 0 gives 0.333, 50 gives 0.667, and
			// 100 gives 1.0. The host activity must be a PhotoTakerActivity for the casts here and
			// below.
			float scale = 0.33333334f + progress * 1.0f / 100 * 2.0f / 3.0f;
			((PhotoTakerActivity)host.getActivity()).setFrameScale(scale);
			if(progressLabel.getVisibility() != View.VISIBLE)
			{
				progressLabel.setVisibility(View.VISIBLE);
			}
			progressLabel.setText(progress + "");
			break;
		case R.id.ps_capture_effect_overlay_alpha:
			Preferences.setInt("frame_alpha", progress);
			// Maps progress onto 0 to 255; for example, 50 gives 127.5, truncated to 127.
			int alpha = (int)(progress / 100.0F * 255.0F);
			((PhotoTakerActivity)host.getActivity()).setFrameAlpha(alpha);
			if(alphaLabel.getVisibility() != View.VISIBLE)
			{
				alphaLabel.setVisibility(View.VISIBLE);
			}
			alphaLabel.setText(progress + "");
			break;
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// On release, the bar's final value is shown and faded out by showValue.
		int progress = 0;
		switch (seekBar.getId())
		{
		case R.id.ps_capture_effect_overlay_size:
			progress = frameSizeBar.getProgress();
			showValue(progressLabel, progress);
			break;
		case R.id.ps_capture_effect_overlay_alpha:
			progress = alphaBar.getProgress();
			showValue(alphaLabel, progress);
			break;
		}
	}
}
