/*
 * Maps the requested duration to one of the two toast lengths, then shows the toast at once on the
 * main thread or posts it there from any other thread.
 */
package com.cydalin.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cydalin.powerselfie.PowerCamApplication;

/**
 * Shows a toast through the application context from any thread. The duration is either
 * Toast.LENGTH_SHORT / Toast.LENGTH_LONG or a time in milliseconds (longer than 2000 ms shows the
 * long toast).
 */
public class ToastUtils {

    public static void show(int resId, int duration) {
        show(PowerCamApplication.getContext().getString(resId), duration);
    }

    public static void show(final String text, int duration) {
        // Example: 3000 or Toast.LENGTH_LONG gives the long toast; 1500, 2000 or
        // Toast.LENGTH_SHORT gives the short one.
        final int length = (duration == Toast.LENGTH_LONG || duration > 2000) ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PowerCamApplication.getContext(), text, length).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
