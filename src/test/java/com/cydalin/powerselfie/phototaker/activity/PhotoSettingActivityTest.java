/*
 * Checks the settings screen: each row starts its screen or intent and logs an event, the rate row
 * builds a store chooser, and the update check runs against a local UpdateServer for newer, same,
 * unreachable and cancelled cases. A fresh activity is built per test. After each click the next
 * started intent is read from the shadow activity, and the event is checked through the last log
 * entry under its tag. Update results arrive later, so waitForDialog idles the main looper and
 * sleeps until a dialog of the wanted type shows.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.dialog.ConfirmDialog;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.powerselfie.phototaker.dialog.MessageDialog;
import com.cydalin.powerselfie.phototaker.share.ShareTasksActivity;
import com.cydalin.powerselfie.phototaker.update.UpdateServer;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSettingActivityTest {
	private PhotoSettingActivity activity;
	/**
	 * Set only by update tests; tearDown stops it if it is still running.
	 */
	private UpdateServer server;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(PhotoSettingActivity.class);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private Intent click(int id) {
		activity.findViewById(id).performClick();
		// Returns null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertLogged(String value) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		// Only the latest entry is compared, so this must be called right after the click it
		// checks.
		assertEquals("event Setting {Setting=" + value + "}", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void rowsReachTheirScreensAndLogTheirEvent() {
		assertEquals("V1.0", ((TextView) activity.findViewById(R.id.tv_setting_version_info)).getText().toString());
		// The screen-open event must appear among all entries logged under the tag.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(i -> i.msg.equals("event SettingAct null")));

		assertEquals(PhotoAboutActivity.class.getName(), click(R.id.rl_settting_about).getComponent().getClassName());
		assertLogged("about");
		assertEquals(PhotoShareSettingActivity.class.getName(),
				click(R.id.rl_setting_socail_network).getComponent().getClassName());
		assertLogged("social network");
		assertEquals(PhotoCameraSettingActivity.class.getName(),
				click(R.id.rl_setting_camera_setting).getComponent().getClassName());
		assertLogged("camera setting");
		assertEquals(ShareTasksActivity.class.getName(),
				click(R.id.rl_setting_upload_manager).getComponent().getClassName());
		assertLogged("upload manager");

		Intent chooser = click(R.id.rl_setting_tell_friend);
		// The tell-a-friend row starts a chooser that wraps the SEND intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.str_tell_friend_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		assertLogged("tell a friend");

		Intent page = click(R.id.rl_setting_sns);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.facebook.com/ExampleBrandPage", page.getDataString());
		assertLogged("sns");

		// Feedback starts no activity; it only logs its request.
		assertNull(click(R.id.rl_setting_feedback));
		assertEquals("feedback screen requested", ShadowLog.getLogsForTag("FeedbackManager").get(0).msg);
		assertLogged("feedback");

		activity.findViewById(R.id.iv_setting_back_title).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateOffersEveryStoreInAChooser() {
		// The rate row is expected to query this market intent; two resolvers are registered for
		// it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cydalin.powerselfie"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store("com.store.one"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store("com.store.two"));

		Intent chooser = click(R.id.rl_setting_rate_us);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The first store becomes the chooser's main intent and the rest go into the initial
		// intents.
		assertEquals("com.store.one", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals("com.store.two", ((Intent) others[0]).getPackage());
		// The event value has a no-break space between "give" and "5".
		assertLogged("give\u00a05 stars");
	}

	@Test
	public void rateGoesToTStoreWhenItIsInstalled() {
		PackageInfo tstore = new PackageInfo();
		tstore.packageName = "com.skt.skaf.A000Z00040";
		// With this package installed, the rate row sends COLLAB_ACTION to it instead of building
		// a chooser.
		shadowOf(activity.getPackageManager()).installPackage(tstore);

		Intent intent = click(R.id.rl_setting_rate_us);

		assertEquals("COLLAB_ACTION", intent.getAction());
		assertEquals("com.skt.skaf.A000Z00040", intent.getComponent().getPackageName());
	}

	@Test
	public void updateCheckOffersTheNewerVersion() throws Exception {
		// Port 0 lets the server pick a free port, and url() reports it. versionCode 2 is treated
		// as newer.
		server = UpdateServer.start(0, "{\"versionCode\":2,\"versionName\":\"1.1\",\"content\":\"Faster shutter\","
				+ "\"url\":\"http://127.0.0.1/app.apk\"}");
		Preferences.putString("update_url", server.url());

		activity.findViewById(R.id.rl_setting_update).performClick();
		// The loading dialog appears at once, before the check completes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

		Dialog dialog = waitForDialog(MessageDialog.class);
		assertEquals("Faster shutter", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
		assertLogged("update");
	}

	@Test
	public void updateCheckSaysAlreadyNewest() throws Exception {
		// versionCode 1 is treated as current, so a confirm dialog is expected instead of the
		// message.
		server = UpdateServer.start(0, "{\"versionCode\":1,\"versionName\":\"1.0\",\"content\":\"\"}");
		Preferences.putString("update_url", server.url());

		activity.findViewById(R.id.rl_setting_update).performClick();

		waitForDialog(ConfirmDialog.class);
	}

	@Test
	public void updateCheckWithServerDownShowsTheErrorToast() throws Exception {
		server = UpdateServer.start(0, "{}");
		Preferences.putString("update_url", server.url());
		// Stopping the server leaves the URL pointing at a closed port; clearing the field keeps
		// tearDown from stopping it again.
		server.stop();
		server = null;

		activity.findViewById(R.id.rl_setting_update).performClick();

		// Waits up to 500 rounds for any toast to appear.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(activity.getString(R.string.str_update_error), ShadowToast.getTextOfLatestToast());
		// The loading dialog stays the latest one but has been dismissed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelledUpdateCheckShowsNothing() throws Exception {
		server = UpdateServer.start(0, "{\"versionCode\":2,\"content\":\"x\"}");
		Preferences.putString("update_url", server.url());

		activity.findViewById(R.id.rl_setting_update).performClick();
		// After cancelling, no newer dialog may appear even after a second of real time and an
		// idle.
		ShadowDialog.getLatestDialog().cancel();

		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
	}

	/**
	 * Gives the resolver a package and an activity name so the chooser's intents can name their
	 * package.
	 */
	private static ResolveInfo store(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	private static Dialog waitForDialog(Class<? extends Dialog> type) throws InterruptedException {
		// Up to 500 rounds with a 20 ms sleep each, at least 10 s of real time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (type.isInstance(dialog) && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(20);
		}
		fail("no " + type.getSimpleName() + " shown");
		// Unreachable, since fail always throws.
		return null;
	}
}
