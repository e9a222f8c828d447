/*
 * Callback with a single no-argument tick notification.
 */
package com.cydalin.powerselfie.phototaker.view;

public interface TickCallback {

    public void onTick();

}
