/*
 * Base for the app's activities: each one stays in ActivityHelper.activityStack from onCreate
 * until onDestroy, and an Analytics session runs from onStart to onStop, opened and closed before
 * the superclass calls. Subclasses that override these must call super to keep both.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cydalin.powerselfie.phototaker.analytics.Analytics;

public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.activityStack.add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.activityStack.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
    	Analytics.startSession(this);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	Analytics.endSession(this);
        super.onStop();
    }
}
