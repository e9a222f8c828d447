/*
 * Each call builds a new ShareTarget, and with it a new SnsApi client; nothing is cached.
 */
package com.cydalin.powerselfie.phototaker.share.platform;

import android.content.Context;

/**
 * Makes the share target of a social network, by name or by its code (its position in
 * ShareConstants.names). A target keeps no state of its own beyond its sign-in dialog: the account
 * lives in the network's client.
 */
public class ShareTargetFactory {

    public static ShareTarget getTargetByName(Context context, String name) {
        // An unknown name gets code -1, which makes ShareConstants.titles[code] throw once the
        // sign-in dialog is built.
        return new ShareTarget(context, ShareUtils.indexOf(name), name);
    }

    public static ShareTarget getTargetById(Context context, int code) {
        // code must be a valid index of ShareConstants.names.
        return new ShareTarget(context, code, ShareConstants.names[code]);
    }
}
