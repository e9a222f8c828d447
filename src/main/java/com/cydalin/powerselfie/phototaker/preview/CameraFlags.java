/*
 * Holds a single process-wide device code, public and writable by any caller.
 */
package com.cydalin.powerselfie.phototaker.preview;

/**
 * The device code that selects camera quirks: the high byte names the vendor family, the low
 * bytes the model. 0 is a device without known quirks.
 */
public final class CameraFlags {
	public static int deviceId;
}
