/*
 * Robolectric tests of the share-settings screen, which lists one row per network in
 * ShareConstants.names and shows each row's bind status. Each row is found inside the ListView by
 * a tag equal to its position, and the main looper is idled before every lookup. A click on an
 * unbound row opens a sign-in dialog, and the name entered there becomes the row's status. A click
 * on a bound row opens a ChoiceDialog; confirming it signs out, clears the preference flag,
 * deletes the friends file and resets the status. A bound row is one with the preference flag and
 * the SnsApi sign-in both present before the screen starts.
 */
package com.cydalin.powerselfie.phototaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.dialog.ChoiceDialog;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import sns.api.SnsApi;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareSettingActivityTest {

	/**
	 * Idles the main looper first so that adapter refreshes and layout queued there have run. It
	 * then returns the list child tagged with the position, or null if no such row is laid out.
	 */
	private static View row(PhotoShareSettingActivity activity, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.lv_power_selfie_contact_right)).findViewWithTag(position);
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.tv_item_powerselfie_share_status)).getText().toString();
	}

	@Test
	public void unboundRowSignsInAndShowsTheAccount() throws Exception {
		PhotoShareSettingActivity activity = Robolectric.setupActivity(PhotoShareSettingActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_power_selfie_contact_right);
		// The adapter holds exactly one row per entry in ShareConstants.names.
		assertEquals(ShareConstants.names.length, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.str_power_selfie_item_bind_status_unbind), status(row(activity, 0)));

		// The row view, its position 0 and id 0 are passed, as a real tap on the first row would
		// pass them.
		list.performItemClick(row(activity, 0), 0, 0);
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(signIn).getView()).setText("alice");
		// The positive button submits the name typed into the dialog's EditText. Idling afterwards
		// lets any main-looper work it queued run before the checks.
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A sign-in stores true under the network's own name. The next test presets this same key
		// to make the row start out bound.
		assertTrue(Preferences.getBoolean(ShareConstants.names[0], false));
		assertEquals("alice", status(row(activity, 0)));
	}

	@Test
	public void boundRowLogsOutAfterConfirming() throws Exception {
		// All three pieces of bound state are created before setup, because the screen reads them
		// when it starts. The empty file under filesDir/friends/<name> is there to show that
		// logging out deletes it.
		String name = ShareConstants.names[0];
		SnsApi api = new SnsApi(RuntimeEnvironment.getApplication(), name);
		api.signIn("bob");
		Preferences.putBoolean(name, true);
		File friends = new File(RuntimeEnvironment.getApplication().getFilesDir(), "friends/" + name);
		friends.getParentFile().mkdirs();
		friends.createNewFile();
		PhotoShareSettingActivity activity = Robolectric.setupActivity(PhotoShareSettingActivity.class);
		assertEquals("bob", status(row(activity, 0)));

		ListView list = (ListView) activity.findViewById(R.id.lv_power_selfie_contact_right);
		list.performItemClick(row(activity, 0), 0, 0);
		// A bound row opens a ChoiceDialog rather than the AlertDialog shown for sign-in; its
		// positive view confirms the logout.
		ChoiceDialog choice = (ChoiceDialog) ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.choice_positive).performClick();

		assertFalse(api.isSignedIn());
		assertFalse(Preferences.getBoolean(name, false));
		assertFalse(friends.exists());
		assertEquals(activity.getString(R.string.str_power_selfie_item_bind_status_unbind), status(row(activity, 0)));
	}

	@Test
	public void rowUpdateFindsTheRowByItsPosition() {
		PhotoShareSettingActivity activity = Robolectric.setupActivity(PhotoShareSettingActivity.class);
		// The row is taken before the update. The assertion therefore shows that updateItemState
		// changes the existing view, located by its position tag, in place.
		View row = row(activity, 1);

		activity.updateItemState(1, true);

		assertEquals(activity.getString(R.string.str_power_selfie_item_bind_status_bind), status(row));
	}

	@Test
	public void backLeavesTheScreen() {
		PhotoShareSettingActivity activity = Robolectric.setupActivity(PhotoShareSettingActivity.class);

		// A full press, down then up, goes through dispatchKeyEvent so that the activity's normal
		// back handling runs.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
	}
}
