package com.cydalin.powerselfie.phototaker.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", calls.toString());
        LoadingDialog saving = new LoadingDialog(activity);
        saving.showLoading(false, false);
        assertTrue(saving.isShowing());
        saving.close();
        assertFalse(saving.isShowing());
    }

    @Test
    public void calibrationPanelShowsItsControlsThenThePickedRotation() {
        ResultPanel panel = new CorrectionDialog(activity, R.style.timer_style, 1);
        ((CorrectionDialog) panel).setListener(new ActivityEvents() {
            public boolean rotatePreview() { calls.append("rotate;"); return false; }
            public void closeCamera() { calls.append("close;"); }
            public void takePhoto() { calls.append("shoot;"); }
            public void savePreviewRotation() { calls.append("preview;"); }
            public void savePhotoRotation(int rotation) { calls.append("photo ").append(rotation).append(';'); }
        });
        assertTrue(panel.isShowing());
        panel.findViewById(R.id.result_rotate).performClick();
        panel.findViewById(R.id.result_shoot).performClick();
        panel.hide();

        ArrayList<Bitmap> results = new ArrayList<Bitmap>();
        for (int i = 0; i < 4; i++) {
            results.add(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
        }
        ((CorrectionDialog) panel).setResults(results);
        ((CorrectionDialog) panel).setMode(3);
        panel.show();
        panel.findViewById(R.id.result_image2).performClick();
        assertEquals("rotate;shoot;preview;photo 180;", calls.toString());
    }

    @Test
    public void oneClickChoiceIsStoredAsTheListTheSharePopupReads() {
        String first = ShareConstants.names[0];
        String second = ShareConstants.names[1];
        Preferences.putBoolean(first, true);
        Preferences.putBoolean(second, true);
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setListener(new ShareDialogListener() {
            @Override
            public void onResult(boolean isOk) {
                calls.append(isOk);
            }
        });
        dialog.show();
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.one_click_list);
        assertEquals(2, list.getChildCount());
        ((CheckBox) list.getChildAt(0)).setChecked(true);
        ((CheckBox) list.getChildAt(1)).setChecked(true);
        dialog.findViewById(R.id.one_click_ok).performClick();
        assertEquals("true", calls.toString());
        assertEquals("[" + first + ", " + second + "]", Preferences.getString("one_click_selected", null));
    }
}
