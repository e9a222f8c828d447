/*
 * Receives VerticalSeekBar touch start, progress changes marked as user-made or not, and touch
 * end.
 */
package com.cydalin.powerselfie.phototaker.view;

public interface VerticalSeekBarListener {

    public void onStartTracking(VerticalSeekBar bar);

    public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser);

    public void onStopTracking(VerticalSeekBar bar);

}
