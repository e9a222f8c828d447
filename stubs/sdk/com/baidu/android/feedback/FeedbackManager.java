// Stand-in for the Baidu feedback SDK's com.baidu.android.feedback.FeedbackManager, which no registry serves.
// Plain local behaviour: it keeps the key it is given and counts the requests to open the feedback screen (the
// SDK's own activity, not part of this app), logging each; no network.
package com.baidu.android.feedback;

import android.content.Context;
import android.util.Log;

public class FeedbackManager {
    private static FeedbackManager instance;
    public String apiKey;
    /** How many times the feedback screen was asked for. */
    public int feedbackStarts;

    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void register(String key) {
        apiKey = key;
        Log.d("FeedbackManager", "registered");
    }

    public void startFeedbackActivity() {
        feedbackStarts++;
        Log.d("FeedbackManager", "feedback screen requested");
    }
}
