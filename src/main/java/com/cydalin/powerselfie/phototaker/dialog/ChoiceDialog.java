/*
 * Inflates its layout once in the constructor; the setters only change the text of views found in
 * it, and one click handler serves both buttons.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

/** A question with two buttons; the listener hears choice 0 for the positive one, 1 for the other. */
public class ChoiceDialog extends Dialog implements View.OnClickListener {
    private DialogChoiceListener listener;

    public ChoiceDialog(Context context) {
        super(context);
        // Must come before setContentView, because Dialog needs window features requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice);
        findViewById(R.id.choice_positive).setOnClickListener(this);
        findViewById(R.id.choice_negative).setOnClickListener(this);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.choice_message)).setText(message);
    }

    public void setPositiveText(int resId) {
        ((Button) findViewById(R.id.choice_positive)).setText(resId);
    }

    public void setNegativeText(int resId) {
        ((Button) findViewById(R.id.choice_negative)).setText(resId);
    }

    public void setOnChoiceListener(DialogChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Any view other than the positive button maps to 1. The dialog stays open, so the
            // listener has to dismiss it through the dialog passed in.
            listener.onChoice(v.getId() == R.id.choice_positive ? 0 : 1, this);
        } else {
            dismiss();
        }
    }
}
