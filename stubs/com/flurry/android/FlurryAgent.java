// Stand-in for the Flurry Analytics SDK (com.flurry.android), which is not served and whose service is closed.
// It keeps the events it is given and writes them to the device log; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static FlurryAgentListener listener;

    private FlurryAgent() {
    }

    public static class Builder {
        private FlurryAgentListener listener;

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.listener = listener;
            keep("init " + apiKey);
        }
    }

    /** What has been logged so far, in order. */
    public static List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /**
     * The flag is ignored here, while Flurry uses it to decide whether the device's location goes
     * with its reports.
     */
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
        keep("error " + errorId + ": " + message);
    }

    public static void logEvent(String name, Map<String, String> parameters, boolean timed) {
        keep((timed ? "timed " : "event ") + name + " " + parameters);
    }

    public static void endTimedEvent(String name, Map<String, String> parameters) {
        keep("end " + name + " " + parameters);
    }

    public static void onStartSession(Context context) {
        keep("session start");
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static void onEndSession(Context context) {
        keep("session end");
    }

    private static void keep(String event) {
        events.add(event);
        Log.d(TAG, event);
    }
}
