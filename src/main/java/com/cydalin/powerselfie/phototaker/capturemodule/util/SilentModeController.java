/*
 * Muting and restoring are both serialized on the object's lock. The delayed restore runs as a
 * Runnable posted to the main thread's Handler.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.util;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Silences the shutter sound for a silent capture: the system stream's volume is saved and set to
 * 0, and put back shortly after the capture ends.
 */
public class SilentModeController {
    /** Time left for the shutter sound to finish before the volume comes back. */
    private static final long RESTORE_DELAY = 500;

    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between a mute and its restore; it stops savedVolume from being overwritten.
     */
    private boolean silenced = false;
    private int savedVolume;

    private final Runnable restoreTask = new Runnable() {
        @Override
        public void run() {
            enableSilence(false);
        }
    };

    public SilentModeController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * true mutes the system stream, keeping its volume for the restore; false gives the saved
     * volume back. Repeated calls with the same value change nothing.
     */
    public synchronized void enableSilence(boolean silent) {
        // Every call cancels a pending delayed restore. A second capture that mutes within 500 ms
        // keeps the sound off, and because silenced is still true, the saved volume is not
        // replaced by 0.
        handler.removeCallbacks(restoreTask);
        if (silent && !silenced) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            // Flags 0: the change shows no volume UI and plays no sound.
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            silenced = true;
        } else if (!silent && silenced) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, 0);
            silenced = false;
        }
    }

    /**
     * Each call restarts the 500 ms timer, so the volume returns 500 ms after the last call.
     */
    public void scheduleRestore() {
        handler.removeCallbacks(restoreTask);
        handler.postDelayed(restoreTask, RESTORE_DELAY);
    }
}
