package com.cydalin.powerselfie.phototaker.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScratchModesTest {
    @Test
    public void scratch() {
        Preferences.putInt("capture_mode", 9);
        ShadowCameraDevice.addStandInCameras();
        PhotoTakerActivity activity = Robolectric.buildActivity(PhotoTakerActivity.class).setup().get();
        System.out.println("SCRATCH mode=" + Preferences.getInt("capture_mode", -5) + " fragment=" + activity.captureController.modeController
            + " added=" + activity.captureController.modeController.isAdded() + " view=" + activity.findViewById(R.id.current_grid));
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("SCRATCH2 fragment=" + activity.captureController.modeController + " view=" + activity.findViewById(R.id.current_grid));
    }
}
