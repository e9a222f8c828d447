/*
 * Supplies the cells of the frame-shape picker. Each position has one fixed DecoratedTextView,
 * drawn with the frame's asset thumbnail, a touch overlay on the selected cell and a lock badge on
 * premium frames. Premium flags are read from Preferences at construction; clearPremium clears a
 * flag and writes false under the frame's name. The constructor starts a background thread to load
 * the thumbnails, and getView loads any still missing on the calling thread. setFrameSize must run
 * before the grid lays out its cells, and recycle frees the bitmaps.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.view.DecoratedTextView;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FrameAdapter extends BaseAdapter {
	/**
	 * A fixed table of 11 frames; a grid position indexes this array, thumbs, views and selected
	 * alike.
	 */
	private final FrameItem[] frames;
	private Context context;
	private Bitmap touchBitmap;
	private int selected;
	private int frameWidth;
	private int frameHeight;
	private int spacing;
	private int rotation;
	/**
	 * Holds the same FrameItem objects as frames, in the same order; getCount returns its size.
	 */
	ArrayList items = new ArrayList();
	int count;
	Bitmap[] thumbs;
	private Bitmap badgeBitmap;
	private DecoratedTextView[] views;

	public FrameAdapter(Context context) {
		// When no preference is stored, only heart and star default to premium.
		frames = new FrameItem[] {
				new FrameItem(this, R.string.common_none_content,
						"none", "frame_none.png" , Preferences.getBoolean("none",false)),
				new FrameItem(this, R.string.common_none_content,
						"round", "frame_circle.png", Preferences.getBoolean("circle",false)),
				new FrameItem(this, R.string.common_none_content,
						"oval_v", "frame_oval.png", Preferences.getBoolean("oval",false)),
				new FrameItem(this, R.string.common_none_content,
						"oval_h", "frame_oval2.png", Preferences.getBoolean("oval2",false)),
				new FrameItem(this, R.string.common_none_content,
						"triangle", "frame_triangle.png", Preferences.getBoolean("triangle",false)),
				new FrameItem(this, R.string.common_none_content,
						"triangle_down", "frame_triangle2.png", Preferences.getBoolean("triangle2",false)),
				new FrameItem(this, R.string.common_none_content,
						"diamond", "frame_prismatic.png", Preferences.getBoolean("prismatic",false)),
				new FrameItem(this, R.string.common_none_content,
						"octagon", "frame_octagon.png", Preferences.getBoolean("octagon",false)),
				new FrameItem(this, R.string.common_none_content,
						"trapezoid", "frame_trapezoidal.png", Preferences.getBoolean("trapezoidal",false)),
				new FrameItem(this, R.string.common_none_content, "heart",
						"frame_heart.png", Preferences.getBoolean("heart",true)),
				new FrameItem(this, R.string.common_none_content, "star",
						"frame_star.png", Preferences.getBoolean("star",true)), };
		this.context = context;
		selected = 0;
		for (int i = 0; i < frames.length; i++) {
			items.add(frames[i]);
		}
		count = frames.length;
		thumbs = new Bitmap[count];
		// The touch overlay is loaded on this thread and is null if the asset cannot be opened.
		touchBitmap = loadBitmap("effect"
				+ File.separator + "effect_touch.png");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		badgeBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.corner_lock,
				opts);

		// One view is created per position up front; getView returns these in place of
		// convertView, so each position always keeps its own view.
		views = new DecoratedTextView[count];
		for (int i = 0; i < count; i++) {
			views[i] = new DecoratedTextView(context);
			views[i].setGravity(Gravity.BOTTOM);
			views[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			views[i].setTextColor(0xffffffff);
		}
		// 在后台线程里加载图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					FrameItem item = (FrameItem) items.get(i);
					String path = "effect"
							+ File.separator + item.assetName;
					thumbs[i] = loadBitmap(path);
				}
			}
		}).start();
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; the IOException is only printed.
	 */
	private Bitmap loadBitmap(String path) {
		Bitmap bm = null;
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 1;
			op.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream is = context.getAssets().open(path);
			bm = BitmapUtils.decodeStream(is, op);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * After this, getView reloads thumbnails on demand, but the touch overlay and badge stay null.
	 */
	protected void recycle() {
		for (int i = 0; i < thumbs.length; i++) {
			BitmapUtils.recycle(thumbs[i]);
			thumbs[i] = null;
		}
		BitmapUtils.recycle(touchBitmap);
		BitmapUtils.recycle(badgeBitmap);
		touchBitmap = null;
		badgeBitmap = null;
	}

	public void setSelected(int sel) {
		selected = sel;
		// Redrawing moves the touch overlay onto the newly selected cell.
		notifyDataSetChanged();
	}

	public void setFrameSize(int width, int height, int space) {
		frameWidth = width;
		frameHeight = height;
		spacing = space;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * which must be between 0 and 10, since frames is indexed with no bounds check.
	 */
	public boolean isPremium(int which) {
		return frames[which].premium;
	}

	public void clearPremium(int which) {
		frames[which].premium = false;
		Preferences.setBoolean(frames[which].name, false);
	}

	public String getFrameName(int which) {
		return frames[which].name;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		DecoratedTextView view;
		if (i < items.size()) {
			view = views[i];
			convertView = view;
			// A cell is frameWidth plus spacing on both sides. FramePanel passes half its spacing,
			// so with frameWidth 240 and panel spacing 30 each cell is 240 + 15 * 2 = 270 px,
			// which matches the grid width it computes.
			view.setLayoutParams(new AbsListView.LayoutParams(frameWidth + spacing * 2,
					frameHeight));
			view.setRotationDegrees(rotation);
			view.setPadding(spacing, 0, spacing, 0);
			FrameItem item = (FrameItem) items.get(i);
			if (thumbs[i] == null) {
				String path = "effect"
						+ File.separator + item.assetName;
				thumbs[i] = loadBitmap(path);
			}
			view.setBackgroundBitmap(thumbs[i]);
			if (selected == i) {
				view.setForegroundBitmap(touchBitmap);
			} else {
				view.setForegroundBitmap(null);
			}
			if (item.premium) {
				view.setCornerBitmap(badgeBitmap);
			} else {
				view.setCornerBitmap(null);
			}
			view.setText("");
		}
		// For a position past the list, convertView is returned unchanged.
		return convertView;
	}
}
