package com.cydalin.powerselfie.phototaker.activity;

import android.app.Activity;

import com.cydalin.powerselfie.phototaker.analytics.Analytics;

public abstract class BaseActivity extends Activity {
    @Override
    protected void onStart() {
    	// Every subclass opens an analytics session in onStart and ends it in onStop.
    	Analytics.startSession(this);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	Analytics.endSession(this);
        super.onStop();
    }
}
