/*
 * Runs a nearby-location search off the main thread and hands the result to the finder's handler.
 * doInBackground reads latitude, longitude and keyword from its string arguments and asks the
 * finder's location client to search with 1000 as the radius argument. onPostExecute wraps a
 * non-null list in message 2 under the "locations" key.
 */
package com.cydalin.powerselfie.phototaker.share.location;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

class LocationSearchTask extends AsyncTask {

    final LocationFinder finder;

    LocationSearchTask(LocationFinder finder) {
        this.finder = finder;
    }

    protected ArrayList searchLocations(String... params) {
        // params must hold at least three strings: latitude and longitude that Double.valueOf can
        // parse, then the keyword; otherwise this throws.
        double latitude = Double.valueOf(params[0]);
        double longitude = Double.valueOf(params[1]);
        String keyword = params[2];
        return finder.locationClient.searchNearby(latitude, longitude, keyword, 1000, null);
    }

    protected void deliverResult(ArrayList locations) {
        super.onPostExecute(locations);
        // When the search returns null or the finder has no handler, no message is sent, so the
        // receiver hears nothing.
        if (locations != null && finder.handler != null) {
            Message msg = finder.handler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("locations", locations);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // This cast only succeeds when the array passed to execute is itself a String[].
        return searchLocations((String[]) params);
    }

    @Override
    protected void onPostExecute(Object locations) {
        deliverResult((ArrayList) locations);
    }
}
