/*
 * Wraps one SnsApi client built for the target's name, and hands signed-in state, sign-out and
 * following straight to it. The target also keeps at most one sign-in dialog: share closes any
 * previous one before making a new one, and dismissDialog closes and forgets it.
 */
package com.cydalin.powerselfie.phototaker.share.platform;

import android.app.Activity;
import android.content.Context;

import com.cydalin.powerselfie.phototaker.share.ShareContent;

import sns.api.SnsApi;

/**
 * One social network: its signed-in account (through the network's client), signing in and out,
 * and following the app's account.
 */
public class ShareTarget {
    private final int code;
    private final String name;
    private final SnsApi api;
    /**
     * Null until share is first called, and again after dismissDialog.
     */
    private ShareDialog shareDialog;

    ShareTarget(Context context, int code, String name) {
        this.code = code;
        this.name = name;
        this.api = new SnsApi(context, name);
    }

    public String getName() {
        return name;
    }

    public SnsApi getApi() {
        return api;
    }

    public boolean isAuthorized() {
        return api.isSignedIn();
    }

    /** 1 when signed in, else 0. */
    public int getAuthState() {
        return isAuthorized() ? 1 : 0;
    }

    public void follow() {
        api.follow();
    }

    public void logout() {
        api.signOut();
    }

    /**
     * Starts signing in: the sign-in dialog asks for the account, and the result goes to
     * content.onAuthorizeResult with this target's code.
     */
    public void share(Activity activity, ShareContent content) {
        // Closing the old dialog first keeps at most one sign-in dialog open per target, even when
        // share is called again.
        dismissDialog();
        shareDialog = new ShareDialog(activity, code, api, content);
        shareDialog.show();
    }

    public ShareDialog getShareDialog() {
        return shareDialog;
    }

    public void dismissDialog() {
        if (shareDialog != null) {
            shareDialog.close();
            shareDialog = null;
        }
    }
}
