package com.cydalin.powerselfie.phototaker.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.cydalin.powerselfie.phototaker.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class ActivityHelper {
	private static ActivityHelper instance = null;

	/** The BaseActivity screens that are created and not yet destroyed. */
	static ArrayList activityStack = new ArrayList();

	/**
	 * Returns the free bytes on external storage, or -1 when it is not mounted. The product is
	 * taken in long: 1000 blocks of 4096 bytes gives 4,096,000.
	 */
	public static long getAvailableStorageBytes() {
		long committedBytes = -1;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(dir.getPath());
			long block = stat.getBlockSize();
			long available = stat.getAvailableBlocks();
			committedBytes = available * block;
		}
		return committedBytes;
	}

	/**
	 * Returns null for a null uri. File URIs give their decoded path, content URIs go through
	 * MediaUtils, and other schemes use the decoded path too.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		String path = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				path = MediaUtils.getImagePath(uri, context);
			} else {
				path = uri.getPath();
			}
		}
		return path;
	}

	/**
	 * The loop walks a copy so entries can be removed from activityStack during it. Only the exact
	 * class matches, not subclasses.
	 */
	public static void finishActivitiesOfClass(Class aClass) {
		ArrayList copiedStack = new ArrayList(activityStack);
		for (int i = copiedStack.size() - 1; i >= 0; i--) {
			Activity activity = (Activity) copiedStack.get(i);
			if (activity != null && activity.getClass() == aClass) {
				activityStack.remove(activity);
				activity.finish();
			}
		}
		copiedStack.clear();
	}
}
