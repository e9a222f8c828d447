/*
 * Maps a VerticalSeekBar's progress onto the camera zoom: each change scales progress into the
 * range 0..maxZoom and writes it to the shared CameraManager's parameters. Starting a drag removes
 * any queued message 2 from the fragment's handler, and both the start and the end of a drag call
 * showExposureBar(false) on the fragment.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;
import com.cydalin.powerselfie.phototaker.view.VerticalSeekBar;
import com.cydalin.powerselfie.phototaker.view.VerticalSeekBarListener;

/**
 * Seek bar listener that sets the camera zoom.
 */
class ExposureSeekListener implements VerticalSeekBarListener {
    final BaseCaptureFragment fragment;

    ExposureSeekListener(BaseCaptureFragment f) {
        this.fragment = f;
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        final CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager != null) {
            final CameraParameters parameters = cameraManager.getParameters();
            if (parameters != null) {
                final int maxZoom = parameters.getMaxZoom();
                // Cameras that report a max zoom of 0 are left alone.
                if (maxZoom > 0) {
                    // Example: with maxZoom 30, progress 50 and a seek bar max of 100, 1500/100
                    // gives zoom 15.
                    final float normal = (float) (maxZoom * progress);
                    parameters.setZoom(Math.round(normal / seekBar.getMax()));
                }
            }
        }
        return;
    }

    @Override
    public void onStartTracking(VerticalSeekBar seekBar) {
        if (fragment.handler.hasMessages(2)) {
            fragment.handler.removeMessages(2);
        }
        fragment.showExposureBar(false);
        return;
    }

    @Override
    public void onStopTracking(VerticalSeekBar seekBar) {
        fragment.showExposureBar(false);
    }
}
