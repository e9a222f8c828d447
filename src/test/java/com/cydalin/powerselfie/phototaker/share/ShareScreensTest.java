package com.cydalin.powerselfie.phototaker.share;

import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.await;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.bind;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.idle;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.quadrants;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.simulateLocation;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.share.location.LocationFinder;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import sns.api.SnsApi;
import sns.api.model.ShareItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreensTest {

    /**
     * Builds the intent with the paths as an ArrayList<String> extra and takes the activity
     * through Robolectric's setup, so it is created, started and resumed before use.
     */
    private static ShareMultiActivity openMulti(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareMultiActivity.class)
                .putStringArrayListExtra("image_paths", new ArrayList<String>(Arrays.asList(paths)));
        return Robolectric.buildActivity(ShareMultiActivity.class, intent).setup().get();
    }

    /**
     * Clicks a row of share_snslist by position, with no row view and the position as id; the
     * asserts here show 0 is "sina", 2 "tencent" and 6 "twitter", consistent with the order sina,
     * qzone, tencent, renren, douban, facebook, twitter.
     */
    private static void pick(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.share_snslist);
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void multiShareQueuesOneTaskPerPhotoAndNetwork() throws Exception {
        bind("sina");
        bind("twitter");
        String a = write(quadrants(64, 48), "a.jpg");
        String b = write(quadrants(64, 48), "b.jpg");
        ShareMultiActivity activity = openMulti(a, b);
        int before = ShareUtils.getTasks().size();
        pick(activity, 0);
        pick(activity, 6);
        activity.findViewById(R.id.share_send_butn).performClick();
        // Only tasks added by this send are kept; two photos times two networks gives 4.
        List<ShareItem> tasks = ShareUtils.getTasks().subList(before, ShareUtils.getTasks().size());
        assertEquals(4, tasks.size());
        // The expected order is by network, then photo: a-sina, b-sina, a-twitter, b-twitter, so
        // index 1 holds b and index 3 targets "twitter".
        assertEquals(b, tasks.get(1).getImagePath());
        assertEquals("twitter", tasks.get(3).getTarget());
        // The picks are also stored as the one-click choice, and the screen finishes after
        // sending.
        assertEquals("[sina, twitter]", Preferences.getString("one_click_selected", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiShareSignsInAnUnboundNetwork() throws Exception {
        ShareMultiActivity activity = openMulti(write(quadrants(64, 48), "c.jpg"));
        // "tencent" was never bound, so picking it opens a sign-in AlertDialog whose view is an
        // EditText. Entering "bob" and pressing OK should store the name through SnsApi, set the
        // "tencent" preference and select the network.
        pick(activity, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Preferences.getBoolean("tencent", false));
        assertEquals("bob", new SnsApi(activity, "tencent").getUserName());
        assertTrue(activity.selectedTargets.contains("tencent"));
    }

    @Test
    public void uploadManagerListsTasksWithTheirState() throws Exception {
        bind("douban");
        new SnsApi(RuntimeEnvironment.getApplication(), "renren").signOut();
        String photo = write(quadrants(64, 48), "d.jpg");
        final ShareItem ok = new ShareItem(photo, "douban", "", "", "", "", "1");
        final ShareItem refused = new ShareItem(photo, "renren", "", "", "", "", "1");
        ShareUtils.startShare(Arrays.asList(ok, refused), RuntimeEnvironment.getApplication());
        // Only refused is awaited; ok comes first in the list, and its state is read right after.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return refused.getState() == ShareItem.STATE_FAILED;
            }
        });
        assertEquals(ShareItem.STATE_SUCCESS, ok.getState());
        ShareTasksActivity tasks = Robolectric.setupActivity(ShareTasksActivity.class);
        ListView list = (ListView) tasks.findViewById(R.id.upload_list);
        // The screen lists every task ShareUtils holds, with the two added here last and in list
        // order: n - 2 is ok with share_success and n - 1 is refused with share_fail in
        // android.R.id.text2.
        int n = list.getAdapter().getCount();
        assertEquals(ShareUtils.getTasks().size(), n);
        TextView last = (TextView) list.getAdapter().getView(n - 1, null, list).findViewById(android.R.id.text2);
        assertEquals(tasks.getString(R.string.share_fail), last.getText().toString());
        TextView first = (TextView) list.getAdapter().getView(n - 2, null, list).findViewById(android.R.id.text2);
        assertEquals(tasks.getString(R.string.share_success), first.getText().toString());
    }

    @Test
    public void locationChoiceListsNearbyPlacesAndReturnsOne() throws Exception {
        // Against the PlaceApi table, Central Station is about 34 m away, Corner Coffee House
        // about 52 m and City Library about 140 m, so Central Station is expected first.
        simulateLocation(39.9045, 116.4075);

        ShareMultiActivity share = openMulti(write(quadrants(64, 48), "e.jpg"));
        share.findViewById(R.id.share_location).performClick();
        // The location button starts LocationFinder for result, and the same intent builds the
        // finder, so it sees the extras the share screen sent.
        Intent pickPlace = shadowOf(share).getNextStartedActivityForResult().intent;
        final LocationFinder finder = Robolectric.buildActivity(LocationFinder.class, pickPlace).setup().get();
        final ListView places = (ListView) finder.findViewById(R.id.location_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return places.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Central Station", places.getAdapter().getItem(0).toString());
        ((EditText) finder.findViewById(R.id.location_search_edit)).setText("library");
        finder.findViewById(R.id.location_search_btn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return places.getAdapter().getCount() == 1;
            }
        });
        // Clicking that row sets the finder's result with the name in "location"; handing it back
        // through receiveResult shows it in share_location_text.
        places.performItemClick(null, 0, 0);
        Intent result = shadowOf(finder).getResultIntent();
        assertEquals("City Library", result.getStringExtra("location"));
        shadowOf(share).receiveResult(pickPlace, Activity.RESULT_OK, result);
        assertEquals("City Library", ((TextView) share.findViewById(R.id.share_location_text)).getText().toString());
    }
}
