/*
 * Builds an update prompt from an UpdateInfo: the OK button closes the dialog and opens info.url
 * in whatever app handles a view intent, while cancel only closes it. The message text is set
 * separately through setMessage after construction.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.update.UpdateInfo;

/** Offers a new version: "update" opens its download address, the other button closes. */
public class MessageDialog extends Dialog {

    public MessageDialog(final Context context, int style, final UpdateInfo info) {
        super(context, style);
        setContentView(R.layout.dialog_message);
        findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the activity starts, so the prompt is already gone when the
                // user returns.
                dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
            }
        });
        findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.message_text)).setText(message);
    }
}
