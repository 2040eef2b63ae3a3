/*
 * Broadcast receiver that keeps the latest headset state from plug broadcasts and reports each one
 * to a single optional listener.
 */
package com.brisalio.mederrtxservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the sticky ACTION_HEADSET_PLUG broadcast: whether a headset is plugged in and whether it
 * has a microphone.
 */
public class HeadsetIntentReceiver extends BroadcastReceiver {

    public enum HeadsetState {
        UNPLUGGED,
        HEADPHONES,
        HEADSET_WITH_MIC
    }

    public interface Listener {
        void onHeadsetStateChanged(HeadsetState headsetState);
    }

    private Listener listener;
    /**
     * Read before the first broadcast may have arrived, so it starts as UNPLUGGED.
     */
    private HeadsetState headsetState = HeadsetState.UNPLUGGED;

    /**
     * There is one listener slot: a new listener replaces the old one, and null stops
     * notifications.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public HeadsetState getHeadsetState() {
        return headsetState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        // A state extra of 0 means unplugged; a missing extra defaults to 0 and also counts as
        // unplugged.
        if (intent.getIntExtra("state", 0) == 0) {
            headsetState = HeadsetState.UNPLUGGED;
        }
        else {
            // Only a microphone value of 1 gives HEADSET_WITH_MIC; any other value, or none,
            // counts as plain headphones.
            headsetState = intent.getIntExtra("microphone", 0) == 1 ? HeadsetState.HEADSET_WITH_MIC : HeadsetState.HEADPHONES;
        }
        // The listener is called on every broadcast, even one that repeats the current state.
        if (listener != null) {
            listener.onHeadsetStateChanged(headsetState);
        }
    }
}
