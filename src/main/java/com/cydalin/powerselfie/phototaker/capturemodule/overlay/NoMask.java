/*
 * Mask for type 0: draws nothing and computes no geometry, but still stores scale and color.
 * BaseMask.getBitmap returns null for it.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import android.graphics.Canvas;
import android.graphics.Color;

class NoMask extends BaseMask{

    public NoMask(){
        super();
    }

    @Override
    void initGeometry() {

    }

    @Override
    void setScale(float scale) {
        this.scale=scale;
    }

    @Override
    void setAlpha(int alpha) {
        color = Color.argb(alpha, red, green, blue);
    }

    @Override
    public void drawMask(Canvas canvas) {

    }

    @Override
    void renderMask() {

    }
}
