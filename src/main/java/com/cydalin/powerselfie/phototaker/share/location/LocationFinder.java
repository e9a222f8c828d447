/*
 * Lets the user pick a nearby place for a share. onCreate reads the last known location once and
 * searches right away; the search button searches again with whatever keyword is typed. search
 * starts a LocationSearchTask with latitude, longitude and keyword as strings. Message 2 on the
 * handler carries a "locations" list into showPlaces, which swaps it into the list the adapter
 * shows. Tapping a row sets the result and closes the screen.
 */
package com.cydalin.powerselfie.phototaker.share.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.activity.BaseActivity;

import sns.api.PlaceApi;
import sns.api.model.Place;

import java.util.ArrayList;

/**
 * Picks a nearby place for a share: searches the places around the device's last known location
 * (with the keyword typed, or any), lists them nearest first, and returns the tapped one's name
 * as the "location" extra of the result.
 */
public class LocationFinder extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    final PlaceApi locationClient = new PlaceApi();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so showPlaces touches the views there; any message code other than 2 is ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                showPlaces(msg.getData().<Place>getParcelableArrayList("locations"));
            }
        }
    };

    private EditText keywordText;
    private ListView placeList;
    private TextView messageText;
    private Location location;
    /**
     * The adapter shows this very list, so it is changed in place and announced with
     * notifyDataSetChanged rather than replaced.
     */
    private final ArrayList<Place> places = new ArrayList<Place>();
    private ArrayAdapter<Place> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        keywordText = (EditText) findViewById(R.id.location_search_edit);
        messageText = (TextView) findViewById(R.id.location_error_msg_text);
        placeList = (ListView) findViewById(R.id.location_list);
        adapter = new ArrayAdapter<Place>(this, android.R.layout.simple_list_item_1, places);
        placeList.setAdapter(adapter);
        placeList.setOnItemClickListener(this);
        findViewById(R.id.location_search_btn).setOnClickListener(this);
        // Read once here; every later search, including button presses, reuses this location.
        location = lastKnownLocation();
        search();
    }

    /**
     * Tries GPS first, then the network provider. The result is null when neither has a fix or the
     * location permission is missing, which the SecurityException covers.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location found = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return found != null ? found : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Searches around the last known location; without one, says so. */
    final void search() {
        if (location == null) {
            messageText.setText(R.string.location_provider_unavailable);
            messageText.setVisibility(View.VISIBLE);
            return;
        }
        // Hides any earlier message before a new search; an empty keyword is passed on as it is.
        messageText.setVisibility(View.GONE);
        // The task's raw doInBackground casts its arguments to String[].
        new LocationSearchTask(this).execute((Object[]) new String[] { String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), keywordText.getText().toString() });
    }

    /**
     * Replaces the whole list with found, so an empty result clears the old places and shows the
     * failure message; found must not be null, since isEmpty is called on it.
     */
    final void showPlaces(ArrayList<Place> found) {
        places.clear();
        places.addAll(found);
        adapter.notifyDataSetChanged();
        if (found.isEmpty()) {
            messageText.setText(R.string.location_fail);
            messageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        search();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes places directly because the adapter shows that list in the same order.
        setResult(Activity.RESULT_OK, new Intent().putExtra("location", places.get(position).name));
        finish();
    }
}
