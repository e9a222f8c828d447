/*
 * Called instead of dismissing, so the implementer closes the dialog itself.
 */
package com.cydalin.powerselfie.phototaker.dialog;

/** Told when the user confirms a ConfirmDialog. */
public interface DialogListener {
    void onConfirm();
}
