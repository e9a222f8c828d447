/*
 * Lists share accounts and lets the user bind or unbind each one. Rows come from ShareListAdapter,
 * which reads the parallel prefKeys and titles arrays by position and tags each row with that
 * position. updateItemState uses the tag to refresh one visible row. Tapping an unbound row starts
 * the target's share flow with this activity as the ShareContent callback, whose onAuthorizeResult
 * stores the binding. Tapping a bound row asks the user to confirm logging out. A boolean
 * preference keyed by the target name records whether that target is bound.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.dialog.ChoiceDialog;
import com.cydalin.powerselfie.phototaker.dialog.OneClickShareDialog;
import com.cydalin.powerselfie.phototaker.dialog.DialogChoiceListener;
import com.cydalin.powerselfie.phototaker.share.ShareContent;
import com.cydalin.powerselfie.phototaker.share.friends.FriendsFileUtils;
import com.cydalin.powerselfie.phototaker.share.platform.ShareConstants;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTarget;
import com.cydalin.powerselfie.phototaker.share.platform.ShareTargetFactory;
import com.cydalin.powerselfie.phototaker.share.platform.ShareUtils;
import com.cydalin.common.ToastUtils;

import java.io.File;

public class PhotoShareSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ShareContent {
	private ListView listView;
	private RelativeLayout socialNetworkLayout;
	private Dialog dialog;
	/**
	 * Indexed in step with titles: position i in the list, in prefKeys and in titles always refers
	 * to the same target.
	 */
	String[] prefKeys = ShareConstants.names;
	String[] titles = ShareConstants.titles;
	ShareListAdapter adapter;
	String friendsFilePath;

	final void updateItemState(int i, boolean success) {

		// Finds the row by the Integer position tag the adapter sets. A row scrolled off screen is
		// null here and is redrawn later from preferences by the adapter.
		View row = listView.findViewWithTag(i);
		if (row != null) {
			TextView statusText = (TextView) row
					.findViewById(R.id.tv_item_powerselfie_share_status);
			ImageView icon = (ImageView) row
					.findViewById(R.id.iv_item_powerselfie_share_icon);
			if (success) {
				statusText
						.setText(R.string.str_power_selfie_item_bind_status_bind);
				icon.setImageResource(ShareUtils.getBoundIcon(prefKeys[i]));
			} else {
				statusText
						.setText(R.string.str_power_selfie_item_bind_status_unbind);
				icon.setImageResource(ShareUtils.getUnboundIcon(prefKeys[i]));
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	private void setupSocialButton() {
		socialNetworkLayout = (RelativeLayout) findViewById(R.id.rl_setting_socail_network);
		socialNetworkLayout.setOnClickListener(this);
	}

	private void setupList() {
		// back button
		findViewById(R.id.back_butn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_power_selfie_contact_right);
		adapter = new ShareListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onAuthorizeResult(int code, boolean success) {
		// The code picks the target. On success, the follow call runs on a new thread when the
		// follow_us preference is true, which is its default. The bound flag is then saved, and
		// that target's row, found through ShareUtils.indexOf, is refreshed.
		final ShareTarget shareHandler = ShareTargetFactory.getTargetById(this,
				code);
		if (success) {
			if (Preferences.getBoolean("follow_us", true)) {
				new Thread() {
					@Override
					public void run() {
						shareHandler.follow();
					};
				}.start();
			}
			Preferences.putBoolean(shareHandler.getName(), true);
			updateItemState(ShareUtils.indexOf(shareHandler.getName()),
					true);

		} else {
			ToastUtils.show(R.string.str_power_selfie_login_failed,
					Toast.LENGTH_SHORT);
		}
	}

	public boolean isDialogShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}

	public View getContentView() {
		return findViewById(R.id.ll_share_authorize_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_setting_socail_network:{
			// A second tap while the dialog is showing, or a tap while finishing, does nothing.
			// Dismissing the dialog refreshes the list so changes made in it appear.
			if (dialog != null && dialog.isShowing()) {
				break;
			}
			if (isFinishing()) {
				break;
			}
			dialog = new OneClickShareDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			});
			dialog.show();
		}
			break;
		case R.id.back_butn:{
			finish();
		}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_power_selfie_share_list);
		setupSocialButton();
		setupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity's own dialog and the current target's dialog are both closed here, after
		// super.onDestroy.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (adapter != null) {
			adapter = null;
		}
		if (shareHandler != null) {
			shareHandler.dismissDialog();
			shareHandler = null;
		}
	}

	/**
	 * Holds the target from the latest row tap. onKeyDown and onDestroy close its share dialog.
	 */
	ShareTarget shareHandler;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// An unbound target starts its authorize flow. A bound one asks for confirmation, with the
		// target's title filled into the logout message.
		final String prefKey = ShareConstants.names[position];
		shareHandler = ShareTargetFactory.getTargetByName(this,
				prefKeys[position]);
		final String socialNetWorkName = titles[position];
		if (!Preferences.getBoolean(prefKey, false)) {
			shareHandler.share(this, this);
		} else {
			ChoiceDialog dialog = new ChoiceDialog(this);
			dialog.setMessage(String.format(
					PhotoShareSettingActivity.this
							.getString(R.string.str_item_logout),
					socialNetWorkName));
			dialog.setPositiveText(R.string.confirm);
			dialog.setNegativeText(R.string.cancel);
			dialog.setOnChoiceListener(new DialogChoiceListener() {

				@Override
				public void onChoice(int which, Dialog dialog) {
					switch (which) {
					// Choice 0 logs out, deletes the target's friends file under
					// files/friends/<name>, removes the bound flag and redraws the row. Every
					// choice then closes the dialog.
					case 0: {
						shareHandler.logout();
						friendsFilePath = getFilesDir() + File.separator + "friends" + File.separator + shareHandler.getName();
						FriendsFileUtils.delete(friendsFilePath);
						Preferences.remove(prefKey);
						updateItemState(position, false);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// 注销。同时设置在分享列表中的SharedPrefences
					}
						break;

					default:
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the waiting progress view shows, closing the target's share
		// dialog if there is one. Otherwise default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.pb_share_authorize_waiting).getVisibility() != View.GONE) {
				if (shareHandler != null
						&& shareHandler.getShareDialog() != null) {
					shareHandler.getShareDialog().close();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

}
