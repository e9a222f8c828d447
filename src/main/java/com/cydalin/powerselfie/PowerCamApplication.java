/*
 * Stores itself in a static field in onCreate so that static code can reach the application
 * context, and owns one OrientationSensor shared by its callers; the static getters return null if
 * called before onCreate has run.
 */
package com.cydalin.powerselfie;

import android.app.Application;
import android.content.Context;

import com.cydalin.powerselfie.sensor.OrientationSensor;

/**
 * The application object. It is created before any activity, so its context serves the static
 * helpers (Preferences, AppInfo, ToastUtils, DeviceUtils) that take no Context.
 */
public class PowerCamApplication extends Application {
    private static PowerCamApplication instance;
    private OrientationSensor orientationSensor;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PowerCamApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** Same as getContext(). */
    public static Context getAppContext() {
        return instance;
    }

    /** One sensor for the whole application, created on first use. */
    public OrientationSensor getOrientationSensor() {
        // Created on the first call and kept, so later calls return the same sensor.
        if (orientationSensor == null) {
            orientationSensor = new OrientationSensor(this);
        }
        return orientationSensor;
    }
}
