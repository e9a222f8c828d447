// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no registry serves with this API.
// Plain local behaviour: it logs the sessions and the events it is given; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setLocationCriteria(Criteria criteria) {
    }

    public static void onStartSession(Context context, String key) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
