/*
 * Caches one tab cell's text and background views for LabelGridAdapter's reuse.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.view.View;
import android.widget.TextView;

/**
 * View holder helper class.
 */
public class ItemHolder {
    TextView label;

    View background;
}
