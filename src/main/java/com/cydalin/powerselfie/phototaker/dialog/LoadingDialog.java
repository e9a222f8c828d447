/*
 * Wraps the app's progress dialog so one object can be shown with chosen dim and back-key
 * behaviour and later dismissed by any of its close methods. Each showLoading call re-applies the
 * window flag and cancel settings before showing, so the same dialog can be reused with different
 * options.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.cydalin.powerselfie.R;

/** A spinner shown while work runs; close(), dismissLoading() and dismiss() all take it away. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.progress_dialog_style);
        setContentView(R.layout.dialog_loading);
    }

    /**
     * Shows the spinner.
     *
     * @param dimBehind darken the screen behind it
     * @param cancelable whether back cancels it
     */
    public void showLoading(boolean dimBehind, boolean cancelable) {
        showLoading(dimBehind, cancelable, null);
    }

    /** As above; the callback is told when the user cancels. */
    public void showLoading(boolean dimBehind, boolean cancelable, final DialogCallback callback) {
        // The dim flag is added or cleared on every call because the window keeps flags from an
        // earlier show.
        if (dimBehind) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCancelable(cancelable);
        // Touches outside never dismiss it, even when cancelable is true; only back can.
        setCanceledOnTouchOutside(false);
        // With a null callback, a cancel listener set by an earlier call stays in place.
        if (callback != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onCancel();
                }
            });
        }
        show();
    }

    /** Same as showLoading(boolean, boolean). */
    public void show(boolean dimBehind, boolean cancelable) {
        showLoading(dimBehind, cancelable);
    }

    public void close() {
        dismiss();
    }

    /** Same as close. */
    public void dismissLoading() {
        dismiss();
    }
}
