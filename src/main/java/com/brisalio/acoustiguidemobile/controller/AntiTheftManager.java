/*
 * A lazily made singleton registers itself for GPS fixes on the main looper. The first fix after a
 * restart becomes home, and each later fix is measured against it until one lies too far away and
 * the system alarm ringtone starts. stop removes the updates and clears both home and alarm, so
 * every restart takes a fresh home. While the alarm is set, later fixes start no second one.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;

import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.TristanLogger;

/**
 * Guards a rental device: the first location fix after a (re)start is where the device belongs,
 * and once a fix is further than ALARM_DISTANCE_METERS from it the alarm rings until the guard is
 * stopped (admin options, the anti-theft NFC tag, or a rental reset).
 */
public class AntiTheftManager implements LocationListener {

    /**
     * Only more than this rings: a fix 300 m from home does not, one 301 m away does.
     */
    private static final float ALARM_DISTANCE_METERS = 300;
    /**
     * Passed as the minimum time between fixes, with a minimum distance of 0.
     */
    private static final long MIN_TIME_MILLIS = 10 * 1000;

    private static AntiTheftManager instance;

    private Location home;
    private Ringtone alarm;

    public static boolean canRun() {
        return Datastore.get_active_device().is_rental();
    }

    public static AntiTheftManager get() {
        if (instance == null) {
            instance = new AntiTheftManager();
        }
        return instance;
    }

    /**
     * Stops the guard, starts it again from the next fix, then runs onStarted. Without the
     * location permission the guard stays off.
     */
    public void restart(Runnable onStarted) {
        // Stopping first drops an earlier registration and the old home, which would otherwise
        // stay the reference point.
        stop();
        try {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0, this, Looper.getMainLooper());
            TristanLogger.log("AntiTheftManager - started");
        } catch (SecurityException | IllegalArgumentException e) {
            TristanLogger.warn(e, "AntiTheftManager - could not start");
        }
        // Runs even when registration failed, so the caller's follow-up never depends on the guard
        // being on.
        onStarted.run();
    }

    public void stop() {
        locationManager().removeUpdates(this);
        home = null;
        if (alarm != null) {
            alarm.stop();
            alarm = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (home == null) {
            home = location;
        }
        else if (alarm == null && home.distanceTo(location) > ALARM_DISTANCE_METERS) {
            TristanLogger.log("AntiTheftManager - device left its area, alarm on");
            alarm = RingtoneManager.getRingtone(AutourApplication.getInstance(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // getRingtone can give null when no alarm sound is available; alarm then stays null
            // and the next far fix tries again.
            if (alarm != null) {
                // An alarm, not a ring: a silenced ringer must not silence it.
                alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                alarm.play();
            }
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) AutourApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }
}
