/*
 * Adds no state or behaviour: each method passes its argument unchanged to the ResultPanel method
 * it stands for.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.content.Context;

import java.util.ArrayList;

/** The calibration panel of the older calibration screen: ResultPanel under other member names. */
public class CorrectionDialog extends ResultPanel {

    /**
     * theme and mode go straight to ResultPanel's constructor.
     */
    public CorrectionDialog(Context context, int theme, int mode) {
        super(context, theme, mode);
    }

    /** Same as setEventListener. */
    public void setListener(ActivityEvents listener) {
        setEventListener(listener);
    }

    /** Same as setBitmaps. */
    public void setResults(ArrayList results) {
        setBitmaps(results);
    }

    /** Same as setOperation. */
    public void setMode(int mode) {
        setOperation(mode);
    }
}
