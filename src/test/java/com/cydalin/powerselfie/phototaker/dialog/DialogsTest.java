/*
 * Tests the app's dialogs inside a Robolectric activity. Buttons are clicked by resource id on
 * shown dialogs, listener calls are recorded in one string, and their order is checked. Cancelling
 * the loading dialog reaches its callback once the main looper idles, and close dismisses the
 * dialog.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.cydalin.powerselfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and an empty
     * calls string.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void confirmAndChoiceButtonsCallTheirListeners() {
        ConfirmDialog confirm = new ConfirmDialog(activity, R.style.progress_dialog_style);
        confirm.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                calls.append("confirm;");
            }
        });
        // Shown first, so the dialog's layout, and with it the button, exists when it is looked
        // up.
        confirm.show();
        confirm.findViewById(R.id.confirm_ok).performClick();

        ChoiceDialog choice = new ChoiceDialog(activity);
        choice.setOnChoiceListener(new DialogChoiceListener() {
            @Override
            public void onChoice(int which, Dialog dialog) {
                calls.append("choice ").append(which).append(';');
            }
        });
        choice.show();
        choice.findViewById(R.id.choice_negative).performClick();
        choice.findViewById(R.id.choice_positive).performClick();
        // The negative button reports 1 and the positive reports 0.
        assertEquals("confirm;choice 1;choice 0;", calls.toString());
    }

    @Test
    public void cancellingTheLoadingDialogTellsItsCallbackAndCloseDismissesIt() {
        LoadingDialog loading = new LoadingDialog(activity);
        loading.showLoading(true, true, new DialogCallback() {
            @Override
            public boolean onCancel() {
                calls.append("cancel");
                return true;
            }
        });
        loading.cancel();
        // The cancel callback only runs once the main looper has processed the pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", calls.toString());
        LoadingDialog saving = new LoadingDialog(activity);
        // The overload without a callback; the dialog shows until close.
        saving.showLoading(false, false);
        assertTrue(saving.isShowing());
        saving.close();
        assertFalse(saving.isShowing());
    }
}
