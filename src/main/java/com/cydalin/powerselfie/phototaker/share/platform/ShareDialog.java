/*
 * Builds the AlertDialog once in the constructor, with a single-line EditText as its only view.
 * The owning ShareTarget shows it through show and dismisses it through close.
 */
package com.cydalin.powerselfie.phototaker.share.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.share.ShareContent;

import sns.api.SnsApi;

/**
 * The sign-in dialog of a social network: the account name is entered and OK signs in through
 * the network's client; the result goes to the ShareContent with the target's code. Cancel leaves
 * the target unbound and reports nothing.
 */
public class ShareDialog {
    private final AlertDialog dialog;

    ShareDialog(Activity activity, final int code, final SnsApi api, final ShareContent content) {
        final EditText account = new EditText(activity);
        // Keeps the account name on one line, so Enter cannot add a newline to it.
        account.setSingleLine(true);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(ShareConstants.titles[code])
                .setView(account)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // signIn runs on the main thread inside the click callback, and its result
                        // is passed on unchanged with the code this dialog was built for.
                        content.onAuthorizeResult(code, api.signIn(account.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    void show() {
        dialog.show();
    }

    /**
     * Dismisses only a showing dialog, so calling it twice, or before show, does nothing.
     */
    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
