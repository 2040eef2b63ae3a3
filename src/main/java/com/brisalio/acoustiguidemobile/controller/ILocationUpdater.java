/*
 * Lets screens read the latest fix and register Play services location listeners, with the updater
 * driven by its activity's pause, resume and result callbacks.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationListener;

/**
 * A source of the user's location for the tour screens and the online map.
 */
public interface ILocationUpdater {
    /**
     * The last fix known, or null.
     */
    Location getLastLocation();

    void addDelegate(LocationListener delegate);

    void removeDelegate(LocationListener delegate);

    boolean isLocationAvailable();

    /**
     * Called from the owning activity's own lifecycle callbacks.
     */
    void onPause();

    void onResume();

    /**
     * The activity hands on the results of the screens the updater opened.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
