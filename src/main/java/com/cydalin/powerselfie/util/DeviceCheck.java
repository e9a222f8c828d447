/*
 * Other code writes and reads the public field directly; it starts at 0.
 */
package com.cydalin.powerselfie.util;

/** Result of the device check; 0 means the device is supported. */
public class DeviceCheck {
    public static int resultCode;
}
