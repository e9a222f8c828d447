// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.PushManager, which no registry serves.
// Plain local behaviour: it keeps the key, notification builders and tags it is given and logs them; no network.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
    private static final String TAG = "PushManager";
    public static boolean started;
    public static int loginType;
    public static String apiKey;
    public static final SparseArray<CustomPushNotificationBuilder> builders = new SparseArray<CustomPushNotificationBuilder>();
    public static final List<String> tags = new ArrayList<String>();

    public static void startWork(Context context, int type, String key) {
        started = true;
        loginType = type;
        apiKey = key;
        Log.d(TAG, "start work, type " + type);
    }

    public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
        builders.put(id, builder);
        Log.d(TAG, "notification builder " + id);
    }

    public static void setTags(Context context, List<String> newTags) {
        tags.addAll(newTags);
        Log.d(TAG, "tags " + newTags);
    }
}
