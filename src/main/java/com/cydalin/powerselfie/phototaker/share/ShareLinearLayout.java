/*
 * Row container for share icons that sets up each item's click handling as it is added.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of share icons. Clickable items get the row's item click listener; the others take no
 * clicks, so a tap on them reaches the row's parent.
 */
public class ShareLinearLayout extends LinearLayout {
    private View.OnClickListener itemClickListener;

    public ShareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void addItem(View item, boolean clickable) {
        if (clickable) {
            // The listener is read when the item is added, so setItemClickListener must come
            // first; items added earlier keep the old one.
            item.setOnClickListener(itemClickListener);
        } else {
            item.setClickable(false);
        }
        addView(item);
    }
}
