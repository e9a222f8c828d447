/*
 * Takes one photo, or a collage's paths, from the camera through editing, saving and sharing.
 * Edits go to a PhotoRenderer and their settings to Preferences, so they persist across openings.
 * Saving spans threads: savePhoto starts the renderer's export, the worker reports through
 * onComplete, and onSaveResult posts message 1001 so the rest of the flow runs in the handler on
 * the main thread. A snapshot taken after each save lets share reuse the saved file until the
 * photo is edited again.
 */
package com.cydalin.powerselfie.phototaker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cydalin.common.ToastUtils;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.capturemodule.ImageItem;
import com.cydalin.powerselfie.phototaker.collage.ExportCallback;
import com.cydalin.powerselfie.phototaker.collage.MultiGridRenderer;
import com.cydalin.powerselfie.phototaker.collage.PhotoRenderer;
import com.cydalin.powerselfie.phototaker.collage.SinglePhotoRenderer;
import com.cydalin.powerselfie.phototaker.dialog.LoadingDialog;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.share.SharePopupController;
import com.cydalin.powerselfie.util.BitmapUtils;
import com.cydalin.powerselfie.util.ImageInfo;
import com.cydalin.powerselfie.util.Preferences;

import java.util.ArrayList;

/**
 * The photo preview screen, opened after a shot with the photo's path (or a collage's paths) in the
 * "imagePaths" extra and the shot's item in pendingItem. The photo can be turned, flipped, given a
 * border with rounded corners in a colour and a watermark; save writes it at full size to the save
 * directory (tagged with the location when save_photo_location is on) and returns to the camera;
 * share saves it first if needed and opens the share sheet over it.
 */
public class PhotoPreviewActivity extends BaseActivity implements ExportCallback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, LocationListener {

    /** The shot the camera hands over before starting this screen; it becomes currentItem. */
    public static ImageItem pendingItem;
    /** The item shown and saved; the renderers and the exporter read it. */
    public static ImageItem currentItem;
    /** Watermark drawables by the "water_mark" preference; 0 is none. */
    public static final int[] waterMarkResIds = { 0, R.drawable.water_mark_logo_0, R.drawable.water_mark_logo_1,
            R.drawable.water_mark_logo_2 };
    /** Border colours the colour button steps through ("color_picker"). */
    private static final int[] BORDER_COLORS = { 0xffffffff, 0xff000000, 0xffe53935, 0xfffdd835, 0xff1e88e5 };

    /** Runs the save flow on the main thread; LocationTagThread posts its result here too. */
    public final Handler handler = new PhotoPreviewHandler(this);
    LoadingDialog loadingDialog;
    PhotoRenderer photoEditor;
    /**
     * True from a share choice in onShareSelected until the screen resumes, when the progress is
     * taken down.
     */
    boolean processing;
    View progressView;
    /**
     * Path of the last successful save, null after a failed one; share reuses it only while the
     * photo still matches its snapshot.
     */
    String savedImagePath;
    /**
     * Latest fix while save_photo_location is on: first the last known GPS location, then each
     * update from onLocationChanged.
     */
    Location location;
    /**
     * Set true by the share button and false by the save button before a save starts, recording
     * which button started it.
     */
    boolean shareAfterSave;
    SharePopupController sharePanel;
    /**
     * Guards savePhoto against starting a second export while one is running.
     */
    boolean saving;

    private PhotoPreviewReceiver receiver;
    private LocationManager locationManager;
    private SeekBar roundBar;
    private SeekBar edgeBar;
    private View colorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        // A handed-over shot wins over the extras; pendingItem is left as it is.
        currentItem = pendingItem != null ? pendingItem : itemFromExtras(getIntent());

        View root = findViewById(R.id.layout_photo_preview);
        ViewGroup photoLayout = (ViewGroup) findViewById(R.id.pic_layout);
        ImageView imageView = (ImageView) findViewById(R.id.img_pic);
        progressView = findViewById(R.id.progress_view);
        int[] clickable = { R.id.img_rotate, R.id.img_horizontal_flip, R.id.img_vertical_flip, R.id.img_water_mark,
                R.id.color_image, R.id.save_btn, R.id.share_btn, R.id.take_btn };
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        colorView = findViewById(R.id.color_image);
        colorView.setBackgroundColor(Preferences.getInt("color_picker", 0xffffffff));
        roundBar = (SeekBar) findViewById(R.id.round_seekbar);
        roundBar.setProgress(Preferences.getInt("round_conner", 0));
        // The listener is attached only after the stored value is restored, so restoring it
        // neither writes the preference back nor calls applyBorder while photoEditor is still
        // null.
        roundBar.setOnSeekBarChangeListener(this);
        edgeBar = (SeekBar) findViewById(R.id.edge_seekbar);
        edgeBar.setProgress(Preferences.getInt("edge_size", 0));
        edgeBar.setOnSeekBarChangeListener(this);

        ArrayList<String> paths = getIntent().getStringArrayListExtra("imagePaths");
        // No paths, or a first photo that cannot be read, ends the screen with a toast before the
        // receiver, location updates or share panel exist; onDestroy's null checks cover this
        // early exit.
        photoEditor = paths == null || paths.isEmpty() ? null : createRenderer(imageView, paths);
        if (photoEditor == null) {
            ToastUtils.show(R.string.share_warning_no_image, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        sharePanel = new SharePopupController(root, photoLayout, this, false);

        receiver = new PhotoPreviewReceiver(this);
        IntentFilter filter = new IntentFilter("notification_shared");
        // The registerReceiver overload with an export flag exists from API 33; NOT_EXPORTED
        // accepts only broadcasts from this app, so this receiver also gets the one onImageShared
        // sends.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        if (Preferences.getBoolean("save_photo_location", false)) {
            listenForLocation();
        }
        // The same message onShareSelected sends; onDestroy removes any that are still queued.
        handler.sendEmptyMessage(1003);
    }

    // An item for a photo given only by the extras (no shot handed over): mirror and turn from them.
    private static ImageItem itemFromExtras(Intent intent) {
        // Missing extras give 0; effectId is filled from the "flip" extra and effectType from
        // "effectid".
        ImageItem item = ImageItem.newInstance();
        item.effectType = intent.getIntExtra("effectid", 0);
        item.effectId = intent.getIntExtra("flip", 0);
        item.rotation = intent.getIntExtra("rotate", 0);
        return item;
    }

    // One path: the photo at screen size; several: the collage grid of multi_grid_type. Null when
    // the (first) photo can't be read.
    private PhotoRenderer createRenderer(ImageView imageView, ArrayList<String> paths) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The file's pixel size decides the sample size and the scale back to full size; null
        // means it could not be read.
        ImageInfo info = BitmapUtils.readImageSize(paths.get(0));
        if (info == null) {
            return null;
        }
        if (paths.size() == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while both halved sides still reach the screen width.
            // Example: a 4000x3000 photo on a 1080-pixel-wide screen gets 2 (2000 and 1500 both
            // reach 1080) but not 4 (1000 does not), so it decodes at 2000x1500.
            while (info.width / (options.inSampleSize * 2) >= metrics.widthPixels
                    && info.height / (options.inSampleSize * 2) >= metrics.widthPixels) {
                options.inSampleSize *= 2;
            }
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(paths.get(0), options);
            if (bitmap == null) {
                return null;
            }
            // The last argument maps decoded pixels back to the file's: 4000 / 2000 gives 2.0 in
            // the example above.
            return new SinglePhotoRenderer(this, imageView, bitmap, 1.0f * info.width / bitmap.getWidth());
        }
        Size grid = new Size(Preferences.getString("multi_grid_type", "2x2"));
        // Each cell is the screen divided by the grid: with a grid 2 wide and 2 high, a 1080x1920
        // screen gives 540x960 cells.
        int cellWidth = metrics.widthPixels / grid.width;
        int cellHeight = metrics.heightPixels / grid.height;
        // Only the first photo is decoded, at cell size, to learn its scale back to full size;
        // that one ratio is passed on for the whole grid, and the probe is freed at once.
        Bitmap probe = BitmapUtils.decodeFile(paths.get(0), cellWidth, cellHeight, Bitmap.Config.RGB_565);
        if (probe == null) {
            return null;
        }
        float ratio = 1.0f * info.width / probe.getWidth();
        BitmapUtils.recycle(probe);
        return new MultiGridRenderer(this, imageView, cellWidth, cellHeight, paths, ratio);
    }

    // Keeps the newest fix while the screen is open; the saved photo is tagged with it.
    private void listenForLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Minimum time and distance of 0 ask for every update; the callbacks come on the main
            // thread, whose looper this call runs on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            locationManager = null;
        } catch (IllegalArgumentException e) {
            locationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_rotate:
            photoEditor.rotate(90);
            photoEditor.render();
            break;
        case R.id.img_horizontal_flip:
            // Flip codes 1 and 2 are horizontal and vertical, the same codes the collage helper
            // uses for flipMode.
            photoEditor.flip(1);
            photoEditor.render();
            break;
        case R.id.img_vertical_flip:
            photoEditor.flip(2);
            photoEditor.render();
            break;
        case R.id.img_water_mark:
            // Cycles through waterMarkResIds: from the default 1 the first tap stores 2, then 3,
            // then 0 (no watermark), then 1 again.
            Preferences.putInt("water_mark", (Preferences.getInt("water_mark", 1) + 1) % waterMarkResIds.length);
            photoEditor.reset();
            break;
        case R.id.color_image: {
            int color = Preferences.getInt("color_picker", 0xffffffff);
            // A stored colour missing from BORDER_COLORS leaves next at 0, so the cycle restarts
            // at the first colour; the last colour wraps to the first.
            int next = 0;
            for (int i = 0; i < BORDER_COLORS.length; i++) {
                if (BORDER_COLORS[i] == color) {
                    next = (i + 1) % BORDER_COLORS.length;
                }
            }
            Preferences.putInt("color_picker", BORDER_COLORS[next]);
            colorView.setBackgroundColor(BORDER_COLORS[next]);
            applyBorder();
            break;
        }
        case R.id.save_btn:
            shareAfterSave = false;
            handler.sendEmptyMessage(1000);
            break;
        case R.id.share_btn:
            // An unchanged, already saved photo is shared from its file without a second export;
            // otherwise the save runs first, marked as one a share waits for.
            if (savedImagePath != null && photoEditor.isSameAsSnapshot()) {
                sharePanel.setImagePath(savedImagePath);
                sharePanel.showAtGravity(Gravity.BOTTOM);
            } else {
                shareAfterSave = true;
                savePhoto();
            }
            break;
        case R.id.take_btn:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any bar other than roundBar is taken as the edge bar; this also fires for programmatic
        // setProgress once the listener is attached.
        Preferences.putInt(seekBar == roundBar ? "round_conner" : "edge_size", progress);
        applyBorder();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void applyBorder() {
        // All three values come from Preferences, so moving one bar keeps the other settings as
        // stored.
        photoEditor.applyBorder(Preferences.getInt("round_conner", 0), Preferences.getInt("edge_size", 0),
                Preferences.getInt("color_picker", 0xffffffff));
        photoEditor.render();
    }

    /** Saves the edited photo at full size in the background; the result comes to onSaveResult. */
    void savePhoto() {
        if (saving) {
            return;
        }
        saving = true;
        // The message is queued, so when this runs on the main thread the handler sees it only
        // after this method returns and the export has started.
        handler.sendEmptyMessage(1002);
        photoEditor.save();
    }

    /** The export's result, on its worker thread. */
    @Override
    public boolean onComplete(String outpath, boolean ret) {
        onSaveResult(outpath, ret);
        return ret;
    }

    /** Save result (path null or ok false on failure); the handler clears saving and finishes the flow. */
    public void onSaveResult(String path, boolean ok) {
        // Only records the path and hands over to the handler, so no view is touched from the
        // export's thread.
        savedImagePath = ok ? path : null;
        handler.sendEmptyMessage(1001);
    }

    /** The photo is saved: it goes into the media store, and it counts as unchanged from now. */
    void onImageSaved(String path) {
        // The snapshot makes isSameAsSnapshot true until the next edit, which lets share reuse
        // this file.
        photoEditor.takeSnapshot();
        // With null MIME types the scanner infers the type from the file, and with a null callback
        // nothing is told when the scan ends.
        MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    }

    /** A share choice was made on the sheet: carry it out while the progress shows. */
    public void onShareSelected() {
        // Set before handing off, so that onResume, when the user comes back from the chosen app,
        // takes down the progress.
        processing = true;
        sharePanel.handleSelection();
        handler.sendEmptyMessage(1003);
    }

    /** The photo went to another app: tell the camera (it unlocks what a share unlocks). */
    public void onImageShared(String imagePath) {
        Intent intent = new Intent("notification_shared");
        // setPackage limits delivery to this app, which the receiver registered as not exported
        // needs; this screen's own receiver also gets the broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra("path", imagePath);
        intent.putExtra("success", true);
        sendBroadcast(intent);
    }

    void showProcessingProgress() {
        ((ProgressBar) progressView).setIndeterminate(true);
        progressView.bringToFront();
    }

    void onProcessingFinished() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the app or screen a share went to: that share is handed over.
        if (processing) {
            processing = false;
            onProcessingFinished();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, queued 1003 messages would still reach the handler after the screen is
        // gone.
        handler.removeMessages(1003);
        // Every release step checks for null, since onCreate may have finished early or never
        // started location updates.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (sharePanel != null) {
            sharePanel.dismiss();
        }
        if (photoEditor != null) {
            photoEditor.release();
        }
        if (loadingDialog != null) {
            loadingDialog.close();
            loadingDialog = null;
        }
    }
}
