/*
 * Advances a CheckButton's animation one step and re-posts itself through FramePoster, repeating
 * until the button's animating flag is false.
 */
package com.cydalin.powerselfie.phototaker.view;

final class CheckButtonRedrawRunnable implements Runnable {

    final CheckButton button;

    CheckButtonRedrawRunnable(CheckButton cb) {
        this.button = cb;
    }

    @Override
    public void run() {
        if (button.animating) {
            button.stepAnimation();
            FramePoster.postFrame(this);
        }
    }

}
