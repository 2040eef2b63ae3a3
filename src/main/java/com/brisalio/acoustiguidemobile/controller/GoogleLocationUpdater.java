/*
 * Adapts the fused location provider to ILocationUpdater and passes each fix on to the registered
 * delegates. onResume checks the location settings: success starts updates, while a resolvable
 * failure opens the system dialog. That dialog's result must be passed back through
 * onActivityResult with REQUEST_CHECK_SETTINGS before updates start, and onPause stops them. The
 * latest fix is cached for getLastLocation. isLocationAvailable reports only whether updates have
 * been requested, not whether a fix has arrived.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps Google's location API.
 */
@SuppressLint("MissingPermission")
public class GoogleLocationUpdater implements ILocationUpdater, LocationListener {
    /**
     * Request code for the settings-resolution dialog; onActivityResult ignores every other code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 12232;

    /**
     * Delegates are notified in the order they were added. Adding the same listener twice makes it
     * receive each fix twice, and remove drops only one occurrence.
     */
    private final List<LocationListener> delegates = new ArrayList<>();
    private final Activity activity;
    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * Stays null until the first last-known or live fix arrives.
     */
    private Location location;
    private boolean requestingLocationUpdates;

    public GoogleLocationUpdater(Activity activity) {
        this.activity = activity;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity.getApplicationContext());
    }

    @Override
    public Location getLastLocation() {
        return location;
    }

    @Override
    public void addDelegate(LocationListener delegate) {
        delegates.add(delegate);
    }

    @Override
    public void removeDelegate(LocationListener delegate) {
        delegates.remove(delegate);
    }

    @Override
    public boolean isLocationAvailable() {
        return requestingLocationUpdates;
    }

    @Override
    public void onPause() {
        stopRequestingLocationUpdates();
    }

    @Override
    public void onResume() {
        checkLocationSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // Only RESULT_OK starts updates. If the dialog is cancelled, updates stay off
                // until the next onResume checks the settings again.
                if (Activity.RESULT_OK == resultCode) {
                    requestLocationUpdates();
                }
        }
    }

    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(getLocationRequest());

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(response -> requestLocationUpdates());
        // Non-resolvable failures and a failed dialog launch are swallowed, so in those cases
        // updates never start and isLocationAvailable stays false.
        task.addOnFailureListener(e -> {
            // See if the exception can resolve this problem. Otherwise, ignore the
            // exception.
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    private void requestLocationUpdates() {
        requestingLocationUpdates = true;

        // A non-null last-known fix is passed through onLocationChanged, so delegates get a
        // position before the first live update.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            // Got last known location. In some situations this can be null.
            if (location != null) {
                this.location = location;
                onLocationChanged(location);
            }
        });
        // Callbacks are delivered on the main looper, so delegates run on the UI thread.
        fusedLocationClient.requestLocationUpdates(getLocationRequest(), this, Looper.getMainLooper());
    }

    private void stopRequestingLocationUpdates() {
        this.requestingLocationUpdates = false;
        fusedLocationClient.removeLocationUpdates(this);
    }

    private LocationRequest getLocationRequest() {
        // Asks for a 5000 ms interval, allows batching up to 10000 ms, and accepts fixes as often
        // as every 16 ms when they are available sooner. High-accuracy priority is requested.
        return new LocationRequest.Builder(5000)
                .setMaxUpdateDelayMillis(10000)
                .setMinUpdateIntervalMillis(16)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is cached before delegates are notified, so a delegate that calls
        // getLastLocation sees the new fix.
        this.location = location;
        for (LocationListener listener : delegates) {
            listener.onLocationChanged(location);
        }
    }
}
