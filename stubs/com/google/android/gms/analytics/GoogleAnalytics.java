// Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which is not served here.
// Trackers keep the hits they are sent and write them to the device log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private int logLevel;
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Does nothing here, while the library sends at once the hits it holds on the device.
     */
    public void dispatchLocalHits() {
    }

    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "activity stop " + activity.getClass().getSimpleName());
    }
}
