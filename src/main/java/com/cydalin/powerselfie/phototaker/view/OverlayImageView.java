/*
 * An ImageView that can draw one marker bitmap, decoded from resources once, over its image at the
 * top-right corner. setShowOverlay uses postInvalidate, which, unlike invalidate, may be called
 * from a non-UI thread.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.cydalin.powerselfie.R;

public class OverlayImageView extends ImageView {

    private Bitmap overlayBitmap = null;
    private boolean showOverlay = false;

    public OverlayImageView(Context context) {
        super(context);

        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.select);
    }

    public void setShowOverlay(final boolean showOverlay) {
        this.showOverlay = showOverlay;
        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showOverlay) {
            canvas.drawBitmap(overlayBitmap, canvas.getWidth() - overlayBitmap.getWidth(), 0, null);
        }
    }

}
