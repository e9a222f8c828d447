/*
 * One method; the meaning of its boolean result rests with the caller.
 */
package com.cydalin.powerselfie.phototaker.dialog;

/** Told when the user cancels a cancellable LoadingDialog. */
public interface DialogCallback {
    boolean onCancel();
}
