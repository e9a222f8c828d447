/*
 * Exercises CameraPreviewController against Robolectric's shadow camera. Each test registers the
 * shadow cameras, opens a camera on the controller's open thread, and joins that thread. It then
 * advances the paused main looper in virtual time, so frame callbacks and handler messages arrive
 * at known points. Frames land in a FramePool set as the frame listener, and the what code of
 * every callback message is collected. tearDown stops the preview and releases the camera so the
 * camera lock and the static CameraManager instance do not carry over into the next test.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.cydalin.powerselfie.jni.CSConvEngine;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.view.PreviewSurfaceView;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewControllerTest {
	/**
	 * Records msg.what of each message the controller posts to the callback handler, in arrival
	 * order; it only fills while the main looper is being run.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private CameraPreviewController controller;
	private FramePool pool;

	@Before
	public void setUp() {
		ShadowCameraDevice.addStandInCameras();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.stopPreviewAndRelease();
		}
	}

	/**
	 * front picks the camera. withSurface false leaves no preview view set, and
	 * failedSetupReleasesCameraAndLock relies on that to make setup fail. Effects are off, so
	 * frames go straight to the pool.
	 */
	private void open(boolean front, boolean withSurface) {
		controller = new CameraPreviewController(front);
		if (withSurface) {
			controller.setPreviewViews(new SurfaceView(RuntimeEnvironment.getApplication()), null);
		}
		controller.setUseEffects(false);
		pool = new FramePool();
		controller.setFrameListener(pool);
		controller.setCallbackHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		// openCameraAsync starts openThread, and awaitOpen joins it, so the open has succeeded or
		// failed before any assertion runs.
		controller.openCameraAsync(false);
		awaitOpen();
	}

	private void awaitOpen() {
		Thread opener = controller.openThread;
		try {
			// A null openThread means no open is in flight, so there is nothing to wait for.
			if (opener != null) {
				opener.join();
			}
		} catch (InterruptedException e) {
			// An interrupted wait becomes a test failure instead of letting the test go on with a
			// half-opened camera.
			throw new AssertionError(e);
		}
	}

	private static void run(int millis) {
		// idleFor moves the main looper's clock forward by millis and runs everything due by then,
		// so frame timing does not depend on real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void backCameraPreviewIsReadyAfterSixteenFramesWhichConvertToTheScene() {
		open(false, true);
		assertFalse(CameraManager.isFrontCamera());
		run(10);
		assertTrue(messages.contains(CameraPreviewController.MESSAGE_OPEN_SUCC));
		// After 15 frame intervals the controller is not ready yet, and one interval later it is,
		// so readiness comes with the sixteenth frame.
		run(15 * ShadowCameraDevice.FRAME_INTERVAL_MS);
		assertFalse(controller.isReady());
		run(ShadowCameraDevice.FRAME_INTERVAL_MS);
		assertTrue(controller.isReady());

		Frame frame = pool.acquire();
		int w = frame.width;
		int[] pixels = new int[w * frame.height];
		// Converts the pooled frame to ARGB pixels with the frame's own rotation. Red near the
		// top-left and green near the top-right show that the scene comes out the right way round.
		CSConvEngine.convertBI(frame.data.array(), pixels, frame.rotation, 8193, w, frame.height);
		assertTrue(Color.red(pixels[10 * w + 10]) > 150);
		assertTrue(Color.green(pixels[10 * w + w - 10]) > 120);
		int[] raw = new int[pixels.length];
		// The same bytes converted with the other mode must agree: the low byte of raw[10] equals
		// the red channel that the first conversion gave at index 10.
		CSConvEngine.convertBI(frame.data.array(), raw, frame.rotation, 8209, frame.width, frame.height);
		assertEquals(Color.red(pixels[10]), raw[10] & 0xff);
	}

	@Test
	public void cameraServiceDeathReopensTheCamera() {
		open(false, true);
		CameraManager first = CameraManager.getInstance();
		// Reads by reflection the error callback that was registered on the camera, so the test
		// can report a server-died error the way the camera service would.
		Camera.ErrorCallback errors = ReflectionHelpers.getField(CameraManager.getCamera(), "mErrorCallback");
		errors.onError(Camera.CAMERA_ERROR_SERVER_DIED, CameraManager.getCamera());
		// The error starts a reopen on a new openThread. Joining it and then running 20 frame
		// intervals carries the new camera past the 16-frame readiness point.
		awaitOpen();
		run(20 * ShadowCameraDevice.FRAME_INTERVAL_MS);
		// The reopen built a new CameraManager instance and did not reuse the one it had before.
		assertNotSame(first, CameraManager.getInstance());
		assertTrue(controller.isReady());
	}

	@Test
	public void failedSetupReleasesCameraAndLock() {
		open(false, false);
		// One available permit means the lock taken for the open was given back after setup failed
		// for lack of a preview surface.
		assertEquals(1, controller.cameraLock.availablePermits());
		assertNull(CameraManager.getInstance());
		assertFalse(controller.isReady());
	}

	// A failure while the opened camera is configured, before the preview is set up,
	// gives the lock back.
	@Test
	public void failedCameraConfigurationReleasesTheLock() {
		controller = new CameraPreviewController(false);
		// a preview view whose renderer is not set yet
		controller.setPreviewViews(new SurfaceView(RuntimeEnvironment.getApplication()),
				new PreviewSurfaceView(RuntimeEnvironment.getApplication()));
		controller.openCameraAsync(false);
		awaitOpen();
		boolean released = controller.cameraLock.availablePermits() == 1;
		if (!released) {
			// tearDown would wait for the lost permit
			controller = null;
		}
		assertTrue(released);
	}

	// A camera switch while paused keeps the pause and opens no camera.
	@Test
	public void cameraSwitchWhilePausedOpensNoCamera() {
		open(true, true);
		controller.setPaused(true);
		controller.switchCamera(false, true);
		// The switch leaves the pause in place, and no CameraManager instance exists afterwards.
		assertTrue(controller.isPaused());
		assertNull(CameraManager.getInstance());
	}
}
