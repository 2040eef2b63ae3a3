/*
 * Keeps the last plugged-in state and notifies listeners only when a battery broadcast changes it.
 * LoaderMediator registers it and feeds it the sticky broadcast when it is created.
 */
package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Knows whether the device is plugged in, from the battery broadcast (ACTION_BATTERY_CHANGED), and
 * tells its listeners when that changes.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    public interface Listener {
        void onPowerConnectionChanged(boolean pluggedIn);
    }

    /**
     * A copy-on-write set, so listeners can be added or removed while others are being notified;
     * adding the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean pluggedIn;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        // EXTRA_PLUGGED is 0 on battery and non-zero for any power source, so AC, USB and wireless
        // all count as plugged.
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (plugged != pluggedIn) {
            pluggedIn = plugged;
            for (Listener listener : listeners) {
                listener.onPowerConnectionChanged(plugged);
            }
        }
    }
}
