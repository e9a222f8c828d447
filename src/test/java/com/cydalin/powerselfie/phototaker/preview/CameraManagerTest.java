package com.cydalin.powerselfie.phototaker.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.cydalin.powerselfie.shadows.ShadowCameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraManagerTest {
	@Before
	public void setUp() {
		ShadowCameraDevice.addStandInCameras();
	}

	@After
	public void tearDown() {
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().release();
		}
	}

	@Test
	public void takePictureHandsOverAJpegOfThePictureSize() {
		CameraManager camera = CameraManager.openBack();
		assertFalse(CameraManager.isFrontCamera());
		camera.getParameters().setPictureSize(800, 600);
		camera.startPreview();
		final boolean[] shutter = new boolean[1];
		final byte[][] jpeg = new byte[1][];
		camera.takePicture(new ShutterCallback() {
			@Override
			public void onShutter() {
				shutter[0] = true;
			}
		}, null, new PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, CameraManager cm) {
				jpeg[0] = data;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertTrue(shutter[0]);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length);
		assertNotNull(picture);
		assertEquals(800, picture.getWidth());
		assertEquals(600, picture.getHeight());
		assertTrue(Color.red(picture.getPixel(10, 10)) > 150);
	}

	@Test
	public void openFrontWithoutAFrontCameraThrows() {
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		try {
			CameraManager.openFront();
			fail();
		} catch (CameraException expected) {
		}
	}
}
