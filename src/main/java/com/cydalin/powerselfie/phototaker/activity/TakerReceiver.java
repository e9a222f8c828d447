package com.cydalin.powerselfie.phototaker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards a save broadcast's "path" and "success" extras to the capture controller's save
 * listener. success defaults to false when absent.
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
            activity.captureController.saveResultListener.onSaveResult(file, success);
        }
    }
}
