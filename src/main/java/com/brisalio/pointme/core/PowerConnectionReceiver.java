/*
 * Caches the plugged-in state from battery broadcasts in a volatile flag, so any thread reads the
 * latest value; it stays false until the first such broadcast.
 */
package com.brisalio.pointme.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Tracks whether the device is plugged in, from the (sticky) ACTION_BATTERY_CHANGED broadcast.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    private volatile boolean pluggedIn;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // EXTRA_PLUGGED is 0 on battery and non-zero for any power source; a missing extra
            // counts as unplugged.
            pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }
}
