/*
 * Caches a grid cell's ImageView so recycled cells skip the view lookup.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.widget.ImageView;

class GridViewHolder {
    ImageView iconView;
    final CollageGridAdapter adapter;

    GridViewHolder(CollageGridAdapter adapter) {
        this.adapter = adapter;
    }
}
