/*
 * Checks how FocusHandler reports focus states. A listener records every state it is told, and the
 * main looper is advanced by the shadow camera's focus delay so any pending autofocus result has
 * time to arrive. tearDown releases the static CameraManager instance a test opened, so the next
 * test starts with no camera.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusHandlerTest {
	private final List<Integer> states = new ArrayList<Integer>();
	private FocusHandler focusHandler;

	@Before
	public void setUp() {
		ShadowCameraDevice.addStandInCameras();
		focusHandler = new FocusHandler(RuntimeEnvironment.getApplication());
		focusHandler.addListener(new FocusStateListener() {
			@Override
			public void onFocusStateChanged(int focusState) {
				states.add(focusState);
			}
		});
	}

	@After
	public void tearDown() {
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().release();
		}
	}

	private static void run(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void cancelledFocusIsNotReported() {
		// Opens the back camera and starts its preview, so triggerAutoFocus has a camera to act
		// on.
		CameraManager.openBack().startPreview();
		focusHandler.triggerAutoFocus();
		focusHandler.cancelAutoFocus();
		// Running the whole focus delay lets the autofocus callback fire. The state stays 0 and no
		// listener call arrives, so the cancel has to drop the late result.
		run(ShadowCameraDevice.FOCUS_DELAY_MS);
		assertEquals(0, focusHandler.getFocusState());
		assertTrue(states.isEmpty());
	}

	@Test
	public void withoutCameraNothingIsTriggered() {
		// With no CameraManager instance, the trigger returns false and the state stays 0.
		assertFalse(focusHandler.triggerAutoFocus());
		assertEquals(0, focusHandler.getFocusState());
	}
}
