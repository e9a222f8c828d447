/*
 * Callback that receives new left, top, right and bottom bounds.
 */
package com.cydalin.powerselfie.phototaker.view;

public interface BoundsChangeListener {
    
    public void onBoundsChanged(int left, int top, int right, int bottom);
    
}
