/*
 * Drives orientation calibration as a non-cancelable dialog. In shooting mode its buttons forward
 * rotate, shoot and close to an ActivityEvents listener; in results mode it shows up to four
 * bitmaps for the user to pick. setOperation switches which group of views is visible and the hint
 * text, and setBitmaps fills the pictures. A pick reports the preview rotation first and the photo
 * rotation second.
 */
package com.cydalin.powerselfie.phototaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

import java.util.ArrayList;

/**
 * The orientation calibration panel over the camera preview.
 * <p>
 * Operation 1 (shooting): turn, shoot and close buttons; it shows itself when made in this
 * operation. Operation 3 (results): the four pictures, turned 0, 90, 180 and 270 degrees; tapping
 * picture i saves the preview rotation and then the photo rotation i * 90.
 */
public class ResultPanel extends Dialog implements View.OnClickListener {
    public static final int OPERATION_SHOOT = 1;
    public static final int OPERATION_RESULTS = 3;
    private static final int[] IMAGE_IDS = { R.id.result_image0, R.id.result_image1, R.id.result_image2,
            R.id.result_image3 };
    private ActivityEvents listener;

    public ResultPanel(Context context, int style, int operation) {
        super(context, style);
        setContentView(R.layout.dialog_result_panel);
        // Back cannot close the panel; leaving goes through the close button and the listener.
        setCancelable(false);
        findViewById(R.id.result_rotate).setOnClickListener(this);
        findViewById(R.id.result_shoot).setOnClickListener(this);
        findViewById(R.id.result_close).setOnClickListener(this);
        for (int id : IMAGE_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        setOperation(operation);
        // Only shooting mode shows itself; a results panel waits for its caller to call show.
        if (operation == OPERATION_SHOOT) {
            show();
        }
    }

    public void setEventListener(ActivityEvents listener) {
        this.listener = listener;
    }

    public void setBitmaps(ArrayList bitmaps) {
        // Fewer than four bitmaps clear the remaining views: with two, images 2 and 3 get null.
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            ((ImageView) findViewById(IMAGE_IDS[i])).setImageBitmap(i < bitmaps.size() ? (Bitmap) bitmaps.get(i) : null);
        }
    }

    public void setOperation(int operation) {
        // Only OPERATION_RESULTS selects the pictures; any other value, not just 1, shows the
        // controls.
        boolean results = operation == OPERATION_RESULTS;
        findViewById(R.id.result_controls).setVisibility(results ? View.GONE : View.VISIBLE);
        findViewById(R.id.result_images).setVisibility(results ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.result_note)).setText(results ? R.string.calibration_hint_pick
                : R.string.calibration_hint_shoot);
    }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.result_rotate) {
            listener.rotatePreview();
        } else if (id == R.id.result_shoot) {
            listener.takePhoto();
        } else if (id == R.id.result_close) {
            listener.closeCamera();
        } else {
            for (int i = 0; i < IMAGE_IDS.length; i++) {
                if (id == IMAGE_IDS[i]) {
                    listener.savePreviewRotation();
                    // The picture's index sets the angle: the third image, i = 2, saves 180.
                    listener.savePhotoRotation(i * 90);
                }
            }
        }
    }
}
