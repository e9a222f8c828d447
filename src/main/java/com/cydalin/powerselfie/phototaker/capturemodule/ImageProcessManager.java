/*
 * Runs ImageItem processing on a background thread and tags saved photos with GPS EXIF data. start
 * builds an ImageProcessWorker around the shared handler and a new thread for it; enqueue hands
 * items to the worker, dropping them when none exists. The worker posts message 1 with the result,
 * and handleMessage passes it to the weakly held callback or, once that is gone, commits or
 * deletes the item's files itself.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cydalin.powerselfie.handler.ActivityHandler;
import com.cydalin.powerselfie.util.AppInfo;
import com.cydalin.powerselfie.util.MediaRecord;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 
 * Generate images in background
 *
 */
public final class ImageProcessManager implements Handler.Callback {

    private static ImageProcessManager instance = null;
    
    private final Handler handler = new ActivityHandler(this);
    private ImageProcessWorker worker;
    private Thread thread;

    private WeakReference callbackRef;
    
    public static ImageProcessManager getInstance() {
        if (instance == null) {
            instance = new ImageProcessManager();
        }
        return instance;
    }
    
    private ImageProcessManager() {
        
    }
    
    /**
     * Formats one coordinate as EXIF degree, minute and second rationals, sign dropped and seconds
     * truncated: 12.3456 converts to 12:20:44.16 and gives 12/1,20/1,44/1. Splitting on a dot or
     * comma covers either decimal separator; a seconds field of only separators splits to nothing,
     * and the whole field is used.
     */
    private static String toGpsRational(double degree) {
        String r = Location.convert(Math.abs(degree), Location.FORMAT_SECONDS);
        String[] splits = r.split(":");
        String[] seconds = splits[2].split("[.,]");
        if (seconds.length == 0) {
            seconds = new String[] { splits[2] };
        }
        return splits[0] + "/1," + splits[1] + "/1," + seconds[0] + "/1";
    }

    /**
     * setCallback must have run before the first result arrives, since callbackRef is read without
     * a null check.
     */
    private void dispatchResult(ImageItem item, int result) {
        ImageItemCallback callback = (ImageItemCallback) callbackRef.get();
        if (callback != null) {
            callback.onImageProcessed(item, result);
        } else if (result == 1) {
            item.commit();
        } else {
            item.deleteFiles();
        }
    }
    
    private static void writeGpsExif(String path, double longitude, double latitude) {
        try {
            ExifInterface ei = new ExifInterface(path);

            String latitudeStr = toGpsRational(latitude);
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeStr);
            // The sign lives only in the reference tag, so a latitude of exactly 0 is written as S
            // and a longitude of 0 as W.
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
            
            String longitudeStr = toGpsRational(longitude);
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeStr);
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
            
            ei.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only photo and image types are tagged. EXIF is written whether or not a MediaRecord is
     * found, and before the record is saved, so the record reads the location from the file.
     */
    public static void tagLocation(String path, int id, double longitude, double latitude) {
        int mediaType = AppInfo.getMediaType(path);
        if (mediaType == AppInfo.MEDIA_TYPE_PHOTO
                || mediaType == AppInfo.MEDIA_TYPE_IMAGE) {
            writeGpsExif(path, longitude, latitude);
            MediaRecord record = MediaRecord.fromPath(path);
            if (record != null) {
                Log.d("ImageManager", "longitude===>" + longitude);
                Log.d("ImageManager", "latitude===>" + latitude);
                record.save();
            }
        }
    }
    
    public void enqueue(ImageItem item) {
        if (worker != null) {
            worker.enqueue(item);
        }
    }
    
    /**
     * Held weakly so the manager does not keep the receiver alive; results arriving after it is
     * collected fall back to commit or deleteFiles.
     */
    public void setCallback(ImageItemCallback callback) {
        callbackRef = new WeakReference(callback);
    }

    /**
     * An existing worker is reused, and each call starts a new thread on it.
     */
    public void start() {
        if (worker == null) {
            worker = new ImageProcessWorker(this, handler);
        }
        thread = new Thread(worker);
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * This is a draining stop: after seeing finishing with an empty queue, the worker clears
     * running and ends.
     */
    public void stop() {
        // Dropping the worker makes later enqueue calls no-ops until start runs again; the
        // interrupt wakes a worker blocked in wait so it sees the stop flag.
        if (worker != null) {
            worker.requestStop(false);
        }
        worker = null;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            dispatchResult((ImageItem) msg.obj, msg.arg1);
            break;
        default:
            break;
        }
        return true;
    }
}
