/*
 * Static wrapper over FlurryAgent: startSession and endSession bracket a session per Context, as
 * BaseActivity does in onStart and onStop. The logging methods turn optional strings into a
 * parameter map before logging.
 */
package com.cydalin.powerselfie.phototaker.analytics;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    public static void startSession(final Context ctx) {
        // Asks for coarse, low-power location with no altitude or bearing and with cost allowed,
        // and sets this before the session is opened.
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        FlurryAgent.setLocationCriteria(criteria);
        FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
    }
    
    public static void logEvent(final String eventId) {
        FlurryAgent.logEvent(eventId);
    }
    
    public static void logEventParam(final String eventId, final String paramValue) {
        Map parameters = null;
        // The event id doubles as the parameter key, so logEventParam("share", "mail") logs event
        // share with share=mail. A null value logs with a null map.
        if (paramValue != null) {
            parameters = new HashMap();
            parameters.put(eventId, paramValue);
        }
        logEventMap(eventId, parameters);
    }
    
    /** Same as logEventParam. */
    public static void logEvent(final String eventId, final String paramValue) {
        logEventParam(eventId, paramValue);
    }
    
    public static void logEventKeyValue(final String eventId, final String paramKey, final String paramValue) {
        Map parameters = null;
        // A null key or value drops the parameters entirely and logs with a null map.
        if (paramKey != null && paramValue != null) {
            parameters = new HashMap();
            parameters.put(paramKey, paramValue);
        }
        logEventMap(eventId, parameters);
    }
    
    public static void logEventMap(final String eventId, final Map parameters) {
        FlurryAgent.logEvent(eventId, parameters);
    }
    
    public static void endSession(final Context ctx) {
        FlurryAgent.onEndSession(ctx);
    }
}
