/*
 * Each call to check starts a new named thread. The thread reads the update URL, fetches and
 * parses the version file, compares its versionCode with the installed package's, and ends by
 * sending exactly one message to the handler. Any exception along the way, whether network, HTTP
 * status, JSON or package lookup, becomes the failure message. checkUpdate is only another name
 * for check.
 */
package com.cydalin.powerselfie.phototaker.update;

import android.content.Context;
import android.os.Handler;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version on a worker thread and posts the answer to the
 * handler: 4128 with an UpdateInfo when the server has a newer version than the installed one,
 * 4129 when the installed one is the newest, 4130 when the check failed. The server's address is
 * the setting "update_url" (R.string.update_url until it is set).
 */
public class UpdateChecker {
	private final Context context;
	private final Handler handler;

	public UpdateChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void checkUpdate() {
		check();
	}

	public void check() {
		new Thread("Update Check Thread") {
			@Override
			public void run() {
				try {
					// The stored setting wins; the string resource is read on every check and used
					// only when the setting is absent.
					UpdateInfo info = fetch(Preferences.getString("update_url",
							context.getString(R.string.update_url)));
					int installed = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					// Only a strictly greater code counts as newer; an equal or older server
					// version gives 4129.
					if (info.versionCode > installed) {
						handler.obtainMessage(4128, info).sendToTarget();
					} else {
						handler.sendEmptyMessage(4129);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4130);
				}
			}
		}.start();
	}

	/**
	 * Reads the version file, a JSON object with versionCode, versionName, content and url.
	 */
	private static UpdateInfo fetch(String address) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		// Both timeouts are 5000 ms, so an unreachable or silent server fails within seconds
		// instead of holding the thread.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			// Any status other than 200 becomes an IOException, which check reports as 4130.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies the whole response body into memory until read reports the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			UpdateInfo info = new UpdateInfo();
			// versionCode is required, because getInt throws without it; the other fields become
			// empty strings when they are missing.
			info.versionCode = json.getInt("versionCode");
			info.versionName = json.optString("versionName");
			info.content = json.optString("content");
			info.url = json.optString("url");
			return info;
		} finally {
			// Runs whether reading and parsing succeed or throw.
			conn.disconnect();
		}
	}
}
