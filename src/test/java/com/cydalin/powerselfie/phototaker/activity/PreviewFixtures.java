/*
 * Static helpers shared by the photo preview and sharing tests. They build a four-colour JPEG,
 * write it to the cache dir, and open PhotoPreviewActivity either with an intent alone or with a
 * captured item in pendingItem, as the camera screen does. Background work on that screen reports
 * back on the main looper, so await idles the looper between short real sleeps until a condition
 * holds. saveAndShare combines a click on the share button with such a wait. The helpers can also
 * grant location permission with a GPS fix, and bind a network by setting both its preference flag
 * and its SnsApi sign-in.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cydalin.powerselfie.phototaker.capturemodule.PreviewItems;
import com.cydalin.powerselfie.phototaker.share.SharePopupController;
import com.cydalin.powerselfie.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sns.api.SnsApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Test fixtures for the photo preview screen and its sharing: photos, opening the screen, waiting for its
 * background work, a GPS fix, bound social networks.
 */
public class PreviewFixtures {
    /** A w×h JPEG: top-left red, top-right green, bottom-left blue, bottom-right yellow. */
    public static byte[] quadrants(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // Cell i sits at column i%2 and row i/2. For example i=2, blue, covers x from 0 to w/2
            // and y from h/2 to h. Multiplying before dividing puts an odd-sized remainder in the
            // right or bottom half.
            c.drawRect((i % 2) * w / 2, (i / 2) * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 is lossy, so decoded colours are close to the pure quadrant colours
        // but not exact, mostly near the borders.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static String write(byte[] jpeg, String name) throws IOException {
        // The file goes in the app's cache dir under the given name, and an existing file of that
        // name is replaced.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        return file.getPath();
    }

    /** Opens the preview as the camera does: the shot in pendingItem, its path in "imagePaths". */
    public static PhotoPreviewActivity openShot(byte[] jpeg) throws IOException {
        // PreviewItems.captured creates the pending item from the JPEG bytes, and the path the
        // screen receives is that item's own source path.
        PhotoPreviewActivity.pendingItem = PreviewItems.captured(RuntimeEnvironment.getApplication(), jpeg);
        return open(PhotoPreviewActivity.pendingItem.getSourcePath());
    }

    public static PhotoPreviewActivity open(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class);
        intent.putStringArrayListExtra("imagePaths", new ArrayList<String>(Arrays.asList(paths)));
        // setup() takes the activity through create, start and resume. Idling afterwards runs
        // whatever those steps queued on the main looper.
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts to it), at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, or 10 s. The condition is checked once more for the
        // assertion, so it is called one more time than the loop ran.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Saves as the share button does and waits for the share sheet; returns it. */
    public static SharePopupController saveAndShare(final PhotoPreviewActivity activity) throws Exception {
        activity.findViewById(com.cydalin.powerselfie.R.id.share_btn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The save is over once savedImagePath is set and shareAfterSave has been cleared.
                return activity.savedImagePath != null && !activity.shareAfterSave;
            }
        });
        return activity.sharePanel;
    }

    public static String savedPath(PhotoPreviewActivity activity) {
        return activity.savedImagePath;
    }

    /** The phone's GPS, with the location permission granted, reports a fix at latitude, longitude. */
    public static void simulateLocation(double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted before the fix is sent, so the screen is able to read the
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The social network is bound: marked in the preferences and signed in as alice. */
    public static void bind(String name) {
        // Binding sets the same two pieces of state that the share-settings screen reads to decide
        // whether a row is bound.
        Preferences.putBoolean(name, true);
        new SnsApi(RuntimeEnvironment.getApplication(), name).signIn("alice");
    }
}
