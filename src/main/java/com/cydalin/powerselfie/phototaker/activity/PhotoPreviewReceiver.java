/*
 * Listens for a processing broadcast. Only when its success extra is true does it clear the
 * preview activity's processing flag and call onProcessingFinished. A false or absent flag leaves
 * the activity's state unchanged.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PhotoPreviewReceiver extends BroadcastReceiver {
    final PhotoPreviewActivity activity;

    PhotoPreviewReceiver(PhotoPreviewActivity a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String file = intent.getStringExtra("path");
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                activity.processing = false;
                activity.onProcessingFinished();
            }
        }
    }
}
