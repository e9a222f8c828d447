package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.dialog.ResultPanel;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorrecterActivityTest {

	@Before
	public void setUp() {
		ShadowCameraDevice.addStandInCameras();
	}

	@After
	public void tearDown() {
		// The screens are left open: their camera goes, so the next test sees only its own.
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().release();
		}
		// The reset runs after the release, so parameter overrides such as the 320x240 picture
		// size do not carry into the next test.
		ShadowCameraDevice.reset();
	}

	/**
	 * Runs the lifecycle through setup() to a resumed screen and returns only once
	 * captureController reports ready; otherwise the test fails with a timeout.
	 */
	private static CorrecterActivity start(boolean front) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CorrecterActivity.class);
		// The flag picks which camera is calibrated, and tests then read the matching front_ or
		// back_ preference keys.
		intent.putExtra("isfrontcamera", front);
		CorrecterActivity activity = Robolectric.buildActivity(CorrecterActivity.class, intent).setup().get();
		waitFor(activity, "camera ready", new Check() {
			public boolean done(CorrecterActivity a) {
				return a.captureController.isReady();
			}
		});
		return activity;
	}

	/** Takes a photo through the panel's shoot button and waits for the four results. */
	private static ResultPanel shoot(CorrecterActivity activity) throws InterruptedException {
		// Assumes the result panel is still the latest dialog the activity has shown.
		final ResultPanel panel = (ResultPanel) ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.result_shoot).performClick();
		waitFor(activity, "results", new Check() {
			public boolean done(CorrecterActivity a) {
				// Results count as ready only when the image row is visible while the panel is
				// still showing.
				return panel.isShowing() && panel.findViewById(R.id.result_images).getVisibility() == View.VISIBLE;
			}
		});
		return panel;
	}

	@Test
	public void calibrationSavesTheTurnedPreviewAndTheChosenPhotoRotation() throws Exception {
		CorrecterActivity activity = start(true);
		ResultPanel panel = (ResultPanel) ShadowDialog.getLatestDialog();

		// Rotate is pressed before shooting, so the second thumbnail is expected to be the turned
		// one.
		panel.findViewById(R.id.result_rotate).performClick();
		shoot(activity);

		assertEquals(4, activity.bitmaps.size());
		Bitmap upright = thumbnail(panel, R.id.result_image0);
		Bitmap turned = thumbnail(panel, R.id.result_image1);
		// Index height-3 is two rows above the bottom, so both samples sit two pixels in from
		// their edges. Under a clockwise quarter turn, (2, h-3) of the upright image lands at (2,
		// 2) of the turned one.
		int last = upright.getHeight() - 3;
		assertEquals(upright.getPixel(2, last), turned.getPixel(2, 2));
		assertEquals(640, CameraManager.getInstance().getParameters().getPictureSize().width);

		// Picking the turned thumbnail stores 270 for the front preview and 90 for the front
		// photo, and the back keys stay absent (the -1 default).
		panel.findViewById(R.id.result_image1).performClick();

		assertEquals(270, Preferences.getInt("front_preview_rotation", -1));
		assertEquals(90, Preferences.getInt("front_photo_rotation", -1));
		assertEquals(-1, Preferences.getInt("back_photo_rotation", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutA640x480PictureSizeTheCurrentSizeIsUsed() throws Exception {
		// Both overrides are applied before start, so the only picture size the camera reports is
		// 320x240.
		ShadowCameraDevice.overrideParameter("picture-size-values", "320x240");
		ShadowCameraDevice.overrideParameter("picture-size", "320x240");
		CorrecterActivity activity = start(false);

		ResultPanel panel = shoot(activity);

		Size size = CameraManager.getInstance().getParameters().getPictureSize();
		assertEquals(320, size.width);
		// The fourth thumbnail is still produced at the smaller size.
		assertNotNull(thumbnail(panel, R.id.result_image3));
		panel.findViewById(R.id.result_image0).performClick();
		assertEquals(0, Preferences.getInt("back_photo_rotation", -1));
	}

	// A shot that cannot be written goes back to shooting: no wait dialog left, the preview runs again.
	@Test
	public void aShotThatCannotBeSavedOffersTheShotAgain() throws Exception {
		CorrecterActivity activity = start(false);
		// The temp directory is replaced by a plain file, so writing the shot there fails.
		File temp = new File(AppInfo.getTempDirectory());
		temp.delete();
		// Asserting createNewFile proves a file, not a directory, now sits at that path.
		assertTrue(temp.createNewFile());
		ResultPanel panel = (ResultPanel) ShadowDialog.getLatestDialog();

		CameraScreenFixture.tap(panel.findViewById(R.id.result_shoot));
		// The controller becoming ready again is the sign that the screen has gone back to
		// shooting.
		waitFor(activity, "the panel back", new Check() {
			public boolean done(CorrecterActivity a) {
				return a.captureController.isReady();
			}
		});

		assertBackToShooting(panel);
	}

	@Test
	public void aShotThatCannotBeSavedOffersTheShotAgainInTheOtherCalibrationScreen() throws Exception {
		// A directory is made where the saved photo file would go, so the save cannot write it;
		// the assertion proves the directory did not already exist.
		assertTrue(new File(AppInfo.getPhotoDir(), AppInfo.FILE_NAME).mkdirs());
		final CorrectActivity activity = Robolectric.buildActivity(CorrectActivity.class).setup().get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.cameraPreview);
		// Robolectric does not create the surface on its own, so each holder callback is called by
		// hand to start the preview.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// The activity argument is null because this Check reads only the static camera.
		waitFor(null, "preview", previewing());
		ResultPanel panel = (ResultPanel) ShadowDialog.getLatestDialog();

		CameraScreenFixture.tap(panel.findViewById(R.id.result_shoot));
		waitFor(null, "preview again", previewing());

		assertBackToShooting(panel);
	}

	private static Check previewing() {
		return new Check() {
			public boolean done(CorrecterActivity a) {
				Camera camera = CameraManager.getCamera();
				return camera != null && shadowOf(camera).isPreviewing();
			}
		};
	}

	/**
	 * Besides the panel and its controls, every other dialog ever shown, such as a wait dialog,
	 * must be dismissed.
	 */
	private static void assertBackToShooting(ResultPanel panel) {
		assertTrue(panel.isShowing());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.result_controls).getVisibility());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog == panel || !dialog.isShowing());
		}
	}

	private static Bitmap thumbnail(ResultPanel panel, int id) {
		// The cast fails if the thumbnail holds no BitmapDrawable, and the assertion fails if the
		// view has no drawable.
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) panel.findViewById(id)).getDrawable();
		assertNotNull(drawable);
		return drawable.getBitmap();
	}

	interface Check {
		boolean done(CorrecterActivity activity);
	}

	private static void waitFor(CorrecterActivity activity, String what, Check check) throws InterruptedException {
		// Up to 500 rounds of 40 ms of looper time, about 20 s in all, each with a 10 ms real
		// sleep that lets worker threads run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
			if (check.done(activity)) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}
}
