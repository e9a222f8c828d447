/*
 * Content comes from the layout set in the constructor. The OK handler reads the listener field at
 * click time, so setListener may be called after creation.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

/** A message with an OK button. OK calls the listener, or just closes the dialog when there is none. */
public class ConfirmDialog extends Dialog {
    private DialogListener listener;

    public ConfirmDialog(Context context, int style) {
        super(context, style);
        setContentView(R.layout.dialog_confirm);
        findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The dialog is not dismissed here; the listener decides whether it closes.
                    listener.onConfirm();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setMessage(int resId) {
        ((TextView) findViewById(R.id.confirm_message)).setText(resId);
    }

    /** Same as setMessage. */
    public void setMessageText(int resId) {
        setMessage(resId);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
