package com.cydalin.powerselfie.phototaker.view;

/**
 * Deferred setChecked posted by postSetChecked.
 */
class CheckButton$1 implements Runnable
{

    final CheckButton button;

    final boolean checked;

    CheckButton$1(CheckButton checkbutton, boolean flag)
    {
        button = checkbutton;
        checked = flag;
    }

    public void run()
    {
        button.setChecked(checked);
    }
}
