/*
 * Listener attached to each capture preview; its action hides the fragment's preview container
 * through setPreviewShown(false).
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.phototaker.capturemodule.CaptureActionListener;

class PreviewCloseListener implements CaptureActionListener
{
    final CaptureFragment owner;

    PreviewCloseListener(CaptureFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onAction()
    {
        owner.setPreviewShown(false);
    }
}
