/*
 * Keeps a static upload queue. startShare adds each item to tasks and hands its upload to one
 * background thread, so uploads run one after another in the order they were queued. tasks is
 * guarded by its own lock, and getTasks returns a copy; nothing here ever removes items from it.
 * The icon arrays are indexed by the code that indexOf gives, so they must keep
 * ShareConstants.names' order.
 */
package com.cydalin.powerselfie.phototaker.share.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydalin.powerselfie.R;

import sns.api.SnsApi;
import sns.api.model.ShareItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Share helpers: the network state, each target's icons, and the upload queue behind one-click and
 * multi-network sharing (its tasks are what the upload manager lists).
 */
public class ShareUtils {
    private static final int[] boundIcons = { R.drawable.sns_logo_sina, R.drawable.sns_logo_qzone,
            R.drawable.sns_logo_tencent, R.drawable.sns_logo_renren, R.drawable.sns_logo_douban,
            R.drawable.sns_logo_facebook, R.drawable.sns_logo_twitter };
    private static final int[] unboundIcons = { R.drawable.sns_logo_sina_d, R.drawable.sns_logo_qzone_d,
            R.drawable.sns_logo_tencent_d, R.drawable.sns_logo_renren_d, R.drawable.sns_logo_douban_d,
            R.drawable.sns_logo_facebook_d, R.drawable.sns_logo_twitter_d };

    private static final List<ShareItem> tasks = new ArrayList<ShareItem>();
    /**
     * One worker thread for the whole process, shared by every startShare call; it is never shut
     * down here.
     */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    /** 0 without a connection, else the connected network's type + 1. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Adding 1 keeps 0 free for "no connection": ConnectivityManager.TYPE_MOBILE (0) gives 1
        // and TYPE_WIFI (1) gives 2.
        return info.getType() + 1;
    }

    /**
     * Queues the items for upload, one at a time in the background; each item's state tells how
     * it went. Returns false when there is nothing to share.
     */
    public static boolean startShare(List items, Context context) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        // Queued jobs keep the application context rather than the caller's, so a pending upload
        // does not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        for (Object o : items) {
            // items is a raw List. An element that is not a ShareItem throws ClassCastException
            // here, after the earlier items are already queued.
            final ShareItem item = (ShareItem) o;
            synchronized (tasks) {
                tasks.add(item);
            }
            uploader.execute(new Runnable() {
                @Override
                public void run() {
                    // Each upload makes its own SnsApi client for the item's target name.
                    new SnsApi(appContext, item.getTarget()).upload(item);
                }
            });
        }
        return true;
    }

    /** The queued share tasks, oldest first. */
    public static List<ShareItem> getTasks() {
        synchronized (tasks) {
            return new ArrayList<ShareItem>(tasks);
        }
    }

    /** Position of a target in ShareConstants.names, -1 if unknown. */
    public static int indexOf(String name) {
        return Arrays.asList(ShareConstants.names).indexOf(name);
    }

    public static int getBoundIcon(String name) {
        // An unknown name gives index -1 and so an ArrayIndexOutOfBoundsException; the same holds
        // for getUnboundIcon.
        return boundIcons[indexOf(name)];
    }

    /** Same as getBoundIcon: the target's logo. */
    public static int getIconRes(String name) {
        return getBoundIcon(name);
    }

    public static int getUnboundIcon(String name) {
        return unboundIcons[indexOf(name)];
    }
}
