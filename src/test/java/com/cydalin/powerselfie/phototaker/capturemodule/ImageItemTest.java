/*
 * Tests how ImageItem processes a captured JPEG. setUp loads a 640x480 scene JPEG at quality 95
 * through loadFromBytes, and the listener stores the success flag in ready. Tests then set public
 * fields such as the overlay bitmap, effect, rotation and crop, call process, and decode the
 * output file to check pixel colours within a tolerance. The failure paths and the stopping of an
 * idle ImageProcessWorker are covered as well.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageItemTest {
	private ImageItem item;
	/**
	 * A Boolean, so null means the listener has not been called yet.
	 */
	private Boolean ready;

	@Before
	public void setUp() {
		item = ImageItem.newInstance();
		item.setListener(new ImageItemListener() {
			@Override
			public boolean onImageReady(ImageItem imageItem, boolean success) {
				ready = success;
				return true;
			}
		});
		item.loadFromBytes(RuntimeEnvironment.getApplication(), ShadowCameraDevice.sceneJpeg(640, 480, 95), true);
	}

	private static void assertColor(int expected, int actual) {
		// Each channel must be within 30 of the expected value, since JPEG compression shifts
		// colours. The failure message shows the actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 30
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30);
	}

	@Test
	public void photoIsCroppedMirroredTurnedFramedAndSaved() {
		assertTrue(ready);
		// A 480x480 overlay with a 40-pixel magenta stroke. The stroke is centred on the bitmap's
		// edges, so 20 pixels of it lie inside the bitmap on every side.
		Bitmap frame = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.MAGENTA);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(40);
		new Canvas(frame).drawRect(0, 0, 480, 480, paint);
		item.bitmap = frame;
		item.effectId = 1;
		item.rotation = 90;

		assertTrue(item.process());
		Bitmap photo = BitmapFactory.decodeFile(item.getOutputPath());
		// The 640x480 source comes out as a 480x480 square, the size of the frame bitmap.
		assertEquals(480, photo.getWidth());
		assertEquals(480, photo.getHeight());
		// The square's quadrants red|green over blue|yellow, mirrored, then turned clockwise.
		assertColor(0xffdcc828, photo.getPixel(60, 60));
		assertColor(0xff28a03c, photo.getPixel(420, 60));
		assertColor(0xff283cc8, photo.getPixel(60, 420));
		assertColor(0xffc82828, photo.getPixel(420, 420));
		// x = 5 lies within the stroke's 20 inner pixels on the left edge, so the frame is drawn
		// over the photo.
		assertColor(Color.MAGENTA, photo.getPixel(5, 240));
	}

	@Test
	public void decolorEffectGetsItsColourThroughTheEnginesEffectHandle() {
		item.effectType = 63;
		// blue, green, red and luma of the red quadrant
		item.cropRect = new int[] { 40, 40, 200, 92 };

		assertTrue(item.process());
		Bitmap photo = BitmapFactory.decodeFile(item.getOutputPath());
		// The red quadrant keeps its colour. The green quadrant loses its hue, with its red and
		// green channels within 10 of each other.
		assertColor(0xffc82828, photo.getPixel(60, 60));
		int green = photo.getPixel(420, 60);
		assertTrue(Math.abs(Color.red(green) - Color.green(green)) < 10);
	}

	@Test
	public void missingSourceFailsTheCrop() {
		// With the source file gone, process has nothing to crop and returns false.
		new File(item.getSourcePath()).delete();
		assertFalse(item.process());
	}

	@Test
	public void failedStepsReportFailureAndKeepTheSource() throws Exception {
		// This processFile call fails, and the listener is told false.
		assertFalse(item.processFile(item.getSourcePath(), false));
		assertFalse(ready);

		// A copy-only item whose save directory cannot be made keeps its source.
		File blocker = File.createTempFile("blocker", ".jpg");
		// AppInfo.outputDir is static, so it is saved and restored in finally to keep other tests
		// unaffected.
		String saveDir = AppInfo.outputDir;
		AppInfo.outputDir = new File(blocker, "out").getPath();
		try {
			item.setCopyOnly(true);
			item.setPersist(false);
			assertFalse(item.process());
			assertTrue(new File(item.getSourcePath()).exists());
		} finally {
			AppInfo.outputDir = saveDir;
		}
	}

	@Test
	public void drainingStopEndsTheIdleWorker() throws Exception {
		ImageProcessWorker worker = new ImageProcessWorker(null, null);
		Thread thread = new Thread(worker);
		thread.start();
		// Waits up to 100 × 20 ms = 2 s for the worker to block waiting for work.
		for (int i = 0; i < 100 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		// requestStop(false) is followed by a join of up to 2000 ms. A thread that is no longer
		// alive shows that the idle worker woke up and returned.
		worker.requestStop(false);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
