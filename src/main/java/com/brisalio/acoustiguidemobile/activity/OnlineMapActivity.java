/*
 * Shows the online GPS map of one tour, or of all tours when "tourid" is absent, with the user's
 * position. A GoogleLocationUpdater shared with the map view follows the activity's resume and
 * pause and receives the location-settings result. Opening with a "StopId" extra marks a locate
 * visit, whose analytics event ends in onDestroy.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.GoogleLocationUpdater;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.acoustiguidemobile.views.NavMapView;

/**
 * The online (GPS) map of a tour ("tourid") or of every tour, with the user's position.
 */
public class OnlineMapActivity extends ActivityBase {

    private GoogleLocationUpdater locationUpdater;
    private boolean locatingStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);

        long tourId = getIntent().getLongExtra("tourid", NavMapView.NO_TOUR_FILTER);
        // Only the extra's presence counts; its value is not read here.
        locatingStop = getIntent().hasExtra("StopId");
        ImageView backButton = (ImageView) findViewById(R.id.map_back);
        backButton.setOnClickListener(v -> finish());

        // The same updater goes to the map view, so the lifecycle calls below control the updates
        // the map receives.
        locationUpdater = new GoogleLocationUpdater(this);
        GoogleMapView mapView = new GoogleMapView(this, tourId, backButton, null, locationUpdater);
        ((ViewGroup) findViewById(R.id.map_container)).addView(mapView, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the screen is in the foreground.
        locationUpdater.onResume();
    }

    @Override
    protected void onPause() {
        locationUpdater.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings-check request is passed on; other results are left alone.
        if (requestCode == GoogleLocationUpdater.REQUEST_CHECK_SETTINGS) {
            locationUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the locate event only for visits that carried "StopId".
        if (locatingStop) {
            Analytics.locateViewedEventEnd();
        }
        super.onDestroy();
    }
}
