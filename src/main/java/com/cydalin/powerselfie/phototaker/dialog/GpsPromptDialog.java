/*
 * Content is inflated in the constructor with the given style. The setters change the message and
 * the main button's text, and one click handler serves both buttons.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

/**
 * Asks to turn on GPS. The listener hears choice 0 for the main button (go to the settings) and 1
 * for cancel.
 */
public class GpsPromptDialog extends Dialog implements View.OnClickListener {
    private DialogChoiceListener listener;

    public GpsPromptDialog(Context context, int style) {
        super(context, style);
        setContentView(R.layout.dialog_gps_prompt);
        // Both buttons share onClick, which tells them apart by view id.
        findViewById(R.id.gps_button).setOnClickListener(this);
        findViewById(R.id.gps_cancel).setOnClickListener(this);
    }

    public void setMessage(int resId) {
        ((TextView) findViewById(R.id.gps_message)).setText(resId);
    }

    public void setButtonText(int resId) {
        ((Button) findViewById(R.id.gps_button)).setText(resId);
    }

    /** The dialog's content panel (its parent is a FrameLayout). */
    public View getContentView() {
        return findViewById(R.id.gps_content);
    }

    public void setOnChoiceListener(DialogChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Only gps_button gives 0. With a listener set, the dialog stays open until the
            // listener dismisses it; without one, either button just closes it.
            listener.onChoice(v.getId() == R.id.gps_button ? 0 : 1, this);
        } else {
            dismiss();
        }
    }
}
