/*
 * Builds a panorama from successive frames through a native handle. start replaces any running
 * session and resets the frame count, and addFrame feeds samples and counts the ones the native
 * side accepts. processFile writes the result only after at least one frame was counted, and stop
 * frees the handle and zeroes the count.
 */
package com.cydalin.powerselfie.jni;

import com.cydalin.util.FileUtils;
import com.cydalin.powerselfie.util.DeviceUtils;

public class PanoramaEngine {

	private int handle;
	private int frameCount;

	static {
		if (FileUtils.exists("/system/lib/libstdc++.so")) {
			System.load("/system/lib/libstdc++.so");
		} else {
			try {
				System.loadLibrary("stdc++");
			} catch (UnsatisfiedLinkError e) {

			}
		}

		System.loadLibrary("FlipEngine");
		System.loadLibrary("EffectEngine");
		System.loadLibrary("JpegEngine" + DeviceUtils.getAbiSuffix());
		System.loadLibrary("PanoramaEngine" + DeviceUtils.getAbiSuffix());
	}

	private static final native int create(int w, int h, int step, int shift,
			String cover);

	private static final native int preProcessB(int handle, byte[] samples);

	private static final native int wholeProcessS(int handle, String output,
			int flip);

	private static final native int setFlip(int handle, int flip);

	private static final native int getDirection(int handle);

	private static final native int release(int handle);

	public PanoramaEngine() {
		this.handle = 0;
		this.frameCount = 0;
	}

	public int start(int w, int h, int step, int shift, String cover) {
		this.stop();
		this.frameCount = 0;
		this.handle = create(w, h, step, shift, cover);
		// Gives 0 on success and -1 when create returned no handle.
		return (this.handle == 0) ? -1 : 0;
	}

	public int processFile(String output, int flip) {
		// With no handle or no counted frame, it returns 4098 without calling native code.
		return (this.handle != 0 && this.frameCount > 0) ? wholeProcessS(
				this.handle, output, flip) : 4098;
	}

	public int addFrame(byte[] bso) {
		if (this.handle != 0) {
			int stat = preProcessB(this.handle, bso);
			// Status 4097 counts the frame and returns the new total, so after three accepted
			// frames it returns 3. Status 4098 gives -1, and any other status, or no handle, gives
			// 0 and leaves the count unchanged.
			if (stat == 4097) {
				return ++this.frameCount;
			}

			if (stat == 4098) {
				return -1;
			}
		}

		return 0;
	}

	public void stop() {
		this.frameCount = 0;
		if (this.handle != 0) {
			release(this.handle);
			this.handle = 0;
		}
	}

	public void setFlipMode(int flip) {
		if (this.handle != 0) {
			setFlip(this.handle, flip);
		}
	}

	public int getDirection() {
		return (this.handle != 0) ? getDirection(this.handle) : 0;
	}
}
