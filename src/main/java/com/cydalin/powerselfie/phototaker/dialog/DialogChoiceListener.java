/*
 * The dialog is passed in so the listener can dismiss it, which the dialogs leave to it.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;

/** Told which button of a two-button dialog was pressed: 0 = the main (positive) one, 1 = the other. */
public interface DialogChoiceListener {
    void onChoice(int choice, Dialog dialog);
}
