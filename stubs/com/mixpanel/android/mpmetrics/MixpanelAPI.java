// Stand-in for the Mixpanel Android SDK (com.mixpanel.android), which is not served here.
// It keeps the events it is given and writes them to the device log; nothing is sent anywhere.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final List<String> events = new ArrayList<>();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private String distinctId = UUID.randomUUID().toString();

    private MixpanelAPI() {
    }

    /** One instance per project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token, boolean trackAutomaticEvents) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instances.put(token, instance = new MixpanelAPI());
        }
        return instance;
    }

    /** What has been tracked so far, in order: the event name and its properties. */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, System.currentTimeMillis());
    }

    /** A timed event gets its duration in seconds as "$duration". */
    public synchronized void track(String eventName, JSONObject properties) {
        Long start = timedEvents.remove(eventName);
        // The duration is appended to the logged text here, while Mixpanel puts "$duration" into
        // the event's properties.
        String event = eventName + " " + properties + (start != null ? " $duration=" + (System.currentTimeMillis() - start) / 1000.0 : "");
        events.add(event);
        Log.d(TAG, event);
    }

    /** Forgets the distinct id (a new one is made) and the timed events. */
    public synchronized void reset() {
        distinctId = UUID.randomUUID().toString();
        timedEvents.clear();
    }

    /**
     * It does nothing here, while the Mixpanel SDK's flush uploads queued events to its servers.
     */
    public void flush() {
    }
}
