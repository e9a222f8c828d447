/*
 * Wraps one CheckButton so that running this Runnable calls performClick on it.
 */
package com.cydalin.powerselfie.phototaker.view;

final class CheckButtonClickRunnable implements Runnable {

    final CheckButton button;

    CheckButtonClickRunnable(CheckButton cb) {
        this.button = cb;
    }

    @Override
    public void run() {
        button.performClick();
    }

}
