/*
 * The start: plays the phone's part for the app under Robolectric. It registers a back and a front
 * stand-in camera, launches the launcher activity PhotoTakerActivity, creates its camera surface
 * (as the window system would), points the start-up update check at the update server's
 * stand-in, lets the preview run for a few seconds and writes a picture of the
 * screen to target/camera-screen.png. There is no GL here, so the picture the compositor would put
 * behind the views is drawn from the latest preview frame (the collage mode keeps a copy of it).
 *
 *     mvn -B test -Dtest=CameraScreenStart
 */
package com.cydalin.powerselfie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.update.UpdateServer;
import com.cydalin.powerselfie.shadows.ShadowCameraDevice;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraScreenStart {

	@Test
	public void start() throws Exception {
		ShadowCameraDevice.addStandInCameras();
		// The start-up update check asks the update server's stand-in, which has this version.
		UpdateServer updates = UpdateServer.start(0, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
		Preferences.putString("update_url", updates.url());
		PhotoTakerActivity activity = Robolectric.buildActivity(PhotoTakerActivity.class).setup().get();
		SurfaceView cameraSurface = (SurfaceView) activity.findViewById(R.id.camera_surface);
		SurfaceHolder holder = cameraSurface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(cameraSurface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		for (int i = 0; i < 80; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		View screen = activity.findViewById(R.id.root_layout);
		View preview = activity.findViewById(R.id.preview_view);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLACK);
		Bitmap frame = activity.getPreviewBitmap(false);
		if (frame != null) {
			// Frames come as the sensor sees them: the back camera's are turned a quarter
			// clockwise, the front camera's a quarter the other way and mirrored.
			Matrix turn = new Matrix();
			turn.setRotate(CameraManager.isFrontCamera() ? 270 : 90);
			if (CameraManager.isFrontCamera()) {
				turn.postScale(-1, 1);
			}
			RectF turned = new RectF(0, 0, frame.getWidth(), frame.getHeight());
			turn.mapRect(turned);
			Matrix fit = new Matrix();
			fit.setRectToRect(turned, new RectF(preview.getLeft(), preview.getTop(), preview.getRight(),
					preview.getBottom()), Matrix.ScaleToFit.FILL);
			turn.postConcat(fit);
			canvas.drawBitmap(frame, turn, null);
		}
		// The views go on top, without the screen's black background and the preview surface.
		screen.setBackground(null);
		preview.setVisibility(View.INVISIBLE);
		screen.draw(canvas);

		File out = new File("target/camera-screen.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Camera screen: " + out.getAbsolutePath());
		updates.stop();
	}
}
