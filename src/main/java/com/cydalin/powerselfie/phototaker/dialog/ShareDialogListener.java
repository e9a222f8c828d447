/*
 * Callback from OneClickShareDialog, called after the dialog has been dismissed.
 */
package com.cydalin.powerselfie.phototaker.dialog;

/** Told how the one-click share dialog was closed: true for OK. */
public interface ShareDialogListener {
    void onResult(boolean isOk);
}
