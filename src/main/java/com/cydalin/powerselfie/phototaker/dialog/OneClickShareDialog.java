/*
 * Lists one checkbox per bound share network, pre-checked from the saved one-click choice, and
 * writes the checked names back on OK. Preferences is the shared store that both reading and
 * writing go through, and the ShareDialogListener is told afterwards.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the one-click share targets among the bound ones (those whose name is true in
 * Preferences). OK stores the choice as "one_click_selected" (a list written as "[a, b]") and
 * tells the listener true; cancel tells it false.
 */
public class OneClickShareDialog extends Dialog implements View.OnClickListener {
    private ShareDialogListener listener;
    /**
     * Only the boxes built for bound networks, in ShareConstants order; OK reads their tags.
     */
    private final ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();

    public OneClickShareDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_one_click);
        String selected = Preferences.getString("one_click_selected", "[]");
        // Strips the brackets and splits on ", ": "[a, b]" gives a and b, while "[]" gives one
        // empty string that matches no name, so nothing is checked.
        List<String> chosen = Arrays.asList(selected.substring(1, selected.length() - 1).split(", "));
        LinearLayout list = (LinearLayout) findViewById(R.id.one_click_list);
        for (int i = 0; i < ShareConstants.names.length; i++) {
            String name = ShareConstants.names[i];
            if (Preferences.getBoolean(name, false)) {
                CheckBox box = new CheckBox(context);
                box.setText(ShareConstants.titles[i]);
                box.setTextColor(context.getResources().getColor(R.color.dialog_text));
                // The tag keeps the network name, which OK collects instead of the shown title.
                box.setTag(name);
                box.setChecked(chosen.contains(name));
                list.addView(box);
                boxes.add(box);
            }
        }
        findViewById(R.id.one_click_ok).setOnClickListener(this);
        findViewById(R.id.one_click_cancel).setOnClickListener(this);
    }

    public void setListener(ShareDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any view other than OK, here the cancel button, counts as a cancel and saves nothing.
        boolean ok = v.getId() == R.id.one_click_ok;
        if (ok) {
            ArrayList<String> names = new ArrayList<String>();
            for (CheckBox box : boxes) {
                if (box.isChecked()) {
                    names.add((String) box.getTag());
                }
            }
            // ArrayList.toString writes the "[a, b]" form that the constructor and
            // ShareMultiActivity parse; an empty choice is stored as "[]".
            Preferences.putString("one_click_selected", names.toString());
        }
        dismiss();
        // The listener runs after dismiss, so it sees the dialog already closed.
        if (listener != null) {
            listener.onResult(ok);
        }
    }
}
