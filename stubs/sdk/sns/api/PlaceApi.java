package sns.api;

import android.location.Location;
import android.util.Log;

import sns.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Stand-in for the social-network SDK's nearby place search (a web service that can't be reached
 * here), which no registry serves. No network: it answers from a small fixed place list, keeping
 * the places within the radius of the given point whose name or address contains the keyword
 * (any place for an empty keyword), nearest first.
 */
public class PlaceApi {
    private static final String TAG = "PlaceApi";

    private static final Object[][] PLACES = {
            { "Central Station", "1 Station Square", 39.9042, 116.4074 },
            { "City Library", "12 Book Street", 39.9050, 116.4090 },
            { "Riverside Park", "Riverside Road", 39.9030, 116.4040 },
            { "Corner Coffee House", "8 Market Lane", 39.9046, 116.4081 },
            { "Museum of Art", "3 Gallery Avenue", 39.9100, 116.4000 },
            { "Harbour Lighthouse", "Pier 9", 31.2304, 121.4737 },
    };

    /**
     * @param token the signed-in user's token; the stand-in answers the same without one
     * @return the matching places, or an empty list; never null
     */
    public ArrayList<Place> searchNearby(double latitude, double longitude, String keyword, int radiusMeters,
            String token) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.US);
        ArrayList<Place> result = new ArrayList<Place>();
        float[] distance = new float[1];
        for (Object[] p : PLACES) {
            String name = (String) p[0];
            String address = (String) p[1];
            double lat = (Double) p[2];
            double lng = (Double) p[3];
            Location.distanceBetween(latitude, longitude, lat, lng, distance);
            if (distance[0] > radiusMeters) {
                continue;
            }
            if (key.length() > 0 && !name.toLowerCase(Locale.US).contains(key)
                    && !address.toLowerCase(Locale.US).contains(key)) {
                continue;
            }
            result.add(new Place(name, Math.round(distance[0])));
        }
        Collections.sort(result, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return a.distance - b.distance;
            }
        });
        Log.i(TAG, "searchNearby " + latitude + "," + longitude + " '" + key + "' -> " + result.size());
        return result;
    }
}
