package com.cydalin.powerselfie.phototaker.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one share row's views. ShareListAdapter stores it as the row's tag.
 */
class ShareViewHolder {
    public TextView titleView;
    public ImageView iconView;
    public TextView statusView;
    final ShareListAdapter adapter;

    ShareViewHolder(ShareListAdapter a) {
        adapter = a;
    }
}
