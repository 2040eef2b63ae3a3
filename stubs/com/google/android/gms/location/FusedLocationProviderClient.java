// Stand-in for Google Play services location (com.google.android.gms.location), which runs inside the closed Play services app.
// It hands on to android.location.LocationManager, so the device's (or a test shadow's) fixes reach the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixes from the platform's network provider, and its GPS one when high accuracy is asked.
 */
public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last-known fix of the providers, or null when there is none.
     */
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                // This takes the newest fix across the platform providers, while the fused
                // provider returns a fix it computes itself.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return Task.forException(e);
        }
        return Task.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener = listener::onLocationChanged;
        try {
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.NETWORK_PROVIDER.equals(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider) && request.priority == Priority.PRIORITY_HIGH_ACCURACY)) {
                    // Only the interval is passed on, with no minimum distance. The request's
                    // minimum interval and maximum delay are ignored here, while the fused
                    // provider honours both.
                    manager.requestLocationUpdates(provider, request.intervalMillis, 0, platformListener, looper);
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(platformListener);
            return Task.forException(e);
        }
        listeners.put(listener, platformListener);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            manager.removeUpdates(platformListener);
        }
        return Task.forResult(null);
    }
}
