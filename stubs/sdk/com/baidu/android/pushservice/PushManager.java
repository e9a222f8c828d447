// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.PushManager, which no registry serves.
// Plain local behaviour: it logs the start, notification builders and tags it is given; no network.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {
    private static final String TAG = "PushManager";

    public static void startWork(Context context, int type, String key) {
        Log.d(TAG, "start work, type " + type);
    }

    public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
        Log.d(TAG, "notification builder " + id);
    }

    public static void setTags(Context context, List<String> newTags) {
        Log.d(TAG, "tags " + newTags);
    }
}
