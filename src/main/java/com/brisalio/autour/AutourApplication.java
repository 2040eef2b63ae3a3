/*
 * Holds the single app delegate and tracks the resumed activity. AutourActivityBase reports each
 * resume and pause, and a resume also fires, once, every listener registered since the previous
 * resume. getInstance is null until onCreate has run.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The application: creates the app delegate, and knows which activity is in the foreground (the
 * activity bases report their resume and pause here).
 */
public class AutourApplication extends Application {

    public interface ForegroundActivityListener {
        void foregroundActivityIsAvailable(Context context);
    }

    private static AutourApplication instance;

    private IAutourApp app;
    @Nullable
    private Activity foregroundActivity;
    private final List<ForegroundActivityListener> oneTimeListeners = new ArrayList<>();

    public static AutourApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TristanLogger.enableLoggerTargets(this);
        app = new AutourApp();
        app.onInit(this);
    }

    public IAutourApp getApp() {
        return app;
    }

    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    @Nullable
    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * The listener is called once, on the next activity that comes to the foreground.
     */
    public void registerOneTimeForegroundActivityListener(ForegroundActivityListener listener) {
        oneTimeListeners.add(listener);
    }

    void activityResumed(Activity activity) {
        foregroundActivity = activity;
        // The list is copied and cleared before the calls. A listener that registers another one
        // during its callback is therefore kept for the next resume rather than called now, and
        // the loop never sees the list change.
        List<ForegroundActivityListener> listeners = new ArrayList<>(oneTimeListeners);
        oneTimeListeners.clear();
        for (ForegroundActivityListener listener : listeners) {
            listener.foregroundActivityIsAvailable(activity);
        }
    }

    void activityPaused(Activity activity) {
        // Only the activity on record clears the field, so a late pause of another activity leaves
        // the current one in place.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }
}
