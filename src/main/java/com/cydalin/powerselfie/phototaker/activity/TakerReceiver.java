package com.cydalin.powerselfie.phototaker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydalin.powerselfie.phototaker.capturemodule.CollageCaptureFragment;

/**
 * Forwards a share broadcast's "path" and "success" extras to the capture mode's share result.
 * success defaults to false when absent.
 */
class TakerReceiver extends BroadcastReceiver {
    final PhotoTakerActivity activity;

    TakerReceiver(PhotoTakerActivity a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String file = intent.getStringExtra("path");
            boolean success = intent.getBooleanExtra("success", false);
            // A share result: the collage mode unlocks what the shared picture used.
            if (activity.captureController.modeController instanceof CollageCaptureFragment) {
                ((CollageCaptureFragment) activity.captureController.modeController).onShareResult(file, success);
            }
        }
    }
}
