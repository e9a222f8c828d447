/*
 * Robolectric tests of the share sheet that opens after a previewed shot is saved. setUp opens a
 * 320x240 shot, saves it through saveAndShare, and keeps the controller and its first image path.
 * Each test then clicks a sheet icon or button and reads what Robolectric's shadows recorded: the
 * next activity started for result, the latest toast, broadcasts with action
 * "notification_shared", or the tasks listed by ShareUtils.getTasks(). Every click is followed by
 * idle() before anything is read. The task list is read through a static call, so the one-click
 * tests compare it with a count taken just before the tap rather than with a fixed size.
 */
package com.cydalin.powerselfie.phototaker.share;

import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.bind;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.idle;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.openShot;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.quadrants;
import static com.cydalin.powerselfie.phototaker.activity.PreviewFixtures.saveAndShare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;
import com.cydalin.powerselfie.phototaker.dialog.OneClickShareDialog;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sns.api.model.ShareItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePopupControllerTest {
    private PhotoPreviewActivity activity;
    /**
     * The controller returned by saveAndShare; tests reach into its popupWindow and imagePaths
     * fields directly, so those fields must stay visible to this package.
     */
    private SharePopupController panel;
    /**
     * The saved photo's path, the first entry of imagePaths; share intents are checked against
     * Uri.fromFile of it and broadcasts against the string itself.
     */
    private String path;

    @Before
    public void setUp() throws Exception {
        // Written before openShot so the preview activity is created with this value already
        // stored.
        Preferences.putInt("water_mark", 0);
        activity = openShot(quadrants(320, 240));
        panel = saveAndShare(activity);
        path = (String) panel.imagePaths.get(0);
    }

    /**
     * The sheet's views live in the popup window's own view tree, not in the activity's layout, so
     * every lookup of a sheet view goes through this content view.
     */
    private View sheet() {
        return panel.popupWindow.getContentView();
    }

    /**
     * Clicks the child of the top_share_layout row whose tag equals the given string; the tags are
     * package names or pseudo-names such as "com.mail" and "com.tencent.mm.friends". equals is
     * called on the argument, so children without a tag are simply skipped. If no child matches,
     * an AssertionError names the tag, so a changed tag fails the test instead of quietly clicking
     * nothing.
     */
    private void tapIcon(String tag) {
        ViewGroup row = (ViewGroup) sheet().findViewById(R.id.top_share_layout);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (tag.equals(row.getChildAt(i).getTag())) {
                row.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no icon " + tag);
    }

    /**
     * Clicks a sheet view by id with performClick, which calls the click listener directly without
     * going through touch dispatch.
     */
    private void tap(int id) {
        sheet().findViewById(id).performClick();
        idle();
    }

    /** A finger tap at the middle of the view, dispatched to its window. */
    private static void fingerTap(View v) {
        // The location in the window plus half the size gives the centre in window coordinates,
        // which is what the root view's dispatch expects; a 100x40 view at (10, 200) is tapped at
        // (60, 220).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point go through the window's hit testing,
        // unlike performClick, so the tap reaches whatever view is on top at that spot.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Registers a PackageInfo carrying nothing but the name with the shadow package manager, so
     * lookups by that package name find it installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Intent of the next activity started for result; the shadow returns null when there is none,
     * so this then throws NullPointerException.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Resolves a string resource from the application, giving the text a toast with that id is
     * expected to show.
     */
    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Keeps, in send order, every broadcast the application sent with the given action, so get(0)
     * is the first such broadcast.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void sheetOpensWithIconsAndCancelCloses() {
        // Six icons are expected in the top row; cancel must hide the popup and start no activity
        // for result.
        assertTrue(panel.popupWindow.isShowing());
        assertEquals(6, ((ViewGroup) sheet().findViewById(R.id.top_share_layout)).getChildCount());
        tap(R.id.share_cancel_btn);
        assertFalse(panel.popupWindow.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void directShareSendsThePhotoToTheApp() {
        // Without this the same tap would get the not-installed toast, as the next test shows.
        install("com.whatsapp");
        tapIcon("com.whatsapp");
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The send intent targets the package directly and carries the saved file as a file Uri.
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The broadcast carries the same path string the sheet was opened with.
        assertEquals(path, broadcasts("notification_shared").get(0).getStringExtra("path"));
    }

    @Test
    public void directShareToMissingAppSaysNotInstalled() {
        // Nothing is installed for this tag, so the not-installed toast is expected and the sheet
        // stays open for another choice.
        tapIcon("com.instagram.android");
        assertEquals(toast(R.string.share_app_not_install), ShadowToast.getTextOfLatestToast());
        assertTrue(panel.popupWindow.isShowing());
    }

    @Test
    public void noNetworkKeepsTheSheetWithAToast() {
        // A null active network makes getActiveNetworkInfo() return null, the no-connection case;
        // the app is installed, so only the network check can produce this toast, and the sheet
        // stays up.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        install("com.whatsapp");
        tapIcon("com.whatsapp");
        assertEquals(toast(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(panel.popupWindow.isShowing());
    }

    @Test
    public void wechatNeedsWechatInstalled() {
        // "com.tencent.mm.friends" is a sheet tag, not a package; the next tests install
        // "com.tencent.mm" to get past this toast, so that is the package the check looks for.
        tapIcon("com.tencent.mm.friends");
        assertEquals(toast(R.string.share_app_not_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatRefusesAFileTooLarge() throws Exception {
        install("com.tencent.mm");
        // setLength pads the saved photo to 10 * 1024 * 1024 = 10,485,760 bytes while the package
        // is installed, so the size check is the one expected to fire.
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(10 * 1024 * 1024);
        file.close();
        tapIcon("com.tencent.mm.friends");
        assertEquals(toast(R.string.share_wechat_file_too_large), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatThatDoesNotAnswerTheSdkIsTooOld() {
        install("com.tencent.mm");
        // The installed package is only a bare PackageInfo, and for the "group" icon the test
        // expects the low-version toast instead of a share.
        tapIcon("com.tencent.mm.group");
        assertEquals(toast(R.string.share_wechat_low_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailAttachesThePhoto() {
        // The shadow resolves only intents matching this one, so the mail lookup must ask for
        // ACTION_SEND_MULTIPLE with type message/rfc822 for the registered Compose activity to be
        // found.
        Intent query = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, mail);
        tapIcon("com.mail");
        // The result is a chooser whose EXTRA_INTENT is the send intent, pinned to the found mail
        // package and carrying the photo as the first stream in a list.
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", send.getPackage());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(path)), streams.get(0));
    }

    @Test
    public void mailWithoutMailClientSaysSo() {
        // No resolver is registered for the mail query here, so the no-mail-client toast is
        // expected.
        tapIcon("com.mail");
        assertEquals(toast(R.string.share_setting_no_mail_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherSharesThroughTheChooser() throws Exception {
        tap(R.id.share_other_btn);
        Intent chooser = started();
        // Other sharing goes through ACTION_CHOOSER with the send intent inside, not to a fixed
        // package.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The broadcast is read only after the main looper's clock moves 200 ms on, so it may be
        // posted with a delay after the chooser starts, but no later than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(path, broadcasts("notification_shared").get(0).getStringExtra("path"));
    }

    @Test
    public void shareToSeveralOpensTheMultiShareScreen() {
        tap(R.id.share_to_multiple);
        // The multi-share screen is started with plain startActivity, not for result, and gets the
        // saved path in the "image_paths" string list.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareMultiActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringArrayListExtra("image_paths").get(0));
    }

    @Test
    public void oneClickQueuesATaskPerTargetAndTellsTheCamera() {
        // "one_click_selected" holds the chosen networks in List.toString form, here "[sina]", the
        // same form ShareMultiActivity is expected to write.
        bind("sina");
        Preferences.putString("one_click_selected", "[sina]");
        // The count before the tap is kept because the list may already hold tasks from earlier
        // tests.
        int before = ShareUtils.getTasks().size();
        tap(R.id.share_one_click_btn);
        List<ShareItem> tasks = ShareUtils.getTasks();
        assertEquals(before + 1, tasks.size());
        // The new task is the last one and targets "sina"; the broadcast must report success.
        assertEquals("sina", tasks.get(tasks.size() - 1).getTarget());
        assertTrue(broadcasts("notification_shared").get(0).getBooleanExtra("success", false));
    }

    @Test
    public void eachOneClickTapQueuesOneTaskPerNetwork() {
        // Two networks are chosen, so each tap must add exactly two tasks: pass 0 goes from N to N
        // + 2, pass 1 from N + 2 to N + 4, and so on.
        bind("sina");
        bind("twitter");
        Preferences.putString("one_click_selected", "[sina, twitter]");
        for (int tap = 0; tap < 3; tap++) {
            int before = ShareUtils.getTasks().size();
            // From the second pass on, the sheet is reopened by a touch on the activity's
            // share_btn, since the test expects the one-click tap to have closed it.
            if (tap > 0) {
                fingerTap(activity.findViewById(R.id.share_btn));
            }
            // The one-click button is hit through touch dispatch too, so a repeated tap counts
            // only if the reopened sheet is the one on screen.
            fingerTap(sheet().findViewById(R.id.share_one_click_btn));
            assertEquals(before + 2, ShareUtils.getTasks().size());
        }
    }

    @Test
    public void oneClickWithoutTargetsLetsTheUserPickThenShares() {
        bind("twitter");
        // With no stored choice the tap opens OneClickShareDialog and queues nothing until the
        // user confirms.
        Preferences.remove("one_click_selected");
        int before = ShareUtils.getTasks().size();
        tap(R.id.share_one_click_btn);
        OneClickShareDialog dialog = (OneClickShareDialog) ShadowDialog.getLatestDialog();
        assertEquals(before, ShareUtils.getTasks().size());
        ViewGroup list = (ViewGroup) dialog.findViewById(R.id.one_click_list);
        // The first row is the only bound network, "twitter", shown as a CheckBox.
        CheckBox box = (CheckBox) list.getChildAt(0);
        // The bound network's name, in the dialog's dark text on its white background.
        assertEquals(activity.getResources().getColor(R.color.dialog_text), box.getCurrentTextColor());
        box.setChecked(true);
        // Checking it and pressing OK queues one task, found at index before.
        dialog.findViewById(R.id.one_click_ok).performClick();
        idle();
        assertEquals("twitter", ShareUtils.getTasks().get(before).getTarget());
    }
}
