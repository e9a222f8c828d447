/*
 * Reports whether WeChat is installed by asking the package manager for its package info. A
 * NameNotFoundException means it is not installed.
 */
package com.cydalin.powerselfie.wxapi;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether WeChat is installed.
 */
public class WechatInstallChecker {
    public static final String PACKAGE_NAME = "com.tencent.mm";

    public static boolean isInstalled(Context context) {
        try {
            // Flags 0: only whether the package is there matters.
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
