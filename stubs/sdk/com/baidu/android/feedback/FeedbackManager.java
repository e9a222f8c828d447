// Stand-in for the Baidu feedback SDK's com.baidu.android.feedback.FeedbackManager, which no registry serves.
// Plain local behaviour: it logs the registration and each request to open the feedback screen (the SDK's own
// activity, not part of this app); no network.
package com.baidu.android.feedback;

import android.content.Context;
import android.util.Log;

public class FeedbackManager {
    private static FeedbackManager instance;

    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void register(String key) {
        Log.d("FeedbackManager", "registered");
    }

    public void startFeedbackActivity() {
        Log.d("FeedbackManager", "feedback screen requested");
    }
}
