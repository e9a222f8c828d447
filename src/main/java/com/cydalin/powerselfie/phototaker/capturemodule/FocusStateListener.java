package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * Listener notified when the focus state changes.
 */
public interface FocusStateListener {
    /**
     * Called with 2 after focus succeeds or 3 after it fails.
     */
    public void onFocusStateChanged(int focusState);
}
