/*
 * A view that draws a MaskFactory mask over its own content. The constructor sizes the mask, then
 * sets alpha and then scale, so geometry computed during sizing is redone with the real scale.
 * setScale and setAlpha pass changes on and redraw, while getBitmap and release forward to the
 * mask; with an unknown type no mask exists and each call does nothing or returns null.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.powerselfie.phototaker.capturemodule.BaseCaptureFragment;

public class MaskView extends View {
    private BaseMask mask;
    private BaseCaptureFragment owner;
    private boolean sizeApplied;
    private int maskType;

    public MaskView(Context context, int maskType, BaseCaptureFragment owner,
                    int alpha, float scale, int w, int h) {
        super(context);
        this.maskType = maskType;
        this.owner = owner;
        BaseMask newMask = MaskFactory.createMask(maskType);
        if (newMask != null) {

            newMask.setSize(w, h);
            newMask.setAlpha(alpha);
            newMask.setScale(scale);
            // Lets the mask invalidate this view after a change.
            newMask.setView(this);
            mask = newMask;
        }
        sizeApplied=false;

    }

    public Bitmap getBitmap(boolean copy) {
        return mask != null ? mask.getBitmap(copy) : null;
    }

    public void release(){
        if (mask!=null){
            mask.release();
        }
    }

    public void setScale(float scl) {
        if (mask!=null) {
            mask.setScale(scl);
            mask.invalidateView();
        }
    }

    public void setAlpha(int a) {
        if (mask!=null) {
            mask.setAlpha(a);
            mask.invalidateView();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The mask is drawn after the view's own content, so it lies on top.
        super.draw(canvas);
        if (mask != null) {
            mask.drawMask(canvas);

        }

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        // Only the first non-null params resize the mask; later layout changes keep the earlier
        // mask size.
        if (!sizeApplied && params!=null && mask!=null) {
            mask.setSize(params.width, params.height);
            sizeApplied=true;
        }
        super.setLayoutParams(params);
    }
}
