/*
 * Runs PhotoPreviewActivity's save and render steps on the handler's thread, choosing the step by
 * msg.what. The save steps manage the one loadingDialog the activity holds, so each case closes
 * and nulls any open dialog before it shows another or finishes. After a save, the activity's
 * savedImagePath decides the outcome: a path means success and null means failure. The activity's
 * saving, processing and shareAfterSave flags are read and cleared here, and one further message
 * tags a saved file with coordinates.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.cydalin.powerselfie.common.LocationTagThread;
import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.phototaker.capturemodule.ImageProcessManager;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.common.ToastUtils;

import java.util.Map;

class PhotoPreviewHandler extends Handler {
    final PhotoPreviewActivity activity;

    PhotoPreviewHandler(PhotoPreviewActivity a) {
        activity = a;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            activity.savePhoto();
            break;
        case 1002:{ // saving started

            // Closing any earlier dialog first means at most one loading dialog stays referenced,
            // and an activity that is finishing gets no new one.
            if (activity.loadingDialog != null) {
                activity.loadingDialog.close();
                activity.loadingDialog = null;
            }
            if (!activity.isFinishing()) {
                activity.loadingDialog = new LoadingDialog(activity);
                activity.loadingDialog.showLoading(false, false);
            }
        }
            break;
        case 1003:{
            if (activity.loadingDialog != null) {
                activity.loadingDialog.close();
                activity.loadingDialog = null;
            }
            // Rendering happens only once the photo editor exists, and if processing is still
            // running its progress view is shown again.
            if (activity.photoEditor != null) {
                activity.photoEditor.render();
                if (activity.processing) {
                    activity.progressView.setVisibility(View.VISIBLE);
                    activity.showProcessingProgress();
                }

            }

        }
            break;
        case 1001:{ // saving finished
            activity.saving = false;
            if (activity.loadingDialog != null) {
                activity.loadingDialog.close();
                activity.loadingDialog = null;
            }
            // A null path means the save failed, which shows a toast and still closes the screen.
            // With a path, the share flag is cleared before the panel shows, so the next save
            // finishes the screen as usual.
            if (activity.savedImagePath != null) {
                activity.onImageSaved(activity.savedImagePath);
                if (Preferences.getBoolean("save_photo_location", false)) {
                    LocationTagThread tager = new LocationTagThread(activity,
                            activity.savedImagePath, activity.location);
                    tager.start();
                }
                if (activity.shareAfterSave) {
                    activity.shareAfterSave = false;
                    activity.sharePanel.setImagePath(activity.savedImagePath);
                    activity.sharePanel.showAtGravity(Gravity.BOTTOM);
                } else {
                    activity.finish();
                }
            } else {
                ToastUtils.show("save failed", 2000);
                activity.finish();
            }
        }
            break;
        case 1004:{ // saved for sharing
            // Unlike the case above, this neither closes the loading dialog nor finishes the
            // activity, and saving is cleared even when no path was set.
            if (activity.savedImagePath != null) {
                activity.onImageSaved(activity.savedImagePath);
                if (Preferences.getBoolean("save_photo_location", false)) {
                    LocationTagThread tager = new LocationTagThread(activity,
                            activity.savedImagePath, activity.location);
                    tager.start();
                }

            }
            activity.saving = false;
        }
            break;
            case 12001: {
                // msg.obj must be a map holding imagePath plus Double longitude and latitude
                // values. A missing coordinate fails when it is unboxed to double.
                Map<String, Object> mapTemp = (Map<String, Object>)msg.obj;
                String sPathName = (String) mapTemp.get("imagePath");
                double dLongitude = (Double)mapTemp.get("longitude");
                double dLatitude = (Double)mapTemp.get("latitude");
                ImageProcessManager.tagLocation(sPathName, 0,dLongitude,dLatitude);
                break;
            }
            default:
        }
    }
}
