/*
 * Shows an about screen with the app's version name prefixed with "V"; the back image closes it.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;

public class PhotoAboutActivity extends BaseActivity{
	private ImageView backButton;
	private TextView versionText;
	/**
	 * Returns an empty string if the package lookup fails, so the text then reads just "V".
	 */
	private String getVersionName() {
		String version = "";
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		backButton = (ImageView)findViewById(R.id.back_butn);
		versionText = (TextView)findViewById(R.id.version_text);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionText.setText("V" + getVersionName());
	}

}
