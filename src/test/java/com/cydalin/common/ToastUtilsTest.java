/*
 * Robolectric test checking that ToastUtils.show called on a worker thread still shows the toast
 * once the main looper runs. It also checks that a length of 2000 comes out as LENGTH_SHORT while
 * LENGTH_LONG is kept.
 */
package com.cydalin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void toastAskedForOffTheMainThreadIsShownOnItWithItsLength() throws Exception {
        Thread worker = new Thread() {
            @Override
            public void run() {
                ToastUtils.show("save failed", 2000);
            }
        };
        worker.start();
        worker.join();
        // The toast is checked only after the main looper has run whatever the worker queued, so
        // the worker is joined first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("save failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        ToastUtils.show("long", Toast.LENGTH_LONG);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
