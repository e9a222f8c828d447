/*
 * Adds nothing to Dialog; the constructor only passes the context and style theme on.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;

/** A plain dialog in the given style; its caller sets the content. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int style) {
        super(context, style);
    }
}
