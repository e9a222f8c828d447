/*
 * Builds the list of push notification tags for a device from its country code.
 */
package com.cydalin.powerselfie.phototaker.push;

import java.util.ArrayList;
import java.util.List;

/** Push notification tags. */
public class PushTags {

    /** The tags for a device in the given country: its country code (none when it is empty). */
    public static List<String> forCountry(String country) {
        List<String> tags = new ArrayList<String>();
        // Null or empty gives an empty list; "FR" gives ["FR"].
        if (country != null && country.length() > 0) {
            tags.add(country);
        }
        return tags;
    }
}
