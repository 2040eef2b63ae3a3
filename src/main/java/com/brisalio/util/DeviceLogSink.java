/*
 * A logger sink that sends every call straight to the platform log under one tag and picks the
 * level by kind: verbose for values and activities, info for messages and sessions, warning or
 * error for throwables and error events.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import javax.annotation.Nullable;

/**
 * Writes everything logged to the device log (logcat). Needs no API key.
 */
public class DeviceLogSink implements TristanLogger.Sink {
    private static final String TAG = "TristanLogger";

    /**
     * Both arguments are ignored.
     */
    public DeviceLogSink(Context context, @Nullable String apiKey) {
    }

    @Override
    public void set(String key, String value) {
        Log.v(TAG, "set " + key + "=" + value);
    }

    /**
     * The int and boolean values go through the string setter, so every set line reads key=value.
     */
    @Override
    public void set(String key, int value) {
        set(key, Integer.toString(value));
    }

    @Override
    public void set(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    @Override
    public boolean log(String details) {
        Log.i(TAG, details);
        // Always returns true.
        return true;
    }

    @Override
    public boolean log(Throwable throwable, @Nullable String message, boolean error) {
        if (error) {
            Log.e(TAG, String.valueOf(message), throwable);
        } else {
            Log.w(TAG, String.valueOf(message), throwable);
        }
        return true;
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // Error level applies only to an event that implements ErrorEventFeature and reports
        // isError; the line joins the name, the timing suffix and the parameters.
        boolean error = event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError();
        Log.println(error ? Log.ERROR : Log.INFO, TAG, "Event " + event.getName() + event.getTiming().eventSuffix() + " " + event.getParameters());
        return true;
    }

    @Override
    public void startSession() {
        Log.i(TAG, "Session started");
    }

    @Override
    public String getMixpanelDistinctId() {
        // Returns null: this sink has no distinct id.
        return null;
    }

    @Override
    public void endSession() {
        Log.i(TAG, "Session ended");
    }

    @Override
    public void onStartActivity(Activity activity) {
        Log.v(TAG, "Activity started: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onEndActivity(Activity activity) {
        Log.v(TAG, "Activity ended: " + activity.getClass().getSimpleName());
    }

    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    @Override
    public void flush() {
    }
}
