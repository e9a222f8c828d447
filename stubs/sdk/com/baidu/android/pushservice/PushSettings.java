// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.PushSettings, which no registry serves.
// Plain local behaviour: it keeps the setting it is given and logs it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushSettings {
    public static boolean debugMode;

    public static void enableDebugMode(Context context, boolean enabled) {
        debugMode = enabled;
        Log.d("PushSettings", "debug mode " + enabled);
    }
}
