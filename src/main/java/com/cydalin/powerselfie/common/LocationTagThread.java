/*
 * Runs off the main thread to pick a location for one saved photo and hand it to the preview
 * screen. The location given at construction wins; otherwise lastKnownLocation asks GPS and then
 * the network provider. The result is posted as a map through the screen's handler, so the work
 * done with it happens on the main thread, and no location means no message at all.
 */
package com.cydalin.powerselfie.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cydalin.powerselfie.phototaker.activity.PhotoPreviewActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags a saved photo with where it was taken: the location the preview screen has (else the last
 * known GPS or network fix) goes to the screen's handler as message 12001 ({imagePath, longitude,
 * latitude}), which writes it into the photo's EXIF. Without any location nothing is tagged.
 */
public class LocationTagThread extends Thread {
    private final PhotoPreviewActivity activity;
    private final String imagePath;
    private final Location location;

    public LocationTagThread(PhotoPreviewActivity activity, String imagePath, Location location) {
        super("LocationTagThread");
        this.activity = activity;
        this.imagePath = imagePath;
        this.location = location;
    }

    @Override
    public void run() {
        Location where = location != null ? location : lastKnownLocation();
        if (where == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("imagePath", imagePath);
        // Longitude and latitude go into the map boxed as Double, so the handler must read them as
        // Double.
        params.put("longitude", where.getLongitude());
        params.put("latitude", where.getLatitude());
        activity.handler.obtainMessage(12001, params).sendToTarget();
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location found = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return found != null ? found : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
