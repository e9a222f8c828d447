package sns.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import sns.api.model.ShareItem;

import java.io.File;

/**
 * Stand-in for the social-network SDK client (sign-in, follow and photo upload for one platform:
 * sina, qzone, tencent, renren, douban, facebook, twitter), which no registry serves and whose
 * services can't be reached here. No network: a sign-in keeps the account name it is given in the
 * app's private preferences file "sns_api", and an upload's result is computed from the task it
 * is given (signed in, the file exists, is not empty and not larger than the platform allows).
 */
public class SnsApi {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_SIGNED_IN = 1;
    public static final int RESULT_NO_FILE = 2;
    public static final int RESULT_FILE_TOO_LARGE = 3;

    /** Largest photo a platform accepts. */
    public static final long MAX_UPLOAD_BYTES = 5L * 1024 * 1024;

    private static final String TAG = "SnsApi";

    private final SharedPreferences store;
    private final String platform;

    public SnsApi(Context context, String platform) {
        this.store = context.getApplicationContext().getSharedPreferences("sns_api", Context.MODE_PRIVATE);
        this.platform = platform;
    }

    /** Signs in under the given account name; an empty name is refused. */
    public boolean signIn(String userName) {
        if (userName == null || userName.trim().length() == 0) {
            Log.i(TAG, platform + ": sign-in refused");
            return false;
        }
        store.edit().putString(platform + ".user", userName.trim()).apply();
        Log.i(TAG, platform + ": signed in as " + userName.trim());
        return true;
    }

    public boolean isSignedIn() {
        return getUserName() != null;
    }

    public String getUserName() {
        return store.getString(platform + ".user", null);
    }

    public void signOut() {
        store.edit().remove(platform + ".user").remove(platform + ".follows").apply();
        Log.i(TAG, platform + ": signed out");
    }

    /** Follows the app's own account; only a signed-in user can. */
    public boolean follow() {
        if (!isSignedIn()) {
            return false;
        }
        store.edit().putBoolean(platform + ".follows", true).apply();
        return true;
    }

    /**
     * Uploads one task's photo and reports the result on the task's state, also returning the
     * result code.
     */
    public int upload(ShareItem item) {
        item.setState(ShareItem.STATE_UPLOADING);
        File file = new File(item.getImagePath());
        int result;
        if (!isSignedIn()) {
            result = RESULT_NOT_SIGNED_IN;
        } else if (!file.isFile() || file.length() == 0) {
            result = RESULT_NO_FILE;
        } else if (file.length() > MAX_UPLOAD_BYTES) {
            result = RESULT_FILE_TOO_LARGE;
        } else {
            result = RESULT_OK;
        }
        item.setState(result == RESULT_OK ? ShareItem.STATE_SUCCESS : ShareItem.STATE_FAILED);
        Log.i(TAG, platform + ": upload " + item.getImagePath() + " -> " + result);
        return result;
    }
}
