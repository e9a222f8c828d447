/*
 * Unchecked exception that CameraManager throws when a camera cannot be found, opened or given its
 * preview surface.
 */
package com.cydalin.powerselfie.phototaker.preview;

/**
 * A camera that could not be opened or driven. Unchecked, since callers catch it around calls
 * that declare nothing.
 */
public class CameraException extends RuntimeException {
	public CameraException(String message) {
		super(message);
	}

	public CameraException(Throwable cause) {
		super(cause);
	}
}
