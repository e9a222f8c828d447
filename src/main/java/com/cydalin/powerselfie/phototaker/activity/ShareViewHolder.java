package com.cydalin.powerselfie.phototaker.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one share row's views. ShareListAdapter stores it under a tag key of the row.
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
