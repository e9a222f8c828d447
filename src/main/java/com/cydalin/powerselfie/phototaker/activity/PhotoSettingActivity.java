/*
 * Builds the settings screen. onCreate binds every row to one click listener, and onClick opens
 * the rating, sharing, about, social page, camera, share-account, feedback and upload-manager
 * screens, logging each tap to Analytics. The update row shows a cancellable loading dialog and
 * starts an update check that reports back through messageHandler, which closes that dialog and
 * shows the result. Cancelling sets skipNextMessage, so the one result that follows is dropped.
 * The version label comes from the package's own version name.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.feedback.FeedbackManager;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.analytics.Analytics;
import com.cydalin.powerselfie.phototaker.dialog.ConfirmDialog;
import com.cydalin.powerselfie.phototaker.dialog.DialogCallback;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.powerselfie.phototaker.dialog.MessageDialog;
import com.cydalin.powerselfie.phototaker.share.ShareTasksActivity;
import com.cydalin.powerselfie.phototaker.update.UpdateChecker;
import com.cydalin.powerselfie.phototaker.update.UpdateInfo;
import com.cydalin.common.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private RelativeLayout rateLayout;
	private RelativeLayout tellFriendLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout snsLayout;
	private RelativeLayout updateLayout;
	private RelativeLayout cameraSettingLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout uploadManagerLayout;
	private RelativeLayout socialNetworkLayout;
	private ImageView backButton;
	/**
	 * Shared between the click that opens it and messageHandler, which closes and clears it when a
	 * result arrives.
	 */
	LoadingDialog loadingDialog;
	/**
	 * Set by the loading dialog's cancel callback and consumed by the very next message handled,
	 * whatever its code.
	 */
	boolean skipNextMessage = false;
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// the update check was cancelled by the user, ignore its result
			if (skipNextMessage) {
				// Clearing the flag here drops only one message. Any later message would still
				// close the dialog and be shown.
				skipNextMessage = false;
				return;
			}
			// Every message that is not skipped closes the loading dialog first, including one
			// with an unknown code.
			if (loadingDialog != null) {
				loadingDialog.close();
				loadingDialog = null;
			}
			switch (msg.what) {
			case 4128: { // a newer version is available
				// A dialog is built only while the activity is not finishing, and the update info
				// supplies its message text.
				if (msg.obj != null && msg.obj instanceof UpdateInfo
						&& !isFinishing()) {
					UpdateInfo info = (UpdateInfo) msg.obj;
					MessageDialog dialog=new MessageDialog(
							PhotoSettingActivity.this, R.style.cs_dialog,info);
					dialog.setMessage(info.content);
					dialog.show();
				}
			}
				break;
			case 4129: { // already the newest version
				if (!isFinishing()) {
					ConfirmDialog dialog = new ConfirmDialog(
							PhotoSettingActivity.this, R.style.cs_dialog);
					dialog.setMessage(R.string.str_version_already_updated);
					dialog.show();
				}
			}

				break;
			case 4130: // the update check failed
				ToastUtils.show(R.string.str_update_error, Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns the installed package's version name. If the lookup fails it returns an empty
	 * string, so the label reads just V.
	 */
	private String getVersionName() {
		String versionName = "";
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Opens a store page for this app. If one particular store app is installed, it is launched
	 * directly with its own action and extras. Otherwise each activity that can view the market
	 * URI gets its own package-targeted intent, and a chooser offers them all. If no activity
	 * matches, nothing starts.
	 */
	private void rateApp() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.cydalin.powerselfie"));
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo("com.skt.skaf.A000Z00040", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
		    Intent intentT = new Intent();
		    intentT.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    intentT.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
		    intentT.setAction("COLLAB_ACTION");
		    intentT.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000323132/0".getBytes());
		    intentT.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
		    startActivity(intentT);
		} else {
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// The size check guarantees that remove(0) below has an element. For example, with
			// three matching stores the first becomes the chooser's main intent and the other two
			// go in EXTRA_INITIAL_INTENTS.
			if (resInfo.size() > 0) {
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;

					Intent targeIntent = new Intent(Intent.ACTION_VIEW);
					targeIntent.setData(Uri.parse("market://details?id=com.cydalin.powerselfie"));
					targeIntent.setPackage(packageName);
					targetedShareIntents.add(targeIntent);
				}

				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0),
						getString(R.string.str_choose_store));
				if (chooserIntent != null) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents.toArray(new Parcelable[] {}));
				}
				startActivity(chooserIntent);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_setting_rate_us: {
			rateApp();
			Analytics.logEventKeyValue("Setting","Setting", "give\u00a05 stars");
		}
			break;
		case R.id.rl_setting_tell_friend: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_tell_friend_share_app));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_tell_friend_share_text));
			startActivity(Intent.createChooser(sendIntent, getTitle()));
			Analytics.logEventKeyValue("Setting","Setting", "tell a friend");
		}
			break;
		case R.id.rl_settting_about: {
			Intent aboutIntent = new Intent(this, PhotoAboutActivity.class);
			startActivity(aboutIntent);
			Analytics.logEventKeyValue("Setting","Setting", "about");
		}
			break;
		case R.id.rl_setting_sns:{
			Analytics.logEventKeyValue("Setting","Setting", "sns");
			Intent fbIntent = new Intent();
			Locale local = getResources().getConfiguration().locale;
			// The country code is lowercased and checked for cn or tw. Those locales get the Weibo
			// page and all others get the Facebook page.
			if (local.getCountry().toLowerCase().contains("cn")|| local.getCountry().toLowerCase().contains("tw")) {
				fbIntent.setData(Uri.parse("http://weibo.com/examplebrand"));
			}else{
				fbIntent.setData(Uri.parse("https://www.facebook.com/ExampleBrandPage"));
			}
			fbIntent.setAction("android.intent.action.VIEW");
			startActivity(fbIntent);
		}
			break;
		case R.id.rl_setting_update: {
			Analytics.logEventKeyValue("Setting","Setting", "update");

			loadingDialog = new LoadingDialog(this);
			loadingDialog.showLoading(true, true, new DialogCallback() {

				@Override
				public boolean onCancel() {
					// Cancelling does not stop the update check: its message still arrives and
					// messageHandler drops it.
					skipNextMessage = true;
					return true;
				}
			});
			// The result arrives later through messageHandler, which closes loadingDialog.
			UpdateChecker checker = new UpdateChecker(this, messageHandler);
			checker.checkUpdate();
		}
			break;
		case R.id.rl_setting_socail_network:{
			Intent shareIntent= new Intent(this,PhotoShareSettingActivity.class);
			startActivity(shareIntent);
			Analytics.logEventKeyValue("Setting","Setting", "social network");
		}
			break;
		case R.id.rl_setting_camera_setting:{
			Intent intent=new Intent(this, PhotoCameraSettingActivity.class);
			startActivity(intent);
			Analytics.logEventKeyValue("Setting", "Setting","camera setting");
		}
			break;
		case R.id.rl_setting_feedback:{
			// Feedback logs two analytics events: a parameter event before the feedback screen
			// opens and the usual Setting key-value event after it.
			Analytics.logEventParam("FeedBackAct", "setting");
			FeedbackManager.getInstance(this).startFeedbackActivity();
			Analytics.logEventKeyValue("Setting","Setting", "feedback");
		}
			break;
		case R.id.rl_setting_upload_manager:{
			Intent intent=new Intent(this, ShareTasksActivity.class);
			startActivity(intent);
			Analytics.logEventKeyValue("Setting","Setting", "upload manager");
		}
			break;
		case R.id.iv_setting_back_title:{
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
		setContentView(R.layout.activity_power_selfie_setting);
		Analytics.logEvent("SettingAct");
		// The rows and the back button all use this activity as their listener, and onClick tells
		// them apart by view id. A new row needs both a listener here and a case in onClick.
		cameraSettingLayout = (RelativeLayout) findViewById(R.id.rl_setting_camera_setting);
		socialNetworkLayout=(RelativeLayout) findViewById(R.id.rl_setting_socail_network);
		uploadManagerLayout = (RelativeLayout) findViewById(R.id.rl_setting_upload_manager);
		rateLayout = (RelativeLayout) findViewById(R.id.rl_setting_rate_us);
		tellFriendLayout = (RelativeLayout) findViewById(R.id.rl_setting_tell_friend);
		snsLayout = (RelativeLayout) findViewById(R.id.rl_setting_sns);
		feedbackLayout = (RelativeLayout) findViewById(R.id.rl_setting_feedback);
		aboutLayout = (RelativeLayout) findViewById(R.id.rl_settting_about);
		updateLayout = (RelativeLayout) findViewById(R.id.rl_setting_update);
		backButton = (ImageView) findViewById(R.id.iv_setting_back_title);
		cameraSettingLayout.setOnClickListener(this);
		socialNetworkLayout.setOnClickListener(this);
		uploadManagerLayout.setOnClickListener(this);
		rateLayout.setOnClickListener(this);
		tellFriendLayout.setOnClickListener(this);
		snsLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		TextView versionTextView = (TextView) findViewById(R.id.tv_setting_version_info);
		// If getVersionName fails, the label falls back to V with nothing after it.
		versionTextView.setText("V" + getVersionName());
	}

}
