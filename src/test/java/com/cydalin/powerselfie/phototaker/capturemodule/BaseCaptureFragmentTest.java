/*
 * Robolectric tests of BaseCaptureFragment, using the CameraScreenFixture helpers with native
 * graphics. The screen is closed after each test.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.CameraScreenFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Base capture mode: a fling without its down event, status icons after the mode panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseCaptureFragmentTest extends CameraScreenFixture {

    @After
    public void tearDown() {
        closeScreen();
    }

    @Test
    public void flingWithoutDownEventIsIgnored() {
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0);
        // onFling gets a null down event and still returns true, so the fling counts as handled
        // rather than failing. No screen is launched for this case.
        assertTrue(new BaseCaptureFragment().onFling(null, up, -3000f, 0f, null));
    }

    @Test
    public void closingModePanelShowsSilentIcon() {
        launch(0, true);
        // The sound icon is hidden at launch with silent mode off.
        assertEquals(View.GONE, view(R.id.soundButton).getVisibility());
        view(R.id.modeButton).performClick();
        view(R.id.silentCheck).performClick();
        run(1000);
        // The second click on the mode button closes the panel, and only then does the silent icon
        // appear.
        view(R.id.modeButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.soundButton).getVisibility());
    }
}
