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
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.phototaker.effect.CaptureItem;
import com.cydalin.powerselfie.phototaker.effect.EffectManager;
import com.cydalin.powerselfie.phototaker.view.DecoratedTextView;

import java.io.File;
import java.io.IOException;

public class EffectThumbnailAdapter extends BaseAdapter {
    Bitmap[] thumbnails;
    int count;
    private Bitmap touchBitmap;
    private Bitmap badgeBitmap;
    private Bitmap overlayBitmap;
    private Context context;
    private int selectedPosition;
    private int itemWidth;
    private int itemHeight;
    private int itemPadding;
    private DecoratedTextView[] thumbViews;
    private int rotationDegrees;

    public EffectThumbnailAdapter(Context context) {
        this.context = context;
        selectedPosition = -1;
        // One fewer cell than EffectManager.currentCount(); for example, 10 gives 9 cells at
        // positions 0 to 8. currentCount must be at least 1, or the arrays below cannot be
        // created.
        count = EffectManager.currentCount() - 1;
        thumbnails = new Bitmap[count];
        // These options apply only to the badge and lock decodes; RGB_565 stores no alpha channel.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        touchBitmap = loadAsset("effect" + File.separator + "effect_touch.png");
        badgeBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.filter_new, options);
        overlayBitmap = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.lock,
                options);
        // One view is built per position up front, and getView returns these rather than recycled
        // views, so each position keeps its own view.
        thumbViews = new DecoratedTextView[count];
        for (int i = 0; i < count; i++) {
            thumbViews[i] = new DecoratedTextView(context);
            thumbViews[i].setGravity(Gravity.BOTTOM);
            thumbViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            thumbViews[i].setTextColor(0xFFFFFFFF);
        }
        // 后台预加载全部缩略图
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Preloads every thumbnail in the background. getView loads any slot that is still
                // null, so a cell shown before this loop reaches it is filled on the spot.
                for (int i = 0; i < count; i++) {
                    CaptureItem item = EffectManager.getEffectAt(i);
                    String assetName = "effect" + File.separator
                            + item.assetName;
                    thumbnails[i] = loadAsset(assetName);
                }
            }
        }).start();
    }

    /**
     * Returns null when the asset cannot be opened, and the cell then shows no background bitmap.
     */
    private Bitmap loadAsset(String assetName) {
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            result = BitmapUtils.decodeStream(
                    context.getAssets().open(assetName), options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * After this, getView reloads thumbnails into the null slots, but the selection, badge and
     * lock bitmaps stay null.
     */
    public void releaseBitmaps() {
        for (int i = 0; i < thumbnails.length; i++) {
            BitmapUtils.recycle(thumbnails[i]);
            thumbnails[i] = null;
        }
        BitmapUtils.recycle(touchBitmap);
        touchBitmap = null;
        BitmapUtils.recycle(overlayBitmap);
        overlayBitmap = null;
        BitmapUtils.recycle(badgeBitmap);
        badgeBitmap = null;
    }

    public void setSelectedPosition(int selectedIndex) {
        selectedPosition = selectedIndex;
        // The grid is redrawn so the selection overlay moves to the new position; -1 selects
        // nothing.
        notifyDataSetChanged();
    }

    /**
     * Must be set before cells are laid out, because all three values start at 0.
     */
    public void setItemSize(int itemWidth, int itemHeight, int itemPadding) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.itemPadding = itemPadding;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return count;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // For a position at or past count, the given convertView is returned unchanged.
        if (position < count) {
            DecoratedTextView textView = thumbViews[position];
            view = textView;
            // The cell width includes padding on both sides; for example, 100 + 8 * 2 = 116.
            view.setLayoutParams(new AbsListView.LayoutParams(itemWidth
                    + itemPadding * 2, itemHeight));
            // rotationDegrees is never set, so the value passed is always 0.
            textView.setRotationDegrees(rotationDegrees);
            textView.setPadding(itemPadding, 0, itemPadding, 0);
            CaptureItem item = EffectManager.getEffectAt(position);
            if (thumbnails[position] == null) {
                String assetName = "effect" + File.separator + item.assetName;
                thumbnails[position] = loadAsset(assetName);
            }
            textView.setBackgroundBitmap(thumbnails[position]);
            textView.setText(item.label);
            if (selectedPosition == position) {
                textView.setForegroundBitmap(touchBitmap);
            } else {
                textView.setForegroundBitmap(null);
            }
            // newFlag shows the lock image in the centre; hasCornerBadge shows the filter_new
            // image in the corner.
            if (item.newFlag) {
                textView.setCenterBitmap(overlayBitmap);
            } else {
                textView.setCenterBitmap(null);
            }
            if (item.hasCornerBadge) {
                textView.setCornerBitmap(badgeBitmap);
            } else {
                textView.setCornerBitmap(null);
            }
        }
        return view;
    }
}
