// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no registry serves with this API.
// Plain local behaviour: it keeps the session state and the events it is given and logs them; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    public static Criteria locationCriteria;
    public static String apiKey;
    /** Sessions started and not yet ended. */
    public static int openSessions;
    /** Every event logged: its id, and its parameters (or null). */
    public static final List<String> events = new ArrayList<String>();
    public static final List<Map> eventParameters = new ArrayList<Map>();

    public static void setLocationCriteria(Criteria criteria) {
        locationCriteria = criteria;
    }

    public static void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        openSessions--;
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map parameters) {
        events.add(eventId);
        eventParameters.add(parameters);
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
