// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.PushSettings, which no registry serves.
// Plain local behaviour: it logs the setting it is given.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushSettings {

    public static void enableDebugMode(Context context, boolean enabled) {
        Log.d("PushSettings", "debug mode " + enabled);
    }
}
