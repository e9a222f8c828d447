/*
 * Reads the GL ES version the device declares from ActivityManager's configuration info and
 * compares it with fixed thresholds; every public GL check ends in isGlEs3 or isGlEs2, and
 * isSupported looks only at the SDK level.
 */
package com.cydalin.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Device capability checks. The GL checks come in pairs under three sets of names: the first of
 * each pair asks for OpenGL ES 3, the second for OpenGL ES 2.
 */
public class DeviceCompat {

    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower 16,
     * so 0x30000 is 3.0 and a device reporting 0x30002 (3.2) passes both checks.
     */
    private static int glEsVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion;
    }

    public static boolean isGlEs3(Context context) {
        return glEsVersion(context) >= 0x30000;
    }

    public static boolean isGlEs2(Context context) {
        return glEsVersion(context) >= 0x20000;
    }

    /** Same as isGlEs3. */
    public static boolean isGlSupported(Context context) {
        return isGlEs3(context);
    }

    /** Same as isGlEs2. */
    public static boolean isGlCompatible(Context context) {
        return isGlEs2(context);
    }

    /** Same as isGlEs3. */
    public static boolean isGles2Preferred(Context context) {
        return isGlEs3(context);
    }

    /** Same as isGlEs2. */
    public static boolean isGles2Supported(Context context) {
        return isGlEs2(context);
    }

    /** Whether the platform delivers the camera's own preview format (Android 4.0 and later). */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
