/*
 * Runs the collage mode of the camera screen, where one shutter press or a timed series fills the
 * cells of a grid and the shutter button shows that grid as a picture of filled and empty cells.
 * captureNow adds preview frames to a CollageCaptureHelper until the cell count is reached. The
 * save result comes back through onSaved and handleMessage, and then either opens
 * PhotoPreviewActivity or returns the image to a calling activity. The paused, imageLocked and
 * pendingItem fields carry state between these callbacks. Handler messages move each callback onto
 * the handler's thread before it changes any view.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.DeviceUtils;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.activity.ActivityHelper;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.capturemodule.util.CollageCaptureHelper;
import com.cydalin.powerselfie.phototaker.capturemodule.util.CollageListener;
import com.cydalin.powerselfie.phototaker.capturemodule.util.ImageData;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.view.CircleProgress;
import com.cydalin.powerselfie.phototaker.view.TickCallback;
import com.cydalin.powerselfie.wxapi.WechatApi;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CollageCaptureFragment extends BaseCaptureFragment implements
		CollageListener, TickCallback {
	/**
	 * Fixed id passed to notify, so each repeat of showNotification replaces the earlier
	 * notification.
	 */
	private final int notificationId = 1999;

	private CollageCaptureHelper collageHelper;

	private ImageData imageData;

	private CollageGridPanel gridPanel;
	private RelativeLayout gridPanelContainer;

	private int cellCount;

	private Bitmap gridBitmap;

	private Size gridSize;

	private ImageView shutterButton;
	private CircleProgress progressView;

	private RelativeLayout bottomContainer;
	/**
	 * Set from needsPreviewSave when the preview opens. While true, the pictures are kept after
	 * the preview returns so commitCollage can unlock their effects once a share succeeds.
	 */
	private boolean imageLocked;

	private NotificationManager notificationManager;
	private Notification notification;

	private CameraSession session;
	private ImageItem pendingItem;
	/**
	 * Set by onCaptureReset when a run starts and cleared by setCollageActive. In timed-interval
	 * mode, a shutter press while this is true ends the run.
	 */
	private boolean paused;
	private int timeLength;
	private int flipMode;
	private int frameType;

	// Base views and panels under the names this screen uses (set in initViews).
	private View settingsButton;
	private View effectButton;
	private ImageView ratioButton;
	private View bottomBar;
	private ViewGroup modePanel;
	private ViewGroup effectPanel;

	/**
	 * The session is kept only in a field; onCreateView uses it to match the camera to the
	 * session's target id.
	 */
	public static Fragment newInstance(CameraSession session) {
		CollageCaptureFragment fragment = new CollageCaptureFragment();
		fragment.session = session;

		return fragment;
	}

	private void updatePreviewForCount() {
		int count = collageHelper.getPictureCount();
		// Guards against redrawing once more pictures exist than the grid has cells.
		if (count <= cellCount) {
			refreshGrid(count);
		}
	}

	private void finishCollage() {
		onCaptureFinished();

	}

	private void clearPictures() {
		collageHelper.getPictures();
	}

	// Unlocks the effects and frames of the shared pictures and clears the collage
	private void commitCollage() {
		if (cellCount == 1) {
			int effectType = Preferences.getInt("effect_type_id", 153);
			int frameType = Preferences.getInt("frame_type_id", 1);
			EffectManager.unlockEffect(effectType);
			framePanel.clearPremium(frameType);
		} else {
			for (CollageCaptureHelper.PictureItem item : (ArrayList<CollageCaptureHelper.PictureItem>) collageHelper
					.getPictures()) {
				EffectManager.unlockEffect(item.effectType);
				framePanel.clearPremium(item.frameType);
			}
		}

		// Reset comes after the loop because the loop reads the helper's picture list.
		collageHelper.reset();
		showNotification();
		setCapturing(false);
	}

	public void updatePreviewSize(int maxCount, int x, int y) {
	}

	protected void enableShotControls() {

		// Only when no interval timer is set and the grid has more than one cell, because then
		// each press takes one cell and the button must accept the next press.
		if (Preferences.getInt("camera_time_interval_length", 0) == 0
				&& cellCount > 1) {

			shutterButton.setEnabled(true);
			settingsButton.setEnabled(true);

		}

	}

	@Override
	public void onCaptureInterrupted() {

		// A running countdown is cancelled together with the pictures taken so far. Without a
		// countdown, only an interval run that has started (paused set) is dropped.
		if (countdownRemaining != 0) {

			setCollageActive(false);

		} else {

			if (Preferences.getInt("camera_time_interval_length", 0) != 0) {
				if (paused) {
					setCollageActive(false);

				}
			}
		}

	}

	@Override
	public void postCaptureFinished() {

		// Posts message 70178, which handleMessage routes to finishCollage, so the finish runs on
		// the handler's thread.
		Message msg = new Message();
		msg.what = 70178;
		handler.sendMessage(msg);
	}

	@Override
	public void showPanel(ViewGroup panel) {

		// Opening the grid picker hides the options bar and blocks settings, effect and ratio
		// changes while a grid type is chosen.
		if (panel == gridPanelContainer) {

			hideExposureBar();
			optionsBar.setVisibility(View.GONE);

			settingsButton.setEnabled(false);
			effectButton.setEnabled(false);
			ratioButton.setEnabled(false);

		} else {
			if (panel == null && currentPanel == gridPanelContainer) {
				optionsBar.setVisibility(View.VISIBLE);

				// 有图时不允许改变布局,无图后可改变
				if (collageHelper.getPictureCount() == 0) {
					settingsButton.setEnabled(true);
					effectButton.setEnabled(true);
					ratioButton.setEnabled(true);

				} else {
					settingsButton.setEnabled(true);
					effectButton.setEnabled(false);
					ratioButton.setEnabled(false);
				}
			}
		}

		if ((panel == null) && (currentPanel == modePanel)) {

			updateStatusIcons();
		}

		// Any open panel hides the shutter (alpha 0, disabled) and the bottom bar; closing all
		// panels (null) restores them.
		if (panel == null) {
			bottomContainer.setEnabled(true);
			bottomContainer.setBackgroundResource(R.drawable.multi_grid_bg);

			shutterButton.setEnabled(true);
			shutterButton.setAlpha(255);
			bottomBar.setVisibility(View.VISIBLE);
		} else {

			bottomContainer.setEnabled(false);
			bottomContainer.setBackgroundResource(R.drawable.translate_bg);

			shutterButton.setEnabled(false);
			shutterButton.setAlpha(0);
			bottomBar.setVisibility(View.GONE);

		}

		super.showPanel(panel);
	}

	public void initGrid() {
		int index;
		int count;

		gridSize = new Size(Preferences.getString("multi_grid_type",
				"2x2"));
		// Cells are width times height, e.g. a 2 by 2 grid gives 4.
		cellCount = gridSize.width * gridSize.height;

		gridBitmap = buildGridBitmap(gridSize, 0);
		shutterButton.setImageBitmap(gridBitmap);

		imageData = new ImageData();

		imageData.width = gridSize.width;
		imageData.height = gridSize.height;
		imageData.path = Environment.getExternalStorageDirectory()
				+ "/collage.jpg";

		// One byte per cell, each set to 1, given to the helper along with the grid's width,
		// height and output path.
		imageData.data = new byte[cellCount];
		for (index = 0, count = cellCount; index < count; index++) {
			imageData.data[index] = 1;
		}

		// A new helper replaces the old one, so anything holding the previous helper (the grid
		// panel) must be pointed at this one, as resumeAfterGridChange does.
		collageHelper = new CollageCaptureHelper(imageData);
		collageHelper.setListener(this);

	}

	@Override
	public void onTick() {

		progressView.setVisibility(View.GONE);

		// Timer expiry takes the next picture only while cells remain, which chains a timed series
		// until the grid is full.
		if (collageHelper.getPictureCount() < cellCount) {

			captureNow();

		}
	}

	public void onCaptureCheck() {

		if (Preferences.getInt("camera_time_interval_length", 0) == 0
				&& cellCount > 1) {

			// Only a partly filled collage (between 1 and cellCount-1 pictures) is dropped; an
			// empty or full one is left alone.
			if (collageHelper.getPictureCount() > 0
					&& collageHelper.getPictureCount() < cellCount) {

				setCollageActive(false);

			}
		}

	}

	public boolean needsPreviewSave() {
		// For a collage, one picture whose effect has newFlag set or whose frame is premium is
		// enough to require the preview lock.
		if (cellCount != 1) {
			for (CollageCaptureHelper.PictureItem item : (ArrayList<CollageCaptureHelper.PictureItem>) collageHelper
					.getPictures()) {
				if (EffectManager
						.getEffectAt(EffectManager.indexOfId(item.effectType)).newFlag) {
					return true;
				}

				if (framePanel.isPremium(item.frameType)) {
					return true;
				}
			}

			return false;

		} else {
			boolean needsSave = false;

			if (EffectManager
					.getEffectAt(EffectManager
							.indexOfId(Preferences.getInt(
									"effect_type_id", 153))).newFlag) {
				needsSave = true;
			} else {
				int frameType = Preferences.getInt("frame_type_id",
						1);

				needsSave = framePanel.isPremium(frameType);
			}

			return needsSave;

		}
	}

	/**
	 * Lays cell icons side by side, stacked or in a square, using the filled icon for the first
	 * count cells. Horizontal example: cell width w, padding p and 3 cells give a width of 3w+2p,
	 * and cell i starts at x=(w+p)*i.
	 */
	private Bitmap buildGridBitmap(Size dimension, int count) {
		// fourByThree is true only when the stored ratio is "4:3". The default "1:1" gives
		// false.
		boolean fourByThree = "4:3".equals(Preferences.getString(
				"preview_aspect_ratio", "1:1"));

		Bitmap background = BitmapFactory.decodeResource(context.getResources(),
				fourByThree ? R.drawable.multi_grid_4x3_normal_bg
						: R.drawable.multi_grid_1x1_normal_bg);

		Bitmap foreground = BitmapFactory
				.decodeResource(context.getResources(),
						fourByThree ? R.drawable.multi_grid_4x3_selected_bg
								: R.drawable.multi_grid_1x1_selected_bg);

		int cellPadding = DeviceUtils.dpToPx(2);
		int bitmapWidth = background.getWidth();
		int bitmapHeight = background.getHeight();

		int targetWidth, targetHeight;
		Bitmap resultBitmap;

		// Uses the cellCount field, not the dimension argument, for the number of cells drawn.
		if (dimension.width > dimension.height) {
			targetWidth = (bitmapWidth + cellPadding) * cellCount - cellPadding;
			targetHeight = bitmapHeight;

			resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultBitmap);
			for (int index = 0; index < cellCount; index++) {
				if (count > index) {
					canvas.drawBitmap(foreground, (bitmapWidth + cellPadding)
							* index, 0, null);
				} else {
					canvas.drawBitmap(background, (bitmapWidth + cellPadding)
							* index, 0, null);
				}
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

		} else if (dimension.width < dimension.height) {
			targetWidth = bitmapWidth;
			targetHeight = (bitmapHeight + cellPadding) * cellCount
					- cellPadding;

			resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultBitmap);
			for (int index = 0; index < cellCount; index++) {
				if (count > index) {
					canvas.drawBitmap(foreground, 0, (bitmapHeight + cellPadding)
							* index, null);
				} else {
					canvas.drawBitmap(background, 0, (bitmapHeight + cellPadding)
							* index, null);
				}
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} else {
			int index = 0;
			// A square grid uses the square root of the cell count for both sides, e.g. 4 cells
			// give 2x2. Cells are filled row by row, so count 3 fills the first row and the first
			// cell of the second.
			int colCount = (int) Math.sqrt(cellCount);
			int rowCount = colCount;

			targetWidth = (bitmapWidth + cellPadding) * colCount - cellPadding;
			targetHeight = (bitmapHeight + cellPadding) * rowCount
					- cellPadding;

			resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultBitmap);

			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					if (count > index) {
						canvas.drawBitmap(foreground, (bitmapWidth + cellPadding)
								* col, (bitmapHeight + cellPadding) * row, null);
					} else {
						canvas.drawBitmap(background, (bitmapWidth + cellPadding)
								* col, (bitmapHeight + cellPadding) * row, null);
					}

					index++;
				}
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}

		// Both source bitmaps are recycled because their pixels are already copied into
		// resultBitmap.
		background.recycle();

		foreground.recycle();

		return resultBitmap;
	}

	public String formatTime(Context context) {
		String timeFormat = android.provider.Settings.System.getString(
				context.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		String format;

		// A system setting of "24" gives e.g. "14:05". Any other value, including none, gives a
		// 12-hour time with the AM/PM marker first.
		if ("24".equals(timeFormat)) {
			format = "HH:mm";
		} else {
			format = "a hh:mm";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date());

	}

	public void showNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Built once and reused, so the time text shows when the notification was first built.
		if (notification == null) {
			notification = new Notification();
			notification.icon = R.drawable.icon_app;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(context,
					PhotoTakerActivity.class);

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// FLAG_CANCEL_CURRENT replaces any earlier pending intent. FLAG_ACTIVITY_CLEAR_TOP
			// brings an existing PhotoTakerActivity forward instead of stacking a new one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.contentIntent = contentIntent;

			RemoteViews contentView = new RemoteViews(getActivity()
					.getPackageName(), R.layout.notification_share_handler);
			notification.contentView = contentView;

			StringBuffer sb = new StringBuffer();
			contentView.setTextViewText(
					R.id.noti_share_process,
					getActivity().getResources().getString(
							R.string.app_name));
			contentView.setTextViewText(R.id.noti_share_result, getActivity()
					.getResources().getString(R.string.filter_unlock));

			sb.append(formatTime(getActivity()));
			contentView.setTextViewText(R.id.noti_share_time, sb.toString());
		}

		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Ends the current run. The argument chooses whether the helper's pictures survive, yet the
	 * grid icon always returns to empty and the countdown and paused state are cleared.
	 */
	protected void setCollageActive(boolean keepPictures) {

		hideLoading();

		setCapturing(false);

		setToolsEnabled(true, false);

		// The countdown is cancelled before countdownRemaining is zeroed below, because the check
		// reads it.
		if (countdownRemaining != 0) {
			cancelCountdown();
		}

		if (!keepPictures) {
			collageHelper.recycle();
			collageHelper.reset();
		}

		progressView.setCallback(null);
		progressView.reset();
		progressView.setVisibility(View.GONE);

		refreshGrid(0);

		countdownRemaining = 0;
		paused = false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, View view) {

		// A fling goes to the base class only with no panel, or with the effect or frame panel
		// open. Any other open panel is closed by the fling instead.
		if (currentPanel == null || currentPanel == capturePanelContainer
				|| currentPanel == framePanelContainer) {
			return super.onFling(e1, e2, velocityX, velocityY, view);
		} else {
			showPanel((ViewGroup) null);

			return false;
		}
	}

	@Override
	public boolean onSingleTap(MotionEvent event, View view) {

		float x = event.getX();
		float y = event.getY();

		// While a panel is open, a tap inside the preview only closes it and does not reach the
		// base tap handling.
		if (currentPanel != null && view == previewSurface) {
			if (isTouchInPreview(x, y)) {
				showPanel((ViewGroup) null);
				return false;
			}

		} else if (view == previewSurface) {
			if (isTouchInPreview(x, y)) {

				return super.onSingleTap(event, view);
			}
		}

		return false;
	}

	@Override
	public boolean onImageProcessed(ImageItem item, int result) {

		// A non-null calling activity means this screen was started for a result. The finished
		// image is handed back and the activity finishes instead of staying in capture.
		ComponentName cn = getActivity().getCallingActivity();

		if (cn != null) {

			stopCaptureFlow(false, true);

			if (cn.getClassName().equals(
					"com.cydalin.powerselfie.wxapi.WXEntryActivity")) {

				Intent intent = getActivity().getIntent();
				WechatApi.getInstance(getActivity()).sendResult(item.getOutputPath(), intent.getExtras());

				getActivity().finish();
			} else {
				Intent intent = getActivity().getIntent();
				// The caller may name a target URI with EXTRA_OUTPUT. The output file is copied
				// there only when the path resolves outside the app's data directory.
				Uri outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

				if (outputUri != null) {
					String path = ActivityHelper.getPathFromUri(getActivity(),
							outputUri);

					if (path != null && !isInsideAppData(path)) {
						FileUtils.copyFile(item.getOutputPath(), path);
					}

					item.release();
				}

				getActivity().setResult(Activity.RESULT_OK, intent);

				getActivity().finish();
			}

			// Collage items hold their pictures in the helper, so those are released. A single
			// photo holds its own bitmap.
			if (item.copyOnly) {
				collageHelper.recycle();
				collageHelper.reset();
			} else {
				BitmapUtils.recycle(item.bitmap);
			}

			return true;
		}

		return super.onImageProcessed(item, result);
	}

	private boolean isInsideAppData(String path) {
		if (path == null) {
			return false;
		}
		try {
			String target = new File(path).getCanonicalPath();
			String base = new File(getActivity().getApplicationInfo().dataDir)
					.getCanonicalPath();
			// Comparing with base plus separator keeps a sibling such as base+"x" from counting as
			// inside. A path that cannot be resolved counts as inside, so no copy is made.
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public boolean onImageReady(ImageItem item, boolean isUri) {
		return super.onImageReady(item, isUri);
	}

	@Override
	public boolean onSaved(boolean success, String error) {

		// Message 70179 carries the result as arg1 (1 for success), and handleMessage passes it to
		// applyCaptureState on the handler's thread.
		Message msg = new Message();
		msg.what = 70179;
		msg.arg1 = success ? 1 : 0;

		handler.sendMessage(msg);

		return success;
	}

	protected void onCaptureReset(boolean enable) {

		// A collage still locked from an earlier preview is dropped when a new run starts.
		if (imageLocked) {

			removePendingItem();

			collageHelper.recycle();
			collageHelper.reset();

			imageLocked = false;
		}

		if (enable) {
			setCapturing(true);
		}

		setToolsEnabled(false, enable);

		// Marks a run as active. requestCapture reads this to turn the next timed-mode press into
		// a stop.
		paused = true;
	}

	@Override
	protected void setToolsEnabled(boolean shot, boolean forceDis) {
		super.setToolsEnabled(shot, forceDis);

		shutterButton.setEnabled(shot);
		// With no interval timer, a non-forced disable still leaves the shutter and settings
		// usable, so the next cell can be shot by hand.
		if (!shot && !forceDis
				&& Preferences.getInt("camera_time_interval_length", 0) == 0) {
			shutterButton.setEnabled(true);
			settingsButton.setEnabled(true);
		}

	}


	/**
	 * A collage run starts (true: the shutter shows the waiting icon, a press stops the run) or
	 * ends.
	 */
	private void setCapturing(boolean capturing) {
		updateModeIcon(capturing);
	}

	/** A grid type is being picked in the grid panel: the collage in progress is dropped. */
	public void pauseForGridChange() {
		setCollageActive(false);
	}

	/** The picked grid type takes effect: cell count, icon and helper are rebuilt for it. */
	public void resumeAfterGridChange() {
		// The old icon is recycled only after initGrid has set the new one on the shutter, so the
		// ImageView never draws a recycled bitmap.
		Bitmap old = gridBitmap;
		initGrid();
		old.recycle();
		gridPanel.setCaptureHelper(collageHelper);
		// The new helper must be told again whether a calling activity waits for the result.
		collageHelper.setExternalRequest(getActivity().getCallingActivity() != null);
	}

	public void refreshGrid(int count) {
		Bitmap old = gridBitmap;
		gridBitmap = buildGridBitmap(gridSize, count);
		shutterButton.setImageBitmap(gridBitmap);
		old.recycle();
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Base views are aliased once here; later code in this class uses only these names.
		settingsButton = modeButton;
		effectButton = filterButton;
		ratioButton = aspectButton;
		bottomBar = bottomLayout;
		modePanel = modePanelContainer;
		effectPanel = capturePanelContainer;

		shutterButton = (ImageView) rootView.findViewById(R.id.current_grid);
		shutterButton.setOnClickListener(this);

		progressView = (CircleProgress) rootView
				.findViewById(R.id.circle_progress);
		progressView.setCallback(this);

		// initGrid runs before the grid panel is created because the panel is handed the helper
		// that initGrid makes.
		initGrid();

		bottomContainer = (RelativeLayout) rootView
				.findViewById(R.id.layout_multi_grid);

		RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) bottomContainer
				.getLayoutParams();

		// Places the grid button 85 dp above the bottom, centered.
		newParams.bottomMargin = DeviceUtils.dpToPx(80) + DeviceUtils.dpToPx(5);
		newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		bottomContainer.setLayoutParams(newParams);

		gridPanel = new CollageGridPanel(this, rootView);
		gridPanel.setCaptureHelper(collageHelper);

		gridPanelContainer = (RelativeLayout) rootView
				.findViewById(R.id.layout_galley_multgrid);

		gridPanelContainer.setVisibility(View.GONE);

	}

	@Override
	protected void setAllToolsEnabled(boolean enable) {
		super.setAllToolsEnabled(enable);

		shutterButton.setEnabled(enable);
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 3: {
			int result = msg.arg1;
			ImageItem savedItem = (ImageItem) msg.obj;

			hideLoading();

			// When started for a result, the saved item goes to ImageProcessManager with this
			// fragment as callback, and the answer arrives in onImageProcessed.
			if (getActivity().getCallingActivity() != null) {

				handler.removeMessages(1);

				collageHelper.setExternalRequest(true);

				ImageProcessManager.getInstance().setCallback(this);
				ImageProcessManager.getInstance().enqueue(savedItem);

				break;
			}

			if (result == 1) {

				stopCaptureFlow(true, true);

				pendingItem = savedItem;
				// The lock is computed before the preview starts and is sent to it as the
				// "imageLock" extra.
				imageLocked = needsPreviewSave();

				Intent intent = new Intent(context, PhotoPreviewActivity.class);

				ArrayList<CollageCaptureHelper.PictureItem> items;
				// copyOnly marks a collage item (buildPhotoParams sets it), so the helper's
				// pictures are sent. A single photo becomes a one-item list built from the current
				// effect and frame preferences.
				if (pendingItem.copyOnly) {
					items = collageHelper.getPictures();

				} else {
					CollageCaptureHelper.PictureItem item = collageHelper.createItem();
					item.effectType = Preferences.getInt("effect_type_id", 153);

					item.frameType = Preferences.getInt("frame_type_id", 1);

					item.path = savedItem.getSourcePath();

					items = new ArrayList<CollageCaptureHelper.PictureItem>();
					items.add(item);
				}

				// The photo preview screen takes the pictures' files.
				ArrayList<String> paths = new ArrayList<String>();
				for (CollageCaptureHelper.PictureItem picture : items) {
					paths.add(picture.path);
				}
				intent.putStringArrayListExtra("imagePaths", paths);
				intent.putExtra("effectid", savedItem.effectType);

				intent.putExtra("flip", savedItem.effectId);

				intent.putExtra("rotate", savedItem.rotation);

				intent.putExtra("imageLock", imageLocked);

				PhotoPreviewActivity.pendingItem = savedItem;

				// Request code 1 is handled in onActivityResult, which frees the pending item and
				// keeps the pictures only if locked.
				startActivityForResult(intent, 1);

				Analytics.logEventKeyValue("Capture", "Capture", "preview");

				break;
			}

			stopCaptureFlow(true, false);

			break;
		}

		case 12001: {
			Map<String, Object> params = (Map<String, Object>) msg.obj;

			// The map must hold imagePath, longitude and latitude, with the two coordinates as
			// Double.
			ImageProcessManager.tagLocation(
					(String) params.get("imagePath"), 0,
					((Double) params.get("longitude")).doubleValue(),
					((Double) params.get("latitude")).doubleValue());

			break;
		}

		case 70177: {
			clearPictures();

			break;
		}

		case 70178: {
			finishCollage();

			break;
		}

		case 70179: {

			applyCaptureState(msg.arg1);

			break;
		}

		default: {
			super.handleMessage(msg);

			break;
		}

		}

		return true;
	}

	public void refreshInfo() {

		handler.sendEmptyMessageDelayed(9, 100L);

	}

	private void applyCaptureState(int result) {
		if (result == 1) {

			// On success, an item pointing at the collage output path and the helper's picture
			// data is built, and the pictures are kept (true).
			ImageItem item = buildPhotoParams();
			item.setListener(this);
			item.setCollageSource(imageData.path, collageHelper.getPictureData());

			setCollageActive(true);
		} else {
			setCollageActive(false);
		}

	}

	@Override
	public void captureNow() {
		if (cellCount == 1) {
			super.captureNow();

		} else {

			// A full collage is cleared before the next picture, so a press after completion
			// starts a new grid.
			if (collageHelper.isFinished()) {
				collageHelper.reset();
			}

			if (collageHelper.getPictureCount() < cellCount) {

				handler.sendEmptyMessage(5);

				int angle = CameraManager.isFrontCamera()
						? Preferences.getInt("front_photo_rotation", -1)
						: Preferences.getInt("back_photo_rotation", -1);

				// The saved rotation is used when it is a multiple of 90, else the device
				// rotation. Examples: a saved 270 gives (90+270)%360 = 0; the default -1 is not a
				// multiple, so device rotation 180 gives 270.
				photoRotation = ((angle % 90 == 0) ? (90 + angle) : (deviceRotation + 90)) % 360;

				if (!Preferences.getBoolean("silent", false)) {
					String path = "/system/media/audio/ui/camera_click.ogg";
					File file = new File(path);
					if (file.exists()) {
						DeviceUtils.playSound(path);
					}
				}

				boolean flip = CameraManager.isFrontCamera();

				Bitmap bitmap = ((PhotoTakerActivity) getActivity()).getPreviewBitmap(false);
				collageHelper.setFrame(((PhotoTakerActivity) getActivity()).getFrameBitmap(true));
				// The grid icon is redrawn only when the helper accepts the picture.
				if (collageHelper.addPicture(flipMode, flip ? 1 : 0, photoRotation,
						effectConfig.effectTypeId, bitmap)) {

					updatePreviewForCount();
				}

				int interval = Preferences.getInt("camera_time_interval_length", 0);
				// An interval starts the progress ring, and its onTick calls captureNow again.
				// With interval 5 the ring gets 5*20+200 = 300.
				if (interval != 0 && collageHelper.getPictureCount() < cellCount) {

					progressView.setVisibility(View.VISIBLE);
					progressView.setCallback(this);
					progressView.start(interval * 20 + 200);
				}

				// Without an interval, the run state ends after each picture, so each cell needs
				// its own press.
				if (interval == 0) {

					setCapturing(false);
				}

				handler.sendEmptyMessageDelayed(6,
						100L);

				restoreSound();
			}
		}
	}

	@Override
	protected void requestCapture() {
		if (cellCount == 1) {
			super.requestCapture();

		} else {
			setSilentMode(Preferences.getBoolean("silent", false));

			// Helper state is checked before the preview-ready test so a full grid does not block
			// a new run.
			if (collageHelper.isFinished()) {
				collageHelper.reset();
			}

			if (collageHelper.getPictureCount() < cellCount && previewController.isReady()) {

				if (Preferences.getInt("camera_time_interval_length", 0) != 0) {
					// In timed mode, a press during an active run stops it and drops the pictures,
					// instead of starting a second run.
					if (paused) {

						setCollageActive(false);

						return;
					}

					setCapturing(true);
					onCaptureReset(false);
				} else {
					// Without an interval, a press during a countdown cancels it the same way.
					if (countdownRemaining != 0) {
						setCollageActive(false);

						return;
					}
					onCaptureReset(false);
				}

				if (hasEnoughStorage()) {
					timeLength = Preferences.getInt(
							"camera_time_length", 0);

					// A positive countdown length delays the first picture; otherwise it is taken
					// at once.
					if (timeLength > 0) {
						startCountdown();
					} else {
						captureNow();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:

			removePendingItem();

			collageHelper.recycle();
			// A locked collage keeps its pictures so onShareResult can unlock their effects
			// through commitCollage.
			if (!imageLocked) {

				collageHelper.reset();
			}

			break;

		default:

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.modeButton: {
			if (modePanel.getVisibility() == View.VISIBLE) {

				showPanel((ViewGroup) null);
			} else {

				showPanel(modePanel);

			}

			break;
		}

		// This id is not the grid button's id (current_grid). Any open panel is closed before the
		// capture request.
		case R.id.shutterButton: {

			showPanel((ViewGroup) null);

			requestCapture();
			break;
		}

		case R.id.frameButton: {

			showFrameGuide();

			if (framePanelContainer.getVisibility() == View.VISIBLE) {

				showPanel((ViewGroup) null);
			} else {

				frameType = Preferences.getInt("frame_type_id", 1);

				framePanel.scrollToItem(frameType);

				showPanel(framePanelContainer);

			}

			break;
		}

		case R.id.filterButton: {

			showFilterGuide();
			if (effectPanel.getVisibility() == View.VISIBLE) {

				showPanel((ViewGroup) null);
			} else {

				int effectId = EffectManager
						.indexOfId(effectConfig.effectTypeId);

				capturePanel.selectPosition(effectId);

				showPanel(effectPanel);

			}
			break;
		}

		case R.id.current_grid: {
			showPanel(gridPanelContainer);

			gridPanel.refresh();

			break;
		}

		case R.id.aspectButton: {
			PhotoTakerActivity activity = (PhotoTakerActivity) getActivity();

			boolean squarePreview = "1:1".equals(Preferences.getString(
					"preview_aspect_ratio", "1:1"));

			// Toggles between 1:1 and 4:3. The grid icon is redrawn empty because buildGridBitmap
			// picks different cell drawables for each ratio.
			if (squarePreview) {
				Preferences.putString("preview_aspect_ratio", "4:3");
				ratioButton.setImageResource(R.drawable.top_rate_4x3_selecter);
			} else {
				Preferences.putString("preview_aspect_ratio", "1:1");
				ratioButton.setImageResource(R.drawable.top_rate_1x1_selecter);
			}

			activity.updatePreviewLayout();

			gridPanel.refresh();

			refreshGrid(0);

			effectConfig.notifyAspectChanged();

			break;
		}

		default:

			super.onClick(view);

			break;
		}
	}


	@Override
	public void onShareResult(String target, boolean shared) {

		// For targets other than "wxshare", the lock holds until a share succeeds. For "wxshare",
		// any result clears the lock, and only a successful share commits.
		if (target == null || target.compareTo("wxshare") != 0) {

			if (imageLocked && shared) {

				imageLocked = false;

				if (!imageLocked) {
					commitCollage();
				}
			}
		} else {
			if (imageLocked) {

				imageLocked = false;

				if (shared) {
					commitCollage();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_multgrid,
				container, false);

		initViews();

		if (session != null) {

			if (previewController != null) {

				// Switches only on a device with more than one camera while the back camera is
				// active, and only when the session's current and target ids differ.
				if (CameraManager.getCameraCount() > 1
						&& !CameraManager.isFrontCamera()) {
					if (session.getCurrentCameraId() != session.getTargetCameraId()) {
						previewController.switchCamera(true, false);
					}
				}

				session.setCameraId(session.getTargetCameraId());
			}
		}

		// Tells the helper whether a caller waits for the result, since onImageProcessed then
		// finishes the activity.
		if (getActivity().getCallingActivity() != null) {
			collageHelper.setExternalRequest(true);

		} else {
			collageHelper.setExternalRequest(false);
		}

		return rootView;
	}

	@Override
	public int getType() {
		return 9;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (gridBitmap != null) {
			gridBitmap.recycle();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected ImageItem buildPhotoParams() {
		if (cellCount == 1) {
			return super.buildParams();
		}

		ImageItem item;

		// Preference values map to the item: "preview" to skipEdit and "time_stamp" to locked.
		boolean skipPreview = Preferences.getBoolean("preview", false);
		boolean saveOriginal = Preferences.getBoolean("save_original_photo", false);
		boolean locked = Preferences.getBoolean("time_stamp", false);

		item = ImageItem.newInstance();
		item.effectType = effectConfig.effectTypeId;
		item.effectId = 0;

		// Collage items use a fixed rotation of 90, while angle keeps the device rotation at build
		// time.
		item.rotation = 90;
		item.angle = deviceRotation;

		item.skipEdit = skipPreview;
		item.locked = locked;

		// copyOnly marks the item as a collage for handleMessage and onImageProcessed.
		item.setCopyOnly(true);

		return item;
	}

	protected void removePendingItem() {
		// Clearing the field makes repeated calls do nothing.
		if (pendingItem != null) {
			BitmapUtils.recycle(pendingItem.bitmap);

			pendingItem.release();
			pendingItem = null;
		}
	}

}
